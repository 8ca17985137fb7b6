/*
 * Interprets a list of speech-recognition candidate strings for a book reader. It matches them
 * against keyword tables and pulls out page targets, selection ordinals, search words and numbers,
 * and it also adjusts colours and numeric settings from spoken degree words. A caller builds an
 * instance from the candidates and then calls inputBaseInfo with the current and last page. That
 * call runs getPageVoice, picks the index word whose match ends latest, runs getSelectVoice and
 * finally derives search words through getAllCentersEx; the getters then read the results kept in
 * the instance fields. Per-ID keyword matches are cached in cache and cachePosition on first use,
 * and every instance matcher scans the same voices list, while the static helpers filter, combine
 * and split string arrays for these searches.
 */
package jp.gr.java_conf.shogo.aozora;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;

/** 音声認識結果クラス */
public class VoiceText {
	/**
	 * Each ID is the index of its keyword array in KEYWORDS and of its slot in cache and
	 * cachePosition, so the values must stay 0 to 21 in the same order as KEYWORDS;
	 * getContains(int), contains(int), equalContains(int) and getNumber(min, max, id) all take
	 * these values.
	 */
	public final static int DEFAULT_ID = 0;
	public final static int TITLE_ID = 1;
	public final static int AUTHOR_ID = 2;
	public final static int SPEED_ID = 3;
	public final static int PITCH_ID = 4;
	public final static int PITCH_LOW_ID = 5;
	public final static int PITCH_HIGH_ID = 6;
	public final static int SLOW_ID = 7;
	public final static int RAPID_ID = 8;
	public final static int ON_ID = 9;
	public final static int OFF_ID = 10;
	public final static int UP_ID = 11;
	public final static int DOWN_ID = 12;
	public final static int INDEX_ID = 13;
	public final static int IMAGE_ID = 14;
	public final static int SIORI_ID = 15;
	public final static int MEMO_ID = 16;
	public final static int LIST_ID = 17;
	public final static int LINE_ID = 18;
	public final static int JITAI_ID = 19;
	public final static int DICTIONARY_ID = 20;
	public final static int LIBRARIAN_ID = 21;

	/**
	 * Recognition candidates in the order given; every instance matcher scans them in this order,
	 * and exchange and exchangeJapaneseNum rewrite or remove entries in place.
	 */
	private ArrayList<String> voices; // 音声認識結果
	private int currentpage; // 現在のページ番号
	private int lastpage; // 最終ページ番号
	/**
	 * Position of the winning index word in inputBaseInfo's local array {INDEX_ID, IMAGE_ID,
	 * SIORI_ID, MEMO_ID}, so 0 to 3 rather than an ID constant; -1 when no index word was heard.
	 */
	private int indexId; // インデックスID
	private String indexWord; // インデックスワード("見出し"等)
	/**
	 * Words the requested index entry should contain; null until inputBaseInfo derives them, and
	 * rewritten into date strings for the bookmark case (indexId 2).
	 */
	private String[] searchWords; // 検索ワード
	private SelectedIdVoice selectedIdVoice; // 選択ページ音声
	private PageVoice pageVoice; // ページ音声認識結果("3ページ目"等)
	/**
	 * Per-ID result of the keyword search: null means not searched yet and an empty string means
	 * searched with no hit, so a miss is cached too.
	 */
	private String[] cache; // キャッシュ(contains()用)
	/**
	 * Per-ID end offset (start plus keyword length) of the chosen match inside its candidate, or
	 * -1 when nothing matched; inputBaseInfo compares these to find which keyword was spoken last.
	 */
	private int[] cachePosition; // キャッシュポジション(contains()用)

	// デフォルト
	private static final String[] DEFAULT_KEYWORDS = new String[] { "普通",
			"標準", "元々の", "最初の", "デフォルト", "初期" };

	// 作品名
	private static final String[] TITLE_KEYWORDS = new String[] { "作品名",
			"タイトル", "この作品", "この本" };

	// 作家名
	private static final String[] AUTHOR_KEYWORDS = new String[] { "著者", "作者",
			"翻訳者", "人名" };

	// 速度
	private static final String[] SPEED_KEYWORDS = new String[] { "スピード",
			"速さ", "早さ", "速度", "テンポ" };

	// ピッチ
	private static final String[] PITCH_KEYWORDS = new String[] { "ピッチ",
			"高さ", "音程", "キー" };

	// ピッチ下げ
	private static final String[] PITCH_LOW_KEYWORDS = new String[] { "低く",
			"低い", "低め", "低音", "低さ" };

	// ピッチ上げ
	private static final String[] PITCH_HIGH_KEYWORDS = new String[] { "高く",
			"高い", "高め", "高音" };

	// ゆっくり
	private static final String[] SLOW_KEYWORDS = new String[] { "遅く", "遅い",
			"遅め", "ゆっくり", "のんびり", "遅さ", "スロー", "低速" };
	// 速く
	private static final String[] RAPID_KEYWORDS = new String[] { "速く", "速い",
			"速め", "早く", "早い", "早め", "はやく", "さっさと", "早口", "高速" };

	// ON
	private static final String[] ON_KEYWORDS = new String[] { "する", "あり",
			"オン", "有効", "セット", "許可" };

	// OFF
	private static final String[] OFF_KEYWORDS = new String[] { "しない", "なし",
			"オフ", "無効", "解除", "禁止" };

	// 音量UP
	private static final String[] UP_KEYWORDS = new String[] { "上げ", "アップ",
			"増や", "増加", "高く", "高め", "最高", "ハイ", "強く", "最強", "大きく",
			"最大", "すごい", "マックス", "ミニマム" };

	// 音量DOWN
	private static final String[] DOWN_KEYWORDS = new String[] { "下げ", "ダウン",
			"減ら", "減少", "低く", "低め", "最低", "ロー", "弱く", "最弱", "小さく",
			"最小" };

	// 見出し
	private static final String[] INDEX_KEYWORDS = new String[] { "見出し", "目次",
			"インデックス" };

	// 画像一覧
	private static final String[] IMAGE_KEYWORDS = new String[] { "画像", "挿絵",
			"挿し絵", "イメージ" };

	// しおり
	private static final String[] SIORI_KEYWORDS = new String[] { "しおり",
			"栞" };

	// メモ/編集
	public static final String[] MEMO_KEYWORDS = new String[] { "メモ", "付箋",
			"覚え書き" };

	// 一覧
	public final static String[] LIST_KEYWORDS = new String[] { "一覧", "リスト",
			"目録", "カタログ" };

	// 線
	private static final String[] LINE_KEYWORDS = new String[] { "線", "ライン",
			"枠", "縁" };

	// 字体
	private static final String[] JITAI_KEYWORDS = new String[] { "字体",
			"旧漢字", "旧字", "古い字", "昔の字", "古い漢字", "昔の漢字" };

	// 辞書
	public static final String[] DICTIONARY_KEYWORDS = new String[] { "辞書",
			"辞典", "字引", "ディクショナリ" };

	// 除外
	public static final String[] DELETE_KEYWORDS = new String[] { "外す", "外し",
			"外せ", "削除", "はがす", "はがし", "はがせ" };

	// 注記
	public static final String[] NOTE_KEYWORDS = new String[] { "注記", "中期",
			"駐禁", "脚注", "注意" };

	// 司書
	public static final String[] LIBRARIAN_KEYWORDS = new String[] { "司書",
			"支所", "ししょ", "師匠", "紫蘇", "しそ" };

	// 青空司書
	public static final String[] AOZORASISHO_KEYWORDS = VoiceText.append(
			"青空", LIBRARIAN_KEYWORDS, null);

	// ルビ
	public static final String[] RUBY_KEYWORDS = new String[] { "ルビ", "振り仮名",
			"ふりがな" };

	/**
	 * コンストラクタ
	 */
	private VoiceText() {
		// Both arrays are indexed by the ID constants, so their length must follow KEYWORDS.
		cache = new String[KEYWORDS.length]; // 結果モード数と同じサイズ
		cachePosition = new int[KEYWORDS.length]; // 結果モード数と同じサイズ
		voices = new ArrayList<String>();
		// -1 marks no index word; inputBaseInfo stops before the search-word step while it stays
		// so.
		indexId = -1;
		indexWord = null;
		searchWords = null;
		// Null until getSelectVoice runs; the getters treat null and blank the same way.
		selectedIdVoice = null;
		pageVoice = null;
	}

	/**
	 * コンストラクタ(音声認識結果リストを指定)
	 */
	public VoiceText(ArrayList<String> v) {
		this();
		// The caller's elements are added to this instance's own list, so later changes to the
		// caller's list do not reach it.
		voices.addAll(v);
	}

	/**
	 * 文字列化
	 */
	public String toString() {
		// A header followed by one candidate per line; an empty list yields only the header.
		StringBuilder ret = new StringBuilder();
		ret.append("【音声認識結果】");
		for (String s : voices) {
			ret.append("\n");
			ret.append(s);
		}

		return ret.toString();
	}

	/**
	 * 基本情報を入力して解析する
	 */
	public void inputBaseInfo(int cur, int last) {
		// 基本情報を代入
		this.currentpage = cur;
		// lastpage must be set before getPageVoice runs, because getPageVoice maps last-page
		// phrases to it.
		this.lastpage = last;

		// ページ音声を取得する(内部結果変数に代入)
		getPageVoice();

		// インデックスワードを取得する
		int[] ids = new int[] { INDEX_ID, IMAGE_ID, SIORI_ID, MEMO_ID };
		// Starts at -1 so that only IDs whose cachePosition is 0 or more, meaning an actual match,
		// can win.
		int position = -1;
		for (int i = 0; i < ids.length; i++) {
			// getContains(int) fills cachePosition for the ID as a side effect on first use, so it
			// has to run before the position is read.
			String w = getContains(ids[i]);
			int p = cachePosition[ids[i]];
			// The strict comparison keeps the earlier ID on a tie. For example, in "しおりの見出し" the
			// 見出し match ends at 7 and the しおり match at 3, so the index word becomes 見出し with
			// indexId 0.
			if (position < p) {
				// インデックスIDを代入
				this.indexId = i;
				// インデックスワードを代入
				this.indexWord = w;

				position = p;
			}
		}

		// 選択ページ音声・検索文字列を取得する(内部結果変数に代入)
		getSelectVoice();

		// getSelectVoice has already run at this point, so selectedIdVoice is set even when the
		// method returns here.
		if (indexId < 0) {
			// インデックスキーワードが無ければ、何もしない
			return;
		}

		// 検索ワードの取得
		String[] iword = new String[] { this.getIndexWord() };
		// Without a spoken ordinal the search word comes from phrases like "XXXと書かれた見出し". The
		// fronts are "ページの" or nothing, and the backs are each SEARCHWORD_KEYWORDS entry joined to
		// the index word; words already present are not recomputed.
		if (selectedIdVoice == null || selectedIdVoice.isBlank()) {
			if (searchWords == null || searchWords.length == 0) {
				// 条件："XXXのページ"
				searchWords = getAllCentersEx(
						new String[] { "ページの", null }, null, iword,
						SEARCHWORD_KEYWORDS);
			}
		} else {
			// 推測単語列
			String[] words = this.getSelectedWords();

			// 条件："XXXの語句"
			searchWords = getAllCentersEx(words, new String[] { "の",
					null }, iword, SEARCHWORD_KEYWORDS);

			// When nothing lies between the ordinal and the index word, the text before the
			// ordinal is used instead. For example, in "天気の2番目の見出し" the back "の2番目" yields "天気".
			if (searchWords.length == 0) {
				// 条件："語句のXXX"
				searchWords = getAllCentersEx(null, null, words,
						SEARCHWORD_KEYWORDS);
			}
		}

		// 検索ワードが無ければ、何もしない
		if (searchWords.length == 0) {
			// With no search words the request is a plain index request, and selectedIdVoice stays
			// null or blank.
			return;
		}

		// 選択ワードに最初ページを指定する
		if (selectedIdVoice == null || selectedIdVoice.isBlank()) {
			// A search word without an ordinal asks for the first matching entry, which is
			// expressed as index 1.
			selectedIdVoice = new SelectedIdVoice(1, "最初", SelectedIdVoice.TYPE_INDEX);
		}

		// ここから下は、検索ワードを変換する(日付系)
		if (indexId == 2) {
			// For bookmarks (indexId 2, the SIORI position) relative day words become
			// year/month/day strings. Each word is then normalised by Utility.exchangeJapaneseDate
			// and de-duplicated in first-seen order.
			ArrayList<String> tmpList = new ArrayList<String>();

			for (int i = 0; i < searchWords.length; i++) {
				// A fresh Calendar per word keeps one word's day offset from carrying into the
				// next. Calendar.MONTH counts from 0, hence the +1, and the parts are joined with
				// '/' without padding.
				Calendar cal = Calendar.getInstance();
				if (searchWords[i].equals("今日")) {
					searchWords[i] = cal.get(Calendar.YEAR) + "/"
							+ (cal.get(Calendar.MONTH) + 1) + "/"
							+ cal.get(Calendar.DAY_OF_MONTH);
				} else if (searchWords[i].equals("昨日")
						|| searchWords[i].equals("きのう")) {
					cal.add(Calendar.DATE, -1);
					searchWords[i] = cal.get(Calendar.YEAR) + "/"
							+ (cal.get(Calendar.MONTH) + 1) + "/"
							+ cal.get(Calendar.DAY_OF_MONTH);
				} else if (searchWords[i].equals("一昨日")
						|| searchWords[i].equals("おととい")) {
					cal.add(Calendar.DATE, -2);
					searchWords[i] = cal.get(Calendar.YEAR) + "/"
							+ (cal.get(Calendar.MONTH) + 1) + "/"
							+ cal.get(Calendar.DAY_OF_MONTH);
				} else if (searchWords[i].endsWith("日前")) {
					// The day count comes from the instance getNumber, which scans all candidates
					// for a number followed by "日前" rather than this search word alone; "3日前"
					// gives 3.
					int past = getNumber(1, Integer.MAX_VALUE, "日前");
					cal.add(Calendar.DATE, -past);
					searchWords[i] = cal.get(Calendar.YEAR) + "/"
							+ (cal.get(Calendar.MONTH) + 1) + "/"
							+ cal.get(Calendar.DAY_OF_MONTH);
				}

				// 日付のフォーマットを変換する
				searchWords[i] = Utility.exchangeJapaneseDate(searchWords[i]);

				// Two words that resolve to the same date keep a single entry.
				if (!tmpList.contains(searchWords[i])) {
					tmpList.add(searchWords[i]);
				}
			}
			searchWords = new String[tmpList.size()];
			tmpList.toArray(searchWords);
		}
	}

	/**
	 * ページ番号を取得する
	 */
	public int getPage() {
		// -1 when getPageVoice found no page expression; divide treats any value below 1 as no
		// page.
		if (pageVoice != null) {
			return pageVoice.getPage();
		}
		return -1;
	}

	/**
	 * 現在ページ番号を取得する
	 */
	public int getCurrentPage() {
		return this.currentpage;
	}

	/**
	 * ページを表す文字列を取得する
	 */
	public String getPageWord() {
		// Without an index word the text describes a page: the recognised page phrase, or "このページ"
		// when none was found.
		if (indexWord == null || indexWord.length() == 0) {
			// ページ音声がある場合
			if (pageVoice != null) {
				return pageVoice.getPageString();
			}

			// 認識エラーの場合デフォルト返却
			return "このページ";
		}

		StringBuilder ret = new StringBuilder();
		// Only the first search word is shown. For example, search word 天気, ordinal word 最初 and
		// index word 見出し give "「天気」と書かれた最初の見出し".
		if (searchWords != null && searchWords.length != 0) {
			ret.append("「");
			ret.append(searchWords[0]);
			ret.append("」と書かれた");
		}

		if (selectedIdVoice != null) {
			if (!selectedIdVoice.isBlank()) {
				ret.append(selectedIdVoice.getWord());
				ret.append("の");
			}
		}
		if (indexWord != null && indexWord.length() != 0) {
			ret.append(indexWord);
		}

		return ret.toString();
	}

	/**
	 * インデックスIDを取得する
	 */
	public int getIndexId() {
		return indexId;
	}

	/**
	 * インデックスワードを取得する
	 */
	public String getIndexWord() {
		return indexWord;
	}

	/**
	 * インデックス検索文字列を取得する
	 */
	public String[] getIndexSearchWords() {
		return searchWords;
	}

	/**
	 * 選択ページIDを取得する
	 */
	public int getSelectedId() {
		// -1 when no selection was recognised.
		if (selectedIdVoice != null) {
			if (!selectedIdVoice.isBlank()) {
				return selectedIdVoice.getId();
			}
		}
		return -1;
	}

	/**
	 * 選択ページワードを取得する
	 */
	public String[] getSelectedWords() {
		if (selectedIdVoice != null) {
			if (!selectedIdVoice.isBlank()) {
				// The static getNumber returns -1 when the word has no ASCII digit, and then only
				// the word itself is searched. Otherwise the Utility.exchangeJapaneseNumRe form is
				// added as a second search word.
				if (getNumber(selectedIdVoice.getWord()) < 0) {
					return new String[] { selectedIdVoice.getWord(), };
				}
				return new String[] {
						// 検索する単語群(選択ワード/選択ワードの変換表現)
						selectedIdVoice.getWord(),
						Utility.exchangeJapaneseNumRe(selectedIdVoice.getWord()), };
			}
		}
		// Returns null rather than an empty array when nothing was selected; inputBaseInfo calls
		// this only after checking selectedIdVoice.
		return null;
	}

	/**
	 * 選択ページ番号型を取得する
	 */
	public int getSelectedType() {
		// -1 when no selection was recognised, otherwise one of the SelectedIdVoice TYPE_
		// constants.
		if (selectedIdVoice != null) {
			if (!selectedIdVoice.isBlank()) {
				return selectedIdVoice.getType();
			}
		}
		return -1;
	}

	/**
	 * コピーを作成する
	 */
	public VoiceText copy() {
		// Only the candidates and the page numbers are carried over. Analysis results and the
		// keyword cache start empty in the copy, so inputBaseInfo or the getters recompute them
		// there.
		VoiceText ret = new VoiceText(voices);
		ret.currentpage = currentpage;
		ret.lastpage = lastpage;
		return ret;
	}

	/**
	 * 文字列複数用いたContainsメソッド
	 */
	public boolean contains(int id) {
		return getContains(id) != null;
	}

	/**
	 * 文字列複数用いたgetContainsメソッド
	 */
	public String getContains(int id) {
		// Computed once per ID; later edits to voices through exchange or exchangeJapaneseNum are
		// not reflected in the cached result.
		if (cache[id] == null) {
			cache[id] = getContains(KEYWORDS[id], id);
		}

		// The empty-string sentinel is turned into null for callers.
		if (cache[id].length() == 0) {
			return null;
		}
		return cache[id];
	}

	/**
	 * 文字列複数用いたEqualContainsメソッド
	 */
	public boolean equalContains(int id) {
		// True when some candidate equals one of the ID's keywords exactly; this path does not use
		// the cache.
		return equalContains(KEYWORDS[id]);
	}

	/**
	 * 文字列複数用いたgetEqualContainsメソッド
	 */
	public String getEqualContains(String[] contents) {
		// Returns the first keyword, in array order, that equals a whole candidate.
		for (String content : contents) {
			if (equalContains(content)) {
				return content;
			}
		}
		return null;
	}

	/**
	 * 文字列用いたEqualContainsメソッド
	 */
	public static boolean equalContains(String str, String[] contents) {
		return getEqualContains(str, contents) != null;
	}

	/**
	 * 文字列用いたgetEqualContainsメソッド
	 */
	public static String getEqualContains(String str, String[] contents) {
		// A null or empty str or a null array gives null, and null or empty entries in contents
		// are skipped.
		if (str == null || str.length() == 0 || contents == null) {
			return null;
		}

		for (String content : contents) {
			if (content != null) {
				if (content.length() != 0) {
					if (str.equals(content)) {
						return content;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 文字列用いたContainsメソッド
	 */
	public static boolean contains(String str, String[] contents) {
		return getContains(str, contents) != null;
	}

	/**
	 * 文字列用いたgetContainsメソッド
	 */
	public static String getContains(String str, String[] contents) {
		// Substring test of str against each keyword; the first hit in array order wins, and null
		// or empty input gives null.
		if (str == null || str.length() == 0 || contents == null) {
			return null;
		}

		for (String content : contents) {
			if (content != null) {
				if (content.length() != 0) {
					if (str.contains(content)) {
						return content;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 文字列用いたContainsメソッド
	 */
	public static boolean contains(String[] contents, String str) {
		return getContains(contents, str) != null;
	}

	/**
	 * 文字列用いたgetContainsメソッド
	 */
	public static String getContains(String[] contents, String str) {
		// Performs the same test as getContains(String, String[]), with the arguments in the other
		// order.
		if (contents == null || str == null || str.length() == 0) {
			return null;
		}

		for (String content : contents) {
			if (content != null) {
				if (content.length() != 0) {
					if (str.contains(content)) {
						return content;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 文字列用いたremoveメソッド(ページ語句)
	 */
	public static String[] removePageWords(String[] strs) {
		// Drops entries that contain "ページ" or lie inside it, then entries exactly equal to any
		// first, last, next, previous or current page keyword. What remains are the non-page words
		// of a phrase list; null stays null.
		return removeEquals(removeEquals(removeEquals(removeEquals(
				removeEquals(
						removeEquals(
								removeEquals(
										removeEquals(
												removeEquals(remove(strs, "ページ"),
														FIRST_PAGE_KEYWORDS),
												FIRST_PAGE_KEYWORDS2),
										FIRST_PAGE_KEYWORDS3),
								LAST_PAGE_KEYWORDS), LAST_PAGE_KEYWORDS2),
						LAST_PAGE_KEYWORDS3), NEXT_PAGE_KEYWORDS),
				PREV_PAGE_KEYWORDS), CURRENT_PAGE_KEYWORDS);
	}

	/**
	 * 文字列配列のappendメソッド
	 */
	public static String[] append(String prefix, String[] strs, String suffix) {
		// A null or empty array is returned as given, not copied.
		if (strs == null || strs.length == 0) {
			return strs;
		}
		if (prefix == null) {
			prefix = "";
		}
		if (suffix == null) {
			suffix = "";
		}

		// 配列を生成
		String[] ret = new String[strs.length];

		// 結果を代入
		for (int i = 0; i < strs.length; i++) {
			// Null and empty entries are kept unchanged instead of becoming a bare prefix plus
			// suffix. AOZORASISHO_KEYWORDS is built this way, giving 青空司書, 青空支所 and so on.
			if (strs[i] == null || strs[i].length() == 0) {
				ret[i] = strs[i];
			} else {
				ret[i] = prefix + strs[i] + suffix;
			}
		}

		return ret;
	}

	/**
	 * 文字列用いたremoveメソッド
	 */
	public static String[] remove(String[] contents, String content) {
		return remove(contents, new String[] { content });
	}

	/**
	 * 文字列用いたremoveメソッド
	 */
	public static String[] remove(String[] contents, String[] removes) {
		// Null input gives null and empty input a new empty array; without removes the same array
		// object is returned.
		if (contents == null) {
			return null;
		}
		if (contents.length == 0) {
			return new String[0];
		}
		if (removes == null || removes.length == 0) {
			return contents;
		}

		ArrayList<String> list = new ArrayList<String>();

		for (String content : contents) {
			boolean contains = false;
			for (String remove : removes) {
				if (content != null && content.length() != 0) {
					if (remove != null && remove.length() != 0) {
						// The match works in both directions, so "ページ" removes both "次のページ" and
						// "ペ". Null or empty entries in contents are never removed.
						if (remove.contains(content)
								|| content.contains(remove)) {
							contains = true;
							break;
						}
					}
				}
			}

			if (!contains) {
				list.add(content);
			}
		}

		// 変換
		contents = new String[list.size()];
		list.toArray(contents);

		return contents;
	}

	/**
	 * 文字列用いたremoveメソッド
	 */
	public static String[] removeEquals(String[] contents, String[] removes) {
		// Works like remove, except that only exact equality drops an entry.
		if (contents == null) {
			return null;
		}
		if (contents.length == 0) {
			return new String[0];
		}
		if (removes == null || removes.length == 0) {
			return contents;
		}

		ArrayList<String> list = new ArrayList<String>();

		for (String content : contents) {
			boolean contains = false;
			for (String remove : removes) {
				if (content != null && content.length() != 0) {
					if (remove != null && remove.length() != 0) {
						if (remove.equals(content)) {
							contains = true;
							break;
						}
					}
				}
			}

			if (!contains) {
				list.add(content);
			}
		}

		// 変換
		contents = new String[list.size()];
		list.toArray(contents);

		return contents;
	}

	/**
	 * 文字列用いたremoveDuplexメソッド
	 */
	public static String[] removeDuplex(String[] contents) {
		// Keeps only entries that contain no other, different entry, so {"今日の天気", "天気"} becomes
		// {"天気"}. Equal duplicates do not remove each other and both stay, and null or empty
		// entries are kept.
		if (contents == null) {
			return null;
		}

		ArrayList<String> list = new ArrayList<String>();
		for (String content : contents) {
			boolean contains = false;
			for (String c : contents) {
				if (content != null && content.length() != 0) {
					if (c != null && c.length() != 0) {
						if (!content.equals(c)) {
							if (content.contains(c)) {
								contains = true;
								break;
							}
						}
					}
				}
			}

			if (!contains) {
				list.add(content);
			}
		}

		String[] ret = new String[list.size()];
		list.toArray(ret);
		return ret;
	}

	/**
	 * 文字列配列用いたEqualContainsメソッド
	 */
	public boolean equalContains(String[] contents) {
		return getEqualContains(contents) != null;
	}

	/**
	 * 文字列用いたEqualContainsメソッド
	 */
	public boolean equalContains(String content) {
		// True when a whole candidate equals the text, using the list's equals test.
		return voices.contains(content);
	}

	/**
	 * 文字列用いたContainsIgnoreCaseメソッド
	 */
	public boolean containsIgnoreCase(String content) {
		// Both sides are lower-cased with the default locale before the substring test.
		for (String s : voices) {
			if (s.toLowerCase().contains(content.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 文字列用いたContainsメソッド
	 */
	public boolean contains(String content) {
		// True when any candidate contains the text as a substring.
		for (String s : voices) {
			if (s.contains(content)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 文字列配列用いたContainsメソッド
	 */
	public String getContains(String[] contents) {
		// The private helper returns "" on a miss, which is turned into null here.
		String ret = getContains(contents, -1);
		if (ret.length() == 0) {
			return null;
		}
		return ret;
	}

	/**
	 * 文字列配列用いたContainsメソッド
	 */
	private String getContains(String[] contents, int id) {
		// A negative id means an uncached lookup: the first keyword found, scanning candidates and
		// then keywords in order, is returned at once.
		if (id >= 0) {
			cachePosition[id] = -1;
		}

		String ret = "";
		for (String s : voices) {
			for (String content : contents) {
				// lastIndexOf gives the latest occurrence within this candidate, which is what the
				// end-offset comparison below needs.
				int position = s.lastIndexOf(content);
				if (position >= 0) {
					if (id < 0) {
						// 最初の一致を戻り値にする
						return content;
					}
					// 一番最後のポジションのものを返す
					if (cachePosition[id] < position + content.length()) {
						// For a cached lookup, the keyword whose match ends furthest right across
						// all candidates wins, with the earlier one kept on ties. For example, in
						// "速度を上げて高く" UP_KEYWORDS matches 上げ ending at 5 and 高く ending at 8, so 高く
						// is returned.
						cachePosition[id] = position + content.length();
						ret = content;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 文字列置き換えメソッド(同じ文字列が存在する場合は、置き換え文字列のみ抽出される)
	 */
	public boolean exchange(String from, String to) {
		// Every candidate containing from has each occurrence replaced. If the result already
		// exists in the list, the candidate is removed instead and i-- re-examines the entry that
		// shifted into its slot. Returns whether any candidate contained from.
		boolean contains = false;
		for (int i = 0; i < voices.size(); i++) {
			if (voices.get(i).contains(from)) {
				contains = true;
				String val = Utility.replaceAll(voices.get(i), from, to);

				if (voices.contains(val)) {
					voices.remove(i);
					i--;
				} else {
					voices.set(i, val);
				}
			}
		}
		return contains;
	}

	/**
	 * 指定範囲の数値だけ取得する
	 */
	public int getNumber(int min, int max) {
		// Without words, any in-range number in the converted candidates qualifies.
		return getNumber(min, max, (String[]) null);
	}

	/**
	 * 指定範囲の数値だけ取得する
	 */
	public int getNumber(int min, int max, int id) {
		// Accepts a number only when one of the ID's keywords begins right after it.
		return getNumber(min, max, KEYWORDS[id]);
	}

	/**
	 * 指定範囲の数値だけ取得する
	 */
	public int getNumber(int min, int max, String word) {
		return getNumber(min, max, new String[] { word });
	}

	/**
	 * 指定範囲の数値だけ取得する (ただし指定範囲が重なる個所は、最後に登場した数値のみ採用)
	 */
	public int getNumber(int min, int max, String[] words) {
		// ret stays -1 until a number is accepted. bef is the character index just after the last
		// accepted number, and it carries over from one candidate to the next.
		int ret = -1;
		boolean found = false;
		int bef = 0;
		StringBuffer sb = null;

		// 全ての読み上げ結果
		for (String content : voices) {
			// 変換
			content = Utility.exchangeJapaneseNum(content);

			// 読み上げ結果の全文字に対してループ
			for (int i = 0; i < content.length(); i++) {
				char c = content.charAt(i);

				// 半角数字だけ集計
				if (c >= '0' && c <= '9') {
					if (sb == null) {
						sb = new StringBuffer();
					}
					sb.append(c);
					// found is never cleared, so after the first digit every following non-digit
					// character runs the check below; with no words given, such checks find sb
					// null and accept nothing.
					found = true;
				}

				// 半角数字->それ以外だった場合
				if ((found && (c < '0' || c > '9'))
						|| content.length() - 1 == i) {
					// 引数でワードが設定されている場合は、そのワードと同じ文字列位置にあるか
					boolean equal = true;
					// With a word list, one of the words must start exactly at i, the first
					// character after the digits. A number that ends the text is checked at its
					// own last digit, so it qualifies only when no words are given.
					if (words != null && words.length != 0) {
						equal = false;
						for (String word : words) {
							if (content.indexOf(word, i) == i) {
								equal = true;
								break;
							}
						}
					} else if (sb == null) {
						equal = false;
					}

					// ワードが一致している場合のみ、数値として採用する
					if (equal) {
						// Parse failures, including digit runs too long for an int, are swallowed
						// and leave ret unchanged.
						try {
							// 文字列格納
							int value = Integer.parseInt(sb.toString());

							// 範囲内で新しい場所にある、または今までの結果が範囲外なら採用
							if ((value >= min && value <= max && (i > bef
									|| ret > max || ret < min))
									|| ((ret < 0 || i > bef) && (ret > max || ret < min))) {
								// An in-range value replaces ret when it ends later or ret is out
								// of range; an out-of-range value is taken only while ret is unset
								// or also out of range. With min 1 and max 10, "3ページと5ページ" returns
								// 5, "20と3" returns 3 and "3と20" returns 3.
								ret = value;
								bef = i;
							}
						} catch (Exception e) {
							// 何もしない
						}
					}

					// 初期化
					sb = null;
				}
			}
		}
		return ret;
	}

	/**
	 * 数値を取得する
	 */
	public static int getNumber(String voice) {
		// Adds up every digit run in the text, so "1と2" gives 3; text without ASCII digits gives
		// -1.
		return getNumber(voice, new String[0]);
	}

	/**
	 * 数値を取得する
	 */
	public static int getNumber(String voice, String word) {
		// Only digit runs directly followed by word count, and their values are added, so
		// "3ページ5ページ" with "ページ" gives 8.
		return getNumber(voice, new String[] { word });
	}

	/**
	 * 数値を取得する
	 */
	public static int getNumber(String voice, String[] words) {
		int ret = -1;
		int bef = 0;
		StringBuffer sb = null;
		for (int i = 0; i < voice.length(); i++) {
			char c = voice.charAt(i);
			if (c >= '0' && c <= '9') {
				if (sb == null) {
					sb = new StringBuffer();
				}
				sb.append(c);
				bef = 1;
			}
			if ((bef != 0 && (c < '0' || c > '9')) || voice.length() - 1 == i) {
				boolean equal = true;
				if (words != null && words.length != 0) {
					equal = false;
					for (String word : words) {
						if (voice.indexOf(word, i) == i) {
							equal = true;
							break;
						}
					}
				} else if (sb == null) {
					equal = false;
				}
				if (equal) {
					try {
						// 文字列格納
						if (ret >= 0) {
							// A second accepted number is added to the first instead of replacing
							// it.
							ret += Integer.parseInt(sb.toString());
						} else {
							ret = Integer.parseInt(sb.toString());
						}
					} catch (Exception e) {
						// 何もしない
					}
				}
				sb = null;
			}
		}
		return ret;
	}

	/**
	 * 数値以降の文字列を取得する
	 */
	public static String getAfterNumber(String voice) {
		// Scans backwards and returns the text after the last ASCII digit, so "最初から3ページ後" gives
		// "ページ後". Returns "" when there is no digit or when the text ends in one.
		StringBuffer sb = new StringBuffer();
		boolean target = false;

		// 文字列の後ろから数字の後の文字を蓄積する
		for (int i = voice.length() - 1; i >= 0; i--) {
			char c = voice.charAt(i);
			if (c >= '0' && c <= '9') {
				target = true;
				break;
			} else {
				sb.insert(0, c);
			}
		}

		if (target) {
			return sb.toString();
		}

		// 数字がない場合カラを返却
		return "";
	}

	/**
	 * 完全一致するグループ分け
	 */
	public VoiceText getSubEquals(String[] contents) {
		// The new instance holds only candidates equal to one of contents, each added once even if
		// several match; page numbers and analysis are not carried over.
		VoiceText ret = new VoiceText(new ArrayList<String>());

		// 一致するものを抽出
		for (String voice : voices) {
			for (String content : contents) {
				if (voice.equals(content)) {
					ret.voices.add(voice);
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * 完全一致するグループ分け
	 */
	public VoiceText getSubEquals(String content) {
		String[] contents = new String[1];
		contents[0] = content;
		return getSubEquals(contents);
	}

	/**
	 * 部分一致するグループ分け
	 */
	public VoiceText getSub(String[] contents) {
		// Matches by substring instead of equality; getPageVoice uses this to keep only candidates
		// that mention ページ.
		VoiceText ret = new VoiceText(new ArrayList<String>());

		// 一致するものを抽出
		for (String voice : voices) {
			for (String content : contents) {
				if (voice.contains(content)) {
					ret.voices.add(voice);
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * 部分一致するグループ分け
	 */
	public VoiceText getSub(String content) {
		return getSub(new String[] { content });
	}

	/**
	 * 文字列配列用いたContainsメソッド
	 */
	public boolean contains(String[] contents) {
		return getContains(contents) != null;
	}

	/**
	 * 前後の文字列に挟まれた文字列を取得する
	 */
	public String getCenter(String front, String back) {
		// Returns the first non-empty extraction over the candidates in order, or "" when there is
		// none.
		String ret = "";
		for (String voice : voices) {
			ret = getCenter(voice, front, back);
			if (ret.length() != 0) {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * 前後の文字列に挟まれた文字列を取得する
	 */
	private String getCenter(String voice, String front, String back) {
		// Full- and half-width spaces are removed before searching, so all offsets refer to the
		// compacted text.
		if (voice == null || voice.length() == 0) {
			return "";
		}

		// 全角スペースを削除する
		voice = Utility.replaceAll(voice, "　", "");
		// 半角スペースも削除する
		voice = Utility.replaceAll(voice, " ", "");

		// 初期値(始まっている場合0)
		int start = 0;
		// start is the index just after the first occurrence of front, -1 when front is absent,
		// and 0 when no front is given.
		if (front != null && front.length() != 0) {
			start = voice.indexOf(front); // 検索キーワードがあるか
			if (start >= 0) {
				start += front.length();
			}
		}

		if (start >= 0) {
			// 初期値(終端を指定を代入)
			int end = voice.length();

			// back is searched only from start onward; with neither front nor back, nothing is
			// extracted.
			if ((back != null && back.length() != 0)) {
				// 検索
				end = voice.indexOf(back, start);
			} else if (front == null || front.length() == 0) {
				return ""; // 失敗
			}

			if (end >= 0) {
				// With a front only, everything after it is returned, so front "ページの" on
				// "3ページの見出し" gives "見出し". A back that is missing after start gives "".
				return voice.substring(start, end).trim();
			}
		}

		return "";
	}

	/**
	 * 前後の文字列に挟まれた文字列を取得する
	 */
	public String getCenter(String[] fronts, String[] backs) {
		// Stops at the first candidate that yields a non-empty result, trying front/back pairs in
		// the private helper's order.
		String ret = "";

		// 全ての解析結果に対してループ
		for (String voice : voices) {
			// 読み上げ単語に特殊文字列が含まれていたら、その中から探す
			ret = getCenter(voice, fronts, backs);
			if (ret.length() != 0) {
				break;
			}
		}

		return ret;
	}

	/**
	 * 前後の文字列に挟まれた文字列を全て取得する(指定語句のみの結果は除外)
	 */
	public String[] getAllCentersEx(String[] keeps, String[] keep2,
			String[] removes, String[] removes2) {

		// 全ての読み上げ結果に対してループ
		for (String mt : voices) {
			// 読み上げ結果から指定語句を削除する
			if (keeps != null) {
				// This pass only tests whether some candidate consists of nothing but the given
				// words. Any such candidate makes the whole result empty, even if other candidates
				// hold a search word.
				for (String keep : keeps) {
					mt = Utility.replaceAll(mt, keep, "");
				}
			}
			if (removes != null) {
				for (String remove : removes) {
					mt = Utility.replaceAll(mt, remove, "");
				}
			}
			if (keep2 != null) {
				for (String keep : keep2) {
					mt = Utility.replaceAll(mt, keep, "");
				}
			}
			if (removes2 != null) {
				for (String remove : removes2) {
					mt = Utility.replaceAll(mt, remove, "");
				}
			}

			// 全部削除された場合は結果が無い
			if (mt.length() == 0) {
				return new String[0];
			}
		}

		// 結果リスト
		ArrayList<String> list = new ArrayList<String>();

		// 全ての候補
		String[] centers = getAllCenters(getMatrix(keeps, keep2),
				getMatrix(removes2, removes));
		// Fronts are keeps combined with keep2, and backs are removes2 combined with removes, both
		// through getMatrix. With at most one candidate no filtering is applied, so a lone
		// candidate that contains a keep or remove word is returned as it is.
		if (centers.length <= 1) {
			return centers;
		}

		// 選んだワード候補
		String choise = null;

		// Candidates that contain a keeps or removes word, or equal a keep2 or removes2 word, are
		// set aside. The first of these is the fallback answer when nothing else survives, and the
		// surviving candidates go through removeDuplex.
		for (String ret : centers) {
			// 除外フラグ
			boolean contains = false;

			// 指定語句を含む候補は結果に含めない
			if (VoiceText.contains(ret, keeps)) {
				if (choise == null) {
					choise = ret;
				}
				contains = true;
			}
			if (!contains && VoiceText.contains(ret, removes)) {
				if (choise == null) {
					choise = ret;
				}
				contains = true;
			}
			// 指定語句と一致する候補は結果に含めない
			if (!contains && VoiceText.equalContains(ret, keep2)) {
				if (choise == null) {
					choise = ret;
				}
				contains = true;
			}
			if (!contains && VoiceText.equalContains(ret, removes2)) {
				if (choise == null) {
					choise = ret;
				}
				contains = true;
			}

			// 含めない場合
			if (!contains) {
				// 結果に追加
				list.add(ret);
			}
		}

		// 正規の結果がある場合
		if (list.size() != 0) {
			// 結果の配列を生成
			String[] rets = new String[list.size()];

			// リストを文字列配列に変換
			list.toArray(rets);

			// 他の結果を含む文字列を削除して返却
			return VoiceText.removeDuplex(rets);
		}

		// 除外単語でしか結果を出せない場合
		if (choise != null) {
			// 一つだけ結果を出す
			return new String[] { choise };
		}

		// 全ての読み上げ単語で結果が無い場合
		return new String[0];
	}

	/**
	 * 前後の文字列に挟まれた文字列を全て取得する
	 */
	public String[] getAllCenters(String[] fronts, String[] backs) {
		// Candidates are collected per voice and across voices without duplicates, in first-found
		// order.
		ArrayList<String> ret = new ArrayList<String>();

		// 全ての読み上げ単語に対してループ
		for (String voice : voices) {
			// 読み上げ単語に特殊文字列が含まれていたら、その全てを抽出する
			for (String center : getAllCenters(voice, fronts, backs)) {
				// 結果に同じ文字列が存在していない場合のみ追加
				if (!ret.contains(center)) {
					ret.add(center);
				}
			}
		}

		String[] result = new String[ret.size()];
		ret.toArray(result);
		return result;
	}

	/**
	 * 前後の文字列に挟まれた文字列を全て取得する
	 */
	private ArrayList<String> getAllCenters(String voice, String[] fronts,
			String[] backs) {
		// Unlike the private getCenter(voice, fronts, backs), this keeps every front/back pair
		// that yields text, duplicates included; callers remove the duplicates.
		ArrayList<String> ret = new ArrayList<String>();
		String tmp = "";

		// 開始文字列の配列がカラの場合
		if (fronts == null || fronts.length == 0) {
			// 全ての終端文字列に対してループ
			for (String back : backs) {
				// 目印文字列で間と終端を指定して検索
				tmp = getCenter(voice, null, back);
				if (tmp.length() != 0) {
					ret.add(tmp);
				}
			}

			// 終端文字列の配列がカラの場合
		} else if (backs == null || backs.length == 0) {
			// 全ての開始文字列に対してループ
			for (String front : fronts) {
				// 目印文字列で間と終端を指定して検索
				tmp = getCenter(voice, front, null);
				if (tmp.length() != 0) {
					ret.add(tmp);
				}
			}

			// どちらの配列もカラではない場合
		} else {
			// 全ての開始文字列に対してループ
			for (String front : fronts) {
				// 全ての終端文字列に対してループ
				for (String back : backs) {
					// 目印文字列で間と終端を指定して検索
					tmp = getCenter(voice, front, back);
					if (tmp.length() != 0) {
						ret.add(tmp);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 前後の文字列に挟まれた文字列を全て取得する
	 */
	public String[] getAllCenters(String front, String back) {
		// Empty strings count as absent, so only a non-empty marker takes part in the search.
		return getAllCenters(
				front == null || front.length() == 0 ? null : new String[] { front },
				back == null || back.length() == 0 ? null : new String[] { back });
	}

	/**
	 * 前後の文字列に挟まれた文字列を取得する
	 */
	private String getCenter(String voice, String[] fronts, String[] backs) {
		// Pairs are tried with fronts outer and backs inner, and the first non-empty extraction is
		// returned, so array order sets the priority.
		String ret = "";

		// 開始文字列の配列がカラの場合
		if (fronts == null || fronts.length == 0) {
			// 全ての終端文字列に対してループ
			for (String back : backs) {
				// 目印文字列で間と終端を指定して検索
				ret = getCenter(voice, null, back);
				if (ret.length() != 0) {
					break;
				}
			}

			// 終端文字列の配列がカラの場合
		} else if (backs == null || backs.length == 0) {
			// 全ての開始文字列に対してループ
			for (String front : fronts) {
				// 目印文字列で間と終端を指定して検索
				ret = getCenter(voice, front, null);
				if (ret.length() != 0) {
					break;
				}
			}

			// どちらの配列もカラではない場合
		} else {
			// 全ての開始文字列に対してループ
			for (String front : fronts) {
				// 全ての終端文字列に対してループ
				for (String back : backs) {
					// 目印文字列で間と終端を指定して検索
					ret = getCenter(voice, front, back);
					if (ret.length() != 0) {
						// ループ脱出
						return ret;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 前後の文字列に挟まれた文字列の最初の候補を取得する
	 */
	public String getCenterEx(String[] keeps, String[] keep2, String[] removes,
			String[] removes2) {
		// 全ての結果を取得
		String[] strs = getAllCentersEx(keeps, keep2, removes, removes2);

		// Returns "" when no candidate was found, otherwise the first one left after filtering and
		// removeDuplex.
		if (strs.length == 0) {
			return "";
		}
		return strs[0];
	}

	/**
	 * 行列計算メソッド(文字列結合)
	 */
	public static String[] getMatrix(String[] strs, String[] strs2) {
		// A null side means no combination is made: the other array object is returned unchanged.
		if (strs == null) {
			return strs2;
		}
		if (strs2 == null) {
			return strs;
		}
		// Every pair is combined in order with str outer, so {"a","b"} with {"x", null} gives
		// {"ax","a","bx","b"}. A null element contributes nothing, and two nulls stay null.
		String[] ret = new String[strs.length * strs2.length];
		int cnt = 0;
		for (String str : strs) {
			for (String str2 : strs2) {
				if (str == null) {
					if (str2 == null) {
						ret[cnt] = null;
					} else {
						ret[cnt] = str2;
					}
				} else {
					if (str2 == null) {
						ret[cnt] = str;
					} else {
						ret[cnt] = str + str2;
					}
				}
				cnt++;
			}
		}
		return ret;
	}

	/**
	 * 配列結合メソッド
	 */
	public static String[] connect(String[] strs1, String[] strs2) {
		// A null array stands for one null element, so connect(null, {"a"}) gives {null, "a"} and
		// two nulls give a one-element array holding null.
		if (strs1 == null) {
			if (strs2 == null) {
				return new String[1];
			} else {
				String[] ret = new String[strs2.length + 1];
				System.arraycopy(strs2, 0, ret, 1, strs2.length);
				return ret;
			}
		} else if (strs2 == null) {
			String[] ret = new String[strs1.length + 1];
			System.arraycopy(strs1, 0, ret, 0, strs1.length);
			return ret;
		} else {
			String[] ret = new String[strs1.length + strs2.length];
			System.arraycopy(strs1, 0, ret, 0, strs1.length);
			System.arraycopy(strs2, 0, ret, strs1.length, strs2.length);
			return ret;
		}
	}

	/**
	 * 区切り文字で分割する(区切り文字は前側に含める)
	 */
	public static String[] split(String str, String[] strs) {
		// Each piece ends with the delimiter found earliest; on equal positions the earlier array
		// entry wins, because only a strictly smaller index replaces it. For example, "次のページ" with
		// {"の"} gives {"次の", "ページ"}.
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		int index = 0;
		String tmp = null;

		while (start < str.length()) {
			index = -1;
			for (String s : strs) {
				int target = str.indexOf(s, start);
				if (target >= 0 && (index < 0 || target < index)) {
					index = target;
					tmp = s;
				}
			}

			// A delimiter sitting right at start, such as one at the very beginning of the text,
			// is skipped without producing a piece, so no piece is a bare delimiter.
			if (index > start) {
				list.add(str.substring(start, index + tmp.length()));
				start = index + tmp.length();
			} else if (index < 0) {
				// The remainder after the last delimiter becomes the final piece, and empty input
				// gives an empty array.
				list.add(str.substring(start));
				break;
			} else {
				start = index + tmp.length();
			}
		}

		String[] ret = new String[list.size()];
		list.toArray(ret);
		return ret;
	}

	/**
	 * 語幹に活用語尾を付けた文字列を追加した配列を返す
	 */
	public static String[] addKatsuyou(String[] strs, String stem, char add) {
		// Null and empty entries of strs are dropped, and a single "" is appended at the end if
		// any were present.
		ArrayList<String> list = new ArrayList<String>(6);
		boolean contain = false;

		if (strs != null) {
			for (String str : strs) {
				if (str != null && str.length() != 0) {
					list.add(str);
				} else {
					contain = true;
				}
			}
		}

		String a = "";
		// The ending character selects the kana appended to stem, so stem 戻 with 'る' adds 戻り, 戻る,
		// 戻れ, 戻ろ and 戻っ. Any other character adds nothing.
		if (add == 'く') {
			a = "いきくけこっ";
		} else if (add == 'ぐ') {
			a = "いぎぐげご";
		} else if (add == 'す') {
			a = "しすせそ";
		} else if (add == 'つ') {
			a = "ちつてとっ";
		} else if (add == 'ぬ') {
			a = "にぬねのん";
		} else if (add == 'ぶ') {
			a = "びぶべぼん";
		} else if (add == 'む') {
			a = "みむめもん";
		} else if (add == 'る') {
			a = "りるれろっ";
		} else if (add == 'う') {
			a = "いうえおっ";
		}

		for (int i = 0; i < a.length(); i++) {
			list.add(stem + a.substring(i, i + 1));
		}

		if (contain) {
			list.add("");
		}

		String[] ret = new String[list.size()];
		list.toArray(ret);
		return ret;
	}

	/**
	 * 対応するカラー値を獲得する
	 */
	public int getColorFromText(int startColor) {
		// Colour words are searched per candidate in COLORS order, where longer names such as 赤紫
		// come before 赤 so the compound wins. A later candidate that names a colour overrides an
		// earlier one.
		boolean target = false;
		int color = startColor;

		for (String voice : voices) {
			for (int i = 0; i < COLORS.length; i++) {
				if (voice.contains(COLORS[i])) {
					target = true;
					color = colorValues[i];
					break;
				}
			}
		}
		// Light or dark words adjust the found colour, or startColor when no colour was named.
		// Light is checked first, so a phrase containing both is treated as lighter.
		if (contains("薄") || contains("浅") || contains("淡") || contains("明")
				|| contains("ライト")) {
			target = true;
			color = getColorValue(color, true);
		} else if (contains("濃") || contains("深") || contains("暗")
				|| contains("ダーク")) {
			target = true;
			color = getColorValue(color, false);
		}

		if (target) {
			return color;
		}
		// 0 signals that neither a colour word nor a shade word was heard.
		return 0;
	}

	/**
	 * 濃度変換
	 */
	public int getColorValue(int color, boolean up) {
		// Works through HSV so that shade changes keep the hue.
		float[] hsv = new float[3];

		// カラーをhsvに変換
		Color.colorToHSV(color, hsv);
		// For a grey (saturation 0) only brightness moves, within 0 to 100 percent.
		if (hsv[1] == 0) {
			// 彩度０の場合は明度を変更
			hsv[2] = getTextValue((int) (hsv[2] * 100), 0, 100, 10, 25, up) / 100f;
		} else {
			// 彩度も明度も変更
			hsv[1] = getTextValue((int) (hsv[1] * 100), 20, 100, 10, 20, !up) / 100f;
			// For other colours, lighter means less saturation and more brightness. Each is kept
			// within the limits passed to getTextValue: saturation 20 to 100 and brightness 20 to
			// 80.
			hsv[2] = getTextValue((int) (hsv[2] * 100), 20, 80, 10, 20, up) / 100f;
		}

		// hsvをcolorに変換（A値は不透明）
		return Color.HSVToColor(255, hsv);
	}

	/**
	 * 音声値範囲
	 */
	public int getVoiceValue(int value, boolean up) {
		// Voice values run from 0 to 399; a plain request moves by 20 and "少し" by 10.
		return getTextValue(value, 0, 399, 5, 20, up);
	}

	/**
	 * 透明度範囲
	 */
	public int getTransValue(int value, boolean up) {
		// Transparency runs from 0 to 255, with a plain step of 35.
		return getTextValue(value, 0, 255, 10, 35, up);
	}

	/**
	 * 明度範囲
	 */
	public int getBrightnessValue(int value, boolean up) {
		// Brightness runs from 0 to 100, with a plain step of 10 and a step of 1 for phrases like
		// ほんの少し.
		return getTextValue(value, 0, 100, 1, 10, up);
	}

	/**
	 * テキスト文法処理
	 */
	public int getTextValue(int value, int min, int max, int defaultValue,
			int maxValue, boolean up) {
		// マイナスワード処理
		up = contains("ミニマム") ? !up : up;

		// 変化幅
		int result = defaultValue;

		// ミニマム has already flipped the direction at this point. A small word alone gives
		// maxValue/2 and with a とても- or そこそこ-type word gives maxValue/4. With a big word or ほんの,
		// as in ほんの少し, defaultValue is kept.
		if (contains(VALUE_SMALL)) {
			if (!contains(VALUE_BIG) && !contains(VALUE_BIG4)
					&& !contains("ほんの")) {
				if (!contains(VALUE_BIG2) && !contains(VALUE_BIG3)) {
					// 小さい変化
					result = maxValue / 2;
				} else {
					// より小さい変化
					result = maxValue / 4;
				}
			}

		} else if (contains(VALUE_SMALL2)) {
			// 微々たる変化
			result = maxValue / 4;

		} else {
			// Without small words the step starts at maxValue and grows with the first matching
			// big group: VALUE_BIG adds twice maxValue, VALUE_BIG2 once, VALUE_BIG3 half and
			// VALUE_BIG4 three times. For example, getVoiceValue(100, true) with "すごく" gives 20 +
			// 40 = 60, which results in 160.
			int change = maxValue;
			if (contains(VALUE_BIG)) {
				// 大きい
				change += maxValue * 2;

			} else if (contains(VALUE_BIG2)) {
				// 大変大きく
				change += maxValue;

			} else if (contains(VALUE_BIG3)) {
				// まあまあな変化
				change += maxValue / 2;

			} else if (contains(VALUE_BIG4)) {
				// 極端な変化
				change += maxValue * 3;
			}
			result = change;

			// A maximum word replaces the step with max, which after clamping reaches the end of
			// the range; "最" with up gives 399 for voice values. Because ミニマム is both here and the
			// direction flip, it sends the value to the end opposite the requested one.
			if (contains(VALUE_BIG_MAX)) {
				// 最大
				result = max;
			}
		}

		// The result is clamped to min and max.
		if (up) {
			// 上昇処理
			return value + result < max ? value + result : max;
		}

		// 下降処理
		return value - result > min ? value - result : min;
	}

	/**
	 * 設定項目名に対応する音声キーワードを取得する
	 */
	public static String[] getExchange(String content) {
		// Maps a setting label to the spoken words that select it, and the first matching test
		// wins. More specific labels are therefore checked first: 原文ルビ初回 before 原文ルビを, 読み上げ辞書を
		// before 辞書, and 30分延長 before 分延長.
		if (content.contains("原文ルビ初回")) {
			return new String[] { "両方", "全部", "足す", "プラス" };
		}
		if (content.contains("原文ルビを")) {
			return new String[] { "原文", "初回" };
		}
		if (content.contains("読み上げ辞書を")) {
			return new String[] { "読みあげ", "辞書", "読み上げ" };
		}
		if (content.contains("メモ一覧")) {
			return getMatrix(connect(SIORI_KEYWORDS, MEMO_KEYWORDS),
					LIST_KEYWORDS);
		}
		if (content.contains("メニュー表示")) {
			return new String[] { "メニュー" };
		}
		if (content.contains("文字選択")) {
			return new String[] { "同種", "文字", "選択", };
		}
		if (content.contains("次ページ")) {
			return new String[] { "次" };
		}
		if (content.contains("前ページ")) {
			return new String[] { "前" };
		}
		if (content.equals("見出し")) {
			return INDEX_KEYWORDS;
		}
		if (content.equals("画像一覧")) {
			return IMAGE_KEYWORDS;
		}
		if (content.contains("ウェブ検索")) {
			return new String[] { "ウェブ", "検索", "グーグル", "ネット" };
		}
		if (content.contains("しおり/はずす")) {
			return SIORI_KEYWORDS;
		}
		if (content.contains("メモ/編集")) {
			return MEMO_KEYWORDS;
		}
		if (content.contains("独自ダイアログ")) {
			return new String[] { "独自", "ダイアログ" };
		}
		if (content.contains("外部アプリ")) {
			return new String[] { "外部", "アプリ", "別" };
		}
		// Any other label containing キー is matched by its text with キー removed.
		if (content.contains("キー")) {
			return new String[] { Utility.replaceAll(content, "キー", "") };
		}
		if (content.contains("半角英数")) {
			return new String[] { "半角", "英", "数", "記号", "全部", "両方" };
		}
		if (content.contains("注記のみ")) {
			return NOTE_KEYWORDS;
		}
		// 無効設定
		if (content.contains("横組み禁止") || content.contains("スリープにしない")
				|| content.contains("通知しない") || content.contains("表示しない")
				|| content.contains("処理しない") || content.equals("なし")) {
			return OFF_KEYWORDS;
		}
		if (content.contains("本体設定")) {
			return new String[] { "本体", "システム", "まま" };
		}
		if (content.contains("30分延長")) {
			return new String[] { "30分", "30" };
		}
		// Other extension labels reduce to their minute count, so "1ページ5分延長" gives "5".
		if (content.contains("分延長")) {
			return new String[] { Utility.replaceAll(
					Utility.replaceAll(content, "1ページ", ""), "分延長", "") };
		}
		if (content.contains("逆に固定")) {
			return new String[] { "逆に固定", "逆", };
		}
		if (content.contains("ダイアログを")) {
			return new String[] { "ダイアログ", "表示" };
		}
		if (content.contains("ダウンロードのみ")) {
			return new String[] { "のみ", "だけ" };
		}
		if (content.contains("ダウンロードして")) {
			return new String[] { "して", "読む" };
		}
		if (content.contains("作品毎")) {
			return new String[] { "作品", "毎回" };
		}
		if (content.contains("最後の通知")) {
			return new String[] { "最後", "のみ", "ひとつ", "一個" };
		}
		if (content.contains("表示する")) {
			return VoiceText.ON_KEYWORDS;
		}
		if (content.equals("大")) {
			return new String[] { "だい", "台", "大きく", "大きい" };
		}
		if (content.contains("司書を呼ぶ")) {
			return VoiceText.connect(LIBRARIAN_KEYWORDS,
					new String[] { "呼ぶ" });
		}
		if (content.contains("読み上げ開始")) {
			return new String[] { "読みあげ", "読み上げ", "開始", "終了" };
		}
		// 辞書
		if (content.contains("辞書")) {
			return VoiceText.DICTIONARY_KEYWORDS;
		}
		// 作品内
		if (content.contains("作品内")) {
			return new String[] { "作品内", "作品中", "この作品", };
		}
		// 字体
		if (content.contains("字体")) {
			return VoiceText.JITAI_KEYWORDS;
		}
		// テーマ設定
		if (content.contains("Material黒")) {
			return new String[] { "リアル黒", "リアルくろ", "Material黒", "リアルブラック",
					"Material black" };
		}
		// テーマ設定
		if (content.contains("Material白")) {
			return new String[] { "リアル白", "リアルしろ", "Material白", "リアルホワイト",
					"Material white" };
		}
		// テーマ設定
		if (content.contains("Holo黒")) {
			return new String[] { "ホロ黒", "ホロクロ", "ホロウ黒", "フォロー黒", "フォロークロウ",
					"Holo黒", "ホロブラック", "フォローブラック", "Holo black" };
		}
		// テーマ設定
		if (content.contains("Holo白")) {
			return new String[] { "ホロ白", "ホロシロ", "ホロウ白", "フォロー白", "フォローしろ",
					"おもしろ", "Holo白", "ホロホワイト", "フォローホワイト", "Holo white" };
		}
		// テーマ設定
		if (content.equals("黒")) {
			return new String[] { "黒", "ブラック", "black" };
		}
		if (content.equals("使用する")) {
			return new String[] { "使う", "使え", "使って", "する", "して", "しろ",
					"たい", "ます" };
		}
		if (content.equals("使用しない")) {
			return new String[] { "使うな", "するな", "ない", "ません" };
		}
		// Labels not listed above are matched by their own text.
		return new String[] { content };
	}

	/**
	 * ページテキストを取得する
	 */
	private boolean getPageVoice() {
		// ページ音声の抽出
		PageVoice ret = getEqualPageVoice(FIRST_PAGE_KEYWORDS, 1, "");
		// Exact whole-candidate phrases are tried in a fixed priority: first page, last page, next
		// and previous chains, current page, and then a bare number. The first hit becomes
		// pageVoice.
		if (ret == null) {
			ret = getEqualPageVoice(FIRST_PAGE_KEYWORDS2, 1, "の" + "ページ");
			if (ret == null) {
				ret = getEqualPageVoice(FIRST_PAGE_KEYWORDS3, 1, "ページ");
				if (ret == null) {
					ret = getEqualPageVoice(LAST_PAGE_KEYWORDS, this.lastpage,
							"");
					if (ret == null) {
						ret = getEqualPageVoice(LAST_PAGE_KEYWORDS2,
								this.lastpage, "の" + "ページ");
						if (ret == null) {
							ret = getEqualPageVoice(LAST_PAGE_KEYWORDS3,
									this.lastpage, "ページ");
							if (ret == null) {
								ret = getEqualCountPageVoice("次", "の",
										"ページ", +1);
								if (ret == null) {
									ret = getEqualCountPageVoice("前", "の",
											"ページ", -1);
									if (ret == null) {
										ret = getEqualPageVoice(
												CURRENT_PAGE_KEYWORDS,
												this.currentpage, "");
										if (ret == null) {
											ret = getIntegerPageVoice();
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Only when no exact phrase matched are candidates containing ページ parsed piece by piece;
		// the best parse is kept in pageVoice, and the method returns true either way.
		if (ret != null) {
			this.pageVoice = ret;
		} else {
			// ページ文字列を含めるグループの生成
			VoiceText sub = this.getSub("ページ");
			// VoiceText.split keeps each の on the piece before it, so a phrase splits into pieces
			// like "この" and "ページから2ページ後".
			String[] keepWords = new String[] { "の" };

			// 全ての解析結果に対してループ
			for (String voice : sub.voices) {
				// 「の」で分割する
				String[] splitContent = VoiceText.split(voice, keepWords);
				String pages = "";
				int page = 0; // ヒットしたページ番号

				// first records that the latest anchor was the end of the book, so a later "から N"
				// counts backwards from it.
				boolean first = false;
				for (String s : splitContent) {
					if (s.length() != 0) {
						// 先頭の数字を取得
						if (contains(s, FIRST_PAGE_KEYWORDS2)
								|| contains(s, FIRST_PAGE_KEYWORDS3)) {
							// 先頭のページ指定語句が存在する場合
							int i = getNumber(s);
							// 最初から3ページ目 gives 3 and 最初から3ページ後 gives 4. 先頭 contains the next word
							// 先, so only the text after the number is checked.
							if (i >= 0) {
								// 値が代入されている場合ページ数変数に格納
								if (contains(getAfterNumber(s), NEXT_PAGE_KEYWORDS)) {
									pages = "最初から" + i + "ページ後";
									page = i + 1;
								} else {
									pages = "最初から" + i + "ページ目";
									page = 1 + (i - 1);
								}
							} else {
								// 値が代入されていない場合
								pages = "最初" + "のページ";
								page = 1;
							}
							first = false;
						} else if (contains(s, LAST_PAGE_KEYWORDS2)
								|| contains(s, LAST_PAGE_KEYWORDS3)) {
							// 最後ページ指定語句が存在する場合
							page = lastpage;
							// With lastpage 100, "最後から3ページ前" gives 97 and "最後から3ページ目" gives 98.
							int i = getNumber(s);
							if (i >= 0) {
								// 値が代入されている場合ページ数変数から値を減算
								if (contains(s, PREV_PAGE_KEYWORDS)) {
									page -= i;
									pages = "最後から" + i + "ページ前";
								} else {
									page -= i - 1;
									pages = "最後から" + i + "ページ目";
								}
							} else {
								// 値が代入されていない場合
								pages = "最後" + "のページ";
							}
							first = true;
						} else if (contains(s, CURRENT_PAGE_KEYWORDS2)) {
							// 現在ページ指定語句が存在する場合
							page = currentpage;
							int i = getNumber(s);
							if (i >= 0) {
								// 値が代入されている場合ページ数変数に加減算
								if (contains(s, NEXT_PAGE_KEYWORDS)) {
									page += i;
									pages = "元のページから" + i + "ページ後";
								} else if (contains(s, PREV_PAGE_KEYWORDS)) {
									page -= i;
									pages = "元のページから" + i + "ページ前";
								} else {
									page += i - 1;
									pages = "元のページから" + i + "ページ目";
								}
							} else {
								// 値が代入されていない場合
								pages = "元" + "のページ";
							}
							first = false;

						} else {
							// 次ページ語句アルゴリズム
							String nextWord = VoiceText.getContains(s,
									NEXT_PAGE_KEYWORDS);
							if (nextWord != null) {
								// A relative word with no earlier anchor starts from the current
								// page, and after an anchor it continues from that page. With
								// currentpage 10, "このページから2ページ後" gives "この" (page 10) and then 後
								// adds 2, for 12 and "元のページの2ページ後".
								if (page <= 0) {
									page = this.currentpage;
								}
								int i = getNumber(s);
								if (i >= 0) {
									page += i;
									if (pages.length() == 0) {
										pages = i + "ページ後";
									} else {
										pages += "の" + i + "ページ後";
									}
								} else if (nextWord
										.equals(NEXT_PAGE_KEYWORDS[0])) {
									// A bare 次 moves one page; other next words without a number,
									// such as 後 alone, leave the page unchanged.
									page++;
									if (pages.length() == 0) {
										pages = "次";
									} else {
										pages += "の次";
									}
								}
								first = false;
							} else {
								// 前ページ語句アルゴリズム
								String beforeWord = VoiceText.getContains(s,
										PREV_PAGE_KEYWORDS);
								if (beforeWord != null) {
									if (page <= 0) {
										page = this.currentpage;
									}
									int i = getNumber(s);
									if (i >= 0) {
										page -= i;
										if (pages.length() == 0) {
											pages = i + "ページ前";
										} else {
											pages += "の" + i + "ページ前";
										}
									} else if (beforeWord
											.equals(PREV_PAGE_KEYWORDS[0])) {
										page--;
										if (pages.length() == 0) {
											pages = "前";
										} else {
											pages += "の前";
										}
									}
									first = false;
								} else {
									// ページ指定語句アルゴリズム
									int i = getNumber(s, "ページ");
									if (i >= 0) {
										// 値が代入されている場合ページ数変数に格納
										if (s.contains("から" + i)) {
											// After an end-of-book anchor, "から N ページ" counts back
											// N-1 pages, and otherwise it counts forward. Without
											// から the number is an absolute page, so "12ページ" gives
											// 12.
											if (first) {
												page -= i - 1;
											} else {
												page += i - 1;
											}
											if (pages.length() == 0) {
												pages = i + "ページ目";
											} else {
												pages += "から" + i + "ページ目";
											}
										} else {
											page = i;
											pages = i + "ページ";
										}
									}
								}
							}
						}
					}
				}

				// Phrases that do not end in a ページ form get "のページ" appended, so getPageWord can
				// show them as they are.
				if (pages.length() != 0) {
					// 末尾が「ページ」系の語でなければ補う
					if (!pages.endsWith("ページ目") && !pages.endsWith("ページ前")
							&& !pages.endsWith("ページ後") && !pages.endsWith("ページ")) {
						pages = pages + "のページ";
					}

					// Across candidates, a later parse replaces the kept one only when its text is
					// longer. The exception is a kept ページ前 or ページ後 form, which a ページ目 form does
					// not replace.
					if (pageVoice == null) {
						pageVoice = new PageVoice(page, pages);
					} else if (pageVoice.getPageString().length() < pages
							.length()
							&& ((!pageVoice.getPageString().contains("ページ前") && !pageVoice
									.getPageString().contains("ページ後")) || !pages
									.contains("ページ目"))) {
						pageVoice = new PageVoice(page, pages);
					}
				}
			}
		}

		return true;
	}

	/**
	 * 一致文字列から対応するページを取得する
	 */
	private PageVoice getEqualPageVoice(String[] keywords, int page, String word) {
		// Matches whole candidates only, and the text is the keyword plus word: 最初 plus "のページ"
		// gives "最初のページ".
		String value = getEqualContains(keywords);
		if (value != null) {
			return new PageVoice(page, value + word);
		}
		return null;
	}

	/**
	 * 「次の次のページ」等の繰り返し語句から対応するページを取得する
	 */
	private PageVoice getEqualCountPageVoice(String word, String joint,
			String suffix, int add) {
		// Counts repetitions of word joined by joint: "次の次のページ" is found in the second round and
		// gives currentpage + 2. The loop ends once no candidate contains the growing chain.
		int value = add;
		String prev = word;
		while (contains(prev)) {
			if (equalContains(prev + joint + suffix)) {
				return new PageVoice(currentpage + value, prev + joint + suffix);
			}
			if (equalContains(prev + suffix)) {
				return new PageVoice(currentpage + value, prev + suffix);
			}
			// A bare chain such as "次の次" also counts, and is shown with the page suffix added.
			if (equalContains(prev)) {
				return new PageVoice(currentpage + value, prev + joint + suffix);
			}
			prev = prev + joint + word;
			value += add;
		}

		return null;
	}

	/**
	 * 全ての結果から数字だけを取得する
	 */
	private PageVoice getIntegerPageVoice() {
		// Takes the first candidate that is wholly a number after conversion, so "12" gives page
		// 12.
		for (String voice : voices) {
			voice = Utility.exchangeJapaneseNum(voice);
			try {
				int v = Integer.parseInt(voice);
				return new PageVoice(v, v + "ページ");
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	/**
	 * 日本語の数値を変換する
	 */
	public boolean exchangeJapaneseNum() {
		// A converted entry equal to an existing one is removed instead, and i-- revisits the
		// shifted slot. Returns whether any entry changed or was removed.
		boolean replace = false;
		for (int i = 0; i < voices.size(); i++) {
			String val = Utility.exchangeJapaneseNum(voices.get(i));
			if (!voices.get(i).equals(val)) {
				if (voices.contains(val)) {
					voices.remove(i);
					i--;
				} else {
					voices.set(i, val);
				}
				replace = true;
			}
		}
		return replace;
	}

	/**
	 * 選択ページを取得する
	 */
	public boolean getSelectVoice() {
		// コピーを生成し、日本語の数値を変換する
		VoiceText converted = copy();
		// Numerals are converted on a copy, so voices keeps the spoken form for the other
		// analyses.
		converted.exchangeJapaneseNum();

		// selectedIdVoice is reset for each candidate, and the first candidate that yields a
		// non-blank selection ends the search. If the candidates run out without one, a blank
		// SelectedIdVoice remains; with no candidates the field is left as it was.
		for (String voice : converted.voices) {
			// 選択ページ結果を初期化
			this.selectedIdVoice = new SelectedIdVoice();
			// 選択単一ページ変数
			SelectedIdVoice sel = new SelectedIdVoice();
			// String.split drops the の, unlike VoiceText.split. first is set when a ページ piece
			// discards a pending ordinal.
			boolean first = false;

			// 選択ページを抽出する処理
			// 「の」で分割する
			String[] splitContent = voice.split("の");

			for (String s : splitContent) {
				if (s.length() != 0) {
					// Pieces with a unit such as 日, 章 or 行 are not page ordinals and are skipped,
					// so "3日" never becomes a selection.
					if (contains(s, COUNT_IGNORE_KEYWORDS)) {
						continue;
					}
					// 先頭の数字を取得
					if (contains(s, FIRST_PAGE_KEYWORDS2)
							|| contains(s, FIRST_PAGE_KEYWORDS3)) {
						// 先頭のページ指定語句が存在する場合
						int i = getNumber(s);
						// Start-relative ordinals count from 1: "最初から3つ目" selects 3, while a next
						// word after the number, such as 後, selects 4.
						if (i >= 0) {
							// 値が代入されている場合ページ数変数に格納
							String word = "から" + i + getAfterNumber(s);
							if (contains(getAfterNumber(s), NEXT_PAGE_KEYWORDS)) {
								sel = new SelectedIdVoice(i + 1, "最初" + word, SelectedIdVoice.TYPE_INDEX);
							} else {
								sel = new SelectedIdVoice(1 + (i - 1), "最初"
										+ word, SelectedIdVoice.TYPE_INDEX);
							}
						} else {
							// 値が代入されていない場合
							sel = new SelectedIdVoice(1, "最初", SelectedIdVoice.TYPE_INDEX);
						}
					} else if (contains(s, LAST_PAGE_KEYWORDS2)
							|| contains(s, LAST_PAGE_KEYWORDS3)) {
						// 最後ページ指定語句が存在する場合
						int i = getNumber(s);
						// End-relative selections are stored as negative IDs with TYPE_REVERSE.
						// The last entry is -2, "最後から i 前" is -2 - i, and other "最後から i" forms are
						// -2 - (i - 1).
						if (i >= 0) {
							// 値が代入されている場合ページ数変数から値を減算
							String word = "から" + i + getAfterNumber(s);
							if (contains(getAfterNumber(s), PREV_PAGE_KEYWORDS)) {
								sel = new SelectedIdVoice(-2 - i, "最後" + word, SelectedIdVoice.TYPE_REVERSE);
							} else {
								sel = new SelectedIdVoice(-2 - (i - 1), "最後"
										+ word, SelectedIdVoice.TYPE_REVERSE);
							}
						} else {
							// 値が代入されていない場合
							sel = new SelectedIdVoice(-2, "最後", SelectedIdVoice.TYPE_REVERSE);
						}

					} else {
						// 次ページ語句アルゴリズム
						String nextWord = VoiceText.getContains(s,
								NEXT_PAGE_KEYWORDS);
						if (nextWord != null) {
							int i = getNumber(s);
							if (i >= 0) {
								// 数字の後ろの語句を保持する
								String word = getAfterNumber(s);
								sel.add(new SelectedIdVoice(i, i + word, SelectedIdVoice.TYPE_NEXT));
							} else if (nextWord.equals(NEXT_PAGE_KEYWORDS[0])) {
								sel.add(new SelectedIdVoice(1, "次", SelectedIdVoice.TYPE_NEXT));
							}
						} else {
							// 前ページ語句アルゴリズム
							String beforeWord = VoiceText.getContains(s,
									PREV_PAGE_KEYWORDS);
							if (beforeWord != null) {
								int i = getNumber(s);
								if (i >= 0) {
									// 数字の後ろの語句を保持する
									String word = getAfterNumber(s);
									sel.add(new SelectedIdVoice(i, i + word, SelectedIdVoice.TYPE_PREVIOUS));
								} else if (beforeWord
										.equals(PREV_PAGE_KEYWORDS[0])) {
									sel.add(new SelectedIdVoice(1, "前", SelectedIdVoice.TYPE_PREVIOUS));
								}
							} else {
								// ページ指定アルゴリズム
								String w = VoiceText.getContains(s,
										COUNT_KEYWORDS);
								// A counter word such as 番目 or 枚目 marks an ordinal, so "2番目"
								// selects index 2. "から2番目" is added in the from-here form,
								// TYPE_REVERSE with the flag set.
								if (w != null) {
									int i = getNumber(s);
									if (i >= 0) {
										// 値が代入されている場合ページ数変数に格納
										if (s.contains("から" + i)) {
											// それ以降指定モード
											sel.add(new SelectedIdVoice(i, i + w, SelectedIdVoice.TYPE_REVERSE), true);
										} else {
											sel.add(new SelectedIdVoice(i, i + w, SelectedIdVoice.TYPE_INDEX));
										}
									}
								} else {
									// A piece without page or counter words closes the pending
									// ordinal and merges it into selectedIdVoice. If that piece
									// mentions ページ, the ordinal referred to a page and is dropped
									// instead, so "2番目の見出し" yields 2 while "3番目のページ" yields no
									// selection.
									if (!sel.isBlank()) {
										if (s.contains("ページ")) {
											// 今までのデータを消去
											sel = new SelectedIdVoice();
											first = true;
											continue;
										}
										// 先頭結果を保存
										this.selectedIdVoice.add(sel);
										sel = new SelectedIdVoice();
									}
								}
							}
						}
					}
				}
			}
			// An ordinal still pending at the end of the candidate is merged as well.
			if (!sel.isBlank()) {
				// 結果を指定ワードに代入
				this.selectedIdVoice.add(sel);
			}

			if (this.selectedIdVoice != null && !this.selectedIdVoice.isBlank()) {
				return true;
			}
			// A candidate whose ordinal was dropped for naming a page ends the search without
			// trying later candidates.
			if (first) {
				break;
			}
		}

		return false;
	}

	/**
	 * 文字列で分割する
	 */
	public VoiceText[] divide(String front, String back) {
		// Splits each candidate at the last occurrence of front into a leading part that ends with
		// front and a trailing part. When no candidate contains front, nothing is split: the whole
		// instance goes second, or first if back is present, paired with an empty instance that
		// has no page info.
		VoiceText[] ret = new VoiceText[2];
		if (!contains(front)) {
			if (!contains(back)) {
				// 両方とも含まれない場合何もしない
				ret[0] = new VoiceText();
				ret[1] = this;
			} else {
				// 後ろのワードのみ含まれる場合
				ret[0] = this;
				ret[1] = new VoiceText();
			}
			return ret;
		}

		// 結果作成
		ArrayList<String> list1 = new ArrayList<String>();
		ArrayList<String> list2 = new ArrayList<String>();
		for (String voice : voices) {
			// 読み上げ結果から「前ワード」の位置を取得する
			int position = voice.lastIndexOf(front);
			if (position < 0) {
				// 該当ワードが無い場合は何もしない
				continue;
			}

			// A front at the very start leaves no leading part, and one at the very end leaves no
			// trailing part; duplicate parts are kept once.
			if (position != 0) {
				String s = voice.substring(0, position + front.length());
				if (!list1.contains(s)) {
					list1.add(s);
				}
			}

			if ((position + front.length()) != voice.length()) {
				String s = voice.substring(position + front.length());
				if (!list2.contains(s)) {
					list2.add(s);
				}
			}
		}

		// The leading part is analysed first, and when it names a page of 1 or more the trailing
		// part uses that page as its current page. For example, front "ページの" on "3ページの見出し" gives
		// "3ページの" (page 3) and "見出し", which is analysed from page 3.
		ret[0] = new VoiceText(list1);
		ret[0].inputBaseInfo(currentpage, lastpage);
		ret[1] = new VoiceText(list2);
		if (ret[0].getPage() < 1) {
			ret[1].inputBaseInfo(currentpage, lastpage);
		} else {
			ret[1].inputBaseInfo(ret[0].getPage(), lastpage);
		}

		return ret;
	}

	/** 結果を判別するための文字列配列 */
	private static final String[][] KEYWORDS = new String[][] { DEFAULT_KEYWORDS,
			TITLE_KEYWORDS, AUTHOR_KEYWORDS, SPEED_KEYWORDS, PITCH_KEYWORDS,
			PITCH_LOW_KEYWORDS, PITCH_HIGH_KEYWORDS, SLOW_KEYWORDS,
			RAPID_KEYWORDS, ON_KEYWORDS, OFF_KEYWORDS, UP_KEYWORDS,
			DOWN_KEYWORDS, INDEX_KEYWORDS, IMAGE_KEYWORDS, SIORI_KEYWORDS,
			MEMO_KEYWORDS, LIST_KEYWORDS, LINE_KEYWORDS, JITAI_KEYWORDS,
			DICTIONARY_KEYWORDS, LIBRARIAN_KEYWORDS };
	/** カラーキーワード */
	private static final String[] COLORS = new String[] { "藤色", "白", "ホワイト",
			"黒", "ブラック", "赤紫", "赤", "レッド", "群青", "コバルト", "青紫", "青緑", "青",
			"ブルー", "萌黄", "黄緑", "黄", "イエロー", "緑", "グリーン", "水", "シアン",
			"オレンジ", "橙", "山吹", "紫", "パープル", "マゼンタ", "灰", "グレー",
			"ショッキングピンク", "ピンク", "桃色", "焦げ茶", "焦茶", "こげ茶", "茶", "ブラウン",
			"ベージュ", "肌", "紺", "藍", "金", "ゴールド", "銀", "シルバー", "空", "桜",
			"臙脂", "えんじ", "朱", "紅", "若草", "菫", "バイオレット", "クリーム", "アイボリー",
			"カーキ", "ビリジアン", "茜" };
	/** カラー値 */
	private static final int[] colorValues = new int[] { -5197600, -1, -1,
			-16777216, -16777216, -8388480, -65536, -65536, -11768653,
			-16744193, -8355585, -16744320, -16776961, -16776961, -8323328,
			-4664832, -256, -256, -16711936, -16711936, -16711681, -16711681,
			-32768, -32768, -16304, -8388353, -8388353, -65281, -7829368,
			-7829368, -65408, -32513, -32513, -10995678, -10995678, -10995678,
			-7718144, -7718144, -2039632, -8016, -16777088, -16777088,
			-9806559, -9806559, -4144960, -4144960, -8323073, -7968, -6275008,
			-6275008, -1351423, -4054969, -3942363, -9413208, -9413208, -3144,
			-461594, -3825574, -16742037, -5163706 };
	/** 値が小さい */
	private static final String[] VALUE_SMALL = new String[] { "ちょっぴり",
			"ちょっと", "少し", "わずか", "ちょびっと" };
	/**
	 * Slight words; getTextValue uses a quarter of maxValue for them.
	 */
	private static final String[] VALUE_SMALL2 = new String[] { "微妙", "やや",
			"若干", "多少", "少々", "いくらか", "いささか", "幾分", "気持", "心持" };
	/** 値が大きい */
	private static final String[] VALUE_BIG = new String[] { "すごい", "すごく",
			"かなり", "やたら", "めちゃ", "非常に", "すこぶる", "甚だ", "大変", "相当",
			"ひどく", "やけに", "おはばに", "大幅" };
	/**
	 * These add maxValue once to the step, and next to a small word they shrink the step to a
	 * quarter.
	 */
	private static final String[] VALUE_BIG2 = new String[] { "とても",
			"とっても", "だいぶ", "結構", "随分", "ずっと", "大層" };
	/**
	 * Moderate words, which add half of maxValue to the step.
	 */
	private static final String[] VALUE_BIG3 = new String[] { "そこそこ",
			"ほどほど", "比較的", "まあ", "わりと", "なかなか", "ある程度", "わりかし" };
	/**
	 * Extreme words add three times maxValue; single characters such as 超 match anywhere inside a
	 * candidate.
	 */
	private static final String[] VALUE_BIG4 = new String[] { "超", "特", "激",
			"爆", "鬼", "極", "著しく", "はるかに" };
	/** 値が最大 */
	private static final String[] VALUE_BIG_MAX = new String[] { "最", "一番",
			"何より", "至って", "思い切り", "飛び切り", "マックス", "ミニマム" };

	/**
	 * ページ語句
	 */
	private static final String[] CURRENT_PAGE_KEYWORDS = { "このページ",
			"今のページ", "現在のページ", "現ページ", "本ページ", "当ページ" };
	/**
	 * CURRENT_PAGE_KEYWORDS must equal a whole candidate, whereas these are looked for inside one
	 * piece of a phrase.
	 */
	private static final String[] CURRENT_PAGE_KEYWORDS2 = { "この", "今の",
			"現在の", "現ページ", "本ページ", "当ページ" };
	private static final String[] FIRST_PAGE_KEYWORDS = { "先頭のページ",
			"先頭ページ", "最初のページ", "始めのページ", "トップページ", "トップのページ", "冒頭", "表紙" };
	/**
	 * Substring anchors for the first page inside longer phrases; the whole-candidate forms are in
	 * FIRST_PAGE_KEYWORDS.
	 */
	private static final String[] FIRST_PAGE_KEYWORDS2 = { "最初", "始め" };
	private static final String[] FIRST_PAGE_KEYWORDS3 = { "先頭", "トップ" };
	private static final String[] LAST_PAGE_KEYWORDS = { "最終のページ", "最終ページ",
			"最後のページ", "終わりのページ", "ラストページ", "ラストのページ" };
	private static final String[] LAST_PAGE_KEYWORDS2 = { "最後", "終わり" };
	private static final String[] LAST_PAGE_KEYWORDS3 = { "最終", "ラスト" };
	/**
	 * Index 0, 次, is the only next word that moves a page or selection without a number.
	 */
	private static final String[] NEXT_PAGE_KEYWORDS = { "次", "後", "あと", "先",
			"進", "捲", "めく" };
	/**
	 * In the same way, 前 at index 0 alone moves back one.
	 */
	private static final String[] PREV_PAGE_KEYWORDS = { "前", "戻" };
	/**
	 * Counter suffixes; getSelectVoice treats a piece that holds one of them as an ordinal.
	 */
	public final static String[] COUNT_KEYWORDS = { "個目", "番目", "枚目", "つ目",
			"項目", "個め", "番め", "枚め", "つめ" };
	/**
	 * Units that mark a number as something other than an ordinal; getSelectVoice skips any piece
	 * containing one of them.
	 */
	private static final String[] COUNT_IGNORE_KEYWORDS = { "日", "週間", "月",
			"年", "時間", "分", "秒", "文", "段落", "章", "行", "字" };

	// 検索ワード抽出用の語句
	public final static String[] SEARCHWORD_KEYWORDS = new String[] { "の",
			"って書いた", "と書いた", "って書いてある", "と書いてある", "が書いてある", "って書かれた",
			"と書かれた", "が書かれた", "って書かれている", "と書かれている", "が書かれている", "って書かれてる",
			"と書かれてる", "が書かれてる", "って記した", "と記した", "が記された", "って記してある", "と記してある",
			"って記載した", "と記載した", "が記載された", "の記載がある", "が記載してある", "って記述した",
			"と記述した", "の記述がある", "が記述された", "を含む", "を含んだ", "が含まれる", "が含まれている",
			"が入る", "が入った", "が入っている", "が入ってる", };
}
