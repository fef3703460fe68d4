/*
 * Adds a location from a typed name and an optional detail. The location is tied to a project or a
 * building according to the caller's "LOCATION_RELATED_TYPE_EXTRA" and "CURRENT_VALUE_EXTRA". The
 * confirm handler checks the name and starts SubmitLocationTask, which shows a progress dialog,
 * inserts the row through the content provider in the background and, on success, returns the new
 * id and name to the caller with RESULT_OK.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

public class QPINewLocationActivity extends BaseFlingActivity {

    /**
     * Stays -1 when the extra is missing; 1 marks value as a project id and 2 as a building id,
     * and any other value leaves both columns out of the insert.
     */
    private int relativeType = -1;
    private String value = null;
    private EditText etLocationName = null, etLocationDetail = null;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_location);
        Intent srcIntent = getIntent();
        if (srcIntent != null) {
            relativeType = srcIntent.getIntExtra("LOCATION_RELATED_TYPE_EXTRA", -1);
            value = srcIntent.getStringExtra("CURRENT_VALUE_EXTRA");
        }
        initViews();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.new_location);

        Button btnTextRight = (Button) findViewById(R.id.btnRight);
        btnTextRight.setVisibility(View.VISIBLE);
        btnTextRight.setText(R.string.sure);

        etLocationName = (EditText) findViewById(R.id.etName);
        etLocationDetail = (EditText) findViewById(R.id.etDetail);
    }

    public void onBtnBackClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onBtnRightClicked(View view) {
        String name = etLocationName.getText().toString();
        String detail = etLocationDetail.getText().toString();
        if (AppUtils.isEmpty(name)) {
            Toast.makeText(QPINewLocationActivity.this, R.string.location_name_is_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // An empty detail is stored as "" rather than left as typed.
        if (AppUtils.isEmpty(detail)) {
            detail = "";
        }

        new SubmitLocationTask(name, detail).execute();
    }

    /**
     * <p>
     * 描述：新建位置信息。
     * </p>
     */
    private class SubmitLocationTask extends AsyncTask<Void, Void, Boolean> {

        private String locationName = null;
        private String locationDetial = null;
        private String uuid = null;

        public SubmitLocationTask(String name, String detail) {
            locationName = name;
            locationDetial = detail;
            // Generated once at construction, so the inserted row and the id returned to the
            // caller match.
            uuid = AppUtils.generateUuid();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is visible while the
            // insert runs.
            progressDialog = AppUtils.showProgressDialogById(QPINewLocationActivity.this, -1, -1, false, false, progressDialog);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return saveLocation(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        protected Boolean saveLocation(Void... params) {
            try {
                String userId = QPIApplication.getPreference("userId", "");
                ContentValues cv = new ContentValues();
                cv.put("locationId", uuid);
                cv.put("locationName", locationName);
                cv.put("locationDetail", locationDetial);
                cv.put("relativeType", relativeType);

                cv.put("userId", userId);
                cv.put("sync", "0");

                // For example, relativeType 2 with value "b1" stores buildingId "b1" and projectId
                // ""; with -1 neither key is put.
                if (1 == relativeType) {
                    cv.put("buildingId", "");
                    cv.put("projectId", value);
                } else if (2 == relativeType) {
                    cv.put("buildingId", value);
                    cv.put("projectId", "");
                }
                // The returned URI is not checked; only an exception makes saveLocation return
                // false.
                getContentResolver().insert(QPIPhoneProvider.LOCATION_URI, cv);
                return true;
            } catch (Exception e) {
                // The error is also written through AppUtils.writeLog before failure is reported.
                AppUtils.writeLog("\n SubmitNewLocation: " + e.getMessage() + "\n");
                e.printStackTrace();
                return false;
            }
        }

        protected void showResult(Boolean result) {
            // Called from onPostExecute, so the dialog is dismissed and the activity finished on
            // the main thread.
            super.onPostExecute(result);
            AppUtils.dismissDialog(progressDialog);
            // A failed save keeps the screen open with what was typed, so the user can submit again.
            if (!result) {
                Toast.makeText(QPINewLocationActivity.this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("CURRENT_VALUE_EXTRA", uuid);
            intent.putExtra("CURRENT_NAME_EXTRA", locationName);
            intent.putExtra("CURRENT_ADDRESS_TYPE_EXTRA", 282);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
