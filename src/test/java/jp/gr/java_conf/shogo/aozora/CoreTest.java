/*
 * Tests the text core under Robolectric with native graphics. It pages and searches a Book laid
 * out on a fixed page, parses bracketed notation lines, and reads the title and author from
 * Aozora-style text and HTML headers. It also checks the Utility helpers for dates, numerals and
 * unzipping. Each test builds its own input in memory or in a temporary directory, so the tests
 * share only the application Context.
 */
package jp.gr.java_conf.shogo.aozora;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;

// 本文の解析と補助クラス（ビルドの課題の各部品）
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreTest {
	/**
	 * Application context from Robolectric; PageLayout needs it to measure text.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void bookLaysOutAndSearchesText() {
		// One layout is shared by both books, so both are paged on the same 480 by 800 page.
		PageLayout layout = new PageLayout(context, 480, 800, 24, 18, 18, 18, 18, 0, 0);
		StringBuilder text = new StringBuilder("吾輩は猫である。\n");
		// About two hundred short lines make sure the book has several pages, so the closing line
		// lands on a later page than the first.
		for (int i = 0; i < 200; i++) {
			text.append("名前はまだ無い。\n");
		}
		text.append("どこで生れたか。\n");
		Book book = new Book(layout, text.toString());
		// 改行のない長い段落（四文字ずつ違う）
		StringBuilder para = new StringBuilder();
		// Each group is 猫 followed by a three-digit full-width counter; for example i = 57 gives
		// 猫０５７. The text near any offset is therefore distinct, and a word cut across a page
		// boundary can match in one place only.
		for (int i = 0; i < 1000; i++) {
			para.append('猫').append((char)('０' + i / 100)).append((char)('０' + i / 10 % 10)).append((char)('０' + i % 10));
		}
		Book split = new Book(layout, para.toString());
		// Layout finishes later, so this polls up to 500 times at 10 ms (about 5 s) until both
		// books report completion; the asserts then fail if either is still unfinished.
		for (int i = 0; i < 500 && !(book.isCompleted() && split.isCompleted()); i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue(book.isCompleted());
		assertTrue(book.getPage() > 1);
		assertEquals("吾輩は猫である。\n名前", book.getString(0, 10));
		// 最後のページで見つかり、後ろ向きに探すと見つからない
		PageArea area = book.search("生れた", null, true, false);
		// With a null start the whole book is searched, and the only match is on the last page,
		// whose index is getPage() − 1.
		assertEquals(book.getPage() - 1, area.getStart().getPage());
		assertNull(book.search("生れた", book.getFirstPagePosition(), false, false));
		assertNull(book.search("犬", null, true, false));
		// ページをまたぐ語（前のページに2字、次のページに4字）も後ろ向きに見つかる
		String word = split.getString(split.getPageText(1).getStartCount() - 2, 6);
		assertEquals(6, word.length());
		PageArea cross = split.search(word, null, false, false);
		// The word itself is the failure message, so a miss shows which text was sought.
		assertNotNull(word, cross);
		assertEquals(0, cross.getStart().getPage());
		assertEquals(1, cross.getEnd().getPage());
	}

	@Test
	public void notationKeywordsAndImage() {
		// The quoted target carries a reading in 《》; getKeyword returns the target without the
		// reading, and getMain returns what follows the quote.
		String line = "［＃「吾輩《わがはい》」に傍点］";
		Notation n = new Notation(line, 2);
		assertEquals(1, n.getKeywordCount());
		assertEquals("吾輩", n.getKeyword(0));
		assertEquals("に傍点", n.getMain());
		// An illustration notation with a file name and a size gives the file name, and the text
		// before the parenthesis as the caption.
		Notation img = new Notation("［＃挿絵（fig1.png、横100×縦200）入る］", 2);
		assertTrue(img.isImageFile());
		assertEquals("fig1.png", img.getImageFilename());
		assertEquals("挿絵", img.getImageText());
		// A notation without its closing bracket, naming no image, is not reported as an image.
		assertFalse(new Notation("［＃「猫」に傍点", 2).isImageFile());
	}

	@Test
	public void aozoraAndHtmlInfoReadTitles() throws Exception {
		File dir = Files.createTempDirectory("info").toFile();
		File txt = new File(dir, "neko.txt");
		// Shift_JIS text with a title line, an author line, a blank line and the symbol-legend
		// heading. The plain file below lacks that heading, is not taken as Aozora, and gets its
		// title from the file name without the extension, even with an upper-case .TXT.
		Files.write(txt.toPath(), "吾輩は猫である\n夏目漱石\n\n【テキスト中に現れる記号について】\n".getBytes("Shift_JIS"));
		AozoraInfo info = new AozoraInfo(txt);
		assertTrue(info.isAozora());
		assertEquals("吾輩は猫である", info.getTitle());
		assertEquals("夏目漱石", info.getAuthor());
		File plain = new File(dir, "memo.TXT");
		Files.write(plain.toPath(), "ただの文\n".getBytes("Shift_JIS"));
		assertFalse(new AozoraInfo(plain).isAozora());
		assertEquals("memo", new AozoraInfo(plain).getTitle());
		File html = new File(dir, "page.html");
		// The charset comes from the meta tag and is reported as upper-case UTF-8, and the &amp;
		// entity in the title is decoded.
		Files.write(html.toPath(), "<html><head><meta charset=utf-8>\n<title>坊っちゃん &amp; 他</title>\n</head><body>".getBytes("UTF-8"));
		HtmlInfo h = new HtmlInfo(html);
		assertEquals("UTF-8", h.getCharcode());
		assertEquals("坊っちゃん & 他", h.getTitle());
	}

	@Test
	public void utilityDatesAndZip() throws Exception {
		// The year is converted digit by digit (1905 → 一九〇五), but the month and day become counted
		// numbers (12 → 十二, 25 → 二十五).
		assertEquals("一九〇五年十二月二十五日", Utility.exchangeJapaneseDate("1905/12/25"));
		assertEquals("一九〇五年", Utility.exchangeJapaneseDate("1905年"));
		// The reverse direction: kanji digits back to Arabic digits.
		assertEquals("2015", Utility.exchangeJapaneseNum("二〇一五"));
		File dir = Files.createTempDirectory("zip").toFile();
		File zip = new File(dir, "a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An entry in a subfolder with an upper-case extension, together with a non-text
			// entry, shows that ".txt" matches regardless of case and that the text entry is the
			// one returned.
			out.putNextEntry(new ZipEntry("sub/book.TXT"));
			out.write("本文".getBytes("Shift_JIS"));
			out.putNextEntry(new ZipEntry("fig.png"));
			out.write(1);
		}
		File outdir = new File(dir, "out");
		// With the last argument true, the zip itself is deleted after extraction, as the assert
		// below shows; in the bad case it is false.
		File main = Utility.unZip(zip, outdir, ".txt", true);
		assertEquals(new File(outdir, "sub/book.TXT"), main);
		assertEquals("本文", new String(Files.readAllBytes(main.toPath()), "Shift_JIS"));
		assertFalse(zip.exists());
		// 外へ出る項目は展開しない
		File bad = new File(dir, "bad.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
		}
		// A null result means no main file was given back, and nothing was written beside outdir.
		assertNull(Utility.unZip(bad, outdir, ".txt", false));
		assertFalse(new File(dir, "evil.txt").exists());
	}
}
