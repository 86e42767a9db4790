/*
 * Stand-in for the chart library com.ab.view.chart (a renderer no registry serves).
 * Only the members that SplineChartView calls, keeping what the drawing needs.
 */
package com.ab.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Draws each series as a line over the Y range, with Y labels, time labels and a grid.
 */
public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final SimpleDateFormat format;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
				  String format) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.format = new SimpleDateFormat(format, Locale.getDefault());
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] margins = renderer.margins;
		float left = margins[1];
		float top = margins[0];
		float right = getWidth() - margins[3];
		float bottom = getHeight() - margins[2];
		if (right <= left || bottom <= top) {
			return;
		}
		canvas.drawColor(renderer.marginsColor);
		paint.setStyle(Paint.Style.FILL);
		if (renderer.applyBackgroundColor) {
			paint.setColor(renderer.backgroundColor);
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setTypeface(renderer.typeface);
		paint.setTextSize(renderer.labelsTextSize);

		double yMin = renderer.getYAxisMin();
		double yMax = renderer.getYAxisMax();
		double ySpan = yMax > yMin ? yMax - yMin : 1;
		for (int i = 0; i <= renderer.yLabels; i++) {
			float y = bottom - (bottom - top) * i / Math.max(renderer.yLabels, 1);
			paint.setColor(renderer.gridColor);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(renderer.yLabelsColor);
			paint.setTextAlign(renderer.yLabelsAlign);
			double value = yMin + ySpan * i / Math.max(renderer.yLabels, 1);
			canvas.drawText(String.valueOf((float) value), left - 4, y, paint);
		}
		paint.setColor(renderer.axesColor);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		for (int s = 0; s < dataset.series.size(); s++) {
			TimeSeries series = dataset.series.get(s);
			int count = series.getItemCount();
			if (count == 0) {
				continue;
			}
			// Each series here takes its own X range from its first and last points and draws its
			// own set of time labels, so several series each fill the full width; the library
			// instead spans one X range over all series.
			double xMin = series.getX(0);
			double xMax = series.getX(count - 1);
			double xSpan = xMax > xMin ? xMax - xMin : 1;
			for (int i = 0; i < renderer.xLabels; i++) {
				double x = xMin + xSpan * i / Math.max(renderer.xLabels - 1, 1);
				float px = (float) (left + (right - left) * (x - xMin) / xSpan);
				if (renderer.showGridX) {
					paint.setColor(renderer.gridColor);
					canvas.drawLine(px, top, px, bottom, paint);
				}
				paint.setColor(renderer.xLabelsColor);
				paint.setTextAlign(renderer.xLabelsAlign);
				canvas.drawText(format.format(new Date((long) x)), px, bottom + renderer.labelsTextSize, paint);
			}
			XYSeriesRenderer line = s < renderer.renderers.size() ? renderer.renderers.get(s) : new XYSeriesRenderer();
			paint.setColor(line.color);
			paint.setStrokeWidth(line.lineWidth);
			float lastX = 0;
			float lastY = 0;
			for (int i = 0; i < count; i++) {
				double y = Math.max(yMin, Math.min(yMax, series.getY(i)));
				float px = (float) (left + (right - left) * (series.getX(i) - xMin) / xSpan);
				float py = (float) (bottom - (bottom - top) * (y - yMin) / ySpan);
				if (i > 0) {
					canvas.drawLine(lastX, lastY, px, py, paint);
				}
				if (line.fillPoints) {
					canvas.drawCircle(px, py, line.lineWidth * 2, paint);
				}
				lastX = px;
				lastY = py;
			}
		}
	}
}
