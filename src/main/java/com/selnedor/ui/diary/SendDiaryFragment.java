/*
 * Shows a pull-to-refresh list of journal entries fetched through JournalClient.getSentJournal
 * five at a time, and opens a web page for a tapped entry. onCreateView stores the inflated view
 * and calls initViews, which sets up the list and adapter and starts the first SendLoadTask.
 * onHiddenChanged reloads from the start each time the fragment reappears, and pulling up fetches
 * the next batch. Each SendLoadTask shows a progress dialog, fetches in doInBackground2, clearing
 * the list first when the request is for "0", then appends the batch to the data list behind
 * DiaryListAdapter. The type intent extra selects the filter argument and the page opened on
 * click.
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
import android.widget.Toast;

import com.talvifen.thread.BackgroundTask;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

public class SendDiaryFragment extends Fragment {
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    /**
     * Backs the adapter and is read by the click listener, so list positions and data indexes
     * match.
     */
    private List<JournalData> data;
    private DiaryListAdapter adapter;
    /**
     * First request argument; starts at "0" and afterwards takes the value of times on each
     * pull-up.
     */
    private String pageNum = "0";
    /**
     * Count of entries loaded before the current request, set in doInBackground2 and raised by 5
     * on each pull-up. Example: with 10 entries loaded, times is 10, a pull-up makes it 15 and
     * requests "15".
     */
    private int times = 0;
    private Context mContext;
    /**
     * Kept as a field, though only onCreateView uses it, to hand it to initViews and return it.
     */
    private View rootView;
    private String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_send_diary, null);
        mContext = getActivity();
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        if (hidden) {
            NoticeLogger.info("send隐藏");
        } else {
            NoticeLogger.info("send显示");

            // Clears and resets to "0" so the reload replaces the list instead of adding to it;
            // times is brought back to 0 by the task reading the emptied list.
            data.clear();
            pageNum = "0";
            SendLoadTask sendLoadTask = new SendLoadTask();
            if (type.equals("project")) {
                sendLoadTask.execute2(pageNum, "0");
            } else if (type.equals("person")) {
                sendLoadTask.execute2(pageNum, "1,2,3,4,5");
            } else {
                sendLoadTask.execute2(pageNum, "1,2,3,4,5");
            }
        }
        super.onHiddenChanged(hidden);
    }

    private void initViews(View view) {

        // A null extra becomes the text "null", so later equals calls are made on a non-null
        // string and fall to the last branch.
        type = "" + getActivity().getIntent().getStringExtra("type");

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);

        mListView = mPullToRefreshListView.getRefreshableView();
        data = new ArrayList<JournalData>();
        adapter = new DiaryListAdapter(getActivity(), data);
        mListView.setAdapter(adapter);
        adapter.setListener(new SendItemClickListener());
        mPullToRefreshListView.setOnRefreshListener(new SendRefreshListener());
        mPullToRefreshListView.setScrollLoadEnabled(true);

        // Only "project" uses "0" as the filter; "person", any other value and a missing extra all
        // send "1,2,3,4,5".
        SendLoadTask sendLoadTask = new SendLoadTask();
        if (type.equals("project")) {
            sendLoadTask.execute2(pageNum, "0");
        } else if (type.equals("person")) {
            sendLoadTask.execute2(pageNum, "1,2,3,4,5");
        } else {
            sendLoadTask.execute2(pageNum, "1,2,3,4,5");
        }

        mListView.setDividerHeight(20); // 分割线高度
        mListView.setDivider(getResources().getDrawable(R.color.gray)); // 为ListView列表设置分割线，其值可以是资源文件，颜色值，Drawable等
    }


    private class SendRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-down performs no reload; it only shows a hint to swipe up and finishes the
            // pull-down state.
            Toast.makeText(getActivity(), "请上滑加载更多日志", Toast.LENGTH_SHORT).show();
            mPullToRefreshListView.onPullDownRefreshComplete();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Steps by the batch size of 5 past the entries already shown to form the next
            // request.
            times += 5;
            pageNum = times + "";

            SendLoadTask sendLoadTask = new SendLoadTask();
            if (type.equals("project")) {
                sendLoadTask.execute2(pageNum, "0");
            } else if (type.equals("person")) {
                sendLoadTask.execute2(pageNum, "1,2,3,4,5");
            } else {
                sendLoadTask.execute2(pageNum, "1,2,3,4,5");
            }

        }
    }

    private class SendItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick(int position, View v) {
            // The index comes from the adapter over data, so it refers to this list.
            JournalData journalData = data.get(position);

            String sentUserId = journalData.getSentUserId();

            String urlPath = "";
            // For "project" the query carries sender, project and date; other types open the
            // personal page and add journalFlag and jobIds. Values go into the URL as they are.
            if (type.equals("project")) {
                String projectId = journalData.getProjectId();
                String journalDate = journalData.getJournalDate();
                urlPath = "http://203.0.113.10:5700/qpi/page/app/mobile/repaire/page/dailyProject.html?userId=" + sentUserId + "&" + "projectId=" + projectId + "&journalDate=" + journalDate;
            } else if (type.equals("person")) {
                String journalFlag = journalData.getJournalFlag();
                String projectId = journalData.getProjectId();
                String journalDate = journalData.getJournalDate();
                String jobIds = journalData.getJobIds();

                urlPath = "http://203.0.113.10:5700/qpi/page/app/mobile/repaire/page/dailyPersonal.html?userId=" + sentUserId + "&" + "journalFlag=" + journalFlag + "&projectId="
                        + projectId + "&journalDate=" + journalDate + "&jobIds=" + jobIds;
            } else {
                String journalFlag = journalData.getJournalFlag();
                String projectId = journalData.getProjectId();
                String journalDate = journalData.getJournalDate();
                String jobIds = journalData.getJobIds();

                urlPath = "http://203.0.113.10:5700/qpi/page/app/mobile/repaire/page/dailyPersonal.html?userId=" + sentUserId + "&" + "journalFlag=" + journalFlag + "&projectId="
                        + projectId + "&journalDate=" + journalDate + "&jobIds=" + jobIds;
            }
            // Passes the address and a fixed title to DiaryWebViewActivity under the WEB_VIEW_URL
            // and WEB_VIEW_TITLE keys.
            Intent intent = new Intent(mContext, DiaryWebViewActivity.class);
            intent.putExtra("WEB_VIEW_URL", urlPath);
            intent.putExtra("WEB_VIEW_TITLE", "一周趋势");
            startActivity(intent);
        }
    }

    private class SendLoadTask extends BackgroundTask<String, List<JournalData>> {

        /**
         * Held per task so the dialog shown in onPreExecute2 is the one dismissed in
         * onPostExecute2.
         */
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute2() {
            mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.loading, true, false, mProgressDialog);
        }

        @Override
        protected List<JournalData> doInBackground2(String... values) {

            ArrayList<JournalData> journalDataList = null;

            // A request for "0" is a fresh start, so the list is emptied before fetching; both
            // branches make the same call with values[0] as pageNum, "5" as batch size and
            // values[1] as filter.
            if (values[0].equals("0")) {
                data.clear();
                journalDataList = JournalClient.getSentJournal(values[0], "5", values[1]);
            } else {
                journalDataList = JournalClient.getSentJournal(values[0], "5", values[1]);
            }
            // Measured before onPostExecute2 appends the batch, so times is the count from before
            // this request, 0 after a fresh start.
            times = data.size();
            return journalDataList;
        }

        @Override
        protected void onPostExecute2(List<JournalData> journalDatas) {
            // Only a non-empty result changes data, but the adapter update and pull-up completion
            // run every time, so the footer leaves its loading state even on an empty page.
            if (journalDatas != null && journalDatas.size() > 0) {
                data.addAll(journalDatas);
            }
            adapter.updateList(data);
            mPullToRefreshListView.onPullUpRefreshComplete();

            // Dismissed and released once the batch is shown, so the finished task keeps no
            // dialog.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

    }
}
