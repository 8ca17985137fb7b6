/*
 * A settings item whose summary shows the saved brightness and whose click opens BrightnessDialog
 * instead of the standard preference dialog.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * 輝度設定ダイアログを開く設定項目
 */
public class BrightnessPreference extends DialogPreference {

    private BrightnessDialog dialog = null;

    public BrightnessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onBindView(View view) {
        // Refreshes the summary from preferences each time the item view is bound.
        setSummary(BrightnessDialog.getStringValue(getContext()));
        super.onBindView(view);
    }

    protected void onClick() {
        // This preference is the dismiss listener, so closing the dialog reaches
        // DialogPreference's dismiss handling and then onDialogClosed, which refreshes the
        // summary.
        dialog = new BrightnessDialog(getContext());
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Closes a dialog that is still showing when the activity is destroyed, so it does not
        // outlive the activity.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void onDialogClosed(boolean flag) {
        setSummary(BrightnessDialog.getStringValue(getContext()));
    }
}
