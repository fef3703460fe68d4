/*
 * Lets the user pick a project for attendance and returns it to the caller as the "project" extra
 * with RESULT_OK. On the first open in the process it runs a project sync on a background task and
 * then loads the list. Later opens load straight away because the static hasSynced flag is already
 * set. Loaded projects are ordered by distance when a location is known, and the project stored
 * under the "projectId" preference is moved to the top. The location comes from the starting
 * intent or from the application's location listener, and each update reloads the list, which the
 * inner adapter draws with a distance label per row.
 */
package com.talvifen.attendance.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.ui.FilteredProjectQueryTask;
import com.talvifen.util.AppUtils;
import com.talvifen.sync2.DataSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class QPIAttendanceSelectProjectActivity extends BaseFlingActivity implements View.OnClickListener, QPIApplication.LocationListener{

	private Button mBtnRight, mBtnTextRight, mBtnTextMid;
	private TextView mTvTitle;
	private LayoutInflater mInflater;
	private ListView lstProjectList;
	
	private DataSync syncTool;

	/**
	 * Null until a location arrives from the intent or from onLocationUpdate; while it is null the
	 * list keeps the loaded order and every row shows the distance-unknown label.
	 */
	private LatLng mCurLoc = null;
	private Context mContext;
	private ProjectAdapter mAdapter = new ProjectAdapter();
	
	private ProgressDialog progressDialog;

	/**
	 * Replaced as a whole on each load; the adapter and the row click listener both index into it
	 * by position.
	 */
	private ArrayList<ProjectInfo> mProjects;
	/**
	 * Static, so every instance of this screen shares it for the life of the process; it is set
	 * once any sync attempt completes, because the background step always reports true.
	 */
	public static boolean hasSynced = false;
	
	Intent mIntent;
	private double mLocLat, mLocLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_select_project);
		mInflater = getLayoutInflater();
		mContext = this;
		// initViews runs first so that a location passed in the intent is already in mCurLoc when
		// the first load's results are sorted.
		initViews();
		if (!hasSynced) {
			syncProjects();
		} else {
			loadProjects();
		}
	}
	
	public void loadProjects() {
		FilteredProjectQueryTask task = new FilteredProjectQueryTask(mContext,new FilteredProjectQueryTask.FilteredProjectQueryListener() {
			
			@Override
			public void onProjectsLoaded(ArrayList<ProjectInfo> allProjects, ArrayList<ProjectInfo> noTypeProjects) {
				// When no location is known this is the task's own list, not a copy.
				mProjects = filterNearby(mCurLoc, allProjects);
				String preSelectProjectId = QPIApplication.getPreference("projectId", null);

				ProjectInfo pro = null;
				// Runs after the distance sort, so the preferred project is lifted out of its
				// sorted place; if the preference is unset or matches no id, the sorted order is
				// kept.
				for(ProjectInfo projectInfo:mProjects){
					if(projectInfo.getProjectId().equals(preSelectProjectId)){
						pro = projectInfo;
						break;
					}
				}
				
				// move the previously selected project to the top
				if(pro != null){
					mProjects.remove(pro);
					mProjects.add(0, pro);
				}
				refreshList();
			}
		}, false);
		task.execute2();
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	public void onBtnRightClicked(View view) {
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.select_project);
		}
		// Registered here and removed in onDestroy; every location update while the screen exists
		// triggers a reload.
		QPIApplication.getInstance().addLocationListener(this);
		mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.INVISIBLE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setText(getString(R.string.synchronization));
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setOnClickListener(this);
		mBtnTextMid = (Button) findViewById(R.id.btnTextMid);
		mBtnTextMid.setText(getString(R.string.near));
		mBtnTextMid.setVisibility(View.VISIBLE);
		mBtnTextMid.setOnClickListener(this);

		mIntent = getIntent();

		lstProjectList = (ListView) findViewById(R.id.lst_project_list);
		lstProjectList.setAdapter(mAdapter);
		
		// Only the latitude key is checked, so a missing longitude falls back to 0.
		if (mIntent.hasExtra("locLat")) {
			mLocLat = mIntent.getDoubleExtra("locLat", 0);
			mLocLng = mIntent.getDoubleExtra("locLng", 0);
			mCurLoc = new LatLng(mLocLat, mLocLng);
		}
	}

	public void syncProjects() {
		BackgroundTask<Void, Boolean> task = new BackgroundTask<Void, Boolean>() {

			@Override
			protected Boolean doInBackground2(Void... arg0) {
				DataSyncTask dataSyncTask = new DataSyncTask(QPIAttendanceSelectProjectActivity.this, null);
				dataSyncTask.syncProjects();
				return true;
			}

			@Override
			protected void onPreExecute2() {
				// A dialog left from an earlier sync on this screen is dismissed and shown again
				// rather than being created a second time.
				if (progressDialog != null) {
					progressDialog.dismiss();
				} else {
					progressDialog = new ProgressDialog(QPIAttendanceSelectProjectActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle("同步");
					progressDialog.setMessage("项目同步中，请稍候···");
					progressDialog.setIndeterminate(false);
					progressDialog.setCancelable(true);
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute2(Boolean result) {
				// Skips the dismiss when the user has already cancelled the dialog or the activity
				// is finishing.
				if (progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
				// Set whatever the sync outcome, since doInBackground2 always returns true; the
				// list is then rebuilt through loadProjects.
				hasSynced = true;
				Toast.makeText(mContext, "同步成功", Toast.LENGTH_SHORT).show();
				loadProjects();
			}
		};
		task.execute2();
	}

	/**
	 * With a location, every project is copied into a new list that is then sorted nearest first,
	 * so the caller's list keeps its order; without a location the input list is returned
	 * unchanged and unsorted.
	 */
	public static ArrayList<ProjectInfo> filterNearby(LatLng curLoc, ArrayList<ProjectInfo> mProjects) {
		if (curLoc != null) {
			ArrayList<ProjectInfo> nearProjects = new ArrayList<ProjectInfo>();
			for (ProjectInfo projectInfo : mProjects) {
				nearProjects.add(projectInfo);
			}
			if (nearProjects.size() == 0) {
				String preSelectProjectId = QPIApplication.sharedPreferences.getString("projectId", null);
				for (ProjectInfo projectInfo : mProjects) {
					if (projectInfo.getProjectId().equals(preSelectProjectId)) {
						nearProjects.add(projectInfo);
					}
				}
			}
			return sortByDistance(curLoc, nearProjects);
		}
		return mProjects;
	}
	
	/**
	 * Sorts the given list in place and returns that same list. Each comparison recomputes both
	 * distances, and a project whose distance fails is scored Double.MAX_VALUE, so it sorts last.
	 */
	public static ArrayList<ProjectInfo> sortByDistance(final LatLng curLoc, ArrayList<ProjectInfo> mProjects) {
		Collections.sort(mProjects, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof ProjectInfo && o2 instanceof ProjectInfo) {
					ProjectInfo p1 = (ProjectInfo) o1;
					ProjectInfo p2 = (ProjectInfo) o2;
					if (p1 != null && p2 != null) {
						return Double.valueOf(distanceTo(curLoc, p1))
								.compareTo(distanceTo(curLoc, p2));
					}
				}
				return 0;
			}

		});
		return mProjects;
	}
	
	/**
	 * A location that does not parse as numbers, or a native link failure inside DistanceUtil,
	 * yields Double.MAX_VALUE; getView shows a separate label for it instead of a distance.
	 */
	public static double distanceTo(LatLng curLoc, ProjectInfo projectInfo) {
		// location is stored as "longitude,latitude"
		String[] loc = projectInfo.getLocation().split(",");
		try {
			double lng = Double.parseDouble(loc[0]);
			double lat = Double.parseDouble(loc[1]);
			LatLng _loc = new LatLng(lat, lng);
			return DistanceUtil.getDistance(curLoc, _loc);
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		} catch (UnsatisfiedLinkError e) {
			return Double.MAX_VALUE;
		}
	}

	public void refreshList() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTextMid:
			// Asks for a fresh fix; the result arrives later in onLocationUpdate, which reloads
			// and re-sorts the list.
			QPIApplication.getInstance().requestLocation();
			break;
		case R.id.btnTextRight:
			syncProjects();
			break;
		default:
			break;
		}
	}
	
	public class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mProjects == null) {
				return 0;
			} else {
				return mProjects.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (mProjects == null) {
				return null;
			} else {
				return mProjects.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectViewHolder holder;
			ProjectInfo projectInfo = mProjects.get(position);
			if (convertView == null) {
				holder = new ProjectViewHolder();
				holder.llProjectSelection = (LinearLayout) mInflater.inflate(
						R.layout.sign_project_selection_list_item, null);
				holder.txtProjectName = (TextView) holder.llProjectSelection.findViewById(R.id.txt_project_name);
				holder.txtProjectDistance = (TextView) holder.llProjectSelection.findViewById(R.id.txt_project_distance);
				holder.llProjectSelection.setOnClickListener(OnProjectClickListener);
				convertView = holder.llProjectSelection;
				convertView.setTag(holder);
			} else {
				holder = (ProjectViewHolder) convertView.getTag();
			}
			// The position is stored on the row at every bind, so a recycled row reports its
			// current position to OnProjectClickListener.
			holder.llProjectSelection.setTag(R.id.list_item_position, position);

			// Odd positions get the divider color and even ones white, so the stripes stay tied to
			// the position.
			if (position % 2 == 1) {
				holder.llProjectSelection.setBackgroundColor(getResources().getColor(R.color.sign_divider_bg));
			} else {
				holder.llProjectSelection.setBackgroundColor(getResources().getColor(R.color.white_background));
			}
			holder.txtProjectName.setText(projectInfo.getProjectName());

			if (mCurLoc == null) {
				holder.txtProjectDistance.setText("距离未知");
			} else {
				double distanceTo = distanceTo(mCurLoc, projectInfo);
				if (distanceTo == Double.MAX_VALUE) {
					holder.txtProjectDistance.setText("未设置中心点");
				} else {
					// The int cast applies to distanceTo before the division, and the tenths digit
					// is truncated, not rounded: 2345.7 gives iLi 2 and iCi 3, shown as 2.3 with
					// the kilometer unit, while 845.9 takes the else branch and shows 845 with the
					// meter unit.
					if (distanceTo >= 1000) {
						int iLi = (int) distanceTo / 1000;
						int iCi = (((int) distanceTo) % 1000) / 100;
						holder.txtProjectDistance.setText(iLi + "." + iCi + "千米");
					} else {
						holder.txtProjectDistance.setText((int) distanceTo + "米");
					}
				}
			}
			return convertView;
		}

	}

	public View.OnClickListener OnProjectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Reads the position saved in getView and takes the project from the current list; it
			// is returned in the same intent that started this activity.
			int iPosition = (Integer) view.getTag(R.id.list_item_position);
			ProjectInfo curProjectInfo = mProjects.get(iPosition);
			mIntent.putExtra("project", curProjectInfo);
			setResult(RESULT_OK, mIntent);
            finish();
		}
	};

	class ProjectViewHolder {
		public LinearLayout llProjectSelection;
		public TextView txtProjectName;
		public TextView txtProjectDistance;
	}

	@Override
	public void onLocationUpdate(String longitude, String latitude, String locType, String addr, String speed) {
		// Both coordinates must be non-empty; they then become the current location and trigger a
		// full reload, not just a re-sort.
		if(!AppUtils.isEmpty(longitude) && !AppUtils.isEmpty(latitude)){
			mLocLat = Double.parseDouble(latitude);
			mLocLng = Double.parseDouble(longitude);
			mCurLoc = new LatLng(mLocLat, mLocLng);
			loadProjects();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener so that location updates stop reaching this activity after it
		// is destroyed.
		QPIApplication.getInstance().removeLocationListener(this);
	}
}
