/*
 * Reacts to download-complete broadcasts by looking up the finished download and passing its file
 * to downloaded only when the row exists, its status is successful, it has a local URI and the
 * file is on disk; each early return closes the cursor first. downloaded accepts only files
 * directly inside the app's external downloads folder, and starts a BooklistUpdater for the list
 * file or a TextUpdater for numbered text and zip files.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.net.URI;

/**
 * ダウンロード完了通知のブロードキャストを受け取るレシーバ。
 * (ダウンロードマネージャがバックグラウンドのダウンロードを終えると呼ばれる)
 *
 */
public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		if (status != DownloadManager.STATUS_SUCCESSFUL) {
			cursor.close();
			return;
		}
		String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		if (uriStr == null) {
			cursor.close();
			return;
		}
		File file = new File(URI.create(uriStr));
		// The title is read before the cursor is closed because it is passed on to the text
		// updater.
		String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
		cursor.close();
		if (!file.exists()) return;
		downloaded(context, file, title);
	}

	/**
	 * ダウンロードを終えたファイルを登録する(Downloaderからも呼ばれる)
	 */
	public static void downloaded(Context context, File file, String title) {
		//アプリのダウンロードフォルダ直下のファイルのみ扱う
		File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File listFile = new File(downloadDir, SettingPreferenceActivity.AOZORALISTFILE);
		// Only direct children of the folder pass; files in subfolders or anywhere else are
		// ignored.
		if (!file.getParentFile().equals(downloadDir)) return;

		if (file.equals(listFile)) {
			//zipはlist.zipのみ
			BooklistUpdater updater = new BooklistUpdater(context, file);
			updater.start();
		} else if (file.getName().matches("[0-9]+s*.(zip|txt)")) {
			//番号.txt or 番号s.zipのみダウンロードされる
			TextUpdater updater = new TextUpdater(context, file, title);
			updater.start();
		}
		return;
	}

}
