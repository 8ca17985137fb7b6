/*
 * Draws a horizontal hue bar, a rainbow gradient that runs from red back to red, on a translucent
 * SurfaceView placed above the window. onMeasure sizes the bar from the given width. Drawing
 * happens in surfaceCreated, and the size-change and destroy callbacks do nothing.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ColorHueView extends SurfaceView implements SurfaceHolder.Callback
{

    private float HueX;
    private float HueY;
    private float HueWidth;
    public static final float HueHeight = 30;
    public static final float HueSVSPACE = 0;
    public static final float BOTTOMSPACE = 0;

    public static final float Hue_T_X = 20;
    public static final float Hue_T_Y = 20;

    private Paint mPaint;

    public ColorHueView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Placeholder geometry; onMeasure overwrites all three values.
        HueX = 0;
        HueY = 200;
        HueWidth = 100;

        getHolder().addCallback(this);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        // The translucent format, together with setZOrderOnTop, lets the area around the bar show
        // what lies beneath the surface.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
    }
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: width 400 gives a bar 360 wide starting at x 20 and a top at 20, since Hue_T_X
        // also serves as the top margin. The measured height is 20*2 + 30 = 70.
        int size = MeasureSpec.getSize(widthMeasureSpec);

        HueWidth = size * 0.9f;
        HueX = (size - HueWidth) / 2.0f;
        HueY = Hue_T_X;

        setMeasuredDimension(size, (int)(Hue_T_X*2+HueHeight+HueSVSPACE+BOTTOMSPACE));
    }
    public void doDraw()
    {
        // lockCanvas returns null when the surface is not ready, and drawing is then skipped.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) return;

        try {
            drawHue(canvas);
        } finally {
            if (canvas != null) {
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }
    private void drawHue(Canvas canvas)
    {
        // The seven stops are spaced evenly because the positions argument is null. Red sits at
        // both ends, so the bar covers hues from 0 round to 360.
        int[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        LinearGradient gradient = new LinearGradient(HueX, HueY, HueX+HueWidth, HueY, colors, null, Shader.TileMode.CLAMP);

        mPaint.setShader(gradient);

        canvas.drawRect(HueX, HueY, HueX+HueWidth, HueY+HueHeight, mPaint);
    }
    public void surfaceCreated(SurfaceHolder holder)
    {
        doDraw();
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
}
