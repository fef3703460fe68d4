/*
 * Converts server responses into model objects. One helper reads an InputStream fully into bytes;
 * the others parse JSON text with org.json into InspectTask, IdentifiedItem, OperationResult and
 * UserInfo2. Each parser catches JSONException itself, prints the trace and returns whatever it
 * had built, so callers never see the exception and must treat a short or empty list as possible.
 * Missing keys become "" through optString or 0 through optInt.
 */
package com.talvifen.util;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.OperationResult;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.inspect.InspectTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * Reads 1024-byte chunks until read returns -1 and closes the input in finally even when read
     * throws; an empty stream yields a zero-length array.
     */
    public static byte[] readStreamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                bOut.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] bytes = bOut.toByteArray();
        bOut.close();
        return bytes;
    }

    /**
     * Expects a JSON array of task objects. If the text is not an array the list is empty. If the
     * element at index 2 is not an object, the loop stops and the two tasks already parsed are
     * returned.
     */
    public static List<InspectTask> parseTaskList(String jsonString) {
        List<InspectTask> taskList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            InspectTask item = null;
            for (int i = 0; i < jsonArray.length(); ++i) {
                item = new InspectTask();
                JSONObject jsonTask = jsonArray.getJSONObject(i);
                item.setTaskId(jsonTask.optString("taskId"));
                // userId is the logged-in user from preferences, not from the JSON; the JSON's
                // userId and userName go to currId and currName.
                item.setUserId(QPIApplication.getPreference("userId", ""));
                item.setCurrId(jsonTask.optString("userId"));
                item.setCurrName(jsonTask.optString("userName"));
                item.setTaskType(jsonTask.optString("taskType"));
                item.setTaskState(jsonTask.optString("taskState"));
                item.setStartTime(jsonTask.optString("startTime"));
                item.setEndTime(jsonTask.optString("endTime"));
                item.setIntervalType(jsonTask.optString("intervalType"));
                item.setIntervalNum(jsonTask.optString("intervalNum"));
                item.setRuleName(jsonTask.optString("ruleName"));
                // sampleRate, taskCategory and helpUserFlag are read as ints, so a missing or
                // non-numeric value becomes 0.
                item.setStandardSampleRate(jsonTask.optInt("sampleRate"));
                item.setCycle(jsonTask.optString("cycle"));
                // Several keys differ from the setter names: handleTime, devcieRuleId,
                // patrolSysId, workingTime and submitDate map to finalTime, ruleId, systemId,
                // workhour and submitTime; keep these pairs when either side changes.
                item.setFinalTime(jsonTask.optString("handleTime"));
                item.setStandardLeveId(jsonTask.optString("standardLeveId"));
                item.setOwnerId(jsonTask.optString("ownerId"));
                item.setSourId(jsonTask.optString("sourId"));
                item.setDeviceIds(jsonTask.optString("deviceIds"));
                item.setLocationId(jsonTask.optString("locationId"));
                item.setLocationName(jsonTask.optString("locationName"));
                item.setProjectId(jsonTask.optString("projectId"));
                item.setProjectName(jsonTask.optString("projectName"));
                item.setTaskCategory(jsonTask.optInt("taskCategory"));
                item.setHelpUserFlag(jsonTask.optInt("helpUserFlag"));
                item.setRuleId(jsonTask.optString("devcieRuleId"));
                item.setSystemId(jsonTask.optString("patrolSysId"));
                item.setFullStartDate(jsonTask.optString("fullStartDate"));
                item.setFullEndDate(jsonTask.optString("fullEndDate"));
                item.setRank(jsonTask.optString("rank"));
                item.setWorkhour(jsonTask.optString("workingTime"));
                item.setHelpUserInfo(jsonTask.optString("helpUserInfo"));
                item.setSubmitTime(jsonTask.optString("submitDate"));
                taskList.add(item);
                item = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskList;
    }


    /**
     * Each object supplies projectId, projectName and counts; the flag is left unset here.
     */
    public static List<IdentifiedItem> parseProjectList(String jsonString) {
        List<IdentifiedItem> itemList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            IdentifiedItem item = null;
            for (int i = 0; i < jsonArray.length(); ++i) {
                item = new IdentifiedItem();
                JSONObject jsonName = jsonArray.getJSONObject(i);
                item.setId(jsonName.optString("projectId"));
                item.setName(jsonName.optString("projectName"));
                item.setCounts(jsonName.optInt("counts"));
                itemList.add(item);
                item = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }


    /**
     * Like parseProjectList but keyed by systemId and systemName, and also reading the selected
     * flag as an int.
     */
    public static List<IdentifiedItem> parseSystemList(String jsonString) {
        List<IdentifiedItem> itemList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            IdentifiedItem itemIDName = null;
            for (int i = 0; i < jsonArray.length(); ++i) {
                itemIDName = new IdentifiedItem();
                JSONObject jsonName = jsonArray.getJSONObject(i);
                itemIDName.setId(jsonName.optString("systemId"));
                itemIDName.setName(jsonName.optString("systemName"));
                itemIDName.setFlag(jsonName.optInt("selected"));
                itemIDName.setCounts(jsonName.optInt("counts"));
                itemList.add(itemIDName);
                itemIDName = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }


    public static OperationResult parseResult(String jsonString) {
        OperationResult result = new OperationResult();
        // -1 marks text that could not be parsed as a JSON object; in that case errMsg is not set
        // by this method.
        result.result = -1;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Valid JSON without a result key gives 0: {"msg":"x"} yields result 0 and errMsg "x".
            int code = jsonObject.optInt("result");
            result.result = code;
            result.errMsg = jsonObject.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析带人员名称和人员id的数据，写入到 UserInfo2 列表
     */
    public static List<UserInfo2> parseUserList(String jsonString) {
        List<UserInfo2> userList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            UserInfo2 itemIDName = null;
            for (int i = 0; i < jsonArray.length(); ++i) {
                itemIDName = new UserInfo2();
                JSONObject jsonName = jsonArray.getJSONObject(i);
                // The id key is all lowercase "userid" while the name key is "userName"; both must
                // match the server's spelling exactly.
                itemIDName.setUserId(jsonName.optString("userid"));
                itemIDName.setUserName(jsonName.optString("userName"));
                userList.add(itemIDName);
                itemIDName = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userList;
    }

}
