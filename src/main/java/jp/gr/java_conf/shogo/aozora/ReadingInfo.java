/*
 * Holds one chunk of text to be spoken, with its start, end and next positions, and a code (END_*)
 * telling how the chunk ended.
 */
package jp.gr.java_conf.shogo.aozora;

// １文単位のインスタンス
public class ReadingInfo {
	
	public static final int END_NONE = 0;
	public static final int END_BUN = 1;
	public static final int END_DANRAKU = 2;
	public static final int END_POSITION = 3;		// 指定した終了ポジション

	private String text;							// 読み上げテキスト
	private PagePosition startpos;					// 現在読み上げ位置
	private PagePosition endpos;
	private PagePosition nextpos;					// 次のテキスト位置
	private int endtype;

	public ReadingInfo(String text, PagePosition startpos, PagePosition endpos, PagePosition nextpos, int endcode) {
		this.text = text;
		this.startpos = startpos;
		this.endpos = endpos;
		this.nextpos = nextpos;
		this.endtype = endcode;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public void setStartpos(PagePosition startpos) {
		this.startpos = startpos;
	}

	public void setEndpos(PagePosition endpos) {
		this.endpos = endpos;
	}
	
	public void setNextpos(PagePosition nextpos) {
		this.nextpos = nextpos;
	}


	public PagePosition getEndpos() {
		return endpos;
	}

	public String getText() {
		return text;
	}
	
	public PagePosition getStartpos() {
		return startpos;
	}
	
	public PagePosition getNextpos() {
		return nextpos;
	}
	
	public int getEndtype() {
		return endtype;
	}
	
	/**
	 * Appends a following chunk while keeping this start. For example, "A" starting at p1 merged
	 * with "B" ending at p2 becomes "AB" from p1 to p2, and it takes B's next position and end
	 * code.
	 */
	public void addNext(ReadingInfo next) {
		text += next.text;
		endpos = next.endpos;
		nextpos = next.nextpos;
		endtype = next.endtype;
	}
}
