/*
 * Hosts a WebView that shows one page named by the launching Intent. showLoading reads the URL,
 * title and refresh flag from the extras and sets up the title bar. setupWebView then enables
 * JavaScript and loads the page. Links stay inside the same WebView, back navigation walks its
 * history before closing the screen, and page script can open NewOrderActivity through a bridge
 * named "device".
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.net.ServerAddress;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;

@SuppressWarnings("all")
public class DeviceWebViewActivity extends PNBaseActivity {

	/**
	 * 需要加载的URL
	 * */
	public static String WEB_VIEW_URL = "WEB_VIEW_URL";
	/**
	 * 标题
	 * */
	public static String WEB_VIEW_TITLE = "WEB_VIEW_TITLE";

	/**
	 * 是否有刷新按钮，默认是带有刷新按钮
	 * */
	public static String IS_REFRESH_ENABLED = "IS_REFRESH_ENABLED";

	private WebView mWebView;
	private TextView mTitleText;

	private String url,title;
	private boolean isRefreshEnabled;
	private Context mContext;
	private String mAction;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		showLoading();
	}

	public void onBtnBackClicked(View v) {
		onBackPressed();
	}

	public void onBtnRightClicked(View v) {
		// Reloads whatever page the WebView currently shows, which after link navigation may
		// differ from the starting URL.
		mWebView.reload();
	}

	@Override
	public void onBackPressed() {
		// 重写返回键事件
		if (mWebView.canGoBack()) {
			// webView设置了回退操作（前进操作也是这样的）
			mWebView.goBack();
		} else {
			// 无法回退时关闭页面
			finish();
		}
	}

	private void showLoading() {
		mContext = this;
		Intent intent = getIntent();
		mAction = intent.getAction();
		url = intent.getStringExtra(WEB_VIEW_URL);
		title = intent.getStringExtra(WEB_VIEW_TITLE);
		// A missing extra means the refresh button is shown.
		isRefreshEnabled = intent.getBooleanExtra(IS_REFRESH_ENABLED, true);
		mTitleText = (TextView) findViewById(R.id.tvTitle);
		mWebView = (WebView) findViewById(R.id.webview);
		// Loading the link here and returning true keeps every navigation in this WebView instead
		// of handing it to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		if (isRefreshEnabled) {
			Button mRefreshBtn = (Button) findViewById(R.id.btnRight);
			mRefreshBtn.setBackgroundResource(R.drawable.btn_sync_bg);
		} else {
			// GONE removes the button from the layout rather than leaving an empty slot.
			findViewById(R.id.btnRight).setVisibility(View.GONE);
		}

		// With no title extra, the layout's own title text stays.
		if(!AppUtils.isEmpty(title)){
			mTitleText.setText(title);
		}

		setupWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// With an empty URL nothing is configured or loaded, leaving a blank page.
		if (!AppUtils.isEmpty(url)) {
			// 支持js
			WebChromeClient webChromeClient = new WebChromeClient();
			mWebView.setWebChromeClient(webChromeClient);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Overview mode together with a wide viewport scales pages to fit the screen width.
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);

			mWebView.setWebChromeClient(new WebChromeClient());

			// Page script calls device.makeMtainTask(id) to open NewOrderActivity with that id
			// under the "deviceId" extra. mContext is set in showLoading before this runs.
			mWebView.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void makeMtainTask(String deviceId) {
					Intent intent = new Intent(mContext,NewOrderActivity.class);
					intent.putExtra("deviceId",deviceId);
					startActivity(intent);
				}
			}, "device");

			mWebView.loadUrl(ServerAddress.resolve(url));
		}
	}
}
