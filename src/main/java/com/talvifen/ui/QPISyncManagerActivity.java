/*
 * Shows synchronization settings in one of two modes, chosen by the boolean syncModule extra.
 * Without the extra, the page shows the upload checkboxes, with the Wi-Fi row hidden, and a row
 * that relaunches this activity in module mode. In module mode, loadData parses the
 * comma-separated syncPermission preference into syncModuleList and marks each available module as
 * selected or not. ModuleAdapter draws a check mark for each selected module, and each tap toggles
 * a module and writes the whole list back to the same preference. mModules and syncModuleList are
 * shared by the adapter and the click listener, and toggling must keep them in step.
 */
package com.talvifen.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.DataSyncManager;
import com.talvifen.model.Module;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

/**
 * QPISyncManagerActivity.java : 同步管理界面
 *
 */
public class QPISyncManagerActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llSyncManager, llSyncModule;
    private ListView lvSyncModule;
    private CheckBox ckSyncWIFI, ckSync3G4G;
    /**
     * This is true only when the activity is started with the syncModule extra, and it decides
     * which mode initViews builds.
     */
    boolean syncModule = false;
    private ArrayList<Module> mModules;
    /**
     * Holds the names of the modules chosen for sync; it is parsed from the syncPermission
     * preference and written back to it.
     */
    private ArrayList<String> syncModuleList;
    private ModuleAdapter adapter;
    private String mSyncPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_manager);
        Intent intent = getIntent();
        if (null != intent) {
            syncModule = intent.getBooleanExtra("syncModule", false);
        }
        loadData();
        initViews();
    }

    // 初始化数据
    private void loadData() {
        final SharedPreferences sp = QPIApplication.sharedPreferences;
        mSyncPermission = sp.getString("syncPermission", "");

        syncModuleList = new ArrayList<String>();
        // An empty preference leaves the list empty, so every module starts unselected.
        if (!AppUtils.isEmpty(mSyncPermission)) {
            String[] array = mSyncPermission.split(",");
            for (String arr : array) {
                syncModuleList.add(arr);
            }
        }
        mModules = new ArrayList<Module>();
        // Fills mModules with the modules DataSyncManager provides; the adapter shows them by
        // their index in this list.
        DataSyncManager.addAvailableModules(this, mModules);
        for (int i = 0; i < mModules.size(); i++) {
            Module m = mModules.get(i);
            if (syncModuleList.contains(m.getName())) {
                // Status is kept as the string true or false, and both the adapter and the click
                // listener compare against that string.
                m.setSyncStatus("true");
            } else {
                m.setSyncStatus("false");
            }
            // The renwu entry stands for both renwu and baoshi, so it counts as selected if either
            // name was saved.
            if ("renwu".equals(m.getName())) {// 问题跟踪和任务管理根据实际情况设置
                if (syncModuleList.contains("renwu") || syncModuleList.contains("baoshi")) {
                    m.setSyncStatus("true");
                } else {
                    m.setSyncStatus("false");
                }
            }
        }
    }

    // 初始化 view
    private void initViews() {
        TextView txtViewTitle = (TextView) findViewById(R.id.tvTitle);
        txtViewTitle.setText(R.string.synchronization_management);

        llSyncManager = (LinearLayout) findViewById(R.id.ll_SyncManager);
        lvSyncModule = (ListView) findViewById(R.id.lvSyncModule);
        // Module mode shows only the list, and settings mode shows only the settings panel.
        if (syncModule) {
            lvSyncModule.setVisibility(View.VISIBLE);
            llSyncManager.setVisibility(View.GONE);
            adapter = new ModuleAdapter();
            lvSyncModule.setAdapter(adapter);
            lvSyncModule.setOnItemClickListener(itemClickListener);
        } else {
            llSyncManager.setVisibility(View.VISIBLE);
            llSyncModule = (LinearLayout) findViewById(R.id.llSyncModule);
            llSyncModule.setOnClickListener(this);

            ckSyncWIFI = (CheckBox) findViewById(R.id.ckSyncWIFI);
            boolean wifiUploadAllowed = QPIApplication.getBoolean("uploadTaskWifiPermission", false);
            if (wifiUploadAllowed) {
                ckSyncWIFI.setChecked(true);
            } else {
                ckSyncWIFI.setChecked(false);
            }
            ckSyncWIFI.setOnClickListener(this);

            // The Wi-Fi row is hidden, but its checkbox is still loaded from and bound to its
            // stored flag.
            findViewById(R.id.llSyncWIFI).setVisibility(View.GONE);
            ckSync3G4G = (CheckBox) findViewById(R.id.ckSync3G4G);
            boolean mobileUploadAllowed = QPIApplication.getBoolean("uploadTask3GPermission", false);
            if (mobileUploadAllowed) {
                ckSync3G4G.setChecked(true);
            } else {
                ckSync3G4G.setChecked(false);
            }
            ckSync3G4G.setOnClickListener(this);
        }
    }

    public void onBtnBackClicked(View view) {
        finish();
    }

    public void onBtnRightClicked(View view) {

    }

    @Override
    public void finish() {
        // Every exit, including Back, reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSyncModule:
                Intent intent = new Intent();
                // Opens a second copy of this screen in module mode, which saves its choices
                // directly to the preferences.
                intent.setClass(this, QPISyncManagerActivity.class);
                intent.putExtra("syncModule", true);
                startActivity(intent);
                break;
            case R.id.ckSyncWIFI:
                if (ckSyncWIFI.isChecked()) {
                    // Each checkbox click commits the new flag immediately, with no save step on
                    // leaving.
                    QPIApplication.sharedPreferences.edit().putBoolean("uploadTaskWifiPermission", true).commit();
                } else {
                    QPIApplication.sharedPreferences.edit().putBoolean("uploadTaskWifiPermission", false).commit();
                }
                break;
            case R.id.ckSync3G4G:
                if (ckSync3G4G.isChecked()) {
                    QPIApplication.sharedPreferences.edit().putBoolean("uploadTask3GPermission", true).commit();
                } else {
                    QPIApplication.sharedPreferences.edit().putBoolean("uploadTask3GPermission", false).commit();
                }
                break;
        }

    }

    /********************************************************** adapter ******************************************************************/
    private class ModuleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mModules.size();
        }

        @Override
        public Object getItem(int position) {
            return mModules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in. The ViewHolder stored in
            // the tag saves repeating the view lookups on reuse.
            if (null == convertView) {
                convertView = LayoutInflater.from(QPISyncManagerActivity.this).inflate(R.layout.list_item_iv_tv, null);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.tvModuleName = (TextView) convertView.findViewById(R.id.tvContent);
                holder.ivSyncStatus = (ImageView) convertView.findViewById(R.id.ivStatus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.ivIcon.setImageResource(mModules.get(position).getDrawable());
            holder.tvModuleName.setText(mModules.get(position).getText());
            String status = mModules.get(position).getSyncStatus();
            // Only the exact string true shows the check mark; null or any other value hides it.
            if (null != status && status.equals("true")) {
                holder.ivSyncStatus.setVisibility(View.VISIBLE);
            } else {
                holder.ivSyncStatus.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            private ImageView ivIcon, ivSyncStatus;
            private TextView tvModuleName;
        }
    }

    /**************************************************** item click listener *******************************************************/
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String moduleName = mModules.get(position).getName();
            String status = mModules.get(position).getSyncStatus();
            // Toggling renwu adds or removes renwu and baoshi together, which matches how loadData
            // reads them.
            if ("renwu".equals(moduleName)) {
                if (null != status && status.equals("true")) {
                    mModules.get(position).setSyncStatus("false");
                    syncModuleList.remove("renwu");
                    syncModuleList.remove("baoshi");
                } else {
                    mModules.get(position).setSyncStatus("true");
                    syncModuleList.add("renwu");
                    syncModuleList.add("baoshi");
                }
            } else {
                if (null != status && status.equals("true")) {
                    mModules.get(position).setSyncStatus("false");
                    if (syncModuleList.contains(moduleName)) {
                        syncModuleList.remove(moduleName);
                    }
                } else {
                    mModules.get(position).setSyncStatus("true");
                    // The contains checks stop other module names from being listed twice.
                    if (!syncModuleList.contains(moduleName)) {
                        syncModuleList.add(moduleName);
                    }
                }
            }
            // Builds the stored comma form by removing the brackets and all spaces from the list's
            // toString. For example, [renwu, baoshi, x] becomes renwu,baoshi,x, and an empty list
            // becomes an empty string.
            mSyncPermission = syncModuleList.toString().replace("[", "").replace("]", "").replaceAll(" ", "");
            // Redraws the check marks, then commits the new list so the next loadData starts from
            // it.
            adapter.notifyDataSetChanged();
            SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
            editor.putString("syncPermission", mSyncPermission);
            editor.commit();
        }
    };
}
