/*
 * Custom LinearLayout that binds a page seek bar and page labels from its own children during
 * layout, shows page indices 1-based, and runs the bar in reverse. It stores max and current, so
 * values given before the first layout are applied once onLayout binds the views. It registers
 * itself as the bar's listener and forwards each event to the listener given to
 * setOnSeekBarChangeListener, turning progress back into a page index.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SelectPageView extends LinearLayout
 implements SeekBar.OnSeekBarChangeListener {
    //このビュー
    private SeekBar pageselectbar;
    private TextView currnetpagetext;
    private TextView lastpagetext;

    private SeekBar.OnSeekBarChangeListener
    	listener;
    /**
     * Kept so that onLayout can apply values given before the child views were bound.
     */
    private int max;
    private int current;

    public SelectPageView(Context context, AttributeSet attributes){
        super(context,attributes);
    }

    //レイアウト時
    protected void onLayout(boolean changed, int left
    						, int top, int right, int bottom){
        super.onLayout(changed,left,top,right,bottom);

        //どれに結び付ける
        pageselectbar = (SeekBar)findViewById(R.id.pageseekbar);
        currnetpagetext = (TextView)findViewById(R.id.currentpage);
        lastpagetext = (TextView)findViewById(R.id.lastpage);

        setMaxAndCurrent(max,current);

        pageselectbar.setOnSeekBarChangeListener(this);
    }

    public int getBarY(){
    	if (pageselectbar == null){
    		// -1 means onLayout has not bound the bar yet.
    		return -1;
    	}
    	return pageselectbar.getTop();
    }
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listenter){
        this.listener = listenter;
    }

    public void setMaxAndCurrent(int max, int current){
        this.max = max;
        this.current = current;
        if (lastpagetext != null && pageselectbar != null){
        	lastpagetext.setText(String.valueOf(max + 1));
        	currnetpagetext.setText(String.valueOf(current + 1));
        	pageselectbar.setMax(max);
        	// The bar is reversed: with max 9 and current 2 the labels read 10 and 3 and the
        	// progress is 7.
        	pageselectbar.setProgress(pageselectbar.getMax() - current);
        }
    }

    public void setTextColor(int color){
    	TextView firstpagetext = (TextView)findViewById(R.id.firstpage);

    	//設定
        firstpagetext.setTextColor(color);
    	((TextView)findViewById(R.id.currentpage)).setTextColor(color);
    	((TextView)findViewById(R.id.lastpage)).setTextColor(color);
    }
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        if (listener != null){
            // Undoes the reversal, so progress 7 on a bar with max 9 reaches the listener as page
            // 2.
            listener.onProgressChanged(seekBar,pageselectbar.getMax() - progress,fromUser);
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (listener != null){
			listener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (listener != null){
			listener.onStopTrackingTouch(seekBar);
		}
	}
}
