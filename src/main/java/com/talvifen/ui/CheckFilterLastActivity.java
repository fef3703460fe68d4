/*
 * Shows the distinct values of one task filter, picked by the "filter_name" extra, and hands the
 * chosen value back to the calling screen. onCreate reads the caller's screen name and the current
 * value of all six filters from the intent, then initViews binds FilterAdapter to the shared
 * mLists and starts LoadFilterTask. The task builds a WHERE clause from a status tied to the
 * caller, the stored user account and every filter not set to its "all" label, and queries one
 * column in the background. On the UI thread it refills mLists with the "all" label first, then
 * unique non-empty values, and tapping a row returns that text with RESULT_OK.
 */
package com.talvifen.ui;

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
 * 点击巡检任务筛选后显示选项的类
 * 
 */
public class CheckFilterLastActivity extends BaseFlingActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView mTvTitle;
	private Button mBtnRight;
	private ListView mListView;
	private BaseAdapter mAdapter;
	/**
	 * Same list instance the adapter reads, so fillFilterList only has to mutate it and call
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> mLists;
	/**
	 * Holds one of the six "all" label strings; it picks both the queried column and the first row
	 * of the list.
	 */
	private String mFilterName;
	/**
	 * Caller screen name; only four names produce a query, any other leaves the cursor null and
	 * the list holds just the label row.
	 */
	private String mInFrom;
	private String mField;
	private String mProject;
	private String mCategory;
	private String mRate;
	private String mMonth;
	private String mPeople;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = this.getIntent();
		mInFrom = intent.getStringExtra("in_from_where");
		mFilterName = intent.getStringExtra("filter_name");
		// 筛选条件的字段
		mField = intent.getStringExtra(this.getString(R.string.all_field));
		mProject = intent.getStringExtra(this.getString(R.string.all_project));
		mCategory = intent.getStringExtra(this.getString(R.string.all_category));
		mRate = intent.getStringExtra(this.getString(R.string.all_time));
		mMonth = intent.getStringExtra(this.getString(R.string.all_month));
		mPeople = intent.getStringExtra(this.getString(R.string.all_people));
		initViews();
	}

	/**
	 * 方法：初始化视图
	 * 
	 */
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(this.getString(R.string.filter));
			mTvTitle.setOnClickListener(this);
		}
		mLists = new ArrayList<String>();

		ImageView image = (ImageView) findViewById(R.id.titleImage);
		// Arrow image on the title bar; the right button is hidden because this screen only offers
		// a list.
		image.setBackgroundResource(R.drawable.filter_image_up);
		image.setVisibility(View.VISIBLE);
		mBtnRight = (Button) findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.GONE);
		// 搜索出来的结果展示在下面的列表里
		mListView = (ListView) findViewById(R.id.listView);
		// The adapter starts with an empty list and is filled when LoadFilterTask finishes.
		mAdapter = new FilterAdapter(this, mLists);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		loadFilters();
	}

	/**
	 * 方法：加载要筛选的数据
	 * 
	 */
	private void loadFilters() {
		new LoadFilterTask().execute();
	}

	/**
	 * 方法：转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so a value can sit inside a '...' SQL literal, e.g. O'Neil
		// becomes O''Neil; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Query runs in doInBackground off the UI thread, and fillFilterList runs in onPostExecute on
	 * the UI thread, where touching mLists and the adapter is allowed.
	 */
	private class LoadFilterTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFilterValues(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillFilterList(result);
		}

		protected Cursor queryFilterValues(Void... arg0) {
			Cursor c = null;
			// A missing account skips the ownership condition, so tasks of every user are counted.
			String userName = QPIApplication.sharedPreferences.getString("userAccount", null);
			String selections = "";

			// Each caller screen maps to one task status, so the list only offers values that
			// occur in tasks that screen shows.
			if ("QPIPendingTaskActivity".equals(mInFrom)) {
				selections = "status = '1'";
			} else if ("QPIDoneTaskActivity".equals(mInFrom)) {
				selections = "status = '3'";
			} else if ("QPIAllTaskActivity".equals(mInFrom)) {
				selections = "status='4'";
			} else if ("QPIProblemTrackActivity".equals(mInFrom)) {
				selections = "status = '2'";
			}
			if ("QPIPendingTaskActivity".equals(mInFrom)
					|| "QPIDoneTaskActivity".equals(mInFrom)
					|| "QPIAllTaskActivity".equals(mInFrom)
					|| "QPIProblemTrackActivity".equals(mInFrom)) {
				
				if (userName != null) {
					// Every condition prepends " AND " only when the clause already has text; e.g.
					// pending tasks, user amy and project P1 give "status = '1' AND ( userAccount
					// = 'amy' OR originaluserAccount = 'amy' ) AND project = 'P1'".
					if (!AppUtils.isEmpty(selections)) {
						selections += " AND ";
					}
					// Matches tasks the user holds now or held originally.
					selections += " ( userAccount = '" + escapeSql(userName) + "'";
					selections += " OR originaluserAccount = '" + escapeSql(userName) + "'";
					selections += " ) ";
				}
				// 筛选字段
				if (!CheckFilterLastActivity.this.getString(R.string.all_field).equals(mField)) {
					if (!AppUtils.isEmpty(selections)) {
						selections += " AND ";
					}
					selections += " qpi_task.domain = '" + escapeSql(mField) + "'";
				}
				// 筛选工程
				if (!CheckFilterLastActivity.this.getString(R.string.all_project).equals(mProject)) {
					if (!AppUtils.isEmpty(selections)) {
						selections += " AND ";
					}
					selections += " project = '" + escapeSql(mProject) + "'";
				}
				// 筛选类别
				if (!CheckFilterLastActivity.this.getString(R.string.all_category).equals(mCategory)) {
					if (!AppUtils.isEmpty(selections)) {
						selections += " AND ";
					}
					selections += " qpi_task.category = '" + escapeSql(mCategory) + "'";
				}
				// 筛选频率
				if (!CheckFilterLastActivity.this.getString(R.string.all_time).equals(mRate)) {
					// Rate, month and people also need a non-null value, so a missing extra leaves
					// that filter out.
					if (mRate != null) {
						if (!AppUtils.isEmpty(selections)) {
							selections += " AND ";
						}
						selections += " frequece = '" + escapeSql(mRate) + "'";
					}
				}

				// 筛选日期
				if (!CheckFilterLastActivity.this.getString(R.string.all_month).equals(mMonth)) {
					if (mMonth != null) {
						if (!AppUtils.isEmpty(selections)) {
							selections += " AND ";
						}
						// Month is matched as a substring of either timestamp, so a task counts if
						// it was submitted or ended in that month.
						selections += " (submitTime LIKE '%" + escapeSql(mMonth) + "%' " + " OR endTime LIKE '%"
								+ escapeSql(mMonth) + "%') ";
					}
				}

				// 筛选人员
				if (!CheckFilterLastActivity.this.getString(R.string.all_people).equals(mPeople)) {
					if (mPeople != null) {
						if (!AppUtils.isEmpty(selections)) {
							selections += " AND ";
						}
						selections += " inspector = '" + escapeSql(mPeople) + "'";
					}
				}
				// Projects only the column belonging to the filter being chosen; fillFilterList
				// reads the same column by name.
				String[] columnNames = null;
				if (CheckFilterLastActivity.this.getString(R.string.all_field).equals(mFilterName)) {
					columnNames = new String[] { "domain" };
				} else if (CheckFilterLastActivity.this.getString(R.string.all_project).equals(mFilterName)) {
					columnNames = new String[] { "project" };
				} else if (CheckFilterLastActivity.this.getString(R.string.all_category).equals(mFilterName)) {
					columnNames = new String[] { "category" };
				} else if (CheckFilterLastActivity.this.getString(R.string.all_time).equals(mFilterName)) {
					columnNames = new String[] { "frequece" };
				} else if (CheckFilterLastActivity.this.getString(R.string.all_month).equals(mFilterName)) {
					columnNames = new String[] { "submitTime" };
				} else if (CheckFilterLastActivity.this.getString(R.string.all_people).equals(mFilterName)) {
					columnNames = new String[] { "inspector" };
				}
				c = getContentResolver().query(QPIPhoneProvider.TASK_DISTINCT_URI, columnNames, selections, null, null);
			}
			return c;
		}

		protected void fillFilterList(Cursor c) {
			super.onPostExecute(c);

			// Falls back to "domain" when mFilterName matches none of the labels.
			String columnName = "domain";
			// Removing the list from itself empties it, so reloading never appends to old entries.
			mLists.removeAll(mLists);
			if (CheckFilterLastActivity.this.getString(R.string.all_field).equals(mFilterName)) {
				// The "all" label goes first so picking row 0 clears that filter in the caller.
				mLists.add(CheckFilterLastActivity.this.getString(R.string.all_field));
				columnName = "domain";
			} else if (CheckFilterLastActivity.this.getString(R.string.all_project).equals(mFilterName)) {
				mLists.add(CheckFilterLastActivity.this.getString(R.string.all_project));
				columnName = "project";
			} else if (CheckFilterLastActivity.this.getString(R.string.all_category).equals(mFilterName)) {
				mLists.add(CheckFilterLastActivity.this.getString(R.string.all_category));
				columnName = "category";
			} else if (CheckFilterLastActivity.this.getString(R.string.all_time).equals(mFilterName)) {
				mLists.add(CheckFilterLastActivity.this.getString(R.string.all_time));
				columnName = "frequece";
			} else if (CheckFilterLastActivity.this.getString(R.string.all_month).equals(mFilterName)) {
				mLists.add(CheckFilterLastActivity.this.getString(R.string.all_month));
				columnName = "submitTime";
			} else if (CheckFilterLastActivity.this.getString(R.string.all_people).equals(mFilterName)) {
				mLists.add(CheckFilterLastActivity.this.getString(R.string.all_people));
				columnName = "inspector";
			}
			if (c != null) {
				// On an empty cursor isAfterLast is already true after moveToFirst, so the loop
				// body never runs.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String name = c.getString(c.getColumnIndex(columnName));
					// Skips repeats and empty values, and also drops a value equal to the label
					// already at the top.
					if (!mLists.contains(name) && !AppUtils.isEmpty(name)) {
						mLists.add(name);
					}
					c.moveToNext();
				}
				// Closed here because the cursor is read only once; a null cursor leaves just the
				// label row.
				c.close();
			}
			// 通知适配器,刷新列表
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 方法：返回上一个页面
	 * 
	 * @param aView
	 */
	public void onBtnBackClicked(View aView) {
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

	/**
	 * 方法：筛选后的列表适配器
	 * 
	 *
	 */
	private class FilterAdapter extends BaseAdapter {
		/**
		 * Private field shadows the activity's list but is given that same list.
		 */
		private Context mContext;
		private List<String> mLists;

		public FilterAdapter(Context context, List<String> lists) {
			this.mContext = context;
			this.mLists = lists;
		}

		@Override
		public int getCount() {
			return mLists.size();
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// Row view is built once per recycled view and its children are cached in the tag,
				// so later rows only reset the text.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				// Rows show text only; the arrow image of the shared row layout is hidden.
				holder.image.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String text = mLists.get(position);
			holder.name.setText(text);
			return convertView;
		}
	}

	class ViewHolder {
		private TextView name;
		private ImageView image;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns the chosen text, which may be the "all" label, under "filter_name".
		String name = mLists.get(position);
		// Empty intent carries only the picked text back to whoever started this screen for a
		// result.
		Intent intent = new Intent();
		intent.putExtra("filter_name", name);
		setResult(RESULT_OK, intent);
		CheckFilterLastActivity.this.finish();
	}

}
