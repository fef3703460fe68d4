/*
 * Holds one task row as plain string fields with getters and setters, built in bulk from a Cursor
 * by getTaskList. The only logic is getLastFollowUpAccount, which reads userAccount,
 * originaluserAccount and the comma-separated taskFollowUpAccountList to pick an account based on
 * where the current user sits in that list. Fields are null until mapped or set, and nothing
 * checks their format.
 */
package com.talvifen.verification.data.model;

import android.database.Cursor;

import com.talvifen.data.CursorMapper;
import com.talvifen.util.AppUtils;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Description: 任务列表-- 对象
 * </p>
 * 
 */
public class QPITaskBean {

    /**
     * The only numeric field: every other value, including times, scores, counts and flags, is
     * kept as a String, so callers parse them themselves.
     */
    private int _id;
    /** ServerTaskId */
    private String serverTaskId;
    /** 检查人 */
    private String inspector;
    /** 检查人账号 */
    private String userAccount;
    /** 开始时间 */
    private String startTime;
    /** 结束时间 */
    private String endTime;
    /** 提交时间 */
    private String submitTime;
    /** 状态 */
    private String status;
    /** 工程 */
    private String project;
    /** 工程ID */
    private String projectId;
    /** 地点ID */
    private String taskPositionId;
    /** 地点名称 */
    private String taskPositionName;
    /** 跟进人 */
    private String taskFollowUpAccountList;
    /** 频次 */
    private String frequece;
    /** 得分 */
    private String score;
    /** 初检人帐号 */
    private String originaluserAccount;
    /** 复检人帐号 */
    private String checkerAccount;
    /** 任务来源 */
    private String taskFrom;
    /** 复检人 */
    private String checkerName;
    /** 整改结果 */
    private String checkedFlag;
    /** 是否为问题 */
    private String isProblem;
    /** 问题来源 */
    private String problemSource;
    /** 创建日期 */
    private String createDate;
    /** 同步状态 */
    private String sync;
    /** 平台 */
    private String taskPlatform;
    /** 任务关闭 */
    private String taskCloseStatus;
    /** 任务超期 */
    private String taskTimeOutStatus;
    /** QPI ID */
    private String qpiId;
    /** 领域 */
    private String domain;
    /** 分类 */
    private String category;
    /** 任务检查点覆盖率 */
    private String taskCoverageRate;
    /** 任务检查点ID */
    private String taskDevicePatrAddrIds;
    /**任务已检点数量*/
    private String taskDoneAddressNum;
    /** 检查点是否必须全部记录 */
    private String isCheckPointMustRecord;
    /** 任务得分 */
    private String taskCompanyScore;
    /** 公司任务id */
    private String taskCompanyTaskId;
    /** 维修任务ID */
    private String taskMaintainTaskId;
    /** 维修任务状态 */
    private String taskMaintainTaskStatus;
    /** 问题模块 */
    private String problemMoudle;
    /** 任务分配状态 */
    private String taskDetailStatus;
    /** 任务分配记录 */
    private String taskDetailRecord;
    /** 结论 */
    private String taskDetailConclusional;
    /** 复查人帐号 */
    private String taskDetailreCheckerAccount;
    /** 处罚帐号 */
    private String taskDetailPunishAccount;
    /** 处罚分数 */
    private String taskDetialPunishScore;
    /** 截止日期 */
    private String taskDetailDeadLine;
    /** 本地收集情况状态 */
    private String localCollectStatus;
    /** 到达时间 */
    private String arriveTime;
    /** 查看时间 */
    private String readTime;
    /** 预警人 */
    private String warningPerson;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getServerTaskId() {
        return serverTaskId;
    }

    public void setServerTaskId(String serverTaskId) {
        this.serverTaskId = serverTaskId;
    }

    public String getInspector() {
        return inspector;
    }

    public void setInspector(String inspector) {
        this.inspector = inspector;
    }

    /**
     * Compared exactly, case-sensitive, against originaluserAccount and against each follow-up
     * entry in getLastFollowUpAccount.
     */
    public String getUserAccount() {
        return userAccount;
    }

    /**
     * Changing this changes which branch getLastFollowUpAccount takes and where it finds the user
     * in the follow-up list.
     */
    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTaskPositionId() {
        return taskPositionId;
    }

    public void setTaskPositionId(String taskPositionId) {
        this.taskPositionId = taskPositionId;
    }

    public String getTaskPositionName() {
        return taskPositionName;
    }

    public void setTaskPositionName(String taskPositionName) {
        this.taskPositionName = taskPositionName;
    }

    /**
     * Raw comma-separated chain of accounts; getLastFollowUpAccount splits it on every call and
     * depends on the order of entries, since it reads the entry before the user's last occurrence
     * or else the final entry.
     */
    public String getTaskFollowUpAccountList() {
        return taskFollowUpAccountList;
    }

    /**
     * Stored as given; entries are not trimmed here or when they are read, so spaces around commas
     * become part of the account names.
     */
    public void setTaskFollowUpAccountList(String taskFollowUpAccountList) {
        this.taskFollowUpAccountList = taskFollowUpAccountList;
    }

    public String getFrequece() {
        return frequece;
    }

    public void setFrequece(String frequece) {
        this.frequece = frequece;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    /**
     * Also the fallback result of getLastFollowUpAccount whenever no usable entry is found in the
     * follow-up list.
     */
    public String getOriginaluserAccount() {
        return originaluserAccount;
    }

    /**
     * When this equals userAccount, getLastFollowUpAccount returns userAccount without reading the
     * follow-up list at all.
     */
    public void setOriginaluserAccount(String originaluserAccount) {
        this.originaluserAccount = originaluserAccount;
    }

    public String getCheckerAccount() {
        return checkerAccount;
    }

    public void setCheckerAccount(String checkerAccount) {
        this.checkerAccount = checkerAccount;
    }

    public String getTaskFrom() {
        return taskFrom;
    }

    public void setTaskFrom(String taskFrom) {
        this.taskFrom = taskFrom;
    }

    public String getCheckerName() {
        return checkerName;
    }

    public void setCheckerName(String checkerName) {
        this.checkerName = checkerName;
    }

    public String getCheckedFlag() {
        return checkedFlag;
    }

    public void setCheckedFlag(String checkedFlag) {
        this.checkedFlag = checkedFlag;
    }

    public String getIsProblem() {
        return isProblem;
    }

    public void setIsProblem(String isProblem) {
        this.isProblem = isProblem;
    }

    public String getProblemSource() {
        return problemSource;
    }

    public void setProblemSource(String problemSource) {
        this.problemSource = problemSource;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public String getTaskPlatform() {
        return taskPlatform;
    }

    public void setTaskPlatform(String taskPlatform) {
        this.taskPlatform = taskPlatform;
    }

    public String getTaskCloseStatus() {
        return taskCloseStatus;
    }

    public void setTaskCloseStatus(String taskCloseStatus) {
        this.taskCloseStatus = taskCloseStatus;
    }

    public String getTaskTimeOutStatus() {
        return taskTimeOutStatus;
    }

    public void setTaskTimeOutStatus(String taskTimeOutStatus) {
        this.taskTimeOutStatus = taskTimeOutStatus;
    }

    public String getQpiId() {
        return qpiId;
    }

    public void setQpiId(String qpiId) {
        this.qpiId = qpiId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTaskCoverageRate() {
        return taskCoverageRate;
    }

    public void setTaskCoverageRate(String taskCoverageRate) {
        this.taskCoverageRate = taskCoverageRate;
    }

    public String getTaskDevicePatrAddrIds() {
        return taskDevicePatrAddrIds;
    }

    public void setTaskDevicePatrAddrIds(String taskDevicePatrAddrIds) {
        this.taskDevicePatrAddrIds = taskDevicePatrAddrIds;
    }

    public String getTaskDoneAddressNum() {
        return taskDoneAddressNum;
    }

    public void setTaskDoneAddressNum(String taskDoneAddressNum) {
        this.taskDoneAddressNum = taskDoneAddressNum;
    }

    public String getIsCheckPointMustRecord() {
        return isCheckPointMustRecord;
    }

    public void setIsCheckPointMustRecord(String isCheckPointMustRecord) {
        this.isCheckPointMustRecord = isCheckPointMustRecord;
    }

    public String getTaskCompanyScore() {
        return taskCompanyScore;
    }

    public void setTaskCompanyScore(String taskCompanyScore) {
        this.taskCompanyScore = taskCompanyScore;
    }

    public String getTaskCompanyTaskId() {
        return taskCompanyTaskId;
    }

    public void setTaskCompanyTaskId(String taskCompanyTaskId) {
        this.taskCompanyTaskId = taskCompanyTaskId;
    }

    public String getTaskMaintainTaskId() {
        return taskMaintainTaskId;
    }

    public void setTaskMaintainTaskId(String taskMaintainTaskId) {
        this.taskMaintainTaskId = taskMaintainTaskId;
    }

    public String getTaskMaintainTaskStatus() {
        return taskMaintainTaskStatus;
    }

    public void setTaskMaintainTaskStatus(String taskMaintainTaskStatus) {
        this.taskMaintainTaskStatus = taskMaintainTaskStatus;
    }

    public String getProblemMoudle() {
        return problemMoudle;
    }

    public void setProblemMoudle(String problemMoudle) {
        this.problemMoudle = problemMoudle;
    }

    public String getTaskDetailStatus() {
        return taskDetailStatus;
    }

    public void setTaskDetailStatus(String taskDetailStatus) {
        this.taskDetailStatus = taskDetailStatus;
    }

    public String getTaskDetailRecord() {
        return taskDetailRecord;
    }

    public void setTaskDetailRecord(String taskDetailRecord) {
        this.taskDetailRecord = taskDetailRecord;
    }

    public String getTaskDetailConclusional() {
        return taskDetailConclusional;
    }

    public void setTaskDetailConclusional(String taskDetailConclusional) {
        this.taskDetailConclusional = taskDetailConclusional;
    }

    public String getTaskDetailreCheckerAccount() {
        return taskDetailreCheckerAccount;
    }

    public void setTaskDetailreCheckerAccount(String taskDetailreCheckerAccount) {
        this.taskDetailreCheckerAccount = taskDetailreCheckerAccount;
    }

    public String getTaskDetailPunishAccount() {
        return taskDetailPunishAccount;
    }

    public void setTaskDetailPunishAccount(String taskDetailPunishAccount) {
        this.taskDetailPunishAccount = taskDetailPunishAccount;
    }

    public String getTaskDetialPunishScore() {
        return taskDetialPunishScore;
    }

    public void setTaskDetialPunishScore(String taskDetialPunishScore) {
        this.taskDetialPunishScore = taskDetialPunishScore;
    }

    public String getTaskDetailDeadLine() {
        return taskDetailDeadLine;
    }

    public void setTaskDetailDeadLine(String taskDetailDeadLine) {
        this.taskDetailDeadLine = taskDetailDeadLine;
    }

    public String getLocalCollectStatus() {
        return localCollectStatus;
    }

    public void setLocalCollectStatus(String localCollectStatus) {
        this.localCollectStatus = localCollectStatus;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getReadTime() {
        return readTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }

    public String getWarningPerson() {
        return warningPerson;
    }

    public void setWarningPerson(String warningPerson) {
        this.warningPerson = warningPerson;
    }

    /**
     * 获取任务列表
     * 
     * @param cursor
     *            游标
     * @return List<QPITaskBean> 获取任务列表
     */
    public static List<QPITaskBean> getTaskList(Cursor cursor) {

        // The class literal is fixed, so a subclass such as QPIDraftListModel needs its own mapper
        // call to get instances of its own type, as getDraftList does.
        return CursorMapper.mapCursorToList(cursor, QPITaskBean.class);
    }

    /**
     * Returns userAccount when it equals originaluserAccount. Otherwise it returns the entry just
     * before the user's last place in the follow-up list, or the list's final entry when the user
     * is not in it, falling back to originaluserAccount when neither gives a value.
     */
    public String getLastFollowUpAccount() {
        // Stays null unless a branch assigns it, and that null is what triggers the fallback to
        // originaluserAccount further down.
        String account = null;
        // A null userAccount never takes this branch, even when originaluserAccount is also null.
        if (userAccount != null && userAccount.equals(originaluserAccount)) {// 发起人为自己
            account = userAccount;
        } else {
            // With an empty list nothing is split, account stays null, and the fallback returns
            // originaluserAccount.
            if (!AppUtils.isEmpty(taskFollowUpAccountList)) {
                // String.split drops trailing empty strings, so "a,b," yields two entries, and "
                // u" from "a, u" will not match the user "u".
                String[] followAccountArray = taskFollowUpAccountList.split(",");
                // Starts at the last index; both the backward search and the not-contained branch
                // read from here.
                int count = followAccountArray.length - 1;
                // contains uses equals, so only an exact, case-sensitive entry counts as the user
                // being in the list.
                if (userAccount != null && Arrays.asList(followAccountArray).contains(userAccount)) {// 包含自己
                    // Searches from the end and stops at the last exact match of userAccount.
                    // Example: "a,b,u,c" with user "u": the search starts at count 3, matches at
                    // 2, count becomes 1, and the result is "b".
                    for (; count > 0; count--) {
                        // The loop compares indices down to 1 only, so a user found only at index
                        // 0 leaves count at 0 after the loop ends.
                        if (userAccount != null && userAccount.equals(followAccountArray[count])) {// 发起人为自己
                            count--;
                            break;
                        }
                    }
                    // The first entry has no account before it, so "u,a" gives
                    // originaluserAccount, and "a,u" gives "a".
                    if (!userAccount.equals(followAccountArray[count])) {
                        // Skipped when the entry at count is the user again. For example, with
                        // "u,u" and user "u", the match at 1 moves count to 0, entry 0 is "u", and
                        // account stays null for the fallback.
                        account = followAccountArray[count];
                    }
                } else {
                    // The user is absent or userAccount is null, so the final entry is used:
                    // "a,b,c" gives "c".
                    account = followAccountArray[count];
                }
            }
            // Covers an empty list, the user appearing only first, and the user's predecessor
            // being the user again.
            if (AppUtils.isEmpty(account)) {
                account = originaluserAccount;
            }
        }
        // The first branch returns userAccount directly, so only the else path ever applies the
        // originaluserAccount fallback.
        return account;
    }
}
