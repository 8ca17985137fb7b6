/*
 * Launches the app through its launcher intent in Robolectric and renders the whole window into
 * target/screens/main.png. It then prints the list's rows and the titles of the visible menu items
 * to standard output. It asserts nothing, so it fails only if a step throws.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * アプリの起動: ランチャーと同じMAIN/LAUNCHERのインテントで一覧画面を開き、
 * 画面を target/screens/main.png に保存し、一覧の行とメニューの項目を表示する。
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// The activity class comes from the launcher intent's component, so the test starts
		// whichever activity the manifest marks as the launcher.
		Class<? extends Activity> c = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		// Runs the queued main-looper work so the list is filled before drawing.
		shadowOf(Looper.getMainLooper()).idle();

		View root = a.getWindow().getDecorView();
		// The decor view has been laid out by setup, so its width and height give the screen size.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ListView list = (ListView)a.findViewById(android.R.id.list);
		System.out.println("一覧 " + list.getCount() + "行");
		for (int i = 0; i < list.getCount(); i++) {
			DocumentInfo d = (DocumentInfo)list.getItemAtPosition(i);
			// Null items are rows without a book and are printed as ads.
			System.out.println("  " + (d == null ? "(広告)" : d.getFullTitle() + " / " + d.getAuthorText()));
		}
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets item visibility, and only visible items are printed.
		a.onPrepareOptionsMenu(menu);
		System.out.println("メニュー");
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) System.out.println("  " + menu.getItem(i).getTitle());
		System.out.println("画面 target/screens/main.png");
	}
}
