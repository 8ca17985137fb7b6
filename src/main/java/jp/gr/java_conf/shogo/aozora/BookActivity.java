/*
 * Shows a book as pages of vertical text, opened from a text-file record, a catalogue record, or
 * one of two bundled asset texts. Page moves come from keys, flings, taps, the seek bar, voice
 * commands and index dialogs. They all go through movePage, which keeps the zero-based `page`
 * field, the view and the page bar in step. savePage writes that page to the database on pause.
 * While the book is still loading, a handler runnable polls every 200 ms and jumps to a pending
 * character count once that page exists. Reading aloud runs on a ReadingThread whose callbacks
 * post sentence marks back through the same handler. Voice-made changes are kept in an undo/redo
 * list.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 読書画面
 */
public class BookActivity extends Activity implements DialogInterface.OnDismissListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the settings
	 * screen and the speech recognizer apart.
	 */
	private static final int SETTING = 1;
	private static final int VOICE = 2;
	// メニューの項目（タイトルで振り分ける。増やすときはここと onOptionsItemSelected に）
	private static final int[] MENU = {R.string.index, R.string.imagelist, R.string.addbookmark, R.string.addmemo,
		R.string.bookmarklist, R.string.memolist, R.string.textsearch, R.string.listtitle, R.string.brightness,
		R.string.readtext, R.string.readingend, R.string.voiceselect, R.string.setting, R.string.backlist,
		R.string.dictionary, R.string.voiceoperation, R.string.undo, R.string.redo};

	/**
	 * The one open reader screen. onCreate finishes any earlier one before taking this slot.
	 * onDestroy clears it only while it still points at this instance, so an older screen that
	 * finishes late cannot clear a newer one.
	 */
	private static BookActivity instance;

	private SharedPreferences pref;
	private Handler handler = new Handler();
	private Book book;
	private VTextView view;
	private FrameLayout frame;
	private TextView header;
	private SelectPageView selectpage;
	private GestureDetector gesture;
	/**
	 * Catalogue number, or -2/-3 for the bundled manual and voice help, or -1 when not given.
	 * Whenever textno is 0 or more, it wins over this in openBook, savePage and onResume.
	 */
	private int no;
	private int textno;
	/**
	 * Zero-based index of the shown page; the header and changePage add or remove 1.
	 */
	private int page;
	/**
	 * -1 means nothing is pending. Any other value keeps the loading runnable polling until the
	 * page holding this character count has been laid out.
	 */
	private int startcount = -1;	// 設定から戻ったときに表示する文字位置
	/**
	 * Both ends are needed to draw. mark(null, null) clears them. markstart also serves as the
	 * dictionary word and as the restart point for reading aloud.
	 */
	private PagePosition markstart;	// 印をつける範囲
	private PagePosition markend;
	private Paint markpaint = new Paint();
	/**
	 * Set to null before end() is called, so posts from a thread that is stopping find no reader
	 * and leave the marks alone.
	 */
	private ReadingThread reading;
	/**
	 * Used by the read menu only while it is on the shown page; otherwise reading starts at the
	 * top of the page.
	 */
	private PagePosition readpos;	// 読み上げの再開位置
	/**
	 * Set when "move" is chosen and cleared once the move is done or cancelled.
	 */
	private Extension moveext;	// 移動するしおり・メモ
	private ArrayList<ChangedSetting> changes = new ArrayList<ChangedSetting>();	// 音声操作で変えたこと
	/**
	 * Entries below this index are in effect; entries from it to the end can be redone. doChange
	 * drops that tail before adding a new entry.
	 */
	private int changed;	// changes のうち今行われている数（後ろはやり直しの分）
	private String searchword = "";	// 本文検索の語

	private String upflick;
	private String downflick;
	private String doubletap;
	/**
	 * Sensitivity level parsed from a string preference; checkFling maps it to speed and distance
	 * thresholds.
	 */
	private int fling;
	private boolean flickpagemove;
	private String tappagemove;
	/**
	 * Key codes stored as strings in preferences; onKeyDown compares them against the pressed key.
	 */
	private int nextkey;
	private int prevkey;
	private boolean flickreverse;	// 左フリックで次ページ
	private boolean fixmove;	// しおり・メモの移動を確認しない

	/**
	 * 複数同時起動を禁ずるメソッド。
	 */
	static public void duplexFinish() {
		// Called from onCreate before instance is replaced, so at most one reader stays open.
		if (instance != null) {
			instance.finish();
		}
	}

	/**
	 * 背景画像（未設定・読めないときは null）
	 */
	public static BitmapDrawable getBitmap(SharedPreferences sp, Context context) {
		// Returns null when the path is empty, when the file cannot be opened, or when
		// decodeStream cannot read it as an image; the stream is closed by try-with-resources
		// either way.
		String path = sp.getString("backimage", "");
		if (path.length() == 0) return null;
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			Bitmap bmp = BitmapFactory.decodeStream(in);
			return bmp == null ? null : new BitmapDrawable(context.getResources(), bmp);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the layout inflates
		// with it.
		AozoraBooksActivity.setThemeEx(this);
		super.onCreate(savedInstanceState);
		duplexFinish();
		instance = this;
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// requestWindowFeature must run before setContentView, which is why the fullscreen check
		// comes first.
		if (pref.getBoolean("fullscreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.book);
		frame = (FrameLayout)findViewById(R.id.bookview);
		header = (TextView)findViewById(R.id.header);
		selectpage = (SelectPageView)findViewById(R.id.selectpage);
		selectpage.setOnSeekBarChangeListener(this);
		gesture = new GestureDetector(this, new GestureListener());

		Intent intent = getIntent();
		no = intent.getIntExtra("no", -1);
		textno = intent.getIntExtra("textno", -1);
		startcount = intent.getIntExtra("startcount", -1);
		// openBook has already shown an error toast when it fails, so the screen just closes.
		if (!openBook((PageLayout)intent.getSerializableExtra("layout"))) {
			finish();
		}
	}

	/**
	 * 本を読み込んで表示する（マニュアルは -2、音声操作の説明は -3）
	 */
	private boolean openBook(PageLayout layout) {
		// Source order: a text-file record when textno is 0 or more, then the UTF-8 asset for -2
		// or -3, then the catalogue. A catalogue book without document info is treated as a failed
		// open.
		try {
			if (textno >= 0) {
				book = new Book(getApplicationContext(), textno, layout, true);
			} else if (no == -2 || no == -3) {
				book = new Book(getApplicationContext(), new InputStreamReader(getAssets().open(no == -2 ? "manual.txt" : "voicetext.txt"), "UTF-8"));
			} else {
				book = new Book(getApplicationContext(), no, layout, false);
				if (book.getDocumentInfo() == null) throw new IOException("no " + no);
			}
		} catch (Exception e) {
			Log.d("BookActivity", Utility.toStack(e));
			Toast.makeText(this, R.string.bookopenerror, Toast.LENGTH_LONG).show();
			return false;
		}
		page = 0;
		File file = null;
		DocumentInfo info = book.getDocumentInfo();
		// Asset texts have no document info, so they open at page 0 with no file. A stored page is
		// used only when it is above 0.
		if (info != null) {
			file = new File(info.getEx().getFilename());
			if (info.getEx().getCurrentpage() > 0) page = info.getEx().getCurrentpage();
		}
		// Runs after book is set, because it writes the ruby display mode into book.getRubyList().
		readSetting();
		// This subclass draws the search, word or reading mark over the text once the page itself
		// is drawn.
		view = new VTextView(this, book, page, file) {
			@Override
			public void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				drawSelect(canvas);
			}
		};
		setBackimage();
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});
		// Clearing the frame lets openBook be called again after a layout change without stacking
		// a second view.
		frame.removeAllViews();
		frame.addView(view);
		// Starts the loading poll that keeps the page bar up to date and resolves startcount.
		handler.post(loading);
		return true;
	}

	// 読み込み中のページ数を追う
	private Runnable loading = new Runnable() {
		@Override
		public void run() {
			if (book == null) return;
			// Example: settings return startcount 1200. The poll retries until
			// getPageTextByCount(1200) yields a page, then clears startcount and moves there.
			if (startcount >= 0) {
				PageText pt = book.getPageTextByCount(startcount);
				if (pt != null) {
					startcount = -1;
					movePage(pt.getPage());
				}
			}
			updatePageBar();
			// Stops reposting only when the book has finished loading and no startcount is
			// pending.
			if (!book.isCompleted() || startcount >= 0) handler.postDelayed(this, 200);
		}
	};

	/**
	 * 読書画面だけが使う設定を読む
	 */
	private void readSetting() {
		upflick = pref.getString("upflick", "menu");
		downflick = pref.getString("downflick", "none");
		doubletap = pref.getString("doubletap", "wordselect");
		fling = Integer.parseInt(pref.getString("flingsensitivity", "2"));
		flickpagemove = pref.getBoolean("flickpagemove", true);
		tappagemove = pref.getString("tappagemove", "on");
		// Defaults are the volume-down and volume-up keycodes, stored as strings as in the
		// settings list.
		nextkey = Integer.parseInt(pref.getString("nextpagekey", String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)));
		prevkey = Integer.parseInt(pref.getString("prevpagekey", String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)));
		flickreverse = "reverse".equals(pref.getString("bookupdown", "normal"));
		// Index 1 of the pair is used for text colour and index 0 for the bar background.
		int[] colors = ColorPreference.getColorPair(pref.getString("maincolor", ""));
		header.setTextColor(colors[1]);
		selectpage.setTextColor(colors[1]);
		selectpage.setBackgroundColor(colors[0]);
		markpaint.setColor(ColorPreference.getColorPair(pref.getString("selectcolor", "#803399ff"))[0]);
		book.getRubyList().setDisplay(pref.getString("rubyex", "ex"));

		// The stored percentage becomes a 0–1 window brightness, so 40 gives 0.4f. A stored value
		// of 0 or -1 leaves brightness to the system.
		int b = pref.getInt(BrightnessDialog.KEY, -1);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = b > 0 ? b / 100.0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
		// スリープしない
		if ("on".equals(pref.getString("sleepblock", "off"))) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void setBackimage() {
		BitmapDrawable bmpDw = getBitmap(pref, this);
		// When there is no usable image, the view keeps its current background.
		if (bmpDw != null) view.setBackgroundDrawable(bmpDw);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 一覧を起動したときに開き直す本
		if (no >= 0 || textno >= 0) {
			pref.edit().putInt("lastViewNo", textno >= 0 ? textno : no).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the reading position if the process is killed in the
		// background.
		savePage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the reading thread and drops every pending post, including the loading poll and
		// reading updates, before the instance slot is released.
		stopReading();
		handler.removeCallbacksAndMessages(null);
		if (this.equals(instance)) instance = null;
	}

	/**
	 * 読んでいるページと日付を保存
	 */
	private void savePage() {
		// Bundled texts have no document info and keep no position.
		if (book == null || book.getDocumentInfo() == null) return;
		DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
		// Text-file books store a whole TextFile row; catalogue books update only their extra
		// info.
		if (textno >= 0) {
			TextFile text = new TextFile();
			text.setNo(textno);
			text.setRight(book.getDocumentInfo().isRight());
			text.setCurrentpage(page);
			text.setLastviewdate(DatabaseHelper.getNow());
			helper.addTextFile(text);
		} else {
			DocumentExInfo ex = new DocumentExInfo();
			ex.setNo(no);
			ex.setCurrentpage(page);
			ex.setLastviewdate(DatabaseHelper.getNow());
			helper.updateEx(ex);
		}
		// The in-memory copy is also updated, so reopening after a layout change starts from this
		// page.
		book.getDocumentInfo().getEx().setCurrentpage(page);
	}

	/**
	 * ページを移動する（1始まり）
	 */
	public void changePage(int page) {
		// One-based entry point, used from outside this screen; page 5 becomes index 4.
		movePage(page - 1);
	}

	private void movePage(int index) {
		// Out-of-range indexes are ignored, so "next" on the last page and "previous" on the first
		// page do nothing.
		if (index < 0 || index >= book.getPage()) return;
		page = index;
		view.setPage(index);
		view.invalidate();
		updatePageBar();
	}

	private void updatePageBar() {
		// The seek bar runs from 0 to the last index, matching the zero-based page.
		selectpage.setMaxAndCurrent(book.getPage() - 1, page);
		// ヘッダー（題名、ページ）
		String type = pref.getString("header", "page");
		// Example: index 2 of a 120-page book shows "3/120". A title header shows nothing for
		// books without document info.
		if ("page".equals(type)) header.setText((page + 1) + "/" + book.getPage());
		else if ("title".equals(type) && book.getDocumentInfo() != null) header.setText(book.getDocumentInfo().getTitle());
		else header.setText("");
	}

	/**
	 * 印をつける（検索結果、読み上げ中の文）。start が null なら消す
	 */
	private void mark(PagePosition start, PagePosition end) {
		markstart = start;
		markend = end;
		// Jumps to the page where the mark starts, so a search hit or the sentence being read is
		// on screen.
		if (start != null && start.getPage() != page) movePage(start.getPage());
		view.invalidate();
	}

	private void drawSelect(Canvas canvas) {
		// Draws only when the shown page lies between the mark's start page and end page.
		if (markstart == null || markend == null || page < markstart.getPage() || page > markend.getPage()) return;
		PageText pt = book.getPageText(page);
		if (pt == null) return;
		// For a mark from page 4, row 2, column 5 to page 5, row 1, column 3: page 4 fills rows 2
		// to its last row, with row 2 starting at column 5. Page 5 fills rows 0 to 1, with row 1
		// ending at column 3.
		int firstrow = markstart.getPage() < page ? 0 : markstart.getRow();
		int lastrow = markend.getPage() > page ? pt.getRowCount() - 1 : markend.getRow();
		for (int r = firstrow; r <= lastrow; r++) {
			int c1 = r == firstrow && markstart.getPage() == page ? markstart.getCol() : 0;
			int c2 = r == lastrow && markend.getPage() == page ? markend.getCol() : pt.getColCount(r) - 1;
			// Rows are vertical lines of text: each rectangle is one row's width at getTextX(r),
			// from the top of column c1 to the top of column c2+1.
			canvas.drawRect(view.getTextX(r), view.getTextY(c1), view.getTextX(r) + view.getSpanX(), view.getTextY(c2 + 1), markpaint);
		}
	}

	// ページバー
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user move the page. The setMaxAndCurrent calls from updatePageBar
		// report fromUser false, so they cause no loop.
		if (fromUser) movePage(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The configured keys are consumed, so with the default volume keys, turning pages does
		// not change the volume.
		if (keyCode == nextkey) {
			movePage(page + 1);
			return true;
		} else if (keyCode == prevkey) {
			movePage(page - 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * フリック・タップ
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets GestureDetector go on to report flings and taps for
			// this touch.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The detector can give a null start event; with no start point there is no distance
			// to measure.
			if (e1 == null) return false;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				// 右へのフリックで次のページ（bookupdown が reverse なら左へ）
				if (flickpagemove && checkFling(Math.abs(e1.getX() - e2.getX()) / metrics.xdpi, Math.abs(velocityX))) {
					// XOR with flickreverse: a rightward fling (velocityX > 0) moves forward
					// normally. With reverse set, true ^ true gives false, so it moves back.
					movePage(velocityX > 0 ^ flickreverse ? page + 1 : page - 1);
					return true;
				}
			} else if (checkFling(Math.abs(e1.getY() - e2.getY()) / metrics.ydpi, Math.abs(velocityY))) {
				// Negative velocityY is an upward fling and uses the upflick setting; downward
				// uses downflick. Only the value "menu" acts.
				if ("menu".equals(velocityY < 0 ? upflick : downflick)) {
					Utility.openOptionsMenu2(BookActivity.this, header);
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// 画像・注記・メモの印
			Extension ex = view.getExtension(e.getX(), e.getY());
			// Type 11 is an image; its text is split on ':' into file name and caption, and a
			// missing caption becomes empty.
			if (ex != null && ex.getType() == 11) {
				String[] texts = ex.getText().split(":");
				showImageDialog(texts[0], texts.length > 1 ? texts[1] : "", false);
				return true;
			} else if (ex != null && (ex.getType() == -1 || ex.getType() == 12 || ex.getType() == 21)) {
				new SimpleTextDialog(BookActivity.this, ex.getText(), book.getLayout()).show();
				return true;
			}
			// 左右の端でページ移動（縦書きなので左が次）、中央でページバー
			float w = view.getWidth();
			if ("on".equals(tappagemove) && (e.getX() < w / 3 || e.getX() > w * 2 / 3)) {
				movePage(e.getX() < w / 3 ? page + 1 : page - 1);
			} else {
				selectpage.setVisibility(selectpage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if ("menu".equals(doubletap)) {
				Utility.openOptionsMenu2(BookActivity.this, header);
				return true;
			}
			if ("wordselect".equals(doubletap)) {
				// Selects the word nearest the tap and looks it up. The tap is reported as
				// unhandled when no text position is found.
				PagePosition pos = view.getNearPosition(e.getX(), e.getY(), true);
				if (pos != null) searchWord(pos);
				return pos != null;
			}
			return false;
		}
	}

	/**
	 * 感度 0,1,2 は速さと距離（インチ）、4 は速さ 500 超、それ以外は速さ 1000 超
	 */
	private boolean checkFling(float dis, float velocity) {
		// dis is in inches and velocity in pixels per second. Level 3 and unknown levels use the
		// default, speed only. Example at level 2: a 0.2-inch fling at 1500 px/s passes; at 0.05
		// inches it does not.
		switch (fling) {
			case 0: return velocity > 1000 && dis > 0.5f;
			case 1: return velocity > 1000 && dis > 0.3f;
			case 2: return velocity > 1000 && dis > 0.1f;
			case 4: return velocity > 500;
			default: return velocity > 1000;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items are added with a title only, no item id; onOptionsItemSelected tells them apart by
		// comparing titles.
		for (int id : MENU) {
			menu.add(id);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// マニュアルには作品情報がない
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Title info, adding a bookmark and adding a memo are disabled for books without
			// document info.
			if (getString(R.string.listtitle).equals(item.getTitle())) item.setEnabled(book.getDocumentInfo() != null);
			if (getString(R.string.addbookmark).equals(item.getTitle()) || getString(R.string.addmemo).equals(item.getTitle())) item.setEnabled(book.getDocumentInfo() != null);
			// While a reading thread is alive, the read item is retitled as stop, which
			// onOptionsItemSelected sends to stopReading.
			if (getString(R.string.readtext).equals(item.getTitle()) && reading != null && reading.isAlive()) item.setTitle(R.string.readstop);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CharSequence title = item.getTitle();
		// Bookmark, memo and search items are handled inside userExtensionItemSelected, so nothing
		// more happens here.
		if (userExtensionItemSelected(title)) {
		} else if (getString(R.string.index).equals(title)) {
			// 今のページより後の見出しは「以降を表示」の後ろ
			new IndexDialog(this, book.getIndex(), page).show();
		} else if (getString(R.string.imagelist).equals(title)) {
			new IndexDialog(this, book.getImageList(), -1).show();
		} else if (getString(R.string.listtitle).equals(title)) {
			new DocumentInfoDialog(this, book).show();
		} else if (getString(R.string.brightness).equals(title)) {
			BrightnessDialog dialog = new BrightnessDialog(this);
			dialog.setOnDismissListener(this);
			dialog.show();
		} else if (getString(R.string.readtext).equals(title)) {
			// Continues from where reading last ended if that was on this page; otherwise starts
			// at the page's first position.
			startReading(readpos != null && readpos.getPage() == page ? readpos : book.getFirstPagePosition(page));
		} else if (getString(R.string.readstop).equals(title)) {
			stopReading();
		} else if (getString(R.string.readingend).equals(title)) {
			new ReadingEndDialog(this, book).show();
		} else if (getString(R.string.voiceselect).equals(title)) {
			new VoiceSelectDialog(this).show();
		} else if (getString(R.string.setting).equals(title)) {
			openSetting();
		} else if (getString(R.string.backlist).equals(title)) {
			openList();
		} else if (getString(R.string.dictionary).equals(title)) {
			// 選んだ単語（なければページ先頭の単語）
			searchWord(markstart != null ? markstart : book.getFirstPagePosition(page));
		} else {
			// Voice operation, undo and redo, plus any unmatched title, go to voiceItemSelected.
			voiceItemSelected(title);
		}
		return true;
	}

	/**
	 * 設定画面（戻ったときにレイアウトが変わっていれば組み直す）
	 */
	private void openSetting() {
		Intent intent = new Intent(getApplicationContext(), SettingPreferenceActivity.class);
		intent.putExtra("layout", book.getLayout());
		intent.putExtra("title", book.getDocumentInfo() != null ? book.getDocumentInfo().getTitle() : "");
		PageText pt = book.getPageText(page);
		// Passes the first character count of the shown page, so a layout change can return to the
		// same text. It is 0 if the page is not laid out yet.
		intent.putExtra("startcount", pt != null ? pt.getStartCount() : 0);
		intent.putExtra("no", no);
		intent.putExtra("textno", textno);
		startActivityForResult(intent, SETTING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Falls through to the SETTING check, which returns because VOICE differs from it.
		if (requestCode == VOICE && resultCode == RESULT_OK && data != null) {
			voiceOperation(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
		}
		if (requestCode != SETTING) return;
		// Reading is stopped before any return from settings, because its positions may no longer
		// match the layout.
		stopReading();
		// A returned layout means the pages must be rebuilt. The page is saved first, and the
		// returned startcount lets the loading poll jump back to the same text.
		if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("layout") != null) {
			startcount = data.getIntExtra("startcount", 0);
			savePage();
			openBook((PageLayout)data.getSerializableExtra("layout"));
		} else {
			// Only display settings changed. The ruby list is cleared so updateRuby rebuilds it
			// with the new display mode.
			book.getRubyList().clear();
			readSetting();
			view.readSetting();
			view.updateRuby();
			setBackimage();
			updatePageBar();
			view.invalidate();
		}
	}

	/**
	 * 画像を表示（画像は本文のファイルと同じフォルダ）
	 */
	public void showImageDialog(String name, String caption, boolean big) {
		// Images sit next to the book's file; bundled texts look in the app's files folder.
		File folder = book.getDocumentInfo() != null ? new File(book.getDocumentInfo().getEx().getFilename()).getParentFile() : getFilesDir();
		new ImageDialog(this, caption, Uri.fromFile(new File(folder, name)), book.getLayout(), big).show();
	}

	/**
	 * しおり・メモの操作（移動、削除）
	 */
	public void selectExtensionOperation(IndexItem item) {
		// Only types 20 (bookmark) and 21 (memo) can be moved or deleted.
		if (item.getType() != 20 && item.getType() != 21) return;
		PagePosition pos = book.getPagePosition(item);
		final Extension ext = book.getExtension(pos.getPage(), pos.getRow(), pos.getCol(), item.getType());
		if (ext == null) return;
		new AlertDialog.Builder(this).setTitle(item.getText()).setItems(R.array.extensionmenu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 moves the entry, and any other item deletes it. With fixmove set, the
				// move happens at once without MoveDialog.
				if (which == 0) {
					moveext = ext;
					if (fixmove) moveUserExtensionAction(true);
					else new MoveDialog(BookActivity.this, ext).show();
				} else {
					deleteUserExtension(ext);
				}
			}
		}).show();
	}

	private void deleteUserExtension(Extension ext) {
		book.deleteUserExtension(ext);
		// The database row is found by document number, start count and whether the book is a text
		// file.
		DatabaseHelper.getInstance(getApplicationContext()).deleteUserExtension(book.getDocumentInfo().getNo(), ext.getStart(), textno >= 0);
		view.invalidate();
	}

	/**
	 * しおり・メモを今のページの先頭へ移す
	 */
	public void moveUserExtensionAction(boolean fix) {
		// A move deletes the entry and re-adds it at the top of the shown page with the same
		// length, text and type. It is skipped if the page is not laid out or the book has no
		// info. Either way the pending move is cleared.
		if (moveext == null) return;
		fixmove = fix;
		if (book.getPageText(page) != null && book.getDocumentInfo() != null) {
			deleteUserExtension(moveext);
			addUserExtension(moveext.getLength(), moveext.getText(), moveext.getType());
		}
		moveext = null;
	}

	/**
	 * しおり・メモを今のページの先頭に付けて保存する
	 */
	private void addUserExtension(int length, String text, int type) {
		PageText pt = book.getPageText(page);
		if (pt == null || book.getDocumentInfo() == null) return;
		// The new entry starts at the first character count of the shown page.
		Extension ext = new Extension(pt.getStartCount(), length, text, type);
		// データベースは位置ごとに一つなので、同じ位置のしおり・メモは置き換わる
		for (Extension old : book.getUserExtensionByCount(ext.getStart())) {
			if (old.getStart() == ext.getStart()) book.deleteUserExtension(old);
		}
		book.addUserExtension(ext);
		DatabaseHelper.getInstance(getApplicationContext()).addUserExtension(new UserExtensionInfo(book.getDocumentInfo().getNo(), ext, page), textno >= 0);
		view.invalidate();
	}

	/**
	 * メニューのしおり・メモ・本文検索
	 */
	private boolean userExtensionItemSelected(CharSequence title) {
		if (getString(R.string.addbookmark).equals(title)) {
			// しおりの文は日付（音声操作は「今日のしおり」を日付で探す）
			addUserExtension(0, Utility.exchangeJapaneseDate(DatabaseHelper.getNow()), 20);
		} else if (getString(R.string.addmemo).equals(title)) {
			final EditText edit = new EditText(this);
			new AlertDialog.Builder(this).setTitle(R.string.addmemo).setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty memo is not saved.
						if (edit.getText().length() > 0) addUserExtension(0, edit.getText().toString(), 21);
					}
				}).setNegativeButton(R.string.cancel, null).show();
		} else if (getString(R.string.bookmarklist).equals(title) || getString(R.string.memolist).equals(title)) {
			new IndexDialog(this, getUserExtensionList(getString(R.string.bookmarklist).equals(title) ? 20 : 21), -1).show();
		} else if (getString(R.string.textsearch).equals(title)) {
			final EditText edit = new EditText(this);
			edit.setSingleLine();
			edit.setText(searchword);
			// Both buttons share this listener; the positive button searches forward and the
			// negative button searches backward.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					searchword = edit.getText().toString();
					searchText(which == DialogInterface.BUTTON_POSITIVE);
				}
			};
			new AlertDialog.Builder(this).setTitle(R.string.textsearch).setView(edit)
				.setPositiveButton(R.string.searchnext, listener).setNegativeButton(R.string.searchprev, listener).show();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * しおり（20）・メモ（21）の一覧、ページ順
	 */
	private ArrayList<IndexItem> getUserExtensionList(int type) {
		ArrayList<IndexItem> list = new ArrayList<IndexItem>();
		for (Extension ext : book.getUserExtensions()) {
			PageText pt = book.getPageTextByCount(ext.getStart());
			// Entries whose page is not yet laid out are left out; the rest are sorted by
			// IndexItem's own ordering.
			if (ext.getType() == type && pt != null) list.add(new IndexItem(0, ext.getText(), pt.getPage(), ext.getStart(), ext.getLength(), type));
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * 本文を今の印（なければ今のページ）から探し、見つかった所に印をつける
	 */
	private void searchText(boolean forward) {
		// Starting from a mark on this page makes repeated searches step past the previous hit.
		// Otherwise the search starts from the page with row and column -1.
		PagePosition from = markstart != null && markstart.getPage() == page ? markstart : new PagePosition(page, -1, -1);
		PageArea area = book.search(searchword, from, forward, false);
		if (area == null) {
			Toast.makeText(this, R.string.searchnotfound, Toast.LENGTH_LONG).show();
			return;
		}
		// mark also turns to the hit's page.
		mark(area.getStart(), area.getEnd());
	}

	/**
	 * 移動しない（notMove）、またはやめる。どちらも元の場所のまま
	 */
	public void cancelMoveUserExtension(boolean notMove) {
		// Only the pending move is dropped; the entry stays where it was, in the book and in the
		// database.
		moveext = null;
	}

	/**
	 * 一覧へ戻る（一覧は searchword で検索する）
	 */
	public void openList() {
		finish();
	}

	/**
	 * 位置の単語を選んで辞書を引く
	 */
	private void searchWord(PagePosition pos) {
		// The word found around pos is marked on screen and then looked up as a string.
		PageArea area = book.getWordArea(pos);
		mark(area.getStart(), area.getEnd());
		searchWord(book.getString(area.getStart(), area.getEnd()));
	}

	/**
	 * 辞書を引く（見出しが複数なら選ぶ）
	 */
	private void searchWord(String word) {
		String path = pref.getString("dictionary", "");
		if (path.length() == 0) {
			Toast.makeText(this, R.string.nodictionary, Toast.LENGTH_LONG).show();
			return;
		}
		// The dictionary is opened from the preferred path each time a word is looked up.
		final EpwingHonmon honmon = new EpwingHonmon(new File(path));
		if (!honmon.isValid()) {
			Toast.makeText(this, R.string.dictionaryerror, Toast.LENGTH_LONG).show();
			return;
		}
		final ArrayList<EpwingEntry> list = honmon.search(word);
		// A null list means no entry matched; a single match opens directly, and several matches
		// offer a choice.
		if (list == null) {
			Toast.makeText(this, R.string.searchnotfound, Toast.LENGTH_LONG).show();
			return;
		}
		if (list.size() == 1) {
			new DictionaryDialog(this, honmon, list.get(0), book.getLayout()).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.dictionary).setItems(honmon.getIndexStrings(list), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DictionaryDialog(BookActivity.this, honmon, list.get(which), book.getLayout()).show();
			}
		}).show();
	}

	// 読み上げ
	private void startReading(PagePosition pos) {
		// A null start position is ignored. Any running reader is stopped before the new thread is
		// started.
		if (pos == null) return;
		stopReading();
		reading = new ReadingThread(this, book, pos);
		setReadingSetting(reading);
		reading.start();
	}

	/**
	 * 読み上げの高さ・速さと、読み上げで使う辞書（開始前に）
	 */
	private void setReadingSetting(ReadingThread t) {
		// These are read when the thread starts, so changing them later needs restartReading.
		book.getRubyList().setRead(pref.getBoolean("ttsdicb", false), pref.getBoolean("ttsrubyb", true));
		t.setPitch(pref.getInt("ttspitch", ReadingThread.DEFAULTPITCH));
		t.setSpeed(pref.getInt("ttsspeed", ReadingThread.DEFAULTSPEED));
	}

	private void stopReading() {
		if (reading != null) {
			// The field is cleared before end() so posts still queued from the old thread see no
			// reader.
			ReadingThread t = reading;
			reading = null;
			t.end();
		}
	}

	/**
	 * 読み上げの異常終了（読み上げスレッドから）
	 */
	public void errorend(final int resId) {
		// Called from the reading thread, so the UI work is posted to the main thread through
		// handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				reading = null;
				mark(null, null);
				Toast.makeText(BookActivity.this, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 読み上げ中の文を表示（読み上げスレッドから）
	 */
	public void updatePost(final ReadingInfo info) {
		if (info == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Updates that arrive after reading was stopped leave the screen alone.
				if (reading != null) mark(info.getStartpos(), info.getEndpos());
			}
		});
	}

	/**
	 * 読み上げ終了、pos は次の開始位置
	 */
	public void readendPost(final PagePosition pos) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Keeps the next start position. The field is cleared only when the thread has
				// really finished, so a newer running thread keeps its mark.
				if (pos != null) readpos = pos;
				if (reading != null && !reading.isAlive()) reading = null;
				if (reading == null) mark(null, null);
			}
		});
	}

	/**
	 * ダイアログを閉じたとき（明るさ、自動停止、声の設定を反映）
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		readSetting();
		// Closing the auto-stop or voice dialogs may change reading settings, so a running reader
		// is restarted to pick them up.
		if (dialog instanceof ReadingEndDialog || dialog instanceof VoiceSelectDialog) restartReading();
	}

	/**
	 * 読み上げの設定は開始時に読まれるので、読み上げ中なら今の文から読み直す
	 */
	private void restartReading() {
		if (reading == null) return;
		// Restarts from the start of the sentence being marked.
		PagePosition pos = markstart;
		stopReading();
		startReading(pos);
	}

	/**
	 * 音声操作のメニュー（音声認識を始める、元に戻す、やり直し）
	 */
	private void voiceItemSelected(CharSequence title) {
		if (getString(R.string.voiceoperation).equals(title)) {
			try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voiceoperationwhat));
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja_JP");
				// Without a speech recognizer this throws ActivityNotFoundException, which shows a
				// toast.
				startActivityForResult(intent, VOICE);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.noVoiceEngine, Toast.LENGTH_LONG).show();
			}
		} else if (getString(R.string.undo).equals(title) && changed > 0) {
			// Undo steps back, then reverses that entry. With 3 changes all in effect, undo
			// reverts index 2 and leaves changed at 2; redo then reapplies index 2 and sets
			// changed back to 3.
			ChangedSetting c = changes.get(--changed);
			applyChange(c, true);
			showChange(c, c.getUndoMessage());
		} else if (getString(R.string.redo).equals(title) && changed < changes.size()) {
			ChangedSetting c = changes.get(changed++);
			applyChange(c, false);
			showChange(c, c.getRedoMessage());
		}
	}

	/**
	 * 音声認識の結果で操作する
	 */
	private void voiceOperation(ArrayList<String> results) {
		// Checks run in order: index items, page number, reading speed or pitch, dictionary, back
		// to list. Anything left unhandled, including an index item not found, shows the
		// not-understood toast.
		if (results == null || results.size() == 0) return;
		VoiceText voice = new VoiceText(results);
		// Gives the recognizer the one-based current page and the page count, for relative page
		// phrases.
		voice.inputBaseInfo(page + 1, book.getPage());
		if (voice.getIndexId() >= 0) {
			if (voiceIndex(voice)) return;
		} else if (voice.getPage() > 0 && voice.getPage() <= book.getPage()) {
			// Spoken pages are one-based, so page 12 becomes index 11. Asking for the current page
			// records no change.
			if (voice.getPage() - 1 != page) doChange(new ChangedSetting(page, voice.getPage() - 1));
			return;
		} else if (voiceReading(voice)) {
			return;
		} else if (voice.contains(VoiceText.DICTIONARY_ID)) {
			// 「猫を辞書で」の猫（言葉がなければメニューの辞書と同じ）
			String word = voice.getCenterEx(null, null, VoiceText.DICTIONARY_KEYWORDS, new String[] {"を", "で", "の"});
			if (word.length() == 0) searchWord(markstart != null ? markstart : book.getFirstPagePosition(page));
			else searchWord(word);
			return;
		} else if (voice.contains(VoiceText.LIST_ID)) {
			openList();
			return;
		}
		Toast.makeText(this, getString(R.string.voicenotplaced, results.get(0)), Toast.LENGTH_LONG).show();
	}

	/**
	 * 見出し・画像・しおり・メモ：言われたもののページへ（何番目か言わなければ一覧）
	 */
	private boolean voiceIndex(VoiceText voice) {
		// Index id 0 means headings, 1 images, 2 bookmarks, and anything else memos.
		ArrayList<IndexItem> list = voice.getIndexId() == 0 ? book.getIndex() : voice.getIndexId() == 1 ? book.getImageList() : getUserExtensionList(voice.getIndexId() == 2 ? 20 : 21);
		// A selected id of -1 means no ordinal was spoken, so the whole list is shown.
		if (voice.getSelectedId() == -1) {
			new IndexDialog(this, list, -1).show();
			return true;
		}
		// 言われた語を含むもの
		String[] words = voice.getIndexSearchWords();
		ArrayList<IndexItem> items = new ArrayList<IndexItem>();
		for (IndexItem item : list) {
			// With no words spoken, every item is kept.
			if (words == null || words.length == 0 || VoiceText.contains(item.getText(), words)) items.add(item);
		}
		// 何番目か（次・前は今のページから、負は最後から数える）
		int id = voice.getSelectedId();
		IndexItem target = null;
		// Next counts only items after the shown page; id 2 picks the second one. Once id passes 0
		// it goes negative, so later items no longer match.
		if (voice.getSelectedType() == SelectedIdVoice.TYPE_NEXT) {
			for (IndexItem item : items) {
				if (item.getPage() > page && --id == 0) target = item;
			}
		} else if (voice.getSelectedType() == SelectedIdVoice.TYPE_PREVIOUS) {
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).getPage() < page && --id == 0) target = items.get(i);
			}
		} else {
			// Positive ids count from 1 (1 gives index 0). Negative ids count from the end: with 5
			// items, id -2 gives index 4.
			int i = id < 0 ? items.size() + id + 1 : id - 1;
			if (i >= 0 && i < items.size()) target = items.get(i);
		}
		if (target == null) return false;
		// Landing on the shown page still counts as handled, but records no change.
		if (target.getPage() != page) doChange(new ChangedSetting(page, target.getPage()));
		return true;
	}

	/**
	 * 読み上げの速さ・高さを上げ下げする
	 */
	private boolean voiceReading(VoiceText voice) {
		// Speed keywords take priority; otherwise pitch keywords apply, and with neither this
		// command is not about reading.
		boolean speed = voice.contains(VoiceText.RAPID_ID) || voice.contains(VoiceText.SLOW_ID) || voice.contains(VoiceText.SPEED_ID);
		if (!speed && !voice.contains(VoiceText.PITCH_HIGH_ID) && !voice.contains(VoiceText.PITCH_LOW_ID) && !voice.contains(VoiceText.PITCH_ID)) return false;
		boolean up = voice.contains(speed ? VoiceText.RAPID_ID : VoiceText.PITCH_HIGH_ID) || voice.contains(VoiceText.UP_ID);
		String key = speed ? "ttsspeed" : "ttspitch";
		int def = speed ? ReadingThread.DEFAULTSPEED : ReadingThread.DEFAULTPITCH;
		int old = pref.getInt(key, def);
		// The default keyword resets the value; otherwise VoiceText steps it up or down from the
		// stored value.
		int value = voice.contains(VoiceText.DEFAULT_ID) ? def : voice.getVoiceValue(old, up);
		// 値は (v+1)/100 倍
		doChange(new ChangedSetting(getString(speed ? R.string.voicespeed : R.string.voicepitch), (old + 1) / 100f + "倍", (value + 1) / 100f + "倍", key, old, value));
		return true;
	}

	/**
	 * 変えたことを記録して行う（その先のやり直しは消える）
	 */
	private void doChange(ChangedSetting c) {
		// Any undone changes past changed are dropped before the new one is added.
		changes.subList(changed, changes.size()).clear();
		changes.add(c);
		changed++;
		applyChange(c, false);
		showChange(c, c.getDoMessage());
	}

	private void applyChange(ChangedSetting c, boolean undo) {
		// Page changes only move the page. Setting changes write the preference and restart
		// reading so the new pitch or speed takes effect.
		if (c.isParam("page")) {
			movePage(undo ? c.getUndoIntValue() : c.getRedoIntValue());
			return;
		}
		if (undo) c.undo(pref);
		else c.redo(pref);
		restartReading();
	}

	// ページの移動は移ったページを伝える
	private void showChange(ChangedSetting c, String message) {
		// The page message uses page after the move, so moving to index 9 reports page 10.
		Toast.makeText(this, c.isParam("page") ? getString(R.string.voicepagemove, page + 1) : message, Toast.LENGTH_LONG).show();
	}
}
