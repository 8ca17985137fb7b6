/*
 * Creates a TextToSpeech engine, then on its own thread waits for initialization, gathers engine
 * names, voices and their languages, picks the current engine and voice, and passes them to the
 * dialog. onInit, run and shutdown share ttsstatus and end. shutdown sets end and releases the
 * engine, and run checks end before using the engine and again before calling the dialog. output
 * speaks a sample only after initialization has succeeded.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 音声エンジン、言語、音声の一覧を取得してVoiceSelectDialogへ渡すスレッド
 */
public class TtsList extends Thread implements TextToSpeech.OnInitListener {

	private static final String SAMPLE = "これは音声の見本です。";
	public List<Locale> localesList = new ArrayList<Locale>();
	public List<Voice> voicesList = new ArrayList<Voice>();
	private VoiceSelectDialog dialog;
	private TextToSpeech tts;
	private String engine;
	private String voiceName;
	private boolean restoreSaved;
	private int ttsstatus;	// 0:初期化中 1:完了 2:失敗
	private boolean end;

	/**
	 * The engine is created here, before start, so onInit may arrive before run begins; run then
	 * finds ttsstatus already set.
	 */
	public TtsList(Context context, VoiceSelectDialog dialog, String engine, String voiceName, boolean restoreSaved) {
		this.dialog = dialog;
		this.engine = engine;
		this.voiceName = voiceName;
		this.restoreSaved = restoreSaved;
		this.ttsstatus = 0;
		this.end = false;
		// 保存されたエンジンがあればそれを使う
		if(engine == null)
			tts = new TextToSpeech(context.getApplicationContext(), this);
		else
			tts = new TextToSpeech(context.getApplicationContext(), this, engine);
	}

	@Override
	public void onInit(int status) {
		// Any status other than SUCCESS counts as failure (2).
		ttsstatus = status == TextToSpeech.SUCCESS ? 1 : 2;
	}

	@Override
	public void run() {
		// onInitを待つ
		for(int i = 0; i < 3000 && !end && ttsstatus == 0; i++) {
			// Polls at most 3000 times with 10 ms sleeps, about 30 seconds. An interrupt ends run
			// with nothing passed to the dialog.
			try {
				sleep(10);
			} catch(InterruptedException ie) {
				return;
			}
		}
		TextToSpeech tts = this.tts;	// shutdownで消されても使えるように
		// A timeout leaves ttsstatus at 0 and also returns here.
		if(end || ttsstatus != 1 || tts == null)
			return;
		try {
			// エンジン一覧
			List<String> names = new ArrayList<String>();
			List<String> engines = new ArrayList<String>();
			for(TextToSpeech.EngineInfo info : tts.getEngines()) {
				names.add(info.label);
				engines.add(info.name);
			}
			// With no engine given, the engine's default is looked up. A name not in the list
			// falls back to index 0.
			String current = engine != null ? engine : tts.getDefaultEngine();
			int selected = engines.indexOf(current);
			if(selected < 0)
				selected = 0;

			// 音声一覧と、その言語の一覧
			Set<Voice> voices = tts.getVoices();
			List<Voice> vlist = new ArrayList<Voice>();
			List<Locale> llist = new ArrayList<Locale>();
			if(voices != null) {
				for(Voice v : voices) {
					vlist.add(v);
					// contains keeps each Locale once, in the order it is first met while
					// iterating the voice set.
					if(!llist.contains(v.getLocale()))
						llist.add(v.getLocale());
				}
			}
			// The fallbacks are the saved voiceName (only when restoreSaved is true), the engine's
			// current voice, its default voice, and then the first Japanese voice. If all are
			// null, the locale becomes the device default.
			Voice currentVoice = null;
			if(restoreSaved && voiceName != null)
				currentVoice = findVoice(vlist, voiceName);
			if(currentVoice == null)
				currentVoice = tts.getVoice();
			if(currentVoice == null)
				currentVoice = tts.getDefaultVoice();
			// 既定の音声がわからなければ、日本語の音声から選ぶ
			if(currentVoice == null) {
				for(Voice v : vlist) {
					if(v.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
						currentVoice = v;
						break;
					}
				}
			}
			Locale currentLocale = currentVoice != null ? currentVoice.getLocale() : Locale.getDefault();
			// output searches voicesList, so it can find a voice by name only after this
			// assignment.
			voicesList = vlist;
			localesList = llist;

			if(end)
				return;
			// An empty engine list leaves the dialog's engine choice untouched.
			if(engines.size() > 0)
				dialog.setEngine(names, engines, selected);
			dialog.setLanguage(localesList, currentLocale);
			dialog.setVoice(voicesList, currentVoice);
		} catch(Exception e) {
			Log.d("TtsList", Utility.toStack(e));
		}
	}

	private Voice findVoice(List<Voice> list, String name) {
		for(Voice v : list) {
			if(v.getName().equals(name))
				return v;
		}
		return null;
	}

	/**
	 * 指定の音声で見本を読み上げる
	 */
	public void output(String name) {
		if(tts == null || ttsstatus != 1)
			return;
		// A null or unknown name keeps the current voice. QUEUE_FLUSH drops a sample that is still
		// being spoken.
		Voice v = name != null ? findVoice(voicesList, name) : null;
		if(v != null)
			tts.setVoice(v);
		tts.speak(SAMPLE, TextToSpeech.QUEUE_FLUSH, null, null);
	}

	/**
	 * After this, output returns at its null check and run returns at its end checks.
	 */
	public void shutdown() {
		end = true;
		if(tts != null) {
			tts.shutdown();
			tts = null;
		}
	}
}
