/*
 * Shows the locations (rooms) that hold inspection tasks matching the plan passed in the launching
 * intent, and lets the user pick one or scan a device code. Each onResume starts an AsyncTask that
 * queries the inspect-task provider on a worker thread. Back on the UI thread, it refills the
 * shared item lists that the adapter reads. Tapping a room opens the equipment list for it, and a
 * confirmed result from that screen is handed straight back to this activity's caller. A scan
 * result is trimmed, mapped to a device id and opened as a task.
 */
package com.talvifen.equipment.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.inspect.InspectPlanInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

public class InspectRoomsActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * 控件
	 */
	private TextView mTvTitle;
	private View mLoadingLayout;

	private PullToRefreshListView mPListView;
	private ListView mListView;
	private EditText mEtKeyword;

	/**
	 * 数据
	 * */
	private String mUserId;
	/**
	 * Backs the adapter directly: the adapter keeps this same list object, so it must be cleared
	 * and refilled in place, never replaced.
	 */
	protected List<InspectPlanInfo> mItems;
	/**
	 * Second copy of the last loaded rows, refreshed together with mItems.
	 */
	protected List<InspectPlanInfo> mAllItems;

	private InspectRoomAdapter mAdapter;
	/**
	 * Plan read from the intent extra. When it is null the query carries no filter and no
	 * selection arguments.
	 */
	private InspectPlanInfo mFilter;
	private View mRootLayout;

	/**
	 * Request code for the equipment list. The scanner uses 0x199, so onActivityResult can tell
	 * the two apart.
	 */
	private final int REQ_DEVICE = 0x100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		mFilter = (InspectPlanInfo) getIntent().getSerializableExtra("extra_data_name");
		showLoading();
	}

	private void showLoading() {
		// Read here so the background query can bind it as its first selection argument.
		mUserId = com.selnedor.util.AppUtils.getStringPref(this, "userId", "");
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.select_machine_room));
		
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		
		Button btnRight = (Button) this.findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.equip_scan);
		btnRight.setVisibility(View.VISIBLE);
		
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The loading layout is hidden at once, so the list shows empty until the task fills it.
		mRootLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		
		mPListView = (PullToRefreshListView) this.findViewById(R.id.listview);
		// Pull and scroll loading are off, so onResume is the only path that reloads the list.
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);
		// The lists and adapter exist before onResume first runs the task, because bindResults
		// writes into these lists.
		mItems = new ArrayList<InspectPlanInfo>();
		mAllItems = new ArrayList<InspectPlanInfo>();
		mAdapter = new InspectRoomAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}
	
	public void onBtnRightClicked(View v) {
		startActivityForResult(new Intent(this, CaptureActivity.class), 0x199);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, including the return from the equipment list or the scanner.
		loadRooms();
	}

	private void loadRooms() {
		new LoadRoomsTask().execute();
	}

	public void btnLeftClicked(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
	}

	public void onSearchCancelClicked(View v) {
		mEtKeyword.setText("");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter ada = parent.getAdapter();
		InspectPlanInfo room = (InspectPlanInfo) ada.getItem(position);
		Intent intent = new Intent(this, InspectEquipList2Activity.class);
		// The room row is passed under the same extra key this activity reads its own filter from.
		intent.putExtra("extra_data_name", room);
		startActivityForResult(intent, REQ_DEVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_DEVICE) {
				// 返回选择的设备
				setResult(RESULT_OK, data);
				finish();
			} else if (requestCode == 0x199) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("barcoderesult");
				handleScanResult(result);
			}
		}
	}
	
	private void handleScanResult(String extras) {
		if (AppUtils.isEmpty(extras)) {
			Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
		} else {
			// Drops everything from the last '@' on: "A@B@C" becomes "A@B", and "@7" becomes
			// empty, which hits the second error toast.
			int index = extras.lastIndexOf("@");
			if (index != -1) {
				extras = extras.substring(0, index);
			}
			if (AppUtils.isEmpty(extras)) {
				Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
			} else {
				// An empty id means no device matched the scanned number, which shows a not-found
				// toast.
				String deviceId = InspectTaskUtils.findDeviceIdByNumber(extras, this);
				if (TextUtils.isEmpty(deviceId)) {
					Toast.makeText(this, "设备不存在!", Toast.LENGTH_SHORT).show();
				} else {
					InspectTaskUtils.openTaskForScan(deviceId, this);
				}
			}
		}
	}

	class LoadRoomsTask extends AsyncTask<Integer, Integer, Cursor> {

		@Override
		protected Cursor doInBackground(Integer... params) {
			// Runs on a worker thread. The params are passed along but the query does not use
			// them.
			return queryRooms(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// Runs on the UI thread, so changing the lists and notifying the adapter is allowed
			// here.
			bindResults(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Cursor queryRooms(Integer... params) {

			String selection = "";
			String[] selectionArgs = null;
			if (mFilter != null) {
				// Keeps tasks owned by the user or flagged for help, in state 0 or 4 (or state 2
				// with category 2), with a nonzero cycle, category 1 or 2, and the filter plan's
				// rule, interval type and interval number.
				selection
						+= " ( currId = ? or helpUserFlag ='1') "
						+ " AND (taskState in(0,4) "
						+ " or ( taskState ='2'  AND taskCategory ='2' ))"
						+ " AND cycle <>'0' "
						+ " AND taskCategory in(1,2) "
						+ " AND dmsRuleId = ?"
						+ " AND intervalType = ?"
						+ " AND intervalNum = ?"
						+ " ";
				// Order must match the four placeholders: user id, rule id, interval type,
				// interval number.
				selectionArgs = new String[] {
						String.valueOf(mUserId),
						String.valueOf(mFilter.getDmsRuleId()),
						String.valueOf(mFilter.getIntervalType()),
						String.valueOf(mFilter.getIntervalNum()) };
			}
			NoticeLogger.info("selection:" + selection);
			// A null projection returns all columns, which bindResults reads by name.
			ContentResolver cr = getContentResolver();
			// the trailing part closes the provider's selection, groups by room and comments out the rest
			Cursor cursor = cr.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection + " ) group by locationId--(", selectionArgs, null);
			return cursor;
		}

		protected void bindResults(Cursor result) {
			super.onPostExecute(result);
			List<InspectPlanInfo> infos = new ArrayList<InspectPlanInfo>();
			if (result != null) {
				// On an empty cursor isAfterLast is already true, so the loop is skipped and both
				// lists end up cleared.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					InspectPlanInfo info = new InspectPlanInfo();
					info.setIntervalType(result.getString(result.getColumnIndex("intervalType")));
					info.setIntervalNum(result.getString(result.getColumnIndex("intervalNum")));
					info.setProjectId(result.getString(result.getColumnIndex("projectId")));
					info.setProjectName(result.getString(result.getColumnIndex("projectName")));
					info.setLocationId(result.getString(result.getColumnIndex("locationId")));
					info.setLocationName(result.getString(result.getColumnIndex("locationName")));
					info.setDmsRuleId(result.getString(result.getColumnIndex("dmsRuleId")));
					info.setDmsRuleName(result.getString(result.getColumnIndex("dmsRuleName")));
					infos.add(info);
					result.moveToNext();
				}
				// Closed after copying, so only the built InspectPlanInfo objects outlive the
				// cursor.
				result.close();
			}
			// Also runs for a null cursor, which leaves the screen with an empty list.
			mAllItems.clear();
			mAllItems.addAll(infos);
			mItems.clear();
			mItems.addAll(infos);
			mAdapter.notifyDataSetChanged();
		}
	}

	class InspectRoomAdapter extends BaseAdapter {
		private List<InspectPlanInfo> mItems;
		private LayoutInflater mInflater;

		public InspectRoomAdapter(Context context, List<InspectPlanInfo> items) {
			super();
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			// Inflates and tags a holder only for new rows. Recycled rows reuse the holder stored
			// in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.module_item, null);
				mHolder = new ViewHolder();
				mHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				mHolder.ibArrow = (ImageButton) convertView.findViewById(R.id.ibArrow);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			InspectPlanInfo info = mItems.get(position);
			// Set on every bind because a recycled row can come from any earlier position.
			mHolder.ibArrow.setVisibility(View.VISIBLE);
			mHolder.tvName.setText(info.getLocationName());
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			ImageButton ibArrow;
		}

	}

}
