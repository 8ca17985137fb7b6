/*
 * Holds one text file's catalogue record and maps it to and from a SQLite table whose column names
 * are in KEYS and SQL types in TYPES at matching positions. inputValues binds all 17 fields as
 * positional parameters in KEYS order, setFromCursor reads them back through caller-supplied
 * column indexes in the same order, and getContentValues builds a partial row that skips unset
 * fields. Dates are kept as strings here and stored as integers via DatabaseHelper. The record
 * also converts into the DocumentInfo structures and names a per-record folder under the app's
 * external files directory.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class TextFile implements Serializable {
	private static final long serialVersionUID = -1397110760289806261L;

	public static final String FOLDERNAME = "TextFile";
	/**
	 * KEYS[i] pairs with TYPES[i], with bind parameter i+1 in inputValues and with colidx[i] in
	 * setFromCursor; adding or reordering a column means changing all of these plus
	 * getContentValues.
	 */
	public static final String[] KEYS = {
		"docno", "title", "titleS", "author", "authorS", "kanatype",
		 "right", "filename", "inputdate",
		"pages", "counts", "rows", "cols",
		"currentpage", "lastviewdate", "charcode",
		"texttype"
	};
	public static final String[] TYPES = {
		"INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
		"INTEGER", "TEXT", "INTEGER",
		"INTEGER", "INTEGER", "INTEGER", "INTEGER",
		"INTEGER", "INTEGER", "TEXT",
		"INTEGER"
	};

	/**
	 * -1 and "" act as unset markers; getContentValues leaves such fields out, while inputValues
	 * writes them as they are.
	 */
	private long no = -1;
	private String title = "";
	private String titleS = "";
	private String author = "";
	private String authorS = "";
	private String kanatype = "";
	private boolean right = true;
	private String filename = "";
	private String inputdate = "";
	private int pages = -1;
	private int counts = -1;
	private int rows = -1;
	private int cols = -1;
	private int currentpage = -1;
	private String lastviewdate = "";
	private String charcode = "";
	private int type = -1;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getCharcode() {
		return charcode;
	}
	public void setCharcode(String charcode) {
		this.charcode = charcode;
	}
	public long getNo() {
		return no;
	}
	public void setNo(long no) {
		this.no = no;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitleS() {
		return titleS;
	}
	public void setTitleS(String titleS) {
		this.titleS = titleS;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getAuthorS() {
		return authorS;
	}
	public void setAuthorS(String authorS) {
		this.authorS = authorS;
	}
	public String getKanatype() {
		return kanatype;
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
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getInputdate() {
		return inputdate;
	}
	public void setInputdate(String inputdate) {
		this.inputdate = inputdate;
	}
	public int getPages() {
		return pages;
	}
	public void setPages(int pages) {
		this.pages = pages;
	}
	public int getCounts() {
		return counts;
	}
	public void setCounts(int counts) {
		this.counts = counts;
	}
	public int getRows() {
		return rows;
	}
	public void setRows(int rows) {
		this.rows = rows;
	}
	public int getCols() {
		return cols;
	}
	public void setCols(int cols) {
		this.cols = cols;
	}
	public int getCurrentpage() {
		return currentpage;
	}
	public void setCurrentpage(int currentpage) {
		this.currentpage = currentpage;
	}
	public String getLastviewdate() {
		return lastviewdate;
	}
	public void setLastviewdate(String lastviewdate) {
		this.lastviewdate = lastviewdate;
	}
	/**
	 * The statement must have 17 placeholders in KEYS order; every field is bound, so an unset
	 * page count is stored as -1.
	 */
	public SQLiteStatement inputValues(SQLiteStatement insertStmt) {
		insertStmt.bindLong(1, no);
		insertStmt.bindString(2, title);
		insertStmt.bindString(3, titleS);
		insertStmt.bindString(4, author);
		insertStmt.bindString(5, authorS);
		insertStmt.bindString(6, kanatype);
		// right has no unset state and is stored as 1 or 0.
		if (right) {
			insertStmt.bindLong(7, 1);
		} else {
			insertStmt.bindLong(7, 0);
		}
        insertStmt.bindString(8, filename);
		// Dates are converted to their integer form here; setFromCursor reverses this with
		// getStringDate.
		insertStmt.bindLong(9, DatabaseHelper.getIntDate(inputdate));
		insertStmt.bindLong(10, pages);
		insertStmt.bindLong(11, counts);
		insertStmt.bindLong(12, rows);
		insertStmt.bindLong(13, cols);
		insertStmt.bindLong(14, currentpage);
		insertStmt.bindLong(15, DatabaseHelper.getIntDate(lastviewdate));
		insertStmt.bindString(16, charcode);
		insertStmt.bindLong(17, type);
		return insertStmt;
	}

	/**
	 * colidx[i] must be the cursor column holding KEYS[i]. The record number is read with getInt,
	 * so it is narrowed to int.
	 */
	public void setFromCursor(Cursor cursor, int[] colidx) {
		setNo(cursor.getInt(colidx[0]));
		setTitle(cursor.getString(colidx[1]));
		setTitleS(cursor.getString(colidx[2]));
		setAuthor(cursor.getString(colidx[3]));
		setAuthorS(cursor.getString(colidx[4]));
		setKanatype(cursor.getString(colidx[5]));
		// Any stored value other than 1 reads as false.
		setRight(cursor.getInt(colidx[6]) == 1);
		setFilename(cursor.getString(colidx[7]));
		setInputdate(DatabaseHelper.getStringDate(cursor.getInt(colidx[8])));
		setPages(cursor.getInt(colidx[9]));
		setCounts(cursor.getInt(colidx[10]));
		setRows(cursor.getInt(colidx[11]));
		setCols(cursor.getInt(colidx[12]));
		setCurrentpage(cursor.getInt(colidx[13]));
		setLastviewdate(DatabaseHelper.getStringDate(cursor.getInt(colidx[14])));
		setCharcode(cursor.getString(colidx[15]));
		setType(cursor.getInt(colidx[16]));
	}

	/**
	 * Only fields that are set are put, so an update leaves the other stored columns untouched
	 * instead of overwriting them with unset markers.
	 */
	public ContentValues getContentValues(boolean isupdate) {
		ContentValues values = new ContentValues();
		// Both null and empty strings are skipped: "".equals(null) is false, so null passes the
		// first test and fails the second.
		if (!"".equals(title) && title != null) {
			values.put(KEYS[1], title);
		}
		if (!"".equals(titleS) && titleS != null) {
			values.put(KEYS[2], titleS);
		}
		if (!"".equals(author) && author != null) {
			values.put(KEYS[3], author);
		}
		if (!"".equals(authorS) && authorS != null) {
			values.put(KEYS[4], authorS);
		}
		if (!"".equals(kanatype) && kanatype != null) {
			values.put(KEYS[5], kanatype);
		}
		if (right) {
			values.put(KEYS[6], 1);
		} else {
			values.put(KEYS[6], 0);
		}
		if (!"".equals(filename) && filename != null) {
			values.put(KEYS[7], filename);
		}
		if (!"".equals(inputdate) && inputdate != null) {
			values.put(KEYS[8], DatabaseHelper.getIntDate(inputdate));
		}
		// Numeric fields are skipped only when negative; a zero, such as currentpage 0, is still
		// written.
		if (pages >= 0) {
			values.put(KEYS[9], pages);
		}
		if (counts >= 0) {
			values.put(KEYS[10], counts);
		}
		if (rows >= 0) {
			values.put(KEYS[11], rows);
		}
		if (cols >= 0) {
			values.put(KEYS[12], cols);
		}
		if (currentpage >= 0) {
			values.put(KEYS[13], currentpage);
		}
		if (!"".equals(lastviewdate) && lastviewdate != null) {
			values.put(KEYS[14], DatabaseHelper.getIntDate(lastviewdate));
		}
		if (!"".equals(charcode) && charcode != null) {
			values.put(KEYS[15], charcode);
		}
		if (type >= 0) {
			values.put(KEYS[16], type);
		}
		// docno is included only for updates with a known number; inserts never carry it.
		if (isupdate && no >= 0) {
			values.put(KEYS[0], no);
		}
		return values;
	}

	/**
	 * Converts in list order; an empty list yields an empty list.
	 */
	public static ArrayList<DocumentInfo> exchangeDocumentInfos(ArrayList<TextFile> textfiles) {
		ArrayList<DocumentInfo> docs = new ArrayList<DocumentInfo>();
		for (TextFile textfile: textfiles) {
			docs.add(textfile.exchangeDocumentInfo());
		}
		return docs;
	}

	/**
	 * titleR and authorR are filled from the S variants because this record has no separate field
	 * for them; charcode and type are not carried over, and no is narrowed to int.
	 */
	public DocumentInfo exchangeDocumentInfo() {
		DocumentInfo doc = new DocumentInfo();
		
		doc.setNo((int) no);
		doc.setTitle(title);
		doc.setTitleS(titleS);
		doc.setTitleR(titleS);
		doc.setKanatype(kanatype);
		doc.setRight(right);
		doc.setTextfile(true);

		AuthorInfo authorinfo = new AuthorInfo();
		authorinfo.setAuthor(author);
		authorinfo.setAuthorS(authorS);
		authorinfo.setAuthorR(authorS);
		doc.addAuthor(authorinfo);

		DocumentExInfo ex = new DocumentExInfo();
		ex.setNo((int) no);
		ex.setCols(cols);
		ex.setRows(rows);
		ex.setFilename(filename);
		ex.setDownloaddate(inputdate);
		ex.setPage(pages);
		ex.setCount(counts);
		ex.setCurrentpage(currentpage);
		ex.setLastviewdate(lastviewdate);
		doc.setEx(ex);

		return doc;
	}

	/**
	 * Folder is named by the decimal record number; an unset record (-1) maps to a folder named
	 * "-1".
	 */
	public File getFolder(Context context) {
		return new File(context.getExternalFilesDir(FOLDERNAME), String.valueOf(no));
	}

	/**
	 * Static form for callers holding only the number; it gives the same path as the instance
	 * method for the same no.
	 */
	public static File getFolder(Context context, long no) {
		return new File(context.getExternalFilesDir(FOLDERNAME), String.valueOf(no));
	}
}
