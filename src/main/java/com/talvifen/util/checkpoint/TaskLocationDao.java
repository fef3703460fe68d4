/*
 * Reads and updates patrol-task progress through the app's content provider, for the user whose id
 * and account are read from preferences at construction. A task row stores its patrolled address
 * ids as one comma-delimited string. getTaskAddressSet and getTaskAddressDifference parse that
 * string and can map ids to duty-location names, while getDutyLocationNames resolves the task's
 * full set of duty locations. getMatchRatio and getAddressCoverage turn two such sets into a
 * fraction. isSpaceCoverageReached, updateTaskAddresses and autoCompleteTask compare that fraction
 * with the task's stored coverage rate to decide whether to write status 3. queryCheckPointScans
 * and getTodayScans read checkpoint scans and keep one row per checkpoint.
 */
package com.talvifen.util.checkpoint;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.ScanRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巡更任务 位置检测
 *
 */
public class TaskLocationDao {

    private Context mContext;
    private ContentResolver contentResolver;
    /**
     * Matched as userId in the duty-location and scan queries.
     */
    private String userId;
    /**
     * Matched as userAccount and originaluserAccount when task rows are updated.
     */
    private String mUserAccount;

    public TaskLocationDao(Context context) {
        mContext = null;
        contentResolver = null;
        userId = "";
        mUserAccount = "";

        // The user id and account are read once here, so an existing instance does not see later
        // preference changes.
        mContext = context;
        contentResolver = mContext.getContentResolver();
        userId = QPIApplication.getPreference("userId", "");
        mUserAccount = QPIApplication.getPreference("userAccount", "");
    }

    /**
     * 获取已完成的地址中的多少与总地址的匹配程度
     * @param doneList     已完成的地址
     * @param totalList    总地址
     */
    public double getMatchRatio(ArrayList<String> doneList, ArrayList<String> totalList) {
        // A null or empty total counts as fully covered (1.0). A null done list against a
        // non-empty total gives 0.
        double ratio = 1.0D;
        if (totalList != null && (double) totalList.size() != 0.0D) {
            if (doneList == null) {
                ratio = 0.0D;
            } else {
                // outsideTotal holds the done entries missing from totalList. Removing them from a
                // copy of doneList leaves the entries found in both, duplicates included. Example:
                // done [a, b, x] and total [a, b, c, d] give outsideTotal [x] and shared [a, b],
                // so the ratio is 2 / 4 = 0.5. Done [a, a] against total [a] gives 2 / 1 = 2,
                // because repeats are counted.
                ArrayList outsideTotal = new ArrayList();
                outsideTotal.addAll(doneList);
                ArrayList shared = new ArrayList();
                shared.addAll(doneList);
                outsideTotal.removeAll(totalList);
                shared.removeAll(outsideTotal);
                ratio = (double) shared.size() / (double) totalList.size();
            }
        }
        return ratio;
    }

    public double getAddressCoverage(String addressIds, String filters) {
        double coverage = 1.0D;
        if (!AppUtils.isEmpty(filters)) {
            Set filterSet = new HashSet();
            Set matchedSet = new HashSet();
            if (filters != null) {
                filters = filters.replace("@06", "");
                String[] sS = filters.split("\\s*,\\s*");
                for (String value : sS) {
                    if (!AppUtils.isEmpty(value))
                        filterSet.add(value);
                }
                double filterCount = filterSet.size();
                if (filterCount == 0.0D)
                    return 1.0D;
                // A token from addressIds counts only when it equals a full entry of filters. Spaces
                // around the commas of filters are dropped, so filters built as "a, b" puts "b" in
                // the denominator set.
                for (String value : addressIds.replace("@06", "")
                        .split(",")) {
                    if (!AppUtils.isEmpty(value) && filterSet.contains(value))
                        matchedSet.add(value);
                }
                // Example: addressIds ",a,b,z," and filters "a, b, c" give filterSet {a, b, c} and
                // matchedSet {a, b}, so coverage is 2 / 3. The empty pieces at the ends of
                // addressIds are skipped.
                double matchedCount = matchedSet.size();
                if (Double.compare(filterCount, 0.0D) != 0)
                    coverage = matchedCount / filterCount;
            }
        }
        return coverage;
    }

    /**
     * 是否达到空间覆盖率。
     * @param taskId
     */
    public boolean isSpaceCoverageReached(String taskId) {
        // A task with no duty locations counts as reached.
        boolean bRet = false;
        ArrayList<String> dutyLocations = getTaskDutyLocations(taskId, false);
        if (dutyLocations != null && dutyLocations.size() > 0) {
            // The patrolled ids are first narrowed to the task's duty locations, so only those
            // count. With no stored ids, getTaskAddressDifference returns null and the ratio
            // becomes 0.
            double patrolledRatio = getMatchRatio(getTaskAddressDifference(taskId,
                    dutyLocations, false), dutyLocations);
            // Comes back as 0 for a missing or unparseable rate, and every ratio meets 0.
            double coverageRate = getCoverageRate(taskId);
            // Written as not-less-than, so an equal ratio passes. 3 of 4 locations (0.75) fails a
            // rate of 0.8, while 4 of 5 (0.8) meets it.
            if (!(patrolledRatio < coverageRate)) {
                bRet = true;
            }
        } else {
            bRet = true;
        }
        return bRet;
    }

    public ArrayList<ScanRecord> getCheckPointScans(String startTime, String endTime) {
        // Uses the default newest-first order.
        return queryCheckPointScans(startTime, endTime, null);
    }

    /**
     * Returns null only when the provider gives no cursor; otherwise it returns a list, which may
     * be empty. Both time bounds are exclusive, and only locus types 1, 3, 5 and 7 are read.
     */
    public ArrayList<ScanRecord> queryCheckPointScans(String startTime, String endTime, String sortRule) {
        ArrayList<ScanRecord> scans = null;
        String selection = new StringBuilder()
                .append("userId=? AND checkPointScanTime > ? AND checkPointScanTime < ? ")
                .append(" AND checkPonitLocusType IN ").append(" ('1','5','3','7') ")
                .toString();
        String selectionArgs[] = { userId, startTime, endTime };
        String sortOrder;
        Cursor cursor = null;
        if (!AppUtils.isEmpty(sortRule)) {
            // sortRule is appended as given after the column name, so it is expected to be a
            // direction such as asc or desc. Without it, the newest scans come first.
            sortOrder = (new StringBuilder()).append("checkPointScanTime ").append(sortRule).toString();
        } else {
            sortOrder = "checkPointScanTime desc";
        }
        cursor = mContext.getContentResolver().query(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, null, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            scans = new ArrayList<>();
            ArrayList<String> idsList = new ArrayList<>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String checkPointId = cursor.getString(cursor.getColumnIndex("checkPointId"));
                // Only the first row per checkPointId is considered. Under the default descending
                // order, that row is the latest scan of each checkpoint.
                if (!idsList.contains(checkPointId)) {
                    ScanRecord record = new ScanRecord();
                    record.setCheckPointId(cursor.getString(cursor.getColumnIndex("checkPointId")));
                    record.setScanLatitude(cursor.getString(cursor.getColumnIndex("checkPontScanLatitude")));
                    record.setScanLongitude(cursor.getString(cursor.getColumnIndex("checkPontScanLongitude")));
                    record.setScanTime(cursor.getString(cursor.getColumnIndex("checkPointScanTime")));
                    record.setLocusType(cursor.getString(cursor.getColumnIndex("checkPonitLocusType")));
                    record.setLocusDeviceType(cursor.getString(cursor.getColumnIndex("checkPonitLocusDeviceType")));
                    record.setProjectId(cursor.getString(cursor.getColumnIndex("checkPonitProjectId")));
                    record.setCheckPointName(cursor.getString(cursor.getColumnIndex("locationDetail")));
                    record.setLocusDeviceId(cursor.getString(cursor.getColumnIndex("checkPonitLocusDeviceId")));
                    // This duplicate check relies on ScanRecord's own equality.
                    if (!scans.contains(record)) {
                        // 类型为7的记录必须带有设备类型
                        if (!(String.valueOf(7).equals(record.getLocusType()) && AppUtils.isEmpty(record.getLocusDeviceType()))) {
                            scans.add(record);
                        }
                    }
                    // The id is recorded even when the type-7 check drops the row, so later rows
                    // for that checkpoint are skipped too.
                    idsList.add(checkPointId);
                }
            }
            cursor.close();
        }
        return scans;
    }

    /**
     * 巡检点扫描完毕后，更新当前巡任务。 如果taskCoverageRate参数为0，或者空间覆盖率满足时修改“status”字段为完成。
     *
     * @param taskId              任务ID
     * @param taskPatrolAddrIds   已完成巡检地址，以“,”隔开。
     * @param taskCoverageRate    达到任务的覆盖率。
     * @param patrolAddress       最新已完成的巡检地址ID。
     * @param scanTimeAddressNode 巡检时间节点扫描地址。
     * @return 更新后的已完成巡检地址
     */
    public String updateTaskAddresses(String taskId, String taskPatrolAddrIds,
                                    double taskCoverageRate, String patrolAddress, String scanTimeAddressNode) {
        // The stored list is kept wrapped in commas, so checking for ",id," matches whole ids
        // only, never part of a longer id. Example: stored "a,b" plus new address "c" becomes
        // ",a,b," and then ",a,b,c,". Adding "b" again leaves it unchanged.
        String sAdd = (new StringBuilder(",")).append(patrolAddress)
                .append(",").toString();
        if (AppUtils.isEmpty(taskPatrolAddrIds)) {
            taskPatrolAddrIds = sAdd;
        } else {
            if (!taskPatrolAddrIds.startsWith(","))
                taskPatrolAddrIds = (new StringBuilder(",")).append(taskPatrolAddrIds).toString();
            if (!taskPatrolAddrIds.endsWith(","))
                taskPatrolAddrIds = (new StringBuilder()).append(taskPatrolAddrIds).append(",").toString();
            if (!taskPatrolAddrIds.contains(sAdd))
                //追加最新的地址。
                taskPatrolAddrIds = (new StringBuilder()).append(taskPatrolAddrIds).append(patrolAddress).append(",").toString();
        }
        ContentValues values = new ContentValues();
        values.put("taskDevicePatrAddrIds", taskPatrolAddrIds);
        // A nonzero rate marks the task done (status 3) only once the new list covers that share
        // of the task's duty-location ids. A rate of exactly 0 marks it done on every call.
        if (Double.compare(taskCoverageRate, 0.0D) != 0) {
            String sAddressIds = taskPatrolAddrIds;
            // The duty-location list is never null here. Its toString gives "[a, b]", and
            // stripping the brackets leaves "a, b", which getAddressCoverage splits on commas with
            // surrounding spaces.
            String sFilters = getTaskDutyLocations(taskId, false).toString().replace("[", "").replace("]", "");
            double dtaskCoverageRate = getAddressCoverage(sAddressIds, sFilters);
            if (Double.compare(dtaskCoverageRate, taskCoverageRate) >= 0)
                values.put("status",
                        Integer.valueOf(3));
        } else {
            values.put("status",
                    Integer.valueOf(3));
        }
        // sync is reset to "0" on every call. The same timestamp is written as submitTime and used
        // as the new scanTimeAddress key.
        String submitTime = AppUtils.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss");
        values.put("sync", "0");
        values.put("submitTime", submitTime);
        try {
            JSONObject scanTimeAddress;
            if (AppUtils.isEmpty(scanTimeAddressNode))
                scanTimeAddress = new JSONObject();
            else
                scanTimeAddress = new JSONObject(scanTimeAddressNode);
            // Keys have one-second resolution, so a second scan within the same second replaces
            // the earlier address under that key.
            scanTimeAddress.put(submitTime, patrolAddress);
            values.put("scanTimeAddress",
                    scanTimeAddress.toString());
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
        // Rows are matched on originaluserAccount and serverTaskId only; the updates in
        // autoCompleteTask also match userAccount.
        String selection = "originaluserAccount=? AND serverTaskId=?";
        String selectionArgs[] = {mUserAccount, taskId};
        mContext.getContentResolver().update(QPIPhoneProvider.TASK_URI,
                values, selection, selectionArgs);
        // Returned in the comma-wrapped form that was just stored.
        return taskPatrolAddrIds;
    }

    /**
     * 查询巡检任务对应的总的地址。
     *
     * @param taskId    任务ID
     * @param useDetail 是否使用更为详细的描述。
     */
    public ArrayList<String> getTaskDutyLocations(String taskId, boolean useDetail) {
        // Never null, because getDutyLocationNames always returns a list.
        return getDutyLocationNames(null, taskId, useDetail);
    }

    /**
     * 剩下未巡检的地址。
     *
     * @param taskId    任务ID
     * @param useDetail 是否使用更为详细的描述。
     */
    public ArrayList<String> getRemainingAddresses(String taskId, boolean useDetail) {
        // useDetail is passed to both lookups, so both lists hold ids or both hold names, and the
        // subtraction compares like with like.
        ArrayList<String> dutyLocations = getTaskDutyLocations(taskId, useDetail);
        ArrayList<String> patrolled = getTaskAddressSet(taskId, false, useDetail);
        // The duty-location list is never null, so this branch does not run; the result is at
        // least an empty list.
        if (dutyLocations == null)
            dutyLocations = null;
        else if (patrolled != null && patrolled.size() > 0)
            dutyLocations.removeAll(patrolled);
        return dutyLocations;
    }

    /**
     * Returns a new list and leaves target unchanged. A null target gives null, and a null sub
     * gives a plain copy.
     */
    public ArrayList<String> removeItems(ArrayList<String> target, ArrayList<String> sub) {
        ArrayList<String> retainArr = new ArrayList<String>();
        if (target == null)
            retainArr = null;
        else {
            retainArr.addAll(target);
            if (sub != null)
                retainArr.removeAll(sub);
        }
        return retainArr;
    }

    /**
     * 查询巡检任务已巡检的地址。
     *
     * @param taskId        任务ID
     * @param withTaskScope 是否只保留任务范围内的地址。
     * @param useDetail     是否使用更为详细的描述。
     */
    public ArrayList<String> getTaskAddressSet(String taskId, boolean withTaskScope, boolean useDetail) {
        // The task row is matched by serverTaskId alone, not by user, and only its first row is
        // read.
        String selection = "serverTaskId= ?";
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI, null, selection, new String[]{String.valueOf(taskId)}, null);
        String taskPatrolAddrIds = null;
        String positionId = null;
        if (cursor == null)
            positionId = null;
        else {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                taskPatrolAddrIds = cursor
                        .getString(cursor
                                .getColumnIndex("taskDevicePatrAddrIds"));
                positionId = cursor
                        .getString(cursor
                                .getColumnIndex("taskPositionId"));
            }
            cursor.close();
        }
        ArrayList<String> addresses = null;
        // With no stored ids the method returns null, not an empty list.
        if (!AppUtils.isEmpty(taskPatrolAddrIds)) {
            addresses = new ArrayList<String>();
            Set<String> set = new HashSet<String>();
            String ids = taskPatrolAddrIds
                    .replace("@06", "");
            String idArray[] = ids.split(",");
            int j = idArray.length;
            for (int i = 0; i < j; i++) {
                String addressId = idArray[i];
                if (!AppUtils.isEmpty(addressId)) {
                    // With useDetail, each id is mapped to this user's duty-location name,
                    // narrowed to the task's position when it has one. Ids with no matching row
                    // are dropped, and ids sharing a name merge into one entry.
                    if (useDetail) {
                        String dutySelection = "userId=? AND dutyLocationId=?";
                        String dutySelectionArgs[] = {userId, addressId};
                        if (!AppUtils.isEmpty(positionId)) {
                            dutySelection = (new StringBuilder(
                                    "userId=? AND dutyLocationId=?")).append(
                                    " AND positionId=?")
                                    .toString();
                            dutySelectionArgs = new String[]{userId, addressId, positionId};
                        }
                        Cursor dutyCursor = mContext.getContentResolver().query(
                                QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null,
                                dutySelection, dutySelectionArgs, "dutyLocationId ASC");
                        if (dutyCursor != null) {
                            if (dutyCursor.moveToFirst())
                                set.add(dutyCursor
                                        .getString(dutyCursor
                                                .getColumnIndex("dutyLocationName")));
                            dutyCursor.close();
                        }
                    } else {
                        set.add(addressId);
                    }
                }
            }
            // The HashSet removes duplicates but gives no defined order.
            addresses.addAll(set);
            // Keeps only entries that are also task duty locations. The lookup uses the same
            // useDetail, so ids meet ids and names meet names.
            if (withTaskScope) {
                ArrayList<String> dutyLocations = getTaskDutyLocations(taskId,
                        useDetail);
                if (dutyLocations != null) {
                    ArrayList outsideTask = new ArrayList();
                    outsideTask.addAll(addresses);
                    outsideTask.removeAll(dutyLocations);
                    addresses.removeAll(outsideTask);
                }
            }
        }
        return addresses;
    }

    /**
     * 查询巡检任务已巡检的地址，只保留过滤列表中的地址。
     *
     * @param taskId      任务ID
     * @param subFilters  用于过滤的地址，为null时不过滤。
     * @param bReserveSub 是否返回地址名称。
     */
    public ArrayList<String> getTaskAddressDifference(String taskId, ArrayList<String> subFilters, boolean bReserveSub) {
        // Parses the stored ids the same way as getTaskAddressSet, with bReserveSub choosing names
        // instead of ids. It then keeps only entries present in subFilters, which must be of the
        // same kind. Returns null when the task has no stored ids.
        String selection = "serverTaskId= ?";
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI, null, selection, new String[]{String.valueOf(taskId)}, null);
        String taskPatrolAddrIds = null;
        String positionId = null;
        if (cursor == null)
            positionId = null;
        else {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                taskPatrolAddrIds = cursor
                        .getString(cursor
                                .getColumnIndex("taskDevicePatrAddrIds"));
                positionId = cursor
                        .getString(cursor
                                .getColumnIndex("taskPositionId"));
            }
            cursor.close();
        }
        ArrayList<String> addresses = null;
        if (!AppUtils.isEmpty(taskPatrolAddrIds)) {
            addresses = new ArrayList<String>();
            Set<String> set = new HashSet<String>();
            String ids = taskPatrolAddrIds
                    .replace("@06", "");
            String idArray[] = ids.split(",");
            int j = idArray.length;
            for (int i = 0; i < j; i++) {
                String addressId = idArray[i];
                if (!AppUtils.isEmpty(addressId)) {
                    if (bReserveSub) {
                        String dutySelection = "userId=? AND dutyLocationId=?";
                        String dutySelectionArgs[] = {userId, addressId};
                        if (!AppUtils.isEmpty(positionId)) {
                            dutySelection = (new StringBuilder(
                                    "userId=? AND dutyLocationId=?")).append(
                                    " AND positionId=?")
                                    .toString();
                            dutySelectionArgs = new String[]{userId, addressId, positionId};
                        }
                        Cursor dutyCursor = mContext.getContentResolver().query(
                                QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null,
                                dutySelection, dutySelectionArgs, "dutyLocationId ASC");
                        if (dutyCursor != null) {
                            if (dutyCursor.moveToFirst())
                                set.add(dutyCursor
                                        .getString(dutyCursor
                                                .getColumnIndex("dutyLocationName")));
                            dutyCursor.close();
                        }
                    } else {
                        set.add(addressId);
                    }
                }
            }
            addresses.addAll(set);
            // Example: addresses [a, x] with subFilters [a, b] give outsideFilters [x], which
            // leaves [a]. A null subFilters keeps every parsed entry.
            if (subFilters != null) {
                ArrayList outsideFilters = new ArrayList();
                outsideFilters.addAll(addresses);
                outsideFilters.removeAll(subFilters);
                addresses.removeAll(outsideFilters);
            }
        }
        return addresses;
    }

    /**
     * Finds the task by its local _id rather than serverTaskId. A missing row, a null value or
     * unparseable text all give 0, since the catch also covers the exception Double.parseDouble
     * throws on null.
     */
    public double getCoverageRateById(long taskId) {
        double coverageRate = 0.0D;
        String value[] = new String[]{String.valueOf(taskId)};
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI,
                new String[]{"serverTaskId",
                        "taskCoverageRate"},
                "_id=?", value, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String rate = cursor
                        .getString(cursor
                                .getColumnIndex("taskCoverageRate"));
                try {
                    coverageRate = Double.parseDouble(rate);
                } catch (Exception exception) {
                }
            }
            cursor.close();
        }
        return coverageRate;
    }

    /**
     * Works like getCoverageRateById, but the task is found by serverTaskId.
     */
    public double getCoverageRate(String taskServerId) {
        double coverageRate = 0.0D;
        String value[] = new String[]{taskServerId};
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI,
                new String[]{"serverTaskId",
                        "taskCoverageRate"},
                "serverTaskId=?", value, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String rate = cursor
                        .getString(cursor
                                .getColumnIndex("taskCoverageRate"));
                try {
                    coverageRate = Double.parseDouble(rate);
                } catch (Exception exception) {
                }
            }
            cursor.close();
        }
        return coverageRate;
    }

    /**
     * Always returns a list, which is empty when no qpiId can be found. The task row supplies
     * qpiId, projectId and positionId only when qpiId is null. An explicit qpiId is therefore
     * queried without project or position filters.
     */
    public ArrayList<String> getDutyLocationNames(String qpiId, String taskId,
                                                boolean bReserveSub) {
        String projectId = null;
        String positionId = null;
        ArrayList<String> locations = new ArrayList<String>();
        if (qpiId == null && !AppUtils.isEmpty(taskId)) {
            String selection = "serverTaskId = ?";
            Cursor cursor = mContext.getContentResolver().query(
                    QPIPhoneProvider.TASK_URI, null, selection, new String[]{taskId}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    qpiId = cursor.getString(cursor
                            .getColumnIndex("qpiId"));
                    projectId = cursor.getString(cursor
                            .getColumnIndex("projectId"));
                    positionId = cursor.getString(cursor
                            .getColumnIndex("taskPositionId"));
                }
                cursor.close();
            }
        }
        if (!AppUtils.isEmpty(qpiId)) {
            String dutySelection = "userId=? AND qpiId=?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(userId));
            args.add(qpiId);
            // Each optional filter adds its placeholder and its argument together, so the argument
            // array stays in step with the selection.
            if (!AppUtils.isEmpty(projectId)) {
                dutySelection = (new StringBuilder(String.valueOf(dutySelection)))
                        .append(" AND projectId=?")
                        .toString();
                args.add(projectId);
            }
            if (!AppUtils.isEmpty(positionId)) {
                dutySelection = (new StringBuilder(String.valueOf(dutySelection)))
                        .append(" AND positionId=?")
                        .toString();
                args.add(positionId);
            }
            Cursor dutyCursor = mContext.getContentResolver().query(
                    QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null, dutySelection, args.toArray(new String[0]),
                    "dutyLocationId ASC");
            if (dutyCursor != null) {
                dutyCursor.moveToFirst();
                Set<String> set = new HashSet<String>();
                while (!dutyCursor.isAfterLast()) {
                    String dutyLocationId = dutyCursor
                            .getString(dutyCursor
                                    .getColumnIndex("dutyLocationId"));
                    String dutyLocationName = dutyCursor
                            .getString(dutyCursor
                                    .getColumnIndex("dutyLocationName"));
                    // Rows with an empty dutyLocationId are skipped in both modes. With
                    // bReserveSub the name is collected instead of the id, so rows sharing a name
                    // give one entry.
                    if (bReserveSub) {
                        if (!AppUtils.isEmpty(dutyLocationId))
                            set.add(dutyLocationName);
                    } else if (!AppUtils.isEmpty(dutyLocationId))
                        set.add(dutyLocationId);
                    dutyCursor.moveToNext();
                }
                // The set discards the ascending order the query asked for.
                locations.addAll(set);
                dutyCursor.close();
            }
        }
        return locations;
    }

    /**
     * 自动完成任务。
     *
     * @param taskId 任务ID
     * @return 任务是否被自动完成
     */
    public boolean autoCompleteTask(String taskId) {
        // An empty taskId returns false without any query or write.
        boolean completed = true;
        if (AppUtils.isEmpty(taskId)) {
            completed = false;
        } else {
            double dCoverageRate = getCoverageRate(taskId);
            ArrayList dutyLocations = getDutyLocationNames(null, taskId, false);
            // Taken once, so the inserted detail row and the task row share one submit time.
            String currentTime = AppUtils.getCurrentTime();
            // The coverage path runs only when the task has duty locations and a positive rate.
            // Otherwise the taskFrom check further down decides.
            if (dutyLocations != null && dutyLocations.size() != 0 && Double.compare(dCoverageRate, 0.0D) > 0) {
                if (!isSpaceCoverageReached(taskId)) {
                    UserActionLog.log("XMHC", "Storage", (new StringBuilder("未达到空间覆盖率：")).append(taskId).toString());
                    // When coverage falls short, taskDetailStatus is cleared to null and the task
                    // is reported as not completed.
                    ContentValues clearedValues = new ContentValues();
                    clearedValues.put("taskDetailStatus", (String) null);
                    String selection = (new StringBuilder("userAccount=? AND originaluserAccount=?")).append(" AND serverTaskId=?").toString();
                    String selectionArgs[] = {mUserAccount, mUserAccount, taskId};
                    mContext.getContentResolver().update(
                            QPIPhoneProvider.TASK_URI, clearedValues, selection, selectionArgs);
                    completed = false;
                } else {
                    UserActionLog.log("XMHC", "Storage", (new StringBuilder("达到空间覆盖率任务自动完成 任务ID：")).append(taskId).toString());
                    // Writes status 3 only, without changing sync or submitTime, and completed
                    // stays true.
                    ContentValues completedValues = new ContentValues();
                    completedValues.put("status",
                            Integer.valueOf(3));
                    String selection = (new StringBuilder("userAccount=? AND originaluserAccount=?")).append(" AND serverTaskId=?").toString();
                    String selectionArgs[] = {mUserAccount, mUserAccount, taskId};
                    mContext.getContentResolver().update(
                            QPIPhoneProvider.TASK_URI, completedValues, selection, selectionArgs);
                }
            } else {
                String selection = "serverTaskId = ? ";
                Cursor cursor = mContext.getContentResolver().query(
                        QPIPhoneProvider.TASK_URI,
                        new String[] { "taskFrom",
                                "status" }, selection, new String[] { taskId }, null);
                // The projection order makes column 0 taskFrom and column 1 status.
                if (cursor != null)
                    cursor.moveToFirst();
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null)
                        cursor.close();
                    completed = false;
                } else {
                    String taskFrom = cursor.getString(0);
                    String status = cursor.getString(1);
                    cursor.close();
                    // Only a task with taskFrom "0" that is not already at status 3 is completed
                    // here. Any other row returns false without writing anything.
                    if (!"0".equals(taskFrom))
                        completed = false;
                    else if (String.valueOf(3)
                            .equals(status))
                        completed = false;
                    else {
                        UserActionLog.log("XMHC", "Storage",(new StringBuilder("整改后主任务自动完成 任务ID：")).append(taskId).toString());
                        // A detail row is inserted first, with a fresh UUID, the current user as
                        // checker, the qualified and finish texts as record and conclusion, and
                        // the last known coordinates. The coordinates stay empty when there is no
                        // application instance.
                        ContentValues detailValues = new ContentValues();
                        detailValues.put("serverTaskId", taskId);
                        detailValues.put("serverTaskDetailId",AppUtils.generateUuid());
                        detailValues.put("userAccount", mUserAccount);
                        detailValues.put("submitTime", currentTime);
                        detailValues.put("checkerAccount", mUserAccount);
                        detailValues.put("checkerName",QPIApplication.getPreference("userName", ""));
                        detailValues.put("record",AppUtils.getResString(mContext,R.string.task_record_hint_qualified));
                        detailValues.put("attachments", "0");
                        detailValues.put("conclusion",AppUtils.getResString(mContext,R.string.finish));
                        detailValues.put("taskDetailIsFirst", "0");
                        detailValues.put("detailCloseStatus", "0");
                        String longitude = "";
                        String latitude = "";
                        QPIApplication application = QPIApplication.getInstance();
                        if (application != null) {
                            longitude = application.getLongitude();
                            latitude = application.getLatitude();
                        }
                        detailValues.put("latitude", latitude);
                        detailValues.put("longitude", longitude);
                        detailValues.put("status",String.valueOf(3));
                        detailValues.put("sync","0");
                        mContext.getContentResolver().insert(QPIPhoneProvider.TASK_DETAIL_URI, detailValues);
                        // The task row is then set to status 3 with the same submit time and sync
                        // "0", matching the detail row just inserted.
                        ContentValues taskValues = new ContentValues();
                        taskValues.put("status",Integer.valueOf(3));
                        taskValues.put("submitTime",currentTime);
                        taskValues.put("sync","0");
                        String updateSelection = (new StringBuilder("userAccount=? AND originaluserAccount=?")).append(" AND serverTaskId=?").toString();
                        String updateSelectionArgs[] = {mUserAccount, mUserAccount, taskId};
                        mContext.getContentResolver().update(QPIPhoneProvider.TASK_URI, taskValues, updateSelection, updateSelectionArgs);
                    }
                }
            }
        }
        return completed;
    }

    /**
     * 获取今天的打卡记录。
     */
    public ArrayList<ScanRecord> getTodayScans() {
        // Returns null when nothing was scanned today, not an empty list.
        ArrayList<ScanRecord> scans = null;
        // Today's start is the current date in yyyy-MM-dd format followed by " 00:00:00". The
        // bound is strict, so a scan stamped exactly at that time is left out.
        String todayStart = (new StringBuilder(
                String.valueOf((new SimpleDateFormat("yyyy-MM-dd",
                        Locale.CHINA)).format(new Date(
                        System.currentTimeMillis()))))).append(" 00:00:00")
                .toString();
        String selection = "checkPointScanTime > ? AND userId = ?";
        String selectionArgs[] = {todayStart, String.valueOf(userId)};
        // Unlike queryCheckPointScans, this query has no locus-type filter and no type-7 device
        // check.
        Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, null, selection, selectionArgs, "checkPointScanTime desc");
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                cursor.close();
            } else {
                scans = new ArrayList<>();
                ArrayList<String> idsList = new ArrayList<>();
                for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
                    String checkPointId = cursor.getString(cursor.getColumnIndex("checkPointId"));
                    // Rows come newest first, so the row kept for each checkpoint is its latest
                    // scan of the day.
                    if (!idsList.contains(checkPointId)) {
                        idsList.add(checkPointId);
                        ScanRecord record = new ScanRecord();
                        record.setCheckPointId(checkPointId);
                        record.setScanTime(cursor.getString(cursor.getColumnIndex("checkPointScanTime")));
                        record.setLocusType(cursor.getString(cursor.getColumnIndex("checkPonitLocusType")));
                        record.setLocusDeviceType(cursor.getString(cursor.getColumnIndex("checkPonitLocusDeviceType")));
                        record.setProjectId(cursor.getString(cursor.getColumnIndex("checkPonitProjectId")));
                        record.setCheckPointName(cursor.getString(cursor.getColumnIndex("locationDetail")));
                        record.setLocusDeviceId(cursor.getString(cursor.getColumnIndex("checkPonitLocusDeviceId")));
                        scans.add(record);
                    }
                }
                cursor.close();
            }
        }
        return scans;
    }
}
