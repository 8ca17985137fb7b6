/*
 * Holds one page of laid-out text as a list of ColumnText rows, plus the Extension records (ruby
 * and other attached info) that touch the page. It maps between row/column positions and a
 * book-wide character counter that begins at startCount. add fills the last row and opens a new
 * one when that row is full or ends a paragraph, and the delete methods trim text again; count
 * tracks the counted characters, so getNextCount gives where the next page starts. Position
 * lookups, string extraction, search, word-boundary scans and the read-aloud methods all walk rows
 * in order. They skip blank characters so the counter and (row, col) stay in step, and they put
 * extension text in place of placeholder characters. getExLength and getExRuby clip extensions
 * that cross the page edge.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * 1ページ分の文章を行単位で管理するクラス
 */
public class PageText implements Serializable {
	private static final long serialVersionUID = -8555179975835577764L;
	/** 配置パターン：中央 */
	public static final int CENTER = 1;
	/** 配置パターン：左寄せ */
	public static final int LEFT = 2;

	/** 文字数のカウンタ */
	private int count;
	/** ページの行数 */
	private int rows;
	/** ページの列数 */
	private int cols;
	/** レイアウト上の実際の最大列数 */
	private int maxcols;
	/** 行ごとの文字列 */
	private ArrayList<ColumnText> rowdata;
	/** 文字の付属情報のリスト*/
	private ArrayList<Extension> exlist;
	/** 配置パターン*/
	private int layoutex;
	/** ページの通し番号 */
	private int pageindex;

	/** ページの開始カウンタ*/
	private int startCount;

	/**
	 * コンストラクタ
	 * @param layout ページのレイアウト
	 * @param pageindex ページの通し番号
	 * @param startCount ページの開始カウンタ
	 */
	public PageText(PageLayout layout, int pageindex, int startCount) {
		// rows and cols bound how far add lets the page grow, while maxcols only sizes each new
		// ColumnText; maxcols is fixed here, so a later setMaxCols changes where rows break but
		// not row capacity. No row exists yet: the first one is created lazily by add, makeNewLine
		// or deleteIfLineBlank.
		this.rows = layout.getRows();
		this.cols = layout.getCols();
		this.maxcols = layout.getRealMaxCols();
		rowdata = new ArrayList<ColumnText>();
		exlist = new ArrayList<Extension>();
		layoutex = 0;
		this.pageindex = pageindex;
		this.startCount = startCount;
	}

	/**
	 * 新たに行を一行追加する。
	 */
	private ColumnText addRow() {
		// Rows are only ever appended at the end, so the last element of rowdata is always the row
		// that add writes into.
		ColumnText ct = new ColumnText(maxcols);
		rowdata.add(ct);
		return ct;
	}

	/**
	 * 文字を追加する。
	 * @return 追加できた場合、true
	 */
	public boolean add(int ch, boolean overRowMax) {
		ColumnText ct;
		// An empty page gets its first row here, so the rowdata.size() - 1 lookups below never see
		// -1.
		if (rowdata.size() == 0) {
			ct = addRow();
		} else {
			ct = rowdata.get(rowdata.size() - 1);
		}

		int size = ct.length();
		// A new row is needed when the last row holds exactly cols characters (unless overhang is
		// allowed), already holds more than cols, or was closed by a newline. Example with cols =
		// 40: a 40-character row with overRowMax false opens a new row; with overRowMax true the
		// character is appended as the 41st, and the next call sees 41 > 40 and needs a new row.
		if ((!overRowMax && size == cols) || size > cols || isNewLine(rowdata.size() - 1)) {
			// １行追加する。
			if (rowdata.size() >= rows) {
				// The page already has its maximum number of rows, so the caller must move the
				// character to the next page.
				return false;
			}
			// When overhang was requested, this call may only extend the current row and never
			// starts a new one, so it reports failure instead.
			if (overRowMax) {
				// 行幅を越えて入る事が不許可なら
				return false;
			}
			ct = addRow();
		}
		// 文字を追加する。
		if (ct.addChar(ch))
			count++;
		// true means the character was placed; count rises only when ColumnText.addChar returns
		// true, so getNextCount can stay unchanged after a successful call.
		return true;
	}

	/**
	 * 指定した行の文字列を取得する。
	 * @return 指定した行の文字列
	 */
	public String getLine(int line) {
		// Out-of-range rows, including any row of an empty page, read as an empty string rather
		// than throwing.
		if (rowdata.size() == 0 || rowdata.size() <= line) {
			return "";
		}
		return rowdata.get(line).toString();
	}

	/**
	 * 最終行の文字列を取得する。
	 * @return 最終行の文字列
	 */
	public String getLastLine() {
		// On an empty page the index is -1, which the size check in getLine turns into "".
		return getLine(rowdata.size() - 1);
	}

	/**
	 * 次に入力される文字が行頭になるかどうかを判定する。
	 * @param isFreeRow true の場合、空白のみの行も行頭扱いとする
	 * @return 次に入力される文字が行頭の場合、true
	 */
	public boolean isNextCharTop(boolean isFreeRow) {
		if (rowdata.size() == 0)
			return true;

		// 現在の行の文字数
		ColumnText ct = rowdata.get(rowdata.size() - 1);
		int size = ct.length();
		// A full row, an empty row or a newline-closed row means the next add lands at the start
		// of a row. With isFreeRow, a row of blanks only also counts as a row start.
		if (size >= cols || size == 0 || ct.isNewline()) {
			return true;
		} else {
			if (isFreeRow)
				return ct.isBlank();
			else
				return false;
		}
	}

	/**
	 * 指定した行が空白のみで構成されているかどうか
	 */
	public boolean isBlankRow(int row) {
		ColumnText ct = rowdata.get(row);
		return ct.isBlank();
	}

	/**
	 * 全ての行が空白のみで構成されていた場合に、空の行一行だけにする
	 */
	public void deleteIfLineBlank() {
		// With zero rows the loop passes as well, so an empty page ends up with one empty row.
		// count is not changed, so blank characters must not have been counted for the page
		// counter to remain right.
		for (ColumnText ct : rowdata) {
			if (!ct.isBlank())
				return;
		}
		rowdata.clear();
		addRow();
	}

	/**
	 * 次の文字が行の最下段かどうか
	 */
	public boolean isNextCharBottom() {
		// getLastColCount reports 0 for a newline-closed row, so this is true only when an open
		// last row holds cols - 1 characters. Example: cols = 40 and 39 characters means the next
		// character takes the last slot.
		int lastCol = getLastColCount();
		return (lastCol == cols - 1);
	}

	/**
	 * 現在の行できりとり、次の行を新しく作る
	 */
	public boolean makeNewLine() {
		// The new empty row does not set the newline flag on the previous row; it only makes add
		// write into a fresh row.
		if (rowdata.size() >= rows)
			return false;
		addRow();
		return true;
	}

	/**
	 * この行で改行したのか？
	 */
	public boolean isNewLine(int row) {
		return rowdata.get(row).isNewline();
	}

	/**
	 * もし内容が空欄のみのページなら...
	 */
	public boolean isBlank() {
		// A page with no rows, or with a single row of blanks, is treated as empty.
		return getRowCount() == 0 || (getRowCount() == 1 && rowdata.get(0).isBlank());
	}

	/**
	 * 指定した行の改行状態を設定する。
	 */
	public void setNewLine(int row, boolean b) {
		ColumnText ct = rowdata.get(row);
		ct.setNewline(b);
	}

	/**
	 * 最後のn文字を取得する。空白文字も含んでよいかを表すパラメータ付き
	 */
	public String getCharFromLast(int n, boolean isIncludeBlank) {
		StringBuilder s = new StringBuilder();
		// Walks back from the last row and stops at the first newline-closed row, so text is
		// gathered only from the current paragraph's tail. A newline-closed last row yields "".
		loop: for (int line = rowdata.size() - 1; line >= 0; line--) {
			if (isNewLine(line))
				break loop;

			ColumnText ct = rowdata.get(line);
			// 行頭の全角空白（インデント）は対象外
			int indent = 0;
			// Leading ideographic spaces are indentation and are never returned, so the backward
			// column loop stops at the indent.
			while (indent < ct.length() && ct.getChar(indent) == '\u3000')
				indent++;

			for (int col = ct.length() - 1; col >= indent; col--) {
				int ch = ct.getChar(col);
				if (isIncludeBlank || !Utility.isBlank(ch)) {
					s.insert(0, Character.toChars(ch));
					// Characters are prepended, so the result keeps reading order. The length test
					// counts UTF-16 units, so a supplementary character uses two of n.
					if (n <= s.length()) {
						return s.toString();
					}
				}
			}
		}
		return s.toString();
	}

	/**
	 * 最後の1文字を取得する。空白文字も含んでよいかを表すパラメータ付き
	 * @return 改行された行に当たった場合 -1、文字が無い場合 -2
	 */
	public int getLastChar(boolean isIncludeBlank) {
		// Same walk as getCharFromLast, but it returns the first qualifying code point. -1 means
		// the walk hit a newline-closed row, and -2 means the page ran out.
		for (int line = rowdata.size() - 1; line >= 0; line--) {
			if (isNewLine(line))
				return -1;

			ColumnText ct = rowdata.get(line);
			// 行頭の全角空白（インデント）は対象外
			int indent = 0;
			while (indent < ct.length() && ct.getChar(indent) == '\u3000')
				indent++;

			for (int col = ct.length() - 1; col >= indent; col--) {
				int ch = ct.getChar(col);
				if (isIncludeBlank || !Utility.isBlank(ch)) {
					return ch;
				}
			}
		}
		return -2;
	}

	/**
	 * 最後のn文字を削除する。削除された文字数を返す
	 */
	public int deleteCharFromLast(int n) {
		int deleteCount = 0;
		// Removes characters from the end across rows until n removals are reported by
		// deleteLastChar. Each non-blank character also lowers count, keeping getNextCount in step
		// with the remaining text.
		loop: for (int line = rowdata.size() - 1; line >= 0; line--) {
			ColumnText ct = rowdata.get(line);

			for (int col = ct.length() - 1; col >= 0; col--) {
				if (!Utility.isBlank(ct.getChar(col)))
					count--;
				if (ct.deleteLastChar())
					deleteCount++;
				// A row emptied here is removed at once, so the last element of rowdata stays the
				// row add will write into.
				if (ct.length() == 0)
					rowdata.remove(line);
				if (deleteCount >= n) {
					break loop;
				}
			}
		}
		return deleteCount;
	}

	/**
	 * 最終行が空白のみなら削除し、削除した文字数を返す
	 */
	public int deleteLastBlankRow() {
		// The returned number is the removed row's length, blanks included; count is left alone
		// because blanks are not counted there.
		if (this.rowdata.size() == 0)
			return 0;

		ColumnText ct = rowdata.get(rowdata.size() - 1);
		if (ct.isBlank()) {
			int delete = ct.length();
			rowdata.remove(rowdata.size() - 1);
			return delete;
		}
		return 0;
	}

	/**
	 * count文字目の座標を取得する。
	 * @param count テキスト全体を１次元の座標とみなした時の文字の位置
	 * @return count文字目の座標
	 */
	public PagePosition getPagePosition(int count) {
		int tmpcount = 0;
		// Only counters in the half-open range [startCount, startCount + count) belong to this
		// page; anything else gives null.
		if (!(startCount <= count && this.count + startCount > count))
			return null;

		tmpcount = startCount;
		loop: for (int row = 0; row < getRowCount(); row++) {

			ColumnText ct = rowdata.get(row);
			// ct.getCount() is treated as the row's counted characters, so whole rows that end
			// before the target are skipped without scanning their columns.
			if (ct.getCount() + tmpcount <= count) {
				tmpcount += ct.getCount();
				continue loop;
			}

			// Inside the target row, blanks take no counter value. Example: startCount = 100, row
			// 0 counting 10, query 105: row 0 is entered and the sixth non-blank column is
			// returned.
			loop2: for (int col = 0; col < ct.length(); col++) {
				if (Utility.isBlank(ct.getChar(col)))
					continue loop2;

				if (tmpcount >= count) {
					return new PagePosition(pageindex, row, col);
				} else {
					tmpcount++;
				}

			}
		}
		return null;
	}

	/**
	 * 座標から基準文字からのカウント数を取得する。
	 * @return row,colが不正な場合、-1
	 */
	public int getCount(int row, int col) {
		// Inverse of getPagePosition: earlier rows add their counted characters, then the target
		// row counts non-blank columns before col. A blank or out-of-range position never matches,
		// so it returns -1.
		int count = 0;
		loop: for (int i = 0; i < getRowCount(); i++) {
			if (i > row)
				break loop;
			ColumnText ct = rowdata.get(i);

			if (i == row) {
				loop2: for (int j = 0; j < ct.length(); j++) {
					if (Utility.isBlank(ct.getChar(j)))
						continue loop2;

					if (col == j)
						return startCount + count;
					else
						count++;
				}
			} else {
				count += ct.getCount();
			}
		}
		return -1;
	}

	/**
	 * 当該位置に空白以外の文字があるかを判定する。
	 * @return row,colが不正な場合、false
	 */
	public boolean isChar(int row, int col) {
		// Negative or out-of-range coordinates give false instead of an exception.
		if (rowdata.size() > row && row >= 0 && col >= 0) {
			ColumnText ct = rowdata.get(row);
			if (ct.length() <= col) {
				return false;
			}
			return !Utility.isBlank(ct.getChar(col));
		} else {
			return false;
		}
	}

	/**
	 * 当該ページの最初の文字の座標を取得する。
	 * @return 当該ページの最初の文字の座標 <br>
	 *         1文字も無い場合 null
	 */
	public PagePosition getFirstPosition() {
		// Rows holding only ideographic spaces, or empty rows, are passed over; null means no row
		// has any other character.
		for (int row = 0; row < rowdata.size(); row++) {
			int col = getFirstColIndex(row);
			if (col >= 0)
				return new PagePosition(pageindex, row, col);
		}
		return null;
	}

	/**
	 * 当該ページの最後の文字の座標を取得する。
	 * @return 当該ページの最後の文字の座標 <br>
	 *         1文字も無い場合 null
	 */
	public PagePosition getLastPosition() {
		for (int row = rowdata.size() - 1; row >= 0; row--) {
			int col = getLastColIndex(row);
			if (col >= 0)
				return new PagePosition(pageindex, row, col);
		}
		return null;
	}

	/**
	 * 当該行の全角空白以外の最初の文字のインデックスを取得する。
	 * @param row 調べる行数
	 * @return 当該行の最初の文字のインデックス
	 */
	public int getFirstColIndex(int row) {
		// Only U+3000 is skipped here, so other blank characters can still be reported as the
		// first column.
		ColumnText ct = rowdata.get(row);
		for (int col = 0; col < ct.length(); col++) {
			if (ct.getChar(col) != '\u3000')
				return col;
		}
		return -1;
	}

	/**
	 * 当該行の全角空白以外の最後の文字のインデックスを取得する。
	 * @param row 調べる行数
	 * @return 当該行の最後の文字のインデックス
	 */
	public int getLastColIndex(int row) {
		ColumnText ct = rowdata.get(row);
		for (int col = ct.length() - 1; col >= 0; col--) {
			if (ct.getChar(col) != '\u3000')
				return col;
		}
		return -1;
	}

	/**
	 * 座標から該当文字を取得する。
	 * @return 文字コード（行が範囲外なら -2、列が範囲外なら -1）
	 */
	public int get(int row, int col) {
		// Callers use the two codes to tell "past the row end" (-1, move to the next row) from
		// "past the last row" (-2, page exhausted).
		if (rowdata.size() <= row) {
			return -2;
		}
		ColumnText ct = rowdata.get(row);
		if (ct.length() <= col)
			return -1;
		return ct.getChar(col);
	}

	/**
	 * 付属情報を追加する。
	 */
	public void addExtension(Extension extension) {
		exlist.add(extension);
	}

	/**
	 * 当該ページに属する付属情報のみ追加する。
	 */
	public void addExtensionIfContains(ArrayList<Extension> extensions) {
		for (Extension extension : extensions) {
			addExtensionIfContains(extension);
		}
	}

	/**
	 * 範囲が当該ページにかかる場合のみ付属情報を追加する。
	 */
	public void addExtensionIfContains(Extension extension) {
		// Keeps an extension if any part of it touches the counter range of the page. Example:
		// startCount = 100, getNextCount() = 150, start 95 with length 5 gives 100 >= 100, so it
		// is kept; start 150 is rejected.
		if (extension.getStart() + extension.getLength() >= startCount
				&& extension.getStart() < getNextCount()) {
			// An equal entry is removed first, so a repeated add leaves one copy, moved to the end
			// of the list.
			if (exlist.contains(extension))
				exlist.remove(extension);
			exlist.add(extension);
		}
	}

	/**
	 * 指定された付属情報を削除する。
	 */
	public void deleteExtension(Extension extension) {
		exlist.remove(extension);
	}

	/**
	 * 既に発生してしまったカウントの先頭番号の逆戻りの処置
	 */
	public void fixCountBug(int diff) {
		// The Extension objects are changed in place, not copied, so any other list that holds
		// them sees the shifted starts too. startCount moves by the same diff so page and
		// extensions stay aligned.
		for (Extension ex : exlist) {
			ex.setStart(ex.getStart() - diff);
		}
		this.startCount -= diff;
	}

	/**
	 * すべての付属情報でスタート位置が異なるものを抽出して返す
	 */
	public Integer[] getExtensionStarts() {
		// The set is sorted and always holds startCount, so the reading methods can index
		// starts[0] safely. Starts before the page are left out.
		TreeSet<Integer> starts = new TreeSet<Integer>();
		starts.add(getStartCount());
		for (Extension ex : exlist) {
			if (ex.getStart() > getStartCount())
				starts.add(ex.getStart());
		}
		Integer[] result = new Integer[starts.size()];
		starts.toArray(result);
		return result;
	}

	/**
	 * count番目の付属情報が存在する場合、その情報を取得する。
	 */
	public ArrayList<Extension> getExtension(int curCount) {
		ArrayList<Extension> result = new ArrayList<Extension>(1);
		for (Extension ex : exlist) {
			if (ex.getStart() == curCount) {
				result.add(ex);
			}
		}
		// ページの切り替わりで飛び越されたもの
		if (curCount == startCount) {
			for (Extension ex : exlist) {
				if (ex.getStart() < startCount && startCount < ex.getEnd()) {
					result.add(ex);
				}
			}
		}
		return result;
	}

	/**
	 * count番目のマーキング用の拡張情報を取得する。
	 */
	public ArrayList<Extension> getMarkExtension(int curCount) {
		ArrayList<Extension> result = new ArrayList<Extension>(1);
		// Filters the extensions starting at curCount to a fixed set of type codes used for
		// marking.
		for (Extension ex : exlist) {
			if (ex.getStart() == curCount
					&& (ex.getType() == 20
							|| ex.getType() == 21
							|| ex.getType() == -1 || ex.getType() == 12)) {
				result.add(ex);
			}
		}
		return result;
	}

	/**
	 * count番目の選択可能なオブジェクトを取得する。
	 */
	public ArrayList<Extension> getCopyExtension(int curCount) {
		ArrayList<Extension> result = new ArrayList<Extension>(1);
		// Same as getMarkExtension but with the type codes that make an extension selectable for
		// copying.
		for (Extension ex : exlist) {
			if (ex.getStart() == curCount
					&& (ex.getType() == 0
							|| ex.getType() == 8
							|| ex.getType() == -1
							|| ex.getType() == 12 || ex.getType() == 11)) {
				result.add(ex);
			}
		}
		return result;
	}

	/**
	 * 指定されたタイプの Extension をすべて返す。
	 * @param type
	 */
	public ArrayList<Extension> getExtensionByType(int type) {
		ArrayList<Extension> result = new ArrayList<Extension>(1);
		for (Extension ex : exlist) {
			if (ex.getType() == type) {
				result.add(ex);
			}
		}
		return result;
	}

	/**
	 * 付属情報の一覧の複製を返す。
	 */
	public ArrayList<Extension> getExtension() {
		// Shallow copy: callers may change the list, but the Extension objects are the page's own.
		ArrayList<Extension> result = new ArrayList<Extension>(exlist.size());
		result.addAll(exlist);
		return result;
	}

	/**
	 * テキストの文字数を返す。
	 */
	public int getCount() {
		return count;
	}

	/**
	 * ページの行数を返す。
	 */
	public int getMaxRows() {
		return rows;
	}

	/**
	 * ページの列数を返す。
	 */
	public int getMaxCols() {
		return cols;
	}

	/**
	 * ページの列数をセットする。
	 */
	public void setMaxCols(int cols) {
		// Affects only later add and isNextCharTop calls; rows already built are not re-wrapped.
		this.cols = cols;
	}

	/**
	 * ページの【実際に】含まれる行数を返す。
	 */
	public int getRowCount() {
		return rowdata.size();
	}

	/**
	 * ページの【指定された】行の文字数を返す。
	 */
	public int getColCount(int row) {
		if (rowdata.size() <= row) {
			return -1;
		} else {
			ColumnText ct = rowdata.get(row);
			return ct.length();
		}
	}

	/**
	 * ページの【最終】行の文字数を返す。
	 */
	public int getLastColCount() {
		int rows = rowdata.size() - 1;
		if (rows < 0)
			return 0;
		ColumnText ct = rowdata.get(rows);
		// A newline-closed last row reports 0 because the next character will start a new row.
		return ct.isNewline() ? 0 : ct.length();
	}

	/**
	 * このページのインデックスを返す。
	 */
	public int getPage() {
		return pageindex;
	}

	/**
	 * このページの最初の文字カウントを返す。
	 */
	public int getStartCount() {
		return startCount;
	}

	/**
	 * このページの次のページの文字カウントを返す。
	 */
	public int getNextCount() {
		return startCount + count;
	}

	/**
	 * 標準の配置スタイルを返す。
	 */
	public int getLayoutex() {
		return layoutex;
	}

	/**
	 * 標準の配置スタイルをセットする。
	 */
	public void setLayoutex(int layoutex) {
		this.layoutex = layoutex;
	}

	/**
	 * 実際の行の幅を取得する。
	 */
	public int getRealMaxCol() {

		// Returns the longest row length, which can exceed cols when add let a character overhang;
		// it is 0 with no rows.
		int w = 0;
		for (int i = 0; i < getRowCount(); i++) {
			ColumnText ct;
			if ((ct = rowdata.get(i)).length() > w) {
				w = ct.length();
			}
		}
		return w;
	}

	/**
	 * StartからEndまでの範囲に含まれる行の文字位置の最大値,最小値を取得する。
	 */
	public int[] getMinMaxCount(int start, int end) {
		int[] ret = {
				-1, -1 };

		// start and end are first clamped to the page's counter range, then rows wholly before
		// start are skipped.
		int count = startCount;

		// 開始が当該ページ外なら開始位置を修正
		if (start < startCount)
			start = startCount;

		// 終点が当該ページ外なら終了位置を修正
		if (end > startCount + this.count)
			end = startCount + this.count;

		int i = 0;
		loop: for (; i < getRowCount(); i++) {
			ColumnText ct = rowdata.get(i);
			if (ct.getCount() + count > start) {
				break loop;
			}
			count += ct.getCount();
		}

		loop2: for (; i < getRowCount(); i++) {
			ColumnText ct = rowdata.get(i);
			loop3: for (int j = 0; j < ct.length(); j++) {

				if (Utility.isBlank(ct.getChar(j)))
					continue loop3;

				// Only non-blank characters at or after start update the leftmost and rightmost
				// column seen. The result is {-1, -1} when none is found.
				if (count >= start) {
					if (ret[0] < 0 || j < ret[0]) {
						ret[0] = j;
					}
					if (j > ret[1]) {
						ret[1] = j;
					}
					// The check follows the update, so the character at end - 1 is included. Even
					// when end <= start + 1 the first character at start is still recorded.
					if (count >= end - 1)
						break loop2;
				}
				count++;
			}
		}
		return ret;
	}

	/**
	 * 当該ページに含まれる付属情報の対象文字数を取得する。
	 */
	public int getExLength(Extension ex) {
		// 前後に文字の削られたものは、その削られた情報を管理する
		if (ex.getStart() >= startCount && getNextCount() >= ex.getEnd()) {
			// An extension wholly inside [startCount, getNextCount()] keeps its full length.
			return ex.getLength();
		} else {
			// Each side that sticks out is cut off. Example: startCount 100, start 98, length 5,
			// end 103, next count 150 gives 5 - 2 = 3 characters on this page.
			int len = ex.getLength();
			if (ex.getStart() < startCount) {
				len -= startCount - ex.getStart();
			}
			if (getNextCount() < ex.getEnd()) {
				len -= ex.getEnd() - getNextCount();
			}
			return len;
		}
	}

	/**
	 * 当該ページに含まれる部分のルビ文字列を取得する。
	 */
	public String getExRuby(Extension ex) {
		// 前後に文字の削られたものは、その削られた情報を管理する
		if (ex.getStart() >= startCount && getNextCount() >= ex.getEnd()) {
			// Ruby wholly on the page is returned as is; otherwise pre and nex become the
			// substring bounds for the part of the ruby that belongs here.
			return ex.getText();
		} else {
			int pre = 0;
			int nex = ex.getText().length();
			// 手前によけられるルビ文字数
			if (ex.getStart() < startCount) {
				// pre starts as the number of base characters on earlier pages; if that reaches
				// the ruby length nothing is left for this page.
				pre = startCount - ex.getStart();
				if (pre >= nex)
					return "";

				int exLen = ex.getLength() - pre;
				int delLen = ex.getText().length() - exLen;
				// Drops up to two ruby characters per base character cut off. Example: 4 base
				// characters from 98, startCount 100, 8 ruby characters: pre = 2, exLen = 2,
				// delLen = 6 > 4, so pre = 4 and "…" keeps the last four.
				if (delLen > pre * 2) {
					pre *= 2;
				} else if (delLen >= pre) {
					pre = delLen;
				}
			}
			// 先にはみ出るルビ文字数
			if (getNextCount() < ex.getEnd()) {
				// noruby counts base characters past this page and exLen those still here. If
				// exLen already covers the whole ruby text, all of it is returned.
				int noruby = ex.getEnd() - getNextCount();
				int exLen = ex.getLength() - noruby;
				if (exLen >= nex)
					return ex.getText();

				int delLen = ex.getText().length() - noruby;
				// Keeps at most two ruby characters per base character left. Example: start 148,
				// length 4, end 152, next count 150, 8 ruby characters: noruby = 2, exLen = 2,
				// delLen = 6 > 4, so nex = 4.
				if (delLen > exLen * 2) {
					nex = exLen * 2;
				} else if (delLen < exLen) {
					nex = exLen;
				} else {
					nex = delLen;
				}
			}
			return ex.getText().substring(pre, nex);
		}
	}

	@Override
	public String toString() {
		// Shows a 1-based page number with the page's counter range.
		return (pageindex + 1) + " Page:(" + startCount + "-" + getNextCount() + ")";
	}

	/**
	 * pp の位置に相当する当該ページの開始位置を取得する。
	 */
	private PagePosition getFirstPosition(PagePosition pp) {
		// A position on this page is used as given; one on a later page means the range starts
		// after this page (null); one on an earlier page starts here at the page's first
		// character.
		if (pp.getPage() == pageindex)
			return pp;
		else if (pp.getPage() > pageindex)
			return null;
		else
			return getFirstPosition();
	}

	/**
	 * pp の位置に相当する当該ページの終了位置を取得する。
	 */
	private PagePosition getLastPosition(PagePosition pp) {
		// Mirror of the start case: a later page ends here at the page's last character, an
		// earlier page means the range ended before this page.
		if (pp.getPage() == pageindex)
			return pp;
		else if (pp.getPage() < pageindex)
			return null;
		else
			return getLastPosition();
	}

	/**
	 * start文字目からlength文字の文字列を取得する。
	 */
	public String getString(int start, int length) {
		// start must be a counter on this page. Rows are skipped by their counted characters, then
		// text is collected until length counted characters have been passed.
		if (!(startCount <= start && this.count + startCount > start)) {
			// つまり、開始位置が外にある。
			return "";
		}
		int count = startCount;
		// 開始点を検索する。
		int i = 0;
		loop: for (; i < getRowCount(); i++) {
			ColumnText ct = rowdata.get(i);
			if (ct.getCount() + count > start) {
				break loop;
			}
			count += ct.getCount();
		}
		StringBuilder ret = new StringBuilder(length);

		for (; i < getRowCount(); i++) {
			ColumnText ct = rowdata.get(i);

			// インデント分を省略する。
			int offset = 0;
			// Leading ideographic spaces are indentation and are not copied.
			loop3: for (; offset < ct.length(); offset++) {
				if (ct.getChar(offset) != '\u3000') {
					break loop3;
				}
			}

			for (int j = offset; j < ct.length(); j++) {
				int ch = ct.getChar(j);
				if (count >= start) {
					// The placeholder character is swapped for the text of a type-18 extension
					// starting at this counter; the placeholder itself is kept when none exists.
					if (ch == BookReader.TATECHUUYOKO) {
						Extension ex = getExtensionByType(count, 18);
						if (ex != null) {
							ret.append(ex.getText());
						} else {
							ret.appendCodePoint(ch);
						}
					} else if (ch == BookReader.IMAGE) {
						Extension ex = getExtensionByType(count, 11);
						if (ex != null) {
							ret.append('\u3000');
						} else {
							ret.appendCodePoint(ch);
						}
					} else {
						// A blank at exactly start is dropped so the result does not begin with a
						// space; later blanks are copied.
						if (count != start || !Utility.isBlank(ch)) {
							ret.appendCodePoint(ch);
						}
					}
				}
				// 空白文字のカウントは省く。
				if (!Utility.isBlank(ch)) {
					// Only non-blank characters move the counter, matching getPagePosition and
					// getCount.
					count++;
				}
				if (count >= start + length)
					return ret.toString();
			}

			// 改行された場所には改行文字を挿入する。
			if (ret.length() > 0 && isNewLine(i)) {
				// Rows closed by a newline add '\n', but only once something has been collected,
				// so the result never starts with one.
				ret.append('\n');
			}
		}

		return ret.toString();
	}

	/**
	 * start文字目からend文字目までの文字列を取得する(余計な文字を除く)。
	 */
	public String getBaseString(int start, int end) {
		// Like getString(int, int) but with an exclusive end. It drops every blank, adds no
		// newlines, and turns both placeholder kinds into one ideographic space, so each counter
		// maps to exactly one char.
		if (!(startCount <= start && this.count + startCount > start)) {
			// つまり、開始位置が外にある。
			return "";
		}
		if (end <= start)
			return "";

		int count = startCount;
		// 開始点を検索する。
		int i = 0;
		loop: for (; i < getRowCount(); i++) {
			ColumnText ct = rowdata.get(i);
			if (ct.getCount() + count > start) {
				break loop;
			}
			count += ct.getCount();
		}
		StringBuilder ret = new StringBuilder(end - start);

		loop2: for (; i < getRowCount(); i++) {
			ColumnText ct = rowdata.get(i);
			loop3: for (int j = 0; j < ct.length(); j++) {
				int ch = ct.getChar(j);
				if (Utility.isBlank(ch))
					continue loop3;
				if (count >= start) {
					if (ch == BookReader.TATECHUUYOKO) {
						Extension ex = getExtensionByType(count, 18);
						if (ex != null) {
							ret.append('\u3000');
						} else {
							ret.appendCodePoint(ch);
						}
					} else if (ch == BookReader.IMAGE) {
						Extension ex = getExtensionByType(count, 11);
						if (ex != null) {
							ret.append('\u3000');
						} else {
							ret.appendCodePoint(ch);
						}
					} else {
						ret.appendCodePoint(ch);
					}
				}
				count++;
				// Counters start .. end - 1 are copied, so end itself is excluded.
				if (count >= end)
					break loop2;
			}
		}

		return ret.toString();
	}

	/**
	 * 指定の範囲に存在する文字列を取得する。
	 */
	public String getString(PagePosition cur1, PagePosition cur2) {
		// The two positions may come in either order. Each is clipped to this page by the private
		// helpers, and a range lying wholly on other pages gives "".
		PagePosition rcur1 = PagePosition.getMin(cur1, cur2);
		PagePosition rcur2 = PagePosition.getMax(cur1, cur2);
		PagePosition start, end;
		if ((start = getFirstPosition(rcur1)) == null)
			return "";
		else if ((end = getLastPosition(rcur2)) == null)
			return "";

		StringBuilder ret = new StringBuilder();
		loop: for (int i = start.getRow(); i < rowdata.size(); i++) {
			if (i > end.getRow())
				return ret.toString();
			// A newline goes between rows only when the previous row was closed by one, keeping
			// paragraph breaks but not wrapped-line breaks.
			if (i != start.getRow() && isNewLine(i - 1)) {
				ret.append('\n');
			}
			ColumnText ct = rowdata.get(i);
			int from = 0;
			int to = ct.length();
			if (i == start.getRow()) {
				from = start.getCol();
			}
			if (i == end.getRow()) {
				to = end.getCol();
			}

			loop2: for (int j = from; j < ct.length(); j++) {
				// to is inclusive. Once past it the method moves to the next row, which the row
				// check then ends if it is past the end row.
				if (j > to)
					continue loop;
				int ch = ct.getChar(j);
				// 全角空白は省く
				if (ch == '\u3000')
					continue loop2;

				if (ch == BookReader.TATECHUUYOKO) {
					Extension ex = getExtension(i, j, 18);
					if (ex != null) {
						ret.append(ex.getText());
					} else {
						ret.appendCodePoint(ch);
					}
				} else {
					ret.appendCodePoint(ch);
				}
			}
		}

		return ret.toString();
	}

	/**
	 * 指定の範囲の文字数を取得する。ルビを考慮しない。
	 */
	public int getCount(PagePosition cur1, PagePosition cur2) {
		// Walks the same clipped range as getString(PagePosition, PagePosition) and counts what it
		// would output. Example: three characters, one a placeholder whose type-18 text has two
		// chars, give 4.
		PagePosition rcur1 = PagePosition.getMin(cur1, cur2);
		PagePosition rcur2 = PagePosition.getMax(cur1, cur2);
		PagePosition start, end;
		if ((start = getFirstPosition(rcur1)) == null)
			return 0;
		else if ((end = getLastPosition(rcur2)) == null)
			return 0;

		int count = 0;
		loop: for (int i = start.getRow(); i < rowdata.size(); i++) {
			if (i > end.getRow())
				return count;

			ColumnText ct = rowdata.get(i);
			int from = 0;
			int to = ct.length();
			if (i == start.getRow()) {
				from = start.getCol();
			}
			if (i == end.getRow()) {
				to = end.getCol();
			}

			loop2: for (int j = from; j < ct.length(); j++) {
				if (j > to)
					continue loop;
				int ch = ct.getChar(j);
				// 全角空白は省く
				if (ch == '\u3000')
					continue loop2;

				if (ch == BookReader.TATECHUUYOKO) {
					Extension ex = getExtension(i, j, 18);
					if (ex != null) {
						count += ex.getText().length();
					} else {
						count++;
					}
				} else {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * 指定位置から検索文字列と一致するかを調べ、一致した範囲を返す。
	 */
	public PageArea getMatchCount(String search, int row, int col, boolean sdir) {
		PagePosition startRealPos;
		int searchIdx;
		int cp;

		// Forward match: with no start position the page's first character is used. A start on an
		// ideographic space never matches, so a match cannot begin inside indentation.
		if (sdir) {
			if (row >= 0 && col >= 0) {
				startRealPos = new PagePosition(pageindex, row, col);
			} else if ((startRealPos = getFirstPosition()) == null) {
				return null;
			} else {
				row = startRealPos.getRow();
				col = startRealPos.getCol();
			}

			// 全角空白から始まる位置は対象外
			if (get(row, col) == '\u3000')
				return null;

			searchIdx = 0;
			while (true) {
				cp = get(row, col);
				// Past a row end the match may go on into the next row only if this row was not
				// closed by a newline, so matches never cross paragraph breaks.
				if (cp == -1) {
					// 改行された行末を越えては一致しない
					if (isNewLine(row))
						return null;
					row++;
					col = 0;
					continue;
				}
				if (cp == -2) {
					if (searchIdx > 0) {
						// The page ran out with part of the search matched. The partial area up to
						// the last position is returned with searchIdx as the number of search
						// chars matched.
						return new PageArea(startRealPos, getLastPosition(), searchIdx);
					}
					return null;
				}

				if (cp == '\u3000') {
					// 全角空白は読み飛ばす。
				} else if (cp == BookReader.TATECHUUYOKO) {
					// For a placeholder with type-18 text, that text is matched char by char.
					// Mismatches are ignored until the first search char matches, so a match may
					// begin inside the text.
					Extension ex = getExtension(row, col, 18);
					if (ex != null) {
						for (int extextIdx = 0; extextIdx < ex.getText().length()
								&& searchIdx < search.length(); extextIdx++) {
							if (ex.getText().codePointAt(extextIdx) != search.codePointAt(searchIdx)) {
								if (searchIdx != 0) {
									return null;
								}
							} else {
								searchIdx++;
							}
						}
					} else if (cp != search.codePointAt(searchIdx)) {
						return null;
					} else {
						searchIdx++;
					}
				} else if (cp != search.codePointAt(searchIdx)) {
					return null;
				} else {
					searchIdx++;
				}

				// A full match returns the area from the start position to the current one, with
				// the number of matched search chars.
				if (searchIdx == search.length()) {
					return new PageArea(startRealPos, new PagePosition(pageindex, row, col),
							searchIdx);
				}

				col++;
			}
		} else {
			// Backward match compares from the end of the search string, while the position moves
			// left and up.
			if (row >= 0 && col >= 0) {
				startRealPos = new PagePosition(pageindex, row, col);
			} else if ((startRealPos = getLastPosition()) == null) {
				return null;
			} else {
				row = startRealPos.getRow();
				col = startRealPos.getCol();
			}

			// 全角空白から始まる位置は対象外
			if (get(row, col) == '\u3000')
				return null;

			searchIdx = 0;
			while (true) {
				cp = get(row, col);
				if (cp == '\u3000') {
					// 全角空白は読み飛ばす。
				} else if (cp == BookReader.TATECHUUYOKO) {
					Extension ex = getExtension(row, col, 18);
					if (ex != null) {
						for (int extextIdx = 0; extextIdx < ex.getText().length()
								&& searchIdx < search.length(); extextIdx++) {
							// The placeholder text is read from its end, mirroring the forward
							// case.
							if (ex.getText().codePointAt(ex.getText().length() - extextIdx - 1) != search
									.codePointAt(search.length() - searchIdx - 1)) {
								if (searchIdx != 0) {
									return null;
								}
							} else {
								searchIdx++;
							}
						}
					} else if (cp != search.codePointAt(search.length() - searchIdx - 1)) {
						return null;
					} else {
						searchIdx++;
					}

				} else if (cp != search.codePointAt(search.length() - searchIdx - 1)) {
					return null;
				} else {
					searchIdx++;
				}
				if (searchIdx == search.length()) {
					return new PageArea(new PagePosition(pageindex, row, col), startRealPos,
							searchIdx);
				}
				// Moving into the previous row is refused when that row was closed by a newline.
				// Running above row 0 with part of the search matched returns the partial area
				// from the first position.
				if (--col < 0) {
					if (--row < 0) {
						if (searchIdx > 0) {
							return new PageArea(getFirstPosition(), startRealPos, searchIdx);
						}
						return null;
					}
					if (isNewLine(row))
						return null;
					col = getColCount(row) - 1;
				}

			}
		}
	}

	/**
	 * 指定位置の付属情報を取得する。
	 */
	public Extension getExtension(int curRow, int curCol, int exType) {
		// 開始点を検索する。
		int count = getCount(curRow, curCol);
		// A blank or out-of-range position has no counter, so no extension can be found there.
		if (count < 0) {
			return null;
		}
		return getExtensionByType(count, exType);
	}

	/**
	 * 指定位置の付属情報を取得する。
	 */
	public Extension getExtensionByType(int count, int exType) {
		// Uses getExtension(int), so extensions that cross into the page from earlier are also
		// found at the page's first counter.
		ArrayList<Extension> exs = getExtension(count);
		for (Extension ex : exs) {
			if (ex.getType() == exType) {
				return ex;
			}
		}
		return null;
	}

	/**
	 * 開始位置が指定範囲にある付属情報を取得する。
	 */
	public ArrayList<Extension> getExtensions(int start, int end) {
		ArrayList<Extension> exs = new ArrayList<Extension>(1);
		for (Extension ex : exlist) {
			// Both bounds are inclusive.
			if ((ex.getStart() >= start && ex.getStart() <= end)) {
				exs.add(ex);
			}
		}
		return exs;
	}

	/**
	 * 指定範囲にルビの付属情報が重なっているかを判定する
	 */
	public boolean isRubyTarget(int start, int end) {
		for (Extension ex : exlist) {
			// Overlap is tested on half-open ranges, so an extension ending exactly at start, or
			// starting at end, does not count.
			if (ex.getType() == 0
					&& (ex.getStart() < end && ex.getEnd() > start)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 当該位置を起点に指定文字列の検索を行う。
	 * @param search 検索文字列
	 * @param curPos 起点（null の場合ページの端から）
	 * @param sdir 正方向指定
	 */
	public PageArea search(String search, PagePosition curPos, boolean sdir) {
		// Tries getMatchCount at every position in reading order and returns the first match. A
		// null curPos searches the whole page from its edge.
		if (sdir) {
			int curRealLine = 0;
			if (curPos != null && curPos.getRow() >= 0)
				curRealLine = curPos.getRow();
			for (int i = curRealLine; i < getRowCount(); i++) {
				// 起点の行では起点の次の文字から探す
				boolean doLoop = false;
				int startColCount;
				if (curPos != null && curPos.getCol() >= 0 && i == curRealLine) {
					startColCount = curPos.getCol();
					doLoop = true;
				} else {
					startColCount = 0;
				}
				loop: for (int j = startColCount;; j++) {
					// On the start row the first pass jumps to startColCount + 1, so the match at
					// the current position is not found again.
					if (doLoop && j >= startColCount) {
						doLoop = false;
						j = startColCount + 1;
					}
					if (j >= getColCount(i))
						break loop;
					PageArea count = getMatchCount(search, i, j, sdir);
					if (count != null)
						return count;
				}
			}
		} else {
			int curRealLine = getRowCount() - 1;
			if (curPos != null && curPos.getRow() >= 0)
				curRealLine = curPos.getRow();
			for (int i = curRealLine; i >= 0; i--) {
				int startColCount;
				if (curPos != null && curPos.getCol() >= 0 && i == curRealLine) {
					startColCount = curPos.getCol();
				} else {
					startColCount = getColCount(i);
				}
				// Backward, the start row begins at the column left of curPos; other rows begin at
				// their last column.
				for (int j = startColCount - 1; j >= 0; j--) {
					PageArea count = getMatchCount(search, i, j, sdir);
					if (count != null)
						return count;
				}
			}

		}
		return null;
	}

	/**
	 * 当該ページでの、sdir側の kind に該当する境界を探索する。
	 */
	public PagePosition getWordStart(int kind, PagePosition cp, boolean sdir) {
		// retpos starts as a copy of cp, so a boundary at the very first character returns cp
		// unchanged. A cp on another page starts the scan at this page's edge.
		PagePosition cur = new PagePosition(cp);
		PagePosition retpos = new PagePosition(cp);
		if (cp.getPage() != pageindex) {
			if (sdir) {
				cur = getFirstPosition();
			} else {
				cur = getLastPosition();
			}
		}

		if (sdir) {
			for (int i = cur.getRow(); i < getRowCount(); i++) {
				int startCol = 0;
				if (i == cur.getRow()) {
					startCol = cur.getCol();
				}
				for (int j = startCol; j < getColCount(i); j++) {
					// 境界に達したら直前の位置を返す
					if (BookReader.isChange(kind, get(i, j))) {
						return retpos;
					}
					retpos.setPage(pageindex);
					retpos.setCol(j);
					retpos.setRow(i);
				}
				// A newline-closed row also ends the word at its last character; running off the
				// page without either boundary gives null.
				if (isNewLine(i)) {
					return retpos;
				}
			}
		} else {
			for (int i = cur.getRow(); i >= 0; i--) {
				// Going back, a row above that was closed by a newline belongs to the previous
				// paragraph, so the scan stops before entering it.
				if (i != cur.getRow() && isNewLine(i)) {
					return retpos;
				}
				int startCol = getColCount(i) - 1;
				if (i == cur.getRow()) {
					startCol = cur.getCol();
				}
				for (int j = startCol; j >= 0; j--) {
					// 境界に達したら直前の位置を返す
					if (BookReader.isChange(kind, get(i, j))) {
						return retpos;
					}
					retpos.setPage(pageindex);
					retpos.setCol(j);
					retpos.setRow(i);
				}

			}
		}
		return null;
	}

	/**
	 * 朗読に必要な文字を取得する。
	 */
	public ReadingInfo getNextReadText(PagePosition cp, boolean splitAtComma,
			boolean readRuby, boolean insertSpace, boolean reverse, PagePosition stopPos) {
		// Picks the forward or backward reader; both return the spoken text together with where
		// the next read should start.
		if (reverse) {
			return getNextReadTextReverse(cp, splitAtComma, readRuby, insertSpace, stopPos);
		} else {
			return getNextReadText(cp, splitAtComma, readRuby, insertSpace, stopPos);
		}
	}

	/**
	 * 朗読に必要な文字を前方向に取得する。
	 */
	private ReadingInfo getNextReadText(PagePosition cp, boolean splitAtComma, boolean readRuby,
			boolean insertSpace, PagePosition stopPos) {
		// curCount is the counter of cp, and nextExTmp the first extension start at or after it.
		// With no such start the index goes back to 0, so the check below needs an exact counter
		// match.
		Integer[] starts = getExtensionStarts();
		int i = cp.getRow();
		int j = cp.getCol();
		int curCount = getCount(i, j);
		StringBuilder ret = new StringBuilder();

		// 現在位置以降で最初の付属情報の開始位置
		int nextExTmp = starts[0];
		int nextExCount = 0;
		loop: for (; nextExCount < starts.length; nextExCount++) {
			if (starts[nextExCount] >= curCount) {
				nextExTmp = starts[nextExCount];
				break loop;
			}
		}
		if (nextExCount >= starts.length)
			nextExCount = 0;

		// 行頭空白を読み終えたか
		boolean spaceMode = false;
		// 区切りが見つかったか
		boolean isBreak = false;
		// ルビが含まれる場面
		int skipRuby = 0;
		// 補助記号が含まれる場合
		int skipExtends = 0;
		int status = 0; // 0:normal 1:句点 2:改行 3:limit
		PagePosition hitpoint = null;
		PagePosition readpos;
		loop: while (true) {
			int ch = get(i, j);
			// Past a row end, a newline-closed row ends the sentence. If no break was found yet,
			// hitpoint is set to that row's last character (j was the row length, so --j is the
			// last column).
			if (ch == -1) {
				if (isNewLine(i)) {
					status = 2;
					if (hitpoint == null) {
						hitpoint = new PagePosition(pageindex, i, --j);
						isBreak = true;
					}
				}
				i++;
				j = 0;
				spaceMode = false;
				continue loop;
			} else if (ch == -2) {
				// The page ran out before the next sentence began, so readpos is null.
				readpos = null;
				break loop;
			}

			boolean isSpace = Utility.isBlank(ch);
			// Blank characters at the head of each row are skipped, except an ASCII space, until
			// the first other character is seen.
			if (!spaceMode) {
				// 行頭の空白文字を飛ばす
				if (isSpace && ch != ' ') {
					j++;
					continue loop;
				}
				spaceMode = true;
			}
			// After a break, characters in the line-start list (per the comment) are still read
			// with the current sentence. The first character outside it, other than U+2015,
			// becomes readpos where the next read begins.
			if (!isSpace) {
				// 区切りの後、行頭禁則文字以外が来たらそこを次の読み取り開始位置とする
				if (isBreak && hitpoint != null
						&& "\uff0c\uff09\uff3d\uff5d\u3001\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u2019\u201d\uff60\u00bb)}]\u309d\u309e\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u2010\u30a0\u2013\uff5e\u301c\uff1f\uff01\u203c\u2047\u2048\u2049\u30fb\uff1a\uff1b\u3002\u2026"
								.indexOf((char) ch) < 0 && ch != '\u2015') {
					readpos = new PagePosition(pageindex, i, j);
					break loop;
				}
				// =============== 指示だしの確認 ===============
				if (curCount == nextExTmp) {
					// Moves to the next extension start so that each start is handled once as
					// curCount passes it.
					if (nextExCount + 1 < starts.length) {
						nextExCount++;
						nextExTmp = starts[nextExCount];
					}
					for (Extension ex2 : getExtension(curCount)) {
						switch (ex2.getType()) {
							case 0: // ルビ
								if (readRuby) {
									// With readRuby, the ruby text is spoken in place of its base
									// characters. skipRuby is the base length clipped to this
									// page, so crossing extensions skip only what is here.
									skipRuby = getExLength(ex2);
									if (insertSpace)
										ret.append(" ");
									ret.append(getExRuby(ex2));
								}
								break;
							// A type-11 extension speaks as a space and replaces one base
							// character; type 18 speaks its own text in place of one character.
							case 11:
								ret.append(" ");
								skipExtends = 1;
								break;
							case 18: // 本文の代わりに付属情報の文字列を読む
								if (insertSpace)
									ret.append(" ");
								ret.append(ex2.getText());
								skipExtends = 1;
								break;
							default:
								break;
						}
					}
				}
				// =============== 各出力文字の取得 ===============
				if (skipRuby == 0 && skipExtends == 0) {
					// 括弧は空白に置き換える。
					if ("\uff08\uff3b\uff5b\u3014\u3008\u300a\u300c\u300e\u3010\u3018\u3016\u301d\u2018\u201c\uff5f\u00ab({[\uff09\uff3d\uff5d\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u2019\u201d\uff60\u00bb)}]"
							.indexOf(ch) >= 0) {
						ret.append(' ');
					} else {
						ret.appendCodePoint(ch);
					}
				} else {
					// Skipped base characters still advance curCount below, keeping extension
					// starts aligned.
					if (skipRuby > 0)
						skipRuby--;
					if (skipExtends > 0)
						skipExtends--;
				}
				// =============== 区切りの判定 ===============
				if (isBreak) {
					// Once a break is found, each further prohibited character moves hitpoint
					// forward so the sentence ends after it.
					hitpoint = new PagePosition(pageindex, i, j);
				} else if (ch == '。' || ch == '．' || ch == '.' || ch == '？' || ch == '?'
						|| ch == '！' || ch == '!') {
					hitpoint = new PagePosition(pageindex, i, j);
					isBreak = true;
					status = 1;
				} else if ((ch == '、' || ch == '，' || ch == ',' || ch == '」' || ch == '』'
						|| ch == '\u2015') && (splitAtComma || ret.length() > 50)) {
					// Commas and closing quotes split only when splitAtComma is set or the text
					// already exceeds 50 chars; past 200 chars any character outside a ruby or
					// extension skip splits.
					hitpoint = new PagePosition(pageindex, i, j);
					isBreak = true;
				} else if (ret.length() > 200 && skipRuby == 0 && skipExtends == 0) {
					hitpoint = new PagePosition(pageindex, i, j);
					isBreak = true;
				}
				// Reaching or passing stopPos ends reading there with status 3 and no next start.
				if (stopPos != null && new PagePosition(pageindex, i, j).compareTo(stopPos) >= 0) {
					hitpoint = new PagePosition(pageindex, i, j);
					readpos = null;
					status = 3;
					break loop;
				}
				curCount++;
			} else {
				// Blanks inside a row add a space but take no counter value.
				ret.append(' ');
			}
			j++;
		}

		// Trimming removes spaces added for brackets or extensions at either end.
		return new ReadingInfo(ret.toString().trim(), cp, hitpoint, readpos, status);
	}

	/**
	 * 朗読に必要な文字を後ろ方向に取得する。
	 */
	private ReadingInfo getNextReadTextReverse(PagePosition cp, boolean splitAtComma,
			boolean readRuby, boolean insertSpace, PagePosition stopPos) {

		// First phase: walk backward from cp to find where the sentence to read begins. breakCount
		// counts non-blank characters, and savei/savej keep the last one visited.
		int i = cp.getRow();
		int j = cp.getCol();
		int status = 0;
		int breakCount = 0;
		boolean crossLine = false;
		int savei = 0;
		int savej = 0;
		PagePosition hitpoint = null;
		PagePosition readpos;

		// 読み上げる文の先頭を後ろ向きに探す
		loop: while (true) {
			int ch = get(i, j);
			if (!Utility.isBlank(ch)) {
				// The character at cp itself is never tested, so a sentence end at cp is read as
				// the end of this sentence, not a boundary.
				if (++breakCount > 1) {
					// After crossing into a newline-closed row, the first character found ends the
					// walk; reading starts at the saved character after it.
					if (crossLine) {
						readpos = new PagePosition(pageindex, i, j);
						i = savei;
						j = savej;
						break loop;
					} else if (ch == '。' || ch == '．' || ch == '.' || ch == '？' || ch == '?'
							|| ch == '！' || ch == '!') {
						readpos = new PagePosition(pageindex, i, j);
						i = savei;
						j = savej;
						status = 1;
						break loop;
					} else if ((ch == '、' || ch == '，' || ch == ',' || ch == '「' || ch == '『'
							|| ch == '\u2015') && (splitAtComma || breakCount > 50)) {
						readpos = new PagePosition(pageindex, i, j);
						i = savei;
						j = savej;
						break loop;
					} else if (breakCount > 200) {
						readpos = new PagePosition(pageindex, i, j);
						i = savei;
						j = savej;
						break loop;
					}
				}
				// At or before stopPos the walk stops with status 3 and reading starts at this
				// character itself.
				if (stopPos != null && new PagePosition(pageindex, i, j).compareTo(stopPos) <= 0) {
					readpos = null;
					status = 3;
					break loop;
				}
				savei = i;
				savej = j;
			}

			// Move left in the row, then up. The loop skips empty rows, whose getColCount of 0
			// gives j = -1.
			if (j >= 1) {
				j--;
				continue loop;
			}
			if (i >= 1) {
				i--;
				// Only the row directly above is tested for a newline; it marks that the sentence
				// start lies just after it.
				if (isNewLine(i)) {
					// 改行なので、文は終わってそう
					crossLine = true;
					status = 2;
				}
				for (; i >= 0; i--) {
					j = getColCount(i) - 1;
					if (j >= 0)
						break;
				}
				if (i >= 0)
					continue loop;
			}
			// The page start was reached without a boundary, so reading starts at the first
			// non-blank character seen and readpos is null.
			i = savei;
			j = savej;
			readpos = null;
			break loop;
		}

		// Second phase reads forward from the found start to cp with the same extension handling
		// as getNextReadText.
		Integer[] starts = getExtensionStarts();
		int curCount = getCount(i, j);

		int nextExTmp = starts[0];
		int nextExCount = 0;
		loop: for (; nextExCount < starts.length; nextExCount++) {
			if (starts[nextExCount] >= curCount) {
				nextExTmp = starts[nextExCount];
				break loop;
			}
		}
		if (nextExCount >= starts.length)
			nextExCount = 0;

		StringBuilder ret = new StringBuilder();
		boolean spaceMode = false;
		int skipRuby = 0;
		int skipExtends = 0;
		loop: while (true) {
			int ch = get(i, j);
			if (ch == -1) {
				i++;
				j = 0;
				spaceMode = false;
				continue loop;
			} else if (ch == -2) {
				break loop;
			}

			boolean isSpace = Utility.isBlank(ch);
			if (!spaceMode) {
				// 行頭の空白文字を飛ばす
				if (isSpace && ch != ' ') {
					j++;
					continue loop;
				}
				spaceMode = true;
			}
			if (!isSpace) {
				// hitpoint records the first character read, the start of the sentence.
				if (hitpoint == null)
					hitpoint = new PagePosition(pageindex, i, j);
				// =============== 指示だしの確認 ===============
				if (curCount == nextExTmp) {
					if (nextExCount + 1 < starts.length) {
						nextExCount++;
						nextExTmp = starts[nextExCount];
					}
					for (Extension ex2 : getExtension(curCount)) {
						switch (ex2.getType()) {
							case 0: // ルビ
								if (readRuby) {
									skipRuby = getExLength(ex2);
									if (insertSpace)
										ret.append(" ");
									ret.append(getExRuby(ex2));
								}
								break;
							case 11:
								ret.append(" ");
								skipExtends = 1;
								break;
							case 18: // 本文の代わりに付属情報の文字列を読む
								if (insertSpace)
									ret.append(" ");
								ret.append(ex2.getText());
								skipExtends = 1;
								break;
							default:
								break;
						}
					}
				}
				// =============== 各出力文字の取得 ===============
				if (skipRuby == 0 && skipExtends == 0) {
					// 括弧は空白に置き換える。
					if ("\uff08\uff3b\uff5b\u3014\u3008\u300a\u300c\u300e\u3010\u3018\u3016\u301d\u2018\u201c\uff5f\u00ab({[\uff09\uff3d\uff5d\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u2019\u201d\uff60\u00bb)}]"
							.indexOf(ch) >= 0) {
						ret.append(' ');
					} else {
						ret.appendCodePoint(ch);
					}
				} else {
					if (skipRuby > 0)
						skipRuby--;
					if (skipExtends > 0)
						skipExtends--;
				}
				curCount++;
			} else {
				ret.append(' ');
			}
			// 元の位置まで読んだら終了
			if (i == cp.getRow() && j == cp.getCol()) {
				// cp is included, and then reading stops.
				break loop;
			}
			j++;
		}

		return new ReadingInfo(ret.toString().trim(), cp, hitpoint, readpos, status);
	}

	/**
	 * Sums the counted characters of the trailing rows after the last newline-closed row. Example:
	 * rows [5 with newline, 10, 7] give 17, and a newline-closed last row gives 0.
	 */
	public int getLastTextLength() {
		int count = 0;

		loop: for (int i = rowdata.size() - 1; i >= 0; i--) {
			if (rowdata.get(i).isNewline())
				break loop;
			count += rowdata.get(i).getCount();
		}

		return count;
	}
}
