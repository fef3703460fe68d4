/*
 * Shows the distinct values of one filter and hands the tapped value back to the caller as a
 * result. onCreate reads the caller name and the filter label from the intent. initViews binds an
 * adapter to a shared list and starts FilterOptionsLoader, which queries the content provider off
 * the main thread and then refills that list. The caller name picks the query and its selection,
 * and the filter label picks the column read from each row. Tapping a row finishes the activity
 * with RESULT_OK and that row's text under "filter_name".
 */
package com.talvifen.maintain.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity lists the options of one filter, such as fields,
 * areas, projects or categories, and returns the chosen one.
 */
public class FilterLastActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;

	private BaseAdapter mAdapter;

	/**
	 * Backing list shared by reference with FilterListAdapter, so changes made here show after
	 * notifyDataSetChanged; after loading, row 0 holds the filter's own label when it is one of
	 * the four known labels.
	 */
	private ArrayList<String> mLists;
	
	/**
	 * Caller name from the "in_from_where" extra; it chooses which query queryOptions runs.
	 */
	private String mInFrom;
	
	/**
	 * Localized label from the "filter_name" extra, compared with the all_field, all_area,
	 * all_project and all_cate strings to pick the column to read and the first row.
	 */
	private String mFilterName;
	
	private Button mBtnRight;
	
	private TextView mTvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Extras are read before initViews because initViews starts the loader, whose query reads
		// both fields.
		Intent intent = getIntent();
		mInFrom = intent.getStringExtra("in_from_where");
		mFilterName = intent.getStringExtra("filter_name");
		initViews();
	}

	/**
	 * Retrieving and setting the components of the layout.
	 */
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
			mTvTitle.setOnClickListener(this);
		}
		mLists = new ArrayList<String>();
		ImageView titleImg = (ImageView)findViewById(R.id.titleImage);
		titleImg.setBackgroundResource(R.drawable.filter_image_up);
		titleImg.setVisibility(View.VISIBLE);
		mBtnRight = (Button)findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.GONE);
		mListView = (ListView)findViewById(R.id.listView);
		// The adapter is given the same list object, so populateOptions can refill it in place.
		mAdapter = new FilterListAdapter(this, mLists);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		loadFilterOptions();
	}
	
	private void loadFilterOptions() {
		FilterOptionsLoader loader = new FilterOptionsLoader();
		loader.execute();
	}
	
	/**
	 * Loads the distinct values of the current filter, depending on the calling screen.
	 */
	private class FilterOptionsLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			// Runs on a worker thread and returns null when the caller or label matches no branch.
			return queryOptions(params);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			// Runs on the main thread, so the list and adapter are changed only here and never
			// during the query.
			populateOptions(c);
		}
		
		protected Cursor queryOptions(Void... params) {
			Cursor cursor = null;
			// Help-user screens read user rows with userType '2'; populateOptions then takes the
			// three specialty columns or the team column from them, depending on the label.
			if ("HelpUserFilterActivity".equals(mInFrom)) {
				if (getString(R.string.all_field).equals(mFilterName) || getString(R.string.all_area).equals(mFilterName)) {
					cursor = getContentResolver().query(QPIPhoneProvider.USER_URI,  null,  "qpi_user.userType = '2'", null, null);
				}
			} else if ("ProblemTraceActivity".equals(mInFrom)) {
				// Selects open orders of the current user: a non-empty subAction and a
				// receiptState other than '3'. The user id comes from shared preferences and
				// defaults to an empty string.
				String selection = "currId = '" + QPIApplication.sharedPreferences.getString("userId", "")
						+ "'  AND qpi_definition.subAction != ''  AND qpi_repair_order.receiptState != '3' ";
				// The distinct URI is given one column, projectName or cateName, matching the
				// column populateOptions reads for the same label.
				if (getString(R.string.all_project).equals(mFilterName)) {
					String[] columns = new String[] { "projectName"};
					cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_DISTINCT_URI, columns, selection , null, null);
				} else if (getString(R.string.all_cate).equals(mFilterName)) {
					String[] columns = new String[] { "cateName"};
					cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_DISTINCT_URI, columns, selection , null, null);
				}
			} else if ("ExpectedActivity".equals(mInFrom)) {
				// Same as the ProblemTraceActivity branch, except that receiptState must equal
				// '3'.
				String selection = "currId = '" + QPIApplication.sharedPreferences.getString("userId", "")
						+ "'  AND qpi_definition.subAction != ''  AND qpi_repair_order.receiptState = '3' ";
				if (getString(R.string.all_project).equals(mFilterName)) {
					String[] columns = new String[] { "projectName"};
					cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_DISTINCT_URI, columns, selection , null, null);
				} else if (getString(R.string.all_cate).equals(mFilterName)) {
					String[] columns = new String[] { "cateName"};
					cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_DISTINCT_URI, columns, selection , null, null);
				}
			} else if ("DoneOrderActivity".equals(mInFrom)) {
				// Only an empty subAction is required here, with no receiptState condition.
				String selection = "currId = '" + QPIApplication.sharedPreferences.getString("userId", "")
						+ "'  AND qpi_definition.subAction = '' ";
				if (getString(R.string.all_project).equals(mFilterName)) {
					String[] columns = new String[] { "projectName"};
					cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_DISTINCT_URI, columns, selection , null, null);
				} else if (getString(R.string.all_cate).equals(mFilterName)) {
					String[] columns = new String[] { "cateName"};
					cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_DISTINCT_URI, columns, selection , null, null);
				}
			}
			// Null for an unknown caller, or for a label this caller has no branch for, such as
			// all_area from ProblemTraceActivity.
			return cursor;
		}

		protected void populateOptions(Cursor cursor) {
			super.onPostExecute(cursor);
			// Empties the list so a reload does not stack on earlier entries.
			mLists.removeAll(mLists);
			if (cursor != null) {
				// Each value is added once and empty values are skipped, so first-seen order is
				// kept. Example: specialty rows (A, B, empty) and (A, C, B) give [A, B, C].
				for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
					if (getString(R.string.all_field).equals(mFilterName)) {
						String specialtyOne = cursor.getString(cursor.getColumnIndex("specialtyOne"));
						String specialtyTwo = cursor.getString(cursor.getColumnIndex("specialtyTwo"));
						String specialtyThree = cursor.getString(cursor.getColumnIndex("specialtyThree"));
						if (!mLists.contains(specialtyOne)&&!AppUtils.isEmpty(specialtyOne)) {
							mLists.add(specialtyOne);
						}
						if (!mLists.contains(specialtyTwo)&&!AppUtils.isEmpty(specialtyTwo)) {
							mLists.add(specialtyTwo);
						}
						if (!mLists.contains(specialtyThree)&&!AppUtils.isEmpty(specialtyThree)) {
							mLists.add(specialtyThree);
						}
					} else if (getString(R.string.all_area).equals(mFilterName)) {
						String areaName = cursor.getString(cursor.getColumnIndex("team"));
						if (!mLists.contains(areaName) && !AppUtils.isEmpty(areaName)) {
							mLists.add(areaName);
						}
					} else if (getString(R.string.all_project).equals(mFilterName)) {
						String projectName = cursor.getString(cursor.getColumnIndex("projectName"));
						if (!mLists.contains(projectName) && !AppUtils.isEmpty(projectName)) {
							mLists.add(projectName);
						}
					} else if (getString(R.string.all_cate).equals(mFilterName)) {
						String cateName = cursor.getString(cursor.getColumnIndex("cateName"));
						if (!mLists.contains(cateName) && !AppUtils.isEmpty(cateName)) {
							mLists.add(cateName);
						}
					}
				}
				// Closed here because this is the cursor's last use.
				cursor.close();
			}
			// The label is inserted at row 0 even when the cursor was null or empty, so the
			// example becomes [all_field, A, B, C] and tapping row 0 returns the label itself.
			if (getString(R.string.all_field).equals(mFilterName)) {
				mLists.add(0, getString(R.string.all_field));
			} else if (getString(R.string.all_area).equals(mFilterName)) {
				mLists.add(0, getString(R.string.all_area));
			} else if (getString(R.string.all_project).equals(mFilterName)) {
				mLists.add(0, getString(R.string.all_project));
			} else if (getString(R.string.all_cate).equals(mFilterName)) {
				mLists.add(0, getString(R.string.all_cate));
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returning to the previous activity.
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mLists directly, which matches the rows because the adapter uses the
		// same list.
		String name = mLists.get(position);
		Intent extra = new Intent();
		extra.putExtra("filter_name", name);			
		// The caller receives the chosen text under "filter_name"; leaving by the back button
		// gives no RESULT_OK.
		setResult(Activity.RESULT_OK, extra);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * The view holder to manage the current view.
	 */
	class FilterItemHolder {
		private TextView name;
		private ImageView image;
	}
	
	/**
	 * The adapter for the list of the options to be chosen from.
	 */
	private class FilterListAdapter extends BaseAdapter {
	
		private Context mContext;
	
		private List<String> mLists;
		
		public FilterListAdapter(Context context, List<String> lists) {
			super();
			this.mContext = context;
			this.mLists = lists;
		}
	
		@Override
		public int getCount() {
			return mLists.size();
		}
	
		@Override
		public Object getItem(int position) {
			// Returns the position, not the string; onItemClick reads mLists itself.
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FilterItemHolder filterItemHolder = null;
	
			// A recycled row reuses the holder stored in its tag and skips the findViewById calls;
			// a newly inflated row also hides the arrow image.
			if (convertView == null) {
				filterItemHolder = new FilterItemHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
				filterItemHolder.name = (TextView) convertView.findViewById(R.id.tvContent);
				filterItemHolder.image= (ImageView)convertView.findViewById(R.id.ivArrow);
				filterItemHolder.image.setVisibility(View.GONE);
				convertView.setTag(filterItemHolder);
			} else {
				filterItemHolder = (FilterItemHolder) convertView.getTag();
			}
			String name= mLists.get(position);
			filterItemHolder.name.setText(name);
			return convertView;
		}
	
	}
}
