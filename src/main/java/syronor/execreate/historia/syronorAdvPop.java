/*
 * Shows a server-driven advertisement as a popup pinned to the bottom of the host activity, or
 * collapses it into an animated icon at a position the caller chooses. The constructor restores
 * the last ad version, banner height, page name and open state from shared preferences. When a
 * network is connected, it runs a background GET that reports device and display data, and the
 * reply decides whether the popup is built. drawRunnable then shows or dismisses the popup from
 * three flags: viewFlag (set by adv_view and adv_view_off), newsChack (set once the popup exists)
 * and openFlag (expanded or collapsed, toggled by the icon and the close tab). freeAdvView tears
 * everything down.
 */
package syronor.execreate.historia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

@SuppressWarnings("deprecation")
public class syronorAdvPop {

	/**
	 * Short aliases for the layout size constants, used both in layout params and in
	 * setWindowLayoutMode.
	 */
	private final int WC = WebView.LayoutParams.WRAP_CONTENT;
	private final int FP = WebView.LayoutParams.FILL_PARENT;
	/**
	 * Version-check endpoint; doInBackground appends the query parameters directly after the
	 * trailing question mark.
	 */
	private final String syronor_ver_chack = "https://ads.example/ad/get_ver.php?";
	/**
	 * Base URL of the ad page; adv_html is appended to it, and onPageStarted uses it as the prefix
	 * that decides whether a navigation stays inside the WebView.
	 */
	private final String syronor_web_url = "https://ads.example/ad/";

	private syronor_advUpdata advup;

	private String pac_name; 
	private String adv_html;
	private String dev_name = "";
	private String _la;
	private String adv_ver;
	private int disply_x;
	private int disply_y;
	/**
	 * Banner height in pixels as sent by the server; it sizes the WebView, the close tab, the icon
	 * frames and the popup's y offset from the bottom.
	 */
	public int webHight = 0;
	private int news_x;
	private int news_y;
	private Activity _this;
	private ProgressBar pbar;
	private WebChromeClient wcc;
	private WebViewClient wvc;
	private PopupWindow set_bg;
	private ImageView imgclosebtn;
	private LinearLayout pbarLayout;
	private RelativeLayout popLayout;
	private RelativeLayout advReLayout;
	private LinearLayout advViewLayout;
	private animeView newsButton;
	private WebView set_web;
	/**
	 * viewFlag records that the caller wants the ad visible; newsChack is true only after a server
	 * reply has built the popup; openFlag is persisted so the expanded or collapsed state survives
	 * restarts.
	 */
	private boolean viewFlag;
	private boolean newsChack;
	private boolean openFlag;

	private SharedPreferences pref;
	private Editor editor;
	private static final String ADV_VER_KEY = "ADV_VER_KEY";
	private static final String HIGHT_KEY = "HIGHT_VER_KEY";
	private static final String HTML_NAME_KEY = "HTML_NAME_KEY";
	private static final String OPEN_FLAG_KEY = "OPEN_FLAG";

	public syronorAdvPop(Activity activity, String la) {
		_this = activity;
		_la= la;
		pref = activity.getSharedPreferences("SYRONOR_ADVER",Activity.MODE_PRIVATE);
		editor = pref.edit();
		newsChack = false;
		viewFlag = false;
		// An empty version means no ad has ever been received; openFlag defaults to true, so the
		// first display is expanded.
		adv_ver = pref.getString(ADV_VER_KEY, "");
		webHight = pref.getInt(HIGHT_KEY, 0);
		adv_html = pref.getString(HTML_NAME_KEY, "");
		openFlag = pref.getBoolean(OPEN_FLAG_KEY, true);
		pac_name = _this.getPackageName();
		news_x = 0;
		news_y = 0;
		try {
			// The model name is URL-encoded because it goes raw into the query string; if encoding
			// fails, dev_name stays empty.
			dev_name = URLEncoder.encode(Build.MODEL,"utf-8");
		} catch (UnsupportedEncodingException e) {}
		// The check starts from the constructor, so the popup can appear asynchronously once the
		// reply arrives.
		newAdvChack();
	}

	/**
	 * 再開時の処理（リジューム）
	 */
	public void advResume() {

	}

	/**
	 * 停止時の処理（ポーズ）
	 */
	public void advPause() {

	}

	/**
	 * 毎回起動時に判定
	 */
	public void newAdvChack() {
		View decor = _this.getWindow().getDecorView();
		Rect rect = new Rect();
		decor.getWindowVisibleDisplayFrame(rect);
		// Visible frame size in pixels. disply_y minus webHight gives the banner's top edge: a
		// 1200 px frame with a 150 px banner is shown at y 1050.
		disply_x = rect.right - rect.left;
		disply_y = rect.bottom - rect.top;
		ConnectivityManager cm = (ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// Without a connection no request is made, newsChack stays false, and drawRunnable never
		// shows anything.
		if(nInfo != null && nInfo.isConnected()){
			newsChack = false;
			httpStart();
		}
	}

	/**
	 * ポップアップ画面の設定
	 */
	@SuppressLint("InlinedApi")
	private void create_popwindow(boolean anime) {
		// The anonymous subclass overrides touch so that tapping the icon expands the banner and
		// persists openFlag as true.
		newsButton = new animeView(_this) {
			@Override
			public void touch() {
				openFlag = true;
				editor.putBoolean(OPEN_FLAG_KEY, true);
				editor.commit();
				// Only a popup that is already showing is reshaped here; if it is hidden, the new
				// openFlag takes effect the next time drawRunnable shows it.
				if (set_bg != null && set_bg.isShowing()) {
					try {
						newsButton.setVisibility(View.GONE);
						advViewLayout.setVisibility(View.VISIBLE);

						set_bg.setWidth(WebView.LayoutParams.FILL_PARENT);
						set_bg.setHeight(WebView.LayoutParams.WRAP_CONTENT);
						set_bg.setWindowLayoutMode(FP, WC);
						// update moves and resizes the existing window into the bottom band
						// instead of showing it again.
						set_bg.update(0, disply_y-webHight, WebView.LayoutParams.WRAP_CONTENT, WebView.LayoutParams.WRAP_CONTENT);
						set_web.loadUrl(syronor_web_url+adv_html);
					} catch (Exception ex) {
					}
				}
			}
		};

		advViewLayout = new LinearLayout(_this);
		advViewLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		advViewLayout.setOrientation(LinearLayout.VERTICAL);
		advViewLayout.setBackgroundColor(Color.TRANSPARENT);
		advViewLayout.setGravity(Gravity.RIGHT);
		advViewLayout.setVisibility(View.GONE);

		imgclosebtn = new ImageView(_this);
		imgclosebtn.setImageResource(R.drawable.close_tab);
		// The close tab is two thirds wide and one third high of webHight, with integer division:
		// 150 gives 100 by 50.
		imgclosebtn.setLayoutParams(new ViewGroup.LayoutParams(webHight/3*2, webHight/3));
		imgclosebtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch (View v, MotionEvent event) {
				final int action = event.getAction();

				// 閉じるタブを離したとき
				if(action == MotionEvent.ACTION_UP)
				{
					openFlag = false;
					editor.putBoolean(OPEN_FLAG_KEY, false);
					editor.commit();
					if (set_bg != null && set_bg.isShowing()) {
						try {
							newsButton.setVisibility(View.VISIBLE);
							advViewLayout.setVisibility(View.GONE);

							set_bg.setWidth(WebView.LayoutParams.WRAP_CONTENT);
							set_bg.setHeight(WebView.LayoutParams.WRAP_CONTENT);
							set_bg.setWindowLayoutMode(WC, WC);
							// Collapsing moves the window back to the icon position last passed to
							// adv_view.
							set_bg.update(news_x, news_y, WebView.LayoutParams.WRAP_CONTENT, WebView.LayoutParams.WRAP_CONTENT);
						} catch (Exception ex) {
						}
					}
				}
				return true;
			}
		});
		advViewLayout.addView(imgclosebtn);

		advReLayout = new RelativeLayout(_this);
		advReLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, webHight));
		advReLayout.setBackgroundColor(Color.WHITE);
		advReLayout.setGravity(Gravity.CENTER);

		//webview 設定
		set_web = new WebView(_this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			set_web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		set_web.setBackgroundColor(Color.TRANSPARENT);
		set_web.setLayoutParams(new ViewGroup.LayoutParams(FP, webHight));
		wvc = new WebViewClient() {
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) { 
				// Any page outside the ad base URL is stopped and handed to the system through an
				// ACTION_VIEW intent; pages under the base show the spinner until they finish or
				// fail.
				if(!url.startsWith(syronor_web_url)) {
					set_web.stopLoading();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					_this.startActivity(i);
				} else {
					if (pbar != null) {
						pbar.setVisibility(View.VISIBLE);
					}
				}
			} 
			@Override 
			public void onPageFinished(WebView view, String url) { 
				if (pbar != null) {
					pbar.setVisibility(View.GONE);
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (pbar != null) {
					pbar.setVisibility(View.GONE);
				}
			}
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				// Returning false lets the WebView load every URL itself, so leaving the ad site
				// is handled only in onPageStarted.
				return false;
			}
		};
		wcc = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}
		};

		set_web.getSettings().setJavaScriptEnabled(true);
		set_web.getSettings().setUseWideViewPort(true);
		// LOAD_CACHE_ELSE_NETWORK uses any cached copy regardless of age, so updataOK clears the
		// cache when the server reports an update.
		set_web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		set_web.setVerticalScrollbarOverlay(true);
		set_web.setHorizontalScrollBarEnabled(false);
		set_web.setWebChromeClient(wcc);
		set_web.setWebViewClient(wvc);
		set_web.loadUrl(syronor_web_url+adv_html);
		advReLayout.addView(set_web);

		pbarLayout = new LinearLayout(_this);
		pbarLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, webHight));
		pbarLayout.setBackgroundColor(Color.TRANSPARENT);
		pbarLayout.setGravity(Gravity.CENTER);
		pbar = new ProgressBar(_this);
		pbar.setBackgroundColor(Color.TRANSPARENT);
		pbar.setLayoutParams(new ViewGroup.LayoutParams(WC, WC));
		pbarLayout.addView(pbar);
		// The spinner layout is added after the WebView in the same RelativeLayout, so it is drawn
		// over the page.
		advReLayout.addView(pbarLayout);
		advReLayout.setGravity(Gravity.CENTER);
		advViewLayout.addView(advReLayout);

		// When expanded, only the banner shows; when collapsed, the icon shows and animates only
		// if the popup was built for a new ad.
		if (openFlag) {
			newsButton.setVisibility(View.GONE);
			advViewLayout.setVisibility(View.VISIBLE);
		} else {
			if (anime) {
				newsButton.flagOn();
			}
		}

		// Popup height is the banner plus the close tab row: 150 gives 200.
		int height = webHight + (webHight/3);
		popLayout = new RelativeLayout(_this);
		popLayout.setLayoutParams(new ViewGroup.LayoutParams(FP, height));
		popLayout.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams news_param = new RelativeLayout.LayoutParams(WC, WC);
		news_param.setMargins(0, 0, 0, 0);
		popLayout.addView(newsButton, news_param);
		popLayout.addView(advViewLayout);

		// The window is only built here; drawRunnable shows it.
		set_bg = new PopupWindow(_this.getWindow().getDecorView());
		set_bg.setBackgroundDrawable(null);
		set_bg.setContentView(popLayout);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	/**
	 * openFlagのみ参照
	 * @return openFlag
	 */
	public boolean reOpenFlag() {
		return openFlag;
	}

	/**
	 * 広告表示をON
	 */
	public void adv_view() {
		// The no-argument form places the collapsed icon at 0,0.
		adv_view(0, 0, true);
	}
	
	/**
	 * 広告表示をON
	 * @param x
	 * @param y
	 */
	public void adv_view(int x, int y) {
		adv_view(x, y, false);
	}

	/**
	 * 広告表示をON
	 * 　　　最後の引数のdefauleはつかわない
	 * @param x
	 * @param y
	 * @param defaule
	 */
	public void adv_view(int x, int y, boolean defaule) {
		news_x = x;
		news_y = y;
		// Calls made while the ad is already requested only store the new icon position, which
		// applies the next time the popup is shown. If the popup does not exist yet, only the flag
		// is set, and updataOK posts drawRunnable once the popup is built.
		if (!viewFlag) {
			viewFlag = true;
			if (set_bg != null && !set_bg.isShowing()) {
				_this.runOnUiThread(drawRunnable);
			}
		}
	}
	/**
	 * 広告表示をOFF
	 */
	public void adv_view_off() {
		adv_view_off(false);
	}
	/**
	 * 広告表示をOFF
	 * 　　　最後の引数のchackはつかわない
	 * @param chack
	 */
	public void adv_view_off(boolean chack) {
		if (viewFlag) {
			viewFlag = false;
			if (set_bg != null && set_bg.isShowing()) {
				_this.runOnUiThread(drawRunnable);
			}
		}
	}

	/**
	 * Posted through runOnUiThread because it touches views. It shows the popup only when viewFlag
	 * and newsChack are both set and the popup is not already showing; when viewFlag is clear, it
	 * dismisses a showing popup.
	 */
	public final Runnable drawRunnable = new Runnable() {
		public void run() {
			if (viewFlag) {
				if (set_bg != null && newsChack && !set_bg.isShowing()) {
					if (openFlag) {
						newsButton.setVisibility(View.GONE);
						advViewLayout.setVisibility(View.VISIBLE);

						set_bg.setWidth(WebView.LayoutParams.FILL_PARENT);
						set_bg.setHeight(WebView.LayoutParams.WRAP_CONTENT);
						set_bg.setWindowLayoutMode(FP, WC);
						// Anchoring to the decor view with NO_GRAVITY makes x and y absolute
						// window coordinates, so the banner spans the width at the bottom.
						set_bg.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, disply_y-webHight);
						set_web.loadUrl(syronor_web_url+adv_html);
					} else {
						newsButton.setVisibility(View.VISIBLE);
						advViewLayout.setVisibility(View.GONE);

						set_bg.setWidth(WebView.LayoutParams.WRAP_CONTENT);
						set_bg.setHeight(WebView.LayoutParams.WRAP_CONTENT);
						set_bg.setWindowLayoutMode(WC, WC);
						set_bg.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, news_x, news_y);
					}
				}
			} else {
				if (set_bg.isShowing()) {
					set_bg.dismiss();
				}
			}
		}
	};
	/////////////////////////////////////////////////////////////////////////////////////

	// アプリ終了時の処理
	public void freeAdvView() {
		viewFlag = false;
		if (advup != null) {
			// With cancel(false) a running request finishes, but AsyncTask does not call
			// onPostExecute for a cancelled task, so updataOK will not rebuild the popup.
			advup.cancel(false);
			advup = null;
		}
		if (set_web != null) {
			set_web.stopLoading();
			// The clients are detached before destroy so that no callback can reach the views
			// being released.
			set_web.setWebChromeClient(null);
			set_web.setWebViewClient(null);
			set_web.destroy();
			set_web = null;
		}
		if (imgclosebtn != null) {
			cleanupView(imgclosebtn);
			imgclosebtn = null;
		}
		if (pbar != null) {
			pbar = null;
		}
		if (pbarLayout != null) {
			cleanupView(pbarLayout);
			pbarLayout = null;
		}
		if(newsButton != null){
			newsButton.free();
			cleanupView(newsButton);
			newsButton = null;
		}
		if(advViewLayout != null){
			cleanupView(advViewLayout);
			advViewLayout = null;
		}
		if (popLayout != null) {
			cleanupView(popLayout);
			popLayout = null;
		}
		if (set_bg != null) {
			if(set_bg.isShowing()) {
				set_bg.setBackgroundDrawable(null);
				set_bg.dismiss();
			}
			set_bg = null;
		}
		System.gc();
	}

	// animation付き着信ボタンクラス
	public class animeView extends ImageView {
		/**
		 * Six frames cycled by the loop handler to animate the icon.
		 */
		private Bitmap news_icon[] = new Bitmap[6];		// 着信ボタン画像
		public ImageView viewMain;
		private loop animeLoop;
		private boolean animeFlag;	// アニメーション制御
		private int index;

		public animeView(Context context) {
			super(context);
			viewMain = this;
			animeFlag = false;
			index = 0;

			// Frames are scaled by webHight*2/3/64*0.125: for webHight 150 this is 100/64*0.125,
			// about 0.195, so a 512 px frame becomes 100 px, two thirds of the banner height.
			float size = webHight*2/3;
			size /= 64;
			float resize = 0.125f*size;
			Resources r = context.getResources();
			news_icon[0] = scaledBitmap(BitmapFactory.decodeResource(r, R.drawable.news_icon_01_1), resize);
			news_icon[1] = scaledBitmap(BitmapFactory.decodeResource(r, R.drawable.news_icon_01_2), resize);
			news_icon[2] = scaledBitmap(BitmapFactory.decodeResource(r, R.drawable.news_icon_01_3), resize);
			news_icon[3] = scaledBitmap(BitmapFactory.decodeResource(r, R.drawable.news_icon_01_4), resize);
			news_icon[4] = scaledBitmap(BitmapFactory.decodeResource(r, R.drawable.news_icon_01_5), resize);
			news_icon[5] = scaledBitmap(BitmapFactory.decodeResource(r, R.drawable.news_icon_01_6), resize);
			this.setImageBitmap(news_icon[index]);
		}

		public void touch() {
		}
		
		public void flagOn() {
			animeFlag = true;
			if (animeLoop == null) {
				animeLoop = new loop();
			}
			// The first call advances a frame at once and then schedules the next one 80 ms later.
			animeLoop.sleep(80);
		}
		public void flagOff() {
			animeFlag = false;
			if (animeLoop != null) {
				animeLoop.stop();
				animeLoop = null;
			}
		}
		public void free() {
			animeFlag = false;
			if (animeLoop != null) {
				animeLoop.stop();
				animeLoop = null;
			}
			for (int i = 0; i < news_icon.length; i++) {
				if (news_icon[i] != null) {
					news_icon[i].recycle();
					news_icon[i] = null;
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			// A press stops any running animation before calling the overridable touch hook.
			if(action == MotionEvent.ACTION_DOWN){
				if (animeFlag) {
					this.flagOff();
				}
				this.touch();
			}
			return true;
		}
		
		/**
		 * Self-rescheduling timer: each message calls sleep, which redraws and posts the next
		 * message. removeMessages(0) keeps at most one message pending, and stop removes it to end
		 * the cycle.
		 */
		public class loop extends Handler {
			public void handleMessage(Message msg) {
				sleep(80);
			}
			public void sleep(long delayMills) {
				if (animeFlag) {
					index += 1;
					// Wraps after the last frame: index 5 becomes 6, then 0.
					if (index >= news_icon.length) {
						index = 0;
					}
					if (news_icon[index] != null) {
						viewMain.setImageBitmap(news_icon[index]);
					}
				}
				// Rescheduling continues even when animeFlag is false; only stop ends it.
				viewMain.invalidate();
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMills);
			}
			public void stop() {
				removeMessages(0);
			}
		}

		// 解りにくいですが画像の拡大縮小
		public Bitmap scaledBitmap(Bitmap base, final float scaled) {
			// Sizes are truncated to int, so 512 by 0.195 gives 100.
			int w = (int)(base.getWidth()*scaled);
			int h = (int)(base.getHeight()*scaled);
			return Bitmap.createScaledBitmap(base, w, h, true);
		}
	}	// 着信ボタンクラス


	/**
	 * 	HTTP通信管理　非同期
	 */
	private void httpStart() {
		if (advup != null) {
			advup = null;
		}
		advup = new syronor_advUpdata() {
			@Override
			public void updataOK(String code) {
				// Cleared until this reply has been processed, so drawRunnable cannot show a stale
				// popup in the meantime.
				newsChack = false;
				if (code != null) {
					// The reply is comma-separated. For example, "UPDATE,3,150,ad.html" stores
					// version 3, height 150 and page ad.html.
					if (code.indexOf("UPDATE") != -1) {
						String[] dat = code.split(",", 0);
						// One to nine digits always fits in an int, so parseInt cannot overflow
						// here.
						if (dat.length > 3 && dat[2].matches("\\d{1,9}")) {
							adv_ver = dat[1];
							webHight = Integer.parseInt(dat[2]);
							adv_html = dat[3];
							editor.putString(ADV_VER_KEY, adv_ver);
							editor.putInt(HIGHT_KEY, webHight);
							editor.putString(HTML_NAME_KEY, adv_html);
							editor.commit();
							if (set_web != null) {
								// The old page is dropped from the cache because the WebView
								// prefers cached copies.
								set_web.clearCache(true);
							}
						}
						// Even an UPDATE reply with too few fields builds the popup from the
						// stored values, provided a version is known.
						if (!(adv_ver.equals(""))) {
							create_popwindow(true);
							newsChack = true;
						}
					} else if (code.indexOf("OK") != -1 && !(adv_ver.equals(""))) {
						create_popwindow(false);
						newsChack = true;
					}
					// Covers a caller that asked to show the ad before the reply arrived.
					if (newsChack && viewFlag) {
						if (set_bg != null && !set_bg.isShowing()) {
							_this.runOnUiThread(drawRunnable);
						}
					}
				}
			}
		};
		if(advup != null)	advup.execute("start");
	}
	private class syronor_advUpdata extends AsyncTask <String, Integer, Long> {
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread.
		 */
		public String returnStr = "";	// 返り値

		/**
		 * Hook overridden in httpStart to receive the reply text.
		 */
		public void updataOK (String code) { }
		@Override
		protected Long doInBackground(String... arg0) {
			float d = dpGet();
			// Sends the current version, package, encoded model, language, display width as y,
			// display height as t, and scaled density as dp.
			String url = syronor_ver_chack + "v=" + adv_ver + "&pname=" + pac_name + "&dev=" + dev_name + "&la=" + _la + "&y=" + disply_x + "&t=" + disply_y + "&dp=" + d;
			returnStr = this.getData(url);

			return null;
		}
		/**
		 * Runs on the UI thread, which is why updataOK can build views.
		 */
		protected void onPostExecute(Long result) {
			updataOK(returnStr);
		}
		public String getData(String url) {
			// On any IOException the result stays empty, and updataOK then matches neither UPDATE
			// nor OK.
			String sReturn = "";		// 返り値

			HttpURLConnection httpconnection = null;
			try {
				URL _url = new URL(url);
				httpconnection = (HttpURLConnection)_url.openConnection();

				httpconnection.setRequestMethod("GET");	// リクエストメソッド
				httpconnection.setConnectTimeout(30*1000);	// タイムアウト（ミリ秒）
				httpconnection.setReadTimeout(30*1000);	// タイムアウト（ミリ秒）
				httpconnection.setInstanceFollowRedirects(false);	// リダイレクト自動処理しない。
				

				httpconnection.connect();	// 接続

				// レスポンスボディ読み込み
				InputStream objStream = httpconnection.getInputStream();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				// Lines are joined without separators, so the reply is parsed as one string.
				for(;;){
					String sLine = objBuf.readLine(); 
					if(sLine == null)break; 
					objJson.append(sLine);
				}
				sReturn = objJson.toString();

				objStream.close();	// ストリーム終了
			} catch (IOException e) {
			}
			finally
			{
				httpconnection.disconnect();
			}
			return sReturn;
		}
	}
	private float dpGet(){
		DisplayMetrics metrics = new DisplayMetrics();
		_this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// scaledDensity includes the user's font scale, not just screen density.
		return metrics.scaledDensity;
	}

	/**
	 * Recursively detaches drawables from a view tree so their bitmaps are no longer referenced by
	 * the views. ImageButton is tested before ImageView because it is a subclass.
	 */
	public static final void cleanupView(View view)
	{
		if (view instanceof ImageButton)
		{
			((ImageButton)view).setImageDrawable(null);
		}
		else if (view instanceof ImageView)
		{
			((ImageView)view).setImageDrawable(null);
		}
		else if (view instanceof SeekBar)
		{
			SeekBar sb = (SeekBar)view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
			int size = vg.getChildCount();
			for(int i = 0; i < size; ++i)
			{
				cleanupView(vg.getChildAt(i));
			}
		}
	}

}
