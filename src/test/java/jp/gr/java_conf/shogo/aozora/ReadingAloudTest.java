/*
 * Robolectric tests of BookActivity's read-aloud feature, in which each test plays the speech
 * engine. Each test writes a book file, registers it in DatabaseHelper and opens the activity on
 * it. It then picks menu items by title, waits for the TextToSpeech instance that reading creates
 * and calls its init listener. Finally it idles the main looper until the spoken text or some
 * other state meets a condition. All tests share the preferences from setUp, so the order is
 * always menu, then engine, then play.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * 読み上げ（音声エンジンの役はテストがする: onInit を呼び、話された文を読む）
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingAloudTest {
	private Context ctx;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Every test starts with these two values, and the voice-select test clears the
		// preferences and writes them back.
		pref.edit().putInt("width", 480).putInt("height", 640).commit();
		// 日本語の音声を選んである（ttsvoice があれば言語の確認をしない）
		ShadowTextToSpeech.addVoice(new Voice("ja-1", Locale.JAPAN, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<String>()));
		pref.edit().putBoolean("ttsvoicedefault", false).putString("ttsvoice", "ja-1").commit();
	}

	// 旧字旧仮名の作品（本文 40 段落）を開く
	private BookActivity open(String first) throws Exception {
		// The text is title, author, a blank line, the given first line, then 40 paragraphs; for i
		// = 0 the paragraph is "第0段。吾輩は猫である。", and the read-end test looks for "第0段。" as its own
		// utterance.
		StringBuilder sb = new StringBuilder("作品\n作者\n\n").append(first).append('\n');
		for (int i = 0; i < 40; i++) sb.append("第").append(i).append("段。吾輩は猫である。\n");
		// The file path is stored in the extra info below, so the activity finds the file through
		// document number 1.
		File f = new File(ctx.getExternalFilesDir(null), "1.txt");
		Files.write(f.toPath(), sb.toString().getBytes("Shift_JIS"));
		DatabaseHelper h = DatabaseHelper.getInstance(ctx);
		DocumentInfo d = new DocumentInfo();
		d.setNo(1);
		d.setTitle("作品");
		// With this kana type, the first test expects "讀む" to be spoken as "読む".
		d.setKanatype("旧字旧仮名");
		h.updateDocs(Collections.singletonList(d));
		AuthorInfo au = new AuthorInfo();
		au.setAuthorno(1);
		au.setAuthor("作者");
		h.updateAuthors(Collections.singletonList(au));
		h.updateRelation(Arrays.asList(1), Arrays.asList(1), Arrays.asList("著者"));
		DocumentExInfo ex = new DocumentExInfo();
		ex.setNo(1);
		ex.setFilename(f.getPath());
		ex.setDownloaddate(DatabaseHelper.getNow());
		h.updateEx(ex);
		// The intent's "no" extra matches the document number set above, and idle() runs the work
		// that setup() posts to the main thread.
		BookActivity a = Robolectric.buildActivity(BookActivity.class, new Intent(ctx, BookActivity.class).putExtra("no", 1)).setup().get();
		idle();
		return a;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh menu and runs both create and prepare so items reflect the current state. It
	 * returns false when no item has the title, so assertTrue fails if the entry is missing.
	 */
	private boolean menu(Activity a, int title) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			if (a.getString(title).equals(m.getItem(i).getTitle())) return a.onOptionsItemSelected(m.getItem(i));
		}
		return false;
	}

	// 読み上げスレッドが作るエンジンを待って初期化を知らせる
	private TextToSpeech engine(int status) throws Exception {
		TextToSpeech tts = null;
		// Polls up to 500 × 10 ms = 5 s for the reading thread's instance; if none appears, tts
		// stays null and the shadow lookup fails.
		for (int i = 0; i < 500 && (tts = ShadowTextToSpeech.getLastTextToSpeechInstance()) == null; i++) Thread.sleep(10);
		// onInit は作ったあとに来る
		Thread.sleep(200);
		// The given status stands for the engine's init result, so the failure test passes ERROR
		// here.
		shadowOf(tts).getOnInitListener().onInit(status);
		return tts;
	}

	// 話し終わりを返しながら、cond まで待つ
	private void play(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// Polls up to 1000 × 20 ms = 20 s and idles the looper each round so posted callbacks run.
		// It returns quietly even if cond never holds, leaving the caller's assertion to report
		// it.
		for (int i = 0; i < 1000 && !cond.call(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void readsAloudStopsAndGoesOn() throws Exception {
		// With ttsdicb on, this entry turns 本 into ほん in the expected sentence.
		DatabaseHelper.getInstance(ctx).addTtsDicItem("本", "ほん");
		pref.edit().putBoolean("ttsdicb", true).putInt("ttsspeed", 149).commit();
		BookActivity a = open("｜國語《こくご》の本を讀む。");
		assertTrue(menu(a, R.string.readtext));
		final TextToSpeech tts = engine(TextToSpeech.SUCCESS);
		play(() -> shadowOf(tts).getSpokenTextList().size() >= 5);
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertEquals("「」", spoken.get(0));
		// ルビ、読み辞書、新字で読む
		assertTrue(spoken.toString(), spoken.contains("こくごの ほんを読む。"));
		// 速さ (149+1)/100
		assertEquals(150, ((Bundle)ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		// 止めて、続きから読む
		assertTrue(menu(a, R.string.readstop));
		idle();
		assertTrue(shadowOf(tts).isShutdown());
		// Without the reset, engine() would return the shut-down instance instead of waiting for
		// the new one.
		ShadowTextToSpeech.reset();
		assertTrue(menu(a, R.string.readtext));
		final TextToSpeech tts2 = engine(TextToSpeech.SUCCESS);
		play(() -> shadowOf(tts2).getSpokenTextList().size() >= 2);
		// 頭からではなく、止めたところから
		assertNotEquals(spoken.get(1), shadowOf(tts2).getSpokenTextList().get(1));
		a.finish();
	}

	@Test
	public void engineThatFailsEndsWithMessage() throws Exception {
		BookActivity a = open("");
		assertTrue(menu(a, R.string.readtext));
		// An ERROR init should end reading with the readtexterror toast.
		engine(TextToSpeech.ERROR);
		play(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.readtexterror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readingEndStopsAtPage() throws Exception {
		BookActivity a = open("");
		assertTrue(menu(a, R.string.readingend));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.radioPage).performClick();
		((EditText)d.findViewById(R.id.editPage)).setText("1");
		d.findViewById(R.id.okbutton).performClick();
		idle();
		// The dialog stores the end mode as "Page" and the page count as 1.
		assertEquals("Page", pref.getString("readEnd", ""));
		assertEquals(1, pref.getInt("readEndPage", 0));
		// 次の読み上げは 1 ページ先で止まる
		assertTrue(menu(a, R.string.readtext));
		final TextToSpeech tts = engine(TextToSpeech.SUCCESS);
		// Reading is expected to shut its engine down by itself at the end page.
		play(() -> shadowOf(tts).isShutdown());
		assertTrue(shadowOf(tts).isShutdown());
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		// The first paragraph is spoken and the last one is not.
		assertTrue(spoken.toString(), spoken.contains("第0段。") && !spoken.contains("第39段。"));
	}

	@Test
	public void voiceSelectStoresEngineAndVoice() throws Exception {
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = "test.tts";
		ri.serviceInfo.name = "test.tts.Service";
		ri.serviceInfo.nonLocalizedLabel = "テスト音声";
		ri.serviceInfo.applicationInfo = new ApplicationInfo();
		// Registers a TTS service, so the engine spinner can show its label "テスト音声".
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri);
		// Clears the stored engine and voice but keeps the size values.
		pref.edit().clear().putInt("width", 480).putInt("height", 640).commit();
		BookActivity a = open("");
		assertTrue(menu(a, R.string.voiceselect));
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog makes its own engine to list voices, and this answers its init.
		final TextToSpeech tts = engine(TextToSpeech.SUCCESS);
		final Spinner voice = (Spinner)d.findViewById(R.id.voice);
		// Waits until the voice spinner has been filled.
		play(() -> voice.getAdapter() != null);
		assertEquals("テスト音声", ((Spinner)d.findViewById(R.id.engine)).getSelectedItem());
		assertEquals(Locale.JAPAN.getDisplayName(), ((Spinner)d.findViewById(R.id.language)).getSelectedItem());
		assertEquals("ja-1", voice.getSelectedItem());
		d.findViewById(R.id.usedefault).performClick();
		// The sample is spoken with the selected Japanese voice.
		d.findViewById(R.id.sample).performClick();
		assertEquals(Locale.JAPAN, shadowOf(tts).getCurrentVoice().getLocale());
		assertNotNull(shadowOf(tts).getLastSpokenText());
		d.findViewById(R.id.okbutton).performClick();
		idle();
		assertFalse(pref.getBoolean("ttsvoicedefault", true));
		assertEquals("test.tts", pref.getString("ttsengine", null));
		assertEquals("ja-1", pref.getString("ttsvoice", null));
		// Pressing OK also shuts the dialog's engine.
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void voiceSelectAppliesWhileReading() throws Exception {
		// A second Japanese voice gives the voice spinner a second entry.
		ShadowTextToSpeech.addVoice(new Voice("ja-2", Locale.JAPAN, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<String>()));
		BookActivity a = open("");
		assertTrue(menu(a, R.string.readtext));
		final TextToSpeech tts = engine(TextToSpeech.SUCCESS);
		play(() -> shadowOf(tts).getSpokenTextList().size() >= 2);
		// 読み上げ中に別の声を選ぶと、その声で読み直す
		assertTrue(menu(a, R.string.voiceselect));
		Dialog d = ShadowDialog.getLatestDialog();
		// This is the dialog's listing engine, not the reading one.
		final TextToSpeech list = engine(TextToSpeech.SUCCESS);
		final Spinner voice = (Spinner)d.findViewById(R.id.voice);
		play(() -> voice.getAdapter() != null);
		// The final assertion expects entry 1 to be "ja-2".
		voice.setSelection(1);
		idle();
		d.findViewById(R.id.okbutton).performClick();
		idle();
		// Choosing OK stops the running reading engine.
		assertTrue(shadowOf(tts).isShutdown());
		// Waits for an instance newer than the dialog's, so engine() picks up the restarted
		// reading engine.
		play(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != list);
		final TextToSpeech tts2 = engine(TextToSpeech.SUCCESS);
		play(() -> shadowOf(tts2).getSpokenTextList().size() >= 2);
		assertEquals("ja-2", shadowOf(tts2).getCurrentVoice().getName());
		a.finish();
	}
}
