/*
 * Runs the app's settings screen: it keeps each preference's summary in step with the stored value
 * and lets the user pick a font, a background image, an omakase image and a dictionary file. A
 * file can be picked with the in-app FileSelectDialog (below API 30) or with a system picker.
 * Picks come back through onFileSelected or onActivityResult under matching ids (1 font, 2
 * backimage, 4 dictionary, 5 omakase_image). getPathFromIntent turns the URI into a readable local
 * path, copying the file into the app's external Downloads folder if it has to. The value is then
 * checked, committed to the default SharedPreferences, and shown again through setSummary. The
 * screen also starts the list download, and it can hand a changed page layout back to the caller
 * as the activity result.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Plays three listener roles: it refreshes summaries on preference changes, dispatches clicks on
 * the file, download and layout entries, and receives the in-app file dialog's result.
 */
public class SettingPreferenceActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, FileSelectListener{

	/**
	 * Most recently created screen; duplexFinish closes it when a new one opens, and onDestroy
	 * clears it only while it still points at the screen being destroyed.
	 */
	private static SettingPreferenceActivity instance;

	/**
	 * Looked up once in onCreate; onPreferenceClick compares the clicked preference against these
	 * handles to pick a branch.
	 */
	private Preference listdownload, backimage, fontpref, dictionarypref, omakaseimage;
	private Preference layoutset, dolayoutchange;
	/**
	 * Layout the caller passed under "layout". It is null when none was passed, and then
	 * dolayoutchange stays disabled; otherwise it is compared with a PageLayout built from the
	 * current settings.
	 */
	private PageLayout orglayout;
	private String title;
	/**
	 * When the caller passes 1, onResume opens the layout screen once and resets this to 0, so
	 * later resumes don't reopen it.
	 */
	private int actionId;
	/**
	 * Dialog shown last, whichever kind; onDestroy dismisses it if it is still showing when the
	 * screen goes away.
	 */
	private Dialog dialog;

	/** 青空リスト圧縮ファイル */
	public static final String AOZORALISTFILE = "list.zip";
	/**
	 * Used only when the "aozoralist" preference is absent; download reads that key first.
	 */
	private static final String AOZORALIST = "https://www.aozora.gr.jp/index_pages/list_person_all_extended.zip";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AozoraBooksActivity.setThemeEx(this);
		super.onCreate(savedInstanceState);

		// Must run before instance is reassigned: it finishes any older copy of this screen, and
		// after the assignment it would finish this one instead.
		duplexFinish();
		instance = this;
		addPreferencesFromResource(R.xml.pref);

		fontpref = findPreference("font");
		fontpref.setOnPreferenceClickListener(this);

		backimage = findPreference("backimage");
		backimage.setOnPreferenceClickListener(this);

		listdownload = findPreference("listdownload");
		listdownload.setOnPreferenceClickListener(this);

		layoutset = findPreference("layoutset");
		layoutset.setOnPreferenceClickListener(this);

		dolayoutchange = findPreference("dolayoutchange");
		dolayoutchange.setOnPreferenceClickListener(this);

		dictionarypref = findPreference("dictionary");
		dictionarypref.setOnPreferenceClickListener(this);

		omakaseimage = findPreference("omakase_image");
		omakaseimage.setOnPreferenceClickListener(this);

		// Extras from the caller; actionId defaults to 0, meaning no automatic jump to the layout
		// screen.
		Intent intent = this.getIntent();
		this.orglayout = (PageLayout)intent.getSerializableExtra("layout");
		this.title = intent.getStringExtra("title");
		this.actionId = intent.getIntExtra("actionId", 0);

		// From API 30 on, dictionary selection and its FileSelect-4 mode are disabled with a
		// not-supported summary; setSummary skips both on those versions so this text is not
		// overwritten.
		if(Build.VERSION.SDK_INT >= 30) {		// R
			dictionarypref.setEnabled(false);
			dictionarypref.setSummary(R.string.notsupport11);
			ListPreference fileselect4 = (ListPreference)getPreferenceScreen().findPreference("FileSelect-4");
			fileselect4.setEnabled(false);
			fileselect4.setSummary(R.string.notsupport11);
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A null key makes setSummary refresh every entry at once.
		setSummary(settings, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
  		// Preferenceの変更を監視
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Reset before calling openLayout, so returning from the layout screen (another onResume)
		// doesn't open it again.
		if (this.actionId == 1) {
			this.actionId = 0;
			openLayout();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
  		// Preferenceの変更を監視しない
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Leaves the field alone when a newer screen has already replaced it, so an older copy
		// finished by duplexFinish doesn't clear the live reference.
		if (instance.equals(this))
			instance = null;
	}

	/**
	 * Static so that other code can also close an open settings screen; it does nothing when none
	 * is recorded.
	 */
	public static void duplexFinish() {
		if (instance != null)
			instance.finish();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences pref, final String key) {
		setSummary(pref, key);
	}

	/**
	 * With a null key every branch runs (initial fill); with a key only the matching branches run.
	 * For example, "font" updates the font summary, the layoutset summary and the enabled state of
	 * dolayoutchange. Most list entries simply show the label of their selected entry.
	 */
	private void setSummary(SharedPreferences pref, String key) {
		if ("theme".equals(key) || key == null) {
			ListPreference theme = (ListPreference)getPreferenceScreen().findPreference("theme");
			theme.setSummary(theme.getEntry());
		}
		if ("listfont".equals(key) || key == null) {
			ListPreference listfont = (ListPreference)getPreferenceScreen().findPreference("listfont");
			listfont.setSummary(listfont.getEntry());
		}
		if ("kinsoku".equals(key) || key == null) {
			ListPreference kinsoku = (ListPreference)getPreferenceScreen().findPreference("kinsoku");
			kinsoku.setSummary(kinsoku.getEntry());
		}
		if ("yoko".equals(key) || key == null) {
			ListPreference yoko = (ListPreference)getPreferenceScreen().findPreference("yoko");
			yoko.setSummary(yoko.getEntry());
		}
		if ("header".equals(key) || key == null) {
			ListPreference header = (ListPreference)getPreferenceScreen().findPreference("header");
			header.setSummary(header.getEntry());
		}
		if ("rubyex".equals(key) || key == null) {
			ListPreference rubyex = (ListPreference)getPreferenceScreen().findPreference("rubyex");
			rubyex.setSummary(rubyex.getEntry());
		}
		if ("sleepblock".equals(key) || key == null) {
			ListPreference sleepblock = (ListPreference)getPreferenceScreen().findPreference("sleepblock");
			sleepblock.setSummary(sleepblock.getEntry());
		}
		if ("font".equals(key) || key == null) {
			// Reads from the screen's own SharedPreferences instead of pref; an empty path shows
			// the default-font label.
			String path = getPreferenceScreen().getSharedPreferences().getString("font", "");
			this.fontpref.setSummary(getFontName(this, path));
		}
		if ("backimage".equals(key) || key == null) {
			String path = getPreferenceScreen().getSharedPreferences().getString("backimage", "");
			this.backimage.setSummary(getImageName(this, path));
		}
		if ("marksize".equals(key) || key == null) {
			ListPreference marksizepref = (ListPreference)getPreferenceScreen().findPreference("marksize");
			marksizepref.setSummary(marksizepref.getEntry());
			// The color buttons are redrawn only on a real marksize change, not during the initial
			// null-key fill.
			if ("marksize".equals(key)) {
				ColorPreference colorpref = (ColorPreference)findPreference("imagemark");
				colorpref.buttonUpdate();
				colorpref = (ColorPreference)findPreference("notemark");
				colorpref.buttonUpdate();
				colorpref = (ColorPreference)findPreference("bookmarkmark");
				colorpref.buttonUpdate();
				colorpref = (ColorPreference)findPreference("memomark");
				colorpref.buttonUpdate();
			}
		}
		// Has no null-key case: the mark and selection color buttons are redrawn only when
		// maincolor itself changes.
		if ("maincolor".equals(key)) {
			ColorPreference colorpref = (ColorPreference)findPreference("imagemark");
			colorpref.buttonUpdate();
			colorpref = (ColorPreference)findPreference("notemark");
			colorpref.buttonUpdate();
			colorpref = (ColorPreference)findPreference("bookmarkmark");
			colorpref.buttonUpdate();
			colorpref = (ColorPreference)findPreference("memomark");
			colorpref.buttonUpdate();
			colorpref = (ColorPreference)findPreference("selectcolor");
			colorpref.buttonUpdate();
		}
		
		if ("listdownload".equals(key) || key == null) {
			// Shows the stored text as is; the click handler also puts the updating label here
			// while a download runs.
			String path = pref.getString("listdownload", "");
			if (path != null)
				listdownload.setSummary(path);
		}
		if ("nextpagekey".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("nextpagekey");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("prevpagekey".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("prevpagekey");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("bookupdown".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("bookupdown");
			listtmp.setSummary(listtmp.getEntry());
		}
		// Built from a fresh PageLayout of the current settings. For example, 40 columns and 17
		// rows read as 40, matrixcol, 17, matrixrow, then (680 matrixtotal).
		if ("layoutset".equals(key) || "kinsoku".equals(key) || "font".equals(key) || key == null) {
			PageLayout page = new PageLayout(this);
			layoutset.setSummary(
					Integer.toString(page.getCols()) + this.getString(R.string.matrixcol)
					+ Integer.toString(page.getRows()) + this.getString(R.string.matrixrow)
					+ " (" + Integer.toString(page.getCols() * page.getRows())
					+ this.getString(R.string.matrixtotal) + ")");
		}
		// These keys can change the page layout. The apply entry is enabled only when the caller
		// passed a layout and the current settings now produce a different one.
		if ("kinsoku".equals(key) || "layoutset".equals(key) || "font".equals(key) || "gaiji".equals(key) || "fullscreen".equals(key) || key == null) {
			if (this.orglayout == null) {
				dolayoutchange.setEnabled(false);
				dolayoutchange.setTitle(R.string.layoutcomment);
			}
			else {
				dolayoutchange.setSummary(this.title);
				PageLayout page = new PageLayout(this);
				if (!this.orglayout.equals(page))
					dolayoutchange.setEnabled(true);
				else
					dolayoutchange.setEnabled(false);
			}
		}
		if ("tappagemove".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("tappagemove");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("flingsensitivity".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("flingsensitivity");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("doubletap".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("doubletap");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("upflick".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("upflick");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("downflick".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("downflick");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("dictionary".equals(key) || key == null) {
			// Below API 30 only; onCreate has already put the not-supported text on newer
			// versions.
			if(Build.VERSION.SDK_INT < 30) {		// R
				String path = getPreferenceScreen().getSharedPreferences().getString("dictionary", "");
				this.dictionarypref.setSummary(getDictionaryName(this, path, true));
			}
		}
		if ("omakase_image".equals(key) || key == null) {
			String path = getPreferenceScreen().getSharedPreferences().getString("omakase_image", "");
			this.omakaseimage.setSummary(getImageName(this, path));
		}
		if ("downloadmenu".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("downloadmenu");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("downloadnotice".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("downloadnotice");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("downloader".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("downloader");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("FileSelect-1".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("FileSelect-1");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("FileSelect-2".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("FileSelect-2");
			listtmp.setSummary(listtmp.getEntry());
		}
		if ("FileSelect-3".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("FileSelect-3");
			listtmp.setSummary(listtmp.getEntry());
		}
		if("FileSelect-4".equals(key) || key == null) {
			if(Build.VERSION.SDK_INT < 30) {		// R
				ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("FileSelect-4");
				listtmp.setSummary(listtmp.getEntry());
			}
		}
		if ("advertisement".equals(key) || key == null) {
			ListPreference listtmp = (ListPreference)getPreferenceScreen().findPreference("advertisement");
			listtmp.setSummary(listtmp.getEntry());
		}
	}

	/**
	 * Returns the default-font label for an empty path; otherwise the last path component, e.g.
	 * "/sdcard/fonts/a.ttf" gives "a.ttf".
	 */
	public static String getFontName(Context context, String path) {
		if(path.equals("")) {
			return context.getString(R.string.defaultfont);
		}
		return (new File(path)).getName();
	}
	public static String getImageName(Context context, String path) {
		if (path.equals("")) {
			return context.getString(R.string.right_not);
		}
		return (new File(path)).getName();
	}
	/**
	 * An empty path gives the no-dictionary label. With namedisp true, a non-empty stored
	 * "dictionaryname" wins over the file name.
	 */
	public static String getDictionaryName(Context context, String path, boolean namedisp) {
		if(path.equals("")) {
			return context.getString(R.string.nodictionary);
		}
		if (namedisp) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			String dicName = settings.getString("dictionaryname", "");
			if (dicName.length() != 0)
				return dicName;
			else
				return (new File(path)).getName();
		}

		return (new File(path)).getName();
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		if(pref.equals(this.fontpref)) {
			String selectfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("FileSelect-3", "org");
			if("org".equals(selectfile)) {
				if(Build.VERSION.SDK_INT < 30) {		// R
					dialog = new FileSelectDialog(this, this, FileSelectDialog.FONT, 1);
					dialog.show();
				} else {
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					// Zip files are accepted next to fonts because setFont extracts a .ttf from a
					// .zip.
					String[] mimetypes = { "font/*", "application/zip"};
					i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
					startActivityForResult(i, 1);
				}
			}
			else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);	// 一時領域へファイルコピー版
				setIntentType(intent);
				try {
					startActivityForResult(intent, 1);
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(this, R.string.nofilechooser, Toast.LENGTH_LONG).show();
					if(Build.VERSION.SDK_INT < 30) {		// R
						dialog = new FileSelectDialog(this, this, FileSelectDialog.FONT, 1);
						dialog.show();
					}
				}
			}
			return true;
		}
		// Same flow as the font branch, with FileSelect-2, image types and id 2.
		if(pref.equals(this.backimage)) {
			String selectfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("FileSelect-2", "org");
			if("org".equals(selectfile)) {
				if(Build.VERSION.SDK_INT < 30) {		// R
					dialog = new FileSelectDialog(this, this, FileSelectDialog.IMAGE, 2);
					dialog.show();
				} else {
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(i, 2);
				}
			}
			else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);	// 一時領域へファイルコピー版
				setIntentType(intent);
				try {
					startActivityForResult(intent, 2);
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(this, R.string.nofilechooser, Toast.LENGTH_LONG).show();
					if(Build.VERSION.SDK_INT < 30) {		// R
						dialog = new FileSelectDialog(this, this, FileSelectDialog.IMAGE, 2);
						dialog.show();
					}
				}
			}
			return true;
		}
		if(pref.equals(this.listdownload)) {
			// While the summary contains the updating label, further clicks are ignored, so a
			// second download isn't started.
			String now = this.listdownload.getSummary().toString();
			if (now.indexOf(getString(R.string.updating)) >= 0)
				return true;

			final Context activity = SettingPreferenceActivity.this;
			dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.downloadok))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The summary is switched to the updating label before the download
						// starts, and it is what the check above looks for.
						listdownload.setSummary(R.string.updating);
						download(activity);
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			return true;
		}
		if(pref.equals(this.layoutset)) {
			openLayout();
			return true;
		}
		if(pref.equals(this.dolayoutchange)) {
			// setSummary enables this entry only when orglayout is non-null and differs from the
			// current layout, and this line depends on that. The comparison is repeated here, and
			// an unchanged layout returns false without a dialog.
			final PageLayout changed = new PageLayout(this);
			if (!this.orglayout.equals(changed)) {
				dialog = new AlertDialog.Builder(this)
				.setTitle(this.title)
				.setMessage(R.string.layoutchange)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Returns the new layout to the caller together with the startcount, no
						// and textno extras and the data URI it passed in (defaults 0, -1, -1),
						// then closes the screen.
						Intent intent = new Intent();
						intent.putExtra("layout", changed);
						int startcount = getIntent().getIntExtra("startcount", 0);
						intent.putExtra("startcount", startcount);
						int no = getIntent().getIntExtra("no", -1);
						intent.putExtra("no", no);
						int textno = getIntent().getIntExtra("textno", -1);
						intent.putExtra("textno", textno);
						intent.setData(getIntent().getData());
						setResult(RESULT_OK, intent);						
						finish();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
				return true;
			}
			return false;
		}
		if(pref.equals(this.dictionarypref)) {
			String selectfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("FileSelect-4", "org");
			if("org".equals(selectfile)) {
				if(Build.VERSION.SDK_INT < 30) {		// R
					dialog = new FileSelectDialog(this, this, FileSelectDialog.DICTIONARY, 4);
					dialog.show();
				} else {
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(i, 4);
				}
			}
			else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);	// 一時領域へファイルコピー版
				setIntentType(intent);
				try {
					startActivityForResult(intent, 4);
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(this, R.string.nofilechooser, Toast.LENGTH_LONG).show();
					if(Build.VERSION.SDK_INT < 30) {		// R
						dialog = new FileSelectDialog(this, this, FileSelectDialog.DICTIONARY, 4);
						dialog.show();
					}
				}
			}
			return true;
		}
		if(pref.equals(this.omakaseimage)) {
			// Shares the FileSelect-2 mode with the background image, but uses id 5 so the result
			// is stored under "omakase_image".
			String selectfile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("FileSelect-2", "org");
			if("org".equals(selectfile)) {
				if(Build.VERSION.SDK_INT < 30) {		// R
					dialog = new FileSelectDialog(this, this, FileSelectDialog.IMAGE, 5);
					dialog.show();
				} else {
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(i, 5);
				}
			}
			else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);	// 一時領域へファイルコピー版
				setIntentType(intent);
				try {
					startActivityForResult(intent, 5);
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(this, R.string.nofilechooser, Toast.LENGTH_LONG).show();
					if(Build.VERSION.SDK_INT < 30) {		// R
						dialog = new FileSelectDialog(this, this, FileSelectDialog.IMAGE, 5);
						dialog.show();
					}
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * The layout screen gets orglayout only if the caller supplied one. Its result, request 3,
	 * only refreshes the layoutset summary, whatever the result code.
	 */
	private void openLayout() {
		Intent intent = new Intent(getApplicationContext(), LayoutSettingActivity.class);
		if (this.orglayout != null)
			intent.putExtra("layout", this.orglayout);
		startActivityForResult(intent, 3);
	}

	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 1) {
			setFont(resultCode, intent);
		}
		else if (requestCode == 2) {
			setImagePath(resultCode, intent, "backimage");
		}
		else if (requestCode == 3) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			setSummary(settings, "layoutset");
		}
		else if (requestCode == 4) {
			setDictionary(resultCode, intent);
		}
		else if (requestCode == 5) {
			setImagePath(resultCode, intent, "omakase_image");
		}
	}
	/**
	 * A null path means the file could not be resolved or copied, and the old setting is kept.
	 * Cancelling the picker stores "" and so clears the image.
	 */
	private void setImagePath(int resultCode, Intent intent, String key) {	// 画像ファイル選択
		if (resultCode == RESULT_OK) {
			String path = getPathFromIntent(intent);
			if (path == null)
				return;
			// Also saved through FileSelectDialog.savePath under the matching id (2 or 5).
			setImagePath(path, key);

            if (key.equals("backimage"))
                FileSelectDialog.savePath(this, path, 2);
            else
                FileSelectDialog.savePath(this, path, 5);
		}
		else {
			setImagePath("", key);
		}
	}
	public String getPathFromIntent(Intent intent) {
		return getPathFromIntent(this, intent);
	}
	/**
	 * Tries three sources in turn. First the URI path, cut to start at the external storage root
	 * if that appears in it, e.g. "/x/storage/emulated/0/a.png" becomes
	 * "/storage/emulated/0/a.png". Then, if no file exists there, the MediaStore DATA column. If
	 * the result still can't be opened, the stream is copied into the app's external Downloads
	 * folder. Returns null only when that copy fails.
	 */
	public static String getPathFromIntent(Context context, Intent intent) {
		String path = intent.getData().getPath();
		int ix = path.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (ix >= 0)
			path = path.substring(ix);
		if (!(new File(path)).exists()) {	// パスにファイルが無い場合は_dataカラムから取得
			// Errors here, including a null cursor, are swallowed, and the path from the URI is
			// kept for the readability test below.
			try {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = context.getContentResolver().query(intent.getData(), filePathColumn, null, null, null);
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
			catch(Exception e) {
			}
		}

		boolean ret = false;
		// A path counts as usable only if it can actually be opened for reading; existing but
		// unreadable files fall through to the copy.
		try {
			FileInputStream fis = new FileInputStream(path);
			fis.close();
			ret = true;
		} catch(Exception e) {
		}
		if (ret)
			return path;

			// 読めない場合はダウンロード領域へコピー
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			byte buf[] = new byte[1024];
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			// Only the last name component of the display name is used. The canonical parent check
			// rejects names such as ".." that would resolve outside the Downloads folder.
			File file = new File(dir, new File(getFileName(context, intent.getData())).getName());
			if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
				throw new IOException("invalid file name");
			// A file with the same name is replaced, so picking the same name again overwrites the
			// earlier copy.
			if (file.exists())
				file.delete();
			bis = new BufferedInputStream(context.getContentResolver().openInputStream(intent.getData()));
			fos = new FileOutputStream(file);
			int readSize= 0;
			// Copies in 1024-byte chunks until read returns -1.
			while( (readSize = bis.read(buf)) != -1){
				fos.write(buf, 0, readSize);
			}
			path = file.getAbsolutePath();
		}
		catch (Exception e) {
			path = null;
		}
		finally {
			// Both streams are closed even after a failure; errors while flushing or closing are
			// ignored.
			if (fos != null) {
				try { fos.flush(); fos.close();}catch (Exception e2) {}
			}
			if (bis != null) {
				try { bis.close();}catch (Exception e2) {}
			}
		}

		return path;
	}

	/** 選択ファイル名取得
	 * @param context コンテキスト
	 * @param uri 選択ファイルURI
	 */
	public static String getFileName(Context context, Uri uri) {
	    // For content URIs the display name comes from the resolver. Otherwise, or when no name is
	    // found, it takes the text after the last '/' of the URI path, e.g. "/a/b/c.ttf" gives
	    // "c.ttf".
	    String res = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						res = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					}
				} finally {
					cursor.close();
				}
			}
		}
		if (res == null) {
			res = uri.getPath();
			int cut = res.lastIndexOf('/');
			if (cut != -1) {
				res = res.substring(cut + 1);
			}
		}
	    return res;
	}

	/**
	 * Deletes the earlier copied temp file if the new path differs, then commits. The explicit
	 * setSummary matters on the onActivityResult path, which Android runs before onResume
	 * registers the change listener again.
	 */
	private void setImagePath(String filepath, String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String origpath = settings.getString(key, "");
		deleteDownloadedTmpFile(origpath, filepath);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, filepath);
		editor.commit();
		setSummary(settings, key);
	}

	/**
	 * With no data, an error toast is shown and the font is cleared; a null resolved path keeps
	 * the old font; cancelling clears it.
	 */
	private void setFont(int resultCode, Intent intent) {
		if(resultCode == RESULT_OK) {
			if ( intent.getData() != null ){ 
				String path = this.getPathFromIntent(intent);
				if (path == null)
					return;
				setFont(path);

                FileSelectDialog.savePath(this, path, 1);
			}
			else {
				Toast.makeText(this, R.string.fontfileerror, Toast.LENGTH_LONG).show();
				setFont("");
			}
		}
		else {
			setFont("");
		}
	}

	/**
	 * A path longer than four characters ending in ".zip" (any case) is replaced by the ".ttf"
	 * file that Utility.unZip returns from the zip's own folder. A file that fails
	 * SingleFont.checkFont, or any exception, stores "" so the default font is used.
	 */
	private void setFont(String filepath) {
		if (!"".equals(filepath)) {
			try {
				if (filepath.length() > 4 && ".zip".equalsIgnoreCase(filepath.substring(filepath.length() - 4))) {
					File file = new File(filepath);
					filepath = Utility.unZip(file, file.getParentFile(), ".ttf", false).getAbsolutePath();
				}

				if (!SingleFont.checkFont(filepath)) {
					Toast.makeText(this, R.string.fontfileerror, Toast.LENGTH_LONG).show();
					filepath = "";
				}
			}
			catch (Exception e) {
				Log.d("createFromFile", Utility.toStack(e));
				Toast.makeText(this, R.string.fontfileerror, Toast.LENGTH_LONG).show();
				filepath = "";
			}
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String origpath = settings.getString("font", "");
		deleteDownloadedTmpFile(origpath, filepath);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("font", filepath);
		editor.commit();
		setSummary(settings, "font");
	}
	/**
	 * Deletes the old file only if its parent is the app's external Downloads folder, where
	 * getPathFromIntent puts its copies. Files picked elsewhere are never removed, and nothing
	 * happens when the old and new paths are equal or the old one is empty.
	 */
	public void deleteDownloadedTmpFile(String origpath, String newpath) {
			// ダウンロード領域へコピーした一時ファイルのみ削除
		if (origpath == null || origpath.equals("")
			|| origpath.equals(newpath))
			return;
		File file = new File(origpath);
		if (!file.exists())
			return;
		File parentdir = file.getAbsoluteFile().getParentFile();
		if (parentdir.equals(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)))
			file.delete();
	}
	/**
	 * Removes any earlier list.zip first. With "org" the in-app Downloader fetches the file; with
	 * any other value the system DownloadManager does, over Wi-Fi or mobile data, into the same
	 * file name.
	 */
	public static void download(Context context) {
		final File dst = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), AOZORALISTFILE);
		if (dst.exists())
			dst.delete();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String exec = settings.getString("downloader", "org");
		//リストの取得先(設定画面には出さない。既定は青空文庫)
		String url = settings.getString("aozoralist", AOZORALIST);
		if (exec.equals("org")) {
			Downloader downloader = new Downloader(context, url, dst, context.getString(R.string.DownloadFile));
			downloader.start();
		}
		else {
			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, AOZORALISTFILE);
			request.setTitle(context.getString(R.string.DownloadFile));
			request.setVisibleInDownloadsUi(true);
			request.setShowRunningNotification(true);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setMimeType("application/zip");
			downloadManager.enqueue(request);
		}
	}

	/**
	 * Unlike setFont, a result without data only shows an error and leaves the stored dictionary
	 * unchanged.
	 */
	private void setDictionary(int resultCode, Intent intent) {
		
		if(resultCode == RESULT_OK) {
			if ( intent.getData() != null ){ 
				String path = this.getPathFromIntent(intent);
				if (path == null)
					return;
				setDictionary(path);

                FileSelectDialog.savePath(this, path, 4);
			}
			else {
				Toast.makeText(this, R.string.dictionaryerror, Toast.LENGTH_LONG).show();
			}
		}
		else {
			setDictionary("");
		}
	}
	
	/**
	 * A ".zip" is first replaced by its extracted "catalogs" file. A path with "CATALOGS" after
	 * its first character is read as an EPWING catalog; any other path is tried as a HONMON file.
	 * Every path that doesn't return early ends below, where both dictionary keys are removed.
	 */
	private void setDictionary(String filepath) {
		if (!"".equals(filepath)) {
			try {
				if (filepath.length() > 4 && ".zip".equalsIgnoreCase(filepath.substring(filepath.length() - 4))) {
					File file = new File(filepath);
					filepath = Utility.unZip(file, file.getParentFile(), "catalogs", false).getAbsolutePath();
				}

				if (filepath.toUpperCase(Locale.JAPANESE).lastIndexOf("CATALOGS") > 0) {
					final Epwing epwing = new Epwing(new File(filepath));
					final String[] names = epwing.getDictionaryNames();
					EpwingHonmon hon = null;

					// The method doesn't return after showing the list, so the code below removes
					// the stored dictionary straight away; a later pick in the list writes the
					// chosen file and its name.
					if (names.length > 1) {		// 複数辞書がある場合
			    		dialog = new AlertDialog.Builder(this)
			    				.setTitle(R.string.dictionary)
			    		        .setItems(names, new DialogInterface.OnClickListener() {
			   		            	@Override
			   		            	public void onClick(DialogInterface dialog, int i) {
			   		        			String tmppath = null;
			   		            		EpwingHonmon tmphon = epwing.getDictionary(i);
			   		            		if (tmphon != null && tmphon.isValid())
			   		            			tmppath = tmphon.getFile().getAbsolutePath();

				   		            	if (tmppath != null) {
											SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

											SharedPreferences.Editor editor = settings.edit();
											editor.putString("dictionary", tmppath);
											editor.putString("dictionaryname", names[i]);
											editor.commit();
											setSummary(settings, "dictionary");
				   		            	}
				   		            	else {
											Toast.makeText(getApplicationContext(), R.string.dictionaryerror, Toast.LENGTH_LONG).show();
				   		            	}
				   		            }
			   		            })
			   		        .show();
					}
					else if (names.length == 1)	{	// 単独辞書の場合
						// With exactly one dictionary it is stored at once if valid. With zero
						// names nothing is shown, and the setting is cleared below without a
						// toast.
						EpwingHonmon tmphon = epwing.getDictionary(0);
						if (tmphon == null || !tmphon.isValid())
							hon = null;
						else
							hon = tmphon;
						if (hon != null) {
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

							SharedPreferences.Editor editor = settings.edit();
							editor.putString("dictionary", hon.getFile().getAbsolutePath());
							editor.putString("dictionaryname", names[0]);
							editor.commit();
							setSummary(settings, "dictionary");
							return;
						}
						else
							Toast.makeText(getApplicationContext(), R.string.dictionaryerror, Toast.LENGTH_LONG).show();
					}
				}
				else {
					EpwingHonmon tmphon = new EpwingHonmon(new File(filepath));
					if (tmphon.isValid()) {	// HONMONファイル
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

						SharedPreferences.Editor editor = settings.edit();
						editor.putString("dictionary", filepath);
						// A path containing "HONMON" stores a fixed label as the display name; any
						// other path stores its file name.
						if (filepath.toUpperCase(Locale.JAPANESE).lastIndexOf("HONMON") >= 0)
							editor.putString("dictionaryname", "設定済");
						else
							editor.putString("dictionaryname", (new File(filepath)).getName());

						editor.commit();
						setSummary(settings, "dictionary");
						return;
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.dictionaryerror, Toast.LENGTH_LONG).show();
					}
				}
			}
			catch (Exception e) {
				Log.d("setDictionary", Utility.toStack(e));
				Toast.makeText(this, R.string.dictionaryerror, Toast.LENGTH_LONG).show();
			}
		}

		// Reached on cancel, on an invalid file, on an exception or with several dictionaries:
		// both keys are removed and the summary goes back to the no-dictionary label.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("dictionary");
		editor.remove("dictionaryname");
		editor.commit();
		setSummary(settings, "dictionary");
	}

	@Override
	public void onFileSelected(ArrayList<File> files, int fileconfig, int fileid) {
		if(fileid == 1) {
			if (files.size() == 0)
				setFont("");
			else
				setFont(files.get(0).getAbsolutePath());
		}
		else if(fileid == 2) {
			if (files.size() == 0)
				setImagePath("", "backimage");
			else
				setImagePath(files.get(0).getAbsolutePath(), "backimage");
		}
		else if (fileid == 4) {
			if (files.size() == 0)
				setDictionary("");
			else
				setDictionary(files.get(0).getAbsolutePath());
		}
		else if (fileid == 5) {
			if (files.size() == 0)
				setImagePath("", "omakase_image");
			else
				setImagePath(files.get(0).getAbsolutePath(), "omakase_image");
		}
	}

	/**
	 * From API 19 on, any type is allowed and the MIME list goes in as an extra; older versions
	 * get one combined type string.
	 */
	public static void setIntentType(Intent in) {
		if (Build.VERSION.SDK_INT >= 19) {
			in.setType("*/*");
			in.putExtra(Intent.EXTRA_MIME_TYPES, "content/*");
		}
		else
			in.setType("file/*|content/*");
	}
}
