/*
 * Stand-in for the chart library com.ab.view.chart (a renderer no registry serves).
 * Only the members that SplineChartView calls, keeping what the drawing needs.
 */
package com.ab.view.chart;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	final List<TimeSeries> series = new ArrayList<>();

	public void addSeries(TimeSeries timeSeries) {
		series.add(timeSeries);
	}
}
