/*
 * Shows the main book list, which holds either catalog documents (MODE_AOZORA) or the user's own
 * text files (MODE_TEXT), both read from DatabaseHelper. A search always goes through
 * select(param), which counts the matching rows and loads the first MAXSIZE of them at once. It
 * then starts a ReadDB thread that pulls the rest in MAXSIZE chunks and posts each one to the UI
 * thread through handler. Each mode has a base condition (selectparam, textselectparam) and a copy
 * of the condition last shown (lastselectparam, lasttextselectparam); these four survive
 * recreation through the saved-state bundle and the restart extras. onResume also reads a one-shot
 * "searchword" preference whose keyword prefix chooses a preset, custom, author, title, random,
 * manual, backup or restore action. Most popups are kept in the single dialog field so that
 * dissmissDialog can close the current one before another opens.
 */
package jp.gr.java_conf.shogo.aozora;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as its own listener for list taps and long presses, the toolbar buttons, the search field's
 * editor action and the file chooser callback.
 */
public class AozoraBooksActivity extends ListActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,View.OnClickListener,TextView.OnEditorActionListener,FileSelectListener {
	/**
	 * Opened in a browser by the web menu entry.
	 */
	public static final String AOZORAURL = "https://www.aozora.gr.jp/";

	/**
	 * Prefixes recognised in the "searchword" preference by onResume; the text after the prefix is
	 * the argument, for example "Preset:2" runs preset 2 of the current mode.
	 */
	public static final String PRISET_KEYWORD = "Preset:";
	public static final String CUSTOM_KEYWORD = "Custom:";
	public static final String AUTHOR_KEYWORD = "Author:";
	public static final String TITLE_KEYWORD = "Title:";
	public static final String OMAKASE_KEYWORD = "Omakase:";
	public static final String MANUAL_KEYWORD = "Manual:";
	public static final String BACKUP_KEYWORD = "Backup:";
	public static final String RESTORE_KEYWORD = "Restore:";

	/**
	 * Current list mode; it is persisted under the preference key "mode" by changeMode(…, true).
	 */
	public final static int MODE_AOZORA = 0;
	public final static int MODE_TEXT = 1;

	//DBアクセスに関する定数
	private final static int MAXSIZE = 50;
	//startActivityForResultの要求コード
	private final static int OPENBOOK = 0;
	/**
	 * Request codes for startActivityForResult. RESTORE is also passed as the purpose to
	 * FileSelectDialog, so onFileSelected can tell a restore pick apart from a text file pick.
	 */
	private final static int SELECTTEXTFILE = 1;
	private static final int VOICE = 2;
	private static final int RESTORE = 6;
	private static final int BACKUP = 7;

	/**
	 * Points at the live instance. onCreate finishes an older instance, and onDestroy clears the
	 * field only when it still refers to this activity.
	 */
	private static AozoraBooksActivity instance;

	/**
	 * Set to null when the list font scale changes, so that updateList builds a new adapter with
	 * the new size.
	 */
	private BookAdapter listadapter;

	/**
	 * selectparam is the base condition edited by the search dialog; lastselectparam is a copy of
	 * the parameter last passed to select. select() and the sort menu prefer the last one whenever
	 * it is non-null.
	 */
	private SelectParameter selectparam,lastselectparam;
	private TextSelectParameter textselectparam,lasttextselectparam;

	private int mode;

	private EditText searchtext;
	private ImageButton detailbutton,authorbutton,easybutton,sortbutton,menubutton;

	private Handler handler;

	private DatabaseHelper databaseHelper;
	
	/**
	 * URI of the last download started, so that a repeated tap on the same item does nothing; it
	 * is reset in onResume and when that item's file is deleted.
	 */
	private Uri preuri;

	/**
	 * The one popup tracked by the activity; each new dialog overwrites it, so only the latest can
	 * be dismissed through dissmissDialog.
	 */
	private Dialog dialog;

	/**
	 * Set by restart(); onDestroy then relaunches the activity and passes the search parameters
	 * along.
	 */
	private boolean restart;
	
	private float fontSizeScale;
	
	/**
	 * One of "dialog", "downloadonly" or "downloadread"; readBook uses it to choose how a tap on a
	 * book that is not downloaded is handled.
	 */
	private String downloadmenu;

	//DB読み出し用変数
	private ReadDB readdb;
	/**
	 * count is the total number of rows matching the current where clause, and offset is how many
	 * of them are already in the list. Both are shared with the ReadDB thread, and setting count
	 * to 0 makes the next select recount.
	 */
	private int count,offset;

	/**
	 * Banner views shown as the list header and footer; both stay null when ads are turned off,
	 * and updateSetting relies on that to notice a change in the setting.
	 */
	private ADG adg1,adg2;
	private final static String ADGID = "13899";
	
	/**
	 * Static, so that setThemeEx can be called for other activities; it holds the platform theme
	 * id read from the "theme" preference when this activity was created.
	 */
	public static int theme;

	/**
	 * Reloads both banners after a failed ad request, except for the three error codes where a
	 * reload would not help.
	 */
	class AdListener extends ADGListener {
		private static final String _TAG = "ADGListener";

		@Override
		public void onReceiveAd() {
		}

		@Override
		public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
			// エラーに応じてバナーを再表示します。
			switch (errorCode) {
				// 広告なし・ネットワーク接続エラー・上限超過はリロードしません。
				case NO_AD:
				case NEED_CONNECTION:
				case EXCEED_LIMIT:
					break;
				default:
					if (adg1 != null) {
						adg1.start();
					}
					if (adg2 != null) {
						adg2.start();
					}
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The preference stores the platform theme resource id as a string, and the platform Theme
		// id is the default.
		theme=Integer.parseInt(pref.getString("theme",String.valueOf(android.R.style.Theme)));

		setThemeEx(this);

		super.onCreate(savedInstanceState);
		restart=false;
		// A second launch finishes the previous list and the related screens, so only one instance
		// stays alive.
		if (instance != null) {
			LayoutSettingActivity.duplexFinish();
			SettingPreferenceActivity.duplexFinish();
			BookActivity.duplexFinish();
			instance.finish();
		}
		instance = this;
		setContentView(R.layout.main);
		// Keeps the keyboard hidden on entry, even though the search field is on screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		detailbutton = (ImageButton)findViewById(R.id.detailbutton);
		detailbutton.setOnClickListener(this);
		authorbutton = (ImageButton)findViewById(R.id.authorbutton);
		authorbutton.setOnClickListener(this);
		easybutton = (ImageButton)findViewById(R.id.easybutton);
		easybutton.setOnClickListener(this);
		sortbutton=(ImageButton)findViewById(R.id.sortbutton);
		sortbutton.setOnClickListener(this);
		menubutton=(ImageButton)findViewById(R.id.menubutton);
		menubutton.setOnClickListener(this);
		searchtext = (EditText)findViewById(R.id.mainsearch);
		searchtext.setOnEditorActionListener(this);
		// Runtime permissions apply from API 23. Request codes 1 to 3 are matched in
		// onRequestPermissionsResult, and write storage is only asked for below API 30.
		if (Build.VERSION.SDK_INT >= 23) {
			// 未許可のパーミッションを要求
			if (getApplicationContext().checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.INTERNET},1);
			}
			if (Build.VERSION.SDK_INT < 30 && getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
			}
			if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE},3);
			}
		}
		Intent intent = getIntent();

		//保存された変数の読み出し
		if (savedInstanceState == null && intent.getExtras() != null) savedInstanceState = intent.getExtras();
		// When there is no saved state, the launching intent's extras are used instead; this is
		// how onDestroy's restart passes the four search parameters to the new instance.
		if (savedInstanceState != null) {
			selectparam = (SelectParameter)savedInstanceState.getSerializable("param");
			textselectparam = (TextSelectParameter)savedInstanceState.getSerializable("textparam");
			lastselectparam = (SelectParameter)savedInstanceState.getSerializable("lastselectparam");
			lasttextselectparam = (TextSelectParameter)savedInstanceState.getSerializable("lasttextselectparam");
		}

		//保存されていない場合は青空文庫の検索条件を新規作成
		if (selectparam == null) selectparam = new SelectParameter();

		//保存されていない場合はテキストの検索条件を新規作成
		if (textselectparam == null) textselectparam = new TextSelectParameter();

		//Handlerを生成
		handler = new Handler();

		//リストの文字の大きさを取得
		fontSizeScale = Float.parseFloat(pref.getString("listfont","1.0"));

		//広告
		if (pref.getString("advertisement","on").equals("on")) {
			// A single listener serves both banners, so a failure on either one reloads both.
			AdListener adlistener = new AdListener();
			LinearLayout adLayout = new LinearLayout(this);
			adg1 = new ADG(this);
			adg1.setLocationId(ADGID);
			adg1.setAdFrameSize(ADG.AdFrameSize.SP); // 広告枠のサイズ
			adg1.setReloadWithVisibilityChanged(false); // Visibility変更時に不要なリロードを抑制するか
			adg1.setAdListener(adlistener); // AdListenerを設定
			adLayout.addView(adg1);
			// Because the ads are header and footer views, list positions are shifted by one and
			// those rows carry null data; onItemClick and onItemLongClick rely on this by
			// returning on a null item.
			getListView().addHeaderView(adLayout,null,true); // リストの先頭に広告を設定

			LinearLayout adLayout2 = new LinearLayout(this);
			adg2 = new ADG(this);
			adg2.setLocationId(ADGID);
			adg2.setAdFrameSize(ADG.AdFrameSize.SP); // 広告枠のサイズ
			adg2.setReloadWithVisibilityChanged(false); // Visibility変更時に不要なリロードを抑制するか
			adg2.setAdListener(adlistener); // AdListenerを設定
			adLayout2.addView(adg2);
			getListView().addFooterView(adLayout2,null,true); // リストの末尾に広告を設定
		}

		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);

		//テキストファイルの設定画面を表示
		if (!pref.getString("entry","").equals("")) {
			// The "entry" preference holds a file path waiting to be added. The key is removed and
			// the mode forced to text before the dialog opens, so the dialog is shown only once
			// and the list matches it.
			dialog=new TextFileInfoDialog(this,null,new File(pref.getString("entry","")));
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("entry");
			editor.putInt("mode",MODE_TEXT);
			editor.commit();
			dialog.show();
		} else if (intent.getIntExtra("select",0) == 1) {
			// The launch routes below only adjust parameters or open a book; the list itself is
			// filled by onResume, which runs after onCreate.
			doSearchWithIntent(intent);
		} else if (intent.getIntExtra("no",-1) > 0) {
			doSearchWithIntent(intent);
		} else if (intent.getAction() == Intent.ACTION_SEARCH) {
			doSearchWithIntent(intent);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
			doSearchWithIntent(intent);
		} else if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)){
			//最後に表示したモードを読み出し
			mode = pref.getInt("mode",MODE_AOZORA);

			//最後に見た本を読み込み
			int no=pref.getInt("lastViewNo",-1);
			// onResume removes lastViewNo each time, so a value is only present if it was written
			// after this list's last resume.
			if (no>=0) openBook(no,mode);
		}
	}
	
	/**
	 * Catalog books are passed as "no" and text files as "textno"; an OPENBOOK result is ignored
	 * in onActivityResult.
	 */
	public void openBook(int no,int mode) {
		Intent intent= new Intent(getApplicationContext(),BookActivity.class);
		if (mode == MODE_AOZORA) intent.putExtra("no" ,no);
		else intent.putExtra("textno" ,no);
		startActivityForResult(intent,OPENBOOK);
	}
	
	
	/**
	 * Clearing lastselectparam makes the next select() fall back to selectparam, which
	 * doSearchWithIntent has just given the new query.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 新しい検索語は前回の検索より優先する
		if (intent.getStringExtra(SearchManager.QUERY) != null) lastselectparam = null;
		doSearchWithIntent(intent);
	}


    /**
     * Changes only the parameters, apart from the "no" case; onResume then applies them through
     * select().
     */
    private void doSearchWithIntent(Intent intent) {
		final String queryString = intent.getStringExtra(SearchManager.QUERY);
        if (queryString != null) {
        	selectparam.setSearch(queryString);
    		searchtext.setText(queryString);
        } else if (intent.getIntExtra("select",0) == 1) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.putInt("mode",MODE_AOZORA);
			editor.commit();
        	SelectParameter p = new SelectParameter();
        	p.setOrder(new int[]{5,1});
        	p.setOrder_up(new boolean[]{true,false});
        	p.setRead(new boolean[]{true,false,false,false});
        	p.setDownload(new boolean[]{true,false});
			lastselectparam=p;
		} else if (intent.getIntExtra("no",-1) > 0) {
            openBook(intent.getIntExtra("no",-1),MODE_AOZORA);
        }
	}

	/**
	 * Replaces the base condition only; select() keeps showing lastselectparam while that is
	 * non-null.
	 */
	public void setSelectparameter(SelectParameter p) {
    	selectparam = p;
    	}

	public void setTextSelectparameter(TextSelectParameter p) {
    	textselectparam = p;
    	}
	
	/**
	 * Stores the main view's size once. A stored zero (for example when layout was not finished
	 * yet) makes a later focus change measure it again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref.getInt("width",0) == 0 || pref.getInt("height",0) == 0) {
			//画面の大きさを保存
			View v = findViewById(R.id.mainView);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("width",v.getWidth());
			editor.putInt("height",v.getHeight());
			editor.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves all four parameters under the same keys that onCreate reads back and that
		// onDestroy's restart bundle uses.
		outState.putSerializable("param",selectparam);
		outState.putSerializable("textparam",textselectparam);
		outState.putSerializable("lastselectparam",lastselectparam);
		outState.putSerializable("lasttextselectparam",lasttextselectparam);

		// The random-pick state is saved only while an OmakaseDialog is showing; otherwise its
		// keys are removed so a stale list is not restored.
		if (dialog == null || !dialog.isShowing() || !(dialog instanceof OmakaseDialog)) {
			outState.remove("omakaseList");
			outState.remove("omakaseCurrent");
			outState.remove("omakaseNotFound");
		} else {
			OmakaseDialog omakaseDialog = (OmakaseDialog)dialog;
			outState.putSerializable("omakaseList",omakaseDialog.getList());
			outState.putInt("omakaseCurrent",omakaseDialog.getCurrent());
			outState.putBoolean("omakaseNotFound",omakaseDialog.isNotFound());
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState == null) return;
		ArrayList<DocumentInfo> omakaseList;
		// Rebuilds the random-pick dialog at the saved position and removes the keys so the same
		// state is not applied twice.
		if ((omakaseList = (ArrayList<DocumentInfo>)savedInstanceState.getSerializable("omakaseList")) != null) {
			int current = savedInstanceState.getInt("omakaseCurrent");
			boolean notFound = savedInstanceState.getBoolean("omakaseNotFound");
			savedInstanceState.remove("omakaseList");
			savedInstanceState.remove("omakaseCurrent");
			savedInstanceState.remove("omakaseNotFound");
			dialog = new OmakaseDialog(this,omakaseList,current,notFound);
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tracked dialog is dismissed because it belongs to this window.
		dissmissDialog();
		if (instance.equals(this)) instance = null;
		// The relaunch is done here, after finish() has run, and carries the current parameters as
		// extras; the flag is reset first.
		if (restart) {
			restart=false;
			Intent intent = new Intent();
			intent.setClass(this, getClass());
			Bundle bundle = new Bundle();
			bundle.putSerializable("param", selectparam);
			bundle.putSerializable("textparam", textselectparam);
			bundle.putSerializable("lastselectparam", lastselectparam);
			bundle.putSerializable("lasttextselectparam", lasttextselectparam);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Helperを生成
		try {
			// Fetched on every resume; a failure is only logged, and databaseHelper keeps whatever
			// value it had before.
			databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
		} catch(Exception e) {
			Log.d("AozoraBooksActivity onR",Utility.toStack(e));
		}
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		//最後に表示した本の記録を削除
		SharedPreferences.Editor editor = pref.edit();
		// Cleared on each resume, so the launcher route in onCreate only reopens a book recorded
		// after this point.
		editor.remove("lastViewNo");

		//検索条件を読み込み
		String searchword = pref.getString("searchword","");
		// "searchword" is consumed once; the single commit below also writes the lastViewNo
		// removal.
		if (searchword.length() != 0) editor.remove("searchword");
			editor.commit();

		//リストのフォントの大きさが変更された場合は、adapterを作り直し
		float newfontsize = Float.parseFloat(pref.getString("listfont","1.0"));
		// Comparing with the stored scale detects a change made in the settings while this screen
		// was away.
		if (fontSizeScale != newfontsize) {
			fontSizeScale = newfontsize;
			listadapter = null;
		}

		// Reapplies the persisted mode without saving it again; this also sets the author button
		// icon.
		changeMode(pref.getInt("mode",MODE_AOZORA),false);
		
		// Forces select to count again, because books or text files may have changed while this
		// screen was away.
		count=0;
		if (searchword.length() == 0) {
			select();
		} else {
			// Dispatches on the keyword prefix. For example "Custom:1" selects the second saved
			// custom search of the current mode, an index outside the list is ignored, and
			// anything without a known prefix becomes a plain text search.
			if (searchword.startsWith(AUTHOR_KEYWORD)) {
				authornameSearch(searchword.substring(AUTHOR_KEYWORD.length()));
			} else if (searchword.startsWith(TITLE_KEYWORD)) {
				seriesSearch(searchword.substring(TITLE_KEYWORD.length()));
			} else if (searchword.startsWith(PRISET_KEYWORD)) {
				int presetMode = Integer.parseInt(searchword.substring(PRISET_KEYWORD.length()));
				if (mode == MODE_AOZORA) {
					select(getSelectParameter(presetMode));
				} else {
					select(getTextSelectParameter(presetMode));
				}
			} else if (searchword.startsWith(CUSTOM_KEYWORD)) {
				int customMode = Integer.parseInt(searchword.substring(CUSTOM_KEYWORD.length()));
				ArrayList<CustomSearch> list=databaseHelper.getCustomSearch(mode != MODE_AOZORA);
				if (customMode >= 0 && customMode < list.size()) {
					if (mode == MODE_AOZORA) select((SelectParameter)(list.get(customMode).getParam(getApplicationContext(),false)));
					else select((TextSelectParameter)(list.get(customMode).getParam(getApplicationContext(),true)));
				}
			} else if (searchword.startsWith(OMAKASE_KEYWORD)) {
				select();
				openOmakase();
			} else if (searchword.startsWith(MANUAL_KEYWORD)) {
				// Any "-3" in the word opens manual -3, otherwise -2. The return skips
				// updateSetting and the ad start, since a book screen is being opened.
				openManual(searchword.indexOf("-3")>=0?-3:-2);
				return;
			} else if (searchword.startsWith(BACKUP_KEYWORD)) {
				backup();
			} else if (searchword.startsWith(RESTORE_KEYWORD)) {
				restore();
			} else {
				searchtext.setText(searchword);
				textSearch(searchword);
			} 
		}
		// May call restart(), which finishes this activity so that onDestroy relaunches it.
		updateSetting(pref);
		if (adg1 != null) adg1.start();
		if (adg2 != null) adg2.start();
		// Allows the same URL to be downloaded again once the user comes back to this screen.
		preuri=null;
	}

	/**
	 * Restarts the activity when the ad preference no longer matches whether banners exist, or
	 * when the theme preference differs from the theme applied at creation.
	 */
	private void updateSetting(SharedPreferences pref) {
		downloadmenu=pref.getString("downloadmenu","dialog");

		boolean advertisement=pref.getString("advertisement","on").equals("on");
		if (advertisement) {
			if (adg1 == null) restart();
		} else if (adg1!=null) restart();

		if (Integer.parseInt(pref.getString("theme",String.valueOf(android.R.style.Theme)))!=theme) restart();
	}
	
	private void restart() {
		restart=true;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tells the chunk loader to stop; it does not wait for the thread, unlike endReadDB.
		if (readdb != null) readdb.end();
		if (adg1!=null) adg1.pause();
		if (adg2!=null) adg2.pause();
	}

    public void dissmissDialog() {
    	if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

	/**
	 * Header and footer ad rows carry null data, so tapping them does nothing.
	 */
	public void onItemClick(AdapterView<?> list, View view, int position,long id) {
		//リストのアイテムをクリックした時の処理
		DocumentInfo item = (DocumentInfo)((ListView)list).getItemAtPosition(position);
		if (item == null) return;
		readBook(item);
	}

	/**
	 * A downloaded item is opened only if its file still exists; an item with an empty URL cannot
	 * be fetched. In every other case the download preference decides between downloading at once
	 * and asking first.
	 */
	public void readBook(final DocumentInfo item) {
		if (item.isDownloaded()) {
			if (checkFile(item)) openBook(item.getNo(),mode);
		} else if ("".equals(item.getUrl())) {
			dialog=new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setMessage(getString(R.string.notsupportfile)).setPositiveButton(getString(R.string.ok),null).show();
		} else if ("downloadonly".equals(downloadmenu)) {
			downloadText(item,false);
		} else if ("downloadread".equals(downloadmenu)) {
			downloadText(item,true);
		} else {
			dissmissDialog();
			dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setMessage(getString(R.string.downloadok)).setPositiveButton(getString(R.string.download_only),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					downloadText(item,false);
				}}).setNeutralButton(getString(R.string.download_read),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						downloadText(item,true);
					}}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							//何もしない
						}}).show();
		}
	}

	/**
	 * When the recorded file is gone, the item's download record is deleted and its file name and
	 * date are cleared. It is then removed and reinserted at the same position so the row is
	 * redrawn as not downloaded.
	 */
	private boolean checkFile(final DocumentInfo item) {
		File f = new File(item.getEx().getFilename());
		if (!f.exists()) {
			Toast.makeText(this,R.string.filedeletederror,Toast.LENGTH_LONG).show();
			databaseHelper.deleteEx(item.getNo());
			int pos = listadapter.getPosition(item);
			listadapter.remove(item);
			item.getEx().setFilename("");
			item.getEx().setDownloaddate("");
			listadapter.insert(item,pos);
			return false;
		}
		return true;
	}

	/**
	 * Builds a file name from the book number, an "s" when reading was requested, and .txt when
	 * the URL's last segment contains ".txt" past its first character, else .zip. For example book
	 * 123, read, "abc.txt" gives "123s.txt".
	 */
	private void downloadText(final DocumentInfo item,final boolean read) {
		Uri uri = Uri.parse(item.getUrl().trim());
	
		// A second request for the URI of the previous download is dropped.
		if (uri.equals(preuri)) return;
		preuri=uri;

		String filename = item.getNo() + (read?"s":"") + ".zip";
		if (uri.getLastPathSegment().toLowerCase(Locale.JAPANESE).lastIndexOf(".txt") > 0) filename = item.getNo() + (read?"s":"") + ".txt";
		File fileObj = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
		// Any older file with the same name is deleted before the new download.
		if (fileObj.exists()) fileObj.delete();
		// The built-in Downloader is polled every 100 ms on the calling thread until it finishes.
		// Its error text goes into an EditText so that it can be selected.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("downloader", "org").equals("org")) {
			Downloader downloader = new Downloader(getApplicationContext(),uri.toString(),fileObj, item.getFullTitle());
			downloader.start();
			while (downloader.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException intr) {
				}
			}
			if (downloader.errormessage!=null) {
				EditText editText=new EditText(this);
				editText.setText(downloader.errormessage);
				new AlertDialog.Builder(this).setTitle("Error").setView(editText).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}}).create().show();
			}
		} else {
			// ダウンロードマネージャのサービス経由で、ファイルをダウンロード
			DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, filename);
			request.setTitle(item.getFullTitle());
			request.setVisibleInDownloadsUi(true);
			request.setShowRunningNotification(true);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			if (filename.lastIndexOf(".zip") > 0) {
				request.setMimeType("application/zip");
			} else {
				request.setMimeType("text/plain");
			}
			manager.enqueue(request);
		}
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The ids are looked up by onPrepareOptionsMenu, but onOptionsItemSelected matches the
		// entries by title.
		menu.add(0,8,0,getString(R.string.textfilelist));
		menu.add(0,10,0,getString(R.string.aozoralist));
		menu.add(0,2,0,getString(R.string.randomselect));
		menu.add(0,4,0,getString(R.string.setting));
		menu.add(0,14,0,getString(R.string.voiceSearch));
		menu.add(0,9,0,getString(R.string.customsearch));
		menu.add(0,7,0,getString(R.string.manual));
		menu.add(0,15,0,getString(R.string.voicetext));
		menu.add(0,5,0,getString(R.string.aozoraweb));
		menu.add(0,11,0,getString(R.string.backup));
		menu.add(0,12,0,getString(R.string.restore));
		menu.add(0,13,0,getString(R.string.rundownloadmanager));
		menu.add(0,6,0,getString(R.string.version));
		
		return true;
		}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item_textfilelist=menu.findItem(8);
		MenuItem item_aozoralist=menu.findItem(10);
		MenuItem item_random=menu.findItem(2);
		MenuItem item_aozoraweb=menu.findItem(5);
		MenuItem item_downloadmanager=menu.findItem(13);

		// Entries for the catalog (switching to text files, random pick, web site, download
		// manager) show only in catalog mode; switching back to the catalog shows only in text
		// mode.
		if (mode == MODE_AOZORA) {
			item_textfilelist.setVisible(true);
			item_aozoralist.setVisible(false);
			item_random.setVisible(true);
			item_aozoraweb.setVisible(true);
			item_downloadmanager.setVisible(true);
		} else {
			item_textfilelist.setVisible(false);
			item_aozoralist.setVisible(true);
			item_random.setVisible(false);
			item_aozoraweb.setVisible(false);
			item_downloadmanager.setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Entries are told apart by comparing their titles with the string resources, not by id.
		if (getString(R.string.setting).equals(item.getTitle())) {
			startActivity(new Intent(getApplicationContext(), SettingPreferenceActivity.class));
		} else if (getString(R.string.aozoraweb).equals(item.getTitle())) {
			Uri uri = Uri.parse(AOZORAURL);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));  
		} else if (getString(R.string.version).equals(item.getTitle())) {
			dialog = new VersionDialog(this);
			dialog.show();
		} else if (getString(R.string.manual).equals(item.getTitle())) {
			openManual(-2);
		} else if (getString(R.string.voicetext).equals(item.getTitle())) {
			openManual(-3);
		} else if (getString(R.string.randomselect).equals(item.getTitle())) {
			openOmakase();
		} else if (getString(R.string.textfilelist).equals(item.getTitle())) {
			// Switching mode saves the new mode and sets count to 0 so the other table is counted
			// afresh.
			changeMode(MODE_TEXT,true);
			count=0;
			select();
		} else if (getString(R.string.aozoralist).equals(item.getTitle())) {
			changeMode(MODE_AOZORA,true);
			count=0;
			select();
		} else if (getString(R.string.customsearch).equals(item.getTitle())) {
			custom(); 
		} else if (getString(R.string.backup).equals(item.getTitle())) {
			backup();

		} else if (getString(R.string.restore).equals(item.getTitle())) {
			restore();
		} else if (getString(R.string.rundownloadmanager).equals(item.getTitle())) {
			downloadManager(this);
		} else if (getString(R.string.voiceSearch).equals(item.getTitle())) {
			// Asks for free-form Japanese speech; the result comes back to onActivityResult with
			// the VOICE code, and a missing recogniser shows a toast.
			try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getString(R.string.voiceSearchWhat));
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"ja_JP");
				startActivityForResult(intent,VOICE);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this,getString(R.string.noVoiceEngine),Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}

	/**
	 * Adds NEW_TASK because the context passed in need not be an activity.
	 */
	public static void downloadManager(Context context) {
		Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	
	/**
	 * Below API 30 the user edits a path. An empty entry shows invalidpath; an existing file needs
	 * an overwrite confirmation; a missing parent folder shows nofolder; a relative path shows
	 * invalidpath. Only an accepted path is saved as the next default. From API 30 a document is
	 * created and the result returns under BACKUP.
	 */
	private void backup() {
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (Build.VERSION.SDK_INT < 30) {
			String defaultpath = pref.getString("backupfilename", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),getString(R.string.backupfilename)).getAbsolutePath());
			final EditText editText = new EditText(this);
			editText.setText(defaultpath);
			final AozoraBooksActivity thisactivity=this;
			dialog=new AlertDialog.Builder(this).setTitle(R.string.backup).setView(editText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					final String editStr=editText.getText().toString();
					if (editStr != null && editStr.trim().length() != 0) {
						File targetfile = new File(editStr);
						if (targetfile.exists()) {
							new AlertDialog.Builder(thisactivity).setTitle(R.string.backup).setMessage(getString(R.string.fileexists)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									dlg.dismiss();
									SharedPreferences.Editor editor = pref.edit();
									editor.putString("backupfilename", editStr);
									editor.commit();
									backup(targetfile);
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									//何もしない
								}
							}).show();
						} else if (targetfile.getParentFile() != null && !targetfile.getParentFile().exists()) {
							Toast.makeText(thisactivity,R.string.nofolder,Toast.LENGTH_LONG).show();
						} else if (!targetfile.isAbsolute()) {
							Toast.makeText(thisactivity,R.string.invalidpath,Toast.LENGTH_LONG).show();
						} else {
							dlg.dismiss();
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("backupfilename", editStr);
							editor.commit();
							backup(targetfile);
						}
					} else Toast.makeText(thisactivity,R.string.invalidpath,Toast.LENGTH_LONG).show();
				}
			}).create();
			// Shows the keyboard once the path field gets focus, since the dialog window would
			// otherwise keep it hidden.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			dialog.show();
		} else {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/zip"});
			intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backupfilename));
			startActivityForResult(intent,BACKUP);
		}
	}

	/**
	 * Both routes end in restoreCheck, either through onFileSelected with the RESTORE purpose or
	 * through onActivityResult.
	 */
	private void restore() {
		if (Build.VERSION.SDK_INT < 30) {
			dialog=new FileSelectDialog(this,this,FileSelectDialog.BACKUP,RESTORE);
			dialog.show();
		} else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/zip"});
			startActivityForResult(intent,RESTORE);
		}
	}


	private void openOmakase() {
		// A null list and position 0 start a new random pick, unlike the restore path in
		// onRestoreInstanceState.
		dialog = new OmakaseDialog(this,null,0,false);
		dialog.show();
	}
	
	/**
	 * Manuals are opened as books with negative numbers; only -2 and -3 are passed from this
	 * class.
	 */
	private void openManual(int manualType) {
		Intent intent= new Intent(getApplicationContext(),BookActivity.class);
		intent.putExtra("no",manualType);
		startActivityForResult(intent,OPENBOOK);
	}
	
	private void addtextFile() {
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// "org" selects the app's own chooser below API 30 and the document picker from API 30.
		// Any other value uses GET_CONTENT and falls back to the own chooser below API 30 when no
		// app can handle it.
		boolean org=pref.getString("FileSelect-1","org").equals("org");
		if (org) {
			if (Build.VERSION.SDK_INT < 30) {
				dialog=new FileSelectDialog(this,this,FileSelectDialog.TEXT,0);
				dialog.show();
			} else {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"text/plain","text/html","application/zip"});
				startActivityForResult(intent,SELECTTEXTFILE);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			SettingPreferenceActivity.setIntentType(intent);
			try {
				startActivityForResult(intent,SELECTTEXTFILE);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this,R.string.nofilechooser,Toast.LENGTH_LONG).show();
				if (Build.VERSION.SDK_INT < 30) {
					dialog = new FileSelectDialog(this, this, FileSelectDialog.TEXT, 0);
					dialog.show();
				}
			}
		}
	}
	
	/**
	 * With setting true the mode is also saved. The author button switches between the author
	 * dialog icon in catalog mode and an add icon in text mode, matching what onClick does.
	 */
	private void changeMode(int newmode,boolean setting) {
		if (setting) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.putInt("mode",newmode);
			editor.commit();
		}
		mode = newmode;
		if (mode == MODE_AOZORA) {
			authorbutton.setImageResource(android.R.drawable.ic_menu_edit);
		} else {
			authorbutton.setImageResource(android.R.drawable.ic_menu_add);
		}
	}

	/**
	 * Reruns the condition last shown, or the base condition when none has been shown yet.
	 */
	public void select() {
		if (mode == MODE_AOZORA) {
			if (lastselectparam == null) select(selectparam);
			else select(lastselectparam);
		} else {
			if (lasttextselectparam == null) select(textselectparam);
			else select(lasttextselectparam);
		}
	}

	/**
	 * Stops the loader and waits until its thread ends, so that two loaders never change offset or
	 * the adapter together.
	 */
	private void endReadDB() throws InterruptedException {
		if (readdb != null) {
			readdb.end();
		}
		while(readdb != null && readdb.isAlive()) {
			Thread.sleep(100);
		}
	}

	//select用...ビューを初期化して最初のList内容を設定します。
	private void updateList(ArrayList<DocumentInfo> tmp) {
		// The first call creates and attaches the adapter; later calls reuse it, so the list keeps
		// its adapter while the rows are replaced.
		if (listadapter==null) {
			listadapter=new BookAdapter(this,tmp);
			setListAdapter(listadapter);
		} else {
			listadapter.clear();
			listadapter.notifyDataSetChanged();
			for (int i = 0; i < tmp.size(); i++)
				listadapter.add(tmp.get(i));
		}
	}

	/**
	 * The count is queried again only when there is no earlier condition, count is 0, or the where
	 * clause differs from the last one (a null and a non-null clause count as different). For
	 * example 120 matches give a first page of 50, then ReadDB loads 50 and 20.
	 */
	public void select(TextSelectParameter param) {
			//nullの時は選択しない
			if (param == null) return;

			//パラメータを保存しDB検索を開始
			try {
			endReadDB();
				String wheresql = param.getWhereSQL();
				if (lasttextselectparam == null || count==0 || wheresql == null && lasttextselectparam.getWhereSQL() != null || wheresql != null && !wheresql.equals(lasttextselectparam.getWhereSQL())) {
					count = databaseHelper.getTextFileCount(wheresql);
				}
			lasttextselectparam = new TextSelectParameter(param);
			offset = 0;
			int requestcount = 0;
			// requestcount ends up as the smaller of count and MAXSIZE.
			if (count + requestcount <= MAXSIZE) requestcount = count;
			else requestcount = MAXSIZE;
				// The first page is passed as a plain row limit, while ReadDB passes
				// "offset,count" and the last argument false.
				updateList(TextFile.exchangeDocumentInfos(databaseHelper.getTextFileInfos(param.getWhereSQL(),param.getOrderSQL(),String.valueOf(requestcount),true)));
			offset += requestcount;
			// The loader continues from offset with the same parameter.
			readdb = new ReadDB(param);
			readdb.start();
		} catch (InterruptedException e) {
			//スレッドの終了待ちの時に中断された場合は何もしない。
		}
	}


	/**
	 * Same flow as the text version, with the catalog count and catalog rows.
	 */
	public void select(SelectParameter param) {
		//nullの時は選択しない
		if (param == null) return;

		//パラメータを保存しDB検索を開始
		try {
		endReadDB();
			String wheresql = param.getWhereSQL();
			if (lastselectparam == null || count==0 || wheresql == null && lastselectparam.getWhereSQL() != null || wheresql != null && !wheresql.equals(lastselectparam.getWhereSQL())) {
				count = databaseHelper.getDocumentCount(wheresql);
			}
		lastselectparam = new SelectParameter(param);
		offset = 0;
		int requestcount = 0;
		if (count + requestcount <= MAXSIZE) requestcount = count;
		else requestcount = MAXSIZE;
			updateList(databaseHelper.getDocumentInfos(param.getWhereSQL(),param.getOrderSQL(),String.valueOf(requestcount),true));
		offset += requestcount;
		readdb = new ReadDB(param);
		readdb.start();
	} catch (InterruptedException e) {
		//スレッドの終了待ちの時に中断された場合は何もしない。
	}
	}
	
	
	public void onClick(View view) {
		// Any open dialog is closed first, so each button starts from a clean screen.
		dissmissDialog();
		if (detailbutton.equals(view)) {
			if (mode == MODE_AOZORA) dialog = new SearchDialog(this,selectparam);
			else dialog = new TextSearchDialog(this,textselectparam);
			dialog.show();
		} else if (authorbutton.equals(view)) {
			if (mode == MODE_AOZORA) {
				dialog = new AuthorDialog(this);
				dialog.show();
			} else {
				addtextFile();
			}
		} else if (easybutton.equals(view)) {
			//簡単検索
			String [] title;
			// Joins the fixed preset names with the saved custom search names; a choice at or
			// beyond the preset count indexes the custom list.
			if (mode == MODE_AOZORA) title = getResources().getStringArray(R.array.easylist);
			else title = getResources().getStringArray(R.array.texteasylist);
			ArrayList<CustomSearch> list=databaseHelper.getCustomSearch(mode != MODE_AOZORA);
			String tmp[]=new String[title.length+list.size()];
			System.arraycopy(title, 0, tmp, 0, title.length);
			int i=title.length;
			for (final CustomSearch cs:list) tmp[i++]=cs.getName();
			final int originalsize = title.length;
			final ArrayList<CustomSearch> custom = list;
			if (mode == MODE_AOZORA) {
				dialog = new AlertDialog.Builder(this).setTitle(R.string.easylistitle).setItems(tmp, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SelectParameter param = new SelectParameter();
						switch (which) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
								param = getSelectParameter(which);
								break;
							// This entry keeps the new default parameter, so it shows the
							// unfiltered list.
							case 5:
									break;
							default:
								param = (SelectParameter)(custom.get(which-originalsize).getParam(getApplicationContext(),false));
						}
						select(param);
					}
				}).show();
			} else {
				dialog = new AlertDialog.Builder(this).setTitle(R.string.easylistitle).setItems(tmp, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TextSelectParameter param = new TextSelectParameter();
						switch (which) {
							case 0:
							case 1:
							case 2:
								param = getTextSelectParameter(which);
								break;
							// As in catalog mode, this entry selects a default text parameter.
							case 3:
								break;
							default:
								param = (TextSelectParameter)(custom.get(which-originalsize).getParam(getApplicationContext(),true));
						}
						select(param);
					}
				}).show();
			}
		} else if (sortbutton.equals(view)) {
			if (mode == MODE_AOZORA) {
				String[] submenu = getResources().getStringArray(R.array.sort);
				// The first entry is relabelled as reverse.
				submenu[0]=getString(R.string.reverse);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.sortbutton).setItems(submenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						SelectParameter p = new SelectParameter(lastselectparam);
						boolean[] b = p.getOrder_up();
						// Entry 0 flips the direction of the first key. Any other choice moves the
						// current first key and its direction to second place and puts the chosen
						// key first with order_up false; for example order {5,1} and a choice of 3
						// gives {3,5}.
						if (which == 0) {
							b[0] = !b[0];
						} else {
							int[] i = p.getOrder();
							i[1] = i[0];
							b[1] = b[0];
							i[0] = which;
							b[0] = false;
							p.setOrder(i);
						}
						p.setOrder_up(b);
						select(p);
					}
				}).show();
			} else {
				String[] submenu = getResources().getStringArray(R.array.textsort);
				submenu[0]=getString(R.string.reverse);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.sortbutton).setItems(submenu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						TextSelectParameter p = new TextSelectParameter(lasttextselectparam);
						boolean[] b = p.getOrder_up();
						if (which == 0) {
							b[0] = !b[0];
						} else {
							int[] i = p.getOrder();
							i[1] = i[0];
							b[1] = b[0];
							i[0] = which;
							b[0] = false;
							p.setOrder(i);
						}
						p.setOrder_up(b);
						select(p);
					}
				}).show();
			}
		} else if (menubutton.equals(view)) {
			// Opens the options menu anchored to the button.
			Utility.openOptionsMenu2(this,view);
		}
	}

	private void custom() {
		// The last argument tells the dialog whether to handle text file searches.
		dialog=new CustomSearchDialog(this,databaseHelper,mode!=MODE_AOZORA);
		dialog.show();
	}
	
	public SelectParameter getLastSelectParam() {
		return lastselectparam;
	}
	
	public TextSelectParameter getLastTextSelectParam() {
		return lasttextselectparam;
	}
	
	public boolean onEditorAction(TextView view, int actionid, KeyEvent event) {
		if (searchtext.equals(view)) {
			// Only an Enter key-down event starts a search; IME actions that arrive with a null
			// event are ignored. Returning false leaves further handling of the event to the
			// system.
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		inputMethodManager.hideSoftInputFromWindow(searchtext.getWindowToken(),0);
	    		textSearch(searchtext.getText().toString());
	    		}
	    	}
		return false;
	}
	
	/**
	 * Builds a fresh parameter holding only the search text, so filters set earlier are not kept.
	 */
	private void textSearch(String text) {
		if (mode == MODE_AOZORA) {
    		SelectParameter p = new SelectParameter();
    		p.setSearch(text);
    		select(p);
    	} else {
    		TextSelectParameter p = new TextSelectParameter();
    		p.setSearch(text);
    		select(p);
    	}
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		//リストの項目が長押しされた場合の処理
		final DocumentInfo item = (DocumentInfo)((ListView)parent).getItemAtPosition(pos);
		if (item == null) return false;
		// Reshapes the menu for the item. Text files get 8 entries: two from the resource, edit,
		// resource entry 2, and resource entries 6 onward. Items without a URL lose the first two
		// entries, and items not yet downloaded get download labels. Unread items get a "mark as
		// read" label in the second-to-last slot.
		String[] submenu = getResources().getStringArray(R.array.booklistsubmenu);
		if (item.isTextfile()) {
			String newsubmenu[]=new String[8];
			System.arraycopy(submenu,0,newsubmenu,0,2);
			newsubmenu[2]=getString(R.string.textfileedit);
			newsubmenu[3]=submenu[2];
			System.arraycopy(submenu,6,newsubmenu,4,4);
			submenu = newsubmenu;
		} else if ("".equals(item.getUrl())) {
			String newsubmenu[]=new String[submenu.length-2];
			System.arraycopy(submenu,2,newsubmenu,0,newsubmenu.length);
			submenu=newsubmenu;
		} else if (!item.isDownloaded()) {
			submenu[0]=getString(R.string.download_only);
			submenu[1]=getString(R.string.download_read);
		}
		if (item.isNotRead()) submenu[submenu.length-2]=getString(R.string.setreaded);
		dissmissDialog();
    		dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setItems(submenu, new DialogInterface.OnClickListener() {
            
	        	public void onClick(DialogInterface dlg, int which) {
					int menu=which;
					// Maps the shortened menus back onto the full numbering. Catalog items with no
					// URL shift by 2, and text file entries above 3 shift by 2, so for example
					// text entry 4 reaches case 6.
					if ((!item.isTextfile() && "".equals(item.getUrl())) || (item.isTextfile() && menu > 3)) menu+=2;
	            switch (menu) {
		        	case 0:
						// For a downloaded or text item the first two entries read or delete;
						// otherwise they download, without or with reading.
						if (item.isDownloaded() || item.isTextfile()) readBook(item);
						else downloadText(item,false);
		        		break;
	                case 1:
	                	if (item.isDownloaded() || item.isTextfile()) deleteFile(item);
	                	else downloadText(item,true);
	                    break;
					case 2:
						if (item.isTextfile()) editTextFileInfo(item.getNo());
						else personSearch(item);
						break;
					case 3:
						if (item.isTextfile()) personSearch(item);
						else publishSearch(item);
						break;
					case 4:
						openSearch(item);
						break;
					case 5:
						seriesSearch(item);
						break;
					case 6:
						searchWeb(item);
						break;
					case 7:
						personSearchWeb(item);
						break;
					case 8:
						// Toggles the read state; setReaded fills the slot that was relabelled for
						// unread items.
						if (!item.isNotRead()) setNotRead(item);
						else setReaded(item);
					}
	            }
	        }).show();
	return true;
	}
	
	/**
	 * After confirmation the table is chosen by the current mode, not by the item. On success the
	 * current page is reset to -1 and the view date cleared, and the row is reinserted so it
	 * redraws.
	 */
	private void setNotRead(final DocumentInfo item) {
		final AozoraBooksActivity thisactivity = this;
		dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setMessage(getString(R.string.notreadconfirm)).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				if (mode == MODE_AOZORA) {
					if (!databaseHelper.setNotRead(item.getNo())) {
						Toast.makeText(thisactivity,R.string.dbwriteerror,Toast.LENGTH_LONG).show();
						return;
					}
				} else if (!databaseHelper.setTextNotRead(item.getNo())) {
					Toast.makeText(thisactivity,R.string.dbwriteerror,Toast.LENGTH_LONG).show();
					return;
				}
				int pos = listadapter.getPosition(item);
				listadapter.remove(item);
				item.getEx().setCurrentpage(-1);
				item.getEx().setLastviewdate("");
				listadapter.insert(item,pos);
		}}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				//何もしない
			}}).show();
	}
	
	/**
	 * Marks the book as read by setting the current page to its last index (page minus one) and
	 * the view date to now. A record is created when the item has none, and the row is redrawn
	 * only after the database write succeeds.
	 */
	private void setReaded(final DocumentInfo item) {
		if (item.getEx() != null) {
			item.getEx().setCurrentpage(item.getEx().getPage()-1);
			item.getEx().setLastviewdate(DatabaseHelper.getNow());
		} else {
			DocumentExInfo ex = new DocumentExInfo();
			ex.setNo(item.getNo());
			ex.setLastviewdate(DatabaseHelper.getNow());
			item.setEx(ex);
		}
		if (mode == MODE_AOZORA) {
			if (!databaseHelper.updateEx(item.getEx())) {
				Toast.makeText(this,R.string.dbwriteerror,Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			if (!databaseHelper.setTextReaded(item.getEx())) {
				Toast.makeText(this,R.string.dbwriteerror,Toast.LENGTH_LONG).show();
				return;
			}
		}
		int pos = listadapter.getPosition(item);
		listadapter.remove(item);
		listadapter.insert(item,pos);
	}
	
	public void searchWeb(DocumentInfo item) {
		// Without a subtitle the title is searched directly, and a blank title shows an error.
		// With a subtitle the user chooses among the full title, title and subtitle.
		if (item.getSubtitle().trim().length() == 0) {
			if (item.getTitle().trim().length() != 0) {
				final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY,item.getTitle());
				startActivity(Intent.createChooser(intent,getString(R.string.websearch)));
			} else {
				Toast.makeText(this,R.string.nostringerror,Toast.LENGTH_LONG).show();
			}
		} else {
			final String[] titles = { item.getFullTitle(),item.getTitle(),item.getSubtitle() };
            dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setItems(titles, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
					final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY,titles[which]);
					startActivity(Intent.createChooser(intent,getString(R.string.websearch)));
				}
            }).show();
		}
	}
	
	private void editTextFileInfo(int no) {
		TextFile t = databaseHelper.getTextFileInfo(no);
		// An existing record and no file open the dialog in edit mode.
		dialog = new TextFileInfoDialog(this,t,(File)null);
		dialog.show();
	}
	
	/**
	 * A text file loses its record, its extension data and its folder, and its row is removed. A
	 * catalog book loses only its download data and folder and stays listed with empty file
	 * fields. preuri is cleared so the same URL can be downloaded again.
	 */
	private void deleteFile(final DocumentInfo item) {
		if (item.isTextfile()) {
		dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setMessage(getString(R.string.deletetextconfirm)).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
				databaseHelper.deleteTextFile(item.getNo());
				databaseHelper.deleteUserExtension(item.getNo(),true);
				File folder=TextFile.getFolder(getApplicationContext(),item.getNo());
				Utility.deleteFolder(folder);
				listadapter.remove(item);
			}}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                	//何もしない
                    }}).show();
		} else {
		dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setMessage(getString(R.string.deleteconfirm)).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
				databaseHelper.deleteEx(item.getNo());
				databaseHelper.deleteUserExtension(item.getNo(),false);
				Utility.deleteFolder(new File(getExternalFilesDir(""), String.valueOf(item.getNo())));
				int pos = listadapter.getPosition(item);
				listadapter.remove(item);
				item.getEx().setFilename("");
				item.getEx().setDownloaddate("");
				listadapter.insert(item,pos);
				if (Uri.parse(item.getUrl().trim()).equals(preuri)) preuri=null;
			}}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                	//何もしない
                    }}).show();
		}
	}
	
	/**
	 * Searches by publication year, taken as the part of the original date before "/"; "1925/3"
	 * becomes 1925-01-01 to 1925-12-31. An empty date searches the unknown-date flag with zeroed
	 * dates, and a date without "/" sets no range.
	 */
	public void publishSearch(final DocumentInfo item) {
		SelectParameter param =new SelectParameter();
		int[][] date=new int[2][3];
		if (item.getOriginalday().length() == 0) {
			param.setPublishunknown(true);
			param.setPublish(date);
		} else {
			param.setPublishunknown(false);
			int sep=item.getOriginalday().indexOf("/");
			if (sep >= 0) {
				date[0][0]=Integer.parseInt(item.getOriginalday().substring(0,sep));
				date[0][1]=1;
				date[0][2]=1;
				date[1][0]=Integer.parseInt(item.getOriginalday().substring(0,sep));
				date[1][1]=12;
				date[1][2]=31;						
				param.setPublish(date);
				param.setPublish_on(new boolean[]{true,true});
			}
		}
		param.setOrder(new int[]{4,1});
		select(param);
	}
	
	
	/**
	 * The same year range, built from the open date with its own sort order; an open date without
	 * "/" leaves the date filter unset.
	 */
	public void openSearch(final DocumentInfo item) {
		SelectParameter param =new SelectParameter();
		int[][] date=new int[2][3];
		int sep=item.getOpenday().indexOf("/");
		if (sep >= 0) {
			date[0][0]=Integer.parseInt(item.getOpenday().substring(0,sep));
			date[0][1]=1;
			date[0][2]=1;
			date[1][0]=Integer.parseInt(item.getOpenday().substring(0,sep));
			date[1][1]=12;
			date[1][2]=31;						
			param.setOpen(date);
			param.setOpen_on(new boolean[]{true,true});
		}
		param.setOrder(new int[]{3,1});
		select(param);
	}
	
	/**
	 * For text files the first author's name becomes a text search; for catalog books the author
	 * number is used, and more than one author makes the user pick one.
	 */
	public void personSearch(final DocumentInfo item) {
		if (item.isTextfile()) {
			if (item.getAuthors().get(0).getAuthor().trim().length() != 0) {
				TextSelectParameter tsp=new TextSelectParameter();
				tsp.setSearch(item.getAuthors().get(0).getAuthor());
				tsp.setSearchtexttype(3);
				tsp.setTextcategory(3);
				select(tsp);
			} else {
				Toast.makeText(this,R.string.nostringerror,Toast.LENGTH_LONG).show();
			}
		} else {
			if (item.getAuthors().size() == 1) {
				SelectParameter param =new SelectParameter();
				param.setAuthor(item.getAuthors().get(0).getAuthorno());
				select(param);
			} else {
				String[] author = new String[item.getAuthors().size()];
				for (int i = 0; i < author.length; i++)
					author[i] = item.getAuthors().get(i).getAuthor();
				dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setItems(author, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						SelectParameter param = new SelectParameter();
						param.setAuthor(item.getAuthors().get(which).getAuthorno());
						select(param);
					}
				}).show();
			}
		}
	}
	
	public void seriesSearch(final DocumentInfo item) {
		// Text files do not take part in title searches.
		if (item.isTextfile()) return;
		seriesSearch(item.getTitle());
	}
	
	/**
	 * Searches the given title in the current mode with a fixed category and search type, sorted
	 * by the listed keys.
	 */
	public void seriesSearch(final String title) {
		if (mode == MODE_AOZORA) {
			SelectParameter param =new SelectParameter();
			param.setSearch(title);
			param.setTextcategory(1);
			param.setSearchtexttype(3);
			param.setOrder(new int[]{1,8});
			select(param);
		} else {
			TextSelectParameter tsp=new TextSelectParameter();
			tsp.setSearch(title);
			tsp.setTextcategory(1);
			tsp.setSearchtexttype(3);
			tsp.setOrder(new int[]{1,0});
			select(tsp);
		}
	}
	
	/**
	 * Same as the title search but with category 3, so the name is matched as an author.
	 */
	public void authornameSearch(final String authorname) {
		if (mode == MODE_AOZORA) {
			SelectParameter param =new SelectParameter();
			param.setSearch(authorname);
			param.setTextcategory(3);
			param.setSearchtexttype(3);
			param.setOrder(new int[]{1,8});
			select(param);
		} else {
			TextSelectParameter tsp=new TextSelectParameter();
			tsp.setSearch(authorname);
			tsp.setTextcategory(3);
			tsp.setSearchtexttype(3);
			tsp.setOrder(new int[]{1,0});
			select(tsp);
		}
	}
	
	public void personSearchWeb(final DocumentInfo item) {
		// A single author is searched directly, and a blank name shows an error; more than one
		// author makes the user pick one.
		if (item.getAuthors().size() == 1) {
			if (item.getAuthors().get(0).getAuthor().trim().length() != 0) {
				final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY,item.getAuthors().get(0).getAuthor());
				startActivity(Intent.createChooser(intent,getString(R.string.websearch)));
			} else {
				Toast.makeText(this,R.string.nostringerror,Toast.LENGTH_LONG).show();
			}
		} else {
            String[] author = new String[item.getAuthors().size()];
            for ( int i=0;i<author.length;i++ ) author[i] = item.getAuthors().get(i).getAuthor();
            dialog = new AlertDialog.Builder(this).setTitle(item.getFullTitle()).setItems(author, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                	final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                	intent.putExtra(SearchManager.QUERY,item.getAuthors().get(which).getAuthor());
                	startActivity(Intent.createChooser(intent,getString(R.string.websearch)));
                }
            }).show();
		}
	}
	
	//一つのテキストファイルをDBに追加(dialogから)
	public void addTextFile(TextFile text,boolean open) {
		// Adding is done on a TextFileUpdater thread, so the file is read off the UI thread.
		new TextFileUpdater(this,text,true,open).start();
	}
	
	/**
	 * A text file whose charcode or type changed (reload) is read again through the updater
	 * thread. Otherwise the list is just refreshed.
	 */
	public void editTextFile(TextFile text,boolean reload) {
			// The record is saved first in both cases; only a reload needs the file to be read
			// again.
			databaseHelper.addTextFile(text);
			if (reload) new TextFileUpdater(this,text,false,false).start();
			else update();
	}
	
	public void update() {
		// Posting lets worker threads refresh the list on the UI thread; count 0 makes select
		// count again.
		handler.post(new Runnable() {
			public void run() {
					count=0;
					select();
			}});
	}
	
	public void showMessage(final int message) {
		final Context thiscontext = this;
		// Toasts from worker threads must be posted to the UI thread.
		handler.post(new Runnable() {
			public void run() {
					Toast.makeText(thiscontext,message,Toast.LENGTH_LONG).show();
			}});
	}

	public int getMode() {
		return mode;
	}
	
	/**
	 * Background loader for the rows after the first page. Exactly one of param and textparam is
	 * set, which chooses the table.
	 */
	private class ReadDB extends Thread {
		private SelectParameter param;
		private TextSelectParameter textparam;
		/**
		 * end is the stop flag; listapply is a handshake that is true once the UI thread has added
		 * the last chunk.
		 */
		private boolean listapply,end;

		public ReadDB(SelectParameter p) {
			end=false;
			param = p;
			}
		
		public ReadDB(TextSelectParameter p) {
			end=false;
			textparam = p;
			}
		
		public void end() {
			end = true;
			}

		public void run() {
			String where,order;
			if (param == null) {
				where = textparam.getWhereSQL();
				order = textparam.getOrderSQL();
			} else {
				where = param.getWhereSQL();
				order = param.getOrderSQL();
			}
			// With count 120 and offset 50 the limits are "50,50" and then "100,20". Each pass
			// sleeps 500 ms in finally, and an empty chunk leaves offset unchanged before the next
			// pass.
			while(end == false && count > offset) {
				int requestcount = count - offset;
				if (requestcount > MAXSIZE) {
					requestcount = MAXSIZE;
				}
				try {
					final ArrayList<DocumentInfo> tmp;
					if (param == null) tmp = TextFile.exchangeDocumentInfos(databaseHelper.getTextFileInfos(where,order,offset +","+ requestcount,false));
					else tmp = databaseHelper.getDocumentInfos(where,order,offset +","+ requestcount,false);
					// A stop requested during the query discards the chunk and ends the thread.
					if (end == false) {
						if (tmp.size() > 0) {
							offset += requestcount;
							listapply=false;
							handler.post(new Runnable() {
								public void run() {
									// A document can be split across a chunk boundary into more
									// than one row, so a first row with the same number as the
									// last shown item is merged into that item by adding its
									// authors.
									if (listadapter.getCount() > 0 && tmp.size() > 0 && listadapter.getItem(listadapter.getCount()-1).getNo() == tmp.get(0).getNo()) {
										for (AuthorInfo ai:tmp.get(0).getAuthors()) listadapter.getItem(listadapter.getCount()-1).addAuthor(ai);
										tmp.remove(0);
									}
									for (int i=0;i<tmp.size();i++) listadapter.add(tmp.get(i));	
									listapply=true;
									}});
							while (end == false && listapply == false) sleep(100);
						}
					} else {
						return;
						}
				} catch(Exception e) {
					// Errors are logged and the loop goes on to its next pass.
					Log.d("select",Utility.toStack(e));
				} finally {
					try {
						sleep(500);
					} catch (InterruptedException e) { }
				}
			}
		}

	}
	
	/**
	 * Opening the file fails before any work starts, and that failure is reported as a backup
	 * error.
	 */
	private void backup(File file) {
		try {
			backup(new FileOutputStream(file));
		} catch (Exception e) {
			final AozoraBooksActivity thisactivity = this;
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(thisactivity,R.string.backuperror,Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	/**
	 * Runs Utility.backup on a worker thread with a progress dialog that cannot be closed by
	 * tapping outside. A false result counts as failure and is shown as a posted toast; the dialog
	 * is dismissed either way.
	 */
	private void backup(OutputStream stream) {
		final ProgressDialog progressdlg=new ProgressDialog(this);
		progressdlg.setTitle(R.string.backup);
		progressdlg.setMax(100);
		progressdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressdlg.setCanceledOnTouchOutside(false);
		progressdlg.show();
		final AozoraBooksActivity thisactivity=this;
		final OutputStream outputstream = stream;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!Utility.backup(thisactivity, outputstream, progressdlg,databaseHelper)) throw new Exception();
				} catch (Exception e) {
					//バックアップエラー
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(thisactivity,R.string.backuperror,Toast.LENGTH_LONG).show();
						}});
				} finally {
					progressdlg.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Runs the restore on a worker thread with the same progress dialog pattern as backup.
	 */
	private void restore(File restoreFile) {
		final ProgressDialog progressdlg=new ProgressDialog(this);
		progressdlg.setTitle(R.string.restore);
		progressdlg.setMax(100);
		progressdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressdlg.setCanceledOnTouchOutside(false);
		progressdlg.show();
		final  AozoraBooksActivity thisactivity=this;
		final File restorefile=restoreFile;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!Utility.restore(thisactivity, restorefile,progressdlg,databaseHelper)) throw new Exception();
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Settings are re-read because the restore may have changed them, and the list
					// is refreshed through update().
					updateSetting(pref);
					update();
					// Removes the backup only when it sits in the app's download folder, where a
					// picked document may have been placed; files elsewhere are kept.
					if (restorefile.getAbsoluteFile().getParentFile().equals(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))) restorefile.delete();
				} catch (Exception e) {
					//リストア失敗
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(thisactivity,R.string.restoreerror,Toast.LENGTH_LONG).show();
						}});
				} finally {
					progressdlg.dismiss();
				}
			}
		}).start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results come back from a book, a text file pick, voice search, a restore pick or a
		// backup target.
		if (requestCode == OPENBOOK) {
			//読書画面
		} else if (requestCode == SELECTTEXTFILE) {
			if (resultCode == Activity.RESULT_OK) {
				//テキスト選択
				String path=SettingPreferenceActivity.getPathFromIntent(this,intent);
				if (path==null) return;
				FileSelectDialog.savePath(this,path,0);
				dialog = new TextFileInfoDialog(this, null, new File(path));
				dialog.show();
			}
		} else if (requestCode == VOICE) {
			if(resultCode == Activity.RESULT_OK){
				ArrayList<String> targetlist = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (targetlist.size() == 0) return;
				// An all-hiragana candidate is preferred; otherwise the first candidate is
				// searched.
				for (String str:targetlist) if (Utility.isHiragana(str)) {
					searchtext.setText(str);
					textSearch(str);
					return;
				}
				searchtext.setText(targetlist.get(0));
				textSearch(targetlist.get(0));
			}
		} else if (requestCode == RESTORE) {
			//ファイルリストア確認
			if (resultCode == Activity.RESULT_OK) {
				String path=SettingPreferenceActivity.getPathFromIntent(this,intent);
				if (path==null) return;
				restoreCheck(new File(path));
			}
		} else if (requestCode == BACKUP) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The chosen document is written through a content stream rather than a file
					// path.
					backup(getContentResolver().openOutputStream(intent.getData()));
				} catch (FileNotFoundException e) {
				}
			}
		}
	}

	@Override
	public void onFileSelected(ArrayList<File> fileList, int type, int purpose) {
			// A restore uses only the first chosen file; a text pick passes all files to the info
			// dialog. An empty list does nothing.
			if (purpose==RESTORE) {
				if (fileList.size()>0) restoreCheck(fileList.get(0));
			} else {
				if (fileList.size()>0) {
					dialog = new TextFileInfoDialog(this,null,fileList);
					dialog.show();
				}
			}
	}

	private void restoreCheck(final File selectedfile) {
		// An invalid backup is rejected before the overwrite warning is shown.
		if (!Utility.isValidBackup(selectedfile)) {
			Toast.makeText(this,R.string.invalidbackupfile,Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.restore).setMessage(getString(R.string.restorewarning)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				//本当にリストアする
				restore(selectedfile);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				//何もしない
			}
		}).show();
	}

    public float getFontSizeScale() {
    	return fontSizeScale;
		}

	//簡単検索の内容　(SelectParameter編)
    public static SelectParameter getSelectParameter(int id) {
    	// Presets 0 to 4 for the catalog, shared by the easy search menu and the "Preset:"
    	// keyword; any other id returns a default parameter.
    	SelectParameter p = new SelectParameter();
		int[] sort = new int[2];
		boolean[] sort_up = new boolean[2];
		boolean[] read = new boolean[4];
		boolean[] downloaded = new boolean[2];
		switch (id) {
			case 0:
    			sort[0] = 6;
    			sort[1] = 1;
    			p.setOrder(sort);
    			sort_up[0] = true;
    			sort_up[1] = false;
    			p.setOrder_up(sort_up);
    			read[0] = false;
    			read[1] = true;
    			read[2] = false;
    			read[3] = false;
    			p.setRead(read);
    			break;				    		
    		case 1:
    			sort[0] = 5;
    			sort[1] = 1;
    			p.setOrder(sort);
    			sort_up[0] = true;
    			sort_up[1] = false;
    			p.setOrder_up(sort_up);
    			read[0] = true;
    			read[1] = false;
    			read[2] = false;
    			read[3] = false;
    			p.setRead(read);
    			downloaded[0] = true;
    			downloaded[1] = false;
    			p.setDownload(downloaded);
    			break;
				case 2:
    			sort[0] = 6;
    			sort[1] = 1;
    			p.setOrder(sort);
    			sort_up[0] = true;
    			sort_up[1] = false;
    			p.setOrder_up(sort_up);
    			read[0] = false;
    			read[1] = false;
    			read[2] = true;
    			read[3] = false;
    			p.setRead(read);
    			break;
    		case 3:
    			sort[0] = 5;
    			sort[1] = 1;
    			p.setOrder(sort);
    			sort_up[0] = true;
    			sort_up[1] = false;
    			p.setOrder_up(sort_up);
    			downloaded[0] = true;
    			downloaded[1] = false;
    			p.setDownload(downloaded);
    			break;
    		case 4:
    			sort[0] = 3;
    			sort[1] = 1;
    			p.setOrder(sort);
    			sort_up[0] = true;
    			sort_up[1] = false;
    			p.setOrder_up(sort_up);
    			// Sets an open-date range from 365 days ago to today; MONTH is zero-based, hence
    			// the +1.
    			Calendar c1 = Calendar.getInstance();
    			Calendar c2 = Calendar.getInstance();
    			c1.add(Calendar.DAY_OF_MONTH,-365);
    			int [][] c = new int[2][3];
    			c[0][0] = c1.get(Calendar.YEAR);
    			c[0][1] = c1.get(Calendar.MONTH)+1;
    			c[0][2] = c1.get(Calendar.DAY_OF_MONTH);
    			c[1][0] = c2.get(Calendar.YEAR);
    			c[1][1] = c2.get(Calendar.MONTH)+1;
    			c[1][2] = c2.get(Calendar.DAY_OF_MONTH);
    			p.setOpen(c);
    			p.setOpen_on(new boolean[]{true,true});
		}
		return p;
	}
    
    
  //簡単検索の内容 (TextSelectParameter 編)
    public static TextSelectParameter getTextSelectParameter(int id) {
    	// Presets 0 to 2 for text files; any other id returns a default parameter.
    	TextSelectParameter p = new TextSelectParameter();
		int[] sort = new int[2];
		boolean[] sort_up = new boolean[2];
		boolean[] read = new boolean[4];
		switch (id) {
			case 0:
				sort[0]=4;
				sort[1]=1;
				p.setOrder(sort);
				sort_up[0]=true;
				sort_up[1]=false;
				p.setOrder_up(sort_up);
    			read[0] = false;
    			read[1] = true;
    			read[2] = false;
    			read[3] = false;
    			p.setRead(read);
    			break;				    		
    		case 1:
    			sort[0] = 3;
    			sort[1] = 1;
    			p.setOrder(sort);
    			sort_up[0] = true;
    			sort_up[1] = false;
    			p.setOrder_up(sort_up);
    			read[0] = true;
    			read[1] = false;
    			read[2] = false;
    			read[3] = false;
    			p.setRead(read);
    			break;
				case 2:
					sort[0] = 4;
					sort[1] = 1;
					p.setOrder(sort);
					sort_up[0] = true;
					sort_up[1] = false;
					p.setOrder_up(sort_up);
					read[0] = false;
					read[1] = false;
					read[2] = true;
					read[3] = false;
					p.setRead(read);
					break;
			}
		return p;
	}
    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Codes 1 to 3 are the requests made in onCreate; only the first result is checked,
            // and a refusal shows a toast.
            if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,R.string.nopermission,Toast.LENGTH_LONG).show();
                }
            }
    }
    
    public static void setThemeEx(Activity a) {
    	// Maps platform theme ids to the app's own styles; an id with no case is applied
    	// unchanged.
    	int themeNow=theme;
		switch (themeNow) {
			case android.R.style.Theme:
				themeNow=R.style.CustomBlack;
				break;
			case android.R.style.Theme_Holo:
				themeNow= R.style.CustomHoloBlack;
				break;
			case android.R.style.Theme_Material:
				themeNow= R.style.CustomMaterialBlack;
				break;
			case android.R.style.Theme_Holo_Light:
				themeNow= R.style.CustomHoloWhite;
				break;
			case android.R.style.Theme_Material_Light:
				themeNow= R.style.CustomMaterialWhite;
				break;
		}
		a.setTheme(themeNow);
	}
    
}
