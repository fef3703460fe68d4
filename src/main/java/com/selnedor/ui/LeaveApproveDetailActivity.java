/*
 * Shows one leave request read from the account's local database by the "approveId" extra, which
 * the list screen sets when a row is tapped. All fields are filled once in initViews, and status
 * codes 1 to 6 become labels for the values ApproveTask and the list screen write. The back button
 * closes the screen with RESULT_OK, and the database helper opened in initViews is closed in
 * onDestroy.
 */
package com.selnedor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.pn.R;
import com.selnedor.model.LeaveApproval;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LeaveApproveDetailActivity extends BaseFlingActivity implements
        View.OnClickListener {

    private Button btnLeft;
    private TextView tvTitle;
    private TextView tv_leave_approve_real_person_name;
    private String mAccount = null;
    private DatabaseHelper mSQLiteManage;
    private LeaveApproval mApprove = null;
    private String mApproveId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_approve_detail);
        initViews();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        mSQLiteManage.close();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The account preference picks the per-account database, so the id below is looked up in
        // that account's records.
        mAccount = AppUtils.getStringPref(this, "account_pn", "");
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.leave_approve_detail));
        btnLeft = (Button) this.findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);

        mSQLiteManage = new DatabaseHelper(this, mAccount);
        // Set by the list screen's row click listener.
        mApproveId = getIntent().getStringExtra("approveId");
        /**
         * 通过Id获取审批信息
         */
        mApprove = mSQLiteManage.getApproveById(mApproveId);
        // Unlike the list, this format includes the year.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        TextView tv_leave_approve_name = (TextView) findViewById(R.id.tv_leave_approve_person_name);
        // The id must name a stored record, because its fields are read here without a null check.
        tv_leave_approve_name.setText(mApprove.getPersonName());
        tv_leave_approve_real_person_name = (TextView) findViewById(R.id.tv_leave_approve_real_person_name);
        tv_leave_approve_real_person_name.setText(mApprove.getPersonRealName());
        TextView tv_leave_approve_project = (TextView) findViewById(R.id.tv_leave_approve_person_project);
        tv_leave_approve_project.setText(mApprove.getPersonProject());
        TextView tv_leave_approve_position = (TextView) findViewById(R.id.tv_leave_approve_person_position);
        tv_leave_approve_position.setText(mApprove.getPersonPosition());
        TextView txt_leave_commit_time = (TextView) findViewById(R.id.tv_leave_approve_commit_time);
        // The submit, start and end times are parsed without null checks, so all three must be
        // present, and their text plus ".00" must parse as a JDBC timestamp.
        Date date = new Date(Timestamp.valueOf(mApprove.getApproveTime() + ".00").getTime());
        txt_leave_commit_time.setText(format.format(date));
        TextView txt_leave_start_time = (TextView) findViewById(R.id.tv_leave_approve_start_time);
        Date date_leave_start = new Date(Timestamp.valueOf(mApprove.getLeaveStart() + ".00").getTime());
        txt_leave_start_time.setText(format.format(date_leave_start));
        TextView txt_leave_end_time = (TextView) findViewById(R.id.tv_leave_approve_end_time);
        Date date_leave_end = new Date(Timestamp.valueOf(mApprove.getLeaveEnd() + ".00").getTime());
        txt_leave_end_time.setText(format.format(date_leave_end));
        TextView txt_leave_approve_type = (TextView) findViewById(R.id.tv_leave_approve_type);
        txt_leave_approve_type.setText(mApprove.getLeaveType());
        TextView txt_leave_approve_day = (TextView) findViewById(R.id.tv_leave_approve_days);
        txt_leave_approve_day.setText(mApprove.getLeaveDays() + "天");
        TextView txt_leave_approve_status = (TextView) findViewById(R.id.tv_leave_approve_status);
        // Codes 3 to 5 are those ApproveTask writes for agreed, refused and already handled; 2 is
        // written when a new request is opened.
        if (mApprove.getApproveStatus() == 1) {
            txt_leave_approve_status.setText("新申请");
        } else if (mApprove.getApproveStatus() == 2) {
            txt_leave_approve_status.setText("已查阅");
        } else if (mApprove.getApproveStatus() == 5) {
            txt_leave_approve_status.setText("已审核");
        } else if (mApprove.getApproveStatus() == 4) {
            txt_leave_approve_status.setText("已拒绝");
        } else if (mApprove.getApproveStatus() == 3) {
            txt_leave_approve_status.setText("已确认");
        } else if (mApprove.getApproveStatus() == 6) {
            txt_leave_approve_status.setText("异常");
        }

        TextView txt_operation_time = (TextView) findViewById(R.id.tv_leave_approve_operation_time);
        // The operation time is shown as stored, without reformatting.
        txt_operation_time.setText(mApprove.getOperationTime());

        TextView txt_operator = (TextView) findViewById(R.id.tv_leave_approve_operator);
        txt_operator.setText(mApprove.getOperator());
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; setting RESULT_OK lets the caller tell a normal close
        // apart.
        if (v == btnLeft) {
            AppUtils.hideKeyboard(this, v);
            setResult(RESULT_OK);
            finish();
        }
    }
}
