/*
 * Builds .xls spreadsheets with the jxl library in a fixed layout. Row 0 holds a title merged
 * across the header columns, row 1 the column names, and data rows start at row 2 with a running
 * number in column 0 and one column per field. initExcel creates the file and resets the static
 * counters index and row. writeObjListToExcel then reopens that file and appends records from
 * those counters, so it must be called after initExcel. dataToExcel writes the same layout to an
 * in-memory stream, and format() rebuilds the shared cell formats they all use.
 */
package cn.net.zalvotia.clamptable.utils;

import android.content.Context;

import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class JXLUtil {

    public static final String UTF8_ENCODING = "UTF-8";
    public static final String GBK_ENCODING = "GBK";

    /**
     * The running number written in column 0. Each data row increments it first, and initExcel
     * resets it to 0 so numbering starts at 1. dataToExcel does not reset it.
     */
    public static int index = 1;

    /**
     * The next sheet row that writeObjListToExcel writes to. Starting at 2 skips the title and
     * header rows, and it keeps advancing across calls until initExcel resets it.
     */
    public static int row = 2;//用于记录行数

    public static WritableFont arial14font = null;
    public static WritableCellFormat arial14format = null;

    public static WritableFont arial10font = null;
    public static WritableCellFormat arial10format = null;

    public static WritableFont arial12font = null;
    public static WritableCellFormat arial12format = null;

    /**
     * Title format: 16-point bold light blue on very light yellow. Header format: 14-point bold on
     * 25% grey. Body format: 12-point plain. All are centred with a thin border. They are static
     * and rebuilt on each call, so a WriteException partway through leaves the later formats from
     * an earlier call, or null on the first call.
     */
    public static void format() {
        // 用于title
        try {
            arial14font = new WritableFont(WritableFont.ARIAL, 16, WritableFont.BOLD);
            arial14font.setColour(Colour.LIGHT_BLUE);
            arial14format = new WritableCellFormat(arial14font);
            // 对齐格式
            arial14format.setAlignment(jxl.format.Alignment.CENTRE);
            // 设置边框
            arial14format.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN);
            // 设置颜色
            arial14format.setBackground(Colour.VERY_LIGHT_YELLOW);
            arial10font = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            arial10format = new WritableCellFormat(arial10font);
            arial10format.setAlignment(jxl.format.Alignment.CENTRE);
            arial10format.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN); // 设置边框
            arial10format.setBackground(jxl.format.Colour.GREY_25_PERCENT); // 设置单元格的背景颜色
            arial12font = new WritableFont(WritableFont.ARIAL, 12);
            arial12format = new WritableCellFormat(arial12font);
            arial12format.setAlignment(jxl.format.Alignment.CENTRE);
            arial12format.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN); // 设置边框
        } catch (WriteException e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化excel
     *
     * @param fileName  目标文件
     * @param colName   列名数组
     * @param colWidth  列宽
     */
    public static void initExcel(String fileName, String[] colName, int[] colWidth) {
        // Reset before anything else, so a new file restarts numbering at 1 and data at row 2 even
        // if the rest of this method fails.
        index = 0;
        row = 2;
        ExportExcel.deleteFile(fileName);
        format();

        WritableWorkbook workbook = null;
        try {
            // 判断文件是否存在，如果不存在则创建文件
            File fileP = new File(fileName);
            // Usually skipped, because deleteFile has just run. Either way, the file exists and is
            // empty before jxl writes it.
            if (fileP.exists()) {
                fileP.delete();
                fileP.createNewFile();
            } else {
                boolean createNewFile = fileP.createNewFile();
                L.i("TAG1", "createNewFile" + createNewFile);
            }
            // 创建Excel工作簿
            workbook = Workbook.createWorkbook(fileP);
            // 创建Sheet表单
            WritableSheet sheet = workbook.createSheet("Sheet 1", 0);
            // Merges columns 0 to colName.length - 1 of row 0; with four names that is columns 0
            // to 3.
            sheet.mergeCells(0, 0, colName.length - 1, 0);
            // The title text is the full fileName that was passed in.
            sheet.addCell(new Label(0, 0, fileName, arial14format));
            // 设置列宽
            int i = 0;
            for (; i < colWidth.length; i++) {
                // 设置列宽
                sheet.setColumnView(i, colWidth[i]);
            }
            int j = 0;
            // 设置行
            for (; j < colName.length; j++) {
                sheet.addCell(new Label(j, 1, colName[j], arial10format));
            }
            // Errors are printed and swallowed, so the caller only notices them when
            // writeObjListToExcel fails to read the file.
            workbook.write();
        } catch (RowsExceededException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (workbook != null) {
                    workbook.close();
                }
            } catch (WriteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Produces the same layout as initExcel plus writeObjListToExcel in one pass, written to os
     * with topic as the title. os is closed in the finally block; closing a ByteArrayOutputStream
     * has no effect, so its bytes stay readable.
     */
    public static <T> void dataToExcel(ByteArrayOutputStream os, List<T> datas,
                                       String[] fieldNames, String topic,
                                       String[] colNames, int[] colWidths) {

        format();

        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(os);
            // 创建工作表
            WritableSheet sheet = workbook.createSheet("Sheet 1", 0);
            // 设置excel标题
            sheet.mergeCells(0, 0, colNames.length - 1, 0);
            sheet.addCell(new Label(0, 0, topic, arial14format));
            // 设置列宽
            int i = 0;
            for (; i < colWidths.length; i++) {
                sheet.setColumnView(i, colWidths[i]);
            }
            // 设置列名
            int j = 0;
            for (; j < colNames.length; j++) {
                sheet.addCell(new Label(j, 1, colNames[j], arial10format));
            }

            Iterator<T> iter = datas.iterator();
            // k is incremented before each record, so the first record lands on row 2.
            int k = 1;
            int m;
            while (iter.hasNext()) {
                k++;
                T t = iter.next();
                m = 1;
                // Uses the shared index without resetting it, so numbering continues from earlier
                // exports.
                sheet.addCell(new Label(0, k, String.valueOf(++index), arial12format));
                for (j = 0; j < fieldNames.length; j++) {
                    Object val = GetValueByRef.getValueByRef(t, fieldNames[j]);
                    String str = "";
                    // A null field value becomes an empty cell rather than the text "null".
                    if (val == null) {
                        str = "";
                    } else {
                        str = String.valueOf(val);
                    }
                    sheet.addCell(new Label(m, k, str, arial12format));
                    m++;
                }
            }
            workbook.write();
        } catch (RowsExceededException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (workbook != null) {
                    workbook.close();
                }
            } catch (WriteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null immediately for a null or empty list. Otherwise it reads the file initExcel
     * created, makes a writable copy saved back to the same path, and appends rows to sheet 0.
     * Example: after initExcel, three records go to rows 2, 3 and 4 with numbers 1, 2 and 3, and
     * row ends at 5. Returns fileName on success and null on any caught error.
     */
    public static <T> String writeObjListToExcel(List<T> objList, String fileName, String[] fieldArr, Context mContext) {
        if (objList != null && objList.size() > 0) {
            WritableWorkbook writebook = null;
            InputStream in = null;
            try {
                in = new FileInputStream(new File(fileName));
                Workbook workbook = Workbook.getWorkbook(in);

                // The workbook just read serves as the template, so the title, header and column
                // widths carry over.
                writebook = Workbook.createWorkbook(new File(fileName), workbook);

                WritableSheet sheet = writebook.getSheet(0);

                for (Object obj : objList) {
                    String s = String.valueOf(++index);
                    // Uses arial12format, so format() must already have run, which initExcel does.
                    sheet.addCell(new Label(0, row, s, arial12format));
                    int colIndex = 1;
                    for (int i = 0; i < fieldArr.length; i++) {
                        Object val = GetValueByRef.getValueByRef(obj, fieldArr[i]);
                        String str = "";
                        if (val == null) {
                            str = "";
                        } else {
                            str = String.valueOf(val);
                        }
                        sheet.addCell(new Label(colIndex, row, str, arial12format));
                        colIndex++;
                    }
                    row++;
                }
                writebook.write();
                writebook.close();
                in.close();

                return fileName;
            } catch (BiffException | WriteException | ConcurrentModificationException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
