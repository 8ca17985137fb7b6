/*
 * Shows one book's catalogue details in a dialog that the constructor fills once from the book's
 * DocumentInfo, page count, layout grid and character count. A tap on the table dismisses it. A
 * long press dismisses it and opens an eight-item menu, each choice pairing a target (title or
 * author) with a mode: 0 for web search, 1 for clipboard copy, 2 for share and 3 for a search of
 * the app's own list. title and person work out which string to use, offering a chooser when there
 * is more than one candidate, and pass it to the matching action. Mode 3 goes through searchList,
 * which stores the query in shared preferences before asking the activity to open the list.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

public class DocumentInfoDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {
	private TableLayout main;
	private DocumentInfo documentinfo;
	private BookActivity activity;

	public DocumentInfoDialog(BookActivity activity, Book book) {
		super(activity);

		this.activity = activity;
		setContentView(R.layout.docinfo);
		setTitle(R.string.listtitle);
		setCanceledOnTouchOutside(true);

		main = (TableLayout) findViewById(R.id.DocInfoTable);
		// The table itself takes taps and long presses, so the whole body acts as the target for
		// dismissing and for the menu.
		main.setClickable(true);
		main.setOnClickListener(this);
		main.setOnLongClickListener(this);

		documentinfo = book.getDocumentInfo();
		((TextView) findViewById(R.id.textViewNameFuri)).setText(documentinfo.getFullTitleR());
		((TextView) findViewById(R.id.textViewName)).setText(documentinfo.getFullTitle());
		((TextView) findViewById(R.id.textViewAuthorFuri)).setText(documentinfo.getAuthorRText());
		((TextView) findViewById(R.id.textViewAuthor)).setText(documentinfo.getAuthorText());
		// Text-file entries have no open or publication dates, so their rows are removed rather
		// than left blank.
		if (documentinfo.isTextfile()) {
			main.removeView((TableRow) findViewById(R.id.tableRowOpen));			
		} else {
			((TextView) findViewById(R.id.textViewOpendate)).setText(documentinfo.getOpenday());
		}
		if (documentinfo.isTextfile()) {
			main.removeView((TableRow) findViewById(R.id.tableRowPublish));
		} else {
			((TextView) findViewById(R.id.textViewPublishdate)).setText(documentinfo.getOriginalday());
		}

		TextView text = (TextView) findViewById(R.id.textViewRight);
		if (documentinfo.isRight()) text.setText(R.string.ari);
		else text.setText(R.string.nasi);

		((TextView) findViewById(R.id.textViewKana)).setText(documentinfo.getKanatype());
		((TextView) findViewById(R.id.textViewLayout)).setText(book.getPage() + "頁 " + book.getLayout().getCols() + getContext().getString(R.string.matrixcol) + book.getLayout().getRows() + getContext().getString(R.string.matrixrow) + " (" + (book.getLayout().getCols() * book.getLayout().getRows()) + getContext().getString(R.string.matrixtotal) + ")");
		((TextView) findViewById(R.id.textViewCount)).setText(getCountMessage(getContext(), book));
		// Download info is shown only when an extension record exists; for text files the same row
		// is relabelled as the text input date.
		if (documentinfo.getEx() != null) {
			((TextView) findViewById(R.id.textViewDownloaddate)).setText(documentinfo.getEx().getDownloaddate());
			if (documentinfo.isTextfile()) {
				((TextView) findViewById(R.id.downloadtitle)).setText(R.string.textinputdate);
			}
		}
	}

	/**
	 * Formats the total count with the default locale's digit grouping, so 12345 becomes "12,345"
	 * where commas group digits, and appends the incomplete marker while the book is not
	 * completed.
	 */
	public static String getCountMessage(Context context, Book book) {
		StringBuilder logbuf = new StringBuilder();
		//本の文字数表示
		logbuf.append(NumberFormat.getNumberInstance().format(book.getTotalCount()));
		if (!book.isCompleted()) logbuf.append(context.getString(R.string.uncomplete));
		return logbuf.toString();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public boolean onLongClick(View v) {
		// The info dialog is dismissed before the menu is built, so only the menu stays on screen.
		dismiss();
		new AlertDialog.Builder(getContext()).setTitle(R.string.listtitle)
		.setItems(R.array.documentinfomenu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions must match the order of R.array.documentinfomenu: even entries act on
				// the title and odd entries on the author, with mode equal to which / 2.
				switch(which) {
				case 0: //作品名 Web
					title(0);
					break;
				case 1: //著者 Web
					person(0);
					break;
				case 2: //作品名 クリップボード
					title(1);
					break;
				case 3: //著者 クリップボード
					person(1);
					break;
				case 4: //作品名 共有
					title(2);
					break;
				case 5: //著者 共有
					person(2);
					break;
				case 6: //作品名 青空内
					title(3);
					break;
				case 7: //著者 青空内
					person(3);
					break;
				default: break;
				}
			}
		}).show();
		return true; //Return true if you have consumed the long click, false otherwise.
	}

	//作品名(副題）ダイアログ
	private void title(final int finalmode) {
		// The three-way chooser appears only with a non-blank subtitle and a mode other than 3, so
		// a list search always uses the bare title; this is why the inner switch has no case 3.
		if ((documentinfo.getSubtitle().trim().length() != 0) && (finalmode != 3)) {
			//作品名・本題・副題から選ぶリストを表示する
			final String[] titles = new String[]{documentinfo.getFullTitle(), documentinfo.getTitle(), documentinfo.getSubtitle()};
			new AlertDialog.Builder(getContext()).setTitle(documentinfo.getFullTitle())
			.setItems(titles, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (finalmode) {
					case 0:
						searchWeb(titles[which]);
						break;
					case 1:
						copy(titles[which]);
						break;
					case 2:
						share(titles[which]);
						break;
					default: break;
					}
				}
			}).show();
		} else {
			String title = documentinfo.getTitle();
			switch (finalmode) {
			case 0:
				searchWeb(title);
				break;
			case 1:
				copy(title);
				break;
			case 2:
				share(title);
				break;
			case 3:
				searchList("Title:" + title);
				break;
			default: break;
			}
		}
	}

	//著者 選択
	private void person(final int finalmode) {
		// A single author is used directly; otherwise a chooser lists every author, and that list
		// is empty when there are no authors.
		if (documentinfo.getAuthors().size() == 1) {
			String author = documentinfo.getAuthors().get(0).getAuthor();
			switch (finalmode) {
			case 0:
				searchWeb(author);
				break;
			case 1:
				copy(author);
				break;
			case 2:
				share(author);
				break;
			case 3:
				searchList("Author:" + documentinfo.getAuthors().get(0).getAuthor());
				break;
			default: break;
			}
			return;
		}

		final String[] authorarray = new String[documentinfo.getAuthors().size()];
		for(int i = 0; i < authorarray.length; i++) {
			authorarray[i] = documentinfo.getAuthors().get(i).getAuthor();
		}
		// The chooser title reuses the menu's second label.
		new AlertDialog.Builder(getContext()).setTitle(getContext().getResources().getStringArray(R.array.documentinfomenu)[1])
		.setItems(authorarray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String author = documentinfo.getAuthors().get(which).getAuthor();
				switch (finalmode) {
				case 0:
					searchWeb(author);
					break;
				case 1:
					copy(author);
					break;
				case 2:
					share(author);
					break;
				case 3:
					searchList("Author:" + documentinfo.getAuthors().get(which).getAuthor());
					break;
				default: break;
				}
			}
		}).show();
	}

	/** ネットで検索 */
	private void searchWeb(String keyword) {
		// A blank or whitespace-only keyword shows an error toast instead of starting an action;
		// copy and share make the same check.
		if (keyword.trim().length() == 0) {
			Toast.makeText(getContext(), R.string.nostringerror, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, keyword);
		// Wrapped in a chooser so the user picks which app handles the search.
		getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.websearch)));
	}

	/** クリップボードにコピー */
	@SuppressWarnings("deprecation")
	private void copy(String keyword) {
		if (keyword.trim().length() == 0) {
			Toast.makeText(getContext(), R.string.nostringerror, Toast.LENGTH_LONG).show();
			return;
		}
		// Uses the older text-only ClipboardManager, which is why the deprecation warning is
		// suppressed.
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(keyword);
	}

	/** 共有 */
	private void share(String keyword) {
		if (keyword.trim().length() == 0) {
			Toast.makeText(getContext(), R.string.nostringerror, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, keyword);
		getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.share)));
	}

	/** 同著者・同タイトル */
	private void searchList(String query) {
		// Callers prefix the query with "Title:" or "Author:".
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
		editor.putString("searchword", query);
		// commit writes synchronously, so the search word is stored before openList runs.
		editor.commit();
		activity.openList();
	}
}
