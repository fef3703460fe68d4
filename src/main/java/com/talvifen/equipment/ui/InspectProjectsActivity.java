/*
 * Fetches the user's projects with their counts from the server for one category and opens
 * EquipmentRushOnlineActivity for the tapped project. onCreate reads the manager flag and
 * category, then showLoading keeps the content hidden behind a loading layout and binds
 * ProjectsAdapter to mItems. ProjectsLoadTask downloads the response text in the background, and
 * showProjects parses it on the main thread, swaps in the new items and reveals the list.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvifen.model.IdentifiedItem;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目选择页面
 */
public class InspectProjectsActivity extends PNBaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView mTvTitle;
    private View mRootLayout;
    private View mLoadingLayout;
    private ProgressBar mProgressBar;
    private TextView mTvTips;

    private String mUserId;
    protected List<IdentifiedItem> mItemsTemp;
    /**
     * Backing list shared with mAdapter; each load replaces its contents in place.
     */
    protected List<IdentifiedItem> mItems;
    private ProjectsAdapter mAdapter;
    private PullToRefreshListView mPListView;
    private ListView mListView;
    /**
     * Defaults to 1; sent both in the request and to the next screen.
     */
    private int mCategory;
    private boolean mIsManager = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_listview);
        Intent intent = getIntent();
        mIsManager = intent.getBooleanExtra("mIsManager", false);
        mCategory = intent.getIntExtra("category", 1);
        showLoading();
        loadProjects();
    }

    private void showLoading() {
        // Empty when no user id is stored, and that value then goes into the request as is.
        mUserId = AppUtils.getStringPref(this, "userId",
                "");
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        mTvTitle.setText(getString(R.string.select_project));

        Button btn = (Button) findViewById(R.id.btnBack);
        btn.setVisibility(View.VISIBLE);
        btn = (Button) findViewById(R.id.btnRight);
        btn.setVisibility(View.INVISIBLE);

        mRootLayout = findViewById(R.id.rootLayout);
        mLoadingLayout = findViewById(R.id.loadingLayout);
        // The content stays hidden until showProjects swaps it for the loading layout.
        mRootLayout.setVisibility(View.INVISIBLE);
        mLoadingLayout.setVisibility(View.VISIBLE);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTvTips = (TextView) findViewById(R.id.loadTips);

        mPListView = (PullToRefreshListView) findViewById(R.id.listview);
        // Pull-to-refresh and scroll loading are both off, so the list loads once per onCreate.
        mPListView.setScrollLoadEnabled(false);
        mPListView.setPullRefreshEnabled(false);
        mListView = mPListView.getRefreshableView();
        mListView.setSelector(getResources().getDrawable(R.color.transparent));
        mListView.setDivider(getResources().getDrawable(R.color.bg_color));
        mListView.setOnItemClickListener(this);
        mItems = new ArrayList<IdentifiedItem>();
        mAdapter = new ProjectsAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
    }

    public void onBtnBackClicked(View btnBack) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadProjects() {
        new ProjectsLoadTask().execute(new Integer[0]);
    }

    public void btnLeftClicked(View v) {
        finish();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's getItem returns the IdentifiedItem itself, so the cast holds.
        IdentifiedItem item = (IdentifiedItem) adapterView.getAdapter().getItem(i);
        Intent intent = new Intent(this, EquipmentRushOnlineActivity.class);
        // Passes the project id with the manager flag and category read at launch.
        intent.putExtra("mProjectId", item.getId());
        intent.putExtra("mIsManager", mIsManager);
        intent.putExtra("category", mCategory);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from a started screen also closes this one.
        if (resultCode == Activity.RESULT_OK) {
            this.finish();
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Shows each item's name and its count in parentheses.
     */
    class ProjectsAdapter extends BaseAdapter {

        private List<IdentifiedItem> mItems;
        private LayoutInflater mInflater;

        public ProjectsAdapter(Context context, List<IdentifiedItem> mItems) {
            this.mItems = mItems;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ProjectsViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.module_item, null);
                holder = new ProjectsViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.tvName);
                holder.tvCounts = (TextView) view.findViewById(R.id.tvCounts);
                holder.tvCounts.setVisibility(View.VISIBLE);
                view.setTag(holder);
            } else {
                holder = (ProjectsViewHolder) view.getTag();
            }
            IdentifiedItem item = mItems.get(i);
            holder.tvName.setText(item.getName());
            // For example, a count of 5 is shown as "(5)".
            holder.tvCounts.setText("(" + item.getCount() + ")");
            return view;
        }

        class ProjectsViewHolder {
            TextView tvName;
            TextView tvCounts;
        }
    }

    class ProjectsLoadTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... integers) {
            return fetchProjectsFromServer(integers);
        }

        @Override
        protected void onPostExecute(String s) {
            showProjects(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds a GET request with userId and lpCategory and reads the whole stream as UTF-8
         * text. It returns an empty string when the stream is null or reading throws IOException.
         */
        protected String fetchProjectsFromServer(Integer... integers) {
            try {
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getProjectByUserTI.do?userId="
                        + mUserId + "&lpCategory=" + mCategory;
                new XmlParseTool();
                NoticeLogger.info("load projects url:" + url);
                InputStream ins = XmlParseTool.openUrlStream(url, false);
                if (ins != null) {
                    return new String(JsonUtils.readStreamToBytes(ins), "UTF-8");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Runs on the main thread, so it can switch the layouts and change the list the adapter
         * reads.
         */
        protected void showProjects(String result) {
            super.onPostExecute(result);
            NoticeLogger.info("result:" + result);
            mRootLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            List<IdentifiedItem> list = JsonUtils.parseProjectList(result);
            // Clearing and refilling keeps the same list object that mAdapter holds, so a single
            // notify redraws it.
            mItems.clear();
            mItems.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
    }
}
