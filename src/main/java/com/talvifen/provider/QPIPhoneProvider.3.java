package com.talvifen.provider;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * This content provider resolves incoming URIs through a static UriMatcher. Each registered path,
 * either one table name or a slash-separated list of names, maps to one of the integer codes
 * below. The provider holds a single writable database that is opened in onCreate.
 */
public class QPIPhoneProvider extends ContentProvider {

    /**
     * This is the authority the matcher compares against. A URI with any other authority makes
     * match() return NO_MATCH, so it has to stay equal to the authority this provider is
     * registered under.
     */
    private final static String PROVIDER_NAME = "com.talvifen.provider.qpiprovider.phone";

    /**
     * Every code in this class must be unique, because match() returns only the int and callers
     * cannot tell two paths apart by anything else. Codes are not assigned in declaration order.
     * They run from 1 to 137, with 60 taken by the literal in the static block and 122 the only
     * value left unused.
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
    /**
     * The FIX codes and CODE_TIME_CHANGE_RECORD_TABLE are each reached through one single-segment
     * path, with no id or distinct variant registered.
     */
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
    private final static int CODE_PATROL_TASK_PATROL_RECORD = 44;

    /**
     * From here on the constants are grouped by feature, not by value. For example, 78 sits
     * between 42 and 43, and 124 sits between 43 and 63.
     */
    private final static int CODE_QPI_USER = 33;
    private final static int CODE_QPI_DEFINITION = 34;
    private final static int CODE_QPI_REPAIR_ORDER = 35;
    private final static int CODE_QPI_REPAIR_RECORD = 36;
    private final static int CODE_QPI_REPAIR_ORDER_QPI_DEFINITION = 37;
    private final static int CODE_QPI_REPAIR_ORDER_QPI_DEFINITION_ID = 38;
    private final static int CODE_QPI_REPAIR_QPI_REPAIR_ORDER_ACTION_ATISFACTION = 39;
    private final static int CODE_QPI_REPAIR_QPI_REPAIR_ORDER = 40;
    private final static int CODE_QPI_REPAIR_ORDER_ID = 41;
    private final static int CODE_QPI_REPAIR_RECORD_ID = 42;
    private final static int CODE_QPI_REPAIR_RECORD_QPI_CATE = 78;
    private final static int CODE_QPI_CATE = 43;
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
    private final static int CODE_EQUIPMENT_INFOR_TASK_DISTINCT = 76;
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
    /**
     * CODE_USER_ACTION (111) and CODE_VERSION_INFO_OF_FEEDBACK (110) are declared out of numeric
     * order. Only the values matter to the matcher.
     */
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
     * This is reached only through the five-segment qpi_repair_record path that ends in
     * qpi_satisfaction. See the registration for the segment order.
     */
    private final static int CODE_QPI_DETAIL_ONE_GROUP=135;
    /**
     * This is reached only through the path company_standard_table.
     */
    private final static int CODE_QPI_DETAIL_QPI_INSPECT=136;
    private final static int CODE_QPI_PATROL=137;

    /**
     * This is filled in once by the static block during class initialisation, before any instance
     * exists, and is shared by all instances.
     */
    private static final UriMatcher uriMatcher;

    /**
     * This is null until onCreate has run, and after that it holds the handle obtained from
     * dbHelper.
     */
    private SQLiteDatabase qpiDB = null;
    private DatabaseHelper dbHelper = null;

    static {
        // With NO_MATCH as the root code, a URI whose authority or path was never registered makes
        // match() return -1.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task", CODE_QPI_TASK);
        // "qpi_task/qpi_list" (14) and "qpi_list/qpi_task" (86) are separate paths. Swapping the
        // segments changes which code comes back.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/qpi_list", CODE_QPI_TASK_QPI_LIST);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_list/qpi_task", CODE_QPI_LIST_QPI_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/distinct", CODE_QPI_TASK_BY_DISTINCT);
        // "#" matches only an all-digit segment, so "qpi_task/distinct" and
        // "qpi_task/project_table" never fall through to the id code. A non-numeric id such as
        // "qpi_task/abc" gets no match at all.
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
        // This path yields CODE_QPI_DETAIL_QPI_INSPECT (136), and no path containing qpi_detail
        // leads to that code.
        uriMatcher.addURI(PROVIDER_NAME, "company_standard_table", CODE_QPI_DETAIL_QPI_INSPECT);

        uriMatcher.addURI(PROVIDER_NAME, "qpi_mission", CODE_QPI_MISSION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_mission_detail", CODE_QPI_MISSION_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_mission/distinct", CODE_QPI_MISSION_BY_DISTINCT);

        uriMatcher.addURI(PROVIDER_NAME, "company_task", CODE_COMPANY_TASK);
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
        // The code 60 is passed here as a bare literal and has no named constant, so a new
        // constant must never reuse 60. This path matches only the exact segment "distinct", never
        // a numeric id.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_user/distinct", 60);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_definition", CODE_QPI_DEFINITION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_sign", CODE_QPI_SIGN);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_order", CODE_QPI_REPAIR_ORDER);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record", CODE_QPI_REPAIR_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_order/qpi_definition", CODE_QPI_REPAIR_ORDER_QPI_DEFINITION);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_order/qpi_definition", CODE_QPI_REPAIR_ORDER_QPI_DEFINITION_ID);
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
        // The repeated equipment_task segment is part of the literal path and must appear twice in
        // the URI. The shorter "equipment_infor/equipment_task/distinct" is a separate path with
        // its own code (76).
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/equipment_task/distinct", CODE_EQUIPMENT_INFOR_TASK_DISTINCT_DISTINCT);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/distinct", CODE_EQUIPMENT_INFOR_TASK_DISTINCT);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_task", CODE_EQUIPMENT_TASK);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_record", CODE_EQUIPMENT_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/equipment_record", CODE_EQUIPMENT_INFOR_TASK_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_task/equipment_record", CODE_EQUIPMENT_TASK_RECORD);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task", CODE_EQUIPMENT_INFOR_TASK);
        // The same segment is named twice, so the URI must repeat it to reach this code. A single
        // "equipment_infor" gives code 54 instead.
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_infor", CODE_EQUIPMENT_INFOR_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "equipaddr_ruleinfor", CODE_EQUIPADDR_RULEINFOR);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_task/equipaddr_ruleinfor", CODE_EQUIPMENT_TASK_RULEINFOR);
        uriMatcher.addURI(PROVIDER_NAME, "inventory_cate", CODE_INVENTORY_CATE);
        uriMatcher.addURI(PROVIDER_NAME, "inventory_good", CODE_INVENTORY_GOOD);
        uriMatcher.addURI(PROVIDER_NAME, "project_good", CODE_PROJECT_GOOD);
        uriMatcher.addURI(PROVIDER_NAME, "good_order", CODE_GOOD_ORDER);
        uriMatcher.addURI(PROVIDER_NAME, "building_table", CODE_BUILDING);
        uriMatcher.addURI(PROVIDER_NAME, "location_table", CODE_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, "inventory_good/project_good", CODE_INVENTORY_GOOD_PROJECT_GOOD);
        uriMatcher.addURI(PROVIDER_NAME, "location_table/equipment_task", CODE_EQUIPMENT_TASK_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, "equipstate_infor", CODE_EQUIPSTATE_INFOR);

        uriMatcher.addURI(PROVIDER_NAME, "equiproute_infor", CODE_EQUIPROUTE_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "routeaddr_infor", CODE_ROUTEADDR_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "routeaddr_infor/equipment_task/location_table", CODE_ROUTEADDR_INFOR_EQUIPMENT_TASK_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/equipment_task/location_table", CODE_EQUIPMENT_INFOR_EQUIPMENT_TASK_LOCATION);
        uriMatcher.addURI(PROVIDER_NAME, "location_table/equipment_infor/equipment_task/equipment_record", CODE_EQUIPMENT_TASK_LOCATION_EQUIPMENT_RECORD);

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

        uriMatcher.addURI(PROVIDER_NAME, "equipment_record/inspect_task/equipment_infor/project_table", CODE_PROJECT_INSPECT_TASK_EQUIPMENT_INFOR_PROJECT_TABLE);
        uriMatcher.addURI(PROVIDER_NAME, "project_version", CODE_PROJECT_VERSION);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_task/equipment_record/equipment_infor", CODE_INSPECT_EQUIPMENT_EQUIPMENT_INFOR);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_road", CODE_INSPECT_ROAD);
        uriMatcher.addURI(PROVIDER_NAME, "inspect_standard", CODE_INSPECT_STANDARD);
        // The path is spelled "asserts_table", and callers must use it verbatim. Segment matching
        // is exact and case-sensitive, which also holds for camelCase paths such as
        // checkPointScanTable, userActionTable and qpi_subStandard.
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

        uriMatcher.addURI(PROVIDER_NAME, "project_table/project_version", CODE_PROJECT_VERSION_PROJECT_TABLE);
		
		uriMatcher.addURI(PROVIDER_NAME, "knowledge_base", CODE_KNOWLEDGE_BASE);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_engine_room", CODE_QPI_ENGINE_ROOM);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_device_system", CODE_QPI_DEVICE_SYSTEM);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_user_recent", CODE_QPI_USER_RECENT);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_user_condition", CODE_QPI_USER_CONDITION);
        uriMatcher.addURI(PROVIDER_NAME, "post_detail", CODE_QPI_DETAIL_POST);
        uriMatcher.addURI(PROVIDER_NAME, "qpi_task/qpi_detail", CODE_QPI_TASK_QPI_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME, "equipment_infor/inspect_standard", CODE_RELATION_EQUIPMENT_STANDARD);
        // This differs from the
        // qpi_repair_record/qpi_definition/qpi_repair_order/qpi_action/qpi_satisfaction path only
        // in segment order. Segments match in the exact order given, so a caller must use this
        // order to get code 135, while the other order gives 39.
        uriMatcher.addURI(PROVIDER_NAME, "qpi_repair_record/qpi_action/qpi_definition/qpi_repair_order/qpi_satisfaction", CODE_QPI_DETAIL_ONE_GROUP);
        uriMatcher.addURI(PROVIDER_NAME,"qpi_patrol", CODE_QPI_PATROL);


    }

    @Override
    public boolean onCreate() {
        // A ContentProvider's onCreate runs on the main thread when the hosting process starts.
        // Opening the database here therefore puts that cost at start-up rather than at the first
        // query.
        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        qpiDB = dbHelper.getWritableDatabase();
        // A false return tells the platform the provider failed to start. It depends only on
        // whether a database handle came back.
        return qpiDB != null;
    }

    @Override
    public String getType(Uri uri) {
        // Null is returned for every URI, so no MIME type is reported. Anything that resolves
        // these URIs by type gets null.
        return null;
    }



}
