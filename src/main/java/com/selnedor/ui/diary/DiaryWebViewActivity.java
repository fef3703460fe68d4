/*
 * Shows a web page inside the app, taking the address and title from the WEB_VIEW_URL and
 * WEB_VIEW_TITLE extras. onCreate calls showLoading, which wires the title bar and the WebView and
 * then calls initWebView, so url must be read before the page loads. Back first walks the page
 * history, the close button ends the screen at once, and the right button reloads.
 */
package com.selnedor.ui.diary;

import com.talvifen.net.ServerAddress;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;

public class DiaryWebViewActivity extends PNBaseActivity {
	private String url, title;

	private TextView mTitleText;
	private Button btnRight;
	private Button btnClose;
	private WebView mWebView;
	public static final String WEB_VIEW_URL = "WEB_VIEW_URL";
	public static final String WEB_VIEW_TITLE = "WEB_VIEW_TITLE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary_webview);
		showLoading();

	}

	/**
	 * Reads the extras first because initWebView, called at the end, loads from the url field.
	 */
	private void showLoading() {
		Intent intent = getIntent();
		url = intent.getStringExtra(WEB_VIEW_URL);
		title = intent.getStringExtra(WEB_VIEW_TITLE);
		mTitleText = (TextView) findViewById(R.id.tvTitle);
		Button button = (Button) findViewById(R.id.btnBack);
		button.setVisibility(View.VISIBLE);
		button.setText("");
		btnRight = (Button) this.findViewById(R.id.btnRight);
		btnClose = (Button) this.findViewById(R.id.btnShowMenu);
		// Clearing the compound drawables and text leaves the close image background as the only
		// thing drawn.
		btnClose.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setText("");
		btnClose.setBackgroundResource(R.drawable.title_btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

			}
		});
		// A title that AppUtils.isEmpty rejects is replaced by the fixed label "WebView".
		if (!AppUtils.isEmpty(title)) {
			mTitleText.setText(title);
		} else {
			mTitleText.setText("WebView");
		}

		btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
		btnRight.setVisibility(View.VISIBLE);
		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);// 使用当前WebView处理跳转
				return true;// true表示此事件在此处被处理
			}
		});

		initWebView();

	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initWebView() {
		// When the url is empty nothing loads and the settings below are not applied; a given url
		// is passed through ServerAddress.resolve before loading.
		if (!AppUtils.isEmpty(url)) {
			mWebView.setWebChromeClient(new WebChromeClient());

			WebSettings mWebSettings = mWebView.getSettings();
			mWebSettings.setLoadWithOverviewMode(true);
			mWebSettings.setBuiltInZoomControls(true);
			mWebSettings.setJavaScriptEnabled(true);
			mWebSettings.setLoadWithOverviewMode(true);

			mWebSettings.setAllowContentAccess(true);
			mWebSettings.setUseWideViewPort(true);
			mWebView.loadUrl(ServerAddress.resolve(url));
		}

	}

	/**
	 * Routes the title back button through onBackPressed, so it steps back through page history
	 * just like the system back key.
	 */
	public void onBtnBackClicked(View v) {
		this.onBackPressed();
	}

	public void onBtnRightClicked(View v) {
		mWebView.reload();
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

}
