/*
 * A dialog for setting screen brightness as a slider percentage or leaving it to the system
 * setting, stored in the default shared preferences. The constructor builds the views and loads
 * the saved state with getvalue. Ticking the check box disables the slider, OK saves with setvalue
 * and closes, and any other registered click closes without saving. getStringValue turns the saved
 * value into display text for callers such as the preference summary.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 輝度設定ダイアログ
 */
public class BrightnessDialog extends Dialog implements android.view.View.OnClickListener, android.widget.SeekBar.OnSeekBarChangeListener {

    /**
     * -1 under this key means the system setting; any other value is the slider percentage.
     */
    public static String KEY = "brightness";
    /**
     * The last slider position, saved even when the system setting is chosen, so the slider
     * returns there when the box is unticked.
     */
    public static String KEYSET = "brightnessSet";

    private Button okbutton, cancelbutton;
    private SeekBar brightness;
    private TextView currentvalue;
    private CheckBox systemsetting;
    private SharedPreferences pref;

    public BrightnessDialog(Context context) {
        super(context);
        setTitle(R.string.brightness);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.brightness);
        brightness = (SeekBar)findViewById(R.id.brightnessSeekBar);
        brightness.setOnSeekBarChangeListener(this);
        systemsetting = (CheckBox)findViewById(R.id.defaultCheckBox);
        systemsetting.setOnClickListener(this);
        currentvalue = (TextView)findViewById(R.id.brightnessValue);
        okbutton = (Button)findViewById(R.id.okbutton);
        okbutton.setOnClickListener(this);
        cancelbutton = (Button)findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(this);
        getvalue();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Widens the dialog to the full screen width.
        lp.width = displayMetrics.widthPixels;
        this.getWindow().setAttributes(lp);
    }

    public static String getStringValue(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing value defaults to -1 and shows as the system-setting text; a stored 70 shows
        // as 70%.
        int v = p.getInt(KEY, -1);
        if(v < 0) {
            return context.getString(R.string.systemsetting);
        } else {
            return String.valueOf(v) + "%";
        }
    }

    private void setvalue() {
        SharedPreferences.Editor prefEditor = pref.edit();
        if(systemsetting.isChecked()) {
            prefEditor.putInt(KEY, -1);
        } else {
            prefEditor.putInt(KEY, brightness.getProgress());
        }
        // The position is stored in both cases so getvalue can restore the slider.
        prefEditor.putInt(KEYSET, brightness.getProgress());
        prefEditor.commit();
    }

    private void getvalue() {
        int value, position;
        value = pref.getInt(KEY, -1);
        // The slider starts at 50 when no position was saved.
        position = pref.getInt(KEYSET, 50);
        if(value < 0) {
            systemsetting.setChecked(true);
            brightness.setProgress(position);
            brightness.setEnabled(false);
            currentvalue.setText("");
        } else {
            systemsetting.setChecked(false);
            brightness.setProgress(value);
            brightness.setEnabled(true);
            currentvalue.setText(String.valueOf(value) + "%");
        }
    }

    @Override
    public void onClick(View view) {
        if(systemsetting.equals(view)) {
            if(systemsetting.isChecked()) {
                brightness.setEnabled(false);
                currentvalue.setText("");
            } else {
                brightness.setEnabled(true);
                currentvalue.setText(String.valueOf(brightness.getProgress()) + "%");
            }
        } else if(okbutton.equals(view)) {
            setvalue();
            dismiss();
        } else {
            // Cancel closes without calling setvalue, so the saved values stay unchanged.
            dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Keeps the percentage label in step with the slider as it moves.
        currentvalue.setText(String.valueOf(brightness.getProgress()) + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }
}
