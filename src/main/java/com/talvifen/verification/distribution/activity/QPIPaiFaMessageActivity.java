/*
 * Lists stored distribution-task messages from an account-scoped DatabaseHelper as a read-only
 * chat list, loading the newest window on open. Delete and chat-message broadcasts rerun the load,
 * while a new-task broadcast appends its message directly and marks unread messages read. Tapping
 * a row that carries a task id opens the task detail screen. Pull-down refresh is switched off,
 * though a listener that widens the window by 12 older rows is attached.
 */
package com.talvifen.verification.distribution.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.util.AppUtils;
import com.selnedor.model.ChatMessage;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.DatabaseHelper;

import java.util.ArrayList;

public class QPIPaiFaMessageActivity extends BaseActivity {

    /**
     * The activity itself, used for intents, toasts and the cast to Activity for transitions.
     */
    private Context mContext;
    private PullToRefreshListView mPullListView;
    private ListView chatListview;
    private ArrayList<ChatMessage> messageList;
    private PaiFaMessageAdapter chatAdapter;
    private DatabaseHelper sqliteManage;
    /**
     * Rows [offset, count) of the message type are shown; with count 30 the first load sets offset
     * 30-12=18 and loads 12 rows.
     */
    private int offset = 0, count = 0;
    /**
     * Only the first load starts from count; later loads step 12 further back from the current
     * offset, so with count 30 the second shows 24 rows from offset 6 and the third all 30.
     */
    private boolean isFirstLoad = true;
    private Button btnRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mContext = this;
        String account = QPIApplication.getPreference("userAccount", "");
        // Database is per account and is closed in onDestroy.
        sqliteManage = new DatabaseHelper(this, account);
        initViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NEW_DISTRIBUTION_TASK_ACTION");
        intentFilter.addAction("message_delete_action");
        intentFilter.addAction("com.selnedor.ui.chatmessage");
        registerReceiver(mReceiver, intentFilter);

        loadMessages();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.paifa_task_message);
        btnRight = (Button) findViewById(R.id.btnRight);
        // The chat layout is reused without its right button and text input, leaving a read-only
        // list.
        btnRight.setVisibility(View.GONE);
        findViewById(R.id.view_main).setBackgroundColor(getResources().getColor(R.color.project_list_view_bg_color));
        findViewById(R.id.llTextChat).setVisibility(View.GONE);

        mPullListView = (PullToRefreshListView) findViewById(R.id.chatListview);
        mPullListView.setBackgroundResource(R.color.project_list_view_bg_color);
        chatListview = mPullListView.getRefreshableView();
        chatListview.setDivider(null);
        chatListview.setSelector(R.color.transparent);
        mPullListView.setPullRefreshEnabled(false);

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Recounts, steps offset back 12 rows with a floor of 0, reloads the whole window
                // and keeps the previously first row in view.
                count = sqliteManage.countChatMessagesByType("order_rush_message");
                int scollNumber = messageList.size();
                int newOffset = offset - 12;
                if (newOffset > 0) {
                    offset = newOffset;
                } else {
                    offset = 0;
                }
                // Removing the list from itself empties it.
                messageList.removeAll(messageList);
                sqliteManage.loadChatMessagesByType(messageList, "order_rush_message", offset, count - offset);
                chatAdapter.notifyDataSetChanged();

                // count-offset is the new size, so subtracting the old size gives the number of
                // prepended rows; old 12, count 30, offset 6 gives 24-12-1=11.
                chatListview.setSelection(count - offset - scollNumber - 1);
                mPullListView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

        });
        // The adapter shares this list, so every change to it must be followed by
        // notifyDataSetChanged.
        messageList = new ArrayList<>();
        chatAdapter = new PaiFaMessageAdapter(this, messageList);
        chatListview.setAdapter(chatAdapter);
        chatListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Depends on the adapter storing a ViewHolder as the row tag and the task id as
                // the content view's tag; a blank id opens nothing.
                PaiFaMessageAdapter.ViewHolder holder = (PaiFaMessageAdapter.ViewHolder) view.getTag();
                String taskId = (String) holder.tvMessageContent.getTag();
                if (!com.selnedor.util.AppUtils.isBlank(taskId)) {
                    Intent intent = new Intent(mContext, QPIPaiFaTaskDetailActivity.class);
                    intent.putExtra("QPI TASK ID EXTRA NAME", taskId);
                    intent.putExtra("isFromMessage", true);
                    startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });
        // Messages whose contact equals the localized title string are marked read when the screen
        // opens.
        ContentValues cv = new ContentValues();
        cv.put("flag", "flag_read");
        sqliteManage.updateUnreadMessagesByContact(cv, AppUtils.getResString(mContext, R.string.paifa_task_message));
    }

    private void loadMessages() {
        new MessageLoader().execute2();
    }

    private class MessageLoader extends BackgroundTask<Void, String> {
        private ArrayList<ChatMessage> list;

        @Override
        protected void onPreExecute2() {

        }

        @Override
        protected String doInBackground2(Void... params) {
            // Fills the local list and updates the shared count and offset; messageList is only
            // touched in onPostExecute2.
            count = sqliteManage.countChatMessagesByType("paifa_task_message");
            NoticeLogger.info("count:" + count);
            if (isFirstLoad) {
                offset = count;
            }
            int newOffset = offset - 12;
            if (newOffset > 0) {
                offset = newOffset;
            } else {
                offset = 0;
            }
            list = new ArrayList<>();
            // The length is count-offset; with count 5 the first load floors offset at 0 and loads
            // all 5.
            sqliteManage.loadChatMessagesByType(list, "paifa_task_message", offset, count - offset);
            return null;
        }

        @Override
        protected void onPostExecute2(String result) {
            // Replaces the shown rows wholesale with the loaded window.
            messageList.clear();
            if (list != null) {
                messageList.addAll(list);
            }
            chatAdapter.notifyDataSetChanged();
            if (isFirstLoad) {
                isFirstLoad = false;
            }
        }
    }

    public void onBtnBackClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sqliteManage.close();
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("message_delete_action".equals(action) || "com.selnedor.ui.chatmessage".equals(action)) {
                loadMessages();
            } else if ("NEW_DISTRIBUTION_TASK_ACTION".equals(action)) {
                ContentValues cv = new ContentValues();
                cv.put("flag", "flag_read");
                sqliteManage.updateUnreadMessagesByContact(cv, AppUtils.getResString(mContext, R.string.paifa_task_message));
                ChatMessage mcm = (ChatMessage) intent.getSerializableExtra("message");
                messageList.add(mcm);
                chatAdapter.notifyDataSetChanged();
                Toast.makeText(mContext, R.string.receive_new_task, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
