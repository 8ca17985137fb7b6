/*
 * Holds the filter and sort choices for the text file list and turns them into SQL fragments.
 * getWhereSQL joins a keyword condition and one condition per unchecked box with "and", and
 * getOrderSQL lists up to two sort keys followed by docno. The copy constructor copies array
 * contents, while the array setters keep the array they are given.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.Serializable;
import java.util.Arrays;

/**
 * テキストファイル一覧(textfilelist)の検索条件。SelectParameterと同じ形でWHERE句とORDER BY句を作る。
 */
public class TextSelectParameter implements Serializable {
  private static final long serialVersionUID = 3106924475826153412L;
  // ソートのカラム (R.array.textsort と同じ並び)
  public final static String[] KEYS = new String[] { null, "titleS","authorS",
		"inputdate","lastviewdate"};

  private String search;//文字列
  private boolean[] kana;//かな遣い　新字新仮名、新字旧仮名、旧字新仮名、旧字旧仮名、その他
  private boolean[] right;//権利
  private boolean[] read;//未読、読書中、読了
  private int textcategory;//テキスト検索分類
  private int searchtexttype;//テキスト検索種類
  private int[] order;//ソートのカラム
  private boolean[] order_up;//昇順降順

  /**
   * The defaults select everything: no keyword, every box checked, category 0 (all columns),
   * middle match, and sorting by titleS ascending with no second key, because order[1] is 0, which
   * maps to null.
   */
  public TextSelectParameter(){
	  search = "";
	  kana = new boolean[5];
	  Arrays.fill(kana,true);
	  right = new boolean[2];
	  Arrays.fill(right,true);
	  read = new boolean[4];
	  Arrays.fill(read,true);
	  textcategory = 0;
	  searchtexttype = 0;
	  order = new int[2];
	  order[0] = 1;
	  order[1] = 0;
	  order_up = new boolean[2];
	  Arrays.fill(order_up,false);
  }

  /**
   * this() first allocates the arrays at their default sizes, and arraycopy fills exactly those
   * lengths, so each source array must be at least that long.
   */
  public TextSelectParameter(TextSelectParameter sp){
	this();
	this.search = sp.search;
	System.arraycopy(sp.kana, 0, this.kana, 0, kana.length);
	System.arraycopy(sp.read, 0, this.read, 0, read.length);
	System.arraycopy(sp.right, 0, this.right, 0, right.length);
	System.arraycopy(sp.order, 0, this.order, 0, order.length);
	System.arraycopy(sp.order_up, 0, this.order_up, 0, order_up.length);
	this.textcategory = sp.textcategory;
	this.searchtexttype = sp.searchtexttype;
  }

  public String getSearch() {
	return search;
  }

  public void setSearch(String search) {
	// Removing % and _ keeps the keyword from acting as a LIKE wildcard in getWhereSQL.
	this.search = Utility.replaceAll(Utility.replaceAll(search, "%", ""), "_", "");
  }

  public boolean[] getKana() {
	return kana;
  }

  public void setKana(boolean[] kana) {
	this.kana = kana;
  }

  public boolean[] getRight() {
	return right;
  }

  public void setRight(boolean[] right) {
	this.right = right;
  }

  public boolean[] getRead() {
	return read;
  }

  public void setRead(boolean[] read) {
	this.read = read;
  }

  public int[] getOrder() {
	return order;
  }

  public void setOrder(int[] order) {
	this.order = order;
  }

  public boolean[] getOrder_up() {
	return order_up;
  }

  public void setOrder_up(boolean[] order_up) {
	this.order_up = order_up;
  }

  public int getTextcategory() {
	return textcategory;
  }

  public void setTextcategory(int textcategory) {
	this.textcategory = textcategory;
  }

  public int getSearchtexttype() {
	return searchtexttype;
  }

  public void setSearchtexttype(int searchtexttype) {
	this.searchtexttype = searchtexttype;
  }

  /**
   * WHERE句(キーワードなし)。条件がなければnull。read[3]はテキストファイルにはないので見ない。
   */
  public String getWhereSQL(){
	  StringBuilder where = new StringBuilder();
	  // Half-width and full-width spaces are stripped from the stored field, and the columns are
	  // stripped the same way with replace(), so "吾輩 は猫" matches a title of "吾輩は猫".
	  search = Utility.replaceAll(search," ","");
	  search = Utility.replaceAll(search,"　","");
	  if (search.length() != 0) {
		  // Single quotes are doubled for the SQL string literal.
		  String text = Utility.replaceAll(search, "'", "''");
		  String front = "";
		  String back = "%";
		  // Type 0 gives '%text%', 1 gives 'text%', 2 gives '%text', and any other value gives
		  // 'text', which is an exact match.
		  switch(searchtexttype){
		  case 0://中間一致
			  front = "%";
			  break;
		  case 1://前方一致
			  break;
		  case 2://後方一致
			  front = "%";
			  back = "";
			  break;
		  default:
			  back = "";
			  break;
		  }
		  String[] cols;
		  // Any category outside 1 to 4 searches all four columns, joined by "or".
		  switch(textcategory){
		  case 1://作品名
			  cols = new String[]{"title"};
			  break;
		  case 2://作品名読み
			  cols = new String[]{"titleS"};
			  break;
		  case 3://作者名
			  cols = new String[]{"author"};
			  break;
		  case 4://作者名読み
			  cols = new String[]{"authorS"};
			  break;
		  default://すべて
			  cols = new String[]{"title","titleS","author","authorS"};
			  break;
		  }
		  where.append("(");
		  for (int i = 0; i < cols.length; i++) {
			  if (i != 0) where.append(" or ");
			  where.append("replace(replace(" + cols[i] + ",' ',''),'　','') like '" + front + text + back + "'");
		  }
		  where.append(")");
	  }
	  String[] kanatype = {"新字新仮名","新字旧仮名","旧字新仮名","旧字旧仮名","その他"};
	  for (int i = 0; i < kanatype.length; i++) {
		  if (kana[i] == false) append(where, "kanatype <> '" + kanatype[i] + "'");
	  }
	  // read[0] unchecked drops rows whose lastviewdate is 0. read[1] unchecked keeps only rows
	  // that were never viewed, are on their last page (currentpage + 1 = pages), or have no page
	  // count. read[2] unchecked keeps rows that were never viewed or are not yet on their last
	  // page with pages > 0.
	  if (read[0] == false) append(where, "lastviewdate <> 0");
	  if (read[1] == false) append(where, "(lastviewdate is NULL or currentpage + 1 = pages or pages is NULL)");
	  if (read[2] == false) append(where, "(lastviewdate is NULL or (currentpage + 1 <> pages and pages > 0))");
	  if (right[0] == false) append(where, "right = 0");
	  if (right[1] == false) append(where, "right = 1");
	  // Null when neither a keyword nor any unchecked box added text.
	  if (where.length() != 0) return where.toString();
	  return null;
  }

  /**
   * The first condition gets no leading "and".
   */
  private static void append(StringBuilder where, String condition) {
	  if (where.length() != 0) where.append(" and ");
	  where.append(condition);
  }

  /**
   * ORDER BY句。最後は必ずdocnoで、同じキーの並びを固定する。
   */
  public String getOrderSQL(){
	  // For example, order {1,3} with order_up {false,true} gives "titleS,inputdate desc,docno",
	  // and order {0,0} gives "docno" alone; a true order_up appends desc.
	  StringBuilder sb = new StringBuilder();
	  for (int i = 0; i < 2; i++) {
		  // Index 0 maps to null in KEYS and adds no column.
		  if (KEYS[order[i]] == null) continue;
		  if (sb.length() != 0) sb.append(",");
		  sb.append(KEYS[order[i]]);
		  if (order_up[i]) sb.append(" desc");
	  }
	  if (sb.length() != 0) sb.append(",");
	  sb.append("docno");
	  return sb.toString();
  }
}
