/*
 * Renders a Book built from a plain string as vertical columns, first row at the right edge, and
 * sizes itself exactly to the text's rows and columns so a scroller can hold it.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SimpleVTextView extends VTextBufferView {

	public SimpleVTextView(Context context, String str, PageLayout layout) {
		super(context, new Book(layout, str), 0);
		setBackgroundColor(bgcolor);
	}

	public SimpleVTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (book == null)
			return;
		// Width is one row pitch per row plus one spare; e.g. 3 rows with fontSpacingM 20 and
		// rowspace 4 give (3+1)*24 = 96 px. Height likewise uses the longest column.
		setMeasuredDimension((int) ((pagetext.getRowCount() + 1) * (fontSpacingM + rowspace)), (int) ((pagetext.getRealMaxCol() + 1) * (fontSpacingM + colspace)));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (book == null) {
			super.onDraw(canvas);
			return;
		}
		// x starts at the centre of the rightmost row; row i moves left by i row pitches and
		// character j moves down by j column pitches.
		float x = (pagetext.getRowCount() - 1) * (fontSpacingM + rowspace) + fontSpacingM / 2;
		float y = fontSpacingM / 2;
		int i = 0;
		while (true) {
			int j = 0;
			while (true) {
				int c = pagetext.get(i, j);
				// -1 ends the current row; any other negative value ends the text
				if (c < 0) {
					if (c == -1) {
						i++;
						break;
					}
					return;
				}
				drawCharM(canvas, c, x - i * (fontSpacingM + rowspace), y + j * (fontSpacingM + colspace), getCharsetting(c));
				j++;
			}
		}
	}
}
