/*
 * A position in paged text given as page, row and column. Positions order by page first, then row,
 * then column, and equality means all three match.
 */
package jp.gr.java_conf.shogo.aozora;

// ページ内の位置（ページ、行、列）
public class PagePosition implements Comparable<PagePosition> {
	private int page;
	private int row;
	private int col;

	public PagePosition(int page, int row, int col) {
		this.page = page;
		this.row = row;
		this.col = col;
	}

	/**
	 * The copy has its own fields, so its setters do not move the original.
	 */
	public PagePosition(PagePosition pos) {
		this(pos.page, pos.row, pos.col);
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	// 前の位置
	public static PagePosition getMin(PagePosition a, PagePosition b) {
		// On a tie both getMin and getMax return a.
		return a.compareTo(b) <= 0 ? a : b;
	}

	// 後の位置
	public static PagePosition getMax(PagePosition a, PagePosition b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	/**
	 * Fields are compared in order, so (2,5,0) comes before (3,0,0) because the page decides
	 * before the row is looked at.
	 */
	@Override
	public int compareTo(PagePosition pos) {
		if (page != pos.page) {
			return page < pos.page ? -1 : 1;
		}
		if (row != pos.row) {
			return row < pos.row ? -1 : 1;
		}
		if (col != pos.col) {
			return col < pos.col ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PagePosition)) {
			return false;
		}
		return compareTo((PagePosition)o) == 0;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields that equals compares.
		return (page * 31 + row) * 31 + col;
	}
}
