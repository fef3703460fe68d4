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
    private String userId;
    private String mUserAccount;

    /**
     * User id and account are read from preferences once, here. Later changes to those preferences
     * are not seen by this instance, and every query below filters with these values.
     */
    public TaskLocationDao(Context context) {
        mContext = null;
        contentResolver = null;
        userId = "";
        mUserAccount = "";

        mContext = context;
        contentResolver = mContext.getContentResolver();
        userId = QPIApplication.getPreference("userId", "");
        mUserAccount = QPIApplication.getPreference("userAccount", "");
    }

    /**
     * 获取已完成的地址中的多少与总地址的匹配程度
     * @param arraylist    已完成的地址
     * @param arraylist2   总地址
     */
    public double getMatchRatio(ArrayList<String> arraylist, ArrayList<String> arraylist2) {
        // Fraction of the total list covered by the done list, counting only done entries that
        // also occur in the total. A null or empty total gives 1.0, and a null done list gives
        // 0.0. Example: done [A, B, X] and total [A, B, C, D] give 2 / 4 = 0.5. A done entry that
        // is repeated in the list is counted each time.
        double d = 1.0D;
        if (arraylist2 != null && (double) arraylist2.size() != 0.0D) {
            if (arraylist == null) {
                d = 0.0D;
            } else {
                // Works on copies so neither argument is changed. The first copy keeps the done
                // entries outside the total, and removing those from the second copy leaves only
                // the shared entries.
                ArrayList arraylist1 = new ArrayList();
                arraylist1.addAll(arraylist);
                ArrayList arraylist3 = new ArrayList();
                arraylist3.addAll(arraylist);
                arraylist1.removeAll(arraylist2);
                arraylist3.removeAll(arraylist1);
                d = (double) arraylist3.size() / (double) arraylist2.size();
            }
        }
        return d;
    }

    public double getAddressCoverage(String s, String s1) {
        double d = 1.0D;
        if (!AppUtils.isEmpty(s1)) {
            Set set = new HashSet();
            Set set1 = new HashSet();
            if (s1 != null) {
                s1 = s1.replace("@06", "");
                String[] sS = s1.split("\\s*,\\s*");
                for (String value : sS) {
                    if (!AppUtils.isEmpty(value))
                        set.add(value);
                }
                double d1 = set.size();
                if (d1 == 0.0D)
                    return 1.0D;
                // A token from s counts only when it equals a full entry of s1. Spaces around the
                // commas of s1 are dropped, so an s1 built as "a, b" puts "b" in the denominator set.
                for (String value : s.replace("@06", "")
                        .split(",")) {
                    if (!AppUtils.isEmpty(value) && set.contains(value))
                        set1.add(value);
                }
                double d2 = set1.size();
                if (Double.compare(d1, 0.0D) != 0)
                    d = d2 / d1;
            }
        }
        return d;
    }

    /**
     * 是否达到空间覆盖率。
     * @param taskId
     */
    public boolean isSpaceCoverageReached(String taskId) {
        // True when the task has no duty locations, or when the share of its duty locations
        // already patrolled is at least the task's stored coverage rate. The rate is compared
        // directly with a fraction from 0 to 1, so a rate of 0 or an unreadable rate always counts
        // as reached.
        boolean bRet = false;
        ArrayList<String> arraylist = getTaskDutyLocations(taskId, false);
        if (arraylist != null && arraylist.size() > 0) {
            // Patrolled ids are first cut down to the task's own duty locations, so ids outside
            // the task never raise the ratio.
            double d1 = getMatchRatio(getTaskAddressDifference(taskId,
                    arraylist, false), arraylist);
            double d2 = getCoverageRate(taskId);
            if (!(d1 < d2)) {
                bRet = true;
            }
        } else {
            bRet = true;
        }
        return bRet;
    }

    public ArrayList<ScanRecord> getCheckPointScans(String startTime, String endTime) {
        return queryCheckPointScans(startTime, endTime, null);
    }

    /**
     * Both time bounds are exclusive and are compared as strings, so scan times must use a format
     * that sorts lexically. sortRule is appended after the column name, and the default is newest
     * first. Returns null when the query yields no cursor, and an empty list when no row matches.
     */
    public ArrayList<ScanRecord> queryCheckPointScans(String startTime, String endTime, String sortRule) {
        ArrayList<ScanRecord> scans = null;
        String s2 = new StringBuilder()
                .append("userId=? AND checkPointScanTime > ? AND checkPointScanTime < ? ")
                .append(" AND checkPonitLocusType IN ").append(" ('1','5','3','7') ")
                .toString();
        String s3[] = { userId, startTime, endTime };
        String s4;
        Cursor cursor = null;
        if (!AppUtils.isEmpty(sortRule)) {
            s4 = (new StringBuilder()).append("checkPointScanTime ").append(sortRule).toString();
        } else {
            s4 = "checkPointScanTime desc";
        }
        cursor = mContext.getContentResolver().query(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, null, s2, s3, s4);
        if (cursor != null) {
            scans = new ArrayList<>();
            ArrayList<String> idsList = new ArrayList<>();
            // Only the first row for each checkPointId is used, so with the default descending
            // order each checkpoint contributes its latest scan.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String checkPointId = cursor.getString(cursor.getColumnIndex("checkPointId"));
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
                    if (!scans.contains(record)) {
                        // 类型为7的记录必须带有设备类型
                        if (!(String.valueOf(7).equals(record.getLocusType()) && AppUtils.isEmpty(record.getLocusDeviceType()))) {
                            scans.add(record);
                        }
                    }
                    // The id is recorded even when the row was dropped above, so an older scan of
                    // the same checkpoint cannot take its place.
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
        // Stored ids are kept wrapped in commas so that the contains check below matches whole ids
        // only. Example: ",12,3," does not contain ",2,", so adding 2 gives ",12,3,2,".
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
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("taskDevicePatrAddrIds", taskPatrolAddrIds);
        // A coverage rate of 0 writes status 3 at once. Otherwise status 3 is written only when
        // the updated ids reach the rate, and the status column is left untouched when they do
        // not.
        if (Double.compare(taskCoverageRate, 0.0D) != 0) {
            String sAddressIds = taskPatrolAddrIds;
            // The list's toString gives "[a, b]". Stripping the brackets leaves the
            // comma-separated form that getAddressCoverage splits.
            String sFilters = getTaskDutyLocations(taskId, false).toString().replace("[", "").replace("]", "");
            double dtaskCoverageRate = getAddressCoverage(sAddressIds, sFilters);
            if (Double.compare(dtaskCoverageRate, taskCoverageRate) >= 0)
                contentvalues.put("status",
                        Integer.valueOf(3));
        } else {
            contentvalues.put("status",
                    Integer.valueOf(3));
        }
        // The same second-resolution timestamp is both submitTime and the key in scanTimeAddress.
        // Two scans within one second therefore keep only the later address under that key.
        String s5 = AppUtils.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss");
        contentvalues.put("sync", "0");
        contentvalues.put("submitTime", s5);
        try {
            JSONObject jsonobject;
            // Earlier scan time entries are kept and the new one is added. If scanTimeAddressNode
            // is not valid JSON, scanTimeAddress is left out of this update, but the ids, status
            // and submitTime are still written.
            if (AppUtils.isEmpty(scanTimeAddressNode))
                jsonobject = new JSONObject();
            else
                jsonobject = new JSONObject(scanTimeAddressNode);
            jsonobject.put(s5, patrolAddress);
            contentvalues.put("scanTimeAddress",
                    jsonobject.toString());
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
        // This update matches on originaluserAccount alone, while autoCompleteTask also requires
        // userAccount to match.
        String s7 = "originaluserAccount=? AND serverTaskId=?";
        String as[] = {mUserAccount, taskId};
        mContext.getContentResolver().update(QPIPhoneProvider.TASK_URI,
                contentvalues, s7, as);
        return taskPatrolAddrIds;
    }

    /**
     * 查询巡检任务对应的总的地址。
     *
     * @param taskId    任务ID
     * @param useDetail 是否使用更为详细的描述。
     */
    public ArrayList<String> getTaskDutyLocations(String taskId, boolean useDetail) {
        // A null qpiId makes getDutyLocationNames read qpiId, projectId and positionId from the
        // task row.
        return getDutyLocationNames(null, taskId, useDetail);
    }

    /**
     * 剩下未巡检的地址。
     *
     * @param taskId    任务ID
     * @param useDetail 是否使用更为详细的描述。
     */
    public ArrayList<String> getRemainingAddresses(String taskId, boolean useDetail) {
        // Duty locations not yet patrolled, with all patrolled entries removed. useDetail applies
        // to both lists, so names are compared with names and ids with ids.
        ArrayList<String> arraylist = getTaskDutyLocations(taskId, useDetail);
        ArrayList<String> arraylist1 = getTaskAddressSet(taskId, false, useDetail);
        if (arraylist == null)
            arraylist = null;
        else if (arraylist1 != null && arraylist1.size() > 0)
            arraylist.removeAll(arraylist1);
        return arraylist;
    }

    /**
     * Returns a copy of target without the entries of sub. A null target gives null, and a null
     * sub gives a plain copy. Neither argument is changed.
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
        // Only the first task row with this serverTaskId is read, and no user filter is applied.
        String s2 = "serverTaskId= ?";
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI, null, s2, new String[]{String.valueOf(taskId)}, null);
        String taskPatrolAddrIds = null;
        String s6 = null;
        if (cursor == null)
            s6 = null;
        else {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                taskPatrolAddrIds = cursor
                        .getString(cursor
                                .getColumnIndex("taskDevicePatrAddrIds"));
                s6 = cursor
                        .getString(cursor
                                .getColumnIndex("taskPositionId"));
            }
            cursor.close();
        }
        ArrayList<String> arraylist = null;
        // With no stored ids the result is null rather than an empty list. Entries are collected
        // in a HashSet, so duplicates collapse and order is not kept.
        if (!AppUtils.isEmpty(taskPatrolAddrIds)) {
            arraylist = new ArrayList<String>();
            Set<String> set = new HashSet<String>();
            String s7 = taskPatrolAddrIds
                    .replace("@06", "");
            String as[] = s7.split(",");
            int j = as.length;
            for (int i = 0; i < j; i++) {
                String s8 = as[i];
                if (!AppUtils.isEmpty(s8)) {
                    // In detail mode each id is turned into its dutyLocationName, limited to the
                    // task's positionId when it has one. Ids with no matching duty location are
                    // dropped.
                    if (useDetail) {
                        String s10 = "userId=? AND dutyLocationId=?";
                        String as2[] = {userId, s8};
                        if (!AppUtils.isEmpty(s6)) {
                            s10 = (new StringBuilder(
                                    "userId=? AND dutyLocationId=?")).append(
                                    " AND positionId=?")
                                    .toString();
                            as2 = new String[]{userId, s8, s6};
                        }
                        Cursor cursor2 = mContext.getContentResolver().query(
                                QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null,
                                s10, as2, "dutyLocationId ASC");
                        if (cursor2 != null) {
                            if (cursor2.moveToFirst())
                                set.add(cursor2
                                        .getString(cursor2
                                                .getColumnIndex("dutyLocationName")));
                            cursor2.close();
                        }
                    } else {
                        set.add(s8);
                    }
                }
            }
            arraylist.addAll(set);
            // Keeps only entries that are also duty locations of the task. The copy collects the
            // entries outside the task, and those are then removed.
            if (withTaskScope) {
                ArrayList<String> arraylist1 = getTaskDutyLocations(taskId,
                        useDetail);
                if (arraylist1 != null) {
                    ArrayList arraylist2 = new ArrayList();
                    arraylist2.addAll(arraylist);
                    arraylist2.removeAll(arraylist1);
                    arraylist.removeAll(arraylist2);
                }
            }
        }
        return arraylist;
    }

    /**
     * 查询巡检任务已巡检的地址，只保留过滤列表中的地址。
     *
     * @param taskId      任务ID
     * @param subFilters  用于过滤的地址，为null时不过滤。
     * @param bReserveSub 是否返回地址名称。
     */
    public ArrayList<String> getTaskAddressDifference(String taskId, ArrayList<String> subFilters, boolean bReserveSub) {
        // Same lookup as getTaskAddressSet, but the kept entries are limited by the caller's
        // subFilters instead of the task's own duty locations. A null subFilters keeps everything.
        String s2 = "serverTaskId= ?";
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI, null, s2, new String[]{String.valueOf(taskId)}, null);
        String taskPatrolAddrIds = null;
        String s6 = null;
        if (cursor == null)
            s6 = null;
        else {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                taskPatrolAddrIds = cursor
                        .getString(cursor
                                .getColumnIndex("taskDevicePatrAddrIds"));
                s6 = cursor
                        .getString(cursor
                                .getColumnIndex("taskPositionId"));
            }
            cursor.close();
        }
        ArrayList<String> arraylist = null;
        if (!AppUtils.isEmpty(taskPatrolAddrIds)) {
            arraylist = new ArrayList<String>();
            Set<String> set = new HashSet<String>();
            String s7 = taskPatrolAddrIds
                    .replace("@06", "");
            String as[] = s7.split(",");
            int j = as.length;
            for (int i = 0; i < j; i++) {
                String s8 = as[i];
                if (!AppUtils.isEmpty(s8)) {
                    if (bReserveSub) {
                        String s10 = "userId=? AND dutyLocationId=?";
                        String as2[] = {userId, s8};
                        if (!AppUtils.isEmpty(s6)) {
                            s10 = (new StringBuilder(
                                    "userId=? AND dutyLocationId=?")).append(
                                    " AND positionId=?")
                                    .toString();
                            as2 = new String[]{userId, s8, s6};
                        }
                        Cursor cursor2 = mContext.getContentResolver().query(
                                QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null,
                                s10, as2, "dutyLocationId ASC");
                        if (cursor2 != null) {
                            if (cursor2.moveToFirst())
                                set.add(cursor2
                                        .getString(cursor2
                                                .getColumnIndex("dutyLocationName")));
                            cursor2.close();
                        }
                    } else {
                        set.add(s8);
                    }
                }
            }
            arraylist.addAll(set);
            if (subFilters != null) {
                ArrayList arraylist2 = new ArrayList();
                arraylist2.addAll(arraylist);
                arraylist2.removeAll(subFilters);
                arraylist.removeAll(arraylist2);
            }
        }
        return arraylist;
    }

    /**
     * Looks the task up by its local _id, not by serverTaskId. A missing row, a null value or an
     * unparsable value gives 0.
     */
    public double getCoverageRateById(long taskId) {
        double d = 0.0D;
        String value[] = new String[]{String.valueOf(taskId)};
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI,
                new String[]{"serverTaskId",
                        "taskCoverageRate"},
                "_id=?", value, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String s2 = cursor
                        .getString(cursor
                                .getColumnIndex("taskCoverageRate"));
                try {
                    d = Double.parseDouble(s2);
                } catch (Exception exception) {
                }
            }
            cursor.close();
        }
        return d;
    }

    /**
     * Same as getCoverageRateById but keyed by serverTaskId. A result of 0 is what
     * isSpaceCoverageReached and autoCompleteTask treat as no coverage requirement.
     */
    public double getCoverageRate(String taskServerId) {
        double d = 0.0D;
        String value[] = new String[]{taskServerId};
        Cursor cursor = mContext.getContentResolver().query(
                QPIPhoneProvider.TASK_URI,
                new String[]{"serverTaskId",
                        "taskCoverageRate"},
                "serverTaskId=?", value, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String s2 = cursor
                        .getString(cursor
                                .getColumnIndex("taskCoverageRate"));
                try {
                    d = Double.parseDouble(s2);
                } catch (Exception exception) {
                }
            }
            cursor.close();
        }
        return d;
    }

    /**
     * Distinct duty location ids, or names when bReserveSub is set, for the current user and
     * qpiId. The projectId and positionId filters come only from the task row, so they apply only
     * when qpiId is null and taskId is given. Rows with an empty dutyLocationId are skipped in
     * both modes. Never returns null; the list is empty when no qpiId is found, and its order is
     * not kept.
     */
    public ArrayList<String> getDutyLocationNames(String qpiId, String taskId,
                                                boolean bReserveSub) {
        String s3 = null;
        String s5 = null;
        ArrayList<String> arraylist = new ArrayList<String>();
        if (qpiId == null && !AppUtils.isEmpty(taskId)) {
            String s2 = "serverTaskId = ?";
            Cursor cursor = mContext.getContentResolver().query(
                    QPIPhoneProvider.TASK_URI, null, s2, new String[]{taskId}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    qpiId = cursor.getString(cursor
                            .getColumnIndex("qpiId"));
                    s3 = cursor.getString(cursor
                            .getColumnIndex("projectId"));
                    s5 = cursor.getString(cursor
                            .getColumnIndex("taskPositionId"));
                }
                cursor.close();
            }
        }
        if (!AppUtils.isEmpty(qpiId)) {
            String s5_1 = "userId=? AND qpiId=?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(userId));
            args.add(qpiId);
            if (!AppUtils.isEmpty(s3)) {
                s5_1 = (new StringBuilder(String.valueOf(s5_1)))
                        .append(" AND projectId=?")
                        .toString();
                args.add(s3);
            }
            if (!AppUtils.isEmpty(s5)) {
                s5_1 = (new StringBuilder(String.valueOf(s5_1)))
                        .append(" AND positionId=?")
                        .toString();
                args.add(s5);
            }
            Cursor cursor1 = mContext.getContentResolver().query(
                    QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null, s5_1, args.toArray(new String[0]),
                    "dutyLocationId ASC");
            if (cursor1 != null) {
                cursor1.moveToFirst();
                Set<String> set = new HashSet<String>();
                while (!cursor1.isAfterLast()) {
                    String s7 = cursor1
                            .getString(cursor1
                                    .getColumnIndex("dutyLocationId"));
                    String s8 = cursor1
                            .getString(cursor1
                                    .getColumnIndex("dutyLocationName"));
                    if (bReserveSub) {
                        if (!AppUtils.isEmpty(s7))
                            set.add(s8);
                    } else if (!AppUtils.isEmpty(s7))
                        set.add(s7);
                    cursor1.moveToNext();
                }
                arraylist.addAll(set);
                cursor1.close();
            }
        }
        return arraylist;
    }

    /**
     * 自动完成任务。
     *
     * @param taskId 任务ID
     * @return 任务是否被自动完成
     */
    public boolean autoCompleteTask(String taskId) {
        // Returns true when this call issues the status 3 update. With duty locations and a
        // positive coverage rate, completion depends on isSpaceCoverageReached. Otherwise only a
        // task with taskFrom "0" whose status is not yet 3 is completed, by inserting a task
        // detail row and then updating the task.
        boolean b = true;
        if (AppUtils.isEmpty(taskId)) {
            b = false;
        } else {
            double dCoverageRate = getCoverageRate(taskId);
            ArrayList arraylist = getDutyLocationNames(null, taskId, false);
            String s2 = AppUtils.getCurrentTime();
            if (arraylist != null && arraylist.size() != 0 && Double.compare(dCoverageRate, 0.0D) > 0) {
                if (!isSpaceCoverageReached(taskId)) {
                    UserActionLog.log("XMHC", "Storage", (new StringBuilder("未达到空间覆盖率：")).append(taskId).toString());
                    // When coverage falls short, taskDetailStatus is cleared and the status is
                    // left as it is.
                    ContentValues contentvalues0 = new ContentValues();
                    contentvalues0.put("taskDetailStatus", (String) null);
                    // These updates require both userAccount and originaluserAccount to be the
                    // current account.
                    String sFilters0 = (new StringBuilder("userAccount=? AND originaluserAccount=?")).append(" AND serverTaskId=?").toString();
                    String as0[] = {mUserAccount, mUserAccount, taskId};
                    mContext.getContentResolver().update(
                            QPIPhoneProvider.TASK_URI, contentvalues0, sFilters0, as0);
                    b = false;
                } else {
                    UserActionLog.log("XMHC", "Storage", (new StringBuilder("达到空间覆盖率任务自动完成 任务ID：")).append(taskId).toString());
                    ContentValues contentvalues1 = new ContentValues();
                    contentvalues1.put("status",
                            Integer.valueOf(3));
                    String sFilters = (new StringBuilder("userAccount=? AND originaluserAccount=?")).append(" AND serverTaskId=?").toString();
                    String as[] = {mUserAccount, mUserAccount, taskId};
                    mContext.getContentResolver().update(
                            QPIPhoneProvider.TASK_URI, contentvalues1, sFilters, as);
                }
            } else {
                String s4 = "serverTaskId = ? ";
                Cursor cursor = mContext.getContentResolver().query(
                        QPIPhoneProvider.TASK_URI,
                        new String[] { "taskFrom",
                                "status" }, s4, new String[] { taskId }, null);
                if (cursor != null)
                    cursor.moveToFirst();
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null)
                        cursor.close();
                    b = false;
                } else {
                    // Columns are read by position, in projection order: taskFrom first, then
                    // status.
                    String s5 = cursor.getString(0);
                    String s6 = cursor.getString(1);
                    cursor.close();
                    if (!"0".equals(s5))
                        b = false;
                    else if (String.valueOf(3)
                            .equals(s6))
                        b = false;
                    else {
                        UserActionLog.log("XMHC", "Storage",(new StringBuilder("整改后主任务自动完成 任务ID：")).append(taskId).toString());
                        ContentValues contentvalues2 = new ContentValues();
                        // The detail row records the current user as checker, the current position
                        // (empty strings when no application instance exists) and status "3". It
                        // is inserted before the task itself is updated.
                        contentvalues2.put("serverTaskId", taskId);
                        contentvalues2.put("serverTaskDetailId",AppUtils.generateUuid());
                        contentvalues2.put("userAccount", mUserAccount);
                        contentvalues2.put("submitTime", s2);
                        contentvalues2.put("checkerAccount", mUserAccount);
                        contentvalues2.put("checkerName",QPIApplication.getPreference("userName", ""));
                        contentvalues2.put("record",AppUtils.getResString(mContext,R.string.task_record_hint_qualified));
                        contentvalues2.put("attachments", "0");
                        contentvalues2.put("conclusion",AppUtils.getResString(mContext,R.string.finish));
                        contentvalues2.put("taskDetailIsFirst", "0");
                        contentvalues2.put("detailCloseStatus", "0");
                        String s9 = "";
                        String s10 = "";
                        QPIApplication qpiapplication = QPIApplication.getInstance();
                        if (qpiapplication != null) {
                            s9 = qpiapplication.getLongitude();
                            s10 = qpiapplication.getLatitude();
                        }
                        contentvalues2.put("latitude", s10);
                        contentvalues2.put("longitude", s9);
                        contentvalues2.put("status",String.valueOf(3));
                        contentvalues2.put("sync","0");
                        mContext.getContentResolver().insert(QPIPhoneProvider.TASK_DETAIL_URI, contentvalues2);
                        ContentValues contentvalues3 = new ContentValues();
                        contentvalues3.put("status",Integer.valueOf(3));
                        contentvalues3.put("submitTime",s2);
                        contentvalues3.put("sync","0");
                        String s11 = (new StringBuilder("userAccount=? AND originaluserAccount=?")).append(" AND serverTaskId=?").toString();
                        String as2[] = {mUserAccount, mUserAccount, taskId};
                        mContext.getContentResolver().update(QPIPhoneProvider.TASK_URI, contentvalues3, s11, as2);
                    }
                }
            }
        }
        return b;
    }

    /**
     * 获取今天的打卡记录。
     */
    public ArrayList<ScanRecord> getTodayScans() {
        // Scans after 00:00:00 of today's date, newest first, one per checkPointId. Unlike
        // queryCheckPointScans, there is no locus type filter and coordinates are not copied. The
        // result is null rather than empty when no row matches.
        ArrayList<ScanRecord> scans = null;
        String s2 = (new StringBuilder(
                String.valueOf((new SimpleDateFormat("yyyy-MM-dd",
                        Locale.CHINA)).format(new Date(
                        System.currentTimeMillis()))))).append(" 00:00:00")
                .toString();
        // The bound is strict, so a scan stamped exactly 00:00:00 is left out. The date uses the
        // device's default time zone.
        String s3 = "checkPointScanTime > ? AND userId = ?";
        String as[] = {s2, String.valueOf(userId)};
        Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, null, s3, as, "checkPointScanTime desc");
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                cursor.close();
            } else {
                scans = new ArrayList<>();
                ArrayList<String> idsList = new ArrayList<>();
                for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
                    String s4 = cursor.getString(cursor.getColumnIndex("checkPointId"));
                    if (!idsList.contains(s4)) {
                        idsList.add(s4);
                        ScanRecord checkpointscanqr = new ScanRecord();
                        checkpointscanqr.setCheckPointId(s4);
                        checkpointscanqr.setScanTime(cursor.getString(cursor.getColumnIndex("checkPointScanTime")));
                        checkpointscanqr.setLocusType(cursor.getString(cursor.getColumnIndex("checkPonitLocusType")));
                        checkpointscanqr.setLocusDeviceType(cursor.getString(cursor.getColumnIndex("checkPonitLocusDeviceType")));
                        checkpointscanqr.setProjectId(cursor.getString(cursor.getColumnIndex("checkPonitProjectId")));
                        checkpointscanqr.setCheckPointName(cursor.getString(cursor.getColumnIndex("locationDetail")));
                        checkpointscanqr.setLocusDeviceId(cursor.getString(cursor.getColumnIndex("checkPonitLocusDeviceId")));
                        scans.add(checkpointscanqr);
                    }
                }
                cursor.close();
            }
        }
        return scans;
    }
}
