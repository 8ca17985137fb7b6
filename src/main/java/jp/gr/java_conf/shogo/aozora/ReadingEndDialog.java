/*
 * Lets the user pick how reading aloud should stop on its own: after a timer, at a clock time,
 * after a number of pages, or never. It also picks an end-type index from the readingendtype
 * string array, and all of these are saved to the default SharedPreferences when OK is pressed.
 * The constructor loads the saved values into the views, and every click goes through onClick.
 * update() then enables only the inputs that belong to the checked radio button. ReadingThread
 * reads the same preference keys when reading starts.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

public class ReadingEndDialog extends Dialog implements View.OnClickListener  {
	
	private EditText hour;
	private EditText minute;
	private EditText page;
	private Button time;
	private Button ok;
	private Button endtype;
	private RadioButton radioTimer;
	private RadioButton radioTime;
	private RadioButton radioPage;
	private RadioButton radioNo;
	private Book book;
	/**
	 * Index into R.array.readingendtype, saved as "readEndType" only on OK; it also picks the
	 * button label, so it must stay within the array's length.
	 */
	private int endtypeIndex;
	private SharedPreferences pref;

	public ReadingEndDialog(BookActivity activity, Book book) {
		super(activity);
		setContentView(R.layout.readingend);
		setTitle(R.string.readingend);
		setCanceledOnTouchOutside(true);
		
		// The activity is notified on every dismiss, whether from OK or from a touch outside the
		// dialog.
		setOnDismissListener(activity);
		
		pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		
		this.book = book;
		hour = (EditText) findViewById(R.id.editHour);
		minute = (EditText) findViewById(R.id.editMinute);
		time = (Button) findViewById(R.id.buttonTime);
		page = (EditText) findViewById(R.id.editPage);
		radioTimer = (RadioButton) findViewById(R.id.radioTimer);
		radioTime  = (RadioButton) findViewById(R.id.radioTime);
		radioPage  = (RadioButton) findViewById(R.id.radioPage);
		radioNo    = (RadioButton) findViewById(R.id.radioNo);
		endtype    = (Button) findViewById(R.id.endtype);
		ok = (Button) findViewById(R.id.okbutton);
		ok.setOnClickListener(this);
		radioTimer.setOnClickListener(this);
		radioTime.setOnClickListener(this);
		radioPage.setOnClickListener(this);
		radioNo.setOnClickListener(this);
		time.setOnClickListener(this);
		endtype.setOnClickListener(this);
        
        // A missing or unknown mode string falls back to the "No" radio button; the four strings
        // match those written in onClick.
        String endmode = pref.getString("readEnd", "No");
        if(endmode.equals("Timer"))
        	radioTimer.setChecked(true);
        else if(endmode.equals("Time"))
        	radioTime.setChecked(true);
        else if(endmode.equals("Page"))
        	radioPage.setChecked(true);
        else
        	radioNo.setChecked(true);
        hour.setText(Integer.toString(pref.getInt("readEndHour", 0)));
        minute.setText(Integer.toString(pref.getInt("readEndMinute", 0)));
        page.setText(Integer.toString(pref.getInt("readEndPage", 0)));
        time.setText(pref.getString("readEndTime", "00:00"));
        
    	// The stored index is used directly as an array index, so a value outside the array's
    	// length would throw here.
    	endtypeIndex = pref.getInt("readEndType", 0);
        Resources res = getContext().getResources();
        String[] items = res.getStringArray(R.array.readingendtype);
       	endtype.setText(items[endtypeIndex]);
        
        update();
	}
	
	@Override
	public void onClick(View v) {
		// If validation fails, a toast is shown and the method returns before commit, so nothing
		// is saved and the dialog stays open.
		if(ok.equals(v)) {
			int h = getInt(hour);
			int m = getInt(minute);
			int p = getInt(page);
			SharedPreferences.Editor edit = pref.edit();
			if(radioTimer.isChecked()) {
				edit.putString("readEnd", "Timer");
				// A timer needs a non-zero duration and minutes below 60: 0h 0m and 1h 75m are
				// rejected, while 0h 30m passes; hours have no upper bound here.
				if((h == 0 && m == 0) || m >= 60) {
					Toast.makeText(getContext(), R.string.timerError, Toast.LENGTH_LONG).show();
					return;
				}
			} else if(radioTime.isChecked()) {
				edit.putString("readEnd", "Time");
			} else if(radioPage.isChecked()) {
				// 0 is accepted, and a negative value typed with a minus sign is rejected.
				if(p < 0 || p > 99999) {
					Toast.makeText(getContext(), R.string.endPageError, Toast.LENGTH_LONG).show();
					return;
				}
				edit.putString("readEnd", "Page");
			} else
				edit.putString("readEnd", "No");
			// Every field is stored whatever the mode, so values for inactive modes are kept for
			// next time.
			edit.putInt("readEndHour", h);
			edit.putInt("readEndMinute", m);
			edit.putInt("readEndPage", p);
			edit.putString("readEndTime", time.getText().toString());
			edit.putInt("readEndType", endtypeIndex);
			// commit() writes synchronously, before dismiss() lets the activity react.
			edit.commit();
			dismiss();
		} else if(time.equals(v)) {
			// The label is expected to be "HH:MM"; its two parts seed a 24-hour picker.
			String s = time.getText().toString();
			String[] t = s.split(":");
			new TimePickerDialog(getContext(), new android.app.TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					view.clearFocus();
					// Zero-padded so that the text parses back later, e.g. 7 and 5 become "07:05".
					time.setText(String.format("%02d:%02d", view.getCurrentHour(), view.getCurrentMinute()));
				}
			}, Integer.parseInt(t[0]), Integer.parseInt(t[1]), true).show();
		} else if(endtype.equals(v)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.readendType);
			builder.setItems(R.array.readingendtype, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only held in memory until OK saves it.
					endtypeIndex = which;
			        Resources res = getContext().getResources();
			        String[] items = res.getStringArray(R.array.readingendtype);
					endtype.setText(items[endtypeIndex]);
				}
			});
			builder.show();
		}
		// Runs after every click, including the radio buttons, so the enabled inputs follow the
		// checked mode.
		update();
	}
	
	/**
	 * Empty or non-numeric text yields 0, so an empty hour with minute "30" counts as 0h 30m.
	 */
	private int getInt(EditText edit) {
		try {
			return Integer.parseInt(edit.getText().toString());
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * Everything is disabled first; the "No" mode leaves all inputs, including the end-type
	 * button, disabled.
	 */
	private void update() {
		hour.setEnabled(false);
		minute.setEnabled(false);
		page.setEnabled(false);
		time.setEnabled(false);
		endtype.setEnabled(false);
		if(radioTimer.isChecked()) {
			hour.setEnabled(true);
			minute.setEnabled(true);
			endtype.setEnabled(true);
		} else if(radioTime.isChecked()) {
			time.setEnabled(true);
			endtype.setEnabled(true);
		} else if(radioPage.isChecked()) {
			page.setEnabled(true);
			endtype.setEnabled(true);
		}
	}
}
