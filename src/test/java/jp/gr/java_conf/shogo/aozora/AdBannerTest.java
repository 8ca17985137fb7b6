/*
 * Robolectric tests of the list screen's ad banners driven by the "advertisement" preference.
 * start() writes the preference before the activity is built, so onCreate sees it, then runs
 * pending main-looper work. With "on" the test finds one header and one footer banner and follows
 * their visibility through pause and the ad listener's error callbacks. With "off" the list has no
 * header or footer. Changing the preference and resuming makes the activity finish and start
 * itself again.
 */
package jp.gr.java_conf.shogo.aozora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.socdm.d.adgeneration.ADGConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// 一覧画面の広告バナー: 設定advertisementのon/off
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	ActivityController<AozoraBooksActivity> start(String advertisement) {
		// commit() writes synchronously, so the value is stored before setup() creates the
		// activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("advertisement", advertisement).commit();
		ActivityController<AozoraBooksActivity> c = Robolectric.buildActivity(AozoraBooksActivity.class).setup();
		// Runs tasks posted to the main looper during setup, so banner state is settled before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	// ヘッダ(先頭)とフッタ(末尾)のバナー
	static View[] banners(ListView list) {
		// The cast only holds when header or footer views are present, so this helper is used only
		// with banners on.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter)list.getAdapter();
		ViewGroup header = (ViewGroup)adapter.getView(0, null, list);
		// The footer is the adapter's last position (count − 1). For example, one header, n works
		// and one footer put it at index n + 1.
		ViewGroup footer = (ViewGroup)adapter.getView(adapter.getCount() - 1, null, list);
		return new View[] {header.getChildAt(0), footer.getChildAt(0)};
	}

	static void assertShown(int visibility, View[] banners) {
		for (View b : banners) assertEquals(visibility, b.getVisibility());
	}

	@Test
	public void bannersOn() {
		ActivityController<AozoraBooksActivity> c = start("on");
		AozoraBooksActivity a = c.get();
		ListView list = a.getListView();
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		View[] banners = banners(list);
		assertShown(View.VISIBLE, banners);
		// Pausing the activity hides both banners, and the same view references are then passed to
		// the listener checks.
		c.pause();
		assertShown(View.GONE, banners);

		// 広告なし・接続エラー・上限超過は再表示しない、その他のエラーは両方を再表示
		AozoraBooksActivity.AdListener listener = a.new AdListener();
		for (ADGConsts.ADGErrorCode code : new ADGConsts.ADGErrorCode[] {ADGConsts.ADGErrorCode.NO_AD, ADGConsts.ADGErrorCode.NEED_CONNECTION, ADGConsts.ADGErrorCode.EXCEED_LIMIT}) {
			listener.onFailedToReceiveAd(code);
			assertShown(View.GONE, banners);
		}
		listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
		assertShown(View.VISIBLE, banners);
	}

	@Test
	public void bannersOffAndSettingChange() {
		ActivityController<AozoraBooksActivity> c = start("off");
		AozoraBooksActivity a = c.get();
		assertEquals(0, a.getListView().getHeaderViewsCount());
		assertEquals(0, a.getListView().getFooterViewsCount());

		// 設定を変えて戻ると画面を作り直す
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("advertisement", "on").commit();
		// The pause/resume cycle is what makes the activity read the changed preference.
		c.pause().resume();
		assertTrue(a.isFinishing());
		// The finishing activity is taken through to destroy, and then the application's next
		// started activity is checked to be a new list screen.
		c.pause().stop().destroy();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AozoraBooksActivity.class.getName(), next.getComponent().getClassName());
	}
}
