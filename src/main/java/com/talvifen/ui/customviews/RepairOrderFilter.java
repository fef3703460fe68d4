/*
 * Supplies the second-level choices of a repair-order filter popup, whose first level is either
 * all projects or all categories. getSecondFilterNames builds a WHERE clause for the current user
 * and the selected tab, taken from the inherited mCurrentIndex. It adds the clause returned by
 * buildQueryString, then queries the distinct repair-order URI. From the results it keeps the
 * unique, non-empty values of the column chosen by getColumnName. For any tab index outside the
 * seven constants, it returns an empty list without running a query.
 */
package com.talvifen.ui.customviews;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RepairOrderFilter extends FilterPopupWindow {
	/**
	 * The tab indexes compared with mCurrentIndex; each one selects its own set of row conditions.
	 */
	private final int PROBLEM_TRACE_INDEX = 4;
	
	private final int EXPECTED_TASK_INDEX = 8;

	private final int DONE_TASK_INDEX = 2;
	
	private final int DONE_REPAIR_OTHER_INDEX = 12;
	
	private final int DISPOSE_ORDER_INDEX = 13;
	
	private final int TASK_SEND_OUT_INDEX = 14;
	
	private final int DRAFT_INDEX = 1;
	
	private Context context;

	public RepairOrderFilter(Activity activity) {
		super(activity);
		this.context = activity;
		List<String> firstFilterNames = new ArrayList<String>();
		firstFilterNames.add(AppUtils.getResString(activity, R.string.all_project));
		firstFilterNames.add(AppUtils.getResString(activity, R.string.all_cate));
		setFirstFilterName(firstFilterNames);
	}

	@Override
	public List<String> getSecondFilterNames(String firstFilterName) {
		List<String> filterNames = new ArrayList<String>();
		// If no userId is stored, string concatenation puts the text 'null' into the query.
		String userId = QPIApplication.sharedPreferences.getString("userId", null);
		String where = "currUserId = '" + userId + "' AND currId = '"
				+ userId + "'  AND qpi_definition.subAction";
		Cursor cur = null;
		String[] projections = null;
		if (PROBLEM_TRACE_INDEX == mCurrentIndex||EXPECTED_TASK_INDEX == mCurrentIndex || DONE_TASK_INDEX == mCurrentIndex||
				TASK_SEND_OUT_INDEX == mCurrentIndex||DONE_REPAIR_OTHER_INDEX == mCurrentIndex||
				DISPOSE_ORDER_INDEX == mCurrentIndex||DRAFT_INDEX == mCurrentIndex) {
			// The problem-trace tab keeps rows with a non-empty subAction, a receiptState other
			// than 3 and a status other than 6 or 4. The expected-task tab requires receiptState
			// 3, and the done-task tab requires an empty subAction.
			if (PROBLEM_TRACE_INDEX == mCurrentIndex) {
				where +=" <> ''  AND qpi_repair_order.receiptState NOT IN ('3') AND status NOT IN ('6','4')";
			}else if (EXPECTED_TASK_INDEX == mCurrentIndex) {
				where +=" <> ''  AND qpi_repair_order.receiptState = '3' " ;
			}else if (DONE_TASK_INDEX == mCurrentIndex) {
				where +=" = '' " ;
			}else if (DONE_REPAIR_OTHER_INDEX == mCurrentIndex) {
				where = "currId <> '" + userId + "'  AND qpi_repair_order.currUserId = '"
				+ userId + "'  AND qpi_definition.definitionId = '4' AND status <> '6'" ; 
			}else if (DISPOSE_ORDER_INDEX == mCurrentIndex) {
				where = "currId <> '" + userId + "'  AND qpi_repair_order.currUserId = '"
				+ userId + "'  AND qpi_definition.subAction = '' AND status <> '6'" ; 
			}else if (TASK_SEND_OUT_INDEX == mCurrentIndex) {
				where = "currId <> '" + userId + "'  AND qpi_repair_order.currUserId = '"
				+ userId + "'  AND qpi_definition.subAction <> ''  AND qpi_repair_order.receiptState <> '3' AND status NOT IN ('6','4')" ; 
			}else if (DRAFT_INDEX == mCurrentIndex) {
				where = "qpi_repair_order.currUserId = '"
				+ userId + "'  AND status='4'" ; 
			}
			
			// A first-level name that matches neither string leaves projections null, so all
			// columns are queried, and getColumnName falls back to projectName.
			if (AppUtils.getResString(context, R.string.all_project).equals(
					firstFilterName)) {
				projections = new String[] { "projectName" };
			} else if (AppUtils.getResString(context, R.string.all_cate)
					.equals(firstFilterName)) {
				projections = new String[] { "cateName" };
			}
			if (!AppUtils.isEmpty(buildQueryString(firstFilterName))) {
				where += " AND " + buildQueryString(firstFilterName);
			}
			cur = context.getContentResolver().query(
					QPIPhoneProvider.REPAIR_ORDER_DISTINCT_URI, projections,
					where, null, null);
			String columnName = getColumnName(firstFilterName);
			if (cur != null) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					String name = cur.getString(cur.getColumnIndex(columnName));
					// Keeps the first occurrence of each name in cursor order and drops empty
					// names.
					if (!filterNames.contains(name) && !AppUtils.isEmpty(name)) {
						filterNames.add(name);
					}
					cur.moveToNext();
				}
				cur.close();
			}
		}
		return filterNames;
	}

	@Override
	public String getColumnName(String firstFilterName) {
		String columnName = "projectName";
		if (AppUtils.getResString(context, R.string.all_project).equals(
				firstFilterName)) {
			columnName = "projectName";
		} else if (AppUtils.getResString(context, R.string.all_cate).equals(
				firstFilterName)) {
			columnName = "cateName";
		}
		return columnName;
	}
}
