/*
 * Shows a dictionary entry as vertical text inside a DictionaryDialog, turns its pages on
 * horizontal flings and jumps to linked entries on taps. init stores the dialog, honmon and entry
 * position. The first onLayout after init, once the view size is known, builds the page layout and
 * the Dictionary and loads page 0. Back and forward history are two stacks of
 * "blockno:blockoffset:page" strings: a tap pushes the current position and clears forward, and
 * moveItem pops one stack while pushing onto the other. Each position change ends in update, which
 * needs the dialog that init sets.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DictionaryVTextView extends VTextBufferView implements GestureDetector.OnGestureListener {

	/**
	 * One-based page number; setPage and setPagetext receive currentpage - 1.
	 */
	private int currentpage;
	private DictionaryDialog dialog;
	private Dictionary dictionary;
	private long blockno;
	private int blockoffset;
	private EpwingHonmon honmon;
	private PageLayout layout;
	private GestureDetector gd;
	/**
	 * Stacks of "blockno:blockoffset:page" entries whose last element is the top.
	 */
	private ArrayList<String> backitem;
	private ArrayList<String> forwarditem;
	private int notemarkcolor;
	private int notemarkfgcolor;
	private int marksize;
	private boolean flickpagemove;

	public DictionaryVTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gd = new GestureDetector(context, this);
		this.currentpage = 1;
		backitem = new ArrayList<String>();
		forwarditem = new ArrayList<String>();
	}

	/**
	 * Takes only the first block number and offset of the entry, and empties both history stacks.
	 */
	public void init(DictionaryDialog dlg, EpwingHonmon h, EpwingEntry entry,
			PageLayout l) {
		this.dialog = dlg;
		this.honmon = h;
		this.layout = l;
		this.blockno = entry.getBlockno()[0];
		this.blockoffset = entry.getBlockoffset()[0];
		backitem.clear();
		forwarditem.clear();
	}

	public void readSetting() {
		super.readSetting();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this.getContext());
		// ColorPreference.getColorPair splits the stored pair; c[0] fills the note mark and c[1]
		// is its foreground colour. marksize must parse as an integer or parseInt throws.
		int[] c = ColorPreference.getColorPair(sp.getString(
				"notemark", "#ff00DB0A:#ff000000"));
		this.notemarkcolor = c[0];
		this.notemarkfgcolor = c[1];
		this.marksize = Integer.parseInt(sp.getString("marksize", "5"));
		this.flickpagemove = sp.getBoolean("flickpagemove", true);
		this.setBackgroundColor(bgcolor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 高さを固定値分だけ短くする
		this.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
				(int) (View.MeasureSpec.getSize(heightMeasureSpec) - 38
						* getContext().getResources().getDisplayMetrics().scaledDensity));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Built only while dictionary is null, on a layout after init, because the dictionary
		// layout needs the measured width and height.
		if (this.layout != null && this.dictionary == null) {
			this.layout = PageLayout.getDictionayLayout(this.getContext(),
					this.layout, this.width, this.height);
			this.dictionary = new Dictionary(this.layout, this.honmon,
					this.blockno, this.blockoffset);
			setPagetext(this.dictionary, 0);
		}
		if (dialog != null) {
			update();
		}
	}

	@Override
	public float getSpanX() {
		// Each column is one medium-font width plus the row spacing.
		return fontSpacingM + this.rowspace;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (book == null) {
			super.onDraw(canvas);
			return;
		}

		// start counts the non-blank characters drawn so far, and eptr is the count where the next
		// extension begins; when they meet, the extensions at that count are applied before the
		// character is drawn.
		Integer[] exstart = pagetext.getExtensionStarts();
		int eptr = exstart[0];
		int start = pagetext.getStartCount();
		int exindex = 0;
		int halfflag = 0;
		int smallflag = 0;
		int boldflag = 0;
		for (int i = 0;; i++) {
			for (int j = 0;; j++) {
				int code = pagetext.get(i, j);
				// -1 ends the current column and moves on to the next; any other negative value
				// ends the page.
				if (code < 0) {
					if (code == -1) {
						break;
					} else {
						return;
					}
				}
				if (Utility.isBlank(code)) {
					continue;
				}
				float px = getTextX(i);
				float py = getTextY(j);
				if (start == eptr) {
					// 次のエクステンション開始位置へ進める
					if (exstart.length > exindex + 1) {
						exindex++;
						eptr = exstart[exindex];
					}
					// 現在位置にエクステンションがあれば情報を取得
					for (Extension e : book.getExtensionByCount(pagetext, start)) {
						switch (e.getType()) {
						case 22:
							// 注釈ブロックにマークを描画
							if (e.getStart() >= pagetext.getStartCount()) {
								drawMark(canvas, px + fontSpacingM, py,
										notemarkcolor, notemarkfgcolor, marksize);
							}
							break;
						case 13:
							// The flags hold how many more characters keep half, small or bold
							// styling. Each drawn character decrements them.
							halfflag = pagetext.getExLength(e);
							break;
						case 14:
							smallflag = pagetext.getExLength(e);
							break;
						case 6:
							boldflag = pagetext.getExLength(e);
							break;
						}
					}
				}
				// Half-width characters are shifted right by half a medium width, and half takes
				// precedence over small when both counts are set; bold combines with either.
				if (halfflag > 0) {
					drawCharS(canvas, code, px + fontSpacingM / 2.0f, py,
							getCharsetting(code), false,boldflag>0);
					halfflag--;
				} else if (smallflag > 0) {
					drawCharS(canvas, code, px, py, getCharsetting(code), false,boldflag>0);
					smallflag--;
				} else {
					drawCharM(canvas, code, px, py, getCharsetting(code), false,boldflag>0);
				}
				start++;
				if (boldflag > 0) {
					boldflag--;
				}
			}
		}
	}

	/**
	 * Example: on page 2 of 5, a next request moves to page 3 and loads index 2; a request past
	 * either end does nothing.
	 */
	public void movePage(boolean isNext) {
		if (this.isPrevious() && !isNext) {
			currentpage--;
			setPage(currentpage - 1);
			update();
		} else if (this.isNext() && isNext) {
			currentpage++;
			setPage(currentpage - 1);
			update();
		}
	}

	/**
	 * The caller must check isForward or isBack first, because popping an empty stack throws
	 * IndexOutOfBoundsException. The current position is pushed onto the opposite stack before the
	 * popped one is restored, so the two stacks work like browser history.
	 */
	public void moveItem(boolean isForward) {
		String item;
		if (isForward) {
			// 進む項目を取得
			item = forwarditem.get(forwarditem.size() - 1);
			// スタックから削除
			forwarditem.remove(forwarditem.size() - 1);
			// 前ページの情報を保存
			backitem.add(this.blockno + ":" + this.blockoffset + ":"
					+ this.currentpage);

		} else {
			// 戻る項目を取得
			item = backitem.get(backitem.size() - 1);
			// スタックから削除
			backitem.remove(backitem.size() - 1);
			// 次ページの情報を保存
			forwarditem.add(this.blockno + ":" + this.blockoffset + ":"
					+ this.currentpage);
		}
		// Entry fields are blockno, blockoffset and the one-based page, in that order.
		String[] each = item.split(":");
		currentpage = Integer.parseInt(each[2]);
		blockno = Long.parseLong(each[0]);
		blockoffset = Integer.parseInt(each[1]);
		dictionary = new Dictionary(layout, honmon, blockno, blockoffset);
		setPagetext(dictionary, this.currentpage - 1);
		update();
	}

	public boolean isPrevious() {
		return currentpage > 1;
	}

	public boolean isNext() {
		return currentpage < book.getPage();
	}

	public boolean isBack() {
		return backitem.size() > 0;
	}

	public boolean isForward() {
		return forwarditem.size() > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the view keeps receiving the whole gesture sequence for the
		// detector.
		this.gd.onTouchEvent(event);
		return true;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!flickpagemove) {
			return false;
		}
		// Flings slower than 1000 px/s in both directions still return true but move nothing.
		if (velocityX < -1000) { // 左フリックで前のページ
			movePage(false);
		} else if (velocityX > 1000) { // 右フリックで次のページ
			movePage(true);
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;

	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		// A tapped extension's text holds the target "blockno:blockoffset". Following it records
		// the current position as back history, discards forward history and opens the target at
		// page 1.
		Extension m = getExtension(e.getX(), e.getY());
		if (m != null) {
			backitem.add(this.blockno + ":" + this.blockoffset + ":"
					+ this.currentpage);
			forwarditem.clear();
			String[] each = m.getText().split(":");
			currentpage = 1;
			blockno = Long.parseLong(each[0]);
			blockoffset = Integer.parseInt(each[1]);
			dictionary = new Dictionary(layout, honmon, blockno, blockoffset);
			setPagetext(dictionary, this.currentpage - 1);
			update();
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the dialog's buttons and title and redraws; dialog must be non-null here.
	 */
	private void update() {
		dialog.buttonUpdate();
		dialog.setTitle(this.honmon.getTitle());
		this.invalidate();
	}
}
