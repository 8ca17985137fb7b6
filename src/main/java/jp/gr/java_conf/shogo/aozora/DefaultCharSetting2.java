/*
 * A second table of per-character drawing adjustments, searched the same way as DefaultCharSetting
 * but with 11 rows. Opening and closing brackets share rows here, and a row of marks such as ※ and
 * ○ is added. Row i of settings_str selects settings[i], the strings become code point tables at
 * class load, and ASCII gets the inherited ascii or ascii_tate setting. The overrides return this
 * set's own offsets and a zero tatechuuyoko offset, and they never report a small dot.
 */
package jp.gr.java_conf.shogo.aozora;

public class DefaultCharSetting2 extends CharSetting {
    
    /**
     * 句読点(読点・句点・ピリオド・コンマ)
     */
    private static final DefaultCharSetting2 contact = new DefaultCharSetting2(0, 0.5f, -0.55f);
    
    /**
     * 鉤括弧類
     */
    private static final DefaultCharSetting2 paranthesis1 = new DefaultCharSetting2(90f, 0f, 0f);
    
    /**
     * その他の括弧類
     */
    private static final DefaultCharSetting2 paranthesis2 = new DefaultCharSetting2(90f, 0.01f, 0f);
    
    /**
     * 小文字(っゃゅょ)
     */
    private static final DefaultCharSetting2 small = new DefaultCharSetting2(0f, 0.1f, -0.2f);
    
    /**
     * 波線・二重線類
     */
    private static final DefaultCharSetting2 doublebar = new DefaultCharSetting2(90f, 0f, 0f);
    
    /**
     * 記号
     */
    private static final DefaultCharSetting2 symbol = new DefaultCharSetting2(90f, 0f, 0f);
    
    /**
     * 記号2
     */
    private static final DefaultCharSetting2 symbol2 = new DefaultCharSetting2(90f, 0.3f, 0.05f);
    
    /**
     * 引用符(開き)
     */
    private static final DefaultCharSetting2 openquote = new DefaultCharSetting2(180f, 0f, 0f);
    
    /**
     * 引用符(閉じ)
     */
    private static final DefaultCharSetting2 closequote = new DefaultCharSetting2(180f, 0.6f, 0.2f);
    
    /**
     * 記号(長音記号)
     */
    private static final DefaultCharSetting2 chouonpu = new DefaultCharSetting2(90f, 0.04f, 0.1f);
    
    /**
     * 丸記号
     */
    private static final DefaultCharSetting2 round = new DefaultCharSetting2(90f, 0.05f, 0.15f);
    
    /**
     * Index-aligned with settings_str. The quote rows are at 7 and 8 here, which the check in
     * getSetting relies on, and round is the last row.
     */
    public static final DefaultCharSetting2[] settings = new DefaultCharSetting2[] {
        contact, paranthesis1, paranthesis2, small, doublebar, symbol, symbol2,
        openquote, closequote, chouonpu, round
    };
    
    public static final String[] settings_str = new String[]{
            "、。．，",
            "「『」』",
            "（【［｛〔〈＜《｟«〘〖）】］｝〕〉＞》｠»〙〗",
            "ぁぃぅぇぉっゃゅょァィゥェォッャュョ",
            "～〜－‐＝⇒⇔",
            "：；―↑→↓←┌┐└┘│─├┬┤┴┼┃┏┓┛┗┣┳┫┻╋┠┯┨┷┿┝┰┥┸╂≠≦≧∈∋⊂⊃⊆⊇≒∝∽≡∫∬∩∪∧∨≪≫≈∉⊊⊋⊄⊅",
            "…‥",
            "“‘",
            "”’",
            "ー",
            "※○◎●□■◆◇"
    };
    
    public static int[][] settings_str_int = new int[settings_str.length][];
    static {
        for (int i = 0; i < settings_str.length; i++) {
            // One slot per char. All listed characters are single-char code points.
            settings_str_int[i] = new int[settings_str[i].length()];
            for (int j = 0; j < settings_str[i].length(); j++) {
                settings_str_int[i][j] = settings_str[i].codePointAt(j);
            }
        }
    }
    
    public DefaultCharSetting2() {
        
    }
    
    public DefaultCharSetting2(float rotate, float left, float top) {
        super(rotate, left, top);
    }
    
    /**
     * A linear search that returns the setting of the first matching row, or null for a non-ASCII
     * code point found in no row. For example, '○' is in row 10 and gets round, built with 90,
     * 0.05, 0.15, while '」' shares row 1 with '「'.
     */
    public CharSetting getSetting(int code, boolean isMain) {
        if (Utility.isAscii(code)) {
            return (isMain) ? ascii : ascii_tate;
        } else {
            for (int i = 0; i < settings_str_int.length; i++) {
                for (int j = 0; j < settings_str_int[i].length; j++) {
                    if (settings_str_int[i][j] == code) {
                        // When isMain is true, quote marks use the ascii setting instead of their
                        // entries rotated by 180. The indexes differ from DefaultCharSetting's 9
                        // and 10 only because the rows are laid out differently.
                        if ((isMain && (i == 7 || i == 8))) {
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

    @Override
    public float getRepeatOffset() {
        return 0.18f;
    }

    @Override
    public float getDefaultX() {
        return 0.06f;
    }

    @Override
    public float getDefaultY() {
        return -0.06f;
    }

    @Override
    public float getTatechuuyokoOffset() {
        return 0f;
    }

    @Override
    public boolean isSmallDot(String str) {
        // No mark counts as a small dot in this set.
        return false;
    }


}
