/*
 * Lays out and draws one book page of text on an Android `View`, with lines running right to left
 * and characters top to bottom. It maps line/character indexes to screen coordinates and back, and
 * supports zooming about a point. `setPagetext` loads the page and calls `setLayout`, which builds
 * paints and margins and places the first line according to the page's centering mode. `drawChar`
 * and its wrappers draw glyphs rotated and offset by a `CharSetting`. When buffering is on, a
 * `CharReader` thread precomputes a `CharSetting` for each non-blank character into `charlist`,
 * and `getCharSetting` reads that list under its lock. Touch coordinates go through
 * `scaleChangeX`/`scaleChangeY` to undo the zoom before hit-testing.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class VTextBufferView extends View
{
    // 文字の表示行間など
    protected Paint mPaint;     // 標準文字
    protected Paint sPaint;     // 小書き文字
    private Paint mPaintOrg;    // オリジナルフォント
    protected Paint.FontMetrics mfontMetrics;       // 標準文字フォントメトリクス
    protected Paint.FontMetrics sfontMetrics;       // 小書き文字フォントメトリクス
    private Paint.FontMetrics mfontMetricsOrg;      // オリジナルフォントメトリクス
    protected float fontSpacingM;  // フォントの行間・文字間
    protected float rowspace;                    // 行の間隔
    protected float colspace;                    // カラムの間隔
    protected int bgcolor;                                  // 背景色
    protected int fgcolor;                                  // 文字色
    protected float headerspace;                 // ヘッダーのスペース
    protected float bottomspace;                 // 下端のスペース
    protected float topspace;                    // 上端のスペース
    protected float leftstart;                     // 左端のスペース
    /**
     * X of the left edge of the first (rightmost) line; later lines sit one `getSpanX` further
     * left each.
     */
    protected float rightstart;
    /**
     * Right edge of the first line, `rightstart` plus 1.5 font spacings, used as the origin when
     * converting a touch x to a line index.
     */
    protected float rightX;
    /**
     * Bottom limit of the text area: layout height minus the bottom margin.
     */
    protected float bottomY;
    protected int yoko;                                     // 本文を横書きにする
    protected int width;                    // ビューの幅
    protected int height;                    // ビューの高さ
    /**
     * Zoom factor, kept at 1, 2, 4 or 8 by `changeScale`. `centerX`/`centerY` are in view
     * coordinates.
     */
    protected int scale;                     // 拡大率
    protected float centerX;             // 拡大の中心位置
    protected float centerY;             // 拡大の中心位置
    protected boolean buffering;            // true : 描画データをバッファリングする

    /**
     * `drawChar` compares settings with this one to decide whether a rotated long vowel mark is
     * mirrored.
     */
    protected final static CharSetting YOKO_CHAR = new CharSetting(90, 0, 0);

    private CharSetting charsetting;
    protected PageText pagetext;
    protected Book book;
    protected int pageindex;
    /**
     * One `CharSetting` per non-blank character of the page, in row-then-column order. It is
     * written by `CharReader` and read on the UI thread, so every access synchronizes on the list.
     */
    private ArrayList<CharSetting> charlist;
    private CharReader charreader;


    public VTextBufferView(Context cont, Book book, int pageindex)
    {
        this(cont, book, pageindex, false);
    }

    public VTextBufferView(Context cont, Book book, int pageindex, boolean buffering)
    {
        super(cont);
        this.buffering = buffering;
        // `readSetting` runs before `setPagetext` so `fgcolor` is known when `setLayout` colors
        // the paints.
        this.readSetting();
        // Set before `setPagetext` so that a `CharReader` started there already has a setting to
        // use.
        this.charsetting = CharSetting.getCharSetting(book.getLayout().getFont());
        if(buffering) {
            charlist = new ArrayList<CharSetting>();
        } else {
            charlist = null;
        }
        this.setPagetext(book, pageindex);
        this.initScale();
    }

    // レイアウト用
    public VTextBufferView(Context cont, AttributeSet attrs){
        // Constructor for inflation from a layout: there is no book yet and the paints stay null
        // until `setPagetext` is called with one.
        super(cont, attrs);
        this.buffering = false;
        this.pagetext = null;
        this.book = null;
        this.pageindex = 0;
        this.charlist = null;
        this.initScale();
        this.readSetting();
    }

    public void readSetting()
    {
        // `getColorPair` gives background at index 0 and foreground at index 1. `yoko` 0 makes the
        // character lookups ask for vertical settings. The paints may still be null here, hence
        // the checks; calling this again recolors paints that already exist.
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this.getContext());
        int cc[] = ColorPreference.getColorPair(
                sharedPref.getString("maincolor", ""));
        this.bgcolor = cc[0];
        this.fgcolor = cc[1];
        // `parseInt` throws if the stored "yoko" value is not a number.
        this.yoko = Integer.parseInt(
                sharedPref.getString("yoko", "0"));
        if(this.mPaint != null) {
            this.mPaint.setColor(this.fgcolor);
        }
        if(this.sPaint != null) this.sPaint.setColor(this.fgcolor);
    }

    protected void setLayout(PageLayout layout)
    {
        if(layout == null) return;

        this.charsetting = CharSetting.getCharSetting(layout.getFont());

        this.mPaint = layout.getPaint();
        this.mPaint.setColor(this.fgcolor);
        this.mfontMetrics = mPaint.getFontMetrics();
        // `mPaintOrg` is read from the layout again; its font metrics are fetched only when
        // `drawCharMOrg` first runs.
        this.mPaintOrg = layout.getPaint();

        this.sPaint = layout.getSmallPaint();
        this.sPaint.setColor(this.fgcolor);
        this.sfontMetrics = sPaint.getFontMetrics();

        this.fontSpacingM = mPaint.getFontSpacing();
        this.rowspace = layout.getRowspace();
        this.colspace = layout.getColspace();
        this.headerspace = layout.getHeaderSpace(this.getContext());
        // Text starts below the header, so the header height is folded into the top margin.
        this.topspace = layout.getTop() + this.headerspace;
        this.bottomspace = layout.getBottom();
        this.bottomY = layout.getHeight() - bottomspace;

        // 1 : 中央寄せ, 2 : 左寄せ
        if(this.book != null && this.pagetext != null && this.pagetext.getLayoutex() == PageText.CENTER){
            // Centering example: font spacing 20 and rowspace 10 give a span of 40. Five lines
            // give twidth 5*40-10=190. With width 600 and margins 20/20, space=(560-190)/2=185,
            // rightstart=600-20-30-185=365 and leftstart=205. That leftstart is exactly where the
            // fifth line, at 365-4*40, begins.
            float twidth = this.pagetext.getRowCount() * this.getSpanX() - this.rowspace;
            float space  = (layout.getWidth() - layout.getLeft() - layout.getRight() - twidth) * 0.5f;
            this.rightstart = layout.getWidth() - layout.getRight() - this.fontSpacingM * 1.5f - space;
            this.leftstart  = layout.getLeft() + space;
        }
        else if(this.book != null && this.pagetext != null && this.pagetext.getLayoutex() == PageText.LEFT){
            // The block starts at the left margin, and its first column ends twidth to the right
            // of it.
            this.rightstart = layout.getLeft() + this.pagetext.getRowCount() * this.getSpanX() - this.rowspace - this.fontSpacingM * 1.5f;
            this.leftstart  = layout.getLeft();
        }
        else{
            // Default case: the first line sits against the right margin.
            this.rightstart = layout.getWidth() - layout.getRight() - this.fontSpacingM * 1.5f;
            this.leftstart  = layout.getLeft();
        }
        this.rightX = this.rightstart + this.fontSpacingM * 1.5f;
    }

    /**
     * A null book returns at once and keeps the previous page text. A page the book does not
     * provide becomes an empty `PageText`, so drawing and hit tests still have an object to query.
     */
    public void setPagetext(Book book, int page)
    {
        this.book = book;
        this.pageindex = page;
        if(this.book == null) return;

        this.pagetext = book.getPageText(this.pageindex);
        if(this.pagetext == null){
            this.pagetext = new PageText(book.getLayout(), 0, 0);
        }

        setLayout(book.getLayout());

        if(this.buffering){
            // finish only sets a flag, so the old thread stops at its next loop check. It is
            // waited for, so it adds nothing to the list cleared for the new page.
            if(this.charreader != null && this.charreader.isAlive()){
                this.charreader.finish();
                try {
                    this.charreader.join();
                } catch (InterruptedException e) {
                }
            }
            // The `CharReader` constructor clears `charlist` on this thread before `start`, so
            // stale entries are gone before new ones arrive.
            this.charreader = new CharReader();
            this.charreader.start();
        }
    }

    public void setPage(int page)
    {
        setPagetext(this.book, page);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The cached size bounds the zoom center in `changeScale` and `scroll`.
        this.width = this. getWidth();
        this.height = this.getHeight();
    }



    // 本文の文字位置を取得
    public float getTextX(int c) {
        return this.rightstart - c * this.getSpanX();
    }
    public float getTextY(int r) {
        return this.topspace + r * this.getSpanY();
    }

    // 約物等の空白スペースを含めた文字位置のずれを取得
    public float getSpanX() {
        return this.fontSpacingM * 1.5f + this.rowspace;
    }
    public float getSpanY() {
        return this.fontSpacingM + this.colspace;
    }


    // 画面座標位置から最も近い文字の位置を取得(yure が true なら文字のない位置は null)
    public PagePosition getNearPosition(float xx, float yy, boolean yure)
    {
        xx = scaleChangeX(xx);
        yy = scaleChangeY(yy);
        int x = Math.round((this.rightX - xx) / this.getSpanX() - 0.5f);
        int y = Math.round((yy - this.topspace) / this.getSpanY() - 0.5f);
        if(yure) {
            if (this.pagetext.isChar(x, y) == false) return null;
        }

        return new PagePosition(this.pagetext.getPage(), x, y);
    }


    public float scaleChangeX(float x)
    {
        return this.centerX + (x - this.centerX) / this.scale;
    }
    public float scaleChangeY(float y)
    {
        return this.centerY + (y - this.centerY) / this.scale;
    }


    /**
     * `count` is a character count over the book. Subtracting the page's start count gives a
     * `charlist` index. While the reader has not reached that entry, the same setting is computed
     * directly, so the result does not depend on the thread's progress. The lookup lines up only
     * if `count` skips blanks the same way `CharReader` does.
     */
    protected CharSetting getCharSetting(int c, int count)
    {
        if(this.buffering){
            count -= this.pagetext.getStartCount();
            synchronized(charlist) {
                if(charlist.size() > count) return charlist.get(count);
            }
        }

        return this.charsetting.getSetting(c, this.yoko == 0);
    }

    public CharSetting getCharsetting() {
        return this.charsetting;
    }

    public CharSetting getCharsetting(int c) {
        return this.charsetting.getSetting(c, this.yoko == 0);
    }

    public void drawMark(Canvas canvas, float x, float y, int color, int strokeColor, int radius)
    {
        int cc = this.sPaint.getColor();

        this.sPaint.setColor(color);
        canvas.drawCircle(x,y, radius, this.sPaint);
        this.sPaint.setColor(cc);


        cc = this.mPaint.getColor();

        this.mPaint.setColor(strokeColor);
        this.mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, radius, this.mPaint);
        this.mPaint.setStyle(Paint.Style.FILL);

        this.mPaint.setColor(cc);
    }


    public void drawCharM(Canvas canvas, int c, float x, float y)
    {
        this.drawCharM(canvas, c, x, y, null, false, false);
    }
    public void drawCharS(Canvas canvas, int c, float x, float y)
    {
        this.drawCharS(canvas, c, x, y, null, false, false);
    }

    public void drawCharM(Canvas canvas, int c, float x, float y, CharSetting cs)
    {
        this.drawCharM(canvas, c, x, y, cs, false, false);
    }
    public void drawCharMOrg(Canvas canvas, int c, float x, float y, CharSetting cs)
    {
        // Metrics for this paint are computed lazily on first use, and it is colored at that
        // point.
        if(mfontMetricsOrg == null){
            this.mPaintOrg.setColor(this.fgcolor);
            mfontMetricsOrg = this.mPaintOrg.getFontMetrics();
        }
        this.drawChar(canvas, String.valueOf(Character.toChars(c)), x, y, cs, this.mPaintOrg, mfontMetricsOrg, false, false);
    }
    public void drawCharS(Canvas canvas, int c, float x, float y, CharSetting cs)
    {
        this.drawCharS(canvas, c, x, y, cs, false, false);
    }

    public void drawCharM(Canvas canvas, int c, float x, float y, CharSetting cs, boolean skew, boolean shadow)
    {
        this.drawChar(canvas, String.valueOf(Character.toChars(c)), x, y, cs, this.mPaint, this.mfontMetrics, skew, shadow);

    }
    public void drawCharS(Canvas canvas, int c, float x, float y, CharSetting cs, boolean skew, boolean shadow)
    {
        this.drawChar(canvas, String.valueOf(Character.toChars(c)), x, y, cs, this.sPaint, this.sfontMetrics, skew, shadow);
    }

    public void drawStringM(Canvas canvas, String s, float x, float y, CharSetting cs, boolean skew, boolean shadow)
    {
        float xx = this.mPaint.measureText(s);
        this.drawChar(canvas, s, x + (this.fontSpacingM - xx) / 2f + this.fontSpacingM * this.charsetting.getTatechuuyokoOffset(), y, cs, this.mPaint, this.mfontMetrics, skew, shadow);
    }
    public void drawStringS(Canvas canvas, String s, float x, float y, CharSetting cs, boolean skew, boolean shadow)
    {
        float xx = this.sPaint.measureText(s);
        float yy = this.sPaint.getFontSpacing();
        this.drawChar(canvas, s, x + (yy - xx) / 2f + yy * this.charsetting.getTatechuuyokoOffset(), y, cs, this.sPaint, this.sfontMetrics, skew, shadow);
    }
    public void drawStringM(Canvas canvas, String s, float x, float y)
    {
        this.drawChar(canvas, s, x, y, null, this.mPaint, this.mfontMetrics, false, false);
    }

    /**
     * (x, y) is the top-left of the character cell. The canvas is rotated about that point by the
     * setting's angle, and the baseline is then moved so the glyph lands in the cell. `fm.top` is
     * negative, so `y -= fm.top` moves the baseline down. `dx`/`dy` are further offsets in units
     * of font spacing.
     */
    private void drawChar(Canvas canvas, String c, float x, float y, CharSetting cs, Paint paint, Paint.FontMetrics fm, boolean skew, boolean shadow)
    {
        float fsize = paint.getFontSpacing();
        float dx = this.charsetting.getDefaultX();
        float dy = this.charsetting.getDefaultY();

        if(cs != null) {
            if (cs.getAngle() != 0) {
                canvas.save();
                canvas.rotate(cs.getAngle(), x, y);
            }

            if(cs.getAngle() == -90) {
                y += fsize;
                x += fm.top;
            }
            else if(cs.getAngle() == 90) {
                // A long vowel mark turned by 90 degrees is also flipped vertically, unless its
                // setting equals `YOKO_CHAR`.
                if ("ー".equals(c) && !YOKO_CHAR.equals(cs)) {
                    canvas.scale(1.0f, -1.0f, x, y);
                    y += fsize;
                    x += fm.top + fsize;
                } else {
                    x += fm.bottom;
                }
            }
            else if(cs.getAngle() == 0){
                y -= fm.top;
            }
            else{
                // Any other angle, such as 180, shifts the origin back by one font size on both
                // axes.
                x -= fsize;
                y -= fsize + fm.top;
            }
            dx = cs.getX();
            dy = cs.getY();
        }
        else{
            y -= fm.top;
        }

        if(skew) {
            // A save is made here only if rotation has not already made one, so the single
            // `restore` below stays balanced.
            if(cs == null || cs.getAngle() == 0) {
                canvas.save();
            }
            canvas.skew(-0.1f, 0.0f);
            // `skew(-0.1, 0)` moves each point left by 0.1·y, so adding 0.1·y keeps the glyph at
            // its intended x.
            x = (float)(x + y * 0.1);
        }

        x = x + fsize * dx;
        y = y + fsize * dy;

        canvas.drawText(c, x, y, paint);
        // The shadow is the same text drawn again one pixel right and down.
        if(shadow) canvas.drawText(c, x + 1.0f, y + 1.0f, paint);

        if((cs != null && cs.getAngle() != 0) || skew) {
            canvas.restore();
        }
    }


    // 画面座標位置に最も近い拡張を取得
    public Extension getExtension(float x, float y)
    {
        x = scaleChangeX(x);
        y = scaleChangeY(y);

        ArrayList<Extension> list = book.getExtension(this.pageindex);

        float mdiff = this.fontSpacingM * 2;
        Extension select = null;
        for(Extension ex : list){
            float ax, ay;
            if(ex.getType() == 11 ||
               ex.getType() == -1 ||
               ex.getType() == 21 ||
               ex.getType() == 20 ||
               ex.getType() == 22
            ){
                PagePosition spos = this.pagetext.getPagePosition(ex.getStart());
                if(spos == null) continue;
                ax = this.getTextX(spos.getRow()) + this.fontSpacingM;
                ay = this.getTextY(spos.getCol());
            }
            else if(ex.getType() == 12){
                PagePosition spos = this.pagetext.getPagePosition(ex.getStart());
                if(spos == null) continue;
                ax = this.getTextX(spos.getRow()) + this.fontSpacingM;
                ay = this.getTextY(spos.getCol()) + this.fontSpacingM;
            }
            else{
                continue;
            }

            float diff = (float)Math.sqrt(Math.pow(ax - x, 2.0) + Math.pow(ay - y, 2.0));
            if(diff < mdiff){
                mdiff = diff;
                select = ex;
            }
        }
        return select;
    }

    public void changeScale(float x, float y, boolean up)
    {
        int ss;
        if(up && this.scale < 8){
            ss = this.scale * 2;
        }
        else if(up){
            return;
        }
        else if(this.scale > 1){
            ss = this.scale / 2;
        }
        else{
            return;
        }

        if(ss == 1) {
            this.initScale();
        }
        else {
            float sx = this.scaleChangeX(x);
            this.centerX = (sx * ss - x) / (ss - 1);
            if(this.centerX < 0)               this.centerX = 0;
            else if(this.centerX > this.width) this.centerX = this.width;

            float sy = this.scaleChangeY(y);
            this.centerY = (sy * ss - y) / (ss - 1);
            if(this.centerY < 0)                this.centerY = 0;
            else if(this.centerY > this.height) this.centerY = this.height;

            this.scale = ss;
        }

        this.invalidate();
    }

    public void initScale()
    {
        this.scale   = 1;
        this.centerX = 0;
        this.centerY = 0;
    }

    public void scroll(float x, float y)
    {
        boolean redraw = false;
        if(this.scale == 1) return;

        float xx = this.centerX + x / this.scale;
        if(xx >= 0 && xx <= this.width){
            this.centerX = xx;
            redraw = true;
        }

        float yy = this.centerY + y / this.scale;
        if(yy >= 0 && yy <= this.height){
            this.centerY = yy;
            redraw = true;
        }

        if(redraw) this.invalidate();
    }



    /**
     * Fills `charlist` for the current `pagetext`. `finish` is volatile so that a call from
     * another thread ends the loops at their next check.
     */
    private class CharReader extends Thread
    {
        private volatile boolean finish;
        public CharReader()
        {
            this.finish = false;
            // `charlist` is created only when buffering, and only buffering views create a
            // `CharReader`.
            charlist.clear();
        }

        public void run()
        {
            if(book == null) return;

            for(int i=0 ; finish == false && i<pagetext.getRowCount() ; i++) {
                for(int j=0 ; finish == false && j<pagetext.getColCount(i) ; j++) {
                    int c = pagetext.get(i, j);
                    // Blank characters get no entry, so `charlist` indexes count non-blank
                    // characters only.
                    if(Utility.isBlank(c)) continue;
                    synchronized(charlist) {
                        charlist.add(charsetting.getSetting(c, yoko == 0));
                    }
                }
            }
        }
        public void finish()
        {
            this.finish = true;
        }
    }

}
