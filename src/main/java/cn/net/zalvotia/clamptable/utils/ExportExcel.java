/*
 * Writes lists of BleData records to the export folder from Config.getSDPath, either as an .xls
 * sheet or as a numbered text file, and saves a Bitmap as PNG. Each save method creates the folder
 * if needed, removes any old file of the same name, and returns the written path. It returns null
 * when writing fails, and the .xls export also returns null when there are no records.
 */
package cn.net.zalvotia.clamptable.utils;

import android.content.Context;
import android.graphics.Bitmap;

import cn.net.zalvotia.clamptablelibrary.entity.BleData;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportExcel {
    private static final String TAG = ExportExcel.class.getSimpleName();
    /**
     * Four widths, one for each of the four header columns in FIELD_ARR1.
     */
    public static final int[] COLWIDTH_ARR = {40, 40, 40, 60};
    /**
     * Fields read from each record and written from column 1 onward, because column 0 holds the
     * running row number. FIELD_ARR1 adds "id" as the header for that column.
     */
    public static final String[] FIELD_ARR = {"value", "type", "time"};
    public static final String[] FIELD_ARR1 = {"id", "value", "type", "time"};

    private static void makeDir(File directory) {
        if (!directory.exists()) {
            boolean isMade = directory.mkdirs();
            L.i(TAG, "mkdir File:" + isMade);
        }
    }

    // 导出excel数据
    public static String saveExcel(List<BleData> records, Context mContext, String chooseFileName) {
        String path = Config.getSDPath(mContext);
        File destDir = new File(path);
        makeDir(destDir);

        // chooseFileName is a bare name; the extension is added here.
        String destFile = path + chooseFileName + ".xls";

        // Must run before writeObjListToExcel. It creates the file with title and header rows and
        // resets the row counters that the append relies on.
        JXLUtil.initExcel(destFile, ExportExcel.FIELD_ARR1, ExportExcel.COLWIDTH_ARR);
        // Null when records is null or empty, or on a read or write error in the jxl library.
        String fileStr = JXLUtil.writeObjListToExcel(records, destFile, ExportExcel.FIELD_ARR, mContext);

        return fileStr;
    }

    // 导出txt数据
    public static String saveText(List<BleData> records, Context mContext, String chooseFileName) {
        String path = Config.getSDPath(mContext);
        File destDir = new File(path);
        makeDir(destDir);

        String destFile = path + chooseFileName + ".txt";
        try {
            deleteFile(destFile);

            List<String> lineList = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                BleData record = records.get(i);
                // Line numbers start at 1, the same as the index column of the spreadsheet export.
                String line = record.printLine(i + 1);
                lineList.add(line);
            }

            BufferedWriter buw = new BufferedWriter(new FileWriter(new File(destFile)));
            for (int j = 0; j < lineList.size(); j++) {
                String line = lineList.get(j);
                buw.write(line + "\n");
            }

            buw.close();

        } catch (Exception e) {
            L.e(TAG, "Error on write File:" + e);
            return null;
        }

        return destFile;
    }

    public static String saveGraph(String fileName, Context mContext, Bitmap bitmap) {
        String path = Config.getSDPath(mContext);
        File destDir = new File(path);
        makeDir(destDir);
        String filePath = path + fileName + ".png";
        try {
            deleteFile(filePath);
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            // Writes PNG at quality 100. The stream is flushed and closed before the path is
            // returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            return null;
        }
        return filePath;
    }

    public static void deleteFile(String file) {
        File mFile = new File(file);
        // 文件不存在时同样记为删除失败
        boolean mBoolean = mFile.exists() && mFile.delete();
        if (!mBoolean) {
            L.i("文件删除失败：", file);
        }
    }

}
