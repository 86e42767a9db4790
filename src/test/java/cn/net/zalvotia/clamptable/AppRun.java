package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.utils.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.shadows.ShadowDialog;

import host.Meter;
import host.Phone;

/**
 * One run of the app on the phone stand-in, with a meter in range.
 */
class AppRun {

	static final String MAC = "A4:C1:38:5B:20:01";

	final Phone phone = new Phone();
	Meter meter;
	MainActivity main;

	AppRun meter(long framePeriod, byte[]... frames) {
		meter = new Meter(phone.adapter, MAC, Arrays.asList(frames), framePeriod);
		return this;
	}

	/** Launcher to main screen, Bluetooth permission allowed, a second for the meter to connect. */
	AppRun launch() {
		main = phone.launch();
		phone.allowPermissions(main);
		phone.idle(Duration.ofSeconds(1));
		return this;
	}

	/** Launched with a meter that sends only what the test gives it, and Start tapped. */
	static AppRun started() {
		AppRun run = new AppRun().meter(1000).launch();
		run.tap(R.id.rv_start);
		return run;
	}

	/** The meter indicates a frame; a sampling interval passes. */
	void send(byte[] frame) {
		if (!meter.send(frame)) {
			throw new AssertionError("the meter is not connected");
		}
		idle(1000);
	}

	/** The file the share sheet offers, after checking the chooser, its ACTION_SEND and the saved-file dialog. */
	File sharedFile(String type) {
		assertTrue(phone.idleUntil(() -> shadowOf(phone.app).peekNextStartedActivity() != null, Duration.ofSeconds(10)));
		Intent chooser = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		File file = new File(Config.getSDPath(main), uri.getLastPathSegment());
		assertTrue(file.getPath(), file.exists());
		// The saved-file dialog shows the path until its OK.
		Dialog saved = ShadowDialog.getLatestDialog();
		assertTrue(saved.isShowing());
		TextView tips = saved.findViewById(R.id.tv_dialog_tips);
		assertEquals(main.getString(R.string.save_success) + file.getPath(), tips.getText().toString());
		saved.findViewById(R.id.btn_ok).performClick();
		assertFalse(saved.isShowing());
		return file;
	}

	/** A tap on a view, and the time its ripple takes. */
	void tap(int id) {
		main.findViewById(id).performClick();
		phone.idle(Duration.ofMillis(300));
	}

	void idle(long millis) {
		phone.idle(Duration.ofMillis(millis));
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	boolean enabled(int id) {
		return main.findViewById(id).isEnabled();
	}

	int rows() {
		return ((ListView) main.findViewById(R.id.lv_show_data)).getAdapter().getCount();
	}

	/** The texts of a row of the data list: value, unit, time. */
	String[] row(int position) {
		ListView list = main.findViewById(R.id.lv_show_data);
		View row = list.getAdapter().getView(position, null, list);
		return new String[]{((TextView) row.findViewById(R.id.tv_value)).getText().toString(),
				((TextView) row.findViewById(R.id.tv_type)).getText().toString(),
				((TextView) row.findViewById(R.id.tv_time)).getText().toString()};
	}
}
