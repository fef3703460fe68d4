/*
 * Supplies the two levels of options for a list filter popup built on FilterPopupWindow.
 * initForActivity picks the first-level labels for the tab given by mCurrentIndex, which the
 * superclass sets. getSecondFilterNames turns a chosen label into one column and builds a where
 * clause scoped to that tab, the signed-in user and any optional project, company task or
 * template. It then queries the content provider and collects that column's distinct non-empty
 * values. The setters and loadSecondFilter must be called before getSecondFilterNames for their
 * values to affect the query. User id, account and name are read from the application's shared
 * preferences.
 */
package com.talvifen.ui.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListFilter extends FilterPopupWindow {

	private Context context;
	private ProjectInfo mProject;
	private String mTaskFrom;
	private String mCompanyTaskId;
	private String mStandardTemplateId;

	/**
	 * Tab indices compared with mCurrentIndex to choose labels, where clause and provider URI.
	 */
	private final int COMPANY_TASK_INDEX = -1;
	private final int PENDING_TASK_INDEX = 0;//待办任务
	private final int DRAFT_INDEX = 1;
	private final int DONE_TASK_INDEX = 2;//已办任务
	private final int ALL_TASK_INDEX = 3;//全部任务
	private final int PROBLEM_TRACE_INDEX = 4;
	private final int QPI_LIST_INDEX = 5;
	private final int CLOSED_TASK_INDEX = 6;
	private final int PENDING_CORRECTIVE_TASK_INDEX = 11;//待整改任务
	private final int COMPANY_PENDING_TASK_INDEX = 9;
	private final int COMPANY_ALL_TASK_INDEX = 10;
	public ListFilter(Activity mContext) {
		super(mContext);
		context = mContext;
	}
	
	/**
	 * Only stores the task source; the value "2" turns on the project and company-task clauses in
	 * the done, trace and draft tabs.
	 */
	public void loadSecondFilter(String parentName) {
		mTaskFrom = parentName;
	}
	
	public void setProject(ProjectInfo mProject) {
		this.mProject = mProject;
	}
	
	public void setCompanyTaskId(String mCompanyTaskId) {
		this.mCompanyTaskId = mCompanyTaskId;
	}
	
	public void setStandardTemplateId(String id) {
		mStandardTemplateId = id;
	}
	
	@Override
	public void initForActivity(String id, int currentItem) {
		super.initForActivity(id, currentItem);
		List<String> list = new ArrayList<String> ();
		// 全部领域
		list.add(AppUtils.getResString(context, R.string.all_field));
		// 全部分类
		list.add(AppUtils.getResString(context, R.string.all_category));
		// The list already holds field and category, and each tab appends more. The check tab also
		// inserts check object at the front, giving [check object, all field, all category, all
		// qpiproperty]. Tabs with no case keep only the two entries.
		switch(mCurrentIndex){
		case PROBLEM_TRACE_INDEX://责任追溯
			// 全部项目
			list.add(AppUtils.getResString(context, R.string.all_project));
			// 全部人员
			list.add(AppUtils.getResString(context, R.string.all_people));
			break;
		case DONE_TASK_INDEX://已办任务
		case ALL_TASK_INDEX://全部任务
			// 全部项目
			list.add(AppUtils.getResString(context, R.string.all_project));
			// 全部时段
			list.add(AppUtils.getResString(context, R.string.all_time));
			list.add(AppUtils.getResString(context, R.string.all_month));
			break;
		case QPI_LIST_INDEX://检查
			// 全部属性
			list.add(AppUtils.getResString(context, R.string.all_qpiproperty));
			// 检查对象
			list.add(0, AppUtils.getResString(context, R.string.check_object));
			break;
		case PENDING_TASK_INDEX:// 待办任务
			// 全部项目
			list.add(AppUtils.getResString(context, R.string.all_project));
			// 全部时段
			list.add(AppUtils.getResString(context, R.string.all_time));
			break;
		default:
			break;
		}
		setFirstFilterName(list);
	}

	@Override
	public List<String> getSecondFilterNames(String first) {
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		SharedPreferences shared = QPIApplication.sharedPreferences;
		String userId = shared.getString("userId", "");
		String userAccount = shared.getString("userAccount", "");
		String userName = shared.getString("userName", "");
		String where = "";
		List<String> whereArgs = new ArrayList<String>();
		String month = "";
		// Covers every tab constant except COMPANY_TASK_INDEX; for any other index no query runs,
		// c stays null and an empty list is returned.
		if(mCurrentIndex == PENDING_TASK_INDEX || 
				PENDING_CORRECTIVE_TASK_INDEX == mCurrentIndex || 
				DONE_TASK_INDEX == mCurrentIndex || 
				CLOSED_TASK_INDEX == mCurrentIndex ||
				ALL_TASK_INDEX == mCurrentIndex ||
				PROBLEM_TRACE_INDEX == mCurrentIndex || 
				QPI_LIST_INDEX == mCurrentIndex || 
				COMPANY_PENDING_TASK_INDEX == mCurrentIndex || 
				COMPANY_ALL_TASK_INDEX == mCurrentIndex ||
				DRAFT_INDEX == mCurrentIndex){
			
			// The status literal picks the tab's rows: pending 1, corrective and trace 2, done 3,
			// all 4.
			if(mCurrentIndex == PENDING_TASK_INDEX){
				where = "status = '" + String.valueOf(1) + "' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)";
			}
			//待整改：执行人为当前用户
			else if(PENDING_CORRECTIVE_TASK_INDEX == mCurrentIndex){
				where = "status = '" + String.valueOf(2) +
						"' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND inspector = ?";
				whereArgs.add(userName);
			}
			else if(DONE_TASK_INDEX == mCurrentIndex){
				where = "status = '" + String.valueOf(3) + "'";
				// Task source "2" narrows to the selected project by name and to the company task
				// id when one is set.
				if("2".equals(mTaskFrom)){
					if(mProject != null){
						where += " AND (";
						where += "project=?)";
						whereArgs.add(String.valueOf(mProject.getProjectName()));
					}
					if(!AppUtils.isEmpty(mCompanyTaskId)){
						where += " AND (qpi_task.taskCompanyTaskId=?) ";
						whereArgs.add(mCompanyTaskId);
					}
				}
			}
			// 全部任务
			else if (ALL_TASK_INDEX == mCurrentIndex) {
				where = "status='4' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND taskTimeOutStatus NOT IN ( '2','1' )";
			}
			// 责任追溯
			else if (PROBLEM_TRACE_INDEX == mCurrentIndex) {
				where = "status = '" + String.valueOf(2) + 
						"' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND (inspector!=? AND originaluserAccount = ?)";
				whereArgs.add(userName);
				whereArgs.add(userAccount);
				// Same narrowing as the done tab, appended after the inspector and account
				// arguments so the placeholders stay in order.
				if("2".equals(mTaskFrom)){
					if(mProject != null){
						where += " AND (";
						where += "project=?)";
						whereArgs.add(String.valueOf(mProject.getProjectName()));
					}
					if(!AppUtils.isEmpty(mCompanyTaskId)){
						where += " AND (qpi_task.taskCompanyTaskId=?) ";
						whereArgs.add(mCompanyTaskId);
					}
				}
			}
			// 已关闭
			else if (CLOSED_TASK_INDEX == mCurrentIndex) {
				where = "(taskCloseStatus IN ('1', '2' ))";
			}
			// 检查记录
			else if (QPI_LIST_INDEX == mCurrentIndex) {
				where = "(standardFlag='0' or standardFlag IS NULL) AND userId=?";
				whereArgs.add(userId);
				where += " AND (delFlag = '1' OR delFlag IS NULL)";
			}
			// 草稿
			else if(DRAFT_INDEX == mCurrentIndex){
				where = "qpi_detail.userAccount = ?";
				whereArgs.add(userAccount);
				where += " AND qpi_detail.sync = '2'";
				// The draft tab splits rows by task source: "2" keeps only those rows and may
				// narrow by project (rows with no project also pass), while any other value
				// excludes them.
				if("2".equals(mTaskFrom)){
					where += " AND " + "taskFrom IN ('2')";
					if(mProject != null){
						where += " AND (qpi_task.project=? OR qpi_task.project IS NULL )";
						whereArgs.add(String.valueOf(mProject.getProjectName()));
					}
					if(!AppUtils.isEmpty(mCompanyTaskId)){
						where += " AND (qpi_task.taskCompanyTaskId=?) ";
						whereArgs.add(mCompanyTaskId);
					}
				}else{
					where += " AND (taskFrom NOT IN ('2') OR taskFrom IS NULL)";
				}
			}
			else if(COMPANY_ALL_TASK_INDEX == mCurrentIndex || COMPANY_PENDING_TASK_INDEX == mCurrentIndex){
				where = "(delFlag = '1' OR delFlag IS NULL )";
				// The template id is pasted into IN(...) as raw text, so "3,7" gives
				// qpiStandardTemplateId in(3,7); the value replaces the base clause rather than
				// appending to it.
				if(!AppUtils.isEmpty(mStandardTemplateId)){
					where = "(delFlag = '1' OR delFlag IS NULL ) AND qpiStandardTemplateId in("+mStandardTemplateId+") ";
				}
				if(mProject != null){
					if(!AppUtils.isEmpty(mProject.getProjectProperty())){
						where += " AND qpiproperty=?";
						whereArgs.add(mProject.getProjectProperty());
					}
				}
				// A shared-preferences flag restricts company tabs to rows with standardFlag='1'.
				boolean separated = QPIApplication.sharedPreferences.getBoolean("IF_COMPANY_TASK_QPI_SHOULD_BE_SEPARATED", false);
				if(separated){
					where +=" AND standardFlag='1'";
				}
				where += " AND userId=?";
				whereArgs.add(userId);
			}
			// Only pending, done, all and closed tabs reach this branch. For the pending tab the
			// clause ends with "( userAccount = ? OR originaluserAccount = ? )", and the account
			// is added twice as arguments.
			if(userAccount != null && QPI_LIST_INDEX != mCurrentIndex 
					&& COMPANY_ALL_TASK_INDEX != mCurrentIndex && COMPANY_PENDING_TASK_INDEX != mCurrentIndex
					&& PENDING_CORRECTIVE_TASK_INDEX != mCurrentIndex
					&& PROBLEM_TRACE_INDEX != mCurrentIndex && DRAFT_INDEX != mCurrentIndex){
				if(!AppUtils.isEmpty(where)){
					where += " AND ";
				}
				where += " ( userAccount = ? OR originaluserAccount = ? ) ";
				whereArgs.add(userAccount);
				whereArgs.add(userAccount);
			}
			// An empty argument list becomes null, so the provider is handed no selection
			// arguments.
			String[] selectionArgs = whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]);
			String[] projection = null;
			// 全部领域
			if (AppUtils.getResString(context, R.string.all_field).equals(first)) {
				projection = new String[] { "domain" };
			}
			// 全部项目
			else if (AppUtils.getResString(context, R.string.all_project).equals(first)) {
				projection = new String[] { "project" };

			}
			// 全部分类
			else if (AppUtils.getResString(context, R.string.all_category).equals(first)) {
				projection = new String[] { "category" };

			}
			// 全部时段
			else if (AppUtils.getResString(context,R.string.all_time).equals(first)) {
				projection = new String[] { "frequece" };
			}
			// 全部月份
			else if (AppUtils.getResString(context,R.string.all_month).equals(first)) {
				projection = new String[] { "submitTime" };
			}
			// 全部人员
			else if (AppUtils.getResString(context,R.string.all_people).equals(first)) {
				projection = new String[] { "inspector" };
			}
			// 检查记录-全部属性
			else if (AppUtils.getResString(context,R.string.all_qpiproperty).equals(first)) {
				projection = new String[] { "qpiproperty" };
			}
			// For every tab but the check tab, appends the condition that buildQueryString returns
			// for this label, when it is not empty.
			if(QPI_LIST_INDEX != mCurrentIndex){
				if(!AppUtils.isEmpty(buildQueryString(first))){
					where += " AND " + buildQueryString(first);
				}
			}
			if(QPI_LIST_INDEX == mCurrentIndex){
				// Check-object values come from their own table, filtered only by user id; the
				// where clause built above is not used for them.
				if(AppUtils.getResString(context,R.string.check_object).equals(first)){
					projection = new String[] { "checkObjectName" };
					String selection = "userId=?";
					c = context.getContentResolver().query(
							QPIPhoneProvider.CHECK_OBJECT_URI, projection,
							selection, new String[] { userId }, null);
				}else{
					c = context.getContentResolver().query(
							QPIPhoneProvider.QPI_LIST_DISTINCT_URI, projection, where, selectionArgs, null);
				}
			}
			else if(COMPANY_PENDING_TASK_INDEX == mCurrentIndex || COMPANY_ALL_TASK_INDEX == mCurrentIndex){
				c = context.getContentResolver().query(
						QPIPhoneProvider.QPI_LIST_DISTINCT_URI, projection, where, selectionArgs, null);
			}
			else if (DRAFT_INDEX == mCurrentIndex) {
				c = context.getContentResolver().query(
						QPIPhoneProvider.DETAIL_AND_TASK_URI, projection, where, selectionArgs, null);
			} else {
				c = context.getContentResolver().query(
						QPIPhoneProvider.TASK_DISTINCT_URI, projection, where, selectionArgs, null);
			}
		}
		// Must name the same column that the projection selected; getColumnName repeats the
		// projection's label chain.
		String columnName = getColumnName(first);
	
		if (c != null) 
		{
			c.moveToFirst();
			Date now = new Date();
	    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
	        month = df.format(now);
	        
			// Walks every row and keeps the first occurrence of each non-empty value. Rows A,
			// null, A, B give [A, B].
			while (!c.isAfterLast()) {
				int index = c.getColumnIndex(columnName);
				String value = c.getString(index);
				if (!list.contains(value)) {
					if(!AppUtils.isEmpty(value)){
						list.add(value);
					}
				}
				c.moveToNext();

			}
			// The cursor is closed here once all values are copied into the list.
			c.close();
		} 
		return list;
	}

	@Override
	public String getColumnName(String first) {
		// Falls back to domain when the label matches none of the known labels.
		String columnName = "domain";
		// 全部领域
		if (AppUtils.getResString(context, R.string.all_field).equals(first)) {
			columnName = "domain";
		}
		// 全部项目
		else if (AppUtils.getResString(context, R.string.all_project).equals(first)) {
			columnName = "project";
		}
		// 全部分类
		else if (AppUtils.getResString(context, R.string.all_category).equals(first)) {
			columnName = "category";
		}
		// 全部时段
		else if (AppUtils.getResString(context, R.string.all_time).equals(first)) {
			columnName = "frequece";
		}
		// 全部月份
		else if (AppUtils.getResString(context, R.string.all_month).equals(first)) {
			columnName = "submitTime";
		}
		// 全部人员
		else if (AppUtils.getResString(context, R.string.all_people).equals(first)) {
			columnName = "inspector";
		}
		// 检查记录-全部属性
		else if (AppUtils.getResString(context, R.string.all_qpiproperty).equals(first)) {
			columnName = "qpiproperty";
		}
		// 检查对象
		else if (AppUtils.getResString(context, R.string.check_object).equals(first)) {
			columnName = "checkObjectName";
		}
		return columnName;
	}

}
