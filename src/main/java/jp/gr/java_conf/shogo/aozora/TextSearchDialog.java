/*
 * Dialog that edits the search and sort settings for the text list. The constructor binds every
 * control and fills them from a TextSelectParameter through setParameter. The search button builds
 * a new TextSelectParameter from the controls, stores it on the activity and runs select; cancel
 * just closes; the default button refills the controls from a freshly constructed parameter and
 * keeps the dialog open. setParameter and onClick share one array layout: kana flags 0 to 4, right
 * flags 0 and 1, read flags 0 not read, 1 reading, 2 read, and two sort keys with matching
 * ascending flags.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

public class TextSearchDialog extends Dialog implements View.OnClickListener {

	private ImageButton search_button;

	private EditText searchtext;

	private Button cancel_button;
	private Button default_button;

	private CheckBox kana_s_s;
	private CheckBox kana_s_k;
	private CheckBox kana_k_s;
	private CheckBox kana_k_k;
	private CheckBox kana_other;

	private CheckBox right_ari;
	private CheckBox right_nasi;
	
	private CheckBox readed;
	private CheckBox reading;
	private CheckBox notread;

	private Spinner searchtexttype;

	private Spinner sort_1;
	private Spinner sort_2;

	private CheckBox sort_check_1;
	private CheckBox sort_check_2;

	private Spinner textcategory;
	
	private AozoraBooksActivity activity;

	public TextSearchDialog(AozoraBooksActivity activity,
			TextSelectParameter selectparameter) {
		super(activity);

		this.activity = activity;

		setContentView(R.layout.textselectsql);
		// Keeps the soft keyboard hidden when the dialog appears, even though it contains a text
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setTitle(R.string.detail);

		searchtext = ((EditText) findViewById(R.id.searchtext));
		
		search_button = (ImageButton) findViewById(R.id.searchbutton);
		search_button.setOnClickListener(this);

		cancel_button = (Button) findViewById(R.id.detail_cancel);
		cancel_button.setOnClickListener(this);
		
		default_button = (Button) findViewById(R.id.detail_defalt);
		default_button.setOnClickListener(this);
		
		kana_s_s = (CheckBox) findViewById(R.id.checkedkana_s_s);
		kana_s_k = (CheckBox) findViewById(R.id.checkedkana_s_k);
		kana_k_s = (CheckBox) findViewById(R.id.checkedkana_k_s);
		kana_k_k = (CheckBox) findViewById(R.id.checkedkana_k_k);
		kana_other = (CheckBox) findViewById(R.id.checkedkana_other);

		right_ari = (CheckBox) findViewById(R.id.checkedright_ari);
		right_nasi = (CheckBox) findViewById(R.id.checkedright_nasi);
		
		readed = (CheckBox) findViewById(R.id.readed);
		reading = (CheckBox) findViewById(R.id.reading);
		notread = (CheckBox) findViewById(R.id.notread);

		textcategory = (Spinner) findViewById(R.id.textcategory);
		
		searchtexttype = (Spinner) findViewById(R.id.searchtexttype);

		sort_1 = (Spinner) findViewById(R.id.spinner1);
		sort_2 = (Spinner) findViewById(R.id.spinner2);

		sort_check_1 = (CheckBox) findViewById(R.id.checkOrder1);
		sort_check_2 = (CheckBox) findViewById(R.id.checkOrder2);

		// Called only after every control is bound, since setParameter writes to each one.
		setParameter(selectparameter);
		
		// Stretches the dialog to the full screen width in pixels.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width=dm.widthPixels;
		getWindow().setAttributes(lp);        

		setCanceledOnTouchOutside(true);
	}

	/**
	 * Each array index drives one fixed control, and onClick writes the same indices back, so the
	 * two methods must change together.
	 */
	private void setParameter(TextSelectParameter selectparameter) {
		
		searchtext.setText(selectparameter.getSearch());

		textcategory.setSelection(selectparameter.getTextcategory());
		searchtexttype.setSelection(selectparameter.getSearchtexttype());

		
		// Kana order is s_s, s_k, k_s, k_k, then other.
		kana_s_s.setChecked(selectparameter.getKana()[0]);
		kana_s_k.setChecked(selectparameter.getKana()[1]);
		kana_k_s.setChecked(selectparameter.getKana()[2]);
		kana_k_k.setChecked(selectparameter.getKana()[3]);
		kana_other.setChecked(selectparameter.getKana()[4]);

		right_ari.setChecked(selectparameter.getRight()[0]);
		right_nasi.setChecked(selectparameter.getRight()[1]);

		// The read array runs not read, reading, read, which is the reverse of the field
		// declarations.
		notread.setChecked(selectparameter.getRead()[0]);
		reading.setChecked(selectparameter.getRead()[1]);
		readed.setChecked(selectparameter.getRead()[2]);
		
		// Order holds the spinner positions of the first and second sort keys; order_up holds
		// their matching checkboxes.
		sort_1.setSelection(selectparameter.getOrder()[0]);
		sort_2.setSelection(selectparameter.getOrder()[1]);
		sort_check_1.setChecked(selectparameter.getOrder_up()[0]);
		sort_check_2.setChecked(selectparameter.getOrder_up()[1]);
		
	}

	public void onClick(View view) {
		if (search_button.equals(view)) {
			TextSelectParameter parameter = new TextSelectParameter();
			
			parameter.setSearch(searchtext.getText().toString());
			parameter.setTextcategory(textcategory.getSelectedItemPosition());
			parameter.setSearchtexttype(searchtexttype.getSelectedItemPosition());

			boolean kanaflag[] = new boolean[5];
			kanaflag[0] = kana_s_s.isChecked();
			kanaflag[1] = kana_s_k.isChecked();
			kanaflag[2] = kana_k_s.isChecked();
			kanaflag[3] = kana_k_k.isChecked();
			kanaflag[4] = kana_other.isChecked();
			parameter.setKana(kanaflag);
			
			boolean rightflag[] = {right_ari.isChecked(), right_nasi.isChecked()};
			parameter.setRight(rightflag);
			
			// Four slots are allocated but only indices 0 to 2 come from controls; index 3 keeps
			// Java's default false.
			boolean readflag[] = new boolean[4];			
			readflag[0] = notread.isChecked();
			readflag[1] = reading.isChecked();
			readflag[2] = readed.isChecked();
			parameter.setRead(readflag);
			
			int order[] = { sort_1.getSelectedItemPosition(),
					          sort_2.getSelectedItemPosition()};
			parameter.setOrder(order);
			
			boolean order_up[] = {sort_check_1.isChecked(),
					                 sort_check_2.isChecked()};
			parameter.setOrder_up(order_up);
			
			// The parameter is stored on the activity before select runs, so reopening the dialog
			// shows these values.
			activity.setTextSelectparameter(parameter);
			
			activity.select(parameter);
			dismiss();

		} else if (cancel_button.equals(view)) {
			dismiss();
		} else if (default_button.equals(view)) {
			// A freshly constructed parameter supplies the default values; nothing reaches the
			// activity until search is pressed.
			TextSelectParameter parameter = new TextSelectParameter();
			setParameter(parameter);
		}
	}
}
