package com.talvifen.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider over one SQLite database. Each URI match code is bound to exactly one table,
 * and update dispatches on that code.
 */
public class QPIPhoneProvider extends ContentProvider {
	
	/**
	 * Stays null until assigned, and update uses it with no check, so an update while it is still
	 * null throws NullPointerException.
	 */
	private SQLiteDatabase qpiDB = null;
	/**
	 * Shared by all instances; match returns NO_MATCH for any URI not registered, and that falls
	 * to the default branch of update. The code numbers have gaps, and only their uniqueness
	 * matters, because match yields one int per pattern and the switch needs distinct case labels.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/** UriMatcher codes **/

	private static final int REQUEST_TASK = 1;
	private static final int REQUEST_TASK_POST = 2;
	private static final int REQUEST_DETAIL = 3;
	private static final int REQUEST_DETAIL_POST = 4;
	private static final int REQUEST_USER = 5;
	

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
	 * Collection codes hand selection and selectionArgs through unchanged. The _POST codes limit
	 * the write to the row whose _id is the second path segment. The result is the number of rows
	 * SQLite changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updateNums = 0;
		// For the collection codes a null selection is passed on as it is, and
		// SQLiteDatabase.update then changes every row of the table.
		switch (uriMatcher.match(uri)) {
		case REQUEST_TASK:
			updateNums = qpiDB.update("qpi_task", values, selection,
					selectionArgs);
			break;
		case REQUEST_TASK_POST:
			// The id goes through Long.parseLong and back to a string, so only a plain decimal
			// number reaches the SQL: "0042" becomes "42". A non-numeric segment throws
			// NumberFormatException before anything is written. A URI with fewer than two path
			// segments throws IndexOutOfBoundsException.
			String rid = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
			// The caller's selection is wrapped in parentheses and joined with AND, so an OR
			// inside it cannot widen the write past this row. For id 42 and selection "state = ?"
			// the clause is "_id = 42 AND (state = ?)". An empty or null selection leaves just
			// "_id = 42". selectionArgs bind only to placeholders in the caller's part.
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
			// rid is declared in the REQUEST_TASK_POST case and stays in scope for the whole
			// switch block, so the later cases assign it rather than declare it again, which would
			// not compile. Removing or moving that first case means a declaration is needed here.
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
			// Same id parsing and AND-ed selection as REQUEST_TASK_POST, reusing rid.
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
			// Same id parsing and AND-ed selection as REQUEST_TASK_POST, reusing rid.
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
			// _id is declared here and reused by REQUEST_REPAIR_RECORD_POST below, for the same
			// switch-scope reason as rid. The id parsing and the AND-ed selection follow
			// REQUEST_TASK_POST.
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
			// Assigned, not declared, because _id from the repair order case is still in scope.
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
		// Unregistered URIs, which match as NO_MATCH, and registered codes with no case here both
		// end up here. No table is touched.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Zero when no row met the selection.
		return updateNums;
	}
	/**
	 * Opens the database file used by this provider.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// The version must only go up. A higher number than the one stored on the device makes
			// SQLiteOpenHelper run onUpgrade, and a lower one runs onDowngrade, which by default
			// throws. The null factory selects the default cursor factory.
			super(context, "qpiDB.db", null, 124);
		}
	}
}
