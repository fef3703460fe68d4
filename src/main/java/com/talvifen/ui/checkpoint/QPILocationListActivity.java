/*
 * Shows the patrol addresses stored for the current user, optionally limited to one project, and
 * returns the tapped one to the caller. RouteLoadTask reads them into mLocationList. The search
 * box sets filterString and rebuilds filterList, and LocationListAdapter shows one list or the
 * other depending on that string. The sync button runs LocationSyncTask, which downloads addresses
 * for each of the user's projects while onMessage shows progress, then reloads the list. Tapping a
 * row returns the record stored on that row's tag.
 */
package com.talvifen.ui.checkpoint;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.PatrolRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.sync2.DataSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QPILocationListActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2 {

	private TextView mTvTitle;
	private ListView lvLocation;
	private BaseAdapter mAdapter;

	private EditText edtSearch;
	/**
	 * When non-empty, the adapter and the click path read filterList instead of mLocationList.
	 */
	private String filterString;
	private List<PatrolRecord> filterList;
	private String projectId;
	/**
	 * Kept as the same list object; RouteLoadTask clears and refills it in place.
	 */
	private List<PatrolRecord> mLocationList = null;
	private ProgressRateDialog mProgressDialog = null;

	/**
	 * Sync helper; the activity is passed as its second argument, and onMessage is where progress
	 * messages are shown.
	 */
	DataSync qpiSyncSundryTool;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_list_todo_task);
		Intent intent = this.getIntent();
		if(intent != null){
			projectId = intent.getStringExtra("QPI_PROJECT_ID_EXTRA");
		}

		this.initViews();
		RouteLoadTask mRouteLoadTask = new RouteLoadTask();
		mRouteLoadTask.execute();
	}

	private void initViews(){
		mLocationList = new ArrayList<PatrolRecord>();
		this.mTvTitle = (TextView) this.findViewById(R.id.tvTitle);
		if(mTvTitle != null){
			this.mTvTitle.setText(R.string.choose_location);
		}
		Button btn = (Button) this.findViewById(R.id.btnRight);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.synchronization);
		View viewFooter = this.findViewById(R.id.view_footer);
		viewFooter.setVisibility(View.GONE);
		View bottomMenuBar = this.findViewById(R.id.bottomMenuBar);
		bottomMenuBar.setVisibility(View.GONE);

		qpiSyncSundryTool = new DataSync(this, this);
		mProgressDialog = new ProgressRateDialog(this);
		mProgressDialog.setButtonsVisible(false);

		this.mAdapter = new LocationListAdapter();
		this.lvLocation = (ListView) this.findViewById(R.id.lst_todo_task);
		this.lvLocation.setAdapter(mAdapter);

		edtSearch = (EditText) this.findViewById(R.id.edt_search);
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty text needs no rebuild, since the adapter then ignores filterList.
				filterString = s.toString();
				if (AppUtils.isEmpty(filterString)) {
					mAdapter.notifyDataSetChanged();
				} else {
					rebuildFilterList();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Builds a new filterList from mLocationList on each call, so it reflects the latest load and
	 * search text; both strings are lowercased with the Chinese locale before matching.
	 */
	private void rebuildFilterList() {
		filterList = new ArrayList<PatrolRecord>();
		for (PatrolRecord location : mLocationList) {
			if (AppUtils.matchesNameOrPinyin(
					location.getDevicePartrolName().toLowerCase(Locale.CHINA),
					filterString.toLowerCase(Locale.CHINA))) {
				filterList.add(location);
			}
		}
	}
	public void onBtnRightClicked(View view){
		LocationSyncTask mLocationSyncTask = new LocationSyncTask();
		mLocationSyncTask.execute();
	}
	/**
	 * 同步巡检地址
	 * 
	 */
	private class LocationSyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Without a network connection the download is skipped, but onPostExecute still
			// reloads the local list.
			if(AppUtils.isNetworkConnected(QPILocationListActivity.this)){
				String userId;
				userId = QPIApplication.getPreference("userId", "");
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.USERS_URI, new String[]{"projectIds"}, "userId" + "=?", new String[]{userId}, null);
				String projectIds = null;
				if(cursor != null){
					cursor.moveToFirst();
					if(!cursor.isAfterLast()){
						projectIds = cursor.getString(cursor.getColumnIndex("projectIds"));
					}
					cursor.close();
				}
				if(!AppUtils.isEmpty(projectIds)){
					// projectIds is comma-separated, so "p1,p2" syncs p1 and then p2; an exception
					// for one project is printed and the next project is still tried.
					String[] projectIdList = projectIds.split(",");
					for (String projectId : projectIdList) {
						try {
							qpiSyncSundryTool.syncPatrolAddresses(projectId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is showing only if a progress message has arrived.
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			// Reloads from the provider so that freshly synced addresses appear.
			RouteLoadTask mRouteLoadTask = new RouteLoadTask();
			mRouteLoadTask.execute();
		}
	}
	@Override
	public void onMessage(int msgId, String text, Object extra) {
		switch (msgId) {
			// The last character of the progress text is dropped before parsing, so "45%" sets the
			// bar to 45; the dialog is shown on each update.
			case 130:
				String msg = getString(R.string.download_current_progress, text);
				mProgressDialog.setTitle(getString(R.string.download_equip_route_addr_text));
				mProgressDialog.setMessage(msg);
				mProgressDialog.setProgress(Integer.valueOf(text.substring(0, text.length()-1)));
				mProgressDialog.show();
				break;
			default:
				break;
		}
	}
	/**
	 * 加载巡检地址
	 * 
	 */
	private class RouteLoadTask extends AsyncTask<Void, Void, String> {

		private List<PatrolRecord>routeList;

		@Override
		protected String doInBackground(Void... voids) {
			routeList = new ArrayList<PatrolRecord>();
			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(QPIApplication.getPreference("userId", ""));
			// Always filtered by user; the project condition is added only when the caller passed
			// a project id.
			String selection = "userId" + "=?";
			if(!AppUtils.isEmpty(projectId)){
				selection += " AND "+ "projectId" + "=?";
				selectionArgs.add(projectId);
			}
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null, selection,
					selectionArgs.toArray(new String[selectionArgs.size()]), null);
			if(cursor != null){
				// An empty result leaves routeList empty, so the displayed list is cleared after
				// the load.
				if(cursor.moveToFirst()){
					while(!cursor.isAfterLast()){
						PatrolRecord mPatrolRecord = new PatrolRecord();
						mPatrolRecord.setDevicePartrolId(cursor.getString(cursor.getColumnIndex("devicePartrolId")));
						mPatrolRecord.setDevicePartrolName(cursor.getString(cursor.getColumnIndex("devicePartrolName")));
						mPatrolRecord.setDevicePatrolLocation(cursor.getString(cursor.getColumnIndex("devicePatrolLocation")));
						mPatrolRecord.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
						routeList.add(mPatrolRecord);
						cursor.moveToNext();
					}
					cursor.close();
				}
				cursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The list is refilled in place and the filter rebuilt, so filterList keeps no records
			// from before the reload.
			mLocationList.clear();
			mLocationList.addAll(routeList);
			if (!AppUtils.isEmpty(filterString)) {
				rebuildFilterList();
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The record was attached to the row by getView under R.id.list_item_position.
			PatrolRecord record = (PatrolRecord) v.getTag(R.id.list_item_position);
			Intent intent = new Intent();
			intent.putExtra("QPI_LOCATION_NAME", record.getDevicePartrolName());
			intent.putExtra("QPI_LOCATION_IDS", record.getDevicePartrolId());
			intent.putExtra("QPI_LOCATION_DETAIL", record.getDevicePatrolLocation());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
	public class LocationListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A non-empty filterString makes the count, the items and getView all use filterList.
			return mLocationList == null ? 0 : !AppUtils.isEmpty(filterString) ? filterList
					.size() : mLocationList.size();
		}
		@Override
		public Object getItem(int position) {
			return mLocationList == null ? null : !AppUtils.isEmpty(filterString) ? filterList
					.get(position) : mLocationList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return mLocationList == null ? 0 : position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocationListViewHolder holder;
			if (convertView == null) {
				holder = new LocationListViewHolder();
				holder.llLocationInfo = (LinearLayout) LayoutInflater.from(QPILocationListActivity.this)
						.inflate(R.layout.list_todo_list_item, null);
				holder.txtLocationName = (TextView) holder.llLocationInfo
						.findViewById(R.id.txt_location_name);
				holder.txtLocationTime = (TextView) holder.llLocationInfo
						.findViewById(R.id.txt_location_time);
				holder.txtLocationDetail = (TextView) holder.llLocationInfo
						.findViewById(R.id.txt_location_detail);
				convertView = holder.llLocationInfo;
				convertView.setTag(holder);
			} else {
				holder = (LocationListViewHolder) convertView.getTag();
			}
			PatrolRecord record;
			if(!AppUtils.isEmpty(filterString)){
				record = filterList.get(position);
			} else {
				record = mLocationList.get(position);
			}
			// Tag and listener are set on every bind, so a recycled row returns the record it
			// currently shows; the time view is not filled here.
			holder.llLocationInfo.setTag(R.id.list_item_position, record);
			holder.llLocationInfo.setOnClickListener(itemClickListener);
			holder.txtLocationName.setText(record.getDevicePartrolName());
			holder.txtLocationDetail.setText(record.getDevicePatrolLocation());
			return convertView;
		}

	}
	/**
	 * 位置列表item的控件
	 */
	class LocationListViewHolder {
		public LinearLayout llLocationInfo;
		public TextView txtLocationName;
		public TextView txtLocationTime;
		public TextView txtLocationDetail;
	}
}
