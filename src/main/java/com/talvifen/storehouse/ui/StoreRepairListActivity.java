/*
 * Lets the user pick one repair order for a project and hands its code and id back to the activity
 * that started this screen. Each time the screen resumes, a background task shows a progress
 * dialog, requests the project's orders for the stored user over HTTP and parses the XML reply
 * into RepairOrder objects. On the UI thread it copies them into the shared list field, which the
 * adapter reads, and shows a toast for data found, load failure or no data. Tapping a row returns
 * RESULT_OK with that order's extras and closes the screen.
 */
package com.talvifen.storehouse.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class StoreRepairListActivity extends BaseFlingActivity {

	/**
	 * Holds the activity itself; the load task uses it for the progress dialog and toasts.
	 */
	private Context mContext;
	
	private ListView listView = null;

	private BaseAdapter adapter = null;
	
	private TextView tvTitle = null;
	
	private String projectId = null;
	
	/**
	 * Shared by the load task, the adapter and the click handler; it is only changed in
	 * onPostExecute on the UI thread, so the adapter never sees a half-filled list.
	 */
	private ArrayList<RepairOrder> list = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);
		mContext = this;
		// The project id is read before any load starts, because every fetch builds its query from
		// it.
		projectId = getIntent().getStringExtra("projectid");
		initViews();
		
		tvTitle.setText(R.string.select_repair_number);
		
		// initViews has already created an empty list, so the adapter shows zero rows until the
		// first load finishes.
		adapter = new RepairAdapter(StoreRepairListActivity.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long l) {
				// Adapter rows map one to one onto list, so the clicked position indexes the order
				// directly.
				RepairOrder repairOrder = list.get(position);
				
				Intent intent = new Intent();
				intent.putExtra("repairCode", repairOrder.getRepairOrderCode());
				intent.putExtra("repairOrderId", repairOrder.getRepairOrderId());
				// The caller reads the result through the "repairCode" and "repairOrderId" extras.
				setResult(RESULT_OK, intent);
				
				finish();

			}
			
		});
		
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button button = (Button) findViewById(R.id.btnRight);
		button.setBackgroundResource(R.drawable.btn_sync_bg);
		button.setVisibility(View.INVISIBLE);
		listView = (ListView) findViewById(R.id.listView);
		
		list = new ArrayList<RepairOrder>();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list reloads on every resume, not just the first, and each reload starts a new task
		// with its own dialog.
		fetchRepairOrders();
	}

	private void fetchRepairOrders() {
		new RepairListLoadTask().execute();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class RepairListLoadTask extends AsyncTask<Void, Void, List<RepairOrder>>  {
		
		private ProgressDialog mProgressDialog;

		private Exception mLoadError;

		@Override
		protected void onPreExecute() {
			mProgressDialog = AppUtils.showProgressDialogById(mContext,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, false, false,
					mProgressDialog);
		}
		
		@Override
		protected List<RepairOrder> doInBackground(Void... params) {
			List<RepairOrder> maintainUserInfoList = fetchRepairList(params);
			return maintainUserInfoList;
		}

		/**
		 * Builds the query from projectId and the "userId" preference (empty string if unset),
		 * then parses the response stream. On a parse or I/O error it stores the exception in
		 * mLoadError and returns null, which showRepairList uses to choose the failure toast.
		 */
		protected List<RepairOrder> fetchRepairList(Void... params) {
			List<RepairOrder> maintainTaskInfoList = null;

			String url = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/getOddByUserIdAndProjectId?projectId="
							+ projectId + "&userId="
							+ QPIApplication.getPreference("userId", "");

			XmlParseTool xmlParseTool = new XmlParseTool();
			try {
				maintainTaskInfoList = xmlParseTool.parseMaintainTasks(XmlParseTool.openUrlStream(url, false));
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
				mLoadError = e1;
			} catch (IOException e1) {
				e1.printStackTrace();
				mLoadError = e1;
			}

			return maintainTaskInfoList;
		}
		
		@Override
		protected void onPostExecute(List<RepairOrder> maintainTaskInfoList) {
			showRepairList(maintainTaskInfoList);
		
		}

		/**
		 * The dialog is dismissed first. A non-empty result replaces the list, but a null or empty
		 * result leaves the rows already shown in place. A load error only gets its toast when no
		 * orders came back.
		 */
		protected void showRepairList(List<RepairOrder> maintainTaskInfoList) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (maintainTaskInfoList != null && maintainTaskInfoList.size() > 0) {
				Toast.makeText(
						mContext,
						getResources().getString(R.string.store_data),
						Toast.LENGTH_SHORT).show();

				// Clearing and refilling the same list object keeps the adapter bound to it;
				// notifyDataSetChanged then redraws the rows.
				list.clear();
				for (RepairOrder maintainUserInfo : maintainTaskInfoList) {
					list.add(maintainUserInfo);
				}
				
				adapter.notifyDataSetChanged();
			} else if (mLoadError != null) {
				Toast.makeText(
						mContext,
						getResources().getString(R.string.load_fail),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						mContext,
						getResources().getString(R.string.store_data_null),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class RepairAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		
		public RepairAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the RepairOrder; the click handler reads list itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RepairViewHolder viewHolder = null;
			// A view is inflated only when none is recycled; its holder is stored as the tag so
			// recycled rows skip the findViewById lookups.
			if (convertView == null) {
				viewHolder = new RepairViewHolder();
				convertView = inflater.inflate(R.layout.store_repair_order_item, null);
				viewHolder.repairCode= (TextView) convertView.findViewById(R.id.store_repair_code);
				viewHolder.cateName = (TextView) convertView.findViewById(R.id.store_repair_cate_name);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (RepairViewHolder) convertView.getTag();
			}

			RepairOrder repairOrder = list.get(position);
			viewHolder.repairCode.setText(repairOrder.getRepairOrderCode());
			viewHolder.cateName.setText(repairOrder.getCateName());

			return convertView;
		}
		
	}
	
	class RepairViewHolder {
		private TextView repairCode;
		private TextView cateName;
	}
	
}
