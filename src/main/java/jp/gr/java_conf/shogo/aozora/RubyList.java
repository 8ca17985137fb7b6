/*
 * Keeps a list of word-reading pairs, sorted by word length from longest to shortest, and uses it
 * both to rewrite text for speech and to place ruby over displayed text. setDisplay and setRead
 * choose the sources; setRubyList fills the list on first use from the book's title, subtitle and
 * author readings and the user dictionary, then adds per-page ruby extensions up to the current
 * page, with lastrubypage recording how far it has got. exchange replaces text by greedy longest
 * match, and getRubys searches a page window widened by the longest word. Entries built from the
 * book get id -1; any id of zero or more is treated as a dictionary entry.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * リストにより前後の語句の書き換えができるクラス
 *
 * 
 *
 */
public class RubyList {
	/**
	 * 保持可能なオブジェクト数
	 */
	private static int max = 0x1000000;
	/**
	 * 語句の組
	 */
	private ArrayList<TtsDicItem> item = new ArrayList<TtsDicItem>();
	/**
	 * 対応取得済みのページ数
	 */
	private int lastrubypage = -1;
	/**
	 * 注記対応
	 */
	private boolean display_ex = false;
	/**
	 * ユーザ辞書対応
	 */
	private boolean display_dic = false;
	/**
	 * 読み上げにおける括弧の処理
	 */
	private boolean read_ex;
	/**
	 * 読み上げにおける引用符の処理
	 */
	private boolean read_dic;

	/**
	 * リストの数を返します
	 * @return リストの数
	 */
	public synchronized int size(){
		return item.size();
	}

	/**
	 * リストを消します
	 */
	public synchronized void clear(){
		item.clear();
		lastrubypage = -1;
	}
	
	/**
	 * 辞書で使う項目を設定します
	 * @param string
	 */
	public void setDisplay(String string){
		// Any value other than "off", "ex" or "dic", including null, turns both displays on.
		if("off".equals(string)){
			display_ex = false;
			display_dic = false;
		} else if("ex".equals(string)){
			display_ex = true;
			display_dic = false;
		} else if("dic".equals(string)){
			display_ex = false;
			display_dic = true;
		} else {
			display_ex = true;
			display_dic = true;
		}
	}

	/**
	 * 読み上げの設定を行います。
	 * 前回と設定が異なる場合はリストの作り直しを行います。
	 * @param dic_bracket 引用符を読み上げるか
	 * @param rubyex_bracket 括弧を読み上げるか
	 */
	public synchronized void setRead(boolean dic_bracket, boolean rubyex_bracket){
		// isUseRubyEx and isUseDic depend on the read flags only while the matching display is
		// off, so a changed flag there can add or drop a source; clearing empties the list, and
		// the next setRubyList rebuilds it from scratch.
		if((!display_ex && read_ex != rubyex_bracket) || (!display_dic && read_dic != dic_bracket))
			clear();

		this.read_ex = rubyex_bracket;
		this.read_dic = dic_bracket;
	}

	/**
	 * 注記対応するか
	 * @return 注記対応するか
	 */
	public boolean isUseRubyEx(){
		return display_ex || read_ex;
	}

	/**
	 * ユーザ辞書対応をするか
	 * @return ユーザ辞書対応をするか
	 */
	public boolean isUseDic(){
		return display_dic || read_dic;
	}

	/**
	 * リストに新たな語句の組を加えます
	 * @param kanji 変換対象の語句
	 * @param yomi 読み
	 */
	public synchronized void addRuby(String kanji, String yomi, boolean over_write){
		// Null or empty words or readings, and words containing ※, ―, … or ‥, are silently
		// ignored.
		if (kanji == null || yomi == null || kanji.length() == 0 || yomi.length() == 0 || kanji.indexOf('※') >= 0 || kanji.indexOf('―') >= 0 || kanji.indexOf('…') >= 0 || kanji.indexOf('‥') >= 0)
			return;
		addRuby(new TtsDicItem(-1, yomi, kanji), over_write);
	}

	/**
	 * リストに新たな語句の組を加えます
	 * @param item TTS辞書項目
	 */
	private void addRuby(TtsDicItem item, boolean over_write){
		int i;

		String kanji = item.getKanji();
		
		// The list is ordered by descending word length, so only the block of equal length needs
		// checking for a duplicate; the scan stops at the first shorter word. Example: with
		// lengths [3,2,2,1] and a new two-character word not yet present, i stops at 3 and the
		// word goes after the other two-character words.
		for(i = 0; i < this.item.size(); i ++){
			String str = this.item.get(i).getKanji();
			if(str.length() == kanji.length()){
				if(str.equals(kanji)){
					// On a duplicate word the existing entry is kept unless over_write is set;
					// either way nothing is inserted.
					if(over_write)
						 this.item.set(i, item);
					return;
				}
			} else if(str.length() < kanji.length()){
				break;
			}
		}

		this.item.add(i, item);

		// Removing index 0 discards the longest entry to stay within max.
		if(this.item.size() > max)
			this.item.remove(0);
	}

	/**
	 * ユーザ辞書の読み込みを行います
	 */
	private void addUserRuby(Context context){
		Iterator<TtsDicItem> iterator = DatabaseHelper.getInstance(context.getApplicationContext()).getTtsDicItem().iterator();
		while(iterator.hasNext()){
			// over_write is false, so an entry already added for the same word from the book is
			// not replaced by the dictionary one.
			addRuby(iterator.next(), false);
		}
	}

	/**
	 * リストを生成します
	 * @param book 書籍
	 * @param page 表示・読み上げ中のページ
	 */
	public synchronized void setRubyList(Book book, int page, Context context){
		// The base entries are built only while the list is empty, that is, after construction or
		// clear.
		if(size() == 0){
			if(isUseRubyEx()){
				DocumentInfo documentInfo = book.getDocumentInfo();
				if(documentInfo != null) {
					if (documentInfo.getTitle().length() != 0 && documentInfo.getTitleR().length() != 0) {
						ArrayList<String> title = splitName(documentInfo.getTitle());
						ArrayList<String> titler = splitName(documentInfo.getTitleR());
						// Parts are paired by position, so the pairs are used only when both
						// strings split into the same number of parts; parts whose reading equals
						// the text add nothing.
						if (title.size() == titler.size()) {
							for (int i = 0; i < title.size(); i++) {
								if (!title.get(i).equals(titler.get(i)))
									addRuby(title.get(i), titler.get(i), true);
							}
						}
					}
					if (documentInfo.getSubtitle().length() != 0 && documentInfo.getSubtitleR().length() != 0) {
						ArrayList<String> subtitle = splitName(documentInfo.getSubtitle());
						ArrayList<String> subtitler = splitName(documentInfo.getSubtitleR());
						if (subtitle.size() == subtitler.size()) {
							for (int i = 0; i < subtitle.size(); i++) {
								if (!subtitle.get(i).equals(subtitler.get(i)))
									addRuby(subtitle.get(i), subtitler.get(i), true);
							}
						}
					}
					for (AuthorInfo info : documentInfo.getAuthors()) {
						if (info.getAuthor().length() != 0 && info.getAuthorR().length() != 0) {
							// Author names are split on half-width spaces only, and
							// single-character parts are skipped below.
							String[] authors = info.getAuthor().split(" ");
							String[] authorrs = info.getAuthorR().split(" ");
							if (authors.length == authorrs.length) {
								for (int i = 0; i < authors.length; i++) {
									if (authors[i].length() > 1) {
										if (!authors[i].equals(authorrs[i])) {
											addRuby(authors[i], authorrs[i], true);
										}
									}
								}
							}
						}
					}
				}
			}
			if(isUseDic()){
				addUserRuby(context);
			}
		}
		if(isUseRubyEx()){
			// Scans only pages not yet seen, up to the current page and below book.getPage().
			// Example: lastrubypage 2, page 5, ten pages gives pages 3, 4 and 5.
			for(int i = lastrubypage + 1; i < book.getPage() && i <= page;i ++){
				addRubyList(book, i);
			}
		}
	}

	/**
	 * リストに新たなページの対応情報を加えます。
	 * @param book 書籍
	 * @param page 前回のページ
	 */
	private void addRubyList(Book book, int page){
		PageText pagetext = book.getPageText(page);
		if (pagetext == null)
			return;

		// Only extensions of type 0 are used, and those covering fewer than two characters are
		// skipped; the base text comes from the book at the extension's range.
		Iterator<Extension> iterator = pagetext.getExtensionByType(0).iterator();
		while(iterator.hasNext()){
			Extension extension = iterator.next();
			if(extension.getLength() < 2)
				continue;
			addRuby(book.getString(extension.getStart(), extension.getLength()), extension.getText(), true);
		}
		// Not reached when the page text is null, so that page leaves lastrubypage unchanged.
		lastrubypage = page;
	}

	/**
	 * 語句の全ての組に従い、置換を行います。
	 * @param string 読み替えたい文字列
	 * @return 読み替え済みの文字列
	 */
	public synchronized String exchange(String string, boolean dic_bracket, boolean rubyex_bracket){
		StringBuilder result = new StringBuilder();
		// At each position the entries are tried in list order, longest first, so the longest
		// matching word wins. Example: with "東京都" and "東京" both listed, "東京都に" becomes the reading
		// of "東京都" followed by "に". On a match the index jumps past the word; otherwise one
		// character is copied as is.
		loop:for(int index = 0; index < string.length(); index ++){
			Iterator<TtsDicItem> iterator = item.iterator();
			while(iterator.hasNext()){
				TtsDicItem item = iterator.next();
				int length = item.getKanji().length();
				if(length > string.length() - index)
					continue;
				if(string.substring(index, index + length).equals(item.getKanji())){
					// A space goes before the reading when the flag for that entry's kind is set:
					// rubyex_bracket for book entries, dic_bracket for dictionary ones.
					if((item.getId() < 0 && rubyex_bracket) || (item.getId() >= 0 && dic_bracket))
						result.append(" ");
					result.append(item.getYomi());
					index += length - 1;
					continue loop;
				}
			}
			result.append(string.substring(index, index + 1));
		}
		return result.toString();
	}

	/**
	 * 表示位置-読み の組を取得します。
	 * ただし、ルビ範囲と重複するものは取得しません。
	 * @param book 書籍
	 * @param pagetext ページテキスト
	 * @return 表示位置-読み の組を取得します。
	 */
	public synchronized SparseArray<Extension> getRubys(Book book, PageText pagetext){
		// Returns null when no ruby display is on, but an empty array when the list is empty.
		if(!display_ex && !display_dic)
			return null;
		SparseArray<Extension> rubyex = new SparseArray<Extension>();
		int need_count = getLongestLength();
		if(need_count == 0)
			return rubyex;
		// Widens the window by the longest word length minus one on each side, clamped to the
		// book, so that words crossing the page edges are still found. Example: page counts 100 to
		// 200 and a longest word of 3 give 98 to 202.
		int start_count = pagetext.getStartCount() - (need_count - 1);
		if(start_count < 0)
			start_count = 0;
		int next_count = pagetext.getNextCount() + (need_count - 1);
		if(next_count > book.getTotalCount())
			next_count = book.getTotalCount();

		String matchstring = book.getBaseString(start_count, next_count);

		Iterator<TtsDicItem> iterator = item.iterator();
		while(iterator.hasNext()){
			TtsDicItem item = iterator.next();
			if(item.getId() >= 0){
				if(!display_dic)
					continue;
			} else {
				if(!display_ex)
					continue;
			}
			String kanji = item.getKanji();
			// Hits before this offset end before the page start.
			int next_id = pagetext.getStartCount() - start_count - (kanji.length() - 1);
			while(true){
				int id = matchstring.indexOf(kanji, next_id);
				if(id < 0)
					break;
				// Converts the char index in matchstring into a count from the book start by
				// counting code points.
				int hit_start_count = matchstring.codePointCount(0, id) + start_count;
				if (hit_start_count >= pagetext.getNextCount())
					break;
				int hit_next_count = hit_start_count + kanji.length();

				boolean end = false;
				// Rejects a hit that overlaps one already accepted. The array is ordered by key,
				// so the scan stops at the first entry starting at or after the hit's end; because
				// longer words are processed first, they claim overlapping positions.
				for(int i = 0; i < rubyex.size(); i ++){
					Extension ex = rubyex.valueAt(i);
					if(ex.getStart() < hit_next_count && ex.getEnd() > hit_start_count){
						end = true;
						break;
					} else if(ex.getStart() < hit_next_count){
						continue;
					} else {
						break;
					}
				}
				// Hits inside ranges the page already treats as ruby targets are also dropped; a
				// hit that starts before the page is keyed at the page start.
				if(!end && !pagetext.isRubyTarget(hit_start_count, hit_next_count))
					rubyex.append(hit_start_count < pagetext.getStartCount() ? pagetext.getStartCount() : hit_start_count, new Extension(hit_start_count, kanji.length(), Utility.removeBlank(item.getYomi()), 0));
				// Continues after this hit, so the same word yields only non-overlapping matches.
				next_id = id + kanji.length();
			}
		}

		return rubyex;
	}
	
	/**
	 * 画面にルビ表示するか
	 * @return 画面にルビ表示するならtrue
	 */
	public boolean isRubyDisplay(){
		return display_ex || display_dic;
	}
	
	/**
	 * 画面に注記ルビ表示するか
	 * @return 画面に注記ルビ表示するならtrue
	 */
	public boolean isExRubyDisplay(){
		return display_ex;
	}
	
	/**
	 * 画面にユーザ辞書ルビ表示するか
	 * @return 画面にユーザ辞書ルビ表示するならtrue
	 */
	public boolean isDicRubyDisplay(){
		return display_dic;
	}
	
	/**
	 * 注記を読み上げるか
	 * @return 注記を読み上げるならtrue
	 */
	public boolean isExRubyRead(){
		return read_ex;
	}

	/**
	 * 文字列長の最長の変換対象の文字列長を取得します。
	 * @return 最長の変換対象の文字列長
	 */
	public synchronized int getLongestLength(){
		if(item.size() == 0){
			return 0;
		} else {
			// Relies on the descending order, which makes index 0 the longest word.
			return item.get(0).getKanji().length();
		}
	}


	/**
	 * 著者名等を分割する
	 * 句読点、括弧、1文字で分割する
	 * @param name 名前
	 * @return 分割された名前
	 */
	private ArrayList<String> splitName(String name){
		ArrayList<String> result = new ArrayList<String>();

		StringBuffer buffer = new StringBuffer();
		int c;
		// Splits at listed punctuation, which is dropped, except that a one-character piece keeps
		// its delimiter. Example: "春、夏の夜" gives "春、" and "夏の夜". Delimiters with an empty buffer
		// are dropped, and a trailing piece is kept.
		for(int index = 0; index < name.length(); index += Character.charCount(c)){
			c = name.codePointAt(index);
			// Skips only unpaired low surrogates; supplementary code points pass through the
			// second test.
			if ((!Character.isLowSurrogate((char) c)) || c >= 0x10000) {
				if (c == '、' || c == '。' || c == '，' || c == ',' || c == '．' || c == '.' || c == '』' || c == '」' || c == '―' || c == '？' || c == '?' || c == '！' || c == '!') {
					if (buffer.length() != 0) {
						if (buffer.length() == 1) buffer.appendCodePoint(c);		//1文字の場合は区切り記号を追加
						result.add(buffer.toString());
						buffer = new StringBuffer();
					}
				} else {
					buffer.appendCodePoint(c);
				}
			}
		}
		if (buffer.length() != 0) {
			result.add(buffer.toString());
		}

		return result;
	}

}
