package com.talvifen.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvifen.useraction.UserActionLog;

import java.util.ArrayList;

/**
 * A ContentProvider that exposes many tables of one SQLiteDatabase. Each matched URI code maps to
 * exactly one table name. Insert and delete use the same code numbers for the same tables.
 */
public class QPIPhoneProvider extends ContentProvider {

    /**
     * Every method dereferences this handle without a null check, so it must be opened before any
     * call reaches the provider.
     */
    private SQLiteDatabase qpiDB = null;

    /**
     * Starts with no entries. A URI resolves to a table only after its code has been registered
     * here, and unregistered URIs always match as NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Runs the whole list inside one transaction on qpiDB. On success it returns the per-operation
     * results; on failure it rolls everything back and returns null.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        // The lock is the list object passed in, so it only excludes other threads that call with
        // that same list instance; calls with different lists can still run at once.
        synchronized (operations) {
            qpiDB.beginTransaction();
            ContentProviderResult[] contentProviderResults = null;
            try {
                // The base class runs each operation back through this provider's own insert,
                // delete and other methods on qpiDB. Because the transaction is already open,
                // every row change in the batch commits together or not at all.
                contentProviderResults = super.applyBatch(operations);
                // Only reached if every operation completed without throwing; this is what lets
                // endTransaction commit instead of rolling back.
                qpiDB.setTransactionSuccessful();
            } catch (OperationApplicationException e) {
                contentProviderResults = null;
            } catch (IndexOutOfBoundsException e) {
                contentProviderResults = null;
            } finally {
                // This runs on every exit path. If setTransactionSuccessful was never reached, it
                // rolls back every change made by the batch so far. That includes the case where
                // an uncaught exception is still on its way out.
                qpiDB.endTransaction();
            }
            // A null return means the whole batch was rolled back, so callers must check for null
            // before reading results. Other runtime exceptions, such as the SQLException thrown by
            // insert, are not caught here. They propagate to the caller after the rollback in
            // finally.
            return contentProviderResults;
        }
    }

    /**
     * Inserts values into the table chosen by the URI code and returns the URI of the new row. It
     * never returns null; any failure throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Starts at 0 so that a URI with no case still reaches the failure check below.
        long rowId = 0;

        // match returns UriMatcher.NO_MATCH (-1) for a URI that was never registered, so such URIs
        // always reach default. The integer codes are shared with delete, so a code must name the
        // same table in both switches.
        switch (uriMatcher.match(uri)) {
            case 1:
                rowId = qpiDB.insert("qpi_task", null, values);
                break;
            case 3:
                rowId = qpiDB.insert("qpi_detail", null, values);
                break;
            case 5:
                rowId = qpiDB.insert("qpi_users", null, values);
                break;
            case 7:
                rowId = qpiDB.insert("qpi_list", null, values);
                break;
            case 9:
                rowId = qpiDB.insert("qpi_attachments", null, values);
                break;
            case 13:
                rowId = qpiDB.insert("qpi_version", null, values);
                break;
            case 15:
                rowId = qpiDB.insert("qpi_colleague", null, values);
                break;
            case 16:
                rowId = qpiDB.insert("project_table", null, values);
                break;
            case 17:
                rowId = qpiDB.insert("qpi_mission", null, values);
                break;
            case 18:
                rowId = qpiDB.insert("qpi_mission_detail", null, values);
                break;
            case 20:
                rowId = qpiDB.insert("company_task", null, values);
                break;
            case 24:
                rowId = qpiDB.insert("fix_task_source", null, values);
                break;
            case 25:
                rowId = qpiDB.insert("fix_service_type", null, values);
                break;
            case 26:
                rowId = qpiDB.insert("fix_task", null, values);
                break;
            case 27:
                rowId = qpiDB.insert("fix_task_detail", null, values);
                break;
            case 28:
                rowId = qpiDB.insert("time_change_record_table", null, values);
                break;
            case 29:
                rowId = qpiDB.insert("position_table", null, values);
                break;
            case 30:
                rowId = qpiDB.insert("problem_type_table", null, values);
                break;
            case 31:
                rowId = qpiDB.insert("leave_request_type_table", null, values);
                break;
            case 32:
                rowId = qpiDB.insert("leave_request_table", null, values);
                break;
            case 33:
                rowId = qpiDB.insert("qpi_user", null, values);
                break;
            case 34:
                rowId = qpiDB.insert("qpi_definition", null, values);
                break;
            case 35:
                rowId = qpiDB.insert("qpi_repair_order", null, values);
                break;
            case 36:
                rowId = qpiDB.insert("qpi_repair_record", null, values);
                break;
            case 43:
                rowId = qpiDB.insert("qpi_cate", null, values);
                break;
            case 45:
                rowId = qpiDB.insert("patrol_task", null, values);
                break;
            case 46:
                rowId = qpiDB.insert("patrol_record", null, values);
                break;
            case 47:
                rowId = qpiDB.insert("qpi_action", null, values);
                break;
            case 48:
                rowId = qpiDB.insert("qpi_city", null, values);
                break;
            case 49:
                rowId = qpiDB.insert("qpi_device_level", null, values);
                break;
            case 50:
                rowId = qpiDB.insert("qpi_brand", null, values);
                break;
            case 51:
                rowId = qpiDB.insert("qpi_device_model", null, values);
                break;
            case 52:
                rowId = qpiDB.insert("equipment_task", null, values);
                break;
            case 53:
                rowId = qpiDB.insert("equipment_record", null, values);
                break;
            case 54:
                rowId = qpiDB.insert("equipment_infor", null, values);
                break;
            case 57:
                rowId = qpiDB.insert("qpi_area", null, values);
                break;
            case 58:
                rowId = qpiDB.insert("device_table", null, values);
                break;
            case 59:
                rowId = qpiDB.insert("relative_device", null, values);
                break;
            case 63:
                rowId = qpiDB.insert("qpi_service", null, values);
                break;
            case 65:
                rowId = qpiDB.insert("equipaddr_ruleinfor", null, values);
                break;
            case 66:
                rowId = qpiDB.insert("inventory_cate", null, values);
                break;
            case 67:
                rowId = qpiDB.insert("inventory_good", null, values);
                break;
            case 68:
                rowId = qpiDB.insert("project_good", null, values);
                break;
            case 69:
                rowId = qpiDB.insert("good_order", null, values);
                break;
            case 70:
                rowId = qpiDB.insert("building_table", null, values);
                break;
            case 71:
                rowId = qpiDB.insert("location_table", null, values);
                break;
            case 74:
                rowId = qpiDB.insert("qpi_satisfaction", null, values);
                break;
            case 75:
                rowId = qpiDB.insert("equipstate_infor", null, values);
                break;
            case 79:
                rowId = qpiDB.insert("equiproute_infor", null, values);
                break;
            case 80:
                rowId = qpiDB.insert("routeaddr_infor", null, values);
                break;
            case 84:
                rowId = qpiDB.insert("qpi_depart", null, values);
                break;
            case 87:
                rowId = qpiDB.insert("checkObjectTable", null, values);
                break;
            case 88:
                rowId = qpiDB.insert("qpi_sign", null, values);
                break;
            case 89:
                rowId = qpiDB.insert("feedback_order", null, values);
                break;
            case 90:
                rowId = qpiDB.insert("feedback_record", null, values);
                break;
            case 91:
                rowId = qpiDB.insert("feedback_users", null, values);
                break;
            case 94:
                rowId = qpiDB.insert("sign_type", null, values);
                break;
            case 95:
                rowId = qpiDB.insert("inspect_task", null, values);
                break;
            case 100:
                rowId = qpiDB.insert("project_version", null, values);
                break;
            case 102:
                rowId = qpiDB.insert("inspect_road", null, values);
                break;
            case 103:
                rowId = qpiDB.insert("inspect_standard", null, values);
                break;
            case 104:
                rowId = qpiDB.insert("asserts_table", null, values);
                break;
            case 105:
                rowId = qpiDB.insert("checkPointScanTable", null, values);
                break;
            case 107:
                rowId = qpiDB.insert("store_table", null, values);
                break;
            case 109:
                rowId = qpiDB.insert("inspect_record", null, values);
                break;
            case 110:
                rowId = qpiDB.insert("version_info_of_feedback", null, values);
                break;
            case 111:
                rowId = qpiDB.insert("userActionTable", null, values);
                break;
            case 112:
                rowId = qpiDB.insert("crash_table", null, values);
                break;
            case 113:
                rowId = qpiDB.insert("closeTaskReasonTable", null, values);
                break;
            case 114:
                rowId = qpiDB.insert("sysSettingTable", null, values);
                break;
            case 117:
                rowId = qpiDB.insert("qpi_duty_location", null, values);
                break;
            case 119:
                rowId = qpiDB.insert("machine_room", null, values);
                break;
            case 120:
                rowId = qpiDB.insert("fault_code", null, values);
                break;
            case 123:
                rowId = qpiDB.insert("qpi_subStandard", null, values);
                break;
            case 124:
                rowId = qpiDB.insert("qpi_cate_project", null, values);
                break;
            case 126:
                rowId = qpiDB.insert("qpi_engine_room", null, values);
                break;
            case 127:
                rowId = qpiDB.insert("qpi_device_system", null, values);
                break;
            case 128:
                rowId = qpiDB.insert("knowledge_base", null, values);
                break;
            case 129:
                rowId = qpiDB.insert("qpi_user_recent", null, values);
                break;
            case 130:
                rowId = qpiDB.insert("qpi_user_condition", null, values);
                break;
            case 131:
                rowId = qpiDB.insert("post_detail", null, values);
                break;
            case 133:
                rowId = qpiDB.insert("sign_area", null, values);
                break;
            case 136:
                rowId = qpiDB.insert("company_standard_table", null, values);
                break;
            case 137:
                rowId = qpiDB.insert("qpi_patrol", null, values);
                break;
            // An unmatched URI only logs here and leaves rowId at 0, so the check below turns it
            // into an exception. Item-style codes such as 2, 4 and 8, which delete accepts, also
            // fall through to here.
            default:
                Log.e("error", "go to default");
                break;
        }
        // Two failures end up here. SQLiteDatabase.insert returns -1 when the insert fails, and an
        // unknown URI leaves rowId at 0. Both skip this branch and throw.
        if (rowId > 0) {
            // The new row id is appended to the incoming URI as one more path segment. For
            // example, id 42 on a URI ending in qpi_task gives one ending in qpi_task/42.
            return ContentUris.withAppendedId(uri, rowId);
        }
        // Unlike delete, an unmatched URI here surfaces as SQLException rather than
        // IllegalArgumentException. The same is true for null or empty values, since no
        // nullColumnHack is passed and SQLite cannot insert a row with no columns.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes rows from the table chosen by the URI code and returns how many were removed. Codes
     * 2, 4 and 8 address a single row by id and can narrow it further with the caller's clause.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int count;

        switch (uriMatcher.match(uri)) {
            case 1:
                Log.i("", "delete TASK_TABLE:" + where);
                // A null or empty where removes every row of the table. This holds for all the
                // plain table codes below, not just this one.
                count = qpiDB.delete("qpi_task", where, selectionArgs);
                break;
            case 2:
                // For the item-URI codes 2, 4 and 8, the second path segment is read as the row
                // id. Any extra segments after it are ignored.
                String id1 = uri.getPathSegments().get(1);
                // The caller's where is wrapped in parentheses, so an OR inside it cannot widen
                // the match past the id. For example, id "7" with where "a=? OR b=?" gives "_id =
                // 7 AND (a=? OR b=?)". With an empty or null where, it gives just "_id = 7".
                // selectionArgs bind only the placeholders in the caller's part.
                count = qpiDB.delete("qpi_task",
                        "_id = " + id1
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        selectionArgs);
                break;
            case 3:
                Log.i("", "delete DETAIL_TABLE:" + where);
                count = qpiDB.delete("qpi_detail", where, selectionArgs);
                break;
            case 4:
                String id2 = uri.getPathSegments().get(1);
                count = qpiDB.delete("qpi_detail",
                        "_id = " + id2
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        selectionArgs);
                break;
            case 5:
                count = qpiDB.delete("qpi_users", where, selectionArgs);
                break;
            case 7:
                count = qpiDB.delete("qpi_list", where, selectionArgs);
                break;
            case 8:
                String id3 = uri.getPathSegments().get(1);
                count = qpiDB.delete("qpi_list",
                        "_id = " + id3
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        selectionArgs);
                break;
            case 9:
                count = qpiDB.delete("qpi_attachments", where, selectionArgs);
                break;
            case 13:
                count = qpiDB.delete("qpi_version", where, selectionArgs);
                break;
            case 15:
                count = qpiDB.delete("qpi_colleague", where, selectionArgs);
                break;
            case 16:
                count = qpiDB.delete("project_table", where, selectionArgs);
                break;
            case 17:
                count = qpiDB.delete("qpi_mission", where, selectionArgs);
                break;
            case 18:
                count = qpiDB.delete("qpi_mission_detail", where, selectionArgs);
                break;
            case 20:
                count = qpiDB.delete("company_task", where, selectionArgs);
                break;
            case 24:
                count = qpiDB.delete("fix_task_source", where, selectionArgs);
                break;
            case 25:
                count = qpiDB.delete("fix_service_type", where, selectionArgs);
                break;
            case 26:
                count = qpiDB.delete("fix_task", where, selectionArgs);
                break;
            case 27:
                count = qpiDB.delete("fix_task_detail", where, selectionArgs);
                break;
            case 28:
                count = qpiDB.delete("time_change_record_table", where, selectionArgs);
                break;
            case 29:
                count = qpiDB.delete("position_table", where, selectionArgs);
                break;
            case 30:
                count = qpiDB.delete("problem_type_table", where, selectionArgs);
                break;
            case 31:
                count = qpiDB.delete("leave_request_type_table", where, selectionArgs);
                break;
            case 32:
                count = qpiDB.delete("leave_request_table", where, selectionArgs);
                break;
            case 33:
                count = qpiDB.delete("qpi_user", where, selectionArgs);
                break;
            case 34:
                count = qpiDB.delete("qpi_definition", where, selectionArgs);
                break;
            case 35:
                count = qpiDB.delete("qpi_repair_order", where, selectionArgs);
                break;
            case 36:
                count = qpiDB.delete("qpi_repair_record", where, selectionArgs);
                break;
            case 43:
                count = qpiDB.delete("qpi_cate", where, selectionArgs);
                break;
            case 45:
                count = qpiDB.delete("patrol_task", where, selectionArgs);
                break;
            case 46:
                count = qpiDB.delete("patrol_record", where, selectionArgs);
                break;
            case 47:
                count = qpiDB.delete("qpi_action", where, selectionArgs);
                break;
            case 48:
                count = qpiDB.delete("qpi_city", where, selectionArgs);
                break;
            case 49:
                count = qpiDB.delete("qpi_device_level", where, selectionArgs);
                break;
            case 50:
                count = qpiDB.delete("qpi_brand", where, selectionArgs);
                break;
            case 51:
                count = qpiDB.delete("qpi_device_model", where, selectionArgs);
                break;
            case 52:
                count = qpiDB.delete("equipment_task", where, selectionArgs);
                break;
            case 53:
                count = qpiDB.delete("equipment_record", where, selectionArgs);
                break;
            case 54:
                count = qpiDB.delete("equipment_infor", where, selectionArgs);
                // The null check guards the toString call on selectionArgs. Without it, a null
                // array would throw NullPointerException after the rows were already deleted.
                if (selectionArgs == null)
                    UserActionLog.log("SBXJ", "Storage", "delete equipment_infor"
                            + " table count " + count + " where " + where + ""
                            + " args ");
                else
                    UserActionLog.log("SBXJ", "Storage", "delete equipment_infor"
                            + " table count " + count + " where " + where + ""
                            + " args " + selectionArgs.toString());
                break;
            case 57:
                count = qpiDB.delete("qpi_area", where, selectionArgs);
                break;
            case 58:
                count = qpiDB.delete("device_table", where, selectionArgs);
                break;
            case 59:
                count = qpiDB.delete("relative_device", where, selectionArgs);
                break;
            case 63:
                count = qpiDB.delete("qpi_service", where, selectionArgs);
                break;
            case 65:
                count = qpiDB.delete("equipaddr_ruleinfor", where, selectionArgs);
                break;
            case 66:
                count = qpiDB.delete("inventory_cate", where, selectionArgs);
                break;
            case 67:
                count = qpiDB.delete("inventory_good", where, selectionArgs);
                break;
            case 68:
                count = qpiDB.delete("project_good", where, selectionArgs);
                break;
            case 69:
                count = qpiDB.delete("good_order", where, selectionArgs);
                break;
            case 70:
                count = qpiDB.delete("building_table", where, selectionArgs);
                break;
            case 71:
                count = qpiDB.delete("location_table", where, selectionArgs);
                break;
            case 74:
                count = qpiDB.delete("qpi_satisfaction", where, selectionArgs);
                break;
            case 75:
                count = qpiDB.delete("equipstate_infor", where, selectionArgs);
                break;
            case 79:
                count = qpiDB.delete("equiproute_infor", where, selectionArgs);
                break;
            case 80:
                count = qpiDB.delete("routeaddr_infor", where, selectionArgs);
                break;
            case 84:
                count = qpiDB.delete("qpi_depart", where, selectionArgs);
                break;
            case 87:
                count = qpiDB.delete("checkObjectTable", where, selectionArgs);
                break;
            case 88:
                count = qpiDB.delete("qpi_sign", where, selectionArgs);
                break;
            case 89:
                count = qpiDB.delete("feedback_order", where, selectionArgs);
                break;
            case 90:
                count = qpiDB.delete("feedback_record", where, selectionArgs);
                break;
            case 91:
                count = qpiDB.delete("feedback_users", where, selectionArgs);
                break;
            case 94:
                count = qpiDB.delete("sign_type", where, selectionArgs);
                break;
            case 95:
                count = qpiDB.delete("inspect_task", where, selectionArgs);
                break;
            case 100:
                count = qpiDB.delete("project_version", where, selectionArgs);
                break;
            case 102:
                count = qpiDB.delete("inspect_road", where, selectionArgs);
                break;
            case 103:
                count = qpiDB.delete("inspect_standard", where, selectionArgs);
                break;
            case 104:
                count = qpiDB.delete("asserts_table", where, selectionArgs);
                break;
            case 105:
                count = qpiDB.delete("checkPointScanTable", where, selectionArgs);
                break;
            case 107:
                count = qpiDB.delete("store_table", where, selectionArgs);
                break;
            case 109:
                count = qpiDB.delete("inspect_record", where, selectionArgs);
                break;
            case 110:
                count = qpiDB.delete("version_info_of_feedback", where, selectionArgs);
                break;
            case 111:
                count = qpiDB.delete("userActionTable", where, selectionArgs);
                break;
            case 112:
                count = qpiDB.delete("crash_table", where, selectionArgs);
                break;
            case 113:
                count = qpiDB.delete("closeTaskReasonTable", where, selectionArgs);
                break;
            case 114:
                count = qpiDB.delete("sysSettingTable", where, selectionArgs);
                break;
            case 117:
                count = qpiDB.delete("qpi_duty_location", where, selectionArgs);
                break;
            case 119:
                count = qpiDB.delete("machine_room", where, selectionArgs);
                break;
            case 120:
                count = qpiDB.delete("fault_code", where, selectionArgs);
                break;
            case 123:
                count = qpiDB.delete("qpi_subStandard", where, selectionArgs);
                break;
            case 124:
                count = qpiDB.delete("qpi_cate_project", where, selectionArgs);
                break;
            case 126:
                count = qpiDB.delete("qpi_engine_room", where, selectionArgs);
                break;
            case 127:
                count = qpiDB.delete("qpi_device_system", where, selectionArgs);
                break;
            case 128:
                count = qpiDB.delete("knowledge_base", where, selectionArgs);
                break;
            case 129:
                count = qpiDB.delete("qpi_user_recent", where, selectionArgs);
                break;
            case 130:
                count = qpiDB.delete("qpi_user_condition", where, selectionArgs);
                break;
            case 131:
                count = qpiDB.delete("post_detail", where, selectionArgs);
                break;
            case 133:
                count = qpiDB.delete("sign_area", where, selectionArgs);
                break;
            case 136:
                count = qpiDB.delete("company_standard_table", where, selectionArgs);
                break;
            case 137:
                count = qpiDB.delete("qpi_patrol", where, selectionArgs);
                break;
            // Any URI whose code has no table here is rejected before touching the database. This
            // includes odd codes that only insert handles, if any.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The number of rows removed; 0 when the clause matched nothing.
        return count;
    }
}
