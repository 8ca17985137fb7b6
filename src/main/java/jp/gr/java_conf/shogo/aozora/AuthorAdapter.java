/*
 * ArrayAdapter that shows each AuthorInfo as one row inflated from listauthor. The row holds the
 * author's reading and name in two TextViews.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AuthorAdapter extends ArrayAdapter<AuthorInfo> {

	/**
	 * 
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param array
	 *            作者のArrayList
	 * 
	 */
	public AuthorAdapter(Context context, List<AuthorInfo> array) {
		// The resource id is 0 because getView inflates its own layout.
		super(context, 0, array);
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses the recycled row when one is given and inflates a new one otherwise, with no
		// parent.
		if (v == null) {
			v = mInflater.inflate(R.layout.listauthor, null);
		}
		AuthorInfo info = this.getItem(position);
		// A null item leaves whatever text a recycled row already shows.
		if (info != null) {
			TextView authorkana = (TextView) v.findViewById(R.id.authortext_s);
			TextView authorname = (TextView) v.findViewById(R.id.authornametext);
			// Both getters return "" instead of null, so setText always receives a string.
			authorkana.setText(info.getAuthorR());
			authorname.setText(info.getAuthor());
		}
		return v;
	}

	private LayoutInflater mInflater;
}
