/*
 * Holds one stored extension record: its document number, start offset, length, type, text and
 * page. It converts between Android database rows, the in-memory fields and `Extension` objects.
 * `KEYS` and `TYPES` describe the table columns. `setFromCursor` fills the fields from a row, and
 * `getContentValues` turns them back into column values. Fields left at the -1 or empty sentinels
 * are omitted when values are written.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class UserExtensionInfo implements Serializable
{
    private static final long serialVersionUID = -3148997628172779L;
    /**
     * `KEYS` and `TYPES` are parallel arrays: index i gives a column name and its SQL type.
     * `setFromCursor` and `getContentValues` both rely on this order, e.g. index 4 is the "text"
     * TEXT column.
     */
    public final static String[] KEYS = { "docno", "start", "length", "type", "text", "page" };    // テーブルのキー
    public final static String[] TYPES = { "INTEGER" , "INTEGER" , "INTEGER" , "INTEGER" , "TEXT", "INTEGER" };    // テーブルの型
    private int no;         // テーブルのユニークキーを提供される
    private int start;
    private int length;
    private int type;
    private String text;
    private int page;

    public UserExtensionInfo(int no, int start, int length, int type, String text, int page)
    {
        this.no = no;
        this.start = start;
        this.length = length;
        this.type = type;
        this.text = text;
        this.page = page;
    }

    /**
     * `start`, `length`, `type` and `text` come from `ext`. `no` and `page` come from the
     * arguments.
     */
    public UserExtensionInfo(int no, Extension ext, int page)
    {
        this(no, ext.getStart(), ext.getLength(), ext.getType(), ext.getText(), page);
    }

    public UserExtensionInfo()
    {
        clear();
    }

    /**
     * -1 and "" act as "unset" markers, which `getContentValues` leaves out of the written row.
     */
    public void clear()
    {
        this.no = -1;
        this.start = -1;
        this.length = -1;
        this.type = -1;
        this.text = "";
        this.page = -1;
    }


    public int getNo() {
        return no;
    }

    public void setNo(int no){
        this.no = no;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Extension getExtension() {
        // `Extension` takes `text` before `type`, which differs from this class's field order.
        return new Extension(this.start, this.length, this.text, this.type);
    }

    /**
     * `idx` must hold the cursor's column indexes in `KEYS` order and have at least six entries,
     * e.g. `idx[5]` is the "page" column.
     */
    public void setFromCursor(Cursor c, int[] idx)
    {
        setNo(c.getInt(idx[0]));
        setStart(c.getInt(idx[1]));
        setLength(c.getInt(idx[2]));
        setType(c.getInt(idx[3]));
        setText(c.getString(idx[4]));
        setPage(c.getInt(idx[5]));
    }

    /**
     * Puts in only the fields that hold set values, so a cleared instance gives an empty
     * `ContentValues`. `prikey` decides whether "docno" and "start" are included. For example,
     * `prikey` false with start 10, length 3 and the rest unset gives only length=3.
     */
    public ContentValues getContentValues(boolean prikey)
    {
        ContentValues values = new ContentValues();
        if (prikey && this.no >= 0) {
            values.put(KEYS[0], this.no);
        }
        if (prikey && this.start >= 0) {
            values.put(KEYS[1], this.start);
        }
        if(this.length >= 0) {
            values.put(KEYS[2], this.length);
        }
        if(this.type >= 0) {
            values.put(KEYS[3], this.type);
        }
        // The equals call on the literal is false for null, so null text is skipped without an
        // exception.
        if(!"".equals(this.text) && this.text != null) {
            values.put(KEYS[4], this.text);
        }
        if(this.page >= 0) {
            values.put(KEYS[5], this.page);
        }
        return values;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

}
