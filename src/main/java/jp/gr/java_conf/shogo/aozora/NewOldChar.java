/*
 * Replaces single characters using a two-column hex table read lazily from the newold.csv asset,
 * and applies the mapping to strings code point by code point. The table is loaded on the first
 * call for a code point inside the checked ranges, then kept in a SparseIntArray for later calls.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** 新字体旧字体対応コンバータ */
public class NewOldChar {
	/** コンテキスト */
    private Context context;
	/** 文字マップ */
	private SparseIntArray map;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public NewOldChar(Context context) {
		this.context = context;
		map = new SparseIntArray();
	}

	/**
	 * 文字コードを対応表に従って変換する
	 * @param code 文字コード
	 * @return 変換文字コード
	 */
	public int exchangeChar(int code) {
		BufferedReader reader = null;
		// 変換対象範囲外の文字はそのまま返す
		if (code < 0x4E58 || (code > 0x9F9C && code < 0xF91D) || (code > 0xFA6A && code != 0x2231E)) {
			return code;
		}
		try {
			// A non-empty map means an earlier load has run. If the asset was missing, the map
			// stays empty and each later call tries to open it again.
			if (map.size() != 0) {
				return getFromMap(code);
			}
			InputStream stream = context.getResources().getAssets().open("newold.csv");
			reader = new BufferedReader(new InputStreamReader(stream, "Shift_Jis"));
			while (true) {
				String line = reader.readLine();
				if (line != null) {
					int position = line.indexOf(",");
					int frontcode = Integer.parseInt(line.substring(0, position), 16);
				    int backcode = Integer.parseInt(line.substring(position + 1), 16);
				    // Each line "a,b" maps the second hex value to the first. A line without a
				    // comma or with bad hex ends the load, keeping the entries read so far, and
				    // later calls use that partial map.
				    map.put(backcode, frontcode);
				} else {
					return getFromMap(code);
				}
			}
		} catch (FileNotFoundException exception) {
			Log.d("NewOldChar", code + " not found.");
		} catch (Exception exception) {
			Log.d("NewOldChar", Utility.toStack(exception));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exception) {
				}
			}
		}				
		return code;
	}

	/**
	 * MapにコードがあればMapのコードを返す
	 * @param code 文字コード
	 * @return 変換後文字コード
	 */
	public int getFromMap(int code) {
		int newcode = map.get(code);
		// SparseIntArray returns 0 for a missing key, so 0 means no entry and the code is returned
		// unchanged.
		if (newcode == 0) {
		    return code;
		}
		return newcode;
	}

	/**
	 * 文字列を対応表に従って変換する
	 * @param text 変換前文字列
	 * @return 変換後文字列
	 */
	public String exchange(String text) {
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			int code = text.codePointAt(i);
			// サロゲートペアの下位側は読み飛ばす
			if (Character.isLowSurrogate((char)code) && code < 0x10000) {
				continue;
			}
			builder.appendCodePoint(exchangeChar(code));
		}
		return builder.toString();
	}

}
