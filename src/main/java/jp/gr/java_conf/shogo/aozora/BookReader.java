/*
 * Lays out a book's text into pages on a background thread. The text comes either from cached page
 * files or from parsing the Reader as Aozora-style text, plain text or HTML. Every visible
 * character goes through addChar, which appends it to the last PageText, applies the layout's
 * line-breaking rules and opens new pages through addPageText. addChar also advances totalcount,
 * the running character position that all Extension ranges use. The section object carries ranges
 * that a notation opened on an earlier line. Pages go to the book while parsing, held back by two;
 * the rest go at end of input, then book.complete is called and, after a fresh parse, pages,
 * layout and counts are cached.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * run may execute only once per instance, because its finally block nulls book, pages and the
 * other working fields.
 */
public class BookReader extends Thread {
	/**
	 * Characters that isStartTaboo looks up; when one of them would open a row, addChar pulls it
	 * or preceding text together instead of letting it start the row.
	 */
	public static final String	TABOO_MARK_START = "\uff0c\uff09\uff3d\uff5d\u3001\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u2019\u201d\uff60\u00bb)}]\u309d\u309e\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u2010\u30a0\u2013\uff5e\u301c\uff1f\uff01\u203c\u2047\u2048\u2049\u30fb\uff1a\uff1b\u3002\u2026";
	/**
	 * Characters that must not end a row: when the next character would fill the last cell of a
	 * row and is one of these, addChar moves it to a fresh row.
	 */
	private static final String	TABOO_MARK_END = "（［｛〔〈《「『【〘〖〝‘“｟«({[";
	/**
	 * Each string is a pair of characters that should stay together; getTabooIndex finds the pair
	 * holding the earlier character, and isContinueTaboo then accepts the later character only at
	 * index 1 of that pair.
	 */
	private static final String[]	TABOO_MARK_CONTINUE = {"\u2026\u2026", "\u3033\u3035", "\u3034\u3035", "\u2014\u2014", "\u2025\u2025", "\u2015\u2015"};	//対応する文字は[0]-[x]の順とすること

	/**
	 * A short run handled by the 縦中横 notation is replaced on the page by this single character,
	 * and its original text is stored in a type 18 extension; exchangeTate reads that text back
	 * when searching.
	 */
	public static final char	TATECHUUYOKO = '＃';
	/**
	 * Placed in the page text to stand for an image; a type 11 extension at the same position
	 * carries "filename:caption".
	 */
	public static final char	IMAGE = '画';
	/**
	 * With TYPE_NOCACHE, run lays the input out as plain text with the book's current layout and
	 * writes no cache.
	 */
	public static final int		TYPE_NOCACHE = -1;
	public static final int		TYPE_AOZORATEXT = 0;
	public static final int		TYPE_SIMPLETEXT = 1;
	public static final int		TYPE_HTMLTEXT = 2;

	/**
	 * Pages built so far, in order; addPageText numbers each new page with the list size at that
	 * moment.
	 */
	protected ArrayList<PageText>	pages = new ArrayList<PageText>();
	protected PageLayout			layout;
	/**
	 * Holds the start positions of ranges that stay open across lines; each start is a totalcount
	 * value while open and -1 once the closing notation has written its extension.
	 */
	protected SectionInfo			section = new SectionInfo();
	protected Book					book;
	/**
	 * One-line indent from a notation on the current line; addLine resets it to -1 at the start of
	 * every line, and -1 means none.
	 */
	protected int					jisage = -1;
	private Context					context;
	private Reader					reader;
	private int						type;
	/**
	 * Set only when the book has document info; the cache folder sits beside the document file,
	 * and copied images go into the folder that holds it.
	 */
	private File					inputfolder, cachefolder = null;
	/**
	 * Running character position: addChar raises it for each non-blank character placed, and every
	 * Extension start and length is measured in it.
	 */
	protected int					totalcount = 0;
	/**
	 * Set only by getPages; in the HTML and plain-text paths it stays null, so getExChar falls
	 * back to a default Paint.
	 */
	private Paint					paintcache;
	/**
	 * Null when there is no context or the "gaiji" preference is off; getExChar then resolves
	 * nothing, and references stay as text or annotations.
	 */
	private ExChar					exc = null;
	private boolean					gaiji;

	/**
	 * Leaves every field at its default for subclasses, which must set book, pages and layout
	 * themselves before calling addChar or setExtension.
	 */
	protected BookReader() {
	}
	/**
	 * Only stores its arguments and derives the cache folder and ExChar table; no reading happens
	 * until run.
	 */
	public BookReader(Reader reader, Book book, Context context, int type, File inputfolder) {
		this();
		this.reader = reader;
		this.book = book;
		this.context = context;
		this.type = type;
		this.inputfolder = inputfolder;
		if(book.getDocumentInfo() != null) {
			File parent = new File(book.getDocumentInfo().getEx().getFilename()).getParentFile();
			cachefolder = new File(parent, Book.CACHEFILE_FOLER);
		}
		if(context != null) {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
			// The assignment stores the preference in gaiji, and the ExChar table is built only
			// when it is true; the default is true.
			if(gaiji = preference.getBoolean("gaiji", true))
				exc = new ExChar(context);
		}
	}
	/**
	 * Trusts the cache only when the saved page count is positive and the file of the last page
	 * exists; a count of 12 checks file 11. Otherwise the saved count is reset to 0, so
	 * readPageCache never walks into missing files.
	 */
	private boolean isCache() {
		if(book.getDocumentInfo() == null)
			return false;
		if(book.getDocumentInfo().getEx().getPage() <= 0)
			return false;
		File file = new File(cachefolder, (book.getDocumentInfo().getEx().getPage() - 1) + Book.CACHEFILE_EXT);
		if(file.exists()) {
			return true;
		}
		book.getDocumentInfo().getEx().setPage(0);
		return false;
	}
	public void run() {
		// A document entry with an empty file name has nothing to read, so the book is completed
		// with no pages.
		if(book.getDocumentInfo() != null && book.getDocumentInfo().getEx().getFilename().length() == 0) {
			book.complete();
			return;
		}
		try {
			if(type == TYPE_NOCACHE) {
				// This path writes no cache, and book.complete is called only when the plain-text
				// layout succeeds.
				layout = book.getLayout();
				if(getSimplePages())
					book.complete();
				return;
			}
			if(isCache()) {
				File file = new File(cachefolder, Book.CACHELAYOUTFILE_EXT);
				// When the caller already set a layout, the new layout replaces the saved one at
				// once. The old saved layout decides the path: if it matches, the cached pages are
				// valid; if not, the cache is wiped and the text is parsed again from page 0.
				if(book.getLayout() != null) {
					layout = book.getLayout();
					PageLayout old = (PageLayout)Utility.readData(file);
					file.delete();
					Utility.writeData(layout, file);
					if(old != null && old.isLayoutEquals(layout))
						readPageCache();
					else {
						book.getDocumentInfo().getEx().setPage(0);
						Utility.deleteFolder(cachefolder);
						readFile();
					}
				} else {
					// With no layout from the caller, the saved layout is reused so that the
					// cached pages match it; a default layout is created and saved only when the
					// file cannot be read.
					layout = (PageLayout) Utility.readData(file);
					if(layout == null) {
						layout = new PageLayout(context);
						Utility.writeData(layout, file);
					}
					book.setLayout(layout);
					readPageCache();
				}
			} else {
				if(book.getLayout() == null) {
					layout = new PageLayout(context);
					book.setLayout(layout);
				} else
					layout = book.getLayout();
				readFile();
			}
		} catch(Exception ex) {
			// Failures are only logged; any book.complete call that had not yet been reached is
			// skipped.
			Log.d("BookReader - run", Utility.toStack(ex));
		} finally {
			// Dropping every reference lets the finished thread keep nothing alive; the instance
			// cannot be run again afterwards.
			layout = null;
			exc = null;
			section = null;
			pages = null;
			book = null;
			context = null;
		}
	}
	/**
	 * An unknown type leaves result false, so nothing is cached, but book.complete is still
	 * called.
	 */
	private void readFile() {
		boolean result = false;
		if(type == TYPE_AOZORATEXT)
			result = getPages();
		else if(type == TYPE_SIMPLETEXT)
			result = getSimplePages();
		else if(type == TYPE_HTMLTEXT)
			result = getHtmlPages();
		if(result && context != null) {
			if(book.getDocumentInfo() != null) {
				// A plain file sitting at the cache path is deleted and replaced by a folder
				// before the page files are written.
				if(!cachefolder.exists())
					cachefolder.mkdirs();
				else if(!cachefolder.isDirectory()) {
					cachefolder.delete();
					cachefolder.mkdirs();
				}
				Utility.writeData(layout, new File(cachefolder, Book.CACHELAYOUTFILE_EXT));
				makePageCache();
				inputDatabase();
			}
		}
		book.complete();
	}
	/**
	 * Marks the book complete first, then adds pages 0 to page-1 from their files in order, then
	 * aligns their start counts.
	 */
	private void readPageCache() {
		book.complete();
		for(int i = 0; i < book.getDocumentInfo().getEx().getPage(); i++) {
			PageText page = (PageText)Utility.readData(new File(cachefolder, i + Book.CACHEFILE_EXT));
			book.addPage(page);
		}
		fixCountBug();
	}
	//キャッシュ上のページ開始カウントのずれを直す
	private void fixCountBug() {
		int last = 0, start = 0;
		ArrayList<Extension> exs;
		for(PageText p : book.pages) {
			if(p.getStartCount() != last) {
				start = p.getStartCount() - last;
				exs = book.getUserExtension(p);
				for(Extension ex : exs)
					ex.setStart(ex.getStart() - start);
				p.fixCountBug(start);
			}
			last = p.getNextCount();
		}
		// start stays nonzero after any mismatch, so the stored user extensions are deleted and
		// re-added with their new positions, and every page file is rewritten.
		if(start != 0) {
			ArrayList<Extension> allexs = book.getUserExtensions();
			if(allexs.size() > 0) {
				DatabaseHelper dh = DatabaseHelper.getInstance(context);
				dh.deleteUserExtension(book.getDocumentInfo().getNo(), book.getDocumentInfo().isTextfile());
				for(Extension ex : allexs) {
					dh.addUserExtension(new UserExtensionInfo(book.getDocumentInfo().getNo(), ex, 0), book.getDocumentInfo().isTextfile());
				}
			}
			for(PageText p : book.pages)
				Utility.writeData(p, new File(cachefolder, p.getPage() + Book.CACHEFILE_EXT));
		}
	}

	/**
	 * File names are the page number plus the cache extension, the same names readPageCache builds
	 * from its loop index.
	 */
	private void makePageCache() {
		File file;
		for(PageText p : pages) {
			file = new File(cachefolder, p.getPage() + Book.CACHEFILE_EXT);
			Utility.writeData(p, file);
		}
	}
	/**
	 * The stored page count is what isCache and readPageCache later use to find the last page
	 * file; rows and cols record the layout the cache was built with.
	 */
	private void inputDatabase() {
		DatabaseHelper dh;
		DocumentExInfo ex;
		TextFile text;
		dh = DatabaseHelper.getInstance(context);
		if(book.getDocumentInfo().isTextfile()) {
			text = new TextFile();
			text.setNo(book.getDocumentInfo().getNo());
			text.setRight(book.getDocumentInfo().isRight());
			text.setPages(pages.size());
			text.setCounts(totalcount);
			text.setRows(layout.getRows());
			text.setCols(layout.getCols());
			dh.addTextFile(text);
		} else {
			ex = new DocumentExInfo();
			ex.setNo(book.getDocumentInfo().getNo());
			ex.setPage(pages.size());
			ex.setCount(totalcount);
			ex.setRows(layout.getRows());
			ex.setCols(layout.getCols());
			dh.updateEx(ex);
		}
	}
	/**
	 * A single-pass character scanner with no DOM: text between '<' and '>' is matched as a tag,
	 * and body text outside script, style and rp elements is sent to addChar. Each tag handler
	 * ends with break, which leaves the inner read loop.
	 */
	private boolean getHtmlPages() {
		BufferedReader input = null;
		try {
			// oldc remembers the last character emitted so that runs of ASCII spaces collapse to
			// one.
			int c, oldc = -1;
			boolean inbody = false, code, end = false;
			boolean istyle = false, iscript = false, inrt = false, inruby = false, inrp = false;
			// listtype is the marker character or numbering base of the current list, l is the
			// big/small nesting depth, and start is where the current ruby base began.
			int listcount = 0, listtype = 0, l = 0, start = -1;
			StringBuilder buffer;
			StringBuffer inner = null;
			input = new BufferedReader(reader);
			while(!end) {
				if((c = input.read()) < 0)
					break;
				if(c == '<') {
					code = false;
					buffer = new StringBuilder();
					String text, tag;
					while(!end) {
						if((c = input.read()) < 0) {
							end = true;
							break;
						}
						if(c == '>') {
							text = buffer.toString();
							// Lower-casing and removing spaces lets prefix tests match tags that
							// carry attributes: "br /" becomes "br/", and the attributes of long
							// tag names end up glued after the name.
							tag = Utility.replaceAll(text.toLowerCase(Locale.JAPANESE), " ", "");
							if(tag.indexOf("br") == 0) {
								addChar('\n');
								break;
							}
							if(tag.equals("p") || tag.equals("/p") || tag.equals("tr") || tag.equals("/tr") || tag.indexOf("table") == 0 || tag.indexOf("/table") == 0 || tag.indexOf("blockquote") == 0 || tag.indexOf("/blockquote") == 0 || tag.indexOf("div") == 0 || tag.indexOf("/div") == 0 || tag.equals("/ol") || tag.equals("/ul")) {
								htmlNewLine();
								break;
							}
							if(tag.indexOf("body") == 0) {
								inbody = true;
								break;
							}
							if(tag.equals("/body")) {
								inbody = false;
								end = true;
								break;
							}
							if(tag.indexOf("script") == 0) {
								iscript = true;
								break;
							}
							if(tag.equals("/script")) {
								iscript = false;
								break;
							}
							if(tag.indexOf("style") == 0) {
								istyle = true;
								break;
							}
							if(tag.equals("/style")) {
								istyle = false;
								break;
							}
							// Opening h1 to h6 only records where the heading starts. "hr" and
							// "head" fail the digit test and reach the later checks.
							if(tag.indexOf("h") == 0 && (tag.charAt(1) >= '1' && tag.charAt(1) <= '6')) {
								section.setSection_start(totalcount);
								break;
							}
							if(tag.indexOf("/h") == 0 && (tag.charAt(2) >= '1' && tag.charAt(2) <= '6')) {
								// The closing tag writes a type 1 extension over the heading text,
								// sized by level: h1, h2, or anything deeper.
								String size = "小";
								if(tag.indexOf("/h1") == 0)
									size = "大";
								else if(tag.indexOf("/h2") == 0)
									size = "中";
								setExtension(section.getSection_start(), totalcount - section.getSection_start(), size, 1);
								section.setSection_start(-1);
								addChar('\n');
								break;
							}
							// Starts a fresh row and draws a rule one space plus cols-2 characters
							// long, so with 40 cols the row holds 39 characters before the
							// newline.
							if(tag.indexOf("hr") == 0) {
								htmlNewLine();
								addChar('\u3000');
								for(int i = 0; i < layout.getCols() - 2; i++)
									addChar('\u2015');
								addChar('\n');
								break;
							}
							// Sets the marker for the following li tags and restarts numbering; an
							// unknown or missing type falls back to the last choice.
							if(tag.indexOf("ul") == 0) {
								String type = getAttr(text, "type");
								if("circle".equalsIgnoreCase(type))
									listtype = '○';
								else if("square".equalsIgnoreCase(type))
									listtype = '■';
								else
									listtype = '●';
								listcount = 0;
								break;
							}
							if(tag.indexOf("ol") == 0) {
								String type = getAttr(text, "type");
								if("a".equals(type))
									listtype = '\uff41';
								else if("A".equals(type))
									listtype = '\uff21';
								else if("i".equals(type))
									listtype = '\u2170';
								else if("I".equals(type))
									listtype = '\u2160';
								else
									listtype = '\uff11';
								listcount = 0;
								break;
							}
							if(tag.indexOf("li") == 0) {
								// A tag such as "link" also starts with "li", but both searches
								// then return 0, so it is skipped.
								if(tag.indexOf("li") == tag.indexOf("lin"))
									break;
								String s = getAttr(text, "type");
								int c1;
								if("circle".equalsIgnoreCase(s))
									c1 = '○';
								else if("square".equalsIgnoreCase(s))
									c1 = '■';
								else if("disc".equalsIgnoreCase(s))
									c1 = '●';
								else if("a".equals(s))
									c1 = '\uff41';
								else if("A".equals(s))
									c1 = '\uff21';
								else if("i".equals(s))
									c1 = '\u2170';
								else if("I".equals(s))
									c1 = '\u2160';
								else if("1".equals(s))
									c1 = '\uff11';
								else
									c1 = listtype;
								// 0 means no list was opened and the li had no type, so a bullet
								// is used.
								if(c1 == 0)
									c1 = '●';
								htmlNewLine();
								if(c1 == '○' || c1 == '■' || c1 == '●')
									addChar(c1);
								else {
									// Numbered markers step through consecutive code points from
									// the base, so the third item shows base+2 followed by the
									// period character.
									addChar(c1 + listcount);
									addChar('\uff0e');
								}
								listcount++;
								break;
							}
							if(tag.equals("i")) {
								section.setItalic_start(totalcount);
								break;
							}
							if(tag.equals("/i")) {
								setExtension(section.getItalic_start(), totalcount - section.getItalic_start(), "", 7);
								section.setItalic_start(-1);
								break;
							}
							if(tag.equals("b") || tag.indexOf("strong") == 0) {
								section.setBold_start(totalcount);
								break;
							}
							if(tag.equals("/b") || tag.equals("/strong")) {
								setExtension(section.getBold_start(), totalcount - section.getBold_start(), "", 6);
								section.setBold_start(-1);
								break;
							}
							// With an input folder, the image is copied beside the cache folder;
							// otherwise only its bare file name is kept. The placeholder and its
							// type 11 extension are added only if that file exists.
							if(tag.indexOf("img") == 0) {
								String src = getAttr(text, "src");
								String alt = getAttr(text, "alt");
								if(alt == null)
									alt = "画像";
								String fn = null;
								if(inputfolder != null)
									fn = copyImage(src);
								else
									fn = getImageName(src);
								if(isImage(fn)) {
									addChar(IMAGE);
									setExtension(totalcount - 1, 1, fn + ":" + alt, 11);
								}
								break;
							}
							// l is a nesting level: big and /small raise it, small and /big lower
							// it. Any open run at the old level is closed first as a type 17
							// extension carrying that level. A new run then opens at the new level
							// unless it is 0. With <big><big>x</big>, the second tag closes the
							// level-1 run and opens level 2.
							if(tag.indexOf("big") == 0 || tag.equals("/small") || tag.equals("/big") || tag.indexOf("small") == 0) {
								if(l != 0)
									setExtension(section.getSize_start(), totalcount - section.getSize_start(), String.valueOf(section.getFontsize()), 17);
								if(tag.indexOf("big") == 0 || tag.equals("/small"))
									l++;
								else
									l--;
								if(l != 0) {
									section.setFontsize(l);
									section.setSize_start(totalcount);
								} else {
									section.setFontsize(0);
									section.setSize_start(-1);
								}
								break;
							}
							// Base characters laid out after <ruby> are counted from start; rt
							// text collects in inner and never reaches the page, and /ruby writes
							// it as a type 0 extension over the base.
							if(tag.indexOf("ruby") == 0) {
								inruby = true;
								start = totalcount;
								break;
							}
							if(tag.equals("/ruby")) {
								setExtension(start, totalcount - start, inner.toString(), 0);
								inruby = false;
								break;
							}
							if(inruby && tag.equals("rt")) {
								inrt = true;
								inner = new StringBuffer();
								break;
							}
							if(inruby && tag.equals("/rt")) {
								inrt = false;
								break;
							}
							if(inruby && tag.equals("rp")) {
								inrp = true;
								break;
							}
							if(inruby && tag.equals("/rp")) {
								inrp = false;
								break;
							}
							if(tag.equals("/html")) {
								end = true;
								break;
							}
							// Tags not matched above are dropped along with their contents' markup
							// only; their text still flows.
							break;
						} else if(c == ' ' && buffer.length() < 5) {
							//属性の前の空白でタグ名を確定する
							text = buffer.toString();
							// Only these short names are frozen at the space, so "p class=x"
							// yields "p". For other names under five characters the space is
							// skipped, and longer buffers keep it until the spaces are removed.
							if(text.equals("p") || text.equals("i") || text.equals("b") || text.equals("tr") || text.equals("head"))
								code = true;
						} else if(!code)
							buffer.appendCodePoint(c);
					}
				} else if(!istyle && !iscript && !inrp && inbody) {
					// Text is emitted only inside body and outside style, script and rp;
					// everything before <body> is discarded.
					if(c == '&') {
						buffer = new StringBuilder();
						while(!end) {
							if((c = input.read()) < 0) {
								end = true;
								break;
							}
							// Everything up to the next ';' is taken as the entity name, so a
							// stray '&' swallows text up to the next semicolon.
							if(c != ';') {
								buffer.appendCodePoint(c);
								continue;
							}
							String entity = buffer.toString();
							// &nbsp; becomes a full-width space; other entities are decoded with
							// Html.fromHtml.
							if("nbsp".equals(entity))
								addChar('\u3000');
							else {
								addString(Html.fromHtml("&" + entity + ";").toString());
							}
							break;
						}
					} else if(inrt)
						inner.appendCodePoint(c);
					else {
						// Control characters, newlines included, are dropped; line breaks in HTML
						// come only from tags.
						if(c < 32)
							continue;
						if(oldc == 32 && c == 32)
							continue;
						addChar(c);
						oldc = c;
					}
				}
			}
			// Hands over every page not yet given to the book, since addPageText keeps the newest
			// ones back during parsing.
			while(book.getBufferdPage() < pages.size()) {
				book.addPage(pages.get(book.getBufferdPage()));
			}
			return true;
		} catch(Exception ex) {
			Log.d("getHtmlPages", Utility.toStack(ex));
			return false;
		} finally {
			if(input != null) {
				try { input.close(); } catch(Exception ignore) {}
			}
		}
	}
	/**
	 * If the last row has content, it is ended. If it holds only blanks, those are deleted
	 * instead, and if the row is already at its start nothing happens, so adjacent block tags do
	 * not stack empty rows.
	 */
	private void htmlNewLine() {
		PageText pt = getLastPageText(true);
		if(pt != null) {
			if(!pt.isNextCharTop(false)) {
				String last = pt.getLastLine();
				if(last.trim().length() == 0)
					pt.deleteCharFromLast(last.length());
				else
					addChar('\n');
			}
		}
	}
	/**
	 * The name search is case-insensitive but the value keeps its case. Because spaces after short
	 * tag names were dropped, the raw text may read imgsrc="a.png" alt=x: "src=" is found at 3,
	 * the quote moves start to 8, the next quote sits at 13, and the result is a.png.
	 */
	private String getAttr(String text, String name) {
		int start = text.toLowerCase(Locale.JAPANESE).indexOf(name + "=");
		if(start < 0)
			return null;
		start += name.length() + 1;
		if(text.length() == start)
			return null;
		boolean p = false;
		if(text.charAt(start) == '"') {
			p = true;
			start++;
		}
		String result;
		int end;
		if(p)
			end = text.indexOf("\"", start);
		else
			end = text.indexOf(" ", start);
		// -1 means no closing quote or space was found, so the value runs to the end of the tag
		// text.
		if(end <= 0)
			end = text.length();
		result = text.substring(start, end);
		// Entities inside the value are decoded the same way as in body text.
		result = Html.fromHtml(result).toString();
		return result;
	}
	/**
	 * Lays out Aozora-style text line by line through addLine, using the layout's paint to test
	 * whether glyphs for resolved characters exist.
	 */
	private boolean getPages() {
		BufferedReader input = null;
		String line;
		boolean aozora = true;
		ArrayList<String> texts = new ArrayList<String>();
		paintcache = layout.getPaint();
		try {
			input = new BufferedReader(reader);
			while(true) {
				line = input.readLine();
				// The first line that Utility.isLine accepts opens a block that is only collected.
				// If a closing isLine line follows, the collected lines are dropped, the page
				// before is centred and a new page begins. If input ends first, the collected
				// lines are laid out after all.
				if(aozora && Utility.isLine(line)) {
					while(true) {
						line = input.readLine();
						if(line == null) {
							for(String text : texts)
								addLine(text);
							break;
						}
						if(Utility.isLine(line)) {
							PageText pt = getLastPageText(true);
							if(pt != null) {
								pt.setLayoutex(PageText.CENTER);
								addPageText();
							}
							aozora = false;
							break;
						}
						texts.add(line);
					}
				} else {
					if(line == null) {
						while(book.getBufferdPage() < pages.size()) {
							book.addPage(pages.get(book.getBufferdPage()));
						}
						break;
					}
					addLine(line);
				}
			}
		} catch(Exception ex) {
			Log.d("getPages", Utility.toStack(ex));
			return false;
		} finally {
			if(input != null) {
				try { input.close(); } catch(Exception ignore) {}
			}
		}
		return true;
	}
	/**
	 * Places each line's characters as they are and ends every line with a newline; no notation is
	 * interpreted.
	 */
	private boolean getSimplePages() {
		BufferedReader input = null;
		String line;
		int code;
		try {
			input = new BufferedReader(reader);
			while(true) {
				line = input.readLine();
				if(line == null) {
					while(book.getBufferdPage() < pages.size()) {
						book.addPage(pages.get(book.getBufferdPage()));
					}
					break;
				}
				for(int i = 0; i < line.length(); i++) {
					code = line.codePointAt(i);
					// codePointAt at the high surrogate already gives the whole character, and the
					// next index yields the lone low half, which is skipped. The second test keeps
					// a character such as U+1DC00, whose truncated char value falls in the
					// low-surrogate range.
					if(Character.isLowSurrogate((char)code))
						if(code < 0x10000)
							continue;
					addChar(code);
				}
				addChar('\n');
			}
		} catch(Exception ex) {
			Log.d("getSimplePages", Utility.toStack(ex));
			return false;
		} finally {
			if(input != null) {
				try { input.close(); } catch(Exception ignore) {}
			}
		}
		return true;
	}
	/**
	 * Lays out one line of Aozora-style text. Page characters go through addChar, and ［＃…］
	 * notations become extensions, section state or inserted spaces. A line made only of notations
	 * adds no newline.
	 */
	private void addLine(String text) {
		PageText pt;
		int c, nc, lastcount, rubycount;
		Notation n;
		boolean added = false, noted = false, jiageset = false, jitsukiset = false;
		boolean inruby = false, keep = false, pagelayout;

		jisage = -1;
		pt = getLastPageText(true);
		if(pt == null)
			pt = addPageText();
		// lastcount is where the base of a following 《…》 ruby begins; rubycount keeps the last
		// ruby's base start for notations that refer to a ruby.
		lastcount = totalcount;
		// Both two-character sequences become pairs that TABOO_MARK_CONTINUE lists, so line
		// breaking keeps them together.
		text = Utility.replaceAll(text, "\uff0f\uff3c", "\u3033\u3035");
		text = Utility.replaceAll(text, "\uff0f\u2033\uff3c", "\u3034\u3035");
		//外字の置換
		text = exchangeExChar(text, exc);
		text = exchangeLatin(text);
		rubycount = lastcount;
		// The loop re-reads text.length() because indentation and spacing steps insert characters
		// into text ahead of i.
		for(int i = 0; i < text.length(); i++) {
			c = text.codePointAt(i);
			if(Character.isLowSurrogate((char)c)) {
				if(c < 0x10000)
					continue;
			}
			// i is moved past "［＃" and then over the notation by the length Notation reports, so
			// the loop continues after it.
			if(('［' == c) && i < text.length() - 1 && '＃' == text.codePointAt(i + 1)) {
				i += 2;
				n = new Notation(text, i);
				i += n.length();
				// Page-centre and page-left notations only set the page layout; pagelayout stops
				// the final fallback from also storing them as annotations.
				pagelayout = false;
				if(n.containsMain("ページの左右中央") || n.containsMain("ページ中央")) {
					pagelayout = true;
					pt.setLayoutex(PageText.CENTER);
					pt.deleteIfLineBlank();
				} else if(n.containsMain("ページ左") || n.containsMain("ページの左")) {
					pagelayout = true;
					pt.setLayoutex(PageText.LEFT);
					pt.deleteIfLineBlank();
				}
				// A reference mark right before the notation means exchangeExChar could not
				// replace it. If the full notation now resolves to a character with a glyph, the
				// mark is swapped for it. Otherwise it becomes an image or a type -1 annotation on
				// the mark, and keep stops lastcount from moving.
				if('\u203b' == getLastChar(true)) {
					c = getExChar(n.getAll(), exc, paintcache);
					if(c >= 0) {
						deleteCharFromLast(1);
						addChar(c);
					} else {
						if(n.isImageFile()) {
							String fn = n.getImageFilename();
							if(fn.length() > 0) {
								String caption = n.getImageText();
								if(inputfolder != null)
									fn = copyImage(fn);
								else
									fn = getImageName(fn);
								if(isImage(fn))
									setExtension(totalcount - 1, 1, fn + ":" + caption, 11);
							}
							lastcount = totalcount - 1;
						} else
							setExtension(totalcount - 1, 1, n.getAll(), -1);
						keep = true;
					}
				} else if(n.containsMain("底本では")) {
					if(n.containsMain("ルビの")) {
						setExtension(rubycount, 1, n.getAll(), -1);
					} else if(!setExtension(n, n.getAll(), -1)) {
						setExtension(totalcount - 1, 1, n.getAll(), -1);
					}
				} else if("改丁".equals(n.getAll()) || "改ページ".equals(n.getAll()) || "改見開き".equals(n.getAll()) || "改段".equals(n.getAll()) || "改頁".equals(n.getAll())) {
					if(!pt.isBlank())
						pt = addPageText();
				} else if(n.containsMain("字下げ")) {
					// "ここから" forms read full-width digits from offset 4 into a section-wide value
					// that holds until "終わり"; other forms read from offset 0 into this.jisage for
					// the current line only. For "ここから２字下げ", getNum at offset 4 yields 2. Both are
					// capped at the layout's maximum.
					int prefix = 0;
					if(n.isMain("ここから", 0)) {
						if(n.containsMain("折り返して")) {
							int num = n.getNum("折り返して");
							if(num > layout.getMaxJisage())
								num = layout.getMaxJisage();
							section.setNewline_jisage(num);
						} else
							section.setNewline_jisage(-1);
						if(!n.isMain("改行天付き", 0))
							prefix = 4;
						else {
							prefix = 0;
							section.setJisage(0);
						}
					} else if(n.containsMain("終わり")) {
						prefix = -1;
						section.setJisage(-1);
						section.setNewline_jisage(-1);
					}
					if(prefix >= 0) {
						int num = getNum(n.getAll(), prefix);
						if(num > layout.getMaxJisage())
							num = layout.getMaxJisage();
						if(prefix == 0)
							this.jisage = num;
						else
							section.setJisage(num);
					}
				} else if(n.containsMain("字詰め")) {
					if(n.isMain("ここから", 0)) {
						section.setJidume(n.getNum("ここから"));
						section.setJidume_start(totalcount);
					} else if(n.containsMain("終わり")) {
						//開始位置から現在のページまで桁数を戻す
						int count = section.getJidume_start();
						PageText p;
						while((p = getPageTextByCount(count)) != null) {
							p.setMaxCols(layout.getCols());
							if(p.getPage() == pt.getPage())
								break;
							count = p.getNextCount();
						}
						section.setJidume(-1);
						section.setJidume_start(-1);
					}
				} else if(n.containsMain("地付き")) {
					if(n.isMain("ここから", 0))
						section.setJitsuki(true);
					else if(n.containsMain("終わり"))
						section.setJitsuki(false);
					else {
						// The one-line form pads the rest of the line with spaces so it ends at
						// the bottom of the row; jitsukiset keeps the usual row-start indentation
						// from also being applied.
						String before = text.substring(i + 1);
						text = text.substring(0, i + 1) + getBlank(pt, before, 0) + before;
						jitsukiset = true;
					}
				} else if(n.containsMain("地から")) {
					if(n.isMain("ここから", 0))
						section.setJiage(n.getNum("地から"));
					else {
						int num = n.getNum("地から");
						String before = text.substring(i + 1);
						text = text.substring(0, i + 1) + getBlank(pt, before, num) + before;
						jiageset = true;
					}
				} else if(n.containsMain("ここで字上げ終わり")) {
					section.setJiage(-1);
				} else if(n.containsMain("見出し")) {
					String size = "小";
					if(n.containsMain("大見出し"))
						size = "大";
					else if(n.containsMain("中見出し"))
						size = "中";
					if(!setExtension(n, size, 1)) {
						if(n.containsMain("終わり")) {
							setExtension(section.getSection_start(), totalcount - section.getSection_start(), size, 1);
							section.setSection_start(-1);
						} else {
							if(n.getKeywordCount() == 0)
								section.setSection_start(totalcount);
						}
					}
				} else if(n.isImageFile()) {
					String fn = n.getImageFilename();
					if(fn.length() > 0) {
						section.setImage_filename(fn);
						section.setImage_start(totalcount);
						String caption = n.getImageText();
						if(n.containsMain("キャプション"))
							caption = n.getKeyword(0);
						if(caption.length() == 0)
							caption = "画像";
						String s = String.valueOf(IMAGE);
						addChar(s.codePointAt(0));
						if(i + 1 < text.length())
							text = text.substring(0, i + 1) + s.substring(1) + text.substring(i + 1);
						else if(s.length() > 1)
							text += s.substring(1);
						else
							addChar('\n');
						if(inputfolder != null)
							fn = copyImage(fn);
						else
							fn = getImageName(fn);
						if(isImage(fn))
							setExtension(section.getImage_start(), 0, fn + ":" + caption, 11);
						lastcount = totalcount - 1;
						keep = true;
					}
				} else {
					// The open form makes later characters go into the section caption instead of
					// the page. The close form, or a "はキャプション" form, rewrites the image
					// extension's caption. In the keyword form, the caption text already laid out
					// is deleted and anything after it is put back into text to be laid out again.
					if(n.containsMain("キャプション")) {
						if(n.containsMain("終わり") || n.containsMain("はキャプション")) {
							String caption;
							if(n.containsMain("終わり"))
								caption = section.getCaption();
							else {
								caption = n.getKeyword(0);
								if(caption.length() > 0) {
									int[] index = getLastLineIndex(caption);
									if(index != null) {
										String last = getLastString(totalcount - index[0] + Utility.countBlank(caption), true);
										int rows = pt.getRowCount();
										deleteCharFromLast(last.length());
										if(rows != pt.getRowCount())
											added = false;
										if(last.length() > caption.length())
											last = last.substring(caption.length());
										else
											last = "";
										if(i + 1 < text.length())
											text = text.substring(0, i + 1) + last + text.substring(i + 1);
										else
											text += last;
									}
								}
							}
							if(caption.length() == 0)
								caption = "　";
							updateExtension(section.getImage_start(), 0, section.getImage_filename() + ":" + caption, 11);
							section.setImage_filename(null);
							section.setImage_start(-1);
							section.setCaptionset(false);
						} else {
							section.setCaptionset(true);
						}
					} else if(n.containsMain("傍点")) {
						String sign = "﹅";
						if(n.containsMain("白ゴマ"))
							sign = "﹆";
						else if(n.containsMain("白丸"))
							sign = "○";
						else if(n.containsMain("二重丸"))
							sign = "◎";
						else if(n.containsMain("丸"))
							sign = "●";
						else if(n.containsMain("黒三角"))
							sign = "▲";
						else if(n.containsMain("白三角"))
							sign = "△";
						else if(n.containsMain("蛇の目"))
							sign = "◉";
						else if(n.containsMain("ばつ"))
							sign = "×";
						int position = 2;
						if(n.containsMain("左に"))
							position = 3;
						if(!setExtension(n, sign, position)) {
							if(n.containsMain("終わり")) {
								if(position == 2) {
									setExtension(section.getDot_start(), totalcount - section.getDot_start(), sign, position);
									section.setDot(null);
									section.setDot_start(-1);
								} else {
									setExtension(section.getLdot_start(), totalcount - section.getLdot_start(), sign, position);
									section.setLdot(null);
									section.setLdot_start(-1);
								}
							} else {
								if(n.getKeywordCount() == 0) {
									if(position == 2) {
										section.setDot(sign);
										section.setDot_start(totalcount);
									} else {
										section.setLdot(sign);
										section.setLdot_start(totalcount);
									}
								}
							}
						}
					} else if(n.containsMain("線")) {
						String sign = null;
						if(n.containsMain("二重傍線"))
							sign = "二";
						else if(n.containsMain("傍線"))
							sign = "傍";
						else if(n.containsMain("鎖線"))
							sign = "鎖";
						else if(n.containsMain("破線"))
							sign = "破";
						else if(n.containsMain("波線"))
							sign = "波";
						int position = 4;
						if(n.containsMain("左に"))
							position = 5;
						if(sign != null && !setExtension(n, sign, position)) {
							if(n.containsMain("終わり")) {
								if(position == 4) {
									setExtension(section.getLine_start(), totalcount - section.getLine_start(), sign, position);
									section.setLine(null);
									section.setLine_start(-1);
								} else {
									setExtension(section.getLline_start(), totalcount - section.getLline_start(), sign, position);
									section.setLline(null);
									section.setLline_start(-1);
								}
							} else {
								if(n.getKeywordCount() == 0) {
									if(position == 4) {
										section.setLine(sign);
										section.setLine_start(totalcount);
									} else {
										section.setLline(sign);
										section.setLline_start(totalcount);
									}
								}
							}
						}
					} else if(n.containsMain("太字")) {
						if(!setExtension(n, "", 6)) {
							if(n.containsMain("終わり")) {
								setExtension(section.getBold_start(), totalcount - section.getBold_start(), "", 6);
								section.setBold_start(-1);
							} else {
								if(n.getKeywordCount() == 0)
									section.setBold_start(totalcount);
							}
						}
					} else if(n.containsMain("斜体")) {
						if(!setExtension(n, "", 7)) {
							if(n.containsMain("終わり")) {
								setExtension(section.getItalic_start(), totalcount - section.getItalic_start(), "", 7);
								section.setItalic_start(-1);
							} else {
								if(n.getKeywordCount() == 0)
									section.setItalic_start(totalcount);
							}
						}
					} else if(n.containsMain("改行")) {
						if(section.isWarichuu_flag())
							section.addWarichuu('\n');
					} else if(n.length() <= 2) {
						nc = getLastChar(true);
						if(nc < 0)
							addString(n.getAll());
						else {
							if(pt.isNextCharTop(true)) {
								if(0x2010 != nc && 0x3000 != nc) {
									deleteCharFromLast(1);
									addChar('\u3000');
									addChar(nc);
								}
							}
							if(0x2010 == nc)
								setExtension(totalcount - 2, 1, n.getAll(), 9);
							else
								setExtension(totalcount - 1, 1, n.getAll(), 9);
							if(0x2010 != nc && 0x3000 != nc)
								text = text.substring(0, i + 1) + getSpace(1) + text.substring(i + 1);
						}
					} else if(n.isMain("（", 0)) {
						String note = Utility.getToString(n.getAll(), 1, null, '）');
						nc = getLastChar(true);
						if(nc < 0)
							addString(n.getAll());
						else {
							if(pt.isNextCharTop(true)) {
								if(0x2010 != nc && 0x3000 != nc) {
									deleteCharFromLast(1);
									addChar('\u3000');
									addChar(nc);
								}
							}
							if(0x2010 == nc)
								setExtension(totalcount - 2, 1, note, 10);
							else
								setExtension(totalcount - 1, 1, note, 10);
							int k;
							if(0x2010 != nc && 0x3000 != nc) {
								text = text.substring(0, i + 1) + getSpace(1) + text.substring(i + 1);
								k = 2;
							} else
								k = 1;
							for(int j = note.length() - 2; j > 0; j -= 2) {
								int pos = i + k;
								if((text.codePointAt(pos) != 0x2010) && (text.codePointAt(pos) != '\u3000'))
									text = text.substring(0, pos) + getSpace(1) + text.substring(pos);
								k++;
							}
						}
					} else if(n.containsMain("のルビ") || n.containsMain("ルビ付き")) {
						boolean l = false;
						if(n.containsMain("左に"))
							l = true;
						String ruby = null;
						if(n.containsMain("のルビ付き終わり")) {
							ruby = n.getKeyword(0);
							if(!l) {
								setExtension(section.getRuby_start(), totalcount - section.getRuby_start(), ruby, 0);
								section.setRuby_start(-1);
							} else {
								setExtension(section.getLruby_start(), totalcount - section.getLruby_start(), ruby, 8);
								section.setLruby_start(-1);
							}
						} else if(n.containsMain("ルビ付き")) {
							if(!l)
								section.setRuby_start(totalcount);
							else
								section.setLruby_start(totalcount);
						} else {
							String base = n.getKeyword(0);
							String rubytext = n.getKeyword(1);
							if(base.length() > 0 && rubytext.length() > 0) {
								int[] index = getLastLineIndex(base);
								if(index == null) {
									base = Utility.removeBlank(base);
									setExtension(totalcount - base.length(), base.length(), rubytext, l ? 8 : 0);
								} else {
									setExtension(index[0], index[1], rubytext, l ? 8 : 0);
								}
							}
						}
						inruby = false;
					} else if(n.containsMain("注記付き")) {
						if(n.containsMain("終わり")) {
							String txt = n.getKeyword(0);
							if(txt.length() > 0)
								setExtension(section.getOther_start(), 1, txt, -1);
							section.setOther_start(-1);
						} else {
							section.setOther_start(totalcount);
						}
					} else if(n.containsMain("小書き") || n.containsMain("付き小文字")) {
						if(n.containsMain("行左") || n.containsMain("下")) {
							if(!setExtension(n, "", 14)) {
								if(n.containsMain("終わり")) {
									setExtension(section.getLeft_small_start(), totalcount - section.getLeft_small_start(), "", 14);
									section.setLeft_small_start(-1);
								} else
									section.setLeft_small_start(totalcount);
							}
						} else {
							if(!setExtension(n, "", 13)) {
								if(n.containsMain("終わり")) {
									setExtension(section.getRight_small_start(), totalcount - section.getRight_small_start(), "", 13);
									section.setRight_small_start(-1);
								} else {
									section.setRight_small_start(totalcount);
								}
							}
						}
					} else if(n.containsMain("縦中横")) {
						if(n.containsMain("終わり")) {
							String tatetext = section.getTatechuuyoko();
							if(tatetext.length() < 4) {
								deleteCharFromLast(tatetext.length());
								addChar(TATECHUUYOKO);
								changeExtensionTate(section.getTatechuuyoko_start(), tatetext.length());
								setExtension(section.getTatechuuyoko_start(), 1, tatetext, 18);
								if(!inruby && totalcount - 1 < lastcount)
									lastcount = totalcount - 1;
							} else
								setExtension(section.getTatechuuyoko_start(), tatetext.length(), "「" + tatetext + "」は縦中横", -1);
							section.setTatechuuyoko_start(-1);
						} else {
							String txt = n.getKeyword(0);
							if(txt.length() > 0) {
								int[] index = getLastLineIndex(txt);
								if(index != null) {
									if(txt.length() < 4) {
										String last = getLastString(totalcount - index[0] + Utility.countBlank(txt), true);
										if(last != null) {
											deleteCharFromLast(last.length());
											addChar(TATECHUUYOKO);
											if(!inruby && totalcount < lastcount)
												lastcount = totalcount;
										}
										changeExtensionTate(index[0], txt.length());
										setExtension(index[0], 1, txt, 18);
									} else {
										setExtension(index[0], index[1], "「" + txt + "」は縦中横", -1);
									}
								} else {
									setExtension(totalcount - 1, 1, n.getAll(), -1);
								}
							} else if(n.getKeywordCount() == 0) {
								section.setTatechuuyoko_start(totalcount);
							}
						}
					} else if(n.containsMain("罫囲み")) {
						if(n.containsMain("終わり")) {
							if(n.containsMain("ここで")) {
								// The block form stores the narrowest and widest row counts the
								// range spans as "min:max" in a type 15 extension.
								int[] counts = getMinMaxCount(section.getLine_box_start(), totalcount);
								setExtension(section.getLine_box_start(), totalcount - section.getLine_box_start(), counts[0] + ":" + counts[1], 15);
								section.setLine_box_start(-1);
							} else {
								setExtension(section.getLine_in_box_start(), totalcount - section.getLine_in_box_start(), "", 19);
								section.setLine_in_box_start(-1);
							}
						} else if(n.containsMain("ここから")) {
							section.setLine_box_start(totalcount);
						} else {
							if(!setExtension(n, "", 19))
								section.setLine_in_box_start(totalcount);
						}
					} else if(n.containsMain("横組み")) {
						if(n.containsMain("終わり")) {
							setExtension(section.getYoko_start(), totalcount - section.getYoko_start(), "", 16);
							section.setYoko_start(-1);
						} else {
							if(!setExtension(n, "", 16)) {
								if(n.getKeywordCount() == 0)
									section.setYoko_start(totalcount);
							}
						}
					} else if(n.containsMain("な文字")) {
						// The size is a count of steps read from the notation and is negated for
						// smaller text; the type 17 extension stores it as a string.
						int size;
						if(n.getKeywordCount() >= 1)
							size = n.getNum("は");
						else
							size = n.getNum("ここから");
						if(n.containsMain("小さ"))
							size = -size;
						if(n.containsMain("終わり")) {
							setExtension(section.getSize_start(), totalcount - section.getSize_start(), String.valueOf(section.getFontsize()), 17);
							section.setSize_start(-1);
							section.setFontsize(0);
						} else {
							if(!setExtension(n, String.valueOf(size), 17)) {
								if(n.getKeywordCount() == 0) {
									section.setSize_start(totalcount);
									section.setFontsize(size);
								}
							}
						}
					} else if(n.containsMain("割り注")) {
						// The text gathered while the flag was on becomes a zero-length type 12
						// extension at the last character; it never reached the page.
						if(n.containsMain("終わり")) {
							setExtension(totalcount - 1, 0, section.getWarichuu(), 12);
							section.setWarichuu_flag(false);
						} else {
							if(n.getKeywordCount() > 0) {
								if(n.getKeyword(0).length() > 0) {
									int[] index = getLastLineIndex(n.getKeyword(0));
									if(index == null) {
										setExtension(totalcount - 1, 1, n.getAll(), -1);
									} else {
										setExtension(index[0] - 1, index[1], n.getKeyword(0), 12);
										String last = getLastString(totalcount - index[0] + Utility.countBlank(n.getKeyword(0)), true);
										deleteCharFromLast(last.length());
										if(i + 1 < text.length())
											text = text.substring(0, i + 1) + last.substring(n.getKeyword(0).length()) + text.substring(i + 1);
										else
											text = text + last.substring(n.getKeyword(0).length());
									}
								}
							} else {
								section.setWarichuu_flag(true);
							}
						}
					} else if(!pagelayout) {
						if(n.containsMain("ルビの")) {
							setExtension(rubycount, 1, n.getAll(), -1);
						} else if(!setExtension(n, n.getAll(), -1)) {
							setExtension(totalcount - 1, 1, n.getAll(), -1);
						}
					}
				}
				// lastcount stays put inside an explicit ruby base or right after an image or
				// reference mark, so the next 《…》 still covers them.
				if(!inruby && !keep)
					lastcount = totalcount;
				else if(keep)
					keep = false;
				noted = true;
			} else if(section.isCaptionset()) {
				section.addCaption(c);
			} else if(section.isWarichuu_flag()) {
				section.addWarichuu(c);
			} else if('｜' == c) {
				lastcount = totalcount;
				inruby = true;
			} else if('《' == c) {
				// The ruby text runs to the next 》, and it covers lastcount up to the current
				// count. Then lastcount moves to the current count for the next ruby.
				String s = Utility.getToString(text, i + 1, null, '》');
				i += s.length() + 1;
				setExtension(lastcount, totalcount - lastcount, s, 0);
				rubycount = lastcount;
				inruby = false;
				lastcount = totalcount;
			} else {
				// At the start of a row, indentation is added as spaces in text before the current
				// character, chosen in this order: this line's jisage; section jitsuki or jiage
				// alignment when no section indent applies; newline_jisage for rows that wrap
				// rather than follow an explicit newline; otherwise section jisage. c is re-read
				// because text changed.
				if(pt.isNextCharTop(false)) {
					if(jisage < 0 && !jiageset && !jitsukiset) {
						if(section.getJisage() <= 0 && section.getNewline_jisage() <= 0) {
							if(section.isJitsuki() || section.getJiage() >= 0) {
								String before = text.substring(i);
								if(section.isJitsuki())
									text = text.substring(0, i) + getBlank(pt, before, 0) + before;
								else
									text = text.substring(0, i) + getBlank(pt, before, section.getJiage()) + before;
							}
						} else if(!isNewLineLast() && section.getNewline_jisage() >= 0) {
							text = text.substring(0, i) + getSpace(section.getNewline_jisage()) + text.substring(i);
						} else {
							text = text.substring(0, i) + getSpace(section.getJisage()) + text.substring(i);
						}
						c = text.codePointAt(i);
					} else if(jisage >= 0) {
						text = text.substring(0, i) + getSpace(jisage) + text.substring(i);
						c = text.codePointAt(i);
					}
					if(section.getJidume() > 0)
						setJidume(pt);
				}
				nc = getLastChar(true);
				// Without an explicit base, a change of character class per checkCode moves the
				// ruby base start. After hiragana then two kanji, lastcount lands on the first
				// kanji, so the ruby covers only the kanji.
				if(!inruby && 0 <= nc && !Utility.isBlank(c) && isChange(nc, c))
					lastcount = totalcount;
				pt = addChar(c);
				if(section.getTatechuuyoko_start() >= 0)
					section.addTatechuuyoko(c);
				added = true;
			}
		}
		// A line that held only notations adds no newline; while a caption is being collected, the
		// newline goes into the caption.
		if(added || !noted) {
			if(!section.isCaptionset())
				addChar('\n');
			else
				section.addCaption('\n');
		}
	}
	/**
	 * Limits the row width to the indent plus the jidume value, but only when that is below the
	 * layout width: with jisage 2, jidume 20 and 40 cols, rows stop at 22.
	 */
	private void setJidume(PageText pt) {
		if(jisage > 0) {
			int a = jisage + section.getJidume();
			if(layout.getCols() > a)
				pt.setMaxCols(a);
		} else if(section.getJisage() > 0) {
			int a = section.getJisage() + section.getJidume();
			if(layout.getCols() > a)
				pt.setMaxCols(a);
		} else {
			int a = section.getJidume();
			if(layout.getCols() > a)
				pt.setMaxCols(a);
		}
	}
	private String exchangeLatin(String text) {
		// Only the first 〔…〕 pair is handled here; the rest of the line is passed to a recursive
		// call.
		int s = text.indexOf('〔'), e = text.indexOf('〕', s + 1);
		String ltext;
		if(s >= 0 && e > s) {
			ltext = text.substring(s + 1, e);
			String atext = Utility.replaceAll(ltext, "!@", "\u00a1");
			atext = Utility.replaceAll(atext, "?@", "\u00bf");
			atext = Utility.replaceAll(atext, "A`", "\u00c0");
			atext = Utility.replaceAll(atext, "A'", "\u00c1");
			atext = Utility.replaceAll(atext, "A^", "\u00c2");
			atext = Utility.replaceAll(atext, "A~", "\u00c3");
			atext = Utility.replaceAll(atext, "A:", "\u00c4");
			atext = Utility.replaceAll(atext, "A&", "\u00c5");
			atext = Utility.replaceAll(atext, "AE&", "\u00c6");
			atext = Utility.replaceAll(atext, "C,", "\u00c7");
			atext = Utility.replaceAll(atext, "E`", "\u00c8");
			atext = Utility.replaceAll(atext, "E'", "\u00c9");
			atext = Utility.replaceAll(atext, "E^", "\u00ca");
			atext = Utility.replaceAll(atext, "E:", "\u00cb");
			atext = Utility.replaceAll(atext, "I`", "\u00cc");
			atext = Utility.replaceAll(atext, "I'", "\u00cd");
			atext = Utility.replaceAll(atext, "I^", "\u00ce");
			atext = Utility.replaceAll(atext, "I:", "\u00cf");
			atext = Utility.replaceAll(atext, "N~", "\u00d1");
			atext = Utility.replaceAll(atext, "O`", "\u00d2");
			atext = Utility.replaceAll(atext, "O'", "\u00d3");
			atext = Utility.replaceAll(atext, "O^", "\u00d4");
			atext = Utility.replaceAll(atext, "O~", "\u00d5");
			atext = Utility.replaceAll(atext, "O:", "\u00d6");
			atext = Utility.replaceAll(atext, "O/", "\u00d8");
			atext = Utility.replaceAll(atext, "U`", "\u00d9");
			atext = Utility.replaceAll(atext, "U'", "\u00da");
			atext = Utility.replaceAll(atext, "U^", "\u00db");
			atext = Utility.replaceAll(atext, "U:", "\u00dc");
			atext = Utility.replaceAll(atext, "Y'", "\u00dd");
			atext = Utility.replaceAll(atext, "s&", "\u00df");
			atext = Utility.replaceAll(atext, "a`", "\u00e0");
			atext = Utility.replaceAll(atext, "a'", "\u00e1");
			atext = Utility.replaceAll(atext, "a^", "\u00e2");
			atext = Utility.replaceAll(atext, "a~", "\u00e3");
			atext = Utility.replaceAll(atext, "a:", "\u00e4");
			atext = Utility.replaceAll(atext, "a&", "\u00e5");
			atext = Utility.replaceAll(atext, "ae&", "\u00e6");
			atext = Utility.replaceAll(atext, "c,", "\u00e7");
			atext = Utility.replaceAll(atext, "e`", "\u00e8");
			atext = Utility.replaceAll(atext, "e'", "\u00e9");
			atext = Utility.replaceAll(atext, "e^", "\u00ea");
			atext = Utility.replaceAll(atext, "e:", "\u00eb");
			atext = Utility.replaceAll(atext, "i`", "\u00ec");
			atext = Utility.replaceAll(atext, "i'", "\u00ed");
			atext = Utility.replaceAll(atext, "i^", "\u00ee");
			atext = Utility.replaceAll(atext, "i:", "\u00ef");
			atext = Utility.replaceAll(atext, "n~", "\u00f1");
			atext = Utility.replaceAll(atext, "o`", "\u00f2");
			atext = Utility.replaceAll(atext, "o'", "\u00f3");
			atext = Utility.replaceAll(atext, "o^", "\u00f4");
			atext = Utility.replaceAll(atext, "o~", "\u00f5");
			atext = Utility.replaceAll(atext, "o:", "\u00f6");
			atext = Utility.replaceAll(atext, "o/", "\u00f8");
			atext = Utility.replaceAll(atext, "u`", "\u00f9");
			atext = Utility.replaceAll(atext, "u'", "\u00fa");
			atext = Utility.replaceAll(atext, "u^", "\u00fb");
			atext = Utility.replaceAll(atext, "u:", "\u00fc");
			atext = Utility.replaceAll(atext, "y'", "\u00fd");
			atext = Utility.replaceAll(atext, "y:", "\u00ff");
			atext = Utility.replaceAll(atext, "A_", "\u0100");
			atext = Utility.replaceAll(atext, "a_", "\u0101");
			atext = Utility.replaceAll(atext, "E_", "\u0112");
			atext = Utility.replaceAll(atext, "e_", "\u0113");
			atext = Utility.replaceAll(atext, "I_", "\u012a");
			atext = Utility.replaceAll(atext, "i_", "\u012b");
			atext = Utility.replaceAll(atext, "O_", "\u014c");
			atext = Utility.replaceAll(atext, "o_", "\u014d");
			atext = Utility.replaceAll(atext, "OE&", "\u0152");
			atext = Utility.replaceAll(atext, "oe&", "\u0153");
			atext = Utility.replaceAll(atext, "U_", "\u016a");
			atext = Utility.replaceAll(atext, "u_", "\u016b");

			// When nothing in the brackets matched, the brackets are kept; when anything was
			// replaced, they are dropped and only the converted text remains.
			if(ltext.equals(atext)) {
				atext = text.substring(0, s) + "〔" + ltext + "〕" + exchangeLatin(text.substring(e + 1));
			} else {
				atext = text.substring(0, s) + atext + exchangeLatin(text.substring(e + 1));
			}
			text = atext;
		}
		return text;
	}
	private String exchangeExChar(String text, ExChar exchar) {
		int start = 0, s;
		String before, after, atext;
		int code;
		// Each "※［＃…］" reference whose content resolves is replaced by that single character;
		// unresolved ones stay for addLine to annotate. An empty reference ends the scan.
		while((s = text.indexOf("※［＃", start)) >= 0) {
			s += 3;
			atext = Utility.getToString(text, s, null, '］');
			if(atext.length() == 0)
				break;
			code = getExChar(atext, exchar, paintcache);
			if(code < 0) {
				start += atext.length() + 1;
				continue;
			}
			//注記記号になる文字は置き換えない
			if(0x300a == code || 0x300b == code || 0xff3b == code || 0xff3d == code || 0x3014 == code || 0x3015 == code || 0xff5c == code || 0xff03 == code || 0x203b == code) {
				start += atext.length() + 1;
				continue;
			}
			before = text.substring(0, s - 3);
			after = text.substring(s + atext.length() + 1);
			StringBuilder builder = new StringBuilder();
			builder.append(before).appendCodePoint(code).append(after);
			text = builder.toString();
			// s-3 is where the reference mark stood and now the new character starts, so scanning
			// resumes just after it.
			start = s - 2;
		}
		return text;
	}
	/**
	 * The same Extension, with its full start and length, is added to every page the range
	 * touches. For pages covering 100-199 and 200-299, pos 190 with length 20 gives rest 10: A
	 * gets it, then pos becomes 200, and B gets it too. When no page covers pos, such as a range
	 * start of -1, nothing is added.
	 */
	protected void setExtension(int pos, int length, String alter, int type) {
		PageText pt;
		int start = pos, len = length, rest;
		while(true) {
			pt = getPageTextByCount(pos);
			if(pt == null)
				return;
			rest = pos + len - pt.getNextCount();
			if(rest <= 0)
				break;
			pt.addExtension(new Extension(start, length, alter, type));
			pos += len - rest;
			len = rest;
		}
		pt.addExtension(new Extension(start, length, alter, type));
	}
	/**
	 * Walks pages like setExtension but only updates pages that already hold a matching extension.
	 */
	private void updateExtension(int pos, int length, String alter, int type) {
		PageText pt;
		int start = pos, len = length, rest;
		while(true) {
			pt = getPageTextByCount(pos);
			if(pt == null)
				return;
			rest = pos + len - pt.getNextCount();
			if(rest <= 0)
				break;
			pt.addExtensionIfContains(new Extension(start, length, alter, type));
			pos += len - rest;
			len = rest;
		}
		pt.addExtensionIfContains(new Extension(start, length, alter, type));
	}
	/**
	 * Tries each non-empty keyword against recent text, and the first one found gets the
	 * extension. If none is found, the whole notation becomes a type -1 annotation on the last
	 * character. Returns false only for notations without keywords, leaving the caller to handle
	 * the range form.
	 */
	private boolean setExtension(Notation n, String from, int type) {
		if(n.getKeywordCount() > 0) {
			for(int j = 0; j < n.getKeywordCount(); j++) {
				String keyword = n.getKeyword(j);
				if(keyword.length() > 0) {
					int[] index = getLastLineIndex(keyword);
					if(index != null) {
						setExtension(index[0], index[1], from, type);
						return true;
					}
				}
			}
			setExtension(totalcount - 1, 1, n.getAll(), -1);
			return true;
		}
		return false;
	}
	/**
	 * Searches recent text for str without blanks by widening the window from the end one
	 * character at a time. Returns the start position and length in totalcount units, or null once
	 * fewer characters remain than asked. Without placeholders, totalcount 1000 and the word at 3
	 * in a 6-character window give start 997, length 2.
	 */
	private int[] getLastLineIndex(String str) {
		int[] index = new int[2];
		String word = Utility.removeBlank(str);
		int len = word.length();
		String last, expanded;
		int i, j, k;

		while(true) {
			last = getLastString(len, false);
			expanded = exchangeTate(totalcount - last.length(), last);
			if(expanded.length() < len)
				return null;
			i = expanded.indexOf(word);
			if(i >= 0) {
				if(expanded.length() == last.length()) {
					index[0] = totalcount - len + i;
					index[1] = word.length();
					return index;
				}
				// With placeholders, expanded offsets differ from page offsets, so the window is
				// shrunk until the word starts it, and its end is trimmed until the word stops
				// being a prefix. The results are measured in page characters.
				j = last.length();
				if(i > 0) {
					while(--j >= 0) {
						last = getLastString(j, false);
						if(exchangeTate(totalcount - last.length(), last).indexOf(word) == 0)
							break;
					}
				}
				for(k = last.length() - 1; k >= 0; k--) {
					if(exchangeTate(totalcount - last.length(), last.substring(0, k)).indexOf(word) != 0) {
						k++;
						break;
					}
				}
				index[0] = totalcount - j;
				index[1] = k;
				return index;
			}
			len++;
		}
	}
	/**
	 * start is the position of from's first character. Each placeholder is swapped for its type 18
	 * text, and a placeholder without one is dropped.
	 */
	private String exchangeTate(int start, String from) {
		char c;
		Extension ex;
		PageText pt;
		int last;
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < from.length(); i++) {
			c = from.charAt(i);
			if(TATECHUUYOKO == c) {
				last = start + i;
				pt = getPageTextByCount(last);
				if(pt == null)
					continue;
				ex = pt.getExtensionByType(last, 18);
				if(ex == null)
					continue;
				builder.append(ex.getText());
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
	/**
	 * Linear search for the page whose range [start count, start count + count) holds pos.
	 */
	private PageText getPageTextByCount(int pos) {
		int spos;
		for(PageText pt : pages) {
			spos = pt.getStartCount();
			if(spos <= pos && spos + pt.getCount() > pos)
				return pt;
		}
		return null;
	}
	/**
	 * True when there are no pages or when the last row with content ended with an explicit
	 * newline; one trailing blank row is looked past.
	 */
	private boolean isNewLineLast() {
		PageText pt = getLastPageText(false);
		if(pt == null)
			return true;
		if(pt.isBlankRow(pt.getRowCount() - 1))
			return pt.isNewLine(pt.getRowCount() - 2);
		else
			return pt.isNewLine(pt.getRowCount() - 1);
	}
	/**
	 * Reads consecutive full-width digits from start as a decimal number: "１２" gives 12, and no
	 * digit gives 0.
	 */
	public static int getNum(String text, int start) {
		int num = 0;
		while(text.codePointAt(start) >= 0xff10 && text.codePointAt(start) <= 0xff19) {
			num = num * 10 + (text.codePointAt(start) - 0xff10);
			start++;
		}
		return num;
	}
	/**
	 * Measures the text without ruby, notations or ｜, then returns spaces so that it ends jiage
	 * cells before the row end. With 40 cols, 10 used, length 5 and jiage 2, it returns 23. With
	 * 36 used, the text cannot fit, so 4 + 40 - 7 = 37 spaces wrap it onto the next row. Text at
	 * least as long as the row gets none.
	 */
	private String getBlank(PageText pt, String text, int jiage) {
		if(text == null || "".equals(text))
			return "";
		text = text.replaceAll("《[^》]+》", "").replaceAll("［＃[^］]+］", "");
		text = Utility.replaceAll(text, "｜", "");	//ルビ範囲記号を削除する
		int len = text.length();
		if(len + jiage >= pt.getMaxCols())
			return "";
		int a = pt.getMaxCols() - pt.getLastColCount();
		if(a < 0)
			a = 0;
		if(a < len + jiage) {
			a = a + pt.getMaxCols() - len - jiage;
		} else {
			a = a - len - jiage;
		}
		return getSpace(a);
	}
	private String getSpace(int count) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < count; i++)
			builder.append('\u3000');
		return builder.toString();
	}
	/**
	 * With end true this is simply the last page; otherwise a blank last page is passed over for
	 * the one before it.
	 */
	private PageText getLastPageText(boolean end) {
		if(pages.size() == 0)
			return null;
		PageText pt = pages.get(pages.size() - 1);
		if(end)
			return pt;
		if(!pt.isBlank())
			return pt;
		if(pages.size() == 1)
			return null;
		else
			return pages.get(pages.size() - 2);
	}
	protected PageText addString(String text) {
		PageText pt = getLastPageText(true);
		for(int i = 0; i < text.length(); i++)
			pt = addChar(text.codePointAt(i));
		return pt;
	}
	/**
	 * Newlines only mark row ends: a newline after a row that already ended adds a row, or a new
	 * page when the page is full. Every other character may trigger the line-breaking rules before
	 * it is placed.
	 */
	protected PageText addChar(int c) {
		PageText pt = getLastPageText(true);
		if(pt == null)
			pt = addPageText();
		if('\n' == c) {
			if(pt.getRowCount() == 0)
				pt.makeNewLine();
			else if(pt.isNewLine(pt.getRowCount() - 1)) {	//改行が続く場合
				if(!pt.makeNewLine()) {	//追加できなかった場合
					pt = addPageText();
					pt.makeNewLine();
				}
			}
			pt.setNewLine(pt.getRowCount() - 1, true);
			return pt;
		}
		if(!PageLayout.TABOO_NOT.equals(layout.getTaboo())) {
			// A character that must not open a row, or that continues the previous character's
			// pair, is handled only when the previous row did not end with an explicit newline.
			// Trailing blank rows are removed first, along with the page if it empties. The
			// character is then squeezed into the previous row, or, under TABOO_OUT or when
			// squeezing fails, the trailing characters that may legally start a row are moved down
			// with them.
			if(pt.isNextCharTop(true)) {
				boolean an = isStartTaboo((char)c);
				if(an || isLastContinueTaboo(c) && !an) {
					if(!isNewLineLast()) {
						int blank = pt.deleteLastBlankRow();
						if(pt.isBlank()) {
							pages.remove(pt);
							pt = getLastPageText(true);
						}
						if(PageLayout.TABOO_OUT.equals(layout.getTaboo()) || !pt.add(c, true)) {
							String s = getLastNotTaboo(pt.getMaxCols());
							if(s != null) {
								deleteCharFromLast(s.length());
								if(!pt.makeNewLine())
									pt = addPageText();
								pt = addString(getSpace(blank) + s);
							} else {
								pt = addString(getSpace(blank));
							}
						} else {
							// The squeezed-in character is counted here because the normal
							// counting below is skipped.
							totalcount++;
							return pt;
						}
					}
				}
			} else if(pt.isNextCharBottom() && isEndTaboo((char)c)) {
				if(!pt.makeNewLine())
					pt = addPageText();
				if(jisage > 0)
					pt = addString(getSpace(jisage));
				else if(section.getNewline_jisage() > 0)
					pt = addString(getSpace(section.getNewline_jisage()));
				else if(section.getJisage() > 0)
					pt = addString(getSpace(section.getJisage()));
			}
		}
		if(!pt.add(c, false)) {
			pt = addPageText();
			pt.add(c, false);
		}
		// Blank characters occupy cells but add nothing to totalcount.
		if(!Utility.isBlank(c))
			totalcount++;
		return pt;
	}
	/**
	 * Looks back over one row plus one character for the latest point where a break is allowed
	 * between two characters, and returns what follows it. If there is none, it returns the whole
	 * span, unless its first character cannot begin a row, in which case it returns null.
	 */
	private String getLastNotTaboo(int maxcols) {
		String s = getLastString(maxcols + 1, true);
		if(s.length() == 0)
			return null;
		for(int i = s.length() - 2; i >= 0; i--) {
			if(!isStartTaboo(s.charAt(i + 1)) && !isEndTaboo(s.charAt(i)) && !isContinueTaboo(s.charAt(i), s.charAt(i + 1)))
				return s.substring(i + 1);
		}
		if(isStartTaboo(s.charAt(0)) || isContinueTaboo(s.charAt(0)) >= 0)
			s = null;
		return s;
	}
	private boolean isLastContinueTaboo(int c) {
		int last = getLastChar(true);
		if(last < 0)
			return false;
		return isContinueTaboo(last, c);
	}
	/**
	 * A new page starts at the current totalcount. Once more than two pages exist past the
	 * hand-over point, the oldest held page goes to the book: with getBufferdPage at 3, creating
	 * the sixth page hands over page index 3.
	 */
	private PageText addPageText() {
		PageText pt = new PageText(layout, pages.size(), totalcount);
		pages.add(pt);
		if(section.getJidume() > 0)
			setJidume(pt);
		if(pages.size() > book.getBufferdPage() + 2) {
			book.addPage(pages.get(book.getBufferdPage()));
		}
		return pt;
	}
	/**
	 * Collects up to len characters from the end across pages. It stops when enough have been
	 * gathered or when a page gave fewer characters than it holds.
	 */
	private String getLastString(int len, boolean blank) {
		StringBuilder builder = new StringBuilder();
		String str;
		PageText pt;
		for(int i = pages.size() - 1; i >= 0; i--) {
			pt = pages.get(i);
			str = pt.getCharFromLast(len, blank);
			builder.insert(0, str);
			len -= str.length();
			if(len <= 0)
				break;
			if(str.length() < pt.getCount())
				break;
		}
		return builder.toString();
	}
	/**
	 * A page result of -1 ends the search; any other negative result moves on to the previous
	 * page.
	 */
	private int getLastChar(boolean blank) {
		PageText pt;
		int c;
		for(int i = pages.size() - 1; i >= 0; i--) {
			pt = pages.get(i);
			c = pt.getLastChar(blank);
			if(c >= 0)
				return c;
			else if(c == -1)
				return -1;
		}
		return -1;
	}
	/**
	 * Deletes len characters backwards across pages. A page that could not supply all that was
	 * asked of it is removed with its count, and totalcount then drops by what the last page
	 * touched lost.
	 */
	private int deleteCharFromLast(int len) {
		int blen = 0, before = 0, after = 0, deleted;
		PageText pt;
		for(int i = pages.size() - 1; i >= 0; i--) {
			pt = pages.get(i);
			before = pt.getCount();
			deleted = pt.deleteCharFromLast(len);
			after = pt.getCount();
			if(deleted < len) {
				pages.remove(i);
				totalcount -= before;
			}
			len -= deleted;
			blen += deleted;
			if(len <= 0)
				break;
		}
		totalcount -= before - after;
		return blen;
	}
	public static boolean isChange(int c, int l) {
		return checkCode(c) != checkCode(l);
	}
	/**
	 * Character classes used by isChange to end an automatic ruby base; blanks have their own
	 * class.
	 */
	public static int checkCode(int c) {
		if(Utility.isKanji(c))
			return 2;
		else if(Utility.isHiragana(c))
			return 0;
		else if(0x30a0 <= c && 0x30ff >= c) //カタカナ
			return 1;
		else if(Utility.isBlank(c))
			return 4;
		else if(0x21 <= c && c <= 0x5ff)
			return 5;  //英数
		else
			return 3;
	}
	/**
	 * A character whose glyph has empty bounds in the paint is treated as unresolved, so it is
	 * kept as a reference instead of drawn blank.
	 */
	public static int getExChar(String text, ExChar exc, Paint paint) {
		int code;
		if((code = getExChar(text, exc)) == -1)
			return -1;
		Rect area = new Rect();
		if(paint == null)
			paint = new Paint();
		char[] c = Character.toChars(code);
		paint.getTextBounds(c, 0, c.length, area);
		if(area.isEmpty())
			return -1;
		return code;
	}
	/**
	 * Tries the lookups in a fixed order: text after "第3水準", then after "第4水準", each up to the
	 * next 、. Then a U+ hex code, which is returned even if it is -1. Then the text after the last
	 * 、, then one literal, then a small-kana form taking the character after its six-character
	 * prefix. "U+20B9F" parses to 0x20B9F.
	 */
	private static int getExChar(String text, ExChar exc) {
		if(exc == null)
			return -1;
		int code = -1;
		int s, e;
		s = text.indexOf("第3水準");
		if(s >= 0 ) {
			e = text.indexOf("、", s);
			s += 4;
			if(e < 0)
				code = exc.getChar(text.substring(s).trim());
			else
				code = exc.getChar(text.substring(s, e).trim());
			if(code >= 0)
				return code;
		}
		s = text.indexOf("第4水準");
		if(s >= 0) {
			e = text.indexOf("、", s);
			if(e < 0) {
				s += 4;
				code = exc.getChar(text.substring(s).trim());
			} else {
				s += 4;
				code = exc.getChar(text.substring(s, e).trim());
			}
			if(code >= 0)
				return code;
		}
		s = text.indexOf("U+");
		if(s >= 0) {
			code = 0;
			for(int i = s + 2; i < text.length(); i++) {
				char c = text.charAt(i);
				if(c >= '0' && c <= '9')
					code = code * 16 + c - '0';
				else if(c >= 'a' && c <= 'f')
					code = code * 16 + c - 'a' + 10;
				else if(c >= 'A' && c <= 'F')
					code = code * 16 + c - 'A' + 10;
				else
					break;
			}
			if(!Character.isDefined(code))
				code = -1;
			return code;
		}
		s = text.lastIndexOf("、");
		if(s >= 0) {
			code = exc.getChar(text.substring(s + 1).trim());
			if(code >= 0)
				return code;
		}
		if(text.indexOf("「火へん＋華」") >= 0)
			return 0x71c1;
		if(text.length() > 6) {
			s = text.indexOf("小書き片仮名");
			if(s >= 0)
				return text.charAt(s + 6);
			s = text.indexOf("小書き平仮名");
			if(s >= 0)
				return text.charAt(s + 6);
		}
		return code;
	}
	private boolean isStartTaboo(char c) {
		return TABOO_MARK_START.indexOf(c) >= 0;
	}
	private boolean isEndTaboo(char c) {
		return TABOO_MARK_END.indexOf(c) >= 0;
	}
	/**
	 * Returns 1 for ASCII, the position inside the first pair containing the mark, or -1.
	 */
	private int isContinueTaboo(int mark) {
		int s = -1;
		if(Utility.isAscii(mark))
			return 1;
		for(int i = 0; i < TABOO_MARK_CONTINUE.length; i++) {
			if((s = TABOO_MARK_CONTINUE[i].lastIndexOf(mark)) >= 0)
				break;
		}
		return s;
	}
	private boolean isContinueTaboo(char cp, char lp) {
		// Surrogate halves are never split across rows.
		if(Character.isHighSurrogate(cp) || Character.isLowSurrogate(lp))
			return true;
		return isContinueTaboo((int)cp, (int)lp);
	}
	private boolean isContinueTaboo(int mark, int before) {
		boolean result = false;
		int i = getTabooIndex(mark);
		if(i < 0)
			return false;
		if(i == 0) {
			if(Utility.isAscii(before))
				return true;
			if(TABOO_MARK_CONTINUE[0].lastIndexOf(before) > 0)
				return true;
		} else if(TABOO_MARK_CONTINUE[i].lastIndexOf(before) > 0)
			return true;
		return result;
	}
	private int getTabooIndex(int mark) {
		if(Utility.isAscii(mark))
			return 0;
		for(int i = 0; i < TABOO_MARK_CONTINUE.length; i++) {
			if(TABOO_MARK_CONTINUE[i].lastIndexOf(mark) >= 0)
				return i;
		}
		return -1;
	}
	/**
	 * Merges each page's row counts from the start position onward: the smallest minimum and the
	 * largest maximum, with -1 meaning none yet.
	 */
	private int[] getMinMaxCount(int start, int end) {
		int[] counts = {-1, -1};
		int[] pagecounts;
		PageText pt;
		while(true) {
			pt = getPageTextByCount(start);
			if(pt == null)
				break;
			pagecounts = pt.getMinMaxCount(start, end);
			if(counts[0] < 0 ||pagecounts[0] < counts[0])
				counts[0] = pagecounts[0];
			if(pagecounts[1] > counts[1])
				counts[1] = pagecounts[1];
			start = pt.getNextCount();
		}
		return counts;
	}
	/**
	 * Resolves the name against the input folder and refuses anything that lands outside it, such
	 * as "../x.png". The file is copied under its bare name beside the cache folder; an existing
	 * file of that name is kept rather than overwritten.
	 */
	private String copyImage(String fn) {
		if(inputfolder == null || fn == null)
			return null;
		File image = new File(inputfolder, fn);
		if(!isInFolder(inputfolder, image))
			return null;
		if(!image.exists())
			return null;
		fn = getImageName(fn);
		File copy = new File(cachefolder.getParentFile(), fn);
		if(!copy.exists()) {
			if(!Utility.copy(image, copy))
				return null;
		}
		return fn;
	}
	private String getImageName(String path) {
		File file = new File(path);
		return file.getName();
	}
	private boolean isInFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator stops a sibling such as /a/bc from counting as inside /a/b.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch(IOException ex) {
			return false;
		}
	}
	private boolean isImage(String filename) {
		if(filename == null || filename.trim().length() == 0)
			return false;
		File image = new File(cachefolder.getParentFile(), filename);
		return image.exists();
	}
	/**
	 * After len characters collapse into one placeholder at pos, extensions on recent pages that
	 * reach pos or beyond lose len-1. A ruby starting at 10 with length 5 over a 2-character run
	 * at 12 ends up with length 4.
	 */
	private void changeExtensionTate(int pos, int len) {
		int count = getLastTextLength();
		PageText pt;
		for(int i = pages.size() - 1; i >= 0; i--) {
			pt = pages.get(i);
			for(Extension ex : pt.getExtensions(pos - count + 1, pos)) {
				if(ex.getStart() + ex.getLength() - 1 >= pos) {
					ex.setLength(ex.getLength() - len + 1);
				}
			}
			count -= pt.getCount();
			if(count <= 0)
				break;
		}
	}
	/**
	 * Adds up each page's last-text length going backwards, stopping at the first page whose value
	 * is smaller than its count.
	 */
	public int getLastTextLength() {
		int len, blen = 0;
		PageText pt;
		for(int i = pages.size() - 1; i >= 0; i--) {
			pt = pages.get(i);
			len = pt.getLastTextLength();
			if(len < pt.getCount())
				return blen + len;
			blen += len;
		}
		return blen;
	}
}
