/*
 * Stand-in for the chart library com.ab.view.chart (a renderer no registry serves).
 * Only the members that SplineChartView calls, keeping what the drawing needs.
 */
package com.ab.view.chart;

import android.content.Context;

public class ChartFactory {

	/**
	 * A view of the dataset's lines over time; format is the SimpleDateFormat of the time labels.
	 */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
												 XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, dataset, renderer, format);
	}
}
