/*
 * Stand-in for the chart library com.ab.view.chart (a renderer no registry serves).
 * Only the members that SplineChartView calls, keeping what the drawing needs.
 */
package com.ab.view.chart;

import android.graphics.Color;

/**
 * How one line is drawn.
 */
public class XYSeriesRenderer {

	int color = Color.BLUE;
	float lineWidth = 1;
	boolean fillPoints;

	public void setColor(int color) {
		this.color = color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}
}
