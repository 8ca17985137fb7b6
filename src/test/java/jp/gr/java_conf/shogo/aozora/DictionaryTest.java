package jp.gr.java_conf.shogo.aozora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
	private final int sdk = Build.VERSION.SDK_INT;

	@After
	public void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/** HONMON: block 1 index table, 2 upper index page, 3 leaf page (辞書, 辞書学), 4 text. */
	static byte[] honmon() {
		ByteBuffer b = ByteBuffer.allocate(2048 * 4);
		b.put(hex("0002")).position(16);
		b.put(hex("0000 00000004 00000001")).position(32);
		b.put(hex("9100 00000002 00000001")).position(2048);
		b.put(hex("6006 0001 3C2D3D713358 00000003")).position(4096);
		b.put(hex("A000 0002 04 3C2D3D71 00000004 0000 00000004 0200"
				+ " 06 3C2D3D713358 00000004 0100 00000004 0210")).position(6144);
		// 辞書: あ and a link to 辞書学 (block 4, offset 256 in BCD)
		b.put(hex("1F02 1F41 3C2D3D71 1F61 1F0A 2422 1F42 3C2D3D713358 1F62 00000004 0256 1F0A 1F03"));
		b.position(6144 + 0x100);
		b.put(hex("1F02 1F41 3C2D3D713358 1F61 1F0A 2424 1F0A 1F03")).position(6144 + 0x200);
		b.put(hex("3C2D3D71 1F0A")).position(6144 + 0x210);
		b.put(hex("3C2D3D713358 1F0A"));
		return b.array();
	}

	/** CATALOGS with count subbooks (テスト辞書, 辞書), all in the directory TESTDIC. */
	static byte[] catalogs(int count) {
		String[] titles = {"2546 2539 2548 3C2D 3D71", "3C2D 3D71"};
		ByteBuffer b = ByteBuffer.allocate(16 + 164 * count);
		b.putShort((short)count).putShort((short)1);
		for (int i = 0; i < count; i++) {
			b.position(16 + 164 * i + 2);
			b.put(hex(titles[i])).position(16 + 164 * i + 82);
			b.put("TESTDIC ".getBytes());
		}
		return b.array();
	}

	static File writeDictionary(File dir, int count) throws Exception {
		File data = new File(dir, "testdic/data");
		data.mkdirs();
		Files.write(new File(data, "honmon").toPath(), honmon());
		File cat = new File(dir, "CATALOGS");
		Files.write(cat.toPath(), catalogs(count));
		return cat;
	}

	/** Opens the dictionary item as a click does below SDK 30 and picks the file in the list. */
	private static void select(SettingPreferenceActivity a, File file) {
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(FileSelectDialog.KEY_PATH + 4, file.getParent()).commit();
		a.onPreferenceClick(a.findPreference("dictionary"));
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.filelist);
		for (int i = 0; i < list.getCount(); i++) {
			if (((FileEx)list.getItemAtPosition(i)).getFile().equals(file))
				list.performItemClick(null, i, 0);
		}
		shadowOf(a.getMainLooper()).idle();
	}

	@Test(timeout = 120000)
	public void registerDictionary() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		SettingPreferenceActivity a = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dic");
		File honmon = new File(dir, "testdic/data/honmon");

		// one book: taken at once
		select(a, writeDictionary(dir, 1));
		assertEquals(honmon.getAbsolutePath(), pref.getString("dictionary", ""));
		assertEquals("テスト辞書", pref.getString("dictionaryname", ""));

		// several: a list asks
		select(a, writeDictionary(dir, 2));
		assertEquals("", pref.getString("dictionary", ""));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getCount());
		shadowOf(list).clickOnItem(1);
		assertEquals("辞書", pref.getString("dictionaryname", ""));

		// another file is tried as HONMON
		select(a, honmon);
		assertEquals(honmon.getAbsolutePath(), pref.getString("dictionary", ""));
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
		assertEquals(a.getString(R.string.dictionaryerror), ShadowToast.getTextOfLatestToast());
		assertFalse(pref.contains("dictionary"));
		assertFalse(pref.contains("dictionaryname"));
	}
}
