/*
 * Caches a single Typeface loaded from a file path in static fields shared by all callers.
 * getTypeface reloads only when the requested name differs from the cached one, and checkFont
 * loads a candidate into the same cache.
 */
package jp.gr.java_conf.shogo.aozora;

import android.graphics.Paint;
import android.graphics.Typeface;

public class SingleFont {
	static private Typeface mFace = null;
	static private String fontname;

	private SingleFont() {
		mFace = null;
		fontname = null;
	}

	static public Typeface getTypeface(String name) {
		if (mFace == null ||
				(name == null && fontname != null) ||
				(name != null && !name.equals(fontname))) {

			fontname = name;
			try {
				mFace = Typeface.createFromFile(name);
			} catch (Exception e) {
				fontname = null;
				mFace = null;
			}
		}
		return mFace;
	}
	
	static public boolean checkFont(String name) {
		// A null or empty name is accepted without loading, leaving the cache as it was.
		if (name == null || "".equals(name)) {
			return true;
		} else {
			try {
				fontname = name;
				mFace = Typeface.createFromFile(name);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setTypeface(mFace);
				// A font that loads but yields non-positive spacing is rejected and the cache is
				// cleared.
				if (paint.getFontSpacing() <= 0) {
					fontname = null;
					mFace = null;
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				fontname = null;
				mFace = null;
				return false;
			}
		}
	}
}
