/*
 * Shows one task-detail record, chosen by the id passed in the intent extra "qpi id extra name".
 * When an id is present, LoadRecordTask queries TASK_DETAIL_URI for that _id on a worker thread
 * and inflates a QPIRecordLayout for the first matching row into record_layout. Tapping the record
 * opens QPITempRecordingActivity with the same id. When that screen returns RESULT_OK, this screen
 * broadcasts a task-count refresh and closes.
 */
package com.talvifen.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.InspectionRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.OprationBottomBar;
import com.talvifen.ui.customviews.QPIRecordLayout;

public class QPITempRecordDetailActivity extends BaseFlingActivity {

    /**
     * -1 means no record id was passed; no query runs in that case.
     */
    private long mId = -1;
    private LinearLayout recordLayout;

    public QPITempRecordDetailActivity() {
        recordLayout = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_task_detail);
        // Views are bound before the load starts, so recordLayout is set by the time showRecord
        // adds rows to it.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            mId = intent.getLongExtra("qpi id extra name", -1);
        }
        // Without an id nothing is loaded and the record area stays empty.
        if (mId != -1) {
            new LoadRecordTask().execute();
        }
    }

    private View projectLayout = null;

    private void initViews() {
        OprationBottomBar oprationBottomBar = (OprationBottomBar) findViewById(R.id.bottom_bar);
        oprationBottomBar.setRequestSatisfiedVisible(true);
        oprationBottomBar.setCorrectiveVisible(true);
        oprationBottomBar.setSampleRecordVisible(true);

        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.task_detail);

        projectLayout = findViewById(R.id.projectLayout);
        projectLayout.setClickable(false);

        recordLayout = (LinearLayout) findViewById(R.id.record_layout);
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    public void onBtnRightClicked(View v) {
    }

    /**
     * Class for performing a query to display a qpi task detail record by an id.
     */
    private class LoadRecordTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryRecord(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showRecord(result);
        }

        // select the records by id
        protected Cursor queryRecord(Void... params) {
            ContentResolver resolver = getContentResolver();
            // The id is a long written into the selection, for example "_id = 42 ".
            String selection = "_id" + " = " + mId
                    + " ";
            return resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, selection, null, null);
        }

        protected void showRecord(Cursor result) {
            if (result != null && !result.isClosed()) {
                LayoutInflater inflater = (LayoutInflater) QPITempRecordDetailActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result.moveToFirst();
                // The break ends the loop after the first row, so at most one record is shown.
                while (!result.isAfterLast()) {
                    InspectionRecord data = new InspectionRecord();
                    data.setSubmitTime(result.getString(result
                            .getColumnIndex("submitTime")));
                    data.setCheckerName(result.getString(result
                            .getColumnIndex("checkerName")));
                    data.setRecord(result.getString(result
                            .getColumnIndex("record")));
                    data.setServerTaskDetailId(result.getString(result
                            .getColumnIndex("serverTaskDetailId")));
                    data.setAttachments(result
                            .getString(result
                                    .getColumnIndex("attachments")));
                    data.setPunishPerson(result
                            .getString(result
                                    .getColumnIndex("punishAccountName")));
                    data.setFileId(result.getString(result
                            .getColumnIndex("fileId")));

                    // Inflated with no parent and then added to record_layout; the local name
                    // hides the field, hence the qualified access below.
                    QPIRecordLayout recordLayout = (QPIRecordLayout) inflater
                            .inflate(R.layout.qpi_record_layout, null);
                    recordLayout.setContent(data);
                    QPITempRecordDetailActivity.this.recordLayout.addView(recordLayout);
                    result.close();

                    break;
                }
                result.close();
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Handle the click event of the qpi record.
     */
    public void onQpiRecordClicked(View v) {
        // Passes the same extra key and id so the recording screen works on the same record.
        Intent intent = new Intent(QPITempRecordDetailActivity.this, QPITempRecordingActivity.class);
        intent.putExtra("qpi id extra name", mId);
        startActivityForResult(intent, REQUEST_TEMP_RECORDING_ACTIVITY);
    }

    /**
     * Request code matched in onActivityResult to recognize the recording screen's result.
     */
    private final int REQUEST_TEMP_RECORDING_ACTIVITY = 2322;

    // close the detail once the recording screen finished successfully
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for this request code sends the broadcast and closes the screen; any
        // other result leaves it open.
        if (resultCode == RESULT_OK) {
            if (REQUEST_TEMP_RECORDING_ACTIVITY == requestCode) {
                //refresh task number broadcast
                sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
                finish();
            }
        }
    }
}
