/*
 * Shows each CustomSearch as one row of a plain list, taking the row from ArrayAdapter and
 * replacing its text with the search's name.
 */
package jp.gr.java_conf.shogo.aozora;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * カスタム検索の一覧。各行に名前を表示する。
 */
public class CustomSearchAdapter extends ArrayAdapter<CustomSearch> {

	public CustomSearchAdapter(AozoraBooksActivity context, ArrayList<CustomSearch> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because simple_list_item_1 is a single TextView, and the toString() text
		// ArrayAdapter already put there is overwritten by the name.
		TextView v = (TextView)super.getView(position, convertView, parent);
		v.setText(getItem(position).getName());
		return v;
	}
}
