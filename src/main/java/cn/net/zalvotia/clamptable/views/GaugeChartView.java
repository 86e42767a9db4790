package cn.net.zalvotia.clamptable.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.net.zalvotia.clamptable.utils.Config;

/**
 * The home page's dial: an arc from -full scale to +full scale with labelled ticks and a needle.
 * The full scale is the smallest range of the unit that holds the reading.
 */
public class GaugeChartView extends View {

	private static final float START_ANGLE = 150f;
	private static final float SWEEP_ANGLE = 240f;
	/** Ticks from zero to each end of the dial. */
	private static final int TICKS = 4;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private float fullScale = 400f;
	/** The needle's place from -1 (left end) to 1 (right end). */
	private float ratio = 0f;
	private String[] labels = makeLabels(fullScale);

	public GaugeChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(6f);
		arcPaint.setColor(Color.WHITE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(24f);
		needlePaint.setColor(Color.RED);
		needlePaint.setStrokeWidth(5f);
	}

	/**
	 * Sets the full scale to the unit's smallest range that holds |value| (its largest range
	 * when none does) and labels the ticks from it.
	 */
	public void setTickAndLabel(Config.UnitType unitType, float value) {
		float[] ranges = getRanges(unitType);
		float scale = ranges[ranges.length - 1];
		for (float range : ranges) {
			if (Math.abs(value) <= range) {
				scale = range;
				break;
			}
		}
		fullScale = scale;
		labels = makeLabels(scale);
		invalidate();
	}

	/**
	 * Turns the needle to value / full scale; a reading past the scale rests at its end.
	 */
	public void setAngle(Config.UnitType unitType, float value) {
		ratio = Math.max(-1f, Math.min(1f, value / fullScale));
		invalidate();
	}

	public float getFullScale() {
		return fullScale;
	}

	public float getRatio() {
		return ratio;
	}

	private static String[] makeLabels(float scale) {
		String[] result = new String[2 * TICKS + 1];
		for (int i = -TICKS; i <= TICKS; i++) {
			float tick = scale * i / TICKS;
			result[i + TICKS] = tick == (int) tick ? String.valueOf((int) tick) : String.valueOf(tick);
		}
		return result;
	}

	/**
	 * The ranges of each unit, smallest first, as the graph's Y axis has them.
	 */
	private static float[] getRanges(Config.UnitType unitType) {
		switch (unitType) {
			case ACV_V:
			case DCV_V:
				return new float[]{4, 40, 400, 1000};
			case KOHM:
			case CAP_nF:
			case DCA_A:
				return new float[]{4, 40, 400};
			case MOHM:
				return new float[]{4, 40};
			case ACA_A:
				return new float[]{10, 400, 1000};
			case ACA_mA:
			case DCA_mA:
				return new float[]{40, 400};
			case ACA_uA:
			case DCA_uA:
				return new float[]{400, 4000};
			case FRE_Hz:
			case FRE_kHz:
				return new float[]{10, 100, 1000};
			case FRE_MHz:
				return new float[]{10};
			case DUTY:
				return new float[]{100};
			case CAP_uF:
				return new float[]{4, 40, 100};
			case TMP_C:
				return new float[]{40, 400, 1200};
			case DIODE_V:
				return new float[]{4};
			case UNKNOWN_1000:
				return new float[]{1000};
			default:
				return new float[]{400};
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = size / 2f - 40f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

		for (int i = 0; i < labels.length; i++) {
			double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / (labels.length - 1));
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			canvas.drawLine(cx + cos * (radius - 12), cy + sin * (radius - 12), cx + cos * radius, cy + sin * radius, arcPaint);
			canvas.drawText(labels[i], cx + cos * (radius - 36), cy + sin * (radius - 36) + 8, textPaint);
		}

		double needle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (ratio + 1f) / 2f);
		canvas.drawLine(cx, cy, cx + (float) Math.cos(needle) * (radius - 20), cy + (float) Math.sin(needle) * (radius - 20), needlePaint);
	}
}
