/*
 * Shows a form for registering a new text file or editing an existing entry's titles, readings,
 * author, kana type, character code, type and right flag. The constructors first build the views,
 * then setInfo fills them either from the stored TextFile or from the first file in the files
 * list, then setOpen decides whether the extra open button stays. onClick checks the hiragana
 * readings, copies the form into the TextFile and passes it to the activity's addTextFile or
 * editTextFile. The files list is a queue shared across dialogs: onDismiss drops its head and
 * opens a fresh add dialog for the next file, so several files are registered one dialog at a
 * time.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class TextFileInfoDialog extends Dialog implements
android.view.View.OnClickListener, DialogInterface.OnDismissListener {
	
	private TextFile textfileinfo;
	
	private AozoraBooksActivity context;

	/**
	 * Head of the list is the file this dialog registers; onDismiss removes it and hands the rest
	 * to the next dialog.
	 */
	private ArrayList<File> files;
	
	private EditText titleS;
	private EditText title;
	
	private EditText authorS;
	private EditText author;
	
	private Spinner charcode;
	private Spinner kana;
	private Spinner type;
	
	private CheckBox right;
	
	private Button ok;
	private Button open;
	
	/**
	 * True when no TextFile was given; it picks the add path in setInfo, setOpen and onClick.
	 */
	private boolean add;

	public TextFileInfoDialog(AozoraBooksActivity context, TextFile textfile,
			File file) {
		// The private constructor builds the views first, because setInfo and setOpen read files
		// and write into those views.
		this(context, textfile);
		files = new ArrayList<File>();
		if (file != null) {
			files.add(file);
		}
			
		setInfo();
		setOpen();
	}
	public TextFileInfoDialog(AozoraBooksActivity context, TextFile textfile,
			ArrayList<File> files) {
		this(context, textfile);
		// The list is kept as given, not copied, so the removals in onDismiss change the caller's
		// list too.
		this.files = files;
		setInfo();
		setOpen();
	}

	private TextFileInfoDialog(AozoraBooksActivity context, TextFile textfile) {
		super(context);

		this.context = context;
		this.textfileinfo = textfile;

		setContentView(R.layout.textfileinfo);
		setOnDismissListener(this);
		
		add = ((textfile == null) ? true : false);
		if (add)
			setTitle(R.string.textadd);
		else
			setTitle(R.string.textfileedit);
		setCanceledOnTouchOutside(true);

		ok = (Button) findViewById(R.id.okbutton);
		ok.setOnClickListener(this);

		titleS = (EditText) findViewById(R.id.titleSedit);
		title = (EditText) findViewById(R.id.titleedit);

		authorS = (EditText) findViewById(R.id.authorSedit);
		author = (EditText) findViewById(R.id.authoredit);

		charcode = (Spinner) findViewById(R.id.charcodespinner);
		kana = (Spinner) findViewById(R.id.kanaspinner);
		type = (Spinner) findViewById(R.id.typespinner);
		
		right = (CheckBox)findViewById(R.id.rightcheck);
		
		// Widens the dialog window to the full screen width in pixels.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width=dm.widthPixels;
		getWindow().setAttributes(lp);        
	}
	
	private void setOpen() {
		open = (Button) findViewById(R.id.entryopen);
		// The open button appears only when one file is left to add; with three files, the dialogs
		// see sizes 3, 2 and 1, so only the third keeps it.
		if (add && files.size() == 1)
			open.setOnClickListener(this);
		else {
			LinearLayout layout = (LinearLayout)findViewById(R.id.buttonlayout);
			layout.removeView(open);
		}
	}
	
	private void setInfo() {
		
		if (textfileinfo == null) {
			File file = files.get(0);
			String extension = ".txt";
			
			// Compares the last four characters with ".txt" ignoring case, so "book.TXT" matches;
			// the length test means the name must be longer than the extension alone.
			if (file.getName().length() > 4 && file.getName().substring(file.getName().length() - 4 ).equalsIgnoreCase(extension)) {
				AozoraInfo aozorainfo = new AozoraInfo(file);	
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// A .txt file gets the character code and type saved the last time an Aozora or
				// simple text file was added.
				setCharCode(preferences.getString("DefaultTextFileCharcode", "Shift_Jis"));
				title.setText(aozorainfo.getTitle());
				author.setText(aozorainfo.getAuthor());
				type.setSelection(preferences.getInt("DefaultTextFileType", 0));
			} else if (file.getName().length() > 4 && file.getName().toLowerCase(Locale.JAPANESE).indexOf(".htm") >= file.getName().length() - 5) {
				HtmlInfo htmlinfo = new HtmlInfo(file);
				setCharCode(htmlinfo.getCharcode());
				title.setText(htmlinfo.getTitle());
				type.setSelection(BookReader.TYPE_HTMLTEXT);
			} else {
				// Other files only get their name as title; the spinners keep the layout's initial
				// selections.
				title.setText(file.getName());
			}
			textfileinfo = new TextFile();
			textfileinfo.setFilename(file.getAbsolutePath());
			
			right.setChecked(true);
		} else {
			titleS.setText(textfileinfo.getTitleS());
			title.setText(textfileinfo.getTitle());

			authorS.setText(textfileinfo.getAuthorS());
			author.setText(textfileinfo.getAuthor());
			
			// The kana spinner is matched by item text; with no match the selection is left
			// unchanged.
			for (int i = 0; i < kana.getCount(); i++) {
				if (textfileinfo.getKanatype().equals(kana.getItemAtPosition(i).toString())) {
					kana.setSelection(i);
					break;
				}
			}
	
			// An empty stored character code leaves the spinner where it is.
			if (textfileinfo.getCharcode().length() != 0)
				setCharCode(textfileinfo.getCharcode());
			
			type.setSelection(textfileinfo.getType());
			
			right.setChecked(textfileinfo.isRight());
		}
	}
	
	/**
	 * Maps a character-code value to its index in R.array.textcodevalue and uses that index as the
	 * spinner position; onClick turns the position back into the value. An unknown value selects
	 * nothing new.
	 */
	private void setCharCode(String charcodestring) {

		String[] charcodearray = context.getResources().getStringArray(
				R.array.textcodevalue);

		for (int i = 0; i < charcodearray.length; i++) {
			if (charcodestring.equals(charcodearray[i])) {
				charcode.setSelection(i);
				break;
			}
		}
	}

	public void onClick(View view) {
		final String titlefuri = titleS.getText().toString();
		// A reading that fails Utility.isHiragana shows a toast and returns, so the dialog stays
		// open for correction.
		if (!Utility.isHiragana(titlefuri)) {
			Toast toast = Toast.makeText(context, R.string.furiganaerror, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		final String authorfuri = authorS.getText().toString();
		if (!Utility.isHiragana(authorfuri)) {
			Toast toast = Toast.makeText(context, R.string.furiganaerror, Toast.LENGTH_LONG);
			toast.show();			
			return;
		}

		final String charcodestring = context.getResources().getStringArray(
				R.array.textcodevalue)[charcode.getSelectedItemPosition()];
		
		if (!add) {
			// Editing the character code or type asks for confirmation first; OK saves with
			// editTextFile(..., true), Cancel does nothing and leaves this dialog open. Other
			// edits fall through to editTextFile(..., false).
			if (!textfileinfo.getCharcode().equals(charcodestring) || textfileinfo.getType() != type.getSelectedItemPosition()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(
						context.getString(R.string.textupdate)).setMessage(
								context.getString(R.string.textupdateconfirm));

				builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						textfileinfo.setTitle(title.getText().toString());
						textfileinfo.setTitleS(titlefuri);
						textfileinfo.setAuthor(author.getText().toString());
						textfileinfo.setAuthorS(authorfuri);
						textfileinfo.setKanatype(kana.getSelectedItem().toString());
						textfileinfo.setRight(right.isChecked());
						textfileinfo.setCharcode(charcodestring);
						textfileinfo.setType(type.getSelectedItemPosition());

						context.editTextFile(textfileinfo, true);

						dismiss();
					}
				});

				builder.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				builder.show();
				return;
			}
		}
		
		textfileinfo.setTitle(title.getText().toString());
		textfileinfo.setTitleS(titlefuri);
		textfileinfo.setAuthor(author.getText().toString());
		textfileinfo.setAuthorS(authorfuri);
		textfileinfo.setKanatype(kana.getSelectedItem().toString());
		textfileinfo.setRight(right.isChecked());
		textfileinfo.setCharcode(charcodestring);
		int selecttype = type.getSelectedItemPosition();
		textfileinfo.setType(selecttype);

		if (add) {
			// view.equals(open) tells addTextFile whether the open button rather than OK was
			// pressed.
			context.addTextFile(textfileinfo, view.equals(open));
			// Only Aozora and simple text types become the new defaults read back in setInfo for
			// the next .txt file.
			if (selecttype == BookReader.TYPE_AOZORATEXT || selecttype == BookReader.TYPE_SIMPLETEXT) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("DefaultTextFileCharcode", charcodestring);
				editor.putInt("DefaultTextFileType", selecttype);
				editor.commit();
			}
		}
		else
			context.editTextFile(textfileinfo, false);
		
		dismiss();
	}
	/**
	 * Runs on every dismissal, including outside touches, so skipping a file still moves on to the
	 * next one in the queue.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (files.size() > 0)
			files.remove(0);
		if (files.size() > 0) {
			new TextFileInfoDialog(context, null, files).show();
		}
	}
}
