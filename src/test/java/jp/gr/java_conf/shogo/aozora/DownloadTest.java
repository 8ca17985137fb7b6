package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 作品リストと作品のダウンロード: テストが127.0.0.1に立てたサーバから、内蔵ダウンローダとダウンロードマネージャで */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Catalogue column header with 19 columns; the test rows fill the same 19, the last being the
	 * text file URL.
	 */
	private static final String HEAD = "作品ID,作品名,作品名読み,ソート用読み,副題,副題読み,文字遣い種別,作品著作権フラグ,公開日,人物ID,姓,名,姓読み,名読み,姓読みソート用,名読みソート用,役割フラグ,底本初版発行年1,テキストファイルURL\r\n";
	/**
	 * Maps a request path to its response body; paths missing from the map get a 404 with no body.
	 * Tests can add entries before a download.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private HttpServer server;
	private Context ctx;
	private SharedPreferences pref;
	private File downloads;

	@Before
	public void setUp() throws Exception {
		ListScreenTest.resetSingletons();
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		downloads = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Port 0 lets the system choose a free port, and url() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = files.get(ex.getRequestURI().getPath());
			// A length of -1 means no response body, which is used for the 404 case.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// Shared tail of both rows: empty subtitle columns through the first-edition year, ending
		// with the comma before the URL.
		String row = ",,,新字新仮名,なし,1999-01-01,000148,夏目,漱石,なつめ,そうせき,なつめ,そうせき,著者,1905（明治38）年10月6日,";
		// The catalogue lists works 789 and 752, but only 789's zip is served here, so a download
		// of 752 gets a 404 unless a test adds it.
		files.put("/list.zip", zip("list.csv", (HEAD + "789,吾輩は猫である,わがはいはねこである,わかはいはねこてある" + row + url("/789_ruby.zip") + "\r\n"
				+ "752,坊っちゃん,ぼっちゃん,ほっちやん" + row + url("/752_ruby.zip") + "\r\n").getBytes("Windows-31J")));
		files.put("/789_ruby.zip", zip("wagahaiwa_nekodearu.txt", "吾輩は猫である。名前はまだ無い。".getBytes("Shift_JIS")));
		pref.edit().putString("aozoralist", url("/list.zip")).putString("advertisement", "off").commit();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static byte[] zip(String name, byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			zos.putNextEntry(new ZipEntry(name));
			zos.write(data);
		}
		return bos.toByteArray();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 400 × 50 ms (20 s), then asserts, so a timeout fails the test instead of
		// going on; the final idle runs main-thread work the background job left.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(int button) {
		// Drains before looking up the dialog, so a dialog shown by queued work exists, and drains
		// again so the button's effects have run.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 設定画面で作品リストの更新を選び、確認にOK */
	private PreferenceActivity updateCatalogue() {
		PreferenceActivity s = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
		ListView lv = s.getListView();
		// Finds the row whose adapter item is the listdownload preference and clicks it, which
		// opens the confirmation that press answers.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) == s.findPreference("listdownload")) lv.performItemClick(null, i, i);
		press(DialogInterface.BUTTON_POSITIVE);
		return s;
	}

	/** ダウンロードマネージャの役: 要求されたファイルを置いて完了を知らせる */
	private void complete(String path) throws Exception {
		ShadowDownloadManager dm = shadowOf(ctx.getSystemService(DownloadManager.class));
		// Takes the newest request, relying on request ids counting from 0 in order.
		long id = dm.getRequestCount() - 1;
		ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(id));
		// Checks that the app asked for this path's URL before writing the served bytes to the
		// destination the app chose.
		assertEquals(url(path), r.getUri().toString());
		try (FileOutputStream out = new FileOutputStream(new File(URI.create(r.getDestination().toString())))) {
			out.write(files.get(path));
		}
		// Marks the request successful and broadcasts the completion with its id; this is how the
		// app learns the file is ready.
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void catalogueDone(PreferenceActivity s) throws Exception {
		// 設定の変更は後からメインスレッドに知らされるので、画面の表示が変わるまで待つ
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return String.valueOf(s.findPreference("listdownload").getSummary()).endsWith(" 更新");
		});
		// The summary is today's date from DatabaseHelper.getNow followed by 更新. The list screen
		// must then show work 789 with its title and author text.
		assertEquals(DatabaseHelper.getNow() + " 更新", s.findPreference("listdownload").getSummary());
		DocumentInfo d = row(Robolectric.buildActivity(AozoraBooksActivity.class).setup().get(), 789);
		assertEquals("吾輩は猫である", d.getFullTitle());
		// Author text joins the surname and given name with a space and adds the role in
		// parentheses.
		assertEquals("夏目 漱石 (著者)", d.getAuthorText());
	}

	/**
	 * Returns the position of the work with number no, or -1; rows whose item is null are skipped.
	 */
	private static int position(AozoraBooksActivity a, int no) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			DocumentInfo d = (DocumentInfo)lv.getItemAtPosition(i);
			if (d != null && d.getNo() == no) return i;
		}
		return -1;
	}

	private static DocumentInfo row(AozoraBooksActivity a, int no) {
		return (DocumentInfo)a.getListView().getItemAtPosition(position(a, no));
	}

	/** 一覧の作品を選び、確認のボタンを押す */
	private static void tap(AozoraBooksActivity a, int no, int button) {
		int i = position(a, no);
		a.getListView().performItemClick(null, i, i);
		press(button);
	}

	/** 始まった画面のうちclsのもの */
	private static Intent started(Class<?> cls) {
		// Consumes started intents in order and returns the first one for cls; intents before it,
		// and intents without a component, are dropped.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
		return null;
	}

	private void catalogue() throws Exception {
		File f = new File(downloads, "list.zip");
		// Puts the catalogue zip in the download folder and runs BooklistUpdater directly on this
		// thread, with no download step.
		Files.write(f.toPath(), files.get("/list.zip"));
		new BooklistUpdater(ctx, f).run();
	}

	private void assertDownloaded(AozoraBooksActivity a, int no) throws Exception {
		DocumentInfo d = row(a, no);
		assertTrue(d.isDownloaded());
		// The stored text is the single entry of the served zip, unpacked into a folder named
		// after the work number under the external files root, and the download folder ends up
		// empty.
		assertEquals("吾輩は猫である。名前はまだ無い。", new String(Files.readAllBytes(new File(d.getEx().getFilename()).toPath()), "Shift_JIS"));
		assertEquals(new File(ctx.getExternalFilesDir(""), "" + no), new File(d.getEx().getFilename()).getParentFile());
		assertEquals(0, downloads.list().length);
	}

	@Test
	public void catalogueWithBuiltInDownloader() throws Exception {
		catalogueDone(updateCatalogue());
	}

	@Test
	public void catalogueWithUnusedColumns() throws Exception {
		// 使わない列の多い行も、残りの列が次の行として読まれない
		String more = String.join("", Collections.nCopies(20, ",備考"));
		String row = "789,吾輩は猫である,わがはいはねこである,わかはいはねこてある,,,新字新仮名,なし,1999-01-01,000148,夏目,漱石,なつめ,そうせき,なつめ,そうせき,著者,1905（明治38）年10月6日," + url("/789_ruby.zip");
		files.put("/list.zip", zip("list.csv", (HEAD.replace("\r\n", more + "\r\n") + row + more + "\r\n").getBytes("Windows-31J")));
		catalogueDone(updateCatalogue());
	}

	@Test
	public void catalogueThroughDownloadManager() throws Exception {
		// With downloader set to system, requests go to DownloadManager, so complete must supply
		// each file.
		pref.edit().putString("downloader", "system").commit();
		PreferenceActivity s = updateCatalogue();
		complete("/list.zip");
		catalogueDone(s);
	}

	@Test
	public void downloadOnlyWithBuiltInDownloader() throws Exception {
		catalogue();
		ActivityController<AozoraBooksActivity> c = Robolectric.buildActivity(AozoraBooksActivity.class).setup();
		tap(c.get(), 789, DialogInterface.BUTTON_POSITIVE);
		// An empty download folder is taken as the sign that the work was unpacked and moved.
		waitFor(() -> downloads.list().length == 0);
		// 一覧に戻ると行がダウンロード済みになる
		c.pause().resume();
		assertDownloaded(c.get(), 789);
		// The positive button only downloads; no new list screen is started.
		assertNull(started(AozoraBooksActivity.class));
	}

	@Test
	public void downloadNoticeOpensDownloadedUnread() throws Exception {
		catalogue();
		// Serves the same zip for 752, so both works can be downloaded.
		files.put("/752_ruby.zip", files.get("/789_ruby.zip"));
		AozoraBooksActivity a = Robolectric.buildActivity(AozoraBooksActivity.class).setup().get();
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		// With notices off, the first download leaves no notification.
		pref.edit().putString("downloadnotice", "off").commit();
		tap(a, 752, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> downloads.list().length == 0);
		assertEquals(0, shadowOf(nm).size());
		DocumentExInfo ex = DatabaseHelper.getInstance(ctx).selectExById(752);
		// An older download date for 752 puts it after 789 in the newest-first order checked
		// below.
		ex.setDownloaddate("2020/1/1");
		DatabaseHelper.getInstance(ctx).updateEx(ex);
		pref.edit().putString("downloadnotice", "on").commit();
		tap(a, 789, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> downloads.list().length == 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("吾輩は猫である", shadowOf(n).getContentTitle());
		// 通知から一覧画面を開くとダウンロード済み未読が新しい順
		n.contentIntent.send();
		// The notification's intent starts AozoraBooksActivity, and the screen is built from that
		// same intent.
		a = Robolectric.buildActivity(AozoraBooksActivity.class, started(AozoraBooksActivity.class)).setup().get();
		assertEquals(0, position(a, 789));
		assertEquals(1, position(a, 752));
	}

	@Test
	public void downloadAndReadThroughDownloadManager() throws Exception {
		pref.edit().putString("downloader", "system").commit();
		catalogue();
		AozoraBooksActivity a = Robolectric.buildActivity(AozoraBooksActivity.class).setup().get();
		// The neutral button downloads the work and then leads to reading it.
		tap(a, 789, DialogInterface.BUTTON_NEUTRAL);
		complete("/789_ruby.zip");
		waitFor(() -> downloads.list().length == 0);
		// 読み終えたら一覧画面が作品番号を受け取り、リーダーを開く
		Intent list = started(AozoraBooksActivity.class);
		assertEquals(789, list.getIntExtra("no", -1));
		// A list screen built from that intent starts BookActivity with the same work number.
		a = Robolectric.buildActivity(AozoraBooksActivity.class, list).setup().get();
		Intent reader = started(BookActivity.class);
		assertEquals(789, reader.getIntExtra("no", -1));
		assertDownloaded(a, 789);
	}

	@Test
	public void failedDownloadShowsErrorAndRegistersNothing() throws Exception {
		catalogue();
		AozoraBooksActivity a = Robolectric.buildActivity(AozoraBooksActivity.class).setup().get();
		// 752's zip is not served, so the built-in downloader receives a 404.
		tap(a, 752, DialogInterface.BUTTON_POSITIVE);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(d).getTitle());
		// The error dialog shows its message in an EditText, and the message includes the HTTP
		// status.
		assertTrue(((EditText)shadowOf(d).getView()).getText().toString().contains("404"));
		// Nothing is left behind: the download folder is empty, there is no work folder and there
		// is no database row.
		assertEquals(0, downloads.list().length);
		assertFalse(new File(ctx.getExternalFilesDir(""), "752").exists());
		assertNull(DatabaseHelper.getInstance(ctx).selectExById(752));
	}
}
