/*
 * Robolectric tests that drive the settings screen the way a user would. They launch the book list
 * from its launcher intent, pick the menu entry that starts SettingPreferenceActivity, then tap
 * preference rows, answer dialogs and feed back file-picker and layout-screen results. Helpers
 * share state through fields: openSettings sets listctl and sp, and openLayout stores layoutreq,
 * which closeLayout uses to route the layout screen's result back, so openLayout must come first.
 * Helpers that trigger work drain the main looper before returning, so that dialogs and posted
 * tasks exist before the next assertion. Tests check both the saved preference values and the
 * visible summaries.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 設定画面とレイアウト画面: 一覧画面のメニュー「設定」から開く */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Controller of the list screen, kept so tests can pause and resume it and see settings
	 * changes applied to it.
	 */
	private ActivityController<AozoraBooksActivity> listctl;
	/**
	 * Default shared preferences, read through the settings activity so they are the same store
	 * the preference screen writes.
	 */
	private SharedPreferences sp;
	/**
	 * The start-for-result request captured by openLayout; closeLayout replays the layout screen's
	 * result through this request's intent.
	 */
	private ShadowActivity.IntentForResult layoutreq;

	/** 一覧画面を起動してメニューの「設定」を選び、開かれた設定画面を返す */
	private SettingPreferenceActivity openSettings() {
		// The launcher intent for the app's own package, so the list screen starts as a launcher
		// would start it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		listctl = Robolectric.buildActivity(AozoraBooksActivity.class, launch).setup().windowFocusChanged(true);
		idle();
		// The settings intent is not built by hand: it is taken from whatever activity the menu
		// item started.
		listMenu(4);
		Intent next = shadowOf(listctl.get()).getNextStartedActivity();
		SettingPreferenceActivity a = Robolectric.buildActivity(SettingPreferenceActivity.class, next).setup().get();
		// Must run after the settings activity exists, because the preferences are obtained from
		// its context.
		sp = PreferenceManager.getDefaultSharedPreferences(a);
		return a;
	}

	/** 一覧画面のメニューを選ぶ */
	private void listMenu(int id) {
		// A real menu implementation, so the activity can inflate its options into it and findItem
		// can look items up by id.
		Menu m = new MenuBuilder(listctl.get());
		listctl.get().onCreateOptionsMenu(m);
		// findItem returns null for an id the menu lacks, and the assertion fails if the activity
		// does not handle the item.
		assertTrue(listctl.get().onOptionsItemSelected(m.findItem(id)));
		idle();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so that posted work such as showing a dialog
		// has happened before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 設定画面の一覧での項目の位置 */
	private static int pos(SettingPreferenceActivity a, String key) {
		// Preferences are matched by identity against the adapter's items, because
		// performItemClick needs adapter positions rather than declaration order.
		ListAdapter ad = a.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == a.findPreference(key))
				return i;
		// An unknown key fails the test with the key as the message.
		throw new AssertionError(key);
	}

	/** 設定画面の項目をタップする */
	private static void click(SettingPreferenceActivity a, String key) {
		// A null view and id 0 are enough: the click goes to the list's item-click listener, which
		// hands it to the preference at that position.
		a.getListView().performItemClick(null, pos(a, key), 0);
		idle();
	}

	/** 一覧の項目から n 番目の選択肢を選ぶ */
	private static void choose(SettingPreferenceActivity a, String key, int n) {
		click(a, key);
		// clickOnItem takes a 0-based index, so choose(a, "kinsoku", 1) picks the second entry,
		// which saves "out".
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(n);
		idle();
	}

	/** ファイル選択: 設定画面が開いた選択画面に、システムとしてファイルを返す */
	private static ShadowActivity.IntentForResult pick(SettingPreferenceActivity a, String key, File file) {
		click(a, key);
		// The picker request the click started; its requestCode tells which setting asked, and
		// callers assert it.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Answers that request with RESULT_OK and the file's Uri as data, the form a system picker
		// returns.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		return r;
	}

	/** レイアウト画面を開く */
	private ActivityController<LayoutSettingActivity> openLayout(SettingPreferenceActivity a) {
		click(a, "layoutset");
		layoutreq = shadowOf(a).getNextStartedActivityForResult();
		// The settings screen uses request code 3 for the layout screen.
		assertEquals(3, layoutreq.requestCode);
		return Robolectric.buildActivity(LayoutSettingActivity.class, layoutreq.intent).setup().windowFocusChanged(true);
	}

	/** レイアウト画面を閉じて結果を設定画面に返す */
	private void closeLayout(SettingPreferenceActivity a, LayoutSettingActivity l, int button) {
		l.findViewById(button).performClick();
		// The button must finish the layout screen; otherwise there would be no final result to
		// pass back.
		assertTrue(l.isFinishing());
		// Passes the layout screen's result code and intent back through the same request, so the
		// settings screen's result handling runs as it would on a device.
		shadowOf(a).receiveResult(layoutreq.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
	}

	/** レイアウト画面のメニュー(サブメニューを含む)を題名で選ぶ */
	private static void menu(LayoutSettingActivity l, int title) {
		Menu m = new MenuBuilder(l);
		l.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			// A top-level item without a submenu makes the loop search the top-level menu itself,
			// so top-level titles are found too.
			Menu sub = m.getItem(i).hasSubMenu() ? m.getItem(i).getSubMenu() : m;
			for (int j = 0; j < sub.size(); j++)
				if (l.getString(title).equals(sub.getItem(j).getTitle())) {
					l.onOptionsItemSelected(sub.getItem(j));
					return;
				}
		}
		// Reached only when no item in any menu has the title.
		fail("no menu " + l.getString(title));
	}

	@Test
	public void opensWithSummaries() {
		SettingPreferenceActivity a = openSettings();
		// 初めて開くと XML の既定値が保存される: コードの既定値と同じ
		assertEquals("16973829", sp.getString("theme", null));
		assertEquals("1.0", sp.getString("listfont", null));
		assertTrue(sp.getBoolean("gaiji", false));
		assertEquals("黒", a.findPreference("theme").getSummary());
		assertEquals("ぶら下げ", a.findPreference("kinsoku").getSummary());
		assertEquals(a.getString(R.string.defaultfont), a.findPreference("font").getSummary());
		assertEquals(a.getString(R.string.right_not), a.findPreference("backimage").getSummary());
		// Accepts a summary of the form "N字×M行 (K字)" with positive numbers written without leading
		// zeros.
		assertTrue(a.findPreference("layoutset").getSummary().toString().matches("[1-9]\\d*字×[1-9]\\d*行 \\([1-9]\\d*字\\)"));
		// Disabled because these settings were opened without a work to apply the layout to.
		assertFalse(a.findPreference("dolayoutchange").isEnabled());
		// 項目を画面に出すと明るさの要約と色の見本も入る
		ListAdapter ad = a.getListView().getAdapter();
		// getView binds each row; the brightness summary and the colour swatches are filled only
		// when a row is bound.
		for (int i = 0; i < ad.getCount(); i++)
			ad.getView(i, null, a.getListView());
		assertEquals(a.getString(R.string.systemsetting), a.findPreference("brightness").getSummary());
		choose(a, "kinsoku", 1);
		assertEquals("out", sp.getString("kinsoku", null));
		assertEquals("追い出し", a.findPreference("kinsoku").getSummary());
	}

	/**
	 * Returns the title text size of the first non-null row; null items are rows without a book
	 * (StartApp prints them as ads), and they have no R.id.booktitle.
	 */
	private static float rowTextSize(ListView lv) {
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) != null)
				return ((TextView)ad.getView(i, null, lv).findViewById(R.id.booktitle)).getTextSize();
		throw new AssertionError("no rows");
	}

	@Test
	public void themeAndListFont() throws Exception {
		Field f = DatabaseHelper.class.getDeclaredField("instance");	// 前のテストのデータベースを捨てる
		f.setAccessible(true);
		f.set(null, null);
		// One work, one author and a relation between them (doc 1, author 10), so the list has a
		// real row whose text size can be measured.
		DocumentInfo d = new DocumentInfo();
		d.setNo(1);
		d.setTitle("あめ");
		d.setTitleS("あめ");
		d.setUrl("http://127.0.0.1/1.zip");
		AuthorInfo ai = new AuthorInfo();
		ai.setAuthorno(10);
		ai.setAuthor("青木 一");
		DatabaseHelper dbh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		dbh.updateDocs(Arrays.asList(d));
		dbh.updateAuthors(Arrays.asList(ai));
		dbh.updateRelation(Arrays.asList(1), Arrays.asList(10), Arrays.asList(""));
		SettingPreferenceActivity a = openSettings();
		ListView lv = (ListView)listctl.get().findViewById(android.R.id.list);
		float before = rowTextSize(lv);
		choose(a, "listfont", 2);		// 大 1.3
		// Pausing and resuming the list makes it read the changed list font; the new size is
		// expected to be 1.3 times the old one, within 0.01.
		listctl.pause().resume();
		idle();
		assertEquals(before * 1.3f, rowTextSize(lv), 0.01f);

		choose(a, "theme", 3);			// Holo 白
		listctl.pause().resume();
		// A theme change makes the list finish itself on resume, and the activity it starts next
		// is taken as the relaunch.
		assertTrue(listctl.get().isFinishing());
		listctl.pause().stop().destroy();
		Intent again = shadowOf(listctl.get()).getNextStartedActivity();
		AozoraBooksActivity b = Robolectric.buildActivity(AozoraBooksActivity.class, again).setup().get();
		assertEquals(R.style.CustomHoloWhite, (int)shadowOf(b).callGetThemeResId());
	}

	@Test
	public void fontFile() throws Exception {
		SettingPreferenceActivity a = openSettings();
		File dir = a.getExternalFilesDir(null);
		// A zip holding one font from the test resources, stored under the entry name clock.ttf.
		File zip = new File(dir, "font.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
			out.putNextEntry(new ZipEntry("clock.ttf"));
			in.transferTo(out);
		}
		ShadowActivity.IntentForResult r = pick(a, "font", zip);
		assertEquals(1, r.requestCode);
		// The saved path is clock.ttf in the zip's directory, so the picked zip has been unpacked
		// next to itself.
		assertEquals(new File(dir, "clock.ttf").getPath(), sp.getString("font", null));
		assertEquals("clock.ttf", a.findPreference("font").getSummary());

		File bad = new File(dir, "bad.ttf");
		bad.createNewFile();		// 空のファイルはフォントではない
		pick(a, "font", bad);
		assertEquals(a.getString(R.string.fontfileerror), ShadowToast.getTextOfLatestToast());
		// A rejected file resets the setting to an empty string, and the summary goes back to the
		// default font.
		assertEquals("", sp.getString("font", null));
		assertEquals(a.getString(R.string.defaultfont), a.findPreference("font").getSummary());
	}

	@Test
	public void backgroundImages() throws Exception {
		SettingPreferenceActivity a = openSettings();
		File png = new File(a.getExternalFilesDir(null), "back.png");
		// An 8×8 bitmap: its width of 8 later proves that this very file was loaded.
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.YELLOW);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The background image uses request code 2 and the おまかせ image uses 5.
		assertEquals(2, pick(a, "backimage", png).requestCode);
		assertEquals(png.getPath(), sp.getString("backimage", null));
		assertEquals("back.png", a.findPreference("backimage").getSummary());
		assertEquals(5, pick(a, "omakase_image", png).requestCode);
		assertEquals(png.getPath(), sp.getString("omakase_image", null));
		// 一覧の「おまかせ」に出る
		listMenu(2);
		ImageView iv = (ImageView)ShadowDialog.getLatestDialog().findViewById(R.id.omakase_image);
		// Width 8 shows that the dialog opened by listMenu(2) shows the picked PNG.
		assertEquals(8, ((BitmapDrawable)iv.getDrawable()).getBitmap().getWidth());
		// レイアウト画面の見本は背景画像を敷く
		LayoutSettingActivity l = openLayout(a).get();
		assertTrue(l.findViewById(R.id.settingPreview).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void imageFileDialog() throws Exception {
		SettingPreferenceActivity a = openSettings();
		File dir = a.getExternalFilesDir(null);
		new File(dir, "back.png").createNewFile();
		new File(dir, "note.txt").createNewFile();
		// The key for request code 2 holds the directory, so the file dialog opens on dir.
		sp.edit().putString(FileSelectDialog.KEY_PATH + 2, dir.getPath()).commit();
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);	// 29 までは組み込みの選択画面
		try {
			click(a, "backimage");
		} finally {
			// Restored in finally so that the forced SDK level cannot leak into other tests.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView)d.findViewById(R.id.filelist);
		// One entry: only back.png passes the image filter; note.txt is hidden.
		assertEquals(1, list.getCount());
		// 正規表現として読めないフィルタは使わず、画像のフィルタのまま
		d.findViewById(R.id.configButton).performClick();
		AlertDialog f = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)shadowOf(f).getView()).setText("*.png");
		f.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(d.isShowing());
		assertEquals(1, list.getCount());
		assertEquals("back.png", list.getItemAtPosition(0).toString());
	}

	@Test
	public void colorDialog() {
		SettingPreferenceActivity a = openSettings();
		// The row view is bound before the dialog opens, to check afterwards that its swatch is
		// updated in place.
		View row = a.getListView().getAdapter().getView(pos(a, "maincolor"), null, a.getListView());
		click(a, "maincolor");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ColorDialog);
		assertNull(d.findViewById(R.id.transseek));		// 本文の色は透明度なし
		EditText edit = (EditText)d.findViewById(R.id.numerictext);
		assertEquals("#ffffff", edit.getText().toString());
		edit.setText("#336699");
		// IME_ACTION_DONE commits the typed text as the current colour.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		edit.setText("");		// 空で確定しても色はそのまま
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("#336699", edit.getText().toString());
		// The radio switches editing to the second colour of the pair, which starts at #000000.
		d.findViewById(R.id.fgcolorradio).performClick();
		assertEquals("#000000", edit.getText().toString());
		// 色相の帯の右端(赤)に触れる: 黒は彩度・明度 0 のまま
		View hue = d.findViewById(R.id.colorHueViewEx);
		// With saturation and value at 0, changing the hue cannot change the colour, so black
		// stays black.
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hue.getWidth() - 1, 50, 0));
		assertEquals("#000000", edit.getText().toString());
		// 彩度・明度の四角の右上の角に触れる: 赤
		View sv = d.findViewById(R.id.colorSVView);
		// 四角の右端の高さの中ほど: 明度は半分
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (sv.getWidth() + sv.getHeight() - 30) / 2f, sv.getHeight() / 2f, 0));
		// Hue red, full saturation and value 0.5: 0.5 × 255 = 127.5, which rounds to 128 = 0x80,
		// giving #800000.
		assertEquals("#800000", edit.getText().toString());
		// Near the top of the square the value is close to 1, so the colour becomes full red.
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (sv.getWidth() + sv.getHeight() - 30) / 2f, 5, 0));
		assertEquals("#ff0000", edit.getText().toString());
		d.findViewById(R.id.okcolorbutton).performClick();
		idle();
		// Stored as two ARGB hex colours joined by a colon: first the main colour, then the one
		// edited after the radio switch.
		assertEquals("#ff336699:#ffff0000", sp.getString("maincolor", null));
		// The row bound earlier now shows the first colour, 0xff336699.
		assertEquals(0xff336699, ((ColorDrawable)row.findViewById(R.id.colorpreview).getBackground()).getColor());	// 見本も変わる

		// 印の色は透明度つき
		click(a, "imagemark");
		d = ShadowDialog.getLatestDialog();
		((SeekBar)d.findViewById(R.id.transseek)).setProgress(0x80);
		d.findViewById(R.id.okcolorbutton).performClick();
		// Seek progress 0x80 becomes the alpha byte of the first colour, as in #80….
		assertEquals("#800000ff:#ff000000", sp.getString("imagemark", null));
	}

	@Test
	public void brightnessDialog() {
		SettingPreferenceActivity a = openSettings();
		click(a, "brightness");
		Dialog d = ShadowDialog.getLatestDialog();
		CheckBox system = (CheckBox)d.findViewById(R.id.defaultCheckBox);
		// The system setting is on at first; unchecking it lets the seek bar's value count.
		assertTrue(system.isChecked());
		system.performClick();
		((SeekBar)d.findViewById(R.id.brightnessSeekBar)).setProgress(70);
		assertEquals("70%", ((TextView)d.findViewById(R.id.brightnessValue)).getText().toString());
		d.findViewById(R.id.okbutton).performClick();
		idle();
		// Saved as an int percent; the layout screen applies it as window brightness, 70 → 0.7.
		assertEquals(70, sp.getInt("brightness", 0));
		assertEquals("70%", a.findPreference("brightness").getSummary());
		LayoutSettingActivity l = openLayout(a).get();
		assertEquals(0.7f, l.getWindow().getAttributes().screenBrightness, 0.001f);

		click(a, "brightness");
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.defaultCheckBox).performClick();
		d.findViewById(R.id.okbutton).performClick();
		idle();
		// -1 is saved when the system setting is chosen again.
		assertEquals(-1, sp.getInt("brightness", 0));
		assertEquals(a.getString(R.string.systemsetting), a.findPreference("brightness").getSummary());
	}

	@Test
	public void layoutScreen() {
		SettingPreferenceActivity a = openSettings();
		String summary = a.findPreference("layoutset").getSummary().toString();
		LayoutSettingActivity l = openLayout(a).get();
		SeekBar font = (SeekBar)l.findViewById(R.id.fontBar);
		font.setProgress(0);
		closeLayout(a, l, R.id.cancel_button);		// 取り消しは何も保存しない
		// Cancelling saved nothing: the key is still absent.
		assertFalse(sp.contains("fontsize"));
		assertEquals(summary, a.findPreference("layoutset").getSummary().toString());

		l = openLayout(a).get();
		font = (SeekBar)l.findViewById(R.id.fontBar);
		// Seek progress is the font size minus 8, so 18 means size 26, and 40 - 8 sets size 40.
		assertEquals(26 - 8, font.getProgress());
		TextView matrix = (TextView)l.findViewById(R.id.matrix);
		String m0 = matrix.getText().toString();
		font.setProgress(40 - 8);
		assertNotEquals(m0, matrix.getText().toString());
		// 微調整: 文字サイズを 1 上げる
		menu(l, R.string.fontsize);
		l.findViewById(R.id.adjup).performClick();
		// Fine adjustment steps from the current size: 40 + 1 = 41.
		assertEquals("41", ((TextView)l.findViewById(R.id.adjvalue)).getText().toString());
		// 既定に戻す, 元に戻す
		menu(l, R.string.layoutdefault);
		// Back to progress 18, that is, size 26.
		assertEquals(18, font.getProgress());
		menu(l, R.string.undo);
		assertEquals(18, font.getProgress());
		// 行数×字数: できない指定は matrixerror
		menu(l, R.string.matrixtitle);
		((EditText)l.findViewById(R.id.matrixcol)).setText("500");
		l.findViewById(R.id.matrixok).performClick();
		// 500 characters per line cannot fit, so the layout is refused and a toast shows
		// matrixerror.
		assertEquals(l.getString(R.string.matrixerror), ShadowToast.getTextOfLatestToast());
		((EditText)l.findViewById(R.id.matrixrow)).setText("8");
		((EditText)l.findViewById(R.id.matrixcol)).setText("15");
		l.findViewById(R.id.matrixok).performClick();
		// The matrix text puts characters per line first: 15 columns and 8 rows give "15字×8行".
		assertTrue(matrix.getText().toString().startsWith("15字×8行"));
		menu(l, R.string.centerall);
		closeLayout(a, l, R.id.ok_button);
		assertTrue(a.findPreference("layoutset").getSummary().toString().startsWith("15字×8行"));
		assertNotEquals(summary, a.findPreference("layoutset").getSummary().toString());
	}

	@Test
	public void applyLayoutToOpenWork() {
		// Called only so that the list screen and sp exist; the settings screen under test is
		// built from the intent below.
		openSettings();
		// 読書画面の「設定」と同じく、開いている作品のレイアウトと題名を渡す
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingPreferenceActivity.class)
				.putExtra("layout", new PageLayout(RuntimeEnvironment.getApplication()))
				.putExtra("title", "あめ").putExtra("no", 1);
		SettingPreferenceActivity a = Robolectric.buildActivity(SettingPreferenceActivity.class, i).setup().get();
		Preference p = a.findPreference("dolayoutchange");
		// The summary names the open work, and the item stays disabled until the layout changes.
		assertEquals("あめ", p.getSummary());
		assertFalse(p.isEnabled());
		// 左の余白を指でずらして OK
		LayoutSettingActivity l = openLayout(a).get();
		View edge = l.findViewById(R.id.layoutEx);
		edge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 18, 200, 0));
		// Drags the left margin from x 18 to x 40 at y 200.
		edge.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 200, 0));
		Bitmap frame = Bitmap.createBitmap(edge.getWidth(), edge.getHeight(), Bitmap.Config.ARGB_8888);
		edge.draw(new Canvas(frame));		// 余白の枠が指について動く
		// A frame pixel at x 39 or 40 and none left at 18 show that the margin line moved with the
		// finger.
		assertNotEquals(0, frame.getPixel(39, 200) | frame.getPixel(40, 200));
		assertEquals(0, frame.getPixel(18, 200));
		closeLayout(a, l, R.id.ok_button);
		// The new left margin, 40, is saved.
		assertEquals(40, sp.getInt("left", 0));
		assertTrue(p.isEnabled());
		click(a, "dolayoutchange");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		// The result carries the changed layout (left 40) and the work number passed in, so the
		// reader can apply it.
		assertEquals(40, ((PageLayout)r.getSerializableExtra("layout")).getLeft());
		assertEquals(1, r.getIntExtra("no", 0));
	}
}
