/*
 * One table-of-contents entry with a lank, a text, a page and a character range. Entries sort by
 * start and then by type, and equality ignores the text and textext.
 */
package jp.gr.java_conf.shogo.aozora;

// 目次の項目
public class IndexItem implements Comparable<IndexItem> {
	private int lank;
	private String text;
	/**
	 * Not set by the constructor, so it stays null until setTextext is called.
	 */
	private String textext;
	private int page;
	private int start;
	private int length;
	private int type;

	public IndexItem(int lank, String text, int page, int start, int length, int type) {
		this.lank = lank;
		this.text = text;
		this.page = page;
		this.start = start;
		this.length = length;
		this.type = type;
	}

	public int getLank() {
		return lank;
	}

	public String getText() {
		return text;
	}

	public String getTextext() {
		return textext;
	}

	public void setTextext(String textext) {
		this.textext = textext;
	}

	public int getPage() {
		return page;
	}

	public int getStart() {
		return start;
	}

	public int getType() {
		return type;
	}

	// 文書の順
	@Override
	public int compareTo(IndexItem item) {
		// A smaller start comes first.
		if (start != item.start) {
			return start < item.start ? -1 : 1;
		}
		// Items at the same start are ordered by type. For example, types 2 and 5 give -3, so type
		// 2 comes first.
		return type - item.type;
	}

	// ページは比較しない（ページをまたぐ見出しは一つ）
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IndexItem)) {
			return false;
		}
		IndexItem item = (IndexItem)o;
		return start == item.start && length == item.length && type == item.type;
	}

	@Override
	public int hashCode() {
		return (start * 31 + length) * 31 + type;
	}
}
