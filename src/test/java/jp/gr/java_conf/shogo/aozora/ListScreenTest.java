/*
 * Exercises AozoraBooksActivity, the list screen, in its two modes: works from the Aozora
 * catalogue and the user's own text files. setUp clears the singletons, then seeds three works (1
 * あめ free, 2 かぜ with rights, 3 あさ free), two authors and two text files directly through
 * DatabaseHelper; launch starts the screen from the launcher intent. Helpers read the visible
 * titles, type searches, pick menu items, answer dialogs and system screens, and poll background
 * threads while draining the main looper. Tests cover searches, sorting, menus, custom searches,
 * random picks, commands left in preferences, file import and editing, deletion, and backup and
 * restore.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 一覧画面の仕事: ランチャーから起動し、DatabaseHelperの更新で入れた作品とテキストファイルで確かめる */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	private Context ctx;
	private DatabaseHelper dbh;
	/**
	 * The screen under test; launch sets it, and tests that rebuild the screen assign it again.
	 */
	private AozoraBooksActivity a;

	// シングルトンは前のテストのデータフォルダを持つので捨てる
	static void resetSingletons() throws Exception {
		// Both classes must declare a static field named instance, or getDeclaredField throws;
		// setting it to null makes the next getInstance build a new object.
		for (Class<?> c : new Class<?>[]{DatabaseHelper.class, AozoraBooksActivity.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		ctx = RuntimeEnvironment.getApplication();
		dbh = DatabaseHelper.getInstance(ctx);
		// Works 1 and 3 are free and work 2 has rights; the open dates 2001, 2002 and 2003 give
		// them a date order.
		dbh.updateDocs(Arrays.asList(doc(1, "あめ", true, "2001/1/1"), doc(2, "かぜ", false, "2002/1/1"), doc(3, "あさ", true, "2003/1/1")));
		dbh.updateAuthors(Arrays.asList(author(10, "青木 一", "あおき はじめ"), author(20, "加藤 二", "かとう じ")));
		// Three parallel lists: work 1 to author 10, work 2 to author 20, and work 3 to author 10
		// as translator.
		dbh.updateRelation(Arrays.asList(1, 2, 3), Arrays.asList(10, 20, 10), Arrays.asList("", "", "翻訳者"));
		// Text files get ids 1 and 2 in this order; later tests look up id 1, which is にっき.
		dbh.addTextFile(text("にっき", "やまだ", "新字新仮名"));
		dbh.addTextFile(text("めも", "たなか", "旧字旧仮名"));
	}

	private static DocumentInfo doc(int no, String title, boolean free, String open) {
		DocumentInfo d = new DocumentInfo();
		d.setNo(no);
		d.setTitle(title);
		// All three title fields hold the same text, so a search on any of them matches the title
		// as written.
		d.setTitleR(title);
		d.setTitleS(title);
		d.setKanatype("新字新仮名");
		// setRight takes the opposite of free, so a free work has no rights flag.
		d.setRight(!free);
		d.setOpenday(open);
		d.setUrl("http://127.0.0.1/" + no + ".zip");
		return d;
	}

	private static AuthorInfo author(int no, String name, String reading) {
		AuthorInfo ai = new AuthorInfo();
		ai.setAuthorno(no);
		ai.setAuthor(name);
		ai.setAuthorR(reading);
		ai.setAuthorS(reading);
		return ai;
	}

	private static TextFile text(String title, String author, String kana) {
		TextFile tf = new TextFile();
		tf.setTitle(title);
		tf.setTitleS(title);
		tf.setAuthor(author);
		tf.setAuthorS(author);
		tf.setKanatype(kana);
		return tf;
	}

	private ActivityController<AozoraBooksActivity> ctl;

	private void launch() {
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// windowFocusChanged(true) after setup gives the activity window focus.
		ctl = Robolectric.buildActivity(AozoraBooksActivity.class, intent).setup().windowFocusChanged(true);
		a = ctl.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> titles() {
		idle();
		ListAdapter ad = a.getListAdapter();
		List<String> l = new ArrayList<String>();
		// Every adapter item is read as a DocumentInfo, in text-file mode too.
		for (int i = 0; i < ad.getCount(); i++) l.add(((DocumentInfo)ad.getItem(i)).getTitle());
		return l;
	}

	private void search(String word) {
		EditText e = (EditText)a.findViewById(R.id.mainsearch);
		e.requestFocus();
		e.setText(word);
		// The search runs from the editor action, the way the keyboard's search key sends it.
		e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private Menu menu() {
		// Builds a new menu and runs both create and prepare, so item visibility matches the
		// current mode.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	private List<String> visibleMenu() {
		Menu m = menu();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) l.add(m.getItem(i).getTitle().toString());
		return l;
	}

	private void menu(int title) {
		Menu m = menu();
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			// Compares by title text and selects every item that matches, then drains the looper.
			if (a.getString(title).equals(item.getTitle())) a.onOptionsItemSelected(item);
		}
		idle();
	}

	private static AlertDialog click(View v, int item) {
		v.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Opens the choice list behind the view, clicks the given row and returns the dialog so
		// callers can read its entries.
		shadowOf(d).clickOnItem(item);
		return d;
	}

	private static void longClick(ListView l, int item) {
		// 一覧の先頭の広告の行は飛ばす
		l.getOnItemLongClickListener().onItemLongClick(l, null, l.getHeaderViewsCount(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void wordSearchInBothModes() {
		// ソート用の名前が空(NULL)の共著者がいても一覧に出る
		dbh.updateRelation(Arrays.asList(1, 1, 2, 3), Arrays.asList(10, 20, 20, 10), Arrays.asList("", "", "", "翻訳者"));
		// Author 20's sort name becomes NULL, yet work 1, which now has that co-author, must still
		// be listed.
		dbh.getWritableDatabase().execSQL("update person set authorS = NULL where authorno = 20");
		launch();
		// Without a search all three works show, ordered あさ, あめ, かぜ.
		assertEquals(Arrays.asList("あさ", "あめ", "かぜ"), titles());
		search("かぜ");
		assertEquals(Arrays.asList("かぜ"), titles());
		// Each space-separated word is matched, so 青 and 木 both hit 青木 一, who wrote works 1 and 3.
		search("青 木");
		assertEquals(Arrays.asList("あさ", "あめ"), titles());
		menu(R.string.textfilelist);
		// In text-file mode the same box searches text files, their author included.
		search("たなか");
		assertEquals(Arrays.asList("めも"), titles());
	}

	@Test
	public void systemSearchIntent() {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(ctx.getPackageName()).putExtra(SearchManager.QUERY, "かぜ");
		// The ACTION_SEARCH intent resolves to the list screen, so the screen's search intent
		// filter is needed.
		assertEquals(AozoraBooksActivity.class.getName(), ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ctl = Robolectric.buildActivity(AozoraBooksActivity.class, intent).setup().windowFocusChanged(true);
		a = ctl.get();
		assertEquals(Arrays.asList("かぜ"), titles());
		// 検索した後に届いた検索語でも探す
		search("あ");
		assertEquals(Arrays.asList("あさ", "あめ"), titles());
		// A new search intent delivered to the running screen replaces the word typed before.
		ctl.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "あさ")).resume();
		assertEquals(Arrays.asList("あさ"), titles());
	}

	@Test
	public void detailSearchAndDefault() {
		launch();
		a.findViewById(R.id.detailbutton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.searchtext)).setText("あ");
		((Spinner)d.findViewById(R.id.textcategory)).setSelection(1);
		((Spinner)d.findViewById(R.id.searchtexttype)).setSelection(1);
		((CheckBox)d.findViewById(R.id.checkedright_ari)).setChecked(false);
		d.findViewById(R.id.searchbutton).performClick();
		assertEquals(Arrays.asList("あさ", "あめ"), titles());
		// 既定値ボタンはフォームだけを戻す
		a.findViewById(R.id.detailbutton).performClick();
		d = ShadowDialog.getLatestDialog();
		CheckBox ari = (CheckBox)d.findViewById(R.id.checkedright_ari);
		// The unchecked box from the last search is still unchecked when the dialog reopens.
		assertFalse(ari.isChecked());
		d.findViewById(R.id.detail_defalt).performClick();
		assertTrue(ari.isChecked());
		assertEquals("", ((EditText)d.findViewById(R.id.searchtext)).getText().toString());
		d.dismiss();

		menu(R.string.textfilelist);
		a.findViewById(R.id.detailbutton).performClick();
		d = ShadowDialog.getLatestDialog();
		((CheckBox)d.findViewById(R.id.checkedkana_s_s)).setChecked(false);
		d.findViewById(R.id.searchbutton).performClick();
		assertEquals(Arrays.asList("めも"), titles());
	}

	@Test
	public void authorSearch() {
		launch();
		a.findViewById(R.id.authorbutton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView kana = (ListView)d.findViewById(R.id.authorlist1);
		ListView authors = (ListView)d.findViewById(R.id.authorlist2);
		// At first one author is listed; the button in the second kana row lists 加藤 二.
		assertEquals(1, authors.getAdapter().getCount());
		kana.getAdapter().getView(1, null, kana).findViewById(R.id.aiueobutton1).performClick();
		assertEquals("加藤 二", ((AuthorInfo)authors.getItemAtPosition(0)).getAuthor());
		// Choosing an author lists that author's works and closes the dialog.
		authors.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("かぜ"), titles());
		assertFalse(d.isShowing());

		a.findViewById(R.id.authorbutton).performClick();
		authors = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.authorlist2);
		// Long-press items 1 to 3 web-search, copy and share the author name, and item 0 lists
		// that author's works.
		longClick(authors, 1);
		// The started intent is a chooser, with the real intent carried in EXTRA_INTENT.
		Intent web = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
		assertEquals("青木 一", web.getStringExtra("query"));
		longClick(authors, 2);
		assertEquals("青木 一", ((ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		longClick(authors, 3);
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("青木 一", share.getStringExtra(Intent.EXTRA_TEXT));
		longClick(authors, 0);
		assertEquals(Arrays.asList("あさ", "あめ"), titles());
	}

	@Test
	public void easySearchPresetsAndCustom() {
		// Work 1 is downloaded and partly read (page 3 of 10); the first easy-search preset
		// returns only it.
		DocumentExInfo reading = new DocumentExInfo();
		reading.setNo(1);
		reading.setPage(10);
		reading.setCurrentpage(3);
		reading.setLastviewdate("2020/1/1");
		reading.setDownloaddate("2020/1/1");
		reading.setFilename("/1.txt");
		dbh.updateEx(reading);
		CustomSearch cs = new CustomSearch();
		cs.setName("風");
		// The custom search is stored first to get its id, and then its parameter (the search かぜ)
		// is saved with setParam.
		cs.setId(dbh.addCustomSearch(cs, false));
		SelectParameter p = new SelectParameter();
		p.setSearch("かぜ");
		cs.setParam(ctx, p, false);
		TextFile tf = dbh.getTextFileInfo(1);
		tf.setPages(5);
		tf.setCurrentpage(4);
		tf.setLastviewdate("2020/1/1");
		// Text file 1 (にっき) is saved again with 4 of 5 pages read, which the text-mode presets
		// below tell apart from めも.
		dbh.addTextFile(tf);
		launch();
		View easy = a.findViewById(R.id.easybutton);
		click(easy, 0);
		assertEquals(Arrays.asList("あめ"), titles());
		// The custom search comes after the built-in rows, so its name is entry 6 of the same
		// list.
		AlertDialog d = click(easy, 6);
		assertEquals("風", d.getListView().getAdapter().getItem(6));
		assertEquals(Arrays.asList("かぜ"), titles());
		click(easy, 5);
		assertEquals(3, titles().size());

		menu(R.string.textfilelist);
		click(easy, 2);
		assertEquals(Arrays.asList("にっき"), titles());
		click(easy, 1);
		assertEquals(Arrays.asList("めも"), titles());
	}

	@Test
	public void sortReverseAndNewKey() {
		launch();
		View sort = a.findViewById(R.id.sortbutton);
		// Entry 0 reverses the current order, so あさ, あめ, かぜ becomes かぜ, あめ, あさ.
		click(sort, 0);
		assertEquals(Arrays.asList("かぜ", "あめ", "あさ"), titles());
		// A newly chosen key goes first and the previous key moves to second place, here {3, 1},
		// with the second key ascending.
		click(sort, 3);
		assertEquals(Arrays.asList("あめ", "かぜ", "あさ"), titles());
		assertArrayEquals(new int[]{3, 1}, a.getLastSelectParam().getOrder());
		assertTrue(a.getLastSelectParam().getOrder_up()[1]);

		menu(R.string.textfilelist);
		assertEquals(Arrays.asList("にっき", "めも"), titles());
		click(sort, 0);
		assertEquals(Arrays.asList("めも", "にっき"), titles());
		click(sort, 2);
		// In text mode key 2 keeps the order めも, にっき and stores {2, 1}.
		assertEquals(Arrays.asList("めも", "にっき"), titles());
		assertArrayEquals(new int[]{2, 1}, a.getLastTextSelectParam().getOrder());
	}

	@Test
	public void switchModesFromMenu() {
		launch();
		List<String> m = visibleMenu();
		// In catalogue mode the text-file and random entries show and the catalogue entry is
		// hidden; text-file mode turns this around and also hides the web and download-manager
		// entries.
		assertTrue(m.contains(a.getString(R.string.textfilelist)) && m.contains(a.getString(R.string.randomselect)));
		assertFalse(m.contains(a.getString(R.string.aozoralist)));
		menu(R.string.textfilelist);
		assertEquals(Arrays.asList("にっき", "めも"), titles());
		m = visibleMenu();
		assertTrue(m.contains(a.getString(R.string.aozoralist)));
		for (int hidden : new int[]{R.string.textfilelist, R.string.randomselect, R.string.aozoraweb, R.string.rundownloadmanager})
			assertFalse(m.contains(a.getString(hidden)));
		menu(R.string.aozoralist);
		assertEquals(3, titles().size());
	}

	@Test
	public void versionWebDownloadsAndSettings() {
		launch();
		menu(R.string.version);
		assertEquals("2.0.17", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.versiontext)).getText().toString());
		menu(R.string.aozoraweb);
		// The web entry opens AOZORAURL as its data, and the download entry opens the system
		// downloads view.
		assertEquals(AozoraBooksActivity.AOZORAURL, started().getDataString());
		menu(R.string.rundownloadmanager);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
		menu(R.string.setting);
		assertEquals(SettingPreferenceActivity.class.getName(), started().getComponent().getClassName());
	}

	// --- 一覧画面のほかの仕事 ---

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	// 別スレッドの仕事を待つ
	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		// Up to 300 × 100 ms (30 s), draining the main looper each turn so callbacks from the
		// worker reach the UI.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(c.getAsBoolean());
	}

	// システムの画面(ドキュメント選択、音声認識)の役: 要求を受けて結果を返す
	private void answer(String action, Intent result) {
		// Takes the next intent started for a result, checks its action, and returns RESULT_OK
		// with result.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, result);
		idle();
	}

	// カスタム検索の名前を付けてOK
	private static Dialog name(Dialog cd, String name) {
		cd.findViewById(R.id.addbutton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.searchname)).setText(name);
		d.findViewById(R.id.okbutton).performClick();
		return d;
	}

	private static ListView customs(Dialog cd, int item) {
		ListView l = (ListView)cd.findViewById(R.id.customlist);
		// A negative item only returns the list; otherwise the first row is clicked and item is
		// chosen in its menu.
		if (item >= 0) {
			l.performItemClick(null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			idle();
		}
		return l;
	}

	private DocumentInfo row(int row) {
		return (DocumentInfo)a.getListAdapter().getItem(row);
	}

	@Test
	public void customSearchesInBothModes() {
		launch();
		search("かぜ");
		menu(R.string.customsearch);
		Dialog cd = ShadowDialog.getLatestDialog();
		// A blank name keeps the dialog open with a warning, and a duplicate name does the same.
		assertTrue(name(cd, " ").isShowing());
		assertEquals(a.getString(R.string.customsearchnamenot), toast());
		name(cd, "風");
		assertTrue(name(cd, "風").isShowing());
		assertEquals(a.getString(R.string.customsearchnameduplex), toast());
		// Only the one valid save exists.
		assertEquals(1, customs(cd, -1).getCount());
		// 長押しして指を離してもメニューは一つだけ
		ListView l = customs(cd, -1);
		idle();
		// A touch one pixel inside the first row, held past the tap and long-press timeouts plus
		// 100 ms, opens the row's menu titled with the search name.
		float x = l.getChildAt(0).getLeft() + 1, y = l.getChildAt(0).getTop() + 1;
		long down = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		AlertDialog m = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("風", shadowOf(m).getTitle().toString());
		l.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// Lifting the finger must not open a second menu, so the latest alert is still the same
		// object.
		assertSame(m, ShadowAlertDialog.getLatestAlertDialog());
		m.dismiss();

		// テキストファイルの検索は別に保存される
		menu(R.string.textfilelist);
		search("たなか");
		menu(R.string.customsearch);
		cd = ShadowDialog.getLatestDialog();
		// The name 風 is accepted again in text-file mode, and the naming dialog closes.
		assertFalse(name(cd, "風").isShowing());
		CustomSearch t = (CustomSearch)customs(cd, -1).getItemAtPosition(0);
		// A text-file search is stored in the CustomSearch folder as t followed by its id.
		assertTrue(new File(ctx.getExternalFilesDir(CustomSearch.FOLDERNAME), "t" + t.getId()).exists());
		search("");
		assertEquals(2, titles().size());
		// Menu item 0 runs the saved search on the cleared list.
		customs(cd, 0);
		assertEquals(Arrays.asList("めも"), titles());

		menu(R.string.aozoralist);
		search("");
		assertEquals(3, titles().size());
		menu(R.string.customsearch);
		cd = ShadowDialog.getLatestDialog();
		customs(cd, 0);
		assertEquals(Arrays.asList("かぜ"), titles());
		assertFalse(cd.isShowing());
		menu(R.string.customsearch);
		cd = ShadowDialog.getLatestDialog();
		// Menu item 1 renames: the name dialog opens holding the current name.
		customs(cd, 1);
		Dialog nd = ShadowDialog.getLatestDialog();
		EditText e = (EditText)nd.findViewById(R.id.searchname);
		assertEquals("風", e.getText().toString());
		e.setText("北風");
		nd.findViewById(R.id.okbutton).performClick();
		CustomSearch c = (CustomSearch)customs(cd, -1).getItemAtPosition(0);
		assertEquals("北風", c.getName());
		// Menu item 2 deletes after confirmation. The catalogue search's file, named by its bare
		// id, goes away, and exactly one stored search is left.
		customs(cd, 2);
		ok();
		assertEquals(0, customs(cd, -1).getCount());
		assertFalse(new File(ctx.getExternalFilesDir(CustomSearch.FOLDERNAME), String.valueOf(c.getId())).exists());
		assertEquals(1, dbh.getCustomSearch(true).size());
	}

	@Test
	public void randomPick() {
		DocumentExInfo read = new DocumentExInfo();
		// Work 2 is marked read, so only the unread works あめ and あさ can be picked.
		read.setNo(2);
		read.setLastviewdate("2020/1/1");
		dbh.updateEx(read);
		launch();
		menu(R.string.randomselect);
		Dialog d = ShadowDialog.getLatestDialog();
		TextView title = (TextView)d.findViewById(R.id.omakase_Title);
		Set<String> picks = new HashSet<String>();
		picks.add(title.getText().toString());
		d.findViewById(R.id.omakase_next).performClick();
		String second = title.getText().toString();
		picks.add(second);
		assertEquals(new HashSet<String>(Arrays.asList("あめ", "あさ")), picks);
		// After both unread works have been shown, next reports none left and disables itself, and
		// prev goes back to the second pick.
		d.findViewById(R.id.omakase_next).performClick();
		assertEquals(a.getString(R.string.omakasenot), ((TextView)d.findViewById(R.id.omakase_message)).getText().toString());
		assertFalse(d.findViewById(R.id.omakase_next).isEnabled());
		d.findViewById(R.id.omakase_prev).performClick();
		assertEquals(second, title.getText().toString());

		// 画面を作り直しても同じ選択のまま
		ctl.recreate();
		a = ctl.get();
		idle();
		d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof OmakaseDialog && d.isShowing());
		assertEquals(second, ((TextView)d.findViewById(R.id.omakase_Title)).getText().toString());
		d.findViewById(R.id.omakasemain).performLongClick();
		// Long-press menu item 4 lists just the work shown in the dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(Arrays.asList(second), titles());

		menu(R.string.randomselect);
		d = ShadowDialog.getLatestDialog();
		String pick = ((TextView)d.findViewById(R.id.omakase_Title)).getText().toString();
		// Read asks first, in an alert titled with the picked work.
		d.findViewById(R.id.omakase_read).performClick();
		assertEquals(pick, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void voiceSearch() {
		launch();
		menu(R.string.voiceSearch);
		// Of the two returned candidates, the box ends up with かぜ and the list with that work.
		answer(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("風", "かぜ"))));
		assertEquals("かぜ", ((EditText)a.findViewById(R.id.mainsearch)).getText().toString());
		assertEquals(Arrays.asList("かぜ"), titles());
		// checkActivities(true) makes Robolectric refuse intents no installed activity handles;
		// with no recognizer installed, the second try shows noVoiceEngine.
		shadowOf(a.getApplication()).checkActivities(true);
		menu(R.string.voiceSearch);
		assertEquals(a.getString(R.string.noVoiceEngine), toast());
	}

	// 他の画面が searchword に置いた命令を、一覧画面に戻った時に実行する
	private void command(String word) {
		// Simulates another screen leaving an instruction in searchword, then pauses and resumes
		// the list; the screen must clear the key once it has acted.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("searchword", word).commit();
		ctl.pause().resume();
		idle();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("searchword", ""));
	}

	@Test
	public void launchCommands() {
		DocumentExInfo reading = new DocumentExInfo();
		reading.setNo(1);
		reading.setPage(10);
		reading.setCurrentpage(3);
		reading.setLastviewdate("2020/1/1");
		reading.setDownloaddate("2020/1/1");
		dbh.updateEx(reading);
		launch();
		// Title: searches titles and a bare word searches generally; Preset: and Custom: take an
		// index, Omakase: opens the random dialog, and Backup: and Restore: start document
		// pickers.
		command("Title:かぜ");
		assertEquals(Arrays.asList("かぜ"), titles());
		command("あ");
		assertEquals(Arrays.asList("あさ", "あめ"), titles());
		command("Preset:0");
		assertEquals(Arrays.asList("あめ"), titles());
		CustomSearch cs = new CustomSearch();
		cs.setName("朝");
		cs.setId(dbh.addCustomSearch(cs, false));
		SelectParameter p = new SelectParameter();
		p.setSearch("あさ");
		cs.setParam(ctx, p, false);
		// Custom:0 is the first custom search, here the new 朝 entry.
		command("Custom:0");
		assertEquals(Arrays.asList("あさ"), titles());
		command("Omakase:");
		assertTrue(ShadowDialog.getLatestDialog() instanceof OmakaseDialog);
		command("Backup:");
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		command("Restore:");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	// 青空文庫形式のテキスト(Shift_JIS)
	private static byte[] aozora(String title, String author) throws Exception {
		// Title, author and the symbol-legend heading come first, followed by 50 body lines, so an
		// import can read the title and author from the header.
		StringBuilder sb = new StringBuilder(title + "\n" + author + "\n【テキスト中に現れる記号について】\n");
		for (int i = 0; i < 50; i++) sb.append("吾輩は猫である。名前はまだ無い。\n");
		return sb.toString().getBytes("Shift_JIS");
	}

	private void addFile(Uri uri, int button) {
		// In text-file mode this button starts the document picker, answered with the given URI.
		a.findViewById(R.id.authorbutton).performClick();
		answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(uri));
		Dialog d = ShadowDialog.getLatestDialog();
		EditText furigana = (EditText)d.findViewById(R.id.titleSedit);
		// A katakana reading is refused with furiganaerror, and a hiragana one is accepted and
		// closes the dialog.
		furigana.setText("ネコ");
		d.findViewById(button).performClick();
		assertEquals(a.getString(R.string.furiganaerror), toast());
		furigana.setText("ねこ");
		d.findViewById(button).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textFilesAddEditDelete() throws Exception {
		launch();
		menu(R.string.textfilelist);
		// 読めないcontent:のURIはダウンロード領域へ写してから取り込み、写しは消える
		Uri uri = Uri.parse("content://docs/document/neko.txt");
		shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(aozora("吾輩は猫である", "夏目漱石")));
		addFile(uri, R.id.entryopen);
		// Waits until the next intent started for a result names a component; it is BookActivity,
		// carrying the new text number.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult().intent.getComponent() != null);
		Intent book = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
		int no = book.getIntExtra("textno", -1);
		TextFile tf = dbh.getTextFileInfo(no);
		assertEquals("吾輩は猫である", tf.getTitle());
		assertEquals("夏目漱石", tf.getAuthor());
		// The file keeps its name inside the folder for that text number.
		assertEquals(new File(TextFile.getFolder(ctx, no), "neko.txt").getPath(), tf.getFilename());
		assertTrue(new File(tf.getFilename()).exists());
		assertFalse(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "neko.txt").exists());

		// zipは解凍してテキストを取り込み、本を作ってから一覧に出る
		File zip = new File(ctx.getCacheDir(), "tora.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("tora.txt"));
			z.write(aozora("虎", "中島敦"));
		}
		addFile(Uri.fromFile(zip), R.id.okbutton);
		// The zip import is titled with the zip's file name and appears only after a background
		// thread has built the book.
		waitFor(() -> titles().contains("tora.zip"));
		search("tora");
		assertEquals(Arrays.asList("tora.zip"), titles());
		// Long-press item 2 opens the edit dialog, whose title field starts with the current
		// title.
		longClick(a.getListView(), 2);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText title = (EditText)d.findViewById(R.id.titleedit);
		assertEquals("tora.zip", title.getText().toString());
		title.setText("山月記");
		d.findViewById(R.id.okbutton).performClick();
		search("山月");
		assertEquals(Arrays.asList("山月記"), titles());

		// 文字コードを変えると確かめてから作り直す
		File cache = new File(TextFile.getFolder(ctx, no + 1), "cache");
		File mark = new File(cache, "mark");
		// A marker file in the cache folder shows whether the cache is rebuilt: it must disappear
		// and layout.dat must appear.
		assertTrue(mark.createNewFile());
		longClick(a.getListView(), 2);
		d = ShadowDialog.getLatestDialog();
		((Spinner)d.findViewById(R.id.charcodespinner)).setSelection(3);
		d.findViewById(R.id.okbutton).performClick();
		assertEquals(a.getString(R.string.textupdateconfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		waitFor(() -> !mark.exists() && new File(cache, "layout.dat").exists());
		assertEquals("UTF-8", dbh.getTextFileInfo(no + 1).getCharcode());
		// 作り直しが途中で止まっても登録は残る
		TextFileUpdater u = new TextFileUpdater(a, dbh.getTextFileInfo(no + 1), false, false);
		u.start();
		while (u.isAlive()) {
			u.interrupt();
			Thread.sleep(10);
		}
		assertNotNull(dbh.getTextFileInfo(no + 1));

		// Long-press item 1 deletes after OK, removing the row, the folder and the list entry.
		longClick(a.getListView(), 1);
		ok();
		assertNull(dbh.getTextFileInfo(no + 1));
		assertFalse(TextFile.getFolder(ctx, no + 1).exists());
		assertEquals(Arrays.asList(), titles());
	}

	@Test
	public void deleteAndMarkRead() throws Exception {
		// Work 1 is placed in a folder named 1 under the external files root, which is where
		// downloads are kept.
		File folder = new File(ctx.getExternalFilesDir(""), "1");
		folder.mkdirs();
		File f = new File(folder, "ame.txt");
		Files.write(f.toPath(), aozora("あめ", "青木 一"));
		DocumentExInfo ex = new DocumentExInfo();
		ex.setNo(1);
		ex.setFilename(f.getPath());
		ex.setDownloaddate("2020/1/1");
		dbh.updateEx(ex);
		launch();
		search("あめ");
		idle();
		assertTrue(row(0).isDownloaded());
		// Item 1 deletes the download: the folder goes, the stored file name becomes empty and the
		// row is no longer downloaded.
		longClick(a.getListView(), 1);
		ok();
		assertFalse(folder.exists());
		assertEquals("", dbh.selectExById(1).getFilename());
		assertFalse(row(0).isDownloaded());

		// Item 8 marks the work read by setting a view date; on a work already read it asks first
		// and then clears the date.
		longClick(a.getListView(), 8);
		assertFalse(dbh.selectExById(1).getLastviewdate().isEmpty());
		longClick(a.getListView(), 8);
		ok();
		assertEquals("", dbh.selectExById(1).getLastviewdate());

		// テキストファイル: 既読にしてから削除
		menu(R.string.textfilelist);
		search("にっき");
		idle();
		File tfolder = TextFile.getFolder(ctx, 1);
		tfolder.mkdirs();
		// For text files item 6 marks the file read; after a reload the date shown is today's.
		longClick(a.getListView(), 6);
		// 一覧を読み直しても今日の日付
		ctl.pause().resume();
		assertEquals("読:" + DatabaseHelper.getNow(), row(0).getEx().getLastviewdateText());
		longClick(a.getListView(), 1);
		ok();
		assertNull(dbh.getTextFileInfo(1));
		assertFalse(tfolder.exists());
		assertEquals(0, titles().size());
	}

	@Test
	public void relatedSearches() {
		DocumentInfo ame = doc(1, "あめ", true, "2001/1/1"), kaze = doc(2, "かぜ", false, "2002/1/1"), asa = doc(3, "あさ", true, "2003/1/1");
		// Only かぜ and あさ get original dates, both in 1920; long-press item 3 on あさ adds かぜ, while
		// item 2 adds あめ, which shares the author 青木 一.
		kaze.setOriginalday("1920/3/1");
		asa.setOriginalday("1920/1/1");
		dbh.updateDocs(Arrays.asList(ame, kaze, asa));
		launch();
		longClick(a.getListView(), 4);
		assertEquals(Arrays.asList("あさ"), titles());
		longClick(a.getListView(), 2);
		assertEquals(Arrays.asList("あさ", "あめ"), titles());
		longClick(a.getListView(), 3);
		assertEquals(Arrays.asList("あさ", "かぜ"), titles());
		longClick(a.getListView(), 5);
		assertEquals(Arrays.asList("あさ"), titles());
		longClick(a.getListView(), 6);
		// Items 6 and 7 web-search the title and the author, each through a chooser.
		Intent web = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
		assertEquals("あさ", web.getStringExtra(SearchManager.QUERY));
		longClick(a.getListView(), 7);
		assertEquals("青木 一", ((Intent)started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(SearchManager.QUERY));
	}

	private void waitProgress() throws InterruptedException {
		// The progress dialog is the latest dialog while the work runs, and the work is done once
		// it stops showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backupAndRestore() throws Exception {
		// A one-byte text file in folder 1 and EUC_JP as the default charset are what the restore
		// must bring back.
		File mine = new File(ctx.getExternalFilesDir(TextFile.FOLDERNAME), "1/a.txt");
		mine.getParentFile().mkdirs();
		Files.write(mine.toPath(), new byte[]{1});
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("DefaultTextFileCharcode", "EUC_JP").commit();
		launch();
		File zip = new File(ctx.getCacheDir(), "backup.zip");
		menu(R.string.backup);
		answer(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(zip)));
		waitProgress();
		try (ZipFile z = new ZipFile(zip)) {
			for (String e : new String[]{"Download/aozora", "Download/settings", "TextFile/1/a.txt"}) assertNotNull(e, z.getEntry(e));
		}

		// The file, its row and the setting are changed before restoring, so each later assert
		// shows that the value was restored.
		mine.delete();
		dbh.deleteTextFile(1);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("DefaultTextFileCharcode", "UTF-8").commit();
		menu(R.string.restore);
		answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(zip)));
		// Restore warns first and goes ahead only after OK.
		assertEquals(a.getString(R.string.restorewarning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		waitProgress();
		assertTrue(mine.exists());
		assertEquals("にっき", dbh.getTextFileInfo(1).getTitle());
		assertEquals("EUC_JP", PreferenceManager.getDefaultSharedPreferences(ctx).getString("DefaultTextFileCharcode", ""));

		// バックアップでないzip
		File other = new File(ctx.getCacheDir(), "other.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(other))) {
			// A zip that holds only an empty Download/aozora entry is refused as a backup.
			z.putNextEntry(new ZipEntry("Download/aozora"));
		}
		menu(R.string.restore);
		answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(other)));
		assertEquals(a.getString(R.string.invalidbackupfile), toast());
	}
}
