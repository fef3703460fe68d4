/*
 * Lets the user pick categories from a three-level tree read through a content provider, and
 * returns the picked leaf categories to the caller as "selectCates". Without a "cateId" extra, the
 * screen shows root categories on the left and the children of the tapped root on the right.
 * Tapping a right row opens another instance of this activity with that row's id, which lists that
 * row's children with checkboxes. Every load goes through loadCates, which shows a progress dialog
 * and runs CateLoadTask: the queries run off the main thread, and updateAdapters then copies the
 * rows and selection-flag maps into the shared lists the two adapters read. The child instance
 * hands its edited selection back through onActivityResult, which either updates the flag maps or,
 * when submitted, forwards the selection straight to this screen's caller.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.talvifen.model.Cate;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint hint that suggests SparseArray for the Integer-keyed mFirstOptionStatus map.
 */
@SuppressLint("UseSparseArrays")
public class ChooseCateActivity extends BaseFlingActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText etSearch;
    /**
     * Reloads the list whenever the search text actually changes. The text before the edit is
     * remembered, so an edit that leaves the same string starts no query.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        String textBeforeChanged = null;
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String content = s.toString();
            if (content != null && !content.equals(this.textBeforeChanged)) {
                // Tells CateLoadTask to apply the name-or-pinyin filter; updateAdapters clears the
                // flag once the results land.
                isSearchContentChanged = true;
                loadCates();
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            this.textBeforeChanged = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private Activity mActivity;
    /**
     * Service code looked up in initViews for the "supportCategoryId" extra. When it is set, every
     * query keeps only categories whose supportCategory contains it (LIKE %code%).
     */
    private String mSupportCategoryId;
    private String mSupportCategoryCode;
    private String mProjectId;
    private String mCateId;
    /**
     * Rows for the left list, which are root categories filled only by a top-level load.
     */
    private List<Cate> mLeftCates;
    /**
     * Rows for the right list: the children of the picked root, or of mCateId in child mode. Both
     * lists are the objects the adapters hold, so they are cleared and refilled in place rather
     * than replaced.
     */
    private List<Cate> mRightCates;
    /**
     * Ids of categories seen by the top-level load; later child queries on this screen are limited
     * to them. It is appended to on each top-level load.
     */
    private List<String> mProjectCateIds;
    /**
     * Path of ancestor ids, handed down to child screens and set on each loaded child Cate. Its
     * last entry is the current root, or in child mode mCateId, which initViews appends.
     */
    private List<String> mCateParentIds;
    
    private BaseAdapter mLeftAdapter;
    private BaseAdapter mRightAdapter;
    
    private TextView mTvTitle;
    private View mConfirmView;
    private ListView mLeftListView;
    private ListView mRightListView;
    /**
     * Stays -1 until a left row is tapped. Together with an empty mCateId, this value selects the
     * top-level load in CateLoadTask; since nothing resets it, every load after a root is picked
     * fills the right list.
     */
    private int mLeftSelectedPosition = -1;
    /**
     * Position of the last tapped right row, read in onActivityResult to know which second-level
     * row a child result belongs to. While it is -1, results are ignored.
     */
    private int mRightSelectedPosition = -1;
    
    /**
     * Optional root id from the intent. It is appended to mCateParentIds, and its row is selected
     * automatically after the first top-level load.
     */
    private String firstCateId;
    
    private boolean isSearchContentChanged;
    private boolean isCateProjectSupported = false;
    
    /**
     * Maps a left-row position to the names of its second-level children that have picked leaves;
     * a non-empty list shows the flag on that left row.
     */
    private Map<Integer, ArrayList<String>> mFirstOptionStatus = new HashMap<Integer, ArrayList<String>>();
    /**
     * Maps a second-level name to whether it has picked leaves; this drives the flag on right rows
     * in top mode.
     */
    private Map<String, Boolean> mSecondOptionStatus = new HashMap<String, Boolean>();
    /**
     * Maps a second-level name to the names of its picked leaves. The list is passed to the child
     * screen as "thirdOptions" so that its checkboxes start checked.
     */
    private Map<String, ArrayList<String>> mThirdOptionStatus = new HashMap<String, ArrayList<String>>();
    
    /**
     * Names of the checked leaves; in child mode, right rows are checked by matching their name
     * against this list.
     */
    private ArrayList<String> mThirdOptions = new ArrayList<String>();
    /**
     * Picked leaf Cate objects; this is the list returned to the caller.
     */
    private ArrayList<Cate> mSelectCates = new ArrayList<Cate>();
    /**
     * Snapshot of the selection at start, compared in onBackPressed to decide whether to ask
     * before leaving.
     */
    private ArrayList<Cate> mSelectOldCates = new ArrayList<Cate>();
    
    private ProgressDialog mProgressDialog;
    
    private String mProfessional;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_cate);
		initViews();
	}

    private void initViews() {
        mActivity = this;
        Intent in = getIntent();
        mSupportCategoryId = in.getStringExtra("supportCategoryId");
        mCateId = in.getStringExtra("cateId");
        firstCateId = in.getStringExtra("firstCateId");
        mThirdOptions = in.getStringArrayListExtra("thirdOptions");
        mSelectCates = in.getParcelableArrayListExtra("selectCates");
        mCateParentIds = in.getStringArrayListExtra("cateParentIds");
        mProfessional = in.getStringExtra("professional");
        mProjectId = in.getStringExtra("projectId");
        
        // Missing extras become empty lists, so the adapters and the comparisons below need no
        // null checks.
        if(mThirdOptions == null){
        	mThirdOptions = new ArrayList<String>();
        }
        
        if(mSelectCates == null){
        	mSelectCates = new ArrayList<Cate>();
        }
        
        // ArrayList.clone makes a shallow copy: a separate list holding the same Cate objects, so
        // later adds and removes on mSelectCates leave the snapshot as it was.
        mSelectOldCates = (ArrayList<Cate>) mSelectCates.clone();
        
        if(mCateParentIds == null){
        	mCateParentIds = new ArrayList<String>();
        }
        mLeftCates = new ArrayList<Cate>();
        mRightCates = new ArrayList<Cate>();
        mProjectCateIds = new ArrayList<String>();
        
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        View btnBack = findViewById(R.id.btnBack);
        Button btnConfirm = (Button) findViewById(R.id.btnTextRight);
        mLeftListView = (ListView) findViewById(R.id.firstList);
        mRightListView = (ListView) findViewById(R.id.secondList);
        mConfirmView = findViewById(R.id.view_confirm);

        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.cate));
        }
        
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        
        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setOnClickListener(this);
        btnConfirm.setText(R.string.submit);
        
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(this.textWatcher);
        

        // firstCateId becomes the last path entry, and onItemClick later overwrites that entry
        // with the id of whichever root is tapped.
        if(!AppUtils.isEmpty(firstCateId)){
        	mCateParentIds.add(firstCateId);
        }
        
        // In top mode, the reset button is wired up only here. In child mode, the left list and
        // reset bar are hidden, the search bar is shown, and mCateId is appended so the path holds
        // the full ancestry.
        if(AppUtils.isEmpty(mCateId)){
        	findViewById(R.id.btn_confirm).setOnClickListener(this);
        }else{
        	mCateParentIds.add(mCateId);
        	mLeftListView.setVisibility(View.GONE);
        	mConfirmView.setVisibility(View.GONE);
        	findViewById(R.id.qpi_list_serach_layout).setVisibility(View.VISIBLE);
        }
        
        mLeftAdapter = new LeftCateAdapter(this, mLeftCates);
        mLeftListView.setAdapter(mLeftAdapter);
        mLeftListView.setOnItemClickListener(this);
        
        mRightAdapter = new RightCateAdapter(this, mRightCates);
        mRightListView.setAdapter(mRightAdapter);
        
        // Resolves the support category id to its service code once, before any load. With no
        // matching row, the code stays unset.
        if (!AppUtils.isEmpty(mSupportCategoryId)) {
            Cursor c = getContentResolver().query(
                    QPIPhoneProvider.SERVICE_URI,
                    null,
                    "serviceId=?",
                    new String[] { mSupportCategoryId }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    mSupportCategoryCode = c.getString(c
                            .getColumnIndex("serviceCode"));
                }
                c.close();
            }
        }
        
        // Set before the first load, so CateLoadTask runs its top-level branch and the
        // project-joined child query.
        isCateProjectSupported = true;
        loadCates();
    }
    
    public void onSearchSelectIconClicked(View v) {
    }
    
    /**
     * Clearing the text fires the watcher, which reloads the list with an empty, unfiltering
     * search term.
     */
    public void onSearchCancelClicked(View v) {
        AppUtils.hideKeyboard(this, etSearch);
        etSearch.setText("");
    }
    
    /**
     * Shows the dialog unless the activity is finishing or a dialog is already up, then always
     * starts a new task. Tasks started while others are still running each replace the lists when
     * they finish.
     */
    private void loadCates() {
        if (!mActivity.isFinishing()
                && (mProgressDialog == null || !mProgressDialog.isShowing())) {
            mProgressDialog = AppUtils.showProgressDialogById(
                    this,
                    -1,
                    R.string.please_wait_for_a_sec,
                    true,
                    false,
                    mProgressDialog);
        }
        new CateLoadTask().execute();
    }
    
    public void onBtnBackClicked(View view) {
        finish();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
    		mProgressDialog.dismiss();
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the left list uses this listener; right rows get their own click listeners in
		// RightCateAdapter.getView.
		if(parent == mLeftListView){
			mLeftSelectedPosition = position;
			// The last entry of mCateParentIds stands for the current top-level id. It is replaced
			// rather than appended so the path keeps one entry per level, and added when the
			// list is still empty.
			if (mCateParentIds.isEmpty()) {
				mCateParentIds.add(mLeftCates.get(mLeftSelectedPosition).getCateId());
			} else {
				mCateParentIds.set(mCateParentIds.size() - 1, mLeftCates.get(mLeftSelectedPosition).getCateId());
			}
			mLeftAdapter.notifyDataSetChanged();
			// Gives the tapped row an entry, possibly empty, that onActivityResult can later fill.
			if (!mFirstOptionStatus.containsKey(position)) {
				mFirstOptionStatus.put(position, new ArrayList<String>());
			}
			// mLeftSelectedPosition is now set, so this load fills the right list with the
			// children of the tapped root.
			loadCates();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            // Clears the three flag maps and the picked list, then redraws both lists so every
            // flag disappears.
            case R.id.btn_confirm:
            	mFirstOptionStatus.clear();
            	mSecondOptionStatus.clear();
            	mThirdOptionStatus.clear();
            	mSelectCates.clear();
            	mLeftAdapter.notifyDataSetChanged();
            	mRightAdapter.notifyDataSetChanged();
            	break;
            // In child mode, "isSubmit" makes the parent screen's onActivityResult forward the
            // selection to its own caller and close as well, so one tap closes both screens.
            case R.id.btnTextRight: 
            	if(!AppUtils.isEmpty(mCateId)){
                	Intent data = new Intent();
            		data.putExtra("selectCates" , mSelectCates);
            		data.putExtra("isSubmit", true);
            		setResult(RESULT_OK, data);
            		finish();
            	}else{
                	Intent data = new Intent();
            		data.putExtra("selectCates" , mSelectCates);
            		setResult(RESULT_OK, data);
            		finish();
            	}
            	break;
            default:
                break;
		}
	}
	
	/**
	 * Draws root categories. The selected row gets the highlight background and never the flag;
	 * other rows show the flag only when mFirstOptionStatus lists picked children for their
	 * position.
	 */
	private class LeftCateAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<Cate> cates;
		
		public LeftCateAdapter(Context context, List<Cate> cates) {
			mContext = context;
			this.cates = cates;
		}

		@Override
		public int getCount() {
			return cates.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_left_item, null);
				// The row height is fixed at 60dp converted to pixels, because a view inflated
				// with a null parent keeps no layout params from its XML root.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dp2px(mContext, 60.0F)));
			}
			((TextView) convertView.findViewById(R.id.tv_name)).setText(cates.get(position).getCateName());
			View flagView = convertView.findViewById(R.id.iv_flag);
			if(mLeftSelectedPosition == position){
				flagView.setVisibility(View.INVISIBLE);
				convertView.setBackgroundResource(R.drawable.task_list_filter_category_select_indicator);
			}else{
				if(mFirstOptionStatus.containsKey(position)
            			&& mFirstOptionStatus.get(position).size() > 0){
					flagView.setVisibility(View.VISIBLE);
            	}else{
            		flagView.setVisibility(View.INVISIBLE);
            	}
				convertView.setBackgroundResource(R.color.transparent);
			}
			return convertView;
		}
		
	}
	
	@Override
    public void onBackPressed() {
		// In child mode, back returns the current selection without "isSubmit", so the parent
		// stays open and only updates its flags.
		if(!AppUtils.isEmpty(mCateId)){
			Intent data = new Intent();
			data.putExtra("thirdOptions", mThirdOptions);
            data.putExtra("selectCates", mSelectCates);
			setResult(RESULT_OK, data);
			finish();
		}else{
			// In top mode, the selection counts as edited when its size changed, or when the sizes
			// match but some current Cate is absent from the snapshot. For example, old [A, B] and
			// new [A, C] differ because C is not in old, so a confirmation dialog is shown.
			boolean isOptionSelected = false;
			if(mSelectCates.size() == 0 && mSelectOldCates.size() == 0){
				isOptionSelected = false;
			}else if(mSelectCates.size() == mSelectOldCates.size()){
				for (int i = 0; i < mSelectCates.size(); i++) {
					if(!mSelectOldCates.contains(mSelectCates.get(i))){
						isOptionSelected = true;
						break;
					}
				}
			}else{
				isOptionSelected = true;
			}
			if(isOptionSelected){
				new MessageDialog(this, getString(R.string.whether_quit_current_edit)
						, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
					        	finish();
							}
				}).show();
			}else{
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the child screen started from a right row in top mode.
		switch (requestCode) {
		case 1:
			if(resultCode == RESULT_OK && data != null){
				if(mRightSelectedPosition > -1){
					// The child's lists replace this screen's own, so the child's checks and
					// unchecks become the current selection.
					mThirdOptions = data.getStringArrayListExtra("thirdOptions");
					mSelectCates = data.getParcelableArrayListExtra("selectCates");
					if(data.getBooleanExtra("isSubmit", false)){
						Intent dataResult = new Intent();
						dataResult.putExtra("selectCates", mSelectCates);
                		setResult(RESULT_OK, dataResult);
                		finish();
					}else{
						// Skips the update if the right list has since been reloaded with fewer
						// rows than the tapped position.
						if(mRightCates.size() > mRightSelectedPosition){
							String cateName = mRightCates.get(mRightSelectedPosition).getCateName();
							mThirdOptionStatus.put(cateName, mThirdOptions);
							if(mLeftSelectedPosition > -1){
								ArrayList<String> firstOptions = mFirstOptionStatus.get(mLeftSelectedPosition);
								if(firstOptions == null){
									firstOptions = new ArrayList<String>();
								}
								// Example: the child returns ["L1"] for second-level row "B" under
								// left position 2. mThirdOptionStatus then maps "B" to ["L1"], "B"
								// joins mFirstOptionStatus[2] once, and mSecondOptionStatus["B"]
								// becomes true, so both flags show. An empty return removes "B"
								// and hides its flag.
								if(mThirdOptions != null && mThirdOptions.size() > 0){
									if (!firstOptions.contains(cateName)) {
										firstOptions.add(cateName);
									}
									mSecondOptionStatus.put(cateName, true);
								}else{
									firstOptions.remove(cateName);
									mSecondOptionStatus.put(cateName, false);
								}
								mFirstOptionStatus.put(mLeftSelectedPosition, firstOptions);
								mLeftAdapter.notifyDataSetChanged();
							}
							mRightAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * In top mode, each row shows a flag from mSecondOptionStatus and opens a child screen on tap.
	 * In child mode, each row shows a checkbox, checked by name match against mThirdOptions and
	 * toggled on tap.
	 */
	private class RightCateAdapter extends BaseAdapter {
		
    	private Context mContext;
    	private List<Cate> cates;
    	
    	public RightCateAdapter(Context context, List<Cate> cates) {
    		mContext = context;
    		this.cates = cates;
    	}

		@Override
		public int getCount() {
			return cates.size();
		}

		@Override
		public Object getItem(int position) {
			return cates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RightCateViewHolder rightCateViewHolder;
			if(convertView == null){
				rightCateViewHolder = new RightCateViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_right_item, null);
				rightCateViewHolder.mNameText = (TextView) convertView.findViewById(R.id.tv_name);
				rightCateViewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.chkbox_filter_option);
				rightCateViewHolder.mFlagView = convertView.findViewById(R.id.iv_flag);
				convertView.setTag(rightCateViewHolder);
			}else{
				rightCateViewHolder = (RightCateViewHolder) convertView.getTag();
			}
			
			final Cate cate = cates.get(position);
			String name = cate.getCateName();
			rightCateViewHolder.mNameText.setText(name);
			
			if(AppUtils.isEmpty(mCateId)){
				if(mSecondOptionStatus.containsKey(name)){
					rightCateViewHolder.mFlagView.setVisibility(mSecondOptionStatus.get(name) ? View.VISIBLE : View.INVISIBLE);
				}else{
					rightCateViewHolder.mFlagView.setVisibility(View.INVISIBLE);
				}
				rightCateViewHolder.mCheckBox.setVisibility(View.GONE);
			}else{
				if(mThirdOptions.contains(name)){
					rightCateViewHolder.mCheckBox.setChecked(true);
				}else{
					rightCateViewHolder.mCheckBox.setChecked(false);
				}
				rightCateViewHolder.mFlagView.setVisibility(View.GONE);
			}
			
			final RightCateViewHolder holder = rightCateViewHolder;
			// A fresh listener is set on each bind, because position and cate change when the row
			// view is recycled.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mRightSelectedPosition = position;
					if(AppUtils.isEmpty(mCateId)){
						// This may be null when the row has no picked leaves; the child's
						// initViews then starts from an empty list.
						mThirdOptions = mThirdOptionStatus.get(cate.getCateName());
						Intent i = new Intent(mContext, ChooseCateActivity.class);
						i.putExtra("cateId", cate.getCateId());
						i.putExtra("thirdOptions", mThirdOptions);
						i.putExtra("selectCates", mSelectCates);
						i.putExtra("supportCategoryId", mSupportCategoryId);
						i.putExtra("projectId", mProjectId);
						// The cast holds because initViews always leaves mCateParentIds as an
						// ArrayList.
						i.putStringArrayListExtra("cateParentIds", (ArrayList<String>) mCateParentIds);
						i.putExtra("professional", mProfessional);
						startActivityForResult(i, 1);
					}else{
						// The row click toggles the checkbox and keeps the name list and the Cate
						// list in step: checking adds to each only if absent, and unchecking
						// removes from both.
						boolean isChecked = !holder.mCheckBox.isChecked();
						holder.mCheckBox.setChecked(isChecked);
						if(isChecked){
							if(!mThirdOptions.contains(cate.getCateName())){
								mThirdOptions.add(cate.getCateName());
							}
							if(!mSelectCates.contains(cate)){
								mSelectCates.add(cate);
							}
						}else{
							mThirdOptions.remove(cate.getCateName());
							mSelectCates.remove(cate);
						}
					}
				}
			});
			
			return convertView;
		}
		
		class RightCateViewHolder{
			private TextView mNameText;
			private CheckBox mCheckBox;
			private View mFlagView;
		}
    }
	
	/**
	 * Holds its results in its own fields until onPostExecute, so the shared lists and maps are
	 * changed only on the main thread.
	 */
	private class CateLoadTask extends AsyncTask<Void, Void, Cursor>{
		
		private List<Cate> cates;
		private Map<Integer, ArrayList<String>> firstOptionStatus;
		private Map<String, Boolean> secondOptionStatus;
		private Map<String, ArrayList<String>> thirdOptionStatus;
		
		private String searchTerm;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryCates(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			updateAdapters(result);
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The search term is read on the main thread before the background query starts.
            searchTerm = etSearch.getText().toString();
        }

        /**
         * Builds fresh result containers and turns each cursor row into a Cate; in top mode it
         * also rebuilds the flag maps from the current selection. It always returns null, so
         * results reach updateAdapters through the fields, not the cursor.
         */
        protected Cursor queryCates(Void... params) {
			this.cates = new ArrayList<Cate>();
			this.firstOptionStatus = new HashMap<Integer, ArrayList<String>>();
			this.secondOptionStatus = new HashMap<String, Boolean>();
			this.thirdOptionStatus = new HashMap<String, ArrayList<String>>();

			Cursor c = buildCateQuery(params);
			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Cate cate = new Cate();
					cate.setCateId(c.getString(c
							.getColumnIndex("cateId")));
					cate.setCateName(c.getString(c
							.getColumnIndex("cateName")));
					cate.setCateParentId(c
							.getString(c
									.getColumnIndex("cateParentId")));
					cate.setSupportCategory(c
							.getString(c
									.getColumnIndex("supportCategory")));
					cate.setManHour(c.getString(c
							.getColumnIndex("manHour")));
					cate.setLabourCost(c.getString(c
							.getColumnIndex("labourCost")));
					cate.setMaterialCost(c
							.getString(c
									.getColumnIndex("materialCost")));
					// Top-level rows are never search-filtered. Child rows get the current path,
					// and when the search text changed and is non-empty, only rows whose name or
					// pinyin matches are kept.
					if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCateId)) {
						this.cates.add(cate);
					} else {
						cate.setCateParentIds(mCateParentIds);
						if (isSearchContentChanged && !AppUtils.isEmpty(searchTerm)) {
                            if (AppUtils.matchesNameOrPinyin(
                                    cate.getCateName(),
                                    searchTerm)) {
                                cates.add(cate);
                            }
                        } else {
                            this.cates.add(cate);
                        }
					}
				}
				c.close();
			}

			// Runs after the loop because fillSelectedOptions maps parents to left positions by
			// searching the completed this.cates.
			if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCateId)) {
				fillSelectedOptions();
			}
			
			return null;
		}

		/**
		 * In the top-level case, three queries climb from project categories to their parents,
		 * then to the roots above those. Otherwise, one query lists the children of mCateId or of
		 * the tapped root.
		 */
		private Cursor buildCateQuery(Void... params) {
			Cursor c = null;
			if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCateId)
					&& isCateProjectSupported) {
				// Top-level categories are found through the parents of the project's categories
				String where = "";
				// Arguments are added in the same order as their "?" placeholders in the where
				// clause.
				List<String> args = new ArrayList<String>();
				List<String> cateParentIds = new ArrayList<String>();

				if (!AppUtils.isEmpty(mSupportCategoryCode)) {
					where = "supportCategory LIKE ?";
					args.add("%" + mSupportCategoryCode + "%");
				}
				if (!AppUtils.isEmpty(mProjectId)) {
					if (where.length() > 0) {
						where += " AND ";
					}
					where += "projectId =?";
					args.add(mProjectId);
				}
                if (!AppUtils.isEmpty(mProfessional)) {
                    if (where.length() > 0) {
                        where += " AND ";
                    }
                    where += "professional=?";
                    args.add(mProfessional);
                }

				// First query: categories linked to the project, filtered by support code, project
				// and professional; their distinct parent ids are gathered.
				c = getContentResolver().query(
						QPIPhoneProvider.CATE_WITH_PROJECT_URI,
						null,
						where,
						args.toArray(new String[args.size()]),
						"qpi_cate.cateName asc ");
				if (c != null) {
					for (c.moveToPosition(-1); c.moveToNext();) {
						String parentId = c
								.getString(c
										.getColumnIndex("cateParentId"));
						if (!AppUtils.isEmpty(parentId)
								&& !cateParentIds.contains(parentId)) {
							cateParentIds.add(parentId);
						}
						// Every id seen is also recorded for the later child-query restriction.
						mProjectCateIds
								.add(c.getString(c
										.getColumnIndex("cateId")));
					}
					c.close();
					c = null;
				}

				// When no parent is found, the method returns null and the left list ends up
				// empty.
				if (cateParentIds.size() != 0) {
					where = "";
					args.clear();
					if (!AppUtils.isEmpty(mSupportCategoryCode)) {
						where = "supportCategory"
								+ " LIKE ?";
						args.add("%" + mSupportCategoryCode + "%");
					}
					if (cateParentIds.size() > 0) {
						if (where.length() > 0) {
							where += " AND ";
						}
						where += "cateId"
								+ " IN ("
								+ AppUtils.joinQuoted(cateParentIds) + ")";
					}
			        if (!AppUtils.isEmpty(mProfessional)) {
			            if (where.length() > 0) {
			                where += " AND ";
			            }
			            where += "professional=?";
			            args.add(mProfessional);
			        }
					// Second query: the parent categories themselves. Their own distinct parents,
					// the grandparents, replace the gathered ids.
					c = getContentResolver().query(
							QPIPhoneProvider.CATE_URI, null, where,
							args.toArray(new String[args.size()]),
							"qpi_cate.cateName asc ");

					cateParentIds.clear();
					if (c != null) {
						for (c.moveToPosition(-1); c.moveToNext();) {
							String parentId = c
									.getString(c
											.getColumnIndex("cateParentId"));
							if (!AppUtils.isEmpty(parentId)
									&& !cateParentIds.contains(parentId)) {
								cateParentIds.add(parentId);
							}
							mProjectCateIds
									.add(c.getString(c
											.getColumnIndex("cateId")));
						}
						c.close();
					}

					where = "cateParentId = ''";
					// Third query: root rows, meaning those with an empty cateParentId, limited to
					// the grandparents when any were found. When none were found, every root
					// matching the other filters is returned.
					args.clear();
			        if (!AppUtils.isEmpty(mProfessional)) {
			            where = "cateParentId = '' AND "
			                    + "professional=?";
			            args.add(mProfessional);
			        }
					if (!AppUtils.isEmpty(mSupportCategoryCode)) {
						where += " AND "
								+ "supportCategory"
								+ " LIKE ?";
						args.add("%" + mSupportCategoryCode + "%");
					}
					if (cateParentIds.size() > 0) {
						where += " AND cateId IN ("
								+ AppUtils.joinQuoted(cateParentIds) + ")";
					}
					c = getContentResolver().query(
							QPIPhoneProvider.CATE_URI, null, where,
							args.toArray(new String[args.size()]),
							"cateName asc ");
				}
			} else {
				String parentId = "";
				// In child mode this parentId goes unused, because mCateId takes precedence on the
				// next lines.
				if(mLeftSelectedPosition != -1){
					parentId = mLeftCates.get(mLeftSelectedPosition).getCateId();
				}
				String where = "cateParentId=?";
				List<String> args = new ArrayList<String>();
				args.add(!AppUtils.isEmpty(mCateId) ? mCateId : parentId);
				
				if(!AppUtils.isEmpty(mProfessional)){
	            	where += " AND professional=?";
	            	args.add(mProfessional);
	            }
				
				if (!AppUtils.isEmpty(mSupportCategoryCode)) {
					where += " AND supportCategory"
							+ " LIKE ?";
					args.add("%" + mSupportCategoryCode + "%");
				}
				// In a child-mode screen this list stays empty, since only the top-level branch
				// fills it, so no IN restriction is added there.
				if (mProjectCateIds.size() > 0) {
					where += " AND qpi_cate.cateId"
							+ " IN ("
							+ AppUtils.joinQuoted(mProjectCateIds) + ")";
				}

				if (isCateProjectSupported) {
					if (!AppUtils.isEmpty(mProjectId)) {
						where += " AND projectId"
								+ " =?";
						args.add(mProjectId);
					}
					// The joined query takes the man-hour and cost columns from the project table
					// and prefixes cateId with its table name.
					c = getContentResolver().query(
							QPIPhoneProvider.CATE_WITH_PROJECT_URI,
							new String[] {
									"qpi_cate_project.cateId",
									"cateName",
									"cateParentId",
									"supportCategory",
									"qpi_cate_project.manHour",
									"qpi_cate_project.labourCost",
									"qpi_cate_project.materialCost" },
							where,
							args.toArray(new String[args.size()]),
							"cateName asc ");
				} else {
					c = getContentResolver().query(
							QPIPhoneProvider.CATE_URI, null, where,
							args.toArray(new String[args.size()]),
							"cateName asc ");
				}
			}
			
			return c;
		}

		/**
		 * Rebuilds the three flag maps from mSelectCates. Each picked leaf is attached by name to
		 * its parent; each parent is then marked picked and attached to the left position of its
		 * own parent.
		 */
		private void fillSelectedOptions() {
			if(mSelectCates != null){
				List<Cate> thirdCates = new ArrayList<Cate>();
				Cate firstCate = null;
				ArrayList<String> thirdNames = null;
				ArrayList<String> firstIndexs = null;
				for(Cate cate : mSelectCates){
					Cate temp = new Cate();
					temp.setCateId(cate.getCateParentId());
					// thirdCates caches parents already read, so each parent is queried once. The
					// lookup uses a Cate carrying only the id, so it matches only if Cate equality
					// goes by id.
					if(!thirdCates.contains(temp)){
						Cursor c = getContentResolver().query(
								QPIPhoneProvider.CATE_URI, null,
								"cateId=?", new String[]{cate.getCateParentId()}, null);
						// When no row matches, temp keeps only its id and is not cached.
						if(c != null){
							if(c.moveToFirst()){
								temp.setCateId(c.getString(c
										.getColumnIndex("cateId")));
								temp.setCateName(c.getString(c
										.getColumnIndex("cateName")));
								temp.setManHour(c.getString(c
										.getColumnIndex("manHour")));
								temp.setCateParentId(c.getString(c
										.getColumnIndex("cateParentId")));
								temp.setLabourCost(c.getString(c
										.getColumnIndex("labourCost")));
								temp.setMaterialCost(c.getString(c
										.getColumnIndex("materialCost")));
								temp.setSupportCategory(c.getString(c
										.getColumnIndex("supportCategory")));
								thirdCates.add(temp);
							}
							c.close();
						}
					}else{
						temp = thirdCates.get(thirdCates.indexOf(temp));
					}
					thirdNames = thirdOptionStatus.get(temp.getCateName());
					if(thirdNames == null){
						thirdNames = new ArrayList<String>();
					}
					thirdNames.add(cate.getCateName());
					thirdOptionStatus.put(temp.getCateName(), thirdNames);
				}

				for(Cate cate : thirdCates){
					secondOptionStatus.put(cate.getCateName(), true);
					firstCate = new Cate();
					firstCate.setCateId(cate.getCateParentId());
					// A parent whose root is not in the left list gets index -1, so its name is
					// stored under key -1, which no row displays.
					int index = cates.indexOf(firstCate);
					firstIndexs = firstOptionStatus.get(index);
					if(firstIndexs == null){
						firstIndexs = new ArrayList<String>();
					}
					firstIndexs.add(cate.getCateName());
					firstOptionStatus.put(index, firstIndexs);
				}
			}
		}
		
		/**
		 * Runs on the main thread. In top mode, it copies the rows into mLeftCates and replaces
		 * the three flag maps; otherwise, the rows replace mRightCates.
		 */
		protected void updateAdapters(Cursor c) {
			super.onPostExecute(c);
			boolean returnBeforeTermination = false;
			if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCateId)) {
				mLeftCates.clear();
				mLeftCates.addAll(this.cates);
				mFirstOptionStatus.clear();
				mFirstOptionStatus.putAll(firstOptionStatus);
				mSecondOptionStatus.clear();
				mSecondOptionStatus.putAll(secondOptionStatus);
				mThirdOptionStatus.clear();
				mThirdOptionStatus.putAll(thirdOptionStatus);
			} else {
				mRightCates.clear();
				mRightCates.addAll(this.cates);
			}

			if (isSearchContentChanged) {
				isSearchContentChanged = false;
			}
			
			if (mLeftSelectedPosition == -1 && AppUtils.isEmpty(mCateId)) {
				mLeftAdapter.notifyDataSetChanged();
				// Auto-selects the row for firstCateId. onItemClick starts the right-list load,
				// and the dialog is left showing for that load to dismiss.
				if(!AppUtils.isEmpty(firstCateId)){
                    Cate firstCate = new Cate();
                    firstCate.setCateId(firstCateId);
                    int index = mLeftCates.indexOf(firstCate);
                    if(index > -1){
                        onItemClick(mLeftListView, null, index, 0);
                        returnBeforeTermination = true;
                    }
                }
				if(!returnBeforeTermination){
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
}
