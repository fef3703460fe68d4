/*
 * Shows a web page in a WebView with a title bar, optional refresh and right-hand link buttons,
 * and optionally a project picker. onCreate reads the URL, title and flags from the Intent, then
 * showLoading wires up the title bar and buttons and calls loadWebContent. When a project is
 * needed, the page URL gets projectId and projectName parameters. These come either from the first
 * project in the list ProjectListTask fetches from the server, or from the project chosen in
 * QPIProjectSelectionActivity, which onActivityResult stores before loading again. The projectId
 * and isProjectSelected fields carry this choice between those steps.
 */
package com.talvifen.ui;

import com.talvifen.net.ServerAddress;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model2.ProjectAreaInfo;
import com.talvifen.model2.ResultList;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewAutoActivity extends PNBaseActivity {
	/**
	 * Intent extra keys read in onCreate; the URL and title keys are also used when the right-hand
	 * button opens a new instance of this screen.
	 */
	public static final String WEB_VIEW_URL = "WEB_VIEW_URL";
	public static final String WEB_VIEW_TITLE = "WEB_VIEW_TITLE";
	public static final String IS_REFRESH_ENABLED = "IS_REFRESH_ENABLED";
	public static final String WEB_VIEW_RIGHT_BTN_URL = "WEB_VIEW_RIGHT_BTN_URL";
	public static final String WEB_VIEW_RIGHT_BTN_TITLE = "WEB_VIEW_RIGHT_BTN_TITLE";
	public static final String IS_PROJECT_NEED = "IS_PROJECT_NEED";
	public static final String WEB_TITLE_TYPE = "WEB_TITLE_TYPE";

	/**
	 * Request code that ties the picker's result back to onActivityResult.
	 */
	private final int REQUEST_PROJECT_ACTIVITY = 2323;

	private WebView mWebView;

	private LinearLayout mTitleLayout;
	private TextView mTitleText;

	private String url;
	private String title;
	private boolean isRefreshEnabled;
	private String rbUrl;
	private String rbTitle;
	private boolean isProjectNeed;
	/**
	 * When 1, every load fetches the project list again and shows a progress dialog while it runs,
	 * and the right-hand button's link carries the current projectId.
	 */
	private int titleFilterType = 0;

	private String projectId;

	private String mUserId;

	/**
	 * Set once a project comes back from the picker, so later loads use it instead of fetching the
	 * list.
	 */
	private boolean isProjectSelected = false;
	private Button btnRight;
	private Button btnClose;
	private Context mContext;
	private String mAction;

	/**
	 * 等待对话框
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		mContext = this;

		Intent it = getIntent();
		mAction = it.getAction();
		// The URL passes through ServerAddress.resolve before use; the refresh and project flags
		// default to true when absent.
		url = ServerAddress.resolve(it.getStringExtra(WEB_VIEW_URL));
		title = it.getStringExtra(WEB_VIEW_TITLE);
		isRefreshEnabled = it.getBooleanExtra(IS_REFRESH_ENABLED, true);
		isProjectNeed = it.getBooleanExtra(IS_PROJECT_NEED, true);

		titleFilterType = it.getIntExtra(WEB_TITLE_TYPE, 0);
		rbUrl = it.getStringExtra(WEB_VIEW_RIGHT_BTN_URL);
		rbTitle = it.getStringExtra(WEB_VIEW_RIGHT_BTN_TITLE);

		if (!AppUtils.isEmpty("")) {
			if (!AppUtils.isEmpty(url)) {
				url = url.replace("http://203.0.113.10:5902/qpi/", "");
			}
			if (!AppUtils.isEmpty(rbUrl)) {
				rbUrl = rbUrl.replace("http://203.0.113.10:5902/qpi/", "");
			}
		}

		showLoading();
	}

	public void onBtnBackClicked(View view) {
		onBackPressed();
	}
	public void onBtnRightClicked(View view) {
		mWebView.reload();
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView's history first and closes the screen only when there is none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	private void showLoading() {
		mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
		mTitleText = (TextView) findViewById(R.id.tvTitle);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setText("");
		btnRight = (Button) findViewById(R.id.btnRight);
		btnClose = (Button) findViewById(R.id.btnShowMenu);
		// The close button always finishes the screen, whatever the page history.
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

		// Without a title extra, the layout's own title text stays.
		if (!AppUtils.isEmpty(title)) {
			mTitleText.setText(title);
		}

		if (isRefreshEnabled) {
			btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
			btnRight.setVisibility(View.VISIBLE);
		} else {
			btnRight.setVisibility(View.GONE);
		}

		if (isProjectNeed) {
			setupProjectSelector();
			setupRightButton();
		}
		mWebView = (WebView) findViewById(R.id.webview);
		// Every link loads in this same WebView; returning true stops the system from handing it
		// to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		loadWebContent();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadWebContent() {
		// Settings are applied and a page is loaded only when url is not empty.
		if (!AppUtils.isEmpty(url)) {
			mWebView.setWebChromeClient(new WebChromeClient());
			WebSettings webSettings = mWebView.getSettings();

			webSettings.setLoadWithOverviewMode(true);
			webSettings.setBuiltInZoomControls(true);
			
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setAllowContentAccess(true);
			webSettings.setUseWideViewPort(true);

			if (!isProjectNeed) {
				mWebView.loadUrl(url);
			} else {
				if (1 == titleFilterType) {
					mProgressDialog = AppUtils.showProgressDialog(this, "", "加载中", true, false, mProgressDialog);
					new ProjectListTask().execute();
				} else {
					if (!isProjectSelected) {
						new ProjectListTask().execute();
					} else {
						String projectName = mTitleText.getText().toString();
						// Parameters are appended with '&', so url is expected to already contain
						// a query part; only the project name is encoded.
						mWebView.loadUrl(url + "&projectId=" + projectId + "&projectName=" + Uri.encode(projectName));
					}
				}
			}
		}
	}

	private void setupProjectSelector() {
		findViewById(R.id.titleImage).setVisibility(View.VISIBLE);
		mTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (1 == titleFilterType) {
					intent.setClass(mContext, QPIProjectSelectionActivity.class);
					intent.putExtra("isFromPersonal", true);
					startActivityForResult(intent, REQUEST_PROJECT_ACTIVITY);
				} else {
					intent.setClass(mContext, QPIProjectSelectionActivity.class);
					intent.putExtra("isFromPersonal", true);
					startActivityForResult(intent, REQUEST_PROJECT_ACTIVITY);
				}

			}
		});
	}

	@SuppressLint("NewApi")
	private void setupRightButton() {
		if (!AppUtils.isEmpty(rbUrl)) {
			Button button = (Button) findViewById(R.id.btnTextRight);
			// setBackground exists from API 16, so older versions clear the background with
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				button.setBackgroundDrawable(null);
			} else {
				button.setBackground(null);
			}

			button.setVisibility(View.VISIBLE);
			if (!AppUtils.isEmpty(rbTitle)) {
				button.setText(rbTitle);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a new instance of this screen for the right-hand link; projectId is
					// read at click time, so it reflects the latest selection.
					Intent intent = new Intent(mContext, WebViewAutoActivity.class);
					if (1 == titleFilterType) {
						intent.putExtra(WEB_VIEW_URL, rbUrl + "&projectId=" + projectId);
					} else {
						intent.putExtra(WEB_VIEW_URL, rbUrl);
					}
					intent.putExtra(WEB_VIEW_TITLE, rbTitle);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 获取项目列表
	 */
	private class ProjectListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The user id is read from preferences and sent as a query parameter; the address goes
			// through ServerAddress.resolve, and connecting and reading each wait up to 60
			// seconds.
			mUserId = QPIApplication.getPreference("userId", "");
			String requestUrl = "http://203.0.113.10:5902/qpi//rest/projectInfo/getProjectList?userId=" + mUserId;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(ServerAddress.resolve(requestUrl)).openConnection();
				connection.setConnectTimeout(60000);
				connection.setReadTimeout(60000);
				connection.connect();
				InputStream inputStream;
				if (connection.getResponseCode() == 200) {
					inputStream = connection.getInputStream();
				} else {
					inputStream = null;
				}
				// Reads the body in 1024-byte chunks until the end of the stream; any exception
				// makes the task return an empty string.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					outputStream.write(buffer, 0, read);
				}
				outputStream.close();
				inputStream.close();
				return outputStream.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Gson jsonParser = new Gson();
			AppUtils.dismissDialog(mProgressDialog);
			// An empty result still loads the page, with an empty project id and name.
			if (TextUtils.isEmpty(s)) {
				projectId = "";
				mTitleText.setText("");
				mWebView.loadUrl(url + "&projectId=" + projectId + "&projectName=");
				return;
			}
			ResultList resultList = null;
			try {
				resultList = jsonParser.fromJson(s, ResultList.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			String projectName = "";
			// The first item becomes the current project; if parsing failed or there are no items,
			// projectId keeps its earlier value and the name is empty.
			if (null != resultList && !resultList.getItems().isEmpty() && resultList.getItems().size() > 0) {
				ProjectAreaInfo info = resultList.getItems().get(0);
				projectId = info.getProjectId() + "";
				projectName = info.getProjectName();
				mTitleText.setText(projectName);
			}
			mWebView.loadUrl(url + "&projectId=" + projectId + "&projectName=" + Uri.encode(projectName));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result from the picker changes the project; a missing project extra
		// leaves the old one in place but still reloads.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PROJECT_ACTIVITY: {
				if (data != null) {
					ProjectInfo projectInfo = (ProjectInfo) data.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
					if (projectInfo != null) {
						mTitleText.setText(projectInfo.getProjectName());
						projectId = projectInfo.getProjectId();
						isProjectSelected = true;
					}

					loadWebContent();

				}
			} 
			default:
				break;
			}
		}
	}
}
