/*
 * Stand-in for the chart library com.ab.view.chart (a renderer no registry serves).
 * Only the members that SplineChartView calls, keeping what the drawing needs.
 */
package com.ab.view.chart;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * How the chart is drawn: Y range and labels, colours, margins (top, left, bottom, right) and grid.
 */
public class XYMultipleSeriesRenderer {

	final List<XYSeriesRenderer> renderers = new ArrayList<>();
	float labelsTextSize = 10;
	int axesColor = Color.LTGRAY;
	int xLabelsColor = Color.LTGRAY;
	int yLabelsColor = Color.LTGRAY;
	Typeface typeface = Typeface.DEFAULT;
	int xLabels = 5;
	int yLabels = 5;
	Align xLabelsAlign = Align.CENTER;
	Align yLabelsAlign = Align.CENTER;
	int gridColor = Color.argb(75, 200, 200, 200);
	boolean showGridX;
	boolean applyBackgroundColor;
	int backgroundColor = Color.BLACK;
	int marginsColor = Color.TRANSPARENT;
	int[] margins = {20, 30, 10, 20};
	private double yAxisMin;
	private double yAxisMax;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void setLabelsTextSize(float textSize) {
		labelsTextSize = textSize;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColor = color;
	}

	public void setTextTypeface(String familyName, int style) {
		typeface = Typeface.create(familyName, style);
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public void setXLabelsAlign(Align align) {
		xLabelsAlign = align;
	}

	public void setYLabelsAlign(Align align) {
		yLabelsAlign = align;
	}

	/** The chart neither pans nor zooms. */
	public void setPanEnabled(boolean enabledX, boolean enabledY) {
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setShowGridX(boolean showGrid) {
		showGridX = showGrid;
	}

	/** Value labels are not drawn. */
	public void setDisplayValue0(boolean display) {
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	/** No legend is drawn. */
	public void setShowLegend(boolean showLegend) {
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}
}
