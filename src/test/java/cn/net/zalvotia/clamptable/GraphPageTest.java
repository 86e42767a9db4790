/*
 * Checks the graph page through SplineChartView.mInstance, whose TimeSeries holds each reading's
 * value as Y against its time as X. yMax reads the renderer's Y maximum, which is set from the
 * unit and the size of the reading. A reading in another unit can restart the series, and Save on
 * the graph tab writes and shares a PNG or, with nothing sent, only toasts no_data.
 */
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
		// 3 V DC gives a maximum of 4, while 50 V gives 400; the negative 50 still sets the range
		// by its size.
		assertEquals(4, yMax(), 0);
		run.send(Meter.frame("3.5", "DC", "V"));
		run.send(Meter.frame("50", "DC", "V", "MINUS"));
		assertEquals(400, yMax(), 0);

		TimeSeries series = SplineChartView.mInstance.getSeries();
		int count = series.getItemCount();
		assertTrue(count >= 2);
		assertEquals(-50, series.getY(count - 1), 0);
		assertEquals(3.5, series.getY(count - 2), 0);
		// The newest point's X is the millisecond value of its row's time read back by
		// stringToDate. Row 2 is the third reading, the -50.
		assertEquals(ParseData.stringToDate(run.row(2)[2]).getTime(), series.getX(count - 1), 0);

		// Another unit starts a new line.
		run.send(Meter.frame("12", "AC", "m", "A"));
		// 12 mA AC leaves the series with a single point and a range of 40.
		assertEquals(1, series.getItemCount());
		assertEquals(40, yMax(), 0);
	}

	@Test
	public void eachUnitTakesItsOwnRangeAndOverloadsPlotAtTheEdgeOnTheirSide() {
		AppRun run = AppRun.started();
		run.send(Meter.frame("0.4", "AC", "m", "V"));
		assertEquals(run.main.getString(R.string.acv_mv), run.row(0)[1]);
		assertEquals(400, yMax(), 0);

		TimeSeries series = SplineChartView.mInstance.getSeries();
		run.send(Meter.frame("OL", "AC", "A", "MINUS"));
		// An "OL" overload in amps plots at -1000 or 1000, the sign coming from the MINUS flag.
		assertEquals(-1000, series.getY(series.getItemCount() - 1), 0);
		run.send(Meter.frame("OL", "AC", "A"));
		assertEquals(1000, series.getY(series.getItemCount() - 1), 0);
	}

	@Test
	public void theFirstReadingInAnotherUnitStaysAndTwoReadingsSaveAsPng() {
		AppRun run = AppRun.started();
		run.send(Meter.frame("12.5", "DC", "m", "A"));
		run.send(Meter.frame("35.2", "AC", "m", "A"));
		TimeSeries series = SplineChartView.mInstance.getSeries();
		// Unlike the V to mA change above, going from DC mA to AC mA keeps the first point, so the
		// series holds both readings.
		assertEquals(2, series.getItemCount());
		assertEquals(12.5, series.getY(0), 0);
		assertEquals(35.2, series.getY(1), 0);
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
		// With no reading sent, Save on the graph tab toasts no_data instead of offering a file.
		assertEquals(run.main.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
	}
}
