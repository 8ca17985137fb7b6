/*
 * Turns index entries into list rows that show the entry text and, for entries with a page, a page
 * label. The constructor scans every entry once to record whether ranks 3 and 2 occur. getView
 * then uses those two flags to choose each rank's indent and text size, so a rank is indented
 * further only when higher ranks exist in the list. Blank lines are removed from the entry text
 * before it is displayed.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

/** 目次用アダプタ */
public class IndexAdapter extends ArrayAdapter<IndexItem> {
	/** レイアウト展開用 */
	private LayoutInflater mInflater;
    /** インデックステキストラベル */
    private TextView indextext;
    /** ページ番号ラベル */
    private TextView indexpage;
    /** 大見出し対象か */
    private boolean big;
    /** 中見出し対象か */
    private boolean middle;
    /** 文字幅測定用 */
    private Paint paint;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param objects 目次項目リスト
	 */
	public IndexAdapter(Context context, List<IndexItem> objects) {
		  super(context, 0, objects);
		  mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  this.big = false;
		  this.middle = false;
		  // The flags describe only the list passed in here. Items added later through the adapter
		  // do not change them.
		  for (int i = 0; i < objects.size(); i++) {
			  if (objects.get(i).getLank() == 3) {
				  this.big = true;
			  } else if (objects.get(i).getLank() == 2) {
			      this.middle = true;
			  }
		  }
		  paint = new Paint();
	}

	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
			// A row is inflated only when no recycled view is offered. Otherwise the recycled row
			// is refilled, so every property below must be set on each call.
			view = mInflater.inflate(R.layout.indexitemview, null);
		}
		IndexItem item = getItem(position);
		if (item != null) {
		    indextext = (TextView) view.findViewById(R.id.indextext);
		    indexpage = (TextView) view.findViewById(R.id.indexpage);
		    // Pages are stored zero-based and shown one-based, so page 9 is labelled "P.10". The
		    // label width is measured with an extra "A" to leave room beyond the text. A negative
		    // page clears the label and centres the entry text instead.
		    if (item.getPage() >= 0) {
		            String text = "P." + (item.getPage() + 1);
		            paint.setTextSize(indexpage.getTextSize());
		            indexpage.setText(text);
		            indexpage.setWidth((int) paint.measureText("A" + text));
		            indextext.setGravity(Gravity.NO_GRAVITY);
		    } else { 
		            indexpage.setText("");
		            indextext.setGravity(Gravity.CENTER);
		    }
		    indextext.setText(exchangeItemText(item.getText()));
            // Rank 1's indent depends on which higher ranks exist. With ranks 3 and 2 it gets 40
            // px and size 20, with neither it gets 0 px and size 25, and with only one of them 20
            // px and size 22. Rank 2 is indented only when a rank 3 exists. Rank 0 is unindented
            // at size 20, and any other rank uses 0 px and size 25.
            if (item.getLank() == 1) {
		            if (this.big && this.middle) {
		                    indextext.setPadding(40, 0, 0, 0);
		                    indextext.setTextSize(20);
		            } else if (!this.big && !this.middle) {
		                    indextext.setPadding(0, 0, 0, 0);
		                    indextext.setTextSize(25);
		            } else {
		                    indextext.setPadding(20, 0, 0, 0);
		                    indextext.setTextSize(22);
		            }
            } else if (item.getLank() == 2) {
		            if (this.big) {
		                    indextext.setPadding(20, 0, 0, 0);
		                    indextext.setTextSize(22);
		            } else {
		                    indextext.setPadding(0, 0, 0, 0);
		                    indextext.setTextSize(25);
		            }
            } else if (item.getLank() == 0) {
		            indextext.setPadding(0, 0, 0, 0);
		            indextext.setTextSize(20);
            } else {
		            indextext.setPadding(0, 0, 0, 0);
		            indextext.setTextSize(25);
		    }
		}
		return view;
	}

	/**
	 * 内容テキストを変更する（空行を除去する）
	 * @param text 変更前内容テキスト
	 * @return 変更後内容テキスト
	 */
	private String exchangeItemText(String text) {
		// Keeps each line that is not empty after Utility.removeBlank and joins the kept lines
		// with single newlines. A read failure ends the loop and returns the lines gathered so
		// far.
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(text));
		try {
			while(true) {
				String topic = reader.readLine();
				if (topic == null) {
					break;
				} else if (Utility.removeBlank(topic).isEmpty()) {
					continue;
				}
				if (builder.length() != 0) {
					builder.append("\n");
				}
				builder.append(topic);
			}
		} catch (Exception exception) {
		} finally {
			try {
				reader.close();
			} catch (Exception exception) {
			}
		}
		return builder.toString();
	}

}
