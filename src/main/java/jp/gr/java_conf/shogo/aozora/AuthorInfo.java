/*
 * Author record mapped to a database row. KEYS and TYPES give the four stored columns and their
 * SQL types, and KEYS_ROLL adds rollflag for queries. inputValues binds the columns in KEYS order,
 * and setFromCursor reads them from cursor indices in the same order. getContentValues emits only
 * non-empty fields. Two records are equal when authorno matches. Sorting puts a rollflag equal to
 * AUTHOR first, then orders by authorS.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;

public class AuthorInfo implements Comparable<AuthorInfo>, Serializable {
	private static final long serialVersionUID = 1975872752807603441L;
	public static final String KEY_AUTHORNO = "authorno";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_AUTHORR = "authorR";
	public static final String KEY_AUTHORS = "authorS";
	public static final String ROLL = "rollflag";
	/**
	 * The only rollflag value that compareTo ranks ahead of others.
	 */
	private static final String AUTHOR = "著者";
	/**
	 * Its order sets the bind indices in inputValues and the col order in setFromCursor.
	 */
	public static final String[] KEYS = { KEY_AUTHORNO, KEY_AUTHOR, KEY_AUTHORR, KEY_AUTHORS };
	public static final String[] KEYS_ROLL = { KEY_AUTHORNO, KEY_AUTHOR, KEY_AUTHORR, KEY_AUTHORS, ROLL };
	/**
	 * Parallel to KEYS. There is no type for ROLL.
	 */
	public static final String[] TYPES = { "INTEGER", "TEXT", "TEXT", "TEXT" };

	/**
	 * 
	 * コンストラクタ
	 */
	public AuthorInfo() {
		clear();
	}

	/**
	 * 
	 * 内容をクリアする
	 */
	public void clear() {
		// -1 marks an unset number, which getContentValues leaves out.
		authorno = -1;
		author = "";
		authorR = "";
		authorS = "";
		rollflag = "";
	}

	/**
	 * 
	 * 作者NOを取得する
	 * 
	 * @return 作者NO
	 */
	public int getAuthorno() {
		return authorno;
	}

	/**
	 * 
	 * 作者NOを設定する
	 * 
	 * @param authorno
	 *            作者NO
	 */
	public void setAuthorno(int authorno) {
		this.authorno = authorno;
	}

	/**
	 * 
	 * 作者名を取得する
	 * 
	 * @return 作者名
	 */
	public String getAuthor() {
		// The setters accept null, but the getters always return "" for it.
		return author == null ? "" : author;
	}

	/**
	 * 
	 * 作者名を設定する
	 * 
	 * @param author
	 *            作者
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * 
	 * 作者名カナを取得する
	 * 
	 * @return 作者名カナ
	 */
	public String getAuthorR() {
		return authorR == null ? "" : authorR;
	}

	/**
	 * 
	 * 作者名カナを設定する
	 * 
	 * @param authorR
	 *            作者名カナ
	 */
	public void setAuthorR(String authorR) {
		this.authorR = authorR;
	}

	/**
	 * 
	 * ソート用作者名を取得する
	 * 
	 * @return ソート用作者名
	 */
	public String getAuthorS() {
		return authorS == null ? "" : authorS;
	}

	/**
	 * 
	 * ソート用作者名を設定する
	 * 
	 * @param authorS
	 *            ソート用作者名
	 */
	public void setAuthorS(String authorS) {
		this.authorS = authorS;
	}

	/**
	 * 
	 * ロールフラグ取得
	 */
	public String getRollflag() {
		return rollflag == null ? "" : rollflag;
	}

	public void setRollflag(String rollflag) {
		this.rollflag = rollflag;
	}

	/**
	 * 
	 * SQLiteStatementに各変数を代入
	 */
	public SQLiteStatement inputValues(SQLiteStatement stat) {
		// Binds positions 1 to 4 in KEYS order. bindString rejects null, so author, authorR and
		// authorS must be non-null here.
		stat.bindLong(1, authorno);
		stat.bindString(2, author);
		stat.bindString(3, authorR);
		stat.bindString(4, authorS);
		return stat;
	}

	/**
	 * 
	 * カーソルから値を取り出す
	 * 
	 * @param cursor
	 *            カーソル
	 */
	public void setFromCursor(Cursor cursor, int[] col) {
		// col holds cursor column indices in KEYS order and needs at least four of them. A fifth
		// index also reads rollflag.
		setAuthorno(cursor.getInt(col[0]));
		setAuthor(cursor.getString(col[1]));
		setAuthorR(cursor.getString(col[2]));
		setAuthorS(cursor.getString(col[3]));
		if (col.length > 4)
			setRollflag(cursor.getString(col[4]));
	}

	/**
	 * 
	 * ContentValuesを取得する
	 * 
	 * @return ContentValues
	 */
	public ContentValues getContentValues(boolean searchOnly) {
		// Null or empty strings are left out. Example: an entry with only author "X" and
		// searchOnly false yields just the author key.
		ContentValues cv = new ContentValues();
		if (!"".equals(author) && author != null)
			cv.put(KEY_AUTHOR, author);
		if (!"".equals(authorR) && authorR != null)
			cv.put(KEY_AUTHORR, authorR);
		if (!"".equals(authorS) && authorS != null)
			cv.put(KEY_AUTHORS, authorS);
		if (searchOnly) {
			// The number is added only for searchOnly and only when it is not negative.
			if (authorno >= 0)
				cv.put(KEY_AUTHORNO, authorno);
		}
		return cv;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only authorno, matching equals. Authorno 5 gives 31 + 5 = 36.
		result = prime * result + authorno;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so a subclass instance never equals an AuthorInfo.
		if (getClass() != obj.getClass())
			return false;
		AuthorInfo other = (AuthorInfo) obj;
		if (authorno != other.authorno)
			return false;
		return true;
	}

	@Override
	public int compareTo(AuthorInfo another) {
		// Example: rollflag AUTHOR against "" returns -1. When both or neither are AUTHOR, the
		// authorS strings decide, and a null flag counts as not AUTHOR.
		if (AUTHOR.equals(rollflag) && !AUTHOR.equals(another.rollflag))
			return -1;
		if (!AUTHOR.equals(rollflag) && AUTHOR.equals(another.rollflag))
			return 1;
		return getAuthorS().compareTo(another.getAuthorS());
	}

	private int authorno;
	private String author;
	private String authorR;
	private String authorS;
	private String rollflag;

}
