package com.talvifen.provider;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider whose tables are addressed by the Uri constants below. Each constant is parsed
 * once when the class loads, and android.net.Uri is immutable, so one instance can be passed to
 * any number of callers.
 */
public class QPIPhoneProvider extends ContentProvider {
	/**
	 * Every URI in this class uses the authority com.talvifen.provider.qpiprovider.phone. Android
	 * routes a content URI only to the provider registered under that authority. If one constant
	 * gets a different authority, the resolver will not send that URI to this provider.
	 */
	public static final Uri CATE_WITH_PROJECT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_cate/qpi_cate_project");

	public static final Uri REPAIR_RECORD_AND_CATE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_repair_record/qpi_cate");

	public static final Uri PATROL_PERSON_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_patrol");

	public static final Uri SERVICE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_service");

	public static final Uri SIGN_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_sign");

	public static final Uri SATISFACTION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_satisfaction");

	public static final Uri DEPART_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_depart");

	public static final Uri ACTION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_action");

	public static final Uri CITY_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_city");

	public static final Uri DEVICE_LEVEL_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_device_level");

	public static final Uri BRAND_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_brand");

	public static final Uri DEVICE_MODEL_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_device_model");

	public static final Uri AREA_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_area");

	public static final Uri DEVICE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/device_table");

	public static final Uri RELATIVE_DEVICE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/relative_device");

	public static final Uri EQUIPMENT_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor");

	/**
	 * This path differs from EQUIPMENT_TWO_DISTINCT_URI only by a second equipment_task segment.
	 * UriMatcher compares paths segment by segment, so dropping the repeat would make the two URIs
	 * identical and impossible to tell apart.
	 */
	public static final Uri EQUIPMENT_ONE_DISTINCT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/equipment_task/distinct");

	public static final Uri EQUIPMENT_TWO_DISTINCT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/distinct");

	public static final Uri EQUIPMENT_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_task");

	public static final Uri EQUIPMENT_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_record");

	public static final Uri EQUIPMENT_LINK_QUERY_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/equipment_record");

	public static final Uri EQUIPMENT_TASK_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task");

	public static final Uri EQUIPMENT_TASK_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_task/equipment_record");

	/**
	 * The repeated equipment_infor segment is the only thing that separates this URI from
	 * EQUIPMENT_INFOR_URI. Collapse it and both become the same path.
	 */
	public static final Uri EQUIPMENT_INFOR_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_infor");

	public static final Uri EQUIPMENT_ADDR_RULE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipaddr_ruleinfor");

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

	public static final Uri BUILDING_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/building_table");

	public static final Uri LOCATION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/location_table");

	public static final Uri STORE_INVENTORY_PROJECT_GOOD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inventory_good/project_good");

	public static final Uri EQUIPMENT_LOACTION_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/location_table/equipment_task");

	public static final Uri EQUIP_ROUTE_ADDR_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/routeaddr_infor");

	public static final Uri EQUIPMENT_ROUTEADDR_LOCATION_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/routeaddr_infor/equipment_task/location_table");

	public static final Uri EQUIP_STATE_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipstate_infor");

	public static final Uri EQUIP_ROUTE_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equiproute_infor");

	public static final Uri EQUIPMENT_LOCATION_TASK_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_task/location_table");

	public static final Uri EQUIP_LOCATION_TASK_RECORD_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/location_table/equipment_infor/equipment_task/equipment_record");

	/**
	 * The doubled inventory_cate segment keeps this URI apart from STORE_INVENTORY_CATE_URI, the
	 * same way the repeat does in EQUIPMENT_INFOR_INFOR_URI.
	 */
	public static final Uri STORE_CATE_CATE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inventory_cate/inventory_cate");
	 
	/**
	 * Path segments are matched case-sensitively. The camel-case names used here and in
	 * checkPointScanTable, userActionTable, closeTaskReasonTable and sysSettingTable must be
	 * written exactly as they appear.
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

	public static final Uri FEEDBACK_ORDER_AND_REPAIR_ORDER_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/feedback_order/qpi_repair_order");

	/**
	 * UriMatcher matches the whole path, not a prefix. This three-segment URI and the two-segment
	 * FEEDBACK_ORDER_AND_REPAIR_ORDER_URI are therefore separate matches, and neither one answers
	 * for the other.
	 */
	public static final Uri FEEDBACK_ORDER_REPAIR_ORDER_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/feedback_order/qpi_repair_order/qpi_repair_record");
 
	public static final Uri CHECK_POINT_SCAN_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/checkPointScanTable");
	
	public static final Uri INSPECT_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task");

	public static final Uri INSPECT_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_record");

	public static final Uri INSPECT_TASK_DEVICE_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/equipment_record");

	public static final Uri INSPECT_TASK_ROAD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/inspect_road");

	public static final Uri INSPECT_LINK_QUERY_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/equipment_infor/project_table");

	public static final Uri INSPECT_INFOR_RECORD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/equipment_record");

	public static final Uri INSPECT_INFOR_TASK_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/inspect_task");

	/**
	 * Segment order matters here. equipment_record/inspect_task/... is a different path from
	 * inspect_task/equipment_record/equipment_infor in TASK_RECORD_INFOR_URI, even though they
	 * name overlapping tables.
	 */
	public static final Uri RECORD_TASK_DEVICE_PROJECT_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_record/inspect_task/equipment_infor/project_table");

	public static final Uri EQUIPMENT_INFOR_STANDARD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/equipment_infor/inspect_standard");

	public static final Uri INSPECT_PROJECT_VERSION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/project_version");

	public static final Uri TASK_RECORD_INFOR_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_task/equipment_record/equipment_infor");

	public static final Uri INSPECT_ROAD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_road");

	public static final Uri INSPECT_STANDARD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/inspect_standard");
	
	public static final Uri ASSERT_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/asserts_table");

	public static final Uri STORE_HOUSE_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/store_table");
	
	public static final Uri USER_ACTION_TABLE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/userActionTable");
  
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

	public static final Uri TASK_DUTY_LOCATION_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_duty_location/qpi_task");

	public static final Uri QPI_SUB_STANDARD_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_subStandard");

	public static final Uri MACHINE_ROOM_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/machine_room");

	public static final Uri FAULT_CODE_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/fault_code");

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
	 * The root code is NO_MATCH, so match() returns UriMatcher.NO_MATCH (-1) for any path that was
	 * not added to it. That includes a URI whose segments differ in spelling, case or order from
	 * the registered ones.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Starts null and must be assigned before any query, insert, update or delete reaches it.
	 */
	private SQLiteDatabase qpiDB = null;

	private DatabaseHelper dbHelper = null;
}
