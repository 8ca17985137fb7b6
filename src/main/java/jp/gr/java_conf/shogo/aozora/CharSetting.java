/*
 * Holds per-character drawing adjustments, a rotation angle plus x and y offsets, and looks one up
 * for a code point. Seven shared settings line up by index with seven character groups in
 * settings_str, and the code points of those groups are cached in settings_str_int when the class
 * loads. getX and getY add the offsets to overridable defaults, but for angles of 90 and -90 they
 * swap the axes against the X_/Y_ constants. getCharSetting returns a plain instance when a font
 * name is given; otherwise it returns DefaultCharSetting below SDK 23 and DefaultCharSetting2 from
 * 23 up.
 */
package jp.gr.java_conf.shogo.aozora;

import android.os.Build;

public class CharSetting
{
    public static float X_270 = 0.0f;
    public static float Y_270 = -0.15f;
    public static float X_90 = -0.1f;
    public static float Y_90 = -0.15f;
    public static final CharSetting ascii = new CharSetting(90, 0, 0.0f);
    public static final CharSetting ascii_tate = new CharSetting(0, 0.25f, 0.0f);
    /**
     * Index i applies to every character in settings_str[i], so the two arrays must keep the same
     * order and length.
     */
    public static final CharSetting[] settings = new CharSetting[] {
         new CharSetting(0, 0.6f, -0.6f),
         new CharSetting(90, 0, 0.0f),
         new CharSetting(0, 0.1f, -0.1f),
         new CharSetting(90, 0, -0.1f),
         new CharSetting(90, 0, -0.2f),
         new CharSetting(180, -0.6f, 0.0f),
         new CharSetting(180, 0.5f, 0.4f)
    };
    public static final String[] settings_str = new String[] {
        "、。．，",
        "」』）】］｝〕〉＞》｠»〙〗ー～〜－＝‐：；⇒⇔↑→↓←─┌┐└┘│─├┬┤┴┼┃┏┓┛┗┣┳┫┻╋┠┯┨┷┿┝┰┥┸╂≠≦≧∈∋⊂⊃⊆⊇≒∝∽≡∫∬∩∪∧∨≪≫≈∉⊊⊋⊄⊅",
        "ぁぃぅぇぉっゃゅょァィゥェォッャュョ",
        "―…‥",
        "「『（【［｛〔〈＜《｟«〘〖",
        "“‘",
        "”’"
    };
    public static int[][] settings_str_int = new int[settings_str.length][];
    // code points of each settings_str entry
    static {
        // Each array has one entry per char index of the string, so its length is the string's
        // char count, not its code point count.
        for (int i = 0; i < settings_str.length; ++i) {
            int[] array = new int[settings_str[i].length()];
            for (int j = 0; j < settings_str[i].length(); ++j) {
                array[j] = settings_str[i].codePointAt(j);
            }
            settings_str_int[i] = array;
        }
    }
    protected final float angle;
    protected final float x;
    protected final float y;
    public CharSetting() {
        this.angle = 0.0f;
        this.x = 0.0f;
        this.y = 0.0f;
    }
    public CharSetting(float angle, float x, float y) {
        this.angle = angle;
        this.x = x;
        this.y = y;
    }
    public float getRepeatOffset() {
        return 0.0f;
    }
    public float getTatechuuyokoOffset() {
        return 0.0f;
    }
    public float getDefaultX() {
        return 0.0f;
    }
    public float getDefaultY() {
        return 0.0f;
    }
    public float getAngle() {
        return angle;
    }
    /**
     * For angle 90 or -90, x and y swap roles and getDefaultX is ignored. For example, settings[3]
     * (90, 0, -0.1) gives X_90 + y = -0.1 + -0.1 = -0.2 here, and getY gives Y_90 - x = -0.15. Any
     * other angle adds x to getDefaultX().
     */
    public float getX()
    {
        float defaultX = getDefaultX();
        if (angle == -90f) {
            defaultX = X_270 - y;
        } else if (angle == 90f) {
            defaultX = X_90 + y;
        } else {
            defaultX += x;
        }
        return defaultX;
    }
    public float getY()
    {
        float defaultY = getDefaultY();
        if (angle == -90f) {
            defaultY = Y_270 + x;
        } else if (angle == 90f) {
            defaultY = Y_90 - x;
        } else {
            defaultY += y;
        }
        return defaultY;
    }
    /**
     * ASCII is checked first: it returns ascii when newdir is true and ascii_tate otherwise.
     * Groups 5 and 6 also map to ascii when newdir is true. The first match wins, and a null
     * result means this code point has no adjustment.
     */
    public CharSetting getSetting(int codepoint, boolean newdir)
    {
        if (Utility.isAscii(codepoint)) {
            if (newdir) {
                return ascii;
            } else {
                return ascii_tate;
            }
        }
        for (int i = 0; i < settings_str_int.length; ++i) {
            for (int j = 0; j < settings_str_int[i].length; ++j) {
                if (settings_str_int[i][j] == codepoint) {
                    if (newdir && (i == 5 || i == 6)) {
                        return ascii;
                    }
                    return settings[i];
                }
            }
        }
        return null;
    }
    public boolean isSmallDot(String text)
    {
        return false;
    }
    /**
     * A non-empty font name gets the base class, whose default positions are all zero. A null or
     * empty name picks a subclass by SDK level: below 23, or 23 and up.
     */
    public static CharSetting getCharSetting(String font)
    {
        if (font != null && font.length() != 0) {
            return new CharSetting();
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                return new DefaultCharSetting();
            } else {
                return new DefaultCharSetting2();
            }
        }
    }
    @Override
    public boolean equals(Object obj) {
        return hashCode() == obj.hashCode();
    }
}
