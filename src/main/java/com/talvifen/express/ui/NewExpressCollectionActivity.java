/*
 * A screen that builds and submits a new express order, either a send or a collection depending on
 * the launching intent's action. Fields are filled by hand or by lookups: a project picker
 * activity returns a project through onActivityResult, while express types and owners found by
 * phone are requested from ExpressDataLoader and come back as a broadcast handled by
 * RefreshReceiver. These paths share projectId, mProject, mExpressType and ownerList, which
 * validateAndSubmit reads before SubmitOrderTask posts the form on a background thread. initData
 * must run before initViews, because the action it reads picks the title, the preferences key, the
 * type flag and later the endpoint.
 */
package com.talvifen.express.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.express.ui.dialog.AlertDialogHelper;
import com.talvifen.express.ui.dialog.ExpressDataLoader;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.OwnerInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.OperationResult;
import com.talvifen.model.Express;
import com.talvifen.pn.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class NewExpressCollectionActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView mTitleBar;
    private Button mBtnSubmit;
    private TextView mTvChooseProject;
    private EditText mEtDeliveryNo;
    private Button mBtnQueryUser;
    private EditText et_houseHoldName;
    private EditText et_houseHoldPhone;
    private EditText et_choose_ban;
    private ImageView iv_choose_ban;
    private RelativeLayout mRlHouseHoldName;
    private Dialog dialog;
    private ImageView iv_houseHoldName;
    private ImageView iv_choose_project;
    private ProjectInfo mProject;
    /**
     * Project id sent on submit; set by the project picker, by a looked-up owner whose project
     * differs, or from the saved project JSON when an owner lookup finds nobody.
     */
    private String projectId;
    private static final int REQUEST_PROJECT_SELECTION = 100;
    private RelativeLayout mRlChooseProject;
    /**
     * "SEND" or "COLLECTION" selects title, preferences key, flag and endpoint; any other action
     * leaves flag and mSpName null and makes doInBackground post nothing.
     */
    private String mAction;
    private boolean mComeFromList;
    private RelativeLayout mRlDeliveryType;
    private ImageView mIvDeliveryType;
    private RefreshReceiver receiver;
    private ArrayList<Express> expressTypeList;
    /**
     * Express type chosen in the type dialog; it is always set or cleared together with the
     * mTvDeliveryType text, so non-empty text implies a non-null value here.
     */
    private Express mExpressType;
    private TextView mTvDeliveryType;
    /**
     * One progress dialog reference shared by the type load, the owner load and the submit; it is
     * passed back into showProgressDialogById and dismissed by the receiver or by
     * showSubmitResult.
     */
    private ProgressDialog mProgressDialog;
    private ExpressDataLoader utils;
    /**
     * "1" for send and "2" for collection, handed to loadExpressTypes to pick which types to
     * fetch.
     */
    private String flag;
    private ArrayList<OwnerInfo> ownerList;
    private String userId;
    private SharedPreferences sp;
    /**
     * While true, tapping the project row opens the project picker; after a lookup returning
     * several owners it becomes false so the row reopens the owner list instead.
     */
    private boolean shouldSkipToChoose = true;
    /**
     * Preferences key under which a JSON object with projectId and projectName is read when an
     * owner lookup comes back empty.
     */
    private String mSpName;
    /**
     * Express number passed in by the launching intent, prefilled into the number field when
     * present.
     */
    private String mDeliveryNoFromScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_delivery);
        // Data first, then views, then user info: initViews reads mAction and mDeliveryNoFromScan
        // set by initData.
        initData();
        initViews();
        initUserInfo();
    }

    /**
     * Registers the refresh receiver during onCreate, before any click can start a load, so the
     * loader's result broadcasts have a listener; it is unregistered in onDestroy.
     */
    private void initData() {
        mAction = getIntent().getAction();
        mComeFromList = getIntent().getBooleanExtra("COME_FROM_LIST", false);
        mDeliveryNoFromScan = getIntent().getStringExtra("EXPRESS_BANCODE");
        IntentFilter filter = new IntentFilter();
        // Must match the action compared in RefreshReceiver.onReceive, which is the single channel
        // for both type and owner results.
        filter.addAction("REFREASH_EXPRESS_DATA");
        receiver = new RefreshReceiver();
        AppUtils.registerAppReceiver(this, receiver, filter);
        sp = getSharedPreferences("user_info", MODE_PRIVATE);
    }

    private void initViews() {
        mTitleBar = (TextView) findViewById(R.id.tvTitle);

        if ("SEND".equals(mAction)) {
            mTitleBar.setText("\u65b0\u5bc4\u4ef6");
            mSpName = "EXPRESS_SEND_LIST_PROJECT";
            flag = "1";
        } else if ("COLLECTION".equals(mAction)) {
            mTitleBar.setText("\u65b0\u6536\u4ef6");
            mSpName = "EXPRESS_COLLECTION_LIST_PROJECT";
            flag = "2";
        }

        // 选择项目
        mTvChooseProject = (TextView) findViewById(R.id.tv_choose_project);
        iv_choose_project = (ImageView) findViewById(R.id.iv_choose_project);
        et_choose_ban = (EditText) findViewById(R.id.et_choose_ban);
        iv_choose_ban = (ImageView) findViewById(R.id.iv_choose_ban);
        iv_choose_ban.setOnClickListener(this);
        // 快递单号
        mEtDeliveryNo = (EditText) findViewById(R.id.et_deliveryNo);
        mTvDeliveryType = (TextView) findViewById(R.id.tv_deliveryType);
        mIvDeliveryType = (ImageView) findViewById(R.id.iv_deliveryType);
        mRlDeliveryType = (RelativeLayout) findViewById(R.id.rl_deliveryType);
        mEtDeliveryNo.setVisibility(View.VISIBLE);
        // A scanned number prefills the field but stays editable, and is validated like typed
        // input on submit.
        if (!AppUtils.isEmpty(mDeliveryNoFromScan)) {
            mEtDeliveryNo.setText(mDeliveryNoFromScan);
        }
        mIvDeliveryType.setVisibility(View.VISIBLE);
        mRlDeliveryType.setOnClickListener(this);
        // 业主姓名
        et_houseHoldName = (EditText) findViewById(R.id.et_houseHoldName);
        mRlHouseHoldName = (RelativeLayout) findViewById(R.id.rl_houseHoldName);
        mRlHouseHoldName.setOnClickListener(this);
        // 电话
        et_houseHoldPhone = (EditText) findViewById(R.id.et_houseHoldPhone);
        iv_houseHoldName = (ImageView) findViewById(R.id.iv_houseHoldName);
        iv_houseHoldName.setOnClickListener(this);
        // 提交按钮
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);
        mBtnQueryUser = (Button) findViewById(R.id.btn_query_user);
        mBtnQueryUser.setOnClickListener(this);

        mRlChooseProject = (RelativeLayout) findViewById(R.id.rl_choose_project);
        mRlChooseProject.setOnClickListener(this);
    }

    /**
     * Creates the loader used by the type and owner lookups and reads userId, defaulting to an
     * empty string, which is sent as submitUserId.
     */
    private void initUserInfo() {
        SharedPreferences sp = getSharedPreferences("user_info",
                Context.MODE_PRIVATE);
        utils = new ExpressDataLoader();
        userId = sp.getString("userId", "");
    }

    @Override
    public void onClick(View v) {
        // The project row either opens the picker or, after a multi-owner lookup, re-shows the
        // owner list so the project follows the chosen owner.
        if (v == mRlChooseProject) {
            if (shouldSkipToChoose) {
                chooseProject();
            } else {
                showOwnerDialog();
            }
        } else if (v == mRlDeliveryType) {
            // The progress dialog stays up until RefreshReceiver gets the type broadcast; the list
            // shown to the user is taken from that broadcast.
            mProgressDialog = AppUtils.showProgressDialogById(
                    NewExpressCollectionActivity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true,
                    true, mProgressDialog);
            // 快递类型
            expressTypeList = utils.loadExpressTypes(flag,
                    NewExpressCollectionActivity.this);
        } else if (v == mBtnQueryUser) {
            // Blank phone is rejected first, then the format check; only a valid number starts
            // loadOwners, whose result arrives as an OWNER_LIST broadcast.
            if (AppUtils.isEmpty(et_houseHoldPhone.getText().toString().trim())) {
                Toast.makeText(NewExpressCollectionActivity.this,
                        "\u8bf7\u8f93\u5165\u4e1a\u4e3b\u53f7\u7801", Toast.LENGTH_SHORT).show();
            } else {
                String phone = et_houseHoldPhone.getText().toString().trim();
                if (AppUtils.isPhoneNumber(phone)) {
                    mProgressDialog = AppUtils.showProgressDialogById(
                            NewExpressCollectionActivity.this,
                            R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true,
                            true, mProgressDialog);
                    utils.loadOwners(phone, NewExpressCollectionActivity.this);
                } else {
                    Toast.makeText(NewExpressCollectionActivity.this,
                            "\u8bf7\u8f93\u5165\u6b63\u786e\u683c\u5f0f\u7684\u624b\u673a\u53f7\u7801", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else if (v == iv_houseHoldName) {
            showOwnerDialog();
        } else if (v == iv_choose_ban) {
            showOwnerDialog();
        } else if (v == mBtnSubmit) {
            validateAndSubmit();
        }
    }

    /**
     * Shows a picker only for two or more owners: with one the receiver fills the form directly,
     * and with none there is nothing to choose.
     */
    private void showOwnerDialog() {
        if (ownerList == null || ownerList.size() == 0 || ownerList.size() == 1) {
            return;
        }
        dialog = AlertDialogHelper.showListDialog(
                NewExpressCollectionActivity.this,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The click position indexes ownerList, the same list handed to the
                        // dialog, so the chosen row maps straight to its owner.
                        OwnerInfo owner = ownerList.get(position);
                        fillOwnerInfo(owner);
                    }
                }, ownerList, R.string.please_household_info);
    }

    /**
     * Null resets the owner fields, clears the express type, shows the project arrow again and
     * restores the project saved under mSpName; a real owner fills name, project and address and
     * switches the project only when it differs.
     */
    private void fillOwnerInfo(OwnerInfo owner) {
        if (owner == null) {
            et_houseHoldName.setText("");
            et_choose_ban.setText("");
            iv_choose_project.setVisibility(View.VISIBLE);
            mExpressType = null;
            mTvDeliveryType.setText("");
            try {
                String projectInfo = sp.getString(mSpName, "");
                // If nothing is saved under mSpName the empty string fails to parse, the
                // JSONException is caught, and the current project is left unchanged.
                JSONObject jsonObject = new JSONObject(projectInfo);
                projectId = jsonObject.getString("projectId");
                String projectName = jsonObject.getString("projectName");
                mProject = new ProjectInfo();
                mProject.setProjectId(projectId);
                mProject.setProjectName(projectName);
                mTvChooseProject.setText(projectName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            et_houseHoldName.setText(owner.getOwerName());
            mTvChooseProject.setText(owner.getProjectName());
            et_choose_ban.setText(owner.getOwerAddr());
            // Example: projectId "A" and owner project "B" replaces mProject with B and, if a
            // project already existed, clears the chosen type; owner project "A" leaves project
            // and type alone.
            if (AppUtils.isEmpty(projectId)
                    || !projectId.equals(owner.getProjectid())) {
                if (mProject == null) {
                    mProject = new ProjectInfo();
                } else {
                    mExpressType = null;
                    mTvDeliveryType.setText("");
                }
                mProject.setProjectName(owner.getProjectName());
                mProject.setProjectId(owner.getProjectid());
                projectId = owner.getProjectid();
            }
        }
    }

    private void chooseProject() {
        Intent intent = new Intent(this, ExpressChooseProjectActivity.class);
        intent.putExtra("isNewOrder", true);
        startActivityForResult(intent, REQUEST_PROJECT_SELECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the project picker is handled; a cancelled picker keeps
        // the previous project.
        if (resultCode == RESULT_OK && REQUEST_PROJECT_SELECTION == requestCode) {
            if (data != null) {
                // The picker returns the selected ProjectInfo as a serializable extra under
                // "project", whose id becomes the submitted projectId.
                mProject = (ProjectInfo) data.getSerializableExtra("project");
                mTvChooseProject.setText(mProject.getProjectName());
                projectId = mProject.getProjectId();
            }
        }

    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and returns: phone, project
     * text, express number, digits only, type text, projectId, then expressId.
     */
    private void validateAndSubmit() {
        String phone = et_houseHoldPhone.getText().toString().trim();
        String owerName = et_houseHoldName.getText().toString().trim();
        String owerAddr = et_choose_ban.getText().toString().trim();
        String expressNo = mEtDeliveryNo.getText().toString().trim();
        if (AppUtils.isEmpty(phone)) {
            Toast.makeText(NewExpressCollectionActivity.this,
                    "\u4e1a\u4e3b\u7535\u8bdd\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (AppUtils.isEmpty(mTvChooseProject.getText().toString().trim())) {
            Toast.makeText(NewExpressCollectionActivity.this,
                    "\u9879\u76ee\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppUtils.isEmpty(expressNo)) {
            Toast.makeText(NewExpressCollectionActivity.this,
                    "\u5feb\u9012\u5355\u53f7\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // For example "12345" passes while "SF123" or "12-45" is rejected before any request is
        // made.
        if (!AppUtils.isDigitsOnly(expressNo)) {
            Toast.makeText(NewExpressCollectionActivity.this,
                    "\u5feb\u9012\u5355\u53f7\u53ea\u80fd\u662f\u6570\u5b57", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (AppUtils.isEmpty(mTvDeliveryType.getText().toString().trim())) {
            Toast.makeText(NewExpressCollectionActivity.this,
                    "\u5feb\u9012\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (AppUtils.isEmpty(projectId)) {
            Toast.makeText(NewExpressCollectionActivity.this, "\u6b64\u9879\u76ee\u4e0d\u7b26\u5408\u8981\u6c42", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The type-text check above guarantees mExpressType is set here, since the label is only
        // filled when a type is picked.
        if (AppUtils.isEmpty(mExpressType.expressId)) {
            Toast.makeText(NewExpressCollectionActivity.this, "\u6b64\u914d\u9001\u65b9\u5f0f\u4e0d\u7b26\u5408\u8981\u6c42", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Field values are captured now, so edits made while the request runs do not change what
        // is posted.
        SubmitOrderTask task = new SubmitOrderTask(phone, owerName, projectId,
                owerAddr, expressNo, mExpressType.expressId, userId);
        task.execute();
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    public void onBtnRightClicked(View v) {

    }

    /**
     * Posts the order off the main thread and reports the outcome on it; the result is typed
     * Object in the generic signature and cast back to OperationResult in onPostExecute.
     */
    private class SubmitOrderTask extends AsyncTask<Void, Integer, Object> {
        private String phone, name, projectId, address, expressNo, expressId,
                userId;

        public SubmitOrderTask(String phone, String name, String projectId,
                String address, String expressNo, String expressId,
                String userId) {
            super();
            this.phone = phone;
            this.name = name;
            this.projectId = projectId;
            this.address = address;
            this.expressNo = expressNo;
            this.expressId = expressId;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog before the request starts; showSubmitResult
            // dismisses it whatever the outcome.
            mProgressDialog = AppUtils.showProgressDialogById(
                    NewExpressCollectionActivity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true,
                    false, mProgressDialog);
        }

        /**
         * Returns null when the action matches neither endpoint or when the request or XML parsing
         * throws, and that null becomes the generic failure toast.
         */
        @Override
        protected OperationResult doInBackground(Void... params) {
            OperationResult result = null;
            try {
                String url = null;
                if ("SEND".equals(mAction)) {
                    url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/newPostExpressOrder";
                } else if ("COLLECTION".equals(mAction)) {
                    url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/newTakeExpressOrder";
                }
                if (!AppUtils.isEmpty(url)) {
                    // Form keys are the names the server endpoint reads; the selected type's
                    // expressId is sent as expressType.
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("owerPhone", phone);
                    postData.put("owerName", name);
                    postData.put("projectId", projectId);
                    postData.put("owerAddr", address);
                    postData.put("expressNo", expressNo);
                    postData.put("expressType", expressId);
                    postData.put("submitUserId", userId);
                    XmlParseTool xlTool = new XmlParseTool();
                    InputStream content = xlTool.postFormTimed(url, postData, -1);
                    // The response stream is parsed into an OperationResult whose result code and
                    // errMsg drive the message shown to the user.
                    result = xlTool.parseListResult(content);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            showSubmitResult((OperationResult) result);
        }

        protected void showSubmitResult(
                OperationResult operationResult) {
            super.onPostExecute(operationResult);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (operationResult != null) {
                // Code 0 sets RESULT_OK and finishes the screen; code 1 shows the server's errMsg
                // and keeps the form; any other code only dismisses the dialog.
                if (operationResult.result == 0) {
                    Toast.makeText(NewExpressCollectionActivity.this,
                            "\u63d0\u4ea4\u6210\u529f", Toast.LENGTH_SHORT)
                            .show();
                    if (mComeFromList) {
                        setResult(RESULT_OK);
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                } else if (operationResult.result == 1) {
                    Toast.makeText(
                            NewExpressCollectionActivity.this,
                            "\u63d0\u4ea4\u5931\u8d25\uff1a"
                                    + operationResult.errMsg,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(NewExpressCollectionActivity.this,
                        "\u63d0\u4ea4\u5931\u8d25", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onDestroy() {
        // The null check plus reset keep a second onDestroy pass from unregistering the same
        // receiver twice.
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Receives both loader results on one action, told apart by the "FLAG" extra, with the list
     * itself carried under "EXPRESS_DATA".
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flag = intent.getStringExtra("FLAG");
            if ("REFREASH_EXPRESS_DATA".equals(intent.getAction())) {
                // Any broadcast on this action ends the wait started by the type or owner request,
                // even before its payload is checked.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // A non-empty type list opens a chooser whose pick sets mExpressType and its label
                // together; an empty or missing list only shows a toast.
                if ("XPRESS_TYPE".equals(flag)) {
                    expressTypeList = (ArrayList<Express>) intent
                            .getSerializableExtra("EXPRESS_DATA");
                    if (expressTypeList != null && expressTypeList.size() > 0) {
                        dialog = AlertDialogHelper.showListDialog(
                                NewExpressCollectionActivity.this,
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent, View view,
                                            int position, long id) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        mExpressType = expressTypeList
                                                .get(position);
                                        mTvDeliveryType
                                                .setText(mExpressType.expressName);
                                    }
                                }, expressTypeList,
                                R.string.please_choose_delivery_type);
                    } else {
                        Toast.makeText(NewExpressCollectionActivity.this,
                                "\u6b64\u9879\u76ee\u5c1a\u672a\u5173\u8054\u914d\u9001\u7c7b\u578b", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else if ("OWNER_LIST".equals(flag)) {
                    ownerList = (ArrayList<OwnerInfo>) intent
                            .getSerializableExtra("EXPRESS_DATA");
                    if (ownerList != null && ownerList.size() > 0) {
                        // A single owner is filled in directly; if it carries a project name and
                        // id the project arrow is hidden, otherwise the row keeps opening the
                        // picker.
                        if (ownerList.size() == 1) {
                            OwnerInfo onlyOwner = ownerList.get(0);
                            if (AppUtils.isEmpty(onlyOwner.getProjectName())
                                    || AppUtils.isEmpty(onlyOwner.getProjectid())) {
                                shouldSkipToChoose = true;
                            } else {
                                iv_choose_project.setVisibility(View.GONE);
                            }
                            fillOwnerInfo(onlyOwner);
                        } else {
                            showOwnerDialog();
                            // After the list is shown, later taps on the project row reopen this
                            // owner list rather than the project picker.
                            shouldSkipToChoose = false;
                        }
                    } else {
                        // No owners found: the row goes back to the picker and fillOwnerInfo(null)
                        // clears the form and restores the saved project.
                        shouldSkipToChoose = true;
                        fillOwnerInfo(null);
                        Toast.makeText(NewExpressCollectionActivity.this,
                                "\u6ca1\u6709\u67e5\u8be2\u5230\u4e1a\u4e3b\u4fe1\u606f", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    }

}
