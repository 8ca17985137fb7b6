/*
 * A file-picker dialog lists the entries of one folder, filtered by a case-insensitive regex and
 * sorted by a comparator. Beside that list it shows a breadcrumb list of the folder's ancestors.
 * Taps on folders or breadcrumb entries go through setLastPath, which pushes the old folder onto
 * the history stack used by the back button; update then rebuilds the lists. Files are picked with
 * a single tap or, for TEXT only, several at once after a long press, and images and non-ZIP fonts
 * first pass through a preview dialog. On stop, the filter, sort order and folder are saved under
 * keys ending in the caller's id, and the listener receives the selected files, or an empty list
 * when nothing was confirmed.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileSelectDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * File kinds passed as type. They choose the default filter, whether long-press multi-select
     * is enabled, and whether a tap opens a preview first.
     */
    public final static int TEXT = 0;
    public final static int IMAGE = 1;
    public final static int FONT = 2;
    public final static int DICTIONARY = 3;
    public final static int BACKUP = 4;
    public final static int TTSDIC = 5;

    /**
     * Preference key prefixes, each joined with the dialog id so every id keeps its own folder,
     * filter and sort settings; savePath writes the same path key.
     */
    public final static String KEY_PATH = "lastpath-";
    private final static String KEY_FILTER = "filefilter-";
    private final static String KEY_SORT = "filesort-";
    private final static String KEY_SORT_DEC = "filesortdec-";

    /**
     * Fallback folder used by the home button and whenever the saved or current folder cannot be
     * listed.
     */
    private File defaultpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private FileSelectListener listener;
    private ArrayAdapter<FileEx> parentadapter;
    private FileAdapter filelistadapter;
    private Button okbutton;
    private ListView pathlist, filelist;
    private TextView fileinfotext;
    /**
     * Stack of previously shown folders: setLastPath pushes onto the end and the back button pops
     * from the end.
     */
    private ArrayList<File> history;
    private ImageButton home, config, sort, back;

    private File lastpath;
    private MyFileFilter filefilter;
    private FileCompare filecompare;
    /**
     * True while multi-select mode is on; the OK button then confirms instead of cancelling.
     */
    private boolean multiple;
    /**
     * Set just before dismiss when the selection should be delivered; onStop reads it and clears
     * it.
     */
    private boolean ret;
    private int type;
    /**
     * id, not type, picks the title and the suffix of every preference key.
     */
    private int id;
    private SharedPreferences pref;

    /**
     * Wires the views, restores this id's filter, sort and folder from preferences, sizes the
     * window and shows the first listing.
     */
    public FileSelectDialog(Context context, FileSelectListener listener, int type, int id) {
        super(context);
        this.listener = listener;
        this.type = type;
        this.id = id;
        this.ret = false;
        setTitle(getTitle());
        setContentView(R.layout.fileselect);

        history = new ArrayList<File>();
        pathlist = (ListView)findViewById(R.id.pathlist);
        filelist = (ListView)findViewById(R.id.filelist);
        pathlist.setOnItemClickListener(this);

        filelist.setOnItemClickListener(this);
        if (type == TEXT) {
            // Long press is registered only for TEXT, so only text picks can enter multi-select.
            filelist.setOnItemLongClickListener(this);
        }

        okbutton = (Button)findViewById(R.id.okbutton);
        okbutton.setOnClickListener(this);
        fileinfotext = (TextView)findViewById(R.id.fileinfotext);
        home = (ImageButton)findViewById(R.id.homeButton);
        home.setOnClickListener(this);
        config = (ImageButton)findViewById(R.id.configButton);
        config.setOnClickListener(this);
        sort = (ImageButton)findViewById(R.id.sortButton);
        sort.setOnClickListener(this);
        back = (ImageButton)findViewById(R.id.backButton);
        back.setOnClickListener(this);
        back.setEnabled(false);

        pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // The saved filter wins over the type's default. If the saved text does not compile as a
        // regex, MyFileFilter is left with no pattern and every file is shown.
        String filter = pref.getString(KEY_FILTER + id, getDefaultFilter());
        this.filefilter = new MyFileFilter(filter);
        int sort = pref.getInt(KEY_SORT + id, FileCompare.NAME);
        boolean dec = pref.getBoolean(KEY_SORT_DEC + id, false);
        this.filecompare = new FileCompare(sort, dec);

        // When no path was saved or the saved folder no longer exists, the default folder is used.
        String path = pref.getString(KEY_PATH + id, "");
        this.lastpath = new File(path);
        if (!this.lastpath.exists()) {
            this.lastpath = defaultpath;
        }

        ArrayList<FileEx> filelists = new ArrayList<FileEx>();
        this.parentadapter = new ArrayAdapter<FileEx>(context, android.R.layout.simple_list_item_1);
        pathlist.setAdapter(parentadapter);
        this.filelistadapter = new FileAdapter(context, filelists);
        filelist.setAdapter(filelistadapter);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = dm.widthPixels;
        // Leaves 0.17 inch of screen height uncovered; on a 480 dpi screen that is (int)81.6 = 81
        // pixels.
        lp.height = dm.heightPixels - (int)(dm.densityDpi * 0.17f);
        getWindow().setAttributes(lp);

        this.multiple = false;
        // Passing true builds the breadcrumb as well as the file list.
        this.update(true);
    }

    /**
     * Maps the caller's id, not type, to a title string; ids with no case, such as 0 or 3, get the
     * text-add title.
     */
    private int getTitle() {
        switch(this.id) {
        case 2:
            return R.string.background;
        case 1:
            return R.string.font;
        case 4:
            return R.string.dictionary;
        case 6:
            return R.string.restore;
        case 5:
            return R.string.omakaseimage;
        case 7:
            return R.string.ttsimporttitle;
        default:
            return R.string.textadd;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_FILTER + id, this.filefilter.getFileFilter());
        editor.putInt(KEY_SORT + id, this.filecompare.getType());
        editor.putBoolean(KEY_SORT_DEC + id, this.filecompare.getDec());
        editor.putString(KEY_PATH + id, this.lastpath.getAbsolutePath());
        // commit writes synchronously, so the values are stored before the listener runs.
        editor.commit();

        if (this.listener != null) {
            ArrayList<File> filelists = new ArrayList<File>();
            if (this.ret) {
                for (int i = 0; i < this.filelistadapter.getCount(); i++) {
                    if (this.filelistadapter.getItem(i).isSelcted()) {
                        filelists.add(this.filelistadapter.getItem(i).getFile());
                    }
                }
                this.ret = false;
            }
            listener.onFileSelected(filelists, type, id);
        }
    }

    /**
     * Rebuilds the listing of lastpath; with makeparent it also rebuilds the breadcrumb. Every
     * successful call returns to single-select mode, which drops any selection count.
     */
    private void update(boolean makeparent) {
        if (makeparent) {
            this.parentadapter.clear();
            File startpath = this.lastpath;
            // Because each entry is inserted at index 0, the top-most ancestor ends up first and
            // the current folder last. For example, /a/b gives /, /a, /a/b when all three are
            // readable. The walk stops at the first unreadable ancestor.
            this.parentadapter.insert(new FileEx(startpath), 0);
            startpath = startpath.getParentFile();
            while (startpath != null && startpath.canRead()) {
                this.parentadapter.insert(new FileEx(startpath), 0);
                startpath = startpath.getParentFile();
            }
        }

        this.filelistadapter.clear();

        // listFiles returns null when lastpath cannot be listed. Unreadable entries inside a
        // readable folder are skipped one by one.
        File[] list = this.lastpath.listFiles(this.filefilter);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].canRead()) {
                    FileEx fileinfo = new FileEx(list[i]);
                    this.filelistadapter.add(fileinfo);
                }
            }

            this.filelistadapter.sort(this.filecompare);
        } else if (!this.lastpath.equals(defaultpath)) {
            this.lastpath = defaultpath;
            update(true);
            return;
        }

        setMultiple(false);
        setText(0);
    }

    /**
     * Switches the OK button label and the adapter's selection display together.
     */
    private void setMultiple(boolean multiple) {
        this.multiple = multiple;
        if (multiple) {
            okbutton.setText(R.string.fileok);
            this.filelistadapter.setMultiple(true);
        } else {
            okbutton.setText(R.string.cancel);
            this.filelistadapter.setMultiple(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (okbutton.equals(v)) {
            // In single mode the button reads cancel, so ret stays false and onStop delivers an
            // empty list.
            if (multiple) {
                this.ret = true;
            }
            this.dismiss();
        } else if (home.equals(v)) {
            setLastPath(defaultpath);
        } else if (back.equals(v)) {
            // Pops the most recent folder without pushing the current one, unlike setLastPath, so
            // repeated back presses walk down the stack.
            this.lastpath = this.history.get(this.history.size() - 1);
            this.history.remove(this.history.size() - 1);
            this.update(true);
            back.setEnabled(this.history.size() == 0 ? false : true);
        } else if (config.equals(v)) {
            final EditText diaet = new EditText(getContext());
            diaet.setText(this.filefilter.getFileFilter());

            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.filefilter)
                .setView(diaet)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String matcher =diaet.getText().toString();
                        filefilter.setFileFilter(matcher);
                        update(false);
                    }
                })
                .setPositiveButton(R.string.filterdefault, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        filefilter.setFileFilter(getDefaultFilter());
                        update(false);
                    }
                })
                .create();

            // Keeps the soft keyboard visible while the filter field has focus.
            diaet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            dialog.show();
        } else if (sort.equals(v)) {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.sort)
                .setItems(R.array.filesort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 flips the direction. Items 1 to 4 choose a key and return to
                        // ascending, because setType clears dec. Only the order changes, so the
                        // selection marks survive.
                        switch(which) {
                        case 0:
                            filecompare.changeDec();
                            break;
                        case 1:
                            filecompare.setType(FileCompare.NAME);
                            break;
                        case 2:
                            filecompare.setType(FileCompare.EXT);
                            break;
                        case 3:
                            filecompare.setType(FileCompare.DATE);
                            break;
                        case 4:
                            filecompare.setType(FileCompare.SIZE);
                            break;
                        default:
                            break;
                        }
                        filelistadapter.sort(filecompare);
                    }
                })
                .show();
        }
    }

    /**
     * Patterns are compiled case-insensitive and must match the whole name, so "a.TXT" passes the
     * TEXT filter but "a.txt.bak" does not. htm[l]? covers htm and html, and jp[e]?g covers jpg
     * and jpeg. DICTIONARY and unknown types get an empty string, which MyFileFilter treats as no
     * filter.
     */
    private String getDefaultFilter() {
        switch(this.type) {
        case TEXT:
            return ".*\\.(txt|htm[l]?|zip)";
        case FONT:
            return ".*\\.(ttf|ttc|otf|zip)";
        case IMAGE:
            return ".*\\.(gif|bmp|jp[e]?g|png)";
        case TTSDIC:
            return ".*\\.(txt|csv)";
        case BACKUP:
            return ".*\\.zip";
        default:
            return "";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEx fi = (FileEx)parent.getItemAtPosition(position);
        if (pathlist.equals(parent)) {
            setLastPath(fi.getFile());
        } else if (filelist.equals(parent)) {
            if (fi.isDirectory()) {
                setLastPath(fi.getFile());
            } else {
                if (this.type == IMAGE) {
                    this.imagePreview(fi, position);
                } else if (this.type == FONT && !fi.getExt().equals("ZIP")) {
                    this.fontPreview(fi, position);
                } else {
                    changeSelect(fi, position);

                    // In single mode the tapped file is the only one marked, so onStop delivers
                    // exactly that file.
                    if (!this.multiple) {
                        this.ret = true;
                        this.dismiss();
                    } else {
                        countUpdate();
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FileEx fi = (FileEx)parent.getItemAtPosition(position);
        if (filelist.equals(parent)) {
            if (fi.isDirectory()) {
                setLastPath(fi.getFile());
            } else {
                if (!this.multiple) {
                    setMultiple(true);
                }
                changeSelect(fi, position);
                countUpdate();
            }
        }
        return true;
    }

    /**
     * Toggles the mark by removing the item and reinserting it, so the adapter sees a change and
     * redraws the row. position must be the item's current index, or the item moves.
     */
    private void changeSelect(FileEx fi, int position) {
        this.filelistadapter.remove(fi);
        fi.setSelcted(!fi.isSelcted());
        this.filelistadapter.insert(fi, position);
    }

    /**
     * Decodes the whole image and shrinks it to fit the screen, keeping its aspect ratio, then
     * shows it in a PreviewDialog. Exceptions are logged and the preview still opens.
     */
    private void imagePreview(FileEx fi, int position) {
        Bitmap bit = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fi.getAbsolutePath()));
            bit = BitmapFactory.decodeStream(bis);
            bis.close();

            // 画面サイズに収める
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            float width = dm.widthPixels;
            float height = dm.heightPixels;

            if (bit.getHeight() > height || bit.getWidth() > width) {
                // The smaller ratio makes both sides fit. A 2000x1000 image on a 1000x1600 screen
                // scales by min(0.5, 1.6) = 0.5, giving 1000x500.
                float scale = Math.min(width / bit.getWidth(), height / bit.getHeight());
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                Bitmap tmp = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), m, true);
                // Frees the full-size pixels once the scaled copy exists.
                bit.recycle();
                bit = tmp;
            }
        } catch (Exception e) {
            Log.d("imagePreview", Utility.toStack(e));
        }

        new PreviewDialog(getContext(), bit, R.string.imagefileconfirm, fi, position).show();
    }

    /**
     * Called from the preview's OK button. Images and fonts cannot enter multi-select, so the
     * previewed file becomes the only one marked, and ret makes onStop deliver it.
     */
    private void previewOk(FileEx fi, int position) {
        this.changeSelect(fi, position);
        this.ret = true;
        dismiss();
    }

    /**
     * Loads the font and draws a small sample into a bitmap for the preview. A font that fails to
     * load shows a toast and selects nothing.
     */
    private void fontPreview(FileEx fi, int position) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromFile(fi);
        }catch(Exception e) {
            Toast.makeText(getContext(), R.string.fonterror, Toast.LENGTH_LONG).show();
            return;
        }

        Paint paint = new Paint();
        paint.setTextSize(50f);
        paint.setTypeface(tf);
        paint.setAntiAlias(true);
        // The bitmap is 1.5 line heights wide and 2 high, with two 50px glyphs stacked on the left
        // and four 25px glyphs in a column at x = size. With a 60px spacing it is 91x121 pixels.
        float size = paint.getFontSpacing();
        Bitmap bit = Bitmap.createBitmap((int)(size * 1.5f) + 1, (int)(size * 2f) + 1, Bitmap.Config.ARGB_4444);
        bit.eraseColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        Canvas cs = new Canvas(bit);
        // Drawing at y = -top puts the glyph's top at the bitmap's upper edge, since top is
        // negative above the baseline.
        cs.drawText("青", 0, -paint.getFontMetrics().top, paint);
        cs.drawText("空", 0, -paint.getFontMetrics().top + size, paint);

        paint.setTextSize(25f);
        // The half-size glyphs step by size/2, so four of them fit in the same two lines.
        cs.drawText("あ", size, -paint.getFontMetrics().top, paint);
        cs.drawText("お", size, -paint.getFontMetrics().top + size / 2, paint);
        cs.drawText("ぞ", size, -paint.getFontMetrics().top + size, paint);
        cs.drawText("ら", size, -paint.getFontMetrics().top + size * 1.5f, paint);

        PreviewDialog dialog = new PreviewDialog(getContext(), bit, R.string.fontfileconfirm, fi, position);
        dialog.show();
    }

    /**
     * Pushes the current folder onto history only when the target differs. Re-choosing the current
     * folder therefore still refreshes the view without growing the back stack.
     */
    private void setLastPath(File path) {
        if (!this.lastpath.equals(path)) {
            this.history.add(this.lastpath);
            this.lastpath = path;
        }
        this.back.setEnabled(this.history.size() == 0 ? false : true);
        this.update(true);
    }

    /**
     * When the count reaches zero the dialog drops back to single mode, so deselecting the last
     * file turns OK back into cancel.
     */
    private void countUpdate() {
        int ct = 0;
        for (int i = 0; i < this.filelistadapter.getCount(); i++) {
            if (this.filelistadapter.getItem(i).isSelcted()) {
                ct++;
            }
        }

        if (ct == 0) {
            setMultiple(false);
        }
        setText(ct);
    }

    /**
     * Multi mode shows the count followed by the localized suffix. Otherwise it shows a hint, with
     * a separate one for TEXT, where long press is enabled.
     */
    private void setText(int ct) {
        if (this.multiple) {
            fileinfotext.setText(ct + getContext().getString(R.string.fileselected));
        } else if (type == TEXT) {
            fileinfotext.setText(R.string.selectmultifile);
        } else {
            fileinfotext.setText(R.string.selectsinglefile);
        }
    }

    /**
     * Keeps the filter text and its compiled pattern together; the text is what onStop saves.
     */
    class MyFileFilter implements FileFilter {
        private Pattern pattern;
        private String filter;

        public MyFileFilter(String filter) {
            setFileFilter(filter);
        }

        public String getFileFilter() {
            return this.filter;
        }

        public void setFileFilter(String filter) {
            // Blank text means no pattern, so every file passes.
            if (filter == null || filter.trim().length() == 0) {
                this.pattern = null;
            } else {
                try {
                    this.pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException e) {
                    return;     // 正規表現として読めないフィルタは使わず、前のフィルタのまま
                }
            }
            this.filter = filter;
        }

        @Override
        public boolean accept(File pathname) {
            // Folders always pass, so navigation is never hidden. matches() requires the entire
            // name to match, not just part of it.
            if (pathname.isDirectory()) return true;
            if (this.pattern != null && !this.pattern.matcher(pathname.getName()).matches()) return false;

            return true;
        }
    }

    /**
     * Orders folders before files and then compares within each group by the chosen key. Setting
     * dec reverses both the grouping and the key order.
     */
    class FileCompare implements Comparator<FileEx> {
        public final static int NAME = 1;
        public final static int EXT = 2;
        public final static int DATE = 3;
        public final static int SIZE = 4;

        private int type;
        private boolean dec;

        public FileCompare(int type, boolean dec) {
            this.type = type;
            this.dec = dec;
        }

        public void changeDec() {
            this.dec = !this.dec;
        }

        public void setType(int type) {
            this.type = type;
            this.dec = false;
        }

        public int getType() {
            return type;
        }

        public boolean getDec() {
            return dec;
        }

        @Override
        public int compare(FileEx object1, FileEx object2) {
            if (object1.isDirectory()) {
                if (object2.isDirectory()) {
                    return compareFile(object1, object2);
                } else {
                    // A folder sorts before a file when ascending and after it when descending.
                    return dec ? 1 : -1;
                }
            } else if (object2.isDirectory()) {
                return dec ? -1 : 1;
            } else {
                return compareFile(object1, object2);
            }
        }

        private int compareFile(FileEx object1, FileEx object2) {
            int result = 0;
            switch(type) {
            case(NAME):
                // Lowercasing both names makes the order ignore case.
                result = object1.getName().toLowerCase(Locale.JAPANESE).compareTo(object2.getName().toLowerCase(Locale.JAPANESE));
                break;
            case(EXT):
                result = object1.getExt().compareTo(object2.getExt());
                break;
            case(DATE):
                // Maps the long comparison to -1, 0 or 1, because compare must return an int.
                if (object1.getLongdate() - object2.getLongdate() > 0) result = 1;
                else if (object1.getLongdate() == object2.getLongdate()) result = 0;
                else result = -1;
                break;
            case(SIZE):
                if (object1.getLongsize() - object2.getLongsize() > 0) result = 1;
                else if (object1.getLongsize() == object2.getLongsize()) result = 0;
                else result = -1;
                break;
            }

            if (dec) {
                return -result;
            } else {
                return result;
            }
        }
    }

    /**
     * Stores the parent folder of a chosen file under this id's path key, so the next dialog with
     * that id opens there; /sdcard/book.txt stores /sdcard. path must have a parent.
     */
    public static void savePath(Context context, String path, int id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PATH + id, new File(path).getParentFile().getAbsolutePath());
        editor.commit();
     }

    /**
     * Confirmation dialog showing a preview bitmap and a message. OK selects the file through
     * previewOk, and either button also closes the preview.
     */
    class PreviewDialog extends Dialog implements View.OnClickListener {
        private Button okbutton, cancelbutton;
        private ImageView previewimage;
        private int position;
        private TextView messageview;
        private FileEx fileex;

        public PreviewDialog(Context context, Bitmap bit, int message, FileEx fileex, int position) {
            super(context);
            setTitle(R.string.preview);
            setContentView(R.layout.preview);
            setCanceledOnTouchOutside(true);
            this.fileex = fileex;
            this.position = position;
            this.okbutton = (Button)findViewById(R.id.okbutton);
            this.cancelbutton = (Button)findViewById(R.id.cancelbutton);
            this.okbutton.setOnClickListener(this);
            this.cancelbutton.setOnClickListener(this);
            this.messageview = (TextView)findViewById(R.id.message);
            this.messageview.setText(message);
            this.previewimage = (ImageView)findViewById(R.id.previewimage);
            // A null bitmap leaves the image view as laid out.
            if (bit != null) previewimage.setImageBitmap(bit);
        }

        @Override
        public void onClick(View v) {
            if (this.okbutton.equals(v)) {
                previewOk(fileex, position);
            } else if (this.cancelbutton.equals(v)) {
            }
            dismiss();
        }
    }
}
