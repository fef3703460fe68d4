/*
 * Shows the storehouses of the user's current project and lets the user open one or start a data
 * sync. loadStoreHouseList takes the project from the latest successful sign-in record, or else
 * from the user row, and hands a selection to StoreHouseQueryTask. That task queries the provider
 * off the UI thread and refills the list that StoreHouseAdapter renders. Pull-down and the right
 * button both start a MaintainOrderSyncTask, whose status codes come back through onMessage.
 * onMessage drives either the progress dialog or the pull-to-refresh indicator, depending on the
 * IS_PULLREFRESH_STORE_HOUSE preference written just before the sync starts.
 */
package com.talvifen.storehouse.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.storehouse.sync.StoreHouseSyncTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 库房列表
 */
public class ChooseStoreHouseListActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener , MessageRunnable.MessageListener2  {
	
	/**
	 * Request codes; a RESULT_OK coming back under either one makes onActivityResult close this
	 * screen with RESULT_OK as well.
	 */
	private final static int CHOOSE_AREA_REQUEST = 2014;
	private final static int STOREHOUSE_REQUEST = 343;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private TextView tvTitle = null;
	private ArrayList<StoreGoodInfor> list = null;
	private RelativeLayout mLlTips;
	/**
	 * Shared app preferences; they hold the sync-in-progress flag checked before each sync and the
	 * pull-refresh flag that onMessage reads to choose its feedback style.
	 */
	SharedPreferences spf = QPIApplication.sharedPreferences;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Created by onMessage for some status codes and updated or dismissed by others; only touched
	 * when the sync was not started by pull-down.
	 */
	private ProgressDialog mProgressDialog = null;
	private Handler mChildHandler = null;
	/**
	 * Message code for myHandler that hides the tips banner; it is sent with a 3000 ms delay after
	 * a pull-down sync succeeds.
	 */
	final int DISAPEAR_TEXT = 1;
	
	
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISAPEAR_TEXT:
				// Slides the banner up by its own full height (y from 0 to -1 of self) over 500 ms
				// while it is set to GONE.
				TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, -1);
				animation.setDuration(500);
				mLlTips.setAnimation(animation);
				mLlTips.setVisibility(View.GONE);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storehouse_index_layout);
		initViews();
		// Pull-down starts the same sync as the right button, but stores true in the pull-refresh
		// flag, so onMessage later ends the pull indicator instead of using the progress dialog.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When another sync is marked in progress, only a toast is shown and the pull
				// indicator is reset at once so it does not keep spinning.
				if(spf.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)){
					Toast.makeText(ChooseStoreHouseListActivity.this, R.string.sync_in_background,Toast.LENGTH_SHORT).show();
					pullToRefreshListView.onPullDownRefreshComplete();
				}else{
					SharedPreferences.Editor edit = spf.edit();
					edit.putBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE, true);
					// The flag is committed before the sync thread starts, because onMessage reads
					// it for every status message.
					edit.commit();

					MaintainOrderSyncTask syncTask = new  MaintainOrderSyncTask(ChooseStoreHouseListActivity.this, ChooseStoreHouseListActivity.this);
					new Thread(syncTask).start();
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
		// Tapping the title switches to area selection and closes this list rather than stacking
		// on top of it.
		tvTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChooseStoreHouseListActivity.this, StoreChooseParentAreaActivity.class);
	            startActivity(intent);
				finish();
			}
		});
		// Runs after initViews, so the adapter and list exist when the query task fills them.
		loadStoreHouseList();
	}


	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getResources().getString(R.string.select_storehouse));
		ImageView titleImage = (ImageView)findViewById(R.id.titleImage);
		titleImage.setVisibility(View.VISIBLE);
		Button button = (Button) findViewById(R.id.btnRight);
		button.setBackgroundResource(R.drawable.btn_sync_bg);
		button.setVisibility(View.VISIBLE);
		list = new ArrayList<StoreGoodInfor>();
		mLlTips = (RelativeLayout) findViewById(R.id.task_tips);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
		// The adapter reads the activity's list field each time it is asked, so a replaced list is
		// picked up on the next notifyDataSetChanged.
		adapter = new StoreHouseAdapter(this);
		listView =  pullToRefreshListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.color.darker_gray));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Handles the right (sync) button. When a network is connected but Wi-Fi is not ready, the
	 * user must confirm before syncing; with Wi-Fi, or when no network is reported at all, the
	 * sync starts directly.
	 */
	public void onBtnRightClicked(View view) {
		if (AppUtils.isDoubleClick(view)) {
			boolean isWifiReady = AppUtils.isWifiReady(this);
			if(com.selnedor.util.AppUtils.isNetworkConnected(this)){
				
				if (!isWifiReady) {
					AlertDialog.Builder build = new AlertDialog.Builder(this);
					build.setTitle(R.string.syn_without_wifi);
					build.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							syncStoreHouses();
						}
					});
					build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = build.create();
					dialog.show();
				}
				else{
					syncStoreHouses();
				}
			}
			else{
				syncStoreHouses();
			}
			
		}
		
	}
	
	/**
	 * Starts the maintain-order sync on a new thread; false in the pull-refresh flag makes
	 * onMessage report progress in a dialog.
	 */
	private void syncStoreHouses(){
		if(spf.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)){
			Toast.makeText(ChooseStoreHouseListActivity.this, R.string.sync_in_background,Toast.LENGTH_SHORT).show();
		}
		else{
			SharedPreferences.Editor edit = spf.edit();
			edit.putBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE, false);
			edit.commit();

			MaintainOrderSyncTask syncTask = new  MaintainOrderSyncTask(this, this);
			new Thread(syncTask).start();
		}
	}
	
	/**
	 * Builds the project filter for the storehouse query. The newest successful sign-in of the
	 * current account (signTime descending) gives the project id; failing that, the user row's
	 * projectId is used, and a comma list there becomes an IN clause. With no project found, the
	 * user is sent to area selection and this screen closes.
	 */
	private void loadStoreHouseList() {
		Cursor cursor = null;
		String projectId = null;
		String selection = null;
		ArrayList<String> selectionArgs = new ArrayList<String>();
		String userId = QPIApplication.getPreference("userAccount", "");
		//首先使用考勤的项目Id 查询
		String where = "userAccount = ? and " 
				+ "signIn = '1'"
				+ " and " + "isSuccess = '1'";
				
		cursor = getContentResolver().query(QPIPhoneProvider.SIGN_URI,
				null, where, new String[]{userId}, "signTime desc");
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			projectId = cursor.getString(cursor.getColumnIndex("signProjectId"));
			selection = "projectId = ? ";
			selectionArgs.add(String.valueOf(projectId));
		}
		else{
			//如果没考勤 则用用户表中的项目id查询
			if(cursor!=null){ cursor.close(); }
			cursor = getContentResolver().query(QPIPhoneProvider.USERS_URI,
					new String[]{"userId","projectId"}, 
					" userAccount = ? ", 
					new String[]{userId}, null);
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();
				projectId = cursor.getString(cursor.getColumnIndex("projectId"));
				// Example: projectId "12,34" yields selection "projectId in (?,?) " with arguments
				// "12" and "34".
				if (projectId.contains(",")) {
					String[] projectIds = projectId.split(",");
					StringBuilder buffer = new StringBuilder();
					for (String projectid : projectIds) {
						if (buffer.length() == 0) {
							buffer.append("?");
						} else {
							buffer.append(",?");
						}
						selectionArgs.add(projectid);
					}
					selection = "projectId in (" + buffer.toString()
							+ ") ";
				} else {
					selection = "projectId = ? ";
					selectionArgs.add(projectId);
				}
			}
		}
		// Closes whichever cursor is still open: the sign-in cursor when it had rows, otherwise
		// the user cursor.
		if(cursor!=null){
			cursor.close();
		}
		if(AppUtils.isEmpty(selection)){
			startActivity(new Intent(this, StoreChooseParentAreaActivity.class)); 
			finish();
		}else{
			// The selection goes first in the array and its arguments follow, e.g. ["projectId = ?
			// ", "7"]; queryStoreHouses splits them apart again.
			selectionArgs.add(0, selection);
			new StoreHouseQueryTask().execute(selectionArgs.toArray(new String[selectionArgs.size()]));
		}
	}
	
	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void onBtnBackClicked(View view) {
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
	
	class ViewHolder {
		private TextView name;
		private ImageView image;
	}
	
	/**
	 * Renders the storeName of each entry in the outer list, reusing inflated rows through their
	 * ViewHolder tags.
	 */
	private class StoreHouseAdapter extends BaseAdapter {

		private Context context;

		public StoreHouseAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.name.setTextColor(getResources().getColor(R.color.black));
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			StoreGoodInfor goodInfor = list.get(position);
			holder.name.setText(goodInfor.getStoreName());
			return convertView;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the goods list for the tapped storehouse, passing that row's own storeId and
		// projectId, and waits for its result.
		StoreGoodInfor goodInfor = list.get(position);
		Intent intent = new Intent();
		intent.setClass(this, QPIStoreGoodsListActivity.class);
		intent.putExtra("storeId", goodInfor.getStoreId());
		intent.putExtra("projectId", goodInfor.getProjectId());
		startActivityForResult(intent, STOREHOUSE_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the opened screen is passed up to the caller and this screen closes, so
		// a finished selection unwinds the whole chain.
		if (Activity.RESULT_OK == resultCode && (STOREHOUSE_REQUEST == requestCode || CHOOSE_AREA_REQUEST == requestCode)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Runs the storehouse query on a background thread and fills the list on the UI thread; the
	 * first parameter is the selection string and the rest are its arguments.
	 */
	private class StoreHouseQueryTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... objects) {
			return queryStoreHouses((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			fillStoreHouses((Cursor) o);
		}

		protected Cursor queryStoreHouses(String... params) {
			String selection = params[0];
			// Drops the selection at index 0, so ["projectId in (?,?) ", "12", "34"] gives the
			// arguments ["12", "34"].
			String[] selectionArgs = Arrays.copyOfRange(params, 1, params.length);
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_HOUSE_TABLE_URI, null, selection, selectionArgs, null);
			return cursor;
		}

		protected void fillStoreHouses(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				// A non-empty list is replaced by a new empty one rather than cleared; the adapter
				// reads the field, so it sees the new list after notifyDataSetChanged.
				if(list != null && list.size() > 0){
					list = new ArrayList<StoreGoodInfor>();
				}
				// For an empty cursor, moveToFirst leaves it after the last row, so the loop adds
				// nothing and the list ends up empty.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StoreGoodInfor goodInfor = new StoreGoodInfor();
					goodInfor.setStoreId(cursor.getString(cursor.getColumnIndex("storeId")));
					goodInfor.setStoreName(cursor.getString(cursor.getColumnIndex("storeName")));
					goodInfor.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
					list.add(goodInfor);
					cursor.moveToNext();
				}
				// The cursor is closed here on the UI thread once every row has been copied into a
				// model object.
				cursor.close();
				adapter.notifyDataSetChanged();
			}
		}

		
	}


	/**
	 * Receives status codes from the sync tasks. Each code updates the progress message, shows or
	 * dismisses the dialog, chains the storehouse sync, or sends the user to login. When the sync
	 * came from pull-down, dialog updates are skipped and the pull indicator is ended instead.
	 */
	@Override
	public void onMessage(int what, String type, Object arg) {
		boolean isPullRefreshing = spf.getBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE, false);
		// Messages that arrive after the activity has started finishing are ignored, so no dialog
		// is shown over a closing window.
		if (isFinishing()) {
			return;
		}
		// what 为同步任务发来的状态码
		switch (what) {
		case 31:
			if(!isPullRefreshing){
				mProgressDialog.dismiss();
				new AlertDialog.Builder(this).setTitle(R.string.syc_failed).setMessage(R.string.syc_failed)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry starts a StoreHouseSyncTask on the HTTP pool, not the
								// maintain-order sync.
								StoreHouseSyncTask syncTask = new StoreHouseSyncTask(ChooseStoreHouseListActivity.this,
										ChooseStoreHouseListActivity.this);
								ThreadPools.HTTP_THREAD_POOL.execute(syncTask);
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}else{
				pullToRefreshListView.onPullDownRefreshComplete();
			}
			break;
		case 32:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
			}
			break;
		case 67:
			if(!isPullRefreshing){
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false, mProgressDialog);
			}
			break;
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 52: {
			if(!isPullRefreshing){
				if(mProgressDialog!=null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
			}
			// Code 52 chains the storehouse sync after the maintain-order sync and runs it on the
			// shared HTTP thread pool.
			StoreHouseSyncTask storeSyncTask = new StoreHouseSyncTask(this, this);
			ThreadPools.HTTP_THREAD_POOL.execute(storeSyncTask);
			break;
		}

		case 102:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_cate_remind));
			}
			break;
		case 103:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_good_remind));
			}
			break;
		case 122:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_storehouse_remind));
			}
			break;
		case 105:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_good_detail_remind));
			}
			break;
		case 104:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_project_goods_text));
			}
			break;
		case 54:
			if(!isPullRefreshing){
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false, mProgressDialog);
			}
			break;
		case 61:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_mission_attachment));
			}
			break;
		case 40:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_repaird_order_in_progress));
			}
			break;
		case 48:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
			}
			break;
		case 57:
			if(!isPullRefreshing){
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
			}
			break;
		case 81:
			if(!isPullRefreshing){
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false, mProgressDialog);
			}
			break;

		case 68:
			if(!isPullRefreshing){
				mProgressDialog.dismiss();
			}
			// Codes 68, 404, 69 and 53 all end the same way: a toast, the login screen, result
			// code 405 to the caller, and this screen closes.
			Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 404:
			if(!isPullRefreshing){
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 69:
			if(!isPullRefreshing){
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 63:
			// Code 63 opens the authorization screen instead of login, and still returns 405 and
			// finishes.
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			if(!isPullRefreshing && mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 53:
			if(!isPullRefreshing){
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 70:
			if(!isPullRefreshing){
				if(mProgressDialog!=null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.server_problem , Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, R.string.server_problem , Toast.LENGTH_LONG).show();
				pullToRefreshListView.onPullDownRefreshComplete();
			}
			break;
		case 111:
			if (!isPullRefreshing) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// After a successful sync, the list is queried again from the provider so that new
				// storehouses appear.
				loadStoreHouseList();
				AppUtils.showSyncSuccessDialog(this);
			}else{
				pullToRefreshListView.onPullDownRefreshComplete();
				 // Pull-down path: slides the tips banner down from one height above into place
				 // over 500 ms, shows it, and lets myHandler hide it 3000 ms later.
				 TranslateAnimation animation=new TranslateAnimation(
						 Animation.RELATIVE_TO_SELF, 0, 
						 Animation.RELATIVE_TO_SELF, 0,
						 Animation.RELATIVE_TO_SELF, -1,
						 Animation.RELATIVE_TO_SELF, 0);
				 animation.setDuration(500);
				 mLlTips.setAnimation(animation);
				 mLlTips.setVisibility(View.VISIBLE);
				 myHandler.sendEmptyMessageDelayed(DISAPEAR_TEXT, 3000);
					loadStoreHouseList();
			}
			break;
		case 75:
			if (!isPullRefreshing) {
				mProgressDialog.dismiss();
			} else {
				pullToRefreshListView.onPullDownRefreshComplete();
			}
			// Code 75 ends whichever feedback style is active, then shows the time error dialog.
			AppUtils.showTimeErrorDialog(this);
			break;
		default:
			break;
		}
	}
	
	
	
	

}
