/*
 * Small preview that draws one of three things by type: centred sample text (TEXT), that text
 * under a filled rectangle (SELECTION), or a filled and outlined circle (MARK). update loads the
 * background and the text/outline colour from the "maincolor" preference pair, and setMarkColor
 * sets the fill for the rectangle or circle through mPaint. onLayout caches the size that onDraw
 * centres on, and MARK reads its radius from the "marksize" preference on every draw.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

public class ColorPreviewView extends View{

	private static final int FONTSIZE = 30;
	private static final int MAXWIDTH = 180;
	public static final int MARK = 1;
	public static final int SELECTION = 2;
	public static final int TEXT = 0;

	private int width;
	private int height;
	private int type = 0;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint lPaint;
	private int marksize;

	private SharedPreferences pref;
	private String text;

	public ColorPreviewView(Context context, AttributeSet attrs){
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint.setStyle(Paint.Style.STROKE);
		lPaint.setTextSize(FONTSIZE);
		text = context.getString(R.string.currentsetting);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		update();
	}

	public void update(){
		if(pref != null){
			int colors[] = ColorPreference.getColorPair(pref.getString("maincolor", ""));
			setBackgroundColor(colors[0]);
			lPaint.setColor(colors[1]);
		}
		invalidate();
	}

	public void setType(int type){
		this.type = type;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMinimumWidth((int)lPaint.measureText(text));
		Paint.FontMetrics metrics = lPaint.getFontMetrics();
		setMinimumHeight((int)(-metrics.top + metrics.bottom));
		// Width is capped at 180 pixels, so an offer of 300 is measured as 180. The height is
		// taken as offered.
		setMeasuredDimension(width>MAXWIDTH?MAXWIDTH:width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		width = getWidth();
		height = getHeight();
	}

	public void setMarkColor(int color){
		mPaint.setColor(color);
		invalidate();
	}

	public void setLineColor(int color){
		lPaint.setColor(color);
		invalidate();
	}

	public void setTextColor(int color){
		lPaint.setColor(color);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas){
		if(pref != null && type == MARK){
			// The radius is stored as a string, and when it is absent the radius is 5.
			marksize =Integer.parseInt(pref.getString("marksize", "5"));
		}
		if(type == MARK){
			canvas.drawCircle(width/2, height/2, marksize, mPaint);
			canvas.drawCircle(width/2, height/2, marksize, lPaint);
		} else {
			float top = lPaint.getFontSpacing();
			Paint.FontMetrics metrics = lPaint.getFontMetrics();
			float length = lPaint.measureText(text);
			float xp = (width - length)/2;
			// yp is the top of a box one line high, centred vertically. Subtracting the negative
			// metrics.top puts the baseline inside that box.
			float yp = (height - top)/2;
			// The paint switches to FILL only for the text and then back to STROKE, because the
			// same paint outlines the circle.
			lPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, xp, yp - metrics.top, lPaint);
			lPaint.setStyle(Paint.Style.STROKE);
			if(type == SELECTION){
				// The rectangle is drawn after the text with mPaint, so it lies on top, and the
				// alpha of its colour decides how much text shows through.
				canvas.drawRect(xp, yp, xp+length, yp - metrics.top + metrics.bottom, mPaint);
			}
		}
	}
}
