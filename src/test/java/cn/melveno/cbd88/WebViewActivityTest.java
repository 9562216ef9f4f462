/*
 * Launches the app's launcher activity under Robolectric before each test and drives its WebView,
 * menu buttons, share rules, timer and pull-to-refresh header. Link taps are simulated by calling
 * the WebViewClient's shouldOverrideUrlLoading directly, and page loads or progress by calling the
 * clients' callbacks. Shares are checked through the chooser intent the share panel starts, read
 * back from the activity's started intents. Timer tests sleep in real time while idling the main
 * looper so that the activity's posted work runs.
 */
package cn.melveno.cbd88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melveno.cbd88.widget.PullToRefreshWebView;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * Has a trailing slash, unlike the address loaded at launch, so the test can tell which of the
	 * two loaded the page.
	 */
	private static final String HOME = "http://webapp.furnish.example/";

	private Activity activity;
	private PullToRefreshWebView pullView;
	private WebView webView;
	private ShadowWebView shadowWebView;
	private View menu, home, share, back;

	@Before
	public void start() throws Exception {
		activity = StartApp.launch();
		pullView = activity.findViewById(R.id.pull_refresh_webview);
		webView = pullView.getRefreshableView();
		shadowWebView = shadowOf(webView);
		menu = activity.findViewById(R.id.menu_btn);
		home = activity.findViewById(R.id.home_btn);
		share = activity.findViewById(R.id.share_btn);
		back = activity.findViewById(R.id.back_btn);
	}

	private void openLink(String url) {
		// Requires the client to claim the link, so the activity loads or handles it itself; the
		// shadow then records any loadUrl as the last loaded URL.
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url));
	}

	/** The intent that the share panel handed to the chooser. */
	private Intent shared() {
		// Pops the next started intent, or null when nothing was started, which is why the refused
		// shares are followed by a null check.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent under EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void assertShared(String title, String text, String imageUrl, String url) {
		Intent send = shared();
		assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Text and link arrive joined by a newline in one extra, as the share panel builds them.
		assertEquals(text + "\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(imageUrl, send.getStringExtra(OnekeyShare.EXTRA_IMAGE_URL));
	}

	@Test
	public void startsFromLauncherWithHomePageAndOnlyMenuShown() {
		assertTrue(activity instanceof WebViewActivity);
		assertSame(activity.getApplication(), CbdApplication.context);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("utf-8", webView.getSettings().getDefaultTextEncodingName());
		assertTrue(webView.getSettings().getUseWideViewPort());
		assertEquals("http://webapp.furnish.example", shadowWebView.getLastLoadedUrl());
		assertTrue(shadowWebView.getJavascriptInterface("android_js_interface") instanceof AndroidJSInterface);
		assertTrue(menu.isShown());
		assertFalse(home.isShown() || share.isShown() || back.isShown());
	}

	@Test
	public void progressBarFollowsLoading() {
		ProgressBar bar = activity.findViewById(R.id.pic_ProgressBar);
		// At 40 the bar must show that progress; at 100 it must hide, and page start and finish
		// show and hide it again.
		shadowWebView.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, bar.getProgress());
		assertTrue(bar.isShown());
		shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
		assertFalse(bar.isShown());
		shadowWebView.getWebViewClient().onPageStarted(webView, HOME, null);
		assertTrue(bar.isShown());
		shadowWebView.getWebViewClient().onPageFinished(webView, HOME);
		assertFalse(bar.isShown());
	}

	@Test
	public void linksLoadInTheSameWebView() {
		openLink("http://webapp.furnish.example/wsd.php");
		assertEquals("http://webapp.furnish.example/wsd.php", shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void menuButtonTogglesTheOtherButtons() {
		menu.performClick();
		assertTrue(home.isShown() && share.isShown() && back.isShown());
		menu.performClick();
		assertFalse(home.isShown() || share.isShown() || back.isShown());
	}

	@Test
	public void homeButtonLoadsHomePage() {
		openLink("http://webapp.furnish.example/sxy.php");
		home.performClick();
		assertEquals(HOME, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void backButtonAndKeyGoBackThenKeyLeaves() {
		for (String url : new String[] {"http://webapp.furnish.example", "http://webapp.furnish.example/wtg.php",
				"http://webapp.furnish.example/wsd.php"}) {
			// Three history entries, so the button steps back to the second, the key steps back to
			// the first and is consumed, and only then can the key close the screen.
			shadowWebView.pushEntryToHistory(url);
		}
		back.performClick();
		assertEquals("http://webapp.furnish.example/wtg.php", webView.getUrl());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("http://webapp.furnish.example", webView.getUrl());
		assertFalse(activity.isFinishing());
		// Sent as a down and an up through dispatchKeyEvent so the whole key press goes through
		// the activity's normal key handling.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareButtonFollowsThePageRules() throws Exception {
		home.performClick();
		share.performClick();
		// The home page and the page opened next must each refuse with a toast, and neither may
		// start the chooser.
		assertEquals("不可以分享主页哦", ShadowToast.getTextOfLatestToast());
		openLink("http://webapp.furnish.example/dzyqh1.php?id=1");
		share.performClick();
		assertEquals("请用页面上的分享按钮", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		openLink("http://webapp.furnish.example/wtg.php");
		share.performClick();
		assertShared("LUMA微团购", "参与团购还可得神秘大礼包",
				WebViewActivity.Server_ImageUrl + "cbd_2_wtg.png", "http://webapp.furnish.example/wtg.php");
		// The news title travels URL-encoded in the query, and the shared text must be the decoded
		// title.
		String news = "http://webapp.furnish.example/news.php?id=5&sxytitle=" + URLEncoder.encode("家居新品发布", "UTF-8");
		openLink(news);
		share.performClick();
		assertShared("LUMA新闻", "家居新品发布",
				"http://webapp.furnish.example/imgresource/shareimg/cbd_0_share.png", news);
		openLink("http://www.furnish.example/phone/#news_list_panel");
		share.performClick();
		assertShared("LUMA新闻", "www.furnish.example", WebViewActivity.Server_ImageUrl + "cbd_1_xinwen.png",
				"http://www.furnish.example/phone/#news_list_panel");
		openLink("http://webapp.furnish.example/other.php");
		share.performClick();
		assertShared("LUMA家居分享", "www.furnish.example",
				"http://webapp.furnish.example/imgresource/shareimg/cbd_0_share.png", "http://webapp.furnish.example/other.php");
	}

	@Test
	public void shareLinkOpensSharePanelWithoutLoading() throws Exception {
		String fields = "{share_title:家居节,share_url:http://webapp.furnish.example/jj.php?id=2,"
				+ "share_img:http://webapp.furnish.example/a.png,share_txt:快来参加}";
		openLink("cbdapp://toshare" + URLEncoder.encode(fields, "UTF-8"));
		assertEquals("http://webapp.furnish.example", shadowWebView.getLastLoadedUrl());
		assertShared("家居节", "快来参加", "http://webapp.furnish.example/a.png", "http://webapp.furnish.example/jj.php?id=2");
	}

	@Test
	public void pageScriptOpensFairSharePanel() {
		((AndroidJSInterface) shadowWebView.getJavascriptInterface("android_js_interface")).showResult(3);
		String link = "http://share.example/dzyqh_look.php?id=33&&token=&openid=&info=1";
		Intent send = shared();
		assertEquals("第30届深圳国际名家具展览会", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("第30届深圳国际名家具展览会 真诚期待您的参与！--示例家居\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(link, send.getStringExtra(OnekeyShare.EXTRA_TITLE_URL));
		assertEquals("http://share.example/upload/admin/images/1436754200.jpg", send.getStringExtra(OnekeyShare.EXTRA_IMAGE_URL));
		assertTrue(new File(send.getStringExtra(OnekeyShare.EXTRA_IMAGE_PATH)).length() > 0);
	}

	/** Idles the main looper every 100 ms until the condition holds, and returns the seconds that took. */
	private double waitUntil(BooleanSupplier condition) throws InterruptedException {
		long start = System.nanoTime();
		while (!condition.getAsBoolean()) {
			// 12e9 nanoseconds is a 12 second limit on the whole wait.
			assertTrue("timed out", System.nanoTime() - start < 12e9);
			Thread.sleep(100);
			// Each round sleeps 100 ms of real time and then runs whatever the activity's timer
			// has posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (System.nanoTime() - start) / 1e9;
	}

	@Test
	public void buttonsHideAtSevenAndMenuDimsAtNineUntilTapped() throws Exception {
		ImageView menuImage = (ImageView) menu;
		menu.performClick();
		assertTrue(share.isShown());
		// More than 4 seconds must pass before the buttons hide, which rules out hiding at once
		// without pinning the exact delay.
		assertTrue(waitUntil(() -> !share.isShown()) > 4);
		assertFalse(home.isShown() || back.isShown());
		assertEquals(255, menuImage.getImageAlpha());
		// The menu icon drops from full alpha 255 to 150 later on, and a tap restores 255 and
		// shows the buttons again.
		waitUntil(() -> menuImage.getImageAlpha() == 150);
		menu.performClick();
		assertEquals(255, menuImage.getImageAlpha());
		assertTrue(share.isShown());

		// Reads the private timer thread by reflection so the test can check it stops within 3
		// seconds after the activity is recreated.
		Field field = WebViewActivity.class.getDeclaredField("myThread");
		field.setAccessible(true);
		Thread timer = (Thread) field.get(activity);
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		timer.join(3000);
		assertFalse("the timer outlives its screen", timer.isAlive());
	}

	private void touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event has x 100 and no meta state; dispatchTouchEvent sends it through the
		// intercept step first, as a real touch would.
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	@Test
	public void pullPastHeaderReloadsUntilPageFinishes() {
		TextView label = pullView.findViewById(R.id.pull_to_refresh_text);
		touch(MotionEvent.ACTION_DOWN, 50);
		// Moving from 50 to 80 is 30 pixels down, which the test expects to pass the touch slop;
		// 400 gives 350, expected to pass the header height.
		touch(MotionEvent.ACTION_MOVE, 80);
		assertTrue(label.isShown());
		assertEquals(activity.getString(R.string.pull_to_refresh_pull_label), label.getText());
		touch(MotionEvent.ACTION_MOVE, 400);
		assertEquals(activity.getString(R.string.pull_to_refresh_release_label), label.getText());
		touch(MotionEvent.ACTION_UP, 400);
		assertEquals(1, shadowWebView.getReloadInvocations());
		assertEquals(activity.getString(R.string.pull_to_refresh_refreshing_label), label.getText());
		// Finishing the page must hide the header again, which ends the refresh.
		shadowWebView.getWebViewClient().onPageFinished(webView, HOME);
		assertFalse(label.isShown());
	}

	@Test
	public void shortPullOrPullBelowTopReloadsNothing() {
		TextView label = pullView.findViewById(R.id.pull_to_refresh_text);
		touch(MotionEvent.ACTION_DOWN, 50);
		touch(MotionEvent.ACTION_MOVE, 400);
		// Pulled past the header and then back to 30 pixels, so the release falls short and hides
		// the header.
		touch(MotionEvent.ACTION_MOVE, 80);
		touch(MotionEvent.ACTION_UP, 80);
		assertFalse(label.isShown());
		// Scrolled away from the top, so the next pull is never taken as a pull, and no reload
		// happens in either gesture.
		webView.scrollTo(0, 200);
		touch(MotionEvent.ACTION_DOWN, 50);
		touch(MotionEvent.ACTION_MOVE, 400);
		assertFalse(label.isShown());
		touch(MotionEvent.ACTION_UP, 400);
		assertEquals(0, shadowWebView.getReloadInvocations());
	}
}
