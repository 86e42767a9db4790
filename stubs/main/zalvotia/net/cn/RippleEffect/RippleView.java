/*
 * Stand-in for the ripple button library (zalvotia.net.cn.RippleEffect), which no registry serves.
 * Only what this app calls: a layout whose tap, while enabled, plays a short ripple over its
 * children and then calls OnRippleCompleteListener.onComplete.
 */
package zalvotia.net.cn.RippleEffect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RippleView extends RelativeLayout {

	/** The ripple grows over this many frames, one frame every FRAME_DELAY ms. */
	private static final int FRAMES = 10;
	private static final int FRAME_DELAY = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRippleCompleteListener onCompletionListener;
	private int frame = -1;

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		paint.setColor(Color.WHITE);
		paint.setAlpha(90);
	}

	public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
		this.onCompletionListener = listener;
	}

	/**
	 * A tap while enabled and not already rippling starts the ripple; its end reports completion.
	 */
	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (isEnabled() && frame < 0) {
			frame = 0;
			post(rippleRunnable);
		}
		return handled;
	}

	private final Runnable rippleRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
			if (frame < FRAMES) {
				frame++;
				postDelayed(this, FRAME_DELAY);
			} else {
				frame = -1;
				invalidate();
				if (onCompletionListener != null) {
					onCompletionListener.onComplete(RippleView.this);
				}
			}
		}
	};

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (frame >= 0) {
			float radius = Math.max(getWidth(), getHeight()) * frame / (float) FRAMES;
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
		}
	}

	public interface OnRippleCompleteListener {
		void onComplete(RippleView rippleView);
	}
}
