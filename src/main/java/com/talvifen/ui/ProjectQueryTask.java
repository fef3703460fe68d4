/*
 * Loads the stored user's projects from the local project table, optionally narrowed to given
 * project ids or area ids, and hands them to a listener. The constructor reads the user id and
 * current project id from shared preferences. doInBackground2 builds the selection, reads rows in
 * name order and fills projects, commonPorjects and projectIds, which onPostExecute2 then passes
 * on. Unlike the filtered task, this one has no name filter and no fallback query when nothing
 * matches.
 */
package com.talvifen.ui;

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
public class ProjectQueryTask extends
		BackgroundTask<Void, Cursor> {
	private String mUserId = null;
	private Context mContext = null;
	private ProjectQueryListener listener = null;
	private ArrayList<ProjectInfo> projects = null;
	private ArrayList<ProjectInfo> commonPorjects = null;
	/**
	 * Holds one area id or a comma separated list; it is used as a single value when project ids
	 * are given, and as a list otherwise.
	 */
	private String mAreaId = null;
	/**
	 * Comma separated project ids, each possibly wrapped in single quotes.
	 */
	private String projectId = null;

	private boolean mAuthorize = false;
	ArrayList<String> projectIds = null;

	/**
	 * Current project from preferences, placed first in the result.
	 */
	private String mProjectId = null;

	public ProjectQueryTask(Context context, ProjectQueryListener listener,
			String projectId, String mAreaId) {
		mContext = context;
		this.listener = listener;

		SharedPreferences sp = QPIApplication.sharedPreferences;
		mUserId = sp.getString("userId", null);

		this.projectId = projectId;
		this.mAreaId = mAreaId;

		projectIds = new ArrayList<String>();
		commonPorjects = new ArrayList<ProjectInfo>();
		projects = new ArrayList<ProjectInfo>();

		mProjectId = sp.getString("projectId", null);
	}

	@Override
	protected void onPreExecute2() {

	}

	@Override
	protected Cursor doInBackground2(Void... arg0) {

		Cursor cursor = null;
		ArrayList<String> selectionArgs = new ArrayList<String>();
		String selection = "userId= ? ";
		selectionArgs.add(String.valueOf(mUserId));

		// Example: projectId "'p1', p2" gives " and projectId in (?,?)" with arguments p1 and p2
		// after the user id; the area id is then matched as one value.
		if (projectId != null && !"".equals(projectId)) {
			String[] ids = projectId.split(",");
			selection += " and projectId"
					+ " in (" + placeholders(ids.length) + ")";
			for (String id : ids) {
				selectionArgs.add(unquote(id));
			}
			if (mAreaId != null && !"".equals(mAreaId)) {
				selection += " and "
						+ "projectAreaId"
						+ "= ? ";
				selectionArgs.add(mAreaId);
			}
		} else if (mAreaId != null && !"".equals(mAreaId)) {
			String[] areas = mAreaId.split(",");
			selection += " and projectAreaId"
			        + " in(" + placeholders(areas.length) + ")";
			for (String area : areas) {
				selectionArgs.add(area);
			}
		}
		
		cursor = mContext.getContentResolver().query(
				QPIPhoneProvider.PROJECT_TABLE_URI, null, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]),
				"projectName ASC ");
		
		if (null != cursor) {

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String projectName = cursor.getString(cursor
						.getColumnIndex("projectName"));
				String p1code = cursor.getString(cursor
						.getColumnIndex("projectId"));
				String pbeaAddress = cursor.getString(cursor
						.getColumnIndex("projectBeaconAddress"));
				String projectProperty = cursor
						.getString(cursor.getColumnIndex("projectProperty"));
				String projectCenterPoint = cursor
						.getString(cursor.getColumnIndex("projectCenterPoint"));
				String projectRailPoints = cursor
						.getString(cursor.getColumnIndex("projectRailPoints"));
				String historyTime = cursor
						.getString(cursor.getColumnIndex("historyTime"));
				String projectAreaId = cursor
						.getString(cursor.getColumnIndex("projectAreaId"));
				
				String isFaceVerify = AppUtils.getOrDefault(
						cursor.getString(cursor.getColumnIndex("isFaceVerify")), "0");
				
				if (AppUtils.isEmpty(projectName)
						|| AppUtils.isEmpty(p1code)) {
					// 稀烂的项目什么的，都TM不要了
					cursor.moveToNext();
					continue;
				}
				// Every kept row records its id, so a repeated id keeps only its first row.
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
				pi.setAreaId(projectAreaId);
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
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
        return null;
	}

	/**
	 * Builds count question marks joined by commas, e.g. 3 gives "?,?,?" and 0 gives an empty
	 * string, so the IN list matches the number of arguments.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Trims the value and strips one pair of surrounding single quotes, e.g. " 'p1' " becomes p1;
	 * a lone quote or unquoted text comes back only trimmed.
	 */
	private static String unquote(String value) {
		String v = value.trim();
		if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
			return v.substring(1, v.length() - 1);
		}
		return v;
	}

	@Override
	protected void onPostExecute2(Cursor cursor) {
		if (null != listener) {
			listener.onProjectsLoaded(projects, commonPorjects);
		}
	}

	/**
	 * 项目查询监听
	 * 
	 */
	public interface ProjectQueryListener {
		public void onProjectsLoaded(ArrayList<ProjectInfo> allPorjects, ArrayList<ProjectInfo> commonPorjects);
	}

}
