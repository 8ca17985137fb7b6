/*
 * Shows an image with a caption in a title-less dialog. Its size comes from the stored screen
 * dimensions, its colours from the main colour preference, and the caption's font size and font
 * from the page layout. A tap on the image or caption closes the dialog. A long press on the image
 * switches between the layout's own size and an enlarged square, and the constructor can open it
 * already enlarged. The big flag and the saved original size are the state that changeSize flips
 * between.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 内部画像表示ダイアログ */
public class ImageDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {
	 /** 余白サイズ */
	 private static final float PADDING = 0.17f;
	 /** 画面幅 */
	 private int windowwidth;
	 /** 画面高さ */
	 private int windowheight;
	 /** 元画像幅 */
	 private int orgwidth;
	 /** 元画像高さ */
	 private int orgheight;
	 /** 画像 */
	 private ImageView image;
	 /** 拡大中 */
	 private boolean big;

	 /**
	  * コンストラクタ
	  * @param context コンテキスト
	  * @param text キャプション
	  * @param uri 画像URI
	  * @param layout ページレイアウト
	  * @param big 拡大表示で開くか
	  */
	 public ImageDialog(Context context, String text, Uri uri, PageLayout layout, boolean big) {
			 super(context);
			 requestWindowFeature(Window.FEATURE_NO_TITLE);
			 setContentView(R.layout.imageview);
			 SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			 int[] colors = ColorPreference.getColorPair(sharedPreferences.getString("maincolor", ""));
			 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			 // The usable size is the stored screen size minus PADDING inches converted to pixels.
			 // At 480 dpi that is 81 px (0.17 × 480 = 81.6, truncated). An unset preference reads
			 // as 0.
			 windowwidth = sharedPreferences.getInt("width", 0) - (int) (PADDING * metrics.densityDpi);
			 windowheight = sharedPreferences.getInt("height", 0) - (int) (PADDING * metrics.densityDpi);
			 setCanceledOnTouchOutside(true);
			 this.image = (ImageView)findViewById(R.id.image);
			 TextView caption = (TextView) findViewById(R.id.caption);
			 caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getFontsize());
			 String fontlink = layout.getFont();
			  if (!"".equals(fontlink)) {
				    try {
						// If the typeface cannot be loaded, the exception is dropped and the
						// caption keeps its default font.
						caption.setTypeface(SingleFont.getTypeface(fontlink));
					} catch (Exception exception) {
					}
			  }
			 image.setLongClickable(true);
		     image.setOnClickListener(this);
		     image.setOnLongClickListener(this);
		     caption.setOnClickListener(this);
		     caption.setTextColor(colors[1]);
		     ScrollView scrollView = (ScrollView) findViewById(R.id.imagemain);
		     scrollView.setBackgroundColor(colors[0]);
		     caption.setText(text);
			 image.setImageURI(uri);
			 // big must start false because changeSize chooses its branch from it, so the call
			 // below takes the enlarging branch.
			 this.big = false;
			 if (big) {
				 changeSize();
			 }
	 }

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		 dismiss();
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so the tap listener does not also close the
		// dialog.
		changeSize();
		return true;
	}

    /**
	 * サイズを変更する
	 */
	private void changeSize() {
		if (!big) {
			int width = image.getLayoutParams().width; // 元画像の幅
			int height = image.getLayoutParams().height; // 元画像の高さ
			int intwidth = 0; // ビットマップ元画像の幅
			int intheight = 0; // ビットマップ元画像の高さ

			if (image.getDrawable() != null) {
				intwidth = image.getDrawable().getIntrinsicWidth();
				intheight = image.getDrawable().getIntrinsicHeight();
			}
			// The layout's own size is kept so that the next toggle can restore it. It is set
			// before layout, so it also holds when the dialog opens enlarged.
			this.orgwidth = width;
			this.orgheight = height;
			// Makes a square whose side is the smaller usable dimension. With 1000 × 1600 usable
			// pixels the image becomes 1000 × 1000, and with 1600 × 1000 it also becomes 1000 ×
			// 1000.
			if (1 * windowwidth / 1 > windowheight) {
				width = 1 * windowheight / 1;
				height = windowheight;
			} else {
				width = windowwidth;
				height = 1 * width / 1;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			image.setLayoutParams(params);
			big = true;
		} else {
			// Restores the size saved on the last enlargement.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.orgwidth, this.orgheight);
			image.setLayoutParams(params);
			big = false;
		}
	}

}
