/*
 * Robolectric tests that build each secondary screen directly, drive its views and check what it
 * shows, starts or keeps. Most tests create a Phone only for its constructor, which clears static
 * fields, empties the shared storage folder and switches Bluetooth on, so no state carries over
 * from an earlier test. The splash test also uses the Phone to advance the main looper and to read
 * which activities the app asked to start. Screens get their title through the
 * Config.ACTIVITY_TITLE extra that open puts on the intent.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.act.AboutUsActivity;
import cn.net.zalvotia.clamptable.act.DataSamplingActivity;
import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.act.SavedFileDescActivity;
import cn.net.zalvotia.clamptable.act.WelcomeActivity;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Phone;

/**
 * Splash, the settings page, the sampling rate, about, the saved-file help and the title's Back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * setup() takes the activity through create, start and resume, so its views and listeners are
	 * ready when the controller is returned.
	 */
	private static ActivityController<? extends Activity> open(Class<? extends Activity> cls, String title) {
		return Robolectric.buildActivity(cls, new Intent().putExtra(Config.ACTIVITY_TITLE, title)).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void splashShowsItsImageAndOpensMainAfterThreeSecondsUnlessLeft() {
		Phone phone = new Phone();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ImageView image = welcome.findViewById(R.id.iv_content);
		// Idling here moves the same looper clock as the waits below, so the timing checks assume
		// the drawable is there after few or no 50 ms steps.
		assertTrue(phone.idleUntil(() -> image.getDrawable() != null, Duration.ofSeconds(10)));
		// After 2000 ms nothing has been started yet, and by 3200 ms the main screen has, so the
		// launch delay lies between the two.
		phone.idle(Duration.ofMillis(2000));
		assertNull(shadowOf(phone.app).peekNextStartedActivity());
		phone.idle(Duration.ofMillis(1200));
		// getNextStartedActivity consumes the intent, and the check on the second splash relies on
		// that to see an empty queue.
		assertEquals(MainActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

		WelcomeActivity left = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Back before the delay runs out must both finish the splash and keep the pending start
		// from happening, even 4 s later.
		left.onBackPressed();
		phone.idle(Duration.ofSeconds(4));
		assertTrue(left.isFinishing());
		assertNull(shadowOf(phone.app).peekNextStartedActivity());
	}

	@Test
	public void settingsRowsOpenSamplingAndAboutWithTheirTitles() {
		AppRun run = new AppRun().meter(1000).launch();
		run.tap(R.id.rb_setting);
		// Rows are matched by position, so the first two entries of Settings_Arr must belong to
		// the sampling and about screens, in that order.
		ListView list = run.main.findViewById(R.id.lv_settings);
		String[] items = run.main.getResources().getStringArray(R.array.Settings_Arr);
		Class<?>[] screens = {DataSamplingActivity.class, AboutUsActivity.class};
		for (int i = 0; i < screens.length; i++) {
			list.getChildAt(i).findViewById(R.id.rv_setting_item).performClick();
			run.idle(300);
			// Builds the started activity from its recorded intent, so the title extra reaches it;
			// a null here fails with a NullPointerException on getClass.
			Activity screen = run.phone.openStartedActivity();
			assertEquals(screens[i], screen.getClass());
			assertEquals(items[i], text(screen, R.id.tv_title));
		}
	}

	@Test
	public void samplingRateShowsSixtyFirstMovesFromOneTo120AndIsKept() {
		new Phone();
		ActivityController<? extends Activity> controller = open(DataSamplingActivity.class, "rate");
		Activity screen = controller.get();
		String perMinute = screen.getString(R.string.per_minute);
		assertEquals("60" + perMinute, text(screen, R.id.tv_show_rate));
		SeekBar seekBar = screen.findViewById(R.id.sb_sampling_rate);
		// The shown rate is progress + 1: progress 0 shows 1 per minute, and the reopened screen
		// at 120 per minute sits at progress 119, the bar's max.
		seekBar.setProgress(0);
		assertEquals("1" + perMinute, text(screen, R.id.tv_show_rate));
		seekBar.setProgress(seekBar.getMax());
		assertEquals("120" + perMinute, text(screen, R.id.tv_show_rate));
		// The stored value is read only after pause, stop and destroy, so the check holds
		// whichever of these steps writes it.
		controller.pause().stop().destroy();

		// The default of 60 given here is also the screen's opening value, so a missing save reads
		// 60, not 120.
		assertEquals(120, SPUtils.get(screen, "SAMPLING_RATE", 60));
		Activity again = open(DataSamplingActivity.class, "rate").get();
		assertEquals("120" + perMinute, text(again, R.id.tv_show_rate));
		assertEquals(119, ((SeekBar) again.findViewById(R.id.sb_sampling_rate)).getProgress());
	}

	@Test
	public void aboutShowsTheVersionName() {
		new Phone();
		Activity about = open(AboutUsActivity.class, "About").get();
		// The version name is written out here, so this check must change along with the app's
		// version; UpdateTest's server versions are compared against the same 1.0.3.
		assertEquals(about.getString(R.string.version, "1.0.3"), text(about, R.id.tv_show_version));
	}

	@Test
	public void savedFileHelpShowsTheIconAndTheFolder() {
		new Phone();
		Activity help = open(SavedFileDescActivity.class, "Help").get();
		Spanned stepOne = (Spanned) ((TextView) help.findViewById(R.id.tv_step_one_desc)).getText();
		ImageSpan[] icons = stepOne.getSpans(0, stepOne.length(), ImageSpan.class);
		assertEquals(1, icons.length);
		// The single image span must start just after the first double quote in the text; with no
		// quote, indexOf gives -1 and the expected start becomes 0.
		assertEquals(stepOne.toString().indexOf('"') + 1, stepOne.getSpanStart(icons[0]));
		String folder = Config.getSDPath(help);
		// Only the part of the storage path from "Android" on is compared; a path without
		// "Android" makes substring(-1) throw.
		assertTrue(text(help, R.id.tv_step_three_desc).endsWith(folder.substring(folder.indexOf("Android"))));
	}

	@Test
	public void theTitleBarsBackClosesEachScreen() {
		new Phone();
		// Each screen gets its own controller; its title's left button must finish it, and the
		// failure message names the class.
		for (Class<? extends Activity> cls : new Class[]{DataSamplingActivity.class, AboutUsActivity.class, SavedFileDescActivity.class}) {
			Activity screen = open(cls, "title").get();
			screen.findViewById(R.id.ib_title_left).performClick();
			assertTrue(cls.getSimpleName(), screen.isFinishing());
		}
	}
}
