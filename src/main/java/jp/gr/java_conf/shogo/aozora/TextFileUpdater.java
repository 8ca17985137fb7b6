/*
 * Background thread that registers or refreshes a text-file entry. When adding, it inserts a
 * database row to get the entry number, prepares that entry's folder, unzips or copies the source
 * into it, then saves the final path and input date; when editing, it only clears the entry's
 * cache folder. Afterwards it either asks the activity to open the book or builds a Book, polls
 * every three seconds until it completes, then calls update. On an exception a new row and folder
 * are removed, and in every case a source file lying directly in the app's downloads folder is
 * deleted.
 */
package jp.gr.java_conf.shogo.aozora;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class TextFileUpdater extends Thread {
	
	private AozoraBooksActivity context;
	private TextFile textfile;
	private boolean open;
	private boolean add;
	
	public TextFileUpdater(AozoraBooksActivity context, TextFile textfile, boolean add, boolean open) {
		this.context = context;
		this.textfile = textfile;
		this.add = add;
		this.open = open;
	}
	
	public void run() {
		File textfolder = null;
		File originalfolder = null;
		long no = -1;
		DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
		File file = new File(textfile.getFilename());
		try {
			// A missing, non-regular or empty source ends the thread with nothing registered; the
			// finally block still runs.
			if (!file.exists() || !file.isFile() || file.length() == 0) {
				return;
			}
			if (add) {
				// The first insert supplies the number that getFolder needs; addTextFile is called
				// again once the real path and date are known.
				no = dbhelper.addTextFile(textfile);
				textfile.setNo(no);
				textfolder = textfile.getFolder(context);
				if (!textfolder.exists()) {
					textfolder.mkdirs();
				} else if (!textfolder.isDirectory()) {
					textfolder.delete();
					textfolder.mkdirs();
				}

				File bookfile = null;
				// Names containing ".zip" after the first character are unzipped for a .txt entry;
				// anything else is copied and its parent folder is passed to Book.
				if (file.getName().toLowerCase(Locale.JAPANESE).lastIndexOf(".zip") > 0) {
					bookfile = Utility.unZip(file, textfolder, ".txt", false);
				} else {
					bookfile = new File(textfolder, file.getName());
					Utility.copy(file, bookfile);
					originalfolder = file.getParentFile();
				}

				// A failed unzip or copy removes the new row and folder before reporting the
				// error.
				if (bookfile == null || !bookfile.exists()) {
					dbhelper.deleteTextFile(no);
					Utility.deleteFolder(textfolder);
					context.showMessage(R.string.entryerror);
					return;
				}
				
				textfile.setFilename(bookfile.getAbsolutePath());
				textfile.setInputdate(DatabaseHelper.getNow());
				dbhelper.addTextFile(textfile);
			} else {
				no = textfile.getNo();
				File cache = new File(textfile.getFolder(context), "cache");
				Utility.deleteFolder(cache);
			}
			
			if (open) {
				context.openBook((int)no, AozoraBooksActivity.MODE_TEXT);
			} else {
				Book book = new Book(context, (int)no, null, true, originalfolder);
				while (!book.isCompleted())
					sleep(3000);
				context.update();
			}

		} catch (Exception e) {
			Log.d("TextFileUpdater", Utility.toStack(e));
			// 作り直しの失敗では既存の登録を残す
			if (add) dbhelper.deleteTextFile(no);
			if (textfolder != null && textfolder.exists())
				Utility.deleteFolder(textfolder);
			context.showMessage(R.string.entryerror);
		} finally {
			// Remove the source file when it was placed in the app's download folder
			try {
				if (file.getAbsoluteFile().getParentFile().equals(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)))
					file.delete();
			} catch (Exception ee) {
				Log.d("TextFileUpdater", Utility.toStack(ee));
			}
			// Drops the references once the thread finishes so the activity is not held.
			context = null;
			textfile = null;
		}
	}
	
}
