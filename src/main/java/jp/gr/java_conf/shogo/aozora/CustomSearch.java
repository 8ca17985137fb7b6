/*
 * A saved custom search: a row id and a name mapped to the columns "no" and "customname", with
 * KEYS and TYPES as parallel lists. Its parameter object is serialized to a file named by the id,
 * under the app's external "CustomSearch" folder. setFromCursor, inputValues and getContentValues
 * all follow the KEYS order.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.Serializable;

public class CustomSearch implements Serializable{

	private static final long serialVersionUID = 8053618049190124139L;
	public static final String[] KEYS = { "no", "customname" };
	public static final String[] TYPES = { "INTEGER", "TEXT" };
	public static final String FOLDERNAME = "CustomSearch";
	private long id;
	private String name;

	public CustomSearch(){
		id = -1;
		name = null;
	}

	public long getId(){
		return id;
	}

	public void setId(long id){
		this.id = id;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public SQLiteStatement inputValues(SQLiteStatement state){
		state.bindLong(1, id);
		state.bindString(2, name);
		return state;
	}

	private String getFilename(boolean temp){
		String filename = String.valueOf(id);
		if(temp){
			// Id 12 gives "12", or "t12" for the temporary copy; an unsaved object with id -1
			// gives "-1".
			filename = "t"+filename;
		}
		return filename;
	}

	public Serializable getParam(Context context, boolean temp){
		return Utility.readData(new File(context.getExternalFilesDir(FOLDERNAME),
				getFilename(temp)));
	}

	public void setParam(Context context, Serializable obj, boolean temp){
		Utility.writeData(obj, new File(context.getExternalFilesDir(FOLDERNAME),
				getFilename(temp)));
	}

	public void deleteParam(Context context, boolean temp){
		new File(context.getExternalFilesDir(FOLDERNAME), getFilename(temp)).delete();
	}

	public void setFromCursor(Cursor cursor, int[] columns){
		setId(cursor.getInt(columns[0]));
		setName(cursor.getString(columns[1]));
	}

	public ContentValues getContentValues(boolean noinit){
		ContentValues values = new ContentValues();
		if(!"".equals(name) && name != null){
			values.put(KEYS[1], name);
		}
		// Without noinit, or while the id is negative, "no" is left out. Example: a new object
		// named "x" yields only customname.
		if(noinit){
			if(id >= 0){
				values.put(KEYS[0], id);
			}
		}
		return values;
	}
}
