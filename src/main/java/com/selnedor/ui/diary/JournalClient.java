/*
 * Fetches pages of diary journals and leader lists from a REST service and posts a finished
 * journal as a form. All methods are static and read the current userId from app preferences. Each
 * reads the response stream as UTF-8, and the list calls parse it as a JSON array with Gson.
 * Caught failures are printed and swallowed, so a null return can mean bad arguments, no stream,
 * an empty body or an I/O error.
 */
package com.selnedor.ui.diary;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvifen.application.QPIApplication;
import com.talvifen.net.HttpUtil;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class JournalClient {

	/**
	 * Returns one page of journals received by the current user. The three arguments go into the
	 * query string as-is, and if any is empty the method returns null before sending a request.
	 */
	public static ArrayList<JournalData> getReceivedJournal(String pageNum, String perSize,  String journalFlag) {
		String userId = QPIApplication.getPreference("userId", "");
		
		String url=null;
		
		if(!AppUtils.isEmpty(pageNum) && !AppUtils.isEmpty(perSize) && !AppUtils.isEmpty(journalFlag))
		{
			  url = "http://203.0.113.10:5700/qpi/rest/projectJournalInfo/getReceivedJournal?" +
					  "userId="+userId+"&pageNum="+pageNum+"&perSize="+perSize+"&journalFlag="+journalFlag;
		}
		else
		{
			 return null;
		}
		
		NoticeLogger.debug("url=="+url);
		ArrayList<JournalData> journalList = null;
		try {
			InputStream is = HttpUtil.fetchStream(url);
			String result = null;
			if (null != is) {
				result = new String(JsonUtils.readStreamToBytes(is), "UTF-8");
			}
			
			if (!AppUtils.isEmpty(result)) {
				// The anonymous TypeToken subclass keeps the generic List type at runtime. Gson
				// builds an ArrayList for a List target, which lets the cast succeed, and a body
				// of literal null yields null.
				Type type = new TypeToken<List<JournalData>>() {}.getType();
				Gson js = new Gson();
				journalList = (ArrayList<JournalData>) js.fromJson(result.trim(), type);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return journalList;
	}
	
	public static ArrayList<JournalData> getSentJournal(String pageNum, String perSize,  String journalFlag) {
		String userId = QPIApplication.getPreference("userId", "");
		
		String url=null;
		
		if(!AppUtils.isEmpty(pageNum) && !AppUtils.isEmpty(perSize) && !AppUtils.isEmpty(journalFlag))
		{
			  url = "http://203.0.113.10:5700/qpi/rest/projectJournalInfo/getSentJournal?" +
					  "userId="+userId+"&pageNum="+pageNum+"&perSize="+perSize+"&journalFlag="+journalFlag;
		}
		else
		{
			 return null;
		}
		
		NoticeLogger.debug("url=="+url);
		ArrayList<JournalData> journalList = null;
		try {
			InputStream is = HttpUtil.fetchStream(url);
			String result = null;
			if (null != is) {
				result = new String(JsonUtils.readStreamToBytes(is), "UTF-8");
			}
			
			if (!AppUtils.isEmpty(result)) {
				Type type = new TypeToken<List<JournalData>>() {}.getType();
				Gson js = new Gson();
				journalList = (ArrayList<JournalData>) js.fromJson(result.trim(), type);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return journalList;
	}
	
	/**
	 * Returns today's project journals; there is no argument check, so an empty stored userId is
	 * still sent.
	 */
	public static ArrayList<JournalData> getProjectJournal() {
		String userId = QPIApplication.getPreference("userId", "");
		
		String url = "http://203.0.113.10:5700/qpi/rest/projectJournalInfo/getProjectJournalToday?userId="+userId;
		
		ArrayList<JournalData> journalList = null;
		try {
			InputStream is = HttpUtil.fetchStream(url);
			String result = null;
			if (null != is) {
				result = new String(JsonUtils.readStreamToBytes(is), "UTF-8");
			}
			
			if (!AppUtils.isEmpty(result)) {
				Type type = new TypeToken<List<JournalData>>() {}.getType();
				Gson js = new Gson();
				journalList = (ArrayList<JournalData>) js.fromJson(result.trim(), type);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return journalList;
	}

	/**
	 * Lists leaders for a journal: str becomes projectId, and levelNum is fixed at 2, the same
	 * level submitJournal posts.
	 */
	public static ArrayList<Leader> getLeaderList(String journalFlag, String str, String jobIds) {
		String userId = QPIApplication.getPreference("userId", "");
		// 依赖项目 上级领导
		String url = "http://203.0.113.10:5700/qpi/rest/"
				+ "projectJournalInfo/getLeader?userId=" + userId + "&projectId=" + str + "&levelNum=2&journalFlag=" + journalFlag +"&jobIds=" + jobIds;
		ArrayList<Leader> leaderList = null;
		try {
			InputStream is = HttpUtil.fetchStream(url);
			String result = null;
			if (null != is) {
				result = new String(JsonUtils.readStreamToBytes(is), "UTF-8");
			}

			if (!AppUtils.isEmpty(result)) {
				Type type = new TypeToken<List<Leader>>() {}.getType();
				Gson js = new Gson();
				leaderList = (ArrayList<Leader>) js.fromJson(result.trim(), type);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return leaderList;
	}

	/**
	 * Here result starts as an empty string, so a missing stream falls through the same emptiness
	 * check and leaves the list null.
	 */
	public static ArrayList<JournalData> getPersonalJournal() {
		String userId = QPIApplication.getPreference("userId", "");
		
		String url = "http://203.0.113.10:5700/qpi/rest/projectJournalInfo/getPersonalJournalToday?userId="+userId;
		ArrayList<JournalData> journalList = null;
		try {
			InputStream is = HttpUtil.fetchStream(url);
			String result = "";
			if (null != is) {
				result = new String(JsonUtils.readStreamToBytes(is), "UTF-8");
			}
			
			if (!AppUtils.isEmpty(result)) {
				Type type = new TypeToken<List<JournalData>>() {}.getType();
				Gson js = new Gson();
				journalList = (ArrayList<JournalData>) js.fromJson(result.trim(), type);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return journalList;
	}

	/**
	 * Changes the caller's JournalData in place: its content becomes jsonContent and its submitted
	 * flag "1" before serialization, so the posted JSON carries both.
	 */
	public static String submitJournal(String jsonContent, JournalData journal) {
		Gson js = new Gson();
		String result = null;
		String userId = QPIApplication.getPreference("userId", "");
		String url = "http://203.0.113.10:5700/qpi/rest/projectJournalInfo/submitJournal";
		journal.setJournalContent(jsonContent);
		// 设置为提交状态
		journal.setSubmited("1");
		String journalStr = js.toJson(journal);
		// The whole serialized journal goes in the jsonContent field, while projectId, flag, date
		// and jobIds are also sent separately from the same object.
		Map<String,String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("projectId", journal.getProjectId());
		params.put("jsonContent", journalStr);
		params.put("journalFlag", journal.getJournalFlag());
		params.put("journalDate", journal.getJournalDate());
		params.put("levelNum", "2");
		params.put("jobIds", journal.getJobIds());
		try {
			InputStream is = HttpUtil.postForm(url, params);
			if(is != null){
				result = new String(JsonUtils.readStreamToBytes(is),"UTF-8");
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns the raw response body unparsed, or null when no stream came back or an exception
		// was caught.
		return result;
	}
	
}
