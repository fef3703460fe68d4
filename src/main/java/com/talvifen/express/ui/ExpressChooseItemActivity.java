/*
 * Shows a two-item grid, send and collection, and routes to NewExpressCollectionActivity with
 * action "SEND" or "COLLECTION" plus the "EXPRESS_BANCODE" extra. When the "IS_TIAOMA" extra is
 * true, a tap first runs ExistCheckTask, which asks the server about the code with flag "1" or
 * "2". A reply of "1" shows a toast and closes this screen; any other reply opens the same entry
 * screen. Every launch uses request code 100, and a RESULT_OK reply to it also finishes this
 * screen.
 */
package com.talvifen.express.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.homepage.ModuleGridAdapter;
import com.selnedor.view.MyGridView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
选择投递（flag为1） or 领取（flag为2）快递
*/
public class ExpressChooseItemActivity extends BaseActivity {

	private TextView mTvTitle;
	
	private MyGridView mGridview;
	private ModuleGridAdapter mAdapter;
	/**
	 * Order matters: index 0 is send and index 1 is collection, which the grid click listener maps
	 * by position.
	 */
	private ArrayList<com.talvifen.model.Module> mModulesSelect = new ArrayList<com.talvifen.model.Module>();
	
	private String mBanCode;
	private boolean mIsTiaoma;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_delivery_item);
	
		// Must run before initViews, because the adapter is built over mModulesSelect.
		loadItems();
		
		initViews();
	
		setupData();
	}

	private void loadItems() {
		com.talvifen.model.Module module = new com.talvifen.model.Module();
		module.setText(R.string.delivery_send);
		module.setDrawable(R.drawable.delivery_send);
		
		com.talvifen.model.Module module1 = new com.talvifen.model.Module();
		module1.setText(R.string.delivery_coll);
		module1.setDrawable(R.drawable.delivery_collection);
		
		mModulesSelect.add(module);
		mModulesSelect.add(module1);
		
		mBanCode = getIntent().getStringExtra("EXPRESS_BANCODE");
		// Defaults to false when the extra is absent, in which case taps open the entry screen
		// without the existence check.
		mIsTiaoma = getIntent().getBooleanExtra("IS_TIAOMA", false);
	}
	
	/*
	初始化界面
	 */
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText("选择栏目");
		
		mGridview = (MyGridView)findViewById(R.id.gridview);
		mAdapter = new ModuleGridAdapter(mModulesSelect, this);
		mGridview.setAdapter(mAdapter);
		
		mGridview.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				
				// Position 0 is send; any other position is treated as collection.
				if(position == 0){
					
					if(mIsTiaoma){
						ExistCheckTask task = new ExistCheckTask(mBanCode, "1");
						task.execute();
					}else{
						intent.setClass(ExpressChooseItemActivity.this, NewExpressCollectionActivity.class);
						intent.setAction("SEND");
						intent.putExtra("EXPRESS_BANCODE", mBanCode);
						startActivityForResult(intent, 100);	
					}					
				}else{
					
					if(mIsTiaoma){
						ExistCheckTask task = new ExistCheckTask(mBanCode, "2");
						task.execute();
					}else{
						intent.setClass(ExpressChooseItemActivity.this, NewExpressCollectionActivity.class);
						intent.setAction("COLLECTION");
						intent.putExtra("EXPRESS_BANCODE", mBanCode);
						startActivityForResult(intent, 100);
					}					
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this chooser once the entry screen started with code 100 reports RESULT_OK;
		// cancelled or other results keep it open.
		if(resultCode == RESULT_OK && requestCode==100){
			finish();
		}
	}
	
	private void setupData() {
	}
	
	/**
	 * 后退事件
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	/**
	 * 检查快递单是否存在
	 */
	private class ExistCheckTask extends AsyncTask<Void, Void, String>{

		/**
		 * Shadows the activity field and holds the code given to the constructor.
		 */
		private String mBanCode;
		private String flag;
		/**
		 * Each task keeps its own dialog field, so it is null when first passed to the helper.
		 */
		private ProgressDialog mProgressDialog;
		
		public ExistCheckTask(String bancode, String flag){
			this.mBanCode = bancode;
			this.flag = flag;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(ExpressChooseItemActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, true, mProgressDialog);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays null on any caught exception, which falls into the else branch and opens the
			// entry screen as though the order were not found.
			String resultStr = null;
			try {
				// The code and flag are sent as the expressNo and flag query parameters.
				String urlStr = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/getExpressOrderExisted?expressNo=" +mBanCode
							+"&flag=" + flag;
				XmlParseTool parser;
				parser = new XmlParseTool();
				InputStream in = XmlParseTool.openUrlStream(urlStr, false);
				try {
					resultStr = parser.parseResultText(in);
				} finally {
					if (in != null) in.close();
				}
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return resultStr;
		}

		@Override
		protected void onPostExecute(String resultStr) {
			super.onPostExecute(resultStr);

			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			
			// Only the exact reply "1" counts as already entered; null or any other text continues
			// to the entry screen.
			if("1".equals(resultStr)){
				Toast.makeText(ExpressChooseItemActivity.this, "此快件已录入", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Intent intent = new Intent();
				intent.setClass(ExpressChooseItemActivity.this, NewExpressCollectionActivity.class);

				// Maps the flag back to the action used without the check: "1" gives "SEND" and
				// "2" gives "COLLECTION".
				if("1".equals(flag)){
					intent.setAction("SEND");	
				}else if("2".equals(flag)){
					intent.setAction("COLLECTION");	
				}
				
				intent.putExtra("EXPRESS_BANCODE", mBanCode);
				startActivityForResult(intent, 100);
			}
		}
		
	}
	
}
