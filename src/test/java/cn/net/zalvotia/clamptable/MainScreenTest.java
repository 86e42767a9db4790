/*
 * Drives the main screen through AppRun and checks the title bar, the four tabs, the home page's
 * readout, the gauge, the indicator checkboxes and the statistics. It also covers Start, Stop,
 * Reset and the Back key. lit walks a view tree and collects the resource entry names of checked
 * CheckBoxes, so a set of lit indicators is compared as names such as cb_ac. Each test builds its
 * own launched AppRun, and most tap Start so that frames become readings.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import cn.net.zalvotia.clamptable.views.GaugeChartView;
import cn.net.zalvotia.clamptable.views.SplineChartView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Meter;

/**
 * Tabs, title bar, the home page's readout, gauge, indicators and Start/Stop/Reset, and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * A checked CheckBox adds its own entry name. A ViewGroup is searched depth first, and any
	 * other view adds nothing.
	 */
	private static Set<String> lit(View view) {
		Set<String> ids = new HashSet<>();
		if (view instanceof CheckBox && ((CheckBox) view).isChecked()) {
			ids.add(view.getResources().getResourceEntryName(view.getId()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ids.addAll(lit(((ViewGroup) view).getChildAt(i)));
			}
		}
		return ids;
	}

	private static Set<String> setOf(String... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	@Test
	public void eachTabShowsItsPageAndSaveOnlyOnDataAndGraph() {
		AppRun run = new AppRun().meter(1000).launch();
		int[] tabs = {R.id.rb_home_page, R.id.rb_data, R.id.rb_graph, R.id.rb_setting};
		boolean[] save = {false, true, true, false};
		ViewPager pager = run.main.findViewById(R.id.main_view_pager);
		// The tabs are tapped from last to first. After each tap the pager must show page i, Save
		// must be visible only for data and graph, and the title must stay the app name.
		for (int i = tabs.length - 1; i >= 0; i--) {
			run.tap(tabs[i]);
			assertEquals(i, pager.getCurrentItem());
			assertEquals(save[i], run.main.findViewById(R.id.rv_title_right).getVisibility() == View.VISIBLE);
			assertEquals(run.main.getString(R.string.app_name), run.text(R.id.tv_title));
		}
	}

	@Test
	public void readingsShowAsTextGaugeIndicatorsAndStatistics() {
		AppRun run = AppRun.started();
		GaugeChartView gauge = run.main.findViewById(R.id.gauge_chart_view);
		View page = gauge.getRootView();

		run.send(Meter.frame("230.5", "AUTO", "AC", "V"));
		assertEquals("230.5", run.text(R.id.tv_show_data));
		// AUTO, AC and V light cb_auto, cb_ac and cb_voltage. The 230.5 V AC reading sets the
		// gauge's full scale to 400, giving a ratio of 230.5 / 400 = 0.57625.
		assertEquals(setOf("cb_auto", "cb_ac", "cb_voltage"), lit(page));
		assertEquals(400f, gauge.getFullScale(), 0f);
		assertEquals(230.5f / 400f, gauge.getRatio(), 1e-6);

		run.send(Meter.frame("231.5", "AUTO", "AC", "V"));
		assertEquals("231.5", run.text(R.id.tv_max));
		assertEquals("230.5", run.text(R.id.tv_min));
		// The average of 230.5 and 231.5 is 231.0, shown with one decimal.
		assertEquals("231.0", run.text(R.id.tv_average));
		// A time label must not hold two colons, since a time such as "12:34:56" is cut at its
		// last ':'.
		assertFalse("times are cut at their last ':'", run.text(R.id.tv_max_time).matches(".*:.*:.*"));

		// A change of unit restarts the statistics from this reading.
		run.send(Meter.frame("12.34", "DC", "m", "A", "MINUS"));
		assertEquals(setOf("cb_m_lowercase", "cb_a", "cb_minus"), lit(page));
		// The mA reading with MINUS is both max and min at -12.34, and the full scale drops to 40,
		// so the ratio is -12.34 / 40 = -0.3085.
		assertEquals("-12.34", run.text(R.id.tv_max));
		assertEquals("-12.34", run.text(R.id.tv_min));
		assertEquals(40f, gauge.getFullScale(), 0f);
		assertEquals(-12.34f / 40f, gauge.getRatio(), 1e-6);

		// An overload rests the needle at the end and leaves the statistics.
		run.send(Meter.frame("0.L", "OHM"));
		assertEquals("0.L", run.text(R.id.tv_show_data));
		assertEquals(setOf("cb_ohm"), lit(page));
		// 0.L with OHM lights only cb_ohm and puts the ratio at 1, while max stays at the earlier
		// -12.34.
		assertEquals(1f, gauge.getRatio(), 0f);
		assertEquals("-12.34", run.text(R.id.tv_max));

		run.send(Meter.frame("25.6", "C"));
		assertEquals(setOf("cb_celsius"), lit(page));
		// C lights cb_celsius with a full scale of 40, and the new unit restarts max at 25.6.
		assertEquals(40f, gauge.getFullScale(), 0f);
		assertEquals("25.6", run.text(R.id.tv_max));
	}

	@Test
	public void aFirstReadingOfZeroCountsAsMaxAndMin() {
		AppRun run = AppRun.started();
		run.send(Meter.frame("0.000", "DC", "V"));
		run.send(Meter.frame("4.5", "DC", "V", "MINUS"));
		// A first reading of zero seeds both ends, so max stays 0.0 and min takes -4.5. The
		// average is (0 + -4.5) / 2 = -2.25.
		assertEquals("0.0", run.text(R.id.tv_max));
		assertEquals("-4.5", run.text(R.id.tv_min));
		assertEquals("-2.25", run.text(R.id.tv_average));

		// After Reset, a zero in another unit seeds both as well.
		run.tap(R.id.rv_reset);
		run.send(Meter.frame("0.000", "AC", "V"));
		run.send(Meter.frame("3", "AC", "V"));
		// After Reset, 0 and then 3 in AC V give max 3.0 and min 0.0.
		assertEquals("3.0", run.text(R.id.tv_max));
		assertEquals("0.0", run.text(R.id.tv_min));
	}

	@Test
	public void resetClearsReadoutStatisticsIndicatorsGaugeListAndGraph() {
		AppRun run = AppRun.started();
		run.send(Meter.frame("230.5", "AUTO", "AC", "V"));
		run.send(Meter.frame("231.5", "AUTO", "AC", "V"));
		run.tap(R.id.rv_reset);

		// Reset puts default_data in the readout and "0" in every statistic and time. It clears
		// the indicators, the needle and the list, and leaves the graph with one point at Y 0.
		assertEquals(run.main.getString(R.string.default_data), run.text(R.id.tv_show_data));
		for (int id : new int[]{R.id.tv_max, R.id.tv_max_time, R.id.tv_average, R.id.tv_min, R.id.tv_min_time}) {
			assertEquals("0", run.text(id));
		}
		GaugeChartView gauge = run.main.findViewById(R.id.gauge_chart_view);
		assertTrue(lit(gauge.getRootView()).isEmpty());
		assertEquals(0f, gauge.getRatio(), 0f);
		assertEquals(0, run.rows());
		assertEquals(1, SplineChartView.mInstance.getSeries().getItemCount());
		assertEquals(0, SplineChartView.mInstance.getSeries().getY(0), 0);
	}

	@Test
	public void startAndStopEnableEachOther() {
		AppRun run = new AppRun().meter(1000).launch();
		assertTrue(run.enabled(R.id.rv_start));
		assertFalse(run.enabled(R.id.rv_stop));
		run.tap(R.id.rv_start);
		assertFalse(run.enabled(R.id.rv_start));
		assertTrue(run.enabled(R.id.rv_stop));
		run.tap(R.id.rv_start);
		// Start is disabled after the first tap, so the second tap on it changes nothing and Stop
		// stays enabled.
		assertTrue("a disabled button does nothing", run.enabled(R.id.rv_stop));
		run.tap(R.id.rv_stop);
		assertTrue(run.enabled(R.id.rv_start));
		assertFalse(run.enabled(R.id.rv_stop));
	}

	@Test
	public void backTwiceWithinTwoSecondsFinishesOnceDoesNot() {
		AppRun run = new AppRun().meter(1000).launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(run.main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(run.main.getString(R.string.main_back_warnning), ShadowToast.getTextOfLatestToast());
		// The first press toasts main_back_warnning. The second press, 2.5 s later, is past the
		// two-second window and only warns again. The third press, 1.5 s after that, falls within
		// the window and finishes the activity.
		run.idle(2500);
		run.main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(run.main.isFinishing());
		run.idle(1500);
		run.main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(run.main.isFinishing());
	}
}
