/*
 * Horizontal hue picker. onMeasure sizes a band to 90% of the view width, and onDraw places two
 * pointer triangles above and below that band at currentHue, filled with a rainbow gradient that
 * spans the band. A touch turns its x position into a hue, redraws and notifies the listener.
 * currentHue is a 0..1 fraction shared by setColor, the touch handler and getColor, while
 * Android's HSV hue runs from 0 to 360.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorHueViewEx extends View{

	private float HueX = 0;
	private float HueY = 200;
	private static final float MARGIN = 5;

	private float HueWidth = 100;

	private float currentHue;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint lPaint;

	private OnColorChangeListener ccl;

	public ColorHueViewEx(Context context, AttributeSet attrs){
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint.setStyle(Paint.Style.STROKE);

		setFocusable(true);

		ccl = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		// Example: a width of 400 gives HueWidth 360, HueX 20 and HueY 20. The fixed height of 70
		// matches the bottom triangle's base at HueY + 50.
		HueWidth = width * 0.9f;

		HueX = (width - HueWidth)/2;
		HueY = MARGIN + 15;
		setMeasuredDimension(width, 30 + 20 + 20);
	}

	//色の変更を通知するリスナー
	public void setOnColorChangeListener(OnColorChangeListener ccl){
		this.ccl = ccl;
	}

	//画像を更新するのに使用
	public void setColor(int color){
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		// Hues are compared in whole degrees, so a change under one degree causes no redraw. If
		// the pointer was dragged to the right end (1.0, degree 360) and the incoming colour has
		// hue 0, that same red is ignored, so the pointer stays at the end instead of jumping
		// left.
		int old = (int)(currentHue*360);
		int current = (int)hsv[0];
		if(!(old==360 && current==0) && current != old){
			currentHue = hsv[0]/360f;
			invalidate();
		}
	}

	//色を取得
	public int getColor(){
		return Utility.getColor(currentHue, 1.0f, 1.0f, 1.0f);
	}

	public float getHue(){
		return currentHue;
	}

	@Override
	public void onDraw(Canvas canvas){
		drawHueEx(canvas);
	}

	private void drawHueEx(Canvas canvas){
		LinearGradient gradient;

		int[] colors = new int[]{
				Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
				Color.BLUE, Color.MAGENTA, Color.RED
				};
		// With null positions the seven colours are spread evenly, one sixth of HueWidth per step.
		// An x fraction along the band therefore matches hue/360.
		gradient = new LinearGradient(HueX, HueY, HueX + HueWidth, HueY, colors, null,
				Shader.TileMode.CLAMP);
		mPaint.setShader(gradient);

		drawTriangle(canvas,
				HueX + currentHue*HueWidth - 10, HueY - 6 - 14,
				HueX + currentHue*HueWidth + 10, HueY - 6 - 14,
				HueX + currentHue*HueWidth, HueY);
		drawTriangle(canvas,
				HueX + currentHue*HueWidth - 10, HueY + 6 + 14 + 30,
				HueX + currentHue*HueWidth + 10, HueY + 6 + 14 + 30,
				HueX + currentHue*HueWidth, HueY + 30);
	}

	private void drawTriangle(Canvas canvas, float x1, float y1, float x2,
			float y2, float x3, float y3){
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.lineTo(x1, y1);
		canvas.drawPath(path, mPaint);
		canvas.drawPath(path, lPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e){
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN){
			//ヒュー
			if(e.getX() > HueX - MARGIN && e.getX() < HueX+HueWidth + MARGIN
					&& e.getY() > HueY - 20 && e.getY() < HueY + 30 + 20){
				// A touch inside the 5-pixel margin past either end gives a value below 0 or above
				// 1, which the clamps pin to the ends.
				currentHue = (e.getX() - HueX) / HueWidth;
				if(currentHue < 0){
					currentHue = 0;
				}  else if(currentHue > 1f){
					currentHue = 1f;
				}

				invalidate();
				colorChange();
			}
		}
		return true;
	}

	private void colorChange(){
		if(ccl != null){
			ccl.OnColorChanged(this, getColor());
		}
	}
}
