/*
 * Holds the page geometry for vertical text and derives from it how many lines fit across the
 * screen (rowmax) and how many characters fit down each line (colmax). Raw sizes come from
 * preferences, from explicit arguments or from another instance; the font, kinsoku mode and gaiji
 * flag are read from preferences, the font is checked by checkFont, and init then measures the
 * font spacing of getPaint() to fill the two counts. Any change to size, margins, spacing or font
 * must be followed by init, as set and the static factories do, or the counts go stale.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import java.io.Serializable;

public class PageLayout implements Serializable{

	//このクラスは主に縦書きのLayoutを担う

	public static final int FONTDEFALUT = 26;	//デフォルトのフォントの大きさ
	public static final int TOPDEFALUT = 18;	//デフォルトの上余白
	public static final int BOTTOMDEFALUT = 18;	//デフォルトの下余白
	public static final int RIGHTDEFALUT = 18;	//デフォルトの右余白
	public static final int LEFTDEFALUT = 18;	//デフォルトの左余白
	public static final int ROWSPACEDEFALUT = 0;	//デフォルトの行間
	public static final int COLSPACEDEFALUT = 0;	//デフォルトの文間
	/**
	 * Kinsoku modes; only TABOO_IN changes a calculation here, reserving one character slot at the
	 * end of each line.
	 */
	public static final String TABOO_IN = "in";
	public static final String TABOO_OUT = "out";
	public static final String TABOO_NOT = "not";

	/**
	 * Converted to pixels with the scaled density in getHeaderSpace.
	 */
	private static final float HEADER_MARGIN = 20f;	//ヘッダーの高さ(dp相当)

	private static final long serialVersionUID = 217970063594887166L;

	private int width;		//このモデルの横幅(画面サイズ)
	private int height;		//このモデルの縦幅(画面サイズ)
	private int top;		//上余白
	private int bottom;		//下余白
	private int right;		//右余白
	private int left;		//左余白
	private int fontsize;	//フォントの大きさ
	private int rowspace;	//行間サイズ
	private int colspace;	//文間サイズ
	/**
	 * Derived counts, never read from preferences; only init and getDictionayLayout set them.
	 */
	private int rowmax;	//行数
	private int colmax;	//文字数
	private String font;	//フォント名
	private String taboo;	//禁則処理
	private boolean exchar;	//外字下駄対応

	public PageLayout() {
		// デフォルト(未設定)
		width = 0;
		height = 0;
		top = 0;
		bottom = 0;
		right = 0;
		left = 0;
		fontsize = 1;
		rowspace = 0;
		colspace = 0;
		rowmax = 0;
		colmax = 0;
		font = "";
		taboo = TABOO_IN;
		exchar = true;
	}

	/**
	 * 縦横書きの設定を Preferences から読み出す
	 * @param context
	 */
	public PageLayout(Context context) {
		this();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		width = shared.getInt("width", 0);
		height = shared.getInt("height", 0);
		fontsize = shared.getInt("fontsize", FONTDEFALUT);
		top = shared.getInt("top", TOPDEFALUT);
		right = shared.getInt("right", RIGHTDEFALUT);
		left = shared.getInt("left", LEFTDEFALUT);
		bottom = shared.getInt("bottom", BOTTOMDEFALUT);
		rowspace = shared.getInt("rowspace", ROWSPACEDEFALUT);
		colspace = shared.getInt("colspace", COLSPACEDEFALUT);
		font = shared.getString("font", "");
		// The font is checked before init so the spacing is measured with the typeface that will
		// be drawn.
		checkFont();
		taboo = shared.getString("kinsoku", TABOO_IN);
		exchar = shared.getBoolean("gaiji", true);

		//各カラム、行数の計算をし、セットする。
		init(context);
	}

	/**
	 * 直接縦横の数字を入れることでその設定で設定する
	 * 
	 * @param context
	 * @param width
	 * @param height
	 * @param fontsize
	 * @param top
	 * @param bottom
	 * @param right
	 * @param left
	 * @param rowspace
	 * @param colspace
	 */
	public PageLayout(Context context, 
			int width, int height, int fontsize, int top, int bottom, int right, int left, int rowspace, int colspace) {
		this();
		this.width = width;
		this.height = height;
		this.top = top;
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.fontsize = fontsize;
		this.rowspace = rowspace;
		this.colspace = colspace;

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		font = shared.getString("font", "");
		checkFont();
		taboo = shared.getString("kinsoku", TABOO_IN);
		exchar = shared.getBoolean("gaiji", true);

		//各カラム、行数の計算をし、セットする。
		init(context);
	}
	
	/**
	 * The derived counts are copied too, so the copy is usable without calling init.
	 */
	public PageLayout(PageLayout pageLayout) {
		width = pageLayout.width;
		height = pageLayout.height;
		top = pageLayout.top;
		bottom = pageLayout.bottom;
		right = pageLayout.right;
		left = pageLayout.left;
		fontsize = pageLayout.fontsize;
		rowspace = pageLayout.rowspace;
		colspace = pageLayout.colspace;
		rowmax = pageLayout.rowmax;
		colmax = pageLayout.colmax;
		font = pageLayout.font;
		taboo = pageLayout.taboo;
		exchar = pageLayout.exchar;
	}

	/**
	 * Only sizes and spacing change here; font, kinsoku and gaiji keep their current values.
	 */
	public void set(Context context, 
			int width, int height, int fontsize, int top, int bottom, int right, int left, int rowspace, int colspace) {
		this.width = width;
		this.height = height;
		this.top = top;
		this.bottom = bottom;
		this.right = right;
		this.left = left;
		this.fontsize = fontsize;
		this.rowspace = rowspace;
		this.colspace = colspace;

		//各カラム、行数の計算をし、セットする。
		init(context);
	}

	/**
	 * 元のレイアウトを複製し、横幅を 100000 にして行数・文字数を計算しなおす
	 * 
	 * @param context
	 * @param org
	 * @return
	 */
	public static PageLayout getSimpleLayout(Context context, PageLayout org) {
		PageLayout pageLayout = new PageLayout(org);
		// With margins 18 and fontSpacing 30 this gives (100000 - 36 + 15) / 45 - 0.5, about 2221
		// lines, so in practice only the line length limits the layout.
		pageLayout.width = 100000;
		pageLayout.init(context);
		return pageLayout;
	}

	public static PageLayout getDictionayLayout(Context context, PageLayout org, int width, int height) {
		PageLayout pageLayout = new PageLayout(org);
		pageLayout.width = width;
		pageLayout.height = height;
		pageLayout.init(context);
		final float fontSpacing = pageLayout.getPaint().getFontSpacing();
		final int w = width - pageLayout.right - pageLayout.left;
		// Unlike getRowMax, each line takes one full fontSpacing plus rowspace; with width 600,
		// margins 18 and fontSpacing 30, 564 / 30 - 0.5 = 18.3 gives 18 lines.
		pageLayout.rowmax = (int) ((w + pageLayout.rowspace) / (fontSpacing + pageLayout.rowspace) - 0.5f);
		return pageLayout;
	}

	/**
	 * 行文字数の初期設定を行う
	 * @param context
	 */
	private void init(Context context) {
		Paint paint = getPaint();
		final float fontSpacing = paint.getFontSpacing();

		// Both counts depend on the current fontsize and font, so init must follow any change to
		// them.
		rowmax = getRowMax(fontSpacing, rowspace);
		colmax = getColMax(getHeaderSpace(context), fontSpacing, colspace);
	}

	/**
	 * 1ページの行数(横)を返す
	 * @param fontSpacing 文字の送り幅
	 * @param rowspace 行間
	 * @return 1ページの縦行数
	 */
	public int getRowMax(float fontSpacing, int rowspace) {
		// Each line takes 1.5 times fontSpacing plus rowspace; with width 1080, margins 18,
		// rowspace 0 and fontSpacing 30, (1044 + 15) / 45 - 0.5 = 23.03 gives 23.
		return (int)((width - right - left + rowspace + fontSpacing * 0.5f) / (fontSpacing * 1.5f + rowspace) - 0.5f);
	}

	/**
	 * 1列の文字数（縦）を返す
	 * @param headerSpace ヘッダーの高さ
	 * @param fontSpacing 文字の送り幅
	 * @param colspace 文間
	 * @return 1列の文字数 (ぶら下げ禁則のときは1つ少ない)
	 */
	public int getColMax(float headerSpace, float fontSpacing, int colspace) {
		final float w = height - top - headerSpace - bottom;
		// With height 1920, top and bottom 18, a 60 px header and fontSpacing 30, 1824 / 30 - 0.5
		// = 60.3 gives 60, then 59 under TABOO_IN.
		int max = (int)((w + colspace) / (fontSpacing + colspace) - 0.5f);
		if (TABOO_IN.equals(taboo)) {
			max -= 1;
		}
		return max;
	}

	/**
	 * 指定した行数を並べたときの横方向の余りを返す
	 * @param fontSpacing 文字の送り幅
	 * @param rowspace 行間
	 * @param row 行数
	 * @return 横方向の余り
	 */
	public int getWidthRemnant(float fontSpacing, int rowspace, int row) {
		// Same terms as getRowMax; in that example row 23 leaves 1059 - (int)(45 * 23.5) = 1059 -
		// 1057 = 2 px.
		int w = width - right - left + rowspace + (int)(fontSpacing * 0.5f);

		// 文字幅(1.5倍幅) * (行数 + 0.5) を差し引いた値を求めて返す
		w = w - (int)((fontSpacing * 1.5f + rowspace) * (row + 0.5f));

		return w;
	}

	/**
	 * 指定した文字数を並べたときの縦方向の余りを返す
	 * @param headerSpace ヘッダーの高さ
	 * @param fontSpacing 文字の送り幅
	 * @param colspace 文間
	 * @param col 文字数
	 * @return 縦方向の余り
	 */
	public int getHeightRemnant(float headerSpace, float fontSpacing, int colspace, int col) {
		//ぶら下げ禁則(行末禁則)の一時調整
		int c = col;
		if (TABOO_IN.equals(taboo)) {
			c += 1;
		}
		// Under TABOO_IN the reserved slot is added back first; in the getColMax example col 59
		// becomes 60, leaving 1824 - (int)(30 * 60.5) = 9 px.
		int h = height - top - (int)headerSpace - bottom + colspace - (int)((fontSpacing + colspace) * (c + 0.5f));

		return h;
	}

	public String getFont() {
		return font;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTop() {
		return top;
	}

	public int getBottom() {
		return bottom;
	}

	public int getRight() {
		return right;
	}

	public int getLeft() {
		return left;
	}

	public int getFontsize() {
		return fontsize;
	}

	public int getRowspace() {
		return rowspace;
	}

	public int getColspace() {
		return colspace;
	}

	/**
	 * 1ページの行数を返す
	 * @return
	 */
	public int getRows() {
		return rowmax;
	}

	/**
	 * 1列の文字数を返す
	 * 禁則処理を in にしているときは最後の一字が空き状態になるので真の設定よりも1つ小さくなる
	 * @return
	 */
	public int getCols() {
		return colmax;
	}

	public String getTaboo() {
		return taboo;
	}

	/**
	 * ぶら下げ分を含めた1列の最大文字数を返す
	 * @return ぶら下げを含めた最大の文字数
	 */
	public int getRealMaxCols() {
		if (TABOO_IN.equals(taboo)) {
			return getCols() + 1;	//この数字が本当の表示列数
		} else {
			return getCols();
		}
	}

	/**
	 * 1画面の中で実際写る最大の冒頭下げ文字数を提供する
	 * @return 1列の文字数 / 2
	 */
	public int getMaxJisage() {
		// Integer half of colmax, e.g. 59 gives 29.
		return colmax / 2;
	}
	
	/**
	 * 行数・文字数・禁則・外字・フォントが同じか否かをチェックする
	 * @param compare チェック対象のMODEL
	 * @return 同じであれば true
	 */
	public boolean isLayoutEquals(PageLayout compare) {
		// 行数比較
		if (compare.getRows() != getRows()) {
			return false;
		}
		// 縦書きは行数だけでなく縦方向の文字数が重要なので、それも比較
		if (compare.getCols() != getCols()) {
			return false;
		}
		// Raw sizes and margins are not compared, so layouts with different margins but the same
		// counts, kinsoku, gaiji and font match here, unlike equals().
		if (!taboo.equals(compare.getTaboo())) {
			return false;
		}
		if (exchar != compare.isExchar()) {
			return false;
		}
		if (!font.equals(compare.getFont())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// hashCode and equals both cover every field, including the derived counts.
		final int prime = 31;
		int result = 1;
		result = prime * result + bottom;
		result = prime * result + colmax;
		result = prime * result + colspace;
		result = prime * result + (exchar ? 1231 : 1237);
		result = prime * result + ((font == null) ? 0 : font.hashCode());
		result = prime * result + fontsize;
		result = prime * result + height;
		result = prime * result + left;
		result = prime * result + right;
		result = prime * result + rowmax;
		result = prime * result + rowspace;
		result = prime * result + ((taboo == null) ? 0 : taboo.hashCode());
		result = prime * result + top;
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageLayout other = (PageLayout) obj;
		if (bottom != other.bottom)
			return false;
		if (colmax != other.colmax)
			return false;
		if (colspace != other.colspace)
			return false;
		if (exchar != other.exchar)
			return false;
		if (font == null) {
			if (other.font != null)
				return false;
		} else if (!font.equals(other.font))
			return false;
		if (fontsize != other.fontsize)
			return false;
		if (height != other.height)
			return false;
		if (left != other.left)
			return false;
		if (right != other.right)
			return false;
		if (rowmax != other.rowmax)
			return false;
		if (rowspace != other.rowspace)
			return false;
		if (taboo == null) {
			if (other.taboo != null)
				return false;
		} else if (!taboo.equals(other.taboo))
			return false;
		if (top != other.top)
			return false;
		if (width != other.width)
			return false;
		return true;
	}

	/**
	 * テキスト用のPaintを配布する
	 */
	public Paint getPaint() {
		// A new Paint on each call; an empty font name keeps the default typeface.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontsize);
		paint.setStyle(Paint.Style.FILL);
		if(!"".equals(font)){
			paint.setTypeface(SingleFont.getTypeface(font));
		}
		return paint;
	}
	public Paint getSmallPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Integer division happens before the cast, so fontsize 25 gives 12, not 12.5.
		paint.setTextSize((float)(fontsize/2));
		paint.setStyle(Paint.Style.FILL);
		if(!"".equals(font)){
			paint.setTypeface(SingleFont.getTypeface(font));
		}
		return paint;
	}
	
	public float getHeaderSpace(Context context) {
		// For example, scaledDensity 3.0 gives a 60 px header.
		return (HEADER_MARGIN * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public boolean isExchar() {
		return exchar;
	}
	
	public void checkFont() {
		// A font name the checker rejects is cleared, and getPaint then keeps the default
		// typeface.
		if (!SingleFont.checkFont(font)) {
			font = "";
		}
	}
}
