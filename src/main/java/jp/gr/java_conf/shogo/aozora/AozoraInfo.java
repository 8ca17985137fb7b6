/*
 * Reads metadata from a text file. By default the title is the file name without its .txt
 * extension, the author is empty and the charset is always Shift_Jis. The constructor scans at
 * most the first 10 lines for a marker line. If the marker is found, it opens the file again and
 * uses the first two trimmed lines as title and author. IO errors are swallowed and leave the
 * fields as they were at that point.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class AozoraInfo {

	/**
	 * 
	 * コンストラクター
	 * 
	 * @param file
	 *            対象ファイル
	 * 
	 */
	public AozoraInfo(File file) {
		this.file = file;
		author = "";
		// Never reassigned, so both reads and getCharcode always use Shift_Jis.
		charcode = "Shift_Jis";
		isAozora = false;
		title = file.getName();
		if (!file.exists()) {
			// A missing file keeps the full name as its title, extension included.
			return;
		}
		// Case-insensitive, first occurrence, and only at index above 0: "Book.TXT" becomes "Book"
		// and "a.txt.bak" becomes "a", while ".txt" stays whole.
		int ck = title.toLowerCase(Locale.JAPANESE).indexOf(".txt");
		if (ck > 0)
			title = title.substring(0, ck);
		BufferedReader reader = null;
		try {
			// 青空文庫かチェック
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), charcode));
			String in;
			int count = 0;
			// Only the first 10 lines are checked, so a marker further down leaves isAozora false.
			while ((count < 10) && ((in = reader.readLine()) != null)) {
				count++;
				if (in.indexOf("【テキスト中に現れる記号について】") >= 0) {
					isAozora = true;
					break;
				}
			}
			// The first reader is closed here because the variable is reassigned to a second
			// stream below.
			reader.close();
			if (isAozora == false)
				return;
			int line = 0;
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file),
							charcode));
			// A file with a single line sets the title and leaves the author empty.
			while (line < 2) {
				in = reader.readLine();
				if (in == null)
					break;
				in = in.trim();
				if (line == 0)
					title = in;
				else
					author = in;
				line++;
			}
		} catch (IOException e) {
		} finally {
			try {
				// Catching Exception also covers reader still being null when the first open
				// failed.
				reader.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * 
	 * charcodeの取得
	 * 
	 * @return charcode
	 * 
	 */
	public String getCharcode() {
		return charcode;
	}

	/**
	 * 
	 * titleの取得
	 * 
	 * @return title
	 * 
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 
	 * authorの取得
	 * 
	 * @return author
	 * 
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * 
	 * isAozoraの取得
	 * 
	 * @return isAozora
	 * 
	 */
	public boolean isAozora() {
		return isAozora;
	}

	/**
	 * 
	 * ファイルの取得
	 * 
	 * @return file
	 * 
	 */
	public File getFile() {
		return file;
	}

	private File file;
	private String author;
	private String title;
	private String charcode;
	private boolean isAozora;

}
