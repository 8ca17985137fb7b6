/*
 * Plain holder for a page span: its start and end positions and the number of characters between
 * them, all replaceable through setters.
 */
package jp.gr.java_conf.shogo.aozora;

public class PageArea {
	
	private PagePosition start;
	private PagePosition end;
	private int charcount;

	public PageArea(PagePosition start, PagePosition end, int charcount) {
		super();
		this.start = start;
		this.end = end;
		this.charcount = charcount;
	}

	public PagePosition getStart() {
		return start;
	}

	public void setStart(PagePosition start) {
		this.start = start;
	}

	public PagePosition getEnd() {
		return end;
	}

	public void setEnd(PagePosition end) {
		this.end = end;
	}

	public int getCharcount() {
		return charcount;
	}

	public void setCharcount(int charcount) {
		this.charcount = charcount;
	}
	
}
