/*
 * Checks the data page end to end: readings sent through AppRun's meter fill the list, and Save
 * opens a popup whose choice writes an .xls or .txt file under Config.getSDPath. The written file
 * is then read back and compared with the list's rows. withReadings prepares three readings and
 * switches to the data tab, and saveAs taps the title's Save and picks an entry from the popup.
 * After that, sharedFile checks the share intent and closes the saved-file dialog before a test
 * inspects the file.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.PopupWindow;

import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.utils.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Meter;

/**
 * The data page: the list of readings, saving it as Excel or text, and sharing the file.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPageTest {

	/** Connected, started, three readings sent, on the data page. */
	private static AppRun withReadings() {
		AppRun run = AppRun.started();
		// Each send waits one sampling interval, so each frame becomes one row; the last two
		// frames carry MINUS, which the list shows as a leading '-'.
		run.send(Meter.frame("012.30", "DC", "V"));
		run.send(Meter.frame("3.5", "DC", "V", "MINUS"));
		run.send(Meter.frame("0.L", "DC", "V", "MINUS"));
		run.tap(R.id.rb_data);
		return run;
	}

	/** The title's Save on the data page, then a choice in its popup. */
	private static void saveAs(AppRun run, int choice) {
		run.tap(R.id.rv_title_right);
		PopupWindow popup = shadowOf(run.phone.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(choice).performClick();
		run.idle(300);
	}

	@Test
	public void theListShowsEachReadingNewestInView() {
		AppRun run = withReadings();
		assertEquals(3, run.rows());
		String[] first = run.row(0);
		// The meter's "012.30" is listed as "12.3", so the list holds the parsed number, not the
		// display's text.
		assertEquals("12.3", first[0]);
		assertEquals(run.main.getString(R.string.dcv_v), first[1]);
		assertTrue(first[2].matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("-3.5", run.row(1)[0]);
		// The overload text "0.L" is kept as text, yet still gets the minus sign from its MINUS
		// flag.
		assertEquals("-0.L", run.row(2)[0]);
	}

	@Test
	public void saveAsExcelWritesTheSheetAndSharesIt() throws Exception {
		AppRun run = withReadings();
		saveAs(run, R.id.rv_save_excel);
		File file = run.sharedFile("*/*");
		assertTrue(file.getName().endsWith(".xls"));

		Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
		// Row 0 holds the file's path, row 1 the header, and rows 2 to 4 the three readings, which
		// is why the sheet has 5 rows.
		assertEquals(file.getPath(), sheet.getCell(0, 0).getContents());
		String[] header = {"id", "value", "type", "time"};
		for (int col = 0; col < header.length; col++) {
			assertEquals(header[col], sheet.getCell(col, 1).getContents());
		}
		for (int i = 0; i < 3; i++) {
			String[] row = run.row(i);
			assertEquals(String.valueOf(i + 1), sheet.getCell(0, 2 + i).getContents());
			// Each sheet row must equal the list row at the same position, so the sheet keeps the
			// list's order and its value, unit and time texts.
			assertArrayEquals(row, new String[]{sheet.getCell(1, 2 + i).getContents(),
					sheet.getCell(2, 2 + i).getContents(), sheet.getCell(3, 2 + i).getContents()});
		}
		assertEquals(5, sheet.getRows());
	}

	@Test
	public void saveAsTextWritesALinePerReadingAndClosesTheProgressDialog() throws Exception {
		AppRun run = withReadings();
		saveAs(run, R.id.rv_save_txt);
		// The text choice waits on a permission request, which is granted here before the file can
		// be shared.
		assertTrue("storage permission asked", run.phone.allowPermissions(run.main));
		File file = run.sharedFile("*/*");
		assertTrue(file.getName().endsWith(".txt"));

		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		for (int i = 0; i < 3; i++) {
			// Each line is the 1-based id followed by the row's value, unit and time, all tab
			// separated, for example "1", "12.3", the unit text and the time for the first
			// reading.
			assertEquals((i + 1) + "\t" + String.join("\t", run.row(i)), lines.get(i));
		}
		// A progress dialog must have been shown while writing and must be dismissed by the time
		// the file is shared.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().orElse(null);
		assertNotNull(progress);
		assertFalse(progress.isShowing());
	}

	@Test
	public void afterARotationTheRestoredPagesListAndSave() {
		AppRun run = withReadings();
		// rotate recreates the activity, so run.main must be replaced before any further lookup.
		// The single row after one more reading shows the list restarts empty.
		run.main = (MainActivity) run.phone.rotate();
		run.idle(1000);
		run.tap(R.id.rv_start);
		run.send(Meter.frame("1.5", "DC", "V"));
		run.tap(R.id.rb_data);
		assertEquals(1, run.rows());
		saveAs(run, R.id.rv_save_excel);
		assertTrue(run.sharedFile("*/*").getName().endsWith(".xls"));
	}

	@Test
	public void savingAnEmptyListSaysNoDataAndWritesNothing() {
		AppRun run = new AppRun().meter(1000).launch();
		run.tap(R.id.rb_data);
		saveAs(run, R.id.rv_save_excel);
		assertEquals(run.main.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		run.idle(500);
		// With no readings, Save only toasts no_data; the save directory is not even created and
		// no activity is started.
		assertFalse(new File(Config.getSDPath(run.main)).exists());
		assertEquals(null, shadowOf(run.phone.app).peekNextStartedActivity());
	}

	@Test
	public void storagePermissionAllowedSavesTheTextFile() {
		AppRun run = withReadings();
		// Calling the storage permission path directly with request code 1 and then granting it
		// produces a .txt file.
		run.main.getStoragePermission(1);
		assertTrue(run.phone.allowPermissions(run.main));
		assertTrue(run.sharedFile("*/*").getName().endsWith(".txt"));
	}
}
