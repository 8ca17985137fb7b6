/*
 * Holds one set of per-character drawing adjustments. Row i of settings_str lists the characters
 * that share settings[i], and getSetting finds a code point's row by linear search. The strings
 * are turned into code point tables once, when the class loads. ASCII code points skip the tables
 * and get the inherited ascii or ascii_tate setting. The remaining overrides return this set's
 * fixed offsets.
 */
package jp.gr.java_conf.shogo.aozora;

public class DefaultCharSetting extends CharSetting {
    
    /**
     * 句読点(読点・句点・ピリオド・コンマ)
     */
    private static final DefaultCharSetting contact = new DefaultCharSetting(0, 0.6f, -0.6f);
    
    /**
     * 始め括弧類
     */
    private static final DefaultCharSetting paranthesis1 = new DefaultCharSetting(90f, 0.1f, -0.15f);
    private static final DefaultCharSetting paranthesis10 = new DefaultCharSetting(90f, 0f, -0.1f);
    
    /**
     * 終わり括弧類
     */
    private static final DefaultCharSetting paranthesis2 = new DefaultCharSetting(90f, 0.05f, -0.15f);
    private static final DefaultCharSetting paranthesis20 = new DefaultCharSetting(90f, 0.05f, -0.1f);
    
    /**
     * 小文字(っゃゅょ)
     */
    private static final DefaultCharSetting small = new DefaultCharSetting(0, 0.1f, -0.1f);
    
    /**
     * 波線・二重線類
     */
    private static final DefaultCharSetting doublebar = new DefaultCharSetting(90f, 0.04f, -0.1f);
    
    /**
     * 記号
     */
    private static final DefaultCharSetting symbol = new DefaultCharSetting(90f, 0f, 0f);
    
    /**
     * 記号2
     */
    private static final DefaultCharSetting symbol2 = new DefaultCharSetting(90f, 0.3f, 0.05f);
    
    /**
     * 引用符(開き)
     */
    private static final DefaultCharSetting openquote = new DefaultCharSetting(180f, 0f, 0f);
    
    /**
     * 引用符(閉じ)
     */
    private static final DefaultCharSetting closequote = new DefaultCharSetting(180f, 0.6f, 0.2f);
    
    /**
     * 記号(長音記号)
     */
    private static final DefaultCharSetting chouonpu = new DefaultCharSetting(90f, 0.04f, 0.1f);
    
    /**
     * Must stay index-aligned with settings_str: entry i applies to the characters in row i, and
     * each has 12 rows. Reordering one without the other gives characters the wrong setting. The
     * checks in getSetting depend on the quote rows staying at 9 and 10.
     */
    public static final DefaultCharSetting[] settings = new DefaultCharSetting[] {
        contact, paranthesis1, paranthesis10, paranthesis2, paranthesis20, small, doublebar, symbol, symbol2,
        openquote, closequote, chouonpu
    };
    
    public static final String[] settings_str = new String[]{
            "、。．，",
            "「『",
            "」』",
            "（【［｛〔〈＜《｟«〘〖",
            "）】］｝〕〉＞》｠»〙〗",
            "ぁぃぅぇぉっゃゅょァィゥェォッャュョ",
            "～〜－‐＝⇒⇔",
            "：；―↑→↓←┌┐└┘│─├┬┤┴┼┃┏┓┛┗┣┳┫┻╋┠┯┨┷┿┝┰┥┸╂≠≦≧∈∋⊂⊃⊆⊇≒∝∽≡∫∬∩∪∧∨≪≫≈∉⊊⊋⊄⊅",
            "…‥",
            "“‘",
            "”’",
            "ー"
    };
    
    public static int[][] settings_str_int = new int[settings_str.length][];
    static {
        for (int i = 0; i < settings_str.length; i++) {
            // One slot per char. Every character listed is a single-char code point, so each slot
            // holds one whole character.
            settings_str_int[i] = new int[settings_str[i].length()];
            for (int j = 0; j < settings_str[i].length(); j++) {
                settings_str_int[i][j] = settings_str[i].codePointAt(j);
            }
        }
    }
    
    public DefaultCharSetting() {
        
    }
    
    /**
     * Arguments go in the order rotate, left, top. For example, the row of commas and full stops
     * uses rotation 0 with 0.6 and -0.6.
     */
    public DefaultCharSetting(float rotate, float left, float top) {
        super(rotate, left, top);
    }
    
    /**
     * Returns the setting of the first row that contains the code point, so a character listed
     * twice takes the earlier row. A non-ASCII code point found in no row gives null, which
     * callers must handle. For example, '」' is in row 2 and gets settings[2], built with 90, 0,
     * -0.1.
     */
    public CharSetting getSetting(int code, boolean isMain) {
        if (Utility.isAscii(code)) {
            return (isMain) ? ascii : ascii_tate;
        } else {
            for (int i = 0; i < settings_str_int.length; i++) {
                for (int j = 0; j < settings_str_int[i].length; j++) {
                    if (settings_str_int[i][j] == code) {
                        // When isMain is true, the quote marks in rows 9 and 10 fall back to the
                        // ascii setting instead of their entries rotated by 180.
                        if ((isMain && (i == 9 || i == 10))) {
                            return ascii;
                        } else {
                            return settings[i];
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fixed values that this set returns for the inherited hooks; DefaultCharSetting2 returns its
     * own.
     */
    @Override
    public float getRepeatOffset() {
        return 0.2f;
    }

    @Override
    public float getDefaultX() {
        return 0.05f;
    }

    @Override
    public float getDefaultY() {
        return -0.05f;
    }

    @Override
    public float getTatechuuyokoOffset() {
        return -0.1f;
    }

    @Override
    public boolean isSmallDot(String str) {
        // True for these three marks only. Any other string, null included, gives false, because
        // each literal is the receiver of equals.
        return (("﹅".equals(str))
                || ("﹆".equals(str))
                || ("◉".equals(str)));
    }


}
