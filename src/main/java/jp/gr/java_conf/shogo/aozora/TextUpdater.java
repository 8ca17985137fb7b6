package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * ダウンロードした青空文庫の作品(番号[s].zip|txt)を作品フォルダに置いて登録する。
 * 番号の後のsは読み終えたら開く印
 */
public class TextUpdater extends Thread {

	private Context context;
	private File file;
	private String title;

	public TextUpdater(Context context, File file, String title) {
		this.context = context;
		this.file = file;
		this.title = title;
	}

	@Override
	public void run() {
		String name = file.getName();
		int no = Integer.parseInt(name.replaceAll("[^0-9].*", ""));
		File folder = new File(context.getExternalFilesDir(""), String.valueOf(no));
		try {
			Utility.deleteFolder(folder);
			folder.mkdirs();
			File bookfile = null;
			if (name.toLowerCase(Locale.JAPANESE).endsWith(".zip")) {
				bookfile = Utility.unZip(file, folder, ".txt", false);
			} else {
				bookfile = new File(folder, name);
				if (!Utility.copy(file, bookfile)) bookfile = null;
			}
			if (bookfile == null) {
				Log.d("TextUpdater", "no text: " + title);
				Utility.deleteFolder(folder);
				return;
			}
			DocumentExInfo ex = new DocumentExInfo();
			ex.setNo(no);
			ex.setFilename(bookfile.getAbsolutePath());
			ex.setDownloaddate(DatabaseHelper.getNow());
			DatabaseHelper.getInstance(context).updateEx(ex);

			//読む指定なら一覧画面から開く
			if (name.indexOf('s') > 0) {
				Intent intent = new Intent(context, AozoraBooksActivity.class);
				intent.putExtra("no", no);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.d("TextUpdater", Utility.toStack(e));
			Utility.deleteFolder(folder);
		} finally {
			file.delete();
			context = null;
		}
	}
}
