/*
 * An Android screen for picking project materials, in one of two modes. Started without a
 * categoryId, it shows parent categories on the left and their child categories on the right.
 * Tapping a child category opens another instance of this activity with that categoryId, where
 * goods are listed with checkboxes. The child's picks come back through onActivityResult and
 * update three selection maps. CategoryLoadTask and GoodLoadTask read from QPIPhoneProvider and
 * refill the lists the adapters share. The "fromWeb" action first syncs on a worker thread, then
 * loads. mSelectGoods, mThirdOptions, mCategoryIds and mGoodIds are shared between the tasks and
 * the handlers, and the visibility of mBtnRight tells each part which mode is active.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.sync.StoreHouseSyncTool;
import com.talvifen.ui.customviews.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lint suggests SparseArray for maps keyed by Integer; mFirstOptionStatus keeps a HashMap, so that
 * warning is suppressed for the class.
 */
@SuppressLint("UseSparseArrays")
public class ChooseMaterialActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Read from preferences in initViews; the project_good join in both load tasks is limited to
     * rows whose userId equals this value.
     */
    private String mUserId;
    private String mUserAccount;
    private BaseAdapter mLeftAdapter;
    private BaseAdapter mRightAdapter;
    private ListView mLeftListView;
    private ListView mRightListView;
    private TextView mTvTitle;
    private Button mBtnRight;
    /**
     * A single dialog shared by the sync and both load tasks; whichever step finishes last
     * dismisses it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Hidden in goods mode together with the left list.
     */
    private View mConfirmView;
    /**
     * The intent action; "fromWeb" makes initViews sync from the server before loading.
     */
    private String mAction;
    /**
     * -1 means no left row is chosen and nothing has loaded yet, -2 is set by GoodLoadTask once
     * mGoodIds is built, and 0 or more is the highlighted left row; both tasks branch on these
     * values.
     */
    private int mLeftSelectedPosition = -1;
    /**
     * The right row tapped last; onActivityResult reads it to find which category the child
     * screen's result belongs to.
     */
    private int mRightSelectedPosition = -1;

    private Activity mActivity;

    /**
     * Maps a left row position to the child category ids that hold selected goods;
     * LeftCategoryAdapter shows a flag on a row whose list is not empty.
     */
    private Map<Integer, ArrayList<String>> mFirstOptionStatus = new HashMap<Integer, ArrayList<String>>();
    /**
     * Maps a child category id to whether any good under it is selected; drives the right-row flag
     * in category mode.
     */
    private Map<String, Boolean> mSecondOptionStatus = new HashMap<String, Boolean>();
    /**
     * Maps a child category id to the srgIds picked under it; these are passed back to the goods
     * screen when that category is opened again.
     */
    private Map<String, ArrayList<String>> mThirdOptionStatus = new HashMap<String, ArrayList<String>>();

    /**
     * The srgIds checked on the current goods screen; the adapter checks a row when its srgId is
     * in this list, and it travels to and from child screens.
     */
    private ArrayList<String> mThirdOptions = new ArrayList<String>();
    private String mProjectId;
    /**
     * Empty means category mode. CategoryLoadTask overwrites it with the selected left category or
     * with an empty string, so after a left tap it no longer holds the intent value.
     */
    private String mCategoryId;
    private String mRepairOrderId;
    /**
     * The selected goods handed back to the caller; the goods screen adds and removes entries as
     * checkboxes toggle.
     */
    private ArrayList<StoreGoodInfor> mSelectGoods = new ArrayList<StoreGoodInfor>();
    /**
     * A shallow copy taken at start, compared with mSelectGoods on back press to decide whether to
     * ask before leaving.
     */
    private ArrayList<StoreGoodInfor> mSelectOldGoods = new ArrayList<StoreGoodInfor>();
    private List<StoreGoodInfor> goodsSave = new ArrayList<StoreGoodInfor>();
    /**
     * Comma-separated, SQL-quoted category ids of the project's goods, built on the first category
     * load and used to limit later category queries.
     */
    private StringBuilder mCategoryIds;
    /**
     * Comma-separated, SQL-quoted good ids; GoodLoadTask clears and rebuilds it and then limits
     * its goods query to these ids.
     */
    private StringBuilder mGoodIds;
    /**
     * The lists the two adapters hold by reference; the tasks replace their contents in
     * onPostExecute on the UI thread and then notify the adapter.
     */
    private List<StoreGoodInfor> mLeftGoods, mRightGoods;
    private EditText etSearch;
    /**
     * Set when the search screen returns a selection, so the next CategoryLoadTask rebuilds the
     * selection maps against the current left list.
     */
    private boolean isDataChanged;
    /**
     * Set by the text watcher; it forces GoodLoadTask to rebuild mGoodIds and is cleared once the
     * results are shown.
     */
    private boolean isSearchContentChanged;
    /**
     * Optional store; when present, it adds a storeId filter to the queries and its id and name
     * are copied onto loaded goods.
     */
    private StoreGoodInfor mStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_cate);
        initViews();
    }

    /**
     * Reads identity and intent extras, sets up views for the active mode, and then either syncs
     * first or starts the matching load task.
     */
    private void initViews() {
        mActivity = this;
        mUserId = QPIApplication.getPreference("userId", "");
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        mCategoryIds = new StringBuilder();
        mGoodIds = new StringBuilder();
        Intent intent = getIntent();
        mAction = intent.getAction();
        mCategoryId = intent.getStringExtra("categoryId");
        mRepairOrderId = intent.getStringExtra("repairOrderId");
        mProjectId = intent.getStringExtra("projectId");
        // Either extra may be absent; the null checks below swap in empty lists so later contains,
        // add and clone calls have a list to work on.
        mThirdOptions = intent.getStringArrayListExtra("thirdOptions");
        mSelectGoods = intent.getParcelableArrayListExtra("selectGoods");
        mStore = intent.getParcelableExtra("store");
        if (mThirdOptions == null) {
            mThirdOptions = new ArrayList<String>();
        }
        if (mSelectGoods == null) {
            mSelectGoods = new ArrayList<StoreGoodInfor>();
        }
        // ArrayList.clone copies the list but not the elements, so both lists hold the same
        // StoreGoodInfor objects.
        mSelectOldGoods = (ArrayList<StoreGoodInfor>) mSelectGoods.clone();
        mLeftGoods = new ArrayList<StoreGoodInfor>();
        mRightGoods = new ArrayList<StoreGoodInfor>();

        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        View btnBack = findViewById(R.id.btnBack);
        mBtnRight = (Button) findViewById(R.id.btnTextRight);
        mLeftListView = (ListView) findViewById(R.id.firstList);
        mRightListView = (ListView) findViewById(R.id.secondList);
        mConfirmView = findViewById(R.id.view_confirm);

        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.material_category));
        }

        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);

        mBtnRight.setVisibility(View.VISIBLE);
        mBtnRight.setOnClickListener(this);

        // The image button in the right slot is hidden; the text button mBtnRight takes its place.
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(textWatcher);
        findViewById(R.id.qpi_list_serach_layout).setVisibility(View.VISIBLE);
        // Category mode shows submit, a search button that opens the search screen, and a confirm
        // button that clears all picks. Goods mode hides mBtnRight, which later code reads as the
        // mode flag, and also hides the left list and confirm view.
        if (AppUtils.isEmpty(mCategoryId)) {
            mBtnRight.setText(R.string.submit);

            Button btnTextMid = (Button) findViewById(R.id.btnTextMid);
            btnTextMid.setText(R.string.search);
            btnTextMid.setVisibility(View.VISIBLE);
            btnTextMid.setOnClickListener(this);

            findViewById(R.id.btn_confirm).setOnClickListener(this);
        } else {
            mBtnRight.setVisibility(View.GONE);
            mLeftListView.setVisibility(View.GONE);
            mConfirmView.setVisibility(View.GONE);
        }
        // The adapters wrap mLeftGoods and mRightGoods themselves, so the tasks only need to
        // refill those lists and call notifyDataSetChanged.
        mLeftAdapter = new LeftCategoryAdapter(this, mLeftGoods);
        mLeftListView.setAdapter(mLeftAdapter);
        mLeftListView.setOnItemClickListener(this);

        mRightAdapter = new RightGoodAdapter(this, mRightGoods);
        mRightListView.setAdapter(mRightAdapter);
        if ("fromWeb".equals(mAction)) {
            syncFromWeb();
        } else {
            // The dialog is shown here for direct loads; syncFromWeb shows its own.
            mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
            if (AppUtils.isEmpty(mCategoryId)) {
                loadCategories();
            } else {
                loadGoods();
            }
        }
    }

    public void onSearchSelectIconClicked(View v) {
    }

    /**
     * Clearing non-empty text fires the text watcher, which reloads the list without a search
     * term.
     */
    public void onSearchCancelClicked(View v) {
        AppUtils.hideKeyboard(this, etSearch);
        etSearch.setText("");
    }

    /**
     * Shows the dialog unless one is already showing, then runs the four download and sync steps
     * one after another on a new thread. Message 52 is posted back on the UI thread, because the
     * listener starts AsyncTasks and touches the dialog.
     */
    private void syncFromWeb() {
        if (!mActivity.isFinishing() && (mProgressDialog == null || !mProgressDialog.isShowing())) {
            mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
        }
        new Thread() {
            @Override
            public void run() {
                StoreHouseSyncTool sync = new StoreHouseSyncTool(ChooseMaterialActivity.this, mSyncMessageReceivedListener);
                sync.downloadInventoryCategories();
                sync.downloadInventoryGoods();
                sync.downloadProjectGoods();
                sync.syncGoodsOrderDetails();
                runOnUiThread(new MessageRunnable(52, null, null, mSyncMessageReceivedListener));
            }
        }.start();
    }

    private void loadCategories() {
        new CategoryLoadTask().execute();
    }

    private void loadGoods() {
        new GoodLoadTask().execute();
    }

    /**
     * Linear search that returns the index of the first entry whose categoryId equals categoryId.
     * It returns -1 when none match or when categoryId is empty; for example, searching [A, B, A]
     * for B gives 1.
     */
    private int findGoodIndex(List<StoreGoodInfor> goodInforList, String categoryId) {
        int result = -1;
        for (int index = 0; index < goodInforList.size(); index++) {
            if (!AppUtils.isEmpty(categoryId) && categoryId.equals(goodInforList.get(index).getCategoryId())) {
                result = index;
                return result;
            }
        }
        return result;
    }

    /**
     * String.valueOf turns a null into the text "null" before escaping. sqlEscapeString wraps the
     * value in single quotes and doubles any inner quote, so O'Neil becomes 'O''Neil'.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public void onBtnBackClicked(View view) {
        // Returns the intent this screen was started with, unchanged, as the result.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Receives the message posted at the end of syncFromWeb and starts the load that matches the
     * mode.
     */
    private MessageRunnable.MessageListener2 mSyncMessageReceivedListener = new MessageRunnable.MessageListener2() {

        @Override
        public void onMessage(int code, String info, Object data) {
            switch (code) {
                // sync finished
                case 52: {
                    // Assumes mProgressDialog was created by syncFromWeb, which always runs before
                    // this message is posted.
                    if (!mActivity.isFinishing() && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (AppUtils.isEmpty(mCategoryId)) {
                        loadCategories();
                    } else {
                        loadGoods();
                    }
                }
                break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mLeftListView) {
            mLeftSelectedPosition = position;
            mLeftAdapter.notifyDataSetChanged();
            // Makes sure the row has an entry before its children load; the adapter reads the
            // entry's size.
            if (!mFirstOptionStatus.containsKey(position)) {
                mFirstOptionStatus.put(position, new ArrayList<String>());
            }
            // With mLeftSelectedPosition at 0 or more, CategoryLoadTask loads this row's child
            // categories into the right list.
            loadCategories();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            // Submit returns only mSelectGoods; the caller gets a new intent, not the one this
            // screen was started with.
            case R.id.btnTextRight:
                Intent intent = new Intent();
                intent.putExtra("selectGoods", mSelectGoods);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // The search screen gets the current picks, and its answer arrives as request code 2.
            case R.id.btnTextMid:
                Intent searchIntent = new Intent(this, ChooseMaterialWithSearchActivity.class);
                searchIntent.putExtra("projectId", mProjectId);
                searchIntent.putExtra("thirdOptions", mThirdOptions);
                searchIntent.putExtra("selectGoods", mSelectGoods);
                searchIntent.putExtra("store", mStore);
                startActivityForResult(searchIntent, 2);
                break;
            // Clears every selection map and the selected goods, then redraws both lists so all
            // flags disappear.
            case R.id.btn_confirm:
                mFirstOptionStatus.clear();
                mSecondOptionStatus.clear();
                mThirdOptionStatus.clear();
                mSelectGoods.clear();
                mLeftAdapter.notifyDataSetChanged();
                mRightAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mBtnRight.getVisibility() == View.GONE) {
            Intent intent = new Intent();
            intent.putExtra("thirdOptions", mThirdOptions);
            intent.putExtra("selectGoods", mSelectGoods);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            boolean isChanged = false;
            // Same sizes count as unchanged only if every current good is found in the old list
            // through StoreGoodInfor.equals. For example, old [A, B] and new [A, C] have equal
            // sizes, but C is missing, so the dialog is shown.
            if (mSelectGoods.size() == 0 && mSelectOldGoods.size() == 0) {
                isChanged = false;
            } else if (mSelectGoods.size() == mSelectOldGoods.size()) {
                for (int i = 0; i < mSelectGoods.size(); i++) {
                    StoreGoodInfor tmp = mSelectGoods.get(i);
                    if (!mSelectOldGoods.contains(tmp)) {
                        isChanged = true;
                        break;
                    }
                }
            } else {
                isChanged = true;
            }

            if (!isChanged) {
                // On leaving without changes, or after confirming, the start intent is returned,
                // so the caller's selection is left as it was.
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                new MessageDialog(this, getString(R.string.whether_quit_current_edit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    if (mRightSelectedPosition > -1) {
                        mThirdOptions = data.getStringArrayListExtra("thirdOptions");
                        mSelectGoods = data.getParcelableArrayListExtra("selectGoods");
                        // The result is filed under the category of the tapped right row; the left
                        // row's list and the right flag follow whether anything was picked.
                        String categoryId = mRightGoods.get(mRightSelectedPosition).getCategoryId();
                        mThirdOptionStatus.put(categoryId, mThirdOptions);
                        if (mLeftSelectedPosition > -1) {
                            ArrayList<String> optionIdList = mFirstOptionStatus.get(mLeftSelectedPosition);
                            if (optionIdList == null) {
                                optionIdList = new ArrayList<String>();
                            }
                            // For example, picking s1 under category C while left row 2 is
                            // selected gives mThirdOptionStatus {C: [s1]}, C added to
                            // mFirstOptionStatus[2] and mSecondOptionStatus {C: true}; an empty
                            // result removes C and stores false.
                            if (mThirdOptions != null && mThirdOptions.size() > 0) {
                                if (!optionIdList.contains(categoryId)) {
                                    optionIdList.add(categoryId);
                                }
                                mSecondOptionStatus.put(categoryId, true);
                            } else {
                                optionIdList.remove(categoryId);
                                mSecondOptionStatus.put(categoryId, false);
                            }
                            mFirstOptionStatus.put(mLeftSelectedPosition, optionIdList);
                            mLeftAdapter.notifyDataSetChanged();
                        }
                        mRightAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    mSelectGoods = data.getParcelableArrayListExtra("selectGoods");
                    // isDataChanged makes CategoryLoadTask rebuild all three maps from the new
                    // picks, keyed against the left list already shown.
                    isDataChanged = true;
                    loadCategories();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists the parent categories and highlights the selected one; the flags depend on
     * mLeftSelectedPosition and mFirstOptionStatus from the outer class.
     */
    private class LeftCategoryAdapter extends BaseAdapter {

        private Context mContext;
        private List<StoreGoodInfor> goodInfos;

        public LeftCategoryAdapter(Context context, List<StoreGoodInfor> goodInfos) {
            mContext = context;
            this.goodInfos = goodInfos;
        }

        @Override
        public int getCount() {
            return goodInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row's object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating without a parent drops the layout's root params, so a fixed 60dp row
                // height is set explicitly.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_left_item, null);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp2px(mContext, 60.0F));
                convertView.setLayoutParams(params);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(goodInfos.get(position).getCategoryName());
            View ivFlag = convertView.findViewById(R.id.iv_flag);
            // The selected row gets the indicator background and no flag. Other rows show the flag
            // only when their entry in mFirstOptionStatus has at least one child category.
            if (mLeftSelectedPosition == position) {
                ivFlag.setVisibility(View.INVISIBLE);
                convertView.setBackgroundResource(R.drawable.task_list_filter_category_select_indicator);
            } else {
                if (mFirstOptionStatus.containsKey(position) && mFirstOptionStatus.get(position).size() > 0) {
                    ivFlag.setVisibility(View.VISIBLE);
                } else {
                    ivFlag.setVisibility(View.INVISIBLE);
                }
                convertView.setBackgroundResource(R.color.transparent);
            }
            return convertView;
        }
    }

    /**
     * Shows child categories or goods depending on the mode, and handles row taps itself.
     */
    private class RightGoodAdapter extends BaseAdapter {
        private Context mContext;
        private List<StoreGoodInfor> goodInfos;

        public RightGoodAdapter(Context context, List<StoreGoodInfor> goodInfos) {
            mContext = context;
            this.goodInfos = goodInfos;
        }

        @Override
        public int getCount() {
            return goodInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return goodInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A view holder cached in the row's tag avoids repeated findViewById calls on recycled
            // rows.
            RightGoodViewHolder holder;
            if (convertView == null) {
                holder = new RightGoodViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_right_item, null);

                holder.mNameText = (TextView) convertView.findViewById(R.id.tv_name);

                holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.chkbox_filter_option);

                holder.mFlagView = convertView.findViewById(R.id.iv_flag);
                convertView.setTag(holder);
            } else {
                holder = (RightGoodViewHolder) convertView.getTag();
            }
            final StoreGoodInfor goodInfo = goodInfos.get(position);
            // Category mode shows the category name, with the flag taken from mSecondOptionStatus
            // and the checkbox hidden. Goods mode shows name, standard and price, and checks the
            // box when the srgId is in mThirdOptions.
            if (mBtnRight.getVisibility() == View.VISIBLE) {
                holder.mNameText.setText(goodInfo.getCategoryName());
                if (mSecondOptionStatus.containsKey(goodInfo.getCategoryId())) {
                    holder.mCheckBox.setChecked(mSecondOptionStatus.get(goodInfo.getCategoryId()));
                    holder.mFlagView.setVisibility(mSecondOptionStatus.get(goodInfo.getCategoryId()) ? View.VISIBLE : View.INVISIBLE);
                } else {
                    holder.mCheckBox.setChecked(false);
                    holder.mFlagView.setVisibility(View.INVISIBLE);
                }
                holder.mCheckBox.setVisibility(View.GONE);
            } else {
                holder.mNameText.setText(goodInfo.getGoodName() + goodInfo.getStandard() + "（¥" + goodInfo.getPrice() + "）");
                if (mThirdOptions.contains(goodInfo.getSrgId())) {
                    holder.mCheckBox.setChecked(true);
                } else {
                    holder.mCheckBox.setChecked(false);
                }
                holder.mFlagView.setVisibility(View.GONE);
            }
            final RightGoodViewHolder holderCopy = holder;
            // The listener is set again on every bind, so a recycled row always acts on the
            // position and good it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRightSelectedPosition = position;
                    if (mBtnRight.getVisibility() == View.VISIBLE) {
                        // Opens this activity again in goods mode for the tapped category, passing
                        // the srgIds chosen for it earlier. The map may have no entry for the
                        // category, in which case the child starts from an empty list.
                        mThirdOptions = mThirdOptionStatus.get(goodInfo.getCategoryId());
                        Intent intent = new Intent(mContext, ChooseMaterialActivity.class);
                        intent.putExtra("categoryId", goodInfo.getCategoryId());
                        intent.putExtra("projectId", mProjectId);
                        intent.putExtra("thirdOptions", mThirdOptions);
                        intent.putExtra("selectGoods", mSelectGoods);
                        intent.putExtra("store", mStore);
                        startActivityForResult(intent, 1);
                    } else {
                        // Toggles the box by hand. Adding is skipped when the srgId is already
                        // listed, so a good is not added twice; unchecking removes the srgId, and
                        // removes the good through StoreGoodInfor.equals.
                        boolean currentChecked = !holderCopy.mCheckBox.isChecked();
                        holderCopy.mCheckBox.setChecked(currentChecked);
                        if (currentChecked) {
                            if (!mThirdOptions.contains(goodInfo.getSrgId())) {
                                mThirdOptions.add(goodInfo.getSrgId());
                                mSelectGoods.add(goodInfo);
                            }
                        } else {
                            mThirdOptions.remove(goodInfo.getSrgId());
                            mSelectGoods.remove(goodInfo);
                        }
                    }
                }
            });
            return convertView;
        }

        class RightGoodViewHolder {
            private TextView mNameText;
            private CheckBox mCheckBox;
            private View mFlagView;
        }

    }

    /**
     * Loads the goods for the goods screen, filtered by the search term.
     */
    private class GoodLoadTask extends AsyncTask<Void, Void, Cursor> {

        private String searchTerm;
        private List<StoreGoodInfor> goods;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 获取搜索栏搜索词
            searchTerm = etSearch.getText().toString();
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Results are collected in this field and handed to the UI thread in onPostExecute;
            // the Cursor result is always null.
            goods = new ArrayList<StoreGoodInfor>();
            // 获取项目物品
            if (mLeftSelectedPosition == -1 || isSearchContentChanged) {
                mLeftSelectedPosition = -2;
                // 查project_good
                String[] columns = new String[]{
                        "ig.*",
                        "pg.projectId",
                        "pg.projectName",
                        "pg.number",
                        "pg.storeId"};

                StringBuilder sb = new StringBuilder();
                sb.append("inventory_good").append(" ig INNER JOIN project_good pg ").append(" ON (ig.goodId=")
                        .append(" pg.goodId").append(" AND ")
                        .append(" pg.userId").append("=")
                        .append(quote(mUserId)).append(")");

                String querySelection = "projectId=" + quote(mProjectId);
                if (mStore != null) {
                    querySelection += " AND storeId = " + quote(mStore.getStoreId());
                }
                String groupBy = querySelection + " AND CAST(number as int) > 0";
                mGoodIds.delete(0, mGoodIds.length());
                // The join text is passed as the only selection argument, and the project, store
                // and number filter as the selection.
                Cursor c = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI, columns, groupBy, new String[]{sb.toString()}, null);
                if (c != null) {
                    c.moveToPosition(-1);
                    while (c.moveToNext()) {
                        String goodId = c.getString(c.getColumnIndex("goodId"));
                        if (mGoodIds.length() > 0) {
                            mGoodIds.append(",");
                        }
                        mGoodIds.append(quote(goodId));
                    }
                    c.close();
                }
            }

            String[] columns = new String[]{"inventory_good.*", "project_good.price", "project_good.srgId"};
            StringBuilder groupBy = new StringBuilder();
            // The second query is built as a single string passed as the selection argument. It
            // keeps project_good rows in mGoodIds that have a matching inventory_good row and a
            // positive number, optionally within mCategoryId, grouped by srgId so each project
            // good appears once.
            groupBy.append("project_good LEFT JOIN inventory_good")
                    .append(" ON (project_good.goodId = inventory_good.goodId) ")
                    .append(" WHERE project_good.goodId IN (" + mGoodIds.toString() + ")")
                    .append("and inventory_good.goodId IS NOT NULL ")
                    .append("and cast(project_good.number as numeric) > 0");

            if (!AppUtils.isEmpty(mCategoryId)) {
                groupBy.append(" AND ").append("inventory_good.categoryId = " + quote(mCategoryId));
            }
            groupBy.append(" GROUP BY ").append("project_good.srgId");

            Cursor c = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI, columns, null,
                    new String[]{groupBy.toString()}, null);

            if (c != null) {
                // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the
                // loop does not run.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    StoreGoodInfor info = new StoreGoodInfor();
                    String id = c.getString(c.getColumnIndex("goodId"));
                    info.setGoodId(id);
                    String tmpGoodNo = c.getString(c.getColumnIndex("goodNo"));
                    info.setGoodNo(tmpGoodNo);
                    String tmpGoodName = c.getString(c.getColumnIndex("goodName"));
                    info.setGoodName(tmpGoodName);
                    String tmpCategoryId = c.getString(c.getColumnIndex("categoryId"));
                    info.setCategoryId(tmpCategoryId);
                    String tmpCategoryName = c.getString(c.getColumnIndex("categoryName"));
                    info.setCategoryName(tmpCategoryName);
                    String tmpPlace = c.getString(c.getColumnIndex("place"));
                    info.setPlace(tmpPlace);
                    String tmpStandard = c.getString(c.getColumnIndex("standard"));
                    info.setStandard(tmpStandard);
                    String tmpComments = c.getString(c.getColumnIndex("comments"));
                    info.setComments(tmpComments);
                    String tmpUnit = c.getString(c.getColumnIndex("unit"));
                    info.setUnit(tmpUnit);
                    String tmpPrice = c.getString(c.getColumnIndex("price"));
                    info.setPrice(tmpPrice);

                    String tmpId = c.getString(c.getColumnIndex("srgId"));
                    info.setSrgId(tmpId);
                    // The cursor advances before the search filter, so a row that fails the match
                    // is still passed over.
                    c.moveToNext();
                    if (mStore != null) {
                        info.setStoreId(mStore.getStoreId());
                        info.setStoreName(mStore.getStoreName());
                    }
                    // A non-empty term keeps only goods whose name or standard matches, either
                    // directly or through pinyin, according to AppUtils.matchesNameOrPinyin.
                    if (!AppUtils.isEmpty(searchTerm)) {
                        if (AppUtils.matchesNameOrPinyin(info.getGoodName(), searchTerm) || AppUtils.matchesNameOrPinyin(info.getStandard(), searchTerm)) {
                            goods.add(info);
                        }
                    } else {
                        goods.add(info);
                    }
                }
                c.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            mRightGoods.clear();
            mRightGoods.addAll(goods);
            if (isSearchContentChanged) {
                isSearchContentChanged = false;
            }
            if (!mActivity.isFinishing() && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mRightAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads category levels and, when needed, rebuilds the three selection maps from mSelectGoods;
     * the maps are built in local fields and copied over on the UI thread.
     */
    private class CategoryLoadTask extends AsyncTask<Void, Void, Cursor> {

        private String searchTerm;
        private List<StoreGoodInfor> goods;
        private Map<Integer, ArrayList<String>> firstOptionStatus;
        private Map<String, Boolean> secondOptionStatus;
        private Map<String, ArrayList<String>> thirdOptionStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 获取搜索栏搜索词
            searchTerm = etSearch.getText().toString();
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            goods = new ArrayList<StoreGoodInfor>();
            firstOptionStatus = new HashMap<Integer, ArrayList<String>>();
            secondOptionStatus = new HashMap<String, Boolean>();
            thirdOptionStatus = new HashMap<String, ArrayList<String>>();
            StringBuilder sb = new StringBuilder();
            List<String> parentIdList = new ArrayList<String>();
            // First run in category mode. It collects the distinct categories and goods of the
            // project into mCategoryIds and mGoodIds, then the distinct parent ids of those
            // categories into sb. The selection also carries a group-by on ig.goodId, so each good
            // is reported once.
            if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCategoryId)) {
                // 查project_good
                String[] columns = new String[]{
                        "ig.*",
                        "pg.projectId",
                        "pg.projectName",
                        "pg.number",
                        "pg.storeId"};
                StringBuilder sb_query = new StringBuilder();
                sb_query.append("inventory_good").append(" ig INNER JOIN project_good pg ").append(" ON (ig.goodId=")
                        .append(" pg.goodId").append(" AND ")
                        .append(" pg.userId").append("=")
                        .append(quote(mUserId)).append(")");

                String querySelection = "projectId=" + quote(mProjectId);
                if (mStore != null) {
                    querySelection += " AND storeId = " + quote(mStore.getStoreId());
                }
                String groupBy = querySelection + " AND CAST(number as int) > 0) group by (ig.goodId";
                Cursor c = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI, columns, groupBy, new String[]{sb_query.toString()}, null);
                if (c != null) {
                    c.moveToPosition(-1);
                    while (c.moveToNext()) {
                        String goodId = c.getString(c.getColumnIndex("goodId"));
                        String categoryId = c.getString(c.getColumnIndex("categoryId"));

                        // Duplicates are skipped. For example, g1 and g2 in category A and g3 in B
                        // give mCategoryIds 'A','B' and mGoodIds 'g1','g2','g3'.
                        if (!parentIdList.contains(categoryId)) {
                            parentIdList.add(categoryId);
                            if (mCategoryIds.length() > 0) {
                                mCategoryIds.append(",");
                            }
                            mCategoryIds.append(quote(categoryId));
                        }
                        if (mGoodIds.length() > 0) {
                            mGoodIds.append(",");
                        }
                        mGoodIds.append(quote(goodId));
                    }
                    c.close();
                }

                // The list is reused to drop duplicate parent ids when sb is filled from the
                // category rows.
                parentIdList.clear();
                String queryGoodSection = new StringBuilder().append("categoryId").append(" IN (")
                        .append(mCategoryIds.toString()).append(")").toString();
                Cursor couponCatCursor = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_CATE_URI, null, queryGoodSection, null, null);
                if (couponCatCursor != null) {
                    couponCatCursor.moveToPosition(-1);
                    while (couponCatCursor.moveToNext()) {
                        String parentId = couponCatCursor.getString(couponCatCursor.getColumnIndex("parentId"));
                        if (!parentIdList.contains(parentId)) {
                            parentIdList.add(parentId);
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(quote(parentId));
                        }
                    }
                    couponCatCursor.close();
                }

            }

            String querySelection = "";
            // After this assignment mCategoryId holds the selected left category, so the emptiness
            // checks below and in onPostExecute send the result to the right list. For example,
            // selecting the row for P asks for categories whose parentId is 'P' and whose id is in
            // mCategoryIds.
            if (mLeftSelectedPosition > -1) {// 查parentId为选中Id的子Id们
                mCategoryId = mLeftGoods.get(mLeftSelectedPosition).getCategoryId();
                querySelection = new StringBuilder().append("parentId").append(" is ").append(quote(mCategoryId)).toString();
            } else {// 查parentId为null的子Id们
                mCategoryId = "";
                querySelection = new StringBuilder().append("parentId").append(" is ").append("NULL ").toString();
            }

            // The first run replaces the parentId filter with the parent set gathered above; these
            // rows become the left list.
            if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCategoryId)) {
                querySelection = new StringBuilder().append("categoryId").append(" IN (")
                        .append(sb.toString()).append(")").toString();
            } else {
                querySelection = new StringBuilder().append(querySelection).append(" AND ").
                        append("categoryId").append(" IN (")
                        .append(mCategoryIds.toString()).append(")").toString();
            }
            // 查询分类，按名称排序
            Cursor c = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_CATE_URI, null, querySelection, null, "categoryName" + " asc ");
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    StoreGoodInfor info = new StoreGoodInfor();
                    // At top level mCategoryId is empty here, so top-level entries carry an empty
                    // parentId.
                    info.setParentId(mCategoryId);
                    String id = c.getString(c.getColumnIndex("categoryId"));
                    info.setCategoryId(id);
                    String name = c.getString(c.getColumnIndex("categoryName"));
                    info.setCategoryName(name);
                    c.moveToNext();
                    // A search term keeps only categories whose name matches directly or through
                    // pinyin.
                    if (!AppUtils.isEmpty(searchTerm)) {
                        if (AppUtils.matchesNameOrPinyin(info.getCategoryName(), searchTerm)) {
                            goods.add(info);
                        }
                    } else {
                        goods.add(info);
                    }
                }
                c.close();
            }

            // Rebuilds the maps on the first run or after the search screen returns. Each selected
            // good's category row is looked up, unless an entry whose categoryId equals the good's
            // parentId is already in secondLevelList.
            if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCategoryId) || isDataChanged) {
                if (mSelectGoods != null) {
                    List<StoreGoodInfor> secondLevelList = new ArrayList<StoreGoodInfor>();
                    for (StoreGoodInfor tmp : mSelectGoods) {
                        StoreGoodInfor goodInfo = new StoreGoodInfor();
                        int idx = findGoodIndex(secondLevelList, tmp.getParentId());
                        if (idx == -1) {
                            Cursor catCursor = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_CATE_URI, null,
                                    "categoryId" + "=?", new String[]{tmp.getCategoryId()}, null);
                            if (catCursor != null) {
                                if (catCursor.moveToFirst()) {
                                    String categoryId = catCursor.getString(catCursor.getColumnIndex("categoryId"));
                                    goodInfo.setCategoryId(categoryId);
                                    String categoryName = catCursor.getString(catCursor.getColumnIndex("categoryName"));
                                    goodInfo.setCategoryName(categoryName);
                                    String parentId = catCursor.getString(catCursor.getColumnIndex("parentId"));
                                    goodInfo.setParentId(parentId);
                                    secondLevelList.add(goodInfo);
                                }
                                catCursor.close();
                            }
                        } else {
                            goodInfo = secondLevelList.get(idx);
                        }
                        // srgIds accumulate per category; for example, goods s1 and s2 in category
                        // C give thirdOptionStatus {C: [s1, s2]}.
                        ArrayList<String> secondSelectIdList = thirdOptionStatus.get(goodInfo.getCategoryId());
                        if (secondSelectIdList == null) {
                            secondSelectIdList = new ArrayList<String>();
                        }
                        secondSelectIdList.add(tmp.getSrgId());
                        thirdOptionStatus.put(goodInfo.getCategoryId(), secondSelectIdList);
                    }

                    // 第二级中选中的条目在第一级的位置
                    List<StoreGoodInfor> firstLevelList = goods;
                    // Parents are looked up in the freshly loaded first level on the first run,
                    // and in the left list already on screen after a search.
                    if (isDataChanged) {
                        firstLevelList = mLeftGoods;
                    }
                    for (StoreGoodInfor tmp : secondLevelList) {
                        secondOptionStatus.put(tmp.getCategoryId(), true);
                        StoreGoodInfor tmpInfo = new StoreGoodInfor();
                        tmpInfo.setCategoryId(tmp.getParentId());
                        // For example, C with parent P at left row 2 gives secondOptionStatus {C:
                        // true} and firstOptionStatus {2: [C]}. A parent missing from the list is
                        // filed under -1, which no row position matches.
                        int idx = findGoodIndex(firstLevelList, tmpInfo.getCategoryId());
                        ArrayList<String> firstSelectIdList = firstOptionStatus.get(idx);
                        if (firstSelectIdList == null) {
                            firstSelectIdList = new ArrayList<String>();
                        }
                        if (!firstSelectIdList.contains(tmp.getCategoryId())) {
                            firstSelectIdList.add(tmp.getCategoryId());
                        }
                        firstOptionStatus.put(idx, firstSelectIdList);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCategoryId)) {
                mLeftGoods.clear();
                mLeftGoods.addAll(goods);
            } else {
                mRightGoods.clear();
                mRightGoods.addAll(goods);
            }
            if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCategoryId) || isDataChanged) {
                mFirstOptionStatus.clear();
                mFirstOptionStatus.putAll(firstOptionStatus);
                mSecondOptionStatus.clear();
                mSecondOptionStatus.putAll(secondOptionStatus);
                mThirdOptionStatus.clear();
                mThirdOptionStatus.putAll(thirdOptionStatus);
                goodsSave.addAll(goods);
            }
            if (isDataChanged) {
                isDataChanged = false;
                mLeftAdapter.notifyDataSetChanged();
            }

            // After the first level loads, row 0 is clicked automatically to load its children,
            // and the dialog stays up until that load ends; with no categories it is dismissed at
            // once.
            if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCategoryId)) {
                mLeftAdapter.notifyDataSetChanged();
                if (mLeftGoods.size() > 0) {
                    onItemClick(mLeftListView, null, 0, 0);
                } else {
                    if (!mActivity.isFinishing() && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            } else {
                if (!mActivity.isFinishing() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mRightAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Reloads only when the text really changes, comparing it with the value saved in
     * beforeTextChanged. For example, typing "a" into an empty box reloads, while setting the same
     * text again does not. The reload uses CategoryLoadTask or GoodLoadTask according to the mode.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        String textBeforeChanged = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            if (text != null && !text.equals(textBeforeChanged)) {
                isSearchContentChanged = true;
                if (mBtnRight.getVisibility() == View.VISIBLE) {
                    loadCategories();
                } else {
                    loadGoods();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            textBeforeChanged = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
