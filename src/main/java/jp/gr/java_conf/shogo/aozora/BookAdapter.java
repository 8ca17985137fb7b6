/*
 * Fills book-list rows from DocumentInfo entries. Font scaling is applied once, when a row is
 * first inflated. The titles and author are set here, the kana, rights and download fields are
 * handed to the DocumentInfo to fill, and the dates, page and layout are joined into one info
 * line.
 */
package jp.gr.java_conf.shogo.aozora;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 作品一覧の行。文字の大きさは作成時の一覧の文字倍率(listfont)で決まる。
 */
public class BookAdapter extends ArrayAdapter<DocumentInfo> {

	/**
	 * The text views whose size is multiplied by the list font scale.
	 */
	private static final int[] IDS = {R.id.booktitleR, R.id.booktitle, R.id.bookkana, R.id.bookright,
		R.id.bookdownload, R.id.bookauthor, R.id.bookinfo};

	private LayoutInflater mInflater;
	private float scale;

	public BookAdapter(AozoraBooksActivity context, ArrayList<DocumentInfo> list) {
		super(context, 0, list);
		mInflater = LayoutInflater.from(context);
		scale = context.getFontSizeScale();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are already scaled, so scaling only on inflation avoids growing them
		// again; for example 14px × 1.2 gives 16.8px.
		if (v == null) {
			v = mInflater.inflate(R.layout.booklist, null);
			//文字の大きさを倍率に合わせる
			for (int id : IDS) {
				TextView tv = (TextView)v.findViewById(id);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
			}
		}
		DocumentInfo info = getItem(position);
		((TextView)v.findViewById(R.id.booktitleR)).setText(info.getFullTitleR() + "  " + info.getAuthorRText());
		((TextView)v.findViewById(R.id.booktitle)).setText(info.getFullTitle());
		((TextView)v.findViewById(R.id.bookauthor)).setText(info.getAuthorText());
		// The DocumentInfo writes these three views itself.
		info.setKanaTextView((TextView)v.findViewById(R.id.bookkana));
		info.setRightTextView((TextView)v.findViewById(R.id.bookright));
		info.setDownloadTextView((TextView)v.findViewById(R.id.bookdownload));

		StringBuilder sb = new StringBuilder();
		sb.append(info.getOriginaldayText()).append(" ").append(info.getOpendayText());
		DocumentExInfo ex = info.getEx();
		if (ex != null) {
			sb.append(" ").append(ex.getPageText()).append(" ").append(ex.getLayoutText());
			sb.append(" ").append(ex.getDownloaddateText()).append(" ").append(ex.getLastviewdateText());
		}
		((TextView)v.findViewById(R.id.bookinfo)).setText(sb.toString().trim().replaceAll(" +", " "));
		return v;
	}
}
