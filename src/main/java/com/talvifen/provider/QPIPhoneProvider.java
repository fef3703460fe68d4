package com.talvifen.provider;

import android.content.ContentProvider;
import android.net.Uri;

// Match codes for the provider's tables and joined queries, and the content URIs that address them.
public class QPIPhoneProvider extends ContentProvider {
    /**
     * Authority part of every content URI below. Each constant is built from it when the class
     * loads, so changing it moves every address at once. A content URI reaches this provider only
     * through this authority.
     */
    public static final String PROVIDER_NAME = "com.talvifen.provider.qpiprovider.phone";
    public static final int DATABASE_VERSION = 124;

    /**
     * Match codes must all differ from one another, so that one code stands for one table or join.
     * The values need not run consecutively, and a new code must not reuse any value already
     * listed.
     */
    private static final int TASK_TABLE = 1;
    private static final int TASK_TABLE_ID = 2;
    private static final int DETAIL_TABLE = 3;
    private static final int DETAIL_TABLE_ID = 4;
    private static final int USERS_TABLE = 5;
    private static final int USERS_TABLE_ID = 6;
    private static final int QPI_LIST_TABLE = 7;
    private static final int QPI_LIST_TABLE_ID = 8;
    private static final int ATTACHMENTS_TABLE = 9;
    private static final int ATTACHMENTS_TABLE_ID = 10;
    private static final int TASK_TABLE_DISTINCT = 11;
    private static final int QPI_LIST_TABLE_DISTINCT = 12;
    private static final int QPI_VERSION_TABLE = 13;
    private static final int TASK_AND_LIST_TABLE = 14;
    private static final int COLLEAGUE_TABLE = 15;
    private static final int PROJECT_TABLE = 16;
    private static final int MISSION_TABLE = 17;
    private static final int MISSION_DETAIL_TABLE = 18;
    private static final int MISSION_LIST_TABLE_DISTINCT = 19;
    private static final int COMPANY_TASK_TABLE = 20;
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
    private static final int USER_TABLE = 33;
    private static final int DEFINITION_TABLE = 34;
    private static final int REPAIR_ORDER_TABLE = 35;
    private static final int REPAIR_RECORD_TABLE = 36;
    private static final int REPAIR_ORDER_TABLE_DISTINCT = 37;
    private static final int REPAIR_ORDER_AND_DEFINITION_TABLE = 38;
    private static final int REPAIR_ORDER_AND_RECORD_AND_DEFINITION_AND_ACTION_AND_SATISFACTION_TABLE = 39;
    private static final int REPAIR_RECORD_AND_ORDER_TABLE = 40;
    private static final int REPAIR_ORDER_TABLE_ID = 41;
    private static final int REPAIR_RECORD_TABLE_ID = 42;
    private static final int CATE_TABLE = 43;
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
     * No constant here takes 122; numbering resumes at 123, and codes 123 to 137 stay as listed.
     */
    private static final int QPI_SUB_STANDARD_STAMP = 123;
    private static final int CATE_WITH_PROJECT_TABLE = 124;
    private static final int INSPECT_TASK_ROAD_STAMP = 125;
    private static final int ENGINE_ROOM_TABLE = 126;
    private static final int DEVICE_SYSTEM_TABLE = 127;
    private static final int KNOWLEDGE_BASE_STAMP = 128;
    private static final int USER_RECENT_TABLE = 129;
    private static final int USER_CONDITION_TABLE = 130;
    private static final int POST_DETAIL_TABLE = 131;
    private static final int TASK_AND_DETAIL_STAMP = 132;
    private static final int SIGN_AREA_STAMP = 133;
    private static final int EQUIPMENT_INFOR_STANDARD_STAMP = 134;
    private static final int REPAIR_RECORD_ACTION_AND_DEFINITION_STAMP = 135;
    private static final int COMPANY_STANDARD_TABLE_NAME = 136;
    private static final int PATROL_PERSON_TABLE = 137;


    public static final Uri USERS_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_users");
    /**
     * Uri.parse reads '#' as the start of the fragment. This Uri's path is therefore "/qpi_users/"
     * with an empty fragment, and it differs from USERS_URI only by the trailing slash in the
     * path. The same holds for every "/#" constant below.
     */
    public static final Uri USERS_URI_ID 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_users/#");
    public static final Uri TASK_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task");
    /**
     * Segment order matters: this is "/qpi_task/qpi_list", while INFO_AND_TASK_URI is
     * "/qpi_list/qpi_task". The two are different URIs even though they name the same two tables.
     */
    public static final Uri TASK_INFO_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/qpi_list");
    public static final Uri INFO_AND_TASK_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list/qpi_task");
    /**
     * Reverse of TASK_AND_DETAIL_URI on the next line ("/qpi_detail/qpi_task" against
     * "/qpi_task/qpi_detail"), so the two cannot be swapped for each other.
     */
    public static final Uri DETAIL_AND_TASK_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_detail/qpi_task");
    public static final Uri TASK_AND_DETAIL_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/qpi_detail");
    public static final Uri TASK_AND_PROJECT_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/project_table");
    /**
     * Same first segment as TASK_URI with a literal "distinct" second segment; the other
     * "/distinct" URIs follow this same pattern.
     */
    public static final Uri TASK_DISTINCT_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/distinct");
    public static final Uri TASK_URI_ID 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_task/#");
    public static final Uri TASK_DETAIL_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_detail");
    public static final Uri TASK_DETAIL_URI_ID 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_detail/#");
    public static final Uri QPI_LIST_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list");
    public static final Uri QPI_LIST_DISTINCT_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list/distinct");
    public static final Uri QPI_LIST_URI_ID 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_list/#");
    public static final Uri TASK_ATTACHMENTS_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_attachments");
    public static final Uri TASK_ATTACHMENTS_URI_ID 				= Uri.parse("content://" + PROVIDER_NAME + "/qpi_attachments/#");
    public static final Uri QPI_VERSION_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_version");
    public static final Uri COLLEAGUE_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_colleague");
    public static final Uri PROJECT_TABLE_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/project_table");
    public static final Uri COMPANY_TASK_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/company_task");
    /**
     * Names "company_standard_table" as a separate first segment, distinct from the "company_task"
     * paths around it.
     */
    public static final Uri COMPANY_STANDARD_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/company_standard_table");
    public static final Uri COMPANY_TASK_DISTINCT_URI 				= Uri.parse("content://" + PROVIDER_NAME + "/company_task/distinct");
    public static final Uri FIX_TASK_SOURCE_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/fix_task_source");
    public static final Uri FIX_SERVICE_TYPE_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/fix_service_type");
    public static final Uri FIX_TASK_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/fix_task");
    public static final Uri FIX_TASK_DETAIL_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/fix_task_detail");
    public static final Uri POSITION_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/position_table");
    public static final Uri PROBLEM_TYPE_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/problem_type_table");
    public static final Uri LEAVE_REQUEST_TYPE_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/leave_request_type_table");
    public static final Uri LEAVE_REQUEST_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/leave_request_table");
    public static final Uri QPI_MISSION_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission");
    public static final Uri QPI_MISSION_DETAIL_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission_detail");
    /**
     * Joins the mission table with its detail table. It shares the "/qpi_mission" prefix with
     * QPI_MISSION_URI and QPI_MISSION_LIST_DISTINCT_URI and differs only in the second segment.
     */
    public static final Uri QPI_MISSION_TASK_AND_DETAIL_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission/qpi_mission_detail");
    public static final Uri QPI_MISSION_LIST_DISTINCT_URI			= Uri.parse("content://" + PROVIDER_NAME + "/qpi_mission/distinct");
    public static final Uri TIME_CHANGE_RECORD_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/time_change_record_table");
    /**
     * Joins "patrol_task" and "patrol_record". The first segment is QPI_PATROL_TASK_URI's whole
     * path and the second is QPI_PATROL_RECORD_URI's, so the join is told apart only by having
     * both.
     */
    public static final Uri QPI_ROUND_TASK_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/patrol_task/patrol_record");
    public static final Uri QPI_PATROL_TASK_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/patrol_task");
    public static final Uri QPI_PATROL_RECORD_URI 					= Uri.parse("content://" + PROVIDER_NAME + "/patrol_record");
    /**
     * "/qpi_user" differs from USERS_URI ("/qpi_users") by one letter. They are separate
     * addresses, so a typo between them silently reaches the other one.
     */
    public static final Uri USER_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_user");
    public static final Uri USER_DISTINCT_URI						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_user/distinct");
    public static final Uri USER_RECENT_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_user_recent");
    public static final Uri DEFINITION_URI 							= Uri.parse("content://" + PROVIDER_NAME + "/qpi_definition");
    public static final Uri REPAIR_ORDER_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order");
    public static final Uri REPAIR_ORDER_URI_ID 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order/#");
    public static final Uri REPAIR_RECORD_URI 						= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record");
    public static final Uri REPAIR_RECORD_URI_ID 					= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/#");
    public static final Uri REPAIR_ORDER_DISTINCT_URI 				= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order/qpi_definition");
    public static final Uri REPAIR_ORDER_AND_DEFINITION_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_order/qpi_definition");
    /**
     * Record-first join with the definition table, whereas REPAIR_ORDER_AND_DEFINITION_URI starts
     * from "qpi_repair_order".
     */
    public static final Uri REPAIR_RECORD_AND_DEFINITION_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_definition");
    /**
     * Five segments in this fixed order: repair record, definition, repair order, action,
     * satisfaction. The path begins with the record table, not the order table, and any other
     * order is a different URI.
     */
    public static final Uri REPAIR_ORDER_AND_RECORD_AND_DEFINITION_AND_ACTION_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_definition/qpi_repair_order/qpi_action/qpi_satisfaction");
    /**
     * Record-then-order join, the reverse segment order from the "qpi_repair_order" paths above.
     */
    public static final Uri REPAIR_RECORD_URI_STATE 				= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_repair_order");
    /**
     * Joins repair records with "qpi_attachments", the same table segment that
     * TASK_ATTACHMENTS_URI addresses on its own.
     */
    public static final Uri REPAIR_RECORD_AND_ATTACHMENT_URI 		= Uri.parse("content://" + PROVIDER_NAME + "/qpi_repair_record/qpi_attachments");
    public static final Uri CATE_URI 								= Uri.parse("content://" + PROVIDER_NAME + "/qpi_cate");

}
