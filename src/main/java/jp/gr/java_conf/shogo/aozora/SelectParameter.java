/*
 * Holds the settings for searching and sorting the book list and turns them into SQL fragments:
 * getWhereSQL builds a WHERE condition and getOrderSQL an ORDER BY list. The default constructor
 * sets every filter to include everything. The copy constructor first runs it, then copies the
 * source values element by element into those fresh arrays. Array getters and setters hand over
 * the array itself, so a change made through a returned array alters this object. getWhereSQL also
 * rewrites search each time it runs, removing half- and full-width spaces.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class SelectParameter implements Serializable {
  private static final long serialVersionUID = -5216177778828541090L;
  /**
   * Column names picked by order[0] and order[1]; index 0 is null and means no column for that
   * sort slot.
   */
  public final static String[] KEYS = new String[] { null, "titleS","AuthorS",
		"openday","originalday","downloaddate",
		"lastviewdate","pages","subtitleR"};

  private String search;//文字列
  private int author;//作者
  /**
   * In kana, download, right and read, true means include that group and false adds a condition
   * that excludes it; all start true, so by default none of them filter.
   */
  private boolean[] kana;//かな遣い　新字新仮名、新字旧仮名、旧字新仮名、旧字旧仮名、その他
  private boolean[] download;//ダウンロード状況 ダウンロード済み、未ダウンロード
  private boolean[] right;//権利
  private boolean[] read;//読破 読破済み、未読了、「読破中」+「読みかけ」、すべて未読の作品
  private boolean possible;//URLがある
  private int textcategory;//テキスト検索分類
  private int searchtexttype;//テキスト検索種類
  /**
   * Index 0 enables the lower date bound and index 1 the upper one; open_on and publish_on both
   * start false, so the default ranges are ignored until enabled.
   */
  private boolean[] open_on;//公開日指定状況 0:始まりあり、1:終わりあり
  /**
   * [0] is the start date and [1] the end date, each stored as {year, month, day}.
   */
  private int[][] open;//公開日
  private boolean[] publish_on;//底本日指定状況
  private int[][] publish;//底本日
  private boolean publishunknown;//底本日不明
  private int[] order;//ソートのカラム
  private boolean[] order_up;//昇順降順
  public SelectParameter(){
	  search = "";
	  author = -1;

	  kana = new boolean[5];
	  Arrays.fill(kana,true);

	  download = new boolean[2];
	  Arrays.fill(download,true);

	  right = new boolean[2];
	  Arrays.fill(right,true);

	  read = new boolean[4];
	  Arrays.fill(read,true);

	  open_on = new boolean[2];
	  publish_on = new boolean[2];

	  textcategory = 0;
	  searchtexttype = 0;

	  // Calendar.MONTH counts from 0, hence the +1; both end dates default to today.
	  Calendar c = Calendar.getInstance();
	  publish = new int[2][3];
	  publish[0][0] = 1800;
	  publish[0][1] = 1;
	  publish[0][2] = 1;
	  publish[1][0] = c.get(Calendar.YEAR);
	  publish[1][1] = c.get(Calendar.MONTH) + 1;
	  publish[1][2] = c.get(Calendar.DATE);
	  possible = true;
	  open = new int[2][3];
	  open[0][0] = 1997;
	  open[0][1] = 7;
	  open[0][2] = 7;
	  open[1][0] = c.get(Calendar.YEAR);
	  open[1][1] = c.get(Calendar.MONTH) + 1;
	  open[1][2] = c.get(Calendar.DATE);
	  publishunknown = true;

	  // By default rows sort by KEYS[1] and then KEYS[8], so getOrderSQL gives
	  // titleS,subtitleR,docs.no.
	  order = new int[2];
	  order[0] = 1;
	  order[1] = 8;
	  order_up = new boolean[2];
	  Arrays.fill(order_up,false);
  }

  public SelectParameter(SelectParameter sp){
	// this() allocates fresh arrays, so the copies below never share storage with sp.
	this();
	this.search = sp.search;
	this.author = sp.author;
	System.arraycopy(sp.kana, 0, this.kana, 0, kana.length);
	System.arraycopy(sp.download, 0, this.download, 0, download.length);
	System.arraycopy(sp.read, 0, this.read, 0, read.length);
	System.arraycopy(sp.right, 0, this.right, 0, right.length);
	for (int i = 0; i < open.length; i++) System.arraycopy(sp.open[i], 0, this.open[i], 0, open[i].length);
	for (int i = 0; i < publish.length; i++) System.arraycopy(sp.publish[i], 0, this.publish[i], 0, publish[i].length);
	this.publishunknown = sp.publishunknown;

	System.arraycopy(sp.order, 0, this.order, 0, order.length);
	System.arraycopy(sp.order_up, 0, this.order_up, 0, order_up.length);
	this.textcategory = sp.textcategory;
	this.possible = sp.possible;
	this.searchtexttype = sp.searchtexttype;
	System.arraycopy(sp.open_on, 0, this.open_on, 0, open_on.length);
	System.arraycopy(sp.publish_on, 0, this.publish_on, 0, publish_on.length);
  }
  public String getSearch() {
  	return search;
  }

  public void setSearch(String search) {
  	// Strips % and _ so the search text cannot add LIKE wildcards; getWhereSQL adds its own.
  	this.search = deleteChar(search);
  }

  public int getAuthor() {
  	return author;
  }
  public void setAuthor(int author) {
  	this.author = author;
  }
  public boolean[] getKana() {
  	return kana;
  }

  public void setKana(boolean[] kana) {
  	this.kana = kana;
  }

  public boolean[] getDownload() {
  	return download;
  }

  public void setDownload(boolean[] download) {
  	this.download = download;
  }

  public boolean[] getRight() {
  	return right;
  }
  public void setRight(boolean[] right) {
  	this.right = right;
  }
  public boolean isPublishunknown() {
	return publishunknown;
  }
  public void setPublishunknown(boolean publishunknown) {
	this.publishunknown = publishunknown;
  }
  public int[] getOrder(){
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

  public String getWhereSQL(){
	  StringBuilder where = new StringBuilder();

	  // An author number of 0 or more overrides every other filter and yields only the author
	  // condition.
	  if (author >= 0){
		  where.append("person.authorno = " + author);
	  }
	  else {
		  if (open_on[0] || open_on[1]){
			  where.append("(");
		      if (open_on[0]){
		    	  where.append("openday >=" + DatabaseHelper.getIntDate(open[0]));
		      }
		      if (open_on[1]){
		    	  if (open_on[0]){
		    		  where.append(" and ");
		    	  }
		    	  where.append("openday <=" + DatabaseHelper.getIntDate(open[1]));
		      }
		      where.append(")");
		  }

		  // With a bound enabled and publishunknown set this gives ((originalday >=X) or
		  // originalday == 0), and without publishunknown it gives (originalday >=X). With no
		  // bound it adds nothing when publishunknown is set, and otherwise adds originalday <> 0.
		  if (publish_on[0] || publish_on[1] || publishunknown){
			  if (publish_on[0] || publish_on[1]){
				  if (where.length() > 0){
				  	where.append(" and ");
				  }
				  //底本日が不明もある場合
				  if (publishunknown){
					  where.append("(");
				  }

				  where.append("(");
			      if (publish_on[0]){
			    	  where.append("originalday >=" + DatabaseHelper.getIntDate(publish[0]));
			      }
			      if (publish_on[1]){
			    	  if (publish_on[0]){
			    		  where.append(" and ");
			    	  }
			    	  where.append("originalday <=" + DatabaseHelper.getIntDate(publish[1]));
			      }
			      where.append(")");
			 }

			  if (publishunknown){
				  if (publish_on[0] || publish_on[1]){
					  where.append(" or ");
					  where.append("originalday == 0");
					  where.append(")");
				  }
			  }
		  }
		  else {
			  if (where.length() > 0){
				  where.append(" and ");
			  }
			  where.append("originalday <> 0");
		  }
		  // Spaces are removed from the stored text as well as from the compared columns, so a
		  // search for 'a b' matches a title 'ab'.
		  search = Utility.replaceAll(search," ","");
		  search = Utility.replaceAll(search,"　","");
		  //作品検索をする場合
		  if (search.length() != 0)
		  {
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  //SQL文字列リテラル用に引用符をエスケープ
			  String text = Utility.replaceAll(search, "'", "''");
			  String front = "";
			  String back = "%";
			  // searchtexttype picks the wildcards: 0 gives %text%, 1 gives text%, 2 gives %text,
			  // and any other value gives text alone, an exact LIKE match.
			  switch(searchtexttype){
			  case 0://中間一致
				  front = "%";
				  back = "%";
				  break;
			  case 1://前方一致
				  break;
			  case 2://後方一致
				  back = "";
				  front = "%";
				  break;
			  default:
				  back = "";
				  break;
			  }

			  // Category 0 matches any of title, subtitle and author or their readings, while 1 to
			  // 6 each test one column.
			  switch(textcategory){
			  case 0://作品
				  where.append("(replace(replace(title,' ',''),'　','') like '" +
						  front + text + back + "'");
				  where.append(" or replace(replace(titleR,' ',''),'　','') like '" +
						  front + text + back + "'");
				  where.append(" or replace(replace(subtitle,' ',''),'　','') like '" +
						  front + text + back + "'");
				  where.append(" or replace(replace(subtitleR,' ',''),'　','') like '" +
						  front + text + back + "'");
				  where.append(" or replace(replace(author,' ',''),'　','') like '" +
						  front + text + back + "'");
				  where.append(" or replace(replace(authorR,' ',''),'　','') like '" +
						  front + text + back + "')");
			  	break;
			  case 1://作品名
				  where.append("(replace(replace(title,' ',''),'　','') like '" +
						  front + text + back + "')");
				  break;
			  case 2://作品名読み
				  where.append("(replace(replace(titleR,' ',''),'　','') like '" +
						  front + text + back + "')");
				  break;
			  case 3://作者名
				  where.append("(replace(replace(author,' ',''),'　','') like '" +
						  front + text + back + "')");
				  break;
			  case 4://作者名読み
				  where.append("(replace(replace(authorR,' ',''),'　','') like '" +
						  front + text + back + "')");
				  break;
			  case 5://副題
				  where.append("(replace(replace(subtitle,' ',''),'　','') like '" +
						  front + text + back + "')");
				  break;
			  case 6://副題読み
				  where.append("(replace(replace(subtitleR,' ',''),'　','') like '" +
						  front + text + back + "')");
				  break;
			  }
		  }

		  //部分集合検索の場合
		  if (kana[0] == false){
			  // Each subset flag that is false appends its own exclusion, prefixed with and
			  // whenever an earlier condition exists.
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("kanatype <> '新字新仮名'");
		  }
		  if (kana[1] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("kanatype <> '新字旧仮名'");
		  }
		  if (kana[2] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("kanatype <> '旧字新仮名'");
		  }
		  if (kana[3] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("kanatype <> '旧字旧仮名'");
		  }
		  if (kana[4] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("kanatype <> 'その他'");
		  }
		  // download[0] false keeps only rows with no download date, and download[1] false keeps
		  // only rows that have one.
		  if (download[0] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("(downloaddate = 0 or downloaddate is NULL)");
		  }
		  if (download[1] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("downloaddate <> 0");
		  }
		  // possible false keeps only rows whose url is not empty.
		  if (possible == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("url <> ''");
		  }
		  if (read[0] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("lastviewdate <> 0");
		  }
		  if (read[1] == false){
			  // Keeps only rows that are not downloaded, never viewed, lacking a page count, or on
			  // their last page (currentpage + 1 = pages).
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("(downloaddate = 0 or lastviewdate is NULL or " +
			  		"currentpage + 1 = pages or pages is NULL)");
		  }
		  if (read[2] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("(lastviewdate is NULL or (currentpage + 1 <> pages" +
			  			" and pages > 0))");
		  }
		  if (read[3] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("(downloaddate <> 0 or lastviewdate is NULL or " +
			  		"currentpage + 1 = pages or pages is NULL)");
		  }
		  // right[0] false keeps right = 0 and right[1] false keeps right = 1, so clearing both
		  // gives a condition that no row meets.
		  if (right[0] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("right = 0");
		  }
		  if (right[1] == false){
			  if (where.length() != 0){
				  where.append(" and ");
			  }
			  where.append("right = 1");
		  }
	  }
	  if (where.length() != 0){
		  return where.toString();
	  }
	  else {
		  // Returns null, not an empty string, when no condition applies; all the defaults lead
		  // here, because publishunknown with no bound adds nothing.
		  return null;
	  }
  }
  public String getOrderSQL(){
	  StringBuilder order = new StringBuilder();

	  if (KEYS[this.order[0]] != null){
		  order.append(KEYS[this.order[0]]);
		  // A true order_up appends desc, so true means descending.
		  if (order_up[0]){
			  order.append(" desc");
		  }
	  }
	  if (KEYS[this.order[1]] != null){
		  if (order.length() != 0){
			  order.append(",");
		  }
		  order.append(KEYS[this.order[1]]);
		  if (order_up[1]){
			  order.append(" desc");
		  }
	  }
	  if (order.length() != 0){
		  order.append(",");
	  }
	  // docs.no is always the last key, settling ties between equal values, and it is the only key
	  // when both slots are 0.
	  order.append("docs.no");
	  return order.toString();
  }

  public int[][] getOpen() {
	return open;
  }

  public void setOpen(int[][] open) {
	this.open = open;
  }

  public int[][] getPublish() {
	return publish;
  }

  public void setPublish(int[][] publish) {
	this.publish = publish;
  }

  private String deleteChar(String target){
    String result = Utility.replaceAll(target, "%", "");
    result = Utility.replaceAll(result, "_", "");
    return result;
  }

  public boolean[] getRead() {
	return read;
  }

  public void setRead(boolean[] read) {
	this.read = read;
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

public boolean[] getOpen_on() {
	return open_on;
}

public void setOpen_on(boolean[] open_on) {
	this.open_on = open_on;
}

public boolean[] getPublish_on() {
	return publish_on;
}

public void setPublish_on(boolean[] publish_on) {
	this.publish_on = publish_on;
}

public boolean isPossible() {
	return possible;
}

public void setPossible(boolean possible) {
	this.possible = possible;
}

}
