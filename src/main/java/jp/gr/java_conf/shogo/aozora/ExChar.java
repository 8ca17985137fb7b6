/*
 * Maps an external-character code to a code point using CSV assets, loading each table once and
 * caching it per prefix.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ExChar {
	private Context context_in;
	private HashMap<String, SparseIntArray> map;

	public ExChar(Context context_in) {
		super();
		this.context_in = context_in;
		map = new HashMap<String, SparseIntArray>();
	}

	@SuppressWarnings("resource")
	public int getChar(String a) {
		a = a.trim();
		BufferedReader br = null;
		String c = null, d, line;
		int hex;
		// The part before the last hyphen names the table and the part after it is looked up:
		// "1-16-5" gives table "1_16", read from jis34_1_16.csv, and key 5. A code with a single
		// hyphen has no underscore in its prefix and gives -1.
		int off = a.lastIndexOf("-");
		if(off < 0){
			return -1;
		}
		try {
			c = a.substring(0, off).replace('-', '_');
			d = a.substring(off + 1);
			if(c.indexOf('_') < 0){
				//面区点が存在する場合、面区点を利用する
				//しかし、tt_xxのように2-1-1面のみの外字ファイルであれば、
				//3-1-1面などの面がないものとして見なす
				return -1;
			}
			SparseIntArray sa = map.get(c);
			if(sa != null){
				hex = sa.get(Integer.parseInt(d));
				// An unknown key yields 0 from SparseIntArray, which is reported as -1.
				return hex == 0 ? -1 : hex;
			}
			sa = new SparseIntArray();

			InputStream is = context_in.getResources().getAssets()
					.open("jis34_" + c + ".csv");
			br = new BufferedReader(new InputStreamReader(is, "Shift_Jis"));

			// Each line is "number,hex". The table is cached only after the whole file loads, so a
			// failed load is retried on the next call.
			while((line = br.readLine()) != null){
				off = line.indexOf(",");
				hex = Integer.parseInt(line.substring(off + 1), 16);
				sa.put(Integer.parseInt(line.substring(0, off)), hex);
			}
			map.put(c, sa);

			hex = sa.get(Integer.parseInt(d));
			return hex == 0 ? -1 : hex;
		} catch (FileNotFoundException fne) {
			Log.d("ExChar", c + " not found.");
		} catch (Exception e) {
			Log.d("ExChar", Utility.toStack(e));
		} finally {
			try {
				if(br != null){
					br.close();
				}
			} catch (Exception e) {}
		}
		return -1;
	}
}
