/*
 * Builds the home screen's data: module grids chosen from the comma-separated "permission"
 * preference, plus counts and short previews read from QPIPhoneProvider through the
 * ContentResolver. The three build methods clear the list they fill, then add entries in the order
 * of their if-blocks, padding grids with blank modules (text -1) to a multiple of four. The load
 * methods append at most four model objects to a caller list and return a larger total, while most
 * count methods return the row count of one query. User identity always comes from QPIApplication
 * preferences ("userId", "userAccount", "userName"), and the only instance state is the Context.
 * Some reads change data first: countCompanyTasks marks overdue company tasks, loadSignInRecord
 * runs a sign-status sync, and both inspect loaders write taskState "2" for expired tasks.
 */
package com.selnedor.ui.homepage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.model.Module;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.SignRecord2;
import com.talvifen.model.TaskDetail;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.sync.TaskSyncManager;
import com.talvifen.verification.data.model.PFTaskListModel;

import java.util.ArrayList;
import java.util.List;

public class HomepageDataProvider {

	/**
	 * Used for every ContentResolver query and update here and for resolving string resources in
	 * loadProblemTasks.
	 */
	private Context context;

	public HomepageDataProvider(Context context) {
		this.context = context;
	}

	/**
	 * 根据权限名判断用户是否具有相应的权限
	 *
	 * @param authorityName 用于权限判断的名称
	 * @return true 如果用户具有相应的权限
	 */
	public boolean hasPermission(String authorityName) {
		// Re-read on every call, so a change to the "permission" preference shows up in the next
		// call without rebuilding this object.
		String authority = QPIApplication.getPreference("permission", "");
		boolean isFind = false;
        if (!AppUtils.isEmpty(authority)) {
            // Tokens are compared exactly and case-sensitively, with no trimming. For example,
            // "weixiu,anfang" matches "anfang" but not "wei", and in "weixiu, anfang" the token "
            // anfang" does not match "anfang". An empty preference yields false.
            String[] authosArr = authority.split(",");
            for (String item : authosArr) {
                // The loop keeps scanning after a match; the result is the same because isFind is
                // only ever set to true.
                if (item.equals(authorityName)) {
                    isFind = true;
                }
            }
        }
        return isFind;
	}

	/**
	 * 构建任务类型的Module集合
	 */
	public void buildTaskModules(List<Module> modules){
		// These are the permission tokens handed to hasPermission. Each one below controls one or
		// more grid entries.
		String isProject = "xiangmu";
		String isCompania = "gongsi";
		String isTodo = "renwu";
		String isWarningTask = "wentigenzong";
		String isBaoshi = "baoshi";
		String isFixing = "weixiu";
		String isXunJian = "shebeixunjian";
		String isWeiBao = "shebeiweibao";
		String isXunLuo = "anfang";

		String authority = QPIApplication.getPreference("permission", "");
		// Cleared before the permission check, so an empty "permission" preference leaves the list
		// empty, with no message entry and no padding.
		modules.clear();
		if(!AppUtils.isEmpty(authority)){
			// The entries in this first group carry text 0 and no drawable, so callers tell them
			// apart by name and ModuleIndex. The order of the if-blocks is the order of the grid.
			if(hasPermission(isProject)) {
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u6838\u67e5\u4efb\u52a1");
				todoTaskModule.setIndex(Module.ModuleIndex.VerifyTask);
				modules.add(todoTaskModule);
			}
			if(hasPermission(isCompania)) {
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u4e13\u9879\u6838\u67e5");
				todoTaskModule.setIndex(Module.ModuleIndex.SpecialTask);
				modules.add(todoTaskModule);
			}
			if(hasPermission(isProject)){
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u5f85\u529e\u5730\u70b9");
				todoTaskModule.setIndex(Module.ModuleIndex.TodoLocation);
				modules.add(todoTaskModule);
			}
			// Added once when either "xiangmu" or "gongsi" is present, so holding both tokens does
			// not duplicate the entry.
			if(hasPermission(isProject)||hasPermission(isCompania)){
					Module todoTaskModule = new Module();
					todoTaskModule.setText(0);
					todoTaskModule.setName("\u8349\u7a3f\u7bb1");
					todoTaskModule.setIndex(Module.ModuleIndex.DraftTask);
					modules.add(todoTaskModule);
			}
			if(hasPermission(isWarningTask)){
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u95ee\u9898\u8ddf\u8e2a");
				todoTaskModule.setIndex(Module.ModuleIndex.ProblemTask);
				modules.add(todoTaskModule);
			}
			if(hasPermission(isTodo)||hasPermission(isBaoshi)){
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u62a5\u4e8b\u5904\u7406");
				todoTaskModule.setIndex(Module.ModuleIndex.CRMTask);
				modules.add(todoTaskModule);
			}
			if(hasPermission(isFixing)) {
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				// The tips badge follows the NEW_MAINTAN_TASK boolean preference and stays false
				// when that preference is unset.
				todoTaskModule.setTips(QPIApplication.getBoolean(AppConstants.NEW_MAINTAN_TASK, false));
				todoTaskModule.setName("\u6211\u7684\u5de5\u5355");
				todoTaskModule.setIndex(Module.ModuleIndex.MyOrder);
				modules.add(todoTaskModule);
			}
			if(hasPermission(isXunJian)) {
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u5de1\u68c0\u4efb\u52a1");
				todoTaskModule.setIndex(Module.ModuleIndex.XunjianTask);
				modules.add(todoTaskModule);
			}
			if(hasPermission(isWeiBao)) {
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u7ef4\u4fdd\u4efb\u52a1");
				todoTaskModule.setIndex(Module.ModuleIndex.WeibaoTask);
				modules.add(todoTaskModule);
			}
			if(hasPermission(isXunLuo)) {
				Module todoTaskModule = new Module();
				todoTaskModule.setText(0);
				todoTaskModule.setName("\u5de1\u903b\u4efb\u52a1");
				todoTaskModule.setIndex(Module.ModuleIndex.XunluoTask);
				modules.add(todoTaskModule);
			}

			int index = 0;
			// From here on, the pool entries carry both a drawable and a string resource, unlike
			// the first group.
			if(hasPermission(isFixing)) {
				Module module = new Module();
				module.setDrawable(R.drawable.mantain_orders_entry);
				module.setText(R.string.maintain_task_fulltime_pool);
				module.setIndex(Module.ModuleIndex.MaintainOrderPool);
				module.setName("\u7ef4\u4fee\u5de5\u5355\u6c60");
				modules.add(module);
			}

			if(hasPermission(isXunJian)) {
				Module module = new Module();
				module.setDrawable(R.drawable.xunjian_orders_entry);
				module.setText(R.string.task_pool_of_xunjian);
				module.setIndex(Module.ModuleIndex.XunjianOrderPool);
				module.setName("\u5de1\u68c0\u5de5\u5355\u6c60");
				modules.add(module);

			}

			if(hasPermission(isWeiBao)) {
				Module module = new Module();
				module.setDrawable(R.drawable.xunjian_orders_entry);
				module.setText(R.string.task_pool_of_weibao);
				module.setIndex(Module.ModuleIndex.WeibaoOrderPool);
				module.setName("\u7ef4\u4fdd\u5de5\u5355\u6c60");
				modules.add(module);
			}
			if(hasPermission(isXunLuo)) {
				Module module = new Module();
				module.setDrawable(R.drawable.xunluo_orders_entry);
				module.setText(R.string.task_pool_of_xunluo);
				module.setIndex(Module.ModuleIndex.XunluoOrderPoll);
				module.setName("\u5de1\u903b\u5de5\u5355\u6c60");
				modules.add(module);
			}
			//消息提醒
			Module module = new Module();
			// The message entry is added for any non-empty permission string, whatever tokens it
			// holds, so after this point the list has at least one entry.
			module.setDrawable(R.drawable.message_a);
			module.setText(R.string.message_tips);
			module.setIndex(Module.ModuleIndex.Message);
			module.setName("\u6d88\u606f\u63d0\u9192");
			modules.add(module);
			// Pads the grid to whole rows of four. With 9 entries, 9 % 4 = 1, so 3 blanks are
			// added for a total of 12. With 8 entries, the remainder is 0 and nothing is added.
			index = modules.size() % 4;
			if (index > 0) {
				for (int i = 0; i < 4 - index; i++) {
					Module item = new Module();
					// Placeholder cells are marked by text -1 and drawable -1 with an empty name,
					// which keeps them distinct from real entries that use text 0 or a resource
					// id.
					item.setText(-1);
					item.setDrawable(-1);
					item.setName("");
					modules.add(item);
				}
			}

		}

	}

	/**
	 * Fills modules with every entry the permissions allow and then derives showModules, the
	 * compact home row, from it. When "permission" is empty, modules is cleared but showModules is
	 * not touched.
	 */
	public void buildHomeModules(List<Module> modules, List<Module> showModules) {

		String isXiujia = "xiujia";
		String isFangke = "fangke";
		String isChakan = "shebeichakan";
		String isCangku = "cangku";
		String isQingliao = "qingliao";
		String isAnfang = "anfang";
		String isProject = "xiangmu";
		String isWtiao = "wentigenzong";
		String isGerenRibao = "gerenribao";
		String isXiangmuRibao = "xiangmuribao";
		String isCompania = "gongsi";
		String isWwendang = "xiangmuwendang";
		String isFixing = "weixiu";
		String isReply = "renwu";
		String isXunJian = "shebeixunjian";
		String isWeiBao = "shebeiweibao";
		String isBaoshi = "baoshi";

		String authority = QPIApplication.getPreference("permission", "");
		modules.clear();
		if (!AppUtils.isEmpty(authority)) {
			// Entries in this method carry only a text and drawable resource, with no index or
			// name, so the resource id is what identifies them.
			if (hasPermission(isGerenRibao)) {
				Module module = new Module();
				module.setText(R.string.diary_of_person);
				module.setDrawable(R.drawable.diary_of_person);
				modules.add(module);
			}
			if (hasPermission(isXiangmuRibao)) {
				Module module = new Module();
				module.setText(R.string.diary_of_project);
				module.setDrawable(R.drawable.diary_of_project);
				modules.add(module);
			}
			// This instance is added only under "xiangmu". Every later branch assigns a fresh
			// Module before adding, so no object appears in the list twice.
			Module module = new Module();
			if (hasPermission(isProject)) {
				module.setText(R.string.project_inspect);
				module.setDrawable(R.drawable.project_verify_a);
				modules.add(module);
			}
			if (hasPermission(isCompania)) {
				module = new Module();
				module.setText(R.string.company_inspect);
				module.setDrawable(R.drawable.company_inspect_a);
				modules.add(module);
			}
			// One feedback entry is added when either "renwu" or "baoshi" is present.
			if (hasPermission(isReply) || hasPermission(isBaoshi)) {
				module = new Module();
				module.setText(R.string.deal_with_feedback);
				module.setDrawable(R.drawable.crm_feedback_team);
				modules.add(module);
			}
			if (hasPermission(isWtiao)) {
				module = new Module();
				module.setText(R.string.problem_track);
				module.setDrawable(R.drawable.problem_trace_a);
				modules.add(module);
			}
			if (hasPermission(isFixing) ) {
				module = new Module();
				module.setText(R.string.maintain);
				module.setDrawable(R.drawable.maintain_a);
				// Same NEW_MAINTAN_TASK badge flag as the MyOrder entry in buildTaskModules.
				module.setTips(QPIApplication.getBoolean(AppConstants.NEW_MAINTAN_TASK,false));
				modules.add(module);
			}
			// A single combined entry covers "shebeixunjian" or "shebeiweibao"; buildTaskModules
			// instead adds separate entries for each token.
			if (hasPermission(isXunJian) || hasPermission(isWeiBao)) {
				module = new Module();
				module.setText(R.string.xunjianweibao);
				module.setDrawable(R.drawable.equip_inspect_a);
				modules.add(module);
			}
			if (hasPermission(isCangku)) {
				module = new Module();
				module.setText(R.string.storehouse_goods_title);
				module.setDrawable(R.drawable.store_house);
				modules.add(module);
			}
			if (hasPermission(isQingliao)) {
				module = new Module();
				module.setText(R.string.repair_matter_title);
				module.setDrawable(R.drawable.repair_materal);
				modules.add(module);
			}
			if (hasPermission(isXiujia)) {
				module = new Module();
				module.setText(R.string.leave_request);
				module.setDrawable(R.drawable.leave_request_a);
				modules.add(module);
			}
			if (hasPermission(isAnfang)) {
				module = new Module();
				module.setText(R.string.security_and_patrol);
				module.setDrawable(R.drawable.security_inspection_a);
				modules.add(module);
			}
			if (hasPermission(isFangke)) {
				module = new Module();
				module.setText(R.string.vistors);
				module.setDrawable(R.drawable.visitor);
				modules.add(module);
			}
			if (hasPermission(isChakan)) {
				module = new Module();
				module.setText(R.string.device_view);
				module.setDrawable(R.drawable.device_view);
				modules.add(module);
			}
			if (hasPermission(isWwendang)) {
				module = new Module();
				module.setText(R.string.document_online);
				module.setDrawable(R.drawable.img_technology);
				modules.add(module);
			}
			// The "kuaidi" token adds two entries (send and collection), which counts twice toward
			// the four-entry threshold below.
			if (hasPermission("kuaidi")) {// 快递收发
				module = new Module();
				module.setText(R.string.delivery_send);
				module.setDrawable(R.drawable.delivery_send);
				modules.add(module);
				module = new Module();
				module.setText(R.string.delivery_coll);
				module.setDrawable(R.drawable.delivery_collection);
				modules.add(module);
			}
			showModules.clear();
			// With 3 entries, all are copied and 3 % 4 = 3 gives one blank, for 4 cells. With 0
			// entries, showModules stays empty. Exactly 4 entries are copied with no padding.
			if (modules.size() <= 4) {
				showModules.addAll(modules);
				// show empty modules.
				int index = showModules.size() % 4;
				if (index > 0) {
					for (int i = 0; i < 4 - index; i++) {
						Module item = new Module();
						// These blanks set text -1 but leave the drawable unset, unlike the blanks
						// in buildTaskModules.
						item.setText(-1);
						item.setName("");
						showModules.add(item);
					}
				}
			} else {
				// The size is at least 5 here, so indexes 0 to 2 exist. The remaining entries are
				// reached only through the fourth "more" cell, which makes showModules exactly
				// four cells.
				showModules.add(modules.get(0));
				showModules.add(modules.get(1));
				showModules.add(modules.get(2));
				Module module1 = new Module();
				module1.setText(R.string.more);
				module1.setDrawable(R.drawable.homepage_module_add_a);
				showModules.add(module1);
			}
		}
	}

	public void buildTeamModules(List<Module> modules){

		// Team entries depend on these tokens plus the separate "isManager" preference read below.
		String isFixing = "weixiu";

		// Both names hold "jiashicang", so that one token adds both the company and the personnel
		// entries. Likewise, "shenyue" below adds both the problem-trace and the review entries.
		String isCompanyManager = "jiashicang";
		String isPersonnalManager = "jiashicang";
		String isVerifyReview = "shenyue";
		String isProblemTrace = "shenyue";
		// Compared with the "isManager" preference, whose default is "0", so the manager-only
		// entries stay hidden until the preference is "1".
		String isManee = "1";

		String authority = QPIApplication.getPreference("permission", "");
		modules.clear();

		if (!AppUtils.isEmpty(authority)) {

			String isManager = QPIApplication.getPreference("isManager", "0");

			// The project management entry is added unconditionally once permission is non-empty,
			// so a non-empty result always starts with it.
			Module projectManager = new Module();
			projectManager.setDrawable(R.drawable.project_management_a);
			projectManager.setText(R.string.project_management);
			projectManager.setIndex(Module.ModuleIndex.Team_ProjectManagement);
			projectManager.setName("\u9879\u76ee\u7ba1\u7406");
			modules.add(projectManager);

		 if(hasPermission(isCompanyManager)) {
			 Module companyManager = new Module();
			 companyManager.setDrawable(R.drawable.company_management_team);
			 companyManager.setText(R.string.company_management);
			 companyManager.setIndex(Module.ModuleIndex.Team_CompanyManagement);
			 companyManager.setName("\u516c\u53f8\u7ba1\u7406");

			 modules.add(companyManager);
		 }
		if(hasPermission(isPersonnalManager)) {
			Module personnalManager = new Module();
			personnalManager.setDrawable(R.drawable.personnel_management_team);
			personnalManager.setText(R.string.person_management);
			personnalManager.setIndex(Module.ModuleIndex.Team_PersonalManagement);
			personnalManager.setName("\u4eba\u5458\u7ba1\u7406");
			modules.add(personnalManager);
		}
		// The team-order and order-review entries both need "weixiu" and isManager "1", so they
		// appear together or not at all.
		if(hasPermission(isFixing) && isManee.equals(isManager) ) {
				Module teamOrder = new Module();
				teamOrder.setDrawable(R.drawable.team_order_team);
				teamOrder.setText(R.string.team_order);
				teamOrder.setIndex(Module.ModuleIndex.Team_TeamOrder);
				teamOrder.setName("\u56e2\u961f\u5de5\u5355");
				modules.add(teamOrder);
			}
			if(hasPermission(isFixing) && isManee.equals(isManager) ) {
				Module orderReview = new Module();
				orderReview.setDrawable(R.drawable.order_review_team);
				orderReview.setText(R.string.order_review);
				orderReview.setIndex(Module.ModuleIndex.Team_OrderReview);
				orderReview.setName("\u5de5\u5355\u5ba1\u6838");
				modules.add(orderReview);
			}

		if(hasPermission(isProblemTrace)) {
			Module problemTrace = new Module();
			problemTrace.setDrawable(R.drawable.problem_trace_a);
			problemTrace.setText(R.string.problem_trace);
			problemTrace.setIndex(Module.ModuleIndex.Team_ProblemTrace);
			problemTrace.setName("\u95ee\u9898\u8ddf\u8e2a");
			modules.add(problemTrace);
		}

		if(hasPermission(isVerifyReview)) {
			Module verifyReview = new Module();
			verifyReview.setDrawable(R.drawable.verification_review_team);
			verifyReview.setText(R.string.verification_review);
			verifyReview.setIndex(Module.ModuleIndex.Team_VerifyReview);
			verifyReview.setName("\u6838\u67e5\u5ba1\u9605");
			modules.add(verifyReview);
		}
			// Same row padding as above. For example, with all tokens and manager set, there are 1
			// + 2 + 2 + 2 = 7 entries; 7 % 4 = 3, so one blank is added for 8 cells.
			int index = modules.size() % 4;
			if (index > 0) {
				for (int i = 0; i < 4 - index; i++) {
					Module item = new Module();
					item.setText(-1);
					item.setName("");
					modules.add(item);
				}
			}
		}

	}

	public int countCompanyTasks() {
		// Overdue company tasks are marked before counting, so the count reflects their new
		// statuses. The null second argument is passed as given.
		TaskSyncManager taskSyncManager = new TaskSyncManager(context, null);
		taskSyncManager.markOverdueCompanyTasks();

		// Counts the current userId's company tasks whose status is '1'. A null cursor yields 0.
		String selection = "companyTaskUserId = ? and companyTaskStatus='1'";

		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.COMPANY_TASK_URI, null, selection,
				new String[]{QPIApplication.getPreference("userId", "")}, null);
		int count = 0;
		if(cursor == null){
			count = 0;
		}else{
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Appends up to four task summaries to the caller's list without clearing it, and returns how
	 * many tasks match in total.
	 */
	public int loadTaskSummaries(ArrayList<TaskDetail> taskDetails){
		String inspectorName = QPIApplication.getPreference("userName", "");
		String userAccount = QPIApplication.getPreference("userAccount", "");
		// Selects status '2' tasks that are not closed (close status absent or not 1/2) and either
		// have no maintain task at all or have one in status '4'. The status value is spliced in
		// as a literal.
		String selection = "status = '" + String.valueOf(2)
				+ "' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL )) OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '4' ))";
		selection += " AND inspector = ? AND userAccount = ?";
		// Rows with taskFrom '3' or '6' are left out here; loadProblemTasks selects exactly those.
		selection += " AND taskFrom != '3' AND taskFrom != '6'";
		ContentResolver resolver = context.getContentResolver();
		// Unread rows come first through checkedFlag DESC, then later deadlines first.
		Cursor cursor = resolver.query(QPIPhoneProvider.TASK_URI, null, selection, new String[]{inspectorName, userAccount},
				"checkedFlag DESC, taskDetailDeadLine DESC");

		int returnCount = 0;
		if (cursor != null){
			cursor.moveToFirst();
			int count = 0;
			// Rows are walked in sort order and the walk stops after four. The cursor is still
			// fully counted below.
			while(!cursor.isAfterLast() && count < 4){
				TaskDetail taskDetail = new TaskDetail();
				String taskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
				taskDetail.setTaskId(taskId);
				taskDetail.setId(Long.valueOf(cursor.getString(cursor.getColumnIndex("_id"))));
				taskDetail.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				taskDetail.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				taskDetail.setTaskStatus(cursor.getString(cursor.getColumnIndex("status")));
                taskDetail.setOriginalUserAccount(cursor.getString(cursor.getColumnIndex("originaluserAccount")));
                taskDetail.setTaskCategory(cursor.getString(cursor.getColumnIndex("category")));
                taskDetail.setReadFlag(cursor.getString(cursor.getColumnIndex("checkedFlag")));

				// For each task, a second query picks the newest detail with sync '1' or '0'
				// (submitTime DESC) and only its first row is read. A task with no such detail
				// keeps its detail fields unset.
				selection = "serverTaskId =? AND (sync ='1' OR sync ='0' )";
				Cursor cursorTaskDetail = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, selection,
						new String[]{String.valueOf(taskId)}, "submitTime DESC");
				if (cursorTaskDetail != null){
					cursorTaskDetail.moveToFirst();
					if (!cursorTaskDetail.isAfterLast()) {
						taskDetail.setDetailId(cursorTaskDetail.getString(cursorTaskDetail.getColumnIndex("serverTaskDetailId")));
						taskDetail.setDetailSubmitTime(cursorTaskDetail.getString(cursorTaskDetail.getColumnIndex("submitTime")));
						taskDetail.setDetailRecord(cursorTaskDetail.getString(cursorTaskDetail.getColumnIndex("record")));
						taskDetail.setDetialCheckerAccount(cursorTaskDetail.getString(cursorTaskDetail.getColumnIndex("checkerAccount")));
					}
					cursorTaskDetail.close();
				}
				
				taskDetails.add(taskDetail);
				
				cursor.moveToNext();
				count++;
			}
			// getCount covers every matching row, so the return can exceed the number added. For
			// example, 10 matches add 4 items and return 10.
			returnCount = cursor.getCount();
			cursor.close();
		}
		return returnCount;
	}
	
	/**
	 * Problem tasks are taskFrom '3' or '6' rows of the task/detail join for the current user and
	 * inspector with status '2'.
	 */
	public int loadProblemTasks(ArrayList<PFTaskListModel> pFTaskListModels){
		String inspectorName = QPIApplication.getPreference("userName", "");
		String selection = "(taskFrom='3' OR taskFrom='6') AND qpi_task.userAccount=?"
				+ " AND inspector=? AND qpi_task.status='" + String.valueOf(2) + "'";
		String[] selectionArgs = new String[]{QPIApplication.getPreference("userAccount", ""), inspectorName};
		// The unbalanced parentheses only form valid SQL once the selection is wrapped as "(" +
		// selection + ")". That wrapping gives "WHERE (...) group by (qpi_task.serverTaskId)",
		// which yields one row per server task.
		selection = selection+") group by (qpi_task.serverTaskId";
		String[] columns = new String[]{
				"qpi_task.*",
				"qpi_detail.problemTypeName",
				"qpi_detail.record",
				"qpi_detail.submitTime as detailSubmitTime"
		};
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_AND_DETAIL_URI, columns, selection, selectionArgs, "detailSubmitTime asc");
		int returnCount = 0;
		if (cursor != null){
			cursor.moveToFirst();

			int count = 0;
			while (!cursor.isAfterLast() && count < 4){
				PFTaskListModel pFTaskListModel = new PFTaskListModel();
				pFTaskListModel.setProject(cursor.getString(cursor.getColumnIndex("project")));
                pFTaskListModel.setUserAccount(cursor.getString(cursor.getColumnIndex("userAccount")));
                pFTaskListModel.setInspectName(cursor.getString(cursor.getColumnIndex("inspector")));
				pFTaskListModel.setTaskId(cursor.getString(cursor.getColumnIndex("serverTaskId")));
				pFTaskListModel.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				pFTaskListModel.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				pFTaskListModel.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));
				pFTaskListModel.setTaskDetailDeadLine(cursor.getString(cursor.getColumnIndex("taskDetailDeadLine")));
                pFTaskListModel.setReadStatus(cursor.getString(cursor.getColumnIndex("checkedFlag")));
				pFTaskListModel.setWarningPerson(cursor.getString(cursor.getColumnIndex("warningPerson")));

				// An empty status or the literal text "null" maps to -1; anything else is parsed
				// as an integer. For example, "3" becomes 3, which selects R.string.finished.
				String str = cursor.getString(cursor.getColumnIndex("status"));
				int taskType = -1;
				if(AppUtils.isEmpty(str)||"null".equals(str)){
					taskType = -1;
				}else{
					taskType = Integer.valueOf(str);
				}
				pFTaskListModel.setType(String.valueOf(taskType));
				// For -1, setStatus is not called at all. Any number outside 1 to 4 leaves status
				// at -1 inside this block, so setStatus receives null.
				if(taskType != -1) {
					int status = -1;
					if (taskType == 1) {
						status = R.string.undone;
					} else if (taskType == 3) {
						status = R.string.finished;
					} else if (taskType == 2) {
						status = R.string.in_progress;
					} else if (taskType == 4) {
						status = R.string.expired;
					}
					String taskStatus = status != -1 ? AppUtils.getResString(context, status) : null;
					pFTaskListModel.setStatus(taskStatus);
				}

                pFTaskListModel.setOriginaluserAccount(cursor.getString(cursor.getColumnIndex("originaluserAccount")));
                pFTaskListModel.setFollowUpAccounts(cursor.getString(cursor.getColumnIndex("taskFollowUpAccountList")));
                pFTaskListModel.setSync(cursor.getString(cursor.getColumnIndex("sync")));
				pFTaskListModel.setContent(cursor.getString(cursor.getColumnIndex("record")));
                pFTaskListModel.setProblemName(cursor.getString(cursor.getColumnIndex("problemTypeName")));
				pFTaskListModel.setCreateTime(cursor.getString(cursor.getColumnIndex("detailSubmitTime")));

				pFTaskListModels.add(pFTaskListModel);

				cursor.moveToNext();
				count++;
			}
			// Returns the number of grouped tasks, which can exceed the four added.
			returnCount = cursor.getCount();
			cursor.close();
		}
		return returnCount;
	}

	/**
	 * Appends up to four repair orders assigned to the current user, newest modifyTime first, and
	 * returns the total match count.
	 */
	public int loadRepairOrders(ArrayList<OrderFollow> orderList) {
		String userId = QPIApplication.getPreference("userId", "");
		// The same userId is bound to both currUserId and currId. Orders with status '6' or '4',
		// or with an empty subAction in the joined definition, are excluded.
		String selection = "currUserId = ? "
				+ " AND currId = ? "
				+ " AND qpi_definition.subAction != ''"
				+ " AND status NOT IN ('6','4')";
		String sortOrder = "modifyTime DESC";
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null, selection,
				new String[]{userId, userId}, sortOrder);

		int returnCount = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			int count = 0;
			while (!cursor.isAfterLast() && count < 4) {
				OrderFollow item = new OrderFollow();
				item.setRepairOrderId(cursor.getString(cursor.getColumnIndex("repairOrderId")));
				item.setDefinitionName(cursor.getString(cursor.getColumnIndex("definitionName")));
				item.setReadFlag(cursor.getString(cursor.getColumnIndex("checkedFlag")));
				item.setReceiptState(cursor.getString(cursor.getColumnIndex("receiptState")));
				// Looks up a repair record for this order, user and the order's current
				// receiptState. With no sort order given, the first row the provider returns
				// supplies recordDesc and submitDate.
				selection = "repairOrderId =?"
						+ " AND currUserId =?"
						+ " AND receiptState =?";
				String[] recordArgs = new String[]{String.valueOf(item.getRepairOrderId()), userId,
						String.valueOf(item.getReceiptState())};
				Cursor cursorOrderRecord = resolver.query(QPIPhoneProvider.REPAIR_RECORD_URI, null, selection, recordArgs,
						null);
				if (cursorOrderRecord != null) {
					cursorOrderRecord.moveToFirst();
					if (!cursorOrderRecord.isAfterLast()) {
						item.setRecordDesc(cursorOrderRecord.getString(cursorOrderRecord.getColumnIndex
								("recordDesc")));
						item.setSubmitDate(cursorOrderRecord.getString(cursorOrderRecord.getColumnIndex
								("submitDate")));
					}
					cursorOrderRecord.close();
				}
				orderList.add(item);

				cursor.moveToNext();
				count++;
			}
			returnCount = cursor.getCount();
			cursor.close();
		}
		return returnCount;
	}

	/**
	 * 加载设备任务，返回未过期任务数，最多放入4条
	 */
	public int loadInspectTasks(ArrayList<InspectTask> tasks, String taskCategories) {
		// Counts the non-expired inspect tasks in the given categories and appends at most four of
		// them. Expired tasks are rewritten as a side effect.
		int returnCount = 0;
		String userId = QPIApplication.getPreference("userId", "");
		String taskCategory = taskCategories;
		// taskCategories is inserted as-is inside IN (...), so the caller supplies a ready list
		// such as "1,4". The userId is spliced in as a quoted literal, and only taskState 0 or 4
		// with a non-'0' cycle qualify.
		String selection = "(task.currId ='" + userId + "' or task.helpUserFlag ='1') "
				+ " AND (task.taskState in(0,4) ) AND task.cycle <>'0' "
				+ " AND task.taskCategory in (" + taskCategory + ") "
				+ " AND task.userId ='" + userId + "' ";
		StringBuilder sb = new StringBuilder();
		// This LEFT JOIN table expression travels as the only selectionArgs element; the selection
		// itself has no ? placeholder.
		sb.append("inspect_task").append(" task LEFT JOIN ").append("equipment_record record ")
				.append(" ON (task.taskId = record.taskId) ");
		// count(record._id) ignores the NULLs produced by the LEFT JOIN, so a task with no
		// equipment records gets finishCount 0 and still appears.
		String[] columns = {
				"task.*",
				"count(record._id) AS finishCount "
		};

		String sortOrder = "endTime ASC ";
		ContentResolver resolver = context.getContentResolver();
		// The same parenthesis splice as in loadProblemTasks turns the tail into a GROUP BY on
		// task.taskId, giving one row per task.
		Cursor cursor = resolver.query(QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI, columns, selection + " ) "
				+ "group by ( task.taskId", new String[]{sb.toString()}, sortOrder);
		if(cursor != null) {
			cursor.moveToFirst();
			int size = 0;
			// Every row is visited, not just four, because each row must be checked for expiry and
			// the non-expired ones counted.
			while (!cursor.isAfterLast()) {
				InspectTask task = new InspectTask();

				String taskId = cursor.getString(cursor.getColumnIndex("taskId"));
				task.setTaskId(taskId);
				task.setTaskState(cursor.getString(cursor.getColumnIndex("taskState")));
				task.setStandardLeveId(cursor.getString(cursor.getColumnIndex("standardLeveId")));
				task.setUserName(QPIApplication.getPreference("userName", ""));
				task.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				task.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				task.setIntervalType(cursor.getString(cursor.getColumnIndex("intervalType")));
				task.setIntervalNum(cursor.getString(cursor.getColumnIndex("intervalNum")));
				task.setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
				task.setCurrName(cursor.getString(cursor.getColumnIndex("currName")));
				task.setTaskSource(cursor.getInt(cursor.getColumnIndex("task_source")));
				task.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				String deviceIds = cursor.getString(cursor.getColumnIndex("deviceId"));
				task.setDeviceIds(deviceIds);
				//设备总数
				int deviceSize = 0;
				// The device total is the number of comma-separated ids. For example, "a,b,c"
				// gives 3, and an empty or null value gives 0.
				if (!AppUtils.isEmpty(deviceIds)) {
					String[] split = deviceIds.split(",");
					if (split != null) {
						deviceSize = split.length;
					}
				}
				task.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				task.setUserName(QPIApplication.getPreference("userName", ""));
				task.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
				task.setLocationId(cursor.getString(cursor.getColumnIndex("locationId")));
				task.setLocationName(cursor.getString(cursor.getColumnIndex("locationName")));
				task.setTaskType(cursor.getString(cursor.getColumnIndex("taskType")));
				task.setFinalTime(cursor.getString(cursor.getColumnIndex("handleTime")));

				task.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
				task.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
				task.setRuleName(cursor.getString(cursor.getColumnIndex("ruleName")));
				task.setIsScan(cursor.getInt(cursor.getColumnIndex("isScan")));
				task.setTaskCategory(cursor.getInt(cursor.getColumnIndex("taskCategory")));
				task.setRuleId(cursor.getString(cursor.getColumnIndex("deviceRuleId")));
				task.setSystemId(cursor.getString(cursor.getColumnIndex("deviceSystemId")));


				//更新完成率

				int finishCount = cursor.getInt(cursor.getColumnIndex("finishCount"));
				int rate = 0;
				if (deviceSize == 0) {
					rate = 0;
				} else {
					// Integer percentage. For example, 2 records for 3 devices give 200 / 3 = 66.
					// With 0 devices the rate is 0, which avoids division by zero.
					rate = (finishCount * 100) / deviceSize;
				}
				// Any progress shows as at least 1 percent. For example, 1 record for 300 devices
				// computes 100 / 300 = 0 and is raised to 1.
				if (finishCount > 0 && rate == 0) {
					rate = 1;
				}
				task.setRealRate(rate);

				//判断截至时间是否过期
				String fullStartDate = cursor.getString(cursor.getColumnIndex("fullStartDate"));
				String fullEndDate = cursor.getString(cursor.getColumnIndex("fullEndDate"));
				task.setFullStartDate(fullStartDate);
				task.setFullEndDate(fullEndDate);

				// An expired task is written back with taskState "2" for this user and task (cycle
				// not '0') and is neither counted nor added. It therefore also falls out of the
				// next query, which accepts only states 0 and 4.
				boolean isExpired = isExpired(fullEndDate);
				if (isExpired) {
					//截至时间过期，修改任务状态
					ContentValues values = new ContentValues();
					values.put("taskState", "2");
					String where = "userId =? "
							+ " AND taskId =?"
							+ " AND cycle<>'0'";
					context.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, where,
							new String[]{userId, String.valueOf(taskId)});
				} else {
					// size counts non-expired tasks, and only the first four are added. For
					// example, 6 rows with 1 expired return 5 and add 4.
					size += 1;
					if (size < 5) {
						tasks.add(task);
					}
				}

				cursor.moveToNext();
			}
			returnCount = size;
			cursor.close();
		}
		return returnCount;
	}

	/**
	 * 加载巡检任务，返回未过期任务数，最多放入4条
	 */
	public int loadDailyInspectTasks(ArrayList<InspectTask> tasks) {
		// Same procedure as loadInspectTasks, but limited to taskState '0' and taskCategory '4'
		// instead of caller-given categories. Expired rows are rewritten to "2" in the same way.
		int returnCount = 0;
		String userId = QPIApplication.getPreference("userId", "");
		String selection = "(task.currId ='" + userId + "' or task.helpUserFlag ='1') "
				+ " AND (task.taskState ='0' ) AND task.cycle <>'0'"
				+ " AND task.taskCategory ='4'"
				+ " AND task.userId ='" + userId + "'";
		StringBuilder sb = new StringBuilder();
		sb.append("inspect_task").append(" task LEFT JOIN ").append("equipment_record record ")
				.append(" ON (task.taskId = record.taskId) ");
		String[] columns = {
				"task.*",
				"count(record._id) AS finishCount "
		};
		String sortOrder = "endTime ASC ";
		ContentResolver resolver = context.getContentResolver();
		// Uses the same join-in-selectionArgs and GROUP BY splice as loadInspectTasks.
		Cursor cursor = resolver.query(QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI, columns, selection + " ) "
				+ "group by ( task.taskId", new String[]{sb.toString()}, sortOrder);

		if(cursor != null) {
			cursor.moveToFirst();
			int size = 0;
			while (!cursor.isAfterLast()) {
				InspectTask task = new InspectTask();

				String taskId = cursor.getString(cursor.getColumnIndex("taskId"));
				task.setTaskId(taskId);
				task.setTaskState(cursor.getString(cursor.getColumnIndex("taskState")));
				task.setStandardLeveId(cursor.getString(cursor.getColumnIndex("standardLeveId")));
				task.setUserName(QPIApplication.getPreference("userName", ""));
				task.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				task.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				task.setIntervalType(cursor.getString(cursor.getColumnIndex("intervalType")));
				task.setIntervalNum(cursor.getString(cursor.getColumnIndex("intervalNum")));
				task.setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
				task.setCurrName(cursor.getString(cursor.getColumnIndex("currName")));
				task.setTaskSource(cursor.getInt(cursor.getColumnIndex("task_source")));
				task.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				String deviceIds = cursor.getString(cursor.getColumnIndex("deviceId"));
				task.setDeviceIds(deviceIds);
				//设备总数
				int deviceSize = 0;
				if (!AppUtils.isEmpty(deviceIds)) {
					String[] split = deviceIds.split(",");
					if (split != null) {
						deviceSize = split.length;
					}
				}
				task.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				task.setUserName(QPIApplication.getPreference("userName", ""));
				task.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
				task.setLocationId(cursor.getString(cursor.getColumnIndex("locationId")));
				task.setLocationName(cursor.getString(cursor.getColumnIndex("locationName")));
				task.setTaskType(cursor.getString(cursor.getColumnIndex("taskType")));
				task.setFinalTime(cursor.getString(cursor.getColumnIndex("handleTime")));

				task.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
				task.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
				task.setRuleName(cursor.getString(cursor.getColumnIndex("ruleName")));
				task.setIsScan(cursor.getInt(cursor.getColumnIndex("isScan")));
				task.setTaskCategory(cursor.getInt(cursor.getColumnIndex("taskCategory")));
				task.setRuleId(cursor.getString(cursor.getColumnIndex("deviceRuleId")));
				task.setSystemId(cursor.getString(cursor.getColumnIndex("deviceSystemId")));


				//更新完成率

				int finishCount = cursor.getInt(cursor.getColumnIndex("finishCount"));
				int rate = 0;
				if (deviceSize == 0) {
					rate = 0;
				} else {
					// Same percentage rule: the count is rounded down, 0 when there are no
					// devices, and raised to 1 when some records exist but round to 0.
					rate = (finishCount * 100) / deviceSize;
				}
				if (finishCount > 0 && rate == 0) {
					rate = 1;
				}
				task.setRealRate(rate);

				//判断截至时间是否过期
				String fullStartDate = cursor.getString(cursor.getColumnIndex("fullStartDate"));
				String fullEndDate = cursor.getString(cursor.getColumnIndex("fullEndDate"));
				task.setFullStartDate(fullStartDate);
				task.setFullEndDate(fullEndDate);

				boolean isExpired = isExpired(fullEndDate);
				if (isExpired) {
					//截至时间过期，修改任务状态
					ContentValues values = new ContentValues();
					values.put("taskState", "2");
					String where = "userId =? "
							+ " AND taskId =?"
							+ " AND cycle<>'0'";
					context.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, where,
							new String[]{userId, String.valueOf(taskId)});
				} else {
					// Returns the non-expired total while the list receives at most four entries.
					size += 1;
					if (size < 5) {
						tasks.add(task);
					}
				}

				cursor.moveToNext();
			}
			returnCount = size;
			cursor.close();
		}
		return returnCount;
	}

	/**
	 * A null or empty end date never counts as expired.
	 */
	private boolean isExpired(String fullEndDate) {
		boolean isExpired = false;
        if (!AppUtils.isEmpty(fullEndDate)) {
            String format = "yyyy-MM-dd HH:mm:ss";
            String currDateTime = AppUtils.formatMillis(System.currentTimeMillis(), format);
            // Plain string comparison. It orders times correctly only because both sides use the
            // fixed-width "yyyy-MM-dd HH:mm:ss" layout, where character order matches
            // chronological order.
            if (!AppUtils.isEmpty(currDateTime) && fullEndDate.compareTo(currDateTime) < 0) {
                isExpired = true;
            }
        }
		return isExpired;
	}


	/**
	 * 统计 sync 为 2 的反馈数量，按项目/公司权限过滤任务来源
	 */
	public int countUnsyncedDetails(){
		// Counts the current user's detail rows with sync '2' in the detail/task join. It counts
		// rows, not distinct tasks.
		String selection = " qpi_detail.userAccount = ?";
		selection += " AND qpi_detail.sync = '2'";
		QPIApplication.getPreference("permission", "");
		// Holding "xiangmu" excludes taskFrom '2' while keeping NULL taskFrom. Holding only
		// "gongsi" keeps just taskFrom '2'. Holding neither adds no taskFrom filter.
		if (hasPermission("xiangmu")) {
            selection += " AND (taskFrom NOT IN ('2') OR taskFrom IS NULL)";
        } else if (hasPermission("gongsi")) {
            if (!hasPermission("xiangmu")) {
                selection += " AND taskFrom IN ('2')";
            }else{
				selection += " AND (taskFrom NOT IN ('2') OR taskFrom IS NULL)";
			}
        }
		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.DETAIL_AND_TASK_URI, null, selection,
				new String[]{QPIApplication.getPreference("userAccount", "")}, null);
		int count = 0;
		if (cursor == null) {
			count = 0;
		} else {
			cursor.moveToFirst();
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	public SignRecord2 loadSignInRecord(){
		SignRecord2 signRecord = null;
		
		String user = QPIApplication.getPreference("userAccount", "");
		String selection = "userAccount = ?";
		// The sign-status sync is started before the read. The null second argument is passed as
		// given.
		DataSyncTask syncTask = new DataSyncTask(context, null);
		syncTask.syncLandingSignStatus();
		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.SIGN_URI, null, selection, new String[]{user}, null);
		// Only the first SIGN_URI row for the user is read, with no sort order. The result is null
		// when no row exists or the cursor is null.
		if(cursor != null && cursor.moveToFirst()){
			signRecord = new SignRecord2();
			signRecord.setSignIn(cursor.getString(cursor.getColumnIndex("signIn")));
			signRecord.setIsSuccess(cursor.getInt(cursor.getColumnIndex("isSuccess")));
			signRecord.setSignTime(cursor.getString(cursor.getColumnIndex("signTime")));
			signRecord.setSignAddress(cursor.getString(cursor.getColumnIndex("signAddress")));
			signRecord.setProjectId(cursor.getString(cursor.getColumnIndex("signProjectId")));
			signRecord.setProjectName(cursor.getString(cursor.getColumnIndex("signProjectName")));
		}
		if (cursor != null) {
			cursor.close();
		}
		return signRecord;
	}

	/**
	 * Starts geofence monitoring and returns true in every case.
	 */
	public boolean resetLocalCache(String userId){
		QPIApplication.getQpiGeofence().startMonitoring();
		return true;
	}

	public boolean hasDutyLocation(String locationId){
		String userId = QPIApplication.getPreference("userId", "");
		String selection = "userId=? AND dutyLocationId=?";
		String[] selectionArgs = new String[]{userId,locationId};
		Cursor cursor = context.getContentResolver()
                .query(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null, selection, selectionArgs, null);
		if(cursor!=null){
			cursor.moveToFirst();
			// True as soon as any row matches the user and location. The cursor is closed on both
			// paths.
			if(!cursor.isAfterLast()){
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * 统计指定设备的任务数量（taskState 不为 3）
	 */
	public int countDeviceTasks(String userId, String deviceId){
		int count = 0;
		// An empty userId or deviceId returns 0 without running a query.
		if(!AppUtils.isEmpty(userId)&&!AppUtils.isEmpty(deviceId)){
			String selection = "userId=? AND taskState NOT IN (3) "
			+ " AND (deviceId LIKE ? or deviceId "
					+ "LIKE ? "
			+" or deviceId LIKE ? or deviceId = ?) "
			;
			// The four patterns match deviceId as the last, first or middle element of a comma
			// list, or as the whole value. For example, with "7", the values "3,7", "7,9", "3,7,9"
			// and "7" match, but "17,3" and "3,17" do not.
			String[] selectionArgs = new String[]{userId, "%," + deviceId, deviceId + ",%", "%," + deviceId + ",%", deviceId};
			Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, selectionArgs, null);
			if(cursor != null){
				count = cursor.getCount();
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 统计 sync 为 0 的反馈所属任务数量
	 */
	public int countUnsyncedTaskDetails(){
		String userAccount = QPIApplication.getPreference("userAccount", "");
		StringBuffer sbTaskDetail = new StringBuffer();
		sbTaskDetail.append("sync").append("= '").append("0")
				.append("' and ").append("userAccount").append("= ? ");

		// The "distinct serverTaskId" projection makes the count one per task rather than one per
		// detail. For example, 3 unsynced details spread over 2 tasks give 2.
		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI,new String[]{"distinct serverTaskId"},
				sbTaskDetail.toString(), new String[]{userAccount}, null);
		int count = 0;
		if(cursor!=null){
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	/**
	 * 统计 status 为 1 的工单记录所属工单数量
	 */
	public int countPendingRepairRecords(){
		String userId = QPIApplication.getPreference("userId", "");
		StringBuffer sbRepairDetail = new StringBuffer();
		sbRepairDetail.append("status").append("= '").append(1)
				.append("' and ").append("currUserId").append("= ? ");

		// Distinct repairOrderId, so several status-1 records on one order count once.
		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI,new String[]{"distinct repairOrderId"},
				sbRepairDetail.toString(), new String[]{userId}, null);
		int count = 0;
		if(cursor!=null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * 统计 sync 为 0 的巡检记录所属任务数量
     */
	public int countUnsyncedInspectRecords(){
		String selection = "currUserId=? AND sync='0'";
		// Distinct inspectTaskId, so the count is the number of tasks with unsynced records, not
		// the number of records.
		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.INSPECT_RECORD_URI, new String[]{"distinct inspectTaskId"},
				selection, new String[]{QPIApplication.getPreference("userId", "")}, null);
		int count = 0;
		if(cursor!=null){
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	/**
	 * 统计未上传的附件数量，减去 sync 为 2 的反馈和 status 为 2 的工单记录所关联的附件
	 */
	public int countUnsyncedAttachments(){
		ContentResolver contentResolver = context.getContentResolver();
		String userId = QPIApplication.getPreference("userId", "");
		String userAccount = QPIApplication.getPreference("userAccount", "");

		StringBuffer sbAttachments = new StringBuffer();
		// The starting figure is the user's attachments with unloadFlag '0', excluding those of
		// type ATTACHMENT_FEEDBACK.
		sbAttachments.append("unloadFlag").append("='")
				.append("0").append("' and ").append("userAccount")
				.append("=?")
				.append(" and ").append("attachmentType").append("!= '")
				.append("ATTACHMENT_FEEDBACK").append("'");

		Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null, sbAttachments.toString(),
				new String[]{userAccount}, null);

		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}

		StringBuilder serverDetailIds = new StringBuilder();
		// The same buffer is cleared and reused for each following selection.
		sbAttachments.delete(0, sbAttachments.length());
		sbAttachments.append("sync").append("='").append("2")
				.append("' and ").append("userAccount").append("= ? ");

		cursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, sbAttachments.toString(),
				new String[]{userAccount}, null);
		if (cursor != null) {
			// Positioning before the first row lets the moveToNext loop visit every row, including
			// the first.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				if (serverDetailIds.length() > 0) {
					serverDetailIds.append(",");
				}
				// Each id is quoted by sqlEscapeString so it can go straight into an IN list. A
				// null id becomes the quoted text 'null' through String.valueOf.
				serverDetailIds.append(DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(cursor.getColumnIndex
						("serverTaskDetailId")))));
			}

			cursor.close();
		}

		sbAttachments.delete(0, sbAttachments.length());
		sbAttachments.append("status").append("= '")
				.append("2")
				.append("' and ").append("currUserId").append("= ? ");

		// Repair record ids from status '2' records join the same id list. They are matched
		// against the attachments' serverTaskDetailId column below.
		cursor = context.getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, new
						String[]{"distinct repairRecordId"},
				sbAttachments.toString
						(), new String[]{userId}, null);
		if (cursor != null) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				if (serverDetailIds.length() > 0) {
					serverDetailIds.append(",");
				}
				serverDetailIds.append(DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(cursor.getColumnIndex
						("repairRecordId")))));
			}

			cursor.close();
		}

		// Skipped when no ids were collected, because "IN ()" would not be valid SQL.
		if (serverDetailIds.length() > 0) {
			sbAttachments.delete(0, sbAttachments.length());
			sbAttachments.append("serverTaskDetailId").append(" IN (").append
					(serverDetailIds.toString()).append(") and ").append("userAccount")
					.append("=?");

			cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null, sbAttachments.toString(),
					new String[]{userAccount}, null);

			if (cursor != null) {
				// Attachments tied to those details or records are subtracted. For example, 5
				// pending attachments with 2 matching give 3.
				count = count - cursor.getCount();
				cursor.close();
			}
		}

		return count;
	}
}
