/*
 * Draws a preview page for the stored layout, filling every line and character slot with sample
 * body characters, each with two ruby characters shifted by the rubyx and rubyy offsets. Until
 * setLayout gives it a layout, drawing falls back to the parent view.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class PreviewView extends VTextBufferView {

	private PageLayout layout;
	private int rubyx;
	private int rubyy;

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(bgcolor);
	}
	
	@Override
	public void setLayout(PageLayout pageLayout) {
		super.setLayout(pageLayout);
		layout = pageLayout;
		
	}
	
	public PageLayout getLayout() {
		return layout;
	}

	public void setRubyx(int rubyx) {
		this.rubyx = rubyx;
	}
	public void setRubyy(int rubyy) {
		this.rubyy = rubyy;
	}
	
	public int getRubyx() {
		return this.rubyx;
	}
	
	public int getRubyy() {
		return this.rubyy;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (layout == null) {
			super.onDraw(canvas);
			return;
		}

		// PageLayout's rows are vertical lines laid out across the width, so they are the
		// horizontal count here, and its cols are the characters down each line.
		final int cols = layout.getRows();
		final int rows = layout.getCols();

		// 全ての位置にサンプルの本文文字と2文字のルビを描く
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				int drawChar = '青';
				int rubyChar = 'あ';
				int rubyChar2 = 'お';
				// Odd slots down a line switch to the second sample pair, so the preview
				// alternates between two characters.
				if (r % 2 == 1) {
					drawChar = '空';
					rubyChar = 'ぞ';
					rubyChar2 = 'ら';
				}
				drawCharM(canvas,drawChar,
				getTextX(c) + getCharsetting().getDefaultX() * fontSpacingM,
				getTextY(r) + getCharsetting().getDefaultY() * fontSpacingM);
				// The ruby sits one fontSpacingM to the right of its body character, moved further
				// by the rubyx and rubyy offsets.
				drawCharS(canvas, rubyChar,
				getTextX(c) + getCharsetting().getDefaultX() * fontSpacingM + fontSpacingM + rubyx,
				getTextY(r) + getCharsetting().getDefaultY() * fontSpacingM + rubyy);
				// The second ruby character goes half a character step, fontSpacingM plus colspace
				// over 2, below the first.
				drawCharS(canvas,rubyChar2,
				getTextX(c) + getCharsetting().getDefaultX() * fontSpacingM + fontSpacingM + rubyx,
				getTextY(r) + getCharsetting().getDefaultY() * fontSpacingM + (fontSpacingM + colspace) / 2.0f + rubyy);
			}
		}
	}
}
