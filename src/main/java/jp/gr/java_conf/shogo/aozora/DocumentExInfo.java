/*
 * Holds the stored details of one document, maps them to and from a database row, and formats them
 * for display. KEYS and TYPES are parallel arrays of column names and SQL types, and setFromCursor
 * expects idx in the same order. clear marks every field unset with -1 or "", and getContentValues
 * writes only the fields that are set, so a partly filled object yields values for only those
 * columns. Dates travel as integers through DatabaseHelper and are kept here as strings.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * 拡張情報クラス
 */
public class DocumentExInfo implements Serializable{

	private static final long serialVersionUID = -1668848398078169013L;
	public static final String [] KEYS = {
		"docno","filename","downloaddate","pages",
		"counts","rows","cols","currentpage","lastviewdate"};
	public static final String [] TYPES = {
		"INTEGER","TEXT","INTEGER","INTEGER","INTEGER","INTEGER","INTEGER",
		"INTEGER","INTEGER"};

	private int no;
	private String filename;
	private String downloaddate;
	private int page;
	private int count;
	private int rows;
	private int cols;
	private int currentpage;
	private String lastviewdate;


	public DocumentExInfo(){
		clear();
	}

	public void clear(){
		no = -1;
		filename = "";
		downloaddate = "";
		page = -1;
		count = -1;
		rows = -1;
		cols = -1;
		currentpage = -1;
		lastviewdate = "";
	}




	public int getNo() {
		return no;
	}
	public void setNo(int no) {
		this.no = no;
	}
	public String getFilename() {
		// A null filename reads as empty, matching the unset value from clear.
		return filename == null? "":filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getDownloaddate() {
		return downloaddate == null? "":downloaddate;
	}
	public void setDownloaddate(String downloadDate) {
		this.downloaddate = downloadDate;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int pages) {
		this.page = pages;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int cnt) {
		this.count = cnt;
	}

	/**
	 * currentpage is zero-based. With page 10 and currentpage 3 this gives "4/10頁"; a document
	 * never viewed, or left on its last page (currentpage 9), shows just "10頁". A page count of
	 * zero or less gives "".
	 */
	public String getPageText(){
		if ( page > 0 ){
			if ( "".equals(lastviewdate) || currentpage == (page-1) ){
				return page+"頁";
			}
			return (currentpage+1)+"/"+page+"頁";
		}
		return "";
	}

	public String getLayoutText(){
		// Only cols is checked; cols 40 and rows 16 give "40文字×16行".
		if ( cols > 0 ){
			return cols+"文字×"+rows+"行";
		}
		return "";
	}


	public String getDownloaddateText(){
		if ( "".equals(getDownloaddate()) ){
			return "";
		}
		return "Ｄ:"+downloaddate;
	}

	public String getLastviewdateText(){
		if ( "".equals(getLastviewdate()) ){
			return "";
		}
		return "読:"+lastviewdate;
	}



	/**
	 * idx[i] must be the cursor column index of KEYS[i]; the two date columns are read as integers
	 * and converted to strings.
	 */
	public void setFromCursor(Cursor crs, int[] idx){
		setNo(crs.getInt(idx[0]));
		setFilename(crs.getString(idx[1]));
		setDownloaddate(DatabaseHelper.getStringDate(crs.getInt(idx[2])));
		setPage(crs.getInt(idx[3]));
		setCount(crs.getInt(idx[4]));
		setRows(crs.getInt(idx[5]));
		setCols(crs.getInt(idx[6]));
		setCurrentpage(crs.getInt(idx[7]));
		setLastviewdate(DatabaseHelper.getStringDate(crs.getInt(idx[8])));
	}

	/**
	 * DBへデータを保存するための ContentValuesを生成する.
	 */
	public ContentValues getContentValues(boolean setDocNo){
		ContentValues cv = new ContentValues();

		if ( !"".equals(this.filename) &&  this.filename != null){
			cv.put(KEYS[1], this.filename);
		}
		if ( !"".equals(this.downloaddate) &&  this.downloaddate != null){
			cv.put(KEYS[2], DatabaseHelper.getIntDate(this.downloaddate));
		}
		// Numeric fields left at -1 (unset) are skipped, while zero is still written.
		if ( this.page >= 0){
			cv.put(KEYS[3], this.page);
		}
		if ( this.count >= 0){
			cv.put(KEYS[4], this.count);
		}
		if ( this.rows >= 0){
			cv.put(KEYS[5], this.rows);
		}
		if ( this.cols >= 0){
			cv.put(KEYS[6], this.cols);
		}
		if ( this.currentpage >= 0){
			cv.put(KEYS[7], this.currentpage);
		}
		if ( !"".equals(this.lastviewdate) &&  this.lastviewdate != null){
			cv.put(KEYS[8], DatabaseHelper.getIntDate(this.lastviewdate));
		}
		// docno is added only when requested and set, so callers can build values without it.
		if ( setDocNo && this.no >= 0 ) {
			cv.put(KEYS[0], this.no);
		}
		return cv;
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
		return lastviewdate == null? "":lastviewdate;
	}
	public void setLastviewdate(String lastviewdate) {
		this.lastviewdate = lastviewdate;
	}

}
