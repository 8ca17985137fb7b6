/*
 * Reads book text aloud with TextToSpeech on its own thread. makeTts builds the engine and the
 * first chunk, then waits until onInit and the completion of a probe utterance set ttsstatus. The
 * run loop then keeps up to MAXINFO chunks queued, using utterance ids made of KEY plus readid and
 * stored in infos, and it waits for onUtteranceCompleted to advance finishid and readinginfo.
 * bookend stops production once the book, a setEnd count, the end position or the ReadingEndDialog
 * auto-end settings are reached, and end() stops the engine. Pitch, speed, reverse and the end
 * position are applied only in makeTts/onInit, so they must be set before start().
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReadingThread extends Thread implements TextToSpeech.OnInitListener,  TextToSpeech.OnUtteranceCompletedListener {
	
	public static final float MINSPEED = 1;
	public static final float MINPITCH = 1;
	/**
	 * Its 12-character length is what onUtteranceCompleted uses to tell the probe id from the
	 * numbered ids.
	 */
	private static final String KEY = "AozoraShisho";
	private static final int MAXINFO = 3;	// キューの数
	public static final float PITCHRATE = 100; // 音声エンジンが返す数値から実数値への変換比
	public static final float SPEEDRATE = 100; // 音声エンジンが返す数値から実数値への変換比
	/**
	 * With setPitch(99) this gives (99+1)/100 = 1.0.
	 */
	public static final int DEFAULTPITCH = (int)PITCHRATE - 1; // 既定値
	public static final int DEFAULTSPEED = (int)SPEEDRATE - 1; // 既定値
	private static final Locale locale = Locale.JAPANESE;
	
	private BookActivity activity;
	private Book book;
	private PagePosition startposition;		// 開始位置
	private int endcount;					// 指定回数以上で終了する
	private int count;
	private int endtype;
	private boolean end, bookend;
	private TextToSpeech tts;
	/**
	 * Starts at -1; setLastInfo makes the first chunk id 0, and makeInfo increments it for each
	 * later chunk.
	 */
	private int readid;						// 読み上げID
	/**
	 * finishid is the last completed id from the callback; prefinishid is the last value waitSpeak
	 * saw, so a difference means progress.
	 */
	private int finishid, prefinishid;
	private int ttsstatus;					// 音声エンジンの初期状況 (0:初期化中 1:完了 2:エラー 3:初期化失敗)
	private float pitch;
	private float speed;
	private boolean reverse;
	private PagePosition endposition;
	private RubyList rubylist;
	private NewOldChar newold;

	/**
	 * Pending chunks keyed by utterance id; each is removed when its utterance completes.
	 */
	private ConcurrentHashMap<String,ReadingInfo> infos;
	private ReadingInfo readinginfo;
	private ReadingInfo lastreadinginfo;
	private int lastpage;
	private boolean ttsdicblank, ttsruby, ttsrubyblank;
	private boolean ttsjiten;
	private boolean ttsoldc; // 新旧漢字変換
	private boolean ttsoldk;
	private String autoEnd;
	private Calendar autoEndTime;
	private int autoEndPage;
	private int autoEndType;
	private String useEngine;
	private String useVoice;

	public ReadingThread(BookActivity activity, Book book, PagePosition startposition) {
		this.activity = activity;
		this.book = book;
		this.startposition = startposition;
		
		this.endcount = -1;
		this.endtype = 0;
		this.count = 0;
		this.end = false;
		this.bookend = false;
		this.tts = null;
		this.readid = -1;
		this.finishid = -1;
		this.prefinishid = -1;
		this.ttsstatus = 0;
		this.pitch = MINPITCH;
		this.speed = MINSPEED;
		this.reverse = false;
		this.endposition = null;
		this.infos = new ConcurrentHashMap<String, ReadingInfo>();
		this.rubylist = book.getRubyList();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        this.ttsdicblank  = pref.getBoolean("ttsdicb", false);
        this.ttsruby      = pref.getBoolean("ttsruby", true);
        this.ttsrubyblank = pref.getBoolean("ttsrubyb", true);
        this.ttsjiten     = pref.getBoolean("ttsjiten", true);
        this.ttsoldc      = pref.getBoolean("ttsoldc", true);
        this.ttsoldk      = pref.getBoolean("ttsoldk", true);

        this.autoEnd = pref.getString("readEnd", "No");
		if(this.autoEnd.equals("Timer")) {
			this.autoEndTime = Calendar.getInstance();
			// For example, 1h 30m set at 22:00 ends at 23:30.
			this.autoEndTime.add(Calendar.HOUR, pref.getInt("readEndHour", 0));
			this.autoEndTime.add(Calendar.MINUTE, pref.getInt("readEndMinute", 0));
		} else if(this.autoEnd.equals("Time")) {
			String[] t = pref.getString("readEndTime", "00:00").split(":");
			Calendar today = Calendar.getInstance();
			this.autoEndTime = Calendar.getInstance();
			this.autoEndTime.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), Integer.parseInt(t[0]), Integer.parseInt(t[1]), 0);
			// For example, 06:00 set at 23:00 rolls over to 06:00 the next day.
			if(today.compareTo(this.autoEndTime) > 0) // 終了時刻のほうが小さければ、次の日となる
				this.autoEndTime.add(Calendar.DATE, 1);
		} else if(this.autoEnd.equals("Page")) {
			// Relative to the start page: 10 pages from page 25 stops once the next chunk is on
			// page 35 or later.
			this.autoEndPage = pref.getInt("readEndPage", 0) + startposition.getPage();
		}
		this.autoEndType = pref.getInt("readEndType", 0);
		
		boolean voiceDefault = pref.getBoolean("ttsvoicedefault", true);
		this.useEngine = null;
		this.useVoice = null;
		// A null engine or voice means the system default engine and the Japanese locale check in
		// onInit.
		if(!voiceDefault) {
			this.useEngine = pref.getString("ttsengine", null);
			this.useVoice = pref.getString("ttsvoice", null);
		}
	}

	@Override
	public void run() {
		super.run();
		try {
			makeTts();
			// Only status 1 means ready; a 30-second timeout leaves it at 0, which is reported as
			// an error like 2 or 3.
			if(ttsstatus == 1) {
				if(tts.isSpeaking())
					tts.stop();
				// これが本体
				while(true) {
					// Stops once end() was called, or once production has finished and the queue
					// has drained.
					if(end || (bookend && infos.size() <= 0))
						return;
					if(!doSpeaking())
						break;
				}
				if(!end && activity != null)
					activity.errorend(R.string.readtextrunerror);
			} else {
				if(!end && activity != null)
					activity.errorend(R.string.readtexterror);
			}
		} catch (Exception e) {
			Log.d("ReadingThread", Utility.toStack(e));
		} finally {
			// end() still needs activity and book, so references are dropped only after it.
			end();
			activity = null;
			startposition = null;
			book = null;
			readinginfo = null;
			rubylist = null;
			infos = null;
		}
	}

	private void makeTts() {
		// インストールされているものが指定されていないかもしれない、
		// 以前のものだったり。その場合のエラー処理が現状ない
		if(useEngine == null)
			tts = new TextToSpeech(activity.getApplicationContext(), this);
		else
			tts = new TextToSpeech(activity.getApplicationContext(), this, useEngine);
		
		if(book.isOldChar() && ttsoldc)
			newold = new NewOldChar(activity.getApplicationContext());
		// The ruby list for the start page must be set before the first getNextReadText.
		rubylist.setRubyList(book, startposition.getPage(), activity); // まずルビセットしておく
		readinginfo = book.getNextReadText(startposition, rubylist, newold, ttsjiten, ttsoldk, ttsdicblank, ttsruby, ttsrubyblank, reverse, endposition);
		lastpage = startposition.getPage();
		// Registers the first chunk as id 0; a one-chunk book sets bookend right away.
		setLastInfo(readinginfo);
		// onInitが呼ばれ、初期化完了のステータスになるまで待つ
		for(int i = 0; i < 3000 && !end && ttsstatus == 0; i++) {
			try {
				sleep(10);
			} catch(InterruptedException ie) {
				break;
			}
		}
	}
	
	private boolean doSpeaking() {
		try {
			// While readid is still 0, the first chunk is registered but not spoken; key 0 uses
			// QUEUE_FLUSH, which drops the probe utterance.
			if(readid == 0) {
				if(!entry(readid, readinginfo))
					return false;
				if(!end && activity != null)
					activity.updatePost(readinginfo);
			}
			// 次の文を作ってキューに追加する
			makeInfo();
			// 読み上げが終了するまで待つ
			if(!waitSpeak()) return false;
		} catch(Throwable ie) {
			Log.d("ReadingThread", Utility.toStack(ie)); 
			return false;
		}
		return true;
	}
	
	// 作る文の数をコントロールする
	private boolean makeInfo() {
		// Keeps at most three chunks pending, so text is built just ahead of speech.
		while(!end && !bookend && infos.size() < MAXINFO) {
			lastreadinginfo = book.getNextReadText(lastreadinginfo.getNextpos(), rubylist, newold, ttsjiten, ttsoldk, ttsdicblank, ttsruby, ttsrubyblank, reverse, endposition);
			if(lastreadinginfo == null) {
				bookend = true;
				break;
			}
			// Ruby data is loaded per page, so it is reloaded when a chunk starts on a new page.
			if(lastreadinginfo.getStartpos().getPage() != lastpage) {
				lastpage = lastreadinginfo.getStartpos().getPage();
				rubylist.setRubyList(book, lastpage, activity);
			}
			readid++;
			// Stored before speaking so that the completion callback can find the chunk.
			infos.put(KEY + readid, lastreadinginfo);
			if(!entry(readid, lastreadinginfo))
				return false;
			if(lastreadinginfo.getNextpos() == null) {
				bookend = true;
				break;
			}
			// isEnd increments count as a side effect, so each chunk is checked only once, after
			// the null-next check.
			if(isEnd(lastreadinginfo.getEndtype())) {
				bookend = true;
				break;
			}
			if(isAutoEnd()) {
				bookend = true;
				break;
			}
		}
		return true;
	}
	
	private void setLastInfo(ReadingInfo info) {
		lastreadinginfo = info;
		if(lastreadinginfo != null) {
			if(lastreadinginfo.getStartpos().getPage() != lastpage) {
				lastpage = lastreadinginfo.getStartpos().getPage();
				rubylist.setRubyList(book, lastpage, activity);
			}
			readid++;
			infos.put(KEY + readid, lastreadinginfo);
			if(lastreadinginfo.getNextpos() == null) {
				bookend = true;
			} else if(isEnd(lastreadinginfo.getEndtype())) {
				bookend = true;
			} else if(isAutoEnd()) {
				bookend = true;
			}
		} else {
			bookend = true;
		}
	}
	
	// キューに入れる
	private boolean entry(int entKey, ReadingInfo info) {
		int q = TextToSpeech.QUEUE_ADD;
		// Only id 0 flushes the queue; later chunks are appended behind it.
		if(entKey == 0) {
			q = TextToSpeech.QUEUE_FLUSH; // 初回のみFLUSH
		}
		HashMap<String, String> sp;
		sp = new HashMap<String, String>();
		sp.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, KEY + entKey);

		String target;
		// After end(), success is reported so that the caller does not report an error.
		if(end)
			return true; // falseにするとエラーと見なされてしまう、それは避けたい
		target = info.getText();
		if (reverse)
			target = Utility.reverse(target);
		if(tts.speak(target, q, sp) != TextToSpeech.SUCCESS) {
			return false;
		}
		return true;
	}
	
	// finishidが変化するまで待つ
	private boolean waitSpeak() {
		int i = 0;
		try {
			// Polls every 100 ms, up to 600 times (60 s); several completions inside one poll only
			// show as one change.
			for(; i < 600 && !end && prefinishid == finishid ; i++) {
				sleep(100);
			}
		} catch(Throwable ie) {
			Log.d("ReadingThread", Utility.toStack(ie)); 
			return false;
		}
		// timeoutのときはスレッドを終了する
		if(i == 600)
			return false;
		// Remembers the new value so the next wait needs a further completion.
		prefinishid = finishid;
		return true;
	}


	// このスレッドを終了するとき
	public void end() {
		// Also called from run()'s finally, so a second call returns at once.
		if(end) return; // 2度目は無視
		end = true;
		if(activity != null) {
			PagePosition pos = null;
			// readinginfo is null once the last queued chunk has finished, so resuming starts at
			// the page position after the last chunk's end, or before it when reversed.
			if(readinginfo == null) {
				if(lastreadinginfo != null && lastreadinginfo.getEndpos() != null) {
					if (reverse)
						pos = book.getPreviousPagePosition(lastreadinginfo.getEndpos(), false);
					else
						pos = book.getNextPagePosition(lastreadinginfo.getEndpos(), false);
				}
			} else {
				pos = readinginfo.getStartpos();
			}
			activity.readendPost(pos);
		}
		if(this.tts != null) {
			try {
				if(tts.isSpeaking()) {
					// Calls stop() up to 3000 times with 1 ms sleeps until speaking stops;
					// shutdown() follows either way.
					for(int i = 0; i < 3000; i++) {
						if(tts.stop() == TextToSpeech.SUCCESS) {
							if(!tts.isSpeaking()) {
								break;
							}
						}
						sleep(1);
					}
				}
			} catch(Exception e) {
				Log.d("ReadingThread - end", Utility.toStack(e));
			} finally {
				try {
					tts.shutdown();
				} catch(Exception e) {
				}
			}
			tts = null;
		}
	}
	
	/**
	 * TTSの初期完了時に呼ばれる
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Proceeds only if a voice is chosen or the Japanese locale is available (a result of
			// 0 or more); otherwise the status is 2.
			if(tts != null && (useVoice != null || (tts.isLanguageAvailable(locale) >= 0))) {
				tts.setOnUtteranceCompletedListener(this);
				HashMap<String, String> sp = new HashMap<String, String>();
				sp.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, KEY);
				tts.setPitch(pitch);
				tts.setSpeechRate(speed);
				// The voices API needs API 21; if no voice name matches, the engine default is
				// kept.
				if (Build.VERSION.SDK_INT >= 21 && useVoice != null) {
					Set<Voice> v = tts.getVoices();
					Iterator<Voice> ite = v.iterator();
					while(ite.hasNext()) {
						Voice nv = ite.next();
						if(nv.getName().equals(useVoice)) {
							tts.setVoice(nv);
							break;
						}
					}
				}

				// The probe id is the bare KEY; its completion is what sets ttsstatus to 1.
				if (tts.speak("「」", TextToSpeech.QUEUE_FLUSH, sp) != TextToSpeech.SUCCESS)
					ttsstatus = 2;
			} else {
				ttsstatus = 2;
			}
		} else {
			ttsstatus = 3;
		}
	}

	/**
	 * ターゲットの読み上げが終了したときに呼ばれる
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Ids not starting with KEY are ignored.
		if(end || utteranceId.indexOf(KEY) != 0) return; // 終了後（infosは消される）とKEYで始まらないIDは無視
		if(utteranceId.length() == 12) {			// KEYの長さ（数値がないときだけ）
			// 初期化なので、日本語以外をチェック
			if(useVoice == null && !tts.getLanguage().getISO3Language().equals(locale.getISO3Language())) {
				tts.setLanguage(locale);
			}
			ttsstatus = 1;
			return;
		}
		
		try {
			// For example, "AozoraShisho5" gives 5: chunk 5 is dropped and chunk 6 becomes
			// current, or null if none is queued.
			finishid = Integer.parseInt(utteranceId.substring(12));
			infos.remove(utteranceId);
			readinginfo = infos.get(KEY + (finishid + 1));
			if(!end && activity != null)
				activity.updatePost(readinginfo);
		} catch(NumberFormatException nfe) {
			
		}
	}

	/**
	 * ピッチの設定
	 */
	public void setPitch(int value) {
		// For example, value 49 gives 0.5 and value 99 gives 1.0.
		pitch = (value + MINPITCH) / PITCHRATE;
	}

	/**
	 * スピードの設定
	 */
	public void setSpeed(int value) {
		speed = (value + MINSPEED) / SPEEDRATE;
	}
	
	public void setReverse(boolean b) {
		reverse = b;
	}
	
	/**
	 * type 1 counts sentence or paragraph ends; type 2 counts paragraph ends only.
	 */
	public void setEnd(int cnt, int type) {
		endcount = cnt; // これを設定すれば、countを使うチェックが有効となる
		endtype = type;
	}
	
	/**
	 * For example, with endcount 3 and type 2, the third chunk ending in END_DANRAKU returns true;
	 * END_POSITION always ends.
	 */
	private boolean isEnd(int endcode) {
		if(ReadingInfo.END_POSITION == endcode) return true; // 終端まで行ったときも終了
		if(endcount > 0) {
			if(endtype == 1 && (ReadingInfo.END_BUN == endcode || ReadingInfo.END_DANRAKU == endcode)) {
				count++;
				if(count >= endcount) {
					return true;
				}
			} else if(endtype == 2 && ReadingInfo.END_DANRAKU == endcode) { // 段落単位でカウントする場合
				count++;
				if(count >= endcount) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Passed to getNextReadText in makeTts and makeInfo, so it must be set before start().
	 */
	public void setEndPosition(PagePosition endposition) {
		this.endposition = endposition;
	}
	
	private boolean isAutoEnd() {
		if(endtype != 0)
			return false; // 停止指定があれば、固定終了の自動停止は関係ない
		if(autoEnd.equals("No"))
			return false;
		// Type 0 stops only at a paragraph end, 1 at a sentence or paragraph end, and 2 after any
		// chunk.
		if(!(autoEndType == 0 && lastreadinginfo.getEndtype() == ReadingInfo.END_DANRAKU ||
				autoEndType == 1 && (lastreadinginfo.getEndtype() == ReadingInfo.END_BUN || lastreadinginfo.getEndtype() == ReadingInfo.END_DANRAKU)||
				autoEndType == 2))
			return false;
		if(autoEnd.equals("Page")) {
			// In Page mode, the page of the chunk after this one is what is compared.
			if(lastreadinginfo.getNextpos() == null)
				return false;
			return lastreadinginfo.getNextpos().getPage() >= autoEndPage;
		}
		// Timer and Time modes both stop once the current time reaches autoEndTime.
		Calendar now = Calendar.getInstance();
		return now.compareTo(autoEndTime) >= 0;
	}
}
