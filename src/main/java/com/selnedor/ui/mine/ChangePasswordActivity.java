/*
 * Lets the signed-in user change their password. The submit control checks the typed old password
 * against the locally stored copy, requires a non-blank new password typed twice the same, then
 * posts all three values to the server on a background task. On a "0" result the new password
 * replaces both stored copies and the screen closes. Any server "msg" is toasted, and a generic
 * failure toast covers an empty or unparsable response, or a failed one that brought no message.
 * The TaskCallback hooks send an XMPP state, stop the push service and finish with RESULT_OK.
 */
package com.selnedor.ui.mine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.TaskCallback;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.openfire.xmpp.XmppManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends PNBaseActivity implements View.OnClickListener, TaskCallback {

    /**
     * Compared by identity in onClick to route clicks between the back button and the submit text.
     */
    private Button btnBack = null;
    private TextView mTVRight = null;
    private EditText txtPassword = null;
    private EditText txtNewPasword = null;
    private EditText txtConfirmPassword = null;

    private ProgressDialog progressDialog = null;
    /**
     * Password stored under "password_pn", read once in showLoading; onClick rejects the change
     * unless the typed old password equals it exactly.
     */
    private String password = null;
    private String currentUser = null;

    private String response = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        showLoading();
    }

    private void showLoading() {
        // Missing preferences fall back to "", so with nothing stored only an empty old-password
        // field passes the check.
        password = AppUtils.getStringPref(this, "password_pn", "");
        currentUser = AppUtils.getStringPref(this, "account_pn", "");

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            tvTitle.setText(getString(R.string.modify_password));
        }
        btnBack = (Button) findViewById(R.id.btnLeft);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);

        mTVRight = (TextView) findViewById(R.id.tvRight);
        mTVRight.setVisibility(View.VISIBLE);
        mTVRight.setOnClickListener(this);
        // The right-hand title text serves as the submit control and shares this activity as click
        // listener with the back button.
        mTVRight.setText(R.string.submit);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtNewPasword = (EditText) findViewById(R.id.txtNewPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            AppUtils.hideKeyboard(getApplicationContext(), ChangePasswordActivity.this);
            finish();
        } else if (v == mTVRight) {
            // Checks run in order and stop at the first failure, each with its own toast: network,
            // old password, blank new password, then confirmation match.
            if (AppUtils.checkNetworkAndPrompt(this)) {
                String oldPwd = txtPassword.getText().toString();
                if (!password.equals(oldPwd)) {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.old_password_not_correct), Toast.LENGTH_SHORT).show();
                } else {
                    String newPwd = txtNewPasword.getText().toString();
                    if (AppUtils.isBlank(newPwd)) {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.new_password_not_null), Toast.LENGTH_SHORT).show();
                    } else {
                        if (!newPwd.equals(txtConfirmPassword.getText().toString())) { // 密码不一致
                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_inconsitent), Toast.LENGTH_SHORT).show();
                        } else {
                            changePassword(oldPwd, newPwd);
                        }
                    }
                }
            }
        }
    }

    /**
     * The two values are final so the anonymous task can read them on its worker thread.
     */
    private void changePassword(final String oldPwd, final String newPwd) {
        new AsyncTask<Void, Void, Void>() {
            private String changeResult;

            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> postParams = new HashMap<String, String>();
                // The account sent comes from the application preference "userAccount", not from
                // the "account_pn" value read in showLoading.
                postParams.put("userAccount", QPIApplication.getPreference("userAccount", ""));
                postParams.put("originalPassword", oldPwd);
                postParams.put("newPassword", newPwd);
                try {
                    changeResult = new ApiClient().postForm("http://203.0.113.1:5902/qpi/sync_SyncBasicData_updateUserPasswordTI.do", postParams, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (com.talvifen.util.AppUtils.isEmpty(changeResult)) {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.modify_password_fail), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject changeObj = new JSONObject(changeResult);
                        String msg = changeObj.optString("msg");
                        // A server message is shown whatever the result, so the generic failure
                        // toast further down appears only when the server sent no message.
                        if (!com.talvifen.util.AppUtils.isEmpty(msg)) {
                            Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        String ret = changeObj.optString("result");

                        // Both stored keys get the new password, so the next old-password check in
                        // onClick compares against it.
                        if ("0".equals(ret)) {
                            // 保存密码
                            AppUtils.putStringPref(ChangePasswordActivity.this, "password_pn", newPwd);
                            AppUtils.putStringPref(ChangePasswordActivity.this, "password", newPwd);
                            finish();
                        } else if (com.talvifen.util.AppUtils.isEmpty(msg)) {
                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.modify_password_fail), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.modify_password_fail), Toast.LENGTH_SHORT).show();
                    }
                }

            }

        }.execute();
    }

    @Override
    public void onTaskStarted(Integer taskId) {
        // TaskCallback hook: sends XMPP state "1" when a task begins.
        XmppManager.sendState("1");
    }

    @Override
    public void onTaskFinished(Integer taskId) {
        // Ends the screen after a task: dismisses the dialog, logs, stops the push service and
        // returns RESULT_OK to the caller.
        progressDialog.dismiss();
        NoticeLogger.info("发送登出状态结果:" + response);
        XmppHelper.stopPushService(ChangePasswordActivity.this);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NoticeLogger.info("ChangePasswordActivity onDestroy");
    }

}
