/*
 * Shows a two-level problem-type picker. A ProblemTypeTask fills the left list with main category
 * names. Picking one, or binding row 0 before any choice exists, sets mMainCategory and runs a
 * second task that fills the right list with ProblemItem entries for that category. Tapping a
 * sub-category returns that item to the caller with RESULT_OK and closes the screen. Both loader
 * callbacks clear and refill the same lists the adapters show, and loadSubCategories needs
 * mMainCategory to be set first.
 */
package com.talvifen.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.ProblemItem;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.BaseListAdapter;
import com.talvifen.ui.customviews.BaseViewHolder;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ProblemTypeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener serves both lists; onItemClick tells them apart by the id of the parent ListView.
 */
public class QPIChoosedProblemTypeActivity extends
		BaseFlingActivity implements
		OnItemClickListener {
	private Context mContext;
	private TextView mTvTitle;
	private ListView mLstMainCategory;
	private ListView mLstSubCategory;
	private BaseAdapter mMainCategoryAdapter;
	private List<String> mMainCategoryList = new ArrayList<String>();
	private List<ProblemItem> mSubCategoryList = new ArrayList<ProblemItem>();
	private BaseAdapter mSubCategoryAdapter;
	/**
	 * Name of the chosen main category, or null until a click or the first bind of row 0 sets it;
	 * it is the only argument given to the sub-category task.
	 */
	private String mMainCategory;
	private String mSubCategory;
	/**
	 * Label of the highlighted main row, kept so the next selection can remove its icon and
	 * background.
	 */
	private TextView lastMainCategory;
	/**
	 * Indicator drawn to the left of the selected main category label; setCompoundDrawables draws
	 * it at the bounds set in initViews.
	 */
	Drawable drawable = null;
	private EditText etSearch = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_problem);
		mContext = this;
		
		initViews();
		loadMainCategories();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(R.string.problem_type);
		drawable = getResources().getDrawable(
				R.drawable.task_list_filter_category_indicator_icon);
		// / 这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		( (Button)findViewById(R.id.btnRight)).setVisibility(View.GONE);
		mLstMainCategory = (ListView) findViewById(R.id.lst_main_category);
		mMainCategoryAdapter = new MainCategoryAdapter();

		mLstMainCategory.setAdapter(mMainCategoryAdapter);
		mLstMainCategory.setOnItemClickListener(this);

		mLstSubCategory = (ListView) findViewById(R.id.lst_sub_category);
		// The adapter is given mSubCategoryList itself, so the sub-category callback refills that
		// list in place and then notifies the adapter.
		mSubCategoryAdapter = new BaseListAdapter<ProblemItem>(
				mLstSubCategory, mSubCategoryList) {

			@Override
			public BaseViewHolder<ProblemItem> createViewHolder() {
				return new SubCategoryViewHolder();
			}
		};
		mLstSubCategory.setAdapter(mSubCategoryAdapter);
		mLstSubCategory.setOnItemClickListener(this);
	}

	private void loadMainCategories() {
		// Only onMainProblemsLoaded acts here; the list is cleared before copying, so a null or
		// empty result leaves an empty list rather than old names.
		ProblemTypeTask task = new ProblemTypeTask(this,
				new ProblemTypeTask.ProblemTypeListener() {

					@Override
					public void onProblemTypesLoaded(
							ArrayList<ProblemItem> subProblems,
							String[] isSupportArray) {

					}

					@Override
					public void onMainProblemsLoaded(
							ArrayList<String> mainProblems) {
						mMainCategoryList.clear();
						if (mainProblems != null && mainProblems.size() > 0) {
							mMainCategoryList.addAll(mainProblems);
						}
						mMainCategoryAdapter.notifyDataSetChanged();
					}
				}, true);
		// The main-category load gets no arguments; the sub-category load passes the selected
		// name.
		task.execute2(new String[0]);
	}

	/**
	 * Each result replaces the whole sub-category list, so the right pane shows only items for the
	 * most recent request that answered.
	 */
	private void loadSubCategories() {
		ProblemTypeTask task = new ProblemTypeTask(this,
				new ProblemTypeTask.ProblemTypeListener() {

					@Override
					public void onProblemTypesLoaded(
							ArrayList<ProblemItem> subProblems,
							String[] isSupportArray) {
						mSubCategoryList.clear();
						if (subProblems != null && subProblems.size() > 0) {
							mSubCategoryList.addAll(subProblems);
						}
						mSubCategoryAdapter.notifyDataSetChanged();
					}

					@Override
					public void onMainProblemsLoaded(
							ArrayList<String> mainProblems) {
					}
				});
		task.execute2(new String[] { mMainCategory });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 2 is passed on: its Intent becomes this screen's
		// result and the screen closes. Any other result keeps it open.
		if (resultCode == RESULT_OK && requestCode == 2) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	public void onBtnRightClicked(View view) {
	}

	/**
	 * Hides the keyboard and clears the search box.
	 */
	public void onSearchCancelClicked(View view) {
		AppUtils.hideKeyboard(this, etSearch);
		etSearch.setText("");
	}
	private TextWatcher textWatcher = new TextWatcher() {
		String textBeforeChanged = null;

		@Override
		public void afterTextChanged(Editable editable) {

		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count,
				int after) {
			textBeforeChanged = charSequence.toString();
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before,
				int count) {
			String textChanged = charSequence.toString();
			// A load starts only when the new text differs from the text captured in
			// beforeTextChanged.
			if (textChanged != null && !textChanged.equals(textBeforeChanged)) {
				loadSubCategories();
			}

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// / 主分类选择后才能选择次分类
		if (parent.getId() == R.id.lst_main_category) {

			TextView project = (TextView) view
					.findViewById(R.id.txt_category_name);
			// The check compares category names: a click on the currently selected category
			// returns without reloading.
			if (mMainCategory != null
					&& mMainCategory.equals(mMainCategoryList.get(position))) {// 点击相同的项目，列表不需刷新
				return;
			}
			// If the clicked row has no label view, the highlight swap is skipped, but the
			// selection still changes and sub-categories still reload.
			if (project != null) {
				project.setCompoundDrawables(drawable, null, null, null);
				project.setBackgroundResource(R.drawable.task_list_item_bg);

				if (lastMainCategory != null) {
					lastMainCategory.setCompoundDrawables(null, null, null,
							null);
					lastMainCategory
							.setBackgroundResource(R.drawable.task_list_item_bg_normal);// 上次选中的项目重置背景色
				}
				lastMainCategory = project;
			}
			// This is set after the highlight swap and before loading, because loadSubCategories
			// reads mMainCategory.
			mMainCategory = mMainCategoryList.get(position);
			loadSubCategories();
		}
		// Passing the ProblemItem to putExtra requires it to be Serializable or Parcelable; the
		// caller reads it back under the key PROBLEM_TYPE.
		if (parent.getId() == R.id.lst_sub_category) {
			ProblemItem problemItem = mSubCategoryList.get(position);
			Intent intent = new Intent();
			intent.putExtra("PROBLEM_TYPE", problemItem);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	class MainCategoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list counts as empty, so the list view shows no rows instead of failing.
			return mMainCategoryList == null ? 0 : mMainCategoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMainCategoryList == null ? null : mMainCategoryList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions; lookups go through mMainCategoryList by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainCategoryViewHolder holder;
			// A recycled row already carries its holder as a tag, so it is inflated only when
			// convertView is null.
			if (convertView == null) {
				holder = new MainCategoryViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.filter_main_category, null);
				holder.txtCategoryName = (TextView) convertView
						.findViewById(R.id.txt_category_name);
				convertView.setTag(holder);
			} else {
				holder = (MainCategoryViewHolder) convertView.getTag();
			}
			String name = mMainCategoryList.get(position);
			holder.txtCategoryName.setText(name);
			// Until a main category is chosen, binding row 0 selects the first main category and
			// starts a sub-category load.
			if (position == 0 && mMainCategory == null) {
				mMainCategory = name;
				loadSubCategories();
			}
			TextView project = holder.txtCategoryName;
			if (project != null) {
				// Because rows are recycled, each bind sets both the selected and the normal state
				// explicitly. Otherwise a reused view could keep the icon of the row it showed
				// before.
				if (mMainCategory != null && mMainCategory.equals(name)) {
					project.setCompoundDrawables(drawable, null, null, null);
					project.setBackgroundColor(getResources().getColor(
							R.color.white));
					// The view holding the selected item becomes the one that a later click
					// un-highlights.
					lastMainCategory = project;
				} else {
					project.setCompoundDrawables(null, null, null, null);
					project.setBackgroundResource(R.drawable.task_list_item_bg_normal);
					// If the tracked label is rebound to another name, it is no longer the
					// selected row, so a later click must not reset it.
					if (project == lastMainCategory) {
						lastMainCategory = null;
					}
				}
			}
			return convertView;
		}

		class MainCategoryViewHolder {
			private TextView txtCategoryName;

		}
	}

	private class SubCategoryViewHolder extends BaseViewHolder<ProblemItem> {
		TextView projectName;
		ImageView iv_projectName;
		@Override
		public void bindView() {
			ProblemItem problemItem = getData();
			projectName.setText(problemItem.getProblemName());
			// The maintenance icon shows only when getIsMaintain() is exactly "1"; a null or any
			// other value hides it.
			if ("1".equals(problemItem.getIsMaintain())) {
				iv_projectName.setVisibility(View.VISIBLE);
			} else {
				iv_projectName.setVisibility(View.GONE);
			}
		}

		@Override
		public View createView() {
			// bindView uses the two views stored here, so createView must run before a holder is
			// bound.
			View view = View.inflate(mContext, R.layout.community_item, null);
			projectName = (TextView) view.findViewById(R.id.projectName);
			iv_projectName = (ImageView) view.findViewById(R.id.iv_projectName);
			return view;
		}
	}

}
