package jp.gr.java_conf.shogo.aozora;

import java.util.ArrayList;
import java.util.Locale;

/** 本文中注記クラス */
public class Notation {
	/** 画像ファイル判定文字列fig */
	public final static String FIG = "fig";
	/** 画像ファイル判定文字列png */
	public final static String PNG = ".png";
	/** 画像ファイル判定文字列jpg */
	public final static String JPG = ".jpg";
	/** 画像ファイル判定文字列gif */
	public final static String GIF = ".gif";
	/** キーワードリスト */
	private ArrayList<String> keyword;
	/** 文字列本体 */
	private StringBuilder main;
	/** 注釈全文 */
	private String all;

	/**
	 * コンストラクタ
	 */
	public Notation() {
		keyword = new ArrayList<String>();
		main = new StringBuilder();
		all = "";
	}

	/**
	 * コンストラクタ
	 * @param line 本文
	 * @param index 注釈開始文字インデックス
	 */
	public Notation(String line, int index) {
		this();
		// Depth starts at 1, so index must be just past the opening '［', and nested pairs are
		// skipped. Without a closing bracket the notation stays empty with no keywords.
		int end = getClosingIndex(line, index, '［', '］');
		if (end < 0) {
			return;
		}
		this.all = line.substring(index, end);
		int start = 0;
		while (true) {
			// Text outside each quoted part goes to main, and each quoted part becomes a keyword.
			// An unclosed quote appends the rest to main unchanged.
			int key = this.all.indexOf(12300, start);
			if (key < 0) {
				main.append(this.all.substring(start));
				break;
			}
			end = getClosingIndex(this.all, key + 1, '「', '」');
			if (end < 0) {
				main.append(this.all.substring(start));
				break;
			} 
			main.append(this.all.substring(start, key));
			String word = this.all.substring(key + 1, end);
			// Nested ［＃…］ notes, 《…》 readings and ｜ marks are stripped from keywords.
			word = word.replaceAll("［＃[^］]*］", "");
			word = word.replaceAll("《[^》]*》", "");
			addKeyword(Utility.replaceAll(word, "｜", ""));
			start = end + 1;
		}
	}

	/**
	 * 対応する閉じ括弧の位置を取得する
	 * @param text 文字列
	 * @param start 開始位置
	 * @param open 開始記号
	 * @param close 終了記号
	 * @return 終了位置
	 */
	private int getClosingIndex(String text, int start, char open, char close) {
		int depth = 1;
		for (int i = start; i < text.length(); i++) {
			if (text.charAt(i) == open) {
				depth++;
			} else if (text.charAt(i) == close) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * キーワードを追加する
	 * @param word キーワード
	 */
	private void addKeyword(String word) {
		keyword.add(word);
	}

	/**
	 * キーワードを取得する
	 * @param i インデックス
	 * @return キーワード
	 */
	public String getKeyword(int i) {
		// Only indexes at or past the end return an empty string.
		if (i >= keyword.size()) {
			return "";
		}
		return keyword.get(i);
	}

	/**
	 *キーワード数を取得する
	 * @return キーワード数
	 */
	public int getKeywordCount() {
		return keyword.size();
	}

	/**
	 * Mainの中に文字列が含まれるか
	 * @param text 文字列
	 * @return 結果
	 */
	public boolean containsMain(String text) {
		return main.indexOf(text) >= 0;
	}

	/**
	 * 指定位置以降の検索でmainが文字列で始まるかを返す
	 * @param text 文字列
	 * @param i インデックス
	 * @return 始まるか
	 */
	public boolean isMain(String text, int i) {
		return main.indexOf(text, i) == i;
	}

	/**
	 * 本体を返す
	 * @return 本体
	 */
	public String getMain() {
		return main.toString();
	}

	/**
	 * 全体を返す
	 * @return 全体
	 */
	public String getAll() {
		return all;
	}

	/**
	 * 指定文字列に続く数値を取得する
	 * @param text 文字列
	 * @return 数値（文字列が無ければ-1）
	 */
	public int getNum(String text) {
		int i = main.indexOf(text);
		if (i < 0) {
			// Missing text gives -1. Otherwise the number is read right after its first
			// occurrence.
			return -1;
		}
		return BookReader.getNum(main.toString(), i + text.length()); 
	}

	@Override
	public String toString() {
		return "Notation [keyword=" + keyword + ", main=" + main + ", all="
				+ all + "]";
	}

	/**
	 * 注釈長を取得する
	 * @return 注釈長
	 */
	public int length() {
		return all.length();
	}

	/**
	 * イメージファイルの注釈か
	 * @return イメージファイルならtrue
	 */
	public boolean isImageFile() {
		int first = main.indexOf("（");
		// This needs a '（' with a later '）'. Then lowercase main must contain "（fig" or one of the
		// extensions anywhere.
		if (first >= 0 && main.indexOf("）", first + 1) >= 0) {
			String lower = getMain().toLowerCase(Locale.JAPANESE);
			if (lower.indexOf("（" + FIG) >= 0 || lower.indexOf(PNG) >= 0 
				|| lower.indexOf(JPG) >= 0 || lower.indexOf(GIF) >= 0 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 画像ファイルファイル名を取得する
	 * @return 画像ファイルファイル名
	 */
	public String getImageFilename() {
		String main = getMain();
		String tocomma = Utility.getToString(main, 0, "（", '、');
		String toparen = Utility.getToString(main, 0, "（", '）');
		// Of the text up to '、' and the text up to '）', the shorter non-empty one is returned
		// trimmed. Two non-empty candidates of equal length give an empty string.
		if (tocomma.length() != 0 && (tocomma.length() < toparen.length() || toparen.length() == 0)) {
			return tocomma.trim();
		} else if (toparen.length() != 0 && (toparen.length() < tocomma.length() || tocomma.length() == 0)) {
			return toparen.trim();
		}
		return "";
	}

	/**
	 * 画像付属テキストを取得する（注釈除去）
	 * @return 画像テキスト
	 */
	public String getImageText() {
		String text = getAll();
		// Every full-width parenthesised part and every 入る are removed: "挿絵（fig1.png）入る" gives
		// "挿絵".
		text = text.replaceAll("（[^）]+）", "");
		text = text.replaceAll("入る", "");
		return text;
	}

}
