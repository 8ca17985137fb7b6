/*
 * Stores and queries a reading app's library in one SQLite database: document, author and relation
 * tables filled in bulk, per-document reading state, user extensions, saved searches, a speech
 * dictionary and a list of text files. The singleton constructor opens the database once; when
 * onCreate fired because no file existed, it unpacks a bundled archive instead of building tables.
 * The data methods are synchronized on the instance. Most get their handle through getDb, which
 * waits out locks and open transactions, retry a failing step up to DATABASE_RETRY times, and call
 * close() in finally so the next call reopens. getDocumentInfos and getRandomDocumentInfo read the
 * view documentlist, which only getDocumentCount creates from the caller's filter, so that count
 * call must come first.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class DatabaseHelper extends SQLiteOpenHelper{

	/**
	 * Single shared helper. getInstance builds it on the first call and returns the same object
	 * afterwards, so all callers share its lock and its database.
	 */
	private static DatabaseHelper instance = null;
	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two helpers,
	 * each running the archive copy in the constructor.
	 */
	public synchronized static DatabaseHelper getInstance(Context context){
		if (instance == null){
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	private static final String DATABASE_NAME = "aozora";
	/**
	 * An existing file with a lower version makes the first open call onUpgrade, which adds the
	 * tables introduced since then.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final String USER_TABLE_NAME = "user";
	public static final String USERSEARCH_TABLE_NAME = "usersearch";
	public static final String TTSDICTIONARY_TABLE_NAME = "ttsdic";

	public static final String TEXTFILE_USER_TABLE_NAME = "textuser";
	public static final String TEXTUSERSEARCH_TABLE_NAME = "tusersearch";
	public static final String TEXTFILELIST_TABLE_NAME = "textfilelist";

	private static final String CREATE_TABLE_SQL = "CREATE TABLE ";
	private static final String INSERT_SQL = "insert into ";

	/**
	 * Milliseconds getDb sleeps between checks while the database is locked, closed or inside a
	 * transaction.
	 */
	public static final int LOCK_INTERVAL = 500;
	/**
	 * Number of tries each retrying method makes. What the last failure produces depends on the
	 * method: false, -1, 0 or a RuntimeException.
	 */
	private static final int DATABASE_RETRY = 10;

    /**
     * Set by onCreate during the constructor's first getWritableDatabase call and read right after
     * it to decide whether to unpack the bundled database; reset to false once handled.
     */
    private boolean create = false;


	private DatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Opening calls onCreate only when no database file exists yet. Closing before the unzip
        // means no open connection holds the file while the archive is extracted.
        SQLiteDatabase db = getWritableDatabase();
        db.close();
        if (create) {
            try {
                // Extracts the bundled archive into the directory holding the database file. Any
                // failure is only logged, and the flag is still cleared.
                Utility.unZip(context.getResources().getAssets().open("aozora.zip"), new File(db.getPath()).getParentFile());
            } catch (Throwable th) {
                Log.d("copy DB", Utility.toStack(th));
            }
            create = false;
        }

	}

	@Override
	public void onCreate(SQLiteDatabase db){
        // DBはファイルからコピーするので、コピーが必要なことだけ記録する。
        create = true;
	}

	/**
	 * Adds tables by version step, each built by getCreate from the class's KEYS and TYPES. Going
	 * from 1 to 3 runs both blocks, since newVersion 3 is above 2; going from 2 to 3 runs only the
	 * second. The text file user table is created without a primary key, the others with their
	 * first key as primary key.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		if(oldVersion == 1 && newVersion > 1){
			db.execSQL(CREATE_TABLE_SQL + USERSEARCH_TABLE_NAME + " " + getCreate(CustomSearch.KEYS, CustomSearch.TYPES, CustomSearch.KEYS[0]));
			db.execSQL(CREATE_TABLE_SQL + TEXTUSERSEARCH_TABLE_NAME + " " + getCreate(CustomSearch.KEYS, CustomSearch.TYPES, CustomSearch.KEYS[0]));
			db.execSQL(CREATE_TABLE_SQL + TEXTFILELIST_TABLE_NAME + " " + getCreate(TextFile.KEYS, TextFile.TYPES, TextFile.KEYS[0]));
			db.execSQL(CREATE_TABLE_SQL + TEXTFILE_USER_TABLE_NAME + " " + getCreate(UserExtensionInfo.KEYS, UserExtensionInfo.TYPES, null));
		}
		if(oldVersion == 2 || newVersion > 2){
			db.execSQL(CREATE_TABLE_SQL + TTSDICTIONARY_TABLE_NAME + " " + getCreate(TtsDicItem.KEYS, TtsDicItem.TYPES, TtsDicItem.KEYS[0]));
		}
	}

	/**
	 * Copies the raw database file to wSt. The writable handle is opened only to learn the file
	 * path and is closed before the copy. Returns false if opening or copying throws. wSt is left
	 * open for the caller.
	 */
	public synchronized boolean backup(OutputStream wSt){
		SQLiteDatabase db = getWritableDatabase();
		String path = db.getPath();
		db.close();

		FileInputStream rSt = null;

		try{
			rSt = new FileInputStream(path);

			Utility.copy(rSt, wSt);

		}catch (Exception e){
			return false;
		}finally{
			try{
				rSt.close();
			}catch (Exception e){
			}
		}
		return true;
	}

	/**
	 * Replaces the database file with the bytes from rSt. Both the handle and the helper are
	 * closed first, so the next getDb reopens from the restored file. Returns false if opening or
	 * copying throws. rSt is not closed here.
	 */
	public synchronized boolean restore(InputStream rSt){
		SQLiteDatabase db = getWritableDatabase();
		String path = db.getPath();
		db.close();
		close();

		FileOutputStream wSt = null;

		try{
			wSt = new FileOutputStream(path);

			Utility.copy(rSt, wSt);

		}catch (Exception e){
			return false;
		}finally{
			try{
				wSt.close();
			}catch (Exception e){
			}
		}
		return true;
	}


	/**
	 * Replaces the whole docs table with docs inside one transaction. A failed try rolls back in
	 * endTransaction and starts over with a fresh handle. After DATABASE_RETRY failures, the cause
	 * is rethrown wrapped in a RuntimeException.
	 */
	public synchronized void updateDocs(Collection<DocumentInfo> docs){
		for(int i = 0 ; i < DATABASE_RETRY ; i++){
			SQLiteDatabase db = getDb(true);
			db.beginTransaction();
			try{
				db.delete("docs", null, null);

				SQLiteStatement insert = db.compileStatement(INSERT_SQL + "docs ("+getKeys(DocumentInfo.KEYS) + ") values (" + getPlaceholders(DocumentInfo.KEYS.length) + ")");

				for(DocumentInfo doc : docs){
					// The statement's columns follow the order of DocumentInfo.KEYS, so
					// inputValues must bind the fields in that same order.
					insert = doc.inputValues(insert);
					insert.executeInsert();
				}

				// Marking success before the break matters. The break still runs finally, and
				// endTransaction commits only a transaction that was marked successful.
				db.setTransactionSuccessful();
				break;

			}catch(Throwable th){
				Log.d("updateDocs", Utility.toStack(th));
				// 最後の試行も失敗したら呼び出し元に知らせる
				if(i == DATABASE_RETRY - 1) throw new RuntimeException(th);
			}finally{
				db.endTransaction();
			}
		}
	}


	/**
	 * Same replace-all transaction and retry scheme as updateDocs, applied to the person table
	 * with AuthorInfo.KEYS as its columns.
	 */
	public synchronized void updateAuthors(Collection<AuthorInfo> authors){
		for(int i = 0 ; i < DATABASE_RETRY ; i++){
			SQLiteDatabase db = getDb(true);
			db.beginTransaction();
			try{
				db.delete("person", null, null);

				SQLiteStatement insert = db.compileStatement(INSERT_SQL + "person ("+getKeys(AuthorInfo.KEYS) + ") values (" + getPlaceholders(AuthorInfo.KEYS.length) + ")");

				for(AuthorInfo author : authors){
					insert = author.inputValues(insert);
					insert.executeInsert();
				}

				db.setTransactionSuccessful();
				break;

			}catch(Throwable th){
				Log.d("updateAuthors", Utility.toStack(th));
				if(i == DATABASE_RETRY - 1) throw new RuntimeException(th);
			}finally{
				db.endTransaction();
			}
		}
	}

	/**
	 * Rebuilds doc_r from three parallel collections read in step, one row per position. Iteration
	 * stops at the shortest collection: with sizes 5, 5 and 4, four rows are written and the extra
	 * values are ignored.
	 */
	public synchronized void updateRelation(Collection<Integer> no, Collection<Integer> authorno, Collection<String> rollflag){
		for(int i = 0 ; i < DATABASE_RETRY ; i++){
			SQLiteDatabase db = getDb(true);
			db.beginTransaction();
			try{
				db.delete("doc_r", null, null);

				SQLiteStatement insert = db.compileStatement(INSERT_SQL + "doc_r (no,authorno,rollflag) values (" + getPlaceholders(3) + ")");

				Iterator<Integer> noItr = no.iterator();
				Iterator<Integer> authorItr = authorno.iterator();
				Iterator<String> rollItr = rollflag.iterator();

				while(noItr.hasNext() && authorItr.hasNext() && rollItr.hasNext()){
					insert.bindLong(1, noItr.next());
					insert.bindLong(2, authorItr.next());
					insert.bindString(3, rollItr.next());
					insert.executeInsert();
				}

				db.setTransactionSuccessful();
				break;

			}catch(Throwable th){
				Log.d("updateAuthors", Utility.toStack(th));
				if(i == DATABASE_RETRY - 1) throw new RuntimeException(th);
			}finally{
				db.endTransaction();
			}
		}
	}

	public static final String AUTHOR_TABLE_NAME = "person";
	public static final String DOC_R_TABLE_NAME = "doc_r";
	public static final String DOCEX_TABLE_NAME = "docex";

	/**
	 * Upsert of the docex row for info.getNo(). The update runs first, and changing at least one
	 * row returns true. An update that runs but matches nothing falls through to the insert. An
	 * update that throws is retried, and its last failure returns false without trying the insert.
	 */
	public synchronized boolean updateEx(DocumentExInfo info) {
		SQLiteDatabase db = null;
		ContentValues cv = null;
		try {
			cv = info.getContentValues(false);
			boolean ok = false;

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try {
					db = getDb(true);
					if ( db.update(DOCEX_TABLE_NAME, cv, DocumentExInfo.KEYS[0] + "=" + info.getNo(), null) >= 1) {
						ok = true;
					}
					break;
				} catch(Throwable th){
					Log.d("updateEx - update", Utility.toStack(th));
					if (i == DATABASE_RETRY - 1) {
						return false;
					}
				}
			}
			if (ok) {
				return true;
			}
			// The key column is set explicitly before inserting so the new row carries
			// info.getNo().
			cv.put(DocumentExInfo.KEYS[0], info.getNo());
			// The insert is retried both when it throws and when it returns -1, so it runs up to
			// DATABASE_RETRY times before the method returns false.
			for (int i = 0 ; i < DATABASE_RETRY ; i++) {
				try {
					db = getDb(true);
					long id = db.insert(DOCEX_TABLE_NAME, "", cv);
					if (id >= 0){
						return true;
					}
				} catch(Throwable th){
					Log.d("updateEx - insert", Utility.toStack(th));
				}
			}
			return false;
		} finally {
			// Closing in finally shuts the helper's database after every outcome, including the
			// early returns.
			close();
		}
	}

	/**
	 * Keeps the docex row and overwrites its KEYS[1] with an empty string and its KEYS[2] with 0.
	 * Errors are only logged and the caller gets no result. A document without a row is left
	 * without one.
	 */
	public synchronized void deleteEx(int no){
		try{
			ContentValues cv = new ContentValues();
			cv.put(DocumentExInfo.KEYS[1], "");
			cv.put(DocumentExInfo.KEYS[2], 0);
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				SQLiteDatabase db;
				try{
					db = getDb(true);
					db.update(DOCEX_TABLE_NAME, cv, DocumentExInfo.KEYS[0] + "=" + no, null);
					break;
				}catch(Throwable th){
					Log.d("deleteEx", Utility.toStack(th));
				}
			}
		}catch(Throwable th){
			Log.d("deleteEx", Utility.toStack(th));
		} finally {
			close();
		}
	}


	/**
	 * Resets KEYS[7] to 0 and KEYS[8] to NULL for document no. Returns true as soon as the update
	 * runs without throwing, even if no row matched; returns false only after every try throws.
	 */
	public synchronized boolean setNotRead(int no){
		try{
			ContentValues cv = new ContentValues();
			cv.put(DocumentExInfo.KEYS[7], 0);
			// The cast selects the put(String, Integer) overload so that a NULL value is stored.
			cv.put(DocumentExInfo.KEYS[8], (Integer)null);
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				SQLiteDatabase db;
				try{
					db = getDb(true);
					db.update(DOCEX_TABLE_NAME, cv, DocumentExInfo.KEYS[0] + "=" + no, null);
					return true;
				}catch(Throwable th){
					Log.d("setNotRead", Utility.toStack(th));
				}
			}
		}catch(Throwable th){
			Log.d("setNotRead", Utility.toStack(th));
		} finally {
			close();
		}
		return false;
	}


	/**
	 * Reads at most one docex row for no and maps it through column indexes looked up by name.
	 * Returns null when no row matches or the query throws.
	 */
	public synchronized DocumentExInfo selectExById(int no){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		DocumentExInfo info = null;
		try{
			db = getDb(false);

			cursor = db.query(false, DOCEX_TABLE_NAME, null, DocumentExInfo.KEYS[0] + "=" + no, null, null, null, null, "1");

			if(cursor.moveToFirst()){
				info = new DocumentExInfo();
				info.setFromCursor(cursor, getColumnIndex(DocumentExInfo.KEYS, cursor));
			}

		}catch(Exception e){
			Log.d("selectExById", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return info;
	}

	/**
	 * Builds one document with all its authors from a join of docs, docex, doc_r and person. The
	 * docex join is left outer, so a document without reading state still appears. The join gives
	 * one row per author and is capped at 20 rows. The first row fills the document and its docex
	 * part, and every row, the first included, adds one author. Returns null when nothing matches
	 * or the query throws before any document is built.
	 */
	public synchronized DocumentInfo selectById(int no){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		DocumentInfo doc = null;
		try{
			String sql = "select * from docs left outer join docex on docs.no = docex.docno join doc_r,person on docs.no = doc_r.no and doc_r.authorno = person.authorno"+ getOption("docs.no = " + no, null, "20");

			db = getDb(false);
			cursor = db.rawQuery(sql, null);

			int count = cursor.getCount();

			if(count == 0){
				return null;
			}

			// Indexes are looked up once, since every row of the join has the same columns. A key
			// missing from the result maps to -1.
			int[] columnIndexes = getColumnIndex(DocumentInfo.KEYS, cursor);
			int[] authorIndexes = getColumnIndex(AuthorInfo.KEYS_ROLL, cursor);
			int[] exIndexes = getColumnIndex(DocumentExInfo.KEYS, cursor);

			for(int i = 0 ; i < count ; i++){
				cursor.moveToPosition(i);

				if(doc == null){
					doc = new DocumentInfo();
					doc.setFromCursor(cursor, columnIndexes);

					DocumentExInfo ex = new DocumentExInfo();
					ex.setFromCursor(cursor, exIndexes);
					doc.setEx(ex);
				}

				if(doc != null){

					AuthorInfo author = new AuthorInfo();
					author.setFromCursor(cursor, authorIndexes);

					doc.addAuthor(author);
				}

			}

		}catch(Exception e){
			Log.d("selectById DocumentInfo", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return doc;
	}


	/**
	 * Upsert into the user table, or the text file user table when textFile is set. Rows are keyed
	 * by the pair KEYS[0] = info.getNo() and KEYS[1] = info.getStart(). Uses the same
	 * update-then-insert retry scheme as updateEx. Both key values are added before the insert so
	 * the new row can be found by the same pair.
	 */
	public synchronized boolean addUserExtension(UserExtensionInfo info, boolean textFile){
		SQLiteDatabase db = null;
		ContentValues cv = null;
		String table = USER_TABLE_NAME;
		try{
			if(textFile){
				table = TEXTFILE_USER_TABLE_NAME;
			}
			cv = info.getContentValues(false);
			boolean ok = false;

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					if(db.update(table, cv, UserExtensionInfo.KEYS[0] + "=" + info.getNo() + " and " + UserExtensionInfo.KEYS[1] + "=" + info.getStart(), null) >= 1){
						ok = true;
					}
					break;
				}catch(Throwable th){
					Log.d("addUserExtension - update", Utility.toStack(th));
					if(i == DATABASE_RETRY - 1){
						return false;
					}
				}
			}
			if(ok){
				return true;
			}
			cv.put(UserExtensionInfo.KEYS[0], info.getNo());
			cv.put(UserExtensionInfo.KEYS[1], info.getStart());
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					long id = db.insert(table, "", cv);
					if(id >= 0){
						return true;
					}
				}catch(Throwable th){
					Log.d("addUserExtension - insert", Utility.toStack(th));
				}
			}
		} finally {
			close();
		}
		return false;
	}

	/**
	 * Deletes the entry for the pair no and start from the table chosen by textFile and returns
	 * the number of rows removed. The result is 0 when nothing matched or every try threw.
	 */
	public synchronized int deleteUserExtension(int no, int start, boolean textFile){

		String table = USER_TABLE_NAME;
		if(textFile){
			table = TEXTFILE_USER_TABLE_NAME;
		}

		try{
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					SQLiteDatabase db = getDb(true);
					return db.delete(table, UserExtensionInfo.KEYS[0] + "=" + no + " and " + UserExtensionInfo.KEYS[1] + "=" + start, null);
				}catch(Throwable th){
					Log.d("deleteUserExtension", Utility.toStack(th));
				}
			}
		} finally {
			close();
		}
		return 0;
	}

	/**
	 * Deletes every entry of no in the chosen table, whatever its start, with the same return
	 * convention as the overload that takes start.
	 */
	public synchronized int deleteUserExtension(int no, boolean textFile){

		String table = USER_TABLE_NAME;
		if(textFile){
			table = TEXTFILE_USER_TABLE_NAME;
		}

		try{
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					SQLiteDatabase db = getDb(true);
					return db.delete(table, UserExtensionInfo.KEYS[0] + "=" + no , null);
				}catch(Throwable th){
					Log.d("deleteUserExtension", Utility.toStack(th));
				}
			}
		} finally {
			close();
		}
		return 0;
	}


	/**
	 * Returns the extensions of no, optionally limited to starts in the half-open range from start
	 * up to end. With start 100 and end 200, rows with start 100 to 199 come back; end equal to
	 * start matches nothing. With a negative start, or end below start, the range filter is
	 * dropped. The list is never null, only empty.
	 */
	public synchronized ArrayList<Extension> selectUserExtensionById(int no, int start, int end, boolean textFile){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<Extension> list = new ArrayList<Extension>();

		String table = USER_TABLE_NAME;
		if(textFile){
			table = TEXTFILE_USER_TABLE_NAME;
		}

		try{
			String option = "";
			if((start >= 0) && (end >= start)){
				option = " and " + UserExtensionInfo.KEYS[1] + " >= "+start + " and "+ UserExtensionInfo.KEYS[1] +" < " + end;
			}
			// No order by is given, so rows come in whatever order SQLite returns them.
			db = getDb(true);
			cursor = db.query(false, table, null, UserExtensionInfo.KEYS[0] + "=" + no + option, null, null, null, null, null);

			int count = cursor.getCount();

			if(count == 0){
				return list;
			}

			int[] columnIndexes = getColumnIndex(UserExtensionInfo.KEYS, cursor);

			for(int i = 0 ; i < count ; i++){
				cursor.moveToPosition(i);

				UserExtensionInfo info = new UserExtensionInfo();
				info.setFromCursor(cursor, columnIndexes);

				list.add(info.getExtension());
			}

		}catch(Exception e){
			Log.d("selectUserExtensionById", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return list;
	}

	/**
	 * Recreates the view documentlist with the distinct document numbers matching where, then
	 * counts that view joined with doc_r. The result counts document-author pairs: three matching
	 * documents, one of them with two authors, give 4. The view stays in the database for the
	 * later list and random queries.
	 */
	public synchronized int getDocumentCount(String where){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int count = 0;

		try{
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{

					db = getDb(false);
					// Dropping first lets the view be rebuilt with a new filter on each call. The
					// where text is spliced into the SQL as written, so it must be valid SQLite
					// over the joined docs, docex, doc_r and person columns.
					db.execSQL("drop view if exists documentlist");
					db.execSQL("create view documentlist as select distinct docs.no from docs left outer join docex on docs.no = docex.docno join doc_r,person on docs.no = doc_r.no and doc_r.authorno = person.authorno"+ getOption(where, null, null));
					break;
				}catch(Throwable th){
					Log.d("getDocumentCount view", Utility.toStack(th));
				}
			}
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{

					db = getDb(false);
					cursor = db.rawQuery("select count(*) from documentlist,doc_r on doc_r.no = documentlist.no", null);

					int countdata = cursor.getCount();

					if(countdata == 0){
						return 0;
					}

					cursor.moveToPosition(0);
					count = cursor.getInt(0);
					break;

				}catch(Throwable th){
					Log.d("getDocumentCount", Utility.toStack(th));
				}
			}

		}catch(Exception e){
			Log.d("select DocumentInfo", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return count;
	}

	/**
	 * Reads the documents in documentlist, joined with docs, doc_r, person and a left outer join
	 * of docex, applying order and limit as given; the limit counts joined rows. Consecutive rows
	 * with the same number in column 0 become one DocumentInfo with one author per row. The order
	 * must therefore keep a document's rows together, or a number that returns later starts a
	 * second object. Returns an empty list when there are no rows or on any error.
	 */
	public synchronized ArrayList<DocumentInfo> getDocumentInfos(String where, String order, String limit, boolean textFile){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<DocumentInfo> list = new ArrayList<DocumentInfo>();

		try{
			String sql = "select * from documentlist left outer join docex on documentlist.no = docex.docno join docs,doc_r,person on documentlist.no = docs.no and documentlist.no = doc_r.no and doc_r.authorno = person.authorno"+ getOption(null, order, limit);

			db = getDb(false);
			cursor = db.rawQuery(sql, null);

			int count = cursor.getCount();

			if(count == 0){
				return list;
			}

			int tempId = -1;
			int[] columnIndexes = getColumnIndex(DocumentInfo.KEYS, cursor);
			int[] authorIndexes = getColumnIndex(AuthorInfo.KEYS_ROLL, cursor);
			int[] exIndexes = getColumnIndex(DocumentExInfo.KEYS, cursor);

			DocumentInfo doc = null;
			for(int i = 0 ; i < count ; i++){
				cursor.moveToPosition(i);

				int nowId = cursor.getInt(0);

				if(nowId != tempId){
					doc = new DocumentInfo();
					doc.setFromCursor(cursor, columnIndexes);

					DocumentExInfo ex = new DocumentExInfo();
					ex.setFromCursor(cursor, exIndexes);
					// A docex part with no file name, no positive page and no last view date is
					// treated as absent and stored as null.
					if(ex.getFilename().length()==0 && ex.getPage() <= 0 && ex.getLastviewdate().length() == 0){
						ex = null;
					}
					doc.setEx(ex);

					list.add(doc);
					// Remembering the current number lets the following rows of the same document
					// add their authors to it instead of creating a new document.
					tempId = doc.getNo();
				}
				if(doc != null){
					AuthorInfo author = new AuthorInfo();
					author.setFromCursor(cursor, authorIndexes);

					doc.addAuthor(author);
				}

			}

		}catch(Exception e){
			Log.d("select DocumentInfo", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return list;
	}

	/**
	 * Prefix search on authorS, ordered by authorS. str is bound as a parameter with % appended,
	 * so "ab" matches every value beginning with "ab" and an empty str matches every non-null
	 * value. Any % or _ inside str keeps its LIKE meaning.
	 */
	public synchronized ArrayList<AuthorInfo> selectAuthor(String str){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<AuthorInfo> list = new ArrayList<AuthorInfo>();

		try{

			db = getDb(false);
			cursor = db.rawQuery("select * from person" + getOption("authorS like ?", "authorS", null), new String[]{str + "%"});

			int count = cursor.getCount();

			if(count == 0){
				return list;
			}

			int[] columnIndexes = getColumnIndex(AuthorInfo.KEYS, cursor);

			for(int i = 0 ; i < count ; i++){
				cursor.moveToPosition(i);

				AuthorInfo author = new AuthorInfo();
				author.setFromCursor(cursor, columnIndexes);
				list.add(author);
			}

		}catch(Exception e){
			Log.d("select AuthorInfo", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return list;
	}



	/**
	 * Picks a random document from documentlist that has a non-empty url and no docex last view
	 * date, which includes documents without a docex row. Numbers in excludes are skipped. It
	 * first counts the candidates, then fetches the row at offset abs(random()) % count, so 7
	 * candidates give an offset from 0 to 6. The chosen number is loaded fully through selectById.
	 * Returns null when no candidate remains.
	 */
	public synchronized DocumentInfo getRandomDocumentInfo(ArrayList<DocumentInfo> excludes){
		try{
			StringBuilder sb = new StringBuilder();
			// For numbers 3 and 8 this appends " and documentlist.no not in (3,8)". An empty list
			// appends nothing.
			if(excludes.size() > 0){
				sb.append(" and documentlist.no not in (");
				boolean first = true;
				for(DocumentInfo doc:excludes){
					if(!first){
						sb.append(",");
					}else{
						first = false;
					}
					sb.append(doc.getNo());
				}
				sb.append(")");
			}

			String sqlgetall = "select count(*) from documentlist left outer join docex on documentlist.no = docex.docno join docs on documentlist.no = docs.no where docs.url <> '' and docex.lastviewdate is NULL" + sb.toString();

			SQLiteDatabase db = null;
			Cursor cursor = null;
			int count = 0;
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(false);
					cursor = db.rawQuery(sqlgetall, null);
					int countdata = cursor.getCount();

					if(countdata == 0){
						return null;
					}

					cursor.moveToPosition(0);
					count = cursor.getInt(0);
					if(count == 0){
						return null;
					}
					break;
				}catch(Throwable th){
					Log.d("getRandomDocumentInfo count", Utility.toStack(th));
				}finally{
					if(cursor != null){
						cursor.close();
					}
				}
			}

			int num = 0;
			String sql = "select documentlist.no from documentlist left outer join docex on documentlist.no = docex.docno join docs on documentlist.no = docs.no where docs.url <> '' and docex.lastviewdate is NULL" + sb.toString() + " limit (abs(random()) % "+count+"),1";
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(false);
					cursor = db.rawQuery(sql, null);
					int countdata = cursor.getCount();

					if(countdata == 0){
						return null;
					}

					cursor.moveToPosition(0);
					num = cursor.getInt(0);
					break;
				}catch(Throwable th){
					Log.d("getRandomDocumentInfo no", Utility.toStack(th));
				}finally{
					if(cursor != null){
						cursor.close();
					}
				}
			}


			// selectById takes the same monitor again on this thread, which Java allows, and
			// closes the database itself.
			return selectById(num);
		}catch(Exception e){
			Log.d("getRandomDocumentInfo", Utility.toStack(e));
		} finally {
			close();
		}

		return null;
	}


	/**
	 * Unpacks the integer made by getIntDate. Each year has 384 slots (12 months of 32), each
	 * month 32, and the day is stored minus one. A remainder of 78 within a year gives month
	 * 78/32+1 = 3 and day 78%32+1 = 15. Zero or negative values give an empty string. The result
	 * has no zero padding.
	 */
	public static String getStringDate(int date){
		if(date <= 0){
			return "";
		}

		int year = date/384;
		date %= 384;
		int month = date/32 +1;
		date %=32;
		int day = date + 1;

		return year + "/" + month + "/" + day;

	}

	/**
	 * Packs year, month and day from date[0], date[1] and date[2]: month 3, day 15 adds 2*32+14 =
	 * 78 to year*384. There is no range check, and the array needs at least three entries.
	 */
	public static int getIntDate(int [] date){
		return (date[0] * 384) + ((date[1]-1) * 32) + (date[2]-1);
	}

	/**
	 * Parses "year/month/day" with each part trimmed, then packs it like the array overload. Null,
	 * fewer than two slashes or a non-numeric part return 0, which getStringDate turns into an
	 * empty string.
	 */
	public static int getIntDate(String date){
		if(date == null){
			return 0;
		}
		int pos1 = date.indexOf("/");
		if(pos1 < 0){
			return 0;
		}
		int pos2 = date.indexOf("/", pos1+1);
		if(pos2 < 0){
			return 0;
		}

		int year = 0;
		int month = 0;
		int day = 0;
		try{
			year = Integer.parseInt(date.substring(0, pos1).trim());
			month = Integer.parseInt(date.substring(pos1+1, pos2).trim());
			day = Integer.parseInt(date.substring(pos2+1).trim());
		}catch(NumberFormatException ne){
			return 0;
		}

		return (year * 384) + ((month-1) * 32) + (day-1);
	}

	/**
	 * Returns today as "year/month/day" without padding, the format getIntDate parses. One is
	 * added to Calendar.MONTH because that field counts from 0.
	 */
	public static String getNow(){
		Calendar date = Calendar.getInstance();
		return String.valueOf(date.get(Calendar.YEAR)) + "/" + String.valueOf(date.get(Calendar.MONTH)+1) + "/" + String.valueOf(date.get(Calendar.DAY_OF_MONTH));
	}


	/**
	 * Builds comma-separated ? markers for a parameterised insert: 3 gives "?,?,?" and 0 gives an
	 * empty string.
	 */
	private String getPlaceholders(int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 0 ; i < count ; i++){
			if(i != 0){
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Joins column names with commas, so {a, b} gives "a,b". Statements built from it must bind
	 * values in the same order.
	 */
	public static String getKeys(String[] keys){
		StringBuilder sb = new StringBuilder();
		for(int i = 0 ;i < keys.length ; i++){
			if(i != 0){
				sb.append(",");
			}
			sb.append(keys[i]);
		}
		return sb.toString();
	}

	/**
	 * Builds the column list of a CREATE TABLE: keys a and b with types INTEGER and TEXT and
	 * primaryKey a give "(a INTEGER PRIMARY KEY,b TEXT)". types needs at least as many entries as
	 * keys. A null primaryKey marks no column, because equals(null) is false.
	 */
	public static String getCreate(String[] keys, String[] types, String primaryKey){
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for(int i = 0 ;i < keys.length ; i++){
			if(i != 0){
				sb.append(",");
			}
			sb.append(keys[i]);
			sb.append(" ");
			sb.append(types[i]);
			if(keys[i].equals(primaryKey)){
				sb.append(" PRIMARY KEY");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Appends where, order by and limit clauses in that fixed order, each only when it is not
	 * null. Each clause starts with a space so the result can follow a table name directly. All
	 * three null give an empty string.
	 */
	private static String getOption(String where, String order, String limit){
		StringBuilder sb = new StringBuilder();
		if(where != null){
			sb.append(" where ");
			sb.append(where);
		}
		if(order != null){
			sb.append(" order by ");
			sb.append(order);
		}
		if(limit != null){
			sb.append(" limit ");
			sb.append(limit);
		}
		return sb.toString();
	}

	/**
	 * Maps each key to its column position in cursor, -1 when the column is absent. The
	 * setFromCursor methods receive this array in key order.
	 */
	public static int[] getColumnIndex(String[] keys, Cursor cursor){
		int length = keys.length;
		int[] result = new int[length];
		for(int i = 0 ; i < length ; i++){
			result[i] = cursor.getColumnIndex(keys[i]);
		}
		return result;
	}


	/**
	 * Lists the saved searches of the plain or text file table, ordered by KEYS[1]. Returns an
	 * empty list when there are none or on error.
	 */
	public synchronized ArrayList<CustomSearch> getCustomSearch(boolean textFile){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<CustomSearch> list = new ArrayList<CustomSearch>();

		String table = USERSEARCH_TABLE_NAME;

		if(textFile){
			table = TEXTUSERSEARCH_TABLE_NAME;
		}

		try{

			db = getDb(true);
			cursor = db.query(false, table, null, null, null, null, null, CustomSearch.KEYS[1], null);

			int count = cursor.getCount();

			if(count == 0){
				return list;
			}

			int[] indexs = getColumnIndex(CustomSearch.KEYS, cursor);

			for(int i = 0 ; i < count ; i++){
				cursor.moveToPosition(i);

				CustomSearch search = new CustomSearch();
				search.setFromCursor(cursor, indexs);

				list.add(search);
			}

		}catch(Exception e){
			Log.d("getCustomSearch", Utility.toStack(e));
		}finally{
			if(cursor != null) cursor.close();
			close();
		}
		return list;
	}

	/**
	 * Returns true when another saved search already has title in KEYS[1]. Passing nowData
	 * excludes its own id, so an entry being edited does not match itself. A null title is bound
	 * as the text "null". Errors return false.
	 */
	public synchronized boolean isCustomSearchExists(String title, CustomSearch nowData, boolean textFile){
		SQLiteDatabase db = null;
		Cursor cursor = null;

		String table = USERSEARCH_TABLE_NAME;

		if(textFile){
			table = TEXTUSERSEARCH_TABLE_NAME;
		}

		try{

			db = getDb(true);
			String where = CustomSearch.KEYS[1] + "=?";

			if(nowData != null){
				where = where + " and " + CustomSearch.KEYS[0] + "!=" + nowData.getId();
			}

			cursor = db.query(false, table, null, where, new String[]{String.valueOf(title)}, null, null, null, "1");

			int count = cursor.getCount();

			if(count == 0){
				return false;
			}

		}catch(Exception e){
			Log.d("getCustomSearchExists", Utility.toStack(e));
			return false;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			close();
		}
		return true;
	}

	/**
	 * Upsert by id. If the update changes a row, the method returns search.getId(); otherwise the
	 * values are inserted and the new row id is returned. The result is -1 when the update threw
	 * on every try or no insert succeeded.
	 */
	public synchronized long addCustomSearch(CustomSearch search, boolean textFile){
		SQLiteDatabase db = null;
		ContentValues cv = null;
		String table = USERSEARCH_TABLE_NAME;
		if(textFile){
			table = TEXTUSERSEARCH_TABLE_NAME;
		}

		try{
			cv = search.getContentValues(false);
			boolean ok = false;

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					int success = db.update(table, cv, CustomSearch.KEYS[0] + "=" + search.getId(), null);
					if(success >= 1){
						ok = true;
					}
					break;
				}catch(Throwable th){
					Log.d("addCustomSearch - update", Utility.toStack(th));
					if(i == DATABASE_RETRY - 1){
						return -1;
					}
				}
			}
			if(ok){
				return search.getId();
			}
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					long id = db.insert(table, "", cv);
					if(id >= 0){
						return id;
					}
				}catch(Throwable th){
					Log.d("addCustomSearch - insert", Utility.toStack(th));
				}
			}
		}finally{
			close();
		}
		return -1;
	}

	/**
	 * Returns the number of rows removed for id, or 0 when none matched or every try threw.
	 */
	public synchronized int deleteCustomSearch(long id, boolean textFile){

		String table = USERSEARCH_TABLE_NAME;
		if(textFile){
			table = TEXTUSERSEARCH_TABLE_NAME;
		}

		try{
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					SQLiteDatabase db = getDb(true);
					return db.delete(table, CustomSearch.KEYS[0] + "=" + id, null);
				}catch(Throwable th){
					Log.d("deleteCustomSearch", Utility.toStack(th));
				}
			}
		}finally{
			close();
		}
		return 0;
	}


	/**
	 * Returns all dictionary entries ordered by KEYS[1], or an empty list when there are none or
	 * on error.
	 */
	public synchronized ArrayList<TtsDicItem> getTtsDicItem(){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<TtsDicItem> list = new ArrayList<TtsDicItem>();

		String table = TTSDICTIONARY_TABLE_NAME;

		try{

			db = getDb(true);
			cursor = db.query(false, table, null, null, null, null, null, TtsDicItem.KEYS[1], null);

			int count = cursor.getCount();

			if(count == 0){
				return list;
			}

			int[] indexs = getColumnIndex(TtsDicItem.KEYS, cursor);

			for(int i = 0 ; i < count ; i++){
				cursor.moveToPosition(i);

				TtsDicItem item = new TtsDicItem();
				item.setFromCursor(cursor, indexs);

				list.add(item);
			}

		}catch(Exception e){
			Log.d("getTtsDicItem", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}
			close();
		}
		return list;
	}

	/**
	 * Duplicate check on KEYS[2] matched against kanji, excluding nowData's id when nowData is
	 * given. Errors return false.
	 */
	public synchronized boolean isTtsDicItemExists(String kanji, TtsDicItem nowData){
		SQLiteDatabase db = null;
		Cursor cursor = null;

		String table = TTSDICTIONARY_TABLE_NAME;

		try{

			db = getDb(true);
			String where = TtsDicItem.KEYS[2] + "=?";

			if(nowData != null){
				where = where + " and " + TtsDicItem.KEYS[0] + "!=" + nowData.getId();
			}

			cursor = db.query(false, table, null, where, new String[]{String.valueOf(kanji)}, null, null, null, "1");

			int count = cursor.getCount();

			if(count == 0){
				return false;
			}

		}catch(Exception e){
			Log.d("isTtsDicItemExists", Utility.toStack(e));
			return false;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			close();
		}
		return true;
	}


	/**
	 * Same update-by-id then insert flow as addCustomSearch, applied to dictionary entries.
	 */
	public synchronized long addTtsDicItem(TtsDicItem item){
		SQLiteDatabase db = null;
		ContentValues cv = null;
		String table = TTSDICTIONARY_TABLE_NAME;

		try{
			cv = item.getContentValues(false);
			boolean ok = false;

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					int success = db.update(table, cv, TtsDicItem.KEYS[0] + "=" + item.getId(), null);
					if(success >= 1){
						ok = true;
					}
					break;
				}catch(Throwable th){
					Log.d("addTtsDicItem - update", Utility.toStack(th));
					if(i == DATABASE_RETRY - 1){
						return -1;
					}
				}
			}
			if(ok){
				return item.getId();
			}
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					long id = db.insert(table, "", cv);
					if(id >= 0){
						return id;
					}
				}catch(Throwable th){
					Log.d("addTtsDicItem - insert", Utility.toStack(th));
				}
			}
		}finally{
			close();
		}
		return -1;
	}

	/**
	 * Upsert keyed by the KEYS[2] column instead of the id, so every row whose KEYS[2] equals
	 * kanji gets the new values. Returns 1 when at least one row was updated and 2 when a new row
	 * was inserted. Returns 0 when the update threw on every try or no insert succeeded.
	 */
	public synchronized int addTtsDicItem(String kanji, String yomi){

		TtsDicItem item = new TtsDicItem(-1L, yomi, kanji);

		SQLiteDatabase db = null;
		ContentValues cv = null;
		String table = TTSDICTIONARY_TABLE_NAME;

		try{
			cv = item.getContentValues(false);
			int success = 0;

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					success = db.update(table, cv, TtsDicItem.KEYS[2] + "=?", new String[]{String.valueOf(item.getKanji())});
					break;
				}catch(Throwable th){
					Log.d("addTtsDicItem - update", Utility.toStack(th));
					if(i == DATABASE_RETRY - 1){
						return 0;
					}
				}
			}
			if(success >= 1){
				return 1;
			}
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					long id = db.insert(table, "", cv);
					if(id >= 0){
						return 2;
					}
				}catch(Throwable th){
					Log.d("addTtsDicItem - insert", Utility.toStack(th));
				}
			}
		}finally{
			close();
		}
		return 0;
	}


	/**
	 * Deletes the entries whose ids appear in delete; ids 4 and 9 build "KEYS[0] in (4,9)". An
	 * empty list returns 0 without touching the database. Otherwise returns the number of rows
	 * removed.
	 */
	public synchronized int deleteTtsDicItem(ArrayList<TtsDicItem> delete){
		String table = TTSDICTIONARY_TABLE_NAME;
		// null のときは全件削除
		String where = null;
		if(delete != null){
			if(delete.size() == 0){
				return 0;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("(");

			boolean first = true;
			for(TtsDicItem item:delete){
				if(first != true){
					sb.append(",");
				}else{
					first = false;
				}
				sb.append(item.getId());
			}

			sb.append(")");
			where = TtsDicItem.KEYS[0] + " in " + sb.toString();
		}

		try{
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					SQLiteDatabase db = getDb(true);
					return db.delete(table, where, null);
				}catch(Throwable th){
					Log.d("deleteTtsDicItem", Utility.toStack(th));
				}
			}
		}finally{
			close();
		}
		return 0;
	}


	/**
	 * Counts text file rows matching where, which follows " where " verbatim, or counts all rows
	 * when where is null.
	 */
	public synchronized int getTextFileCount(String where){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int count = 0;

		try{
			String sql = "select count(*) from " + TEXTFILELIST_TABLE_NAME+ getOption(where, null, null);

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{

					db = getDb(false);
					cursor = db.rawQuery(sql, null);

					int countdata = cursor.getCount();

					if(countdata == 0){
						return 0;
					}

					cursor.moveToPosition(0);
					count = cursor.getInt(0);
					break;
				}catch(Throwable th){
					Log.d("getTextFileCount", Utility.toStack(th));
				}
			}

		}catch(Exception e){
			Log.d("select getTextFileCount", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return count;
	}

	/**
	 * Returns text file rows filtered, ordered and limited as given, or an empty list when there
	 * are none or on error.
	 */
	public synchronized ArrayList<TextFile> getTextFileInfos(String where, String order, String limit, boolean textFile){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<TextFile> list = new ArrayList<TextFile>();

		try{
			String sql = "select * from " + TEXTFILELIST_TABLE_NAME + getOption(where, order, limit);

			db = getDb(false);
			cursor = db.rawQuery(sql, null);

			int count = cursor.getCount();

			if(count == 0){
				return list;
			}

			int[] columnIndexes = getColumnIndex(TextFile.KEYS, cursor);

			for(int i = 0 ; i < count ; i++){
				cursor.moveToPosition(i);
				TextFile txt = new TextFile();
				txt.setFromCursor(cursor, columnIndexes);

				list.add(txt);
			}

		}catch(Exception e){
			Log.d("select getTextFileInfos", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return list;
	}

	/**
	 * Returns one text file by KEYS[0], or null when it is absent or on error.
	 */
	public synchronized TextFile getTextFileInfo(int id){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			String sql = "select * from " + TEXTFILELIST_TABLE_NAME + getOption(TextFile.KEYS[0] + "=" + id, null, "1");

			db = getDb(false);
			cursor = db.rawQuery(sql, null);

			int count = cursor.getCount();

			if(count == 0){
				return null;
			}

			int[] columnIndexes = getColumnIndex(TextFile.KEYS, cursor);

			cursor.moveToPosition(0);
			TextFile txt = new TextFile();
			txt.setFromCursor(cursor, columnIndexes);
			return txt;

		}catch(Exception e){
			Log.d("select getTextFileInfo", Utility.toStack(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}

			close();
		}
		return null;
	}

	/**
	 * Upsert by textFile.getNo(). Returns that number after an update, the new row id after an
	 * insert, or -1 on failure.
	 */
	public synchronized long addTextFile(TextFile textFile){
		SQLiteDatabase db = null;
		ContentValues cv = null;
		String table = TEXTFILELIST_TABLE_NAME;

		try{
			cv = textFile.getContentValues(false);
			boolean ok = false;

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					int success = db.update(table, cv, TextFile.KEYS[0] + "=" + textFile.getNo(), null);
					if(success >= 1){
						ok = true;
					}
					break;
				}catch(Throwable th){
					Log.d("addTextFile - update", Utility.toStack(th));
					if(i == DATABASE_RETRY - 1){
						return -1;
					}
				}
			}
			if(ok){
				return textFile.getNo();
			}

			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					db = getDb(true);
					long id = db.insert(table, "", cv);
					if(id >= 0){
						return id;
					}
				}catch(Throwable th){
					Log.d("addTextFile - insert", Utility.toStack(th));
				}
			}
		}finally{
			close();
		}
		return -1;
	}

	/**
	 * Returns the number of text file rows removed for id, or 0 when none matched or every try
	 * threw.
	 */
	public synchronized int deleteTextFile(long id){
		try{
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				try{
					SQLiteDatabase db = getDb(true);
					return db.delete(TEXTFILELIST_TABLE_NAME, TextFile.KEYS[0] + "=" + id, null);
				}catch(Throwable th){
					Log.d("deleteTextFile", Utility.toStack(th));
				}
			}
		}finally{
			close();
		}
		return 0;
	}


	/**
	 * Clears a text file's reading state by setting KEYS[13] to 0 and KEYS[14] to NULL. Returns
	 * true once the update runs without throwing, even if no row has number no.
	 */
	public synchronized boolean setTextNotRead(long no){
		try{
			ContentValues cv = new ContentValues();
			cv.put(TextFile.KEYS[13], 0);
			cv.put(TextFile.KEYS[14], (Integer)null);
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				SQLiteDatabase db;
				try{
					db = getDb(true);
					db.update(TEXTFILELIST_TABLE_NAME, cv, TextFile.KEYS[0] + "=" + no, null);
					return true;
				}catch(Throwable th){
					Log.d("setTextNotRead", Utility.toStack(th));
				}
			}
		}catch(Throwable th){
			Log.d("setTextNotRead", Utility.toStack(th));
		} finally {
			close();
		}
		return false;
	}


	/**
	 * Copies reading state from a DocumentExInfo onto the text file row item.getNo(). KEYS[13]
	 * gets page minus one, so page 5 stores 4. KEYS[14] gets the packed date from getIntDate,
	 * which is 0 when lastviewdate cannot be parsed.
	 */
	public synchronized boolean setTextReaded(DocumentExInfo item){
		try{
			ContentValues cv = new ContentValues();
			cv.put(TextFile.KEYS[13], item.getPage()-1);
			cv.put(TextFile.KEYS[14], getIntDate(item.getLastviewdate()));
			for(int i = 0 ; i < DATABASE_RETRY ; i++){
				SQLiteDatabase db;
				try{
					db = getDb(true);
					db.update(TEXTFILELIST_TABLE_NAME, cv, TextFile.KEYS[0] + "=" + item.getNo(), null);
					return true;
				}catch(Throwable th){
					Log.d("setTextReaded", Utility.toStack(th));
				}
			}
		}catch(Throwable th){
			Log.d("setTextReaded", Utility.toStack(th));
		} finally {
			close();
		}
		return false;
	}

	/**
	 * Returns an open handle that is neither locked nor inside a transaction. A transaction still
	 * open on the handle is ended first; it commits or rolls back depending on whether it was
	 * marked successful. Then, while any lock is reported, the handle is closed, or it is still in
	 * a transaction, the method sleeps LOCK_INTERVAL ms and asks again. There is no timeout.
	 */
	private SQLiteDatabase getDb(boolean isWritable){
		SQLiteDatabase db = null;
		if(isWritable){
			db = getWritableDatabase();
		}else{
			db = getReadableDatabase();
		}

		if(db.inTransaction()){
			db.endTransaction();
		}
		while((db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) || (!db.isOpen()) || db.inTransaction()){
			try {
				Thread.sleep(LOCK_INTERVAL);
			} catch (InterruptedException e) {
			}
			// Asking the helper again picks up a reopened handle if the previous one was closed in
			// the meantime.
			if(isWritable){
				db = getWritableDatabase();
			}else{
				db = getReadableDatabase();
			}
			if(db.inTransaction()){
				db.endTransaction();
			}
		}
		return db;
	}
}
