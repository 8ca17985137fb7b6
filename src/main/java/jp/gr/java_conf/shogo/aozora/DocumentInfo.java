/*
 * Holds the catalogue record of one work and carries it between the SQLite table, list rows and
 * the info dialog. Rows are written by binding fields into a prepared statement or by building a
 * ContentValues map, and are read back through setFromCursor, all in the column order of KEYS.
 * Dates are stored as integers through DatabaseHelper and turned back into strings on read. The
 * attached extension record ex and the textfile flag decide download state, read state and how the
 * badge TextViews are coloured. Text getters turn null into an empty string so callers can
 * concatenate and test length freely.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 1冊の書籍の情報を保存するためのクラス。
 */
public class DocumentInfo implements Serializable {
	/**
	 * Serialization compares this ID, so it must stay fixed for previously serialized instances to
	 * deserialize.
	 */
	private static final long serialVersionUID = -825913553033708965L;

	public static final String TABLE_NAME = "docs";
	/**
	 * KEYS[i] and TYPES[i] describe the same column, and index i is bind position i+1 in
	 * inputValues and indexarray[i] in setFromCursor, so all three must change together.
	 */
	public static final String[] KEYS = {"no", "title", "titleR", "titleS", "subtitle", "subtitleR", "kanatype", "right", "openday", "originalday", "url", };
	/**
	 * The boolean right and both dates are stored as INTEGER.
	 */
	public static final String[] TYPES = {"INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER", "INTEGER", "INTEGER", "TEXT", };

	private int no; //台帳番号
	private String title; //作品名
	private String titleR; //作品名読み
	private String titleS; //ソート用読み
	private String subtitle; //副題
	private String subtitleR; //副題読み
	private String kanatype; //文字遣い種別
	private boolean right; //作品著作権フラグ
	private String openday; //公開日
	private String originalday; //底本出版年
	private String url; //XHTML/HTMLファイルURL

	private ArrayList<AuthorInfo> authors; //著者
	private DocumentExInfo ex; //拡張書誌情報/ダウンロード情報
	/**
	 * True for entries made from a text file rather than the catalogue; such entries show no dates
	 * and their own download badge, and equals keeps them apart from a catalogue entry with the
	 * same no.
	 */
	private boolean textfile;

	public DocumentInfo() {
		clear();
	}

	public void clear() {
		// -1 marks an unset number, and getContentValues never writes no while it is negative.
		no = -1;
		title = "";
		titleR = "";
		titleS = "";
		subtitle = "";
		subtitleR = "";
		kanatype = "";
		right = false;
		openday = "";
		originalday = "";
		url = "";
		authors = new ArrayList<AuthorInfo>();
		// ex stays null until setEx, and a null ex counts as not downloaded and unread.
		ex = null;
		textfile = false;
	}

	public boolean isTextfile() {
		return textfile;
	}

	public void setTextfile(boolean textfile) {
		this.textfile = textfile;
	}

	public ArrayList<AuthorInfo> getAuthors() {
		return authors;
	}

	public void setAuthors(ArrayList<AuthorInfo> authors) {
		this.authors = authors;
	}

	/**
	 * Keeps the list in AuthorInfo's natural order after every insert; setAuthors takes a list as
	 * given without sorting.
	 */
	public void addAuthor(AuthorInfo author) {
		authors.add(author);
		Collections.sort(authors);
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getTitle() {
		// Setters accept null, for example from a NULL cursor column, so every text getter maps
		// null to an empty string.
		return (title == null) ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleR() {
		return (titleR == null) ? "" : titleR;
	}

	public void setTitleR(String titleR) {
		this.titleR = titleR;
	}

	public String getTitleS() {
		return (titleS == null) ? "" : titleS;
	}

	public void setTitleS(String titleS) {
		this.titleS = titleS;
	}

	public String getSubtitle() {
		return (subtitle == null) ? "" : subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitleR() {
		return (subtitleR == null) ? "" : subtitleR;
	}

	public void setSubtitleR(String subtitleR) {
		this.subtitleR = subtitleR;
	}

	public String getKanatype() {
		return (kanatype == null) ? "" : kanatype;
	}

	public void setKanatype(String kanatype) {
		this.kanatype = kanatype;
	}

	public boolean isRight() {
		return right;
	}

	public void setRight(boolean right) {
		this.right = right;
	}

	public String getOpenday() {
		return (openday == null) ? "" : openday;
	}

	public void setOpenday(String openday) {
		this.openday = openday;
	}

	public String getOriginalday() {
		return (originalday == null) ? "" : originalday;
	}

	public void setOriginalday(String originalday) {
		this.originalday = originalday;
	}

	public String getUrl() {
		return (url == null) ? "" : url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public DocumentExInfo getEx() {
		return ex;
	}

	/**
	 * Downloaded means an extension record exists and its filename is non-empty;
	 * setDownloadTextView applies the same test.
	 */
	public boolean isDownloaded() {
		if (ex == null) return false; //拡張データなし
		if (ex.getFilename().length() == 0) return false; //ファイル名が空
		return true;
	}

	/**
	 * Unread when there is no extension record or its last view date is empty.
	 */
	public boolean isNotRead() {
		if (ex == null) return true; //拡張データなし(未読)
		if ("".equals(ex.getLastviewdate())) return true; //最終閲覧日が空
		return false;
	}

	public void setEx(DocumentExInfo ex) {
		this.ex = ex;
	}

	/**
	 * The subtitle is joined with one space only when present: title A and subtitle B give "A B",
	 * while an empty subtitle gives just "A".
	 */
	public String getFullTitle() {
		if (getSubtitle().length() == 0) return getTitle();
		return getTitle() + " " + getSubtitle();
	}

	public String getFullTitleR() {
		if (getSubtitleR().length() == 0) return getTitleR();
		return getTitleR() + " " + getSubtitleR();
	}

	/**
	 * Authors are separated by single spaces, each followed by its rollflag in parentheses when
	 * that is non-empty; authors X and Y, where Y has rollflag R, give "X Y (R)".
	 */
	public String getAuthorText() {
		StringBuilder text = new StringBuilder();
		for(AuthorInfo author : authors) {
			if (text.length()!= 0) text.append(" ");
			text.append(author.getAuthor());
			if (!"".equals(author.getRollflag())) text.append(" (" + author.getRollflag() + ")");
		}
		return text.toString();
	}

	public String getAuthorRText() {
		StringBuilder text = new StringBuilder();
		for(AuthorInfo author : authors) {
			if (text.length()!= 0) text.append(" ");
			text.append(author.getAuthorR());
		}
		return text.toString();
	}

	/**
	 * Shows the kana type and picks colours by which of four known values it equals; any other
	 * value, including null or empty, takes the last colour pair. Returns the same view so calls
	 * can be chained.
	 */
	public TextView setKanaTextView(TextView text) {
		text.setText(getKanatype());
		if ("新字新仮名".equals(kanatype)) {
			text.setBackgroundColor(0xFF000000);
			text.setTextColor(0xFFC0C0C0);
		} else if ("新字旧仮名".equals(kanatype)) {
			text.setBackgroundColor(0xFF808080);
			text.setTextColor(0xFFC0C0C0);
		} else if ("旧字新仮名".equals(kanatype)) {
			text.setBackgroundColor(0xFF808080);
			text.setTextColor(0xFF000000);
		} else if ("旧字旧仮名".equals(kanatype)) {
			text.setBackgroundColor(0xFFFFFFFF);
			text.setTextColor(0xFF000000);
		} else {
			text.setBackgroundColor(0xFFFFFFFF);
			text.setTextColor(0xFF808080);
		}
		return text;
	}

	/**
	 * Two colour pairs chosen only by the right flag.
	 */
	public TextView setRightTextView(TextView text) {
		if (right) {
			text.setBackgroundColor(0xFFFF0000);
			text.setTextColor(0xFFFFFFFF);
		} else {
			text.setBackgroundColor(0xFF404040);
			text.setTextColor(0xFF808080);
		}
		return text;
	}

	public String getOriginaldayText() {
		// Text-file entries have no dates, so both date labels are empty for them; otherwise a
		// missing original date shows a fixed unknown marker after the prefix.
		if (textfile) return "";
		return ((getOriginalday().length() > 0) ? "発:" + originalday : "発:不明");
	}

	public String getOpendayText() {
		if (textfile) return "";
		return "公:" + getOpenday();
	}

	public TextView setDownloadTextView(TextView text) {
		// Badge priority is a text-file entry first, then a downloaded entry, then a catalogue
		// entry split by whether it has a URL; "×" marks one with no URL to download from.
		if (textfile) {
			text.setBackgroundColor(0xFF0000E0);
			text.setTextColor(0xFFFFFFFF);
			text.setText("T");
		} else if (ex != null && !"".equals(ex.getFilename())) {
			text.setBackgroundColor(0xFF00E000);
			text.setTextColor(0xFFFFFFFF);
			text.setText("Ｄ");
		} else {
			if ("".equals(getUrl())) {
				text.setBackgroundColor(0xFF000000);
				text.setTextColor(0xFFFF0000);
				text.setText("×");
			} else {
				text.setBackgroundColor(0xFF404040);
				text.setTextColor(0xFF808080);
				text.setText("Ｄ");
			}
		}
		return text;
	}

	/**
	 * Builds a citation from the authors joined by "・", each followed by a short marker when it is
	 * a translator, editor or proofreader, and then the full title in 『』 and a fixed label. For
	 * example, authors A (翻訳者) and B with title T give "(A[訳]・B『T』" followed by the label and ")".
	 */
	public String getFullInfo() {
		int i;
		StringBuilder text = new StringBuilder();
		text.append("(");
		for(i=0; i < getAuthors().size(); i++) {
			if (i != 0) text.append("・");
			text.append(getAuthors().get(i).getAuthor());
			if ("翻訳者".equals(getAuthors().get(i).getRollflag())) text.append("[訳]");
			else if ("編者".equals(getAuthors().get(i).getRollflag())) text.append("[編]");
			else if ("校訂者".equals(getAuthors().get(i).getRollflag())) text.append("[校]");
		}
		text.append("『" + getFullTitle() + "』青空文庫)");
		return text.toString();
	}

	/** SQL用: プリペアドステートメントに値を設定 */
	public SQLiteStatement inputValues(SQLiteStatement stmt) {
		// Positions 1 to 11 follow KEYS order, so the statement's placeholders must list columns
		// in that order; right is bound as 1 or 0, and both dates are converted by
		// DatabaseHelper.getIntDate.
		stmt.bindLong(1, no);
		stmt.bindString(2, title);
		stmt.bindString(3, titleR);
		stmt.bindString(4, titleS);
		stmt.bindString(5, subtitle);
		stmt.bindString(6, subtitleR);
		stmt.bindString(7, kanatype);
		if (right) stmt.bindLong(8, 1);
		else stmt.bindLong(8, 0);
		stmt.bindLong(9, DatabaseHelper.getIntDate(openday));
		stmt.bindLong(10, DatabaseHelper.getIntDate(originalday));
		stmt.bindString(11, url);
		return stmt;
	}

	/** SQL用: カーソルから読み込み */
	public void setFromCursor(Cursor cursor, int[] indexarray) {
		// indexarray holds the cursor column index for each entry of KEYS in the same order; only
		// a stored 1 reads back as right, and dates return to strings through
		// DatabaseHelper.getStringDate.
		setNo(cursor.getInt(indexarray[0]));
		setTitle(cursor.getString(indexarray[1]));
		setTitleR(cursor.getString(indexarray[2]));
		setTitleS(cursor.getString(indexarray[3]));
		setSubtitle(cursor.getString(indexarray[4]));
		setSubtitleR(cursor.getString(indexarray[5]));
		setKanatype(cursor.getString(indexarray[6]));
		setRight((cursor.getInt(indexarray[7]) == 1) ? true: false);
		setOpenday(DatabaseHelper.getStringDate(cursor.getInt(indexarray[8])));
		setOriginalday(DatabaseHelper.getStringDate(cursor.getInt(indexarray[9])));
		setUrl(cursor.getString(indexarray[10]));
	}

	/**
	 * Null and empty text fields are left out of the map, so an update made with it leaves those
	 * columns unchanged, while right is always written. no is added only when keyinput is set and
	 * no is not negative, so the default -1 is never stored.
	 */
	public ContentValues getContentValues(boolean keyinput) {
		ContentValues values = new ContentValues();
		if (!"".equals(title) && (title != null)) values.put("title", title);
		if (!"".equals(titleR) && (titleR != null)) values.put("titleR", titleR);
		if (!"".equals(titleS) && (titleS != null)) values.put("titleS", titleS);
		if (!"".equals(subtitle) && (subtitle != null)) values.put("subtitle", subtitle);
		if (!"".equals(subtitleR) && (subtitleR != null)) values.put("subtitleR", subtitleR);
		if (!"".equals(kanatype) && (kanatype != null)) values.put("kanatype", kanatype);
		if (right) values.put("right", 1);
		else values.put("right", 0);
		if (!"".equals(openday) && (openday != null)) values.put("openday", DatabaseHelper.getIntDate(openday));
		if (!"".equals(originalday) && (originalday != null)) values.put("originalday", DatabaseHelper.getIntDate(originalday));
		if (!"".equals(url) && (url != null)) values.put("url", url);
		if (keyinput && (no >= 0)) values.put("no", no);
		return values;
	}

	@Override
	public String toString() {
		return "DocumentInfo [no=" + no + ", title=" + title + ", titleR="
				+ titleR + ", titleS=" + titleS + ", subtitle=" + subtitle
				+ ", subtitleR=" + subtitleR + ", kanatype=" + kanatype
				+ ", right=" + right + ", openday=" + openday
				+ ", originalday=" + originalday + ", url=" + url + "]";
	}

	@Override
	public int hashCode() {
		// Hashes only no; equals also compares textfile, but objects that are equal still share a
		// no and therefore a hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + no;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		DocumentInfo other = (DocumentInfo) obj;
		if (no != other.no) return false;
		if (textfile != other.textfile) return false;
		return true;
	}
}
