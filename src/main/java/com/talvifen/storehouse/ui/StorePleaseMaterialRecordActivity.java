/*
 * Lists the current user's material-request records joined with their repair orders, newest first,
 * and lets the user open one, start a new request, or run a sync. onResume starts RecordQueryTask,
 * which queries the provider in the background, rebuilds the list and notifies RecordAdapter; the
 * adapter reads that same list field on every call. The middle button runs MaintainOrderSyncTask
 * on a new thread, and its progress comes back through onMessage, where numeric codes drive the
 * progress dialog, chain a storehouse sync, reload the list or send the user to login. A RESULT_OK
 * from the detail or add screen closes this screen with RESULT_OK as well.
 */
package com.talvifen.storehouse.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.sync.StoreHouseSyncTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.util.ArrayList;

public class StorePleaseMaterialRecordActivity extends BaseFlingActivity
		implements AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {
	private static final int MATERIAL_RECORD_REQUEST = 0X0005;//领料详情界面
	private static final int MATERIAL_ADD_REQUEST = 0X0006;//新增界面，包括领料单
	private TextView tvTitle;
	private ListView listView;
	private ProgressDialog mProgressDialog;
	private BaseAdapter adapter;
	/**
	 * Rows shown by the adapter. showRecords can swap in a new instance when refilling, so the
	 * adapter always reads this field rather than holding its own reference.
	 */
	private ArrayList<StoreGoodInfor> list;
	private Handler mChildHandler = null;
	/**
	 * Holds the sync flags that startSync and onMessage read.
	 */
	SharedPreferences spf = QPIApplication.sharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		// Stays null until sync message 54, 67 or 81 creates the dialog through
		// AppUtils.showProgressDialogById; later codes update or dismiss that instance.
		mProgressDialog = null;
		initViews();
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(R.string.store_please_material_record_title);
		}
		Button btnMid=(Button)findViewById(R.id.btnMid);
		btnMid.setVisibility(View.VISIBLE);
		Button btnRight=(Button) findViewById(R.id.btnRight);
		// The right button shows the add icon and opens the storehouse chooser through
		// onBtnRightClicked.
		btnRight.setBackgroundResource(R.drawable.add_more_btn_bg);
		adapter = new RecordAdapter(this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// getCount tolerates a null list, so the adapter can be attached before this list exists.
		list = new ArrayList<StoreGoodInfor>();
	}
	
	public void onBtnRightClicked(View view) {
		Intent intent = new Intent(this, ChooseStoreHouseListActivity.class);
		startActivityForResult(intent, MATERIAL_ADD_REQUEST);
	}
	
	public void onBtnMidClicked(View view) {
		// The handler does anything only when isDoubleClick returns true for this view.
		if(AppUtils.isDoubleClick(view)){
			boolean isWifi = AppUtils.isWifiReady(this);
			boolean isNetConn = com.selnedor.util.AppUtils.isNetworkConnected(this);
			// On mobile data the user must confirm first. On WiFi, and also with no connection at
			// all, the sync starts directly.
			if(isNetConn) { // 如果有网络连接
				if (!isWifi) { // 如果不是WiFi
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.syn_without_wifi);
					builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startSync();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else { // 如果是WiFi
					startSync();
				}
			} else {
				startSync();
			}
		}
	}
	
	private void startSync() {
		// A sync already marked in progress is not started a second time; the user only gets a
		// toast.
		boolean isSynchronizing = spf.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
		if(isSynchronizing){
			Toast.makeText(this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
		}else{
			SharedPreferences.Editor editor = spf.edit();
			// Clearing this flag before starting makes onMessage treat the run as one shown on
			// this screen, so it updates and dismisses the progress dialog instead of skipping
			// those steps.
			editor.putBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE, false);
			editor.commit();
			MaintainOrderSyncTask syncTask = new MaintainOrderSyncTask(this, this);
			// The task runs on a plain thread and reports back through onMessage, with this
			// activity as the listener.
			new Thread(syncTask).start();
		}
	}
	
	private void loadRecords() {
		new RecordQueryTask().execute();
	}
	
	private class RecordQueryTask extends AsyncTask<Void, Void, Cursor>{
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryRecords();
		}
		@Override
		protected void onPostExecute(Cursor result) {
			showRecords(result);
		}
		protected Cursor queryRecords(Void... params) {
			// Columns are qualified with the go alias because the query joins good_order with
			// qpi_repair_order.
			String selection = "go.userId = " + "'" + QPIApplication.getPreference("userId","") + "'" + " ";
			// All good_order columns plus the repair order's cateName, which showRecords stores as
			// the category name.
			String[] projection = new String[]{"go.*","ro.cateName"};
			StringBuilder joinTable = new StringBuilder();
			// 通过单号关联领料单与维修单，连接语句经 selectionArgs 传给 Provider
			joinTable.append("good_order").append(" go INNER JOIN qpi_repair_order ro ").append(" ON (go.oddNumber=").append(" ro.repairOrderCode) ");
			String sortOrder = "go.submitTime desc ";
			return getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI, projection, selection, new String[]{joinTable.toString()}, sortOrder);
		}
		protected void showRecords(Cursor cursor) {
			super.onPostExecute(cursor);
			if(cursor != null) {	
				// A non-empty list is replaced by a fresh one so that repeated reloads, on each
				// onResume and after sync code 111, do not append duplicate rows. An empty list is
				// reused as it is.
				if(list != null && list.size() > 0) {
					list = new ArrayList<StoreGoodInfor>();
				}
				// On an empty cursor moveToFirst leaves it after last, so the loop adds nothing
				// and the list stays empty.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					StoreGoodInfor storeGoodInfor = new StoreGoodInfor();
					storeGoodInfor.setOrderId(cursor.getString(cursor.getColumnIndex("orderId")));
					storeGoodInfor.setGoodsInfor(cursor.getString(cursor.getColumnIndex("goodsInfo")));
					storeGoodInfor.setOtherGoods(cursor.getString(cursor.getColumnIndex("otherGoods")));
					storeGoodInfor.setOddNumber(cursor.getString(cursor.getColumnIndex("oddNumber")));
					storeGoodInfor.setCategoryName(cursor.getString(cursor.getColumnIndex("cateName")));
					storeGoodInfor.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
					storeGoodInfor.setComments(cursor.getString(cursor.getColumnIndex("comments")));
					storeGoodInfor.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));	
					// The row's orderState becomes the status that getView colours.
					storeGoodInfor.setOddStatus(cursor.getString(cursor.getColumnIndex("orderState")));
					storeGoodInfor.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
					storeGoodInfor.setStoreId(cursor.getString(cursor.getColumnIndex("storeId")));
					list.add(storeGoodInfor);
					cursor.moveToNext();
				}
				cursor.close();
				// Notify only after the list is filled, since getCount and getView read list
				// directly.
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadRecords();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Caches a row's views. defaultStatusColor keeps the layout's own status colour so that
	 * recycled rows can be reset to it.
	 */
	class RecordViewHolder {
		private TextView projectName;
		private TextView submitTime;
		private TextView repairNo;
		private TextView storeStatus;
		private TextView repairType;
		private ColorStateList defaultStatusColor;
	}
	
	private class RecordAdapter extends BaseAdapter {
		private LayoutInflater flater = null;

		public RecordAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the record; onItemClick reads the record from list itself.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordViewHolder holder = null;
			if (convertView == null) {
				holder = new RecordViewHolder();
				convertView = flater.inflate(R.layout.store_please_material_list_item, null);
				holder.submitTime = (TextView) convertView.findViewById(R.id.store_submit_time);
				holder.projectName = (TextView) convertView.findViewById(R.id.store_project);
				holder.storeStatus = (TextView) convertView.findViewById(R.id.store_material_status);
				// Captured right after inflation, before any colouring, so it holds the layout's
				// original colour.
				holder.defaultStatusColor = holder.storeStatus.getTextColors();
				holder.repairNo = (TextView) convertView.findViewById(R.id.store_repair_no);
				holder.repairType = (TextView) convertView.findViewById(R.id.store_repair_type);
				convertView.setTag(holder);

			} else {
				holder = (RecordViewHolder) convertView.getTag();
			}
			
			StoreGoodInfor object = list.get(position);
			String submitTime = object.getSubmitTime();
			holder.submitTime.setText(submitTime);
			// Each time a row is bound, the project name is looked up with a provider query.
			String projectName = getProjectName(object.getProjectId());
			holder.projectName.setText(projectName);
			
			String status = object.getOddStatus();
			holder.storeStatus.setText(status);
			// The reset is needed because convert views are recycled: a row that showed the
			// short-material status in red would otherwise stay red when reused for a status that
			// matches neither string.
			holder.storeStatus.setTextColor(holder.defaultStatusColor);
			if(!AppUtils.isEmpty(status)) {
				holder.storeStatus.setText(status);
				// The status is compared with localized resource strings, so only the exact
				// short-material text turns red and only the exact finished text turns gray; every
				// other status keeps the default colour.
				if(getResources().getString(R.string.short_material_text).equals(status)) {
					holder.storeStatus.setTextColor(getResources().getColor(R.color.red));
				}else if(getResources().getString(R.string.finished_text).equals(status)) {//已完成
					holder.storeStatus.setTextColor(getResources().getColor(R.color.darker_gray));
				}
			}
			holder.repairNo.setText(object.getOddNumber());
			holder.repairType.setText(object.getCategoryName());
			return convertView;
		}
	}
	
	/**
	 * Returns "" for an empty id or when no project row matches the current user and id; otherwise
	 * returns the first match's projectName.
	 */
	private String getProjectName(String projectId){
		if(AppUtils.isEmpty(projectId)){
			return "";
		}
		String projectName = "";
		String userId = QPIApplication.getPreference("userId",
				"");
		String selection = "userId = '" + userId + "' AND "
				+ "projectId = '" + projectId + "' ";
		String[] mProjection = { "projectId",
				"projectName" };
		Cursor cursor = getContentResolver().query(
				QPIPhoneProvider.PROJECT_TABLE_URI, mProjection, selection,
				null, null);// 根据projectId查询相应的projectName
		if (cursor != null) {
			cursor.moveToFirst();
			// An empty result leaves projectName as "", so the row shows a blank project.
			if (cursor.getCount() != 0) {
				projectName = cursor
						.getString(cursor
								.getColumnIndex("projectName"));
			}
			cursor.close();
		}
		return projectName;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		StoreGoodInfor storeGoodInfor = list.get(position);
		
		Intent intent = new Intent(this, QPIStorePleaseMaterialDetailActivity.class);
		intent.putExtra("storeGoodInfor", storeGoodInfor);
		startActivityForResult(intent, MATERIAL_RECORD_REQUEST);
	}
	
	@Override
	public void onMessage(int id, String message, Object object) {
		// When this flag is true, every dialog step below is skipped, while the toasts, navigation
		// and finish calls still run.
		boolean isSyncTask = spf.getBoolean(AppConstants.IS_PULLREFRESH_STORE_HOUSE, false);
		// Once the activity is finishing, further sync messages are ignored, so no dialogs or
		// toasts are raised on a closing screen.
		if (isFinishing()){
			return;
		}
		switch (id) {
		case 31:// 同步失败，提示重试
			if (!isSyncTask) {
				mProgressDialog.dismiss();
				new AlertDialog.Builder(this).setTitle(R.string.syc_failed).setMessage(R.string.syc_failed)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry repeats startSync's in-progress guard but leaves the
								// pull-refresh flag untouched.
								if (spf.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
									Toast.makeText(StorePleaseMaterialRecordActivity.this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
								} else {
									MaintainOrderSyncTask syncTask = new MaintainOrderSyncTask(StorePleaseMaterialRecordActivity.this,
											StorePleaseMaterialRecordActivity.this);
									new Thread(syncTask).start();
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
			break;
		case 32:
			if (!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
			}
			break;
		case 40:
			if (!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_repaird_order_in_progress));
			}
			break;
		case 111:
			if (!isSyncTask) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Code 111 ends a sync shown on this screen: the dialog closes, the list is
				// reloaded from the provider, and a success dialog appears.
				loadRecords(); // 从Provider获取单据信息并显示
				AppUtils.showSyncSuccessDialog(this);
			}
			break;
		case 48://准备下载通用的静态数据
			if (!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
			}
			break;
		case 52:// 下载静态資料成功后
			if (!isSyncTask) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// After the static data arrives, the storehouse sync is chained on the HTTP thread
				// pool with this activity as its listener again, so its messages also return here.
				StoreHouseSyncTask task= new StoreHouseSyncTask(this, this);
				ThreadPools.HTTP_THREAD_POOL.execute(task);
			}
			break;
		// Codes 53, 63, 68, 69 and 404 all set result 405 and finish. Each opens the login screen,
		// except 63, which opens the authorize screen, and they do so whatever the pull-refresh
		// flag says.
		case 53:
			if (!isSyncTask) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 54:
			if (!isSyncTask) {
				// Codes 54, 67 and 81 pass the current dialog to showProgressDialogById and keep
				// the dialog it returns, which the later message codes then update.
				mProgressDialog = AppUtils.showProgressDialogById(
						this, -1,
						R.string.login_in_progress, true, false, mProgressDialog);
			}
			break;
		case 63:
			startActivity(new Intent(this,QPIAuthorizeCommonActivity.class));
			if (!isSyncTask) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			setResult(405);
			finish();
			break;
		case 67:
			if (!isSyncTask) {
				mProgressDialog = AppUtils.showProgressDialogById(
						this, -1,
						R.string.begin_authorize, true, false, mProgressDialog);
			}
			break;
		case 69:
			if (!isSyncTask) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 68:
			if (!isSyncTask) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 404:
			if (!isSyncTask) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 70:
			if (!isSyncTask) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// The server-problem toast appears in both branches; only closing the dialog
				// depends on the flag.
				Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			}
			break;
		case 33:
			// A connection failure is reported whatever the flag, and then checkWifiOrPrompt
			// checks the network.
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 81:
			if (!isSyncTask) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false, mProgressDialog);
			}
			break;
		case 61:
			if(!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_mission_attachment));
			}
			break;
		case 57:
			if(!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
			}
			break;
		case 75:
			if(!isSyncTask) {
				mProgressDialog.dismiss();
				AppUtils.showTimeErrorDialog(this);
			}
			break;
		case 102:
			if(!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_cate_remind));
			}
			break;
		case 103:
			if(!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_good_remind));
			}
			break;
		case 105:
			if(!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_good_detail_remind));
			}
			break;
		case 104:
			if(!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_project_goods_text));
			}
			break;
		case 122:
			if(!isSyncTask) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_storehouse_remind));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either child screen finishing with RESULT_OK closes this list and passes RESULT_OK
		// upward. Any other result just returns here, where onResume reloads the list.
		if(Activity.RESULT_OK==resultCode && (MATERIAL_RECORD_REQUEST == requestCode || MATERIAL_ADD_REQUEST == requestCode)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
}
