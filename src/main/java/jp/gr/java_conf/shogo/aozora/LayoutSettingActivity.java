/*
 * Runs a settings screen where the user edits the reading page layout: font size, row and column
 * spacing, four margins and two ruby offsets. The seek bars store each value minus its minimum
 * constant, the margin editor view holds the margins, and the preview view holds the ruby offsets.
 * Every change goes through preview(w,h), which rebuilds one PageLayout from these sources, hands
 * it to both views, rewrites the character-count text and refreshes the adjust buttons. Menu items
 * open an adjust panel, where code decides what the default, up and down buttons change, or a
 * matrix panel that solves for a requested row and column count. OK writes every value to the
 * default SharedPreferences, and the static instance keeps a single copy of this screen open.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * レイアウト設定画面
 * 
 */
public class LayoutSettingActivity extends Activity implements
		View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	/**
	 * この画面のOKボタン
	 */
	private Button okButton;

	/**
	 * この画面のCANCELボタン
	 */
	private Button cancelButton;
	
	/**
	 * 文字サイズ
	 */
	private SeekBar fontBar;
	
	/**
	 * 行(縦)間隔
	 */
	private SeekBar rowspaceBar;
	
	/**
	 * 文字(横)間隔
	 */
	private SeekBar colspaceBar;
	
	/**
	 * 文字数等表示用フィールド
	 */
	private TextView matrix;
	
	/**
	 * 画面サイズのプレビュー
	 */
	private PreviewView settingPreview;
	/**
	 * Margin editor overlaid on the preview; its getChangedLayout supplies the top, bottom, right
	 * and left margins that preview and the OK button read.
	 */
	private LayoutChangeView layoutEx;
	
	/**
	 * Widgets of the adjust panel, which is inflated in onCreate and hidden until a value is
	 * chosen from the adjustment submenu.
	 */
	private View adjustview;
	private TextView adjustvalue;
	private TextView adjusttitle;
	private Button adjustup;
	private Button adjustdown;
	private Button adjustdefault;
	/**
	 * Which value the adjust panel controls, one of the CODE_ constants. It is 0 after onCreate,
	 * so setButton then leaves min, max and now at 0 and the button switches match no case.
	 */
	private int code;
	private static final int CODE_FONT = 1;
	private static final int CODE_ROWSPACE = 2;
	private static final int CODE_COLSPACE = 3;
	private static final int CODE_TOPMARGIN = 4;
	private static final int CODE_BOTTOMMARGIN = 5;
	private static final int CODE_RIGHTMARGIN = 6;
	private static final int CODE_LEFTMARGIN = 7;
	private static final int CODE_RUBYX = 8;
	private static final int CODE_RUBYY = 9;

	/**
	 * Ranges of the bar-backed values. A bar holds value minus minimum, so its max is the range
	 * width: font 8..200 gives progress 0..192, and rowspace -30..50 gives 0..80, where progress
	 * 30 means a spacing of 0.
	 */
	private static final int MAXFONT = 200;
	private static final int MINFONT = 8;
	private static final int MAXROWSPACE = 50;
	private static final int MINROWSPACE = -30;
	private static final int MAXCOLSPACE = 50;
	private static final int MINCOLSPACE = -30;
	private static final int MAXRUBYX = 50;
	private static final int MINRUBYX = -50;
	private static final int MAXRUBYY = 50;
	private static final int MINRUBYY = -50;

	/**
	 * Gesture preferences read in onCreate and consulted by flingY, doubleTap and checkFling.
	 */
	private String doubletap;
	private String upflick;
	private String downflick;
	/**
	 * Ruby offsets saved in preferences; init copies them back into the preview, so undo restores
	 * them.
	 */
	private int rubyx_org;
	private int rubyy_org;
	private int fling;

	/**
	 * Layout passed in the intent extra "layout". When it is null, the current-layout menu item is
	 * not added.
	 */
	private PageLayout orglayout;
	
	/**
	 * Widgets of the matrix panel, where the user types a target row and column count.
	 */
	private View matrixview;
	private EditText matrixrow;
	private EditText matrixcol;
	private Button matrixok;
	private Button matrixcancel;

	/**
	 * Most recently created screen. duplexFinish closes it, and onDestroy clears it.
	 */
	private static LayoutSettingActivity instance;


	/**
	 * 複数同時起動を禁ずるメソッド。
	 */
	static public void duplexFinish() {
		// onCreate calls this before storing itself, so any earlier screen is finished and only
		// the new one stays open.
		if( instance!=null ){
			instance.finish();
		}
	}
	
	/**
	 * 画面を生成
	 */
	@Override
    public void onCreate( Bundle initialState ) {
		AozoraBooksActivity.setThemeEx(this);
		super.onCreate(initialState);
		duplexFinish();
		instance = this;
		
		// Must run before setContentView, because Android rejects requestWindowFeature once
		// content has been added.
		controlWindow();
		
		setContentView( R.layout.setting );
		okButton = (Button)findViewById( R.id.ok_button );
		okButton.setOnClickListener( this );
		cancelButton = (Button)findViewById( R.id.cancel_button );
		cancelButton.setOnClickListener( this );
		fontBar = (SeekBar)findViewById(R.id.fontBar);
		rowspaceBar = (SeekBar)findViewById(R.id.rowspacebar);
		colspaceBar = (SeekBar)findViewById(R.id.colspacebar);
		settingPreview = (PreviewView)findViewById(R.id.settingPreview);
		layoutEx = (LayoutChangeView)findViewById(R.id.layoutEx);
		layoutEx.setActivity(this);
		matrix = (TextView)findViewById(R.id.matrix);
		
		// Each max is the width of its range, so progress 0 maps to the minimum constant.
		fontBar.setMax(MAXFONT - MINFONT);
		fontBar.setOnSeekBarChangeListener(this);
		rowspaceBar.setMax(MAXROWSPACE - MINROWSPACE);
		rowspaceBar.setOnSeekBarChangeListener(this);
		colspaceBar.setMax(MAXCOLSPACE - MINCOLSPACE);
		colspaceBar.setOnSeekBarChangeListener(this);
		
		// Inflated with no parent, hidden, then added to the FrameLayout so that it floats over
		// the main content. The matrix panel below is set up the same way.
		adjustview = this.getLayoutInflater().inflate(R.layout.adjustment,null);
		viewAdjustment(false);
		FrameLayout layout = (FrameLayout) findViewById(R.id.LayoutMain);
		layout.addView(adjustview);
		adjusttitle = (TextView)adjustview.findViewById(R.id.adjtitle);
		adjustvalue = (TextView)adjustview.findViewById(R.id.adjvalue);
		adjustdefault = (Button)adjustview.findViewById(R.id.adjdefault);
		adjustdefault.setOnClickListener( this );
		adjustup = (Button)adjustview.findViewById(R.id.adjup);
		adjustup.setOnClickListener( this );
		adjustdown = (Button)adjustview.findViewById(R.id.adjdown);
		adjustdown.setOnClickListener( this );
		
		matrixview = this.getLayoutInflater().inflate(R.layout.layoutmatrix,null);
		viewMatrix(false);
		layout.addView(matrixview);
		matrixrow = (EditText)matrixview.findViewById(R.id.matrixrow);
		matrixcol = (EditText)matrixview.findViewById(R.id.matrixcol);
		matrixok = (Button)matrixview.findViewById(R.id.matrixok);
		matrixok.setOnClickListener( this );
		matrixcancel = (Button)matrixview.findViewById(R.id.matrixcancel);
		matrixcancel.setOnClickListener( this );
		TextView rowtext = (TextView)matrixview.findViewById(R.id.rowtext);
		TextView coltext = (TextView)matrixview.findViewById(R.id.coltext);

		// No value selected yet, so the adjust buttons do nothing until a submenu item sets code.
		code=0;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if(sp!=null){
			// colors[0] becomes the text colour and colors[1] the background of the overlay text
			// views. The plain labels below use colors[1] as their text colour.
			int[] colors = ColorPreference.getColorPair(sp.getString("maincolor", ""));
			//
			//以下は非効率だけど、ソースが見やすいので
			//

			//TEXT
			matrix.setBackgroundColor(colors[1]);
			matrix.setTextColor(colors[0]);

			adjusttitle.setBackgroundColor(colors[1]);
			adjusttitle.setTextColor(colors[0]);

			adjustvalue.setBackgroundColor(colors[1]);
			adjustvalue.setTextColor(colors[0]);

			rowtext.setBackgroundColor(colors[1]);
			rowtext.setTextColor(colors[0]);

			coltext.setBackgroundColor(colors[1]);
			coltext.setTextColor(colors[0]);

			((TextView)findViewById(R.id.fontText)).setTextColor(colors[1]);
			((TextView)findViewById(R.id.colspacetext)).setTextColor(colors[1]);
			((TextView)findViewById(R.id.rowspacetext)).setTextColor(colors[1]);

			//CONTROLL
			colspaceBar.setBackgroundColor(colors[0] & 0xe0ffffff);
			rowspaceBar.setBackgroundColor(colors[0] & 0xe0ffffff);
			fontBar.setBackgroundColor(colors[0] & 0xe0ffffff);
			matrixrow.setTextColor(colors[1]);
			matrixcol.setTextColor(colors[1]);

			upflick = sp.getString("upflick", "menu");
			downflick = sp.getString("downflick", "none");
			doubletap = sp.getString("doubletap", "wordselect");

			// The sensitivity is kept as a string preference, default "2", and parsed once here.
			// checkFling maps it to thresholds.
			fling = Integer.parseInt(sp.getString("flingsensitivity","2"));

			rubyx_org = sp.getInt("rubyx", 0);
			rubyy_org = sp.getInt("rubyy", 0);

			BitmapDrawable bmpDw = BookActivity.getBitmap(sp, this);
			if( bmpDw != null )
				settingPreview.setBackgroundDrawable(bmpDw);

			// The default -1 marks an unset value, and only a positive value is applied. It is
			// read as a percentage, so 50 gives a window brightness of 0.5.
			float brightness = sp.getInt( BrightnessDialog.KEY, -1 );
			if( brightness > 0 ){
				WindowManager.LayoutParams lpa = getWindow().getAttributes();
				lpa.screenBrightness = brightness / 100.0f;
				getWindow().setAttributes(lpa);
			}
		}

		Intent i = getIntent();
		// May be null when the caller passed no layout.
		orglayout = (PageLayout)i.getSerializableExtra("layout");
		
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

		// Runs last because it needs the bars, the margin editor and the saved ruby offsets
		// already in place.
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static only when it still points here, so a newer screen that already
		// replaced it stays registered.
		if( instance.equals( this ) ) instance = null;

	}

	/**
	 * 保存済み設定からレイアウトを再構築する
	 */
	private void init(){
		// Builds a layout from the application context and turns its values into bar progress by
		// subtracting the minimums; for example, fontsize 26 gives progress 18. The setProgress
		// calls already trigger previews, but these use the preview's current size, which is 0
		// before layout. The final call uses the layout's own width and height instead.
		PageLayout layout = new PageLayout(getApplicationContext());
		layoutEx.setLayout(layout);
		rowspaceBar.setProgress((int)layout.getRowspace() - MINROWSPACE);
		colspaceBar.setProgress((int)layout.getColspace() - MINCOLSPACE);
		fontBar.setProgress((int)layout.getFontsize() - MINFONT);
		settingPreview.setRubyx(rubyx_org);
		settingPreview.setRubyy(rubyy_org);
		preview(layout.getWidth(),layout.getHeight());
	}

	/**
	 * 設定よりフルスクリーンモードを
	 * 判断しスクリーンのフルスクリーン化を行います。
	 */
	private void controlWindow(){
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("fullscreen",false)){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	/**
	 * フォーカスが変化した際にプレビューを更新する。
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Before the first layout pass the preview has zero size and preview() returns at once, so
		// the first drawing happens here, once the window has focus and the views have been
		// measured.
		super.onWindowFocusChanged(hasFocus);
		preview(settingPreview.getWidth(),settingPreview.getHeight());
	}

	/**
	 * ボタンが押された場合の動作
	 */
	public void onClick( View button ) {
		// OKボタンの場合
		if( button.equals( okButton ) ) {
			// Saves the preview's measured size, the margins from the editor, the bar values
			// converted back by adding each minimum, and the ruby offsets from the preview. commit
			// writes synchronously before RESULT_OK is set.
			PageLayout layout = layoutEx.getChangedLayout();
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			e.putInt("width", settingPreview.getWidth());
			e.putInt("height", settingPreview.getHeight());
			e.putInt("fontsize", fontBar.getProgress() + MINFONT);
			e.putInt("top", layout.getTop());
			e.putInt("right", layout.getRight());
			e.putInt("left", layout.getLeft());
			e.putInt("bottom", layout.getBottom());
			e.putInt("rowspace", rowspaceBar.getProgress() + MINROWSPACE);
			e.putInt("colspace", colspaceBar.getProgress() + MINCOLSPACE);
			e.putInt("rubyx", settingPreview.getRubyx());
			e.putInt("rubyy", settingPreview.getRubyy());
			e.commit();
			setResult(RESULT_OK, new Intent());
			finish();
		}

		// キャンセルボタンの場合
		else if( button.equals( cancelButton ) ) {
			// Nothing is written; the caller only gets RESULT_CANCELED.
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}

		//お気軽调节
		else if( button.equals( adjustdefault ) ) {
			// Defaults: font progress 18 is size 26, spacing progress 30 is spacing 0, each margin
			// is 18 and each ruby offset is 0. These match the layoutdefault menu item.
			switch(code){
				case CODE_FONT: fontBar.setProgress(18); break;
				case CODE_ROWSPACE: rowspaceBar.setProgress(30); break;
				case CODE_COLSPACE: colspaceBar.setProgress(30); break;
				case CODE_TOPMARGIN: layoutEx.setTopMargin(18); break;
				case CODE_BOTTOMMARGIN: layoutEx.setBottomMargin(18); break;
				case CODE_RIGHTMARGIN: layoutEx.setRightMargin(18); break;
				case CODE_LEFTMARGIN: layoutEx.setLeftMargin(18); break;
				case CODE_RUBYX: settingPreview.setRubyx(0); break;
				case CODE_RUBYY: settingPreview.setRubyy(0); break;
			}
			// Margin and ruby changes fire no seek bar callback, so the preview and the button
			// states are refreshed here explicitly.
			preview();
		}

		else if( button.equals( adjustup ) ) {
			switch(code){
				case CODE_FONT:
					// The up checks compare the actual value with the maximum. The down checks
					// below compare progress with 0, which is the same as the value being above
					// its minimum.
					if(fontBar.getProgress()+MINFONT < MAXFONT)
						fontBar.setProgress(fontBar.getProgress() + 1);
					break;
				case CODE_ROWSPACE:
					if(rowspaceBar.getProgress()+MINROWSPACE < MAXROWSPACE)
						rowspaceBar.setProgress(rowspaceBar.getProgress() + 1);
					break;
				case CODE_COLSPACE:
					if(colspaceBar.getProgress()+MINCOLSPACE < MAXCOLSPACE)
						colspaceBar.setProgress(colspaceBar.getProgress() + 1);
					break;
				case CODE_TOPMARGIN:
					// Margin limits come from the editor, so they can change with the layout. Only
					// the top margin has a lower limit other than 0, from getTopMin.
					if(layoutEx.getTopMargin() < layoutEx.getTopMax())
						layoutEx.setTopMargin(layoutEx.getTopMargin() + 1);
					break;
				case CODE_BOTTOMMARGIN:
					if(layoutEx.getBottomMargin() < layoutEx.getBottomMax())
						layoutEx.setBottomMargin(layoutEx.getBottomMargin() + 1);
					break;
				case CODE_RIGHTMARGIN:
					if(layoutEx.getRightMargin() < layoutEx.getRightMax()){
						layoutEx.setRightMargin(layoutEx.getRightMargin() + 1);
					}
					break;
				case CODE_LEFTMARGIN:
					if(layoutEx.getLeftMargin() < layoutEx.getLeftMax())
						layoutEx.setLeftMargin(layoutEx.getLeftMargin() + 1);
					break;
				case CODE_RUBYX:
					if(settingPreview.getRubyx()<MAXRUBYX) settingPreview.setRubyx(settingPreview.getRubyx()+ 1);
					break;
				case CODE_RUBYY:
					if(settingPreview.getRubyy()<MAXRUBYY) settingPreview.setRubyy(settingPreview.getRubyy()+ 1);
					break;
			}
			preview();
		}

		else if( button.equals( adjustdown ) ) {
			switch(code){
				case CODE_FONT:
					if(fontBar.getProgress() > 0)
						fontBar.setProgress(fontBar.getProgress() - 1);
					break;
				case CODE_ROWSPACE:
					if(rowspaceBar.getProgress() > 0)
						rowspaceBar.setProgress(rowspaceBar.getProgress() - 1);
					break;
				case CODE_COLSPACE:
					if(colspaceBar.getProgress() > 0)
						colspaceBar.setProgress(colspaceBar.getProgress() - 1);
					break;
				case CODE_TOPMARGIN:
					if(layoutEx.getTopMargin() > layoutEx.getTopMin())
						layoutEx.setTopMargin(layoutEx.getTopMargin() - 1);
					break;
				case CODE_BOTTOMMARGIN:
					if(layoutEx.getBottomMargin() > 0)
						layoutEx.setBottomMargin(layoutEx.getBottomMargin() - 1);
					break;
				case CODE_RIGHTMARGIN:
					if(layoutEx.getRightMargin() > 0)
						layoutEx.setRightMargin(layoutEx.getRightMargin() - 1);
					break;
				case CODE_LEFTMARGIN:
					if(layoutEx.getLeftMargin() > 0)
						layoutEx.setLeftMargin(layoutEx.getLeftMargin() - 1);
					break;
				case CODE_RUBYX:
					if(settingPreview.getRubyx()>MINRUBYX) settingPreview.setRubyx(settingPreview.getRubyx()-1);
					break;
				case CODE_RUBYY:
					if(settingPreview.getRubyy()>MINRUBYY) settingPreview.setRubyy(settingPreview.getRubyy()-1);
					break;
			}
			preview();
		}
		else if(button.equals(matrixok)){
			// On a parse or fit failure the panel stays open so that the user can correct the
			// numbers.
			if(setMatrix()){
				viewMatrix(false);
			}else{
				Toast.makeText(this,R.string.matrixerror,Toast.LENGTH_LONG).show();
			}
		}
		else if(button.equals(matrixcancel)){
			viewMatrix(false);
		}
	}

	/**
	 * 各スライダを移動した際のコールバック
	 */
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch ) {
		// Fires for user drags and for programmatic setProgress alike, so every bar change redraws
		// the preview at its current size.
		preview(settingPreview.getWidth(),settingPreview.getHeight());
	}

	public void onStartTrackingTouch( SeekBar seekBar ) {
	}

	public void onStopTrackingTouch( SeekBar seekBar ) {
	}

	/**
	 * 現在のプレビューサイズでプレビューを更新
	 */
	public void preview(){
		preview(settingPreview.getWidth(),settingPreview.getHeight());
	}

	
	/**
	 * プレビュー
	 * @param w
	 * @param h
	 */
	private void preview(int w, int h){
		// A zero size means the preview has not been laid out yet; building a layout for it is
		// skipped.
		if( w==0 || h==0) return;

		// Margins come from the editor, and font and spacing come from the bars plus their
		// minimums. The preview's existing PageLayout is updated in place when it exists and
		// created only on the first call.
		PageLayout changed = layoutEx.getChangedLayout();

		PageLayout data = settingPreview.getLayout();
		

		if(data==null){
			data = new PageLayout(getApplicationContext(),
								w, h,
								fontBar.getProgress() + MINFONT,
								changed.getTop(),
								changed.getBottom(),
								changed.getRight(),
								changed.getLeft(),
								rowspaceBar.getProgress() + MINROWSPACE,
								colspaceBar.getProgress() + MINCOLSPACE
								);
		}else{
			data.set(this,
					w, h,
					fontBar.getProgress() + MINFONT,
							changed.getTop(),
							changed.getBottom(),
							changed.getRight(),
							changed.getLeft(),
							rowspaceBar.getProgress() + MINROWSPACE,
										colspaceBar.getProgress() + MINCOLSPACE
										);
		}

		// The same object goes to both views, so the editor's limits follow what the preview
		// shows.
		settingPreview.setLayout(data);
		settingPreview.invalidate();
		
		layoutEx.setLayout(data);
		layoutEx.invalidate();
		
		// Shows columns, rows and their product; 20 columns and 30 rows show a total of 600.
		matrix.setText( data.getCols() + getString( R.string.matrixcol )
				+ data.getRows()
				+ getString( R.string.matrixrow ) + " ("
				+ ( data.getCols() * data.getRows() )
				+ getString( R.string.matrixtotal ) + ")");
		
		// Margin limits depend on the new layout, so the enabled states of the adjust buttons are
		// recomputed.
		setButton();
	}
	

	/**
	 * メニューを生成
	 */
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );

		// onOptionsItemSelected dispatches by comparing item titles, so these numeric ids do not
		// select the action.
		menu.add( Menu.NONE, 9, Menu.NONE, getString( R.string.undo ) );
		menu.add( Menu.NONE, 10, Menu.NONE, getString( R.string.matrixtitle ) );
		menu.add( Menu.NONE, 1, Menu.NONE, getString( R.string.layoutdefault ) );
		// Added only for a non-null orglayout, which the handler for this item relies on.
		if( orglayout!=null )
			menu.add( Menu.NONE, 11, Menu.NONE, getString( R.string.currentlayout ) );
		
		SubMenu center = menu.addSubMenu( R.string.centering );
		center.add( Menu.NONE, 11, Menu.NONE, getString( R.string.centerall ) );
		center.add( Menu.NONE, 12, Menu.NONE, getString( R.string.updown ) );
		center.add( Menu.NONE, 13, Menu.NONE, getString( R.string.leftright ) );
		
		SubMenu adjustment = menu.addSubMenu(R.string.adjustment);
		adjustment.add(Menu.NONE, 2, Menu.NONE, getString(R.string.fontsize));
		adjustment.add(Menu.NONE, 3, Menu.NONE, getString(R.string.colspace));
		adjustment.add(Menu.NONE, 4, Menu.NONE, getString(R.string.rowspace));
		adjustment.add(Menu.NONE, 5, Menu.NONE, getString(R.string.topmargin));
		adjustment.add(Menu.NONE, 6, Menu.NONE, getString(R.string.bottommargin));
		adjustment.add(Menu.NONE, 7, Menu.NONE, getString(R.string.rightmargin));
		adjustment.add(Menu.NONE, 8, Menu.NONE, getString(R.string.leftmargin));
		adjustment.add(Menu.NONE, 9, Menu.NONE, getString(R.string.rubyx));
		adjustment.add(Menu.NONE, 10, Menu.NONE, getString(R.string.rubyy));

		return true;
	}

	/**
	 * メニュー選択時の動作
	 */
	public boolean onOptionsItemSelected( MenuItem item ) {

		// Any menu choice first hides both panels; the chosen branch may reopen one.
		viewMatrix(false);
		viewAdjustment(false);

		// Resets to margins 18, spacing 0 and font size 26, then redraws, since margin changes
		// fire no bar callback.
		if(this.getString(R.string.layoutdefault).equals(item.getTitle())){
			layoutEx.set(18,18,18,18);
			rowspaceBar.setProgress(30);
			colspaceBar.setProgress(30);
			fontBar.setProgress(18);
			preview();
		}
		else if(getString(R.string.fontsize).equals(item.getTitle())){
			code=CODE_FONT;
			// The title shows the allowed range, for example "(8 - 200)" for the font size.
			adjusttitle.setText(item.getTitle()+ " (" + MINFONT + " - " + MAXFONT +")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.colspace).equals(item.getTitle())){
			code=CODE_COLSPACE;
			adjusttitle.setText(item.getTitle()+ " (" + MINCOLSPACE + " - " + MAXCOLSPACE +")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.rowspace).equals(item.getTitle())){
			code=CODE_ROWSPACE;
			adjusttitle.setText(item.getTitle()+ " (" + MINROWSPACE + " - " + MAXROWSPACE +")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.topmargin).equals(item.getTitle())){
			code=CODE_TOPMARGIN;
			adjusttitle.setText(item.getTitle()+ " (" + layoutEx.getTopMin() + " - " + layoutEx.getTopMax()+")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.bottommargin).equals(item.getTitle())){
			code=CODE_BOTTOMMARGIN;
			// The bottom, right and left margins use 0 as their lower bound, matching the
			// down-button checks.
			adjusttitle.setText(item.getTitle()+ " (0 - " + layoutEx.getBottomMax()+")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.rightmargin).equals(item.getTitle())){
			code=CODE_RIGHTMARGIN;
			adjusttitle.setText(item.getTitle()+ " (0 - " + layoutEx.getRightMax()+")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.leftmargin).equals(item.getTitle())){
			code=CODE_LEFTMARGIN;
			adjusttitle.setText(item.getTitle()+ " (0 - " + layoutEx.getLeftMax()+")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.rubyx).equals(item.getTitle())){
			code=CODE_RUBYX;
			adjusttitle.setText(item.getTitle()+ " (" + MINRUBYX + " - " + MAXRUBYX +")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.rubyy).equals(item.getTitle())){
			code=CODE_RUBYY;
			adjusttitle.setText(item.getTitle()+ " (" + MINRUBYY + " - " + MAXRUBYY +")");
			setButton();
			viewAdjustment(true);
		}
		else if(getString(R.string.matrixtitle).equals(item.getTitle())){
			viewMatrix(true);
		}
		else if(getString(R.string.undo).equals(item.getTitle())){
			// Rebuilds from a fresh PageLayout and the saved ruby offsets, which drops all unsaved
			// edits.
			init();
		}
		else if(getString( R.string.centerall ).equals(item.getTitle())){
			centering(true,true);
		}
		else if(getString( R.string.updown ).equals(item.getTitle())){
			centering(true,false);
		}
		else if(getString( R.string.leftright ).equals(item.getTitle())){
			centering(false,true);
		}
		else if(getString( R.string.currentlayout ).equals(item.getTitle())){
			layoutEx.setLayout(orglayout);
			// Subtracting the minimum constants converts stored values to progress. This item
			// exists only when orglayout is non-null.
			rowspaceBar.setProgress((int)orglayout.getRowspace() - MINROWSPACE);
			colspaceBar.setProgress((int)orglayout.getColspace() - MINCOLSPACE);
			fontBar.setProgress((int)orglayout.getFontsize() - MINFONT);
			// Draws at the passed-in layout's size rather than the preview's current size.
			preview(orglayout.getWidth(),orglayout.getHeight());
		}

		return true;
	}

	/**
	 * INVISIBLE hides the overlay without removing it from the FrameLayout.
	 */
	public void viewAdjustment(boolean b){
		if(b) adjustview.setVisibility(View.VISIBLE);
		else adjustview.setVisibility(View.INVISIBLE);
	}

	/**
	 * Opening fills the fields from the preview's layout, so it relies on preview having run at
	 * least once.
	 */
	public void viewMatrix(boolean b){
		if(b){
			PageLayout p = settingPreview.getLayout();
			matrixrow.setText(String.valueOf(p.getRows()));
			matrixcol.setText(String.valueOf(p.getCols()));
			matrixview.setVisibility(View.VISIBLE);
		}else{
			matrixview.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Down is disabled when the value equals its minimum and up when it equals its maximum, and
	 * the value label shows the real value; font progress 18 shows "26".
	 */
	private void setButton(){
		int max=0;
		int min=0;
		int now=0;

		switch(code){
			case CODE_FONT:
				max = MAXFONT;
				min = MINFONT;
				now = fontBar.getProgress()+MINFONT;
				break;
			case CODE_ROWSPACE:
				max = MAXROWSPACE;
				min = MINROWSPACE;
				now = rowspaceBar.getProgress() + MINROWSPACE;
				break;
			case CODE_COLSPACE:
				max = MAXCOLSPACE;
				min = MINCOLSPACE;
				now = colspaceBar.getProgress() + MINCOLSPACE;
				break;
			case CODE_BOTTOMMARGIN:
				max = layoutEx.getBottomMax();
				min = 0;
				now = layoutEx.getBottomMargin();
				break;
			case CODE_RUBYX:
				max = MAXRUBYX;
				min = MINRUBYX;
				now = settingPreview.getRubyx();
				break;
			case CODE_RUBYY:
				max = MAXRUBYY;
				min = MINRUBYY;
				now = settingPreview.getRubyy();
				break;
			case CODE_TOPMARGIN:
				max = layoutEx.getTopMax();
				min = layoutEx.getTopMin();
				now = layoutEx.getTopMargin();
				break;
			case CODE_RIGHTMARGIN:
				max = layoutEx.getRightMax();
				min = 0;
				now = layoutEx.getRightMargin();
				break;
			case CODE_LEFTMARGIN:
				max = layoutEx.getLeftMax();
				min = 0;
				now = layoutEx.getLeftMargin();
				break;
		}
		adjustdown.setEnabled( min!=now );
		adjustup.setEnabled( max!=now );
		adjustvalue.setText(String.valueOf(now));
	}

	/**
	 * A negative y opens the menu when upflick is "menu", and a positive y does so when downflick
	 * is. The return value tells the caller whether the gesture was consumed.
	 */
	public boolean flingY(float y){
		if( "menu".equals(upflick) && y<0 ){
			Utility.openOptionsMenu2(this, matrix);
			return true;
		}
		else if( "menu".equals(downflick) && y>0 ){
			Utility.openOptionsMenu2(this, matrix);
			return true;
		}
		return false;
	}

	/**
	 * Opens the menu only when the doubletap preference is "menu"; any other setting is ignored
	 * here.
	 */
	public void doubleTap(){
		if( "menu".equals(doubletap) ){
			Utility.openOptionsMenu2(this, matrix);
		}
	}

	/**
	 * Sensitivity 0, 1 and 2 need a velocity above 1000 and a distance above 0.5, 0.3 or 0.1.
	 * Sensitivity 4 needs only a velocity above 500, and any other value needs only a velocity
	 * above 1000. With the default 2, velocity 1200 and distance 0.2 return true.
	 */
	public boolean checkFling(float dis, float velocity) {
		boolean isTurn = false;
		switch( fling ){
			case 0: isTurn = velocity > 1000 && dis > 0.5f; break;
			case 1: isTurn = velocity > 1000 && dis > 0.3f; break;
			case 2: isTurn = velocity > 1000 && dis > 0.1f; break;
			case 4: isTurn = velocity > 500; break;
			default : isTurn = velocity > 1000;
		}
		return isTurn;
	}

	
	/**
	 * Halves the value, subtracts 1.5 and truncates toward zero: 20 gives 8, 3 gives 0 and 1 gives
	 * -1.
	 */
	private int divide2( int dividend ){
		float div = (float)dividend;
		
		int result;
		
		result = (int)( div/2 - 1.5f );
		
		return result;
	}
	
	

	
	
	/**
	 * Returns false on non-numeric input or when no font size, spacing and margins within their
	 * limits produce the requested rows and columns. On success it applies all of them and
	 * redraws.
	 */
	private boolean setMatrix(){
		
		int row;
		int col;
		
		try{
			row = Integer.parseInt( matrixrow.getText().toString() );
			col = Integer.parseInt( matrixcol.getText().toString() );
		}catch( NumberFormatException e ){
			return false;
		}
		
		int width = settingPreview.getWidth();
		int height = settingPreview.getHeight();
		
		PageLayout page;		
		
		int fontsize;
				
		// 列数優先でフォントサイズ調整
		{
			// At the smallest font with no margins or spacing the page holds the most text; if
			// even that is below the request, no larger font can fit.
			page = new PageLayout( getApplicationContext(), width, height, MINFONT, 0, 0, 0, 0, 0, 0 );
			if( page.getCols()<col || page.getRows()<row )
				return false;
			
			// Grows the font until the column count, or otherwise the row count, falls to the
			// request or below. If it fell below, the font steps back one size, to the last size
			// that still reached the request.
			for( fontsize=MINFONT; fontsize<=MAXFONT; fontsize++ ){
				page = new PageLayout( getApplicationContext(), width, height, fontsize, 0, 0, 0, 0, 0, 0 );
				if( page.getCols()<=col ){
					if( page.getCols()!=col ){
						fontsize--;
						page = new PageLayout( getApplicationContext(), width, height, fontsize, 0, 0, 0, 0, 0, 0 );
					}
					break;
				}
				if( page.getRows()>row ){
					continue;
				}
				if( page.getRows()!=row ){
					fontsize--;
					page = new PageLayout( getApplicationContext(), width, height, fontsize, 0, 0, 0, 0, 0, 0 );
				}
				break;
			}
			
			// The loop ran past the largest font without reaching the requested counts.
			if( fontsize>MAXFONT ) return false;
		}
		
		float space = page.getPaint().getFontSpacing();
		float header = page.getHeaderSpace( this );
		int rowspace;
		int colspace;
		
		// With the chosen font, widens the row spacing from 0 until the row count drops to the
		// request. It steps back one when it drops below, and the column loop does the same.
		for( rowspace=0; rowspace<=MAXROWSPACE; rowspace++ ){
			int c = page.getRowMax( space, rowspace );
			if( c>row ) continue;
			else if( c==row ){
			}else{
				rowspace--;
			}
			break;
		}
		
		if( rowspace>MAXROWSPACE) return false;
		
		for( colspace=0; colspace<=MAXCOLSPACE; colspace++ ){
			int c = page.getColMax( header, space, colspace );
			if( c>col ) continue;
			else if( c==col ){
			}else{
				colspace--;
			}
			break;
		}
		
		if( colspace>MAXCOLSPACE) return false;
		
		
		// Leftover width after the requested rows becomes two equal side margins. It is rejected
		// when it exceeds the combined right and left limits.
		width = page.getWidthRemnant( space, rowspace, row );
		
		if( width>layoutEx.getLeftMax()+layoutEx.getRightMax() )
			return false;
		
		width = divide2(width);
		
		// Leftover height after the requested columns becomes equal top and bottom margins, under
		// the same kind of limit.
		height = page.getHeightRemnant( header, space, colspace, col );
		
		if( height>layoutEx.getTopMax()+layoutEx.getBottomMax() )
			return false;
		
		height = divide2(height);
		
		layoutEx.set( height, height, width, width );
		
		// Converts the results back to progress by subtracting the minimum constants. Margins are
		// set first, so the previews these setProgress calls trigger already use them.
		rowspaceBar.setProgress( (rowspace-= MINROWSPACE) );
		colspaceBar.setProgress( (colspace-= MINCOLSPACE) );
		fontBar.setProgress( (fontsize-= MINFONT ) );
		// setProgress fires no callback when the value is unchanged, so this final call makes sure
		// the new margins are drawn.
		preview();
		
		return true;
	}
	
	/**
	 * top centers vertically using the column count and colspace, and right centers horizontally
	 * using the row count and rowspace. The menu calls it with both flags, top only, or right
	 * only.
	 */
	private void centering(boolean top, boolean right){
		PageLayout page = settingPreview.getLayout();

		if( page==null )
			return;

		int t = page.getTop();
		int b = page.getBottom();
		int r = page.getRight();
		int l = page.getLeft();
		
		int rowspace = page.getRowspace();
		int colspace = page.getColspace();
		
		int rows = page.getRows();
		int cols = page.getCols();
		
		// A copy with all margins at 0 makes the remnant equal to all the free space for the
		// current rows and columns.
		page = new PageLayout( getApplicationContext(), page.getWidth(), page.getHeight(), page.getFontsize(), 0, 0, 0, 0, rowspace, colspace );
		
		float space = page.getPaint().getFontSpacing();
		float header = page.getHeaderSpace( this );
		
		if( right ){
			int w = page.getWidthRemnant(space, rowspace, rows);
			
			if( w>layoutEx.getLeftMax()+layoutEx.getRightMax() )
				return;
			
			w = divide2( w );
			r = w; l = w;
		}
		if( top ){
			int h = page.getHeightRemnant( header, space, colspace, cols );
			
			if( h>layoutEx.getTopMax()+layoutEx.getBottomMax() )
				return;
			h = divide2( h );
			t = h; b = h;
		}
		
		// Sides whose flag was false keep their current margins.
		layoutEx.set(t, b, r, l);
		
		preview();
		
	}

}
