package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** レイアウト設定画面表示View */
public class LayoutChangeView extends VTextBufferView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/** 上マージン */
    private float top;
	/** 左マージン */
    private float left;
	/** 右マージン */
    private float right;
	/** 下マージン */
    private float bottom;
	/** 上最大マージン */
    private float top_max;
	/** 左最大マージン */
    private float left_max;
	/** 右最大マージン */
    private float right_max;
	/** 下最大マージン */
    private float bottom_max;
	/** 端判定マージン */
    private float margin;
    /** 親アクティビティ */
	private LayoutSettingActivity activity;
    /** ジェスチャディテクタ */
    private GestureDetector gestureDetector; 

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性リスト
	 */
	public LayoutChangeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
		gestureDetector = new GestureDetector(context, this);
	}

	/* (非 Javadoc)
	 * @see jp.gr.java_conf.shogo.aozora.VTextBufferView#setLayout(jp.gr.java_conf.shogo.aozora.PageLayout)
	 */
	@Override
	public void setLayout(PageLayout layout) {
		super.setLayout(layout);
		this.left = layout.getLeft();
		this.top = layout.getTop();
		this.right = layout.getRight();
		this.bottom = layout.getBottom();
		// Each margin may grow to 20% of the page dimension: a width of 1080 allows 216 px left
		// and right.
		this.top_max = layout.getHeight() * 0.2f;
	    this.left_max = layout.getWidth() * 0.2f;
	    this.right_max = layout.getWidth() * 0.2f;
	    this.bottom_max = layout.getHeight() * 0.2f;
	    // A drag grabs an edge only if it starts within this distance of it, e.g. 40 px for a
	    // headerspace of 16.
	    this.margin = this.headerspace * 2.5f;
	}

	/* (非 Javadoc)
	 * タッチ時処理呼び出し
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 // Only single-finger moves drag an edge. Other actions only reach the gesture detector.
		 if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) && event.getPointerCount() == 1) {
			 drag(event);
			 if (activity != null) {
				 activity.preview();
			 }
		 }
		 activity.viewAdjustment(false);
         gestureDetector.onTouchEvent(event);
		 // Returning true keeps the later move events of this touch coming after the down event.
		 return true;
	}

	/**
	 * 親アクティビティを設定する
	 * @param activity 親アクティビティ
	 */
	public void setActivity(LayoutSettingActivity activity) {
		this.activity = activity;
	}

	/**
	 * ドラッグ時処理を行う
	 * @param event イベント
	 */
	public void drag(MotionEvent event) {
		// Left is tried before right, so one event moves at most one vertical edge. Likewise top
		// is tried before bottom below.
		if (event.getX() < left_max && event.getX() >= 0 && Math.abs(this.left - event.getX()) < this.margin) {
			this.left = event.getX();
		} else if (event.getX() > width - right_max && event.getX() <= width && Math.abs(width - right - event.getX()) < this.margin) {
			this.right = width - event.getX();
		}
		// top is stored without headerspace, while the frame is drawn at top + headerspace, so
		// touch Y is converted here. The lower bound headerspace + getTopMin() is about 0, which
		// lets top go down to -headerspace.
		if (event.getY() < top_max && headerspace + getTopMin() <= event.getY() && Math.abs(this.top + this.headerspace - event.getY()) < this.margin) {
			this.top = event.getY() - headerspace;
		} else if (event.getY() > height - bottom_max && event.getY() <= height && Math.abs(height - bottom - event.getY()) < this.margin) {
			this.bottom = height - event.getY();
		}
		invalidate();
	}

	/**
	 * 引数をもとにレイアウトを設定する
	 * @param top 上マージン
	 * @param bottom 下マージン
	 * @param right 右マージン
	 * @param left 左マージン
	 */
	public void set(float top, float bottom, float right, float left) {
		this.top = top;
		this.bottom = bottom;
		this.right = right;
		this.left = left;
	}

	/**
	 * 変更後のレイアウトを取得する
	 * @return 変更後のレイアウト
	 */
	public PageLayout getChangedLayout() {
		// Only the four margins are carried. The other fields are 0, and fractions are truncated.
		return new PageLayout(getContext(), 0, 0, 0, (int)this.top, (int)this.bottom, 
				              (int)this.right, (int)this.left, 0, 0);
	}

	/* (非 Javadoc)
	 * @see jp.gr.java_conf.shogo.aozora.VTextBufferView#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (this.book != null) {
                super.onDraw(canvas);
		} else {
			// mPaint is shared, so the style is put back to FILL after drawing the frame outline.
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(left, top + headerspace, width - right, height - bottom, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * 上マージンを取得する
	 * @return 上マージン
	 */
	public int getTopMargin() {
		return (int) this.top;
	}

	/**
	 * 左マージンを取得する
	 * @return 左マージン
	 */
	public int getLeftMargin() {
		return (int) this.left;
	}

	/**
	 * 右マージンを取得する
	 * @return 右マージン
	 */
	public int getRightMargin() {
		return (int) this.right;
	}

	/**
	 * 下マージンを取得する
	 * @return 下マージン
	 */
	public int getBottomMargin() {
		return (int) this.bottom;
	}

	/**
	 * 上最大マージンを取得する
	 * @return 上最大マージン
	 */
	public int getTopMax() {
		// top_max is compared with raw touch Y, so in stored terms the top limit is top_max minus
		// headerspace.
		return (int) (this.top_max - this.headerspace);
	}

	/**
	 * ヘッダマージンを取得する
	 * @return ヘッダマージン
	 */
	public int getTopMin() {
		return (int) - this.headerspace;
	}

	/**
	 * 左最大マージンを取得する
	 * @return 左最大マージン
	 */
	public int getLeftMax() {
		return (int) this.left_max;
	}

	/**
	 * 右最大マージンを取得する
	 * @return 右最大マージン
	 */
	public int getRightMax() {
		return (int) this.right_max;
	}

	/**
	 * 下最大マージンを取得する
	 * @return 下最大マージン
	 */
	public int getBottomMax() {
		return (int) this.bottom_max;
	}

	/**
	 * 上マージンを設定する
	 * @param top 上マージン
	 */
	public void setTopMargin(float top) {
		this.top = top;
	}

	/**
	 * 左マージンを設定する
	 * @param left 左マージン
	 */
	public void setLeftMargin(float left) {
		this.left = left;
	}

	/**
	 * 右マージンを設定する
	 * @param right 右マージン
	 */
	public void setRightMargin(float right) {
		this.right = right;
	}

	/**
	 * 下マージンを設定する
	 * @param bottom 下マージン
	 */
	public void setBottomMargin(float bottom) {
		this.bottom = bottom;
	}

	/**
	 * フリック処理を行う
	 * @param e1 イベント1
	 * @param e2 イベント2
	 * @param velocityX X速度
	 * @param velocityY Y速度
	 * @return 常にfalse
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics(); // ディスプレイ
		// The swipe distance is in inches: 320 px at a ydpi of 160 gives 2.0.
		float distanceY = Math.abs(e1.getY() - e2.getY()) / metrics.ydpi; // スワイプ距離
		float absVY = Math.abs(velocityY); // スワイプのY速度
		if (activity.checkFling(distanceY, absVY)) {
			// フリックが成功した場合
			activity.flingY(velocityY);
		}
		// Returning false leaves the fling unconsumed, whether or not it was handled.
		return false;
	}

	/**
	 * ダブルタップ処理を行う。<br>
	 * @param event イベント
	 * @return 常にtrue
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		activity.doubleTap();
		return true;
	}

	/**
	 * シングルタップ処理を行う。<br>
	 * なにもせずtrueを返す。<br>
	 * @param event イベント
	 * @return 常にtrue
	 * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

}
