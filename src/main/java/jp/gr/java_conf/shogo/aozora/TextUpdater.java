/*
 * Runs on its own thread. It takes the book number from the downloaded file's name, empties the
 * folder of that number under the app's external files directory, and unzips a .txt file or copies
 * the file into it. It then records the path and date through DatabaseHelper.updateEx and either
 * opens the book list or posts a completion notice. Inside the try, the downloaded file is deleted
 * when run ends, and the folder is removed again when no text results or a step throws.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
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
		// Keeps the leading digits: "1234s.zip" becomes "1234", which is 1234. This runs before
		// the try, so a name without leading digits throws NumberFormatException out of run before
		// the finally is reached.
		int no = Integer.parseInt(name.replaceAll("[^0-9].*", ""));
		File folder = new File(context.getExternalFilesDir(""), String.valueOf(no));
		try {
			// Clearing first removes whatever an earlier download of the same number left in the
			// folder.
			Utility.deleteFolder(folder);
			folder.mkdirs();
			File bookfile = null;
			if (name.toLowerCase(Locale.JAPANESE).endsWith(".zip")) {
				bookfile = Utility.unZip(file, folder, ".txt", false);
			} else {
				bookfile = new File(folder, name);
				if (!Utility.copy(file, bookfile)) bookfile = null;
			}
			// A null bookfile from either branch means there is no text, so the folder is removed
			// and nothing is registered.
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
			//ダウンロードのみなら完了を通知し、タップで一覧画面(ダウンロード済み未読)を開く
			} else if (PreferenceManager.getDefaultSharedPreferences(context).getString("downloadnotice", "on").equals("on")) {
				Intent intent = new Intent(context, AozoraBooksActivity.class);
				intent.putExtra("select", 1);
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(context);
				// Notification channels exist from API 26, and on those versions the builder needs
				// the channel id.
				if (Build.VERSION.SDK_INT >= 26) {
					manager.createNotificationChannel(new NotificationChannel("download", context.getString(R.string.downloadfinish), NotificationManager.IMPORTANCE_DEFAULT));
					builder.setChannelId("download");
				}
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(title).setContentText(context.getString(R.string.downloadfinish))
					.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true);
				// The book number is the notification id, so downloading the same book again
				// replaces its earlier notice.
				manager.notify(no, builder.build());
			}
		} catch (Exception e) {
			Log.d("TextUpdater", Utility.toStack(e));
			Utility.deleteFolder(folder);
		} finally {
			file.delete();
			// Dropping the context means the finished thread keeps no reference to it.
			context = null;
		}
	}
}
