/*
 * Checks the update flow against a local UpdateServer, which is built with a version name and the
 * APK bytes it serves. mainAt stores the server's URL under SERVER_URL and launches through the
 * splash; checkUpdate then runs the check on a given main screen and waits two seconds of wall
 * clock while the looper advances. A newer version must show a dialog whose positive button starts
 * DownloadService; Phone runs that service, and the test reads its notifications and the installer
 * intent. The same version, or no server, must show nothing and let the Bluetooth permission
 * request go on.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;

import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.sevices.DownloadService;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.UpdateUtils;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Phone;
import host.UpdateServer;

/**
 * The update check against the update server stand-in, and the download.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * The 50 characters repeated 2000 times give 100,000 ASCII bytes, so a download cut short
	 * fails the byte-for-byte comparison at the end.
	 */
	private static final byte[] APK = "not really an APK, but its bytes must arrive whole".repeat(2000)
			.getBytes(StandardCharsets.US_ASCII);

	/** The main screen pointed at the server, its first permission screen still open. */
	private static MainActivity mainAt(Phone phone, UpdateServer server) {
		// Written before launch, so code that reads this setting during or after start-up finds
		// this server.
		SPUtils.put(phone.app, "SERVER_URL", server.getUrl());
		return phone.launch();
	}

	private static void checkUpdate(Phone phone, MainActivity main) {
		// Phone's constructor clears UpdateUtils' static instance field, so each test's first call
		// starts without one left from an earlier test.
		UpdateUtils.getUpdateUtils(main, main).checkUpdate();
		// The condition never holds, so this always runs the full 2 s of wall clock, idling the
		// looper in 50 ms steps so the server's answer can arrive and be handled; the false result
		// is ignored.
		phone.idleUntil(() -> false, Duration.ofSeconds(2));
	}

	@Test
	public void aNewerVersionShowsTheDialogAndItsDownloadOpensTheInstaller() throws Exception {
		Phone phone = new Phone();
		try (UpdateServer server = new UpdateServer("1.0.4", APK)) {
			MainActivity main = mainAt(phone, server);
			checkUpdate(phone, main);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			String message = shadowOf(dialog).getMessage().toString();
			// The message must name both the installed 1.0.3 and the offered 1.0.4.
			assertTrue(message, message.contains("1.0.3") && message.contains("1.0.4"));

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
			Set<String> titles = new HashSet<>();
			// Titles are collected on every pass, because the downloading notification is gone by
			// the time the installer intent appears; the loop stops at the first ACTION_VIEW start
			// or after 20 s.
			assertTrue(phone.idleUntil(() -> {
				for (Notification notification : shadowOf(notifications).getAllNotifications()) {
					titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
				}
				Intent next = shadowOf(phone.app).peekNextStartedActivity();
				return next != null && Intent.ACTION_VIEW.equals(next.getAction());
			}, Duration.ofSeconds(20)));
			assertTrue(titles.toString(), titles.contains(main.getString(R.string.downloading)));
			assertTrue("the installer took over from the notification", shadowOf(notifications).getAllNotifications().isEmpty());

			Intent install = shadowOf(phone.app).getNextStartedActivity();
			// The installer gets the APK MIME type and a content: URI, not a file: one.
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("content", install.getData().getScheme());
			// Phone empties the storage folder for each new phone, so this file can only come from
			// this test's download.
			File apk = new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME);
			assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		}
	}

	@Test
	public void aTenthReleaseIsOfferedByTheScreenThatAsksAfterARotation() throws Exception {
		Phone phone = new Phone();
		// 1.0.10 must count as newer than 1.0.3: compared part by part, 10 > 3, whereas comparing
		// the strings would put "1.0.10" before "1.0.3".
		try (UpdateServer server = new UpdateServer("1.0.10", APK)) {
			mainAt(phone, server);
			// rotate recreates the activity built last, which launch set to the main screen, and
			// destroys the old instance.
			MainActivity rotated = (MainActivity) phone.rotate();
			checkUpdate(phone, rotated);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.10"));
			// The dialog's context must wrap the activity that asked, the rotated one, not the
			// instance destroyed by the rotation.
			assertSame(rotated, ((ContextWrapper) dialog.getContext()).getBaseContext());
		}
	}

	@Test
	public void aDownloadTheServerRefusesEndsInDownloadFailedWithNoFileLeft() throws Exception {
		Phone phone = new Phone();
		try (UpdateServer server = new UpdateServer("1.0.4", APK)) {
			SPUtils.put(phone.app, "SERVER_URL", server.getUrl());
			// Starts the download directly, with no dialog, for a version other than the one the
			// server was made with.
			phone.app.startService(new Intent(phone.app, DownloadService.class).putExtra(Config.SERVER_VER_NAME, "9.9.9"));
			NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
			String failed = phone.app.getString(R.string.download_failed);
			assertTrue(phone.idleUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
					n -> failed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))), Duration.ofSeconds(10)));
			// A failed download must leave no file behind and start no installer.
			assertFalse(new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME).exists());
			assertNull(shadowOf(phone.app).peekNextStartedActivity());
		}
	}

	@Test
	public void theSameVersionOrNoServerShowsNoDialogAndBluetoothSetupGoesOn() throws Exception {
		Phone phone = new Phone();
		MainActivity main;
		try (UpdateServer server = new UpdateServer("1.0.3", APK)) {
			main = mainAt(phone, server);
			// True means a permission screen was open; the launch opened one, and it is refused
			// here.
			assertTrue("the launch's own request, refused", phone.denyPermissions(main));
			checkUpdate(phone, main);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// After a check that finds no newer version, the Bluetooth permission screen must open
			// again.
			assertTrue("the Bluetooth permission is asked again", phone.denyPermissions(main));
		}
		// The server is closed by now, so this check cannot reach it and must still show no
		// dialog.
		checkUpdate(phone, main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The permission screen opens after this failed check too, and is allowed this time.
		assertTrue(phone.allowPermissions(main));
	}
}
