/*
 * Copies one URL into a file on its own thread, then registers the file through
 * DownloadReceiver.downloaded in the same way as a download manager download. On any failure it
 * stores errormessage, deletes dest and, when dest is the book list file, writes an error status
 * to the "listdownload" preference instead of registering anything.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * アプリ内蔵のダウンローダ。
 * ダウンロードを終えるとダウンロードマネージャ経由と同じくDownloadReceiver.downloadedで登録する
 */
public class Downloader extends Thread {

	private Context context;
	private String url;
	private File dest;
	private String title;
	/** エラー内容(成功時はnull) */
	public String errormessage = null;

	public Downloader(Context context, String url, File dest, String title) {
		this.context = context;
		this.url = url;
		this.dest = dest;
		this.title = title;
	}

	@Override
	public void run() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)new URL(url).openConnection();
			// Only a 200 response is copied; any other code becomes an IOException, so the catch
			// handles it like a network error.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
			InputStream in = con.getInputStream();
			FileOutputStream out = new FileOutputStream(dest);
			// The finally closes both streams whether or not the copy fails.
			try {
				Utility.copy(in, out);
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			errormessage = url + "\n" + e.toString();
			// Deleting dest means no partial file remains at that path after an error.
			dest.delete();
			//リストの更新中表示を終える
			if (SettingPreferenceActivity.AOZORALISTFILE.equals(dest.getName())) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("listdownload", "更新エラー " + DatabaseHelper.getNow());
				editor.commit();
			}
			// The return skips registration; the outer finally still disconnects.
			return;
		} finally {
			if (con != null) con.disconnect();
		}
		// Reached only after the copy finished without an exception.
		DownloadReceiver.downloaded(context, dest, title);
	}
}
