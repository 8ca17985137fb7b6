package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 一覧画面の仕事: ランチャーから起動し、DatabaseHelperの更新で入れた作品とテキストファイルで確かめる */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	private Context ctx;
	private DatabaseHelper dbh;
	private AozoraBooksActivity a;

	@Before
	public void setUp() throws Exception {
		// シングルトンは前のテストのデータフォルダを持つので捨てる
		for (Class<?> c : new Class<?>[]{DatabaseHelper.class, AozoraBooksActivity.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ctx = RuntimeEnvironment.getApplication();
		dbh = DatabaseHelper.getInstance(ctx);
		dbh.updateDocs(Arrays.asList(doc(1, "あめ", true, "2001/1/1"), doc(2, "かぜ", false, "2002/1/1"), doc(3, "あさ", true, "2003/1/1")));
		dbh.updateAuthors(Arrays.asList(author(10, "青木 一", "あおき はじめ"), author(20, "加藤 二", "かとう じ")));
		dbh.updateRelation(Arrays.asList(1, 2, 3), Arrays.asList(10, 20, 10), Arrays.asList("", "", "翻訳者"));
		dbh.addTextFile(text("にっき", "やまだ", "新字新仮名"));
		dbh.addTextFile(text("めも", "たなか", "旧字旧仮名"));
	}

	private static DocumentInfo doc(int no, String title, boolean free, String open) {
		DocumentInfo d = new DocumentInfo();
		d.setNo(no);
		d.setTitle(title);
		d.setTitleR(title);
		d.setTitleS(title);
		d.setKanatype("新字新仮名");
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

	private void launch() {
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		a = Robolectric.buildActivity(AozoraBooksActivity.class, intent).setup().windowFocusChanged(true).get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> titles() {
		idle();
		ListAdapter ad = a.getListAdapter();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) l.add(((DocumentInfo)ad.getItem(i)).getTitle());
		return l;
	}

	private void search(String word) {
		EditText e = (EditText)a.findViewById(R.id.mainsearch);
		e.requestFocus();
		e.setText(word);
		e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private Menu menu() {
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
			if (a.getString(title).equals(item.getTitle())) a.onOptionsItemSelected(item);
		}
		idle();
	}

	private static AlertDialog click(View v, int item) {
		v.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		return d;
	}

	private static void longClick(ListView l, int item) {
		l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void wordSearchInBothModes() {
		launch();
		assertEquals(Arrays.asList("あさ", "あめ", "かぜ"), titles());
		search("かぜ");
		assertEquals(Arrays.asList("かぜ"), titles());
		search("青 木");
		assertEquals(Arrays.asList("あさ", "あめ"), titles());
		menu(R.string.textfilelist);
		search("たなか");
		assertEquals(Arrays.asList("めも"), titles());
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
		assertEquals(1, authors.getAdapter().getCount());
		kana.getAdapter().getView(1, null, kana).findViewById(R.id.aiueobutton1).performClick();
		assertEquals("加藤 二", ((AuthorInfo)authors.getItemAtPosition(0)).getAuthor());
		authors.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("かぜ"), titles());
		assertFalse(d.isShowing());

		a.findViewById(R.id.authorbutton).performClick();
		authors = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.authorlist2);
		longClick(authors, 1);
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
		cs.setId(dbh.addCustomSearch(cs, false));
		SelectParameter p = new SelectParameter();
		p.setSearch("かぜ");
		cs.setParam(ctx, p, false);
		TextFile tf = dbh.getTextFileInfo(1);
		tf.setPages(5);
		tf.setCurrentpage(4);
		tf.setLastviewdate("2020/1/1");
		dbh.addTextFile(tf);
		launch();
		View easy = a.findViewById(R.id.easybutton);
		click(easy, 0);
		assertEquals(Arrays.asList("あめ"), titles());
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
		click(sort, 0);
		assertEquals(Arrays.asList("かぜ", "あめ", "あさ"), titles());
		click(sort, 3);
		assertEquals(Arrays.asList("あめ", "かぜ", "あさ"), titles());
		assertArrayEquals(new int[]{3, 1}, a.getLastSelectParam().getOrder());
		assertTrue(a.getLastSelectParam().getOrder_up()[1]);

		menu(R.string.textfilelist);
		assertEquals(Arrays.asList("にっき", "めも"), titles());
		click(sort, 0);
		assertEquals(Arrays.asList("めも", "にっき"), titles());
		click(sort, 2);
		assertEquals(Arrays.asList("めも", "にっき"), titles());
		assertArrayEquals(new int[]{2, 1}, a.getLastTextSelectParam().getOrder());
	}

	@Test
	public void switchModesFromMenu() {
		launch();
		List<String> m = visibleMenu();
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
		assertEquals(AozoraBooksActivity.AOZORAURL, started().getDataString());
		menu(R.string.rundownloadmanager);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
		menu(R.string.setting);
		assertEquals(SettingPreferenceActivity.class.getName(), started().getComponent().getClassName());
	}
}
