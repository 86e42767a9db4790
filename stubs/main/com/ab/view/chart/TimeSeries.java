/*
 * Stand-in for the chart library com.ab.view.chart (a renderer no registry serves).
 * Only the members that SplineChartView calls, keeping what the drawing needs.
 */
package com.ab.view.chart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Points of one line, x being a time in milliseconds.
 */
public class TimeSeries {

	private final String title;
	private final List<double[]> points = new ArrayList<>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public synchronized void add(Date x, double y) {
		add(x.getTime(), y);
	}

	public synchronized void add(double x, double y) {
		points.add(new double[]{x, y});
	}

	public synchronized void remove(int index) {
		points.remove(index);
	}

	public synchronized void clear() {
		points.clear();
	}

	public synchronized int getItemCount() {
		return points.size();
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}
}
