/*
 * Shows one randomly picked book at a time in a dialog and lets the user move back and forward
 * through the picks made so far. The constructor either starts a fresh run with search() or
 * restores a given list, index and not-found flag, and getList, getCurrent and isNotFound hand
 * those same three values back out. doclist holds the picks, current indexes into it, and notfound
 * records that the database returned nothing more. Every display change goes through update(),
 * which fills the views and then recomputes the button states from those three fields.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class OmakaseDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {

	private AozoraBooksActivity activity;
	private DatabaseHelper databaseHelper;
	private TextView titleS;
	private TextView title;
	private TextView authorS;
	private TextView author;
	private TextView kana;
	private TextView right;
	private TextView original;
	private TextView update;
	private TextView download;
	private TextView page;
	private TextView layout;
	private TextView downloaddate;
	private TextView message;
	private Button prev;
	private Button next;
	private Button cancel;
	private Button read;
	private ImageView shisho_image;

	private ArrayList<DocumentInfo> doclist;
	/**
	 * Index of the shown entry; after a failed search it equals doclist.size(), which is the state
	 * where nothing is shown.
	 */
	private int current;
	private boolean notfound;

    public OmakaseDialog(AozoraBooksActivity activity, ArrayList<DocumentInfo> doclist, int current, boolean notfound) {
    	super(activity);
    	this.activity = activity;
        setTitle(R.string.randomselect);
        setContentView(R.layout.any);
        setCanceledOnTouchOutside(true);

		LinearLayout main = (LinearLayout)findViewById(R.id.omakasemain);
		main.setClickable(true);
		// A long press anywhere on the main layout opens the submenu built in onLongClick for the
		// shown book.
		main.setOnLongClickListener(this);
        message = (TextView)findViewById(R.id.omakase_message);
        titleS = (TextView)findViewById(R.id.omakase_TitleS);
        title = (TextView)findViewById(R.id.omakase_Title);
        authorS = (TextView)findViewById(R.id.omakase_AuthorS);
        author = (TextView)findViewById(R.id.omakase_Author);
        right = (TextView)findViewById(R.id.omakase_righttext);
        download = (TextView)findViewById(R.id.omakase_downloadtext);
        kana = (TextView)findViewById(R.id.omakase_kana);
        update = (TextView)findViewById(R.id.omakase_UploadDay);
        original = (TextView)findViewById(R.id.omakase_OriginalDay);
        page = (TextView)findViewById(R.id.omakase_page);
        layout = (TextView)findViewById(R.id.omakase_layouttext);
        downloaddate = (TextView)findViewById(R.id.omakase_downloaddate);
		shisho_image = (ImageView)findViewById(R.id.omakase_image);
		prev = (Button)findViewById(R.id.omakase_prev);
		read = (Button)findViewById(R.id.omakase_read);
		cancel = (Button)findViewById(R.id.omakase_cancel);
		next = (Button)findViewById(R.id.omakase_next);
		prev.setOnClickListener(this);
		read.setOnClickListener(this);
		cancel.setOnClickListener(this);
		next.setOnClickListener(this);

		databaseHelper = DatabaseHelper.getInstance(this.activity.getApplicationContext());
		
		DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
		SharedPreferences shared =
	        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// An empty preference means no image is set, so the image view is left untouched.
		String path = shared.getString("omakase_image","");
		if(path.length()!=0){
			File file = new File(path);
			if (file.exists()) {
				// Leaves 320 dp of the screen height for the rest of the dialog; for example,
				// heightPixels 1920 at density 3 caps the image at 1920 - 960 = 960 px.
				shisho_image.setMaxHeight(metrics.heightPixels-(int)(320*metrics.density));
				shisho_image.setImageURI(Uri.parse(path));
			}else{
				// A stored path whose file no longer exists only raises a toast, and the
				// preference keeps the path.
				Toast.makeText(this.activity, R.string.sishoimagedeleted, Toast.LENGTH_LONG).show();
			}
		}
		
		// Stretches the dialog window to the full screen width in pixels.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width=metrics.widthPixels;
		getWindow().setAttributes(params);

        // A null list is treated as an empty history, and a negative index is clamped to 0.
        if (doclist == null) {
    		this.doclist = new ArrayList<DocumentInfo>();
        } else {
    		this.doclist = doclist;
        }
        if (current < 0) {
        	this.current = 0;
        } else {
        	this.current = current;
        }
        this.notfound = notfound;

        // A fresh run starts only when there is no history, the index is 0 and no earlier search
        // failed; otherwise the given state is redrawn, and an index at or past the end redraws
        // the empty not-found view.
        if (this.doclist.size() == 0 && this.current == 0 && !this.notfound) {
        	search();
        } else {
        	if (this.current < this.doclist.size()) {
                update(this.doclist.get(this.current));
        	} else {
                update(null);
        	}
        }
    }

    private void search() {
        // The picks already in the list are passed to the helper; on a null result the list does
        // not grow, so current ends up equal to its size.
        DocumentInfo result = databaseHelper.getRandomDocumentInfo(doclist);
        if (result == null) {
        	// 取得に失敗した
        	notfound = true;
        } else {
        	doclist.add(result);
        }
        update(result);
    }

    private void update(DocumentInfo doc) {
    	setDocument(doc);
    	setButton();
    }

    @Override
	public void onClick(View v) {
    	if (prev.equals(v)) {
        	// Going back is ignored at index 0, where setButton also disables the button.
        	if (current != 0) {
        		current--;
                message.setText(R.string.omakase2);
        		update(doclist.get(current));
        	}
    	} else if (read.equals(v)) {
    		// The read button is enabled only while a title is shown, so current is inside the
    		// list when this runs.
    		this.dismiss();
    		activity.readBook(doclist.get(current));
    	} else if (cancel.equals(v)) {
    		this.dismiss();
    	} else if (next.equals(v)) {
        	// The index moves first; when it passes the end, search() appends the new pick at
        	// exactly that index, e.g. size 3 and current 2 becomes current 3, and the pick lands
        	// at index 3.
        	current++;
        	if (current < doclist.size()) {
                message.setText(R.string.omakase2);
        		update(doclist.get(current));
        	} else {
                message.setText(R.string.omakase);
              	// 末尾に到達した
        		search();
        	}
    	}
	}

    private void setButton() {
    	// Back is possible from any index above 0, including the empty slot left after a failed
    	// search.
    	prev.setEnabled(doclist.size() > 0 && current != 0);
    	// Next stays enabled until a search has failed and there is no later stored entry; e.g.
    	// size 3 and current 3 with notfound true disables it.
    	next.setEnabled(notfound == false || current < doclist.size() - 1);
    	// The label shows whether next will revisit a stored entry or fetch a new random one.
    	if (current < doclist.size() - 1) {
        	next.setText(R.string.omakase_next2);
    	} else {
        	next.setText(R.string.omakase_next);
    	}
    	// The read button follows the title view, which setDocument(null) clears.
    	read.setEnabled(!title.getText().equals(""));
    }
    
    private void setDocument(DocumentInfo document) {
    	if (document != null) {
            titleS.setText(document.getFullTitleR());
            title.setText(document.getFullTitle());
            authorS.setText(document.getAuthorRText());
            author.setText(document.getAuthorText());
            // These three views go through the document's own setters, which return the view; the
            // result is stored back into the field.
            kana = document.setKanaTextView(kana);
            right = document.setRightTextView(right);
            original.setText(document.getOriginaldayText());
            update.setText(document.getOpendayText());
            download = document.setDownloadTextView(download);
            page.setText(document.getEx().getPageText());
            layout.setText(document.getEx().getLayoutText());
            downloaddate.setText(document.getEx().getDownloaddateText());
    	} else {
            titleS.setText("");
            title.setText("");
            authorS.setText("");
            author.setText("");
            // The null branch resets the background of kana, right and download as well as their
            // text, since those views were handed to the document rather than filled by setText.
            kana.setBackgroundColor(Color.TRANSPARENT);
            kana.setText("");
            right.setBackgroundColor(Color.TRANSPARENT);
            right.setText("");
            original.setText("");
            update.setText("");
            download.setBackgroundColor(Color.TRANSPARENT);
            download.setText("");
            page.setText("");
            layout.setText("");
            downloaddate.setText("");
        	message.setText(R.string.omakasenot);
    	}
	}

    @Override
    public boolean onLongClick(View v) {
    	// No entry at this index (the not-found state), so the long press is consumed without
    	// opening a menu.
    	if (current >= doclist.size()) {
    		return true;
    	}
    	final DocumentInfo item = doclist.get(current);
    	if (item == null) {
    		return true;
    	}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(item.getFullTitle())
		.setItems(R.array.omakasesubmenu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Items 0 to 4 close this dialog before handing the book to the activity; items 5
				// and 6 start a web search and leave the dialog open.
				switch (which) {
					case 0:
						dismiss();
						activity.readBook(item);
						break;
					case 1:
						dismiss();
						activity.personSearch(item);
						break;
					case 2:
						dismiss();
						activity.publishSearch(item);
						break;
					case 3:
						dismiss();
						activity.openSearch(item);
						break;
					case 4:
						dismiss();
						activity.seriesSearch(item);
						break;
					case 5:
						activity.searchWeb(item);
						break;
					case 6:
						activity.personSearchWeb(item);
						break;
				}
			}
		}).show();
    	// Returning true consumes the long press so that no click follows it.
    	return true;
    }

    public ArrayList<DocumentInfo> getList() {
    	return doclist;
    }
    
    public int getCurrent() {
    	return current;
    }
    
    public boolean isNotFound() {
    	return notfound;
    }
}
