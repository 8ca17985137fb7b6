/*
 * Callback that receives a view and the colour value chosen for it.
 */
package jp.gr.java_conf.shogo.aozora;

import android.view.View;

public interface OnColorChangeListener {
	public void OnColorChanged(View view, int color);
}
