/*
 * Checks the link between the app and a meter advertised to the phone: permission prompts, the
 * scan's filter on manufacturer data and MAC, connection, reconnection and the sampling timer.
 * Each AppRun builds its Meter from a frame period in milliseconds and a list of frames, and
 * launch grants Bluetooth permission and then idles a second for the connection. Counting rows
 * over a stretch of idle time measures how often the app takes a reading.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.dialog.HintDataDialogFragment;
import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Meter;

/**
 * Permission, scan, connection and live readings.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterConnectionTest {

	/**
	 * The frame that each meter in these tests sends: 230.5 with AUTO, AC and V set.
	 */
	private static final byte[] AC_230 = Meter.frame("230.5", "AUTO", "AC", "V");

	@Test
	public void allowedPermissionLeadsToScanConnectionAndReadingsOnAllPages() {
		AppRun run = new AppRun().meter(250, AC_230).launch();
		assertTrue(run.meter.isConnected());
		// Once connected, Start is enabled, but no reading is taken until it is tapped.
		assertTrue("connected: Start waits for a tap", run.enabled(R.id.rv_start));

		run.tap(R.id.rv_start);
		run.idle(3000);

		assertEquals("230.5", run.text(R.id.tv_show_data));
		// Three seconds of sampling give at least three rows, and the graph gets at least two
		// points.
		assertTrue(run.rows() >= 3);
		assertTrue(SplineChartView.mInstance.getSeries().getItemCount() >= 2);

		// A system dialog over the screen keeps the link: the meter's count of frames goes on.
		int sent = run.meter.getSent();
		run.phone.coverWithSystemDialog();
		run.idle(1000);
		assertTrue(run.meter.getSent() > sent);
	}

	@Test
	public void anInterruptedOrRefusedPermissionIsExplainedAskedAgainThenLeadsToTheAppSettings() {
		AppRun run = new AppRun().meter(250, AC_230);
		run.main = run.phone.launch();
		for (int refusal = 1; refusal <= 2; refusal++) {
			// The first pass interrupts the request and the second denies it. Both times the hint
			// dialog explains the Bluetooth permission and is dismissed by OK.
			assertTrue(refusal == 1 ? run.phone.interruptPermissions(run.main) : run.phone.denyPermissions(run.main));
			HintDataDialogFragment hint = (HintDataDialogFragment) run.main.getSupportFragmentManager()
					.findFragmentByTag("HintDataDialogFragment");
			assertEquals(run.main.getString(R.string.request_permission_bluetooth),
					((TextView) hint.requireView().findViewById(R.id.tv_dialog_tips)).getText().toString());
			hint.requireView().findViewById(R.id.btn_ok).performClick();
			run.idle(100);
			assertTrue(hint.isRemoving() || !hint.isAdded());
		}
		// After the second refusal the app opens its details page in the system settings, and no
		// connection is made.
		Intent settings = shadowOf(run.phone.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertFalse(run.meter.isConnected());
	}

	@Test
	public void readingsComeAtTheSamplingRateAndStopHaltsThem() {
		AppRun run = new AppRun().meter(100, AC_230).launch();
		run.tap(R.id.rv_start);
		int before = run.rows();
		run.idle(10000);
		int atDefault = run.rows() - before;
		// At the default of 60 a minute, 10 s give about 10 rows, with one allowed either way for
		// timer phase. The meter's 100 ms period is faster than that, so the rate comes from the
		// app's timer.
		assertTrue("60 a minute: " + atDefault, atDefault >= 9 && atDefault <= 11);

		// The rate is read from SAMPLING_RATE in preferences while sampling runs: 120 a minute
		// gives about 20 rows in 10 s.
		SPUtils.put(run.main, "SAMPLING_RATE", 120);
		before = run.rows();
		run.idle(10000);
		int atDouble = run.rows() - before;
		assertTrue("120 a minute: " + atDouble, atDouble >= 19 && atDouble <= 21);

		run.tap(R.id.rv_stop);
		before = run.rows();
		run.idle(3000);
		assertEquals(before, run.rows());
		// After Stop no rows are added, even though the meter has been sending frames.
		assertTrue(run.meter.getSent() > 0);
	}

	@Test
	public void otherManufacturerDataOrAnotherMacIsNotConnected() {
		AppRun other = new AppRun().meter(250, AC_230);
		// Company bytes 0x4C 0x00 are not connected. Company bytes 0xAC 0xFF with a MAC that
		// differs in its last byte are not connected either. Only 0xAC 0xFF with AppRun.MAC leads
		// to a connection.
		other.meter.setManufacturerData(Meter.manufacturerData(0x4C, 0x00, AppRun.MAC));
		other.launch();
		other.idle(2000);
		assertFalse(other.meter.isConnected());

		other.meter.setManufacturerData(Meter.manufacturerData(0xAC, 0xFF, "A4:C1:38:5B:20:02"));
		other.idle(2000);
		assertFalse(other.meter.isConnected());

		other.meter.setManufacturerData(Meter.manufacturerData(0xAC, 0xFF, AppRun.MAC));
		other.idle(2000);
		assertTrue(other.meter.isConnected());
	}

	@Test
	public void droppedLinkDisablesStartStopAndTheAppReconnects() {
		AppRun run = new AppRun().meter(250, AC_230).launch();
		run.tap(R.id.rv_start);
		run.meter.dropLink();
		run.idle(2000);
		// A dropped link disables both Start and Stop.
		assertFalse(run.enabled(R.id.rv_start));
		assertFalse(run.enabled(R.id.rv_stop));

		run.meter.comeBack();
		run.idle(2000);
		assertTrue(run.meter.isConnected());
		// After the meter returns, the app reconnects without a tap and keeps the started state,
		// so rows grow again.
		assertTrue("still started after the reconnect", run.enabled(R.id.rv_stop));
		int before = run.rows();
		run.idle(2000);
		assertTrue(run.rows() > before);
	}

	@Test
	public void bluetoothOffStopsScanAndDisconnectsAndOnRescans() {
		AppRun run = new AppRun().meter(250, AC_230).launch();
		// Turning Bluetooth off ends the connection and leaves no active LE scan; turning it on
		// again rescans and reconnects within 2 s.
		run.phone.setBluetooth(false);
		run.idle(1500);
		assertFalse(run.meter.isConnected());
		assertTrue(shadowOf(run.phone.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

		run.phone.setBluetooth(true);
		run.idle(2000);
		assertTrue(run.meter.isConnected());
	}
}
