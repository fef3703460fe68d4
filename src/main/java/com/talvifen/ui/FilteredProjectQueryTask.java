/*
 * Loads the signed-in user's projects from the local content provider in a background step and
 * hands them to a listener. initFilters is shared by all constructors: it reads the user id,
 * current project id and area from the app's shared preferences and records which filters apply.
 * doInBackground2 first refreshes the current and allowed project ids from the user row. It then
 * builds a selection from the active filters, queries the project table by name, and fills the
 * projects, commonPorjects and projectIds lists. onPostExecute2 passes those lists to the
 * listener, so it must run after doInBackground2 has filled them.
 */
package com.talvifen.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProjectInfo;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

/**
 * 项目查询
 * 
 * 
 */
public class FilteredProjectQueryTask extends
		BackgroundTask<Void, Cursor> {
	private String mUserId = null;
	private String mProjectId = null;
	private String mProjectIds = null;
	private Context mContext = null;
	private FilteredProjectQueryListener listener = null;
	/**
	 * Projects kept after filtering, in name order, except that the current project is moved to
	 * the front.
	 */
	private ArrayList<ProjectInfo> projects = null;
	private ArrayList<ProjectInfo> commonPorjects = null;
	/**
	 * Ids already added, used to drop repeated rows; a row whose id is already here is skipped
	 * before a ProjectInfo is built.
	 */
	ArrayList<String> projectIds = null;

	/**
	 * When true and a stored area exists, the user-id condition is replaced by a match on that
	 * area text.
	 */
	private boolean shouldFilterByArea = false;
	/**
	 * When true, results are limited to the comma separated project ids read from the user row.
	 */
	private boolean shouldFilterByUser = false;
	private String mArea = null;
	/**
	 * Text matched against the project name or its pinyin; when empty, every valid row is kept,
	 * and when set, the fallback query is not run.
	 */
	private String projectNameFilter = null;
	private String mAreaId = null;

	private boolean mAuthorize = false;
	private boolean isNew = false;

	public FilteredProjectQueryTask(Context context,
			FilteredProjectQueryListener listener, String projectNameFilter,
			String mAreaId) {
		initFilters(context, listener, false, projectNameFilter, mAreaId, false);
	}

	public FilteredProjectQueryTask(Context context,
			FilteredProjectQueryListener listener, String projectNameFilter,
			String mAreaId, boolean mAuthorize) {
		initFilters(context, listener, false, projectNameFilter, mAreaId, false);
		this.mAuthorize = mAuthorize;
	}

	public FilteredProjectQueryTask(Context context,
			FilteredProjectQueryListener listener, boolean filtered) {
		initFilters(context, listener, filtered, null, null, false);
	}

	public FilteredProjectQueryTask(Context context,
			FilteredProjectQueryListener listener, boolean filterByArea,
			boolean filterByUser) {
		initFilters(context, listener, filterByArea, null, null, filterByUser);
	}

	private void initFilters(Context context,
			FilteredProjectQueryListener listener, boolean filtered,
			String projectNameFilter, String mAreaId, boolean filteredByUser) {
		mContext = context;
		this.listener = listener;

		// Preference values are read at construction; the user row read later may replace the
		// current project id.
		SharedPreferences sp = QPIApplication.sharedPreferences;
		mUserId = sp.getString("userId", null);
		mProjectId = sp.getString("projectId", null);
		mArea = sp.getString("area", "");

		projects = new ArrayList<ProjectInfo>();
		projectIds = new ArrayList<String>();
		commonPorjects = new ArrayList<ProjectInfo>();

		shouldFilterByArea = filtered;
		shouldFilterByUser = filteredByUser;
		this.projectNameFilter = projectNameFilter;
		this.mAreaId = mAreaId;
	}

	@Override
	protected void onPreExecute2() {

	}

	@Override
	protected Cursor doInBackground2(Void... arg0) {
		Cursor cursor = null;
		ContentResolver cr = mContext.getContentResolver();
		// Looks up the user's current and allowed project ids; String.valueOf turns a missing user
		// id into the text "null" rather than passing a null argument.
		cursor = cr.query(
				QPIPhoneProvider.USERS_URI,
				new String[] { "projectId",
						"projectIds" }, 
				"userId=?",
				new String[] { String.valueOf(mUserId) }, 
				null);

		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// When a user row exists, its projectId overrides the value read from preferences,
				// and its projectIds supply the list for the user filter.
				mProjectId = cursor
						.getString(cursor
								.getColumnIndex("projectId"));
				mProjectIds = cursor
						.getString(cursor
								.getColumnIndex("projectIds"));
			}
			cursor.close();
		}

		ArrayList<String> selectionArgs = new ArrayList<String>();
		// By default, rows are limited to the current user.
		String selection = "userId= ? ";
		selectionArgs.add(String.valueOf(mUserId));

		// 如果需要项目的区域过滤，且区域文本不为空
		if (!AppUtils.isEmpty(mArea) && shouldFilterByArea) {
			// The area filter replaces the user condition rather than extending it, so
			// selectionArgs is cleared to keep placeholders and arguments paired.
			selection = "projectArea=?";
			selectionArgs.clear();
			selectionArgs.add(mArea);
		}

		if (shouldFilterByUser && !AppUtils.isEmpty(mProjectIds)) {
			// Example: projectIds "a,,b" gives "(projectId=? OR projectId=?)" with arguments a and
			// b; a blank piece adds neither a placeholder nor an argument, so the counts stay
			// equal.
			String[] userProjectIds = mProjectIds.split(",");
			String userProjectFilter = "";
			for (String userProjectId : userProjectIds) {
				if (!AppUtils.isEmpty(userProjectId)) {
					if (AppUtils.isEmpty(userProjectFilter)) {
						userProjectFilter = "projectId"
								+ "=?";
					} else {
						userProjectFilter = userProjectFilter
								+ " OR "
								+ "projectId"
								+ "=?";
					}
					selectionArgs.add(userProjectId);
				}
			}
			// Joins the user filter with AND to whatever condition selection already holds.
			if (!AppUtils.isEmpty(selection)) {
				selection += " AND ";
			}
			selection += ("(" + userProjectFilter + ")");
		}

		// The area id narrows the result further; with the user condition alone, the selection
		// becomes "userId= ? AND projectAreaId = ? ".
		if (!AppUtils.isEmpty(mAreaId)) {
			if (!AppUtils.isEmpty(selection)) {
				selection += " AND ";
			}
			selection += "projectAreaId"
					+ " = ? ";
			selectionArgs.add(mAreaId);
			
		}
		// 默认按名称升序
		cursor = cr.query(QPIPhoneProvider.PROJECT_TABLE_URI, null, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]),
				"projectName ASC ");

		/**
		 * 如果是选择区域，会显示所有的项目
		 */
		if (cursor.getCount() <= 0 && AppUtils.isEmpty(projectNameFilter)
				&& AppUtils.isEmpty(mAreaId)) {
			String selectionStr = null;
			String[] selectionStrArgs = null;
			if (!AppUtils.isEmpty(projectNameFilter)) {
				selectionStr = "projectName"
						+ " LIKE ? ";
				selectionStrArgs = new String[] { "%" + projectNameFilter + "%" };
			}
			cursor.close();
			cursor = cr.query(QPIPhoneProvider.PROJECT_TABLE_URI, null,
					selectionStr, selectionStrArgs,
					"projectName ASC ");
		}

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				String projectName = cursor
						.getString(cursor
								.getColumnIndex("projectName"));
				String p1code = cursor
						.getString(cursor
								.getColumnIndex("projectId"));
				String pbeaAddress = cursor
						.getString(cursor
								.getColumnIndex("projectBeaconAddress"));
				String projectProperty = cursor
						.getString(cursor
								.getColumnIndex("projectProperty"));
				String projectCenterPoint = cursor.getString(cursor
						.getColumnIndex("projectCenterPoint"));
				String projectRailPoints = cursor.getString(cursor
						.getColumnIndex("projectRailPoints"));
				String historyTime = cursor.getString(cursor
						.getColumnIndex("historyTime"));

				String isFaceVerify = AppUtils.getOrDefault(
						cursor.getString(cursor.getColumnIndex("isFaceVerify")), "0");

				// Rows without a name or an id are dropped.
				if (AppUtils.isEmpty(projectName)
						|| AppUtils.isEmpty(p1code)) {
					// 稀烂的项目什么的，都TM不要了
					cursor.moveToNext();
					continue;
				}
				if (projectIds.contains(p1code)) {// 防止重复
					cursor.moveToNext();
					continue;
				}
				ProjectInfo pi = new ProjectInfo();
				pi.setProjectName(projectName);
				pi.setProjectId(p1code);
				pi.setBeaconAddress(pbeaAddress);
				pi.setProjectProperty(projectProperty);
				pi.setCenterPoint(projectCenterPoint);
				pi.setRailPoints(projectRailPoints);
				pi.setHistoryTime(historyTime);
				pi.setFaceVerify("1".equals(isFaceVerify));
				pi.setAreaId(cursor
						.getString(cursor
								.getColumnIndex("projectAreaId")));
				// 准备过滤用数据
				if (AppUtils.isEmpty(projectNameFilter)
						|| AppUtils.matchesNameOrPinyin(projectName,
								projectNameFilter)) {
					projectIds.add(p1code);
					if (!AppUtils.isEmpty(pi.getCommonFlag())) {
						commonPorjects.add(pi);
					}
					// 如果是当前项+查白，求放第一
					if (mProjectId != null && mProjectId.equals(p1code)
							&& projects.size() > 0) {
						projects.add(0, pi);
					} else {
						projects.add(pi);
					}
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
        // Results travel through the fields rather than the return value, which is always null.
        return null;
	}

	@Override
	protected void onPostExecute2(Cursor cursor) {
		// With no listener, the loaded lists are simply not delivered.
		if (null != listener) {
			listener.onProjectsLoaded(projects, commonPorjects);
		}
	}

	/**
	 * 项目查询监听
	 * 
	 */
	public interface FilteredProjectQueryListener {
		public void onProjectsLoaded(ArrayList<ProjectInfo> allPorjects,
				ArrayList<ProjectInfo> commonPorjects);
	}

}
