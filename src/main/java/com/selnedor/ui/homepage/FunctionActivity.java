/*
 * Offers a chooser of feature modules, shown as a grid or, when launched from the camera, as a
 * list, and opens the screen that matches the module the user picks. onCreate reads preferences
 * and intent extras into fields, keeps the photo paths for which AppUtils.lockMediaFile returns a
 * file, then calls showLoading. showLoading binds the views and calls buildModuleList, which fills
 * mModules from the intent action ("cockpit", "scan" or none), the camera flag and the user's
 * permission keys. A click goes through onItemClick to openModule, which branches on each module's
 * title string resource id, so the ids set in buildModuleList must match the branches in
 * openModule. When exactly one module is offered, it opens at once and the activity finishes; some
 * results from launched screens also close it through onActivityResult.
 */
package com.selnedor.ui.homepage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.attendance.ui.QPISignInActivity;
import com.talvifen.companytask.ui.CompanyTaskTempRecordActivity;
import com.talvifen.equipment.record.sync.DeviceDetailTask;
import com.talvifen.equipment.record.ui.QPINewEngineRoomActivity;
import com.talvifen.equipment.ui.EquipmentSelectAreaActivity;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.leave.ui.QPILeaveRequestListActivity;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.pn.R;
import com.talvifen.storehouse.ui.ChooseStoreHouseListActivity;
import com.talvifen.storehouse.ui.StorePleaseMaterialRecordActivity;
import com.talvifen.ui.QPIFilterActivity;
import com.talvifen.ui.QPISettingActivity;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.ui.WebViewAutoActivity;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.contact.AddFriendActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 功能
 */
public class FunctionActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    public static final String REQUEST_CUSTOM_MENU_KEY = "request_custom_menu_key";

    private Button mBtnLeft;
    private ImageButton mBtnRight;
    private TextView mTvTitle;

    private GridView mGridView;
    private ListView mListView;
    private BaseAdapter mAdapter;
    private String mAction; //判断从哪个模块传递过来
    /**
     * Modules in display order; both adapters and onItemClick index into this same list, so
     * adapter positions map straight onto it.
     */
    private ArrayList<com.talvifen.model.Module> mModules;
    /**
     * Photo paths from the PHOTOS_KEY extra, kept after lockMediaFile; forwarded to most target
     * screens under the attachment extra name.
     */
    private ArrayList<String> mPhotos;
    private boolean isFromCamera;
    private boolean isProjectSelectEnabled;
    /**
     * Code from the banCode extra, or null when the extra is absent; openModule and
     * openScannedDevice split it at its '@' markers.
     */
    private String mBanCode;
    /**
     * Preference string compared with "1" when deciding whether the camera path offers the repair
     * module.
     */
    private String isMaintainMan;
    private  String myAccount;
    /**
     * Appended as the userId query value to several cockpit web-page URLs.
     */
    private String mUserId;


    public FunctionActivity() {
    }

    /**
     * Resets mModules and rebuilds it with the camera flag from data, then returns it; the branch
     * choice still uses the current mAction, because buildModuleList reads the field and data's
     * action is never read here.
     */
    public ArrayList<com.talvifen.model.Module> loadModules(Intent data) {
        this.isFromCamera = data.getBooleanExtra("isFromCamera", false);
        this.mModules = new ArrayList<com.talvifen.model.Module>();
        buildModuleList();
        return this.mModules;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_and_gridview);

        // Both preferences are read before showLoading runs: buildModuleList compares
        // isMaintainMan, and openModule builds URLs with mUserId.
        isMaintainMan = QPIApplication.getPreference("isMaintainMan","");
        mUserId = QPIApplication.getPreference( "userId","");
        Intent intent = this.getIntent();
        // The action and the flags must be set before showLoading, because buildModuleList
        // branches on them.
        mAction = intent.getAction();
        isFromCamera = intent.getBooleanExtra("isFromCamera", false);
        isProjectSelectEnabled = intent.getBooleanExtra("isProjectSelectEnabled", false);
        mBanCode = intent.getStringExtra("banCode");
        mPhotos = new ArrayList<String>();
        // Paths for which lockMediaFile returns null are dropped; for example, three paths with
        // one null result leave two entries in mPhotos.
        ArrayList<String> paths = intent.getStringArrayListExtra("PHOTOS_KEY");
        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                File originalPicFile = AppUtils.lockMediaFile(path);
                if (originalPicFile != null) {
                    mPhotos.add(originalPicFile.getPath());
                }
            }
        }
        // showLoading creates and fills mModules, so it must run before the size check below reads
        // the list.
        showLoading();
        // Single-choice shortcut: for example, a camera launch where the user holds only the
        // "wentigenzong" permission opens the problem-trace screen directly, and finish keeps the
        // chooser out of the back stack.
        if(mModules.size()==1) {
            openModule(mModules.get(0));
            finish();
        }
    }

    /**
     * Sets the title, rebuilds the module list, wires both header buttons and binds either the
     * list or the grid to the same mModules.
     */
    private void showLoading() {
        myAccount = com.selnedor.util.AppUtils.getStringPref(FunctionActivity.this, "account_pn", "");
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if(mTvTitle!=null) {
            mTvTitle.setText(getString(R.string.please_choose_function));
        }

        // A fresh list is created before each build because buildModuleList only appends.
        mModules = new ArrayList<com.talvifen.model.Module>();
        buildModuleList();

        mBtnLeft = (Button) findViewById(R.id.btnLeft);
        mBtnLeft.setVisibility(View.VISIBLE);
        // 监听返回键
        mBtnLeft.setOnClickListener(this);

        // 右侧按钮，打开添加好友页面
        mBtnRight = (ImageButton) findViewById(R.id.btnRight_ib);
        mBtnRight.setOnClickListener(this);

        // The camera path hides the grid container and shows the list container; both paths
        // register this activity as the item listener, so onItemClick handles clicks in either
        // layout.
        if(isFromCamera) {
            mListView = (ListView) findViewById(R.id.listview);
            mAdapter =  new ModuleListAdapter(mModules, FunctionActivity.this);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            findViewById(R.id.grid_list_layout).setVisibility(View.GONE);
            findViewById(R.id.list_view_layout).setVisibility(View.VISIBLE);
        } else {
            mGridView = (GridView) findViewById(R.id.gridview);
            mGridView.setVerticalSpacing(2);
            mGridView.setHorizontalSpacing(2);
            mAdapter =  new ModuleGridAdapter(mModules, FunctionActivity.this);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(this);
        }
    }

    /**
     * Appends modules to mModules in display order; the order also decides which module the
     * single-choice shortcut in onCreate opens.
     */
    private void buildModuleList() {
        SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
        String permission = sharedPreferences.getString("permission", "");
        // If the stored value is null, nothing is added, and the chooser shows an empty list.
        if (permission == null) {
            return;
        }
        // The cockpit action always gets the same five modules, with no permission checks; only
        // the maintain_manage entry carries a tips flag, read from the NEW_MAINTAN_TASK
        // preference.
        if ("cockpit".equals(mAction)) {
            com.talvifen.model.Module module = new com.talvifen.model.Module();
            module.setText(R.string.project_inspect);
            module.setDrawable(R.drawable.project_verify_a);
            mModules.add(module);

            module = new com.talvifen.model.Module();
            module.setText(R.string.maintain_manage);
            module.setDrawable(R.drawable.maintain_a);
            module.setTips(sharedPreferences.getBoolean(AppConstants.NEW_MAINTAN_TASK,false));
            mModules.add(module);

            module = new com.talvifen.model.Module();
            module.setText(R.string.eba_device);
            module.setDrawable(R.drawable.equip_inspect_a);
            mModules.add(module);

            module = new com.talvifen.model.Module();
            module.setText(R.string.eba_xunjianweibao);
            module.setDrawable(R.drawable.equip_inspect_a);
            mModules.add(module);

            module = new com.talvifen.model.Module();
            module.setText(R.string.eba_security_and_patrol);
            module.setDrawable(R.drawable.security_inspection_a);
            mModules.add(module);

        } else if(isFromCamera) {
            // On the camera path each module needs its own permission key, and each also gets a
            // name and description for the list rows.
            if (AppUtils.hasPermission("wentigenzong")) {

                com.talvifen.model.Module module = new com.talvifen.model.Module();
                module.setText(R.string.problem_trace);
                module.setDrawable(R.drawable.problem_trace_b);
                module.setName("起问题跟踪单");
                module.setDesc("内部不合格项的问题跟踪单");
                mModules.add(module);
            }

            // The company-inspection module is left out when the action is "scan", even if the
            // user holds the permission.
            if (AppUtils.hasPermission("gongsi") && !"scan".equals(mAction)) {

                com.talvifen.model.Module module = new com.talvifen.model.Module();
                module.setText(R.string.company_inspect);
                module.setDrawable(R.drawable.company_inspect_b);
                module.setName("专项核查");
                module.setDesc("专项打分核查");
                mModules.add(module);
            }

            // Inside this branch isFromCamera is true, so the repair module also needs the
            // new-maintain-task config or an isMaintainMan value other than "1"; for example, "1"
            // with the config off adds no repair module.
            if(AppUtils.hasPermission("weixiu")
                    &&(!isFromCamera || ConfigManager.getInstance().isMaintainTaskNewEnabled() || !"1".equals(isMaintainMan))){
                com.talvifen.model.Module module = new com.talvifen.model.Module();
                module.setText(R.string.maintain);
                module.setDrawable(R.drawable.maintain_b);
                module.setTips(sharedPreferences.getBoolean(AppConstants.NEW_MAINTAN_TASK,false));
                module.setName("维修工单");
                module.setDesc("来自业主或内部的工程维修单");
                mModules.add(module);
            }

            // Either of the two permission keys is enough for the report follow-up module.
            if(AppUtils.hasPermission("renwu") || AppUtils.hasPermission("baoshi")) {
                com.talvifen.model.Module module = new com.talvifen.model.Module();
                module.setText(R.string.distribution_task);
                module.setDrawable(R.drawable.crm_feedback_b);
                module.setName("报事跟进");
                module.setDesc("来自业主的报事单");
                mModules.add(module);
            }
        } else {

            // Without the camera or cockpit, either inspection permission adds the inspection
            // module; a "scan" action first adds the device-view module ahead of it.
            if (AppUtils.hasPermission("shebeixunjian") || AppUtils.hasPermission("shebeiweibao")) {
                new com.talvifen.model.Module();
                if("scan".equals(mAction)) {
                    com.talvifen.model.Module module = new com.talvifen.model.Module();
                    module.setText(R.string.device_view);
                    module.setDrawable(R.drawable.device_view);
                    mModules.add(module);
                }
                com.talvifen.model.Module module = new com.talvifen.model.Module();
                module.setText(R.string.xunjianweibao);
                module.setDrawable(R.drawable.equip_inspect_a);
                mModules.add(module);
            }

            // Device recording and the new engine room module are both added only for a "scan"
            // action by a user with the "shebeiluru" permission.
            if (AppUtils.hasPermission("shebeiluru") && "scan".equals(mAction)) {
                com.talvifen.model.Module module = new com.talvifen.model.Module();
                module.setText(R.string.device_recording);
                module.setDrawable(R.drawable.device_recording_a);
                mModules.add(module);

                module = new com.talvifen.model.Module();
                module.setText(R.string.newEngineRoom);
                module.setDrawable(R.drawable.device_recording_a);
                mModules.add(module);
            }
        }
    }

    /**
     * Chooses the target screen by comparing the module's title resource id; every intent carries
     * isFromCamera, and a title with no matching branch does nothing.
     */
    private void openModule(com.talvifen.model.Module module) {
        int titleId = module.getText();
        Intent intent = new Intent();
        intent.putExtra("isFromCamera", isFromCamera);
        // With a "scan" action, the code must contain "@06" and is passed whole as CHECK_POINT_ID;
        // "cockpit" opens the filter screen with the cockpitHecha action; otherwise the temp
        // recording screen gets the photos.
        if (titleId == R.string.project_inspect || titleId == R.string.problem_trace) {
            if("scan".equals(mAction)){
                if(mBanCode.contains("@06")){
                    intent.setClass(this, QPICheckPointTaskListActivity.class);
                    intent.putExtra("CHECK_POINT_ID",mBanCode);
                    startActivity(intent);
                }else{
                    Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
                }
            } else if("cockpit".equals(mAction)){
                intent.setClass(this, QPIFilterActivity.class);
                intent.setAction("cockpitHecha");
                startActivity(intent);
            } else {
                intent.setClass(this, QPITempRecordingActivity.class);
                intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
                // Request code 11; a RESULT_OK coming back closes this chooser in
                // onActivityResult.
                startActivityForResult(intent, 11);
            }
        } else if (titleId == R.string.company_inspect) {
            intent.setClass(this, CompanyTaskTempRecordActivity.class);
            intent.putExtra("isProjectSelectEnabled", isProjectSelectEnabled);
            intent.putExtra("from", getString(R.string.company_inspect));
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            // The chooser finishes right after starting this screen, so no result comes back to
            // onActivityResult for request 13.
            startActivityForResult(intent,13);
            finish();
        } else if (titleId == R.string.distribution_task) {
            // 报事任务跟进
            intent.setClass(this, QPITempRecordingActivity.class);
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            // Marks the recording screen's task source as "6".
            intent.putExtra("QPI TASK FROM EXTRA NAME", "6");
            intent.putExtra("QPI TASK FROM EXTRA NAME", "6");
            startActivity(intent);

        } else if (titleId == R.string.set_up) {
            intent.setClass(this, QPISettingActivity.class);
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            startActivity(intent);
            finish();
        } else if (titleId == R.string.leave_request) {
            intent.setClass(this, QPILeaveRequestListActivity.class);
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            startActivity(intent);
           finish();
        } else if (titleId == R.string.maintain
                || titleId == R.string.maintain_manage) {
            // The cockpit action opens the repair area page in a web view for this user; any other
            // action opens the new-order screen with the photos and the scanned code, for request
            // code 12.
            if("cockpit".equals(mAction)){
                String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/repaire/page/areaList.html?userId=" + mUserId;
                intent.setClass(this, WebViewAutoActivity.class);
                intent.putExtra("WEB_VIEW_URL", url);
                intent.putExtra("WEB_VIEW_TITLE",
                        getString(R.string.maintain_manage));
                intent.putExtra("IS_REFRESH_ENABLED", true);
                startActivity(intent);
            } else {
                intent.setClass(this, NewOrderActivity.class);
                intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
                intent.putExtra("banCode", mBanCode);
                startActivityForResult(intent, 12);
            }
        } else if (titleId == R.string.equip_inspect_text) {
            intent.setClass(this, EquipmentSelectAreaActivity.class);
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            startActivity(intent);
        } else if (titleId == R.string.device_recording) {//设备入库
            // The progress dialog and the scanned code are both handed to DeviceDetailTask, and
            // this activity keeps no reference to either.
            ProgressDialog progressDialog = AppUtils.showProgressDialogById(this,
                    -1, -1, false, false, null);
            new DeviceDetailTask(this, progressDialog).execute(new String[]{mBanCode});
        } else if(R.string.newEngineRoom == titleId){
            intent.setClass(this, QPINewEngineRoomActivity.class);
            intent.putExtra("QR_CODE", mBanCode);
            startActivity(intent);
            finish();
        } else if (titleId == R.string.my_attendance_title) {//考勤签到
            intent.setClass(this, QPISignInActivity.class);
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            startActivity(intent);
            finish();
        } else if (titleId == R.string.storehouse_goods_title) {//仓库管理
            intent.setClass(this, ChooseStoreHouseListActivity.class);
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            startActivity(intent);
            finish();
        } else if (titleId == R.string.repair_matter_title) {//维修物料
            intent.setClass(this, StorePleaseMaterialRecordActivity.class);
            intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", mPhotos);
            startActivity(intent);
            finish();
        } else if (titleId == R.string.xunjianweibao) {
            // A "scan" action looks up the scanned device and a "cockpit" action opens a web page;
            // with any other action this branch does nothing.
            if ("scan".equals(mAction)) {
                openScannedDevice();
            } else if ("cockpit".equals(mAction)) {
                String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/maintainDevice/areaList.html";
                intent.setClass(this, WebViewAutoActivity.class);
                intent.putExtra("WEB_VIEW_URL", url);
                intent.putExtra("WEB_VIEW_TITLE",
                        getString(R.string.xunjianweibao));
                intent.putExtra("IS_REFRESH_ENABLED", true);
                startActivity(intent);
            }
        } else if (titleId == R.string.device_view) {
            // Needs "@09" with a non-empty prefix; for example, "A12@09" opens the page with
            // deviceNumber=A12, while "@09" alone or no marker shows the decode-error toast.
            if(!AppUtils.isEmpty(mBanCode) && mBanCode.indexOf("@09")>=0
                    && !AppUtils.isEmpty(mBanCode.substring(0,mBanCode.indexOf("@09")))){
                String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/maintainDevice/deviceIndex.html?deviceNumber=" + mBanCode.substring(0,mBanCode.indexOf("@09"));// 设备code
                intent.setClass(this, WebViewAutoActivity.class);
                intent.putExtra("WEB_VIEW_URL", url);
                intent.putExtra("WEB_VIEW_TITLE",
                getString(R.string.device_view));
                intent.putExtra("IS_REFRESH_ENABLED", true);
                startActivity(intent);
            }else{
                Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
            }
        } else if (titleId == R.string.eba_device) {
            String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/maintainDevice/areaDeviceRep.html?userId=" + mUserId;
            intent.setClass(this, WebViewAutoActivity.class);
            intent.putExtra("WEB_VIEW_URL", url);
            intent.putExtra("WEB_VIEW_TITLE",
                    getString(R.string.eba_device));
            intent.putExtra("IS_REFRESH_ENABLED", true);
            startActivity(intent);
        } else if (titleId == R.string.eba_xunjianweibao) {
            String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/maintainDevice/staffPerformAreaList.html?userId=" + mUserId;
            intent.setClass(this, WebViewAutoActivity.class);
            intent.putExtra("WEB_VIEW_URL", url);
            intent.putExtra("WEB_VIEW_TITLE",
                    getString(R.string.eba_xunjianweibao));
            intent.putExtra("IS_REFRESH_ENABLED", true);
            startActivity(intent);
        } else if (titleId == R.string.eba_security_and_patrol) {
            // Same page as the inspection branch above, with type=4 added to the query.
            String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/maintainDevice/staffPerformAreaList.html?userId=" + mUserId + "&type=4";
            intent.setClass(this, WebViewAutoActivity.class);
            intent.putExtra("WEB_VIEW_URL", url);
            intent.putExtra("WEB_VIEW_TITLE",
                    getString(R.string.eba_security_and_patrol));
            intent.putExtra("IS_REFRESH_ENABLED", true);
            startActivity(intent);
        }
    }

    private void openScannedDevice() {
        if (AppUtils.isEmpty(mBanCode)) {
            Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
            return;
        }
        int pos = mBanCode.lastIndexOf("@");
        String number = pos == -1 ? mBanCode : mBanCode.substring(0, pos);
        if (AppUtils.isEmpty(number)) {
            Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
            return;
        }
        String deviceId = InspectTaskUtils.findDeviceIdByNumber(number, this);
        if(TextUtils.isEmpty(deviceId)){
            Toast.makeText(this,"设备不存在!", Toast.LENGTH_SHORT).show();
        }else {
            InspectTaskUtils.openTaskForScan(deviceId, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mModules directly because both adapters were built over this list.
        openModule(mModules.get(position));
    }

    /**
     * Called when the activity will start interacting with the user. At this
     * point the activity is at the top of the activity stack, with user input
     * going to it.
     */
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // 添加好友
        if (v == mBtnRight) {
            // Uses request code 11, the same as the temp recording screen, so a RESULT_OK from
            // either one closes this chooser.
            Intent intent = new Intent(this, AddFriendActivity.class);
            startActivityForResult(intent, 11);
        } else if (v == mBtnLeft) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 146 closes the chooser whatever the result; for any other request only RESULT_OK
        // does, so a cancelled screen returns the user to the chooser.
        if(requestCode==146){
            finish();
        } else if (Activity.RESULT_OK == resultCode) {
            finish();
        }
    }
}
