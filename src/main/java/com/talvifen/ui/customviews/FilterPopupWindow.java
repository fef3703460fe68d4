/*
 * Shows a two-pane filter popup: category radio buttons on the left and a checkbox list of options
 * for the open category on the right. Chosen options live in mOptionMap, which maps each category
 * to its option texts, beside a checked-state map keyed by optionKey, and each list index keeps
 * its saved map in mListMap. Opening the popup rebuilds both panes and stores a cloned snapshot.
 * Cancel restores that snapshot, while Commit and Clear pass the current map to the
 * FilterCommitListener and store it. setFirstFilterName and setMenu must be called before the
 * popup is shown or any button is used.
 */
package com.talvifen.ui.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterPopupWindow extends PopupWindow {

	private LayoutInflater mInflater;
	// 底部面板控件
	private View mMenuView;
	private LinearLayout llFilter;
	private RadioGroup rdgpCategory;
	private RadioButton curCategoryView = null;
	private RadioButton lastCategoryView = null;
	private ListView lstvFilterOption;
	private Button btnCancel;
	private Button btnClear;
	private Button btnCommit;

	private List<String> mFirstFilterName;
	private List<String> mSecondFilterName;
	// 控制全部选项的总开关
	private Map<String, Boolean> filterOptionStatus = new HashMap<String, Boolean>();
	private BaseAdapter mAdapter;
	// 存储各个选项状态，以及对应的条件
	private Map<String, ArrayList<String>> mOptionMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Snapshot taken when the popup opens, with each list cloned, so checkbox edits to mOptionMap
	 * leave it unchanged; Cancel switches back to it.
	 */
	private Map<String, ArrayList<String>> mOptionOldMap;
	/**
	 * Saved options per list index, read by initForActivity and resetFilter and written by show,
	 * Cancel, Clear and Commit.
	 */
	private HashMap<Integer, Map<String, ArrayList<String>>> mListMap = new HashMap<Integer, Map<String, ArrayList<String>>>();

	private String curActivityName;
	public int mCurrentIndex;
	private int mLastIndex;

	/**
	 * Read by dismiss: true shows the menu's filter indicator, false hides it.
	 */
	private boolean isCategorySelected = false;

	private QPIBottomMenuBar curMenu;

	private Context context;

	public FilterPopupWindow(Activity context) {
		super(context);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMenuView = mInflater.inflate(R.layout.menu_popup_window_layout, null);
		llFilter = (LinearLayout) mMenuView.findViewById(R.id.ll_filter);
		rdgpCategory = (RadioGroup) mMenuView.findViewById(R.id.rdgp_category);
		lstvFilterOption = (ListView) mMenuView
				.findViewById(R.id.lstv_filter_option);
		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);
		setBackgroundDrawable(new ColorDrawable(0x0000000));
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a finger lifted above the top edge of the filter panel counts as Cancel.
				// btnCancel is read at touch time, after the assignment below has run.
				int height = llFilter.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						btnCancel.performClick();
					}
				}
				// Returning true consumes the gesture, so the ACTION_UP of the same touch still
				// reaches this listener.
				return true;
			}
		});
		btnCancel = (Button) mMenuView.findViewById(R.id.btn_filter_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches the live map to the snapshot from showAtLocation, then rebuilds the
				// checked states from it, marking every stored option as checked.
				mOptionMap = mOptionOldMap;
				filterOptionStatus.clear();
				for (Iterator<String> i = mOptionMap.keySet().iterator(); i
						.hasNext();) {
					String key = i.next();
					List<String> names = mOptionMap.get(key);
					for (Iterator<String> i2 = names.iterator(); i2.hasNext();) {
						String name = i2.next();
						filterOptionStatus.put(optionKey(key, name), true);
					}
				}
				// Stores the snapshot as this index's saved options; curMenu must already be set
				// or the next call throws.
				mListMap.put(mCurrentIndex, mOptionMap);
				curMenu.onBtnFilterClicked(v);
			}
		});
		btnClear = (Button) mMenuView.findViewById(R.id.btn_filter_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBtnClearFilterClicked(v);
			}
		});
		btnCommit = (Button) mMenuView.findViewById(R.id.btn_filter_commit);
		btnCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBtnCommitClicked(v);
			}
		});
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Receives each category name with its chosen option texts; categories added by resetFilter
	 * appear with empty lists when nothing was chosen.
	 */
	public interface FilterCommitListener {
		public void onCommit(Map<String, List<String>> options);
	}

	public void setTaskInterface(FilterCommitListener taskInterface) {
		mTaskInterface = taskInterface;
	}

	private FilterCommitListener mTaskInterface;

	public void setFirstFilterName(List<String> firstFilterName) {
		mFirstFilterName = firstFilterName;
	}

	/**
	 * Joins one "column IN (...)" clause per category with " AND ". It skips exceptedName,
	 * categories with no column name, and categories with empty lists. The clause order follows
	 * HashMap iteration. It reads the options being edited, and returns "" when there are none.
	 */
	public String buildQueryString(String exceptedName) {
		Map<String, ArrayList<String>> options = mOptionMap;
		if (null == options) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String categoryName : options.keySet()) {
			List<String> items = options.get(categoryName);
			// exceptedName must be non-null because equals is called on it. Example: {A=[x]} with
			// getColumnName(A) returning col_a gives col_a IN (...), the items joined by
			// AppUtils.joinQuoted.
			if (exceptedName.equals(categoryName)
					|| AppUtils.isEmpty(getColumnName(categoryName))
					|| items == null || items.size() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(getColumnName(categoryName));
			sb.append(" IN (");
			sb.append(AppUtils.joinQuoted(items));
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Returns an empty string for every name, so buildQueryString skips all categories and returns
	 * an empty string unless a subclass overrides this.
	 */
	public String getColumnName(String filterName) {
		return "";
	}

	/**
	 * Selects which list's saved options are edited and sets hasCategorySelection from whether any
	 * category holds at least one option.
	 */
	public void initForActivity(String curActivityName, int mCurrentIndex) {
		this.curActivityName = curActivityName;
		this.mCurrentIndex = mCurrentIndex;
		mLastIndex = this.mCurrentIndex;

		mOptionMap = mListMap.get(this.mCurrentIndex);
		if (null == mOptionMap) {
			mOptionMap = new HashMap<String, ArrayList<String>>();
		}
		// 判断该列表中是否有筛选条件
		isCategorySelected = false;
		for (String key : mOptionMap.keySet()) {
			List<String> values = mOptionMap.get(key);
			if (null != values && values.size() > 0) {
				isCategorySelected = true;
				break;
			}
		}
	}

	public void setMenu(QPIBottomMenuBar _menu) {
		curMenu = _menu;
	}

	public boolean hasCategorySelection() {
		return isCategorySelected;
	}

	/**
	 * Newline-separated so the same option text under two categories gets two keys, e.g. (Status,
	 * Open) becomes Status\nOpen.
	 */
	private String optionKey(String category, String option) {
		return category + "\n" + option;
	}

	/**
	 * Saves an empty map for this index, lets resetFilter reload it and give every category an
	 * empty list, then commits, so the listener gets e.g. {A=[], B=[]} for categories A and B.
	 */
	public void onBtnClearFilterClicked(View v) {
		mOptionMap = new HashMap<String, ArrayList<String>>();
		mListMap.put(mCurrentIndex, mOptionMap);
		resetFilter();
		onBtnCommitClicked(v);
	}

	public void onBtnCommitClicked(View v) {
		// The listener gets a new map holding the same list objects: changing its keys leaves
		// mOptionMap alone, but changing a list also changes the popup's state.
		Set<String> keys = mOptionMap.keySet();
		Map<String, List<String>> ret = new HashMap<String, List<String>>();
		for (String key : keys) {
			ret.put(key, mOptionMap.get(key));
		}
		try {
			// A ClassCastException thrown by the listener is swallowed, so the map is still stored
			// and the menu still notified.
			if (null != mTaskInterface) {
				mTaskInterface.onCommit(ret);
			}
		} catch (ClassCastException e) {
		}
		// 保存Map到全局Map中，方便下次打开菜单时获取
		mListMap.put(mCurrentIndex, mOptionMap);
		// Checked states decide the flag, not mOptionMap; an unticked box stores false and does
		// not count.
		if (filterOptionStatus.containsValue(true)) {
			isCategorySelected = true;
		} else {
			isCategorySelected = false;
		}

		if (null != v)
			curMenu.onBtnFilterClicked(v);
	}

	/**
	 * Shared by category radio buttons and option checkboxes, which it tells apart by exact
	 * runtime class, so an instance of a subclass of either runs neither branch.
	 */
	private RadioButton.OnClickListener listener = new RadioButton.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (RadioButton.class.getName().equals(v.getClass().getName())) {
				// 将选中的左侧RadioButton指示器显示，未选中的隐藏
				curCategoryView = (RadioButton) v;
				// The newly chosen category shows no indicator while open; the category being left
				// shows the icon only if it holds a chosen option.
				Drawable drawableIndicatorSelected = ((ContextWrapper) context)
						.getResources().getDrawable(
								R.drawable.task_list_filter_category_indicator_icon);
				Drawable drawableIndicatorNotSelected = context
						.getResources().getDrawable(R.color.transparent);
				drawableIndicatorSelected.setBounds(0, 0,
						drawableIndicatorSelected.getMinimumWidth(),
						drawableIndicatorSelected.getMinimumHeight());
				// The transparent drawable takes the icon's size so the label text does not shift
				// when the indicator is swapped.
				drawableIndicatorNotSelected.setBounds(0, 0,
						drawableIndicatorSelected.getMinimumWidth(),
						drawableIndicatorSelected.getMinimumHeight());
				curCategoryView.setCompoundDrawables(
						drawableIndicatorNotSelected, null, null, null);
				if (null != lastCategoryView) {
					// 若前一个RadioButton的筛选项中有选中项
					String rbLabel = lastCategoryView.getText().toString();
					if (mOptionMap.containsKey(rbLabel)
							&& mOptionMap.get(rbLabel).size() > 0) {
						lastCategoryView.setCompoundDrawables(
								drawableIndicatorSelected, null, null, null);
					} else {
						lastCategoryView.setCompoundDrawables(
								drawableIndicatorNotSelected, null, null, null);
					}
				}
				lastCategoryView = curCategoryView;
				loadSecondFilter(curCategoryView.getText().toString());
			}
			// checkbox
			if (CheckBox.class.getName().equals(v.getClass().getName())) {
				CheckBox cb = (CheckBox) v;
				if (null != curCategoryView) {
					// Edits the current category's list in place, storing option texts; remove
					// drops only the first equal entry.
					List<String> items = mOptionMap.get(curCategoryView
							.getText().toString());
					if (items == null) {
						items = new ArrayList<String>();
					}
					if (cb.isChecked()) {
						items.add(cb.getText().toString());
					} else {
						items.remove(cb.getText().toString());
					}
					// States are keyed by category and option text.
					filterOptionStatus.put(optionKey(curCategoryView.getText()
							.toString(), cb.getText().toString()), cb.isChecked());
				}
			}
		}
	};

	/**
	 * Rebuilds both panes from the saved map for mCurrentIndex and clears the in-progress UI
	 * state; mFirstFilterName must be set or the loop throws.
	 */
	public void resetFilter() {
		mSecondFilterName = new ArrayList<String>();
		filterOptionStatus = new HashMap<String, Boolean>();
		curCategoryView = null;
		lastCategoryView = null;
		mOptionMap = mListMap.get(mCurrentIndex);
		if (null == mOptionMap) {
			mOptionMap = new HashMap<String, ArrayList<String>>();
		}
		isCategorySelected = false;

		// 重置左边布局
		rdgpCategory.removeAllViews();
		for (String name : mFirstFilterName) {
			RadioButton filterCategoryView = (RadioButton) mInflater.inflate(
					R.layout.radiobutton_with_indicator, null);
			filterCategoryView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, context
							.getResources().getDimensionPixelSize(
									R.dimen.task_list_filter_option)));
			filterCategoryView.setText(name);
			filterCategoryView.setOnClickListener(listener);
			Drawable drawableIndicatorSelected = ((ContextWrapper) context)
					.getResources().getDrawable(
							R.drawable.task_list_filter_category_indicator_icon);
			Drawable drawableIndicatorNotSelected = context.getResources()
					.getDrawable(R.color.transparent);
			drawableIndicatorSelected.setBounds(0, 0,
					drawableIndicatorSelected.getMinimumWidth(),
					drawableIndicatorSelected.getMinimumHeight());
			drawableIndicatorNotSelected.setBounds(0, 0,
					drawableIndicatorSelected.getMinimumWidth(),
					drawableIndicatorSelected.getMinimumHeight());

			// 若第一个筛选条件项中有选中项
			ArrayList<String> items = mOptionMap
					.get(filterCategoryView.getText().toString());
			// Every category gets a list in the map, so the radio listener's size check after
			// containsKey finds one.
			if (null == items) {
				items = new ArrayList<String>();
				mOptionMap.put(filterCategoryView.getText().toString(), items);
			}

			if (items.size() > 0) {
				// The first category is checked and opened below, so it gets no icon even when it
				// has choices; a later category with the same name as the first is treated the
				// same.
				if (!mFirstFilterName.get(0).equals(name)) {
					filterCategoryView.setCompoundDrawables(
							drawableIndicatorSelected, null, null, null);
				}
				// Seeds checked states so the option list shows saved choices as ticked.
				for (String itemName : items) {
					filterOptionStatus.put(optionKey(name, itemName), true);
				}
			} else {
				filterCategoryView.setCompoundDrawables(
						drawableIndicatorNotSelected, null, null, null);
			}
			rdgpCategory.addView(filterCategoryView);
		}

		// 判断该列表中是否有筛选条件
		if (filterOptionStatus.containsValue(true)) {
			isCategorySelected = true;
		}

		// 重置右边布局
		mAdapter = new FilterOptionAdapter(context);
		// A new adapter on each reset, reading mSecondFilterName, which was replaced with an empty
		// list above.
		lstvFilterOption.setAdapter(mAdapter);

		// With no categories nothing is checked and curCategoryView stays null.
		if (mFirstFilterName.size() > 0) {
			curCategoryView = (RadioButton) rdgpCategory.getChildAt(0);
			curCategoryView.setChecked(true);
			lastCategoryView = curCategoryView;
			loadSecondFilter(curCategoryView.getText().toString());
		}
	}

	class OptionHolder {
		private CheckBox chkbFilterOption;
	}

	/**
	 * Checkbox list for the open category; each row's state is looked up by optionKey with
	 * curCategoryView, which must be non-null whenever rows are drawn.
	 */
	private class FilterOptionAdapter extends BaseAdapter {

		private Context mContext;

		public FilterOptionAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mSecondFilterName.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the option text.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OptionHolder holder;
			if (convertView == null) {
				holder = new OptionHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.task_list_filter_checkbox, null);
				holder.chkbFilterOption = (CheckBox) convertView
						.findViewById(R.id.chkbox_filter_option);
				convertView.setTag(holder);
			} else {
				holder = (OptionHolder) convertView.getTag();
			}
			String filterOption = mSecondFilterName.get(position);
			holder.chkbFilterOption.setText(filterOption);
			String statusKey = optionKey(curCategoryView.getText().toString(),
					filterOption);
			if (filterOptionStatus.containsKey(statusKey)) {
				holder.chkbFilterOption.setChecked(filterOptionStatus
						.get(statusKey));
			} else {
				holder.chkbFilterOption.setChecked(false);
			}
			holder.chkbFilterOption.setTag(position);
			holder.chkbFilterOption
					.setOnClickListener(listener);
			return convertView;
		}
	}

	/**
	 * Fetches option names off the main thread through getSecondFilterNames, then on the main
	 * thread replaces mSecondFilterName's contents in place and refreshes the list, so the adapter
	 * keeps reading the same list object.
	 */
	private void loadSecondFilter(final String filterName) {
		new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {
				return loadSecondFilterNames(params);
			}

			@Override
			protected void onPostExecute(List<String> result) {
				showSecondFilterNames(result);
			}

			protected List<String> loadSecondFilterNames(Void... params) {
				List<String> ret = getSecondFilterNames(filterName);
				return ret;
			}

			protected void showSecondFilterNames(List<String> result) {
				mSecondFilterName.clear();
				mSecondFilterName.addAll(result);
				mAdapter.notifyDataSetChanged();
			}

		}.execute();
	}

	/**
	 * The base version ignores filterName and returns the list the adapter reads.
	 */
	public List<String> getSecondFilterNames(String filterName) {
		return mSecondFilterName;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The indicator reflects the last computed isCategorySelected; curMenu must be set.
		if (isCategorySelected) {
			curMenu.getImgvFilterIndicator().setVisibility(View.VISIBLE);
		} else {
			curMenu.getImgvFilterIndicator().setVisibility(View.GONE);
		}
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// resetFilter runs first so every category has a list before the snapshot is cloned.
		resetFilter();
		mOptionOldMap = new HashMap<String, ArrayList<String>>();
		for (Iterator<String> i = mOptionMap.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			// ArrayList.clone copies the list but shares its strings, so later adds and removes on
			// the live list do not reach the snapshot.
			mOptionOldMap.put(key, (ArrayList<String>) mOptionMap.get(key)
					.clone());
		}
		// The snapshot stays the saved options until a commit stores the edited map.
		mListMap.put(mCurrentIndex, mOptionOldMap);
	}

}
