/*
 * Lets the user pick people for a repair task from a server list and hands the picks back to the
 * caller. onCreate reads the task id, project id and any earlier picks from the Intent, and
 * onResume, the search button and both pull gestures each build a query URL. Each query runs a
 * PeopleLoadTask, which fetches and parses the XML off the main thread and then replaces or
 * extends mPeopleList on it. The page and mKeyName fields are shared by these handlers and read
 * back in onPostExecute to decide between replacing and appending. Row checkboxes update the two
 * selection lists, and the right button returns the selected people as the result.
 */
package com.talvifen.maintain.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class AddPeopleActivity extends BaseActivity{
	private TextView mTvTitle;
	private Button back;
	private EditText searchText;
	private TextView btSearch;
	
	private PullToRefreshListView listviewChoosen;
	private ListView mListView;
	private List<UserInfo2> mPeopleList;
	/**
	 * The people ticked so far; checking a row adds to this list and unchecking removes from it,
	 * and onBtnRightClicked returns it.
	 */
	private List<UserInfo2> mSelectedList;
	/**
	 * User names of the selected people, kept alongside mSelectedList; the adapter decides each
	 * checkbox state from this list, so rows are matched by name rather than by object.
	 */
	private List<String> mSelectedPeopleNames;
	private String mRepairOrderId;
	private Context mContext;
	private ProgressDialog mProgressDialog = null;
	private PeopleAdapter mAdapter;
	private String mUserId;
	/**
	 * 1-based page number sent as startIndex; pull-up raises it, search and pull-down set it back
	 * to 1.
	 */
	private int page = 1;
	// The keyword of the last search, which the list's further pages and reloads keep
	private String mKeyName = "";
	private String mProjectId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_people);
		mContext = this;
		mPeopleList = new ArrayList<UserInfo2>();
		mSelectedPeopleNames = new ArrayList<String>();
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		Intent intent = getIntent();
		// getExtras() must be non-null and carry repairOrderId and projectId, otherwise this line
		// throws before the screen is built.
		mRepairOrderId = (String) intent.getExtras().get(
				"repairOrderId");
		mProjectId = (String) intent.getExtras().get(
				"projectId");
		mSelectedList = (List<UserInfo2>) intent
				.getSerializableExtra("selectedPeople");
		
		if (mSelectedList == null) {
			mSelectedList = new ArrayList<UserInfo2>();
		}
		// Seeding the names from the earlier picks makes those people show up already checked when
		// the list loads.
		for (UserInfo2 selected : mSelectedList) {
			mSelectedPeopleNames.add(selected.getUserName());
		}
		
		initViews();
	}
	
	private void initViews() {
		// title
		mTvTitle = (TextView) this.findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.task_add_people);
		}
		back=(Button) this.findViewById(R.id.btnRight);
		back.setText("提交");
		searchText = (EditText) findViewById(R.id.etSearch);
		btSearch= (TextView) findViewById(R.id.tvSearch);
		btSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(AppUtils.isNetworkAvailable(mContext))
				{
					// A new search starts again from page 1, and its URL carries no startIndex, so
					// onPostExecute replaces the list.
					page = 1;
					mKeyName = searchText.getText().toString();
					String url = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_findDulistKeyTI.do?taskId="
							+ mRepairOrderId
							+ "&projectId="
							+ mProjectId+"&keyName="+Uri.encode(mKeyName);
					new PeopleLoadTask(url).execute();				
				}
			}
		});
		listviewChoosen = (PullToRefreshListView) findViewById(R.id.listChoosen);
		listviewChoosen.setScrollLoadEnabled(true);
		listviewChoosen.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting page to 1 makes onPostExecute clear the list instead of appending; the
				// whole list comes back, so the search keyword is dropped.
				page = 1;
				mKeyName = "";
				String url = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_findDulistKeyTI.do?taskId="
						+ mRepairOrderId
						+ "&projectId="
						+ mProjectId+"&startIndex="+page;
				new PeopleLoadTask(url).execute();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// For example, a pull-up on page 1 asks for startIndex=2 with the same keyword;
				// mPullUp lets onPostExecute undo the increment if that load fails.
				page += 1;
				String url = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_findDulistKeyTI.do?taskId="
						+ mRepairOrderId
						+ "&projectId="
						+ mProjectId+"&startIndex="+page+"&keyName="+Uri.encode(mKeyName);
				PeopleLoadTask task = new PeopleLoadTask(url);
				task.mPullUp = true;
				task.execute();
			}
		});
		mListView = listviewChoosen.getRefreshableView();
		mAdapter = new PeopleAdapter(this, mPeopleList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setDivider(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate. If page is above 1 it asks
		// for that page again and appends, and users already in the list are skipped.
		if(AppUtils.isNetworkAvailable(mContext))
		{
			String url = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_findDulistKeyTI.do?taskId="
					+ mRepairOrderId
					+ "&projectId="
					+ mProjectId+"&startIndex="+page+"&keyName="+Uri.encode(mKeyName);
			new PeopleLoadTask(url).execute();
		}
	}

	// Selection is handled by the row checkbox, so row clicks do nothing
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};


	private class PeopleLoadTask extends
			AsyncTask<Void, Void, List<UserInfo2>> {
		private String mUrl;
		private boolean mPullUp;

		public PeopleLoadTask(String url) {
			super();
			mUrl = url;
		}

		@Override
		protected List<UserInfo2> doInBackground(Void... params) {

			XmlParseTool xmlParseTool = new XmlParseTool();
			List<UserInfo2> users = null;
			try {
				// Any of the four caught exceptions leaves users null, which onPostExecute reports
				// as a load failure.
				users = xmlParseTool.parseUserList(XmlParseTool.getUrlResponse(mUrl, true));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return users;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The returned dialog is stored in the shared field, so onPostExecute dismisses
			// whichever dialog the latest task showed.
			mProgressDialog = AppUtils.showProgressDialogById(mContext,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected void onPostExecute(List<UserInfo2> result) {

			super.onPostExecute(result);
			// Both refresh indicators are finished, whichever gesture started the load or even if
			// none did.
			listviewChoosen.onPullDownRefreshComplete();
			listviewChoosen.onPullUpRefreshComplete();
			mProgressDialog.dismiss();
			if (result != null) {
				// A search URL carries no startIndex, so its results always replace the list
				// whatever page holds.
				if (!mUrl.contains("startIndex"))
				{
					mPeopleList.clear();	
				}else {
					// Paged loads replace the list only for page 1; later pages are appended below
					// what is already there.
					if (page == 1) {
						mPeopleList.clear();
					}
				}
				for (int i = 0; i < result.size(); i++) {
					UserInfo2 user = result.get(i);
					// contains() relies on UserInfo2 equality, so a user that an overlapping page
					// returns again is not added twice.
					if (!mPeopleList.contains(user)) {
						mPeopleList.add(user);
					}
				}
				// Called after merging and before the redraw, so the current user never appears
				// even briefly.
				removeSelf();
				mAdapter.notifyDataSetChanged();
			} else {
				// Example: a pull-up moved page from 2 to 3 and failed, so page goes back to 2 and
				// the next pull-up asks for 3 again.
				if (mPullUp) {
					page -= 1;
				}
				Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	
	private class PeopleAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private List<UserInfo2> peopleList;

		public PeopleAdapter(Context context, List<UserInfo2> list) {
			this.mInflater = LayoutInflater.from(context);
			// The adapter keeps the activity's own list object, so changes made in onPostExecute
			// show up after notifyDataSetChanged.
			peopleList = list;
		}

		@Override
		public int getCount() {
			return peopleList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when no recycled view is offered and caches its child views in
			// the tag for later reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_addpeople_infalter, null);
				holder = new ViewHolder();
				holder.state = (TextView) convertView
						.findViewById(R.id.peopleState);
				holder.name = (TextView) convertView
						.findViewById(R.id.people_name);
				holder.choose = (CheckBox) convertView
						.findViewById(R.id.choose_people);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final UserInfo2 user = peopleList.get(position);
			// States "0" and "1" set a styled label; any other state clears the label and its
			// background.
			if (user.getState().equals("0")) {
				holder.state
						.setBackgroundResource(R.drawable.back_green_border);
				holder.state.setTextColor(getResources().getColor(
						R.color.border_green_text));
				holder.state.setText("空闲");
			}else if(user.getState().equals("1")){
				holder.state
						.setBackgroundResource(R.drawable.back_orange_border);
				holder.state.setTextColor(getResources().getColor(
						R.color.border_orange_text));
				holder.state.setText("维修");
			}else {
				holder.state.setBackgroundResource(0);
				holder.state.setText("");
			}
			if (mSelectedPeopleNames.contains(user.getUserName())) {
				holder.choose.setChecked(true);
			} else {
				holder.choose.setChecked(false);
			}
			holder.name.setText(user.getUserName());
			// The listener is set again on every bind, so a recycled row acts on its current user
			// rather than the one it showed before.
			holder.choose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The checkbox has already toggled when this runs, so isChecked() gives the
					// new state: checked adds the person to both lists and unchecked removes them
					// from both.
					if (((CheckBox) v).isChecked()) {
						if (!mSelectedList.contains(user.getUserName())) {
							mSelectedPeopleNames.add(user.getUserName());
							mSelectedList.add(peopleList.get(position));
						}
					} else {
						mSelectedPeopleNames.remove(user.getUserName());
						mSelectedList.remove(peopleList.get(position));
					}
					// Redraws the rows so every row showing the same name updates its checkbox.
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds the three child views of one row so getView avoids repeated findViewById calls.
	 */
	public final class ViewHolder {
		public TextView state;
		public CheckBox choose;
		public TextView name;

	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	public void onBtnRightClicked(View view) {
		Intent intent = new Intent();
		// The cast works for the ArrayList kinds created or received in onCreate; the caller
		// receives it under result code 2.
		intent.putExtra("selectedList", (Serializable) mSelectedList);
		setResult(2, intent);
		finish();
	}
	
	// The current user is never offered as a candidate
	private void removeSelf() {
		// A bare UserInfo2 with only the id set; whether remove() finds the real entry depends on
		// UserInfo2 equality.
		UserInfo2 userInfo = new UserInfo2();
		userInfo.setUserId(mUserId);
		mPeopleList.remove(userInfo);
	}

}
