package jp.gr.java_conf.shogo.aozora;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;

/**
 * Reads an EPWING CATALOGS file: a 16-byte header (subbook count, version), then 164-byte
 * entries (book type 2, title 80 in JIS X 0208, directory 8, ...). Unless the version is 1, a
 * second set of entries follows with the text file name at +4. Also holds the byte helpers.
 */
public class Epwing {
	private static final int HEADERSIZE = 16;
	private static final int ENTRYSIZE = 164;

	private File dir;
	private String[] names, dirs, files;

	public Epwing(File catalogs) throws IOException {
		dir = catalogs.getParentFile();
		InputStream stream = new BufferedInputStream(new FileInputStream(catalogs));
		try {
			byte[] buff = EpwingHonmon.read(stream, HEADERSIZE);
			int count = getInt(new byte[] {buff[0], buff[1]});
			int version = getInt(new byte[] {buff[2], buff[3]});
			names = new String[count];
			dirs = new String[count];
			files = new String[count];
			for (int i = 0; i < count; i++) {
				buff = EpwingHonmon.read(stream, ENTRYSIZE);
				byte[] title = new byte[80];
				System.arraycopy(buff, 2, title, 0, 80);
				byte[] name = new byte[8];
				System.arraycopy(buff, 82, name, 0, 8);
				names[i] = getString(title, true);
				dirs[i] = getString(name, false);
				files[i] = "HONMON";
			}
			if (version != 1) {
				//本文ファイル名
				for (int i = 0; i < count; i++) {
					buff = EpwingHonmon.read(stream, ENTRYSIZE);
					if (buff != null && buff[4] != 0) {
						byte[] name = new byte[8];
						System.arraycopy(buff, 4, name, 0, 8);
						files[i] = getString(name, false);
					}
				}
			}
		} finally {
			stream.close();
		}
	}

	public String[] getDictionaryNames() {
		return names;
	}

	/**
	 * The text file is <directory>/DATA/<file>, or <file>.ebz. Names are matched ignoring case,
	 * because unpacked files often have lower-case names. Returns null when it is not found.
	 */
	public EpwingHonmon getDictionary(int i) {
		File data = findFile(findFile(dir, dirs[i]), "DATA");
		File honmon = findFile(data, files[i]);
		if (honmon == null)
			honmon = findFile(data, files[i] + ".ebz");
		if (honmon == null)
			return null;
		return new EpwingHonmon(honmon);
	}
	private static File findFile(File parent, String name) {
		if (parent == null || parent.listFiles() == null)
			return null;
		for (File f : parent.listFiles()) {
			if (f.getName().equalsIgnoreCase(name))
				return f;
		}
		return null;
	}

	public static int getUnsigned(byte b) {
		return b & 0xff;
	}
	//ビッグエンディアン
	public static int getInt(byte[] b) {
		return (int)getLong(b, 0, b.length);
	}
	public static long getLong(byte[] b) {
		return getLong(b, 0, b.length);
	}
	public static long getLong(byte[] b, int off, int len) {
		long result = 0;
		for (int i = off; i < off + len; i++) {
			result = (result << 8) | (b[i] & 0xff);
		}
		return result;
	}
	//BCD 2バイト 0..9999
	public static int getBCD2(byte[] b, int off) {
		int result = 0;
		for (int i = off; i < off + 2; i++) {
			result = result * 100 + ((b[i] >> 4) & 0x0f) * 10 + (b[i] & 0x0f);
		}
		return result;
	}

	/**
	 * With jis, JIS X 0208 pairs; otherwise one-byte ASCII, trimmed. Stops at a 0x00 byte.
	 */
	public static String getString(byte[] b, boolean jis) {
		int len = 0;
		while (len < b.length && b[len] != 0) {
			len++;
		}
		try {
			if (!jis)
				return new String(b, 0, len, "US-ASCII").trim();
			len -= len % 2;
			byte[] euc = new byte[len];
			for (int i = 0; i < len; i++) {
				euc[i] = (byte)(b[i] | 0x80);
			}
			return new String(euc, "EUC-JP");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Forward match: true when data begins key (keys are padded with 0x00).
	 */
	public static boolean hit(byte[] key, byte[] data) {
		if (data.length > key.length)
			return false;
		for (int i = 0; i < data.length; i++) {
			if (key[i] != data[i])
				return false;
		}
		return true;
	}

	/**
	 * Half-width letters and kana become full width first; characters outside JIS X 0208 are
	 * dropped. Two bytes per character, each 0x21-0x7e.
	 */
	public static byte[] stringToJISX0208(String str) {
		String s = Normalizer.normalize(str, Normalizer.Form.NFKC);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ')
				sb.append('\u3000');
			else if (c >= 0x21 && c <= 0x7e)
				sb.append((char)(c + 0xfee0));
			else
				sb.append(c);
		}
		byte[] result = new byte[sb.length() * 2];
		int len = 0;
		for (int i = 0; i < sb.length(); i++) {
			try {
				byte[] b = sb.substring(i, i + 1).getBytes("EUC-JP");
				if (b.length == 2 && (b[0] & 0xff) >= 0xa1 && (b[1] & 0xff) >= 0xa1) {
					result[len++] = (byte)(b[0] & 0x7f);
					result[len++] = (byte)(b[1] & 0x7f);
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		byte[] jis = new byte[len];
		System.arraycopy(result, 0, jis, 0, len);
		return jis;
	}
}
