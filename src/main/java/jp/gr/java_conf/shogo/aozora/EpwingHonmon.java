/*
 * Reads the main-text file of an EPWING book, plain or ebzip-compressed, to look up words and turn
 * entries into annotated text. The constructor opens the file once, unwraps an ebzip header if one
 * is present, and readHeader records where the index and the main text start; then the stream is
 * closed. Each later lookup reopens the file through skipBlock, which seeks to a 2048-byte block
 * and offset (through ebzSkip for ebzip). search walks down the index levels with EpwingIndex.
 * getMain, getMainFirst/getMainNext and getIndexString decode text from a stored position and
 * share lastblock and lastoffset, so readMain can move on to the next block when a slice's stream
 * runs dry.
 */
package jp.gr.java_conf.shogo.aozora;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class EpwingHonmon {
	private static final int BLOCKSIZE = 2048;
	private static final int EBZHEADER = 22;

	//外字ファイルを使った変換はしてません。
	private int count, mainoffset, mainsize, indexoffset, indexsize;
	/**
	 * keyword is raised once a line holding text has been returned, so a following heading code
	 * ends the entry; complete is set at the entry's end and stops the loop in getMain.
	 */
	private boolean keyword, complete;
	private File honmon;
	private InputStream stream;
	private String title;
	/**
	 * Block of the current read position; readMain adds each read's size to lastoffset and, when
	 * the stream ends, folds whole blocks of it into lastblock and reopens the file there.
	 */
	private long lastblock;
	private int lastoffset;
	private boolean isebz;

	//ebz対応
	private int ziplevel;
	/**
	 * Bytes of text per ebzip slice, 2048 shifted left by the level; level 2 gives 8192.
	 */
	private int slicesize;
	private long filesize;
	/**
	 * Width in bytes of each slice-index entry, chosen from the uncompressed file size; for
	 * example a size of 100000 is below 16777216 and gives 3.
	 */
	private int zipindexsize;

	public EpwingHonmon(File honmon) {
		// A name containing ".ebz" anywhere after its first character selects the ebzip path.
		if (honmon.getName().lastIndexOf(".ebz") > 0) {
			isebz = true;
		} else {
			isebz = false;
		}
		this.honmon = honmon;
		try {
			open();
			if (isebz) {
				byte[] buff = read(EBZHEADER);
				// A file without the ebzip mark returns here with all offsets still zero, so
				// isValid reports false.
				if (!new String(buff, 0, 5).toLowerCase().equals("ebzip")) return;
				ziplevel = buff[5] & 0x0f;
				// The low four bits of byte 5 are the compression level.
				slicesize = BLOCKSIZE << ziplevel;
				filesize = Epwing.getLong(buff,  9, 5);

				if (filesize < 65536L) {
					zipindexsize = 2;
				} else if (filesize < 16777216L) {
					zipindexsize = 3;
				} else if (filesize < 4294967296L) {
					zipindexsize = 4;
				} else {
					zipindexsize = 5;
				}

				//本文ファイル冒頭にある注釈サイズの計算
				buff = read(zipindexsize * 2);
				long slicestart = Epwing.getLong(buff, 0, zipindexsize);
				int comblocksize = (int)(Epwing.getLong(buff,  zipindexsize, zipindexsize) - slicestart);

				//注釈までスキップ
				skip(slicestart - EBZHEADER - (zipindexsize * 2));

				//注釈サイズがスライスサイズと異なるとき、本文は圧縮されている
				if (comblocksize != slicesize) {
					stream = new InflaterInputStream(stream);
				}

			}
			readHeader();
		} catch (IOException e) {
			Log.d("EpwingHonmon", Utility.toStack(e));
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
	}

	private void open() throws IOException {
		if (stream != null) {
			close();
		}
		stream = new BufferedInputStream(new FileInputStream(honmon));
	}
	public void close() throws IOException {
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}

	private byte[] read(int size) throws IOException {
		return read(stream, size);
	}
	private byte[] readMain(int size) throws IOException {
		byte[] result = read(stream, size);
		// When a slice stream ends, whole blocks in lastoffset move into lastblock and the file is
		// reopened there; for example block 5 with offset 8192 becomes block 9 at offset 0. With
		// no stored block, the end of the stream is an error.
		if (result == null && lastblock > 0) {
			skipBlock(lastblock += lastoffset / BLOCKSIZE,
					lastoffset = lastoffset % BLOCKSIZE);
			result = read(stream, size);
		} else if (result == null) {
			throw new IOException("Over Flow");
		}
		// Counted after a jump as well, so the offset keeps tracking the reopened position.
		lastoffset += size;
		return result;
	}
	/**
	 * Loops because InputStream.read may return fewer bytes than asked. Returns null only when
	 * nothing was read; a read cut short at end of stream still returns the full-size array, with
	 * zeros after the bytes read.
	 */
	public static byte[] read(InputStream stream, int size) throws IOException {
		byte[]data = new byte[size];
		for (int readsize = 0; readsize != size;) {
			int n = stream.read(data, readsize, size - readsize);
			if (n < 0) {
				return readsize == 0 ? null : data;
			}
			readsize += n;
		}
		return data;
	}

	private void skip(long skipsize) throws IOException {
		skip(stream, skipsize);
	}
	/**
	 * Repeats because InputStream.skip may skip fewer bytes than asked.
	 */
	public static void skip(InputStream stream, long skipsize) throws IOException {
		for (long skipped = 0; skipsize != skipped;) {
			long n = stream.skip(skipsize - skipped);
			skipped += n;
		}
	}

	/**
	 * Parses the directory in the first block: a 2-byte record count, 14 skipped bytes, then
	 * 16-byte records (type, one skipped byte, 4-byte start block, 4-byte size, 6 skipped bytes).
	 * Type 0 fills mainoffset/mainsize and type 145 fills indexoffset/indexsize. A second record
	 * of either type clears that pair and stops. The loop also ends as soon as both pairs are set.
	 */
	private void readHeader() throws IOException {
		byte[] buff;
		count = Epwing.getInt(read(2));
		skip(14);
		for (int i = 0; i < count; i++) {
			buff = read(1);
			if (buff[0] == 0) {
				if (mainoffset == 0 && mainsize == 0) {
					skip(1);
					mainoffset = Epwing.getInt(read(4));
					mainsize = Epwing.getInt(read(4));
					skip(6);
				} else {
					mainoffset = mainsize = 0;
					return;
				}
				if (indexsize != 0) return;
			} else if (buff[0] == (byte)145) {
				if (indexoffset == 0 && indexsize == 0) {
					skip(1);
					indexoffset = Epwing.getInt(read(4));
					indexsize = Epwing.getInt(read(4));
					skip(6);
				} else {
					indexoffset = indexsize = 0;
					return;
				}
				if (mainsize != 0) return;
			} else {
				// Any other record type: its remaining 15 bytes are passed over.
				skip(15);
			}
		}
	}

	public File getFile() {
		return honmon;
	}
	public boolean isValid() {
		return mainoffset != 0 && mainsize != 0 && indexoffset != 0 && indexsize != 0;
	}

	/**
	 * Starts at the top index block. While the first result is not final, it follows each result's
	 * first block number down a level and merges what every child block yields. A level is cut to
	 * its first 100 entries, and the remaining parents are then not visited. Returns null when the
	 * last level gives nothing.
	 */
	public ArrayList<EpwingEntry> search(String word) {
		ArrayList<EpwingEntry> entry = getNextEntry(indexoffset, word);
		while (entry != null && entry.size() != 0 && !entry.get(0).isFinal()) {
			ArrayList<EpwingEntry> nextentry = null;
			for (EpwingEntry e : entry) {
				ArrayList<EpwingEntry> found = getNextEntry(e.getBlockno()[0], word);
				if (found != null) {
					if (nextentry == null) {
						nextentry = new ArrayList<EpwingEntry>();
					}
					nextentry.addAll(found);
					if (nextentry.size() > 100) {
						while (nextentry.size() > 100) {
							nextentry.remove(nextentry.size() - 1);
						}
						break;
					}
				}
			}
			entry = nextentry;
		}
		if (entry == null || entry.size() == 0) {
			return null;
		}
		return entry;
	}

	/**
	 * Blocks are numbered from 1: block 3 at offset 10 is byte 4106 of the data. The file is
	 * reopened first, so the seek always counts from its start.
	 */
	private void skipBlock(long block, int offset) throws IOException {
		open();
		if (isebz) {
			ebzSkip((block - 1) * BLOCKSIZE + offset);
		} else {
			skip((block - 1) * BLOCKSIZE + offset);
		}
	}

	/**
	 * Reads one index block and matches the word after Epwing.stringToJISX0208 converts it;
	 * returns null when reading fails.
	 */
	public ArrayList<EpwingEntry> getNextEntry(long block, String word) {
		try {
			skipBlock(block, 0);
			return new EpwingIndex(stream).search(Epwing.stringToJISX0208(word));
		} catch (IOException e) {
			Log.d("EpwingHonmon", Utility.toStack(e));
			return null;
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Leaves the stream open at the position so getMainNext can continue from it. The title is
	 * reset, as in getMain, so a linked entry shows its own title.
	 */
	public boolean getMainFirst(long block, int offset) {
		try {
			// Returns false only when the seek fails.
			this.lastblock = block;
			this.lastoffset = offset;
			complete = keyword = false;
			title = "";
			skipBlock(block, offset);
			return true;
		} catch (IOException e) {
			Log.d("EpwingHonmon", Utility.toStack(e));
		}
		return false;
	}

	public String getMainNext() {
		try {
			// A closed stream is reopened at the stored position, so later calls continue where
			// the last line ended.
			if (stream == null) {
				skipBlock(lastblock, lastoffset);
			}
			return getMainLine();
		} catch (IOException e) {
			Log.d("EpwingHonmon", Utility.toStack(e));
		}
		// On failure "" is returned and complete keeps its previous value.
		return "";
	}

	public boolean isComplete() {
		return complete;
	}

	public String getMain(long block, int offset) {
		try {
			this.lastblock = block;
			this.lastoffset = offset;
			complete = keyword = false;
			title = "";
			skipBlock(block, offset);
			StringBuilder buff = new StringBuilder();
			// Collects lines until getMainLine marks the entry complete.
			while (!complete) {
				buff.append(getMainLine());
			}
			return buff.toString();
		} catch (IOException e) {
			Log.d("EpwingHonmon", Utility.toStack(e));
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
		return "";
	}

	/**
	 * Expects a freshly opened file. It finds the slice holding byte seek: with slicesize 8192,
	 * seek 20000 is slice 2 at offset 3616. The header and the two earlier entries are skipped,
	 * and the entries for slices 2 and 3 are read.
	 */
	private void ebzSkip(long seek) throws IOException {
		skip(EBZHEADER);

		long blockIndex = seek / slicesize;
		long blockOffset = seek % slicesize;

		skip(blockIndex * zipindexsize);
		byte[] buff = read(zipindexsize * 2);

		//本文ファイル冒頭にある注釈サイズの計算
		//本文までスキップしてデータブロック毎の圧縮をかける
		long slicestart = Epwing.getLong(buff, 0, zipindexsize);
		int comblocksize = (int)(Epwing.getLong(buff,  zipindexsize, zipindexsize) - slicestart);

		//本文までスキップ
		skip(slicestart - EBZHEADER - ((2 + blockIndex) * zipindexsize));

		if (comblocksize != slicesize) {
			// A compressed slice gets its own Inflater with an input buffer the size of the
			// slice's stored bytes; blockOffset is then skipped in the inflated data.
			stream = new InflaterInputStream(stream, new Inflater(), comblocksize) {
				@Override
				public void close() throws IOException {
					super.close();
					// 渡した Inflater は close で解放されない
					inf.end();
				}
			};
			skip(blockOffset);
		} else {
			//圧縮されてない
			skip(blockOffset);
			// スライスの終わりで読み終わる（続きは readMain が次のスライスから読む）
			InputStream file = stream;
			stream = new ByteArrayInputStream(read((int)(slicesize - blockOffset)));
			file.close();
		}
	}

	/**
	 * Decodes one line of main text from 2-byte units. Escape codes start with 0x1f. Pairs with
	 * both bytes in 0x21–0x7e go through Epwing.getString and are narrowed with wideToNarrow after
	 * code 4; pairs with a first byte in 0xa1–0xfe become U+203B. Markup opened by codes B, 6, 14
	 * and 18 is written as ［＃…＃「text」］ annotations. A line ends on code 0x0a only in wide text
	 * with no markup open. Code 0x03, or a heading start once keyword is set, marks the entry
	 * complete.
	 */
	private String getMainLine() throws IOException {
		// check is false while a sound link's data is being passed over; flag records that visible
		// text or a heading was seen in this line.
		boolean check = true, flag = false, widechar = true;
		boolean isLink = false, isSuperscript = false, isSubscript = false;
		boolean isEm = false, isHeader = false;
		StringBuilder info = new StringBuilder();
		for (;;) {
			byte[] buff = readMain(2);
			if (check) {
				if (buff[0] == 0x1f) {
					if (buff[1] == 0x03) {
						//末端
						complete = true;
						break;
					} else if (buff[1] >= 0x39 && buff[1] <= 0x3c
							|| buff[1] >= 0x43 && buff[1] <= 0x45
							|| buff[1] >= 0x49 && buff[1] <= 0x4f) {
						//音声リンク
						if (buff[1] == (byte)0x3a) {
							readMain(2);
						}
						// Interpretation stops until an end-of-link code turns check back on.
						check = false;
					} else if (buff[1] == 'B') {
						info.append("［＃リンク＃「");
						isLink = true;
					} else if (buff[1] == (byte)0x62) {
						buff = readMain(6);
						//イメージ図版リンク
						if (isLink) {
							// The first two BCD numbers combine as a*10000+b, followed by ":" and
							// the third: a=1, b=234, c=56 gives 「10234:56」.
							info.append("」「" + (Epwing.getBCD2(buff, 0) * 10000
									+ Epwing.getBCD2(buff, 2))
									+ ":" + Epwing.getBCD2(buff, 4) + "」］");
							isLink = false;
						}
					} else if (buff[1] == 'A') {
						//項目タイトル開始
						if (keyword) {
							complete = true;
							break;
						}
						if (title == null || title.length() == 0) {
							info.append("【");
						}
						flag = true;
						isHeader = true;
					} else if (buff[1] == 'a') {
						//項目タイトル終了
						if (title == null || title.length() == 0) {
							// Only the first heading becomes the title, minus the text up to and
							// including the first character with code 12304.
							title = info.toString();
							int pos = title.indexOf(12304);
							if (pos >= 0) {
								title = title.substring(pos + 1);
							}
							info.append("】");
						}
						isHeader = false;
					} else if (buff[1] == 4) {
						//半角文字列に切り替える
						widechar = false;
					} else if (buff[1] == 5) {
						//全角文字列に切り替える
						widechar = true;
					} else if (buff[1] == 6) {
						info.append("［＃下付き小文字＃「");
						isSubscript = true;
					} else if (buff[1] == 7) {
						if (isSubscript) {
							info.append("」］");
							isSubscript = false;
						}
					} else if (buff[1] == 14) {
						info.append("［＃上付き小文字＃「");
						isSuperscript = true;
					} else if (buff[1] == 15) {
						if (isSuperscript) {
							info.append("」］");
							isSuperscript = false;
						}
					} else if (buff[1] == 18) {
						info.append("［＃太字＃「");
						isEm = true;
					} else if (buff[1] == 19) {
						if (isEm) {
							info.append("」］");
							isEm = false;
						}
					} else if (buff[1] == 0x09) {
						//本文未対応の外字表示コード
						buff = readMain(2);
					} else if (buff[1] == (byte)0xe0) {
						//本文外字指定未対応
						buff = readMain(2);
					} else if (buff[1] == (byte)0x0a) {
						info.append("\n");
						if (widechar && !isHeader && !isLink && !isSuperscript
								&& !isSubscript && !isEm) {
							if (flag) keyword = true;
							break;
						}
					}
					continue;
				}
				if (buff[0] >= 0x21 && 0x7e >= buff[0] &&
						buff[1] >= 0x21 && 0x7e >= buff[1]) {
					String c = Epwing.getString(buff, true);
					if (widechar) {
						flag = true;
						info.append(c);
					} else {
						info.append(wideToNarrow(c));
					}
				} else if (buff[0] >= (byte)0xa1 && (byte)0xfe >= buff[0] &&
						buff[1] >= 0x21 && 0x7e >= buff[1]) {
					info.append('\u203b');
				}
			} else if (buff[0] == 0x1f) {
				if (buff[1] == 0x02) {
					//見出し単語
					check = true;
				} else if (buff[1] >= 0x59 && buff[1] <= 0x5c || buff[1] >= 0x63
						&& buff[1] <= 0x65 || buff[1] >= 0x69 && buff[1] <= 0x6f) {
					if (buff[1] == 0x63 || buff[1] == 0x64) {
						//イメージ図版
						readMain(6);
					}
					check = true;
				}
			}

		}
		// Trailing ideographic spaces are trimmed from each line.
		while (info.length() > 0 && info.charAt(info.length() - 1) == '　') {
			info.deleteCharAt(info.length() - 1);
		}
		if (flag) keyword = true;
		return info.toString();
	}
	//呼び出し元で全角が使用されていることを確認してから実行すること
	public static String wideToNarrow(String str) {
		// Supplementary code points are copied unchanged. Others in U+FF01–U+FF5E shift down by
		// 0xFEE0 to ASCII, so U+FF21 becomes 0x41 'A'. The listed symbols map to their ASCII
		// forms.
		int len = str.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			int codepoint = str.codePointAt(i);
			if (Character.isSupplementaryCodePoint(codepoint)) {
				sb.appendCodePoint(codepoint);
				//サロゲートペアの時はインデックスを1つ増やす
				i += Character.charCount(codepoint) - 1;
			} else {
				switch (codepoint) {
				//JIS記号の変更
				case 0x2212:
					//全角マイナス
					sb.append('-');
					break;
				case 0x301c:
				case 0xffe3:
					//全角チルダ
					sb.append('~');
					break;
				case 0x2019:
					//全角シングルクォーテーション
					sb.append('\'');
					break;
				case 0x201d:
					//全角ダブルクォーテーション
					sb.append('"');
					break;
				case 0x3000:
					//全角空白
					sb.append(' ');
					break;
				default:
					//半角変換
					//'！'から'～'の範囲のみ変換
					sb.appendCodePoint((codepoint >= 0xff01 && codepoint <= 0xff5e)
															? codepoint - 0xfee0 : codepoint);
					break;
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Builds one label per entry from its first list block and offset, reopening the file for
	 * each.
	 */
	public String[] getIndexStrings(ArrayList<EpwingEntry> list) {
		String[] result = new String[list.size()];
		int i = 0;
		for (EpwingEntry e : list) {
			result[i++] = getIndexString(e.getListno()[0], e.getListoffset()[0]);
		}
		return result;
	}
	public String getIndexString(long block, int offset) {
		try {
			this.lastblock = block;
			this.lastoffset = offset;
			skipBlock(block, offset);
			return getIndexString();
		} catch (IOException e) {
			Log.d("getIndexString", Utility.toStack(e));
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
		return "";
	}
	/**
	 * Reads from the current stream until code 0x1f 0x0a, or until more than 100 characters are
	 * collected. Other escape codes and pairs outside 0x21–0x7e are left out.
	 */
	public String getIndexString() throws IOException {
		StringBuilder stb  = new StringBuilder();
		for (;;) {
			byte[] buff = readMain(2);
			if (buff[0] != 0x1f) {
				if (buff[0] >= 0x21 && buff[1] >= 0x21 && buff[0] <= 0x7e && buff[1] <= 0x7e) {
					stb.append(Epwing.getString(buff, true));
				}
			} else if (buff[1] == 0x0a) {
				break;
			}
			if (stb.length() > 100) {
				break;
			}
		}
		return stb.toString();
	}

	public String getTitle() {
		return title;
	}
}
