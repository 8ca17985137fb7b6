/*
 * Robolectric tests of the reading screen, reached the way a user reaches it: fixtures write a
 * long Shift_JIS text and database rows, launch() opens the list, tap() presses a row, and
 * started() builds BookActivity from the intent the list started. loaded() waits for the book to
 * finish loading, then tests drive menus, touches, keys, recognition results and dialogs. They
 * check the page index, preferences, the database and toasts. The list and reader controllers are
 * shared fields set by launch() and started(). The docs, authors and nos lists grow with each
 * work() call, so every call rewrites all earlier rows too. Page numbers passed to changePage and
 * shown to users are 1-based, while pageindex and stored current pages are 0-based.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * 読書画面の仕事（一覧画面が作るインテント no / textno で開く）
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookActivityTest {
	private Context ctx;
	private ActivityController<AozoraBooksActivity> list;
	private ActivityController<BookActivity> reader;
	/**
	 * These lists accumulate across work() calls within one test, so a test with works 15 and 99
	 * stores both rows, not just the last.
	 */
	private ArrayList<DocumentInfo> docs = new ArrayList<DocumentInfo>();
	private ArrayList<AuthorInfo> authors = new ArrayList<AuthorInfo>();
	private ArrayList<Integer> nos = new ArrayList<Integer>();
	private SharedPreferences pref;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// 一覧画面が保存する画面の大きさ
		pref.edit().putInt("width", 480).putInt("height", 640).commit();
	}

	// 何ページにもなる青空文庫形式の本文
	private File text(String name, String body) throws Exception {
		StringBuilder sb = new StringBuilder("作品\n作者\n\n");
		sb.append(body).append('\n');
		// The 200 numbered lines make the book span many pages (tests expect more than 3). They
		// also give unique search targets such as "第150段。".
		for (int i = 0; i < 200; i++) sb.append("第").append(i).append("段。吾輩は猫である。名前はまだ無い。\n");
		File f = new File(ctx.getExternalFilesDir(null), name);
		// Encoded as Shift_JIS and placed in the external files directory, where the path is
		// stored in the database.
		Files.write(f.toPath(), sb.toString().getBytes("Shift_JIS"));
		return f;
	}

	// ダウンロード済みの作品（著者は「作者」+番号）
	private void work(int no, File file, int currentpage) {
		DatabaseHelper h = DatabaseHelper.getInstance(ctx);
		DocumentInfo d = new DocumentInfo();
		d.setNo(no);
		d.setTitle("作品" + no);
		docs.add(d);
		h.updateDocs(docs);
		AuthorInfo a = new AuthorInfo();
		// The author number equals the work number, so work 15 and work 99 get different authors.
		a.setAuthorno(no);
		a.setAuthor("作者" + no);
		authors.add(a);
		h.updateAuthors(authors);
		nos.add(no);
		// Each number is related to itself, with one copy of the role string per entry, so all
		// three lists have the same length.
		h.updateRelation(nos, nos, Collections.nCopies(nos.size(), "著者"));
		DocumentExInfo ex = new DocumentExInfo();
		ex.setNo(no);
		ex.setFilename(file.getPath());
		ex.setDownloaddate(DatabaseHelper.getNow());
		// A 0-based page index: a stored 2 opens at pageindex 2, which the page bar labels "3".
		ex.setCurrentpage(currentpage);
		h.updateEx(ex);
	}

	// ランチャーから一覧画面を開く
	private AozoraBooksActivity launch() {
		// Uses the package's launcher intent, so the list screen sees the same intent as a start
		// from the home screen.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		list = Robolectric.buildActivity(AozoraBooksActivity.class, intent).setup();
		return list.get();
	}

	// 一覧画面が開いた読書画面へのインテント（権限の要求などは飛ばす）
	private Intent bookIntent(Activity from) {
		ShadowActivity.IntentForResult r;
		// Drains the queue of activities started for a result and skips others, such as permission
		// requests. It returns the first BookActivity intent, or null when there is none. Drained
		// intents are gone from the queue.
		while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(BookActivity.class.getName())) return r.intent;
		}
		return null;
	}

	private BookActivity started(Activity from) {
		reader = Robolectric.buildActivity(BookActivity.class, bookIntent(from)).setup();
		return reader.get();
	}

	// 一覧の行（番号 no）を押す
	private void tap(AozoraBooksActivity a, int no) throws Exception {
		ListView lv = (ListView)a.findViewById(android.R.id.list);
		// The list fills asynchronously, so this polls up to 500 times with a 10 ms sleep (about 5
		// seconds), idling the main looper each time before scanning rows.
		for (int t = 0; t < 500; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < lv.getCount(); i++) {
				DocumentInfo d = (DocumentInfo)lv.getItemAtPosition(i);
				// Rows without a DocumentInfo, such as banners, give null and are skipped.
				if (d != null && d.getNo() == no) {
					lv.performItemClick(null, i, i);
					return;
				}
			}
			Thread.sleep(10);
		}
		fail("no row " + no);
	}

	private BookActivity fromList(int no) throws Exception {
		AozoraBooksActivity a = launch();
		tap(a, no);
		return started(a);
	}

	private VTextView view(Activity a) {
		// The reading view is the first child of the bookview FrameLayout.
		return (VTextView)((FrameLayout)a.findViewById(R.id.bookview)).getChildAt(0);
	}

	// 読み込みが終わるまで待つ
	private Book loaded(Activity a) throws Exception {
		Book book = view(a).book;
		// Waits up to 1000 × 10 ms for background loading to complete, then advances the main
		// looper 500 ms so UI work posted on completion runs.
		for (int i = 0; i < 1000 && !book.isCompleted(); i++) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return book;
	}

	// メニューから選ぶ
	private boolean menu(Activity a, int title) {
		// Builds the menu as the framework would, creating then preparing it, so items hidden in
		// onPrepareOptionsMenu are hidden here too.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			// Matches on the displayed title and returns the handler's result. It returns false
			// when no visible item has that title.
			if (a.getString(title).equals(m.getItem(i).getTitle())) return a.onOptionsItemSelected(m.getItem(i));
		}
		return false;
	}

	@Test
	public void opensWorkAtStoredPageWithPageBar() throws Exception {
		work(10, text("10.txt", ""), 2);
		BookActivity a = fromList(10);
		assertEquals(2, view(a).pageindex);
		Book book = loaded(a);
		assertTrue(book.getPage() > 3);
		a.findViewById(R.id.selectpage).setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		// The bar is shown and laid out by hand at 480×60, so its seek bar and label take their
		// values.
		a.findViewById(R.id.selectpage).layout(0, 0, 480, 60);
		SeekBar bar = (SeekBar)a.findViewById(R.id.pageseekbar);
		assertEquals(book.getPage() - 1, bar.getMax());
		assertEquals("3", ((TextView)a.findViewById(R.id.currentpage)).getText().toString());
		// ページバーで移動
		((SelectPageView)a.findViewById(R.id.selectpage)).onProgressChanged(bar, bar.getMax() - 5, true);
		assertEquals(5, view(a).pageindex);
	}

	@Test
	public void opensTextFile() throws Exception {
		TextFile t = new TextFile();
		t.setTitle("テキスト");
		t.setFilename(text("t.txt", "").getPath());
		t.setCharcode("Shift_JIS");
		t.setType(0);
		int id = (int)DatabaseHelper.getInstance(ctx).addTextFile(t);
		// Text-file mode makes the list show text files, so the id from addTextFile is the row
		// number tap() looks for.
		pref.edit().putInt("mode", AozoraBooksActivity.MODE_TEXT).commit();
		BookActivity a = fromList(id);
		Book book = loaded(a);
		assertTrue(book.getDocumentInfo().isTextfile());
		assertTrue(book.getPage() > 3);
		assertTrue(book.getString(0, 40).contains("吾輩は猫である"));
		// Page 3 (1-based) is saved on pause as current page 2.
		a.changePage(3);
		reader.pause();
		assertEquals(2, DatabaseHelper.getInstance(ctx).getTextFileInfo(id).getCurrentpage());
	}

	@Test
	public void opensManualAndVoiceGuide() throws Exception {
		AozoraBooksActivity l = launch();
		assertTrue(menu(l, R.string.manual));
		Book manual = loaded(started(l));
		assertEquals("読書画面", manual.getIndex().get(1).getText());
		assertTrue(menu(l, R.string.voicetext));
		Book guide = loaded(started(l));
		assertEquals("音声操作", guide.getIndex().get(0).getText());
	}

	private static void flick(VTextView v, int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		// Down, a midway move and up, 10 ms apart, make up one gesture from (x0, y0) to (x1, y1).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void turnsPages() throws Exception {
		work(11, text("11.txt", ""), 0);
		BookActivity a = fromList(11);
		loaded(a);
		VTextView v = view(a);
		// Without a layout the view has zero size, and touch coordinates would not map onto the
		// page.
		v.layout(0, 0, 480, 640);
		// 右へのフリックで次
		flick(v, 100, 300, 400, 300);
		assertEquals(1, v.pageindex);
		// 音量キー
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, v.pageindex);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1, v.pageindex);
		// 左端のタップで次
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 300, 0));
		// Advancing the main looper a second lets work posted after the tap run before the page
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, v.pageindex);
		// ページ番号（1始まり）
		a.changePage(5);
		assertEquals(4, v.pageindex);
		// 上へのフリックでメニュー
		flick(v, 240, 500, 240, 200);
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
		assertEquals(4, v.pageindex);
	}

	@Test
	public void flickReversed() throws Exception {
		// With "reverse", the opposite direction, x 400 to 100, advances from index 0 to 1.
		pref.edit().putString("bookupdown", "reverse").commit();
		work(18, text("18.txt", ""), 0);
		BookActivity a = fromList(18);
		loaded(a);
		VTextView v = view(a);
		v.layout(0, 0, 480, 640);
		// 左へのフリックで次
		flick(v, 400, 300, 100, 300);
		assertEquals(1, v.pageindex);
	}

	@Test
	public void keepsThePlace() throws Exception {
		work(12, text("12.txt", ""), 0);
		BookActivity a = fromList(12);
		loaded(a);
		assertEquals(12, pref.getInt("lastViewNo", -1));
		a.changePage(4);
		reader.pause();
		DocumentExInfo ex = DatabaseHelper.getInstance(ctx).selectById(12).getEx();
		// Page 4 is stored as index 3, and the page text reads "4/<pages>頁".
		assertEquals(3, ex.getCurrentpage());
		assertEquals(DatabaseHelper.getNow(), ex.getLastviewdate());
		assertEquals("4/" + ex.getPage() + "頁", ex.getPageText());
		// ランチャーからの起動で開き直し、前の読書画面は閉じる
		BookActivity again = started(launch());
		assertTrue(a.isFinishing());
		assertEquals(3, view(again).pageindex);
	}

	@Test
	public void pageAsSet() throws Exception {
		File img = new File(ctx.getExternalFilesDir(null), "back.png");
		try (FileOutputStream out = new FileOutputStream(img)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The brightness 30 becomes a window brightness of 0.3. The part after the colon in
		// maincolor is the foreground colour asserted on the view.
		pref.edit().putBoolean("fullscreen", true).putInt(BrightnessDialog.KEY, 30).putString("sleepblock", "on")
			.putString("header", "title").putString("backimage", img.getPath()).putString("rubyex", "off").putString("maincolor", "#ff000080:#ffffff00").commit();
		work(13, text("13.txt", ""), 0);
		BookActivity a = fromList(13);
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		assertEquals(0.3f, lp.screenBrightness, 0.001f);
		assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("作品13", ((TextView)a.findViewById(R.id.header)).getText().toString());
		assertTrue(view(a).getBackground() instanceof BitmapDrawable);
		assertEquals(0xffffff00, view(a).fgcolor);
		assertFalse(view(a).book.getRubyList().isRubyDisplay());
		// 読めない画像は使わない
		assertNull(BookActivity.getBitmap(pref.edit().putString("backimage", "/nothing.png").commit() ? pref : null, ctx));
	}

	@Test
	public void settingsRoundTripLaysOutAgain() throws Exception {
		work(14, text("14.txt", ""), 0);
		BookActivity a = fromList(14);
		Book book = loaded(a);
		a.changePage(4);
		assertTrue(menu(a, R.string.setting));
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SettingPreferenceActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(book.getLayout(), sent.getSerializableExtra("layout"));
		int startcount = sent.getIntExtra("startcount", -1);
		// startcount is the start offset of page 4 (index 3), the place the reader is at.
		assertEquals(book.getPageText(3).getStartCount(), startcount);
		assertEquals(14, sent.getIntExtra("no", -1));
		// 大きい文字で組み直す
		pref.edit().putInt("fontsize", book.getLayout().getFontsize() * 2).commit();
		Intent result = new Intent().putExtra("layout", new PageLayout(ctx)).putExtra("startcount", startcount);
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, result);
		Book book2 = loaded(a);
		assertNotSame(book, book2);
		assertTrue(book2.getPage() > book.getPage());
		int p = view(a).pageindex;
		assertTrue(p > 3);
		PageText pt = book2.getPageText(p);
		// The new page index is the page whose range [start, start + count) holds the old
		// startcount, so the same text stays in view.
		assertTrue(pt.getStartCount() <= startcount && startcount < pt.getStartCount() + pt.getCount());
		// 上余白を1だけ変える。組みは同じなのでキャッシュから開く
		assertTrue(menu(a, R.string.setting));
		sent = shadowOf(a).getNextStartedActivityForResult().intent;
		pref.edit().putInt("top", book2.getLayout().getTop() + 1).commit();
		PageLayout nudged = new PageLayout(ctx);
		// A top margin one larger still counts as an equal layout here, so the reopened book must
		// keep the same page count and index.
		assertTrue(book2.getLayout().isLayoutEquals(nudged));
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("layout", nudged).putExtra("startcount", sent.getIntExtra("startcount", 0)));
		Book book3 = loaded(a);
		assertEquals(book2.getPage(), book3.getPage());
		// The last page's text is present, so the book reopened from cache is complete.
		assertNotNull(book3.getPageText(book3.getPage() - 1));
		assertEquals(p, view(a).pageindex);
	}

	@Test
	public void rubySettingTakesEffectOnReturn() throws Exception {
		DatabaseHelper.getInstance(ctx).addTtsDicItem("猫", "ねこ");
		// 本の頭の短い語にも（長い語があっても）
		DatabaseHelper.getInstance(ctx).addTtsDicItem("作品", "さくひん");
		DatabaseHelper.getInstance(ctx).addTtsDicItem("名前はまだ無い", "なまえはまだない");
		// The body opens with a ruby marked in the text. The dictionary holds a short word that
		// also appears in the book's first line ("作品") and a longer phrase.
		work(19, text("19.txt", "｜吾輩《わがはい》"), 0);
		BookActivity a = fromList(19);
		Book book = loaded(a);
		// 設定で辞書のルビも付けて戻る
		pref.edit().putString("rubyex", "all").commit();
		assertTrue(menu(a, R.string.setting));
		// Even a cancelled return from settings must apply the changed "rubyex" preference to the
		// already loaded book.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Collects the rubies for page 0. Both dictionary readings, for 猫 and for the heading
		// word, must be among them.
		SparseArray<Extension> r = book.getRubyList().getRubys(book, book.getPageText(0));
		boolean neko = false, head = false;
		for (int i = 0; i < r.size(); i++) {
			neko |= "ねこ".equals(r.valueAt(i).getText());
			head |= "さくひん".equals(r.valueAt(i).getText());
		}
		assertTrue(neko);
		assertTrue(head);
	}

	@Test
	public void openListRunsTheAuthorSearch() throws Exception {
		work(15, text("15.txt", ""), 0);
		work(99, text("99.txt", ""), 0);
		BookActivity a = fromList(15);
		loaded(a);
		assertTrue(menu(a, R.string.listtitle));
		ShadowDialog.getLatestDialog().findViewById(R.id.DocInfoTable).performLongClick();
		// Choosing item 7 of the long-press menu finishes the reader and sends the user back to
		// the list.
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(7);
		assertTrue(a.isFinishing());
		// 一覧に戻ると同じ著者の作品だけになる
		list.pause().resume();
		ListView lv = (ListView)list.get().findViewById(android.R.id.list);
		// Polls until exactly one work row remains besides the header and footer views, or about 5
		// seconds pass.
		for (int t = 0; t < 500 && lv.getCount() != 1 + lv.getHeaderViewsCount() + lv.getFooterViewsCount(); t++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("", pref.getString("searchword", ""));
		// Of the two works, only 15 by the opened author remains, and the search word preference
		// stays empty.
		assertEquals(15, ((DocumentInfo)lv.getItemAtPosition(lv.getHeaderViewsCount())).getNo());
		assertEquals(1, lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}

	@Test
	public void goneFileIsNotOpened() throws Exception {
		File f = text("17.txt", "");
		work(17, f, 0);
		// Deleting the file after it is registered makes the tap find a missing file.
		f.delete();
		AozoraBooksActivity l = launch();
		tap(l, 17);
		assertNull(bookIntent(l));
		assertEquals(l.getString(R.string.filedeletederror), ShadowToast.getTextOfLatestToast());
		// Besides showing the toast, the stored filename is cleared to an empty string.
		assertEquals("", DatabaseHelper.getInstance(ctx).selectById(17).getEx().getFilename());
	}

	@Test
	public void gaijiShowsTheCharacter() throws Exception {
		work(16, text("16.txt", "※［＃「にんべん＋具」、第3水準1-14-1］と※［＃「丿＋一」、第4水準2-1-1］"), 0);
		String s = loaded(fromList(16)).getString(0, 12);
		// The first annotation must give a single BMP character and the second a surrogate pair,
		// so 12 characters of page 0 are enough.
		assertTrue(s, s.contains("\u4FF1と\uD840\uDC89"));
	}

	// 音声操作：メニューで認識を始め、認識の結果を返す
	private void say(BookActivity a, String... results) {
		assertTrue(menu(a, R.string.voiceoperation));
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sent.getAction());
		// Candidates are returned in the given order, as a recogniser would return them.
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(results))));
	}

	@Test
	public void voiceTurnsPagesAndUndoes() throws Exception {
		work(40, text("40.txt", ""), 0);
		BookActivity a = fromList(40);
		loaded(a);
		say(a, "3ページ");
		// "3ページ" moves to index 2, and the toast names page 3.
		assertEquals(2, view(a).pageindex);
		assertEquals("3ページに移動しました", ShadowToast.getTextOfLatestToast());
		say(a, "次のページ");
		assertEquals(3, view(a).pageindex);
		// Only the first candidate is used, so a single step back gives index 2.
		say(a, "前のページ", "前のページへ");
		assertEquals(2, view(a).pageindex);
		assertTrue(menu(a, R.string.undo));
		assertEquals(3, view(a).pageindex);
		// Two undos step back through 3 and 2, and redo returns to index 3, whose toast names page
		// 4.
		assertTrue(menu(a, R.string.undo));
		assertEquals(2, view(a).pageindex);
		assertTrue(menu(a, R.string.redo));
		assertEquals(3, view(a).pageindex);
		assertEquals("4ページに移動しました", ShadowToast.getTextOfLatestToast());
		// 先頭から数える（先頭の「先」は「後」ではない）
		say(a, "先頭から5ページ目");
		assertEquals(4, view(a).pageindex);
		// 後の候補の「後」は前の候補のページでなく今のページから
		say(a, "3ページ", "2ページ後");
		// Counting from the current index, 4 + 2 gives 6. Counting from the first candidate's
		// index would give 2 + 2 = 4.
		assertEquals(6, view(a).pageindex);
	}

	@Test
	public void voiceNamesAHeading() throws Exception {
		StringBuilder body = new StringBuilder();
		// Sixty short lines push the heading past page 0, so a jump to it is visible.
		for (int i = 0; i < 60; i++) body.append("前置き。\n");
		work(41, text("41.txt", body + "夕焼け［＃「夕焼け」は中見出し］"), 0);
		BookActivity a = fromList(41);
		Book book = loaded(a);
		int p = book.getIndex().get(0).getPage();
		assertTrue(p > 0);
		say(a, "夕焼けの見出し");
		assertEquals(p, view(a).pageindex);
		// 今日付けたしおり
		assertTrue(menu(a, R.string.addbookmark));
		// Moving to page 1 first shows that "今日のしおり" returns to the bookmark added at the heading
		// page.
		a.changePage(1);
		say(a, "今日のしおり");
		assertEquals(p, view(a).pageindex);
	}

	@Test
	public void voiceChangesReadingSpeed() throws Exception {
		work(42, text("42.txt", ""), 0);
		BookActivity a = fromList(42);
		loaded(a);
		say(a, "速く");
		// One step faster adds 20 to the default speed, shown as 1.2×.
		assertEquals(ReadingThread.DEFAULTSPEED + 20, pref.getInt("ttsspeed", -1));
		assertEquals("「読み上げの速さ」を「1.2倍」に変更しました", ShadowToast.getTextOfLatestToast());
		say(a, "ゆっくり");
		assertEquals(ReadingThread.DEFAULTSPEED, pref.getInt("ttsspeed", -1));
		assertTrue(menu(a, R.string.undo));
		// Undo restores the previous speed and names it in the toast.
		assertEquals(ReadingThread.DEFAULTSPEED + 20, pref.getInt("ttsspeed", -1));
		assertEquals("「読み上げの速さ」を元の「1.2倍」に戻しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceLooksUpAWord() throws Exception {
		work(44, text("44.txt", ""), 0);
		// Writes a test dictionary under the files directory, and the preference points at its
		// main data file.
		DictionaryTest.writeDictionary(ctx.getFilesDir(), 1);
		pref.edit().putString("dictionary", new File(ctx.getFilesDir(), "testdic/data/honmon").getPath()).commit();
		BookActivity a = fromList(44);
		loaded(a);
		say(a, "辞書学を辞書で");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("辞書学", shadowOf((DictionaryDialog)ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void voiceNotPlacedChangesNothing() throws Exception {
		work(43, text("43.txt", ""), 2);
		BookActivity a = fromList(43);
		loaded(a);
		say(a, "こんにちは", "こんにちわ");
		assertEquals(2, view(a).pageindex);
		// Neither candidate is understood, so the toast names the first. The page stays at 2 and
		// no speed preference is written.
		assertEquals("「こんにちは」は分かりませんでした", ShadowToast.getTextOfLatestToast());
		assertFalse(pref.contains("ttsspeed"));
		assertFalse(a.isFinishing());
		// 「一覧」で一覧へ戻る
		say(a, "一覧");
		assertTrue(a.isFinishing());
	}

	// 読書画面のダイアログ

	// 今のページの種類 type の印を押す
	private void tapMark(BookActivity a, int type) {
		VTextView v = view(a);
		v.layout(0, 0, 480, 640);
		for (Extension e : v.book.getExtension(v.pageindex)) {
			if (e.getType() != type) continue;
			PagePosition p = v.book.getPageText(v.pageindex).getPagePosition(e.getStart());
			// The x coordinate is offset by one font spacing, and y only for type 12, so the touch
			// lands on the mark. It fails if the current page has no mark of that type.
			float x = v.getTextX(p.getRow()) + v.fontSpacingM, y = v.getTextY(p.getCol()) + (type == 12 ? v.fontSpacingM : 0);
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
			// A second of looper time lets the dialog that the tap opens appear before callers
			// look for it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return;
		}
		fail("no mark " + type);
	}

	// 開いている目次ダイアログの一覧
	private ListView indexList() {
		return (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.indexlistView);
	}

	@Test
	public void indexAndImages() throws Exception {
		File png = new File(ctx.getExternalFilesDir(null), "fig.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Three headings of different levels sit on pages 0, 1 and 2, separated by page breaks.
		// Page 0 also holds the image.
		work(20, text("20.txt", "一［＃「一」は大見出し］\n［＃挿絵（fig.png）入る］\n［＃改ページ］\n二［＃「二」は中見出し］\n［＃改ページ］\n三［＃「三」は見出し］"), 0);
		BookActivity a = fromList(20);
		loaded(a);
		// 今のページより後の見出しは「以降を表示」の後ろ
		assertTrue(menu(a, R.string.index));
		ListView lv = indexList();
		// On page 0 the list shows one heading plus the expand entry. Clicking expand gives 3
		// entries, with "三" at position 2, which jumps to index 2.
		assertEquals(2, lv.getCount());
		assertEquals(a.getString(R.string.expand), ((IndexItem)lv.getItemAtPosition(1)).getText());
		lv.performItemClick(null, 1, 1);
		assertEquals(3, lv.getCount());
		assertEquals("三", ((IndexItem)lv.getItemAtPosition(2)).getText());
		lv.performItemClick(null, 2, 2);
		assertEquals(2, view(a).pageindex);
		// 画像一覧から、ページの印から
		assertTrue(menu(a, R.string.imagelist));
		indexList().performItemClick(null, 0, 0);
		ImageDialog d = (ImageDialog)ShadowDialog.getLatestDialog();
		assertEquals("挿絵", ((TextView)d.findViewById(R.id.caption)).getText().toString());
		assertNotNull(((android.widget.ImageView)d.findViewById(R.id.image)).getDrawable());
		d.dismiss();
		// 拡大で開いた画像を長押しで戻すと元の大きさで見える
		ImageDialog big = new ImageDialog(a, "挿絵", android.net.Uri.fromFile(png), view(a).book.getLayout(), true);
		big.show();
		shadowOf(Looper.getMainLooper()).idle();
		big.findViewById(R.id.image).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(big.findViewById(R.id.image).getWidth() > 0 && big.findViewById(R.id.image).getHeight() > 0);
		big.dismiss();
		a.changePage(1);
		// Back on page 1 (index 0), the image mark opens a new ImageDialog rather than the one
		// dismissed above.
		tapMark(a, 11);
		assertNotSame(d, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
	}

	@Test
	public void bookmarksAndMemos() throws Exception {
		work(21, text("21.txt", ""), 2);
		BookActivity a = fromList(21);
		Book book = loaded(a);
		assertTrue(menu(a, R.string.addbookmark));
		// The bookmark sits at stored index 2, and the memo goes on page 5 (index 4).
		a.changePage(5);
		assertTrue(menu(a, R.string.addmemo));
		AlertDialog ad = (AlertDialog)ShadowDialog.getLatestDialog();
		((android.widget.EditText)shadowOf(ad).getView()).setText("覚え書き");
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatabaseHelper h = DatabaseHelper.getInstance(ctx);
		assertEquals(2, h.selectUserExtensionById(21, -1, -1, false).size());
		// 印の上を押すとメモ
		tapMark(a, 21);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SimpleTextDialog);
		assertTrue(menu(a, R.string.memolist));
		assertEquals("覚え書き", ((IndexItem)indexList().getItemAtPosition(0)).getText());
		assertEquals(4, ((IndexItem)indexList().getItemAtPosition(0)).getPage());
		// しおりを今のページ（7）へ移す。「移動しない」では元のまま
		a.changePage(7);
		// The first pass picks "nomove", so the second pass still sees the bookmark at index 2.
		// Only the second pass moves it to index 6.
		for (int id : new int[] {R.id.nomove, R.id.moveok}) {
			assertTrue(menu(a, R.string.bookmarklist));
			ListView lv = indexList();
			assertEquals(2, ((IndexItem)lv.getItemAtPosition(0)).getPage());
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
			shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
			ShadowDialog.getLatestDialog().findViewById(id).performClick();
		}
		ArrayList<Extension> saved = h.selectUserExtensionById(21, -1, -1, false);
		// Type 20 is the bookmark as stored. It now starts where index 6 starts, and the memo
		// makes two entries in all.
		assertTrue(saved.contains(new Extension(book.getPageText(6).getStartCount(), 0, "", 20)));
		assertEquals(2, saved.size());
		// 削除
		assertTrue(menu(a, R.string.bookmarklist));
		indexList().getOnItemLongClickListener().onItemLongClick(indexList(), null, 0, 0);
		// Item 1 deletes the bookmark, leaving only the memo (type 21) in both the database and
		// the book.
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(21, h.selectUserExtensionById(21, -1, -1, false).get(0).getType());
		assertEquals(1, book.getUserExtensions().size());
		// 同じ位置には一つ（データベースと同じ）
		a.changePage(5);
		// Adding a bookmark on the memo's page leaves a single entry of type 20 in both the
		// database and the book.
		assertTrue(menu(a, R.string.addbookmark));
		assertEquals(20, h.selectUserExtensionById(21, -1, -1, false).get(0).getType());
		assertEquals(20, book.getUserExtensions().get(0).getType());
		assertEquals(1, book.getUserExtensions().size());
	}

	// しおり一覧の最初のしおりを長押しして「移動」
	private void moveFirstBookmark(BookActivity a) {
		assertTrue(menu(a, R.string.bookmarklist));
		indexList().getOnItemLongClickListener().onItemLongClick(indexList(), null, 0, 0);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
	}

	@Test
	public void moveWithoutAskingAgain() throws Exception {
		work(26, text("26.txt", ""), 2);
		BookActivity a = fromList(26);
		Book book = loaded(a);
		assertTrue(menu(a, R.string.addbookmark));
		for (int p : new int[] {5, 7}) {
			a.changePage(p);
			moveFirstBookmark(a);
			if (p == 5) {
				((CheckBox)ShadowDialog.getLatestDialog().findViewById(R.id.fixmove)).setChecked(true);
				ShadowDialog.getLatestDialog().findViewById(R.id.moveok).performClick();
			}
		}
		// 二度目は確かめずに移す
		assertFalse(ShadowDialog.getLatestDialog() instanceof MoveDialog);
		// Exactly one entry remains, moved to the start of index 6 from the second move.
		assertEquals(Arrays.asList(new Extension(book.getPageText(6).getStartCount(), 0, "", 20)), DatabaseHelper.getInstance(ctx).selectUserExtensionById(26, -1, -1, false));
	}

	// 最後に開いたダイアログの部品が窓の中に切れずに見え、縮められていない（文字は一行で収まる）
	private static void shownWhole(int... ids) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : ids) {
			TextView v = (TextView)ShadowDialog.getLatestDialog().findViewById(id);
			Rect r = new Rect();
			// The visible rectangle must equal the view's full size, so no edge is clipped by the
			// window.
			assertTrue(v.getText().toString(), v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight());
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			// Measured without limits, the text must fit the given size, and the requested width
			// must not exceed the actual width.
			assertTrue(v.getText().toString(), v.getMeasuredWidth() <= v.getWidth() && v.getMeasuredHeight() <= v.getHeight() && v.getLayoutParams().width <= v.getWidth());
		}
	}

	// 既定の 320×470 の画面と既定のテーマで
	@Test
	public void dialogsFitTheSmallScreen() throws Exception {
		work(27, text("27.txt", ""), 0);
		BookActivity a = fromList(27);
		loaded(a);
		assertTrue(menu(a, R.string.readingend));
		shownWhole(R.id.editMinute, R.id.endtype, R.id.okbutton);
		assertTrue(menu(a, R.string.addbookmark));
		moveFirstBookmark(a);
		shownWhole(R.id.fixmove, R.id.moveok, R.id.nomove, R.id.movecancel);
		// 設定画面の背景色と文字色
		assertTrue(menu(a, R.string.setting));
		SettingPreferenceActivity s = Robolectric.buildActivity(SettingPreferenceActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = s.getListView();
		// Finds the colour preference's row by identity and clicks it to open its dialog.
		for (int i = 0; i < lv.getCount(); i++) if (lv.getItemAtPosition(i) == s.findPreference("maincolor")) lv.performItemClick(null, i, i);
		shownWhole(R.id.okcolorbutton, R.id.cancelcolorbutton);
	}

	@Test
	public void notesAndWarichu() throws Exception {
		work(22, text("22.txt", "猫［＃「猫」は底本では「描」］\n本文［＃割り注］注の文［＃割り注終わり］"), 0);
		BookActivity a = fromList(22);
		loaded(a);
		// Type -1 opens the note dialog, which must show the word from the note. Type 12 opens the
		// warichu dialog, which must show the warichu text.
		for (int type : new int[] {-1, 12}) {
			tapMark(a, type);
			HorizontalScrollView sv = (HorizontalScrollView)ShadowDialog.getLatestDialog().findViewById(R.id.mainscroll);
			String s = ((SimpleVTextView)sv.getChildAt(0)).book.getString(0, 20);
			assertTrue(s, s.contains(type == -1 ? "描" : "注の文"));
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	// 始まりのない「横組み終わり」は何も横組みにしない
	@Test
	public void strayYokoEndMarksNothing() throws Exception {
		work(28, text("28.txt", "本文［＃ここで横組み終わり］"), 0);
		Book book = loaded(fromList(28));
		// Page 0 must have no extension of type 16.
		assertTrue(book.getPageText(0).getExtensionByType(16).isEmpty());
	}

	// 行間のある設定で何行もある注記を表示すると、どの行も窓の中に見える
	@Test
	public void noteRowsWithRowSpacing() {
		// Builds the layout with row spacing, then measures and lays out the view at its natural
		// size before drawing.
		SimpleVTextView v = new SimpleVTextView(ctx, "一\n一\n一\n一\n一", PageLayout.getSimpleLayout(ctx, new PageLayout(ctx, 480, 640, 24, 18, 18, 18, 18, 24, 0)));
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(bmp));
		// 文字のある縦の帯を数える
		int rows = 0;
		boolean last = false;
		for (int x = 0; x < bmp.getWidth(); x++) {
			boolean ink = false;
			for (int y = 0; y < bmp.getHeight(); y++) ink |= bmp.getPixel(x, y) != v.bgcolor;
			// Counts runs of x columns holding any pixel other than the background colour, so five
			// lines must give five separate bands.
			if (ink && !last) rows++;
			last = ink;
		}
		assertEquals(5, rows);
	}

	@Test
	public void documentDetailsMenu() throws Exception {
		work(23, text("23.txt", ""), 0);
		BookActivity a = fromList(23);
		loaded(a);
		assertTrue(menu(a, R.string.listtitle));
		assertEquals("作品23", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.textViewName)).getText().toString());
		// Each item needs the details dialog reopened. Together the three choices leave a web
		// search for the title, the author on the clipboard and a title search word.
		for (int item : new int[] {0, 3, 6}) {
			menu(a, R.string.listtitle);
			ShadowDialog.getLatestDialog().findViewById(R.id.DocInfoTable).performLongClick();
			shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(item);
		}
		// The started intent wraps the search intent in EXTRA_INTENT, and the query is read from
		// the wrapped one.
		Intent web = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("作品23", web.getStringExtra(android.app.SearchManager.QUERY));
		assertEquals("作者23", ((android.content.ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Title:作品23", pref.getString("searchword", ""));
		assertTrue(a.isFinishing());
	}

	// 本文検索の語を入れて前か次を押す
	private void search(BookActivity a, String word, int button) {
		assertTrue(menu(a, R.string.textsearch));
		AlertDialog ad = (AlertDialog)ShadowDialog.getLatestDialog();
		((android.widget.EditText)shadowOf(ad).getView()).setText(word);
		// The positive button searches forward and the negative button searches backward.
		ad.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchesTheText() throws Exception {
		work(24, text("24.txt", ""), 0);
		BookActivity a = fromList(24);
		Book book = loaded(a);
		search(a, "第150段。", AlertDialog.BUTTON_POSITIVE);
		PageArea hit = book.search("第150段。", null, true, false);
		VTextView v = view(a);
		// The reader lands on the page of the first hit that book.search finds for the same word.
		assertEquals(hit.getStart().getPage(), v.pageindex);
		// 印（selectcolor の青）
		v.layout(0, 0, 480, 640);
		Bitmap bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(bmp));
		int c = bmp.getPixel((int)v.getTextX(hit.getStart().getRow()) + 1, (int)v.getTextY(hit.getStart().getCol()) + 1);
		// The pixel just inside the hit's first character must be clearly blue, with blue
		// exceeding red by more than 50.
		assertTrue(Integer.toHexString(c), android.graphics.Color.blue(c) > android.graphics.Color.red(c) + 50);
		search(a, "第3段。", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(book.search("第3段。", null, true, false).getStart().getPage(), v.pageindex);
		int p = v.pageindex;
		// 全角空白だけの語は探さない
		search(a, "　", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.searchnotfound), ShadowToast.getTextOfLatestToast());
		assertEquals(p, v.pageindex);
		search(a, "犬", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.searchnotfound), ShadowToast.getTextOfLatestToast());
		assertEquals(p, v.pageindex);
	}

	@Test
	public void brightnessAppliesAtOnce() throws Exception {
		work(25, text("25.txt", ""), 0);
		BookActivity a = fromList(25);
		// Each pass clicks the default checkbox once. The first pass applies progress 70 as 0.7,
		// and the second expects the override to be cleared even though progress is set to 70
		// again.
		for (boolean system : new boolean[] {false, true}) {
			assertTrue(menu(a, R.string.brightness));
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(R.id.defaultCheckBox).performClick();
			((SeekBar)d.findViewById(R.id.brightnessSeekBar)).setProgress(70);
			d.findViewById(R.id.okbutton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(system ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : 0.7f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		}
	}
}
