/*
 * Shows a SelectParameter's search conditions as widgets and, when the search button is pressed,
 * builds a new SelectParameter from them, stores it on the activity and runs the search. The
 * constructor loads the layout, looks up every widget and registers this dialog as the click
 * listener for the three buttons and the four date checkboxes. It fills the widgets through
 * setParameter and only then syncs the date pickers' enabled state, since that state follows
 * checkboxes that setParameter sets. onClick dispatches on the view that was clicked. Dates are
 * held with 1-based months in SelectParameter and 0-based months in DatePicker, so each direction
 * converts.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

/**
 * 検索条件ダイアログクラス
 *
 */
public class SearchDialog extends Dialog implements View.OnClickListener {
	/**
	 * 青空文庫アクティビティ
	 */
	private AozoraBooksActivity activity;
	/**
	 * Reads every widget into a new SelectParameter, runs the search and closes the dialog.
	 */
	private ImageButton search_button;
	/**
	 * Closes the dialog without changing the activity's search conditions.
	 */
	private Button cancel_button;
	/**
	 * Resets the widgets to a fresh SelectParameter's values and leaves the dialog open.
	 */
	private Button default_button;
	
	private EditText searchtext;		//検索文字列
	
	private CheckBox kana_s_s;		//表記-表記
	private CheckBox kana_s_k;		//表記-読み
	private CheckBox kana_k_s;		//読み-表記
	private CheckBox kana_k_k;		//読み-読み
	private CheckBox kana_other;	//読み不明

	private CheckBox right_ari;		//著作権あり
	private CheckBox right_nasi;	//著作権なし

	
	private CheckBox possible;				//保管可
	private CheckBox dl_sumi;	//ダウンロード済み
	private CheckBox dl_mi;		//ダウンロードしていない

	private CheckBox readdelete;		//読書管理の削除済み

	private CheckBox readed;			//既読
	private CheckBox reading;			//途中
	private CheckBox notread;			//未読
	
	private DatePicker datepub_start;	//発行日 始
	private DatePicker datepub_end;	//発行日 終
	private CheckBox datepub_unknown;	//発行日不明

	private DatePicker dateopen_start;	//公開日 始
	private DatePicker dateopen_end;	//公開日 終

	private Spinner textcategory;	//種別選択
	private Spinner searchtexttype;	//対象選択

	private Spinner sort_1;			//並び替え選択 1
	private Spinner sort_2;			//並び替え選択 2
	private CheckBox sort_check_1;			//並び替え選択 昇順降順 1
	private CheckBox sort_check_2;			//並び替え選択 昇順降順 2

	private CheckBox dateopen_start_check;	//設定ありチェック
	private CheckBox dateopen_end_check;	//設定ありチェック
	private CheckBox datepub_start_check;	//設定ありチェック
	private CheckBox datepub_end_check;	//設定ありチェック

	/**
	 * コンストラクタ
	 * @param activity 青空文庫アクティビティ
	 */
	public SearchDialog(AozoraBooksActivity activity, SelectParameter parameter) {
		super(activity);
		this.activity = activity;
		
		setContentView(R.layout.selectsql);
		// Keeps the soft keyboard from opening on its own when the dialog appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setTitle(R.string.detail);

		searchtext = (EditText)findViewById(R.id.searchtext);
		search_button = (ImageButton)findViewById(R.id.searchbutton);
		search_button.setOnClickListener(this);
		cancel_button = (Button)findViewById(R.id.detail_cancel);
		cancel_button.setOnClickListener(this);
		default_button = (Button)findViewById(R.id.detail_defalt);
		default_button.setOnClickListener(this);

		kana_s_s = (CheckBox)findViewById(R.id.checkedkana_s_s);
		kana_s_k = (CheckBox)findViewById(R.id.checkedkana_s_k);
		kana_k_s = (CheckBox)findViewById(R.id.checkedkana_k_s);
		kana_k_k = (CheckBox)findViewById(R.id.checkedkana_k_k);
		kana_other = (CheckBox)findViewById(R.id.checkedkana_other);
		
		right_ari = (CheckBox)findViewById(R.id.checkedright_ari);
		right_nasi = (CheckBox)findViewById(R.id.checkedright_nasi);

		possible = (CheckBox)findViewById(R.id.checkpossible);
		dl_sumi = (CheckBox)findViewById(R.id.checkedright_dl_sumi);
		dl_mi = (CheckBox)findViewById(R.id.checkedright_dl_mi);

		readed = (CheckBox)findViewById(R.id.readed);
		reading = (CheckBox)findViewById(R.id.reading);
		notread = (CheckBox)findViewById(R.id.notread);

		readdelete = (CheckBox)findViewById(R.id.readdelete);

		datepub_start = (DatePicker)findViewById(R.id.datepub_start);
		datepub_end = (DatePicker)findViewById(R.id.datepub_end);
		dateopen_start = (DatePicker)findViewById(R.id.dateopen_start);
		dateopen_end = (DatePicker)findViewById(R.id.dateopen_end);

		datepub_unknown = (CheckBox)findViewById(R.id.checkeddateunknown);

		textcategory = (Spinner)findViewById(R.id.textcategory);
		searchtexttype = (Spinner)findViewById(R.id.searchtexttype);
		sort_1 = (Spinner)findViewById(R.id.spinner1);
		sort_2 = (Spinner)findViewById(R.id.spinner2);
		sort_check_1 = (CheckBox)findViewById(R.id.checkOrder1);
		sort_check_2 = (CheckBox)findViewById(R.id.checkOrder2);
		dateopen_start_check = (CheckBox)findViewById(R.id.dateopen_start_check);
		dateopen_end_check = (CheckBox)findViewById(R.id.dateopen_end_check);
		datepub_start_check = (CheckBox)findViewById(R.id.datepub_start_check);
		datepub_end_check = (CheckBox)findViewById(R.id.datepub_end_check);

		// The date checkboxes are routed to onClick so that each one enables or disables its own
		// picker.
		dateopen_start_check.setOnClickListener(this);
		dateopen_end_check.setOnClickListener(this);
		datepub_start_check.setOnClickListener(this);
		datepub_end_check.setOnClickListener(this);

		// Must run before setDateEnable, because the enabled state is copied from the checkboxes
		// set here.
		setParameter(parameter);
		
		//FILL_PARENT相当
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Sets the dialog width to the screen width in pixels.
		params.width = metrics.widthPixels;
		getWindow().setAttributes(params);

		setCanceledOnTouchOutside(true);

		//DatePickerのenableをチェック状態に合わせる
		setDateEnable();
	}
	
	/**
	 * DatePickerのenableを設定
	 */
	private void setDateEnable() {
		// Each picker's enabled state mirrors its checkbox. A disabled picker still holds a date,
		// and onClick copies it into the parameter anyway; the *_on flags record whether it
		// applies.
		dateopen_start.setEnabled(dateopen_start_check.isChecked());
		dateopen_end.setEnabled(dateopen_end_check.isChecked());
		datepub_start.setEnabled(datepub_start_check.isChecked());
		datepub_end.setEnabled(datepub_end_check.isChecked());
	}

	/**
	 * SelectParameterから画面に値をセットする
	 * @param parameter
	 */
	private void setParameter(SelectParameter parameter) {
		searchtext.setText(parameter.getSearch());

		textcategory.setSelection(parameter.getTextcategory());
		searchtexttype.setSelection(parameter.getSearchtexttype());

		// The kana array order is written, read, read-written, read-read, unknown; onClick builds
		// the array in the same order, so the two must change together.
		kana_s_s.setChecked(parameter.getKana()[0]);
		kana_s_k.setChecked(parameter.getKana()[1]);
		kana_k_s.setChecked(parameter.getKana()[2]);
		kana_k_k.setChecked(parameter.getKana()[3]);
		kana_other.setChecked(parameter.getKana()[4]);

		right_ari.setChecked(parameter.getRight()[0]);
		right_nasi.setChecked(parameter.getRight()[1]);

		possible.setChecked(parameter.isPossible());
		dl_sumi.setChecked(parameter.getDownload()[0]);
		dl_mi.setChecked(parameter.getDownload()[1]);

		// The read array order is unread, in progress, read, deleted. It is not the order of the
		// fields, and onClick must match it.
		notread.setChecked(parameter.getRead()[0]);
		reading.setChecked(parameter.getRead()[1]);
		readed.setChecked(parameter.getRead()[2]);

		readdelete.setChecked(parameter.getRead()[3]);

		// The stored month is 1-based and DatePicker expects 0-based, hence the minus one.
		// Example: stored month 4 is passed as 3. If init rejects the date with
		// IllegalArgumentException, the picker falls back to a fresh SelectParameter's date.
		try {
			datepub_start.init(parameter.getPublish()[0][0],
					parameter.getPublish()[0][1] - 1, parameter.getPublish()[0][2], null);
		} catch (IllegalArgumentException e) {
			//不正な日付の場合は既定値を使う
			SelectParameter param = new SelectParameter();
			datepub_start.init(
					param.getPublish()[0][0],
					param.getPublish()[0][1] - 1, param.getPublish()[0][2], null);
		}
		
		try {
			datepub_end.init(parameter.getPublish()[1][0],
					parameter.getPublish()[1][1] - 1, parameter.getPublish()[1][2], null);
		} catch (IllegalArgumentException e) {
			SelectParameter param = new SelectParameter();
			datepub_end.init(param.getPublish()[1][0],
					param.getPublish()[1][1] - 1, param.getPublish()[1][2], null);
		}

		datepub_unknown.setChecked(parameter.isPublishunknown());

		try {
			dateopen_start.init(parameter.getOpen()[0][0],
					parameter.getOpen()[0][1] - 1, parameter.getOpen()[0][2], null);
		} catch (IllegalArgumentException e) {
			SelectParameter param = new SelectParameter();
			dateopen_start.init(param.getOpen()[0][0],
					param.getOpen()[0][1] - 1, param.getOpen()[0][2], null);
		}
		try {
			dateopen_end.init(parameter.getOpen()[1][0],
					parameter.getOpen()[1][1] - 1, parameter.getOpen()[1][2], null);
		} catch (IllegalArgumentException e) {
			SelectParameter param = new SelectParameter();
			dateopen_end.init(param.getOpen()[1][0],
					param.getOpen()[1][1] - 1, param.getOpen()[1][2], null);
		}
		// The checkboxes are set after the pickers are filled; their enabled state is applied
		// separately by setDateEnable.
		dateopen_start_check.setChecked(parameter.getOpen_on()[0]);
		dateopen_end_check.setChecked(parameter.getOpen_on()[1]);
		datepub_start_check.setChecked(parameter.getPublish_on()[0]);
		datepub_end_check.setChecked(parameter.getPublish_on()[1]);
		sort_1.setSelection(parameter.getOrder()[0]);
		sort_2.setSelection(parameter.getOrder()[1]);
		sort_check_1.setChecked(parameter.getOrder_up()[0]);
		sort_check_2.setChecked(parameter.getOrder_up()[1]);
	}

	@Override
	public void onClick(View view) {
		// Views are compared against the stored widgets to tell which one was clicked.
		if(search_button.equals(view)) {
			SelectParameter parameter = new SelectParameter();

			parameter.setSearch(searchtext.getText().toString());

			parameter.setTextcategory(textcategory.getSelectedItemPosition());
			parameter.setSearchtexttype(searchtexttype.getSelectedItemPosition());

			// The array orders here must match the indices read in setParameter.
			parameter.setKana(new boolean[] {kana_s_s.isChecked(), kana_s_k.isChecked(), kana_k_s.isChecked(), kana_k_k.isChecked(), kana_other.isChecked()});
			parameter.setRight(new boolean[] {right_ari.isChecked(), right_nasi.isChecked()});
			parameter.setPossible(possible.isChecked());
			parameter.setDownload(new boolean[] {dl_sumi.isChecked(), dl_mi.isChecked()});
			parameter.setRead(new boolean[] {notread.isChecked(), reading.isChecked(), readed.isChecked(), readdelete.isChecked()});

			// Index 0 is the start and index 1 the end, each holding year, 1-based month and day;
			// the plus one undoes the 0-based DatePicker month.
			int[][] date = new int[2][3];
			date[0][0] = datepub_start.getYear();
			date[0][1] = datepub_start.getMonth() + 1;
			date[0][2] = datepub_start.getDayOfMonth();
			date[1][0] = datepub_end.getYear();
			date[1][1] = datepub_end.getMonth() + 1;
			date[1][2] = datepub_end.getDayOfMonth();
			parameter.setPublish(date);
			parameter.setPublish_on(new boolean[] {datepub_start_check.isChecked(), datepub_end_check.isChecked()});
			parameter.setPublishunknown(datepub_unknown.isChecked());

			date = new int[2][3];
			date[0][0] = dateopen_start.getYear();
			date[0][1] = dateopen_start.getMonth() + 1;
			date[0][2] = dateopen_start.getDayOfMonth();
			date[1][0] = dateopen_end.getYear();
			date[1][1] = dateopen_end.getMonth() + 1;
			date[1][2] = dateopen_end.getDayOfMonth();
			parameter.setOpen(date);
			parameter.setOpen_on(new boolean[] {dateopen_start_check.isChecked(), dateopen_end_check.isChecked()});
			parameter.setOrder(new int[] {sort_1.getSelectedItemPosition(), sort_2.getSelectedItemPosition()});
			parameter.setOrder_up(new boolean[] {sort_check_1.isChecked(), sort_check_2.isChecked()});

			//著者IDは指定しない
			parameter.setAuthor(-1);

			// The new conditions are stored on the activity before the search runs.
			activity.setSelectparameter(parameter);

			activity.select(parameter);
			this.dismiss();
		} else if(cancel_button.equals(view)) {
			this.dismiss();
		} else if(default_button.equals(view)) {
			// The picker enabled state is resynced because the defaults may have changed the
			// checkboxes.
			SelectParameter parameter = new SelectParameter();
			setParameter(parameter);
			setDateEnable();
		} else if(dateopen_start_check.equals(view)) {
			// Each date checkbox affects only its own picker; nothing is saved until the search
			// button is pressed.
			dateopen_start.setEnabled(dateopen_start_check.isChecked());
		} else if(dateopen_end_check.equals(view)) {
			dateopen_end.setEnabled(dateopen_end_check.isChecked());
		} else if(datepub_start_check.equals(view)) {
			datepub_start.setEnabled(datepub_start_check.isChecked());
		} else if(datepub_end_check.equals(view)) {
			datepub_end.setEnabled(datepub_end_check.isChecked());
		}
	}

}
