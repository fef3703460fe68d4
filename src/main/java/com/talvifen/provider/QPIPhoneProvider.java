/*
 * Serves one SQLite database, qpiDB.db, through content URIs. A static UriMatcher turns each path
 * into an integer code, and query, insert, delete and update switch on that code to pick a table
 * or a join, while applyBatch runs several of those calls in one transaction. The codes are
 * declared for the matcher and again for each switch under other names, linked only by number, so
 * a path works for an operation only where that number has a case. onCreate opens the writable
 * database via DatabaseHelper, which builds or migrates the schema. query also splices the
 * signed-in user's id and account from the user_info preferences into several joins.
 */
package com.talvifen.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Content provider whose tables are addressed by the Uri constants below. Each constant is parsed
 * once when the class loads, and android.net.Uri is immutable, so one instance can be passed to
 * any number of callers.
 *
 * This content provider resolves incoming URIs through a static UriMatcher. Each registered path,
 * either one table name or a slash-separated list of names, maps to one of the integer codes
 * below. The provider holds a single writable database that is opened in onCreate.
 *
 * A ContentProvider that exposes many tables of one SQLiteDatabase. Each matched URI code maps to
 * exactly one table name. Insert and delete use the same code numbers for the same tables.
 *
 * Content provider over one SQLite database. Each URI match code is bound to exactly one table,
 * and update dispatches on that code.
 *
 * Content provider backed by one SQLite database whose schema is built by the nested helper.
 * SQLiteOpenHelper calls onCreate only when the database has no schema version yet, and runs it in
 * one transaction. A statement that throws rolls back every table made so far, and onCreate runs
 * again on the next open. Tables or columns added there reach fresh databases only. Every table
 * created inline has an integer primary key named _id, the column name Android cursor adapters
 * require, and AUTOINCREMENT keeps deleted _id values from being reused.
 *
 * Content provider class; the part here is its DatabaseHelper, which migrates the local SQLite
 * schema one version at a time.
 */
// Match codes for the provider's tables and joined queries, and the content URIs that address them.
public class QPIPhoneProvider extends ContentProvider {
    /**
     * The first group of URI constants concatenates this string, while the later group spells the
     * same authority out literally, and the static block registers every path under it. A change
     * here has to be repeated in the literal URIs and nowhere else.
     */
    public static final String PROVIDER_NAME = "com.talvifen.provider.qpiprovider.phone";
    /**
     * Equals the version literal that DatabaseHelper hands to SQLiteOpenHelper. onUpgrade walks
     * from an installed database's stored version up to that value one step at a time, so a schema
     * change needs both a branch for the old number and a higher version.
     */
    public static final int DATABASE_VERSION = 124;

    /**
     * insert and delete switch on this group of codes. Each is only a number, and a case fires
     * because the static block registered the same number for a path: TASK_TABLE and CODE_QPI_TASK
     * are both 1, and both mean the path qpi_task. If one side is renumbered without the other,
     * the URI reaches a different table or the default branch.
     */
    private static final int TASK_TABLE = 1;
    /**
     * Code 2 comes from the path qpi_task/<digits>. delete takes the digits from path segment 1
     * and ANDs _id = N with the caller's where. insert has no case for 2, so inserting through an
     * id URI reaches its default branch and throws SQLException.
     */
    private static final int TASK_TABLE_ID = 2;
    private static final int DETAIL_TABLE = 3;
    private static final int DETAIL_TABLE_ID = 4;
    private static final int USERS_TABLE = 5;
    private static final int USERS_TABLE_ID = 6;
    private static final int QPI_LIST_TABLE = 7;
    private static final int QPI_LIST_TABLE_ID = 8;
    private static final int ATTACHMENTS_TABLE = 9;
    private static final int ATTACHMENTS_TABLE_ID = 10;
    /**
     * Code 11 is the path qpi_task/distinct. Neither insert nor delete has a case for it, so
     * writes through that URI fail. Only query answers it, with a DISTINCT read of qpi_task.
     */
    private static final int TASK_TABLE_DISTINCT = 11;
    private static final int QPI_LIST_TABLE_DISTINCT = 12;
    private static final int QPI_VERSION_TABLE = 13;
    /**
     * Code 14, the path qpi_task/qpi_list, names a join. query builds that join. update has no
     * REQUEST constant equal to 14, so updating through this path throws IllegalArgumentException.
     */
    private static final int TASK_AND_LIST_TABLE = 14;
    private static final int COLLEAGUE_TABLE = 15;
    private static final int PROJECT_TABLE = 16;
    private static final int MISSION_TABLE = 17;
    private static final int MISSION_DETAIL_TABLE = 18;
    private static final int MISSION_LIST_TABLE_DISTINCT = 19;
    private static final int COMPANY_TASK_TABLE = 20;
    /**
     * Code 21 is the path qpi_detail/qpi_task. query reads it as a LEFT JOIN from details to
     * tasks. insert, delete and update have no case for 21.
     */
    private static final int DETAIL_AND_TASK_TABLE = 21;
    private static final int COMPANY_TASK_DISTINCT_TABLE = 22;
    private static final int TASK_AND_PROJECT_TABLE = 23;
    private static final int FIX_TASK_SOURCE_TABLE = 24;
    private static final int FIX_SERVICE_TYPE_TABLE = 25;
    private static final int FIX_TASK_TABLE = 26;
    private static final int FIX_TASK_DETAIL_TABLE = 27;
    private static final int TIME_CHANGE_RECORD_TABLE = 28;
    private static final int POSITION_TABLE = 29;
    private static final int PROBLEM_TYPE_TABLE = 30;
    private static final int LEAVE_REQUEST_TYPE_TABLE = 31;
    private static final int LEAVE_REQUEST_TABLE = 32;
    /**
     * Code 33, the path qpi_user. Rows written through it go straight into qpi_user. The dbUserId
     * filter that query adds to this path applies to reads only.
     */
    private static final int USER_TABLE = 33;
    private static final int DEFINITION_TABLE = 34;
    private static final int REPAIR_ORDER_TABLE = 35;
    private static final int REPAIR_RECORD_TABLE = 36;
    private static final int REPAIR_ORDER_TABLE_DISTINCT = 37;
    private static final int REPAIR_ORDER_AND_DEFINITION_TABLE = 38;
    /**
     * Code 39 is the five-table path
     * qpi_repair_record/qpi_definition/qpi_repair_order/qpi_action/qpi_satisfaction. query joins
     * those tables and groups the result per repair record. No write method has a case for 39.
     */
    private static final int REPAIR_ORDER_AND_RECORD_AND_DEFINITION_AND_ACTION_AND_SATISFACTION_TABLE = 39;
    private static final int REPAIR_RECORD_AND_ORDER_TABLE = 40;
    /**
     * Code 41 is qpi_repair_order/<digits>. update is the only write method with a case for it
     * (REQUEST_REPAIR_ORDER_POST), and it limits the change to that _id. delete has no case for
     * 41, so it reaches its default branch and throws IllegalArgumentException.
     */
    private static final int REPAIR_ORDER_TABLE_ID = 41;
    private static final int REPAIR_RECORD_TABLE_ID = 42;
    private static final int CATE_TABLE = 43;
    /**
     * Code 44 is the path patrol_task/patrol_record. query builds no join for it; the caller
     * supplies the whole FROM expression as the first selection argument.
     */
    private static final int ROUND_TASK_TABLES = 44;
    private static final int PATROL_TASK_STAMP = 45;
    private static final int PATROL_RECORD_STAMP = 46;
    private static final int ACTION_TABLE = 47;
    private static final int CITY_TABLE = 48;
    private static final int DEVICE_LEVEL_TABLE = 49;
    private static final int BRAND_TABLE = 50;
    private static final int DEVICE_MODEL_TABLE = 51;
    private static final int EQUIPMENT_TASK_STAMP = 52;
    private static final int EQUIPMENT_RECORD_STAMP = 53;
    private static final int EQUIPMENT_INFOR_STAMP = 54;
    private static final int EQUIPMENT_LINK_QUERY_STAMP = 55;
    private static final int EQUIPMENT_TR_QUERY_STAMP = 56;
    private static final int AREA_TABLE = 57;
    private static final int DEVICE_TABLE = 58;
    private static final int RELATIVE_DEVICE_TABLE = 59;
    /**
     * No addURI call uses this name. The path qpi_user/distinct is registered with the bare
     * literal 60, and query handles it as IRREGULAR_DEVICE_DISTINCT_PROJECT, a DISTINCT read of
     * qpi_user.
     */
    private static final int USER_TABLE_DISTINCT = 60;
    private static final int EQUIPMENT_TASK_INFOR_STAMP = 61;
    private static final int EQUIPMENT_INFOR_INFOR_STAMP = 62;
    private static final int SERVICE_TABLE = 63;
    private static final int EQUIPMENT_TASK_ADDRRULE_STAMP = 64;
    private static final int EQUIPMENT_ADDR_RULE_STAMP = 65;
    private static final int STORE_INVENTORY_CATE_STAMP = 66;
    private static final int STORE_INVENTORY_GOOD_STAMP = 67;
    private static final int STORE_PROJECT_GOOD_STAMP = 68;
    private static final int STORE_GOOD_ORDER_STAMP = 69;
    private static final int BUILDING_TABLE = 70;
    private static final int LOCATION_TABLE = 71;
    private static final int STORE_INVENTORY_PROJECT_STAMP = 72;
    private static final int EQUIPMENT_LOACTION_TASK_STAMP = 73;
    private static final int SATISFACTION_TABLE = 74;
    private static final int EQUIP_STATE_INFOR_STAMP = 75;
    private static final int EQUIPMENT_TWO_DISTINCT = 76;
    private static final int EQUIPMENT_ONE_DISTINCT = 77;
    private static final int REPAIR_RECORD_AND_CATE_TABLE = 78;
    private static final int EQUIP_ROUTE_INFOR_STAMP = 79;
    private static final int EQUIP_ROUTE_ADDR_STAMP = 80;
    private static final int EQUIPMENT_ROUTEADDR_TASK_STAMP = 81;
    private static final int EQUIPMENT_LOCATION_TASK_INFOR_STAMP = 82;
    private static final int EQUIPMENT_LOCATION_TASK_INFOR_RECORD_STAMP = 83;
    private static final int DEPART_TABLE = 84;
    private static final int STORE_CATE_CATE_STAMP = 85;
    /**
     * Code 86 is qpi_list/qpi_task, the reverse of code 14's path. query makes qpi_list the left
     * side of a LEFT JOIN, so list rows are returned even without a matching task.
     */
    private static final int INFO_AND_TASK = 86;
    private static final int CHECK_OBJECT_TABLE = 87;
    private static final int SIGN_TABLE = 88;
    private static final int FEEDBACK_ORDER_TABLE = 89;
    private static final int FEEDBACK_RECORD_TABLE = 90;
    private static final int FEEDBACK_USERS_TABLE = 91;
    private static final int FEEDBACK_ORDER_AND_REPAIR_ORDER_TABLE = 92;
    private static final int FEEDBACK_ORDER_REPAIR_ORDER_RECORD_TABLE = 93;
    private static final int SIGN_TYPE_TABLE = 94;
    private static final int INSPECT_TASK_STAMP = 95;
    private static final int INSPECT_LINK_QUERY_STAMP = 96;
    private static final int INSPECT_INFOR_RECORD_STAMP = 97;
    private static final int INSPECT_INFOR_TASK_STAMP = 98;
    private static final int RECORD_TASK_DEVICE_PROJECT_STAMP = 99;
    private static final int INSPECT_PROJECT_VERSION_STAMP = 100;
    private static final int TASK_RECORD_INFOR_STAMP = 101;
    private static final int INSPECT_ROAD_STAMP = 102;
    private static final int INSPECT_STANDARD_STAMP = 103;
    private static final int ASSERT_TABLE = 104;
    private static final int CHECK_POINT_SCAN_TABLE = 105;
    private static final int REPAIR_RECORD_AND_DEFINITION = 106;
    private static final int STORE_HOUSE_TABLE_STAMP = 107;
    private static final int MISSION_TASK_AND_DETAIL = 108;
    private static final int INSPECT_RECORD_STAMP = 109;
    private static final int VERSION_INFO_OF_FEEDBACK_TABLE = 110;
    private static final int USER_ACTION_STAMP = 111;
    private static final int CRASH_TABLE = 112;
    /**
     * insert, delete and query all use this name for closeTaskReasonTable. query's own constant
     * group declares no separate name for 113, so its case uses this one.
     */
    private static final int CLOSE_TASK_REASON = 113;
    private static final int SYS_SETTING_TABLE_STAMP = 114;
    private static final int INSPECT_TASK_DEVICE_RECORD = 115;
    private static final int REPAIR_RECORD_AND_ATTACHMENT_TABLE = 116;
    private static final int QPI_DUTY_LOCATION_STAMP = 117;
    private static final int TASK_DUTY_LOCATION_STAMP = 118;
    private static final int MACHINE_ROOM_STAMP = 119;
    private static final int FAULT_CODE_STAMP = 120;
    private static final int PROJECT_AND_VERSION_STAMP = 121;
    /**
     * The numbers jump from 121 to 123 here. No path in the static block is registered with 122.
     */
    private static final int QPI_SUB_STANDARD_STAMP = 123;
    /**
     * Code 124 is the path qpi_cate/qpi_cate_project. Writes through it touch qpi_cate_project
     * alone, while query answers the same URI with an INNER JOIN of qpi_cate_project and qpi_cate.
     */
    private static final int CATE_WITH_PROJECT_TABLE = 124;
    private static final int INSPECT_TASK_ROAD_STAMP = 125;
    private static final int ENGINE_ROOM_TABLE = 126;
    private static final int DEVICE_SYSTEM_TABLE = 127;
    private static final int KNOWLEDGE_BASE_STAMP = 128;
    /**
     * Code 129, the path qpi_user_recent. Writes go to qpi_user_recent only, but a query on the
     * same URI returns qpi_user_recent joined with qpi_user.
     */
    private static final int USER_RECENT_TABLE = 129;
    private static final int USER_CONDITION_TABLE = 130;
    private static final int POST_DETAIL_TABLE = 131;
    private static final int TASK_AND_DETAIL_STAMP = 132;
    private static final int SIGN_AREA_STAMP = 133;
    private static final int EQUIPMENT_INFOR_STANDARD_STAMP = 134;
    private static final int REPAIR_RECORD_ACTION_AND_DEFINITION_STAMP = 135;
    /**
     * Despite the _NAME suffix this is match code 136. The static block registers
     * company_standard_table under CODE_QPI_DETAIL_QPI_INSPECT, which has the same value.
     */
    private static final int COMPANY_STANDARD_TABLE_NAME = 136;
    /**
     * Code 137, the path qpi_patrol. query, insert, delete and update each have a case for it, and
     * each works on the table qpi_patrol.
     */
    private static final int PATROL_PERSON_TABLE = 137;


    public static final Uri USERS_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_users");
    public static final Uri USERS_URI_ID 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_users/#");
    /**
     * Deleting qpi_task rows through this URI also fires the qpi_task_deleted trigger. It removes
     * every qpi_detail row with the same serverTaskId and userAccount, and each of those deletions
     * removes the matching qpi_attachments rows.
     */
    public static final Uri TASK_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task");
    /**
     * Query-only path, code 14: qpi_task INNER JOIN qpi_list on qpiId, restricted in the ON clause
     * to the current user's list rows. It returns every task column plus qpiCode and
     * categorySubdivesion.
     */
    public static final Uri TASK_INFO_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/qpi_list");
    /**
     * Query-only path, code 86. It returns every qpi_list row once, with list rows that have an
     * open task of the current account ordered first.
     */
    public static final Uri INFO_AND_TASK_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list/qpi_task");
    /**
     * Query-only path, code 21. Each qpi_detail row comes with taskFrom, qpiId, taskCompanyScore,
     * domain and category from the qpi_task sharing its serverTaskId, earliest detail submitTime
     * first.
     */
    public static final Uri DETAIL_AND_TASK_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_detail/qpi_task");
    /**
     * Query-only path, code 132: qpi_task LEFT JOIN qpi_detail on serverTaskId. The caller's
     * projection and order are used unchanged.
     */
    public static final Uri TASK_AND_DETAIL_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/qpi_detail");
    /**
     * Query-only path, code 23: qpi_task joined to project_table where qpi_task.project equals
     * project_table.projectId. Results are always ordered by task submitTime.
     */
    public static final Uri TASK_AND_PROJECT_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/project_table");
    /**
     * The segment distinct is a literal part of the path, not an id. UriMatcher's # only matches
     * segments made of digits, so this URI reaches code 11 and never the id code 2.
     */
    public static final Uri TASK_DISTINCT_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/distinct");
    public static final Uri TASK_URI_ID 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/#");
    /**
     * Code 3, qpi_detail. Rows deleted through it also remove their qpi_attachments rows through
     * the qpi_task_detail_deleted trigger.
     */
    public static final Uri TASK_DETAIL_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_detail");
    public static final Uri TASK_DETAIL_URI_ID 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_detail/#");
    /**
     * Plain reads of qpi_list are ordered by qpiCode cast to integer unless the caller passes an
     * order.
     */
    public static final Uri QPI_LIST_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list");
    /**
     * Code 12: a DISTINCT read of qpi_list, ordered by _id unless the caller gives an order.
     */
    public static final Uri QPI_LIST_DISTINCT_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list/distinct");
    public static final Uri QPI_LIST_URI_ID 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list/#");
    /**
     * Code 9. Reads through this URI always come back ordered by _id; any sort order from the
     * caller is replaced.
     */
    public static final Uri TASK_ATTACHMENTS_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_attachments");
    public static final Uri TASK_ATTACHMENTS_URI_ID 				= Uri.parse("content://" + PROVIDER_NAME + "/qpi_attachments/#");
    /**
     * Code 13. Reads always come back ordered by _id, and a sort order passed by the caller is
     * replaced.
     */
    public static final Uri QPI_VERSION_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_version");
    /**
     * Code 15: DISTINCT reads of qpi_colleague, ordered by _id when the caller gives no order.
     */
    public static final Uri COLLEAGUE_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_colleague");
    /**
     * Code 16. Reads are DISTINCT and always ordered by _id, whatever order the caller asks for.
     */
    public static final Uri PROJECT_TABLE_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/project_table");
    /**
     * Code 20: company_task, ordered by companyTaskStartDate ascending when no order is given.
     */
    public static final Uri COMPANY_TASK_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/company_task");
    /**
     * Code 136: writes and plain reads of company_standard_table.
     */
    public static final Uri COMPANY_STANDARD_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/company_standard_table");
    /**
     * Code 22: a DISTINCT read of company_task, ordered by companyTaskStartDate unless the caller
     * sorts.
     */
    public static final Uri COMPANY_TASK_DISTINCT_URI 				= Uri.parse("content://" + PROVIDER_NAME + "/company_task/distinct");
    public static final Uri FIX_TASK_SOURCE_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/fix_task_source");
    public static final Uri FIX_SERVICE_TYPE_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/fix_service_type");
    /**
     * Code 26: fix_task, newest fixTaskOperateTime first by default.
     */
    public static final Uri FIX_TASK_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/fix_task");
    public static final Uri FIX_TASK_DETAIL_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/fix_task_detail");
    public static final Uri POSITION_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/position_table");
    public static final Uri PROBLEM_TYPE_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/problem_type_table");
    public static final Uri LEAVE_REQUEST_TYPE_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/leave_request_type_table");
    public static final Uri LEAVE_REQUEST_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/leave_request_table");
    /**
     * Code 17: qpi_mission, ordered by missionStartDate ascending when no order is given.
     */
    public static final Uri QPI_MISSION_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission");
    public static final Uri QPI_MISSION_DETAIL_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission_detail");
    /**
     * Query-only path, code 108: DISTINCT qpi_mission LEFT JOIN qpi_mission_detail on missionId,
     * so a mission with no details still yields one row.
     */
    public static final Uri QPI_MISSION_TASK_AND_DETAIL_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission/qpi_mission_detail");
    /**
     * Code 19: a DISTINCT read of qpi_mission, ordered by missionStartDate when no order is given.
     */
    public static final Uri QPI_MISSION_LIST_DISTINCT_URI			= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission/distinct");
    public static final Uri TIME_CHANGE_RECORD_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/time_change_record_table");
    /**
     * Code 44. query expects selectionArgs[0] to be the full FROM expression, and its fixed
     * projection names patrol_record columns through the alias r, so that expression must alias
     * patrol_record as r.
     */
    public static final Uri QPI_ROUND_TASK_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/patrol_task/patrol_record");
    public static final Uri QPI_PATROL_TASK_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/patrol_task");
    public static final Uri QPI_PATROL_RECORD_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/patrol_record");
    /**
     * Code 33. Reads get a dbUserId filter for the current user unless the selection already
     * mentions userId.
     */
    public static final Uri USER_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_user");
    /**
     * Code 60, registered as a literal: a DISTINCT read of qpi_user with the same dbUserId filter
     * as USER_URI.
     */
    public static final Uri USER_DISTINCT_URI						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_user/distinct");
    /**
     * Writes address qpi_user_recent alone, while reads return it INNER JOINed with qpi_user (code
     * 129).
     */
    public static final Uri USER_RECENT_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_user_recent");
    /**
     * Code 34: plain qpi_definition rows, the table whose definitionId the repair joins compare
     * with receiptState.
     */
    public static final Uri DEFINITION_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_definition");
    /**
     * Code 35: plain qpi_repair_order reads and writes with no default order.
     */
    public static final Uri REPAIR_ORDER_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order");
    public static final Uri REPAIR_ORDER_URI_ID 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order/#");
    /**
     * Code 36: plain qpi_repair_record reads and writes.
     */
    public static final Uri REPAIR_RECORD_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record");
    public static final Uri REPAIR_RECORD_URI_ID 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/#");
    /**
     * Despite the distinct segment, code 37 reads a DISTINCT INNER JOIN of qpi_repair_order and
     * qpi_definition on receiptState. Orders whose state has no definition row are left out.
     */
    public static final Uri REPAIR_ORDER_DISTINCT_URI 				= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order/distinct");
    /**
     * Code 38: orders LEFT JOINed with their state definition and with the current user's
     * equipment_infor row, newest submitDate first by default.
     */
    public static final Uri REPAIR_ORDER_AND_DEFINITION_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order/qpi_definition");
    /**
     * Code 106: repair records LEFT JOINed with their state definition, always newest submitDate
     * first.
     */
    public static final Uri REPAIR_RECORD_AND_DEFINITION_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_definition");
    /**
     * Code 39, the widest repair-record read. The definition, action and satisfaction tables are
     * LEFT JOINs, the order is an INNER JOIN, and rows are grouped per repairRecordId.
     */
    public static final Uri REPAIR_ORDER_AND_RECORD_AND_DEFINITION_AND_ACTION_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_definition/qpi_repair_order/qpi_action/qpi_satisfaction");
    /**
     * Code 40: records INNER JOINed with their repair order, always ordered by record submitDate
     * ascending.
     */
    public static final Uri REPAIR_RECORD_URI_STATE 				= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_repair_order");
    /**
     * Code 116: one row per attachment whose serverTaskDetailId equals a record's repairRecordId.
     * Records without attachments are left out.
     */
    public static final Uri REPAIR_RECORD_AND_ATTACHMENT_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_attachments");
    /**
     * Code 43. Reads through this URI get a filter on the current user's id when the selection
     * does not mention userId; writes through it apply no such filter.
     */
    public static final Uri CATE_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_cate");

	/**
	 * Every URI in this class uses the authority com.talvifen.provider.qpiprovider.phone. Android
	 * routes a content URI only to the provider registered under that authority. If one constant
	 * gets a different authority, the resolver will not send that URI to this provider.
	 */
	public static final Uri CATE_WITH_PROJECT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_cate/qpi_cate_project");

	/**
	 * Code 78: repair records INNER JOINed with qpi_cate where thirdCateId equals cateId.
	 */
	public static final Uri REPAIR_RECORD_AND_CATE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_repair_record/qpi_cate");

	/**
	 * Code 137: the table qpi_patrol for all four operations.
	 */
	public static final Uri PATROL_PERSON_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_patrol");

	/**
	 * Code 63: the plain qpi_service table with no default order.
	 */
	public static final Uri SERVICE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_service");

	/**
	 * Code 88: qpi_sign rows, read without a default order.
	 */
	public static final Uri SIGN_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_sign");

	/**
	 * Code 74: qpi_satisfaction, which the code-39 join reaches through the record's satisfaction
	 * column.
	 */
	public static final Uri SATISFACTION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_satisfaction");

	/**
	 * Code 84: qpi_depart rows.
	 */
	public static final Uri DEPART_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_depart");

	/**
	 * Code 47: qpi_action rows, joined to records by actionId in the code-39 read.
	 */
	public static final Uri ACTION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_action");

	/**
	 * Code 48. Reads are DISTINCT and default to cityProvince, then cityName, both descending.
	 */
	public static final Uri CITY_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_city");

	/**
	 * Code 49: DISTINCT reads ordered by deviceLevelName descending unless the caller sorts.
	 */
	public static final Uri DEVICE_LEVEL_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_device_level");

	/**
	 * Code 50: DISTINCT reads ordered by brandName descending unless the caller sorts.
	 */
	public static final Uri BRAND_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_brand");

	/**
	 * Code 51: DISTINCT reads ordered by deviceModelName descending unless the caller sorts.
	 */
	public static final Uri DEVICE_MODEL_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_device_model");

	/**
	 * Code 57: DISTINCT reads ordered by areaName descending by default.
	 */
	public static final Uri AREA_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_area");

	/**
	 * Code 58: reads of device_table are DISTINCT.
	 */
	public static final Uri DEVICE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/device_table");

	/**
	 * Code 59: reads of relative_device are DISTINCT.
	 */
	public static final Uri RELATIVE_DEVICE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/relative_device");

	/**
	 * Code 54. Every delete through this URI is written to UserActionLog with the deleted row
	 * count, the where clause and the arguments.
	 */
	public static final Uri EQUIPMENT_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor");

	/**
	 * Code 77: a DISTINCT self-join of equipment_infor. It pairs a device that some equipment_task
	 * names as parentId with that device's own parent device.
	 */
	public static final Uri EQUIPMENT_ONE_DISTINCT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/equipment_task/distinct");

	/**
	 * Code 76: DISTINCT equipment_infor INNER JOIN equipment_task, where the device is the task's
	 * parentId.
	 */
	public static final Uri EQUIPMENT_TWO_DISTINCT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/distinct");

	/**
	 * Code 52: plain equipment_task rows.
	 */
	public static final Uri EQUIPMENT_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_task");

	/**
	 * Code 53: plain equipment_record rows.
	 */
	public static final Uri EQUIPMENT_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_record");

	/**
	 * Code 55. Like every URI whose query case reads selectionArgs[0], it has no fixed join: the
	 * caller passes the FROM expression as the first argument and writes all other values into the
	 * selection text.
	 */
	public static final Uri EQUIPMENT_LINK_QUERY_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/equipment_record");

	/**
	 * Code 61: the FROM expression comes from selectionArgs[0], and the read is DISTINCT.
	 */
	public static final Uri EQUIPMENT_TASK_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task");

	/**
	 * Code 56: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIPMENT_TASK_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_task/equipment_record");

	/**
	 * Code 62: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIPMENT_INFOR_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_infor");

	/**
	 * Code 65: plain equipaddr_ruleinfor rows.
	 */
	public static final Uri EQUIPMENT_ADDR_RULE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipaddr_ruleinfor");

	/**
	 * Code 64: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIPMENT_TASK_ADDRRULE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_task/equipaddr_ruleinfor");

	public static final Uri STORE_INVENTORY_CATE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inventory_cate");

	public static final Uri STORE_INVENTORY_GOOD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inventory_good");

	public static final Uri STORE_PROJECT_GOOD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/project_good");

	public static final Uri STORE_GOOD_ORDER_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/good_order");

	/**
	 * Code 70: DISTINCT reads of building_table.
	 */
	public static final Uri BUILDING_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/building_table");

	/**
	 * Code 71: location_table, ordered by locationName ascending when no order is given.
	 */
	public static final Uri LOCATION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/location_table");

	/**
	 * Code 72: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri STORE_INVENTORY_PROJECT_GOOD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inventory_good/project_good");

	/**
	 * Code 73: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIPMENT_LOACTION_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/location_table/equipment_task");

	public static final Uri EQUIP_ROUTE_ADDR_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/routeaddr_infor");

	/**
	 * Code 81: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIPMENT_ROUTEADDR_LOCATION_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/routeaddr_infor/equipment_task/location_table");

	public static final Uri EQUIP_STATE_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipstate_infor");

	public static final Uri EQUIP_ROUTE_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equiproute_infor");

	/**
	 * Code 82: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIPMENT_LOCATION_TASK_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/location_table");

	/**
	 * Code 83: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIP_LOCATION_TASK_RECORD_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/location_table/equipment_infor/equipment_task/equipment_record");

	/**
	 * Code 85: a DISTINCT read whose FROM expression comes from selectionArgs[0].
	 */
	public static final Uri STORE_CATE_CATE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inventory_cate/inventory_cate");
	 
	/**
	 * Code 87: DISTINCT reads of checkObjectTable.
	 */
	public static final Uri CHECK_OBJECT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/checkObjectTable");

	public static final Uri SIGN_TYPE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/sign_type");

	public static final Uri SIGN_AREA_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/sign_area");

	public static final Uri FEEDBACK_ORDER_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/feedback_order");

	public static final Uri FEEDBACK_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/feedback_record");

	public static final Uri FEEDBACK_USERS_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/feedback_users");

	/**
	 * Code 92: feedback_order INNER JOIN qpi_repair_order on repairOrderId, returning every column
	 * of both tables when no projection is given.
	 */
	public static final Uri FEEDBACK_ORDER_AND_REPAIR_ORDER_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/feedback_order/qpi_repair_order");

	/**
	 * Code 93: repair records reachable from a feedback order through its repair order, returned
	 * DISTINCT with record columns only.
	 */
	public static final Uri FEEDBACK_ORDER_REPAIR_ORDER_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/feedback_order/qpi_repair_order/qpi_repair_record");
 
	/**
	 * Code 105: DISTINCT reads of checkPointScanTable.
	 */
	public static final Uri CHECK_POINT_SCAN_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/checkPointScanTable");
	
	/**
	 * Code 95: plain inspect_task rows.
	 */
	public static final Uri INSPECT_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task");

	public static final Uri INSPECT_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_record");

	/**
	 * Code 115: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri INSPECT_TASK_DEVICE_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/equipment_record");

	/**
	 * Code 125: DISTINCT inspect_task LEFT JOIN inspect_road on taskId, so tasks without roads are
	 * kept.
	 */
	public static final Uri INSPECT_TASK_ROAD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/inspect_road");

	/**
	 * Code 96: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri INSPECT_LINK_QUERY_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/equipment_infor/project_table");

	/**
	 * Code 97: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri INSPECT_INFOR_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_record");

	/**
	 * Code 98: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri INSPECT_INFOR_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/inspect_task");

	/**
	 * Code 99: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri RECORD_TASK_DEVICE_PROJECT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_record/inspect_task/equipment_infor/project_table");

	/**
	 * Code 134: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri EQUIPMENT_INFOR_STANDARD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/inspect_standard");

	/**
	 * Code 100: DISTINCT reads of project_version.
	 */
	public static final Uri INSPECT_PROJECT_VERSION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/project_version");

	/**
	 * Code 101: the FROM expression comes from selectionArgs[0].
	 */
	public static final Uri TASK_RECORD_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/equipment_record/equipment_infor");

	/**
	 * Code 102: DISTINCT reads of inspect_road.
	 */
	public static final Uri INSPECT_ROAD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_road");

	/**
	 * Code 103: DISTINCT reads of inspect_standard.
	 */
	public static final Uri INSPECT_STANDARD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_standard");
	
	/**
	 * Code 104: DISTINCT reads of asserts_table.
	 */
	public static final Uri ASSERT_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/asserts_table");

	public static final Uri STORE_HOUSE_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/store_table");
	
	/**
	 * Code 111: userActionTable rows.
	 */
	public static final Uri USER_ACTION_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/userActionTable");
  
	/**
	 * Code 110: version_info_of_feedback rows, which query handles under the name MAIN_PAGE_TIPS.
	 */
	public static final Uri VERSION_INFO_OF_FEEDBACK_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/version_info_of_feedback");

	public static final Uri CLOSE_TASK_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/closeTaskReasonTable");

	public static final Uri CRASH_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/crash_table");
	public static final Uri SYS_SETTING_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/sysSettingTable");

	public static final Uri QPI_DUTY_LOCATION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_duty_location");

	/**
	 * Code 118: qpi_duty_location INNER JOIN qpi_task. A row needs equal qpiId, userAccount and
	 * projectId, and positionId equal to taskPositionId.
	 */
	public static final Uri TASK_DUTY_LOCATION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_duty_location/qpi_task");

	public static final Uri QPI_SUB_STANDARD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_subStandard");

	public static final Uri MACHINE_ROOM_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/machine_room");

	public static final Uri FAULT_CODE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/fault_code");

	/**
	 * Code 121: a plain comma join of project_table and project_version. With no join condition in
	 * the selection, every project is paired with every version row.
	 */
	public static final Uri PROJECT_AND_VERSION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/project_table/project_version");

	public static final Uri KNOWLEDGE_BASE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/knowledge_base");

	public static final Uri ENGINE_ROOM_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_engine_room");

	public static final Uri DEVICE_SYSTEM_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_device_system");

	public static final Uri USER_CONDITION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_user_condition");

	public static final Uri POST_DETAIL_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/post_detail");



    /**
     * The static block registers paths with this group. Only the values reach the switches in
     * query, insert, delete and update, which declare their own names for the same numbers.
     */
    private final static int CODE_QPI_TASK = 1;
    private final static int CODE_QPI_TASK_BY_ID = 2;
    private final static int CODE_QPI_DETAIL = 3;
    private final static int CODE_QPI_DETAIL_BY_ID = 4;
    private final static int CODE_QPI_USERS = 5;
    private final static int CODE_QPI_USERS_BY_ID = 6;
    private final static int CODE_QPI_LIST = 7;
    private final static int CODE_QPI_LIST_BY_ID = 8;
    private final static int CODE_QPI_ATTACHMENTS = 9;
    private final static int CODE_QPI_ATTACHMENTS_BY_ID = 10;
    private final static int CODE_QPI_TASK_BY_DISTINCT = 11;
    private final static int CODE_QPI_LIST_BY_DISTINCT = 12;
    private final static int CODE_QPI_VERSION = 13;
    private final static int CODE_QPI_TASK_QPI_LIST = 14;
    private final static int CODE_QPI_COLLEAGUE = 15;
    private final static int CODE_PROJECT_TABLE = 16;
    private final static int CODE_QPI_MISSION = 17;
    private final static int CODE_QPI_MISSION_DETAIL = 18;
    private final static int CODE_QPI_MISSION_BY_DISTINCT = 19;
    private final static int CODE_COMPANY_TASK = 20;
    private final static int CODE_QPI_DETAIL_QPI_TASK = 21;
    private final static int CODE_COMPANY_TASK_DISTINCT = 22;
    private final static int CODE_QPI_TASK_PROJECT_TABLE = 23;
    private final static int CODE_FIX_TASK_SOURCE = 24;
    private final static int CODE_FIX_SERVICE_TYPE = 25;
    private final static int CODE_FIX_TASK = 26;
    private final static int CODE_FIX_TASK_DETAIL = 27;
    private final static int CODE_TIME_CHANGE_RECORD_TABLE = 28;
    private final static int CODE_POSITION_TABLE = 29;
    private final static int CODE_PROBLEM_TYPE_TABLE = 30;
    private final static int CODE_LEAVE_REQUEST_TYPE_TABLE = 31;
    private final static int CODE_LEAVE_REQUEST_TABLE = 32;

    /**
     * 巡检功能相关的code
     */
    private final static int CODE_PATROL_TASK = 45;
    private final static int CODE_PATROL_RECORD = 46;
    /**
     * 44 is registered for patrol_task/patrol_record next to the two single-table paths.
     * UriMatcher tells them apart by segment count, so the order of registration does not matter.
     */
    private final static int CODE_PATROL_TASK_PATROL_RECORD = 44;

    private final static int CODE_QPI_USER = 33;
    private final static int CODE_QPI_DEFINITION = 34;
    private final static int CODE_QPI_REPAIR_ORDER = 35;
    private final static int CODE_QPI_REPAIR_RECORD = 36;
    /**
     * Registered for qpi_repair_order/distinct, not for a definition path. 37 reaches query's
     * DISTINCT join of orders with definitions.
     */
    private final static int CODE_QPI_REPAIR_ORDER_QPI_DEFINITION = 37;
    /**
     * Registered for qpi_repair_order/qpi_definition, not for an id path. Ids of repair orders use
     * CODE_QPI_REPAIR_ORDER_ID.
     */
    private final static int CODE_QPI_REPAIR_ORDER_QPI_DEFINITION_ID = 38;
    private final static int CODE_QPI_REPAIR_QPI_REPAIR_ORDER_ACTION_ATISFACTION = 39;
    private final static int CODE_QPI_REPAIR_QPI_REPAIR_ORDER = 40;
    private final static int CODE_QPI_REPAIR_ORDER_ID = 41;
    private final static int CODE_QPI_REPAIR_RECORD_ID = 42;
    /**
     * 78 is registered for qpi_repair_record/qpi_cate, the record-to-category join on thirdCateId.
     */
    private final static int CODE_QPI_REPAIR_RECORD_QPI_CATE = 78;
    private final static int CODE_QPI_CATE = 43;
    /**
     * 124 is the join path qpi_cate/qpi_cate_project. Writes through it address qpi_cate_project
     * only.
     */
    private final static int CODE_QPI_CATE_PROJECT = 124;
    private final static int CODE_QPI_SERVICE = 63;
    private final static int CODE_QPI_ACTION = 47;
    private final static int CODE_QPI_SATISFACTION = 74;
    private final static int CODE_QPI_DEPART = 84;
    private final static int CODE_QPI_CITY = 48;
    private final static int CODE_QPI_DEVICE_LEVEL = 49;
    private final static int CODE_QPI_BRAND = 50;
    private final static int CODE_QPI_DEVICE_MODEL = 51;
    private final static int CODE_QPI_AREA = 57;
    private final static int CODE_DEVICE_TABLE = 58;
    private final static int CODE_RELATIVE_DEVICE = 59;
    private final static int CODE_EQUIPMENT_INFOR = 54;
    /**
     * 76 is equipment_infor/equipment_task/distinct, query's device-to-task join.
     */
    private final static int CODE_EQUIPMENT_INFOR_TASK_DISTINCT = 76;
    /**
     * 77 is the path with equipment_task doubled, query's self-join of equipment_infor through
     * equipment_task.
     */
    private final static int CODE_EQUIPMENT_INFOR_TASK_DISTINCT_DISTINCT = 77;
    private final static int CODE_EQUIPMENT_TASK = 52;
    private final static int CODE_EQUIPMENT_RECORD = 53;
    private final static int CODE_EQUIPMENT_INFOR_TASK_RECORD = 55;
    private final static int CODE_EQUIPMENT_TASK_RECORD = 56;
    private final static int CODE_EQUIPMENT_INFOR_TASK = 61;
    private final static int CODE_EQUIPMENT_INFOR_INFOR = 62;
    private final static int CODE_EQUIPADDR_RULEINFOR = 65;
    private final static int CODE_EQUIPMENT_TASK_RULEINFOR = 64;
    private final static int CODE_INVENTORY_CATE = 66;
    private final static int CODE_INVENTORY_GOOD = 67;
    private final static int CODE_PROJECT_GOOD = 68;
    private final static int CODE_GOOD_ORDER = 69;
    private final static int CODE_BUILDING = 70;
    private final static int CODE_LOCATION = 71;
    private final static int CODE_INVENTORY_GOOD_PROJECT_GOOD = 72;
    private final static int CODE_EQUIPMENT_TASK_LOCATION = 73;
    private final static int CODE_EQUIPSTATE_INFOR = 75;
    private final static int CODE_EQUIPROUTE_INFOR = 79;
    private final static int CODE_ROUTEADDR_INFOR = 80;
    private final static int CODE_ROUTEADDR_INFOR_EQUIPMENT_TASK_LOCATION = 81;
    private final static int CODE_EQUIPMENT_INFOR_EQUIPMENT_TASK_LOCATION = 82;
    private final static int CODE_EQUIPMENT_TASK_LOCATION_EQUIPMENT_RECORD = 83;
    private final static int CODE_INVENTORY_CATE_CATE = 85;
    private final static int CODE_QPI_LIST_QPI_TASK = 86;
    private final static int CODE_QPI_CHECK_OBJECT = 87;
    private final static int CODE_QPI_SIGN = 88;

    private final static int CODE_FEEDBACK_ORDER = 89;
    private final static int CODE_FEEDBACK_RECORD = 90;
    private final static int CODE_FEEDBACK_USERS = 91;
    private final static int CODE_FEEDBACK_ORDER_REPAIR_ORDER = 92;
    private final static int CODE_FEEDBACK_ORDER_REPAIR_ORDER_REPAIR_RECORD = 93;
    private final static int CODE_SIGN_TYPE = 94;
    /**
     * 133 for sign_area. The value lies outside the surrounding 89 to 95 run, but matching goes by
     * number alone.
     */
    private final static int CODE_SIGN_AREA = 133;
    private final static int CODE_INSPECT_TASK = 95;
    private final static int CODE_INSPECT_TASK_EQUIPMENT_INFOR_PROJECT_TABLE = 96;
    private final static int CODE_EQUIPMENT_EQUIPMENT_RECORD = 97;
    private final static int CODE_EQUIPMENT_INSPECT_TASK = 98;
    private final static int CODE_PROJECT_INSPECT_TASK_EQUIPMENT_INFOR_PROJECT_TABLE = 99;
    private final static int CODE_PROJECT_VERSION = 100;
    private final static int CODE_INSPECT_EQUIPMENT_EQUIPMENT_INFOR = 101;
    private final static int CODE_INSPECT_ROAD = 102;
    private final static int CODE_INSPECT_STANDARD = 103;
    private final static int CODE_ASSET_TABLE = 104;
    private final static int CODE_CHECK_POINT_SCAN_TABLE = 105;
    private final static int CODE_QPI_REPAIR_RECORD_QPI_DEFINITION = 106;
    private final static int CODE_STORE_TABLE = 107;
    private final static int CODE_QPI_MISSION_QPI_MISSION_DETAIL = 108;
    private final static int CODE_INSPECT_RECORD = 109;
    private final static int CODE_USER_ACTION = 111;
    private final static int CODE_VERSION_INFO_OF_FEEDBACK = 110;
    private final static int CODE_CRASH_RECORD = 112;
    private final static int CODE_CLOSE_TASK_REASON = 113;
    private final static int CODE_SYS_SETTING = 114;
    private final static int CODE_INSPECT_TASK_EQUIPMENT_RECORD = 115;
    private final static int CODE_REPAIR_RECORD_QPI_ATTACHMENTS = 116;

    private final static int CODE_QPI_DUTY_LOCATION = 117;
    private final static int CODE_QPI_DUTY_LOCATION_QPI_TASK = 118;
    private final static int CODE_MACHINE_ROOM = 119;
    private final static int CODE_FAULT_CODE = 120;
    private final static int CODE_PROJECT_VERSION_PROJECT_TABLE = 121;
    private final static int CODE_KNOWLEDGE_BASE=128;
    private final static int CODE_QPI_ENGINE_ROOM=126;
    private final static int CODE_QPI_DEVICE_SYSTEM=127;
    private final static int CODE_QPI_USER_RECENT=129;
    private final static int CODE_QPI_USER_CONDITION=130;
    private final static int CODE_QPI_DETAIL_POST=131;
    private final static int CODE_QPI_TASK_QPI_DETAIL=132;
    private final static int CODE_INSPECT_TASK_INSPECT_ROAD=125;
    private final static int CODE_QPI_SUBSTANDARD=123;
    /**
     * 巡检标准跟巡检设备
     * */
    private final static int CODE_RELATION_EQUIPMENT_STANDARD=134;
    /**
     * 135 is the code of
     * qpi_repair_record/qpi_action/qpi_definition/qpi_repair_order/qpi_satisfaction, a different
     * segment order from code 39's path. query takes its FROM expression from the caller.
     */
    private final static int CODE_QPI_DETAIL_ONE_GROUP=135;
    /**
     * Registered for company_standard_table. The other switches call 136 COMPANY_STANDARD,
     * COMPANY_STANDARD_TABLE_NAME and REQUEST_COMPANY_STANDARD.
     */
    private final static int CODE_QPI_DETAIL_QPI_INSPECT=136;
    /**
     * 137 for qpi_patrol, the highest code registered.
     */
    private final static int CODE_QPI_PATROL=137;

    /**
     * Static and filled once in the static block, so every provider instance shares one matcher.
     * match() returns -1 for an unregistered URI; no switch lists -1, so such a URI lands in each
     * default branch.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Opened once in onCreate and shared by every query, insert, delete, update and applyBatch
     * call for the provider's lifetime.
     */
    private SQLiteDatabase qpiDB = null;
    /**
     * Kept so the database handle it opened stays owned by a live helper.
     */
    private DatabaseHelper dbHelper = null;

    static {
        // NO_MATCH (-1) is the code given to the root node, so it is what match() returns when no
        // registered path fits.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task", CODE_QPI_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/qpi_list", CODE_QPI_TASK_QPI_LIST);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_list/qpi_task", CODE_QPI_LIST_QPI_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/distinct", CODE_QPI_TASK_BY_DISTINCT);
        // # matches one segment made only of digits. qpi_task/distinct and qpi_task/qpi_list share
        // the qpi_task prefix but are never read as ids.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/#", CODE_QPI_TASK_BY_ID);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_detail", CODE_QPI_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_detail/#", CODE_QPI_DETAIL_BY_ID);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_users", CODE_QPI_USERS);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_users/#", CODE_QPI_USERS_BY_ID);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_list", CODE_QPI_LIST);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_list/distinct", CODE_QPI_LIST_BY_DISTINCT);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_list/#", CODE_QPI_LIST_BY_ID);

        uriMatcher.addURI(PROVIDER_NAME, "qpi_attachments", CODE_QPI_ATTACHMENTS);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_attachments/#", CODE_QPI_ATTACHMENTS_BY_ID);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_version", CODE_QPI_VERSION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_colleague", CODE_QPI_COLLEAGUE);
        uriMatcher.addURI(PROVIDER_NAME, "project_table", CODE_PROJECT_TABLE);
        // The path and query's COMPANY_STANDARD case agree only because
        // CODE_QPI_DETAIL_QPI_INSPECT holds 136.
        uriMatcher.addURI(PROVIDER_NAME, "company_standard_table", CODE_QPI_DETAIL_QPI_INSPECT);

        uriMatcher.addURI(PROVIDER_NAME, "qpi_mission", CODE_QPI_MISSION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_mission_detail", CODE_QPI_MISSION_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_mission/distinct", CODE_QPI_MISSION_BY_DISTINCT);

        uriMatcher.addURI(PROVIDER_NAME, "company_task", CODE_COMPANY_TASK);
        // Paired with qpi_task/qpi_detail further down: the segment order decides which table is
        // the left side of the join query builds.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_detail/qpi_task", CODE_QPI_DETAIL_QPI_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "company_task/distinct", CODE_COMPANY_TASK_DISTINCT);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/project_table", CODE_QPI_TASK_PROJECT_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "fix_task_source", CODE_FIX_TASK_SOURCE);
        uriMatcher.addURI(PROVIDER_NAME, "fix_service_type", CODE_FIX_SERVICE_TYPE);
        uriMatcher.addURI(PROVIDER_NAME, "fix_task", CODE_FIX_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "fix_task_detail", CODE_FIX_TASK_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME, "time_change_record_table", CODE_TIME_CHANGE_RECORD_TABLE);

        uriMatcher.addURI(PROVIDER_NAME, "position_table", CODE_POSITION_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "problem_type_table", CODE_PROBLEM_TYPE_TABLE);

        uriMatcher.addURI(PROVIDER_NAME, "leave_request_type_table", CODE_LEAVE_REQUEST_TYPE_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "leave_request_table", CODE_LEAVE_REQUEST_TABLE);
        /**
         * 巡检功能相关的code
         */
        uriMatcher.addURI(PROVIDER_NAME, "patrol_task/patrol_record", CODE_PATROL_TASK_PATROL_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "patrol_task", CODE_PATROL_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "patrol_record", CODE_PATROL_RECORD);

        uriMatcher.addURI(PROVIDER_NAME, "qpi_user", CODE_QPI_USER);
        // Registered with the literal 60, the value that query's IRREGULAR_DEVICE_DISTINCT_PROJECT
        // case handles.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_user/distinct", 60);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_definition", CODE_QPI_DEFINITION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_sign", CODE_QPI_SIGN);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_order", CODE_QPI_REPAIR_ORDER);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record", CODE_QPI_REPAIR_RECORD);
        // The distinct path maps to 37, whose query case is a join of orders and definitions
        // rather than a plain distinct read.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_order/distinct", CODE_QPI_REPAIR_ORDER_QPI_DEFINITION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_order/qpi_definition", CODE_QPI_REPAIR_ORDER_QPI_DEFINITION_ID);
        // UriMatcher compares segments in order, so a URI must list these five tables in exactly
        // this sequence. Code 135 registers the same names in another order.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/qpi_definition/qpi_repair_order/qpi_action/qpi_satisfaction", CODE_QPI_REPAIR_QPI_REPAIR_ORDER_ACTION_ATISFACTION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/qpi_repair_order", CODE_QPI_REPAIR_QPI_REPAIR_ORDER);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_order/#", CODE_QPI_REPAIR_ORDER_ID);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/#", CODE_QPI_REPAIR_RECORD_ID);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/qpi_cate", CODE_QPI_REPAIR_RECORD_QPI_CATE);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_cate", CODE_QPI_CATE);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_cate/qpi_cate_project", CODE_QPI_CATE_PROJECT);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_service", CODE_QPI_SERVICE);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_action", CODE_QPI_ACTION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_satisfaction", CODE_QPI_SATISFACTION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_depart", CODE_QPI_DEPART);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_city", CODE_QPI_CITY);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_device_level", CODE_QPI_DEVICE_LEVEL);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_brand", CODE_QPI_BRAND);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_device_model", CODE_QPI_DEVICE_MODEL);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_area", CODE_QPI_AREA);
        uriMatcher.addURI(PROVIDER_NAME, "device_table", CODE_DEVICE_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "relative_device", CODE_RELATIVE_DEVICE);

        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor", CODE_EQUIPMENT_INFOR);
        // Both distinct paths start with equipment_infor/equipment_task. The extra equipment_task
        // segment separates code 77 from code 76.
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/equipment_task/distinct", CODE_EQUIPMENT_INFOR_TASK_DISTINCT_DISTINCT);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/distinct", CODE_EQUIPMENT_INFOR_TASK_DISTINCT);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_task", CODE_EQUIPMENT_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_record", CODE_EQUIPMENT_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/equipment_record", CODE_EQUIPMENT_INFOR_TASK_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_task/equipment_record", CODE_EQUIPMENT_TASK_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task", CODE_EQUIPMENT_INFOR_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_infor", CODE_EQUIPMENT_INFOR_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "equipaddr_ruleinfor", CODE_EQUIPADDR_RULEINFOR);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_task/equipaddr_ruleinfor", CODE_EQUIPMENT_TASK_RULEINFOR);
        uriMatcher.addURI(PROVIDER_NAME, "inventory_cate", CODE_INVENTORY_CATE);
        uriMatcher.addURI(PROVIDER_NAME, "inventory_good", CODE_INVENTORY_GOOD);
        uriMatcher.addURI(PROVIDER_NAME, "project_good", CODE_PROJECT_GOOD);
        uriMatcher.addURI(PROVIDER_NAME, "good_order", CODE_GOOD_ORDER);
        uriMatcher.addURI(PROVIDER_NAME, "building_table", CODE_BUILDING);
        uriMatcher.addURI(PROVIDER_NAME, "location_table", CODE_LOCATION);
        // 72 is a join path whose query reads the FROM expression from selectionArgs[0]. No write
        // method handles 72.
        uriMatcher.addURI(PROVIDER_NAME, "inventory_good/project_good", CODE_INVENTORY_GOOD_PROJECT_GOOD);
        uriMatcher.addURI(PROVIDER_NAME, "location_table/equipment_task", CODE_EQUIPMENT_TASK_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, "equipstate_infor", CODE_EQUIPSTATE_INFOR);

        uriMatcher.addURI(PROVIDER_NAME, "equiproute_infor", CODE_EQUIPROUTE_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "routeaddr_infor", CODE_ROUTEADDR_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "routeaddr_infor/equipment_task/location_table", CODE_ROUTEADDR_INFOR_EQUIPMENT_TASK_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/location_table", CODE_EQUIPMENT_INFOR_EQUIPMENT_TASK_LOCATION);
        // Four segments, code 83. query supplies no join of its own for it and takes the tables
        // from selectionArgs[0].
        uriMatcher.addURI(PROVIDER_NAME, "location_table/equipment_infor/equipment_task/equipment_record", CODE_EQUIPMENT_TASK_LOCATION_EQUIPMENT_RECORD);

        // The doubled segment gives code 85, a DISTINCT read over a caller-supplied FROM
        // expression.
        uriMatcher.addURI(PROVIDER_NAME, "inventory_cate/inventory_cate", CODE_INVENTORY_CATE_CATE);

        uriMatcher.addURI(PROVIDER_NAME, "checkObjectTable", CODE_QPI_CHECK_OBJECT);

        uriMatcher.addURI(PROVIDER_NAME, "feedback_order", CODE_FEEDBACK_ORDER);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_record", CODE_FEEDBACK_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_users", CODE_FEEDBACK_USERS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_order/qpi_repair_order", CODE_FEEDBACK_ORDER_REPAIR_ORDER);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_order/qpi_repair_order/qpi_repair_record", CODE_FEEDBACK_ORDER_REPAIR_ORDER_REPAIR_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "sign_type", CODE_SIGN_TYPE);
        uriMatcher.addURI(PROVIDER_NAME, "sign_area", CODE_SIGN_AREA);

        uriMatcher.addURI(PROVIDER_NAME, "inspect_task", CODE_INSPECT_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_task/equipment_infor/project_table", CODE_INSPECT_TASK_EQUIPMENT_INFOR_PROJECT_TABLE);

        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_record", CODE_EQUIPMENT_EQUIPMENT_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/inspect_task", CODE_EQUIPMENT_INSPECT_TASK);

        // Code 99, another four-table path answered only by query with a caller-supplied FROM
        // expression.
        uriMatcher.addURI(PROVIDER_NAME, "equipment_record/inspect_task/equipment_infor/project_table", CODE_PROJECT_INSPECT_TASK_EQUIPMENT_INFOR_PROJECT_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "project_version", CODE_PROJECT_VERSION);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_task/equipment_record/equipment_infor", CODE_INSPECT_EQUIPMENT_EQUIPMENT_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_road", CODE_INSPECT_ROAD);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_standard", CODE_INSPECT_STANDARD);
        uriMatcher.addURI(PROVIDER_NAME, "asserts_table", CODE_ASSET_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "checkPointScanTable", CODE_CHECK_POINT_SCAN_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/qpi_definition", CODE_QPI_REPAIR_RECORD_QPI_DEFINITION);
        uriMatcher.addURI(PROVIDER_NAME, "store_table", CODE_STORE_TABLE);

        uriMatcher.addURI(PROVIDER_NAME, "qpi_mission/qpi_mission_detail", CODE_QPI_MISSION_QPI_MISSION_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_record", CODE_INSPECT_RECORD);
        //userActionTable
        uriMatcher.addURI(PROVIDER_NAME, "userActionTable", CODE_USER_ACTION);
        uriMatcher.addURI(PROVIDER_NAME, "version_info_of_feedback", CODE_VERSION_INFO_OF_FEEDBACK);

        uriMatcher.addURI(PROVIDER_NAME, "closeTaskReasonTable", CODE_CLOSE_TASK_REASON);
        uriMatcher.addURI(PROVIDER_NAME, "crash_table", CODE_CRASH_RECORD);

        uriMatcher.addURI(PROVIDER_NAME, "sysSettingTable", CODE_SYS_SETTING);

        uriMatcher.addURI(PROVIDER_NAME, "inspect_task/equipment_record", CODE_INSPECT_TASK_EQUIPMENT_RECORD);

        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/qpi_attachments", CODE_REPAIR_RECORD_QPI_ATTACHMENTS);

        uriMatcher.addURI(PROVIDER_NAME, "qpi_duty_location", CODE_QPI_DUTY_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_duty_location/qpi_task", CODE_QPI_DUTY_LOCATION_QPI_TASK);

        uriMatcher.addURI(PROVIDER_NAME, "inspect_task/inspect_road", CODE_INSPECT_TASK_INSPECT_ROAD);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_subStandard", CODE_QPI_SUBSTANDARD);

        uriMatcher.addURI(PROVIDER_NAME, "machine_room", CODE_MACHINE_ROOM);
        uriMatcher.addURI(PROVIDER_NAME, "fault_code", CODE_FAULT_CODE);

        // Registered as project_table/project_version. query answers 121 with an unconditioned
        // comma join of the two tables.
        uriMatcher.addURI(PROVIDER_NAME, "project_table/project_version", CODE_PROJECT_VERSION_PROJECT_TABLE);
		
		uriMatcher.addURI(PROVIDER_NAME, "knowledge_base", CODE_KNOWLEDGE_BASE);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_engine_room", CODE_QPI_ENGINE_ROOM);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_device_system", CODE_QPI_DEVICE_SYSTEM);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_user_recent", CODE_QPI_USER_RECENT);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_user_condition", CODE_QPI_USER_CONDITION);
        uriMatcher.addURI(PROVIDER_NAME, "post_detail", CODE_QPI_DETAIL_POST);
        // The segment order picks the join's left table. qpi_task/qpi_detail (132) keeps every
        // task, and qpi_detail/qpi_task (21) keeps every detail.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/qpi_detail", CODE_QPI_TASK_QPI_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/inspect_standard", CODE_RELATION_EQUIPMENT_STANDARD);
        // Code 135. query has no fixed tables for it and reads the FROM expression from
        // selectionArgs[0].
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/qpi_action/qpi_definition/qpi_repair_order/qpi_satisfaction", CODE_QPI_DETAIL_ONE_GROUP);
        // Last registration, code 137. All four switches have a case for it on qpi_patrol.
        uriMatcher.addURI(PROVIDER_NAME,"qpi_patrol", CODE_QPI_PATROL);


    }

    /**
     * Runs at provider start, before any other call. getWritableDatabase creates the file and runs
     * DatabaseHelper.onCreate on first use, or onUpgrade when the stored version is below 124, so
     * all schema work happens here. The handle then stays open for the provider's life.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        qpiDB = dbHelper.getWritableDatabase();
        // Reports whether a handle was obtained; the rest of the provider uses qpiDB directly.
        return qpiDB != null;
    }

    /**
     * Returns null for every URI, registered or not, so callers get no MIME type from this
     * provider.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }





	/**
	 * query's own names for the same numbers. For example, QPI_TASK_JOIN_QPI_LIST is 14, the value
	 * CODE_QPI_TASK_QPI_LIST registers for qpi_task/qpi_list.
	 */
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
	/**
	 * For 11 the query case only sets DISTINCT and adds no GROUP BY. Rows are therefore
	 * deduplicated over whatever projection the caller passes.
	 */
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
	/**
	 * 37 is registered for qpi_repair_order/distinct. Its query case is a DISTINCT INNER JOIN of
	 * orders and definitions.
	 */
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
	/**
	 * 60 comes from the literal in the addURI call for qpi_user/distinct.
	 */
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
	/**
	 * 76 and 77 are the two equipment joins; the names describe device relations, and the path
	 * strings carry the distinct segment.
	 */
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
	/**
	 * 110 reads version_info_of_feedback.
	 */
	private static final int MAIN_PAGE_TIPS = 110;
	private static final int USER_ACTION_TABLE = 111;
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
	/**
	 * 134 is equipment_infor/inspect_standard. Its FROM expression comes from selectionArgs[0].
	 */
	private static final int RECORD_JOIN_EQUIPMENT_JOIN_TASK = 134;
	/**
	 * 135 is the five-name repair path whose tables come from selectionArgs[0].
	 */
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
		// A new builder per call, so the tables, DISTINCT flag and id restriction set in the
		// switch apply to this call only. The builder is not put in strict mode, and the
		// repair-record grouping case below relies on that to close parentheses inside the
		// selection.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Read on every query. userIdSmall and userAccount are used only by the cases that build a
		// user-restricted join or filter, where they are written into the SQL text between single
		// quotes rather than bound as arguments.
		SharedPreferences settings = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String userIdSmall = settings.getString("userId", "");
		String userAccount = settings.getString("userAccount", "");
		Cursor c = null;
		// An unregistered URI matches -1 and reaches default, which leaves the builder without
		// tables.
		switch (uriMatcher.match(uri)) {
			case QPI_TASK_JOIN_QPI_LIST:
				StringBuilder taskJoinList = new StringBuilder();
				// INNER JOIN with the userId test inside ON. A task row appears only when a
				// qpi_list row with its qpiId belongs to the current user, and once for each such
				// list row.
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
				// SQLiteQueryBuilder keeps only the last setTables value, so the join string set
				// on the next line is what reaches the FROM clause.
				qb.setTables("qpi_task,qpi_list");
				qb.setTables(taskJoinList.toString());
				if(AppUtils.isEmpty(sortOrder)){
					// qpiCode is a TEXT column, so this order compares text: codes '10' and '9'
					// come out as '10', then '9'. The QPI_LIST case casts to integer instead.
					sortOrder = "qpi_list.qpiCode asc ";
				}
				// Replaces the caller's projection on every call, so no other columns can be
				// requested through this URI.
				projection = new String[]{"qpi_task.*", "qpi_list.qpiCode"
						, "qpi_list.categorySubdivesion"};
				break;
			case QPI_TASKS:
				qb.setTables("qpi_task");
				if (AppUtils.isEmpty(sortOrder)) {
					// Default order only when the caller passes none. _id follows insertion order
					// because AUTOINCREMENT hands out increasing values.
					sortOrder = "_id";
				}
				break;
			case QPI_TASKS_GROUP_BY_QPIID:
				// No GROUP BY and no default order; duplicates are removed only across the columns
				// the caller projects.
				qb.setDistinct(true);
				qb.setTables("qpi_task");
				break;
			case QPI_TASKS_ID:
				qb.setTables("qpi_task");
				// The id comes from path segment 1: qpi_task/42 gives _id = 42. The condition from
				// appendWhere is ANDed with any caller selection, and the matcher has already
				// ensured the segment is all digits.
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				break;
			case QPI_DETAILS:
				qb.setTables("qpi_detail");
				// The same default as QPI_TASKS, written as an explicit null or empty-string test.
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
				// DISTINCT compares whole projected rows. With every column projected, _id differs
				// on each row, so duplicates are removed only when the caller projects fewer
				// columns.
				qb.setDistinct(true);
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_USERS_ID:
				qb.setTables("qpi_users");
				// Same id extraction as the qpi_task case: segment 1 of qpi_users/<digits>.
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				if (sortOrder == null || "".equals(sortOrder)) {
					sortOrder = "_id";
				}
				break;
			case QPI_LIST:
				qb.setTables("qpi_list");
				if (sortOrder == null || "".equals(sortOrder)) {
					// The cast makes '9' sort before '10'. A qpiCode that does not start with
					// digits casts to 0 and sorts first.
					sortOrder = "CAST (qpiCode AS integer)";
				}
				break;
			case QPI_LIST_GROUP_ID:
				// As with qpi_colleague, DISTINCT only folds rows when the projection leaves out
				// _id.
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
				// Overwrites any caller order, so attachment rows always come back by _id.
				sortOrder = "_id";
				break;
			case QPI_ATTACHMENTS_ID:
				qb.setTables("qpi_attachments");
				qb.appendWhere("_id = "
						+ uri.getPathSegments().get(1));
				break;
			case QPI_VERSIONS:
				qb.setTables("qpi_version");
				// Always by _id; the caller's order is discarded.
				sortOrder = "_id";
				break;
			case QPI_PROJECT:
				qb.setTables("project_table");
				qb.setDistinct(true);
				// DISTINCT plus a forced _id order. Because _id is unique, rows fold only if the
				// caller narrows the projection.
				sortOrder = "_id";
				break;
			case QPI_MISSION:
				qb.setTables("qpi_mission");
				if (AppUtils.isEmpty(sortOrder)) {
					// missionStartDate is TEXT, so ascending order is textual. It matches
					// chronological order only when every value uses the same fixed-width format.
					sortOrder = "missionStartDate asc";
				}
				break;
			case QPI_MISSION_DETAIL:
				qb.setTables("qpi_mission_detail");
				if (AppUtils.isEmpty(sortOrder)) {
					// missionDetailSubmitTime is also TEXT and sorts as text.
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
					// Same textual date ordering as the mission cases, on companyTaskStartDate.
					sortOrder = "companyTaskStartDate asc";
				}
				break;
			case QPI_DEATIL_JOIN_QPI_TASK:
				StringBuilder deatilTaskList = new StringBuilder();
				// LEFT JOIN keeps details whose serverTaskId has no task; their task columns come
				// back null.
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
				// Projection and order are both forced: all detail columns plus five task columns,
				// earliest detail submitTime first.
				projection = new String[]{"qpi_detail.*", "qpi_task.taskFrom",
						"qpi_task.qpiId",
						"qpi_task.taskCompanyScore",
						"qpi_task.domain",
						"qpi_task.category"};
				sortOrder = "qpi_detail.submitTime asc";
				break;
			case QPI_TASK_LEFT_JOIN_QPI_DETAIL:
				StringBuilder taskList = new StringBuilder();
				// Neither projection nor order is set here. Column names such as serverTaskId,
				// userAccount and submitTime exist in both tables, and SQLite rejects such a name
				// as ambiguous unless the selection qualifies it.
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
				// The same table and default order as COMPANY_TASK, with DISTINCT over the
				// caller's projection.
				qb.setDistinct(true);
				qb.setTables("company_task");
				if (AppUtils.isEmpty(sortOrder)) {
					sortOrder = "companyTaskStartDate asc";
				}
				break;
			case QPI_TASK_JOIN_PROJECT:
				StringBuilder taskJoinProject = new StringBuilder();
				// The join compares qpi_task.project, not qpi_task.projectId, with
				// project_table.projectId. Tasks without a matching project row are left out.
				taskJoinProject.append("qpi_task")
						.append(" INNER JOIN ")
						.append("project_table")
						.append(" ON(").append("qpi_task").append(".project=")
						.append("project_table").append(".projectId)");
				qb.setTables("qpi_task,project_table");
				qb.setTables(taskJoinProject.toString());
				// The default projection applies only when the caller passes none. The order below
				// is forced either way.
				if (projection == null) {
					projection = new String[]{"qpi_task.*", "project_table.*"};
				}
				sortOrder = "qpi_task.submitTime asc";
				break;
			case FIX_TASK_SOURCE:
				qb.setTables("fix_task_source");
				if (AppUtils.isEmpty(sortOrder)) {
					// Alphabetical by source name when no order is given.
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
					// Newest operate time first by default, compared as text.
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
				// The tables from here to the leave-request cases have no default order, so rows
				// come back in whatever order SQLite produces when the caller gives none.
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
				// Every condition sits in the ON clause of a LEFT JOIN, so the conditions only
				// decide which task matches a list row. Each qpi_list row is still returned, with
				// null task columns when no task passes. taskCloseStatus NOT IN ('1','2') yields
				// NULL rather than true for a NULL status, so the IS NULL test is what admits
				// tasks whose status was never set.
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
				// With the projection reduced to qpi_list.*, DISTINCT folds a list row matched by
				// several tasks into one row. Three open tasks on one qpiId still yield a single
				// list row.
				qb.setDistinct(true);
				if(AppUtils.isEmpty(sortOrder)){
					// serverTaskId descending puts list rows with a matched task ahead of rows
					// without one, because SQLite sorts NULL lowest and so last in DESC. qpiCode
					// then breaks ties as text.
					sortOrder = "qpi_task.serverTaskId desc, qpi_list.qpiCode asc ";
				}
				// Forced projection: only list columns come back, whatever the caller asked for.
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
				// INNER JOIN, so orders whose receiptState equals no definitionId are left out.
				// DISTINCT then removes duplicate joined rows over the caller's projection.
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
				// Both joins are LEFT, so every order survives. The device join also requires
				// equipment_infor.userId to equal the current user; without such a row deviceCode
				// comes back null.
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
					// Newest orders first unless the caller sorts; submitDate is TEXT and compares
					// as text.
					sortOrder = "qpi_repair_order.submitDate desc";
				}
				if(projection == null){
					// The default projection takes every order and definition column, which
					// includes an _id from each table, plus deviceCode from the device join.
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
				// Always newest record first; the caller's order is replaced.
				sortOrder = "qpi_repair_record.submitDate desc";
				break;
			case QPI_REPAIR_RECORD_JOIN_QPI_REPAIR_ORDER:
				StringBuilder recordJoinOrder = new StringBuilder();
				// INNER JOIN: only records whose repairOrderId has an order row come back.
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
				// The order is always record submitDate ascending; only the projection honours the
				// caller.
				sortOrder = "qpi_repair_record.submitDate asc";
				break;
			case FEEDBACK_RECORD_REPAIR_RECORD:
				qb.setDistinct(true);
				StringBuilder joinRecordInfo = new StringBuilder();
				// Two INNER JOINs. A record appears only when its repair order exists and at least
				// one feedback order points at that repair order.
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
				// Only the join string set next reaches the FROM clause.
				qb.setTables("feedback_order,qpi_repair_orderqpi_repair_record");
				qb.setTables(joinRecordInfo.toString());
				// With only record columns projected, DISTINCT folds the repeats the join creates.
				// Two feedback orders on the same repair order with three records give six joined
				// rows and three results.
				projection = new String[]{"qpi_repair_record.*"};
				break;
			case QPI_REPAIR_RECORD:
				qb.setTables("qpi_repair_record");
				break;
			case REPAIR_RECORD_JOIN_ATTATCHMENTS:
				StringBuilder recordJoinAttatchments = new StringBuilder();
				// Attachments are linked by storing the record's repairRecordId in
				// serverTaskDetailId. The INNER JOIN returns one row per attachment.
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
				// Links a record to the category row whose cateId equals its thirdCateId. Records
				// without such a category are left out.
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
				// Definition, action and satisfaction are LEFT JOINs and may be null per record.
				// The repair order is an INNER JOIN, so records without an order are dropped.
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
			    // The default applies only when sortOrder is null. An empty string passes through
			    // and the query then has no ORDER BY. sortNum orders the records and submitDate
			    // breaks ties.
			    if(sortOrder == null){
                    sortOrder = "qpi_repair_record.sortNum asc ,qpi_repair_record.submitDate asc";
                }
                if(projection == null){
				    // The default projection names four order columns and three definition
				    // columns, adds the record's submitDate a second time as submitDt, and then
				    // every action, satisfaction and record column.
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
				if(selection == null || !selection.toLowerCase().contains("group by")) {
					// The builder wraps the selection as WHERE (selection). With selection
					// qpi_repair_order.repairOrderId='5' the query becomes WHERE
					// (qpi_repair_order.repairOrderId='5')group by
					// (qpi_repair_record.repairRecordId), and the builder's own closing
					// parenthesis ends the GROUP BY. A null selection becomes 1=1 so the clause
					// stays well formed. A selection that already contains group by, in any case,
					// is passed through, and the caller must close it the same way.
					selection = (selection == null ? "1=1" : selection) + ")group by (qpi_repair_record.repairRecordId";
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
					// DISTINCT across the full row. Ordering falls back to province, then name,
					// both descending.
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
				// Both tables are restricted to the current user inside the ON clause of an INNER
				// JOIN. A category appears only when its qpi_cate row and its qpi_cate_project row
				// both carry that userId.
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
					// Alphabetical by category name unless the caller sorts.
					sortOrder = "qpi_cate.cateName asc";
				}
				if(projection == null){
					// Default projection: every column of both tables, so _id, cateId and userId
					// appear twice.
					projection = new String[]{"qpi_cate_project.*","qpi_cate.*"};
				}
				break;
			case QPI_CATE:
				qb.setTables("qpi_cate");
				// Adds the user filter when the selection is empty or lacks the text userId.
				// Selection cateParentId='3' becomes cateParentId='3' AND userId='<id from
				// preferences>'. A selection that already names userId is used unchanged.
				if(AppUtils.isEmpty(selection) || !selection.contains("userId")){
					String queryAccount = AppUtils.isEmpty(selection) ? "" : selection + " AND ";
					selection = queryAccount+""+"userId='"+userIdSmall+"'";
				}
				break;
			case PATROL_TASK_RECORD:
				qb.setTables("patrol_task,patrol_record");
				// The caller's first selection argument becomes the FROM expression verbatim,
				// replacing the placeholder table list set just above.
				qb.setTables(selectionArgs[0].toString());
				// The fixed projection reads record columns through the alias r, so the FROM
				// expression must alias patrol_record as r or the query fails.
				projection = new String[]{"patrol_task.*",
						"r.recordId",
						"r.submitTime",
						"r.patrolStatus",
						"r.patrolDetail",
						"r.receiptsId",
						"r.followId",
						"r.followName"};
				// Cleared so the table expression is not also bound to ? placeholders. The
				// selection must therefore carry its values as literal text.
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
				// The test is case-sensitive and looks for userId, while the added filter is on
				// dbUserId. Selection userType='2' becomes userType='2' AND dbUserId='<id>'. A
				// selection containing userId, such as userId='7', is used as given, with no
				// dbUserId restriction.
				if(selection == null || !selection.contains("userId")){
					String queryAccount = AppUtils.isEmpty(selection) ? "" : selection + " AND ";
					selection = queryAccount+""+"dbUserId='"+userIdSmall+"'";
				}
				break;
			case QPI_USER_RECENT_JOIN_USER:
				StringBuilder recentJoinUser = new StringBuilder();
				// A recent entry matches a user row whose projectId equals its own, or whose
				// projectId list holds it between commas: ',12,34,' matches 34, but '12,34' does
				// not. userId and userType must also be equal.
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
				// The same dbUserId rule as QPI_USER, with DISTINCT over the caller's projection.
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
				// Caller-supplied FROM expression, read DISTINCT.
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
				// equipment_infor appears twice, under the aliases equipment_one and
				// equipment_two. equipment_one is a device named as parentId by a task, and
				// equipment_two is that device's own parent.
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
				// Only the join string set next reaches the FROM clause.
				qb.setTables("equipment_infor,equipment_task,equipment_task");
				qb.setTables(pointJoinDevice.toString());
				break;
			case RELATIVE_DEVICE_DEVICEID:
				qb.setDistinct(true);
				StringBuilder deviceJoinTask = new StringBuilder();
				// INNER JOIN keeps devices that are the parentId of at least one equipment_task
				// row. DISTINCT folds the repeats when several tasks share a parent, as long as
				// the projection leaves out task columns that differ.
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
				// Every case that reads selectionArgs[0] has this precondition: the array must
				// hold at least one element. A null array throws NullPointerException and an empty
				// one throws ArrayIndexOutOfBoundsException.
				qb.setTables(selectionArgs[0].toString());
				// Cleared so the table expression is not bound as an argument; other values must
				// sit in the selection text.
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
				// Caller-supplied FROM expression; the placeholder list names equipment_infor
				// twice.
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
				// DISTINCT read over a caller-supplied FROM expression.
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
					// Ascending by locationName, compared as text.
					sortOrder = "locationName ASC ";
				}
				break;
			case ROUTE_ADDR_DEVICE_TASK:
				qb.setTables("location_table,equipment_task");
				// Caller-supplied FROM expression, with the arguments cleared afterwards.
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
	        case DEVICETASK_DEVICE_LOCATION:
	            qb.setTables("equipment_task,equipment_infor,location_table");
                // Caller-supplied FROM expression.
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
				// Caller-supplied FROM expression.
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
				// DISTINCT over the caller's projection.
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
				// LEFT JOIN keeps missions without details. DISTINCT folds repeated rows only over
				// the columns the caller projects.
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
				// Caller-supplied FROM expression.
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
				// LEFT JOIN keeps tasks without roads. DISTINCT folds repeats only across the
				// projected columns.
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
				// Caller-supplied FROM expression; the same rule holds for each case through
				// USERACC_QPIID_TASKID_EQUIPMENT.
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
				// DISTINCT over the caller's projection of project_version.
				qb.setDistinct(true);
				qb.setTables("project_version");
				break;
			case QPI_SIGN:
				qb.setTables("qpi_sign");
	            break;
	        case INSPECT_ROAD:
	        	// DISTINCT over the caller's projection of inspect_road.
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
				// INNER JOIN: feedback orders without a matching repair order are left out.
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
				// Default projection: every column of both tables.
				if(projection == null){
					projection = new String[]{"feedback_order.*","qpi_repair_order.*"};
				}
				break;
			case TASK_JOIN_DUTY_LOCATION:
				StringBuilder qpiJoinDutyLocation = new StringBuilder();
				// All four equalities sit in the INNER JOIN's ON clause, so a duty location
				// appears once per task that matches on every one of them.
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
				// A comma join without a condition is a cross product: 3 project rows and 4
				// project_version rows give 12 rows. The selection has to tie them, e.g.
				// project_table.projectId = project_version.projectId.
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
				// Caller-supplied FROM expression.
				qb.setTables(selectionArgs[0].toString());
				selectionArgs = null;
				break;
			case REPAIR_RECORD_JOIN:
				// Caller-supplied FROM expression; the placeholder list set just above is replaced
				// by it.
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
			// Leaves the builder without tables, and the call still goes on to qb.query.
			default:
				break;
		}
		// groupBy and having are always null here; the only grouping comes from the text appended
		// to the selection in case 39. The cursor is returned open, and the caller must close it.
		c = qb.query(qpiDB, projection, selection, selectionArgs, null, null,
				sortOrder);
		return c;
	}



    /**
     * Runs a batch of operations against qpiDB as one transaction and returns null instead of
     * results when an operation fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        // Locks the list object the caller passes in, so only batches sharing that list are
        // serialized by it.
        synchronized (operations) {
            // Opened before delegating, so every insert, update and delete the batch triggers runs
            // on qpiDB inside one transaction, and they commit together or not at all.
            qpiDB.beginTransaction();
            ContentProviderResult[] contentProviderResults = null;
            try {
                // ContentProvider.applyBatch calls this provider's insert, update or delete for
                // each operation in list order, and resolves back-references to earlier results.
                contentProviderResults = super.applyBatch(operations);
                // Reached only when every operation returned normally; it marks the transaction
                // for commit at endTransaction.
                qpiDB.setTransactionSuccessful();
            } catch (OperationApplicationException e) {
                // An OperationApplicationException, such as an expected row count not being met,
                // ends here. The transaction is rolled back and the caller gets null, so callers
                // must check for null.
                contentProviderResults = null;
            } catch (IndexOutOfBoundsException e) {
                // A back-reference to a result index that does not exist also ends as a rollback
                // and a null return.
                contentProviderResults = null;
            } finally {
                // Commits only if setTransactionSuccessful ran. Any other exception, such as the
                // SQLException from insert or the IllegalArgumentException from an unknown delete
                // or update URI, still rolls back here and then propagates.
                qpiDB.endTransaction();
            }
            return contentProviderResults;
        }
    }

    /**
     * Inserts one row into the table named by the URI's code and returns that URI with the new row
     * id appended, or throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Starts at 0 so the default branch, which inserts nothing, falls through to the exception
        // below. SQLiteDatabase.insert returns -1 on failure, which fails the same
        // greater-than-zero test.
        long rowId = 0;

        switch (uriMatcher.match(uri)) {
            case TASK_TABLE:
                // Each case passes the caller's values straight to the table with no column checks
                // or defaults added here.
                rowId = qpiDB.insert("qpi_task", null, values);
                break;
            case DETAIL_TABLE:
                rowId = qpiDB.insert("qpi_detail", null, values);
                break;
            case USERS_TABLE:
                rowId = qpiDB.insert("qpi_users", null, values);
                break;
            case QPI_LIST_TABLE:
                rowId = qpiDB.insert("qpi_list", null, values);
                break;
            case ATTACHMENTS_TABLE:
                rowId = qpiDB.insert("qpi_attachments", null, values);
                break;
            case QPI_VERSION_TABLE:
                rowId = qpiDB.insert("qpi_version", null, values);
                break;
            case COLLEAGUE_TABLE:
                rowId = qpiDB.insert("qpi_colleague", null, values);
                break;
            case PROJECT_TABLE:
                rowId = qpiDB.insert("project_table", null, values);
                break;
            case MISSION_TABLE:
                rowId = qpiDB.insert("qpi_mission", null, values);
                break;
            case MISSION_DETAIL_TABLE:
                rowId = qpiDB.insert("qpi_mission_detail", null, values);
                break;
            case COMPANY_TASK_TABLE:
                rowId = qpiDB.insert("company_task", null, values);
                break;
            case FIX_TASK_SOURCE_TABLE:
                rowId = qpiDB.insert("fix_task_source", null, values);
                break;
            case FIX_SERVICE_TYPE_TABLE:
                rowId = qpiDB.insert("fix_service_type", null, values);
                break;
            case FIX_TASK_TABLE:
                rowId = qpiDB.insert("fix_task", null, values);
                break;
            case FIX_TASK_DETAIL_TABLE:
                rowId = qpiDB.insert("fix_task_detail", null, values);
                break;
            case TIME_CHANGE_RECORD_TABLE:
                rowId = qpiDB.insert("time_change_record_table", null, values);
                break;
            case POSITION_TABLE:
                rowId = qpiDB.insert("position_table", null, values);
                break;
            case PROBLEM_TYPE_TABLE:
                rowId = qpiDB.insert("problem_type_table", null, values);
                break;
            case LEAVE_REQUEST_TYPE_TABLE:
                rowId = qpiDB.insert("leave_request_type_table", null, values);
                break;
            case LEAVE_REQUEST_TABLE:
                rowId = qpiDB.insert("leave_request_table", null, values);
                break;
            case USER_TABLE:
                rowId = qpiDB.insert("qpi_user", null, values);
                break;
            case DEFINITION_TABLE:
                rowId = qpiDB.insert("qpi_definition", null, values);
                break;
            case REPAIR_ORDER_TABLE:
                rowId = qpiDB.insert("qpi_repair_order", null, values);
                break;
            case REPAIR_RECORD_TABLE:
                rowId = qpiDB.insert("qpi_repair_record", null, values);
                break;
            case CATE_TABLE:
                rowId = qpiDB.insert("qpi_cate", null, values);
                break;
            case PATROL_TASK_STAMP:
                rowId = qpiDB.insert("patrol_task", null, values);
                break;
            case PATROL_RECORD_STAMP:
                rowId = qpiDB.insert("patrol_record", null, values);
                break;
            case ACTION_TABLE:
                rowId = qpiDB.insert("qpi_action", null, values);
                break;
            case CITY_TABLE:
                rowId = qpiDB.insert("qpi_city", null, values);
                break;
            case DEVICE_LEVEL_TABLE:
                rowId = qpiDB.insert("qpi_device_level", null, values);
                break;
            case BRAND_TABLE:
                rowId = qpiDB.insert("qpi_brand", null, values);
                break;
            case DEVICE_MODEL_TABLE:
                rowId = qpiDB.insert("qpi_device_model", null, values);
                break;
            case EQUIPMENT_TASK_STAMP:
                rowId = qpiDB.insert("equipment_task", null, values);
                break;
            case EQUIPMENT_RECORD_STAMP:
                rowId = qpiDB.insert("equipment_record", null, values);
                break;
            case EQUIPMENT_INFOR_STAMP:
                rowId = qpiDB.insert("equipment_infor", null, values);
                break;
            case AREA_TABLE:
                rowId = qpiDB.insert("qpi_area", null, values);
                break;
            case DEVICE_TABLE:
                rowId = qpiDB.insert("device_table", null, values);
                break;
            case RELATIVE_DEVICE_TABLE:
                rowId = qpiDB.insert("relative_device", null, values);
                break;
            case SERVICE_TABLE:
                rowId = qpiDB.insert("qpi_service", null, values);
                break;
            case EQUIPMENT_ADDR_RULE_STAMP:
                rowId = qpiDB.insert("equipaddr_ruleinfor", null, values);
                break;
            case STORE_INVENTORY_CATE_STAMP:
                rowId = qpiDB.insert("inventory_cate", null, values);
                break;
            case STORE_INVENTORY_GOOD_STAMP:
                rowId = qpiDB.insert("inventory_good", null, values);
                break;
            case STORE_PROJECT_GOOD_STAMP:
                rowId = qpiDB.insert("project_good", null, values);
                break;
            case STORE_GOOD_ORDER_STAMP:
                rowId = qpiDB.insert("good_order", null, values);
                break;
            case BUILDING_TABLE:
                rowId = qpiDB.insert("building_table", null, values);
                break;
            case LOCATION_TABLE:
                rowId = qpiDB.insert("location_table", null, values);
                break;
            case SATISFACTION_TABLE:
                rowId = qpiDB.insert("qpi_satisfaction", null, values);
                break;
            case EQUIP_STATE_INFOR_STAMP:
                rowId = qpiDB.insert("equipstate_infor", null, values);
                break;
            case EQUIP_ROUTE_INFOR_STAMP:
                rowId = qpiDB.insert("equiproute_infor", null, values);
                break;
            case EQUIP_ROUTE_ADDR_STAMP:
                rowId = qpiDB.insert("routeaddr_infor", null, values);
                break;
            case DEPART_TABLE:
                rowId = qpiDB.insert("qpi_depart", null, values);
                break;
            case CHECK_OBJECT_TABLE:
                rowId = qpiDB.insert("checkObjectTable", null, values);
                break;
            case SIGN_TABLE:
                rowId = qpiDB.insert("qpi_sign", null, values);
                break;
            case FEEDBACK_ORDER_TABLE:
                rowId = qpiDB.insert("feedback_order", null, values);
                break;
            case FEEDBACK_RECORD_TABLE:
                rowId = qpiDB.insert("feedback_record", null, values);
                break;
            case FEEDBACK_USERS_TABLE:
                rowId = qpiDB.insert("feedback_users", null, values);
                break;
            case SIGN_TYPE_TABLE:
                rowId = qpiDB.insert("sign_type", null, values);
                break;
            case INSPECT_TASK_STAMP:
                rowId = qpiDB.insert("inspect_task", null, values);
                break;
            case INSPECT_PROJECT_VERSION_STAMP:
                rowId = qpiDB.insert("project_version", null, values);
                break;
            case INSPECT_ROAD_STAMP:
                rowId = qpiDB.insert("inspect_road", null, values);
                break;
            case INSPECT_STANDARD_STAMP:
                rowId = qpiDB.insert("inspect_standard", null, values);
                break;
            case ASSERT_TABLE:
                rowId = qpiDB.insert("asserts_table", null, values);
                break;
            case CHECK_POINT_SCAN_TABLE:
                rowId = qpiDB.insert("checkPointScanTable", null, values);
                break;
            case STORE_HOUSE_TABLE_STAMP:
                rowId = qpiDB.insert("store_table", null, values);
                break;
            case INSPECT_RECORD_STAMP:
                rowId = qpiDB.insert("inspect_record", null, values);
                break;
            case VERSION_INFO_OF_FEEDBACK_TABLE:
                rowId = qpiDB.insert("version_info_of_feedback", null, values);
                break;
            case USER_ACTION_STAMP:
                rowId = qpiDB.insert("userActionTable", null, values);
                break;
            case CRASH_TABLE:
                rowId = qpiDB.insert("crash_table", null, values);
                break;
            case CLOSE_TASK_REASON:
                rowId = qpiDB.insert("closeTaskReasonTable", null, values);
                break;
            case SYS_SETTING_TABLE_STAMP:
                rowId = qpiDB.insert("sysSettingTable", null, values);
                break;
            case QPI_DUTY_LOCATION_STAMP:
                rowId = qpiDB.insert("qpi_duty_location", null, values);
                break;
            case MACHINE_ROOM_STAMP:
                rowId = qpiDB.insert("machine_room", null, values);
                break;
            case FAULT_CODE_STAMP:
                rowId = qpiDB.insert("fault_code", null, values);
                break;
            case QPI_SUB_STANDARD_STAMP:
                rowId = qpiDB.insert("qpi_subStandard", null, values);
                break;
            case CATE_WITH_PROJECT_TABLE:
                rowId = qpiDB.insert("qpi_cate_project", null, values);
                break;
            case ENGINE_ROOM_TABLE:
                rowId = qpiDB.insert("qpi_engine_room", null, values);
                break;
            case DEVICE_SYSTEM_TABLE:
                rowId = qpiDB.insert("qpi_device_system", null, values);
                break;
            case KNOWLEDGE_BASE_STAMP:
                rowId = qpiDB.insert("knowledge_base", null, values);
                break;
            case USER_RECENT_TABLE:
                rowId = qpiDB.insert("qpi_user_recent", null, values);
                break;
            case USER_CONDITION_TABLE:
                rowId = qpiDB.insert("qpi_user_condition", null, values);
                break;
            case POST_DETAIL_TABLE:
                rowId = qpiDB.insert("post_detail", null, values);
                break;
            case SIGN_AREA_STAMP:
                rowId = qpiDB.insert("sign_area", null, values);
                break;
            case COMPANY_STANDARD_TABLE_NAME:
                rowId = qpiDB.insert("company_standard_table", null, values);
                break;
            case PATROL_PERSON_TABLE:
                rowId = qpiDB.insert("qpi_patrol", null, values);
                break;
            default:
                // Logs and continues; rowId is still 0, so the method then throws SQLException
                // naming the URI.
                Log.e("error", "go to default");
                break;
        }
        if (rowId > 0) {
            return ContentUris.withAppendedId(uri, rowId);
        }
        // This is also the result for join and id URIs, which have no case here.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes rows from the table named by the URI's code and returns the number removed; unknown
     * codes throw.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int count;

        switch (uriMatcher.match(uri)) {
            case TASK_TABLE:
                // Logs the caller's where clause under an empty tag before deleting.
                Log.i("", "delete TASK_TABLE:" + where);
                // The qpi_task_deleted trigger removes the task's qpi_detail rows with the same
                // serverTaskId and userAccount, and each of those removes its attachments. The
                // returned count includes only qpi_task rows.
                count = qpiDB.delete("qpi_task", where, selectionArgs);
                break;
            case TASK_TABLE_ID:
                // Segment 1 of qpi_task/<digits>, guaranteed by the matcher to be digits.
                String id1 = uri.getPathSegments().get(1);
                // The caller's where is wrapped in parentheses, so an OR cannot reach past the id.
                // With id 5 and where a=1 OR b=2 the clause is _id = 5 AND (a=1 OR b=2).
                count = qpiDB.delete("qpi_task",
                        "_id = " + id1
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        selectionArgs);
                break;
            case DETAIL_TABLE:
                Log.i("", "delete DETAIL_TABLE:" + where);
                // Each deleted detail row removes its attachments through the
                // qpi_task_detail_deleted trigger.
                count = qpiDB.delete("qpi_detail", where, selectionArgs);
                break;
            case DETAIL_TABLE_ID:
                String id2 = uri.getPathSegments().get(1);
                count = qpiDB.delete("qpi_detail",
                        "_id = " + id2
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        selectionArgs);
                break;
            case USERS_TABLE:
                // A null where deletes every row of the table and returns the number removed.
                count = qpiDB.delete("qpi_users", where, selectionArgs);
                break;
            case QPI_LIST_TABLE:
                count = qpiDB.delete("qpi_list", where, selectionArgs);
                break;
            case QPI_LIST_TABLE_ID:
                String id3 = uri.getPathSegments().get(1);
                count = qpiDB.delete("qpi_list",
                        "_id = " + id3
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        selectionArgs);
                break;
            case ATTACHMENTS_TABLE:
                count = qpiDB.delete("qpi_attachments", where, selectionArgs);
                break;
            case QPI_VERSION_TABLE:
                count = qpiDB.delete("qpi_version", where, selectionArgs);
                break;
            case COLLEAGUE_TABLE:
                count = qpiDB.delete("qpi_colleague", where, selectionArgs);
                break;
            case PROJECT_TABLE:
                count = qpiDB.delete("project_table", where, selectionArgs);
                break;
            case MISSION_TABLE:
                count = qpiDB.delete("qpi_mission", where, selectionArgs);
                break;
            case MISSION_DETAIL_TABLE:
                count = qpiDB.delete("qpi_mission_detail", where, selectionArgs);
                break;
            case COMPANY_TASK_TABLE:
                count = qpiDB.delete("company_task", where, selectionArgs);
                break;
            case FIX_TASK_SOURCE_TABLE:
                count = qpiDB.delete("fix_task_source", where, selectionArgs);
                break;
            case FIX_SERVICE_TYPE_TABLE:
                count = qpiDB.delete("fix_service_type", where, selectionArgs);
                break;
            case FIX_TASK_TABLE:
                count = qpiDB.delete("fix_task", where, selectionArgs);
                break;
            case FIX_TASK_DETAIL_TABLE:
                count = qpiDB.delete("fix_task_detail", where, selectionArgs);
                break;
            case TIME_CHANGE_RECORD_TABLE:
                count = qpiDB.delete("time_change_record_table", where, selectionArgs);
                break;
            case POSITION_TABLE:
                count = qpiDB.delete("position_table", where, selectionArgs);
                break;
            case PROBLEM_TYPE_TABLE:
                count = qpiDB.delete("problem_type_table", where, selectionArgs);
                break;
            case LEAVE_REQUEST_TYPE_TABLE:
                count = qpiDB.delete("leave_request_type_table", where, selectionArgs);
                break;
            case LEAVE_REQUEST_TABLE:
                count = qpiDB.delete("leave_request_table", where, selectionArgs);
                break;
            case USER_TABLE:
                count = qpiDB.delete("qpi_user", where, selectionArgs);
                break;
            case DEFINITION_TABLE:
                count = qpiDB.delete("qpi_definition", where, selectionArgs);
                break;
            case REPAIR_ORDER_TABLE:
                count = qpiDB.delete("qpi_repair_order", where, selectionArgs);
                break;
            case REPAIR_RECORD_TABLE:
                count = qpiDB.delete("qpi_repair_record", where, selectionArgs);
                break;
            case CATE_TABLE:
                count = qpiDB.delete("qpi_cate", where, selectionArgs);
                break;
            case PATROL_TASK_STAMP:
                count = qpiDB.delete("patrol_task", where, selectionArgs);
                break;
            case PATROL_RECORD_STAMP:
                count = qpiDB.delete("patrol_record", where, selectionArgs);
                break;
            case ACTION_TABLE:
                count = qpiDB.delete("qpi_action", where, selectionArgs);
                break;
            case CITY_TABLE:
                count = qpiDB.delete("qpi_city", where, selectionArgs);
                break;
            case DEVICE_LEVEL_TABLE:
                count = qpiDB.delete("qpi_device_level", where, selectionArgs);
                break;
            case BRAND_TABLE:
                count = qpiDB.delete("qpi_brand", where, selectionArgs);
                break;
            case DEVICE_MODEL_TABLE:
                count = qpiDB.delete("qpi_device_model", where, selectionArgs);
                break;
            case EQUIPMENT_TASK_STAMP:
                count = qpiDB.delete("equipment_task", where, selectionArgs);
                break;
            case EQUIPMENT_RECORD_STAMP:
                count = qpiDB.delete("equipment_record", where, selectionArgs);
                break;
            case EQUIPMENT_INFOR_STAMP:
                // The only delete that also records an audit entry.
                count = qpiDB.delete("equipment_infor", where, selectionArgs);
                // The two log calls differ only in whether the arguments are appended; the check
                // keeps a null array out of the message.
                if (selectionArgs == null)
                    UserActionLog.log("SBXJ", "Storage", "delete equipment_infor"
                            + " table count " + count + " where " + where + ""
                            + " args ");
                else
                    UserActionLog.log("SBXJ", "Storage", "delete equipment_infor"
                            + " table count " + count + " where " + where + ""
                            + " args " + Arrays.toString(selectionArgs));
                break;
            case AREA_TABLE:
                count = qpiDB.delete("qpi_area", where, selectionArgs);
                break;
            case DEVICE_TABLE:
                count = qpiDB.delete("device_table", where, selectionArgs);
                break;
            case RELATIVE_DEVICE_TABLE:
                count = qpiDB.delete("relative_device", where, selectionArgs);
                break;
            case SERVICE_TABLE:
                count = qpiDB.delete("qpi_service", where, selectionArgs);
                break;
            case EQUIPMENT_ADDR_RULE_STAMP:
                count = qpiDB.delete("equipaddr_ruleinfor", where, selectionArgs);
                break;
            case STORE_INVENTORY_CATE_STAMP:
                count = qpiDB.delete("inventory_cate", where, selectionArgs);
                break;
            case STORE_INVENTORY_GOOD_STAMP:
                count = qpiDB.delete("inventory_good", where, selectionArgs);
                break;
            case STORE_PROJECT_GOOD_STAMP:
                count = qpiDB.delete("project_good", where, selectionArgs);
                break;
            case STORE_GOOD_ORDER_STAMP:
                count = qpiDB.delete("good_order", where, selectionArgs);
                break;
            case BUILDING_TABLE:
                count = qpiDB.delete("building_table", where, selectionArgs);
                break;
            case LOCATION_TABLE:
                count = qpiDB.delete("location_table", where, selectionArgs);
                break;
            case SATISFACTION_TABLE:
                count = qpiDB.delete("qpi_satisfaction", where, selectionArgs);
                break;
            case EQUIP_STATE_INFOR_STAMP:
                count = qpiDB.delete("equipstate_infor", where, selectionArgs);
                break;
            case EQUIP_ROUTE_INFOR_STAMP:
                count = qpiDB.delete("equiproute_infor", where, selectionArgs);
                break;
            case EQUIP_ROUTE_ADDR_STAMP:
                count = qpiDB.delete("routeaddr_infor", where, selectionArgs);
                break;
            case DEPART_TABLE:
                count = qpiDB.delete("qpi_depart", where, selectionArgs);
                break;
            case CHECK_OBJECT_TABLE:
                count = qpiDB.delete("checkObjectTable", where, selectionArgs);
                break;
            case SIGN_TABLE:
                count = qpiDB.delete("qpi_sign", where, selectionArgs);
                break;
            case FEEDBACK_ORDER_TABLE:
                count = qpiDB.delete("feedback_order", where, selectionArgs);
                break;
            case FEEDBACK_RECORD_TABLE:
                count = qpiDB.delete("feedback_record", where, selectionArgs);
                break;
            case FEEDBACK_USERS_TABLE:
                count = qpiDB.delete("feedback_users", where, selectionArgs);
                break;
            case SIGN_TYPE_TABLE:
                count = qpiDB.delete("sign_type", where, selectionArgs);
                break;
            case INSPECT_TASK_STAMP:
                count = qpiDB.delete("inspect_task", where, selectionArgs);
                break;
            case INSPECT_PROJECT_VERSION_STAMP:
                count = qpiDB.delete("project_version", where, selectionArgs);
                break;
            case INSPECT_ROAD_STAMP:
                count = qpiDB.delete("inspect_road", where, selectionArgs);
                break;
            case INSPECT_STANDARD_STAMP:
                count = qpiDB.delete("inspect_standard", where, selectionArgs);
                break;
            case ASSERT_TABLE:
                count = qpiDB.delete("asserts_table", where, selectionArgs);
                break;
            case CHECK_POINT_SCAN_TABLE:
                count = qpiDB.delete("checkPointScanTable", where, selectionArgs);
                break;
            case STORE_HOUSE_TABLE_STAMP:
                count = qpiDB.delete("store_table", where, selectionArgs);
                break;
            case INSPECT_RECORD_STAMP:
                count = qpiDB.delete("inspect_record", where, selectionArgs);
                break;
            case VERSION_INFO_OF_FEEDBACK_TABLE:
                count = qpiDB.delete("version_info_of_feedback", where, selectionArgs);
                break;
            case USER_ACTION_STAMP:
                count = qpiDB.delete("userActionTable", where, selectionArgs);
                break;
            case CRASH_TABLE:
                count = qpiDB.delete("crash_table", where, selectionArgs);
                break;
            case CLOSE_TASK_REASON:
                count = qpiDB.delete("closeTaskReasonTable", where, selectionArgs);
                break;
            case SYS_SETTING_TABLE_STAMP:
                count = qpiDB.delete("sysSettingTable", where, selectionArgs);
                break;
            case QPI_DUTY_LOCATION_STAMP:
                count = qpiDB.delete("qpi_duty_location", where, selectionArgs);
                break;
            case MACHINE_ROOM_STAMP:
                count = qpiDB.delete("machine_room", where, selectionArgs);
                break;
            case FAULT_CODE_STAMP:
                count = qpiDB.delete("fault_code", where, selectionArgs);
                break;
            case QPI_SUB_STANDARD_STAMP:
                count = qpiDB.delete("qpi_subStandard", where, selectionArgs);
                break;
            case CATE_WITH_PROJECT_TABLE:
                count = qpiDB.delete("qpi_cate_project", where, selectionArgs);
                break;
            case ENGINE_ROOM_TABLE:
                count = qpiDB.delete("qpi_engine_room", where, selectionArgs);
                break;
            case DEVICE_SYSTEM_TABLE:
                count = qpiDB.delete("qpi_device_system", where, selectionArgs);
                break;
            case KNOWLEDGE_BASE_STAMP:
                count = qpiDB.delete("knowledge_base", where, selectionArgs);
                break;
            case USER_RECENT_TABLE:
                count = qpiDB.delete("qpi_user_recent", where, selectionArgs);
                break;
            case USER_CONDITION_TABLE:
                count = qpiDB.delete("qpi_user_condition", where, selectionArgs);
                break;
            case POST_DETAIL_TABLE:
                count = qpiDB.delete("post_detail", where, selectionArgs);
                break;
            case SIGN_AREA_STAMP:
                count = qpiDB.delete("sign_area", where, selectionArgs);
                break;
            case COMPANY_STANDARD_TABLE_NAME:
                count = qpiDB.delete("company_standard_table", where, selectionArgs);
                break;
            case PATROL_PERSON_TABLE:
                count = qpiDB.delete("qpi_patrol", where, selectionArgs);
                break;
            default:
                // Unlike insert, an unknown URI throws IllegalArgumentException before any
                // database call.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }
	

	/** UriMatcher codes **/

	private static final int REQUEST_TASK = 1;
	/**
	 * The REQUEST_* constants are update's names for the matcher codes. REQUEST_TASK_POST is 2,
	 * the code of qpi_task/<digits>.
	 */
	private static final int REQUEST_TASK_POST = 2;
	private static final int REQUEST_DETAIL = 3;
	private static final int REQUEST_DETAIL_POST = 4;
	/**
	 * 5 is qpi_users. Code 6, the id path of qpi_users, has no REQUEST constant, so updating
	 * qpi_users/<id> throws IllegalArgumentException.
	 */
	private static final int REQUEST_USER = 5;
	

	/**
	 * 7 and 8 are qpi_list and its id path; 11, 12 and 14 have no constant here, so the distinct
	 * and join paths cannot be updated.
	 */
	private static final int REQUEST_LIST = 7;
	private static final int REQUEST_LIST_POST = 8;
	private static final int REQUEST_ATTACHMENT = 9;
	private static final int REQUEST_ATTACHMENT_POST = 10;
	
	private static final int REQUEST_VERSION = 13;

	private static final int REQUEST_COLLEAGUE = 15;
	private static final int REQUEST_PROJECT = 16;
	
	private static final int REQUEST_MISSION = 17;
	private static final int REQUEST_MISSION_DETAIL = 18;
	
	private static final int REQUEST_COMPANY_TASK = 20;
	private static final int REQUEST_FIX_TASK_SOURCE = 24;
	
	private static final int REQUEST_FIX_SERVICE_TYPE = 25;
	private static final int REQUEST_FIX_TASK = 26;
	private static final int REQUEST_FIX_TASK_DETAIL = 27;
	private static final int REQUEST_TIME_CHANGE = 28;
	private static final int REQUEST_POSITION = 29;
	
	private static final int REQUEST_PROBLEM_TYPE = 30;
	private static final int REQUEST_LEAVE_REQUEST_TYPE = 31;
	private static final int REQUEST_LEAVE_REQUEST = 32;
	
	private static final int REQUEST_DEFINITION = 34;
	private static final int REQUEST_REPAIR_ORDER = 35;
	private static final int REQUEST_REPAIR_RECORD = 36;
	/**
	 * 41 and 42 are the id paths of repair orders and repair records.
	 */
	private static final int REQUEST_REPAIR_ORDER_POST = 41;
	private static final int REQUEST_REPAIR_RECORD_POST = 42;
	
	private static final int REQUEST_CATE = 43;
	
	private static final int REQUEST_PATROL_TASK = 45;
	private static final int REQUEST_PATROL_RECORD = 46;
	
	private static final int REQUEST_ACTION = 47;
	private static final int REQUEST_CITY = 48;
	private static final int REQUEST_DEVICE_LEVEL = 49;
	private static final int REQUEST_BRAND = 50;
	private static final int REQUEST_DEVICE_MODEL = 51;
	
	private static final int REQUEST_EQUIPMENT_TASK = 52;
	private static final int REQUEST_EQUIPMENT_RECORD = 53;
	private static final int REQUEST_EQUIPMENT_INFOR = 54;
	
	private static final int REQUEST_AREA = 57;
	private static final int REQUEST_DEVICE_TABLE = 58;
	private static final int REQUEST_RELATIVE_DEVICE = 59;
	
	private static final int REQUEST_SERVICE = 63;
	
	private static final int REQUEST_EQUIPADDR_RULES = 65;
	
	private static final int REQUEST_INVENTORY_CATE = 66;
	private static final int REQUEST_INVENTORY_GOOD = 67;
	private static final int REQUEST_PROJECT_GOOD = 68;
	private static final int REQUEST_GOOD_ORDER = 69;
	private static final int REQUEST_BUILDING = 70;
	private static final int REQUEST_LOCATION = 71;
	private static final int REQUEST_SATISFACTION = 74;
	private static final int REQUEST_EQUIPSTATE_INFOR = 75;
	private static final int REQUEST_EQUIPROUTE_INFOR = 79;
	private static final int REQUEST_ROUTEADDR_INFOR = 80;
	private static final int REQUEST_DEPART = 84;
	private static final int REQUEST_CHECK_OBJECT = 87;
	private static final int REQUEST_SIGN = 88;
	private static final int REQUEST_FEEDBACK_ORDER = 89;
	private static final int REQUEST_FEEDBACK_RECORD = 90;
	private static final int REQUEST_FEEDBACK_USERS = 91;
	private static final int REQUEST_SIGN_TYPE = 94;
	private static final int REQUEST_INSPECT_TASK = 95;
	private static final int REQUEST_PROJECT_VERSION = 100;
	private static final int REQUEST_INSPECT_ROAD = 102;
	private static final int REQUEST_INSPECT_STANDARD = 103;
	private static final int REQUEST_ASSERTS_TABLE = 104;

	private static final int REQUEST_CHECKPOINT_SCAN = 105;

	private static final int REQUEST_STORE_TABLE = 107;

	private static final int REQUEST_INSPECT_RECORD = 109;
	private static final int REQUEST_VERSION_INFO_OF_FEEDBACK = 110;

	private static final int REQUEST_USER_ACTION = 111;
	private static final int REQUEST_CLOSE_TASK_REASON = 113;

	private static final int REQUEST_SYS_SETTING = 114;

	private static final int REQUEST_Duty_Location = 117;
	
	private static final int REQUEST_MACHINEROOM = 119;

	private static final int REQUEST_FAULTCODE = 120;

	private static final int REQUEST_SUBSTANDARD = 123;
	
	private static final int REQUEST_CATE_PROJECT = 124;
	private static final int REQUEST_ENGINE_ROOM = 126;
	private static final int REQUEST_DEVICE_SYSTEM = 127;
	private static final int REQUEST_KNOWLEDGE_BASE = 128;
	private static final int REQUEST_USER_RECENT= 129;
	private static final int REQUEST_POST_DETAIL = 131;
	private static final int REQUEST_SIGN_AREA = 133;
	private static final int REQUEST_COMPANY_STANDARD = 136;
	private static final int REQUEST_PATROL = 137;

	
	/**
	 * Updates rows in the table named by the URI's code and returns how many changed. Id paths add
	 * an _id condition; unknown codes throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Holds SQLiteDatabase.update's count of changed rows. It stays 0 only when nothing
		// matched, because every unknown code throws instead.
		int updateNums = 0;
		switch (uriMatcher.match(uri)) {
		case REQUEST_TASK:
			// A null selection updates every row of qpi_task.
			updateNums = qpiDB.update("qpi_task", values, selection,
					selectionArgs);
			break;
		case REQUEST_TASK_POST:
			// # admits any number of digits. Long.parseLong turns 007 into 7, and throws
			// NumberFormatException once the value passes Long.MAX_VALUE, as with a 20-digit id.
			String rid = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
			// The caller's selection is wrapped in parentheses, so with id 5 and selection a=1 OR
			// b=2 the clause becomes _id = 5 AND (a=1 OR b=2).
			updateNums = qpiDB.update(
					"qpi_task",
					values,
					"_id = "
							+ rid
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case REQUEST_DETAIL:
			updateNums = qpiDB.update("qpi_detail", values, selection,
					selectionArgs);
			break;
		case REQUEST_DETAIL_POST:
			// Reuses rid, declared in the earlier case, because all cases of a switch share one
			// block scope.
			rid = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
			updateNums = qpiDB.update(
					"qpi_detail",
					values,
					"_id = "
							+ rid
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case REQUEST_USER:
			updateNums = qpiDB.update("qpi_users", values, selection,
					selectionArgs);
			break;

		case REQUEST_LIST:
			updateNums = qpiDB.update("qpi_list", values, selection,
					selectionArgs);
			break;
		case REQUEST_LIST_POST:
			rid = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
			updateNums = qpiDB.update(
					"qpi_list",
					values,
					"_id = "
							+ rid
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case REQUEST_ATTACHMENT:
			updateNums = qpiDB.update("qpi_attachments", values, selection,
					selectionArgs);
			break;
		case REQUEST_ATTACHMENT_POST:
			rid = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
			updateNums = qpiDB.update(
					"qpi_attachments",
					values,
					"_id = "
							+ rid
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case REQUEST_VERSION:
			updateNums = qpiDB.update("qpi_version", values, selection,
					selectionArgs);
			break;
		
		case REQUEST_COLLEAGUE:
			updateNums = qpiDB.update("qpi_colleague", values, selection,
					selectionArgs);
			break;
		case REQUEST_PROJECT:
			updateNums = qpiDB.update("project_table", values, selection,
					selectionArgs);
			break;
		case REQUEST_MISSION:
			updateNums = qpiDB.update("qpi_mission", values, selection,
					selectionArgs);
			break;
		case REQUEST_MISSION_DETAIL:
			updateNums = qpiDB.update("qpi_mission_detail", values, selection,
					selectionArgs);
			break;
		case REQUEST_COMPANY_TASK:
			updateNums = qpiDB.update("company_task", values, selection,
					selectionArgs);
			break;
		case REQUEST_FIX_TASK_SOURCE:
			updateNums = qpiDB.update("fix_task_source", values, selection,
					selectionArgs);
			break;
		case REQUEST_FIX_SERVICE_TYPE:
			updateNums = qpiDB.update("fix_service_type", values, selection,
					selectionArgs);
			break;
		case REQUEST_FIX_TASK:
			updateNums = qpiDB.update("fix_task", values, selection,
					selectionArgs);
			break;
		case REQUEST_FIX_TASK_DETAIL:
			updateNums = qpiDB.update("fix_task_detail", values, selection,
					selectionArgs);
			break;
		case REQUEST_TIME_CHANGE:
			updateNums = qpiDB.update("time_change_record_table", values,
					selection, selectionArgs);
			break;
		case REQUEST_POSITION:
			updateNums = qpiDB.update("position_table", values,
					selection, selectionArgs);
			break;
		case REQUEST_PROBLEM_TYPE:
			updateNums = qpiDB.update("problem_type_table", values,
					selection, selectionArgs);
			break;
		case REQUEST_LEAVE_REQUEST_TYPE:
			updateNums = qpiDB.update("leave_request_type_table", values,
					selection, selectionArgs);
			break;
		case REQUEST_LEAVE_REQUEST:
			updateNums = qpiDB.update("leave_request_table", values,
					selection, selectionArgs);
			break;
		case REQUEST_DEFINITION:
			updateNums = qpiDB.update("qpi_definition", values,
					selection, selectionArgs);
			break;
		case REQUEST_REPAIR_ORDER:
			updateNums = qpiDB.update("qpi_repair_order", values,
					selection, selectionArgs);
			break;
		case REQUEST_REPAIR_RECORD:
			updateNums = qpiDB.update("qpi_repair_record", values,
					selection, selectionArgs);
			break;
		case REQUEST_REPAIR_ORDER_POST:
			// _id is declared here and reused in the record case below, again through the switch's
			// shared scope.
			String _id = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
			updateNums = qpiDB.update(
					"qpi_repair_order",
					values,
					"_id = "
							+ _id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case REQUEST_REPAIR_RECORD_POST:
			_id = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
			updateNums = qpiDB.update(
					"qpi_repair_record",
					values,
					"_id = "
							+ _id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case REQUEST_CATE:
			updateNums = qpiDB.update("qpi_cate", values, selection,
					selectionArgs);
			break;
		case REQUEST_PATROL_TASK:
			updateNums = qpiDB.update("patrol_task", values, selection,
					selectionArgs);
			break;
		case REQUEST_PATROL_RECORD:
			updateNums = qpiDB.update("patrol_record", values, selection,
					selectionArgs);
			break;
		case REQUEST_ACTION:
			updateNums = qpiDB.update("qpi_action", values, selection,
					selectionArgs);
			break;
		case REQUEST_CITY:
			updateNums = qpiDB.update("qpi_city", values, selection,
					selectionArgs);
			break;
		case REQUEST_DEVICE_LEVEL:
			updateNums = qpiDB.update("qpi_device_level", values, selection,
					selectionArgs);
			break;
		case REQUEST_BRAND:
			updateNums = qpiDB.update("qpi_brand", values, selection,
					selectionArgs);
			break;
		case REQUEST_DEVICE_MODEL:
			updateNums = qpiDB.update("qpi_device_model", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_EQUIPMENT_TASK:
			updateNums = qpiDB.update("equipment_task", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_EQUIPMENT_RECORD:
			updateNums = qpiDB.update("equipment_record", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_EQUIPMENT_INFOR:
			updateNums = qpiDB.update("equipment_infor", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_EQUIPADDR_RULES:
			updateNums = qpiDB.update("equipaddr_ruleinfor", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_DEVICE_TABLE:
			updateNums = qpiDB.update("device_table", values, selection,
					selectionArgs);
			break;
		case REQUEST_AREA:
			updateNums = qpiDB.update("qpi_area", values, selection,
					selectionArgs);
			break;
		case REQUEST_RELATIVE_DEVICE:
			updateNums = qpiDB.update("relative_device", values, selection,
					selectionArgs);
			break;
		case REQUEST_SERVICE:
			updateNums = qpiDB.update("qpi_service", values, selection,
					selectionArgs);
			break;
		case REQUEST_INVENTORY_CATE:
			updateNums = qpiDB.update("inventory_cate", values, selection,
					selectionArgs);
			break;
		case REQUEST_INVENTORY_GOOD:
			updateNums = qpiDB.update("inventory_good", values, selection,
					selectionArgs);
			break;
		case REQUEST_PROJECT_GOOD:
			updateNums = qpiDB.update("project_good", values, selection,
					selectionArgs);
			break;
		case REQUEST_GOOD_ORDER:
			updateNums = qpiDB.update("good_order", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_BUILDING:
			updateNums = qpiDB.update("building_table", values, selection,
					selectionArgs);
			break;
		case REQUEST_LOCATION:
			updateNums = qpiDB.update("location_table", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_SATISFACTION:
			updateNums = qpiDB.update("qpi_satisfaction", values, selection,
					selectionArgs);
			break;
			
		case REQUEST_EQUIPSTATE_INFOR:
			updateNums = qpiDB.update("equipstate_infor", values, selection,
					selectionArgs);
			break;
	case REQUEST_EQUIPROUTE_INFOR:
			updateNums = qpiDB.update("equiproute_infor", values, selection,
					selectionArgs);
			break;
	case REQUEST_ROUTEADDR_INFOR:
			updateNums = qpiDB.update("routeaddr_infor", values, selection,
					selectionArgs);
			break;
		case REQUEST_DEPART:
			updateNums = qpiDB.update("qpi_depart", values, selection,
					selectionArgs);
			break;
		case REQUEST_CHECK_OBJECT:
			updateNums = qpiDB.update("checkObjectTable", values, selection,
					selectionArgs);
			break;
		case REQUEST_SIGN:
			updateNums = qpiDB.update("qpi_sign", values, selection,
					selectionArgs);
			break;
		case REQUEST_FEEDBACK_ORDER:
			updateNums = qpiDB.update("feedback_order", values, selection,
					selectionArgs);
			break;
		case REQUEST_FEEDBACK_RECORD:
			updateNums = qpiDB.update("feedback_record", values, selection,
					selectionArgs);
			break;
		case REQUEST_FEEDBACK_USERS:
			updateNums = qpiDB.update("feedback_users", values, selection,
					selectionArgs);
			break;
		case REQUEST_SIGN_TYPE:
			updateNums = qpiDB.update("sign_type", values, selection,
					selectionArgs);
			break;
		case REQUEST_INSPECT_TASK:
			updateNums = qpiDB.update("inspect_task", values, selection,
					selectionArgs);
			break;
		case REQUEST_PROJECT_VERSION:
			updateNums = qpiDB.update("project_version", values, selection,
					selectionArgs);
			break;
		case REQUEST_INSPECT_ROAD:
			updateNums = qpiDB.update("inspect_road", values, selection,
					selectionArgs);
			break;
		case REQUEST_INSPECT_STANDARD:
			updateNums = qpiDB.update("inspect_standard", values, selection, selectionArgs);
			break;
		case REQUEST_ASSERTS_TABLE:
			updateNums = qpiDB.update("asserts_table", values, selection, selectionArgs);
			break;
		case REQUEST_CHECKPOINT_SCAN:
			updateNums = qpiDB.update("checkPointScanTable", values, selection, selectionArgs);
			break;
		case REQUEST_STORE_TABLE:
			updateNums = qpiDB.update("store_table", values, selection, selectionArgs);
			break;
		case REQUEST_INSPECT_RECORD:
			updateNums = qpiDB.update("inspect_record", values, selection, selectionArgs);
			break;
		case REQUEST_VERSION_INFO_OF_FEEDBACK:
			updateNums = qpiDB.update("version_info_of_feedback", values, selection, selectionArgs);
			break;
		case REQUEST_USER_ACTION :
			updateNums = qpiDB.update("userActionTable", values, selection, selectionArgs);
			break;
		case REQUEST_CLOSE_TASK_REASON :
			updateNums = qpiDB.update("closeTaskReasonTable", values, selection, selectionArgs);
			break;
		case REQUEST_SYS_SETTING :
			updateNums = qpiDB.update("sysSettingTable", values, selection, selectionArgs);
			break;
		case REQUEST_Duty_Location :
			updateNums = qpiDB.update("qpi_duty_location", values, selection, selectionArgs);
			break;
		case REQUEST_MACHINEROOM :
			updateNums = qpiDB.update("machine_room", values, selection, selectionArgs);
			break;
		case REQUEST_FAULTCODE:
			updateNums = qpiDB.update("fault_code", values, selection, selectionArgs);
			break;
		case REQUEST_SUBSTANDARD:
			updateNums = qpiDB.update("qpi_subStandard", values, selection, selectionArgs);
			break;
		case REQUEST_CATE_PROJECT:
			updateNums = qpiDB.update("qpi_cate_project", values, selection, selectionArgs);
			break;
		case REQUEST_ENGINE_ROOM:
			updateNums = qpiDB.update("qpi_engine_room", values, selection, selectionArgs);
			break;
		case REQUEST_DEVICE_SYSTEM:
			updateNums = qpiDB.update("qpi_device_system", values, selection, selectionArgs);
			break;
		case REQUEST_KNOWLEDGE_BASE:
			updateNums = qpiDB.update("knowledge_base", values, selection, selectionArgs);
			break;
		case REQUEST_USER_RECENT:
			updateNums = qpiDB.update("qpi_user_recent", values, selection, selectionArgs);
			break;
		case REQUEST_POST_DETAIL:
			updateNums = qpiDB.update("post_detail", values, selection, selectionArgs);
			break;
		case REQUEST_SIGN_AREA:
			updateNums = qpiDB.update("sign_area", values, selection, selectionArgs);
			break;
		case REQUEST_COMPANY_STANDARD:
			updateNums = qpiDB.update("company_standard_table", values, selection, selectionArgs);
			break;
		case REQUEST_PATROL:
			updateNums = qpiDB.update("qpi_patrol", values, selection, selectionArgs);
			break;
		default:
			// Any code without a case, including every join path and most id paths, throws instead
			// of updating nothing.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return updateNums;
	}
	/**
	 * Created once in the provider's onCreate. SQLiteOpenHelper decides which callback to run when
	 * getWritableDatabase first opens the file.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Database file name and schema version 124; the null factory gives default cursors.
			super(context, "qpiDB.db", null, 124);
		}

		/**
		 * @see com.talvifen.provider.DatabaseTableSchema
		 */

		/**
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// qpi_task rows link to details through serverTaskId and carry the account in
			// userAccount, the pair the delete trigger compares. taskCloseStatus starts at '0',
			// which query's NOT IN ('1','2') test treats as open.
			db.execSQL("create table qpi_task (_id integer primary key autoincrement, "
					+ "serverTaskId TEXT,"
					+ "inspector TEXT,"
					+ "userAccount TEXT,"
					+ "qpiId TEXT,"
					+ "domain TEXT,"
					+ "category TEXT,"
					+ "startTime TEXT,"
					+ "endTime TEXT,"
					+ "submitTime TEXT,"
					+ "uploadStatus TEXT,"
					+ "origin TEXT,"
					+ "project TEXT,"
					+ "status TEXT,"
					+ "score TEXT,"
					+ "frequece TEXT,"
					+ "originaluserAccount TEXT,"
					+ // 原始帐户
					"checkerAccount TEXT,"
					+ // 检查人
					"taskFrom TEXT,"
					+ // 工单来源
					"taskCompanyScore TEXT,"
					+ // 公司创建工单分数
					"taskCompanyTaskId TEXT,"
					+ // 公司创建工单ID
					"projectId TEXT," // 项目ID
					+ "taskPositionId TEXT," + // 手机获得的职位ID
					"taskPositionName TEXT," + // 手机获得的职位名称
					"taskFollowUpAccountList TEXT," + // 跟进人帐号
					"taskMaintainTaskId TEXT," + // 维修工单id
					"taskCloseStatus TEXT DEFAULT '0'," + // 关闭状态
					"mergeTaskId TEXT DEFAULT ''," + // 合并的任务id
					"taskDevicePatrAddrIds TEXT DEFAULT ''," + // 巡检地点 ids
					"scanTimeAddress TEXT DEFAULT ''," + // 巡检地点ID_扫描时间
					"taskTimeOutStatus TEXT DEFAULT ''," + // 巡检地点ID_超时状态
					"taskTodoAddressNum TEXT DEFAULT '0',"
					+ // 该任务一共有多少个待办地点
					"taskDoneAddressNum TEXT DEFAULT '0',"
					+ // 该任务一共有多少个已办地点
					"checkerName TEXT,"
					+ // 检查人名称
					"checkedFlag TEXT,"
					+ // 检查标志
					"taskCoverageRate TEXT DEFAULT '0',"
					+ // 覆盖率
					"isCheckPointMustRecord TEXT DEFAULT '0',"
					+ // 巡检点必须录入
					"taskInterval TEXT DEFAULT '0',"
					+ // 巡检时间间隔
					"taskPatrolDeadline TEXT DEFAULT '',"
					+ // 巡检限制时间
					"isProblem TEXT," + "problemSource TEXT," + "sync TEXT ,"
					+ "localCollectStatus TEXT, " + "createDate TEXT, "
					+ "taskPlatform TEXT, " + "taskDetailStatus TEXT, "
					+ "taskDetailRecord TEXT, "
					+ "taskDetailConclusional TEXT, "
					+ "taskDetailreCheckerAccount TEXT, "
					+ "taskDetailPunishAccount TEXT, "
					+ "taskDetialPunishScore TEXT ,"
					+ "taskDetailDeadLine TEXT ,"
					+ "warningPerson TEXT ," + // 预警人
					"taskMaintainTaskStatus TEXT ,"
					+ // 维修状态
					"problemMoudle TEXT ,"
					+ // 问题来源模块
					"arriveTime TEXT ," + // 到达时间
					"readTime TEXT " + // 阅读时间
					");");

			// Login records; loginStatus defaults to '0', and active is the only INTEGER column.
			db.execSQL("create table qpi_users (_id integer primary key autoincrement, "
					+ "userAccount TEXT,"
					+ "userName TEXT,"
					+ "userId TEXT,"
					+ "password TEXT,"
					+ "projectId TEXT,"
					+ "projectIds TEXT,"
					+ "userPermission TEXT,"
					+ "userArea TEXT,"
					+ "address TEXT," // 登录地点
					+ "projectName TEXT,"
					+ "conPhone TEXT,"
					+ "departId TEXT,"
					+ "departName TEXT,"
					+ "userRoleCode TEXT,"
					+ "receiveTypes TEXT,"
					+ "loginStatus TEXT DEFAULT '0',"
					+ "lastLoginTime TEXT,"
					+ "isMaintainMan TEXT,"
					+ // 是否是维修工单的人
					"isManager TEXT," // 是否是经理
					+ "faceId TEXT,"
					+ "faceRegTime TEXT,"
					+ "status TEXT,"
					+ "active INTEGER"
					+ ");");

			// historyTime is part of the create statement here and is added by the 52 step for
			// older databases.
			db.execSQL("create table qpi_colleague (_id integer primary key autoincrement, "
					+ "userAccount TEXT,"
					+ "userName TEXT,"
					+ "userId TEXT,"
					+ "projectName TEXT,"
					+ "colleagueUserId TEXT, "
					+ "projectId TEXT,"
					+ "relationship TEXT,"
					+ "historyTime TEXT" + ");");

			// qpiCode is TEXT, so query casts it for numeric order. userId ties a list row to a
			// user in the code-14 and code-86 joins.
			db.execSQL("create table qpi_list (_id integer primary key autoincrement, "
					+ "qpiId TEXT,"
					+ "qpiCode TEXT,"
					+ "domain TEXT,"
					+ "category TEXT,"
					+ "score TEXT,"
					+ "range TEXT,"
					+ "satrap TEXT,"
					+ "deptManager TEXT,"
					+ "projectManager TEXT,"
					+ "contentDesc TEXT,"
					+ "checkMethod TEXT,"
					+ "investigate TEXT,"
					+ "qpiproperty TEXT,"
					+ "categorySubdivesion TEXT,"
					+ "companyScore TEXT,"
					+ // 公司扣分
					"companyScoreStandard TEXT,"
					+ "companyCheckMethod TEXT,"
					+ "weight TEXT,"
					+ // qpi权重
					"pointSystems TEXT,"
					+ // 计分制
					"standardFlag TEXT,"
					+ // 是否标准条款
					"checkPoints TEXT,"
					+ // 检查重点级别
					"qpiRegionIds TEXT,"
					+ "qpiRegionNames TEXT,"
					+ "userId TEXT,"
					+ "delFlag TEXT,"
					+ "qpiStandardTemplateId TEXT,"
					+ // 标准库id
					"qpiCoverageRate TEXT DEFAULT '0',"
					+ // 覆盖率
					"isCheckPointMustRecord TEXT DEFAULT '0',"
					+ // 巡检点必须录入
					"qpiInterval TEXT DEFAULT '0',"
					+ // 巡检时间间隔
					"extemdsColumn TEXT DEFAULT '',"
					+ // 扩展字段
					"masterInvestigate TEXT,"
					+ // 主要检查人
					"hasSubQpi TEXT,"
					+ // 非空代表 有子qpi
					"localCollectStatus TEXT " + ");");

			// serverTaskId links a detail to its task, and serverTaskDetailId links it to
			// attachments; each delete trigger compares one of them.
			db.execSQL("create table qpi_detail (_id integer primary key autoincrement, "
					+ "serverTaskId TEXT,"
					+ "serverTaskDetailId TEXT,"
					+ "userAccount TEXT,"
					+ "submitTime TEXT,"
					+ "checkerAccount TEXT,"
					+ "checkerName TEXT,"
					+ "record TEXT,"
					+ "attachments TEXT,"
					+ "conclusion TEXT,"
					+ "opinion TEXT,"
					+ "toPunishScore TEXT,"
					+ "reCheckerAccount TEXT,"
					+ "reCheckerAccountName TEXT,"
					+ "checkType TEXT,"
					+ "status TEXT,"
					+ "punishAccount TEXT,"
					+ "taskDeadline TEXT,"
					+ "taskDetailScore TEXT,"
					+ "problemTypeId TEXT,"
					+ "problemTypeName TEXT,"
					+ "fileId TEXT,"
					+ "punishAccountName TEXT,"
					+ "sync TEXT,"
					+ "longitude TEXT,"
					+ // 经度
					"latitude TEXT,"
					+ // 纬度
					"detailCloseStatus TEXT,"
					+ // detail关闭状态
					"devicePatrAddrIds TEXT,"
					+ // 地点ids
					"scanTimeAddress TEXT DEFAULT '',"
					+ // 巡检地点ID_扫描时间
					"patrolDeadLine TEXT DEFAULT '',"
					+ // 巡检限制时间
					"taskDetailSubTaskId TEXT,"
					+ // 在站外创建detail时用于转工单
					"reviewedUserIds TEXT,"
					+ // 多审核人
					"reviewedUserNames TEXT,"
					+ "taskDetailIsFirst TEXT,"
					+ // 是否为第一次创建
					"extemdsColumn TEXT DEFAULT '',"
					+ "taskDetailPlatform TEXT,"
					+ "taskCloseType TEXT, "
					+ "taskMaintainTaskNum TEXT "
					+ ");");

			// unloadFlag defaults to '0' and fileStatus to '200', both stored as TEXT; doModified
			// is declared integer here.
			db.execSQL("create table qpi_attachments (_id integer primary key autoincrement, "
					+ "serverTaskDetailId TEXT,"
					+ "attachmentType TEXT,"
					+ "userAccount TEXT,"
					+ "netPath TEXT,"
					+ "localPath TEXT,"
					+ "savePath TEXT,"
					+ "status TEXT,"
					+ "fileId TEXT,"
					+ "size TEXT,"
					+ "type TEXT,"
					+ "unloadFlag TEXT DEFAULT '0'," // 上传失败计数
					+ "doModified integer, " // 记录修改操作
					+ "useType TEXT, " // 附件用途
					+ "fileStatus TEXT DEFAULT '200'" // 文件状态
					+ ");");

			// Rows are keyed by type. onUpgrade overwrites the version of types '9' and '10' when
			// it empties qpi_list or equipment_infor.
			db.execSQL("create table qpi_version (_id integer primary key autoincrement, "
					+ "type TEXT,"
					+ "qpiStandardTemplateId TEXT,"
					+ "userAccount TEXT,"
					+ "version TEXT" + ");");

			// 删除任务时删除其detail
			db.execSQL("CREATE TRIGGER qpi_task_deleted BEFORE DELETE ON qpi_task BEGIN DELETE FROM qpi_detail WHERE serverTaskId = OLD.serverTaskId AND userAccount= OLD.userAccount; END;");

			// 删除detail时删除其附件
			db.execSQL("CREATE TRIGGER qpi_task_detail_deleted BEFORE DELETE ON qpi_detail BEGIN DELETE FROM qpi_attachments WHERE serverTaskDetailId = OLD.serverTaskDetailId; END;");

			// historyTime defaults to the empty string. The 22 step empties this table for
			// databases upgraded through it.
			db.execSQL("create table project_table (_id integer primary key autoincrement, "
					+ "projectId TEXT,"
					+ "projectProperty TEXT,"
					+ "projectArea TEXT,"
					+ "projectCode TEXT,"
					+ "projectAreaId TEXT,"
					+ "projectBeaconAddress TEXT,"
					+ "doAuthorize TEXT, "
					+ // 是否授权
					"userId TEXT, "
					+ // 用户id
					"projectName TEXT,"
					+ // 项目名称
					"projectCenterPoint TEXT,"
					+ // 项目中心经纬度
					"projectRailPoints TEXT,"
					+ // 项目地理围栏经纬度
					"historyTime TEXT DEFAULT ''," + // 历史人员更新时间

					"isFaceVerify TEXT " + ");");

			// The four backup columns default to empty strings, so rows inserted without them hold
			// '' rather than NULL.
			db.execSQL("create table company_task (_id integer primary key autoincrement,companyTaskId TEXT,companyTaskTitle TEXT,companyTaskContent TEXT,companyTaskCurrentUserId TEXT,companyTaskUserId TEXT,companyTaskStatus TEXT,companyTaskStartDate TEXT,companyTaskEndDate TEXT,companyTaskBackup1 TEXT DEFAULT '',companyTaskBackup2 TEXT DEFAULT '',companyTaskBackup3 TEXT DEFAULT '',companyTaskBackup4 TEXT DEFAULT '');");

			// The backup columns default to empty strings, like company_task's. missionStartDate
			// is the default sort column.
			db.execSQL("create table qpi_mission (_id integer primary key autoincrement,missionId TEXT,operBehavior TEXT,missionTitle TEXT,missionContent TEXT,missionStartDate TEXT,missionEndDate TEXT,missionQPIIds TEXT,missionQPICodes TEXT,missionStatus TEXT,missionSynStatus TEXT,missionUserAccount TEXT,missionSubmitTime TEXT,missionCurrentUserId TEXT,missionSourceId TEXT,missionSourceName TEXT,missionOwnerId TEXT,missionBackup1 TEXT DEFAULT '',missionBackup2 TEXT DEFAULT '',missionBackup3 TEXT DEFAULT '',missionBackup4 TEXT DEFAULT '');");

			// missionDetailAttachments defaults to '0', and the four backup columns to empty
			// strings.
			db.execSQL("create table qpi_mission_detail (_id integer primary key autoincrement,missionDetailSubmitTime TEXT,missionId TEXT,missionDetailId TEXT,missionDetailsStatus TEXT,missionDetailCheckerUserId TEXT,missionDetailCheckerUserName TEXT,followUpUserId TEXT,missionDetailFollowupUserName TEXT,missionDetailPunishScore TEXT,missionDetailPunishName TEXT,missionDetailCheckType TEXT,missionDetailRecord TEXT,missionDetailConclusion TEXT,missionDetailSuggestion TEXT,missionDetailSynStatus TEXT,missionDetailAttachments TEXT DEFAULT '0',missionDetailUserAccount TEXT,missionDetailDeadline TEXT,missionDetailBackup1 TEXT DEFAULT '',missionDetailBackup2 TEXT DEFAULT '',missionDetailBackup3 TEXT DEFAULT '',missionDetailBackup4 TEXT DEFAULT '');");

			// Lookup of fix task sources, sorted by name on reads.
			db.execSQL("create table fix_task_source (_id integer primary key autoincrement,fixTaskSourceId TEXT,fixTaskSourceName TEXT,fixTaskSourceState TEXT);");

			// Lookup of fix service types, sorted by name on reads.
			db.execSQL("create table fix_service_type (_id integer primary key autoincrement,fixServiceTypeId TEXT,fixServiceTypeName TEXT,fixServiceTypeState TEXT);");

			// fixTaskOperateTime is the default descending sort column on reads.
			db.execSQL("create table fix_task (_id integer primary key autoincrement,fixTaskId TEXT,fixNO TEXT,fixTaskCreateTime TEXT,fixTaskCreateUserId TEXT,fixTaskCreateUserName TEXT,fixTaskFollowUpUserId TEXT,fixTaskFollowUpUserName TEXT,fixTaskLocation TEXT,fixTaskOperateTime TEXT,fixTaskState TEXT,fixTaskCateId TEXT,fixTaskCateName TEXT,fixTaskSourceId TEXT,fixTaskSourceName TEXT,fixServiceTypeId TEXT,fixServiceTypeName TEXT,fixTaskProjectId TEXT,fixTaskProjectName TEXT,fixTaskSync TEXT,fixTaskUserId TEXT);");

			// fixTaskDetailSubmitTime is the default sort column on reads.
			db.execSQL("create table fix_task_detail (_id integer primary key autoincrement,fixTaskDetailId TEXT,fixTaskDetailRecord TEXT,fixTaskDetailSelectState TEXT,fixTaskDetailRecordState TEXT,fixTaskDetailSubmitTime TEXT,fixTaskDetailSubmitUserId TEXT,fixTaskDtetailSubmitUserName TEXT,fixTaskDetailFollowUpUserId TEXT,fixTaskDetailFollowUpUserName TEXT,fixTaskDetailMaterial TEXT,fixTaskDetailMaintainProject TEXT,fixTaskDetailDuration TEXT,fixTaskDetailArtificialPrice TEXT,fixTaskDetailLabourCharges TEXT,fixTaskDetailMarerialPrice TEXT,fixTaskDetailTaskId TEXT,fixTaskDetailSumPrice TEXT,fixTaskDetailSync TEXT);");

			// Before and after values of a time change, plus a sync flag.
			db.execSQL("create table time_change_record_table (_id integer primary key autoincrement,timeChangeRecordUserId TEXT,timeChangeRecordBeforeTime TEXT,timeChangeRecordAfterTime TEXT,timeChangeRecordSync TEXT);");

			// projectId and areaId here were added by the 58 and 116 steps for older databases.
			db.execSQL("create table position_table (_id integer primary key autoincrement,positionId TEXT,positionTitle TEXT,positionUserId TEXT,areaId TEXT,projectId TEXT);");

			// 问题类型表
			db.execSQL("create table problem_type_table (_id integer primary key autoincrement,problemTypeId TEXT,problemTypeName TEXT,problemTypeLimitDay TEXT,problemTypeState TEXT,professional TEXT,profId TEXT,userId TEXT,isMaintain TEXT);");

			// 请假类型表
			db.execSQL("create table leave_request_type_table (_id integer primary key autoincrement,leaveRequestTypeId TEXT,leaveRequestTypeName TEXT,leaveRequestTypeState TEXT);");

			// 请假表
			db.execSQL("create table leave_request_table (_id integer primary key autoincrement,leaveRequestId TEXT,leaveRequestTypeId TEXT,leaveRequestTypeName TEXT,leaveRequestStartTime TEXT,leaveRequestEndTime TEXT,leaveRequestSubmitTime TEXT,leaveRequestDescription TEXT,leaveRequestUserId TEXT,vacationDay TEXT,leaveRequestStatus TEXT DEFAULT '0',leaveRequestSync TEXT);");

			// 巡更task表
			db.execSQL("create table patrol_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,taskVersion TEXT,areaId TEXT,areaName TEXT,taskAddress TEXT,timeInterval TEXT,projectId TEXT,projectName TEXT,taskTime TEXT);");

			// 巡更记录表
			db.execSQL("create table patrol_record (_id integer primary key autoincrement,userId TEXT,taskId TEXT,recordId TEXT,submitTime TEXT,patrolStatus TEXT,patrolDetail TEXT,receiptsId TEXT,followId TEXT,followName TEXT,recordSyncStatus TEXT);");

			// 巡更user表
			db.execSQL("create table qpi_user (_id integer primary key autoincrement,userId TEXT,userAccount TEXT,userName TEXT,userType TEXT,specialtyOne TEXT,specialtyTwo TEXT,specialtyThree TEXT,certificate TEXT,team TEXT,projectId TEXT,workState TEXT,lastCheckType TEXT,professions TEXT,supportCategorys TEXT,projectName TEXT,dbUserId TEXT);");

			// 维修定义表
			db.execSQL("create table qpi_definition (_id integer primary key autoincrement,definitionId TEXT,definitionName TEXT,subAction TEXT,operName TEXT,isStart integer,isEnd integer,isFollow integer,isReject integer,extendColum TEXT);");

			// 工单表
			db.execSQL("create table qpi_repair_order (_id integer primary key autoincrement,repairOrderId TEXT,repairOrderCode TEXT,cateId TEXT,cateName TEXT,categoryId TEXT,categoryName TEXT,location TEXT,receiptState TEXT,definitionName TEXT,version TEXT,projectId TEXT,projectName TEXT,currId TEXT,sourId TEXT,sourName TEXT,status integer,submitDate TEXT,modifyTime TEXT,taskDesc TEXT,finder TEXT,conPhone TEXT,departId TEXT,departName TEXT,buildLocation TEXT,buildAddress TEXT,deviceId TEXT,verificationId TEXT,orderFromType TEXT,doHasRecordUpload integer,currUserId TEXT,ownerName TEXT,ownerId TEXT,ownerPhone TEXT,checkedFlag TEXT,orderSource TEXT,isPaid integer,appointTime TEXT,repairMaterial TEXT,isCheckServer TEXT,accessDate TEXT,respondTypeId TEXT,respondTypeName TEXT,rejectReasonId TEXT,rejectReasonName TEXT,taskOperateFlow TEXT,deviceRuleId TEXT,deviceSystemId TEXT,deviceAddrId TEXT,helpUserInfo TEXT,isUpdated integer DEFAULT 1,doHasAttachUpload integer DEFAULT 0,taskNature TEXT,followType TEXT,fcodeId TEXT,fcodeName TEXT,machine_id TEXT,summary TEXT);");

			// 维修记录表
			db.execSQL("create table qpi_repair_record (_id integer primary key autoincrement,repairOrderId TEXT,repairRecordId TEXT,userId TEXT,userName TEXT,followId TEXT,followName TEXT,receiptState TEXT,actionId TEXT,actionName TEXT,submitDate TEXT,attachments TEXT,status integer,sortNum integer,currUserId TEXT,recordDesc TEXT,secondCateId TEXT,secondCateName TEXT,thirdCateId TEXT,thirdCateName TEXT,moreCateIds TEXT,cateNumber TEXT,helpUserIds TEXT,satisfaction TEXT,guidance TEXT,isTimeoutComplete integer,respondTypeId TEXT,respondTypeName TEXT,remarkId TEXT,remarkName TEXT,rejectReasonId TEXT,rejectReasonName TEXT,lacMateralId TEXT,lacMateralName TEXT,stockConsume TEXT,firstCateId TEXT,totalMoney TEXT,payTypeId TEXT,fcodeId TEXT,fcodeName TEXT,summary TEXT,extendInfo TEXT);");

			// 工种表
			db.execSQL("create table qpi_cate (_id integer primary key autoincrement,cateId TEXT,cateName TEXT,manHour TEXT,labourCost TEXT,materialCost TEXT,supportCategory TEXT,specialtyId TEXT,specialtyName TEXT,professional TEXT,cateParentId TEXT,userId TEXT);");

			// 动作表
			db.execSQL("create table qpi_action (_id integer primary key autoincrement,actionId TEXT,actionName TEXT,isReject integer,isRecieve integer,isComplete integer,isCancel integer,resultStatus TEXT);");

			// 服务类别表
			db.execSQL("create table qpi_service (_id integer primary key autoincrement,serviceId TEXT,serviceName TEXT,serviceCode TEXT);");

			// 满意度表
			db.execSQL("create table qpi_satisfaction (_id integer primary key autoincrement,satisfactionId TEXT,satisfactionName TEXT);");

			// 部门表
			db.execSQL("create table qpi_depart (_id integer primary key autoincrement,departId TEXT,departName TEXT);");

			// 签到表
			db.execSQL("create table qpi_sign (_id integer primary key autoincrement,signTime TEXT,signAddress TEXT,signProjectId TEXT,signProjectName TEXT,coordinateX TEXT,coordinateY TEXT,userAccount TEXT,signTypeId TEXT,signComment TEXT,isSuccess integer,signIn integer);");

			// 城市表
			db.execSQL("create table qpi_city (_id integer primary key autoincrement,cityId TEXT, cityName TEXT, cityCode TEXT, cityProvince TEXT,userId TEXT);");

			// 设备level表
			db.execSQL(DatabaseTableSchema.QPI_DEVICE_LEVEL_TABLE_CREATE);

			// 设备brand表
			db.execSQL("create table qpi_brand (_id integer primary key autoincrement,brandId TEXT, brandName TEXT, deviceLevelId TEXT, userId TEXT);");

			// 设备型号表
			db.execSQL("create table qpi_device_model (_id integer primary key autoincrement,deviceModelId TEXT, deviceModelName TEXT, brandId TEXT, userId TEXT);");

			// 设备信息表
			db.execSQL("create table equipment_infor (_id integer primary key autoincrement,deviceId TEXT,deviceCode TEXT,deviceName TEXT,parentId TEXT,buildingLocations TEXT,eLevelId TEXT,userId TEXT,projectId TEXT,pointId TEXT,deviceNumber TEXT,deviceGrade TEXT,version TEXT,sysId TEXT,sysName TEXT,fmDeviceTypeName TEXT,deviceUsualName TEXT,deviceDesc TEXT,longitude TEXT,latitude TEXT,machId TEXT);");

			// 设备任务表
			db.execSQL("create table equipment_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,sysId TEXT,parentId TEXT,deviceId TEXT,ruleId TEXT,deviceNumber TEXT,deviceName TEXT,deviceLocation TEXT,intervalType TEXT,intervalNum TEXT,startTime TEXT,endTime TEXT,tableName TEXT,standardDetail TEXT,extendedCol TEXT,pointId TEXT,nextTime TEXT,finalOperateTime TEXT,isStop TEXT,projectId TEXT,finalExtendResult TEXT,cycle TEXT);");

			// 设备记录表
			db.execSQL("create table equipment_record (_id integer primary key autoincrement,userId TEXT,taskId TEXT,recordId TEXT,deviceId TEXT,submitTime TEXT,patrolStatus TEXT,receiptsId TEXT,receiptsNum TEXT,userName TEXT,followId TEXT,followName TEXT,recordDetail TEXT,isSyncStatus TEXT,deviceStateId TEXT,deviceStateName TEXT,submitStyle TEXT,roadId TEXT,relayType TEXT,gtformId TEXT,extendedResult TEXT);");

			// 区域表
			db.execSQL("create table qpi_area (_id integer primary key autoincrement,areaId TEXT, areaName TEXT, areaCode TEXT, doAuthorize TEXT, userId TEXT);");

			// 设备表
			db.execSQL(DatabaseTableSchema.QPI_DEVICE_TABLE_CREATE);

			// 关联设备表
			db.execSQL("create table relative_device (_id integer primary key autoincrement,deviceCode TEXT, relativeDeviceCode TEXT, relativeType TEXT, sync TEXT, userId TEXT);");

			// 设备管理规则表，支持 （设备巡检 ）
			db.execSQL("create table equipaddr_ruleinfor (_id integer primary key autoincrement,userId TEXT, checkPointId TEXT, checkPointName TEXT, ruleId TEXT, ruleName TEXT, frequency TEXT, projectId TEXT);");

			// 库存分类表
			db.execSQL("create table inventory_cate (_id integer primary key autoincrement,categoryName TEXT, categoryId TEXT, parentId TEXT);");

			// 库存物品表
			db.execSQL("create table inventory_good (_id integer primary key autoincrement,goodId TEXT, goodNo TEXT, goodName TEXT, categoryId TEXT, categoryName TEXT, place TEXT, standard TEXT, comments TEXT, price TEXT, unit TEXT);");

			// 库存仓库物品表
			db.execSQL("create table project_good (_id integer primary key autoincrement,userId TEXT, srgId TEXT, projectId TEXT, projectName TEXT, goodId TEXT, price TEXT, storeId TEXT, storeName TEXT, number TEXT);");

			// 工单物品表
			db.execSQL("create table good_order (_id integer primary key autoincrement,userId TEXT, userName TEXT, taskId TEXT, oddNumber TEXT, orderId TEXT, projectId TEXT, submitTime TEXT, comments TEXT, otherGoods TEXT, goodsInfo TEXT, isSyncStatus TEXT,storeId TEXT,shortIds TEXT,orderType TEXT,orderState TEXT);");

			// 楼宇表
			db.execSQL("create table building_table (_id integer primary key autoincrement,areaId TEXT, areaName TEXT, projectId TEXT, projectName TEXT, compoundId TEXT, compoundName TEXT, streetId TEXT, streetName TEXT, blockId TEXT, blockName TEXT, unitId TEXT, unitName TEXT, floorId TEXT, floorName TEXT, roomId TEXT, roomName TEXT, userId TEXT, sync TEXT);");

			// 位置表
			db.execSQL("create table location_table (_id integer primary key autoincrement,locationId TEXT, locationName TEXT, locationDetail TEXT, projectId TEXT, buildingId TEXT, relativeType TEXT, partrolAddressId TEXT, userId TEXT, sync TEXT);");

			// 设备状态表
			db.execSQL("create table equipstate_infor (_id integer primary key autoincrement,deviceStateId TEXT,deviceStateName TEXT,deviceStateCode TEXT);");

			// 设备路线表
			db.execSQL("create table equiproute_infor (_id integer primary key autoincrement,projectId TEXT,userId TEXT,submitTime TEXT,checkPointId TEXT,patrolRouteId TEXT,deviceId TEXT,guardTourThemeId TEXT,devicePatrolId TEXT,isSyncStatus TEXT,buildingDetailId TEXT);");

			// 路线地点表
			db.execSQL("create table routeaddr_infor (_id integer primary key autoincrement,devicePartrolId TEXT,userId TEXT,userName TEXT,submitTime TEXT,devicePartrolName TEXT,devicePatrolLocation TEXT,buildingDetailId TEXT,latitude TEXT,longitude TEXT,checkPointLastScanTime TEXT,checkPointBeaconAddress TEXT,projectId TEXT);");

			// 检查对象表
			db.execSQL("create table checkObjectTable (_id integer primary key autoincrement,checkObjectId TEXT,checkObjectName TEXT,checkObjectAddressIds TEXT,checkObjectQPIIds TEXT,userId TEXT,checkObjectBackup1 TEXT DEFAULT '',checkObjectBackup2 TEXT DEFAULT '',checkObjectBackup3 TEXT DEFAULT '');");

			// 反馈工单表
			db.execSQL("create table feedback_order (_id integer primary key autoincrement,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,feedbackClassifyId TEXT,feedbackClassifyName TEXT,emergencyLevelId TEXT,emergencyLevelName TEXT,buildingId TEXT,location TEXT,customerName TEXT,contactPhone TEXT,version TEXT,projectId TEXT,projectName TEXT,currId TEXT,currName TEXT,taskDesc TEXT,doHasRecordUpload integer,doUpload integer,state integer,canOrder integer,taskType integer,feedbackType integer,currUserId TEXT,ownerName TEXT,ownerId TEXT,submitterId TEXT,submitterName TEXT,regulator TEXT,processLimited TEXT,submitDate TEXT,appointmentDate TEXT,appointmentMode TEXT);");

			// 反馈工单记录表
			db.execSQL("create table feedback_record (_id integer primary key autoincrement,feedbackRecordId TEXT,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,followId TEXT,followName TEXT,recordDesc TEXT,state integer,doUpload integer,sortNum integer,attachments TEXT,currUserId TEXT,operationId TEXT,operationName TEXT,submitterId TEXT,submitterName TEXT,submitDate TEXT);");

			// 反馈用户表
			db.execSQL("create table feedback_users (_id integer primary key autoincrement,userId TEXT,userName TEXT,userType TEXT,projectId TEXT);");

			// 签到类型表
			db.execSQL("create table sign_type (_id integer primary key autoincrement,signTypeId TEXT,signTypeName TEXT);");

			// 签到区域表
			db.execSQL("create table sign_area (_id integer primary key autoincrement,userId TEXT,projectId TEXT,signAreaId TEXT,signAreaName TEXT,signAreaPoints TEXT);");

			// *************************巡更（巡防）start******************************
			db.execSQL("create table inspect_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,deviceId TEXT,taskType TEXT,taskState TEXT,startTime TEXT,endTime TEXT,intervalType TEXT,intervalNum TEXT,ruleName TEXT,ruleInfo TEXT,deviceRuleId TEXT,deviceSystemId TEXT,standardLeveId TEXT,checkContent TEXT,sampleRate TEXT,nextTime TEXT,handleTime TEXT,ownerId TEXT,sourId TEXT,currId TEXT,currName TEXT,cycle TEXT,taskCategory integer,helpUserFlag integer,task_source integer,isScan integer,projectId TEXT,projectName TEXT,locationId TEXT,locationName TEXT,pointIntervalTime TEXT,isSyncStatus TEXT,version TEXT,fullStartDate TEXT,fullEndDate TEXT,helpUserInfo TEXT,dmsRuleId TEXT,dmsRuleName TEXT,inspectRank TEXT);");

			// Created by the 56 step for older databases; inspectTaskId refers to an inspect task.
			db.execSQL("create table inspect_record (_id integer primary key autoincrement,inspectTaskId TEXT,relayTime TEXT,relayUserId TEXT,relayUserName TEXT,managerUserId TEXT,managerUserName TEXT,helpUserIds TEXT,currUserId TEXT,sync TEXT,remark TEXT);");

			// One version string per user and project. query reads it DISTINCT, and code 121
			// comma-joins it with project_table.
			db.execSQL("create table project_version (_id integer primary key autoincrement,userId TEXT,projectId TEXT,version TEXT);");

			// taskId links a road to inspect_task, the column the code-125 LEFT JOIN compares.
			db.execSQL("create table inspect_road (_id integer primary key autoincrement,roadId TEXT,userId TEXT,taskId TEXT,taskState TEXT,taskType TEXT,isSyncStatus TEXT,sub_time TEXT,helpUserInfo TEXT,inspectDetail TEXT);");

			// standardLeveId and eLevelId hold level references; extendedCol holds extra data.
			db.execSQL("create table inspect_standard (_id integer primary key autoincrement,standardId TEXT,standardLeveId TEXT,standardName TEXT,standardDetail TEXT,eLevelId TEXT,extendedCol TEXT);");
			// *************************巡更（巡防）end******************************

			// 资产表
			db.execSQL("create table asserts_table (_id integer primary key autoincrement,assertName TEXT,assertCode TEXT,assertModel TEXT,assertBranch TEXT,assertInstallationDate TEXT,assertInstallationSpot TEXT,assertDesription TEXT,assertMaintainId TEXT,userId TEXT,sync TEXT);");
			// 巡检点扫描表
			db.execSQL("create table checkPointScanTable (_id integer primary key autoincrement,checkPointRecordId TEXT,checkPointId TEXT,checkPointScanTime TEXT,checkPontScanLongitude TEXT,checkPontScanLatitude TEXT,checkPonitProjectId TEXT,checkPonitLocusType TEXT,checkPonitLocusDeviceType TEXT,checkPonitLocusDeviceId TEXT,locationDetail TEXT, sync TEXT,userId TEXT);");
			// 仓库表
			db.execSQL("create table store_table (_id integer primary key autoincrement,storeId TEXT, storeName TEXT, projectId TEXT);");

			// 用户操作日志表
			db.execSQL("create table userActionTable (_id integer primary key autoincrement,userAccount TEXT,moduleName TEXT,subModuleName TEXT,printTime TEXT,logContent TEXT,sync TEXT);");

			// Device and app version fields read through code 110.
			db.execSQL("create table version_info_of_feedback (_id integer primary key autoincrement,model TEXT, version_sdk TEXT, version_release TEXT, app_version_name TEXT);");

			// 关闭理由表
			db.execSQL("create table closeTaskReasonTable (_id integer primary key autoincrement,closeReasonId TEXT,closeReasonCode TEXT,closeReasonState TEXT,closeReasonName TEXT);");
			// 崩溃信息表
			db.execSQL("create table crash_table (_id integer primary key autoincrement,deviceInfo TEXT, appVersion TEXT, androidVersion TEXT, crashInfo TEXT, crashTime TEXT);");
			// 系统设置表
			db.execSQL("create table sysSettingTable (_id integer primary key autoincrement,settingId TEXT,settingName TEXT,settingState TEXT,operator TEXT,operatorDate TEXT);");
			//岗位表
			db.execSQL("create table qpi_duty_location (_id integer primary key autoincrement,relationId TEXT,userId TEXT,userAccount TEXT,dutyLocationId TEXT,dutyLocationName TEXT,qpiId TEXT,positionId TEXT,projectId TEXT,latitude TEXT,longitude TEXT,locationDetail TEXT,lastScanTime TEXT DEFAULT '',checkPointBeaconAddress TEXT);");

			// 子标准表
			db.execSQL("create table qpi_subStandard (_id integer primary key autoincrement,userAccount TEXT,qpiId TEXT,standardId TEXT,type TEXT,content TEXT,defaultValue TEXT,sort TEXT,requiredState TEXT,units TEXT);");

			// 机房表
			db.execSQL("create table machine_room (_id integer primary key autoincrement,roomId TEXT,roomName TEXT,sysId TEXT,projectId TEXT);");

			// 故障代码表
			db.execSQL("create table fault_code (_id integer primary key autoincrement,fcodeId TEXT,fcodeName TEXT,isLastLevel integer,parentId TEXT,fcodeComment TEXT);");

			// Shares cateId and userId with qpi_cate, the two columns the code-124 INNER JOIN
			// compares.
			db.execSQL("create table qpi_cate_project (_id integer primary key autoincrement,cateId TEXT,projectId TEXT,manHour TEXT,labourCost TEXT,materialCost TEXT,userId TEXT);");

			// projectId, userId and userType are the columns matched against qpi_user in the
			// code-129 join.
			db.execSQL("create table qpi_user_recent (_id integer primary key autoincrement,projectId TEXT,userId TEXT,userType TEXT,historyTime TEXT,currUserId TEXT);");

			// 知识库表
			db.execSQL("create table knowledge_base (_id integer primary key autoincrement,know_id TEXT,comment TEXT,fcodeId TEXT,fcodeName TEXT,duty_id TEXT,duty_name TEXT);");

			// These tables use statements from DatabaseTableSchema. onUpgrade runs the same
			// constants when it adds the tables to older databases, so fresh and upgraded schemas
			// agree.
			db.execSQL(DatabaseTableSchema.ENGINE_ROOME_TABLE_CREATE);// 机房表
			db.execSQL(DatabaseTableSchema.DEVICE_SYSTEM_TABLE_CREATE);// 系统表
			// conditionSort is the only INTEGER column; the 89 and 96 steps create the same table
			// for older databases.
			db.execSQL("create table qpi_user_condition (_id integer primary key autoincrement,userId TEXT,condition TEXT,conditionName TEXT,conditionGroup TEXT,conditionType TEXT,conditionSort integer);");
			// Also run by the 93 step when post_detail is missing.
			db.execSQL(DatabaseTableSchema.POST_DETAIL_TABLE_CREATE);
			// The same statement appears in the 117 and 119 steps for older databases.
			db.execSQL("create table company_standard_table (_id integer primary key autoincrement,companyTaskId TEXT,projectId TEXT,qpiStandardTemplateId TEXT);");

			// Also created by the 121 step.
			db.execSQL("create table qpi_patrol (_id integer primary key autoincrement,userId TEXT,projectId TEXT,userAccount TEXT,timestampVersion TEXT,myUserId TEXT,userName TEXT);");

			// Logged once, after every statement above succeeded.
			Log.i("database created", "database created");
		}



		/**
		 * Brings an older database up to date by running each version's changes in order. Every
		 * step checks the schema first, so a table or column already present is left alone.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Holds the SQL of the current step before it runs.
			String sql;
			// apply the changes of each version in turn until newVersion is reached
			do {
				// Versions below 18 have no branch, so a database at 17 passes one empty iteration
				// and the first change is the 18 to 19 step.
				if (oldVersion == 18) { // 18 to 19
					// Each change is guarded by a schema check, so a step that finds its column
					// already present adds nothing.
					if (!checkColumnExist(db, "equipment_infor", "userId")) {
						sql = "ALTER TABLE equipment_infor ADD userId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_infor", "projectId")) {
						sql = "ALTER TABLE equipment_infor ADD projectId TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 20) { // 20 to 21
					// The 20 to 21 step creates qpi_service, adds columns to the repair and device
					// tables, and creates building_table and location_table when missing.
					if (!checkTableExist(db, "qpi_service")) {
						sql = "create table qpi_service (_id integer primary key autoincrement,serviceId TEXT,serviceName TEXT,serviceCode TEXT);";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "moreCateIds")) {
						sql = "ALTER TABLE qpi_repair_record ADD moreCateIds TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "buildLocation")) {
						sql = "ALTER TABLE qpi_repair_order ADD buildLocation TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "deviceId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "verificationId")) {
						sql = "ALTER TABLE qpi_repair_order ADD verificationId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceSpot")) {
						sql = "ALTER TABLE device_table ADD deviceSpot TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "satisfaction")) {
						sql = "ALTER TABLE qpi_repair_record ADD satisfaction TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "guidance")) {
						sql = "ALTER TABLE qpi_repair_record ADD guidance TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "doHasRecordUpload")) {
						sql = "ALTER TABLE qpi_repair_order ADD doHasRecordUpload integer;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_task", "pointId")) {
						sql = "ALTER TABLE equipment_task ADD pointId TEXT;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "device_table", "deviceAddressId")) {
						sql = "ALTER TABLE device_table ADD deviceAddressId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceConstructionContrator")) {
						sql = "ALTER TABLE device_table ADD deviceConstructionContrator TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceContactPerson")) {
						sql = "ALTER TABLE device_table ADD deviceContactPerson TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceContactPersonPhoneNumber")) {
						sql = "ALTER TABLE device_table ADD deviceContactPersonPhoneNumber TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceInstallationTimes")) {
						sql = "ALTER TABLE device_table ADD deviceInstallationTimes TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceExpirationTime")) {
						sql = "ALTER TABLE device_table ADD deviceExpirationTime TEXT;";
						db.execSQL(sql);
					}
					
					
					// The table is created with the same columns as in onCreate, so fresh and
					// upgraded databases match.
					if (!checkTableExist(db, "building_table")) {
						sql = "create table building_table (_id integer primary key autoincrement,areaId TEXT, areaName TEXT, projectId TEXT, projectName TEXT, compoundId TEXT, compoundName TEXT, streetId TEXT, streetName TEXT, blockId TEXT, blockName TEXT, unitId TEXT, unitName TEXT, floorId TEXT, floorName TEXT, roomId TEXT, roomName TEXT, userId TEXT, sync TEXT);";
						db.execSQL(sql);
					}
					
					if (!checkTableExist(db, "location_table")) {
						sql = "create table location_table (_id integer primary key autoincrement,locationId TEXT, locationName TEXT, locationDetail TEXT, projectId TEXT, buildingId TEXT, relativeType TEXT, partrolAddressId TEXT, userId TEXT, sync TEXT);";
						db.execSQL(sql);
					}

				} else if (oldVersion == 21) { // 21 Upgrade to 22
					// The 21 to 22 step creates qpi_satisfaction and adds doModified and
					// taskMaintainTaskId.
					if (!checkTableExist(db, "qpi_satisfaction")) {
						sql = "create table qpi_satisfaction (_id integer primary key autoincrement,satisfactionId TEXT,satisfactionName TEXT);";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_attachments", "doModified")) {
						sql = "ALTER TABLE qpi_attachments ADD doModified TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_task", "taskMaintainTaskId")) {
						sql = "ALTER TABLE qpi_task ADD taskMaintainTaskId TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 22) {//22 Upgrade to 23
					//Device state lookup table
					if (!checkTableExist(db, "equipstate_infor")) {
					// Created only when missing, with the same columns as in onCreate.
					sql = "create table equipstate_infor (_id integer primary key autoincrement,deviceStateId TEXT,deviceStateName TEXT,deviceStateCode TEXT);";
					db.execSQL(sql);
					}
					
					// Adds the schedule columns to equipment_task.
					if (!checkColumnExist(db, "equipment_task", "cycle")) {
						sql = "ALTER TABLE equipment_task ADD cycle TEXT;";
						db.execSQL(sql);
					}
					
					if (!checkColumnExist(db, "equipment_task", "isStop")) {
						sql = "ALTER TABLE equipment_task ADD isStop TEXT;";
						db.execSQL(sql);
					}

					//equipment record new fields
					
					if (!checkColumnExist(db, "equipment_record", "deviceStateId")) {
						sql = "ALTER TABLE equipment_record ADD deviceStateId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_record", "submitStyle")) {
						sql = "ALTER TABLE equipment_record ADD submitStyle TEXT;";
						db.execSQL(sql);
					}
					//work order new field
					
					if (!checkColumnExist(db, "qpi_repair_order", "currUserId")) {
						sql = "ALTER TABLE qpi_repair_order ADD currUserId TEXT;";
						db.execSQL(sql);
					}
					//Patrol Information Form
					if (!checkTableExist(db, "equiproute_infor")) {
						sql = "create table equiproute_infor (_id integer primary key autoincrement,projectId TEXT,userId TEXT,submitTime TEXT,checkPointId TEXT,patrolRouteId TEXT,deviceId TEXT,guardTourThemeId TEXT,devicePatrolId TEXT,isSyncStatus TEXT,buildingDetailId TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_cate", "manHour")) {
						sql = "ALTER TABLE qpi_cate ADD manHour TEXT;";
						db.execSQL(sql);
					}
					//Patrol address information table
					if (!checkTableExist(db, "routeaddr_infor")) {
						sql = "create table routeaddr_infor (_id integer primary key autoincrement,devicePartrolId TEXT,userId TEXT,userName TEXT,submitTime TEXT,devicePartrolName TEXT,devicePatrolLocation TEXT,buildingDetailId TEXT,latitude TEXT,longitude TEXT,checkPointLastScanTime TEXT,checkPointBeaconAddress TEXT,projectId TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "location_table", "partrolAddressId")) {
						sql = "ALTER TABLE location_table ADD partrolAddressId TEXT;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "project_table", "userId")) {
						sql = "ALTER TABLE project_table ADD userId TEXT;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "project_table", "doAuthorize")) {
						sql = "ALTER TABLE project_table ADD doAuthorize TEXT;";
						db.execSQL(sql);
					}
					// Runs on every upgrade through version 22, whatever the column checks found,
					// and removes every project_table row.
					db.delete("project_table", null, null);

					if (!checkColumnExist(db, "qpi_area", "doAuthorize")) {
						sql = "ALTER TABLE qpi_area ADD doAuthorize TEXT;";
						db.execSQL(sql);
					}

					//Patrol results table, add the final extension result field
					if(!checkColumnExist(db, "equipment_task", "finalExtendResult")) {
						sql = "ALTER TABLE equipment_task ADD finalExtendResult TEXT;";
						db.execSQL(sql);
					}
					//Patrol Results Form Increased ProjectId
					if(!checkColumnExist(db, "equipment_task", "projectId")) {
						sql = "ALTER TABLE equipment_task ADD projectId TEXT;";
						db.execSQL(sql);
					}
					//Patrol information table to add deviceId, guardTourThemeId, devicePatrolId field
					if(!checkColumnExist(db, "equiproute_infor", "deviceId")) {
						sql = "ALTER TABLE equiproute_infor ADD deviceId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equiproute_infor", "guardTourThemeId")) {
						sql = "ALTER TABLE equiproute_infor ADD guardTourThemeId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equiproute_infor", "devicePatrolId")) {
						sql = "ALTER TABLE equiproute_infor ADD devicePatrolId TEXT;";
						db.execSQL(sql);
					}

				} else if (oldVersion == 23) { //23 Upgrade to 24
					// The 23 to 24 step adds the department columns to orders and creates
					// qpi_depart.
					if(!checkColumnExist(db, "qpi_repair_order", "departId")) {
						sql = "ALTER TABLE qpi_repair_order ADD departId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "departName")) {
						sql = "ALTER TABLE qpi_repair_order ADD departName TEXT;";
						db.execSQL(sql);
					}
					if (!checkTableExist(db, "qpi_depart")) {
						sql = "create table qpi_depart (_id integer primary key autoincrement,departId TEXT,departName TEXT);";
						db.execSQL(sql);
					}
				} else if (oldVersion == 24) { //24 Upgrade to 25
					if(!checkColumnExist(db, "qpi_repair_order", "taskNature")) {
						sql = "ALTER TABLE qpi_repair_order ADD taskNature TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 25) { //25 Upgrade to 26
					if(!checkColumnExist(db, "qpi_users", "conPhone")) {
						sql = "ALTER TABLE qpi_users ADD conPhone TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "departId")) {
						sql = "ALTER TABLE qpi_users ADD departId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "departName")) {
						sql = "ALTER TABLE qpi_users ADD departName TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 26) { //26 Upgrade to 27
					//Add inspection standard template
					if(!checkColumnExist(db, "qpi_list", "qpiStandardTemplateId")){
						// Runs only while qpiStandardTemplateId is missing, so it happens once:
						// qpi_list is emptied and the version of type '9' rows in qpi_version is
						// overwritten before the column is added.
						db.delete("qpi_list", null, null);
						ContentValues initialValues = new ContentValues();
						initialValues.put("version","20120408000000000");
						db.update("qpi_version", initialValues, "type=?",new String[]{"9"});

						sql = "ALTER TABLE qpi_list ADD qpiStandardTemplateId TEXT;";
						db.execSQL(sql);
					}
					//Close status flag of tasks
					if(!checkColumnExist(db, "qpi_task", "taskCloseStatus")) {
						// Existing rows read the default '0' once the column is added, the value
						// query treats as open.
						sql = "ALTER TABLE qpi_task ADD taskCloseStatus TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					//Close status flag of task details
					if(!checkColumnExist(db, "qpi_detail", "detailCloseStatus")) {
						// Existing details likewise read '0'.
						sql = "ALTER TABLE qpi_detail ADD detailCloseStatus TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
				} else if (oldVersion == 27) {//27 upgrade to 28
					if(!checkColumnExist(db, "qpi_detail", "devicePatrAddrIds")) {
						// Added with an empty-string default, so existing rows read ''.
						sql = "ALTER TABLE qpi_detail ADD devicePatrAddrIds TEXT DEFAULT '';";
						db.execSQL(sql);
				}

				} else if (28 == oldVersion) {//28 Upgrade to 29
					// add a field of merge task ID
					if(!checkColumnExist(db, "qpi_task", "mergeTaskId")) {
						// Both task columns are added with empty-string defaults.
						sql = "ALTER TABLE qpi_task ADD mergeTaskId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					// add a field of time-out status
					if(!checkColumnExist(db, "qpi_task", "taskTimeOutStatus")) {
						sql = "ALTER TABLE qpi_task ADD taskTimeOutStatus TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (29 == oldVersion) {//29 upgrade to 30
					//Add inspection content library form
					if (!checkTableExist(db, "checkObjectTable")) {
						// Created with the same columns as in onCreate.
						sql = "create table checkObjectTable (_id integer primary key autoincrement,checkObjectId TEXT,checkObjectName TEXT,checkObjectAddressIds TEXT,checkObjectQPIIds TEXT,userId TEXT,checkObjectBackup1 TEXT DEFAULT '',checkObjectBackup2 TEXT DEFAULT '',checkObjectBackup3 TEXT DEFAULT '');";
						db.execSQL(sql);
					}
				} else if (30 == oldVersion) {//30 upgrade to 31
					// The same column is checked again at 32; there the check finds it and nothing
					// runs.
					if(!checkColumnExist(db, "qpi_task", "taskDevicePatrAddrIds")) {
						sql = "ALTER TABLE qpi_task ADD taskDevicePatrAddrIds TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (31 == oldVersion) {//31 upgrade to 32
					//Add inspection content state (whether completed, whether canceled), add overtime completion field in records
					if(!checkColumnExist(db, "qpi_action", "isComplete")) {
						// Added without a default, so existing action rows hold NULL.
						sql = "ALTER TABLE qpi_action ADD isComplete integer ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_action", "isCancel")) {
						sql = "ALTER TABLE qpi_action ADD isCancel integer ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "isTimeoutComplete")) {
						// Existing records read 0 through the DEFAULT.
						sql = "ALTER TABLE qpi_repair_record ADD isTimeoutComplete integer DEFAULT 0;";
						db.execSQL(sql);
					}
				} else if (32 == oldVersion) {//32 upgrade to 33
					if(!checkColumnExist(db, "qpi_task", "taskDevicePatrAddrIds")) {
						sql = "ALTER TABLE qpi_task ADD taskDevicePatrAddrIds TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (33 == oldVersion) {//33 upgrade to 34
					//New signin table
					if (!checkTableExist(db, "qpi_sign")) {
						// Same columns as the onCreate statement.
						sql = "create table qpi_sign (_id integer primary key autoincrement,signTime TEXT,signAddress TEXT,signProjectId TEXT,signProjectName TEXT,coordinateX TEXT,coordinateY TEXT,userAccount TEXT,signTypeId TEXT,signComment TEXT,isSuccess integer,signIn integer);";
						db.execSQL(sql);
					}
				} else if (34 == oldVersion) {//34 upgrade to 35
					//add device level
					if(!checkColumnExist(db, "equipment_infor", "eLevelId")) {
						// Inside the same check as the new column, so equipment_infor is emptied
						// and the type '10' version is reset only the first time.
						sql = "ALTER TABLE equipment_infor ADD eLevelId TEXT DEFAULT '';";
						db.execSQL(sql);
						ContentValues initialValues = new ContentValues();
						initialValues.put("version","20120408000000000");
						db.update("qpi_version", initialValues, "type=?",new String[]{"10"});
						db.delete("equipment_infor",null,null);
					}
					//Add a leave request description
					if(!checkColumnExist(db, "leave_request_table", "leaveRequestDescription")) {
						// Added with an empty-string default.
						sql = "ALTER TABLE leave_request_table ADD leaveRequestDescription TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (36 == oldVersion) {// add the feedback tables.
					// There is no branch for 35. A database at 35 goes straight to this step,
					// which creates the feedback and sign-type tables and adds the sign project
					// columns.
					if (!checkTableExist(db, "feedback_order")) {
						sql = "create table feedback_order (_id integer primary key autoincrement,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,feedbackClassifyId TEXT,feedbackClassifyName TEXT,emergencyLevelId TEXT,emergencyLevelName TEXT,buildingId TEXT,location TEXT,customerName TEXT,contactPhone TEXT,version TEXT,projectId TEXT,projectName TEXT,currId TEXT,currName TEXT,taskDesc TEXT,doHasRecordUpload integer,doUpload integer,state integer,canOrder integer,taskType integer,feedbackType integer,currUserId TEXT,ownerName TEXT,ownerId TEXT,submitterId TEXT,submitterName TEXT,regulator TEXT,processLimited TEXT,submitDate TEXT,appointmentDate TEXT,appointmentMode TEXT);";
						db.execSQL(sql);
					}

					// Create new table.
					if (!checkTableExist(db, "feedback_record")) {
						sql = "create table feedback_record (_id integer primary key autoincrement,feedbackRecordId TEXT,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,followId TEXT,followName TEXT,recordDesc TEXT,state integer,doUpload integer,sortNum integer,attachments TEXT,currUserId TEXT,operationId TEXT,operationName TEXT,submitterId TEXT,submitterName TEXT,submitDate TEXT);";
						db.execSQL(sql);
					}

					// Create new table.
					if (!checkTableExist(db, "feedback_users")) {
						sql = "create table feedback_users (_id integer primary key autoincrement,userId TEXT,userName TEXT,userType TEXT,projectId TEXT);";
						db.execSQL(sql);
					}

					//signin type.
					if (!checkTableExist(db, "sign_type")) {
						sql = "create table sign_type (_id integer primary key autoincrement,signTypeId TEXT,signTypeName TEXT);";
						db.execSQL(sql);
					}
					
					//Add ProjectId and Project Name to QPISign Table
					if (!checkColumnExist(db, "qpi_sign", "signProjectId")) {
						sql = "ALTER TABLE qpi_sign ADD signProjectId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_sign", "signProjectName")) {
						sql = "ALTER TABLE qpi_sign ADD signProjectName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (37 == oldVersion) {//37 upgrade to 38
					//增加巡检表
					if(!checkColumnExist(db, "equipment_record", "deviceId")) {
						// Adds deviceId to records, then creates the inspect tables that are
						// missing.
						sql = "ALTER TABLE equipment_record ADD deviceId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if (!checkTableExist(db, "inspect_task")) {
						sql = "create table inspect_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,deviceId TEXT,taskType TEXT,taskState TEXT,startTime TEXT,endTime TEXT,intervalType TEXT,intervalNum TEXT,ruleName TEXT,ruleInfo TEXT,deviceRuleId TEXT,deviceSystemId TEXT,standardLeveId TEXT,checkContent TEXT,sampleRate TEXT,nextTime TEXT,handleTime TEXT,ownerId TEXT,sourId TEXT,currId TEXT,currName TEXT,cycle TEXT,taskCategory integer,helpUserFlag integer,task_source integer,isScan integer,projectId TEXT,projectName TEXT,locationId TEXT,locationName TEXT,pointIntervalTime TEXT,isSyncStatus TEXT,version TEXT,fullStartDate TEXT,fullEndDate TEXT,helpUserInfo TEXT,dmsRuleId TEXT,dmsRuleName TEXT,inspectRank TEXT);";
						db.execSQL(sql);
					}
					if (!checkTableExist(db, "project_version")) {
						sql = "create table project_version (_id integer primary key autoincrement,userId TEXT,projectId TEXT,version TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "equipment_infor", "pointId")) {
						sql = "ALTER TABLE equipment_infor ADD pointId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "equipment_infor", "deviceGrade")) {
						sql = "ALTER TABLE equipment_infor ADD deviceGrade TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					// Each DROP runs only when the stored table SQL mentions the column name.
					if(checkColumnExist(db, "inspect_task", "standardName")) {
						sql ="ALTER TABLE inspect_task DROP standardName";
						db.execSQL(sql);
					}
					
					if(checkColumnExist(db, "inspect_task", "inspectDetail")) {
						sql ="ALTER TABLE inspect_task DROP inspectDetail";
						db.execSQL(sql);
					}
					
					if(checkColumnExist(db, "inspect_task", "extendedCol")) {
						sql ="ALTER TABLE inspect_task DROP extendedCol";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_task", "standardLeveId")) {
						sql = "ALTER TABLE inspect_task ADD standardLeveId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if (!checkTableExist(db, "inspect_road")) {
						sql = "create table inspect_road (_id integer primary key autoincrement,roadId TEXT,userId TEXT,taskId TEXT,taskState TEXT,taskType TEXT,isSyncStatus TEXT,sub_time TEXT,helpUserInfo TEXT,inspectDetail TEXT);";
						db.execSQL(sql);
					}
					
					if (!checkTableExist(db, "inspect_standard")) {
						sql = "create table inspect_standard (_id integer primary key autoincrement,standardId TEXT,standardLeveId TEXT,standardName TEXT,standardDetail TEXT,eLevelId TEXT,extendedCol TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_road", "isSyncStatus")) {
						sql = "ALTER TABLE inspect_road ADD isSyncStatus TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_road", "sub_time")) {
						sql = "ALTER TABLE inspect_road ADD sub_time TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(38 == oldVersion){//38 升级39
					// Adds the coordinates to routeaddr_infor; the 41 step checks them again.
					if(!checkColumnExist(db, "routeaddr_infor", "latitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD latitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "routeaddr_infor", "longitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD longitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(39 == oldVersion){//39升级40
					//增加资产信息表
					if(!checkTableExist(db, "asserts_table")){
						// Creates asserts_table when missing; the 40 step checks the same table.
						sql = "create table asserts_table (_id integer primary key autoincrement,assertName TEXT,assertCode TEXT,assertModel TEXT,assertBranch TEXT,assertInstallationDate TEXT,assertInstallationSpot TEXT,assertDesription TEXT,assertMaintainId TEXT,userId TEXT,sync TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_sign", "signComment")){
						sql = "ALTER TABLE qpi_sign ADD signComment TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_sign", "signTypeId")){
						sql = "ALTER TABLE qpi_sign ADD signTypeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					// Adds the project geometry columns with empty-string defaults.
					if(!checkColumnExist(db, "project_table", "projectCenterPoint")){
						sql = "ALTER TABLE project_table ADD projectCenterPoint TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "project_table", "projectRailPoints")){
						sql = "ALTER TABLE project_table ADD projectRailPoints TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(40 == oldVersion){//40升级41
					//增加维修成本
					if(!checkColumnExist(db, "qpi_cate", "labourCost")){
						// Adds the cost columns to qpi_cate and orderSource to orders.
						sql = "ALTER TABLE qpi_cate ADD labourCost TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_cate", "supportCategory")){
						sql = "ALTER TABLE qpi_cate ADD supportCategory TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "orderSource")){
						sql = "ALTER TABLE qpi_repair_order ADD orderSource TEXT DEFAULT '';";
						db.execSQL(sql);
					}

					if(!checkTableExist(db, "asserts_table")){
						sql = "create table asserts_table (_id integer primary key autoincrement,assertName TEXT,assertCode TEXT,assertModel TEXT,assertBranch TEXT,assertInstallationDate TEXT,assertInstallationSpot TEXT,assertDesription TEXT,assertMaintainId TEXT,userId TEXT,sync TEXT);";
						db.execSQL(sql);
					}
				}else if(41 == oldVersion){//41升级42
					// The 41 step adds many columns across tables; each check keeps reruns
					// harmless.
					if(!checkTableExist(db, "checkPointScanTable")){
						sql = "create table checkPointScanTable (_id integer primary key autoincrement,checkPointRecordId TEXT,checkPointId TEXT,checkPointScanTime TEXT,checkPontScanLongitude TEXT,checkPontScanLatitude TEXT,checkPonitProjectId TEXT,checkPonitLocusType TEXT,checkPonitLocusDeviceType TEXT,checkPonitLocusDeviceId TEXT,locationDetail TEXT, sync TEXT,userId TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskCoverageRate")){
						sql = "ALTER TABLE qpi_task ADD taskCoverageRate TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskInterval")){
						sql = "ALTER TABLE qpi_task ADD taskInterval TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_list", "qpiCoverageRate")){
						sql = "ALTER TABLE qpi_list ADD qpiCoverageRate TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_list", "qpiInterval")){
						sql = "ALTER TABLE qpi_list ADD qpiInterval TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "routeaddr_infor", "latitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD latitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "routeaddr_infor", "longitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD longitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "routeaddr_infor", "checkPointLastScanTime")) {
						sql = "ALTER TABLE routeaddr_infor ADD checkPointLastScanTime TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_detail", "taskDetailSubTaskId")) {
						sql = "ALTER TABLE qpi_detail ADD taskDetailSubTaskId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_order", "isPaid")){
						// Existing orders read 0 through the DEFAULT.
						sql = "ALTER TABLE qpi_repair_order ADD isPaid integer DEFAULT 0;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inventory_good", "price")){
						sql = "ALTER TABLE inventory_good ADD price TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_record", "respondTypeId")){
						sql = "ALTER TABLE qpi_repair_record ADD respondTypeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_record", "respondTypeName")){
						sql = "ALTER TABLE qpi_repair_record ADD respondTypeName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_record", "stockConsume")){
						sql = "ALTER TABLE qpi_repair_record ADD stockConsume TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(42 == oldVersion){//42升级43
					// Adds gtformId to equipment_record.
					if(!checkColumnExist(db, "equipment_record", "gtformId")) {
						sql = "ALTER TABLE equipment_record ADD gtformId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(43 == oldVersion){//43升级44
					// Adds scanTimeAddress and the reviewer columns.
					if(!checkColumnExist(db, "qpi_task", "scanTimeAddress")) {
						sql = "ALTER TABLE qpi_task ADD scanTimeAddress TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "reviewedUserIds")) {
						sql = "ALTER TABLE qpi_detail ADD reviewedUserIds TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "reviewedUserNames")) {
						sql = "ALTER TABLE qpi_detail ADD reviewedUserNames TEXT;";
						db.execSQL(sql);
					}
				}else if(44 == oldVersion){//44升级45
					//维修服务记录表增加无效备注信息
					if(!checkColumnExist(db, "qpi_repair_record", "remarkId")){
						// Adds the remark columns, srgId and qpiStandardTemplateId.
						sql = "ALTER TABLE qpi_repair_record ADD remarkId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "remarkName")){
						sql = "ALTER TABLE qpi_repair_record ADD remarkName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					//物料表增加srgId
					if(!checkColumnExist(db, "project_good", "srgId")) {
						sql = "ALTER TABLE project_good ADD srgId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_version", "qpiStandardTemplateId")) {
						sql = "ALTER TABLE qpi_version ADD qpiStandardTemplateId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(45 == oldVersion){//45升级46
					// The address counters and the must-record flag read '0' on existing rows.
					if(!checkColumnExist(db, "qpi_task", "taskTodoAddressNum")) {
						sql = "ALTER TABLE qpi_task ADD taskTodoAddressNum TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_task", "taskDoneAddressNum")) {
						sql = "ALTER TABLE qpi_task ADD taskDoneAddressNum TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_task", "isCheckPointMustRecord")) {
						sql = "ALTER TABLE qpi_task ADD isCheckPointMustRecord TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_list", "isCheckPointMustRecord")) {
						sql = "ALTER TABLE qpi_list ADD isCheckPointMustRecord TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

				}else if(46 == oldVersion){//46升级47
					// Adds the scan and deadline columns to details and tasks, then creates
					// store_table and the store columns.
					if(!checkColumnExist(db, "qpi_detail", "scanTimeAddress")) {
						sql = "ALTER TABLE qpi_detail ADD scanTimeAddress TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "patrolDeadLine")) {
						sql = "ALTER TABLE qpi_detail ADD patrolDeadLine TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_task", "taskPatrolDeadline")) {
						sql = "ALTER TABLE qpi_task ADD taskPatrolDeadline TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_list", "extemdsColumn")) {
						sql = "ALTER TABLE qpi_list ADD extemdsColumn TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "extemdsColumn")) {
						sql = "ALTER TABLE qpi_detail ADD extemdsColumn TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					// Added without defaults, so existing scans hold NULL.
					if(!checkColumnExist(db, "checkPointScanTable", "checkPonitProjectId")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitProjectId TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "checkPointScanTable", "checkPonitLocusType")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitLocusType TEXT;";
						db.execSQL(sql);
					}
					
					// Created with the same columns as in onCreate.
					if(!checkTableExist(db, "store_table")) {
						sql = "create table store_table (_id integer primary key autoincrement,storeId TEXT, storeName TEXT, projectId TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "project_good", "storeId")) {
						sql = "ALTER TABLE project_good ADD storeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "project_good", "storeName")) {
						sql = "ALTER TABLE project_good ADD storeName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "good_order", "storeId")) {
						sql = "ALTER TABLE good_order ADD storeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(47 == oldVersion){//47升级48
					// Adds localCollectStatus to lists and tasks.
					if(!checkColumnExist(db, "qpi_list", "localCollectStatus")) {
						sql = "ALTER TABLE qpi_list ADD localCollectStatus TEXT ;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "localCollectStatus")) {
						sql = "ALTER TABLE qpi_task ADD localCollectStatus TEXT ;";
						db.execSQL(sql);
					}
				}else if(48 == oldVersion){//48升级49
					// Adds projectBeaconAddress.
					if(!checkColumnExist(db, "project_table", "projectBeaconAddress")) {
						sql = "ALTER TABLE project_table ADD projectBeaconAddress TEXT ;";
						db.execSQL(sql);
					}
				}else if(49 == oldVersion){//49升级50
					if(!checkColumnExist(db, "equipment_record", "relayType")) {
						// Existing records read '0' through the DEFAULT.
						sql = "ALTER TABLE equipment_record ADD relayType TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "inspect_task", "ownerId")) {
						sql = "ALTER TABLE inspect_task ADD ownerId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_task", "sourId")) {
						sql = "ALTER TABLE inspect_task ADD sourId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(50 == oldVersion){//50升级51
					// Adds projectIds to qpi_users.
					if(!checkColumnExist(db, "qpi_users", "projectIds")) {
						sql = "ALTER TABLE qpi_users ADD projectIds TEXT ;";
						db.execSQL(sql);
					}
				}else if(51 == oldVersion){//51升级52
					// Adds checkPointBeaconAddress.
					if(!checkColumnExist(db, "routeaddr_infor", "checkPointBeaconAddress")) {
						sql = "ALTER TABLE routeaddr_infor ADD checkPointBeaconAddress TEXT ;";
						db.execSQL(sql);
					}
				}else if(52 == oldVersion){//52升级53
					// Adds historyTime to qpi_colleague.
					if(!checkColumnExist(db, "qpi_colleague", "historyTime")) {
						sql = "ALTER TABLE qpi_colleague ADD historyTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(53 == oldVersion){//53升级54
					// Adds the checked flag and modifyTime to orders and leaveRequestStatus to
					// leave requests.
					if(!checkColumnExist(db, "qpi_repair_order", "checkedFlag")) {
						sql = "ALTER TABLE qpi_repair_order ADD checkedFlag TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "modifyTime")) {
						sql = "ALTER TABLE qpi_repair_order ADD modifyTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "leave_request_table", "leaveRequestStatus")) {
						sql = "ALTER TABLE leave_request_table ADD leaveRequestStatus TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
				}else if(54 == oldVersion) {//54升级55
					// Adds firstCateId to repair records.
					if(!checkColumnExist(db, "qpi_repair_record", "firstCateId")) {
						sql = "ALTER TABLE qpi_repair_record ADD firstCateId TEXT ;";
						db.execSQL(sql);
					}
				}else if(55 == oldVersion){//55升级56
					//巡检任务表 增加projectId字段
					if(!checkColumnExist(db, "inspect_task", "projectId")) {
						// Adds the project and location columns to inspect_task.
						sql = "ALTER TABLE inspect_task ADD projectId TEXT ;";
						db.execSQL(sql);
					}	
					//巡检任务表 增加projectName字段
					if(!checkColumnExist(db, "inspect_task", "projectName")) {
						sql = "ALTER TABLE inspect_task ADD projectName TEXT ;";
						db.execSQL(sql);
					}	
					//巡检任务表 增加locationId字段
					if(!checkColumnExist(db, "inspect_task", "locationId")) {
						sql = "ALTER TABLE inspect_task ADD locationId TEXT ;";
						db.execSQL(sql);
					}	
					//巡检任务表 增加locationName字段
					if(!checkColumnExist(db, "inspect_task", "locationName")) {
						sql = "ALTER TABLE inspect_task ADD locationName TEXT ;";
						db.execSQL(sql);
					}	
				}else if(56 == oldVersion){//56升级57
					// Adds the current-user columns and creates inspect_record when missing.
					if(!checkColumnExist(db, "inspect_task", "currId")) {
						sql = "ALTER TABLE inspect_task ADD currId TEXT ;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_task", "helpUserFlag")) {
						sql = "ALTER TABLE inspect_task ADD helpUserFlag TEXT ;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_task", "taskCategory")) {
						sql = "ALTER TABLE inspect_task ADD taskCategory TEXT ;";
						db.execSQL(sql);
					}

					if (!checkTableExist(db, "inspect_record")) {
						sql = "create table inspect_record (_id integer primary key autoincrement,inspectTaskId TEXT,relayTime TEXT,relayUserId TEXT,relayUserName TEXT,managerUserId TEXT,managerUserName TEXT,helpUserIds TEXT,currUserId TEXT,sync TEXT,remark TEXT);";
						db.execSQL(sql);
					}
				}else if(57 == oldVersion){//57升级58
					if(!checkColumnExist(db, "inspect_task", "task_source")) {
						// Existing tasks read 0 through the DEFAULT.
						sql = "ALTER TABLE inspect_task ADD task_source integer DEFAULT 0;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_task", "currName")) {
						sql = "ALTER TABLE inspect_task ADD currName TEXT ;";
						db.execSQL(sql);
					}
				}else if(58 == oldVersion) {
					// Adds projectId to position_table.
					if(!checkColumnExist(db, "position_table", "projectId")) {
						sql = "ALTER TABLE position_table ADD projectId TEXT ;";
						db.execSQL(sql);
					}
				}else if(59 == oldVersion) {
					// Adds materialCost and totalMoney.
					if(!checkColumnExist(db, "qpi_cate", "materialCost")) {
						sql = "ALTER TABLE qpi_cate ADD materialCost TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "totalMoney")) {
						sql = "ALTER TABLE qpi_repair_record ADD totalMoney TEXT ;";
						db.execSQL(sql);
					}
				}else if(60 == oldVersion) {
					// Adds isProblem to qpi_task.
					if(!checkColumnExist(db, "qpi_task", "isProblem")) {
						sql = "ALTER TABLE qpi_task ADD isProblem TEXT;";
						db.execSQL(sql);
					}
				}else if(61 == oldVersion) {
					// Added with an empty-string default.
					if(!checkColumnExist(db, "project_table", "historyTime")) {
						sql = "ALTER TABLE project_table ADD historyTime TEXT DEFAULT '' ;";
						db.execSQL(sql);
					}
				}else if(62 == oldVersion) {
					// The 62 step adds nine task columns and one detail column.
					if(!checkColumnExist(db, "qpi_task", "createDate")) {
						sql = "ALTER TABLE qpi_task ADD createDate TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskPlatform")) {
						sql = "ALTER TABLE qpi_task ADD taskPlatform TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailStatus")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailStatus TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailRecord")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailRecord TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailConclusional")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailConclusional TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailreCheckerAccount")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailreCheckerAccount TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailPunishAccount")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailPunishAccount TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetialPunishScore")) {
						sql = "ALTER TABLE qpi_task ADD taskDetialPunishScore TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailDeadLine")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailDeadLine TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "taskDetailPlatform")) {
						sql = "ALTER TABLE qpi_detail ADD taskDetailPlatform TEXT;";
						db.execSQL(sql);
					}
				}else if(63 == oldVersion) {
					// Creates userActionTable and version_info_of_feedback when missing and adds
					// two columns.
					if(!checkTableExist(db, "userActionTable")) {
						sql = "create table userActionTable (_id integer primary key autoincrement,userAccount TEXT,moduleName TEXT,subModuleName TEXT,printTime TEXT,logContent TEXT,sync TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_users", "address")) {
						sql = "ALTER TABLE qpi_users ADD address TEXT ;";
						db.execSQL(sql);
					}

					if(!checkTableExist(db, "version_info_of_feedback")) {
						sql = "create table version_info_of_feedback (_id integer primary key autoincrement,model TEXT, version_sdk TEXT, version_release TEXT, app_version_name TEXT);";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_repair_order", "isCheckServer")) {
						sql = "ALTER TABLE qpi_repair_order ADD isCheckServer TEXT;";
						db.execSQL(sql);
					}
				}else if(64 == oldVersion){
					// Adds accessDate to orders.
					if(!checkColumnExist(db, "qpi_repair_order", "accessDate")) {
						sql = "ALTER TABLE qpi_repair_order ADD accessDate TEXT;";
						db.execSQL(sql);
					}
				}else if(65 == oldVersion) {
					// Creates crash_table when missing.
					if(!checkTableExist(db, "crash_table")) {
						sql = "create table crash_table (_id integer primary key autoincrement,deviceInfo TEXT, appVersion TEXT, androidVersion TEXT, crashInfo TEXT, crashTime TEXT);";
						db.execSQL(sql);
					}
				}else if(66 == oldVersion) {
					// Adds problemSource, isScan and deviceStateName.
					if(!checkColumnExist(db, "qpi_task", "problemSource")) {
						sql = "ALTER TABLE qpi_task ADD problemSource TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "isScan")) {
						sql = "ALTER TABLE inspect_task ADD isScan integer DEFAULT 0 ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_record", "deviceStateName")) {
						sql = "ALTER TABLE equipment_record ADD deviceStateName TEXT ;";
						db.execSQL(sql);
					}
				}else if(67 == oldVersion) {
					// Adds userRoleCode to qpi_users.
					if(!checkColumnExist(db, "qpi_users", "userRoleCode")) {
						sql = "ALTER TABLE qpi_users ADD userRoleCode TEXT ;";
						db.execSQL(sql);
					}
				}else if(68 == oldVersion) {
					// Adds the respond-type columns and creates closeTaskReasonTable.
					if(!checkColumnExist(db, "qpi_repair_order", "respondTypeId")) {
						sql = "ALTER TABLE qpi_repair_order ADD respondTypeId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "respondTypeName")) {
						sql = "ALTER TABLE qpi_repair_order ADD respondTypeName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "closeTaskReasonTable")) {
						sql = "create table closeTaskReasonTable (_id integer primary key autoincrement,closeReasonId TEXT,closeReasonCode TEXT,closeReasonState TEXT,closeReasonName TEXT);";
						db.execSQL(sql);
					}
				}else if(69 == oldVersion) {
					// Adds taskCloseType and the device rule and system columns.
					if(!checkColumnExist(db, "qpi_detail", "taskCloseType")) {
						sql = "ALTER TABLE qpi_detail ADD taskCloseType TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(70 == oldVersion) {
					// Adds helpUserInfo to orders.
					if(!checkColumnExist(db, "qpi_repair_order", "helpUserInfo")) {
						sql = "ALTER TABLE qpi_repair_order ADD helpUserInfo TEXT ;";
						db.execSQL(sql);
					}
				}else if(71 == oldVersion) {
					// Adds the specialty columns to qpi_cate.
					if(!checkColumnExist(db, "qpi_cate", "specialtyId")) {
						sql = "ALTER TABLE qpi_cate ADD specialtyId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_cate", "specialtyName")) {
						sql = "ALTER TABLE qpi_cate ADD specialtyName TEXT ;";
						db.execSQL(sql);
					}
				}else if(72 == oldVersion) {
					// Creates sysSettingTable when missing.
					if(!checkTableExist(db, "sysSettingTable")) {
						sql = "create table sysSettingTable (_id integer primary key autoincrement,settingId TEXT,settingName TEXT,settingState TEXT,operator TEXT,operatorDate TEXT);";
						db.execSQL(sql);
					}
				}else if(73 == oldVersion) {
					// Adds the maintenance columns to problem types, tasks and details.
					if(!checkColumnExist(db, "problem_type_table", "isMaintain")) {
						sql = "ALTER TABLE problem_type_table ADD isMaintain TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "problem_type_table", "professional")) {
						sql = "ALTER TABLE problem_type_table ADD professional TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_task", "taskMaintainTaskStatus")) {
						sql = "ALTER TABLE qpi_task ADD taskMaintainTaskStatus TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "taskMaintainTaskNum")) {
						sql = "ALTER TABLE qpi_detail ADD taskMaintainTaskNum TEXT ;";
						db.execSQL(sql);
					}
				}else if(74 == oldVersion){
					// isUpdated defaults to 1 and doHasAttachUpload to 0, so existing orders read
					// those values once the columns are added.
					if(!checkColumnExist(db, "qpi_repair_order", "isUpdated")) {
						sql = "ALTER TABLE qpi_repair_order ADD isUpdated integer DEFAULT 1;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "doHasAttachUpload")) {
						sql = "ALTER TABLE qpi_repair_order ADD doHasAttachUpload integer DEFAULT 0;";
						db.execSQL(sql);
					}
				}else if(75 == oldVersion){
					// receiveTypes is checked again at 84, where it is already present.
					if(!checkColumnExist(db, "qpi_users", "receiveTypes")) {
						sql = "ALTER TABLE qpi_users ADD receiveTypes TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "loginStatus")) {
						sql = "ALTER TABLE qpi_users ADD loginStatus TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "lastLoginTime")) {
						sql = "ALTER TABLE qpi_users ADD lastLoginTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(76 == oldVersion){
					// Adds problemMoudle to qpi_task.
					if(!checkColumnExist(db, "qpi_task", "problemMoudle")) {
						sql = "ALTER TABLE qpi_task ADD problemMoudle TEXT ;";
						db.execSQL(sql);
					}
				}else if(77 == oldVersion){
					// qpi_duty_location is created here and checked again at 80, where the
					// existence check finds it.
					if(!checkTableExist(db, "qpi_duty_location")) {
						sql = "create table qpi_duty_location (_id integer primary key autoincrement,relationId TEXT,userId TEXT,userAccount TEXT,dutyLocationId TEXT,dutyLocationName TEXT,qpiId TEXT,positionId TEXT,projectId TEXT,latitude TEXT,longitude TEXT,locationDetail TEXT,lastScanTime TEXT DEFAULT '',checkPointBeaconAddress TEXT);";
						db.execSQL(sql);
					}
				}else if(78 == oldVersion) {
					// Adds version to inspect_task.
					if(!checkColumnExist(db, "inspect_task", "version")) {
						sql = "ALTER TABLE inspect_task ADD version TEXT ;";
						db.execSQL(sql);
					}
				}else if(79 == oldVersion){
					// Adds arriveTime and readTime to qpi_task.
					if(!checkColumnExist(db, "qpi_task", "arriveTime")) {
						sql = "ALTER TABLE qpi_task ADD arriveTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_task", "readTime")) {
						sql = "ALTER TABLE qpi_task ADD readTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(80 == oldVersion){
					// The 80 step repeats several earlier checks; each finds its column on
					// databases that passed those steps.
					if(!checkColumnExist(db, "inspect_task", "pointIntervalTime")) {
						sql = "ALTER TABLE inspect_task ADD pointIntervalTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "isSyncStatus")) {
						sql = "ALTER TABLE inspect_task ADD isSyncStatus TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "qpi_duty_location")) {
						sql = "create table qpi_duty_location (_id integer primary key autoincrement,relationId TEXT,userId TEXT,userAccount TEXT,dutyLocationId TEXT,dutyLocationName TEXT,qpiId TEXT,positionId TEXT,projectId TEXT,latitude TEXT,longitude TEXT,locationDetail TEXT,lastScanTime TEXT DEFAULT '',checkPointBeaconAddress TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(81 == oldVersion){
					// Creates machine_room, fault_code and qpi_subStandard, and adds the fault and
					// machine columns.
					if(!checkTableExist(db, "machine_room")) {
						sql = "create table machine_room (_id integer primary key autoincrement,roomId TEXT,roomName TEXT,sysId TEXT,projectId TEXT);";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "fault_code")) {
						sql = "create table fault_code (_id integer primary key autoincrement,fcodeId TEXT,fcodeName TEXT,isLastLevel integer,parentId TEXT,fcodeComment TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "fcodeId")) {
						sql = "ALTER TABLE qpi_repair_order ADD fcodeId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "fcodeName")) {
						sql = "ALTER TABLE qpi_repair_order ADD fcodeName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "summary")) {
						sql = "ALTER TABLE qpi_repair_order ADD summary TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "machId")) {
						sql = "ALTER TABLE equipment_infor ADD machId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "sysId")) {
						sql = "ALTER TABLE equipment_infor ADD sysId TEXT ;";
						db.execSQL(sql);
					}	
					if(!checkTableExist(db, "qpi_subStandard")) {
						sql = "create table qpi_subStandard (_id integer primary key autoincrement,userAccount TEXT,qpiId TEXT,standardId TEXT,type TEXT,content TEXT,defaultValue TEXT,sort TEXT,requiredState TEXT,units TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_list", "hasSubQpi")) {
						sql = "ALTER TABLE qpi_list ADD hasSubQpi TEXT ;";
						db.execSQL(sql);
					}	
				}else if(82 == oldVersion){
					//维修类别项目表
					if(!checkTableExist(db, "qpi_cate_project")) {
						// Creates qpi_cate_project when missing.
						sql = "create table qpi_cate_project (_id integer primary key autoincrement,cateId TEXT,projectId TEXT,manHour TEXT,labourCost TEXT,materialCost TEXT,userId TEXT);";
						db.execSQL(sql);
					}
				}else if(83 == oldVersion){
					//增加设备所属系统、设备类型名称
					if(!checkColumnExist(db, "equipment_infor", "sysName")) {
						// Adds sysName and fmDeviceTypeName.
						sql = "ALTER TABLE equipment_infor ADD sysName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "fmDeviceTypeName")) {
						sql = "ALTER TABLE equipment_infor ADD fmDeviceTypeName TEXT ;";
						db.execSQL(sql);
					}
				}else if(84 == oldVersion){
					// receiveTypes was already added at 75; here the check finds it on databases
					// that passed that step.
					if(!checkColumnExist(db, "qpi_users", "receiveTypes")) {
						sql = "ALTER TABLE qpi_users ADD receiveTypes TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "qpi_engine_room")) {
						// Uses the same DatabaseTableSchema statement as onCreate.
						db.execSQL(DatabaseTableSchema.ENGINE_ROOME_TABLE_CREATE);
					}
					if(!checkTableExist(db, "qpi_device_system")) {
						db.execSQL(DatabaseTableSchema.DEVICE_SYSTEM_TABLE_CREATE);
					}
					// The column name comes from ProviderKeys rather than a literal.
					if(!checkColumnExist(db, "device_table", ProviderKeys.CN_ENGINE_ROOM_ID)) {
						sql = "ALTER TABLE device_table ADD "
								+ ProviderKeys.CN_ENGINE_ROOM_ID+ " TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "qpi_user_recent")) {
						sql = "create table qpi_user_recent (_id integer primary key autoincrement,projectId TEXT,userId TEXT,userType TEXT,historyTime TEXT,currUserId TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "device_table", ProviderKeys.CN_DEVICE_SYSTEM_ID)) {
						sql = "ALTER TABLE device_table ADD "
								+ ProviderKeys.CN_DEVICE_SYSTEM_ID+ " TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_device_level", ProviderKeys.CN_DEVICE_SYSTEM_ID)) {
						sql = "ALTER TABLE qpi_device_level ADD "
								+ ProviderKeys.CN_DEVICE_SYSTEM_ID+ " TEXT ;";
						db.execSQL(sql);
					}
				}else if(85 == oldVersion){
					//增加表单故障部分 equiment 增加常用名称 描述
					if(!checkColumnExist(db, "equipment_infor", "deviceUsualName")) {
						// Adds the device name and description and the fault columns to records,
						// then creates knowledge_base.
						sql = "ALTER TABLE equipment_infor ADD deviceUsualName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "deviceDesc")) {
						sql = "ALTER TABLE equipment_infor ADD deviceDesc TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "fcodeId")) {
						sql = "ALTER TABLE qpi_repair_record ADD fcodeId TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "fcodeName")) {
						sql = "ALTER TABLE qpi_repair_record ADD fcodeName TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "summary")) {
						sql = "ALTER TABLE qpi_repair_record ADD summary TEXT ;";
						db.execSQL(sql);
					}
					//知识库表
					if(!checkTableExist(db, "knowledge_base")) {
						sql = "create table knowledge_base (_id integer primary key autoincrement,know_id TEXT,comment TEXT,fcodeId TEXT,fcodeName TEXT,duty_id TEXT,duty_name TEXT);";
						db.execSQL(sql);
					}
				}else if(86 == oldVersion){
					// The same two inspect_task columns were checked at 80; here the checks find
					// them.
					if(!checkColumnExist(db, "inspect_task", "pointIntervalTime")) {
						sql = "ALTER TABLE inspect_task ADD pointIntervalTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "isSyncStatus")) {
						sql = "ALTER TABLE inspect_task ADD isSyncStatus TEXT ;";
						db.execSQL(sql);
					}
				}else if(87 == oldVersion){
					// Adds fullStartDate and fullEndDate.
					if(!checkColumnExist(db, "inspect_task", "fullStartDate")) {
						sql = "ALTER TABLE inspect_task ADD fullStartDate TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "fullEndDate")) {
						sql = "ALTER TABLE inspect_task ADD fullEndDate TEXT ;";
						db.execSQL(sql);
					}
				}else if(88 == oldVersion) {
					if(!checkColumnExist(db, "qpi_attachments", "useType")) {
						// Added as integer here; the onCreate statement declares the column as
						// TEXT.
						sql = "ALTER TABLE qpi_attachments ADD useType integer ;";
						db.execSQL(sql);
					}
				}else if(89 == oldVersion) {
					// Adds followType and the reject-reason columns, then creates
					// qpi_user_condition.
					if(!checkColumnExist(db, "qpi_repair_order", "followType")) {
						sql = "ALTER TABLE qpi_repair_order ADD followType TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					//用户设置表
					if (!checkTableExist(db, "qpi_user_condition")) {
						sql = "create table qpi_user_condition (_id integer primary key autoincrement,userId TEXT,condition TEXT,conditionName TEXT,conditionGroup TEXT,conditionType TEXT,conditionSort integer);";
						db.execSQL(sql);
					}

				}else if(90 == oldVersion){
					// Adds useType and the room columns.
					if(!checkColumnExist(db, "qpi_attachments", "useType")) {
						sql = "ALTER TABLE qpi_attachments ADD useType integer ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "building_table", "roomId")) {
						sql = "ALTER TABLE building_table ADD roomId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "building_table", "roomName")) {
						sql = "ALTER TABLE building_table ADD roomName TEXT ;";
						db.execSQL(sql);
					}
				}else if(91 == oldVersion){
					// Adds the missing-material columns, locationDetail, the rule columns and
					// relationId.
					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralId")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_duty_location", "locationDetail")) {
						// A leading space before ALTER is ignored by SQLite.
						sql = " ALTER TABLE qpi_duty_location ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "checkPointScanTable", "locationDetail")) {
						sql = " ALTER TABLE checkPointScanTable ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralName")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralName TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "inspect_task", "dmsRuleId")) {
						sql = "ALTER TABLE inspect_task ADD dmsRuleId TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "inspect_task", "dmsRuleName")) {
						sql = "ALTER TABLE inspect_task ADD dmsRuleName TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_duty_location", "relationId")) {
						sql = "ALTER TABLE qpi_duty_location ADD relationId TEXT ;";
						db.execSQL(sql);
					}
				}else if(92 == oldVersion){
					// Repeats the device rule and system checks from the 69 and 80 steps.
					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(93 == oldVersion){
					// Adds machine_id and creates post_detail when missing.
					if (!checkColumnExist(db, "qpi_repair_order", "machine_id")) {
						sql = "ALTER TABLE qpi_repair_order ADD machine_id TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "post_detail")) {
						db.execSQL(DatabaseTableSchema.POST_DETAIL_TABLE_CREATE);
					}
				}else if(94 == oldVersion){
					// Adds profId and warningPerson.
					if (!checkColumnExist(db, "problem_type_table", "profId")) {
						sql = "ALTER TABLE problem_type_table ADD profId TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_task", "warningPerson")) {
						sql = "ALTER TABLE qpi_task ADD warningPerson TEXT ;";
						db.execSQL(sql);
					}
				}else if(95 == oldVersion){
					// Adds buildAddress to orders.
					if (!checkColumnExist(db, "qpi_repair_order", "buildAddress")) {
						sql = "ALTER TABLE qpi_repair_order ADD buildAddress TEXT ;";
						db.execSQL(sql);
					}
				}else if(96 == oldVersion) {
					// The 96 step repeats the checks from the 89 through 92 steps. On a database
					// that passed those steps each check finds its column or table and runs
					// nothing.
					if(!checkColumnExist(db, "qpi_repair_order", "followType")) {
						sql = "ALTER TABLE qpi_repair_order ADD followType TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					//用户设置表
					if (!checkTableExist(db, "qpi_user_condition")) {
						sql = "create table qpi_user_condition (_id integer primary key autoincrement,userId TEXT,condition TEXT,conditionName TEXT,conditionGroup TEXT,conditionType TEXT,conditionSort integer);";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_attachments", "useType")) {
						sql = "ALTER TABLE qpi_attachments ADD useType integer ;";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "building_table", "roomId")) {
						sql = "ALTER TABLE building_table ADD roomId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "building_table", "roomName")) {
						sql = "ALTER TABLE building_table ADD roomName TEXT ;";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralId")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_duty_location", "locationDetail")) {
						sql = " ALTER TABLE qpi_duty_location ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "checkPointScanTable", "locationDetail")) {
						sql = " ALTER TABLE checkPointScanTable ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralName")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_duty_location", "relationId")) {
						sql = "ALTER TABLE qpi_duty_location ADD relationId TEXT ;";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(97 == oldVersion){
					// Adds shortIds, repairMaterial and isMaintainMan.
					if (!checkColumnExist(db, "good_order", "shortIds")) {
						sql = "ALTER TABLE good_order ADD shortIds TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_repair_order", "repairMaterial")) {
						sql = "ALTER TABLE qpi_repair_order ADD repairMaterial TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_users", "isMaintainMan")) {
						sql = "ALTER TABLE qpi_users ADD isMaintainMan TEXT ;";
						db.execSQL(sql);
					}
				}else if(98 == oldVersion){
					// Adds payTypeId to repair records.
					if (!checkColumnExist(db, "qpi_repair_record", "payTypeId")) {
						sql = "ALTER TABLE qpi_repair_record ADD payTypeId TEXT ;";
						db.execSQL(sql);
					}
				}else if(99 == oldVersion){
					// Adds inspectRank to inspect_task.
					if (!checkColumnExist(db, "inspect_task", "inspectRank")) {
						sql = "ALTER TABLE inspect_task ADD inspectRank TEXT ;";
						db.execSQL(sql);
					}
				}else if(100 == oldVersion){
					// Adds orderFromType to orders.
					if (!checkColumnExist(db, "qpi_repair_order", "orderFromType")) {
						sql = "ALTER TABLE qpi_repair_order ADD orderFromType TEXT ;";
						db.execSQL(sql);
					}
				}else if(101 == oldVersion){
					// The 101 to 102 step; there are no branches for 102 and 103, which pass
					// through unchanged.
					if (!checkColumnExist(db, "equipment_infor", "longitude")) {
						sql = "ALTER TABLE equipment_infor ADD longitude TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_infor", "latitude")) {
						sql = "ALTER TABLE equipment_infor ADD latitude TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "good_order", "orderType")) {
						sql = "ALTER TABLE good_order ADD orderType text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_road", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_road ADD helpUserInfo text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_task", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_task ADD helpUserInfo text ;";
						db.execSQL(sql);
					}

				}else if(104 == oldVersion){
					// The 104 step adds userId to both category tables, the column that query's
					// QPI_CATE filter and the code-124 join compare.
					if (!checkColumnExist(db, "qpi_cate", "userId")) {
						sql = "ALTER TABLE qpi_cate ADD userId TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_cate_project", "userId")) {
						sql = "ALTER TABLE qpi_cate_project ADD userId TEXT ;";
						db.execSQL(sql);
					}
				}else if(106 == oldVersion) {
					// There is no branch for 105; the 106 step adds ruleInfo.
					if (!checkColumnExist(db, "inspect_task", "ruleInfo")) {
						sql = "ALTER TABLE inspect_task ADD ruleInfo TEXT ;";
						db.execSQL(sql);
					}
				}else if(107 == oldVersion){
					// Adds ownerPhone to orders.
					if (!checkColumnExist(db, "qpi_repair_order", "ownerPhone")) {
						sql = "ALTER TABLE qpi_repair_order ADD ownerPhone TEXT ;";
						db.execSQL(sql);
					}
				}else if(108 == oldVersion){
					// Repeats three checks from the 101 step.
					if (!checkColumnExist(db, "good_order", "orderType")) {
						sql = "ALTER TABLE good_order ADD orderType text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_road", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_road ADD helpUserInfo text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_task", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_task ADD helpUserInfo text ;";
						db.execSQL(sql);
					}
				}else if(109 == oldVersion){
					// Adds taskOperateFlow to orders.
					if (!checkColumnExist(db, "qpi_repair_order", "taskOperateFlow")) {
						sql = "ALTER TABLE qpi_repair_order ADD taskOperateFlow TEXT ;";
						db.execSQL(sql);
					}

				}else if(110 == oldVersion){
					// Adds the locus device columns to checkPointScanTable.
					if (!checkColumnExist(db, "checkPointScanTable", "checkPonitLocusDeviceType")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitLocusDeviceType TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "checkPointScanTable", "checkPonitLocusDeviceId")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitLocusDeviceId TEXT ;";
						db.execSQL(sql);
					}
				}else if(111 == oldVersion){
					// Adds roadId to equipment_record.
					if (!checkColumnExist(db, "equipment_record", "roadId")) {
						sql = "ALTER TABLE equipment_record ADD roadId TEXT ;";
						db.execSQL(sql);
					}
				}else if(112 == oldVersion){
					// Adds appointTime to orders.
					if (!checkColumnExist(db, "qpi_repair_order", "appointTime")) {
						sql = "ALTER TABLE qpi_repair_order ADD appointTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(113 == oldVersion){
					// Adds the face columns to qpi_users and isFaceVerify to project_table.
					if (!checkColumnExist(db, "qpi_users", "faceId")) {
						sql = "ALTER TABLE qpi_users ADD faceId TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_users", "faceRegTime")) {
						sql = "ALTER TABLE qpi_users ADD faceRegTime TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "project_table", "isFaceVerify")) {
						sql = "ALTER TABLE project_table ADD isFaceVerify TEXT ;";
						db.execSQL(sql);
					}
				}else if(114 == oldVersion){
					// Creates sign_area when missing.
					if (!checkTableExist(db, "sign_area")) {
						sql = "create table sign_area (_id integer primary key autoincrement,userId TEXT,projectId TEXT,signAreaId TEXT,signAreaName TEXT,signAreaPoints TEXT);";
						db.execSQL(sql);
					}
				}else if(115 == oldVersion) {
					// Adds userId to problem_type_table.
					if (!checkColumnExist(db, "problem_type_table", "userId")) {
						sql = "ALTER TABLE problem_type_table ADD userId TEXT ;";
						db.execSQL(sql);
				}
				}else if(116 == oldVersion) {
					// Adds areaId to position_table.
					if (!checkColumnExist(db, "position_table", "areaId")) {
						sql = "ALTER TABLE position_table ADD areaId TEXT ;";
						db.execSQL(sql);
					}
				}else if(117 == oldVersion) {
					// Creates company_standard_table; the 119 step checks it again.
					if(!checkTableExist(db, "company_standard_table")) {
						sql = "create table company_standard_table (_id integer primary key autoincrement,companyTaskId TEXT,projectId TEXT,qpiStandardTemplateId TEXT);";
						db.execSQL(sql);
					}
				}else if(118 == oldVersion) {
					// Adds workState and lastCheckType to qpi_user.
					if (!checkColumnExist(db, "qpi_user", "workState")) {
						sql = "ALTER TABLE qpi_user ADD workState TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_user", "lastCheckType")) {
						sql = "ALTER TABLE qpi_user ADD lastCheckType TEXT;";
						db.execSQL(sql);
					}
				}else if(119 == oldVersion) {
					// Repeats the company_standard_table check and adds isManager.
					if(!checkTableExist(db, "company_standard_table")) {
						sql = "create table company_standard_table (_id integer primary key autoincrement,companyTaskId TEXT,projectId TEXT,qpiStandardTemplateId TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_users", "isManager")) {
						sql = "ALTER TABLE qpi_users ADD isManager TEXT ;";
						db.execSQL(sql);
					}

				}else if(120 == oldVersion){
					// Adds vacationDay to leave requests.
					if (!checkColumnExist(db, "leave_request_table", "vacationDay")) {
						sql = "ALTER TABLE leave_request_table ADD vacationDay TEXT;";
						db.execSQL(sql);
					}
				}else if(121 == oldVersion) {
					// The 121 step creates qpi_patrol and adds dbUserId, the column query filters
					// qpi_user reads on. There is no branch for 122.
					if(!checkTableExist(db, "qpi_patrol")) {
						sql = "create table qpi_patrol (_id integer primary key autoincrement,userId TEXT,projectId TEXT,userAccount TEXT,timestampVersion TEXT,myUserId TEXT,userName TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_user", "dbUserId")) {
						sql = "ALTER TABLE qpi_user ADD dbUserId TEXT;";
						db.execSQL(sql);
					}
				}else if(123 == oldVersion) {
					// The 123 step adds professional and the two qpi_user lists; it is the last
					// step.
					if (!checkColumnExist(db, "qpi_cate", "professional")) {
						sql = "ALTER TABLE qpi_cate ADD professional TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_user", "professions")) {
						sql = "ALTER TABLE qpi_user ADD professions TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_user", "supportCategorys")) {
						sql = "ALTER TABLE qpi_user ADD supportCategorys TEXT;";
						db.execSQL(sql);
					}
				}

				// Advances one version per pass. Upgrading from 121 to 124 runs the 121 branch, an
				// empty pass for 122, then the 123 branch, and stops when oldVersion reaches 124.
				oldVersion++;
			} while (oldVersion < newVersion);

		}


		/**
		 * Reports whether a column name appears in the table's stored CREATE statement.
		 */
		private boolean checkColumnExist(SQLiteDatabase db,String table_name,String column_name){
			boolean result =true;
			Cursor cursor = null;
			try {
				// Searches the stored CREATE text, not a column list, so the test is true when the
				// name appears anywhere in that text. LIKE ignores ASCII case, so checking sync on
				// a table whose SQL contains isSyncStatus reports true. SQLite rewrites the stored
				// text on ALTER TABLE ADD, so columns added by earlier steps are found too.
				cursor = db.rawQuery(
										"select * from sqlite_master where name = ? and sql like ?",
										new String[] {table_name, "%" + column_name + "%" }
									);
				// No row means that either the table or the text is absent; both count as no
				// column.
				if (  null == cursor  ||
				     !cursor.moveToFirst() )
				{
					result =false;
				}
			} catch (Exception e) {
				Log.e("error","checkIfColumnExist..."+e.getMessage());
				// Any error counts as absent, so the caller goes on to run its ALTER statement.
				result =false;
			}
			finally{
				// Closes the cursor on every path, including after an exception.
				if (null != cursor && !cursor.isClosed()){
					cursor.close();
				}
			}
			return result;
		}
		
		/**
		 * Reports whether a table of that exact name exists.
		 */
		private boolean checkTableExist(SQLiteDatabase db,String table_name){
			boolean result =true;
			Cursor cursor = null;
			try {
				// The match is restricted to type 'table', so an index or view of the same name
				// does not count.
				cursor = db.rawQuery("select * from sqlite_master where type='table' and name= ?",
							new String[] {table_name});
				if (null == cursor					||
						!cursor.moveToFirst())
				{
					result =false;
				}
			} catch (Exception e) {
				Log.e("error","checkIfColumnExist..."+e.getMessage());
				// A failed lookup counts as a missing table, and the caller then runs its create
				// statement.
				result =false;
			}
			finally{
				if (null != cursor && !cursor.isClosed()){
					cursor.close();
				}
			}
			// True only when sqlite_master returned at least one row.
			return result;
		}
	}
}
