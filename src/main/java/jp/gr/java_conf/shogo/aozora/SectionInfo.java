/*
 * Holds the mutable layout state of a text section as plain fields behind getters and setters, and
 * no method reads one field to work out another. Every position field starts at -1, the style
 * strings and image filename at null, jitsuki and both flags at false, and fontsize at 0. Three
 * buffers (caption, warichuu, tatechuuyoko) grow one code point at a time through their add
 * methods. Each is emptied only by its paired setter, so a caller must call setCaptionset,
 * setWarichuu_flag or setTatechuuyoko_start before appending a new run.
 */
package jp.gr.java_conf.shogo.aozora;

public class SectionInfo{
	/**
	 * -1 is the starting value for jisage, newline_jisage and jiage alike, and the setters accept
	 * any int with no range check.
	 */
	private int jisage = -1 ;//字下げ
	private int newline_jisage = -1 ;//折り返し行の字下げ
	private boolean jitsuki = false ;//地付き
	private int jiage = -1 ;//字上げ
	private String dot = null;//傍点
	private String ldot = null;//左の傍点
	private String line = null;//傍線
	private String lline = null;//左の傍線
	/**
	 * Each *_start field holds an int position handed in by the caller and starts at -1; nothing
	 * in this class compares or clears them, so a caller resets one only by setting it again.
	 */
	private int section_start = -1;
	private int dot_start = -1;
	private int ldot_start = -1;
	private int line_start = -1;
	private int lline_start = -1;
	private int bold_start = -1;
	private int italic_start = -1;
	private int ruby_start = -1;
	private int lruby_start = -1;
	private int other_start = -1;
	private int image_start = -1;
	private String image_filename = null;
	/**
	 * Only records the flag; the caption text itself goes into the caption buffer, which
	 * setCaptionset replaces.
	 */
	private boolean captionset = false;
	/**
	 * Filled through appendCodePoint, so a character outside the Basic Multilingual Plane is
	 * stored as two chars (a surrogate pair).
	 */
	private StringBuilder caption = new StringBuilder();
	private boolean warichuu_flag = false;
	private StringBuilder warichuu = new StringBuilder();
	private int right_small_start = -1;
	private int left_small_start = -1;
	private int jidume = -1 ;//字詰め
	private int jidume_start = -1 ;//字詰め
	private int line_box_start = -1;
	private int line_in_box_start = -1;
	private int yoko_start = -1;
	private int size_start = -1;
	/**
	 * Unlike the other numeric fields this starts at 0, not -1.
	 */
	private int fontsize = 0 ;
	private int tatechuuyoko_start = -1;
	private StringBuilder tatechuuyoko = new StringBuilder();

	public boolean isCaptionset() {
		return captionset;
	}
	/**
	 * Replaces the caption buffer whether the flag is set to true or false, so any text appended
	 * before this call is lost.
	 */
	public void setCaptionset(boolean captionset) {
		this.captionset = captionset;
		caption = new StringBuilder();
	}
	public int getImage_start() {
		return image_start;
	}
	public void setImage_start(int image_start) {
		this.image_start = image_start;
	}
	public int getNewline_jisage() {
		return newline_jisage;
	}
	public void setNewline_jisage(int newline_jisage) {
		this.newline_jisage = newline_jisage;
	}
	public boolean isJitsuki() {
		return jitsuki;
	}
	public void setJitsuki(boolean jitsuki) {
		this.jitsuki = jitsuki;
	}
	public int getJiage() {
		return jiage;
	}
	public void setJiage(int jiage) {
		this.jiage = jiage;
	}
	public String getDot() {
		return dot;
	}
	public void setDot(String dot) {
		this.dot = dot;
	}
	public String getLdot() {
		return ldot;
	}
	public void setLdot(String ldot) {
		this.ldot = ldot;
	}
	public String getLine() {
		return line;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public String getLline() {
		return lline;
	}
	public void setLline(String lline) {
		this.lline = lline;
	}
	public int getJisage() {
		return jisage;
	}
	public void setJisage(int jisage) {
		this.jisage = jisage;
	}
	public int getSection_start() {
		return section_start;
	}
	public void setSection_start(int section_start) {
		this.section_start = section_start;
	}
	public int getDot_start() {
		return dot_start;
	}
	public void setDot_start(int dot_start) {
		this.dot_start = dot_start;
	}
	public int getLdot_start() {
		return ldot_start;
	}
	public void setLdot_start(int ldot_start) {
		this.ldot_start = ldot_start;
	}
	public int getLine_start() {
		return line_start;
	}
	public void setLine_start(int line_start) {
		this.line_start = line_start;
	}
	public int getLline_start() {
		return lline_start;
	}
	public void setLline_start(int lline_start) {
		this.lline_start = lline_start;
	}
	public int getBold_start() {
		return bold_start;
	}
	public boolean isWarichuu_flag() {
		return warichuu_flag;
	}
	/**
	 * Like setCaptionset, this discards any collected warichuu text on every call, true or false.
	 */
	public void setWarichuu_flag(boolean warichuu_flag) {
		this.warichuu_flag = warichuu_flag;
		warichuu = new StringBuilder();
	}
	public int getLine_box_start() {
		return line_box_start;
	}
	public void setLine_box_start(int line_box_start) {
		this.line_box_start = line_box_start;
	}
	public int getSize_start() {
		return size_start;
	}
	public void setSize_start(int size_start) {
		this.size_start = size_start;
	}
	public int getFontsize() {
		return fontsize;
	}
	public void setFontsize(int fontsize) {
		this.fontsize = fontsize;
	}
	public int getJidume() {
		return jidume;
	}
	public void setJidume(int jidume) {
		this.jidume = jidume;
	}
	public int getRight_small_start() {
		return right_small_start;
	}
	public void setRight_small_start(int right_small_start) {
		this.right_small_start = right_small_start;
	}
	public int getLeft_small_start() {
		return left_small_start;
	}
	public void setLeft_small_start(int left_small_start) {
		this.left_small_start = left_small_start;
	}
	public void setBold_start(int bold_start) {
		this.bold_start = bold_start;
	}
	public int getItalic_start() {
		return italic_start;
	}
	public int getOther_start() {
		return other_start;
	}
	public void setOther_start(int other_start) {
		this.other_start = other_start;
	}
	public int getRuby_start() {
		return ruby_start;
	}
	public void setRuby_start(int ruby_start) {
		this.ruby_start = ruby_start;
	}
	public int getLruby_start() {
		return lruby_start;
	}
	public void setLruby_start(int lruby_start) {
		this.lruby_start = lruby_start;
	}
	public void setItalic_start(int italic_start) {
		this.italic_start = italic_start;
	}

	/**
	 * Returns a new String snapshot, which later addCaption calls do not change.
	 */
	public String getCaption(){
		return caption.toString();
	}
	/**
	 * The argument is a Unicode code point, not a char, and appendCodePoint throws
	 * IllegalArgumentException for an invalid one.
	 */
	public void addCaption(int character){
		this.caption.appendCodePoint(character);
	}
	public String getWarichuu(){
		return warichuu.toString();
	}
	public void addWarichuu(int character){
		this.warichuu.appendCodePoint(character);
	}
	/**
	 * Stays null until setImage_filename is called.
	 */
	public String getImage_filename()
	{
		return image_filename;
	}
	public void setImage_filename(String image_filename)
	{
		this.image_filename = image_filename;
	}
	public int getYoko_start() {
		return yoko_start;
	}
	public void setYoko_start(int yoko_start) {
		this.yoko_start = yoko_start;
	}
	public int getTatechuuyoko_start() {
		return tatechuuyoko_start;
	}
	/**
	 * Setting the start position also begins a new empty tatechuuyoko buffer, so the position and
	 * its text always start together.
	 */
	public void setTatechuuyoko_start(int tatechuuyoko_start) {
		this.tatechuuyoko_start = tatechuuyoko_start;
		tatechuuyoko = new StringBuilder();
	}
	public String getTatechuuyoko(){
		return tatechuuyoko.toString();
	}
	public void addTatechuuyoko(int character){
		this.tatechuuyoko.appendCodePoint(character);
	}
	public int getLine_in_box_start() {
		return line_in_box_start;
	}
	public void setLine_in_box_start(int line_in_box_start) {
		this.line_in_box_start = line_in_box_start;
	}
	public int getJidume_start() {
		return jidume_start;
	}
	public void setJidume_start(int jidume_start) {
		this.jidume_start = jidume_start;
	}
}
