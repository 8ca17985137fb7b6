/*
 * Holds a text split into pages and answers every position, text, search and annotation question
 * about it. Pages come from a BookReader that is started and then polled with isAlive. They arrive
 * through addPage, and completion is signalled through complete. The constructor returns once a
 * few pages are buffered. When the document info records a page count, pages beyond the buffered
 * ones are read from per-page cache files beside the source file. User extensions are kept apart
 * from page extensions, matched by absolute character count, and merged into the per-page and
 * per-position lookups.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

public class Book implements Serializable {
	private static final long serialVersionUID = 8143060243626589669L;
	public final static String CACHELAYOUTFILE_EXT = "layout.dat";
	public final static String CACHEFILE_EXT = ".dat";
	/**
	 * Name of the cache folder; getPageText looks for page N as the file N plus CACHEFILE_EXT
	 * inside this folder, next to the source file's parent directory.
	 */
	public final static String CACHEFILE_FOLER = "cache";
	/**
	 * Stays null for books built from a string or a bare Reader, and can be null after a failed
	 * lookup, so every use of it is null-checked.
	 */
	private DocumentInfo info;
	/**
	 * Extensions added by the user, held separately from the ones stored in pages and located by
	 * their absolute start count and length.
	 */
	private ArrayList<Extension> userextensions = new ArrayList<Extension>();
	/**
	 * Buffered pages in order; getPageText relies on the list index being the page number.
	 */
	protected ArrayList<PageText> pages = new ArrayList<PageText>();
	/**
	 * Volatile so the polling loop in getPages sees a change made by the reader's side.
	 */
	private volatile boolean completed = false;
	private PageLayout layout;
	private RubyList rubylist;

	/**
	 * Base constructor: sets only the layout and a fresh RubyList, leaving info unset and no
	 * pages.
	 */
	protected Book(PageLayout layout) {
		this.layout = layout;
		this.rubylist = new RubyList();
	}

	/**
	 * Builds a book from an in-memory string with no context and the no-cache reader mode.
	 */
	public Book(PageLayout layout, String text) {
		this(layout);
		info = null;
		getPages(new StringReader(text), null, BookReader.TYPE_NOCACHE, null);
	}

	public Book(Context context, Reader reader) {
		this(new PageLayout(context));
		info = null;
		getPages(reader, context, BookReader.TYPE_AOZORATEXT, null);
	}

	public Book(Context context, int id, PageLayout layout, boolean txt)
			throws IOException {
		this(context, id, layout, txt, null);
	}

	/**
	 * Loads a stored document by id: text files supply their own charset and reader mode, others
	 * keep Shift_Jis and the default mode. User extensions are fetched even when no info is found,
	 * and pages are read only when the info names a non-empty file.
	 */
	public Book(Context context, int id, PageLayout layout, boolean txt,
			File cachePath) throws IOException {
		this(layout);
		int starttagmode = BookReader.TYPE_AOZORATEXT;
		String charcode = "Shift_Jis";
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		if (txt) {
			TextFile temp = helper.getTextFileInfo(id);
			info = temp.exchangeDocumentInfo();
			charcode = temp.getCharcode();
			starttagmode = temp.getType();
		} else {
			info = helper.selectById(id);
		}
		userextensions = helper.selectUserExtensionById(id, -1, -1, txt);
		if (info != null) {
			if (info.getEx().getFilename().length() != 0) {
				getPages(new InputStreamReader(new FileInputStream(info.getEx()
						.getFilename()), charcode), context, starttagmode,
						cachePath);
			}
		}
	}

	public DocumentInfo getDocumentInfo() {
		return info;
	}

	public PageLayout getLayout() {
		return layout;
	}

	public void setLayout(PageLayout layout) {
		this.layout = layout;
	}

	/**
	 * Waits in 10 ms steps until the reader stops, three pages are buffered or the book is
	 * complete, so callers get usable first pages while the rest keep loading; an interrupt is
	 * logged and ends the wait.
	 */
	private void getPages(Reader reader, Context context, int mode,
			File cachePath) {
		BookReader bookreader = new BookReader(reader, this, context, mode,
				cachePath);
		bookreader.start();

		try {
			while (bookreader.isAlive() && getBufferdPage() < 3
					&& !isCompleted())
				Thread.sleep(10);
		} catch (InterruptedException e) {
			Log.d("Book", Utility.toStack(e));
		}

	}

	public synchronized void addPage(PageText page) {
		pages.add(page);
	}

	public void complete() {
		completed = true;
	}

	/**
	 * Linear scan for the page whose range [startCount, startCount + count) holds the count; a
	 * page starting at 100 with 50 characters covers 100 to 149. The scan stops at the first page
	 * that cannot be obtained.
	 */
	public PageText getPageTextByCount(int count) {
		for (int i = 0; i < getPage(); i++) {
			PageText page = getPageText(i);
			if (page == null)
				break;
			int start = page.getStartCount();
			if (start <= count && start + page.getCount() > count) {
				return page;
			}
		}
		return null;
	}

	public synchronized int getBufferdPage() {
		return pages.size();
	}

	/**
	 * Prefers the total recorded in the document info when positive, so the result can exceed the
	 * number of buffered pages.
	 */
	public synchronized int getPage() {
		if (info != null && info.getEx().getPage() > 0)
			return info.getEx().getPage();
		else
			return pages.size();
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Pages beyond the buffer come from the cache only when info records a page count; page 7 is
	 * read from cache/7.dat beside the source file, and null is returned otherwise.
	 */
	public synchronized PageText getPageText(int page) {
		if (page >= getBufferdPage()) {
			if (info != null && info.getEx().getPage() > 0) {
				File cacheFolder = new File(new File(info.getEx().getFilename())
						.getParentFile(), Book.CACHEFILE_FOLER);
				File cacheFile = new File(cacheFolder, page
						+ Book.CACHEFILE_EXT);
				return (PageText) Utility.readData(cacheFile);
			} else
				return null;
		}
		if (page >= 0 && page < pages.size())
			return pages.get(page);
		else
			return null;
	}

	public String getString(PagePosition start, PagePosition end) {
		StringBuilder sb = new StringBuilder();

		PagePosition min = PagePosition.getMin(start, end);
		PagePosition max = PagePosition.getMax(start, end);
		// Each page in range receives the original start and end positions and picks out its own
		// part; a page that cannot be read makes this throw.
		for (int i = min.getPage(); i <= max.getPage(); i++)
			sb.append(getPageText(i).getString(start, end));
		return sb.toString();
	}

	/**
	 * Collects length non-blank characters from count on, spilling onto later pages; with length
	 * 10 and 6 non-blank characters gathered, the next page is asked for 4 from its start.
	 */
	public String getString(int count, int length) {
		StringBuilder sb = new StringBuilder();
		PageText pagetext = getPageTextByCount(count);

		if (pagetext == null)
			return "";
		sb.append(pagetext.getString(count, length));
		for (int i = pagetext.getPage() + 1; i < getPage(); i++) {
			// characters still missing, blanks not counted
			int rest = length - Utility.removeBlank(sb.toString()).length();
			if (rest <= 0)
				break;
			pagetext = getPageText(i);
			if (pagetext == null)
				break;
			sb.append(pagetext.getString(pagetext.getStartCount(), rest));
		}
		return sb.toString();
	}

	/**
	 * Starts at the page holding count and keeps appending later pages from their start counts,
	 * each asked for the same length, while length is at least the previous page's next count.
	 */
	public String getBaseString(int count, int length) {
		StringBuilder sb = new StringBuilder();
		PageText pagetext = getPageTextByCount(count);

		if (pagetext == null)
			return "";
		sb.append(pagetext.getBaseString(count, length));
		for (int i = pagetext.getPage() + 1; i < getPage()
				&& length >= pagetext.getNextCount(); i++) {
			pagetext = getPageText(i);
			if (pagetext == null)
				break;
			sb.append(pagetext
					.getBaseString(pagetext.getStartCount(), length));
		}
		return sb.toString();
	}

	/**
	 * Sums each page's share of the range and stops at the first page that cannot be read.
	 */
	public int getCount(PagePosition start, PagePosition end) {
		int count = 0;
		PagePosition min = PagePosition.getMin(start, end);
		PagePosition max = PagePosition.getMax(start, end);
		for (int i = min.getPage(); i <= max.getPage(); i++) {
			PageText page = getPageText(i);
			if (page == null)
				break;
			count += page.getCount(start, end);

		}
		return count;
	}

	// 検索
	public PageArea search(String str, PagePosition start, boolean forward,
			boolean pageonly, int times) {
		if (str == null || str.length() == 0)
			return null;
		// A times of -2 or less becomes -times - 1, so -2 means one repetition and -3 two; -1 and
		// 0 run no repetition and give null.
		if (times <= -2)
			times = -times - 1;
		PageArea area = null;
		// Each repetition resumes from the previous match's end when going forward and from its
		// start when going backward.
		for (int i = 0; i < times; i++) {
			area = search(str, start, forward, pageonly);
			if (area == null)
				return null;
			if (forward)
				start = area.getEnd();
			else
				start = area.getStart();
		}
		return area;
	}

	/**
	 * With pageonly set, only the page of start is searched, and a null start gives null. Ideographic
	 * spaces are removed from the search string before matching. A match cut off at a page end is
	 * completed on the next pages; if that fails, the search is retried from that match's
	 * position.
	 */
	public PageArea search(String str, PagePosition start, boolean forward,
			boolean pageonly) {
		PageArea area = null;

		int i, j;
		if (start == null && pageonly) {
			return null;
		}
		str = Utility.replaceAll(str, "　", "");
		// The search string may be empty after stripping, which gives null.
		if (str.length() == 0) return null;

		if (forward) {
			// A null start means searching from page 0; only the first page is searched from
			// start, later pages from their beginning.
			int first = start == null ? 0 : start.getPage();
			for (i = first; i < getPage(); i++) {
				PageText page = getPageText(i);

				if (i == first) {
					area = page.search(str, start, forward);
				} else {
					area = page.search(str, null, forward);
				}
				if (area != null) {
					int count = area.getCharcount();
					if (count == str.length())
						return area;
					if (pageonly)
						return null;
					// the rest of the word may continue on the following pages
					for (j = i + 1; j < getPage(); j++) {
						// With a 5-character string and 3 characters matched at the end of page i,
						// the remaining 2 are matched at the start of page j; when the running
						// count reaches 5 the match end is moved there.
						String temp = str.substring(count);
						PageArea match = getPageText(j).getMatchCount(temp, -1,
								-1, forward);
						if (match == null)
							break;
						count += match.getCharcount();
						if (count == str.length()) {
							area.setEnd(match.getEnd());
							return area;
						}
					}
					return search(str, area.getStart(), forward, pageonly);
				}
				if (pageonly)
					return null;
			}
		} else {
			// A null start means searching backward from the last page.
			int last = start == null ? getPage() - 1 : start.getPage();
			for (i = last; i >= 0; i--) {
				PageText page = getPageText(i);

				if (i == last) {
					area = page.search(str, start, forward);
				} else {
					area = page.search(str, null, forward);
				}
				if (area != null) {
					int count = area.getCharcount();
					if (count == str.length())
						return area;
					if (pageonly)
						return null;
					// the rest of the word may continue on the preceding pages
					for (j = i - 1; j >= 0; j--) {
						// Backward, the still missing part is the prefix: with a 5-character
						// string and 2 matched at the start of page i, the first 3 are matched on
						// page j.
						String temp = str.substring(0, str.length() - count);
						PageArea match = getPageText(j).getMatchCount(temp, -1,
								-1, forward);
						if (match == null)
							break;
						count += match.getCharcount();
						if (count == str.length()) {
							area.setStart(match.getStart());
							return area;
						}
					}
					return search(str, area.getEnd(), forward, pageonly);
				}
				if (pageonly)
					return null;
			}
		}
		return area;
	}

	/**
	 * Gathers type 1 extensions from every readable page; the text "大" gives level 3, "中" level 2
	 * and anything else level 1. Equal items are kept once and the list is sorted by IndexItem's
	 * own ordering.
	 */
	public ArrayList<IndexItem> getIndex() {
		ArrayList<IndexItem> indexlist = new ArrayList<IndexItem>();
		ArrayList<Extension> extensions;
		for (int i = 0; i < getPage(); i++) {
			PageText pagetext = getPageText(i);
			if (pagetext == null)
				break;
			extensions = pagetext.getExtensionByType(1);
			for (int j = 0; j < extensions.size(); j++) {
				Extension extension = extensions.get(j);
				int type;
				if ("大".equals(extension.getText()))
					type = 3;
				else if ("中".equals(extension.getText()))
					type = 2;
				else
					type = 1;
				String sample = getString(extension.getStart(),
						extension.getLength());
				IndexItem item = new IndexItem(type, sample, i, extension
						.getStart(), extension.getLength(), extension.getType());
				if (!indexlist.contains(item))
					indexlist.add(item);
			}
		}
		Collections.sort(indexlist);
		return indexlist;
	}

	/**
	 * Gathers type 11 extensions; the text before the first colon goes to setTextext and the part
	 * after it becomes the item text.
	 */
	public ArrayList<IndexItem> getImageList() {
		ArrayList<IndexItem> imagelist = new ArrayList<IndexItem>();
		ArrayList<Extension> extensions;

		for (int i = 0; i < getPage(); i++) {
			PageText p = getPageText(i);
			if (p == null)
				break;
			extensions = p.getExtensionByType(11);
			for (Extension tempex : extensions) {
				String[] texts = tempex.getText().split(":");
				IndexItem item = new IndexItem(0, texts[1], i,
						tempex.getStart(), 0, tempex.getType());
				item.setTextext(texts[0]);
				if (!imagelist.contains(item))
					imagelist.add(item);
			}
		}
		Collections.sort(imagelist);
		return imagelist;
	}

	public ArrayList<Extension> getUserExtensions() {
		return userextensions;
	}

	public void addExtensions(ArrayList<Extension> ex) {
		for (Extension temp : ex)
			addExtension(temp);

	}

	/**
	 * Adds the extension to every page it spans. Start 90 and length 30 on a page whose next count
	 * is 100 give excount 20: the page gets it, then count becomes 100 and length 20 for the next
	 * page. The loop ends once the remainder fits or no page holds the count.
	 */
	public void addExtension(Extension ex) {
		PageText temp;
		int count = ex.getStart();
		int length = ex.getLength();
		while (true) {
			temp = getPageTextByCount(count);
			if (temp == null)
				break;
			int excount = count + length - temp.getNextCount();
			temp.addExtension(ex);
			if (excount > 0) {
				count += length - excount;
				length = excount;
			} else
				break;
		}
	}

	/**
	 * Combines user extensions covering the position's count with the page's own mark extensions;
	 * an unreadable page gives an empty list.
	 */
	public ArrayList<Extension> getMarkExtension(PagePosition current) {
		ArrayList<Extension> extensions = new ArrayList<Extension>(1);
		PageText m = getPageText(current.getPage());
		if (m == null)
			return extensions;
		int count = m.getCount(current.getRow(), current.getCol());
		extensions.addAll(getUserExtensionByCount(count));
		extensions.addAll(m.getMarkExtension(count));
		return extensions;
	}

	public ArrayList<Extension> getCopyExtension(PagePosition current) {
		PageText m = getPageText(current.getPage());
		if (m == null)
			return new ArrayList<Extension>(0);
		int count = m.getCount(current.getRow(), current.getCol());
		return m.getCopyExtension(count);
	}

	/**
	 * Gives -1 when the position's page cannot be read.
	 */
	public int getCount(PagePosition current) {
		PageText m = getPageText(current.getPage());
		if (m == null)
			return -1;
		return m.getCount(current.getRow(), current.getCol());
	}

	public void deleteUserExtension(Extension extension) {
		userextensions.remove(extension);
	}

	/**
	 * Removing an equal entry first keeps each extension once and moves it to the end of the list.
	 */
	public void addUserExtension(Extension extension) {
		if (userextensions.contains(extension))
			userextensions.remove(extension);
		userextensions.add(extension);
	}

	/**
	 * Walks back from the current page for the word start, then forward for the word end, using
	 * the count taken from the current cell. A boundary equal to current on another page is
	 * replaced by the first or last position of the neighbouring page. Unfound boundaries fall
	 * back to the book's first or last position.
	 */
	public PageArea getWordArea(PagePosition current) {
		PagePosition start = null;
		PagePosition end = null;
		int count = 0;
		PageText m = null;
		for (int i = current.getPage(); i >= 0; i--) {
			m = getPageText(i);
			count = i == current.getPage() ? m.get(current.getRow(), current
					.getCol()) : count;
			start = m.getWordStart(count, current, false);
			if (start == null)
				continue;
			else {
				if (start.equals(current))
					start = i == current.getPage() ? start : getPageText(i + 1)
							.getFirstPosition();
				break;
			}
		}

		for (int i = current.getPage(); i < getPage(); i++) {
			m = getPageText(i);
			end = m.getWordStart(count, current, true);
			if (end == null)
				continue;
			else {
				if (end.equals(current))
					end = i == end.getPage() ? end : getPageText(i - 1)
							.getLastPosition();
				break;
			}
		}
		start = start == null ? getPageText(0).getFirstPosition() : start;
		end = end == null ? getPageText(getPage() - 1).getLastPosition() : end;
		return new PageArea(start, end, 0);
	}

	public ArrayList<Extension> getExtension(int page) {
		PageText pagetext = getPageText(page);
		if (pagetext == null)
			return new ArrayList<Extension>();
		// Adds each user extension that overlaps the page's [startCount, nextCount) range,
		// counting an extension ending exactly at the page start as overlapping.
		ArrayList<Extension> extensions = pagetext.getExtension();
		for (Extension extension : userextensions) {
			if (extension.getStart() + extension.getLength() >= pagetext
					.getStartCount()
					&& extension.getStart() < pagetext.getNextCount())
				extensions.add(extension);
		}
		return extensions;
	}

	public ArrayList<Extension> getExtensionByCount(PageText pagetext,
			int count) {
		return pagetext.getExtension(count);
	}

	/**
	 * An extension covers total when start <= total <= start + length, both ends inclusive.
	 */
	public ArrayList<Extension> getUserExtensionByCount(int total) {
		ArrayList<Extension> tempextensions = new ArrayList<Extension>(1);
		for (Extension extension : userextensions) {
			if (extension.getStart() + extension.getLength() >= total
					&& extension.getStart() <= total)
				tempextensions.add(extension);
		}
		return tempextensions;
	}

	/**
	 * Only extensions whose start lies inside the page are returned, unlike getExtension(int),
	 * which also takes overlapping ones.
	 */
	public ArrayList<Extension> getUserExtension(PageText pagetext) {
		ArrayList<Extension> tempextensions = new ArrayList<Extension>(1);
		for (Extension extension : userextensions) {
			if (extension.getStart() >= pagetext.getStartCount()
					&& extension.getStart() < pagetext.getNextCount())
				tempextensions.add(extension);
		}
		return tempextensions;
	}

	public Extension getExtension(int page, int row, int col, int type) {
		PageText pagetext = getPageText(page);
		if (pagetext == null)
			return null;
		// types 20 and 21 are kept among the user extensions
		if (type == 21 || type == 20) {
			// The user extension must start exactly at the cell's count and have the requested
			// type.
			int count = pagetext.getCount(row, col);
			for (Extension extension : userextensions) {
				if (extension.getStart() != count)
					continue;
				if (extension.getType() != type)
					continue;
				return extension;
			}
			return null;
		}
		return pagetext.getExtension(row, col, type);
	}

	public Extension getExtension(PagePosition current) {
		PageText pagetext = getPageText(current.getPage());
		if (pagetext == null)
			return null;
		// Any user extension starting at the cell's count wins regardless of type; otherwise the
		// page's type 11 extension at that cell is returned.
		int count = pagetext.getCount(current.getRow(), current.getCol());
		for (Extension extension : userextensions) {
			if (extension.getStart() != count)
				continue;
			return extension;
		}
		return pagetext.getExtension(current.getRow(), current.getCol(), 11);
	}

	/**
	 * Takes the text from pos on the current page and, while no next position is known, steps to
	 * adjacent pages, appending their text until an end is found or only recording where the next
	 * text starts. Empty text recurses from the next position. Replacements then run in a fixed
	 * order: author readings on page 0, the rubylist argument, jiten, old and new characters, old
	 * kana when kuten is set, and single spacing.
	 */
	public ReadingInfo getNextReadText(PagePosition pos, RubyList rubylist,
			NewOldChar newoldchar, boolean jiten, boolean kuten,
			boolean exruby, boolean inline, boolean rep, boolean older,
			PagePosition end) {
		int i;
		PageText pagetext = getPageText(pos.getPage());
		if (pagetext == null)
			return null;
		ReadingInfo reading = pagetext.getNextReadText(pos, false, inline, rep,
				older, end);
		// The page step is -1 when reading toward earlier text (older) and +1 otherwise.
		i = older ? -1 : 1;

		if (reading.getEndpos() == null || reading.getNextpos() == null)
			while (reading.getNextpos() == null) {
				PageText nextpage = getPageText(pagetext.getPage() + i);
				if (nextpage == null)
					break;
				pos = older ? nextpage.getLastPosition() : nextpage
						.getFirstPosition();
				if (pos != null) {
					if (reading.getEndpos() == null)
						reading.addNext(nextpage.getNextReadText(pos, true,
								inline, rep, older, end));
					else
						reading.setNextpos(pos);
					if (reading.getNextpos() != null)
						break;
				}
				pagetext = nextpage;
			}
		if (reading.getText().length() == 0) {
			if (reading.getNextpos() != null)
				return getNextReadText(reading.getNextpos(), rubylist, newoldchar, jiten,
						kuten, exruby, inline, rep, older, end);
			else
				return null;
		}
		if (pagetext.getPage() == 0 && info != null && rubylist.isExRubyRead())
			for (AuthorInfo author : info.getAuthors()) {
				if (author.getAuthor().length() == 0
						|| author.getAuthorR().length() == 0)
					continue;
				// Names and readings are split on spaces and replaced pairwise, so "A B" with
				// reading "a b" replaces A with a and B with b; differing token counts skip the
				// author.
				String[] authors = author.getAuthor().split(" ");
				String[] authorsr = author.getAuthorR().split(" ");
				if (authors.length != authorsr.length)
					continue;
				for (int x = 0; x < authors.length; x++) {
					if (authors[x].equals(authorsr[x]))
						continue;
					reading.setText(Utility.replaceAll(reading.getText(),
							authors[x], authorsr[x]));
				}
			}
		reading.setText(rubylist.exchange(reading.getText(), exruby, rep));
		if (jiten) {
			reading.setText(Utility.jiten(reading.getText()));
		}
		if (newoldchar != null)
			reading.setText(newoldchar.exchange(reading.getText()));
		if (isOldKana() && kuten) {
			reading.setText(Utility.oldKanaRead(reading.getText()));
		}
		reading.setText(Utility.singleSpace(reading.getText()));
		return reading;
	}

	public PagePosition getPagePosition(IndexItem item) {
		return getPageText(item.getPage()).getPagePosition(item.getStart());
	}

	public PagePosition getFirstPagePosition(int page) {
		PageText curpage = getPageText(page);
		if (curpage != null)
			return curpage.getFirstPosition();
		return null;
	}

	public PagePosition getLastPagePosition(int page) {
		PageText curpage = getPageText(page);
		if (curpage != null)
			return curpage.getLastPosition();
		return null;
	}

	public PagePosition getNextPagePosition(PagePosition pos) {
		return getNextPagePosition(pos, true);
	}

	/**
	 * Returns the first character cell at or after pos, clamping negative page, row and column to
	 * 0 and skipping pages that cannot be read; with include false, pos itself is skipped.
	 */
	public PagePosition getNextPagePosition(PagePosition pos, boolean include) {
		int i;
		i = (i = pos.getPage()) >= 0 ? i : 0;
		for (; i < getPage(); i++) {
			PageText page = getPageText(i);
			if (page == null)
				continue;
			int j;
			j = (j = i == pos.getPage() ? pos.getRow() : 0) > 0 ? j : 0;
			for (; j < page.getRowCount(); j++) {
				int k;
				k = (k = (i == pos.getPage() && j == pos.getRow()) ? pos
						.getCol() : 0) > 0 ? k : 0;
				for (; k < page.getColCount(j); k++) {
					if (page.isChar(j, k)) {
						PagePosition nextpos = new PagePosition(i, j, k);
						if (include || !nextpos.equals(pos))
							return new PagePosition(i, j, k);
					}
				}
			}
		}
		return null;
	}

	public PagePosition getPreviousPagePosition(PagePosition pos) {
		return getPreviousPagePosition(pos, true);
	}

	/**
	 * Scans backward for the last character cell at or before pos; a page past the end becomes the
	 * last page, and row and column are clamped to the page's last ones.
	 */
	public PagePosition getPreviousPagePosition(PagePosition pos, boolean include) {
		int i;
		i = getPage() - 1;
		i = pos.getPage() >= getPage() ? i : pos.getPage();
		for (; i >= 0; i--) {
			PageText page = getPageText(i);
			if (page == null)
				continue;
			int j;
			j = page.getRowCount() - 1;
			if (i == pos.getPage() && pos.getRow() < j)
				j = pos.getRow();
			for (; j >= 0; j--) {
				int k;
				k = page.getColCount(j) - 1;
				if (i == pos.getPage() && j == pos.getRow() && pos.getCol() <= k)
					k = pos.getCol();
				for (; k >= 0; k--) {
					if (page.isChar(j, k)) {
						PagePosition nextpos = new PagePosition(i, j, k);
						if (include || !nextpos.equals(pos))
							return new PagePosition(i, j, k);
					}
				}
			}
		}
		return null;
	}

	public PagePosition getFirstPagePosition() {
		return getNextPagePosition(new PagePosition(0, 0, 0));
	}

	/**
	 * The row and column from the layout lie at or past the page's end, so the backward scan
	 * starts from the last cell of the preceding page.
	 */
	public PagePosition getPreviousPagePosition(int page) {
		return getPreviousPagePosition(new PagePosition(page - 1, layout
				.getRows(), layout.getCols()));
	}

	public PagePosition getNextPagePosition(int page) {
		return getNextPagePosition(new PagePosition(page + 1, 0, 0));
	}

	public PagePosition getLastPagePosition() {
		return getPreviousPagePosition(new PagePosition(getPage() - 1, layout
				.getRows(), layout.getCols()));
	}

	/**
	 * The total character count is the next count of the last page, which must be readable.
	 */
	public int getTotalCount() {
		PageText page = getPageText(getPage() - 1);
		return page.getNextCount();
	}

	public RubyList getRubyList() {
		return rubylist;
	}

	/**
	 * True when the kana type text contains "旧仮名" anywhere.
	 */
	public boolean isOldKana() {
		return info != null && info.getKanatype().indexOf("旧仮名") >= 0;
	}

	public boolean isOldChar() {
		return info != null && info.getKanatype().indexOf("旧字") >= 0;
	}

}
