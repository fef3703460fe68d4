/*
 * Shows the signed-in account's leave requests from a local per-account database and lets the user
 * agree to them, refuse them with a reason, or delete ones already handled. The sync button runs
 * SyncTask, which fetches records from the server and inserts only ids not already stored.
 * LoadApproveListTask then refills the shared approveList on the UI thread and refreshes the
 * adapter. It also runs on every onResume and on each "recieve_leave_approve" broadcast. Row
 * buttons call back into onClick with their row position as tag, and ApproveTask posts the
 * decision, maps the server's code to a stored status and rewrites that record.
 */
package com.selnedor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.net.HttpUtil;
import com.talvifen.util.XmlParseTool;
import com.selnedor.model.LeaveApproval;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 审批记录
 */
public class LeaveApproveActivity extends BaseFlingActivity implements
        View.OnClickListener {

    private Button btnLeft;
    private ListView mLstvApproveList;
    private ImageButton btnRight;
    private TextView tvTitle;

    /**
     * Dialog used only by ApproveTask; created on first use by initProgressDialog and reused by
     * later tasks.
     */
    private ProgressDialog progressDialog;//进度框
    /**
     * Dialog used only by SyncTask; a new one is built on each sync and dismissed in onSyncResult.
     */
    private ProgressDialog mProgressDialog;
    /**
     * One list instance shared with the adapter for the activity's lifetime; reloads change its
     * contents in place so the adapter's reference stays valid.
     */
    private List<LeaveApproval> approveList;
    private LeaveApproveAdapter mAdapter;
    /**
     * Opened in initViews for the current account and closed in onDestroy; every task reads or
     * writes through it.
     */
    private DatabaseHelper mSQLiteManage;
    private String mAccount = null;
    private ApproveReceiver approveReceiver;

    /**
     * Parses the state code returned by ApproveTask's post; SyncTask builds its own parser
     * instead.
     */
    private XmlParseTool xmlParseTool = null;

    /**
     * Reads every stored approval off the UI thread, then replaces approveList's contents on the
     * UI thread so the adapter is only touched there.
     */
    private class LoadApproveListTask extends AsyncTask<String, Void, Void> {

        private List<LeaveApproval> mApproveListTemp = null;

        @Override
        protected Void doInBackground(String... params) {
            // Result is parked in a field until onPostExecute, because the shared list must not be
            // changed from the worker thread.
            mApproveListTemp = mSQLiteManage.getApproves();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (approveList != null) {
                // Empties the shared list in place; if the query returned null, the list is left
                // empty.
                approveList.removeAll(approveList);
                if (mApproveListTemp != null) {
                    approveList.addAll(mApproveListTemp);
                }

            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * approveList must exist before initViews, because the adapter is built around that same list
     * instance.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_approve);
        approveList = new ArrayList<LeaveApproval>();

        xmlParseTool = new XmlParseTool();

        initViews();

    }

    /**
     * Reloading here covers the first display and the return from the detail screen, where the
     * tapped record may have been marked as viewed.
     */
    protected void onResume() {
        super.onResume();
        //更新了审批状态后，重新加载
        new LoadApproveListTask().execute();
    }

    /**
     * Closes the database and unregisters the receiver, pairing with the open and registration
     * done in initViews.
     */
    protected void onDestroy() {
        super.onDestroy();
        mSQLiteManage.close();
        unregisterReceiver(approveReceiver);
    }

    /**
     * Spinner dialog is cancelable with back; cancelling hides it but does not stop the running
     * ApproveTask.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // setCancelable(true)当点击后，消失
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("提交中");// 设置标题
        progressDialog.setMessage("请稍候···");
        progressDialog.setIndeterminate(false);// 设置进度条是否为不明确
        progressDialog.setCancelable(true);// 设置进度条是否可以按退回建取消
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The account preference chooses which database DatabaseHelper opens, so it must be read
        // before the helper is built below.
        mAccount = AppUtils.getStringPref(this, "account_pn", "");
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.leave_approve));
        btnLeft = (Button) this.findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.VISIBLE);//显示左侧的btn
        btnLeft.setOnClickListener(this);//左侧的btn的监听
        btnRight = (ImageButton) this.findViewById(R.id.btnRight_ib);
        btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter();
        // Must match the action used by whatever sends new-approval broadcasts, or the list will
        // not reload on arrival.
        intentFilter.addAction("recieve_leave_approve");
        if (approveReceiver == null) {
            approveReceiver = new ApproveReceiver();
        }
        registerReceiver(approveReceiver, intentFilter);
        mSQLiteManage = new DatabaseHelper(this, mAccount);
        mLstvApproveList = (ListView) this.findViewById(R.id.lstv_approve_list);
        // The activity itself receives the list's touch events through the OnTouchListener it
        // supplies.
        mLstvApproveList.setOnTouchListener(this);
        mLstvApproveList.setDivider(null);
        mLstvApproveList.setSelector(R.color.transparent);
        // In normal transcript mode the list scrolls to the newest row on a data change only if
        // the last row was already visible.
        mLstvApproveList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        if (mAdapter == null) {
            mAdapter = new LeaveApproveAdapter(this, approveList);
        }
        mLstvApproveList.setAdapter(mAdapter);

        // 更新审批未读信息状态
        ContentValues values = new ContentValues();
        // Opening this screen marks all stored messages of type "leave_message" as read.
        values.put("flag", "flag_read");
        mSQLiteManage.updateUnreadMessagesByType(values,
                "leave_message");
    }

    /**
     * One handler serves the title buttons and the row buttons; row buttons carry their row
     * position as an Integer tag set in getView.
     */
    @Override
    public void onClick(View v) {
        if (v == btnLeft) {
            AppUtils.hideKeyboard(this, v);
            setResult(RESULT_OK);
            finish();
        } else {
            if (v == btnRight) {//同步
                // Disabled until onSyncResult re-enables it, so a second sync cannot start while
                // one is running.
                btnRight.setEnabled(false);
                new SyncTask().execute();
            }
            // Row buttons are told apart by resource id; the title buttons fall through to
            // default.
            switch (v.getId()) {
                // Agreeing sends type 1 with no reason, so no rejectCause field is posted.
                case R.id.btn_approve_agree://同意
                    //同意后
                    new ApproveTask(1,
                            (Integer) v.getTag(), null).execute();
                    break;
                // The refuse button doubles as delete: getView relabels it with the delete string
                // for statuses 3 to 5, and that label picks the branch here.
                case R.id.btn_approve_deny://拒绝后
                    //根据按钮上的内容来显示弹框
                    if (getString(R.string.delete).equals(((Button) v).getText())) {
                        //当前为已处理的状态
                        AlertDialog.Builder builder = new AlertDialog.Builder(LeaveApproveActivity.this);
                        builder.setMessage(R.string.ok_to_delete_approve);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The row position is read when the user confirms, and the list is
                                // reloaded from the database after the record is removed.
                                LeaveApproval approve = approveList.get((Integer) v.getTag());
                                mSQLiteManage.deleteApprove(approve.getApproveId());
                                new LoadApproveListTask().execute();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        //新申请的状态
                        View dialog_edittext = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                        final EditText et = (EditText) dialog_edittext.findViewById(R.id.edt_approve_deny_reason);
                        new AlertDialog.Builder(LeaveApproveActivity.this).setTitle("请填写拒绝理由")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(dialog_edittext)
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                // The reason is the EditText's text, never null, so
                                                // an empty box still posts an empty rejectCause.
                                                new ApproveTask(
                                                        2,
                                                        (Integer) v
                                                                .getTag(),
                                                        et.getText()
                                                                .toString()
                                                ).execute();
                                            }
                                        })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 同步任务,
     * 实现同步过程,将从服务器中拉取的数据存入数据。
     */
    public class SyncTask extends
            AsyncTask<Void, Void, ArrayList<LeaveApproval>> {

        /**
         * Holds the parsed server records; it stays null when any caught exception occurs, which
         * onSyncResult reports as a failed sync.
         */
        private ArrayList<LeaveApproval> approves;

        @Override
        protected ArrayList<LeaveApproval> doInBackground(Void... params) {
            /**
             * 从服务器获取信息
             */
            return fetchRemoteApproves(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable with back, which hides the dialog while the fetch keeps running.
            mProgressDialog = new ProgressDialog(LeaveApproveActivity.this);
            // setCancelable(true)当点击后，消失
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("请稍等");// 设置标题
            mProgressDialog.setMessage("正在同步···");
            mProgressDialog.setIndeterminate(false);// 设置进度条是否为不明确
            mProgressDialog.setCancelable(true);// 设置进度条是否可以按退回建取消
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<LeaveApproval> result) {
            onSyncResult(result);
        }

        protected ArrayList<LeaveApproval> fetchRemoteApproves(
                Void... params) {

            // The query is keyed by the stored userId preference, or by an empty string if none is
            // set.
            String uri = "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_queryVacationRecordTI.do?confirmUserid=" + QPIApplication.getPreference("userId", "");
            XmlParseTool tool = new XmlParseTool();
            try {
                InputStream streamArray = XmlParseTool.openUrlStream(uri, true);
                approves = tool.parseVacationRecords(streamArray);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            // Returns null on a network or parse error; an empty list means the server had no
            // records.
            return approves;
        }

        /**
         * Chooses among three outcomes: null shows a sync-failure toast, an empty list shows a
         * no-new-data toast, and otherwise records are stored and the list is reloaded.
         */
        protected void onSyncResult(ArrayList<LeaveApproval> approves) {
            super.onPostExecute(approves);
            // Re-enables the sync button that onClick disabled, whatever the outcome.
            btnRight.setEnabled(true);
            mProgressDialog.dismiss();
            if (null == approves) {
                Toast.makeText(getApplicationContext(), "同步失败", Toast.LENGTH_LONG).show();
            } else if (approves.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        "暂无新数据", Toast.LENGTH_LONG).show();
            } else if ((approves != null) && (approves.size() > 0)) {
                // 如果服务器端返回了数据，存入数据库
                for (int i = 0; i < approves.size(); i++) {
                    String mApproveId = approves.get(i).getApproveId();
                    // Only unseen ids are inserted, so local status changes are not overwritten.
                    // Example: server returns A, B, C with A already stored, so B and C are
                    // inserted.
                    boolean exist = mSQLiteManage.isApproveExist(mApproveId);
                    if (!exist) {
                        mSQLiteManage.insertApprove(approves.get(i));
                    }
                }
                // Reload happens only when records arrived; the failure and empty cases leave the
                // list as it was.
                new LoadApproveListTask().execute();
            }
        }
    }

    /**
     * 提交审核并获取审核结果
     */
    class ApproveTask extends AsyncTask<String, Void, Integer> {
        /**
         * 1 means agree and 2 means refuse; these choose both the posted "statu" value and the
         * status written on success.
         */
        private int approveType = -1;
        private int itemId;
        private String reason = null;
        private LeaveApproval target;

        public ApproveTask(int approveType, int itemId, String reason) {
            this.approveType = approveType;
            this.itemId = itemId;
            this.reason = reason;
            // The record is captured when the task is built on the UI thread, so a reload during
            // the request cannot change which record is submitted or updated. The position must be
            // in range for the current list.
            this.target = approveList.get(itemId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An existing dialog is dismissed and shown again rather than rebuilt.
            if (progressDialog != null) {
                progressDialog.dismiss();
            } else {
                initProgressDialog();
            }
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(String... params) {
            return submitApproval(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showApproveResult(result);
        }

        /**
         * Builds the form from the record id, the current userId and the decision, posts it, and
         * reads back a numeric state code. It then sets the status on the record object, which is
         * the same object held in approveList, and saves it to the database.
         */
        protected Integer submitApproval(String... params) {
            int ret = 0;
            try {
                LeaveApproval approve = target;
                String postURL = "http://203.0.113.10:5902/qpi/sync_SyncTbpVacation_mobileRepVacationRecordTI.do";
                String confirmUserID = QPIApplication.getPreference("userId",
                        "");
                Map<String, String> mMap = new HashMap<String, String>();
                mMap.put("vacationId", approve.getApproveId());//申请的id

                mMap.put("submitUserId", confirmUserID);//当前操作的人
                if (approveType == 1) {//同意
                    mMap.put("statu", "1");
                } else if (approveType == 2) {//拒绝
                    mMap.put("statu", "2");
                    if (reason != null) {
                        mMap.put("rejectCause", reason);
                    }
                }

                // The stream is closed in finally even if parsing throws, before the code is
                // mapped.
                InputStream instream = HttpUtil.postForm(postURL, mMap, 50000);
                try {
                    ret = xmlParseTool.parseStateCode(instream);
                } finally {
                    instream.close();
                }
                // Status mapping: code 0 gives 3 for agree or 4 for refuse, -2 gives 5, -4 gives
                // 6, and any other code gives 2. Example: refusing with reply 0 stores 4, which
                // the list shows as refused.
                if (ret == 0) {
                    if (approveType == 1) {//同意
                        approve.setApproveStatus(3);
                    } else if (approveType == 2) {//拒绝
                        approve.setApproveStatus(4);
                    }
                } else if (ret == -2) {
                    /**
                     * 已处理
                     */
                    approve.setApproveStatus(5);
                } else if (ret == -4) {
                    /**
                     * 查询不到该记录
                     */
                    approve.setApproveStatus(6);
                } else {
                    /**
                     * 审核异常
                     */
                    approve.setApproveStatus(2);
                }
                // 更新审批
                mSQLiteManage.updateApprove(approve);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // On an I/O or illegal-state error the method returns -1 without changing the
                // status or the database.
                ret = -1;
            } catch (IOException e) {
                e.printStackTrace();
                ret = -1;
            }
            return ret;
        }

        /**
         * Shows a toast for codes 0, -1, -2, -3 and -4; other codes show none. The adapter is
         * refreshed in every case.
         */
        protected void showApproveResult(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == 0) {
                if (approveType == 1) {//同意
                    Toast.makeText(LeaveApproveActivity.this, "同意成功", Toast.LENGTH_SHORT)
                            .show();
                } else if (approveType == 2) {//拒绝
                    Toast.makeText(LeaveApproveActivity.this, "拒绝成功", Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (result == -1) {
                Toast.makeText(LeaveApproveActivity.this, "审核失败", Toast.LENGTH_SHORT)
                        .show();
            } else if (result == -2) {
                Toast.makeText(LeaveApproveActivity.this, "他人已审核", Toast.LENGTH_SHORT)
                        .show();
            } else if (result == -3) {
                Toast.makeText(LeaveApproveActivity.this, "审核异常", Toast.LENGTH_SHORT)
                        .show();
            } else if (result == -4) {
                Toast.makeText(LeaveApproveActivity.this, "查询不到该记录", Toast.LENGTH_SHORT)
                        .show();
            }
            // Needed because submitApproval changed the record inside approveList in place;
            // without it the row would keep its old buttons.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 审批列表的适配器
     */
    class LeaveApproveAdapter extends BaseAdapter {
        /**
         * This is the activity's approveList itself, so its in-place reloads show up after
         * notifyDataSetChanged.
         */
        private List<LeaveApproval> mData;
        private Context mContext;

        public LeaveApproveAdapter(Context context, List<LeaveApproval> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public int getCount() {
            // An absent list counts as zero rows.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, matching the position tags the row buttons carry.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeaveApproval approve = mData.get(position);
            ViewHolder holder = null;
            // New rows are inflated and wired once; recycled rows reuse the holder stored as their
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();

                holder.llLeaveApproveItem = LayoutInflater.from(mContext)
                        .inflate(R.layout.list_item_leave_approve, null);
                holder.txtApproveStatus = (TextView) holder.llLeaveApproveItem
                        .findViewById(R.id.txt_approve_status);
                holder.txtCommitTime = (TextView) holder.llLeaveApproveItem
                        .findViewById(R.id.txt_commit_time);
                holder.txtLeaveName = (TextView) holder.llLeaveApproveItem
                        .findViewById(R.id.txt_leave_name);
                holder.txtLeaveType = (TextView) holder.llLeaveApproveItem
                        .findViewById(R.id.txt_leave_type);
                holder.txtLeaveDays = (TextView) holder.llLeaveApproveItem
                        .findViewById(R.id.txt_leave_days);
                holder.txtLeaveStart = (TextView) holder.llLeaveApproveItem
                        .findViewById(R.id.txt_leave_start);
                holder.txtLeaveEnd = (TextView) holder.llLeaveApproveItem
                        .findViewById(R.id.txt_leave_end);
                holder.llLeaveApproveItem.setTag(position);
                holder.llLeaveApproveItem
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row's tag is the holder, because setTag(holder) below
                                // replaces the position tag on the same view. The position comes
                                // from the agree button's tag, which is refreshed on every bind so
                                // recycled rows resolve correctly.
                                ViewHolder holder1 = (ViewHolder) v.getTag();
                                LeaveApproval approve = mData.get((Integer) holder1.btnapproveagree.getTag());
                                String mApproveId = approve.getApproveId();
                                // Opening a new request (status 1) marks it as viewed (status 2)
                                // before the detail screen is shown.
                                if (approve.getApproveStatus() == 1) {//新申请
                                    approve.setApproveStatus(2);
                                }
                                mSQLiteManage.updateApprove(approve);
                                Intent intent = new Intent(LeaveApproveActivity.this, LeaveApproveDetailActivity.class);
                                intent.putExtra("approveId", mApproveId);
                                startActivity(intent);
                            }
                        });
                holder.btnapproveagree = (Button) holder.llLeaveApproveItem
                        .findViewById(R.id.btn_approve_agree);
                // Both buttons report to the activity's onClick, which reads their position tags.
                holder.btnapproveagree.setOnClickListener(LeaveApproveActivity.this);
                holder.btnapprovedeny = (Button) holder.llLeaveApproveItem
                        .findViewById(R.id.btn_approve_deny);
                holder.btnapprovedeny.setOnClickListener(LeaveApproveActivity.this);
                convertView = holder.llLeaveApproveItem;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Statuses 1 and 2 both show the new-request label with agree and refuse. Statuses 3
            // to 5 hide agree and relabel refuse as delete, and onClick reads that label to choose
            // delete.
            if (approve.getApproveStatus() == 1) {//新申请
                holder.txtApproveStatus.setText("新申请");
                holder.btnapproveagree.setVisibility(View.VISIBLE);
                holder.btnapprovedeny.setVisibility(View.VISIBLE);
                holder.btnapprovedeny.setText("拒绝");
            } else if (approve.getApproveStatus() == 2) {//已查阅
                holder.txtApproveStatus.setText("新申请");
                holder.btnapproveagree.setVisibility(View.VISIBLE);
                holder.btnapprovedeny.setVisibility(View.VISIBLE);
                holder.btnapprovedeny.setText("拒绝");
            } else if (approve.getApproveStatus() == 3) {//同意
                holder.txtApproveStatus.setText("已确认");
                holder.btnapproveagree.setVisibility(View.GONE);
                holder.btnapprovedeny.setVisibility(View.VISIBLE);
                holder.btnapprovedeny.setText(R.string.delete);
            } else if (approve.getApproveStatus() == 4) {//拒绝
                holder.txtApproveStatus.setText("已拒绝");
                holder.btnapproveagree.setVisibility(View.GONE);
                holder.btnapprovedeny.setVisibility(View.VISIBLE);
                holder.btnapprovedeny.setText(R.string.delete);
            } else if (approve.getApproveStatus() == 5) {//已审核
                holder.txtApproveStatus
                        .setText("已审核");
                holder.btnapproveagree.setVisibility(View.GONE);
                holder.btnapprovedeny.setVisibility(View.VISIBLE);
                holder.btnapprovedeny.setText(R.string.delete);
            }
            // Tags are reset on every bind so a recycled row points at its current position.
            holder.btnapproveagree.setTag(position);
            holder.btnapprovedeny.setTag(position);
            // Shows month, day and time only, with no year.
            SimpleDateFormat mDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
            holder.txtLeaveName.setText(approve.getPersonRealName());
            holder.txtLeaveType.setText(approve.getLeaveType());
            holder.txtLeaveDays.setText(approve.getLeaveDays() + "天");
            if (approve.getApproveTime() != null) {
                // The stored text plus ".00" must parse as a JDBC timestamp (yyyy-[m]m-[d]d
                // hh:mm:ss[.f]), or Timestamp.valueOf throws IllegalArgumentException.
                Date date = new Date(Timestamp.valueOf(
                        approve.getApproveTime() + ".00").getTime());
                holder.txtCommitTime.setText(mDateFormat.format(date));
            }
            if (approve.getLeaveStart() != null) {
                Date date_lStart = new Date(Timestamp.valueOf(
                        approve.getLeaveStart() + ".00").getTime());
                holder.txtLeaveStart.setText(mDateFormat.format(date_lStart));
            }
            if (approve.getLeaveEnd() != null) {
                Date date_lEnd = new Date(Timestamp.valueOf(
                        approve.getLeaveEnd() + ".00").getTime());
                holder.txtLeaveEnd.setText(mDateFormat.format(date_lEnd));
            }
            return convertView;
        }
    }

    /**
     * Caches a row's views so getView binds without repeated lookups; it is stored as the row
     * view's tag.
     */
    public static class ViewHolder {
        public View llLeaveApproveItem;
        public TextView txtApproveStatus;
        public TextView txtCommitTime;
        public TextView txtLeaveName;
        public TextView txtLeaveType;
        public TextView txtLeaveDays;
        public TextView txtLeaveStart;
        public TextView txtLeaveEnd;
        public Button btnapproveagree;
        public Button btnapprovedeny;

    }

    /**
     * Registered in initViews for the "recieve_leave_approve" action and unregistered in
     * onDestroy.
     */
    private class ApproveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 有新的审批到来，从数据库重新加载审批列表
            new LoadApproveListTask().execute();
        }

    }

}
