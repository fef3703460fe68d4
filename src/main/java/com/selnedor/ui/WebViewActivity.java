/*
 * Displays a web page for the url and title passed as intent extras, loading the url through
 * ServerAddress.resolve. A progress dialog shows until a page finishes loading, and the header
 * buttons close the screen or go back, forward or reload. The receiver, location and connection
 * behaviour all come from PNBaseActivity.
 */
package com.selnedor.ui;

import com.talvifen.net.ServerAddress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.AppUtils;

public class WebViewActivity extends PNBaseActivity implements View.OnClickListener {

	/**传入的访问地址*/
	public static String WEB_VIEW_URL = "web_view_url";
	/**传入的标题*/
	public static String WEB_VIEW_TITLE = "web_view_title";
	//web视图
	private WebView webView = null;
	//要加载的地址，在intent传值时获取
	private String url = null;
	//webvivew所用的客户端
	private WebViewClient webViewClient = null;
	//加载时候的等待条
	private ProgressDialog progressDialog = null;
	//中间的标题
	private TextView tvTitle = null;
	//回退按钮
	private Button btnLeft = null;
	private CallbackTask asyncTask = null;

    private Button btnWebBack = null;
    private Button btnWebForward = null;
    private Button btnWebRefresh = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initViews();
	}
	
	public void initViews() {
		Intent intent = getIntent();
		// Without the extra, url stays null.
		if (intent.hasExtra(WEB_VIEW_URL)) {
			url = intent.getStringExtra(WEB_VIEW_URL);
		}
		String title = intent.getStringExtra(WEB_VIEW_TITLE);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

        btnWebBack = (Button) findViewById(R.id.webBack);
        btnWebBack.setOnClickListener(this);

        btnWebForward = (Button) findViewById(R.id.webForward);
        btnWebForward.setOnClickListener(this);

        btnWebRefresh = (Button) findViewById(R.id.webRefresh);
        btnWebRefresh.setOnClickListener(this);
		
		webViewClient = new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The dialog created at the end of initViews is dismissed when a page finishes
				// loading.
				AppUtils.dismissDialog(progressDialog);
			}
			
		};

		webView = (WebView) findViewById(R.id.webview);
		// The client is attached before loadUrl runs, so onPageFinished is delivered for the first
		// load.
		if (webView != null) {
			webView.setWebViewClient(webViewClient);
		}
		
		// The current dialog field, null on first use, is passed in and the returned dialog is
		// stored, so the page listener dismisses that one.
		progressDialog = AppUtils.showProgressDialog(this, R.string.login_app_name, R.string.please_wait, progressDialog);

		NoticeLogger.info("进入webview后"+url);
		// initViews runs on the UI thread from onCreate, so this Runnable runs immediately rather
		// than being posted.
		runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(ServerAddress.resolve(url));
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Buttons are matched by reference against the views looked up in initViews.
		if(view == btnLeft){
            finish();
        }else if(view == btnWebBack){
            // Back and forward act only when the WebView's history allows it, so taps at either
            // end do nothing.
            if(webView.canGoBack()){
                webView.goBack();
            }
        }else if(view == btnWebForward){
            if(webView.canGoForward()){
                webView.goForward();
            }
        }else if(view == btnWebRefresh){
            webView.reload();
        }

	}

}
