/*
 * Builds a tiny dictionary from hex tables (a CATALOGS file and a four-block HONMON). It then
 * registers that dictionary through the settings screen's file chooser and looks words up by
 * tapping characters on a book page. hex, honmon and catalogs produce the bytes, writeDictionary
 * puts them on disk, select drives the file list, and touch finds a character on a rendered page
 * and taps it. Tests force Build.VERSION.SDK_INT, so restoreSdk puts the real value back after
 * each test.
 */
package jp.gr.java_conf.shogo.aozora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	/**
	 * Real SDK level, captured when the test instance is built, before any test overrides it.
	 */
	private final int sdk = Build.VERSION.SDK_INT;

	@After
	public void restoreSdk() {
		// SDK_INT is a static field, so without this the value a test forces would carry over into
		// later tests in the same JVM.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	/**
	 * Turns hex text into bytes, two digits per byte, after spaces are removed; for example "0A
	 * FF" gives {10, -1}. An odd trailing digit is dropped by the integer division.
	 */
	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/** HONMON: block 1 index table, 2 upper index page, 3 leaf page (辞書 twice, 辞書学), 4 text. */
	static byte[] honmon() {
		// Four 2048-byte blocks. Each put is followed by a position to the next write, so the data
		// lands at fixed offsets: 16 and 32 inside block 1, then 2048, 4096 and 6144 for blocks 2
		// to 4.
		ByteBuffer b = ByteBuffer.allocate(2048 * 4);
		b.put(hex("0002")).position(16);
		b.put(hex("0000 00000004 00000001")).position(32);
		b.put(hex("9100 00000002 00000001")).position(2048);
		b.put(hex("6006 0001 3C2D3D713358 00000003")).position(4096);
		b.put(hex("A000 0003 04 3C2D3D71 00000004 0000 00000004 0100 04 3C2D3D71 00000004 0000 00000004 0100"
				+ " 06 3C2D3D713358 00000004 0200 00000004 0106")).position(6144);
		// 辞書: あ and a link 学 to 辞書学 (block 4, offset 512 in BCD)
		b.put(hex("1F02 1F41 3C2D3D71 1F61 1F0A 2422 1F42 3358 1F62 00000004 0512 1F0A 1F03"));
		// A second record starts 0x100 into block 4, and 0x200 (512) is where the 辞書学 entry that
		// the link points to begins.
		b.position(6144 + 0x100);
		b.put(hex("3C2D3D71 1F0A 3C2D3D713358 1F0A")).position(6144 + 0x200);
		// 辞書学: 60 lines of い, more than one page
		b.put(hex("1F02 1F41 3C2D3D713358 1F61 1F0A"));
		// Sixty short lines make the entry longer than one dictionary page, so the next-page
		// button has a page to go to.
		for (int i = 0; i < 60; i++)
			b.put(hex("2424 1F0A"));
		b.put(hex("1F03"));
		return b.array();
	}

	/** CATALOGS with count subbooks (テスト辞書, 辞書), all in the directory TESTDIC. */
	static byte[] catalogs(int count) {
		// Title bytes for each subbook, used in order, so count can be at most two.
		String[] titles = {"2546 2539 2548 3C2D 3D71", "3C2D 3D71"};
		// A 16-byte header, starting with the subbook count, followed by one 164-byte record per
		// subbook.
		ByteBuffer b = ByteBuffer.allocate(16 + 164 * count);
		b.putShort((short)count).putShort((short)1);
		for (int i = 0; i < count; i++) {
			// Inside each record the title starts at offset 2 and the directory name at offset 82,
			// padded with a space to eight characters.
			b.position(16 + 164 * i + 2);
			b.put(hex(titles[i])).position(16 + 164 * i + 82);
			b.put("TESTDIC ".getBytes());
		}
		return b.array();
	}

	static File writeDictionary(File dir, int count) throws Exception {
		// Files go under lower-case testdic/data, and the registration test expects the catalog's
		// TESTDIC entry to lead to this honmon.
		File data = new File(dir, "testdic/data");
		data.mkdirs();
		Files.write(new File(data, "honmon").toPath(), honmon());
		File cat = new File(dir, "CATALOGS");
		Files.write(cat.toPath(), catalogs(count));
		return cat;
	}

	/** Opens the dictionary item as a click does below SDK 30 and picks the file in the list. */
	private static void select(SettingPreferenceActivity a, File file) {
		// Seeds the file chooser's remembered folder with the file's folder, so the list opens
		// where the file is.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(FileSelectDialog.KEY_PATH + 4, file.getParent()).commit();
		a.onPreferenceClick(a.findPreference("dictionary"));
		// The chooser is the latest dialog; each row holds a FileEx, and only the row whose File
		// equals the target is clicked.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.filelist);
		for (int i = 0; i < list.getCount(); i++) {
			if (((FileEx)list.getItemAtPosition(i)).getFile().equals(file))
				list.performItemClick(null, i, 0);
		}
		// Drains the main looper so any work queued by the click has run before the caller checks
		// preferences.
		shadowOf(a.getMainLooper()).idle();
	}

	@Test(timeout = 300000)
	public void registerDictionary() throws Exception {
		// Forced to 29 so the preference click takes the path select relies on; restoreSdk undoes
		// this afterwards.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		SettingPreferenceActivity a = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dic");
		File honmon = new File(dir, "testdic/data/honmon");

		// one book: taken at once
		select(a, writeDictionary(dir, 1));
		// With one subbook, the HONMON path and the subbook title are stored right away.
		assertEquals(honmon.getAbsolutePath(), pref.getString("dictionary", ""));
		assertEquals("テスト辞書", pref.getString("dictionaryname", ""));

		// several: a list asks
		select(a, writeDictionary(dir, 2));
		// With two subbooks nothing is stored until the user picks from the list; picking item 1
		// stores the second title.
		assertEquals("", pref.getString("dictionary", ""));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getCount());
		shadowOf(list).clickOnItem(1);
		assertEquals("辞書", pref.getString("dictionaryname", ""));

		// another file is tried as HONMON
		select(a, honmon);
		assertEquals(honmon.getAbsolutePath(), pref.getString("dictionary", ""));
		// A bare file has no catalog to take a title from, so the name is stored as 設定済.
		assertEquals("設定済", pref.getString("dictionaryname", ""));

		// a zip is unpacked first
		File zipdir = new File(dir.getParentFile(), "zip");
		zipdir.mkdirs();
		File zip = new File(zipdir, "dic.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("CATALOGS"));
			out.write(catalogs(1));
			out.putNextEntry(new ZipEntry("TESTDIC/DATA/HONMON"));
			out.write(honmon());
		}
		select(a, zip);
		assertEquals(new File(zipdir, "TESTDIC/DATA/HONMON").getAbsolutePath(), pref.getString("dictionary", ""));

		// no dictionary: error, setting cleared
		File text = new File(zipdir, "note.txt");
		Files.write(text.toPath(), "これは辞書ではありません".getBytes("UTF-8"));
		select(a, text);
		// A failed choice removes both keys rather than leaving the earlier dictionary in place.
		assertEquals(a.getString(R.string.dictionaryerror), ShadowToast.getTextOfLatestToast());
		assertFalse(pref.contains("dictionary"));
		assertFalse(pref.contains("dictionaryname"));
	}

	/** Touches the character c on the view's page: twice (double tap) or once. */
	private static void touch(VTextBufferView v, char c, boolean twice) {
		// pagetext is walked column by column: -2 at row 0 ends the columns, and any negative
		// value ends a column.
		for (int i = 0; v.pagetext.get(i, 0) != -2; i++) {
			for (int j = 0; v.pagetext.get(i, j) >= 0; j++) {
				if (v.pagetext.get(i, j) != c)
					continue;
				// Aims at the centre of the character cell: the cell origin plus half the span on
				// each axis.
				float x = v.getTextX(i) + v.getSpanX() / 2, y = v.getTextY(j) + v.getSpanY() / 2;
				long t = SystemClock.uptimeMillis();
				// A double tap is two down/up pairs 100 ms apart, each pair lasting 10 ms from the
				// same start time t.
				for (int k = 0; k < (twice ? 2 : 1); k++) {
					v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100, MotionEvent.ACTION_DOWN, x, y, 0));
					v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100 + 10, MotionEvent.ACTION_UP, x, y, 0));
				}
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when the character is not on the current page.
		fail("no " + c);
	}

	@Test(timeout = 300000)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lookUpWord() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// the screen size the list screen saves
		pref.edit().putInt("width", 480).putInt("height", 640).commit();
		File text = new File(ctx.getExternalFilesDir(null), "t.txt");
		// Header lines followed by two hundred repeated lines give several pages, written in
		// Shift_JIS to match the charcode registered below.
		Files.write(text.toPath(), ("作品\n作者\n\n辞書を引く。\n" + "吾輩は猫である。\n".repeat(200)).getBytes("Shift_JIS"));
		TextFile t = new TextFile();
		t.setTitle("作品");
		t.setFilename(text.getPath());
		t.setCharcode("Shift_JIS");
		t.setType(0);
		// The database row id goes into the intent as textno, so BookActivity opens this file.
		int id = (int)DatabaseHelper.getInstance(ctx).addTextFile(t);
		BookActivity a = Robolectric.buildActivity(BookActivity.class, new Intent(ctx, BookActivity.class).putExtra("textno", id)).setup().get();
		VTextView v = (VTextView)((FrameLayout)a.findViewById(R.id.bookview)).getChildAt(0);
		// Waits up to 3000 × 10 ms for the first page to exist, draining the looper each turn so
		// results handed to the main thread arrive.
		for (int i = 0; i < 3000 && v.book.getPageText(0) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Moves to page 1 and lays the view out at the saved screen size, so touch coordinates
		// line up with character cells.
		a.changePage(1);
		v.layout(0, 0, 480, 640);

		// no dictionary set
		touch(v, '辞', true);
		assertEquals(a.getString(R.string.nodictionary), ShadowToast.getTextOfLatestToast());

		// a word the dictionary doesn't hold
		writeDictionary(ctx.getFilesDir(), 1);
		// From here on the dictionary is the one-subbook test dictionary in the app's files
		// folder.
		pref.edit().putString("dictionary", new File(ctx.getFilesDir(), "testdic/data/honmon").getPath()).commit();
		touch(v, '猫', true);
		assertEquals(a.getString(R.string.searchnotfound), ShadowToast.getTextOfLatestToast());

		// the word 辞書 has two headings to choose from (its second index record is the same entry)
		touch(v, '辞', true);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getCount());
		assertEquals("辞書学", list.getListView().getItemAtPosition(1));
		// Choosing the first heading opens the DictionaryDialog; the entry fits on one page, so
		// the next button stays disabled.
		shadowOf(list).clickOnItem(0);
		DictionaryDialog d = (DictionaryDialog)ShadowDialog.getLatestDialog();
		DictionaryVTextView dv = d.findViewById(R.id.dictionaryview);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("辞書", shadowOf(d).getTitle());
		assertFalse(d.findViewById(R.id.dictionary_next).isEnabled());

		// the link leads to 辞書学, a longer entry; next page, back and forward
		touch(dv, '学', false);
		assertEquals("辞書学", shadowOf(d).getTitle());
		d.findViewById(R.id.dictionary_next).performClick();
		assertTrue(d.findViewById(R.id.dictionary_prev).isEnabled());
		d.findViewById(R.id.dictionary_back).performClick();
		assertEquals("辞書", shadowOf(d).getTitle());
		assertTrue(d.findViewById(R.id.dictionary_forward).isEnabled());
	}
}
