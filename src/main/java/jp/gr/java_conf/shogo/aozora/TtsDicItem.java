/*
 * One word and reading pair of the speech dictionary, loaded from a cursor row or written out as
 * ContentValues. KEYS gives the column names in the order that the columns argument and TYPES
 * follow.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 読み上げ辞書の1項目（ttsdicテーブルの1行、語句と読みの組）
 * idが-1のものはDBにない項目（書籍の注記ルビ等）
 */
public class TtsDicItem {

	public static final String[] KEYS = { "id", "yomi", "kanji" };
	public static final String[] TYPES = { "INTEGER", "TEXT", "TEXT" };
	private long id;
	private String yomi;
	private String kanji;

	/**
	 * An item made this way has id -1 and null strings.
	 */
	public TtsDicItem(){
		this(-1, null, null);
	}

	public TtsDicItem(long id, String yomi, String kanji){
		this.id = id;
		this.yomi = yomi;
		this.kanji = kanji;
	}

	public long getId(){
		return id;
	}

	public String getYomi(){
		return yomi;
	}

	public String getKanji(){
		return kanji;
	}

	/**
	 * columns holds cursor column indexes in KEYS order: id, yomi, kanji.
	 */
	public void setFromCursor(Cursor cursor, int[] columns){
		id = cursor.getLong(columns[0]);
		yomi = cursor.getString(columns[1]);
		kanji = cursor.getString(columns[2]);
	}

	/**
	 * Without noinit, or when id is negative, no id is put into the values.
	 */
	public ContentValues getContentValues(boolean noinit){
		ContentValues values = new ContentValues();
		values.put(KEYS[1], yomi);
		values.put(KEYS[2], kanji);
		// noinitのときだけidも書き込む
		if(noinit && id >= 0){
			values.put(KEYS[0], id);
		}
		return values;
	}
}
