package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;

import com.ab.view.chart.TimeSeries;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Meter;

/**
 * The graph page: readings over time, the Y range per unit, and the PNG it saves and shares.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphPageTest {

	private static double yMax() {
		return ((com.ab.view.chart.GraphicalView) SplineChartView.mInstance.getView()).getRenderer().getYAxisMax();
	}

	@Test
	public void theSeriesHoldsTheReadingsAtTheirTimesAndTheYRangeFollowsTheUnit() {
		AppRun run = AppRun.started();
		run.send(Meter.frame("3", "DC", "V"));
		assertEquals(4, yMax(), 0);
		run.send(Meter.frame("3.5", "DC", "V"));
		run.send(Meter.frame("50", "DC", "V", "MINUS"));
		assertEquals(400, yMax(), 0);

		TimeSeries series = SplineChartView.mInstance.getSeries();
		int count = series.getItemCount();
		assertTrue(count >= 2);
		assertEquals(-50, series.getY(count - 1), 0);
		assertEquals(3.5, series.getY(count - 2), 0);
		assertEquals(ParseData.stringToDate(run.row(2)[2]).getTime(), series.getX(count - 1), 0);

		// Another unit starts a new line.
		run.send(Meter.frame("12", "AC", "m", "A"));
		assertEquals(1, series.getItemCount());
		assertEquals(40, yMax(), 0);
	}

	@Test
	public void saveWritesTheScreenAsPngAndSharesItAsAnImage() {
		AppRun run = AppRun.started();
		run.send(Meter.frame("3", "DC", "V"));
		run.send(Meter.frame("3.1", "DC", "V"));
		run.send(Meter.frame("3.2", "DC", "V"));
		run.tap(R.id.rb_graph);
		run.tap(R.id.rv_title_right);

		File png = run.sharedFile("image/*");
		assertTrue(png.getName().endsWith(".png"));
		assertTrue(png.length() > 0);
	}

	@Test
	public void saveWithOnePointSaysNoData() {
		AppRun run = AppRun.started();
		run.tap(R.id.rb_graph);
		run.tap(R.id.rv_title_right);
		assertEquals(run.main.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
	}
}
