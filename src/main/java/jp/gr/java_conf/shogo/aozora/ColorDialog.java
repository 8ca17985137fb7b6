/*
 * Dialog that edits one color, or a background and foreground pair, stored as a string under a
 * SharedPreferences key. The constructor loads the stored colors into bgcolor and fgcolor, removes
 * the transparency bar or the pair selector when they are not wanted, and calls preview to sync
 * every control. The hue bar, saturation/value square, alpha bar and hex field each change the
 * currently selected color and then call preview. preview's flags pick which pickers to refresh,
 * so the control that raised the change is not reset. Nothing is saved until OK; cancel or an
 * outside touch dismisses without writing.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorDialog extends Dialog implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener,
    RadioGroup.OnCheckedChangeListener, OnColorChangeListener {

    private SharedPreferences pref;
    private String key;
    private boolean foreground;
    private boolean transparency;
    private Button okbutton;
    private Button cancelbutton;
    private ColorHueViewEx colorHueviewex;
    private ColorSVView colorSVview;
    private ColorPreviewView preview;
    private SeekBar transp;
    private EditText edit;
    private RadioGroup radio;
    private int bgcolor;
    private int fgcolor;
    /**
     * 0 shows a text preview with background and text colors, 1 a mark with inner and line colors,
     * and any other value a mark color only.
     */
    private int previewtype;

    public ColorDialog(Context context, String key, String title, boolean trans, boolean fore, int type)
    {
        super(context);
        previewtype = type;

        final Window window = getWindow();
        // The keyboard stays hidden when the dialog opens and appears only when the user taps the
        // hex field.
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );

        setTitle(title);
        this.key = key;
        foreground = fore;
        transparency = trans;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        setContentView(R.layout.colorview);
        setCanceledOnTouchOutside(true);

        edit = (EditText) findViewById(R.id.numerictext);
        edit.setOnEditorActionListener(this);
        LinearLayout main = (LinearLayout) findViewById(R.id.colormain);
        transp = (SeekBar) findViewById(R.id.transseek);
        // When transparency is off, the alpha controls are removed and exchangeColor forces full
        // opacity instead.
        if (trans) {
            transp.setOnSeekBarChangeListener(this);
        } else {
            main.removeView(findViewById(R.id.transframe));
        }
        radio = (RadioGroup) findViewById(R.id.colorradio);
        // Once the radio group is removed it is no longer shown, so every handler below edits only
        // bgcolor.
        if (fore) {
            radio.setOnCheckedChangeListener(this);
        } else {
            main.removeView(radio);
        }
        preview = (ColorPreviewView) findViewById(R.id.sampletext);
        preview.setType(type);
        // type 1: mark preview with inner and line colors
        if (type == 1) {
            RadioButton button = (RadioButton)findViewById(R.id.bgcolorradio);
            button.setText(R.string.innercolor);
            button = (RadioButton)findViewById(R.id.fgcolorradio);
            button.setText(R.string.linecolor);
        }
        okbutton = (Button) findViewById(R.id.okcolorbutton);
        okbutton.setOnClickListener(this);
        cancelbutton = (Button) findViewById(R.id.cancelcolorbutton);
        cancelbutton.setOnClickListener(this);
        colorSVview = (ColorSVView) findViewById(R.id.colorSVView);
        colorSVview.setOnColorChangeListener(this);
        colorHueviewex = (ColorHueViewEx) findViewById(R.id.colorHueViewEx);
        colorHueviewex.setOnColorChangeListener(this);

        // Must run before preview, so that bgcolor and fgcolor hold the stored colors rather than
        // 0.
        getvalue();

        preview(true, true);
    }
    /**
     * Single-color mode stores only bgcolor, so fgcolor is not saved.
     */
    private void setvalue()
    {
        SharedPreferences.Editor editor = pref.edit();
        if (foreground) {
            editor.putString(key, ColorPreference.getColorString(bgcolor, fgcolor));
        } else {
            editor.putString(key, ColorPreference.getColorString(bgcolor));
        }
        editor.commit();
    }
    private void getvalue()
    {
        // A missing key is read as an empty string and left to ColorPreference.getColorPair to
        // interpret. Both entries then pass through exchangeColor.
        int[] colors = ColorPreference.getColorPair(pref.getString(key, ""));
        bgcolor = exchangeColor(colors[0]);
        fgcolor = exchangeColor(colors[1]);
    }
    /**
     * hue and sv choose whether the hue bar and the saturation/value square move to the current
     * color. Callers pass false for the picker that raised the change, so the user's drag is not
     * overwritten. The text field and alpha bar are always refreshed.
     */
    private void preview(boolean hue, boolean sv)
    {
        if (previewtype == 0) {
            preview.setBackgroundColor(bgcolor);
            preview.setTextColor(fgcolor);
        } else if (previewtype == 1) {
            preview.setMarkColor(bgcolor);
            preview.setLineColor(fgcolor);
        } else {
            preview.setMarkColor(bgcolor);
        }
        if (radio.isShown() && radio.getCheckedRadioButtonId() != R.id.bgcolorradio) {
            edit.setText(ColorPreference.getColorString(fgcolor, transparency));
            if (hue) {
                colorHueviewex.setColor(fgcolor);
            }
            if (sv) {
                colorSVview.setColor(colorHueviewex.getHue(), fgcolor);
            }
            if (transparency) {
                transp.setProgress(android.graphics.Color.alpha(fgcolor));
            }
        } else {
            edit.setText(ColorPreference.getColorString(bgcolor, transparency));
            if (hue) {
                colorHueviewex.setColor(bgcolor);
            }
            if (sv) {
                colorSVview.setColor(colorHueviewex.getHue(), bgcolor);
            }
            if (transparency) {
                transp.setProgress(android.graphics.Color.alpha(bgcolor));
            }
        }
    }
    /**
     * Cancel also arrives here; only the OK button saves.
     */
    public void onClick(View v)
    {
        if (okbutton.equals(v)) {
            setvalue();
        }
        dismiss();
    }
    /**
     * progress becomes the alpha channel of the selected color directly, and its red, green and
     * blue are kept.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (radio.isShown() && radio.getCheckedRadioButtonId() != R.id.bgcolorradio) {
            fgcolor = android.graphics.Color.argb(
                    progress,
                    android.graphics.Color.red(fgcolor),
                    android.graphics.Color.green(fgcolor),
                    android.graphics.Color.blue(fgcolor)
                    );
        } else {
            bgcolor = android.graphics.Color.argb(
                    progress,
                    android.graphics.Color.red(bgcolor),
                    android.graphics.Color.green(bgcolor),
                    android.graphics.Color.blue(bgcolor)
                    );
        }
        preview(false, false);
    }
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
    public boolean onEditorAction(TextView v, int action, KeyEvent event)
    {
        String edittext = v.getText().toString();

        try{
            // parseColor throws IllegalArgumentException on unreadable text, and
            // StringIndexOutOfBoundsException on empty text. The catch then calls preview() to
            // reset the field to the current color. Returning true consumes the action either way.
            int color = android.graphics.Color.parseColor(edittext);
            if (radio.isShown() && radio.getCheckedRadioButtonId() != R.id.bgcolorradio) {
                // exchangeColor drops typed alpha when transparency is off, so #80112233 becomes
                // 0xFF112233.
                fgcolor = exchangeColor(color);
            } else {
                bgcolor = exchangeColor(color);
            }
            InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            preview(true, true);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            preview(false, false);
        }

        return true;
    }
    public void onCheckedChanged(RadioGroup group, int id)
    {
        preview(true, true);
    }
    /**
     * A change from the square replaces hue, saturation and value. A change from the hue bar takes
     * only the hue and keeps the old saturation and value. Alpha is always kept. After a hue
     * change, preview(false, true) redraws the square for the bar's hue without moving the bar.
     */
    public void OnColorChanged(View view, int color)
    {
        float[] newhsv = new float[3];
        Color.colorToHSV(color, newhsv);
        if (radio.isShown() && radio.getCheckedRadioButtonId() != R.id.bgcolorradio) {
            float[] oldhsv = new float[3];
            Color.colorToHSV(fgcolor, oldhsv);
            if (colorSVview.equals(view)) {
                fgcolor = Color.HSVToColor(Color.alpha(fgcolor), newhsv);
                preview(false, false);
            } else {
                // Example: an old color at saturation 0.5 and value 0.8, with the bar reporting
                // pure green, becomes hue 120 at 0.5 and 0.8.
                newhsv[1] = oldhsv[1];
                newhsv[2] = oldhsv[2];
                fgcolor = Color.HSVToColor(Color.alpha(fgcolor), newhsv);
                preview(false, true);
            }
        } else {
            float[] oldhsv = new float[3];
            Color.colorToHSV(bgcolor, oldhsv);
            if (colorSVview.equals(view)) {
                bgcolor = Color.HSVToColor(Color.alpha(bgcolor), newhsv);
                preview(false, false);
            } else {
                newhsv[1] = oldhsv[1];
                newhsv[2] = oldhsv[2];
                bgcolor = Color.HSVToColor(Color.alpha(bgcolor), newhsv);
                preview(false, true);
            }
        }
    }
    /**
     * When transparency is on, the color passes through unchanged; otherwise its alpha is replaced
     * with 0xFF.
     */
    private int exchangeColor(int color)
    {
        return (transparency ? color : Color.argb(
                    0xFF, Color.red(color), Color.green(color), Color.blue(color)));
    }
}
