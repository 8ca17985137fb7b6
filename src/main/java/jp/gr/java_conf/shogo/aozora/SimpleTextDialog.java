/*
 * Shows a string as vertical text in a title-less dialog, placing a SimpleVTextView inside the
 * layout's horizontal scroller; tapping the text or outside the dialog closes it.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;

public class SimpleTextDialog extends Dialog implements View.OnClickListener {
	private HorizontalScrollView mainscroll;
	private SimpleVTextView simple;

	public SimpleTextDialog(Context context, String str, PageLayout layout) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simpletext);
		simple = new SimpleVTextView(context, str, PageLayout.getSimpleLayout(context, layout));
		simple.setOnClickListener(this);
		mainscroll = (HorizontalScrollView) findViewById(R.id.mainscroll);
		mainscroll.addView(simple);
		setCanceledOnTouchOutside(true);
		// The scroller stays hidden until after layout, when the view's width is known; the posted
		// runnable then scrolls to the right end, where the text begins, and reveals it so no jump
		// is seen.
		mainscroll.setVisibility(View.INVISIBLE);
		mainscroll.post(new Runnable() {
			@Override
			public void run() {
				mainscroll.scrollTo(simple.getWidth(), 0);
				mainscroll.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
	}
}
