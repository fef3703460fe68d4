package com.talvifen.provider;

import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.talvifen.util.AppUtils;

public class QPIPhoneProvider extends ContentProvider {

	private static final UriMatcher uriMatcher = new UriMatcher(-1);
	private SQLiteDatabase qpiDB = null;

	private static final int QPI_TASKS = 1;
	private static final int QPI_TASKS_ID = 2;
	private static final int QPI_DETAILS = 3;
	private static final int QPI_DETAILS_ID = 4;
	private static final int QPI_USERS = 5;
	private static final int QPI_USERS_ID = 6;
	private static final int QPI_LIST = 7;
	private static final int QPI_LIST_ID = 8;
	private static final int QPI_ATTACHMENTS = 9;
	private static final int QPI_ATTACHMENTS_ID = 10;
	private static final int QPI_TASKS_GROUP_BY_QPIID = 11;
	private static final int QPI_LIST_GROUP_ID = 12;
	private static final int QPI_VERSIONS = 13;
	private static final int QPI_TASK_JOIN_QPI_LIST = 14;
	private static final int QPI_COLLEAGUE = 15;
	private static final int QPI_PROJECT = 16;
	private static final int QPI_MISSION = 17;
	private static final int QPI_MISSION_DETAIL = 18;
	private static final int QPI_MISSION_GROUP_PROJECTID = 19;
	private static final int COMPANY_TASK = 20;
	private static final int QPI_DEATIL_JOIN_QPI_TASK = 21;
	private static final int COMPANY_TASK_GROUP_PROJECTID = 22;
	private static final int QPI_TASK_JOIN_PROJECT = 23;
	private static final int FIX_TASK_SOURCE = 24;
	private static final int FIX_SERVICE_TYPE = 25;
	private static final int FIX_TASK = 26;
	private static final int FIX_TASK_DETAIL = 27;
	private static final int TIME_CHANGE_REC = 28;
	private static final int POSITION = 29;
	private static final int PROBLEM_TYPE = 30;
	private static final int LEAVE_REQ_TYPE = 31;
	private static final int LEAVE_REQ = 32;
	private static final int QPI_USER = 33;
	private static final int QPI_DEFINITION = 34;
	private static final int QPI_REPAIR_ORDER = 35;
	private static final int QPI_REPAIR_RECORD = 36;
	private static final int QPI_REPAIR_ORDER_GROUP_RECEIPSTATE = 37;
	private static final int QPI_REPAIR_ORDER_JOIN_DEFINITION = 38;
	private static final int QPI_REPAIR_RECORD_ALL_JOIN_QPI_CHECK_POINT = 39;
	private static final int QPI_REPAIR_RECORD_JOIN_QPI_REPAIR_ORDER = 40;
	private static final int QPI_CATE = 43;
	private static final int PATROL_TASK_RECORD = 44;
	private static final int PATROL_TASK = 45;
	private static final int PATROL_RECORD = 46;
	private static final int QPI_ACTION = 47;
	private static final int QPI_CITY = 48;
	private static final int DEVICE_LEVEL = 49;
	private static final int DEVICE_BRAND = 50;
	private static final int DEVICE_MODEL = 51;
	private static final int EQUIPMENT_TASK = 52;
	private static final int EQUIPMENT_RECORD = 53;
	private static final int EQUIPMENT = 54;
	private static final int SOLVEDDEVICE_RECORD = 55;
	private static final int DEVICE_RECORD = 56;
	private static final int AREA = 57;
	private static final int DEVICE = 58;
	private static final int REL_DEVICE = 59;
	private static final int IRREGULAR_DEVICE_DISTINCT_PROJECT = 60;
	private static final int SOLVEDDEVICE_QPIID = 61;
	private static final int SOLVEDDEVICE_TEMP = 62;
	private static final int QPI_SERVICE = 63;
	private static final int EQUIPADDRRULE_DEVTASK = 64;
	private static final int EQUIPADDRRULE = 65;
	private static final int INVENTORY_CATE = 66;
	private static final int INVENTORY_GOOD = 67;
	private static final int PROJECT_GOOD = 68;
	private static final int GOOD_ORDER = 69;
	private static final int BUILDING = 70;
	private static final int LOCATION = 71;
	private static final int INVENTORY_GOOD_PROJECT_GOOD = 72;
	private static final int ROUTE_ADDR_DEVICE_TASK = 73;
	private static final int QUESTION_SATISFACTION = 74;
	private static final int EQUIPSTATE = 75;
	private static final int RELATIVE_DEVICE_DEVICEID = 76;
	private static final int FIND_POINT_RELATIVE_DEVICE = 77;
	private static final int FIND_REPAIR_RECORD_THIRDCATENAME = 78;
	private static final int ROUTE = 79;
	private static final int ROUTE_ADDR = 80;
	private static final int ROUTE_ADDR_DEVICE_LOCATION = 81;
	private static final int DEVICETASK_DEVICE_LOCATION = 82;
	private static final int QPITASK_DEVICETASK_DEVICE_LOCATION = 83;
	private static final int QPI_DEPART = 84;
	private static final int INVENTORY_CATE_SINGLE = 85;
	private static final int QPILIST_QPITASK = 86;
	private static final int TABLE_QPI_CHECK_OBJECT_DISTINCT = 87;
	private static final int QPI_SIGN = 88;
	private static final int FEEDBACK_ORDER = 89;
	private static final int FEEDBACK_RECORD = 90;
	private static final int FEEDBACK_USERS = 91;
	private static final int FEEDBACK_REPAIR_ORDER = 92;
	private static final int FEEDBACK_RECORD_REPAIR_RECORD = 93;
	private static final int SIGN_TYPE = 94;
	private static final int INSPECT_TASK = 95;
	private static final int QPIID_TASKID_EQUIPMENT_ROOM = 96;
	private static final int TASKID_RESURL_DEVICE = 97;
	private static final int QPIID_USERACC_Equipment_Record = 98;
	private static final int Equipment_RecordQPIID_TASKID_USERACC_EquipmentRoom = 99;
	private static final int PROJECT_VERSION = 100;
	private static final int USERACC_QPIID_TASKID_EQUIPMENT = 101;
	private static final int INSPECT_ROAD = 102;
	private static final int INSPECT_STANDARD = 103;
	private static final int ASSETDEVICE = 104;
	private static final int CHECK_POINT_SCAN_RECORD = 105;
	private static final int QPI_REPAIR_RECORD_JOIN_DEFINITION = 106;
	private static final int STORE_TABLE_DISTINCT = 107;
	private static final int MISSION_JOIN_MISSION_DETAIL = 108;
	private static final int INSPECT_RECORD = 109;
	private static final int MAIN_PAGE_TIPS = 110;
	private static final int USER_ACTION_TABLE = 111;
	private static final int CLOSE_TASK_REASON = 113;
	private static final int SYS_SETTING = 114;
	private static final int INSPECT_STANDARD_JOIN_RECORD_JOIN_DEVICE = 115;
	private static final int REPAIR_RECORD_JOIN_ATTATCHMENTS = 116;
	private static final int DUTY_LOCATION = 117;
	private static final int TASK_JOIN_DUTY_LOCATION = 118;
	private static final int MACHINE_ROOM = 119;
	private static final int FAULT_CODE = 120;
	private static final int TABLE_PROJECT_AND_PROJECT_VERSION = 121;
	private static final int TABLE_SUB_STANDARD_ALL = 123;
	private static final int QPI_CATE_PROJECT = 124;
	private static final int INSPECT_TASK_JOIN_ROAD = 125;
	private static final int QPI_ENGINE_ROOM = 126;
	private static final int QPI_SYSTEM = 127;
	private static final int KNOWLEDGE_BASE = 128;
	private static final int QPI_USER_RECENT_JOIN_USER = 129;
	private static final int QPI_USER_CONDITION = 130;
	private static final int POST_DETAIL = 131;
	private static final int QPI_TASK_LEFT_JOIN_QPI_DETAIL = 132;
	private static final int SIGN_AREA = 133;
	private static final int RECORD_JOIN_EQUIPMENT_JOIN_TASK = 134;
	private static final int REPAIR_RECORD_JOIN = 135;
	private static final int COMPANY_STANDARD = 136;
	private static final int QPI_PATROL = 137;

	/**
	 * Picks tables, joins, columns and default sort order for the matched URI.
	 * For the raw-table URIs the caller passes the complete table expression
	 * in selectionArgs[0]; the arguments are then not bound to the selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SharedPreferences settings = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String userIdSmall = settings.getString("userId", "");
		String userAccount = settings.getString("userAccount", "");
		Cursor c = null;
		switch (uriMatcher.match(uri)) {
			case QPI_TASK_JOIN_QPI_LIST:
				StringBuilder taskJoinList = new StringBuilder();
				taskJoinList.append("qpi_task")
						.append(" INNER JOIN ")
						.append("qpi_list")
						.append(" ON (")
						.append("qpi_task")
						.append(".qpiId=")
						.append("qpi_list")
						.append(".qpiId)")
						.append(" AND ")
						.append("qpi_list")
						.append(".userId=")
						.append("'")
						.append(userIdSmall)
						.append("'");
				qb.setTables("qpi_task,qpi_list");
				qb.setTables(taskJoinList.toString());
				if(AppUtils.isEmpty(sortOrder)){
					sortOrder = "qpi_list.qpiCode asc ";
				}
				projection = new String[]{"qpi_task.*", "qpi_list.qpiCode"
						, "qpi_list.categorySubdivesion"};
				break;
			case QPI_TASKS:
				qb.setTables("qpi_task");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_TASKS_GROUP_BY_QPIID:
				qb.setDistinct(true);
				qb.setTables("qpi_task");
				break;
			case QPI_TASKS_ID:
				qb.setTables("qpi_task");
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				break;
			case QPI_DETAILS:
				qb.setTables("qpi_detail");
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_DETAILS_ID:
				qb.setTables("qpi_detail");
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_USERS:
				qb.setTables("qpi_users");
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_COLLEAGUE:
				qb.setTables("qpi_colleague");
				qb.setDistinct(true);
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_USERS_ID:
				qb.setTables("qpi_users");
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_LIST:
				qb.setTables("qpi_list");
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "CAST (qpiCode AS integer)";
				}
				break;
			case QPI_LIST_GROUP_ID:
				qb.setDistinct(true);
				qb.setTables("qpi_list");
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_LIST_ID:
				qb.setTables("qpi_list");
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_ATTACHMENTS:
				qb.setTables("qpi_attachments");
				sortOrder = "_id";
				break;
			case QPI_ATTACHMENTS_ID:
				qb.setTables("qpi_attachments");
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				break;
			case QPI_VERSIONS:
				qb.setTables("qpi_version");
				sortOrder = "_id";
				break;
			case QPI_PROJECT:
				qb.setTables("project_table");
				qb.setDistinct(true);
				sortOrder = "_id";
				break;
			case QPI_MISSION:
				qb.setTables("qpi_mission");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "missionStartDate asc";
				}
				break;
			case QPI_MISSION_DETAIL:
				qb.setTables("qpi_mission_detail");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "missionDetailSubmitTime asc";
				}
				break;
			case QPI_MISSION_GROUP_PROJECTID:
				qb.setDistinct(true);
				qb.setTables("qpi_mission");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "missionStartDate asc";
				}
				break;
			case COMPANY_TASK:
				qb.setTables("company_task");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "companyTaskStartDate asc";
				}
				break;
			case QPI_DEATIL_JOIN_QPI_TASK:
				StringBuilder deatilTaskList = new StringBuilder();
				deatilTaskList.append("qpi_detail")
						.append(" LEFT JOIN ")
						.append("qpi_task")
						.append(" ON (")
						.append("qpi_detail")
						.append(".serverTaskId=")
						.append("qpi_task")
						.append(".serverTaskId)");
				qb.setTables("qpi_detail,qpi_task");
				qb.setTables(deatilTaskList.toString());
				projection = new String[]{"qpi_detail.*", "qpi_task.taskFrom",
						"qpi_task.qpiId",
						"qpi_task.taskCompanyScore",
						"qpi_task.domain",
						"qpi_task.category"};
				sortOrder = "qpi_detail.submitTime asc";
				break;
			case QPI_TASK_LEFT_JOIN_QPI_DETAIL:
				StringBuilder taskList = new StringBuilder();
				taskList.append("qpi_task")
						.append(" LEFT JOIN ")
						.append("qpi_detail")
						.append(" ON (")
						.append("qpi_detail")
						.append(".serverTaskId=")
						.append("qpi_task")
						.append(".serverTaskId)");
				qb.setTables("qpi_task,qpi_detail");
				qb.setTables(taskList.toString());
				break;
			case COMPANY_TASK_GROUP_PROJECTID:
				qb.setDistinct(true);
				qb.setTables("company_task");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "companyTaskStartDate asc";
				}
				break;
			case QPI_TASK_JOIN_PROJECT:
				StringBuilder taskJoinProject = new StringBuilder();
				taskJoinProject.append("qpi_task")
						.append(" INNER JOIN ")
						.append("project_table")
						.append(" ON(").append("qpi_task").append(".project=")
						.append("project_table").append(".projectId)");
				qb.setTables("qpi_task,project_table");
				qb.setTables(taskJoinProject.toString());
				if (projection == null) {
					projection = new String[]{"qpi_task.*", "project_table.*"};
				}
				sortOrder = "qpi_task.submitTime asc";
				break;
			case FIX_TASK_SOURCE:
				qb.setTables("fix_task_source");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "fixTaskSourceName";
				}
				break;
			case FIX_SERVICE_TYPE:
				qb.setTables("fix_service_type");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "fixServiceTypeName";
				}
				break;
			case FIX_TASK:
				qb.setTables("fix_task");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "fixTaskOperateTime desc";
				}
				break;
			case FIX_TASK_DETAIL:
				qb.setTables("fix_task_detail");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "fixTaskDetailSubmitTime";
				}
				break;
			case TIME_CHANGE_REC:
				qb.setTables("time_change_record_table");
				break;
			case POSITION:
				qb.setTables("position_table");
				break;
			case PROBLEM_TYPE:
				qb.setTables("problem_type_table");
				break;
			case LEAVE_REQ_TYPE:
				qb.setTables("leave_request_type_table");
				break;
			case LEAVE_REQ:
				qb.setTables("leave_request_table");
				break;
			case QPILIST_QPITASK:
				StringBuilder qpilist_qpiTaskList = new StringBuilder();
				qpilist_qpiTaskList.append("qpi_list")
					.append(" LEFT JOIN ")
					.append("qpi_task")
					.append(" ON (")
					.append("qpi_task")
					.append(".qpiId=")
					.append("qpi_list")
					.append(".qpiId)")
					.append(" AND ")
					.append("qpi_list")
					.append(".userId=")
					.append("'").append(userIdSmall).append("'")
					.append(" AND qpi_task.status= '1' AND qpi_task.userAccount= '").append(userAccount)
					.append("' AND (qpi_task.taskCloseStatus NOT IN ( '1','2' ) OR qpi_task.taskCloseStatus IS NULL )");
				qb.setTables("qpi_list,qpi_task");
				qb.setTables(qpilist_qpiTaskList.toString());
				qb.setDistinct(true);
				if(AppUtils.isEmpty(sortOrder)){
					sortOrder = "qpi_task.serverTaskId desc, qpi_list.qpiCode asc ";
				}
				projection = new String[]{"qpi_list.*"};
				break;
			case QPI_REPAIR_ORDER:
				qb.setTables("qpi_repair_order");
				break;
			case QPI_DEFINITION:
				qb.setTables("qpi_definition");
				break;
			case QPI_REPAIR_ORDER_GROUP_RECEIPSTATE:
				qb.setDistinct(true);
				StringBuilder orderJoin = new StringBuilder();
				orderJoin.append("qpi_repair_order")
						.append(" INNER JOIN ")
						.append("qpi_definition")
						.append(" ON (")
						.append("qpi_repair_order")
						.append(".receiptState=").append("qpi_definition").append(".definitionId)");
				qb.setTables("qpi_repair_order,qpi_definition");
				qb.setTables(orderJoin.toString());
				break;
			case QPI_REPAIR_ORDER_JOIN_DEFINITION:
				StringBuilder orderJoinDefinition = new StringBuilder();
				orderJoinDefinition.append("qpi_repair_order")
						.append(" LEFT JOIN ")
						.append("qpi_definition")
						.append(" ON (")
						.append("qpi_repair_order")
						.append(".receiptState=").append("qpi_definition").append(".definitionId)")
						.append(" LEFT JOIN ")
						.append("equipment_infor")
						.append(" ON (")
						.append("qpi_repair_order")
						.append(".deviceId=").append("equipment_infor").append(".deviceId")
						.append(" AND ")
						.append("equipment_infor").append(".userId")
						.append("='").append(userIdSmall).append("'")
						.append(")");
				qb.setTables("qpi_repair_order,qpi_definition");
				qb.setTables(orderJoinDefinition.toString());
				if(AppUtils.isEmpty(sortOrder)){
					sortOrder = "qpi_repair_order.submitDate desc";
				}
				if(projection == null){
					projection = new String[]{"qpi_repair_order.*", "qpi_definition.*",
							"equipment_infor.deviceCode"};
				}
				break;
			case QPI_REPAIR_RECORD_JOIN_DEFINITION:
				StringBuilder recordJoinDefinition = new StringBuilder();
				recordJoinDefinition.append("qpi_repair_record")
						.append(" LEFT JOIN ")
						.append("qpi_definition")
						.append(" ON (")
						.append("qpi_repair_record")
						.append(".receiptState=").append("qpi_definition").append(".definitionId)");
				qb.setTables("qpi_repair_record,qpi_definition");
				qb.setTables(recordJoinDefinition.toString());
				sortOrder = "qpi_repair_record.submitDate desc";
				break;
			case QPI_REPAIR_RECORD_JOIN_QPI_REPAIR_ORDER:
				StringBuilder recordJoinOrder = new StringBuilder();
				recordJoinOrder.append("qpi_repair_record")
					.append(" INNER JOIN ")
					.append("qpi_repair_order")
					.append(" ON (")
					.append("qpi_repair_record")
					.append(".repairOrderId=")
					.append("qpi_repair_order")
					.append(".repairOrderId)");
				qb.setTables("qpi_repair_record,qpi_repair_order");
				qb.setTables(recordJoinOrder.toString());
				if(projection == null){
					projection = new String[]{"qpi_repair_order.*", "qpi_repair_record.*"};
				}
				sortOrder = "qpi_repair_record.submitDate asc";
				break;
			case FEEDBACK_RECORD_REPAIR_RECORD:
				qb.setDistinct(true);
				StringBuilder joinRecordInfo = new StringBuilder();
				joinRecordInfo.append("feedback_order")
					.append(" INNER JOIN ")
					.append("qpi_repair_order")
					.append(" ON (")
					.append("feedback_order")
					.append(".repairOrderId=")
					.append("qpi_repair_order")
					.append(".repairOrderId)")
					.append(" INNER JOIN ")
					.append("qpi_repair_record")
					.append(" ON (")
					.append("qpi_repair_order")
					.append(".repairOrderId=")
					.append("qpi_repair_record")
					.append(".repairOrderId)");
				qb.setTables("feedback_order,qpi_repair_orderqpi_repair_record");
				qb.setTables(joinRecordInfo.toString());
				projection = new String[]{"qpi_repair_record.*"};
				break;
			case QPI_REPAIR_RECORD:
				qb.setTables("qpi_repair_record");
				break;
			case REPAIR_RECORD_JOIN_ATTATCHMENTS:
				StringBuilder recordJoinAttatchments = new StringBuilder();
				recordJoinAttatchments.append("qpi_repair_record")
						.append(" INNER JOIN ")
						.append("qpi_attachments")
						.append(" ON (")
						.append("qpi_repair_record")
						.append(".repairRecordId=").append("qpi_attachments").append(".serverTaskDetailId)");
				qb.setTables("qpi_repair_record,qpi_attachments");
				qb.setTables(recordJoinAttatchments.toString());
				break;
			case FIND_REPAIR_RECORD_THIRDCATENAME:
				StringBuilder attachmentsJoinTask = new StringBuilder();
				attachmentsJoinTask.append("qpi_repair_record")
					.append(" INNER JOIN ")
					.append("qpi_cate")
					.append(" ON (")
					.append("qpi_repair_record")
					.append(".thirdCateId=").append("qpi_cate").append(".cateId)");
				qb.setTables("qpi_repair_record,qpi_cate");
				qb.setTables(attachmentsJoinTask.toString());
				break;
			case QPI_REPAIR_RECORD_ALL_JOIN_QPI_CHECK_POINT:
				StringBuilder cpJoinRecord = new StringBuilder();
				cpJoinRecord.append("qpi_repair_record")
						.append(" LEFT JOIN ")
						.append("qpi_definition")
						.append(" ON (")
						.append("qpi_repair_record")
						.append(".receiptState=").append("qpi_definition").append(".definitionId)")
						.append(" INNER JOIN ")
						.append("qpi_repair_order")
						.append(" ON (")
						.append("qpi_repair_record")
						.append(".repairOrderId=")
						.append("qpi_repair_order")
						.append(".repairOrderId)")
						.append(" LEFT JOIN ")
						.append("qpi_action")
						.append(" ON (")
						.append("qpi_repair_record")
						.append(".actionId=").append("qpi_action").append(".actionId)")
						.append(" LEFT JOIN ")
						.append("qpi_satisfaction")
						.append(" ON (")
						.append("qpi_repair_record")
						.append(".satisfaction=").append("qpi_satisfaction").append(".satisfactionId)");
				qb.setTables("qpi_repair_record,qpi_definition,qpi_repair_order,qpi_action,qpi_satisfaction");
				qb.setTables(cpJoinRecord.toString());
			    if(sortOrder == null){
                    sortOrder = "qpi_repair_record.sortNum asc ,qpi_repair_record.submitDate asc";
                }
                if(projection == null){
				    projection = new String[]{"qpi_repair_order.cateId"
                            ,"qpi_repair_order.cateName"
                            ,"qpi_repair_order.projectId"
                            ,"qpi_repair_order.projectName"
                            ,"qpi_definition.definitionName"
                            ,"qpi_definition.subAction"
                            ,"qpi_definition.isStart"
                            ,"qpi_repair_record.submitDate as submitDt"
					            ,"qpi_action.*", "qpi_satisfaction.*","qpi_repair_record.*"};
                }
				// closes the WHERE clause and groups the joined rows per repair record
				if(!selection.toLowerCase().contains("group by")) {
					selection = selection + ")group by (qpi_repair_record.repairRecordId";
				}
				break;
			case QPI_SERVICE:
				qb.setTables("qpi_service");
				break;
			case QUESTION_SATISFACTION:
				qb.setTables("qpi_satisfaction");
				break;
			case QPI_DEPART:
				qb.setTables("qpi_depart");
				break;
			case QPI_ACTION:
				qb.setTables("qpi_action");
				break;
			case QPI_CITY:
				qb.setTables("qpi_city");
				qb.setDistinct(true);
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "cityProvince desc, cityName desc";
				}
				break;
			case DEVICE_LEVEL:
				qb.setTables("qpi_device_level");
				qb.setDistinct(true);
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "deviceLevelName desc";
				}
				break;
			case DEVICE_BRAND:
				qb.setTables("qpi_brand");
				qb.setDistinct(true);
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "brandName desc";
				}
				break;
			case DEVICE_MODEL:
				qb.setTables("qpi_device_model");
				qb.setDistinct(true);
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "deviceModelName desc";
				}
				break;
			case QPI_CATE_PROJECT:
				StringBuilder cateProjectList = new StringBuilder();
				cateProjectList.append("qpi_cate_project")
						.append(" INNER JOIN ")
						.append("qpi_cate")
						.append(" ON (")
						.append("qpi_cate_project")
						.append(".cateId=")
						.append("qpi_cate")
						.append(".cateId")
						.append(" AND ")
						.append("qpi_cate_project").append(".userId=").append("'").append(userIdSmall).append("'")
						.append(" AND ")
						.append("qpi_cate").append(".userId=").append("'").append(userIdSmall).append("')");
				qb.setTables("qpi_cate_project,qpi_cate");
				qb.setTables(cateProjectList.toString());
				if(AppUtils.isEmpty(sortOrder)) {
					sortOrder = "qpi_cate.cateName asc";
				}
				if(projection == null){
					projection = new String[]{"qpi_cate_project.*","qpi_cate.*"};
				}
				break;
			case QPI_CATE:
				qb.setTables("qpi_cate");
				if(AppUtils.isEmpty(selection) || !selection.contains("userId")){
					String queryAccount = AppUtils.isEmpty(selection) ? "" : selection + " AND ";
					selection = queryAccount+""+"userId='"+userIdSmall+"'";
				}
				break;
			case PATROL_TASK_RECORD:
				qb.setTables("patrol_task,patrol_record");
				qb.setTables(selectionArgs[0].toString());
				projection = new String[]{"patrol_task.*",
						"r.recordId",
						"r.submitTime",
						"r.patrolStatus",
						"r.patrolDetail",
						"r.receiptsId",
						"r.followId",
						"r.followName"};
				selectionArgs = null;
				break;
			case PATROL_RECORD:
				qb.setTables("patrol_record");
				break;
			case PATROL_TASK:
				qb.setTables("patrol_task");
				break;
			case QPI_USER:
				qb.setTables("qpi_user");
				if(selection == null || !selection.contains("userId")){
					String queryAccount = AppUtils.isEmpty(selection) ? "" : selection + " AND ";
					selection = queryAccount+""+"dbUserId='"+userIdSmall+"'";
				}
				break;
			case QPI_USER_RECENT_JOIN_USER:
				StringBuilder recentJoinUser = new StringBuilder();
				recentJoinUser.append("qpi_user_recent")
					.append(" INNER JOIN ")
					.append("qpi_user")
					.append(" ON ((")
					.append("qpi_user_recent")
					.append(".projectId=")
					.append("qpi_user")
					.append(".projectId")
					.append(" OR ")
					.append("qpi_user")
					.append(".")
					.append("projectId")
					.append(" like '%,'||")
					.append("qpi_user_recent")
					.append(".projectId||',%')")
					.append(" AND ")
					.append("qpi_user_recent")
					.append(".userId=")
					.append("qpi_user")
					.append(".userId")
					.append(" AND ")
					.append("qpi_user_recent")
					.append(".userType=")
					.append("qpi_user")
					.append(".userType")
					.append(")");
				qb.setTables("qpi_user_recent,qpi_user");
				qb.setTables(recentJoinUser.toString());
				break;
			case IRREGULAR_DEVICE_DISTINCT_PROJECT:
				qb.setDistinct(true);
				qb.setTables("qpi_user");
				if(selection == null || !selection.contains("userId")) {
					String queryAccount = AppUtils.isEmpty(selection) ? "" : selection + " AND ";
					selection = queryAccount+""+"dbUserId='"+userIdSmall+"'";
				}
				break;
			case EQUIPADDRRULE:
				qb.setTables("equipaddr_ruleinfor");
				break;
			case SOLVEDDEVICE_QPIID:
				qb.setTables("equipment_infor,equipment_task");
				qb.setTables(selectionArgs[0].toString());
				qb.setDistinct(true);
				selectionArgs = null;
				break;
			case EQUIPMENT:
				qb.setTables("equipment_infor");
				break;
			case FIND_POINT_RELATIVE_DEVICE:
				qb.setDistinct(true);
				StringBuilder pointJoinDevice = new StringBuilder();
				pointJoinDevice.append("equipment_infor equipment_one")
					.append(" INNER JOIN ")
					.append("equipment_task")
					.append(" ON (")
					.append(" equipment_one")
					.append(".deviceId=")
					.append("equipment_task")
					.append(".parentId)")
					.append(" INNER JOIN ")
					.append("equipment_infor equipment_two")
					.append(" ON (")
					.append(" equipment_one")
					.append(".parentId=")
					.append(" equipment_two")
					.append(".deviceId)");
				qb.setTables("equipment_infor,equipment_task,equipment_task");
				qb.setTables(pointJoinDevice.toString());
				break;
			case RELATIVE_DEVICE_DEVICEID:
				qb.setDistinct(true);
				StringBuilder deviceJoinTask = new StringBuilder();
				deviceJoinTask.append("equipment_infor")
					.append(" INNER JOIN ")
					.append("equipment_task")
					.append(" ON (")
					.append("equipment_infor")
					.append(".deviceId=")
					.append("equipment_task")
					.append(".parentId)");
				qb.setTables("equipment_infor,equipment_task");
				qb.setTables(deviceJoinTask.toString());
				break;
			case EQUIPMENT_TASK:
				qb.setTables("equipment_task");
				break;
			case EQUIPMENT_RECORD:
				qb.setTables("equipment_record");
				break;
			case SOLVEDDEVICE_RECORD:
				qb.setTables("equipment_infor,equipment_task,equipment_record");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case DEVICE_RECORD:
				qb.setTables("equipment_task,equipment_record");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case AREA:
				qb.setTables("qpi_area");
				qb.setDistinct(true);
				if(AppUtils.isEmpty(sortOrder)){
					sortOrder = "areaName desc";
				}
				break;
			case DEVICE:
				qb.setTables("device_table");
				qb.setDistinct(true);
				break;
			case REL_DEVICE:
				qb.setTables("relative_device");
				qb.setDistinct(true);
				break;
			case SOLVEDDEVICE_TEMP:
				qb.setTables("equipment_infor,equipment_infor");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case EQUIPADDRRULE_DEVTASK:
				qb.setTables("equipment_task,equipaddr_ruleinfor");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case INVENTORY_CATE:
				qb.setTables("inventory_cate");
				break;
			case INVENTORY_CATE_SINGLE:
				qb.setTables("inventory_cate,inventory_cate");
				qb.setDistinct(true);
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case INVENTORY_GOOD:
				qb.setTables("inventory_good");
				break;
			case PROJECT_GOOD:
				qb.setTables("project_good");
				break;
			case GOOD_ORDER:
				qb.setTables("good_order");
				break;
			case INVENTORY_GOOD_PROJECT_GOOD:
				qb.setTables("inventory_good,project_good");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case BUILDING:
				qb.setTables("building_table");
				qb.setDistinct(true);
				break;
			case LOCATION:
				qb.setTables("location_table");
				if(AppUtils.isEmpty(sortOrder)){
					sortOrder = "locationName ASC ";
				}
				break;
			case ROUTE_ADDR_DEVICE_TASK:
				qb.setTables("location_table,equipment_task");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
	        case DEVICETASK_DEVICE_LOCATION:
	            qb.setTables("equipment_task,equipment_infor,location_table");
                qb.setTables(selectionArgs[0].toString());
                selectionArgs = null;
	            break;
	        case QPITASK_DEVICETASK_DEVICE_LOCATION:
	            qb.setTables("location_table,equipment_infor,equipment_task,equipment_record");
                qb.setTables(selectionArgs[0].toString());
                selectionArgs = null;
	            break;
			case ROUTE_ADDR_DEVICE_LOCATION:
				qb.setTables("routeaddr_infor,equipment_task,location_table");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case EQUIPSTATE:
				qb.setTables("equipstate_infor");
				break;
			case ROUTE:
				qb.setTables("equiproute_infor");
				break;
			case ROUTE_ADDR:
				qb.setTables("routeaddr_infor");
				break;
			case TABLE_QPI_CHECK_OBJECT_DISTINCT:
				qb.setTables("checkObjectTable");
				qb.setDistinct(true);
				break;
	        case QPI_ENGINE_ROOM:
	            qb.setTables("qpi_engine_room");
	            break;
            case QPI_SYSTEM:
                qb.setTables("qpi_device_system");
                break;
			case KNOWLEDGE_BASE:
				qb.setTables("knowledge_base");
				break;
			case MISSION_JOIN_MISSION_DETAIL:
				StringBuilder missionJoinMissionDetail = new StringBuilder();
				missionJoinMissionDetail.append("qpi_mission")
					.append(" LEFT JOIN ")
					.append("qpi_mission_detail")
					.append(" ON (")
					.append("qpi_mission")
					.append(".missionId=")
					.append("qpi_mission_detail")
					.append(".missionId)");
				qb.setDistinct(true);
				qb.setTables("qpi_mission,qpi_mission_detail");
				qb.setTables(missionJoinMissionDetail.toString());
				break;
			case USER_ACTION_TABLE:
				qb.setTables("userActionTable");
				break;
			case MAIN_PAGE_TIPS:
				qb.setTables("version_info_of_feedback");
				break;
			case CLOSE_TASK_REASON:
				qb.setTables("closeTaskReasonTable");
				break;
			case SYS_SETTING:
				qb.setTables("sysSettingTable");
				break;
			case INSPECT_STANDARD_JOIN_RECORD_JOIN_DEVICE:
				qb.setTables("inspect_task,equipment_record");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case SIGN_TYPE:
				qb.setTables("sign_type");
				break;
			case SIGN_AREA:
				qb.setTables("sign_area");
				break;
			case INSPECT_TASK_JOIN_ROAD:
				StringBuilder inspectTaskJoinRoad = new StringBuilder();
				inspectTaskJoinRoad.append("inspect_task")
					.append(" LEFT JOIN ")
					.append("inspect_road")
					.append(" ON (")
					.append("inspect_task")
					.append(".taskId=")
					.append("inspect_road")
					.append(".taskId)");
				qb.setDistinct(true);
				qb.setTables("inspect_task,inspect_road");
				qb.setTables(inspectTaskJoinRoad.toString());
				break;
			case QPIID_TASKID_EQUIPMENT_ROOM:
				qb.setTables("inspect_task,equipment_infor,project_table");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case TASKID_RESURL_DEVICE:
				qb.setTables("equipment_infor,equipment_record");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case QPIID_USERACC_Equipment_Record:
				qb.setTables("equipment_infor,inspect_task");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case Equipment_RecordQPIID_TASKID_USERACC_EquipmentRoom:
				qb.setTables("equipment_record,inspect_task,equipment_infor,project_table");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case INSPECT_TASK:
				qb.setTables("inspect_task");
				break;
			case USERACC_QPIID_TASKID_EQUIPMENT:
				qb.setTables("inspect_task,equipment_record,equipment_infor");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case PROJECT_VERSION:
				qb.setDistinct(true);
				qb.setTables("project_version");
				break;
			case QPI_SIGN:
				qb.setTables("qpi_sign");
	            break;
	        case INSPECT_ROAD:
	        	qb.setDistinct(true);
	        	qb.setTables("inspect_road");
	        	break;
			case INSPECT_STANDARD:
				qb.setTables("inspect_standard");
				qb.setDistinct(true);
				break;
			case CHECK_POINT_SCAN_RECORD:
				qb.setTables("checkPointScanTable");
				qb.setDistinct(true);
				break;
			case ASSETDEVICE:
				qb.setTables("asserts_table");
				qb.setDistinct(true);
				break;
			case STORE_TABLE_DISTINCT:
				qb.setTables("store_table");
				break;
			case INSPECT_RECORD:
				qb.setTables("inspect_record");
				break;
			case FEEDBACK_ORDER:
				qb.setTables("feedback_order");
				break;
			case FEEDBACK_RECORD:
				qb.setTables("feedback_record");
				break;
			case FEEDBACK_USERS:
				qb.setTables("feedback_users");
				break;
			case FEEDBACK_REPAIR_ORDER:
				StringBuilder repairOrderList = new StringBuilder();
				repairOrderList.append("feedback_order")
						.append(" INNER JOIN ")
						.append("qpi_repair_order")
						.append(" ON (")
						.append("feedback_order")
						.append(".repairOrderId=")
						.append("qpi_repair_order")
						.append(".repairOrderId)");
				qb.setTables("feedback_order,qpi_repair_order");
				qb.setTables(repairOrderList.toString());
				if(projection == null){
					projection = new String[]{"feedback_order.*","qpi_repair_order.*"};
				}
				break;
			case TASK_JOIN_DUTY_LOCATION:
				StringBuilder qpiJoinDutyLocation = new StringBuilder();
				qpiJoinDutyLocation.append("qpi_duty_location")
					.append(" INNER JOIN ")
					.append("qpi_task")
					.append(" ON (")
					.append("qpi_duty_location")
					.append(".qpiId=")
					.append("qpi_task")
					.append(".qpiId")
					.append(" AND ")
					.append("qpi_duty_location")
					.append(".userAccount=")
					.append("qpi_task")
					.append(".userAccount")
					.append(" AND ")
					.append("qpi_duty_location")
					.append(".projectId=")
					.append("qpi_task")
					.append(".projectId")
					.append(" AND ")
					.append("qpi_duty_location")
					.append(".positionId=")
					.append("qpi_task")
					.append(".taskPositionId")
					.append(")");
				qb.setTables("qpi_duty_location,qpi_task");
				qb.setTables(qpiJoinDutyLocation.toString());
				break;
			case DUTY_LOCATION:
				qb.setTables("qpi_duty_location");
				break;
			case TABLE_SUB_STANDARD_ALL:
				qb.setTables("qpi_subStandard");
				break;
			case MACHINE_ROOM:
				qb.setTables("machine_room");
				break;
			case FAULT_CODE:
				qb.setTables("fault_code");
				break;
			case TABLE_PROJECT_AND_PROJECT_VERSION:
				qb.setTables("project_table,project_version");
				break;
			case POST_DETAIL:
				qb.setTables("post_detail");
				break;
			case QPI_USER_CONDITION:
				qb.setTables("qpi_user_condition");
				break;
			case RECORD_JOIN_EQUIPMENT_JOIN_TASK:
				qb.setTables("equipment_infor,inspect_standard");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case REPAIR_RECORD_JOIN:
				qb.setTables("qpi_repair_record,qpi_actionqpi_definitionqpi_repair_orderqpi_satisfaction");
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
            case COMPANY_STANDARD:
                qb.setTables("company_standard_table");
                break;
			case QPI_PATROL:
				qb.setTables("qpi_patrol");
				break;
			default:
				break;
		}
		c = qb.query(qpiDB, projection, selection, selectionArgs, null, null,
				sortOrder);
		return c;
	}

}
