/*
 * Dialog for finding a book by author. listview1 shows ButtonAdapter buttons and listview2 the
 * authors that databaseHelper.selectAuthor returns for the chosen initial, starting with "あ".
 * Tapping an author passes its number to activity.select in a SelectParameter and closes the
 * dialog. A long press opens a menu to select, web-search, copy or share the name. The window is
 * as wide as the screen and shorter than it by 0.17 inch.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class AuthorDialog extends Dialog implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {
	/**
	 * 
	 * コンストラクタ
	 * 
	 * @param activity
	 *            親アクティビティ
	 * 
	 */
	public AuthorDialog(AozoraBooksActivity activity) {
		// The activity is kept because selections are reported back through its select method.
		super(activity);
		this.activity = activity;
		databaseHelper = DatabaseHelper.getInstance(activity
				.getApplicationContext());
		setTitle(R.string.authorsearch);
		setContentView(R.layout.authorlist);

		listview1 = (ListView) this.findViewById(R.id.authorlist1);
		listview2 = (ListView) this.findViewById(R.id.authorlist2);
		// listview1 only gets item clicks. listview2 also gets long clicks for the submenu.
		listview1.setOnItemClickListener(this);
		listview2.setOnItemClickListener(this);
		listview2.setOnItemLongClickListener(this);
		cancel = (Button) this.findViewById(R.id.author_cancel);
		cancel.setOnClickListener(this);

		// ListView1の作成
		ButtonAdapter adapter = new ButtonAdapter(activity, this);

		// The ButtonAdapter receives this dialog. onClick casts any view other than cancel to
		// Button and searches by its text.
		listview1.setAdapter(adapter);

		// ListView2の作成
		select("あ");

		// ダイアログの大きさ指定
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Window w = this.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.width = metrics.widthPixels;
		// densityDpi × 0.17 converts 0.17 inch to pixels: at 480 dpi this is 81 px, so a 1920 px
		// screen gives 1839.
		lp.height = metrics.heightPixels - (int) (metrics.densityDpi * 0.17f);
		this.getWindow().setAttributes(lp);
	}

	/**
	 * 
	 * 選択した頭文字の作者のリストをListView2にセットする
	 * 
	 * @param word
	 *            頭文字
	 * 
	 */
	private void select(String word) {
		// The first call creates the adapter. Later calls clear it and refill it in place, so
		// listview2 keeps the same adapter.
		ArrayList<AuthorInfo> result = databaseHelper.selectAuthor(word);
		if (listadapter2 == null) {
			listadapter2 = new AuthorAdapter(activity, result);
			listview2.setAdapter(listadapter2);
		} else {
			listadapter2.clear();
			for (int i = 0; i < result.size(); i++) {
				listadapter2.add(result.get(i));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Cancel is checked first because every other click is handled as a letter button.
		if (cancel.equals(v)) {
			this.dismiss();
			return;
		}
		String word = ((Button) v).getText().toString();
		// A button with empty text triggers no query.
		if (word.length() > 0)
			select(word);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks on listview1 are ignored here.
		if (listview2.equals(parent)) {
			AuthorInfo info = (AuthorInfo) listview2
					.getItemAtPosition(position);
			SelectParameter param = new SelectParameter();
			param.setAuthor(info.getAuthorno());
			activity.select(param);
			this.dismiss();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves long presses on listview1 unconsumed.
		if (!listview2.equals(parent))
			return false;
		final AuthorInfo info = (AuthorInfo) listview2
				.getItemAtPosition(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(info.getAuthor()).setItems(
				R.array.authorlistsubmenu,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into authorlistsubmenu: 0 selects like a tap, 1 runs
						// a web search, 2 copies the name and 3 shares it as plain text. Only 0
						// closes the dialog.
						switch (which) {
						case 0:
							SelectParameter param = new SelectParameter();
							param.setAuthor(info.getAuthorno());
							activity.select(param);
							dismiss();
							break;
						case 1:
							Intent intent2 = new Intent(
									Intent.ACTION_WEB_SEARCH);
							intent2.putExtra(SearchManager.QUERY,
									info.getAuthor());
							getContext().startActivity(
									Intent.createChooser(
											intent2,
											getContext().getString(
													R.string.websearch)));
							break;
						case 2:
							ClipboardManager cm2 = (ClipboardManager) getContext()
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cm2.setText(info.getAuthor());
							break;
						case 3:
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info.getAuthor());
							getContext().startActivity(
									Intent.createChooser(
											intent,
											getContext().getString(
													R.string.share)));
							break;
						}
					}
				});
		builder.show();
		// Consumes the long press, so onItemClick does not also fire.
		return true;
	}

	private AozoraBooksActivity activity;
	private DatabaseHelper databaseHelper;
	private ListView listview1;
	private ListView listview2;
	/**
	 * Stays null until the first select call.
	 */
	private AuthorAdapter listadapter2;
	private Button cancel;
}
