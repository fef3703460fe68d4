/*
 * Shows the details of one visitor pass. onCreate reads the vistorId extra, binds the views and
 * shows the loading panel, then starts LoadDetailTask. The task waits one second, then fetches and
 * parses the pass XML off the main thread into mVistorPass. Its result code is 1 on success and -1
 * on an I/O or XML parse failure; in showResult that code decides whether fillData fills the views
 * or a server-problem toast appears. fillData also works out the valid or invalid state through
 * isPassValid, and when the pass has a code path it loads that image with the options built in
 * showLoading.
 */
package com.talvifen.ui.vistors;

import com.talvifen.net.ServerAddress;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talvifen.pn.R;
import com.talvifen.ui.vistors.pass.VistorPass;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class VistorDetailActivity extends PNBaseActivity implements View.OnClickListener{

	private View mRootLayout;
	private View mLoadingLayout;
	/**
	 * Shared loader singleton; mOptions must be built in showLoading before any loadImage call
	 * uses it.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	
	private TextView mTvTitle;
	/**
	 * Taken from the launching intent and appended as-is to the detail request URL; if the extra
	 * is absent, string concatenation puts "null" into the query.
	 */
	private String mVistorId;
	/**
	 * Written by the background task and read by fillData only after onPostExecute; it stays null
	 * when the request fails, and fillData then does nothing.
	 */
	private VistorPass mVistorPass;
	private ImageView mIvImage;
	private TextView mTvVistor;
	private TextView mTvProject;
	private TextView mTvAddress;
	private TextView mTvStartTime;
	private TextView mTvReason;
	private TextView mTvAvaliableCount;
	private TextView mTvLeftCount;
	private TextView mTvDeadline;
	private TextView mTvOwner;
	private TextView mTvPhone;
	private TextView mTvState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vistor_detail);
		// The id must be read before loadDetail starts, because the background request builds its
		// URL from it.
		mVistorId = getIntent().getStringExtra("vistorId");
		// showLoading must run first: it binds the views and builds the image options that
		// showResult, fillData and loadImage use later.
		showLoading();
		loadDetail();
	}

	private void showLoading() {
		// Images are cached in memory and on disk, honour EXIF orientation, are scaled exactly to
		// the view and are drawn with corners of radius 20.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading((Drawable) null)
				.showImageForEmptyUri((Drawable) null)
				.showImageOnFail((Drawable) null)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(R.string.vistor_detail);

		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The content panel stays hidden but still laid out until showResult swaps it with the
		// loading panel.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		
		View detailLayout = findViewById(R.id.vistorDetailLayout);
		detailLayout.setOnClickListener(this);
		
		mTvReason = (TextView) findViewById(R.id.tvReason);
		mTvAvaliableCount = (TextView) findViewById(R.id.tvAvaliableCount);
		mTvLeftCount = (TextView) findViewById(R.id.tvLeftCount);
		mTvDeadline = (TextView) findViewById(R.id.tvAvaliableTime);
		mTvState = (TextView) findViewById(R.id.tvState);
		
		mTvVistor = (TextView) findViewById(R.id.tvVistorDetail);
		mTvProject = (TextView) findViewById(R.id.tvProject);
		mTvAddress = (TextView) findViewById(R.id.tvAddress);
		mTvOwner = (TextView) findViewById(R.id.tvOwner);
		mTvPhone = (TextView) findViewById(R.id.tvPhone);
		mTvStartTime = (TextView) findViewById(R.id.tvStartTime);
		
		mIvImage = (ImageView) findViewById(R.id.ivImage);
	}
	
	private void fillData(){
		if (mVistorPass != null) {
			mTvReason.setText(mVistorPass.getReason());
			// Appending "" turns the count into text, so a numeric value is not taken as a string
			// resource id by setText(int).
			mTvAvaliableCount.setText(mVistorPass.getAvaliableCount() + "");
			mTvLeftCount.setText(mVistorPass.getLeftCount() + "");
			mTvDeadline.setText(mVistorPass.getEndTime());
			boolean isValid = isPassValid();
			// The state label comes from isPassValid, which combines the remaining count and the
			// end time.
			mTvState.setText(isValid ? "有效" : "无效");
			
			mTvVistor.setText(mVistorPass.getVistorName());
			mTvProject.setText(mVistorPass.getProject());
			mTvAddress.setText(mVistorPass.getAddress());
			mTvOwner.setText(mVistorPass.getOwnerName());
			mTvPhone.setText(mVistorPass.getPhone());
			mTvStartTime.setText(mVistorPass.getStartTime());
			
			// The image is requested only when a code path exists; the path is appended to the
			// fixed service base and passed through ServerAddress.resolve.
			if (!AppUtils.isEmpty(mVistorPass.getCodePath())) {
				loadImage(ServerAddress.resolve("http://203.0.113.10:5902/qpi/" + mVistorPass.getCodePath()), mIvImage);
			}
		}
	}
	
	/**
	 * A pass is valid only if its left count parses to more than zero and its end time is present
	 * and still in the future. For example, a left count of 2 with an end time one hour ahead
	 * gives timeLimit false, so the pass is valid; a left count of 0 makes it invalid. Any
	 * exception thrown while parsing, including one from dereferencing a null parsed date, yields
	 * false.
	 */
	private boolean isPassValid(){
		boolean ret = true;
		try {
			int count = Integer.valueOf(mVistorPass.getLeftCount());
			// a missing end time counts as expired
			boolean timeLimit = true;
			if (!com.selnedor.util.AppUtils.isBlank(mVistorPass.getEndTime())) {
				Date date = com.selnedor.util.AppUtils.parseDate(mVistorPass.getEndTime(), "yyyy-MM-dd HH:mm:ss");
				// timeLimit is true once the end time has already passed.
				timeLimit = date.before(new Date());
			}
			
			if (count > 0 && !timeLimit) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * A new task is created on every call, because an AsyncTask instance can execute only once.
	 */
	private void loadDetail() {
		LoadDetailTask detailTask = new LoadDetailTask();
		detailTask.execute();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vistorDetailLayout) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// Every exit, including the back button, returns RESULT_OK together with the launching
		// intent, so the caller gets its own extras back.
		setResult(RESULT_OK, getIntent());
		super.finish();
	}
	
	/**
	 * 加载图片
	 * @param url 图片地址
	 * @param iv 显示图片的ImageView
	 */
	private void loadImage(String url, ImageView iv){
		// The listener logs each loading stage; on completion it also sets the bitmap on the
		// target view directly.
		mImageLoader.displayImage(url, iv, mOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				NoticeLogger.info("onLoadingStarted imageUri:" + imageUri);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				NoticeLogger.info("onLoadingFailed imageUri:" + imageUri);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				NoticeLogger.info("onLoadingComplete imageUri:" + imageUri);
				ImageView image = (ImageView) view;
				// A null bitmap leaves the view unchanged.
				if (loadedImage != null) {
					image.setImageBitmap(loadedImage);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	
	/**
	 * 加载访客详情任务
	 */
	class LoadDetailTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return requestDetail(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
		
		/**
		 * 请求访客详情接口
		 */
		protected Integer requestDetail(Integer... params) {
			// Stays -1 unless the stream opens and the XML parses without an IOException or
			// XmlPullParserException.
			int result = -1;
			try {
				// A fixed one-second pause comes before the request; if it is interrupted the
				// stack trace is printed and the request still goes ahead.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				String urlTemp = "http://203.0.113.10:5902/qpi/rest/goodsSlideInfo/getDetailVisitPassBeans?vistorId=" + mVistorId;
				NoticeLogger.info("load vistor detail url:" + urlTemp);
				XmlParseTool vistorParseTool = new XmlParseTool();
				InputStream is = XmlParseTool.openUrlStream(urlTemp, false);
				// The field is assigned on the worker thread; the main thread reads it in fillData
				// only after onPostExecute.
				mVistorPass = vistorParseTool.parseVisitPass(is);
				result = 1;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * 显示请求结果
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result);
			// The content panel is shown and the loading panel hidden for both outcomes, so a
			// failure shows empty views plus the toast.
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			if (result == 1) {
				fillData();
			} else {
				String tips = getString(R.string.server_problem);
				Toast.makeText(VistorDetailActivity.this, tips, Toast.LENGTH_LONG).show();
			}
		}

	}
	
}
