package com.talvifen.util;
import android.util.Log;
import com.talvifen.feedback.model.FeedbackRecord;
import com.talvifen.feedback.model.FeedbackUser;
import com.talvifen.model.CheckableItem;
import com.talvifen.model.PatrolTask;
import com.talvifen.model.ServerResult;
import com.talvifen.model.TaskAttachment;
import com.talvifen.model.inspect.InspectTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parsers that turn server XML responses into model objects. Tag names are matched exactly as
 * the server spells them, including spellings such as standardLeveId and devcieRuleId. Each field
 * tag overwrites the current object, and an object is added to its list only when its container
 * end tag is reached.
 */
public class XmlParseTool {

	public List<FeedbackRecord> parseCrmTaskDetails(InputStream is) throws IOException, XmlPullParserException {
		List<FeedbackRecord> feedbackRecords = null;
		FeedbackRecord feedbackRecord = null;
		XmlPullParser parser = createParser(is);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("crmDealRecordBeans")) {
					// The list is created only when crmDealRecordBeans appears. A response without
					// it returns null rather than an empty list.
					feedbackRecords = new ArrayList<FeedbackRecord>();
				} else if (name.equals("crmTaskDetail")) {
					feedbackRecord = new FeedbackRecord();
				} else {
					// Every tag other than the two containers is read with nextText(), which
					// requires a text-only element and leaves the parser on its end tag. A child
					// element anywhere else makes nextText() throw, ending the whole parse.
					String value = parser.nextText();
					if (name.equals("recordId")) {
						feedbackRecord.setFeedbackRecordId(value);
					} else if (name.equals("recordDesc")) {
						feedbackRecord.setRecordDesc(value);
					} else if (name.equals("submitUserId")) {
						feedbackRecord.setSubmitterId(value);
					} else if (name.equals("submitUserName")) {
						feedbackRecord.setSubmitterName(value);
					} else if (name.equals("followUserId")) {
						feedbackRecord.setFollowId(value);
					} else if (name.equals("followUserName")) {
						feedbackRecord.setFollowName(value);
					} else if (name.equals("submitDate")) {
						feedbackRecord.setSubmitDate(value);
					} else if (name.equals("state")) {
						try {
							// If the state text is not a number, the state keeps its default and
							// parsing continues. nextText() has already consumed the element, so
							// the parser stays in step.
							feedbackRecord.setState(Integer.parseInt(value));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if (name.equals("mtainTaskId")) {
						feedbackRecord.setRepairOrderId(value);
					} else if (name.equals("attachments")) {
						feedbackRecord.setAttachments(value);
					} else if (name.equals("taskId")) {
						feedbackRecord.setFeedbackOrderId(value);
					} else if (name.equals("taskNum")) {
						feedbackRecord.setFeedbackOrderCode(value);
					} else if (name.equals("operate")) {
						feedbackRecord.setOperationId(value);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String endName = parser.getName();
				if (endName.equals("crmTaskDetail")) {
					feedbackRecords.add(feedbackRecord);
				}
				break;
			}
			// After nextText() the parser sits on the field's end tag, so next() moves past it.
			// The END_TAG case therefore only sees container end tags such as crmTaskDetail.
			event = parser.next();
		}

		return feedbackRecords;
	}
	
	public List<FeedbackUser> parseCrmUsers(InputStream is) throws IOException, XmlPullParserException {
		List<FeedbackUser> feedbackUsers = null;
		FeedbackUser feedbackUser = null;
		XmlPullParser parser = createParser(is);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("userBeans")) {
					feedbackUsers = new ArrayList<FeedbackUser>();
				} else if (name.equals("user")) {
					feedbackUser = new FeedbackUser();
				} else {
					// As in parseCrmTaskDetails, every tag except userBeans and user must hold
					// text only, or nextText() throws.
					String value = parser.nextText();
					if (name.equals("userId")) {
						feedbackUser.setUserId(value);
					} else if (name.equals("userName")) {
						feedbackUser.setUserName(value);
					} else if (name.equals("projectId")) {
						feedbackUser.setProjectId(value);
					} else if (name.equals("userType")) {
						feedbackUser.setUserType(value);
					} 
				}
				break;
			case XmlPullParser.END_TAG:
				String endName = parser.getName();
				if (endName.equals("user")) {
					feedbackUsers.add(feedbackUser);
				}
				break;
			}
			event = parser.next();
		}

		return feedbackUsers;
	}
	
	public ArrayList<InspectTask> parseDeviceCheckTasks(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<InspectTask> patrolTasks = null;
		InspectTask patrolTask = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(is, "utf-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				// A fresh parser reports START_DOCUMENT first, so the list always exists once
				// parsing starts. A document with no deviceCheckTask elements returns an empty
				// list, not null.
				patrolTasks = new ArrayList<InspectTask>();
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("deviceCheckTask".equals(name)) {
					patrolTask = new InspectTask();
				} else if (patrolTask != null) {
					if ("taskId".equals(name)) {
						patrolTask.setTaskId(parser.nextText());
					} else if ("userId".equals(name)) {
						String strUserId = parser.nextText();
						patrolTask.setUserId(strUserId);
						// The same user id fills both the user and the current-holder fields of
						// the task.
						patrolTask.setCurrId(strUserId);
					} else if ("userName".equals(name)) {
						patrolTask.setCurrName(parser.nextText());
					} else if ("taskType".equals(name)) {
						patrolTask.setTaskType(parser.nextText());
					} else if ("taskState".equals(name)) {
						patrolTask.setTaskState(parser.nextText());
					} else if ("deviceIds".equals(name)) {
						patrolTask.setDeviceIds(parser.nextText());
					} else if ("ruleName".equals(name)) {
						patrolTask.setRuleName(parser.nextText());
					} else if ("standardLeveId".equals(name)) {
						patrolTask.setStandardLeveId(parser.nextText());
					} else if ("intervalType".equals(name)) {
						patrolTask.setIntervalType(parser.nextText());
					} else if ("intervalNum".equals(name)) {
						patrolTask.setIntervalNum(parser.nextText());
					} else if ("startTime".equals(name)) {
						patrolTask.setStartTime(parser.nextText());
					} else if ("endTime".equals(name)) {
						patrolTask.setEndTime(parser.nextText());
					} else if ("size".equals(name)) {
						patrolTask.setSize(parser.nextText());
					} else if ("maxVersion".equals(name)) {
						patrolTask.setMaxVersion(parser.nextText());
					} else if ("cycle".equals(name)) {
						patrolTask.setCycle(parser.nextText());
					} else if ("sampleRate".equals(name)) {
						try {
							// A non-numeric sampleRate leaves the rate at its default, and the
							// rest of the task is still read.
							patrolTask.setStandardSampleRate(Integer.parseInt(parser.nextText()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if ("handleTime".equals(name)) {
						// handleTime is not read
					} else if ("submitDate".equals(name)) {
						patrolTask.setSubmitTime(parser.nextText());
					} else if ("ownerId".equals(name)) {
						patrolTask.setOwnerId(parser.nextText());
					} else if ("sourId".equals(name)) {
						patrolTask.setSourId(parser.nextText());
					} else if ("projectId".equals(name)) {
						patrolTask.setProjectId(parser.nextText());
					} else if ("projectName".equals(name)) {
						patrolTask.setProjectName(parser.nextText());
					} else if ("locationId".equals(name)) {
						patrolTask.setLocationId(parser.nextText());
					} else if ("locationName".equals(name)) {
						patrolTask.setLocationName(parser.nextText());
					} else if ("helpUserFlag".equals(name)) {
						try {
							patrolTask.setHelpUserFlag(Integer.parseInt(parser.nextText()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if ("taskCategory".equals(name)) {
						try {
							patrolTask.setTaskCategory(Integer.parseInt(parser.nextText()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if ("devcieRuleId".equals(name)) {
						patrolTask.setRuleId(parser.nextText());
					} else if ("patrolSysId".equals(name)) {
						patrolTask.setSystemId(parser.nextText());
					} else if ("taskSource".equals(name)) {
						try {
							patrolTask.setTaskSource(Integer.parseInt(parser.nextText()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if ("version".equals(name)) {
						patrolTask.setVersion(parser.nextText());
					} else if ("pointIntervalTime".equals(name)) {
						patrolTask.setPointIntervalTime(parser.nextText());
					} else if ("fullStartDate".equals(name)) {
						patrolTask.setFullStartDate(parser.nextText());
					} else if ("fullEndDate".equals(name)) {
						patrolTask.setFullEndDate(parser.nextText());
					} else if ("dmsRuleId".equals(name)) {
						patrolTask.setDmsRuleId(parser.nextText());
					} else if ("dmsRuleName".equals(name)) {
						patrolTask.setDmsRuleName(parser.nextText());
					} else if ("rank".equals(name)) {
						patrolTask.setRank(parser.nextText());
					} else if ("detail".equals(name)) {
						patrolTask.setRuleInfo(parser.nextText());
					}
					
				}
				break;
			case XmlPullParser.END_TAG:
				String endName = parser.getName();
				if ("deviceCheckTask".equals(endName) && patrolTask != null) {
					
					// The object is added at the container's end tag, so every field inside the
					// container has been applied before it joins the list.
					patrolTasks.add(patrolTask);
				}
				break;
			}
			event = parser.next();
		}
		// The stream is closed only after a complete parse. If parsing throws, it is left open for
		// the caller.
		is.close();
		return patrolTasks;
	}
	
	public ArrayList<PatrolTask> parseDeviceCheckItems(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<PatrolTask> patrolTasks = null;
		PatrolTask patrolTask = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// A null stream returns null without parsing. A non-null stream always yields a list,
		// possibly empty.
		if (is != null) {
			parser.setInput(is, "utf-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					patrolTasks = new ArrayList<PatrolTask>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("deviceCheckRecord".equals(name)) {
						patrolTask = new PatrolTask();
					} else if (patrolTask != null) {
						if ("taskId".equals(name)) {
							patrolTask.setTaskId(parser.nextText());
						} else if ("recordId".equals(name)) {
							patrolTask.setRecordId(parser.nextText());
						} else if ("submitTime".equals(name)) {
							patrolTask.setFinalTime(parser.nextText());
						} else if ("deviceId".equals(name)) {
							patrolTask.setDeviceId(parser.nextText());
						} else if ("patrolStatus".equals(name)) {
							patrolTask.setPatrolStatus(parser.nextText());
						} else if ("extendedResult".equals(name)) {
							patrolTask.setExtendResult(parser.nextText());
						} else if ("receiptsId".equals(name)) {
							patrolTask.setReceiptsId(parser.nextText());
						} else if ("receiptsNum".equals(name)) {
							patrolTask.setReceiptsNum(parser.nextText());
						} else if ("currId".equals(name)) {
							patrolTask.setUserId(parser.nextText());
						} else if ("followId".equals(name)) {
							patrolTask.setFollowId(parser.nextText());
						} else if ("followName".equals(name)) {
							patrolTask.setFollowName(parser.nextText());
						} else if ("currName".equals(name)) {
							patrolTask.setUserName(parser.nextText());
						} else if ("recordDetail".equals(name)) {
							patrolTask.setRecordDetail(parser.nextText());
						} else if ("roadId".equals(name)) {
							patrolTask.setRoadId(parser.nextText());
						} else if ("relayType".equals(name)) {
							patrolTask.setRelayType(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endName = parser.getName();
					if ("deviceCheckRecord".equals(endName) && patrolTask != null) {
						patrolTasks.add(patrolTask);
					}
					break;
				}
				event = parser.next();
			}
			is.close();
		}
		return patrolTasks;
	}
	
	public List<TaskAttachment> parseRecordFiles(InputStream is) throws IOException, XmlPullParserException {
		List<TaskAttachment> taskAttachments = null;
		TaskAttachment attachment = null;
		XmlPullParser parser = createParser(is);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				taskAttachments = new ArrayList<TaskAttachment>();
				break;
			case XmlPullParser.START_TAG:
				// The recordFiles tag starts a new attachment. Because this check is not chained
				// to the field checks below, those checks also run for the same tag but never
				// match it.
				if (parser.getName().equals("recordFiles")) {
					attachment = new TaskAttachment();
				}
				
				if (parser.getName().equals("recordId")) {
					// The recordId element fills the attachment's task-detail id.
					attachment.setTaskDetailId(parser.nextText());
				} else if (parser.getName().equals("fileType")) {
					attachment.setType(parser.nextText());
				} else if ("fileId".equals(parser.getName())) {
					attachment.setFileId(parser.nextText());
				} else if (parser.getName().equals("fileName")) {
					attachment.setFileName(parser.nextText());
				} else if ("modify".equals(parser.getName())) {
					attachment.setDoModified(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("recordFiles")) {
					taskAttachments.add(attachment);
				}
				break;
			}
			event = parser.next();
		}
		return taskAttachments;
	}
	
	public ServerResult parseProjectDeviceLog(InputStream is) throws IOException, XmlPullParserException {
		ServerResult version = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				// Only start tags matter here, so end tags need no case.
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Either root tag starts a new result object. If several appear, only the
					// fields read after the last one are returned.
					if ("projectDeviceLog".equals(name) || "result".equals(name)) {
						version =  new ServerResult();
					} else if ("projectId".equals(name)) {
						version.setProjectId(parser.nextText());
					} else if ("webPath".equals(name)) {
						version.setPath(parser.nextText());
					} else if ("version".equals(name)) {
						version.setVersion(parser.nextText());
					} else if ("resultCode".equals(name)) {
						version.setResultDesc(parser.nextText());
					} else if ("resultDesc".equals(name)) {
						version.setResultDesc(parser.nextText());
					}
					break;
				}
				event = parser.next();
			}
			is.close();
		}
		return version;
	}
	
	public ArrayList<PatrolTask> parseStandards(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<PatrolTask> patrolTasks = null;
		PatrolTask patrolTask = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(is, "utf-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				patrolTasks = new ArrayList<PatrolTask>();
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("standard".equals(name)) {
					patrolTask = new PatrolTask();
				} else if (patrolTask != null) {
					if ("standardId".equals(name)) {
						patrolTask.setStandardId(parser.nextText());
					} else if ("standardLeveId".equals(name)) {
						patrolTask.setStandardLeveId(parser.nextText());
					} else if ("standardName".equals(name)) {
						patrolTask.setStandardName(parser.nextText());
					} else if ("standardDetail".equals(name)) {
						patrolTask.setStandardDetail(parser.nextText());
					} else if ("levelId".equals(name)) {
						patrolTask.setLevelId(parser.nextText());
					} else if ("extendedCol".equals(name)) {
						patrolTask.setExtendedCol(parser.nextText());
					} else if ("size".equals(name)) {
						patrolTask.setSize(parser.nextText());
					} else if ("maxVersion".equals(name)) {
						// maxVersion is stored as the standard's version; this parser has no
						// separate max-version field.
						patrolTask.setVersion(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String endName = parser.getName();
				if ("standard".equals(endName) && patrolTask != null) {
					patrolTasks.add(patrolTask);
				}
				break;
			}
			event = parser.next();
		}
		is.close();
		return patrolTasks;
	}
	
	public String parseResultToJson(InputStream is) throws IOException, XmlPullParserException {
		String json = null;
		// A null stream returns null. A JSONException returns the empty string, so callers can
		// tell the two apart.
		if (is != null) {
			XmlPullParser parser = createParser(is);
			// Missing result or comment tags give empty strings, and a repeated tag keeps its last
			// value. For example, result "1" with no comment produces a JSON object whose result
			// is "1" and whose comment is "".
			String result = "";
			String comment = "";
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("result")) {
						result = parser.nextText();
					} else if (name.equals("comment")) {
						comment = parser.nextText();
					}
					break;
				}
				event = parser.next();
			}
			
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("result", result);
				jsonObject.put("comment", comment);
				json = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				json = "";
			}
		}
		return json;
	}
	
	/**
	 * Returns 0 if no state tag is found or parsing fails. If a later step fails, the value
	 * already parsed from an earlier state tag is kept.
	 */
	public int parseStateCode(InputStream is) {
		int stateCode = 0;
		try {
			XmlPullParser parser = createParser(is);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("state")) {
						String state = parser.nextText();
						// A non-numeric state throws NumberFormatException, which the outer catch
						// turns into the fallback return.
						stateCode = Integer.valueOf(state);
					}
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			Log.e("XMLParseTool", e.getMessage());
			e.printStackTrace();
		}
		return stateCode;
	}

	public List<CheckableItem> parseTaskSources3(InputStream is) {
		List<CheckableItem> taskSources = null;
		CheckableItem taskSource3 = null;
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(is, "utf-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					taskSources = new ArrayList<CheckableItem>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// The list container is matched explicitly so it is skipped and does not reach
					// the field branches below.
					if ("list".equals(name)) {
						// container tag, nothing to read
					} else if ("taskSource".equals(name)) {
						taskSource3 = new CheckableItem();
					} else if ("detailid".equals(name)) {
						taskSource3.setId(parser.nextText());
					} else if ("detailName".equals(name)) {
						taskSource3.setName(parser.nextText());
					} else if ("detailCode".equals(name)) {
						taskSource3.setCode(parser.nextText());
					} else if ("detailDesc".equals(name)) {
						taskSource3.setDesc(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// The null check keeps a stray taskSource end tag from adding null before any
					// item has started.
					if ("taskSource".equals(parser.getName()) && taskSource3 != null) {
						taskSources.add(taskSource3);
					}
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			taskSources = null;
		} catch (IOException e) {
			e.printStackTrace();
			taskSources = null;
		} catch (Exception e) {
			e.printStackTrace();
			taskSources = null;
		}
		
		return taskSources;
	}
	
}
