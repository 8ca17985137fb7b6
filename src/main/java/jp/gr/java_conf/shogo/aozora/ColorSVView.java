/*
 * Saturation/value square for a hue chosen elsewhere, drawn on a SurfaceView. All drawing goes
 * through onDrawEx, which locks the holder's canvas, so nothing appears until surfaceCreated
 * triggers the first paint; calls made before that return without drawing. setColor takes the hue
 * as a 0..1 fraction and an ARGB colour for saturation and value. A touch maps x to saturation and
 * y to value (1 at the top), redraws, and sends the resulting colour to the listener.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ColorSVView extends SurfaceView implements SurfaceHolder.Callback {

	private float SVX = 10;
	private float SVY = 15;
	private float SVWidth = 60;
	private float SVHeight = 60;
	private static final float CIRCLESIZE = 5;
	public static final float PADDING = 5;
	public static final float TOP_SPACE = 10;
	public static final float BOTTOM_SPACE = 10;
	private static final float MARGIN = 10;
	private float scale = 1f;
	private float currentHue;
	private float currentSaturation;
	private float currentValue;

	private Paint mPaint;
	private Paint lPaint;

	private OnColorChangeListener ccl;

	public ColorSVView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint.setStyle(Paint.Style.STROKE);

		setFocusable(true);
		getHolder().setFormat(PixelFormat.OPAQUE);
		setZOrderOnTop(true);
	}

	// 色の変更を通知するリスナー
	public void setOnColorChangeListener(OnColorChangeListener ccl) {
		this.ccl = ccl;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// The square's side is the height minus 30, capped at 90% of the width. Example: 400 by
		// 300 gives a side of 270, SVX 65 and a measured height of 300.
		SVWidth = height - 30;
		if(SVWidth > width * 0.9f){
			SVWidth = width * 0.9f;
		}

		SVX = (width - SVWidth) / 2;
		SVHeight = SVWidth;
		setMeasuredDimension(width, (int) (30 + SVWidth));
	}

	public void setColor(float h, int color) {
		// 画像を更新するのに使用
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		boolean redraw = false;
		int old = (int) (currentHue * 360);
		int current = (int) (h * 360);
		// Hue is compared in whole degrees, and 0 and 360 count as the same red, so moving between
		// the two ends of the hue bar causes no redraw.
		if (!((old == 360 && current == 0) || (old == 0 && current == 360))
				&& current != old) {
			currentHue = h;
			redraw = true;
		}
		// Black reports saturation 0 whatever saturation was chosen, so saturation is taken only
		// from a colour with non-zero value. This keeps the marker in its column when value drops
		// to 0.
		if (currentSaturation != hsv[1] && hsv[2] != 0) {
			currentSaturation = hsv[1];
			redraw = true;
		}
		if (currentValue != hsv[2]) {
			currentValue = hsv[2];
			redraw = true;
		}
		if (redraw) {
			onDrawEx();
		}
	}

	public void onDrawEx() {
		Canvas c = getHolder().lockCanvas();
		if (c == null) {
			return;
		}
		try {

			drawSandV(c);
			drawSandVEx(c);
		} finally {
			if (c != null) {
	    		getHolder().unlockCanvasAndPost(c);
			}
		}
	}

	private void drawSandV(Canvas canvas) {
		int color_high;
		int color_low;
		LinearGradient gradient;
		mPaint.setColor(Color.WHITE);
		// This clears the shader left on the paint by the column loop, or the white backing would
		// be drawn with the last gradient.
		mPaint.setShader(null);
		canvas.drawRect(SVX - PADDING, TOP_SPACE, SVX + SVWidth + PADDING, SVY + SVHeight + PADDING, mPaint);
		// Each step draws one column scale pixels wide with its own vertical gradient, from full
		// value at the top to value 0 at the bottom, at that column's saturation. A 270-pixel
		// square builds 270 gradients per redraw.
		for (float i = SVX; i < SVX + SVWidth; i += scale) {
			color_high = Utility.getColor(currentHue, (i - SVX) / SVWidth,
					1.0f, 1.0f);
			color_low = Utility.getColor(currentHue, (i - SVX) / SVWidth, 0.0f,
					1.0f);
			gradient = new LinearGradient(SVX, SVY, SVX, SVY + SVHeight,
					new int[] { color_high, color_low }, null,
					Shader.TileMode.CLAMP);
			mPaint.setShader(gradient);
			canvas.drawRect(i, SVY, i + scale, SVY + SVHeight, mPaint);
		}
	}

	private void drawSandVEx(Canvas canvas) {
		// A black ring with a white ring one pixel inside it keeps the marker visible on both
		// light and dark areas.
		lPaint.setColor(Color.BLACK);
		canvas.drawCircle(SVX + SVWidth * currentSaturation, SVY + SVHeight
				* (1 - currentValue), CIRCLESIZE, lPaint);
		lPaint.setColor(Color.WHITE);
		canvas.drawCircle(SVX + SVWidth * currentSaturation, SVY + SVHeight
				* (1 - currentValue), CIRCLESIZE - 1, lPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
			// 彩度
			if (e.getX() > SVX - MARGIN && e.getX() < SVX + SVWidth + MARGIN
					&& e.getY() > TOP_SPACE - MARGIN- CIRCLESIZE && e.getY() < SVHeight + PADDING + BOTTOM_SPACE) {
				currentSaturation = (e.getX() - SVX) / SVWidth;
				// Value grows upward: y = SVY gives 1 and y = SVY + SVHeight gives 0. The clamps
				// below cover touches in the margin.
				currentValue = 1 - ((e.getY() - SVY) / SVHeight);

				if (currentSaturation < 0) {
					currentSaturation = 0;
				} else if (currentSaturation > 1f) {
					currentSaturation = 1f;
				}
				if (currentValue < 0) {
					currentValue = 0;
				} else if (currentValue > 1f) {
					currentValue = 1f;
				}
				onDrawEx();
				colorChange();
			}
		}
		return true;
	}

	private void colorChange() {
		if(ccl != null){ 
			ccl.OnColorChanged(this, getColor());
		}
	}

	public int getColor(){
		return Utility.getColor(currentHue, currentSaturation, currentValue, 1f);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		onDrawEx();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
