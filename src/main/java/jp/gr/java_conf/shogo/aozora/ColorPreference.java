/*
 * Preference that stores a background and a foreground colour as one string,
 * "#aarrggbb:#aarrggbb", under its key. The constructor reads the default pair from
 * android:defaultValue, plus the transparency, foreground and previewtype attributes. Binding and
 * every dialog close call buttonUpdate, which saves the default pair when nothing is stored and
 * recolours the ColorPreviewView widget. A click opens a ColorDialog for the same key, and the
 * static helpers format and parse the pair string.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ColorPreference extends DialogPreference{

	private static final String androidns=
			"http://schemas.android.com/apk/res/android";

	private ColorPreviewView previewview;
	private int bgdefault;
	private int fgdefault;

	private boolean transparency;
	private boolean foreground;
	private int previewtype;
	private Dialog dialog;

	public ColorPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		setWidgetLayoutResource(R.layout.colorbutton);
		
		String value = attrs.getAttributeValue(androidns, "defaultValue");
		if(value != null && value.length() != 0){
			int[] colors = getColorPair(value); 
			bgdefault = colors[0];
			fgdefault = colors[1];
		} else {
			bgdefault = Color.WHITE;
			fgdefault = Color.BLACK;
		}
		value = attrs.getAttributeValue(null, "transparency");
		// Any value other than the exact text "false", including an absent attribute, turns the
		// option on.
		transparency = !"false".equals(value); 
		value = attrs.getAttributeValue(null, "foreground");
		foreground = !"false".equals(value);
		value = attrs.getAttributeValue(null, "previewtype");
		previewtype = Integer.parseInt(value);
	}

	@Override
	protected void onBindView(View view){
		previewview = (ColorPreviewView)view.findViewById(R.id.colorpreview);
		previewview.setType(previewtype);

		buttonUpdate();
		
		super.onBindView(view);
	}

	public void buttonUpdate(){
		int fgcolor = fgdefault;
		int bgcolor = bgdefault;
		String colorpair = getPersistedString("");
		if(colorpair.length() != 0){
			int[] colors = getColorPair(colorpair);
			bgcolor = colors[0];
			fgcolor = colors[1];
		} else {
			//未保存なら既定値を保存
			final SharedPreferences.Editor editor = getSharedPreferences().edit(); 
			editor.putString(getKey(), getColorString(bgdefault, fgdefault));
			editor.commit();
		}
		if(previewview != null){
			// update first reloads colours from the "maincolor" preference. The MARK and SELECTION
			// branches then override the mark and line colours with this preference's pair, while
			// TEXT keeps the maincolor ones.
			previewview.update();
			if(previewtype == ColorPreviewView.MARK){
				previewview.setMarkColor(bgcolor);
				previewview.setLineColor(fgcolor);
			} else if(previewtype == ColorPreviewView.SELECTION){
				previewview.setMarkColor(bgcolor);
			}
		}
	}

	@Override
	protected void onClick(){
		dialog = new ColorDialog(getContext(), getKey(),
				getDialogTitle().toString(), transparency, foreground, previewtype);
		// DialogPreference handles the dismiss callback and ends in onDialogClosed, which
		// refreshes the preview with the newly stored pair.
		dialog.setOnDismissListener(this);
		((TextView)dialog.findViewById(R.id.okcolorbutton)).setText(getPositiveButtonText());
		((TextView)dialog.findViewById(R.id.cancelcolorbutton)).setText(getNegativeButtonText());
		dialog.show();
	}

	@Override
	public void onActivityDestroy(){
		super.onActivityDestroy();
		// Dismissing here keeps the dialog window from outliving its activity.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		buttonUpdate();
	}

	public static String getColorString(int color) {
		return getColorString(color, true);
	}

	public static String getColorString(int color, boolean alphab) {
		if(alphab){	
			return "#" + String.format("%08x", color);
		} else {
			// Zeroing alpha leaves only the RGB bits, so six digits suffice: Color.RED becomes
			// "#ff0000", where the alpha form gives "#ffff0000".
			return "#" + String.format("%06x", Color.argb(0, Color.red(color),
													Color.green(color), Color.blue(color)));
		}
	}

	public static String getColorString(int bgcolor, int fgcolor) {
			return getColorString(bgcolor) + ":" + getColorString(fgcolor);
	}

	public static int[] getColorPair(String colorstring) {
		int[] colors = new int[2];
		if(colorstring != null && colorstring.length() != 0){
			final int pos = colorstring.indexOf(":");
			try{
				// pos > 0 sends a string starting with ":" to the single-colour branch, where
				// parsing the whole text fails and white on black is used. Example: "#ff0000"
				// alone gives red on black, and any unparsable part gives white on black.
				if(pos > 0){
					colors[0] = Color.parseColor(colorstring.substring(0, pos));
					colors[1] = Color.parseColor(colorstring.substring(pos+1));
				} else {
					colors[0] = Color.parseColor(colorstring);
					colors[1] = Color.BLACK;
				}
			}catch(IllegalArgumentException e){
				colors[0] = Color.WHITE;
				colors[1] = Color.BLACK;
			}
		} else {
			colors[0] = Color.WHITE;
			colors[1] = Color.BLACK;
		}
		return colors;
	}
}
