/*
 * Shows a pull-to-refresh list of journal entries and opens actions for them. initViews reads the
 * activity's type extra, sets DiaryListAdapter2 over the shared data list and starts one
 * background load. The project type loads project journals, and every other type loads personal
 * journals. Each load task appends its result to data, hands data to the adapter through setList
 * and refreshes the list. Row clicks return through DiaryItemClickListener, which opens either the
 * submit screen for a result or a weekly-trend web page; a result code of 588 clears data and
 * loads again.
 */
package com.selnedor.ui.diary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志列表
 */
public class DiaryListFragment extends Fragment {
    private Context mContext;

    private PullToRefreshListView mPullToRefreshListView;
    private DiaryListAdapter2 adapter;
    private ListView mListView;

    /**
     * Shared list that the load tasks only append to; the adapter keeps its own deduplicated copy
     * of it.
     */
    private List<JournalData> data;

    /**
     * Taken from the activity's type extra. "project" selects project journals and the project
     * variant of the trend page.
     */
    private String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_write_diary, container, false);
        mContext = getActivity();
        initViews(view);
        return view;
    }

    private void initViews(View root) {
        // Concatenating "" turns a missing extra into the text "null", so type is never a null
        // reference in the equals calls that follow.
        type = getActivity().getIntent().getStringExtra("type")+"";
        mPullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.listView);
        mListView = mPullToRefreshListView.getRefreshableView();

        data = new ArrayList<>();

        // The adapter starts over the still-empty list, and rows appear only after a task calls
        // setList.
        adapter = new DiaryListAdapter2(getActivity(), data);
        adapter.setListener(new DiaryItemClickListener());

        mListView.setAdapter(adapter);
        mListView.setDivider(getResources().getDrawable(R.color.transparent));

        // Both non-project branches start the same personal load.
        if (type.equals("project")){
            // 加载项目日志
            new LoadProjectDiariesTask().execute2(new String[0]);
        } else{
            // 加载所有人的日志
            if (type.equals("person")){
                new LoadAllDiariesTask().execute2(new Void[0]);
            }
            // 加载我的日志
            else {
                new LoadAllDiariesTask().execute2(new Void[0]);
            }
        }

        mPullToRefreshListView.setOnRefreshListener(new RefreshListener());
        mPullToRefreshListView.setScrollLoadEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 588 reloads. The request code is not checked, so any activity started
        // from here that returns 588 triggers the reload.
        if (resultCode == 588) {
            // Cleared first because the load tasks append to data rather than replace it.
            this.data.clear();
            if (type.equals("project")){
                // 加载项目日志
                new LoadProjectDiariesTask().execute2(new String[0]);
            } else{
                if (type.equals("person")){
                    new LoadAllDiariesTask().execute2(new Void[0]);
                }
                else {
                    new LoadAllDiariesTask().execute2(new Void[0]);
                }
            }

            mPullToRefreshListView.scrollTo(0, 0);
        }
    }

    /**
     * Pull-down and pull-up only end the refresh indicator at once. Neither one reloads or pages
     * data, so new entries arrive only through onActivityResult.
     */
    private class RefreshListener implements
            PullToRefreshBase.OnRefreshListener<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            mPullToRefreshListView.onPullDownRefreshComplete();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            mPullToRefreshListView.onPullUpRefreshComplete();
        }
    }

    /**
     * Loads personal journals; the dialog opened in onPreExecute2 is dismissed and cleared in
     * onPostExecute2.
     */
    private class LoadAllDiariesTask extends BackgroundTask<Void, List<JournalData>> {
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute2() {
            mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.loading, true, false, mProgressDialog);
        }

        @Override
        protected List<JournalData> doInBackground2(
                Void... params) {
            List<JournalData> bean = JournalClient.getPersonalJournal();
            return bean;
        }

        @Override
        protected void onPostExecute2(List<JournalData> result) {
            // A null or empty result adds nothing, but the adapter is still refreshed and the
            // dialog closed.
            if (result != null && result.size() > 0) {
                data.addAll(result);
            }
            adapter.setList(data);
            adapter.notifyDataSetChanged();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Follows the same flow as LoadAllDiariesTask but fetches project journals; its String
     * parameters are not read.
     */
    private class LoadProjectDiariesTask extends BackgroundTask<String, List<JournalData>> {
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute2() {
            mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.loading, true, false, mProgressDialog);
        }

        @Override
        protected List<JournalData> doInBackground2(
                String... params) {
            List<JournalData> bean = JournalClient.getProjectJournal();
            return bean;
        }

        @Override
        protected void onPostExecute2(List<JournalData> result) {
            if (result != null && result.size() > 0) {
                data.addAll(result);
            }
            adapter.setList(data);
            adapter.notifyDataSetChanged();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * 日志列表点击事件
     */
    private class DiaryItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick(int position, View view) {
            // Both row controls share this callback, so the clicked view's id decides the action.
            if (view.getId() == R.id.submit_diary){
                // The entry goes out as a Serializable extra, so the cast throws at runtime if
                // JournalData is not Serializable. The request code is 589, while onActivityResult
                // reacts to result code 588.
                Intent intent = new Intent(mContext, SubmitDiaryActivity.class);
                // The position is used to look up the item shown by the adapter.
                intent.putExtra("diary", (Serializable) adapter.getItem(position));
                intent.putExtra("type", type);
                startActivityForResult(intent, 589);
            }else if (view.getId() == R.id.trend){
            //  一周趋势
                JournalData info = adapter.getItem(position);
                // The trend page gets the sender's user id, project id and journal date as query
                // parameters. The person type and the default type build the same URL, which also
                // has the journal flag and job ids, while the project type leaves those two out.
                String client_id = info.getSentUserId();
                String weekTrendURL="";
                if (type.equals("project") ) {
                    // 项目日志
                    weekTrendURL = "http://203.0.113.10:5700/qpi/page/app/mobile/repaire/page/dailyProject.html" + "?userId=" + client_id + "&projectId=" + info.getProjectId() + "&journalDate=" + info.getJournalDate();
                }else if (type.equals("person")){
                    // 个人日志
                    weekTrendURL = "http://203.0.113.10:5700/qpi/page/app/mobile/repaire/page/dailyPersonal.html" + "?userId=" + client_id + "&journalFlag=" + info.getJournalFlag() +
                            "&projectId=" + info.getProjectId() + "&journalDate=" + info.getJournalDate() + "&jobIds=" + info.getJobIds();
                }else{
                    // 我的日志
                    weekTrendURL = "http://203.0.113.10:5700/qpi/page/app/mobile/repaire/page/dailyPersonal.html" + "?userId=" + client_id + "&journalFlag=" + info.getJournalFlag() +
                            "&projectId=" + info.getProjectId() + "&journalDate=" + info.getJournalDate() + "&jobIds=" + info.getJobIds();
                }

                Intent intent = new Intent(mContext, DiaryWebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", weekTrendURL);
                intent.putExtra("WEB_VIEW_TITLE","一周趋势");
                startActivity(intent);
            }
        }
    }
}
