/*
 * Drives the ad popup through the launcher Activity under Robolectric, with its version check
 * answered over HTTPS by a local AdServer reached as a proxy. Each test seeds the SYRONOR_ADVER
 * preferences, builds the Activity with start(), then calls reply() to run the queued version
 * check and settle the main looper before looking at the popup. Helpers walk the popup's view tree
 * by child index and read its window position, so the tests depend on that layout order. The
 * server is shared across tests, so setUp clears its last query and points the proxy back at it.
 */
package syronor.execreate.historia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// What the popup does, through the launcher Activity as Robolectric starts it, against the stand-in.
// Conscrypt off: as a provider it breaks the JDK's own TLS, which the app's HTTPS takes on this host.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class syronorAdvPopTest {

	/**
	 * Page the WebView is expected to load, built from the html name "ad3.html" that the server
	 * sends.
	 */
	private static final String AD = "https://ads.example/ad/ad3.html";
	private static final String KEYS = "target/ads.p12";
	private static AdServer server;
	private final List<Runnable> checks = new ArrayList<>();
	private ActivityController<syronorMain> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the proxy take any free port; the server's current version is "3", with
		// height 150 and page "ad3.html".
		server = new AdServer(0, "3", 150, "ad3.html", KEYS);
		// Makes the app's HTTPS connections trust the server's own certificate for ads.example.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.stop();
	}

	@Before
	public void setUp() {
		// Cleared so each test sees only the query its own Activity sent.
		server.lastQuery = null;
		proxy(server.port());
		ShadowPausedAsyncTask.overrideExecutor(checks::add);	// the version check waits for reply()
	}

	private static void proxy(int port) {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences are committed before the Activity is built, so the popup reads them when
	 * created; a null storedVer leaves no stored ad at all, and leftOpen becomes OPEN_FLAG.
	 */
	private syronorAdvPop start(String storedVer, boolean leftOpen) {
		SharedPreferences.Editor e = prefs().edit().putBoolean("OPEN_FLAG", leftOpen);
		if (storedVer != null) {
			e.putString("ADV_VER_KEY", storedVer).putInt("HIGHT_VER_KEY", 150).putString("HTML_NAME_KEY", "ad3.html");
		}
		e.commit();
		controller = Robolectric.buildActivity(syronorMain.class).setup();
		return controller.get().adv;
	}

	/**
	 * Runs the captured background checks on the test thread, then idles the main looper so their
	 * posted results reach the popup.
	 */
	private void reply() {
		checks.forEach(Runnable::run);
		checks.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	// popLayout: the news button, then the ad (close tab, then the page with its progress bar)
	private static View part(int... path) {
		// Follows child indexes from the content view, so part(1, 1, 0) is the ad part, then its
		// page container, then the WebView.
		View v = popup().getContentView();
		for (int i : path) {
			v = ((ViewGroup) v).getChildAt(i);
		}
		return v;
	}

	private static WebView web() {
		return (WebView) part(1, 1, 0);
	}

	/**
	 * The popup's root layout params carry the window's x and y.
	 */
	private static WindowManager.LayoutParams where() {
		return (WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams();
	}

	private Rect visible() {
		Rect r = new Rect();
		controller.get().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		return r;
	}

	/**
	 * Where the open ad sits: visible height minus the height 150 the server sends.
	 */
	private int bottomY() {
		return visible().height() - 150;
	}

	/**
	 * Bitmap currently shown by the news button; a new object means the animation moved on.
	 */
	private static Bitmap frame() {
		return ((BitmapDrawable) ((ImageView) part(0)).getDrawable()).getBitmap();
	}

	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void versionCheckSendsStoredVersionAndScreen() {
		start("2", true);
		reply();
		Rect r = visible();
		float dp = controller.get().getResources().getDisplayMetrics().scaledDensity;
		// y is the visible width, t the visible height and dp the scaled density.
		assertEquals("v=2&pname=syronor.execreate.historia&dev=robolectric&la=" + Locale.getDefault().getLanguage()
				+ "&y=" + r.width() + "&t=" + r.height() + "&dp=" + dp, server.lastQuery);
	}

	@Test
	public void noNetworkSendsNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the check sends no request and no popup is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		start("2", true);
		reply();
		assertNull(server.lastQuery);
		assertNull(popup());
	}

	@Test
	public void newAdIsStoredAndAnimatesWhenLeftClosed() {
		start(null, false);
		reply();
		// Nothing was stored, so the server's "UPDATE,3,150,ad3.html" is saved into all three
		// keys.
		assertEquals("3", prefs().getString("ADV_VER_KEY", ""));
		assertEquals(150, prefs().getInt("HIGHT_VER_KEY", 0));
		assertEquals("ad3.html", prefs().getString("HTML_NAME_KEY", ""));
		assertTrue(popup().isShowing());
		Bitmap first = frame();
		idleFor(80);
		// Left closed, the news button animates: its frame changes within 80 ms.
		assertNotSame(first, frame());
	}

	@Test
	public void sameAdIsBuiltFromStoredValuesWithoutAnimation() {
		start("3", false);
		reply();
		// Stored "3" matches the server, so it answers "OK" and the popup is built from stored
		// values, with no animation over 400 ms.
		assertTrue(server.lastQuery.startsWith("v=3&"));
		assertTrue(popup().isShowing());
		assertEquals(100, part(1, 0).getLayoutParams().width);
		assertEquals(AD, shadowOf(web()).getLastLoadedUrl());
		Bitmap first = frame();
		idleFor(400);
		assertSame(first, frame());
	}

	@Test
	public void noPopupOnFailedReplyOrOkWithNothingStored() throws Exception {
		int closed;
		// Opening and closing a socket yields a port with nothing listening, so the request fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		proxy(closed);
		start(null, true);
		reply();
		assertNull(popup());

		// An empty version matches the empty v sent when nothing is stored, so the reply is "OK"
		// yet there is nothing to build from.
		AdServer noAd = new AdServer(0, "", 150, "ad3.html", KEYS);
		try {
			proxy(noAd.port());
			start(null, true);
			reply();
			assertEquals("v=", noAd.lastQuery.substring(0, 2));
			assertNull(popup());
		} finally {
			noAd.stop();
		}
	}

	@Test
	public void shortOrNonNumericUpdateIsNotTaken() throws Exception {
		// Neither malformed reply leaves a stored version or a popup.
		for (String[] reply : new String[][] {{"4", ""}, {"4,x", "ad4.html"}}) {	// "UPDATE,4,150," and "UPDATE,4,x,150,ad4.html"
			AdServer odd = new AdServer(0, reply[0], 150, reply[1], KEYS);
			try {
				proxy(odd.port());
				start(null, true);
				reply();
				assertEquals("", prefs().getString("ADV_VER_KEY", ""));
				assertNull(popup());
			} finally {
				odd.stop();
			}
		}
	}

	@Test
	public void showOpenedAtBottomOnceReplyComesAndClosedAtGivenPlace() {
		start(null, true);
		// Nothing is shown until the version check's result is applied.
		assertNull(popup());
		reply();
		assertTrue(popup().isShowing());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, where().width);
		assertEquals(bottomY(), where().y);
		assertEquals(View.GONE, part(0).getVisibility());
		assertEquals(AD, shadowOf(web()).getLastLoadedUrl());

		// A second Activity left closed; adv_view(10, 20) shows the news button at x 10, y 20.
		syronorAdvPop adv = start("3", false);
		reply();
		adv.adv_view_off();
		adv.adv_view(10, 20);
		assertTrue(popup().isShowing());
		assertEquals(View.VISIBLE, part(0).getVisibility());
		assertEquals(10, where().x);
		assertEquals(20, where().y);
	}

	@Test
	public void pauseHidesAndResumeShows() {
		start(null, true);
		reply();
		controller.pause();
		assertFalse(popup().isShowing());
		controller.resume();
		assertTrue(popup().isShowing());
	}

	@Test
	public void touchingNewsButtonOpensAdAndStopsAnimation() {
		syronorAdvPop adv = start(null, false);
		reply();
		// Loading another page first means the last-URL check proves the touch reloaded the ad.
		web().loadUrl("about:blank");
		part(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.GONE, part(0).getVisibility());
		assertEquals(View.VISIBLE, part(1).getVisibility());
		assertEquals(bottomY(), where().y);
		assertEquals(AD, shadowOf(web()).getLastLoadedUrl());
		// Opening by touch records OPEN_FLAG true both in the popup and in preferences.
		assertTrue(adv.reOpenFlag());
		assertTrue(prefs().getBoolean("OPEN_FLAG", false));
		Bitmap first = frame();
		idleFor(400);
		assertSame(first, frame());
	}

	@Test
	public void releasingCloseTabGoesBackToNewsButton() {
		syronorAdvPop adv = start(null, true);
		reply();
		adv.adv_view_off();
		// Sets the position that closing returns to.
		adv.adv_view(10, 20);
		assertNotNull(((ImageView) part(1, 0)).getDrawable());
		// Releasing the close tab switches back to the news button at the last given place and
		// stores OPEN_FLAG false.
		part(1, 0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(View.VISIBLE, part(0).getVisibility());
		assertEquals(View.GONE, part(1).getVisibility());
		assertEquals(10, where().x);
		assertEquals(20, where().y);
		assertFalse(adv.reOpenFlag());
		assertFalse(prefs().getBoolean("OPEN_FLAG", true));
	}

	@Test
	public void linksOutsideOpenBrowserAndInsideShowProgress() {
		start(null, true);
		reply();
		WebView web = web();
		View progress = part(1, 1, 1, 0);
		// A page other than the ad is handed to an ACTION_VIEW Intent rather than shown in the
		// popup.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/page", null);
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/page", browser.getDataString());

		// Hidden first so that VISIBLE proves onPageStarted showed the progress bar.
		progress.setVisibility(View.GONE);
		shadowOf(web).getWebViewClient().onPageStarted(web, AD, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		shadowOf(web).getWebViewClient().onPageFinished(web, AD);
		assertEquals(View.GONE, progress.getVisibility());
		progress.setVisibility(View.VISIBLE);
		// A load error hides the progress bar just as a finished page does.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", AD);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void destroyCancelsPendingCheckAndFreesPopup() {
		start(null, false);
		// Destroying before reply() means the queued check must send nothing once run.
		controller.pause().stop().destroy();
		reply();
		assertNull(server.lastQuery);

		start(null, false);
		reply();
		Bitmap frame = frame();
		WebView web = web();
		// Destroy must recycle the animation frame, destroy the WebView and clear the close tab's
		// image.
		controller.pause().stop().destroy();
		assertFalse(popup().isShowing());
		assertTrue(frame.isRecycled());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertNull(((ImageView) part(1, 0)).getDrawable());
	}

	@Test
	public void cleanupViewClearsDrawablesThroughTree() {
		Context c = RuntimeEnvironment.getApplication();
		LinearLayout tree = new LinearLayout(c);
		tree.setBackgroundColor(1);
		ImageView image = new ImageView(c);
		image.setImageDrawable(new ColorDrawable(1));
		SeekBar seek = new SeekBar(c);
		LinearLayout inner = new LinearLayout(c);
		inner.addView(seek);
		tree.addView(image);
		tree.addView(inner);
		// Works down nested layouts: background, image drawable, and the SeekBar's progress
		// drawable and thumb are all cleared.
		syronorAdvPop.cleanupView(tree);
		assertNull(tree.getBackground());
		assertNull(image.getDrawable());
		assertNull(seek.getProgressDrawable());
		assertNull(seek.getThumb());
	}
}
