/*
 * Converts the server's XML replies into model objects, and also fetches those replies over HTTP.
 * A caller usually gets a body stream from openUrlStream, getUrlResponse, postForm, postFormGzip,
 * postFormTimed or downloadRange and passes it to one parse method. That method builds its own
 * pull parser with UTF-8 as the input encoding, walks the events once and keeps nothing
 * afterwards, so one instance can serve replies one after another. Results take a few shapes: a
 * list made at the first event (present even when empty), a list made only at a container tag such
 * as list (null when that tag never appears), one object made at a bean tag, a scalar with a
 * default, or a Bundle or JSON string. Closing the stream and handling errors differ per method:
 * some close and some leave it open, and a failure may propagate, give null, or give what was read
 * so far.
 */
package com.talvifen.util;

import android.os.Bundle;
import android.util.Log;

import com.selnedor.model.LeaveApproval;
import com.selnedor.model.TemplateTask;
import com.talvifen.data.entity.AttachmentFile;
import com.talvifen.data.entity.DevicePatrolRecord;
import com.talvifen.error.AppException;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.model.FeedbackRecord;
import com.talvifen.feedback.model.FeedbackUser;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.AreaInfo;
import com.talvifen.model.BrandInfo;
import com.talvifen.model.Cate;
import com.talvifen.model.CheckableItem;
import com.talvifen.model.CityInfo;
import com.talvifen.model.CloseReason;
import com.talvifen.model.Department;
import com.talvifen.model.Device;
import com.talvifen.model.DeviceInfo;
import com.talvifen.model.DeviceState2;
import com.talvifen.model.DownloadInfo;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.model.FilterCondition;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.LeaveRequest;
import com.talvifen.model.LeaveRequestType;
import com.talvifen.model.LevelPage;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.LocationRecord;
import com.talvifen.model.ModelPage;
import com.talvifen.model.OperationResult;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.PatrolLocation;
import com.talvifen.model.PatrolPoint;
import com.talvifen.model.PatrolRecord;
import com.talvifen.model.PatrolTask;
import com.talvifen.model.PositionArea;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.QpiFormField;
import com.talvifen.model.QpiTask;
import com.talvifen.model.RateStatistics;
import com.talvifen.model.ReasonItem;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.RuleQuery;
import com.talvifen.model.SatisfactionItem;
import com.talvifen.model.ServerResult;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.ServiceResponse;
import com.talvifen.model.SignArea;
import com.talvifen.model.SignRecord2;
import com.talvifen.model.SignType;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.model.SystemInfo;
import com.talvifen.model.TaskAttachment;
import com.talvifen.model.TaskChecker;
import com.talvifen.model.UserHistory;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.UserInfo;
import com.talvifen.model.WorkflowDefinition;
import com.talvifen.net.ServerAddress;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.ui.vistors.pass.VistorPass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parsers for the server's XML responses. Each method reads the whole stream and maps known
 * tag names onto model setters. Tags it does not know are ignored.
 *
 * Pull-parser helpers read flat server XML by matching element names and taking each element's
 * text. Nesting is not checked, so a matching tag name is picked up anywhere in the document. The
 * HTTP helpers return the response body stream, or null when the status is not 200.
 *
 * Turns XML responses into model objects with an XmlPullParser. Each method walks events until
 * END_DOCUMENT and follows one layout: a list element creates the result list, a record element
 * creates a new object, and child elements set its fields by tag name. Tag names are compared
 * case-sensitively, and unknown text-only tags are skipped.
 *
 * Turns server XML replies into model objects, each method walking the event stream once. The list
 * parsers close their stream, while parseIntTag, parsePunchCard and the later list parsers leave
 * it open.
 *
 * Turns XML streams into model objects with the pull parser. Each method reads one document and
 * matches record and field tags by exact, case-sensitive name at any depth. None of the methods
 * close the stream, so closing it stays with the caller.
 *
 * Pull parsers that turn server XML responses into model objects. Tag names are matched exactly as
 * the server spells them, including spellings such as standardLeveId and devcieRuleId. Each field
 * tag overwrites the current object, and an object is added to its list only when its container
 * end tag is reached.
 *
 * This class defines methods to parse XML response
 */
public class XmlParseTool {

	/**
	 * Log tag used by parseUploadResult; the other logging methods pass the same text to Log.e as
	 * a literal.
	 */
	private static final String TAG = "XMLParseTool";

	/**
	 * Makes one parser per call. The factory is fetched anew each time, so no two methods or
	 * threads ever share a parser. Passing utf-8 to setInput makes the parser decode the bytes as
	 * UTF-8 instead of choosing an encoding itself.
	 */
	private XmlPullParser createParser(InputStream in)
			throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, "utf-8");
		return parser;
	}

	/**
	 * Fills the caller's userInfos with one UserInfo per user element and returns the text of the
	 * last resultCode, or "0" when there is none or the stream is null. Entries are appended, not
	 * reset, so a reused list keeps its earlier users unless the clock check below empties it.
	 * Parse and I/O errors propagate to the caller, and any users added before the failure stay in
	 * the list.
	 */
	public String parseLoginResult(InputStream is, List<UserInfo> userInfos)
			throws IOException, XmlPullParserException {
		String resultCode = "0";
		// A null stream skips parsing and returns the default code with the list untouched.
		if (is == null) {
			resultCode = "0";
		} else {
			XmlPullParser parser = createParser(is);
			int eventType = parser.getEventType();
			UserInfo user = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					nodeName = parser.getName();
					// Each user start tag replaces the current object. Tags that come before the
					// first user element never reach the field setters, because of the user !=
					// null test further down.
					if (nodeName.equals("user")) {
						user = new UserInfo();
					} else if ("resultCode".equals(nodeName)) {
						// The result code is not tied to a user. It may sit anywhere in the reply,
						// and a later resultCode overwrites an earlier one.
						resultCode = parser.nextText();
					} else if ("resultDesc".equals(nodeName)) {
						String resultDesc = parser.nextText();
						if (!AppUtils.isEmpty(resultDesc)) {
							// resultDesc is only logged, never returned. Empty text is not logged.
							Log.i("resultDesc", resultDesc);
						}
					} else if ("currTime".equals(nodeName)) {
						String currTime = parser.nextText();
						if (!AppUtils.isEmpty(currTime)) {
							try {
								// currTime is read as epoch milliseconds. Text that is not a long
								// throws inside the try and is only printed, so the element is
								// then ignored and parsing continues.
								long loginTime = Long.parseLong(currTime);
								long currentTime = new Date().getTime();
								// The formatted server time goes to the open user only. A currTime
								// placed before any user element leaves the last-login time unset,
								// although the clock check still runs.
								if (user != null) {
									user.setLastLoginTime(AppUtils
											.formatMillis(loginTime,
													"yyyy-MM-dd HH:mm:ss"));
								}
								long minutes = AppUtils.minutesBetween(
										loginTime, currentTime);
								// Clock check: when AppUtils.minutesBetween gives more than 10 for
								// the server time and the device clock, the caller's list is
								// emptied and the method returns "75" at once, without reading the
								// rest of the reply. A result of exactly 10 lets parsing continue.
								if (minutes > 10) {
									// Calling removeAll with the list itself removes every element
									// in place, so the caller's own list object ends up empty.
									userInfos.removeAll(userInfos);
									return "75";
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Field tags go to the open user. For resultCode, resultDesc and currTime the
					// text was already consumed above, and their names match none of these
					// branches, so nothing more happens for them.
					if (user != null) {
						if (nodeName.equals("userAccount")) {
							user.setUserAccount(parser.nextText());
						} else if (nodeName.equals("userName")) {
							user.setUserName(parser.nextText());
						} else if (nodeName.equals("userid")) {
							user.setUserid(parser.nextText());
						} else if (nodeName.equals("password")) {
							user.setPassword(parser.nextText());
						} else if (nodeName.equals("projectName")) {
							user.setProjectName(parser.nextText());
						} else if (nodeName.equals("statu")) {
							user.setStatus(parser.nextText());
						} else if ("projectId".equals(nodeName)) {
							user.setProjectId(parser.nextText());
						} else if ("terMenuUrl".equals(nodeName)) {
							user.setPermission(parser.nextText());
						} else if ("areaName".equals(nodeName)) {
							user.setArea(parser.nextText());
						} else if ("jobInfo".equals(nodeName)) {
							String positionResult = parser.nextText();
							if (!AppUtils.isEmpty(positionResult)) {
								// jobInfo holds entries separated by ";", each shaped
								// "positionId,title:projectId". For "12,Guard:7;13,Cleaner" the
								// first entry gives position 12, title Guard and project 7; the
								// second has no ":" part and gets no project. An entry whose part
								// before ":" has no comma is dropped.
								String[] positions = positionResult.split(";");
								if (positions != null && positions.length > 0) {
									ArrayList<PositionInfo> pis = new ArrayList<PositionInfo>();
									for (String p : positions) {
										String[] oo = p.split("\\:");
										PositionInfo pi = new PositionInfo();
										if (oo != null && oo.length >= 2) {
											pi.setProjectId(oo[1]);
										}
										String[] pp = oo[0].split(",");
										if (pp != null && pp.length >= 2) {
											pi.setPositionId(pp[0]);
											pi.setPositionTitle(pp[1]);
											pis.add(pi);
										}
									}
									user.setPositions(pis);
								}
							}
						} else if ("jobInfoExt".equals(nodeName)) {
							String positionResult = parser.nextText();
							if (!AppUtils.isEmpty(positionResult)) {
								// jobInfoExt uses the same "positionId,title:id" layout, but the
								// trailing id is an area id. The result replaces the user's areas
								// list, which the areasInfo branch later reads.
								String[] positions = positionResult.split(";");
								if (positions != null && positions.length > 0) {
									ArrayList<PositionArea> pis = new ArrayList<PositionArea>();
									for (String p : positions) {
										String[] oo = p.split("\\:");
										PositionArea pi = new PositionArea();
										if (oo != null && oo.length >= 2) {
											pi.setAreaId(oo[1]);
										}
										String[] pp = oo[0].split(",");
										if (pp != null && pp.length >= 2) {
											pi.setPositionId(pp[0]);
											pi.setPositionTitle(pp[1]);
											pis.add(pi);
										}
									}
									user.setAreas(pis);
								}
							}
						} else if ("areasInfo".equals(nodeName)) {
							String areaResult = parser.nextText();
							if (!AppUtils.isEmpty(areaResult)) {
								// areasInfo entries are "positionId:areaId". They do not create
								// areas; they patch the areas already set by jobInfoExt. With
								// areas for positions 12 and 13 and the text "13:A5", only
								// position 13 takes area A5. The loop reads user.getAreas(), so
								// jobInfoExt has to appear earlier inside the same user element.
								String[] areas = areaResult.split(";");
								if (areas != null && areas.length > 0) {
									ArrayList<PositionArea> pis = new ArrayList<PositionArea>();
									for (String p : areas) {
										String[] oo = p.split("\\:");
										PositionArea pi = new PositionArea();
										if (oo != null && oo.length >= 2) {
											pi.setAreaId(oo[1]);
											pi.setPositionId(oo[0]);
											pis.add(pi);
										}
									}

									ArrayList<PositionArea> ps = user.getAreas();
									for (int i = 0; i < ps.size(); i++) {
										// For each existing area, the first areasInfo entry with
										// the same position id supplies the area id and the inner
										// loop stops. A second entry for the same position is
										// therefore never used.
										for (int j = 0; j < pis.size(); j++) {
											if (ps.get(i).getPositionId()
													.equals(pis.get(j)
															.getPositionId())) {
												ps.get(i).setAreaId(
														pis.get(j).getAreaId());
												break;
											}
										}
									}
								}
							}
						} else if ("telephone".equals(nodeName)) {
							user.setConPhone(parser.nextText());
						} else if ("departId".equals(nodeName)) {
							user.setDepartId(parser.nextText());
						} else if ("departName".equals(nodeName)) {
							user.setDepartName(parser.nextText());
						} else if ("roleCode".equals(nodeName)) {
							user.setUserRole(parser.nextText());
						} else if ("projectInfo".equals(nodeName)) {
							String projectResult = parser.nextText();
							if (!AppUtils.isEmpty(projectResult)) {
								// projectInfo entries are "projectId,projectName" joined by ";".
								// Entries with fewer than two comma parts are skipped, so
								// "5,North;6" yields a single project with id 5.
								String[] projects = projectResult.split(";");
								if (projects != null && projects.length > 0) {
									ArrayList<ProjectInfo> pis = new ArrayList<ProjectInfo>();
									for (String p : projects) {
										String[] pp = p.split(",");
										if (pp != null && pp.length >= 2) {
											ProjectInfo pi = new ProjectInfo();
											pi.setProjectId(pp[0]);
											pi.setProjectName(pp[1]);
											pis.add(pi);
										}
									}
									user.setProjects(pis);
								}
							}
						} else if ("buildingSite".equals(nodeName)) {
							user.setAddress(parser.nextText());
						} else if ("acceptTaskType".equals(nodeName)) {
							user.setReceiveTypes(parser.nextText());
						} else if ("systemSetting".equals(nodeName)) {
							user.setSystemSetting(parser.nextText());
						} else if ("hasNewVersion".equals(nodeName)) {
							// ignored
						} else if ("isRepairer".equals(nodeName)) {
							user.setIsMaintainMan(parser.nextText());
						} else if ("faceId".equals(nodeName)) {
							user.setFaceId(parser.nextText());
						} else if ("faceRegTime".equals(nodeName)) {
							user.setFaceRegTime(parser.nextText());
						} else if ("userSig".equals(nodeName)) {
							user.setUserSig(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					nodeName = parser.getName();
					if (nodeName.equals("user")) {
						// A user reaches the list only when its end tag is seen. Several user
						// elements therefore give several entries, in document order.
						userInfos.add(user);
					}
					break;
				}
				eventType = parser.next();
			}
		}
		return resultCode;
	}

	/**
	 * Returns maintainDulist records with id, name and work state. The list is created at
	 * START_DOCUMENT, the event the parser reports before anything is read, so any reply that
	 * parses gives a list, empty when no record is present. The stream is not checked for null
	 * here; parseUserList adds that check before delegating.
	 */
	public List<UserInfo2> parseMaintainUsers(InputStream is)
			throws IOException, XmlPullParserException {
		List<UserInfo2> list = null;
		XmlPullParser parser = createParser(is);

		int eventType = parser.getEventType();
		UserInfo2 userInfo2 = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<UserInfo2>();
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("maintainDulist")) {
					userInfo2 = new UserInfo2();
				}
				// Tags before the first record, such as the root element, are skipped by this
				// check rather than read as fields.
				if (userInfo2 != null) {
					if (parser.getName().equals("userId")) {
						userInfo2.setUserId(parser.nextText());
					} else if (parser.getName().equals("userName")) {
						userInfo2.setUserName(parser.nextText());
					} else if (parser.getName().equals("workState")) {
						userInfo2.setState(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("maintainDulist")) {
					// Appending at the end tag means each record holds all of its fields by the
					// time it enters the list.
					list.add(userInfo2);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return list;
	}

	/**
	 * Reads user elements into UserHistory entries, with the flag text stored as the relationship
	 * value. The list and each record follow the same lifecycle as in parseMaintainUsers: the list
	 * is made at document start, a record at the user start tag, and the record is appended at the
	 * user end tag.
	 */
	public List<UserHistory> parseProjectUsers(InputStream is)
			throws IOException, XmlPullParserException {
		List<UserHistory> list = null;
		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();
		UserHistory userSelected = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<UserHistory>();
				break;
			case XmlPullParser.START_TAG:

				if (parser.getName().equals("user")) {
					userSelected = new UserHistory();
				}
				if (userSelected != null) {
					if (parser.getName().equals("userAccount")) {
						userSelected.setUserAccount(parser.nextText());
					} else if (parser.getName().equals("userName")) {
						userSelected.setUserName(parser.nextText());
					} else if (parser.getName().equals("flag")) {
						userSelected.setRelationship(parser.nextText());
					} else if (parser.getName().equals("projectName")) {
						userSelected.setProjectName(parser.nextText());
					} else if ("userid".equals(parser.getName())) {
						userSelected.setUserid(parser.nextText());
					} else if ("projectId".equals(parser.getName())) {
						userSelected.setProjectId(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("user")) {
					list.add(userSelected);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return list;
	}

	/**
	 * Reads project records, paging fields included. endIndex and totalCount go through
	 * Integer.valueOf, so empty or non-numeric text throws NumberFormatException out of the
	 * method, and the list built so far is lost to the caller.
	 */
	public List<ProjectInfo> parseProjects(InputStream is)
			throws IOException, XmlPullParserException {
		List<ProjectInfo> list = null;
		XmlPullParser parser = createParser(is);

		int eventType = parser.getEventType();
		ProjectInfo projectInfo = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<ProjectInfo>();
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("project")) {
					projectInfo = new ProjectInfo();
				}
				if (projectInfo != null) {
					if (parser.getName().equals("projectName")) {
						projectInfo.setProjectName(parser.nextText());
					} else if ("projectId".equals(parser.getName())) {
						projectInfo.setProjectId(parser.nextText());
					} else if ("propertyName".equals(parser.getName())) {
						projectInfo.setProjectProperty(parser.nextText());
					} else if ("beaconAddress".equals(parser.getName())) {
						projectInfo.setBeaconAddress(parser.nextText());
					} else if ("areaName".equals(parser.getName())) {
						projectInfo.setProjectArea(parser.nextText());
					} else if ("projectCode".equals(parser.getName())) {
						projectInfo.setProjectCode(parser.nextText());
					} else if ("endIndex".equals(parser.getName())) {
						projectInfo.setEndIndex(Integer.valueOf(parser
								.nextText()));
					} else if ("hasNext".equals(parser.getName())) {
						// Only the exact text "Y" counts as having a next page. "y", "N" and empty
						// text all give false.
						projectInfo.setHaveNext("Y".equals(parser.nextText()));
					} else if ("totalCount".equals(parser.getName())) {
						projectInfo.setTotalCount(Integer.valueOf(parser
								.nextText()));
					} else if ("version".equals(parser.getName())) {
						projectInfo.setVersion(parser.nextText());
					} else if ("areaId".equals(parser.getName())) {
						projectInfo.setAreaId(parser.nextText());
					} else if ("centerPoint".equals(parser.getName())) {
						projectInfo.setProjectCenterPoint(parser.nextText());
					} else if ("railPoints".equals(parser.getName())) {
						projectInfo.setProjectRailPoints(parser.nextText());
					} else if ("signInFaceVerify".equals(parser.getName())) {// 签到强制人脸识别
						// defaultIfEmpty turns empty text into "0", so only the text "1" switches
						// the flag on.
						projectInfo.setSignInFaceVerify("1".equals(AppUtils
								.defaultIfEmpty(parser.nextText(), "0")));
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("project")) {
					list.add(projectInfo);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return list;
	}

	// 解析子系统个数
	public int parseQpiCount(InputStream is) throws IOException,
			XmlPullParserException {
		// Returns the first qpiCount that parses as an int and stops reading there. A value that
		// is not a number is printed and the walk goes on, so a later qpiCount can still supply
		// the count; 0 means no usable count was found. The START_TAG case has no break and falls
		// into default, which only breaks, so the flow is the same as if it had one.
		XmlPullParser parser = createParser(is);

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				if (parser.getName().equals("qpiCount")) {
					String countStr = parser.nextText();
					try {
						int count = Integer.valueOf(countStr);
						return count;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			default:
				break;
			}
			eventType = parser.next();
		}
		return 0;
	}

	// 解析子系统内容
	public List<QpiDetail> parseQpiItems(InputStream is) throws IOException,
			XmlPullParserException {
		// Reads qpi records into QpiDetail objects. Several tags are renamed on the way: qpipro
		// fills the property field, minVersion and maxVersion fill the first and last versions,
		// property fills the company check method, and isCompCheck fills the flag.
		List<QpiDetail> list = null;
		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();
		QpiDetail dailyPerInd = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<QpiDetail>();
				break;
			case XmlPullParser.START_TAG:
				// Records start at qpi. Tags before the first qpi are skipped by the null check
				// that follows.
				if (parser.getName().equals("qpi")) {
					dailyPerInd = new QpiDetail();
				}
				if (dailyPerInd != null) {
					if (parser.getName().equals("qpiId")) {
						dailyPerInd.setQpiId(parser.nextText());
					} else if (parser.getName().equals("qpiCode")) {
						dailyPerInd.setQpiCode(parser.nextText());
					} else if (parser.getName().equals("domain")) {
						dailyPerInd.setDomain(parser.nextText());
					} else if (parser.getName().equals("category")) {
						dailyPerInd.setCategory(parser.nextText());
					} else if (parser.getName().equals("score")) {
						dailyPerInd.setScore(parser.nextText());
					} else if (parser.getName().equals("range")) {
						dailyPerInd.setRange(parser.nextText());
					} else if (parser.getName().equals("satrap")) {
						dailyPerInd.setSatrap(parser.nextText());
					} else if (parser.getName().equals("deptManager")) {
						dailyPerInd.setDeptManager(parser.nextText());
					} else if (parser.getName().equals("projectManager")) {
						dailyPerInd.setProjectManager(parser.nextText());
					} else if (parser.getName().equals("contentDesc")) {
						dailyPerInd.setContentDesc(parser.nextText());
					} else if (parser.getName().equals("checkMethod")) {
						dailyPerInd.setCheckMethod(parser.nextText());
					} else if (parser.getName().equals("investigate")) {
						dailyPerInd.setInvestigate(parser.nextText());
					} else if (parser.getName().equals("masterInvestigate")) {
						dailyPerInd.setMasterInvestigate(parser.nextText());
					} else if (parser.getName().equals("type")) {
						dailyPerInd.setType(parser.nextText());
					} else if (parser.getName().equals("version")) {
						dailyPerInd.setVersion(parser.nextText());
					} else if (parser.getName().equals("qpipro")) {
						dailyPerInd.setQpiproperty(parser.nextText());
					} else if (parser.getName().equals("minVersion")) {
						dailyPerInd.setFirstVersion(parser.nextText());
					} else if (parser.getName().equals("maxVersion")) {
						dailyPerInd.setLastVersion(parser.nextText());
					} else if (parser.getName().equals("size")) {
						dailyPerInd.setSize(parser.nextText());
					} else if (parser.getName().equals("categorySubdivesion")) {
						dailyPerInd.setCategorySubdivesion(parser.nextText());
					} else if (parser.getName().equals("delFlag")) {
						dailyPerInd.setDelFlag(parser.nextText());
					} else if ("evalStandard".equals(parser.getName())) {
						dailyPerInd.setEvalStandard(parser.nextText());
					} else if ("property".equals(parser.getName())) {
						dailyPerInd.setCompanyCheckMethod(parser.nextText());
					} else if ("evalScore".equals(parser.getName())) {
						dailyPerInd.setEvalScore(parser.nextText());
					} else if ("weight".equals(parser.getName())) {
						dailyPerInd.setWeight(parser.nextText());
					} else if ("pointSys".equals(parser.getName())) {
						dailyPerInd.setPointSys(parser.nextText());
					} else if ("isCompCheck".equals(parser.getName())) {
						dailyPerInd.setFlag(parser.nextText());
					} else if ("checkPoints".equals(parser.getName())) { // 检查要点
						dailyPerInd.setCheckPoints(parser.nextText());
					} else if ("areaids".equals(parser.getName())) {// 区域id串
						dailyPerInd.setRegionIds(parser.nextText());
					} else if ("areaPropertyNames".equals(parser.getName())) { // 区域名称串
						dailyPerInd.setRegionNames(parser.nextText());
					} else if ("standardTemplateId".equals(parser.getName())) { // 空间覆盖率模板Id
						dailyPerInd.setStandardTemplateId(parser.nextText());
					} else if ("spaceCoverRate".equals(parser.getName())) { // 空间覆盖率
						// spaceCoverRate arrives as a percentage and is stored as a fraction, so
						// "85" becomes 0.85. Text that is not a number is printed and stored as 0.
						String spaceCoverRateStr = parser.nextText();
						double spaceCoverRate = 0;
						try {
							spaceCoverRate = Double
									.parseDouble(spaceCoverRateStr);
							spaceCoverRate = spaceCoverRate / 100;
						} catch (Exception e) {
							e.printStackTrace();
						}
						dailyPerInd.setSpaceCoverRate(spaceCoverRate);
					} else if ("interval".equals(parser.getName())) {
						dailyPerInd.setInterval(parser.nextText());
					} else if ("extendsColumn".equals(parser.getName())) { // 扩展字段
						dailyPerInd.setExtendsColoum(parser.nextText());
					} else if ("nextFlag".equals(parser.getName())) { // 是否有下一级
						dailyPerInd.setNextFlag(parser.nextText());
					} else if ("hasMustRecord".equals(parser.getName())) { // 检查要点是否需要录入
						dailyPerInd.setIsCheckPointMustRecord(parser.nextText());
					} else if ("hasSubQpi".equals(parser.getName())) {
						dailyPerInd.setHasSubQpi(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("qpi")) {
					list.add(dailyPerInd);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return list;
	}

	// 解析子系统字段
	public List<QpiFormField> parseQpiFields(InputStream is)
			throws IOException, XmlPullParserException {
		// Reads qualityPerIndFieldInfo records and returns null for a null stream. Unlike most
		// parsers here, the field tags are not guarded by a record check, so the reply is expected
		// to put every fieldId, fieldType and other field tag inside a record element.
		List<QpiFormField> list = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
			int eventType = parser.getEventType();
			QpiFormField fileFiled = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<QpiFormField>();
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("qualityPerIndFieldInfo")) {
						fileFiled = new QpiFormField();
					}
					if (parser.getName().equals("fieldId")) {
						fileFiled.setFileId(parser.nextText());
					} else if (parser.getName().equals("fieldType")) {
						fileFiled.setFileType(parser.nextText());
					} else if (parser.getName().equals("fieldName")) {
						fileFiled.setFiledContent(parser.nextText());
					} else if (parser.getName().equals("defaultValue")) {
						fileFiled.setDefaultValue(parser.nextText());
					} else if (parser.getName().equals("requiredState")) {
						fileFiled.setRequiredState(parser.nextText());
					} else if (parser.getName().equals("sort")) {
						fileFiled.setSort(parser.nextText());
					} else if (parser.getName().equals("uid")) {
						fileFiled.setQpiId(parser.nextText());
					} else if (parser.getName().equals("units")) {
						fileFiled.setUnits(parser.nextText());
					}

					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("qualityPerIndFieldInfo")) {
						list.add(fileFiled);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		}
		return list;
	}

	// 解析任务个数
	public int parseTaskCount(InputStream is) throws IOException,
			XmlPullParserException {
		// Uses the same scheme as parseQpiCount for the taskCount tag. The first numeric value is
		// returned immediately, unusable values are printed and skipped, and 0 means no usable
		// count.
		XmlPullParser parser = createParser(is);

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				if (parser.getName().equals("taskCount")) {
					String countStr = parser.nextText();
					try {
						int count = Integer.valueOf(countStr);
						return count;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			default:
				break;
			}
			eventType = parser.next();
		}
		return 0;
	}


    /**
     * 获取任务列表
     * @param is
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public List<QpiTask> parseTaskList(InputStream is)
            throws IOException, XmlPullParserException {
        // Reads task records into QpiTask objects. A null stream gives null; otherwise the list
        // exists from the first event. Most tags copy their text as it stands, and the branches
        // below that convert or merge values are the exceptions.
        List<QpiTask> tasks = null;
        QpiTask task = null;
        if (is != null) {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        tasks = new ArrayList<QpiTask>();
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("task")) {
                            task = new QpiTask();
                        }
                        if (task != null) {
                            if (parser.getName().equals("inspector")) {
                                task.setInspector(parser.nextText());
                            } else if (parser.getName().equals("qpiId")) {
                                task.setQpiId(parser.nextText());
                            } else if (parser.getName().equals("submitTime")) {
                                task.setSubmitTime(parser.nextText());
                            } else if (parser.getName().equals("domain")) {
                                task.setDomain(parser.nextText());
                            } else if (parser.getName().equals("category")) {
                                task.setCategory(parser.nextText());
                            } else if (parser.getName().equals("startTime")) {
                                task.setStartTime(parser.nextText());
                            } else if (parser.getName().equals("endTime")) {
                                task.setEndTime(parser.nextText());
                            } else if (parser.getName().equals("project")) {
                                task.setProject(parser.nextText());
                            } else if (parser.getName().equals("projectId")) {
                                task.setProjectId(parser.nextText());
                            } else if (parser.getName().equals("status")) {
                                task.setStatus(parser.nextText());
                            } else if (parser.getName().equals("taskId")) {
                                task.setTaskId(parser.nextText());
                            } else if (parser.getName().equals("type")) {
                                task.setType(parser.nextText());
                            } else if (parser.getName().equals("score")) {
                                task.setScore(parser.nextText());
                            } else if (parser.getName().equals("version")) {
                                task.setVersion(parser.nextText());
                            } else if (parser.getName().equals("frequency")) {
                                task.setFrequece(parser.nextText());
                            } else if (parser.getName().equals("initFlag")) {
                                task.setInitFlag(parser.nextText());
                            } else if (parser.getName().equals("userAccount")) {
                                task.setOriginaluserAccount(parser.nextText());
                            } else if (parser.getName().equals("checkerAccount")) {
                                task.setCheckerAccount(parser.nextText());
                            } else if (parser.getName().equals("checkerName")) {
                                task.setCheckerName(parser.nextText());
                            } else if (parser.getName().equals("inspectorAccount")) {
                                task.setInspectorAccount(parser.nextText());
                            } else if (parser.getName().equals("minVersion")) {
                                task.setFirstVersion(parser.nextText());
                            } else if (parser.getName().equals("maxVersion")) {
                                task.setLastVersion(parser.nextText());
                            } else if (parser.getName().equals("size")) {
                                task.setSize(parser.nextText());
                            } else if ("ruleId".equals(parser.getName())) {
                                task.setRuleId(parser.nextText());
                            } else if ("evalScore".equals(parser.getName())) {
                                task.setEvalScore(parser.nextText());
                            } else if ("flowPath".equals(parser.getName())) {
                                task.setFollowUpAccounts(parser.nextText());
                            } else if ("maintainTaskId".equals(parser.getName())) {
                                task.setMaintainId(parser.nextText());
                            } else if ("isClosed".equals(parser.getName())) {
                                task.setCloseStatus(parser.nextText());
                            } else if ("endFlag".equals(parser.getName())) {
                                task.setTimeoutStatus(parser.nextText());
                            } else if ("taskDevicePatrAddrIds".equals(parser
                                    .getName())) {
                                task.setTaskDevicePartAddress(parser.nextText());
                            } else if ("spaceCoverRate".equals(parser.getName())) {
                                String rateStr = parser.nextText();
                                double rate = 0;
                                try {
                                    // Converts a percentage to a fraction, as in parseQpiItems:
                                    // "40" gives 0.4. Text that is not a number leaves the rate at
                                    // 0.
                                    rate = Double.parseDouble(rateStr) / 100;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                task.setSpaceCoverRate(rate);
                            } else if ("interval".equals(parser.getName())) {
                                task.setInterval(parser.nextText());
                            } else if ("taskPatrolDeadline".equals(parser
                                    .getName())) {
                                task.setTaskPatrolDeadline(parser.nextText());
                            } else if ("hasMustRecord".equals(parser
                                    .getName())) {
                                task.setIsCheckPointMustRecord(parser.nextText());
                            } else if ("jobId".equals(parser
                                    .getName())
                                    || "positionId".equals(parser
                                            .getName())) {
                                // Both jobId and positionId fill the position id. When both
                                // appear, the one later in the document wins.
                                task.setPositionId(parser.nextText());
                            } else if ("isProblem".equals(parser
                                    .getName())) {
                                task.setIsProblem(parser.nextText());
                            } else if ("deadLine".equals(parser
                                    .getName())) {
                                task.setTaskDetailDeadLine(parser.nextText());
                            } else if ("maintainTaskState"
                                    .equals(parser.getName())) {
                                task.setMaintainStatus(parser.nextText());
                            } else if ("problemMoudle"
                                    .equals(parser.getName())) {
                                task.setMoudle(parser.nextText());
                            } else if ("arrivalDate".equals(parser.getName())) {
                                String time = parser.nextText();
                                // An empty arrivalDate is stored as AppUtils.getCurrentTime()
                                // instead of as empty text.
                                if(AppUtils.isEmpty(time)){
                                    time = AppUtils.getCurrentTime();
                                }
                                task.setArriveTime(time);
                            } else if("readingDate".equals(parser.getName())){
                                task.setReadTime(parser.nextText());
                            }else if ("warningPerson".equals(parser.getName())){
                            	task.setWarningPerson(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("task")) {
                            tasks.add(task);
                        }
                        break;
                }
                event = parser.next();
            }
        }
        return tasks;
    }

    /**
     * 获取任务详情列表
     * @param is
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public List<InspectionRecord> parseTaskDetailList(InputStream is)
            throws IOException, XmlPullParserException {
        // Reads taskDetail records into InspectionRecord objects. The stream is not null-checked,
        // and field tags are applied to the current record with no null guard, so the reply is
        // expected to place every field inside a taskDetail element.
        List<InspectionRecord> taskDetailList = null;
        InspectionRecord taskDetail = null;
        XmlPullParser parser = createParser(is);
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    taskDetailList = new ArrayList<InspectionRecord>();
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("taskDetail")) {
                        taskDetail = new InspectionRecord();
                    } else if (name.equals("taskId")) {
                        taskDetail.setServerTaskId(parser.nextText());
                    } else if (name.equals("submitTime")) {
                        taskDetail.setSubmitTime(parser.nextText());
                    } else if (name.equals("checkerAccount")) {
                        taskDetail.setCheckerAccount(parser.nextText());
                    } else if (name.equals("checkerName")) {
                        taskDetail.setCheckerName(parser.nextText());
                    } else if (name.equals("record")) {
                        taskDetail.setRecord(parser.nextText());
                    } else if (name.equals("attachments")) {
                        taskDetail.setAttachments(parser.nextText());
                    } else if (name.equals("conclusion")) {
                        taskDetail.setConclusion(parser.nextText());
                    } else if (name.equals("opinion")) {
                        taskDetail.setOpinion(parser.nextText());
                    } else if (name.equals("toPunishScore")) {
                        taskDetail.setToPunishScore(parser.nextText());
                    } else if (name.equals("reCheckerAccount")) {
                        taskDetail.setReCheckerAccount(parser.nextText());
                    } else if (name.equals("reCheckerName")) {
                        taskDetail.setReCheckerAccountName(parser.nextText());
                    } else if (name.equals("detailId")) {
                        taskDetail.setServerTaskDetailId(parser.nextText());
                    } else if (name.equals("checkType")) {
                        taskDetail.setCheckType(parser.nextText());
                    } else if (name.equals("toPunishUserName")) {
                        taskDetail.setPunishPerson(parser.nextText());
                    } else if ("deadline".equals(name)) {
                        taskDetail.setDeadline(parser.nextText());
                    } else if ("fileId".equals(name)) {
                        taskDetail.setFileId(parser.nextText());
                    } else if ("quesSortId".equals(name)) {
                        taskDetail.setProblemTypeId(parser.nextText());
                    } else if ("quesSortName".equals(name)) {
                    	taskDetail.setProblemTypeName(parser.nextText());
                    } else if ("isFirstRect".equals(name)) {
                        taskDetail.setIsFirst(parser.nextText());
                    } else if ("subTaskId".equals(name)) {
                        taskDetail.setSubTaskId(parser.nextText());
                    } else if ("checkedUserIds".equals(name)) {
                        taskDetail.setReviewedUserId(parser.nextText());
                    } else if ("checkedUserNames".equals(name)) {
                        taskDetail.setReviewedUserName(parser.nextText());
                    } else if ("scanTimeAddress".equals(name)) {
                        taskDetail.setScanTimeAddress(parser.nextText());
                    } else if ("secuDisTime"
                            .equals(name)) {
                        taskDetail.setPatrolDeadLine(parser.nextText());
                    } else if ("maintainNo".equals(name)) {
                        taskDetail.setMaintainNum(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("taskDetail")) {
                        taskDetailList.add(taskDetail);
                    }
                    break;
                default:
                    break;
            }
            event = parser.next();
        }
        return taskDetailList;

    }

    /**
     * 获取文件列表
     * @param is
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public List<TaskAttachment> parseFileList(InputStream is)
            throws IOException, XmlPullParserException {
        // Reads file records into TaskAttachment objects and returns null for a null stream.
        // rectId fills the task-detail id, filePath the network path and modify the modified
        // marker. As in parseQpiFields, field tags are applied without a record guard.
        List<TaskAttachment> files = null;
        TaskAttachment file = null;
        if (is != null) {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        files = new ArrayList<TaskAttachment>();
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("file")) {
                            file = new TaskAttachment();
                        }
                        if (parser.getName().equals("rectId")) {
                            file.setTaskDetailId(parser.nextText());
                        } else if (parser.getName().equals("fileType")) {
                            file.setType(parser.nextText());
                        } else if ("fileId".equals(parser.getName())) {
                            file.setFileId(parser.nextText());
                        } else if (parser.getName().equals("fileName")) {
                            file.setFileName(parser.nextText());
                        } else if ("modify"
                                .equals(parser.getName())) {
                            file.setDoModified(parser.nextText());
                        } else if ("filePath"
                                .equals(parser.getName())) {
                            file.setNetPath(parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("file")) {
                            files.add(file);
                        }
                        break;
                }
                event = parser.next();
            }
        }
        return files;
    }

    /**
     * 解析任务id
     * @param is
     * @return
     */
    public String parseTaskId(InputStream is) {
        // Returns the text of the last taskId element, or null when there is none. Every
        // exception, including a parse failure midway, is caught and logged, and whatever taskId
        // was read before the failure is returned.
        String taskId = null;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("taskId")) {
                            // nextText returns empty text rather than null for an empty element,
                            // so String.valueOf here leaves the value unchanged.
                            taskId = String.valueOf(parser.nextText());
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e("XMLParseTool", e.getMessage());
            e.printStackTrace();
        }
        return taskId;
    }

    /**
     * 解析文件下载信息
     * @param is
     * @return
     */
    public AttachmentFile parseFileDownloadInfo(InputStream is) {
        // Always returns an AttachmentFile, even when parsing fails; fields that are missing stay
        // at their defaults. Both flag and result write the flag field, so whichever of the two
        // comes later in the reply decides its value. Exceptions are logged and swallowed.
        AttachmentFile fileInfo = new AttachmentFile();
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = null;
                switch (event) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if ("fileId".equals(tag)) {
                            fileInfo.setFileId(parser.nextText());
                        } else if ("taskDetailId".equals(tag)) {
                            fileInfo.setTaskDetailId(parser.nextText());
                        } else if ("downloadURL".equals(tag)) {
                            fileInfo.setDownloadURL(parser.nextText());
                        } else if ("flag".equals(tag)) {
                            fileInfo.setFlag(parser.nextText());
                        } else if ("oversize".equals(tag)) {
                            fileInfo.setOversize(parser.nextText());
                        } else if ("result".equals(tag)) {
                            fileInfo.setFlag(parser.nextText());
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e("XMLParseTool", e.getMessage());
            e.printStackTrace();
        }

        return fileInfo;
    }

    /**
     * Returns the last taskDetailId text, or null when none was read. Errors are logged, and the
     * value read before the error is kept.
     */
    public String parseTaskDetailId(InputStream is) {
        String taskDetailId = null;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("taskDetailId")) {
                            taskDetailId = parser.nextText();
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }

        } catch (Exception e) {
            Log.e("XMLParseTool", e.getMessage());
            e.printStackTrace();
        }
        return taskDetailId;
    }

    /**
     * Collects macAddr and banCode into a map under those same keys. A missing tag leaves its key
     * absent, and a repeated tag keeps the later text. The second if tests the same event after
     * nextText has moved the parser to the closing tag, whose name is still macAddr, so one
     * element never fills both keys.
     */
    public Map<String, String> parseDeviceInfo2(InputStream is) {
        Map<String, String> infoMap = new HashMap<String, String>();
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("macAddr")) {
                            infoMap.put("macAddr", parser.nextText());
                        }
                        if (parser.getName().equals("banCode")) {
                            infoMap.put("banCode", parser.nextText());
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }

        } catch (Exception e) {
            Log.e("XMLParseTool", e.getMessage());
            e.printStackTrace();
        }
        return infoMap;
    }

    /**
     * Returns the last flagresult text, or null when it is absent. Any error is logged, and the
     * value read before it is returned.
     */
    public String parseFlagResult(InputStream is) {
        String flag = null;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("flagresult")) {
                            flag = parser.nextText();
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e("XMLParseTool", e.getMessage());
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the last result element as an int, or 0 when none appears. Non-numeric text throws
     * inside the try, which ends the walk and returns the value held before that element.
     */
    public int parseResultCode2(InputStream is) {
        int result = 0;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("result")) {
                            result = Integer.valueOf(parser.nextText());
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }

        } catch (Exception e) {
            Log.e("XMLParseTool", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens a GET on the resolved address with 60-second connect and read timeouts. On status 200
     * the body stream is returned, unzipped when isGzip is set, and the caller owns it and must
     * close it. Any other status disconnects and returns null, and connection failures propagate
     * as IOException.
     */
    public static InputStream openUrlStream(String httpUrl, boolean isGzip)
            throws IOException {
        // The address goes through ServerAddress.resolve before use, the same as in the POST and
        // range helpers.
        URL url = new URL(ServerAddress.resolve(httpUrl));
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setConnectTimeout(60000);
        urlConn.setReadTimeout(60000);
        if (isGzip) {
            urlConn.setRequestProperty("Accept-Encoding", "gzip");
        }
        urlConn.connect();

        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = urlConn.getInputStream();
            // With isGzip set, the body is always wrapped. A server that ignores the
            // Accept-Encoding header and sends plain bytes therefore makes the GZIPInputStream
            // constructor throw a ZipException, which is an IOException, while it reads the
            // header.
            return isGzip ? new GZIPInputStream(is) : is;
        }
        // Disconnecting releases the connection when no stream is handed out. On success the
        // stream is returned still open for the caller.
        urlConn.disconnect();
        return null;
    }
    /**
     * Posts the map as a UTF-8 form body and returns the response stream on status 200. Any other
     * status shuts the client's connection manager down and returns null. A null map posts an
     * empty form. Every failure, checked or not, leaves through rethrow unchanged, even though the
     * method declares no exceptions.
     */
    public InputStream postFormTimed(String url, Map<String, String> map, int connectionTimeout) {
        try {
            final HttpPost request = new HttpPost(new URI(ServerAddress.resolve(url)));
            DefaultHttpClient client = new DefaultHttpClient();
            // These string keys are HttpClient's connection and socket timeout parameters, both
            // set in milliseconds from connectionTimeout; a negative one (callers pass -1) keeps 30000, 30 s.
            client.getParams().setParameter("http.connection.timeout", connectionTimeout < 0 ? 30000 : connectionTimeout);
            client.getParams().setParameter("http.socket.timeout", connectionTimeout < 0 ? 30000 : connectionTimeout);
            Map<String, String> valueMap = map;
            if (valueMap == null) {
                valueMap = new HashMap<String, String>();
            }
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            Set<Entry<String, String>> entrys = valueMap.entrySet();
            // Each entry becomes one form pair. A null value is handed to BasicNameValuePair as it
            // stands, whereas postFormGzip replaces it with "".
            for (Entry<String, String> entry : entrys) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // The UTF-8 charset makes non-ASCII keys and values percent-encoded as UTF-8 bytes in
            // the form body.
            final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(formEntity);
            final HttpResponse response = client.execute(request);
            InputStream in = null;
            // On status 200 the client is not shut down, so the returned stream can still be read;
            // the caller has to close it.
            if (response.getStatusLine().getStatusCode() == 200) {
                in = response.getEntity().getContent();
            } else {
                // Shutting the manager down frees its connection, since no stream is returned for
                // the caller to close.
                client.getConnectionManager().shutdown();
            }
            return in;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Posts the map as a UTF-8 form, optionally asking for gzip, and returns the body stream on
     * status 200, unzipped when zip is set. Other statuses shut the connection manager down and
     * give null. The map must not be null, because its entries are read directly, and the timeout
     * is applied as given, with no fallback for negative values as in postFormTimed.
     */
    public InputStream postFormGzip(String httpUrl, Map<String, String> map, boolean zip, int connectionTimeout) {
        try {

            List<NameValuePair> list = new ArrayList<NameValuePair>();

            final HttpPost request = new HttpPost(ServerAddress.resolve(httpUrl));

            if (zip) {
                request.addHeader("Accept-Encoding", "gzip");
            }

            DefaultHttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout", connectionTimeout);
            client.getParams().setParameter("http.socket.timeout", connectionTimeout);

            Set<Entry<String, String>> entries = map.entrySet();

            for (Entry<String, String> entry : entries) {
                // Null values go out as empty strings, so every key in the map is posted.
                list.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
            }

            final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(list, HTTP.UTF_8);

            request.setEntity(formEntity);

            final HttpResponse response = client.execute(request);
            // Logs the response object's text under an empty tag on every call, whatever the
            // status.
            Log.i("", response.toString());

            InputStream resultInputStream = null;
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                InputStream is = response.getEntity().getContent();

                // As in openUrlStream, asking for gzip means the stream is always wrapped in
                // GZIPInputStream, so the reply has to be compressed for reading to succeed.
                resultInputStream = zip ? new GZIPInputStream(is) : is;
            } else {
                client.getConnectionManager().shutdown();
            }
            return resultInputStream;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Convenience form of postFormGzip with a fixed 60000 ms, that is 60 seconds, for both the
     * connect and socket timeouts.
     */
    public InputStream postForm(String httpUrl, Map<String, String> map, boolean zip)
    {
        return postFormGzip(httpUrl, map, zip, 60000);
    }

    /**
     * Requests part of a file. The start offset goes out in a custom startsize request header, and
     * the server's startsize and filesize headers come back into the DownloadInfo, matched by
     * exact, case-sensitive name. On status 200 the info also carries the body stream, which the
     * caller must close; any other status returns an info with no stream and no header fields set.
     * Errors leave through rethrow.
     */
    public DownloadInfo downloadRange(String url, String startsize) {
        try {
            DownloadInfo info = new DownloadInfo();
            BasicHttpParams httpParams = new BasicHttpParams();
            // Connect and socket timeouts are fixed at 30 seconds here rather than passed in.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            HttpGet get = new HttpGet(new URI(ServerAddress.resolve(url)));
            get.addHeader("startsize", startsize);
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                Header[] headers = response.getAllHeaders();
                for (Header header : headers) {
                    if (header.getName().equals("startsize")) {
                        info.setStartPoint(header.getValue());
                    }
                    if (header.getName().equals("filesize")) {
                        info.setFilesize(header.getValue());
                    }
                }
                // The entity stream is handed over still open; reading from it is what transfers
                // the file data.
                InputStream is = response.getEntity().getContent();
                info.setIs(is);
            }
            return info;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


	/**
	 * 获取服务器返回的数据
	 */
	public ServiceResponse parseResult(InputStream in){
		// Reads result, resultCode and message into a ServiceResponse that is made at document
		// start. A parse or read failure of the document as a whole returns null, while an
		// IOException from one element's text is only printed and the walk continues.
		ServiceResponse obj = null;
		XmlPullParser xmlPullParser;
		try {
			xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlPullParser.setInput(in, "utf-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					obj = new ServiceResponse();
					break;
				case XmlPullParser.START_TAG:
					String nodeName = xmlPullParser.getName();
					try {
						if ("result".equals(nodeName)) {
							obj.setResult(xmlPullParser.nextText());
						}else if("resultCode".equals(nodeName)){
							obj.setResultCode(xmlPullParser.nextText());
						}else if("message".equals(nodeName)){
							obj.setMessage(xmlPullParser.nextText());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();

			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return obj;
	}	
	
	/**
	 * Reads checkTheme records into RuleQuery objects. A result element anywhere is treated as a
	 * server error and throws AppException, so a normal reply can hold only list, checkTheme and
	 * field tags. Parse and read failures return null instead of a partial list.
	 */
	public ArrayList<RuleQuery> parseCheckThemes(InputStream in) throws AppException{
		ArrayList<RuleQuery> buildings = null;
		XmlPullParser xmlPullParser;
		try {
			xmlPullParser = createParser(in);
			int eventType = xmlPullParser.getEventType();
			RuleQuery building=null;
			// Holds the text of the most recent field tag. Record and list tags leave it
			// untouched, and each field branch below reads it right after it is set.
			String data="";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					buildings = new ArrayList<RuleQuery>();
					break;
				case XmlPullParser.START_TAG:
					String nodeName = xmlPullParser.getName();
					// The text of every field tag is read first, then matched; tags with no branch
					// below are read and dropped. An unmatched tag that contains child elements
					// makes nextText throw XmlPullParserException, which ends in a null result.
					if(!"list".equals(nodeName)&&!"checkTheme".equals(nodeName) && !"result".equals(nodeName)){
						data=xmlPullParser.nextText();
					}
					if("result".equals(nodeName)){
						// Throwing here discards any records already gathered. AppException is not
						// among the caught types, so it reaches the caller.
						throw new AppException("error happened");
					}else if ("checkTheme".equals(nodeName)) {
						building = new RuleQuery();
					}else if ("ruleId".equals(nodeName)) {
						building.setRuleId(data);
					}else if ("title".equals(nodeName)) {
						building.setTitle(data);
					}else if ("detail".equals(nodeName)) {
						building.setDetail(data);
					}else if ("startDate".equals(nodeName)) {
						building.setStartDate(data);
					}else if ("endDate".equals(nodeName)) {
						building.setEndDate(data);
					}else if ("state".equals(nodeName)) {
						building.setState(data);
					}else if ("userId".equals(nodeName)) {
						building.setUserId(data);
					}else if ("version".equals(nodeName)) {
						building.setVersion(data);
					}else if ("size".equals(nodeName)) {
						building.setSize(data);
					}else if ("standardTemplateId".equals(nodeName)) {
						building.setStandardTemplateId(data);
					}else if ("areaIds".equals(nodeName)) {
						building.setAreaIds(data);
					}else if ("projectIdToStandardTemplateIds".equals(nodeName)) {//一条数据的对应的标准模版部分
						/**
						 * 标准模版id部分数据: 
						 * ProjectId-standardTemplateId1,ProjectId-standardTemplateId2,ProjectId-standardTemplateId3
						 */
						List<String> projectIds = new ArrayList<String>();
						List<String> standardTemplateIds = new ArrayList<String>();
						if (data != null && !"".equals(data)) {
							// Each comma-separated pair splits on "-": "P1-T1,P2-T2" gives project
							// ids [P1, P2] and template ids [T1, T2] at matching positions. A pair
							// without "-" has no second part and throws
							// ArrayIndexOutOfBoundsException, which is not caught here.
							String[] projectIdToStandardTemplateIds = data.split(",");
							if (projectIdToStandardTemplateIds != null && projectIdToStandardTemplateIds.length > 0) {
								for (int i = 0; i < projectIdToStandardTemplateIds.length; i++) {
									String standardTemplateId = projectIdToStandardTemplateIds[i];
									String[] temp = standardTemplateId.split("-");
									projectIds.add(temp[0]);
									standardTemplateIds.add(temp[1]);
								}
							}
							
						}
						// Empty text still stores two empty lists rather than leaving the setters
						// uncalled.
						building.setProjectIds(projectIds);
						building.setStandardTemplateIds(standardTemplateIds);
					}
					break;
				case XmlPullParser.END_TAG:
					// The record is added once and its reference cleared, so a second end tag
					// cannot add it again.
					if ("checkTheme".equals(xmlPullParser.getName()) && building!=null) {
						buildings.add(building);
						building=null;
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
	
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return buildings;		
	}
	
	/**
	 * 提取服务器返回数据中的flag，无法解析时返回-1
	 */
	public int parseFlag2(InputStream in){
		// Looks only at the first flag element and returns right away. The result is its int
		// value, or -1 when the flag is empty, is not a number, or no flag appears. Parse errors
		// are printed and also give -1.
		int result=-1;
		XmlPullParser xmlPullParser;
		try {
			xmlPullParser = createParser(in);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = xmlPullParser.getName();
					if ("flag".equals(nodeName)) {
						String flag=xmlPullParser.nextText();
						if (!AppUtils.isEmpty(flag)) {
							try {
								result=Integer.parseInt(flag);
							} catch (Exception e) {
								result=-1;
							}
						}
						return result;
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();

			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
    /**
     * 解析flag和shortIds，以JSON字符串返回
     */
	public String parseFlagAndShortIds(InputStream in){
		// Packs the last flag as an int and the last shortIds text into a JSON object with the
		// keys result and shortIds; for example, flag 1 with shortIds "a,b" gives result 1 and
		// shortIds "a,b". The defaults are -1 and "". A parse failure skips both puts, so the
		// caller gets "{}" with neither key.
		int result=-1;
		String shortIds="";
		JSONObject data=new JSONObject();
		XmlPullParser xmlPullParser;
		try {
			xmlPullParser = createParser(in);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = xmlPullParser.getName();
					if ("flag".equals(nodeName)) {
						String flag=xmlPullParser.nextText();
						if (!AppUtils.isEmpty(flag)) {
							try {
								result=Integer.parseInt(flag);
							} catch (Exception e) {
								result=-1;
							}
						}
					}
					if("shortIds".equals(nodeName)){
						shortIds=xmlPullParser.nextText();
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();

			}
			data.put("result", result);
			data.put("shortIds", shortIds);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.toString();
	}
	
	/**
	 *  获取问题分类列表
	 */
	public ArrayList<ProblemItem> parseQuestionSorts(InputStream in){
		// Reads quseSort records, spelled as the server sends them, into ProblemItem objects. A
		// null stream and any parse or read failure both give null, so the two cases look the same
		// to the caller.
		ArrayList<ProblemItem> problemItems = null;
		ProblemItem problemItem = null;
		if(in!=null){
			XmlPullParser xmlPullParser;
			try {
				xmlPullParser = createParser(in);
				int eventType = xmlPullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						problemItems = new ArrayList<ProblemItem>();
						break;
					case XmlPullParser.START_TAG:
						String nodeName = xmlPullParser.getName();
						if ("quseSort".equals(nodeName)) {
							problemItem = new ProblemItem();
						}
						
						else if ("quesId".equals(nodeName)) {
							problemItem.setProblemId(xmlPullParser.nextText());
						}
						else if ("quesName".equals(nodeName)) {
							problemItem.setProblemName(xmlPullParser.nextText());
						}
						
						else if ("state".equals(nodeName)) {
							problemItem.setState(xmlPullParser.nextText());
						}
						else if ("limitDay".equals(nodeName)) {
							problemItem.setProblemLimitDay(xmlPullParser.nextText());
						}
						
						else if ("isAutoMaintain".equals(nodeName)) {
							problemItem.setIsMaintain(xmlPullParser.nextText());
						}
						else if ("detailName".equals(nodeName)) {
							problemItem.setProfessional(xmlPullParser.nextText());
						}
						
						else if ("detailid".equals(nodeName)) {
							problemItem.setProfId(xmlPullParser.nextText());
						}
						
						break;
					case XmlPullParser.END_TAG:
						// The null check keeps a stray quseSort end tag that comes before any
						// start tag from adding null to the list.
						if ("quseSort".equals(xmlPullParser.getName()) && problemItem!=null) {
							problemItems.add(problemItem);
						}
						break;
					default:
						break;
					}
					eventType = xmlPullParser.next();
		
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				problemItems = null;
			} catch (IOException e) {
				e.printStackTrace();
				problemItems = null;
			}
		}
		
		return problemItems;	
	}
	
	/**
	 *  获取请假类型列表
	 */
	public ArrayList<LeaveRequestType> parseVacationTypes(InputStream in){
		// Reads vacationType records into LeaveRequestType objects with id, name and state. A null
		// stream or a failure gives null.
		ArrayList<LeaveRequestType> typeItems = null;
		LeaveRequestType typeItem = null;
		if(in!=null){
			XmlPullParser xmlPullParser;
			try {
				xmlPullParser = createParser(in);
				int eventType = xmlPullParser.getEventType();
				String nodeValue;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						typeItems = new ArrayList<LeaveRequestType>();
						break;
					case XmlPullParser.START_TAG:
						String nodeName = xmlPullParser.getName();
						if ("vacationType".equals(nodeName)) {
							typeItem = new LeaveRequestType();
						} else if (!"list".equals(nodeName)) {
							nodeValue = xmlPullParser.nextText();
							if ("detailid".equals(nodeName)) {
								typeItem.setLeaveRequestTypeId(nodeValue);
							} else if ("detailName".equals(nodeName)) {
								typeItem.setLeaveRequestTypeName(nodeValue);
							} else if ("state".equals(nodeName)) {
								typeItem.setState(nodeValue);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("vacationType".equals(xmlPullParser.getName()) && typeItem!=null) {
							typeItems.add(typeItem);
						}
						break;
					default:
						break;
					}
					eventType = xmlPullParser.next();
		
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				typeItems = null;
			} catch (IOException e) {
				e.printStackTrace();
				typeItems = null;
			}
		}
		
		return typeItems;	
	}
	
	//返回请假编号
	public String parseRecordId(InputStream in){
		// Returns the first recordId text at once. The result is "-1" when the stream is null,
		// when no recordId appears, or when parsing fails before one is found.
		String recordId="-1";
		if(in!=null){
			XmlPullParser xmlPullParser;
			try {
				xmlPullParser = createParser(in);
				int eventType = xmlPullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String nodeName = xmlPullParser.getName();
						if ("recordId".equals(nodeName)) {
							recordId=xmlPullParser.nextText();
							return recordId;
						}
						break;
					default:
						break;
					}
					eventType = xmlPullParser.next();
		
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return recordId;	
	}
	
	/**
	 *  获取请假列表
	 */
	public ArrayList<LeaveRequest> parseLeaveRequests(InputStream in){
		// Reads leaveRequest records into LeaveRequest objects. Errors are printed and the list
		// built so far is returned, so a reply cut off midway still yields its complete records; a
		// null stream yields null.
		ArrayList<LeaveRequest> inspections = null;
		LeaveRequest request = null;
		if(in!=null){
			XmlPullParser xmlPullParser;
			try {
				xmlPullParser = createParser(in);
				int eventType = xmlPullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						inspections = new ArrayList<LeaveRequest>();
						break;
					case XmlPullParser.START_TAG:
						if (xmlPullParser.getName().equals("leaveRequest")) {
							request = new LeaveRequest();
						}
						if (request!=null) {
							if (xmlPullParser.getName().equals("recordId")) {
								request.setRequestId(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("type")) {
								request.setRequestTypeId(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("vacationTypeName")) {
								request.setRequestTypeName(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("beginTime")) {
								request.setRequestStartTime(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("endTime")) {
								request.setRequestEndTime(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("submitTime")) {
								request.setRequestSubmitTime(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("vacationDay")) {
								request.setVacationDay(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("recordDesc")) {
								request.setRequestDescription(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("userId")) {
								request.setRequestUserId(xmlPullParser.nextText());
							}else if (xmlPullParser.getName().equals("status")) {
								request.setRequestStatus(xmlPullParser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (xmlPullParser.getName().equals("leaveRequest")) {
							inspections.add(request);
						}
						break;
					default:
						break;
					}
					eventType = xmlPullParser.next();
		
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return inspections;	
	}
	
	/**
	 *  获取请结果文字
	 */
	public String parseResultText2(InputStream is) throws IOException, XmlPullParserException {  
	    // Returns the last result text, or "" when it is absent. Errors propagate to the caller.
	    // parseResultText, by contrast, returns null for a null stream or a missing result.
	    XmlPullParser xmlPullParser = createParser(is);  
	    int eventType = xmlPullParser.getEventType();
	    String result="";
	    while (eventType != XmlPullParser.END_DOCUMENT) {  
	        switch (eventType) { 
			case XmlPullParser.START_TAG:
				if (xmlPullParser.getName().equals("result")) {
					result = xmlPullParser.nextText();
				}
				break;
	        }  
	        eventType = xmlPullParser.next();  
	    } 
	    return result;  
   }
	
	/**
	 * 解析维修任务列表
	 */
	public List<RepairOrder> parseMaintainTasks(InputStream in) throws IOException, XmlPullParserException{
		// Reads mtainTask records with code, id and category name. The list is made at a list or
		// mtainTaskBeans start tag, and each such tag starts a new list, so only records after the
		// last container tag are returned. With no container tag the result is null.
		List<RepairOrder> datas = null;
		RepairOrder data = null;

		XmlPullParser xmlPullParser = createParser(in);
		int eventType = xmlPullParser.getEventType();
		String name;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = xmlPullParser.getName();
				if (name.equals("list") || name.equals("mtainTaskBeans")) {
					datas = new ArrayList<RepairOrder>();
				} else if (name.equals("mtainTask")) {
					data = new RepairOrder();
				} else if (data != null) {
					String tempStr = xmlPullParser.nextText();
					if (name.equals("oddNum")) {
						data.setRepairOrderCode(tempStr);
					}else if (name.equals("taskId")) {
						data.setRepairOrderId(tempStr);
					}else if (name.equals("cateName")) {
						data.setCateName(tempStr);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (xmlPullParser.getName().equals("mtainTask")) {
					datas.add(data);
				}
				break;
			}
			eventType = xmlPullParser.next();
		}

		return datas;
	}
	/**
	 * 代办维修详情
	 */
	public List<RepairOrder> parseMaintainTaskDetails(InputStream in) throws IOException, XmlPullParserException{
		// Reads repair orders from either of two record layouts, maintainTasks or mtainTask, with
		// alternative tag names for several fields (receiptsId or taskId, location or
		// repairLocation, receiptState or state, and so on); the later tag wins when both occur. A
		// null stream, or a reply without a list or mtainTaskBeans tag, gives null.
		List<RepairOrder> datas = null;
		RepairOrder data = null;
		if(in!=null){
			XmlPullParser xmlPullParser = createParser(in);
			int eventType = xmlPullParser.getEventType();
			String name;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = xmlPullParser.getName();
					if (name.equals("list") || name.equals("mtainTaskBeans")) {
						datas = new ArrayList<RepairOrder>();
					} else if (name.equals("maintainTasks")|| name.equals("mtainTask")) {
						data = new RepairOrder();
					} else if (data != null) {
						String tempStr = xmlPullParser.nextText();
						if (name.equals("receiptsId") || name.equals("taskId")) {
							data.setRepairOrderId(tempStr);
						}else if (name.equals("cateId")) {
							data.setCateId(tempStr);
						}else if (name.equals("cateName")) {
							data.setCateName(tempStr);
						}else if (name.equals("categoryId")) {
							data.setCategoryId(tempStr);
						}else if (name.equals("categoryName")) {
							data.setCategoryName(tempStr);
						}else if (name.equals("location") || name.equals("repairLocation")) {
							data.setLocation(tempStr);
						}else if (name.equals("receiptState") || name.equals("state")) {
							data.setReceiptState(tempStr);
						}else if (name.equals("receiptStateName")) {
							data.setDefinitionName(tempStr);
						}else if (name.equals("version")) {
							data.setVersion(tempStr);
						}else if (name.equals("projectId")) {
							data.setProjectId(tempStr);
						}else if (name.equals("projectName")) {
							data.setProjectName(tempStr);
						}else if (name.equals("receiptsCode") || name.equals("oddNum")) {
							data.setRepairOrderCode(tempStr);
						}else if (name.equals("currid")) {
							data.setCurrId(tempStr);
						}else if (name.equals("sourid")) {
							data.setSourId(tempStr);
						}else if (name.equals("sourName")) {
							data.setSourName(tempStr);
						}else if (name.equals("ownerid")) {
							data.setOwnerId(tempStr);
						}else if (name.equals("ownerName")) {
							data.setOwnerName(tempStr);
						}else if (name.equals("ownerTel")) {
							data.setOwnerPhone(tempStr);
						}else if (name.equals("submitDate") || name.equals("createDate")) {
							data.setSubmitDate(tempStr);
						}else if (name.equals("operateDate")) {
							data.setModifyTime(tempStr);
						}else if (name.equals("size")) {
							data.setSize(tempStr);
						}else if (name.equals("taskDesc") || name.equals("repairContent")) {
							data.setTaskDesc(tempStr);
						}else if (name.equals("finder")) {
							data.setFinder(tempStr);
						}else if (name.equals("conPhone")) {
							data.setConPhone(tempStr);
						}else if (name.equals("maxVersion")) {
							data.setLastVersion(tempStr);
						}else if (name.equals("buildLocation")) {
							data.setBuildLocation(tempStr);
						}else if (name.equals("deviceId")) {
							data.setDeviceId(tempStr);
						}else if (name.equals("verificationId")) {
							data.setVerificationId(tempStr);
						}else if (name.equals("departId")) {
							data.setDepartId(tempStr);
						}else if (name.equals("departName")) {
							data.setDepartName(tempStr);
						}else if (name.equals("taskNature")) {
							data.setTaskNature(tempStr);
						}else if (name.equals("orderSource")) {
							data.setOrderSource(tempStr);
						}else if (name.equals("ifPaid")) {
							// ifPaid becomes an int. Empty text gives 0, and non-numeric text is
							// printed and also gives 0.
							int paid = 0;
							try {
								if (!AppUtils.isEmpty(tempStr)) {
									paid = Integer.parseInt(tempStr);
								}
							} catch (NumberFormatException e) {
								paid = 0;
								e.printStackTrace();
							}
							data.setIsPaid(paid);
						}else if (name.equals("useMaterial")) {
							data.setRepairMaterial(tempStr);
						}else if (name.equals("responeType")) {
							data.setRespondTypeId(tempStr);
						}else if (name.equals("responeTypeName")) {
							data.setRespondTypeName(tempStr);
						}else if (name.equals("rejectReasonId")) {
							data.setRejectReasonId(tempStr);
						}else if (name.equals("rejectReasonName")) {
							data.setRejectReasonName(tempStr);
						}else if (name.equals("selectProc")) {
							data.setTaskOperateFlow(tempStr);
						}else if (name.equals("mtainUserInfo")) {
							data.setHelpUserInfo(tempStr);
						}else if (name.equals("appointTime")) {
							data.setAppointTime(tempStr);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (xmlPullParser.getName().equals("maintainTasks")|| xmlPullParser.getName().equals("mtainTask")) {
						datas.add(data);
					}
					break;
				}
				eventType = xmlPullParser.next();
			}
		}
		

		return datas;
	}
	

	/**
	 * Reads maintainRecords entries into OrderFollow objects. The list exists only after a list
	 * start tag, and every other tag's text is read, so apart from list and maintainRecords the
	 * reply's elements are expected to carry text only.
	 */
	public List<OrderFollow> parseMaintainRecords(InputStream is)
			throws IOException, XmlPullParserException {


		OrderFollow orderFollow = null;
		List<OrderFollow> orderFollows = null;

		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();// 产生第一个事件
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getEventType()取得当前事件的状态
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理

				break;
			case XmlPullParser.START_TAG:
				// 获取解析器当前指向的节点(标签)名字
				String nodeName = parser.getName();
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					orderFollows = new ArrayList<OrderFollow>();
				} else if (nodeName.equals("maintainRecords")) {// 判断节点名字是否是"maintainRecords"节点
					// 初始化OrderFollow
					orderFollow = new OrderFollow();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					if (nodeName.equals("receiptsId")) {
						orderFollow.setRepairOrderId(text);
					} else if (nodeName.equals("userId")) {
						orderFollow.setUserId(text);
					} else if (nodeName.equals("username")) {
						orderFollow.setUserName(text);
					} else if (nodeName.equals("followId")) {
						orderFollow.setFollowId(text);
					} else if (nodeName.equals("followName")) {
						orderFollow.setFollowName(text);
					} else if (nodeName.equals("receiptState")) {
						orderFollow.setReceiptState(text);
					} else if (nodeName.equals("submitDate")) {
						orderFollow.setSubmitDate(text);
					}else if (nodeName.equals("extendInfo")) {
						orderFollow.setExtendInfo(text);
					}else if (nodeName.equals("totalMoney")) {
						orderFollow.setTotalMoney(text);
					} else if (nodeName.equals("size")) {
						orderFollow.setSize(text);
					}else if (nodeName.equals("recordId")) {
						orderFollow.setRecordId(text);
					} else if (nodeName.equals("subActionId")) {
						orderFollow.setActionId(text);
					} else if (nodeName.equals("subActionName")) {
						orderFollow.setActionName(text);
					} else if (nodeName.equals("attachments")) {
						orderFollow.setAttachments(text);
					} else if (nodeName.equals("recordDesc")) {
						orderFollow.setRecordDesc(text);
					} else if (nodeName.equals("secondCateId")) {
						orderFollow.setSecondCateId(text);
					} else if (nodeName.equals("secondCateName")) {
						orderFollow.setSecondCateName(text);
					} else if (nodeName.equals("thirdCateId")) {
						orderFollow.setThirdCateId(text);
					} else if (nodeName.equals("thirdCateName")) {
						orderFollow.setThirdCateName(text);
					}else if (nodeName.equals("cateNumber")) {
						orderFollow.setCateNumber(text);
					}else if (nodeName.equals("helpUserIds")) {
						orderFollow.setHelpUserIds(text);
					}else if (nodeName.equals("moreCateIds")) {
						orderFollow.setMoreCateIds(text);
					}else if (nodeName.equals("satisfaction")) {
						orderFollow.setSatisfactionId(text);
					}else if (nodeName.equals("guidance")) {
						orderFollow.setGuidance(text);
					}else if (nodeName.equals("isTimeoutComplete")) {
						// A non-numeric isTimeoutComplete is printed and the field keeps its
						// earlier value.
						try {
							orderFollow.setIsTimeoutComplete(Integer.parseInt(text));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else if (nodeName.equals("responeType")) {//响应类型
						orderFollow.setRespondTypeId(text);
					}else if (nodeName.equals("responeTypeName")) {//响应类型名称
						orderFollow.setRespondTypeName(text);
					}else if (nodeName.equals("rejectReasonId")) {//驳回原因Id
						orderFollow.setRejectReasonId(text);
					}else if (nodeName.equals("rejectReasonName")) {//驳回原因名称
						orderFollow.setRejectReasonName(text);
					}else if (nodeName.equals("lacMateralId")) {//缺料类型
						orderFollow.setLacMaterialTypeId(text);
					}else if (nodeName.equals("lacMateralType")) {//缺料类型名称
						orderFollow.setLacMaterialType(text);
					}else if (nodeName.equals("payTypeId")) {//是否有偿维修Id
						orderFollow.setPayTypeId(text);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("maintainRecords")) {
					orderFollows.add(orderFollow);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();// 获得下一个事件
		}
		return orderFollows;
	}

	/**
	 * Reads user records into UserInfo2 objects. Errors are printed, not thrown, and the list
	 * built so far is returned. A null stream, or a reply without a list tag, gives null.
	 */
	public List<UserInfo2> parseUsers(InputStream is) {
		List<UserInfo2> persons = null;
		if (is != null) {
			try {
				UserInfo2 person = null;
				XmlPullParser parser = createParser(is);
				int eventType = parser.getEventType();// 产生第一个事件
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理

						break;
					case XmlPullParser.START_TAG:
						String nodeName = parser.getName();
						if (nodeName.equals("list")) {
							persons = new ArrayList<UserInfo2>();
						} else if (nodeName.equals("user")) {
							person = new UserInfo2();
						} else {
							String text = parser.nextText();
							if (nodeName.equals("userId")) {
								person.setUserId(text);
							} else if (nodeName.equals("userName")) {
								person.setUserName(text);
							} else if (nodeName.equals("userAccount")) {
								person.setUserAccount(text);
							} else if (nodeName.equals("userType")) {
								person.setUserType(text);
							} else if (nodeName.equals("projectId")) {
								person.setProjectId(text);
							} else if (nodeName.equals("projectName")) {
								person.setProjectName(text);
							} else if (nodeName.equals("specialtyOne")) {
								person.setSpecialtyOne(text);
							} else if (nodeName.equals("specialtyTwo")) {
								person.setSpecialtyTwo(text);
							} else if (nodeName.equals("specialtyThree")) {
								person.setSpecialtyThree(text);
							} else if (nodeName.equals("certificate")) {
								person.setCertificate(text);
							} else if (nodeName.equals("team")) {
								person.setTeam(text);
							} else if (nodeName.equals("workState")) {
								// A present but empty workState, and likewise an empty
								// lastCheckType below, is stored as "0".
								person.setWorkState("".equals(text) ? "0" : text);
							} else if (nodeName.equals("lastCheckType")) {
								person.setLastCheckType("".equals(text) ? "0"
										: text);
							} else if (nodeName.equals("professions")) {
								person.setProfessions(text);
							} else if (nodeName.equals("supportCategorys")) {
								person.setSupportCategorys(text);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("user")) {
							persons.add(person);
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return persons;
	}

	/**
	 * Reads FlowDefinition records. isStart, isEnd and isFollow go through Integer.valueOf without
	 * a guard, so non-numeric text in any of them throws NumberFormatException out of the method.
	 */
	public List<WorkflowDefinition> parseFlowDefinitions(InputStream is)
			throws IOException, XmlPullParserException {
		WorkflowDefinition flowDefinition = null;
		List<WorkflowDefinition> flowDefinitions = null;

		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();// 产生第一个事件
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getEventType()取得当前事件的状态
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
				break;
			case XmlPullParser.START_TAG:
				// 获取解析器当前指向的节点(标签)名字
				String nodeName = parser.getName();
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					flowDefinitions = new ArrayList<WorkflowDefinition>();
				} else if (nodeName.equals("FlowDefinition")) {// 判断节点名字是否是"FlowDefinition"节点
					// 初始化WorkflowDefinition
					flowDefinition = new WorkflowDefinition();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					if (nodeName.equals("definitionid")) {
						flowDefinition.setDefinitionId(text);
					} else if (nodeName.equals("definitionName")) {
						flowDefinition.setDefinitionName(text);
					} else if (nodeName.equals("subAction")) {
						flowDefinition.setSubAction(text);
					} else if (nodeName.equals("operName")) {
						flowDefinition.setOperName(text);
					} else if (nodeName.equals("isStart")) {
						flowDefinition.setIsStart(Integer.valueOf(text));
					} else if (nodeName.equals("isEnd")) {
						flowDefinition.setIsEnd(Integer.valueOf(text));
					} else if (nodeName.equals("isFollow")) {
						flowDefinition.setIsFollow(Integer.valueOf(text));
					} else if (nodeName.equals("isReject")) {
						// isReject alone is guarded: bad text is ignored silently and the field
						// keeps its earlier value.
						try {
							flowDefinition.setIsReject(Integer.valueOf(text));
						} catch (NumberFormatException e) {
						}
					} else if (nodeName.equals("extendColumn")) {
						flowDefinition.setExtendColum(text);
					} else if (nodeName.equals("version")) {
						flowDefinition.setVersion(text);
					} else if (nodeName.equals("maxVersion")) {
						flowDefinition.setLastVersion(text);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("FlowDefinition")) {
					flowDefinitions.add(flowDefinition);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();// 获得下一个事件
		}
		return flowDefinitions;
	}

	/**
	 * Reads category records under either MaintainCate or MaintainProjectCate. Both names open and
	 * close a record the same way, so one reply may mix them. specialty fills the specialty id and
	 * specialtyName its name.
	 */
	public List<Cate> parseCates(InputStream is) throws IOException,
			XmlPullParserException {
		Cate cate = null;
		List<Cate> cates = null;
		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getEventType()取得当前事件的状态
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
				break;
			case XmlPullParser.START_TAG:
				// 获取解析器当前指向的节点(标签)名字
				String nodeName = parser.getName();
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					cates = new ArrayList<Cate>();
				} else if (nodeName.equals("MaintainCate")
						|| nodeName.equals("MaintainProjectCate")) {// 判断节点名字是否是"MaintainCate"或"MaintainProjectCate"节点
					// 初始化Cate
					cate = new Cate();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					if (nodeName.equals("cateId")) {
						cate.setCateId(text);
					} else if (nodeName.equals("cateName")) {
						cate.setCateName(text);
					} else if (nodeName.equals("cateParentId")) {
						cate.setCateParentId(text);
					} else if (nodeName.equals("version")) {
						cate.setVersion(text);
					} else if (nodeName.equals("maxVersion")) {
						cate.setLastVersion(text);
					}else if (nodeName.equals("manHour")) {
						cate.setManHour(text);
					}else if (nodeName.equals("labourCost")) {
						cate.setLabourCost(text);
					}else if (nodeName.equals("materialCost")) {
						cate.setMaterialCost(text);
					}else if (nodeName.equals("supportCategory")) {
						cate.setSupportCategory(text);
					}else if (nodeName.equals("specialty")) {
						cate.setSpecialtyId(text);
					}else if (nodeName.equals("specialtyName")) {
						cate.setSpecialtyName(text);
					}else if (nodeName.equals("projectId")) {
						cate.setProjectId(text);
					}else if (nodeName.equals("professional")) {
						cate.setProfessional(text);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("MaintainCate")
						|| parser.getName().equals("MaintainProjectCate")) {
					cates.add(cate);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return cates;
	}

	/**
	 * Reads maintainServiceCate records with id, name and code. The list exists only after a list
	 * tag.
	 */
	public List<ServiceItem> parseServiceCates(InputStream is)
			throws IOException, XmlPullParserException {
		ServiceItem serviceCate = null;
		List<ServiceItem> serviceCates = null;

		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getEventType()取得当前事件的状态
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
				break;
			case XmlPullParser.START_TAG:
				// 获取解析器当前指向的节点(标签)名字
				String nodeName = parser.getName();
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					serviceCates = new ArrayList<ServiceItem>();
				} else if (nodeName.equals("maintainServiceCate")) {
					// 初始化ServiceItem
					serviceCate = new ServiceItem();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					if (nodeName.equals("serviceId")) {
						serviceCate.setServiceId(text);
					} else if (nodeName.equals("serviceName")) {
						serviceCate.setServiceName(text);
					} else if (nodeName.equals("serviceCode")) {
						serviceCate.setServiceCode(text);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("maintainServiceCate")) {
					serviceCates.add(serviceCate);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();// 获得下一个事件
		}
		return serviceCates;
	}

	/**
	 * Reads taskSource elements as SatisfactionItem values, with detailid as the id and detailName
	 * as the name. The same taskSource layout is read into other types by parseTaskSourceInfos,
	 * parseTaskSourceDetails, parseTaskSources3 and parseCloseReasons.
	 */
	public List<SatisfactionItem> parseTaskSources(InputStream is)
			throws IOException, XmlPullParserException {
		SatisfactionItem satisfactionItem = null;
		List<SatisfactionItem> satisfactionItems = null;
		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();// 产生第一个事件
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getEventType()取得当前事件的状态
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
				break;
			case XmlPullParser.START_TAG:
				// 获取解析器当前指向的节点(标签)名字
				String nodeName = parser.getName();
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					satisfactionItems = new ArrayList<SatisfactionItem>();
				} else if (nodeName.equals("taskSource")) {// 判断节点名字是否是"taskSource"节点
					// 初始化SatisfactionItem
					satisfactionItem = new SatisfactionItem();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					if (nodeName.equals("detailid")) {
						satisfactionItem.setSatisfactionId(text);
					} else if (nodeName.equals("detailName")) {
						satisfactionItem.setSatisfactionName(text);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("taskSource")) {
					satisfactionItems.add(satisfactionItem);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();// 获得下一个事件
		}
		return satisfactionItems;
	}

	/**
	 * Reads the taskSource layout into Department objects, with detailid as the department id and
	 * detailName as the department name.
	 */
	public List<Department> parseTaskSourceInfos(InputStream inStream)
			throws IOException, XmlPullParserException {
		Department departMent = null;
		List<Department> departMents = null;
		XmlPullParser parser = createParser(inStream);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getEventType()取得当前事件的状态
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
				break;
			case XmlPullParser.START_TAG:
				// 获取解析器当前指向的节点(标签)名字
				String nodeName = parser.getName();
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					departMents = new ArrayList<Department>();
				} else if (nodeName.equals("taskSource")) {// 判断节点名字是否是"taskSource"节点
					// 初始化departMent
					departMent = new Department();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					if (nodeName.equals("detailid")) {
						departMent.setDepartId(text);
					} else if (nodeName.equals("detailName")) {
						departMent.setDepartName(text);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("taskSource")) {
					departMents.add(departMent);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return departMents;
	}

	/**
	 * Reads one sign-in record from an xmlBean element. Returns null for a null stream or a reply
	 * without xmlBean, and closes the stream after a complete walk. Every tag other than xmlBean
	 * has its text read, so xmlBean is expected to be the outer element; a different outer element
	 * that contains children makes nextText throw.
	 */
	public SignRecord2 parseSignInInfo(InputStream is) throws IOException,
			XmlPullParserException {

		SignRecord2 signRecord = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getEventType()取得当前事件的状态
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 获取解析器当前指向的节点(标签)名字
					String nodeName = parser.getName();
					// Each xmlBean start tag resets the record, so when there are several, only
					// the last is returned.
					if (nodeName.equals("xmlBean")) {
						// 初始化SignRecord2
						signRecord = new SignRecord2();
					} else {
						// 获取该节点所包含的文本
						String text = parser.nextText();
						if (nodeName.equals("statu")) {
							signRecord.setStatu(text);
						} else if (nodeName.equals("signIn")) {
							signRecord.setSignIn(text);
						} else if (nodeName.equals("signTime")) {
							signRecord.setSignTime(text);
						} else if (nodeName.equals("signAddress")) {
							signRecord.setSignAddress(text);
						} else if (nodeName.equals("signProjectId")) {
							signRecord.setProjectId(text);
						}else if (nodeName.equals("signProjectName")) {
							signRecord.setProjectName(text);
						}else if (nodeName.equals("coordinateX")) {
							signRecord.setCoordinateX(text);
						}else if (nodeName.equals("coordinateY")) {
							signRecord.setCoordinateY(text);
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			// The stream is closed only when the walk completes; a thrown parse error leaves
			// closing it to the caller.
			is.close();
		}
		return signRecord;
	}

	/**
	 * Reads the taskSource layout into SignType objects, with detailid as the sign-type id and
	 * detailName as its name. Returns null for a null stream or a reply without a list tag.
	 */
	public List<SignType> parseTaskSourceDetails(InputStream is)
			throws IOException, XmlPullParserException {
		SignType signType = null;
		List<SignType> signTypes = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
			int eventType = parser.getEventType();// 产生第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getEventType()取得当前事件的状态
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
					break;
				case XmlPullParser.START_TAG:
					// 获取解析器当前指向的节点(标签)名字
					String nodeName = parser.getName();
					if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
						// 初始化list集合
						signTypes = new ArrayList<SignType>();
					} else if (nodeName.equals("taskSource")) {
						// 初始化SignType
						signType = new SignType();
					} else {
						// 获取该节点所包含的文本
						String text = parser.nextText();
						if (nodeName.equals("detailid")) {
							signType.setSignTypeId(text);
						} else if (nodeName.equals("detailName")) {
							signType.setSignTypeName(text);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("taskSource")) {
						signTypes.add(signType);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();// 获得下一个事件
			}
		}
		return signTypes;
	}

	/**
	 * Reads ProjectAttendanceArea records. Only matched field tags have their text read, so
	 * unknown elements, even ones with children, pass through without error, unlike the parsers
	 * that read every tag's text.
	 */
	public List<SignArea> parseAttendanceAreas(InputStream is)
			throws IOException, XmlPullParserException {
		SignArea attendanceArea = null;
		List<SignArea> attendanceAreas = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
			int eventType = parser.getEventType();// 产生第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getEventType()取得当前事件的状态
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
					break;
				case XmlPullParser.START_TAG:
					// 获取解析器当前指向的节点(标签)名字
					String nodeName = parser.getName();
					if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
						// 初始化list集合
						attendanceAreas = new ArrayList<SignArea>();
					} else if (nodeName.equals("ProjectAttendanceArea")) {// 判断节点名字是否是"ProjectAttendanceArea"节点
						// 初始化attendanceArea
						attendanceArea = new SignArea();
					} else {
						if ("areaName".equals(nodeName)) {
							attendanceArea.setSignAreaName(parser.nextText());
						} else if ("areaId".equals(nodeName)) {
							attendanceArea.setSignAreaId(parser.nextText());
						} else if ("projectId".equals(nodeName)) {
							attendanceArea.setProjectId(parser.nextText());
						} else if ("points".equals(nodeName)) {
							attendanceArea.setSignAreaPoints(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("ProjectAttendanceArea")) {
						attendanceAreas.add(attendanceArea);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		}
		return attendanceAreas;
	}

	/**
	 * Reads subActions records. isReject, isRecieve, isComplete and isCancel use Integer.valueOf
	 * without a guard, so non-numeric text in any of them throws NumberFormatException to the
	 * caller.
	 */
	public List<ActionInfo> parseSubActions(InputStream is)
			throws IOException, XmlPullParserException {
		ActionInfo actionInfo = null;
		List<ActionInfo> actionInfos = null;
		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();// 产生第一个事件
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getEventType()取得当前事件的状态
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 文档开始事件,可以进行数据初始化处理
				break;
			case XmlPullParser.START_TAG:
				// 获取解析器当前指向的节点(标签)名字
				String nodeName = parser.getName();
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					actionInfos = new ArrayList<ActionInfo>();
				} else if (nodeName.equals("subActions")) {// 判断节点名字是否是"subActions"节点
					// 初始化ActionInfo
					actionInfo = new ActionInfo();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					if (nodeName.equals("actionId")) {
						actionInfo.setActionId(text);
					} else if (nodeName.equals("actionName")) {
						actionInfo.setActionName(text);
					} else if (nodeName.equals("resultStatus")) {
						actionInfo.setResultStatus(text);
					} else if (nodeName.equals("version")) {
						actionInfo.setVersion(text);
					} else if (nodeName.equals("isReject")) {
						actionInfo.setIsReject(Integer.valueOf(text));
					} else if (nodeName.equals("isRecieve")) {
						actionInfo.setIsRecieve(Integer.valueOf(text));
					} else if (nodeName.equals("maxVersion")) {
						actionInfo.setLastVersion(text);
					} else if (nodeName.equals("isComplete")) {
						actionInfo.setIsComplete(Integer.valueOf(text));
					} else if (nodeName.equals("isCancel")) {
						actionInfo.setIsCancel(Integer.valueOf(text));
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("subActions")) {
					actionInfos.add(actionInfo);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();// 获得下一个事件
		}

		return actionInfos;
	}

	/**
	 * Reads city records with paging fields. Returns null for a null stream or a reply without a
	 * list tag, and only matched field tags are read. The stream is closed after a complete walk
	 * but stays open when parsing throws. Non-numeric endIndex or totalCount throws
	 * NumberFormatException.
	 */
	public ArrayList<CityInfo> parseCities(InputStream is) throws IOException,
			XmlPullParserException {
		ArrayList<CityInfo> cityInfos = null;
		CityInfo cityInfo = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
			int eventType = parser.getEventType();// 产生第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getEventType()取得当前事件的状态
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 获取解析器当前指向的节点(标签)名字
					String nodeName = parser.getName();
					if ("list".equals(nodeName)) {// 判断节点名字是否是"list"节点
						// 初始化list集合
						cityInfos = new ArrayList<CityInfo>();
					} else if ("city".equals(nodeName)) {// 判断节点名字是否是"city"节点
						// 初始化cityInfo
						cityInfo = new CityInfo();
					} else if ("cityId".equals(nodeName)) {
						cityInfo.setCityId(parser.nextText());
					} else if ("cityCode".equals(nodeName)) {
						cityInfo.setCityCode(parser.nextText());
					} else if ("cityName".equals(nodeName)) {
						cityInfo.setCityName(parser.nextText());
					} else if ("provinceName".equals(nodeName)) {
						cityInfo.setProvince(parser.nextText());
					} else if ("version".equals(nodeName)) {
						cityInfo.setVersion(parser.nextText());
					} else if ("endIndex".equals(nodeName)) {
						cityInfo.setEndIndex(Integer.valueOf(parser.nextText()));
					} else if ("hasNext".equals(nodeName)) {
						cityInfo.setHasNext("Y".equals(parser.nextText()));
					} else if ("totalCount".equals(nodeName)) {
						cityInfo.setTotalCount(Integer.valueOf(parser
								.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:
					// A city end tag seen before any city start is ignored because of the null
					// check.
					if ("city".equals(parser.getName())&&cityInfo!=null) {
						cityInfos.add(cityInfo);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			is.close();
		}
		return cityInfos;
	}

	/**
	 * Reads deviceLevel records with paging fields and closes the stream after a complete walk.
	 * The list is made at the list tag, and every other tag's text is read. The break inside the
	 * else only leaves the switch, exactly as the outer break would.
	 */
	public ArrayList<LevelPage> getDeviceLevels(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		ArrayList<LevelPage> levels = null;
		LevelPage level = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					levels = new ArrayList<LevelPage>();
				} else if ("deviceLevel".equals(xmlTag)) {
					level = new LevelPage();
				} else {
					String str = xmlParser.nextText();
					if ("levelId".equals(xmlTag)) {
						level.setLevelId(str);
					} else if ("levelCode".equals(xmlTag)) {
						level.setLevelCode(str);
					} else if ("levelName".equals(xmlTag)) {
						level.setLevelName(str);
					} else if ("parentId".equals(xmlTag)) {
						level.setLevelParentId(str);
					} else if ("version".equals(xmlTag)) {
						level.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						level.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						level.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						level.setTotalCount(Integer.valueOf(str));
					} else if ("sysId".equals(xmlTag)) {
						level.setSysId(str);
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("deviceLevel".equals(xmlParser.getName())) {
					if (level != null) {
						levels.add(level);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		// Reached only when the walk completes; when parsing throws, the stream stays open for the
		// caller.
		xmlInputStream.close();
		return levels;
	}

	/**
	 * Same shape as getDeviceLevels, for deviceType records. typeId fills the brand id, and each
	 * levelId is also written to the log under a fixed tag.
	 */
	public ArrayList<BrandInfo> getDeviceTypes(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		ArrayList<BrandInfo> types = null;
		BrandInfo type = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					types = new ArrayList<BrandInfo>();
				} else if ("deviceType".equals(xmlTag)) {
					type = new BrandInfo();
				} else {
					String str = xmlParser.nextText();
					if ("typeId".equals(xmlTag)) {
						type.setBrandId(str);
					} else if ("brandName".equals(xmlTag)) {
						type.setBrandName(str);
					}else if ("levelId".equals(xmlTag)) {
						type.setLevelId(str);
						Log.i("falcon log", str);
					} else if ("version".equals(xmlTag)) {
						type.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						type.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						type.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						type.setTotalCount(Integer.valueOf(str));
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("deviceType".equals(xmlParser.getName())) {
					if (type != null) {
						types.add(type);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		xmlInputStream.close();
		return types;
	}

	/**
	 * Same shape, for deviceNorm records. typeId fills the brand id here too, the same typeId
	 * value that getDeviceTypes stores as its brand id.
	 */
	public ArrayList<ModelPage> getDeviceNorms(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		ArrayList<ModelPage> norms = null;
		ModelPage norm = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					norms = new ArrayList<ModelPage>();
				} else if ("deviceNorm".equals(xmlTag)) {
					norm = new ModelPage();
				} else {
					String str = xmlParser.nextText();
					if ("modelId".equals(xmlTag)) {
						norm.setModelId(str);
					} else if ("modelName".equals(xmlTag)) {
						norm.setModelName(str);
					}else if ("typeId".equals(xmlTag)) {
						norm.setBrandId(str);
					} else if ("version".equals(xmlTag)) {
						norm.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						norm.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						norm.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						norm.setTotalCount(Integer.valueOf(str));
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("deviceNorm".equals(xmlParser.getName())) {
					if (norm != null) {
						norms.add(norm);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		xmlInputStream.close();
		return norms;
	}

	/**
	 * Same shape, for area records with id, name, code and paging fields. Closes the stream after
	 * a complete walk.
	 */
	public ArrayList<AreaInfo> getAreas(InputStream xmlInputStream) throws IOException, XmlPullParserException{
		ArrayList<AreaInfo> areas = null;
		AreaInfo area = null;
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if ("list".equals(xmlTag)) {
					areas = new ArrayList<AreaInfo>();
				} else if ("area".equals(xmlTag)) {
					area = new AreaInfo();
				} else {
					String str = xmlParser.nextText();
					if ("areaId".equals(xmlTag)) {
						area.setAreaId(str);
					} else if ("areaName".equals(xmlTag)) {
						area.setAreaName(str);
					}else if ("areaCode".equals(xmlTag)) {
						area.setAreaCode(str);
					} else if ("version".equals(xmlTag)) {
						area.setVersion(str);
					} else if ("endIndex".equals(xmlTag)) {
						area.setEndIndex(Integer.valueOf(str));
					} else if ("hasNext".equals(xmlTag)) {
						area.setHasNext("Y".equals(str) ? true : false);
					} else if ("totalCount".equals(xmlTag)) {
						area.setTotalCount(Integer.valueOf(str));
					}
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if ("area".equals(xmlParser.getName())) {
					if (area != null) {
						areas.add(area);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		xmlInputStream.close();
		return areas;
	}
	
	/**
	 * Shortcut for parseIntTag with the flag tag, so its 0 default and its error handling apply.
	 */
	public int parseFlagValue(InputStream xmlInputStream) {
		return parseIntTag(xmlInputStream, "flag");
	}

	// Returns the integer value of the last matching tag, or 0 if none was read.
	public int parseIntTag(InputStream xmlInputStream, String tag) {
		// A non-numeric value throws inside the try, which ends the walk and is logged, so the
		// value read before it is kept and later tags are not examined. The stream is not closed.
		int value = 0;
		try {
			XmlPullParser xmlParser = createParser(xmlInputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equals(tag)) {
						value = Integer.valueOf(xmlParser.nextText());
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception ex) {
			Log.e("XMLParseTool", ex.getMessage());
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Copies six known tags into a Bundle as strings, under the same key names. A tag that is
	 * absent leaves no key, so getString returns null for it. The userPunchCard element itself is
	 * skipped, and unknown tags are not read.
	 */
	public Bundle parsePunchCard(InputStream xmlInputStream)
			throws IOException, XmlPullParserException {
		Bundle bundle = new Bundle();
		XmlPullParser xmlParser = createParser(xmlInputStream);
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = xmlParser.getName();
				if (!xmlTag.equals("userPunchCard")) {
					if ("flag".equals(xmlTag)) {
						bundle.putString("flag", xmlParser.nextText());
					} else if ("checkTime".equals(xmlTag)) {
						bundle.putString("checkTime", xmlParser.nextText());
					} else if ("buildLocation".equals(xmlTag)) {
						bundle.putString("buildLocation", xmlParser.nextText());
					} else if ("projectId".equals(xmlTag)) {
						bundle.putString("projectId", xmlParser.nextText());
					} else if ("projectName".equals(xmlTag)) {
						bundle.putString("projectName", xmlParser.nextText());
					} else if ("signInId".equals(xmlTag)) {
						bundle.putString("signInId", xmlParser.nextText());
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParser.next();
		}
		return bundle;
	}

	/**
	 * Reads authProjects records. A resultDesc element is written to the app log and thrown as a
	 * plain Exception carrying its text; the catches below do not intercept that type, so it
	 * reaches the caller. Parse and read errors are logged and give null.
	 */
	public ArrayList<ProjectInfo> getAuthorizedProjects(InputStream inputStream) throws Exception{
		ArrayList<ProjectInfo> result = null;
		try{
			ProjectInfo info = null;
			XmlPullParser xmlParser = createParser(inputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("authProjects".equals(tag)) {
						info = new ProjectInfo();
					} else {
						// container tags carry no value
						if ("list".equals(tag)) {
						} else if ("result".endsWith(tag)) {
						} else if ("resultDesc".equals(tag)) {
							String resultDesc = xmlParser.nextText();
							AppUtils.writeLog("\ngetAuthorizedProjects:\t"+resultDesc+"\n");
							// Any resultDesc ends the walk with its text as the message, and the
							// records gathered so far are not returned.
							throw new Exception(resultDesc);
						} else {
							// All remaining tags have their text read whether or not a branch
							// matches, so they are expected to carry text only.
							String str = xmlParser.nextText();
							if ("projectid".equals(tag)) {
								info.setProjectId(str);
							} else if ("version".equals(tag)) {
								info.setVersion(str);
							} else if ("operateBehavior".equals(tag)) {
								info.setOperateBehavior(str);
							} else if ("areaId".equals(tag)) {
								info.setAreaId(str);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("authProjects".equals(xmlParser.getName())) {
						// The reference is cleared after adding, so each authProjects element is
						// added exactly once.
						result.add(info);
						info = null;
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads buildinglist records, each holding id and name pairs for area, project, compound,
	 * street, block, unit, floor and room; version fills the max version. resultDesc and error
	 * handling match getAuthorizedProjects, and the log lines carry the same getAuthorizedProjects
	 * label.
	 */
	public ArrayList<LocationInfo> getBuildings(InputStream inputStream) throws Exception{
		ArrayList<LocationInfo> result = null;
		try{
			LocationInfo info = null;
			XmlPullParser xmlParser = createParser(inputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("buildinglist".equals(tag)) {
						info = new LocationInfo();
					} else {
						// container tags carry no value
						if ("list".equals(tag)) {
						} else if ("result".endsWith(tag)) {
						} else if ("resultDesc".equals(tag)) {
							String resultDesc = xmlParser.nextText();
							AppUtils.writeLog("\ngetAuthorizedProjects:\t"+resultDesc+"\n");
							throw new Exception(resultDesc);
						} else {
							String str = xmlParser.nextText();
							if ("areaid".equals(tag)) {
								info.setAreaId(str);
							} else if ("areaName".equals(tag)) {
								info.setAreaName(str);
							} else if ("projectid".equals(tag)) {
								info.setProjectId(str);
							} else if ("projectName".equals(tag)) {
								info.setProjectName(str);
							} else if ("compoundid".equals(tag)) {
								info.setCompoundId(str);
							} else if ("compoundName".equals(tag)) {
								info.setCompoundName(str);
							} else if ("streetid".equals(tag)) {
								info.setStreetId(str);
							} else if ("streetName".equals(tag)) {
								info.setStreetName(str);
							} else if ("blockid".equals(tag)) {
								info.setBlockId(str);
							} else if ("blockName".equals(tag)) {
								info.setBlockName(str);
							} else if ("unitid".equals(tag)) {
								info.setUnitId(str);
							} else if ("unitName".equals(tag)) {
								info.setUnitName(str);
							} else if ("floorid".equals(tag)) {
								info.setFloorId(str);
							} else if ("floorName".equals(tag)) {
								info.setFloorName(str);
							} else if ("roomid".equals(tag)) {
								info.setRoomId(str);
							} else if ("roomName".equals(tag)) {
								info.setRoomName(str);
							} else if ("version".equals(tag)) {
								info.setMaxVersion(str);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("buildinglist".equals(xmlParser.getName())) {
						result.add(info);
						info = null;
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads checkPoints records into PatrolLocation objects. relateType and size go through
	 * Integer.parseInt. A NumberFormatException is not one of the caught types, so it leaves
	 * through the declared throws Exception, as the resultDesc exception does.
	 */
	public ArrayList<PatrolLocation> getCheckPoints(InputStream inputStream) throws Exception{
		ArrayList<PatrolLocation> result = null;
		try{
			PatrolLocation infor = null;
			XmlPullParser xmlParser = createParser(inputStream);
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("checkPoints".equals(tag)) {
						infor = new PatrolLocation();
					} else {
						// container tags carry no value
						if ("list".equals(tag)) {
						} else if ("result".endsWith(tag)) {
						} else if ("resultDesc".equals(tag)) {
							String resultDesc = xmlParser.nextText();
							AppUtils.writeLog("\ngetAuthorizedProjects:\t"+resultDesc+"\n");
							throw new Exception(resultDesc);
						} else {
							String str = xmlParser.nextText();
							if ("locationId".equals(tag)) {
								infor.setLocationId(str);
							} else if ("locationName".equals(tag)) {
								infor.setLocationName(str);
							} else if ("buildingId".equals(tag)) {
								infor.setBuildingId(str);
							} else if ("projectId".equals(tag)) {
								infor.setProjectId(str);
							} else if ("relateType".equals(tag)) {
								infor.setRelativeType(Integer.parseInt(str));
							} else if ("locationDetail".equals(tag)) {
								infor.setLocationDetail(str);
							} else if ("maxVersion".equals(tag)) {
								infor.setVersion(str);
							} else if ("operateBehavior".equals(tag)) {
								infor.setOperateBehavior(str);
							} else if ("size".equals(tag)) {
								infor.setSize(Integer.parseInt(str));
							} else if ("partrolAddressId".equals(tag)) {
								infor.setPartrolAddressId(str);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("checkPoints".equals(xmlParser.getName())) {
						result.add(infor);
						infor = null;
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			AppUtils.writeLog("\ngetAuthorizedProjects:\t"+e.getMessage()+"\n");
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads tbiGoodsCategory records. All exceptions are printed and swallowed. Because the list
	 * is made at the first event, a failure midway returns the records completed before it, and
	 * only a failure before that first event gives null.
	 */
	public ArrayList<StoreGoodInfor> getGoodsCategories(InputStream xmlInputStream) {
		ArrayList<StoreGoodInfor> infors = null;
		StoreGoodInfor infor = null;
		try {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(xmlInputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					infors = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("tbiGoodsCategory".equals(tag)) {
						infor = new StoreGoodInfor();
					} else {
						if (infor != null) {
							if ("categoryName".equals(tag)) {
								infor.setCategoryName(xmlParser.nextText());
							} else if ("categoryId".equals(tag)) {
								infor.setCategoryId(xmlParser.nextText());
							} else if ("parenteId".equals(tag)) {
								infor.setParentId(xmlParser.nextText());
							} else if ("version".equals(tag)) {
								infor.setVersion(xmlParser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("tbiGoodsCategory".equals(xmlParser.getName()) && infor != null) {
						infors.add(infor);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infors;
	}
	
	/**
	 * Reads tbiStockGoods records with the same error rule as getGoodsCategories. maxVersion fills
	 * the version and salePrice the price.
	 */
	public ArrayList<StoreGoodInfor> getStockGoods(InputStream xmlInputStream) {
		ArrayList<StoreGoodInfor> infors = null;
		StoreGoodInfor infor = null;
		try {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(xmlInputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					infors = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if ("tbiStockGoods".equals(tag)) {
						infor = new StoreGoodInfor();
					} else {
						if (infor != null) {
							if ("goodId".equals(tag)) {
								infor.setGoodId(xmlParser.nextText());
							} else if ("goodNo".equals(tag)) {
								infor.setGoodNo(xmlParser.nextText());
							} else if ("goodName".equals(tag)) {
								infor.setGoodName(xmlParser.nextText());
							} else if ("categoryId".equals(tag)) {
								infor.setCategoryId(xmlParser.nextText());
							} else if ("categoryName".equals(tag)) {
								infor.setCategoryName(xmlParser.nextText());
							} else if ("place".equals(tag)) {
								infor.setPlace(xmlParser.nextText());
							} else if ("standard".equals(tag)) {
								infor.setStandard(xmlParser.nextText());
							} else if ("unit".equals(tag)) {
								infor.setUnit(xmlParser.nextText());
							} else if ("comments".equals(tag)) {
								infor.setComments(xmlParser.nextText());
							} else if ("behavior".equals(tag)) {
								infor.setBehavior(xmlParser.nextText());
							} else if ("maxVersion".equals(tag)) {
								infor.setVersion(xmlParser.nextText());
							} else if ("size".equals(tag)) {
								infor.setSize(xmlParser.nextText());
							} else if ("salePrice".equals(tag)) {
								infor.setPrice(xmlParser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("tbiStockGoods".equals(xmlParser.getName()) && infor != null) {
						infors.add(infor);
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infors;
	}
	

    /**
     * Reads tbiProjectGoods records: number fills the good count, and houseId and houseName the
     * store id and name. Errors are swallowed and the list read so far is returned.
     */
    public ArrayList<StoreGoodInfor> parseProjectGoods(InputStream in) {
        ArrayList<StoreGoodInfor> list = null;
        StoreGoodInfor projectGoodInfor = null;
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        list = new ArrayList<StoreGoodInfor>();
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("tbiProjectGoods".equals(nodeName)) {
                            projectGoodInfor = new StoreGoodInfor();
                        } else if (projectGoodInfor != null) {
                            if ("projectId".equals(nodeName)) {
                                projectGoodInfor.setProjectId(parser.nextText());
                            } else if ("projectName".equals(nodeName)) {
                                projectGoodInfor.setProjectName(parser.nextText());
                            } else if ("goodId".equals(nodeName)) {
                                projectGoodInfor.setGoodId(parser.nextText());
                            } else if ("number".equals(nodeName)) {
                                projectGoodInfor.setGoodNumber(parser.nextText());
                            } else if ("price".equals(nodeName)) {
                                projectGoodInfor.setPrice(parser.nextText());
                            } else if ("behavior".equals(nodeName)) {
                                projectGoodInfor.setBehavior(parser.nextText());
                            } else if ("maxVersion".equals(nodeName)) {
                                projectGoodInfor.setVersion(parser.nextText());
                            } else if ("size".equals(nodeName)) {
                                projectGoodInfor.setSize(parser.nextText());
                            } else if ("srgId".equals(nodeName)) {
                                projectGoodInfor.setSrgId(parser.nextText());
                            } else if ("houseId".equals(nodeName)) {
                                projectGoodInfor.setStoreId(parser.nextText());
                            } else if ("houseName".equals(nodeName)) {
                                projectGoodInfor.setStoreName(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("tbiProjectGoods".equals(parser.getName()) && projectGoodInfor != null) {
                            list.add(projectGoodInfor);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads orderDetail records; goodsInfo, otherGoods and comments are stored as raw text. Only
     * parse and read errors are caught, and they return the partial list; other runtime exceptions
     * reach the caller.
     */
    public ArrayList<StoreGoodInfor> parseOrderDetails(InputStream in) {
        ArrayList<StoreGoodInfor> list = null;
        StoreGoodInfor orderDetail = null;
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        list = new ArrayList<StoreGoodInfor>();
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("orderDetail".equals(nodeName)) {
                            orderDetail = new StoreGoodInfor();
                        } else if (orderDetail != null) {
                            if ("taskId".equals(nodeName)) {
                                orderDetail.setTaskId(parser.nextText());
                            } else if ("orderId".equals(nodeName)) {
                                orderDetail.setOrderId(parser.nextText());
                            } else if ("oddNumber".equals(nodeName)) {
                                orderDetail.setOddNumber(parser.nextText());
                            } else if ("submitTime".equals(nodeName)) {
                                orderDetail.setSubmitTime(parser.nextText());
                            } else if ("projectId".equals(nodeName)) {
                                orderDetail.setProjectId(parser.nextText());
                            } else if ("comments".equals(nodeName)) {
                                orderDetail.setComments(parser.nextText());
                            } else if ("otherGoods".equals(nodeName)) {
                                orderDetail.setOtherGoods(parser.nextText());
                            } else if ("goodsInfo".equals(nodeName)) {
                                orderDetail.setGoodsInfor(parser.nextText());
                            } else if ("orderState".equals(nodeName)) {
                                orderDetail.setOddStatus(parser.nextText());
                            } else if ("userId".equals(nodeName)) {
                                orderDetail.setUserId(parser.nextText());
                            } else if ("houseId".equals(nodeName)) {
                                orderDetail.setStoreId(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("orderDetail".equals(parser.getName()) && orderDetail != null) {
                            list.add(orderDetail);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads deviceState records with id, name and code. Every exception is swallowed and the list
     * read so far is returned.
     */
    public ArrayList<DeviceState2> parseDeviceStates(InputStream in) {
        ArrayList<DeviceState2> list = null;
        DeviceState2 deviceState = null;
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        list = new ArrayList<DeviceState2>();
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("deviceState".equals(nodeName)) {
                            deviceState = new DeviceState2();
                        } else if (deviceState != null) {
                            if ("deviceStateId".equals(nodeName)) {
                                deviceState.setDeviceStateId(parser.nextText());
                            } else if ("deviceStateName".equals(nodeName)) {
                                deviceState.setDeviceStateName(parser.nextText());
                            } else if ("deviceStateCode".equals(nodeName)) {
                                deviceState.setDeviceStateCode(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("deviceState".equals(parser.getName()) && deviceState != null) {
                            list.add(deviceState);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads partrolAddressList records into PatrolRecord objects, with submitUserId and
     * submitUserName stored as the user id and name. size uses Integer.parseInt; bad text there is
     * caught by the generic catch, which ends the walk and returns the records completed before
     * it.
     */
    public ArrayList<PatrolRecord> parsePatrolAddresses2(InputStream in) {
        ArrayList<PatrolRecord> list = null;
        PatrolRecord patrolAddress = null;
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        list = new ArrayList<PatrolRecord>();
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("partrolAddressList".equals(nodeName)) {
                            patrolAddress = new PatrolRecord();
                        } else if (patrolAddress != null) {
                            if ("devicePartrolId".equals(nodeName)) {
                                patrolAddress.setDevicePartrolId(parser.nextText());
                            } else if ("devicePartrolName".equals(nodeName)) {
                                patrolAddress.setDevicePartrolName(parser.nextText());
                            } else if ("devicePatrolLocation".equals(nodeName)) {
                                patrolAddress.setDevicePatrolLocation(parser.nextText());
                            } else if ("buildingDetailId".equals(nodeName)) {
                                patrolAddress.setBuildingDetailId(parser.nextText());
                            } else if ("submitUserId".equals(nodeName)) {
                                patrolAddress.setUserId(parser.nextText());
                            } else if ("submitUserName".equals(nodeName)) {
                                patrolAddress.setUserName(parser.nextText());
                            } else if ("submitTime".equals(nodeName)) {
                                patrolAddress.setSubmitTime(parser.nextText());
                            } else if ("maxVersion".equals(nodeName)) {
                                patrolAddress.setVersion(parser.nextText());
                            } else if ("operateBehavior".equals(nodeName)) {
                                patrolAddress.setOperateBehavior(parser.nextText());
                            } else if ("size".equals(nodeName)) {
                                patrolAddress.setSize(Integer.parseInt(parser.nextText()));
                            } else if ("projectId".equals(nodeName)) {
                                patrolAddress.setProjectId(parser.nextText());
                            } else if ("longitude".equals(nodeName)) {
                                patrolAddress.setLongitude(parser.nextText());
                            } else if ("latitude".equals(nodeName)) {
                                patrolAddress.setLatitude(parser.nextText());
                            } else if ("beaconAddress".equals(nodeName)) {
                                patrolAddress.setBeaconAddress(parser.nextText());
                            } else if ("startIndex".equals(nodeName)) {
                                patrolAddress.setStartIndex(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("partrolAddressList".equals(parser.getName())
                                && patrolAddress != null) {
                            list.add(patrolAddress);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 解析设备详情信息
     */
    public DeviceInfo parseDeviceInfo(InputStream in) {
        // Reads one deviceInfo element. At its end tag the object is discarded when both the
        // device id and the device number are empty, so a reply naming no device gives null. Any
        // exception also gives null rather than a partial object.
        DeviceInfo deviceInfo = null;
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(in, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("deviceInfo".equals(nodeName)) {
                            deviceInfo = new DeviceInfo();
                        } else if ("deviceId".equals(nodeName)) {
                            deviceInfo.setDeviceId(parser.nextText());
                        } else if ("deviceNumber".equals(nodeName)) {
                            deviceInfo.setDeviceCode(parser.nextText());
                        } else if ("deviceCode".equals(nodeName)) {
                            deviceInfo.setDeviceNumber(parser.nextText());
                        } else if ("deviceName".equals(nodeName)) {
                            deviceInfo.setDeviceName(parser.nextText());
                        } else if ("devicemModelId".equals(nodeName)) {
                            deviceInfo.setModelId(parser.nextText());
                        } else if ("devicemModelName".equals(nodeName)) {
                            deviceInfo.setModelName(parser.nextText());
                        } else if ("useDate".equals(nodeName)) {
                            deviceInfo.setDeviceInstallationTime(parser.nextText());
                        } else if ("deviceDetail".equals(nodeName)) {
                            deviceInfo.setDeviceDescription(parser.nextText());
                        } else if ("constructUser".equals(nodeName)) {
                            deviceInfo.setDeviceConstructionContrator(parser.nextText());
                        } else if ("linkMan".equals(nodeName)) {
                            deviceInfo.setDeviceContactPerson(parser.nextText());
                        } else if ("concatWay".equals(nodeName)) {
                            deviceInfo.setDeviceContactPersonPhoneNumber(parser.nextText());
                        } else if ("levelName".equals(nodeName)) {
                            deviceInfo.setDeviceChildName(parser.nextText());
                        } else if ("deviceAddress".equals(nodeName)) {
                            deviceInfo.setDeviceAddress(parser.nextText());
                        } else if ("brandName".equals(nodeName)) {
                            deviceInfo.setBrandName(parser.nextText());
                        } else if ("brandId".equals(nodeName)) {
                            deviceInfo.setBrandId(parser.nextText());
                        } else if ("pledgeYear".equals(nodeName)) {
                            deviceInfo.setDeviceExpirationTime(parser.nextText());
                        } else if ("projectName".equals(nodeName)) {
                            deviceInfo.setProjectName(parser.nextText());
                        } else if ("levelId".equals(nodeName)) {
                            deviceInfo.setDeviceLevelId(parser.nextText());
                        } else if ("projectId".equals(nodeName)) {
                            deviceInfo.setProjectId(parser.nextText());
                        } else if ("buildingDetailId".equals(nodeName)) {
                            deviceInfo.setBuildingId(parser.nextText());
                        } else if ("pointId".equals(nodeName)) {
                            deviceInfo.setLocationId(parser.nextText());
                        } else if ("cityId".equals(nodeName)) {
                            deviceInfo.setCityId(parser.nextText());
                        } else if ("parentDeviceName".equals(nodeName)) {
                            deviceInfo.setParentName(parser.nextText());
                        } else if ("parentDeviceId".equals(nodeName)) {
                            deviceInfo.setParentId(parser.nextText());
                        } else if ("cityName".equals(nodeName)) {
                            deviceInfo.setCityName(parser.nextText());
                        } else if ("sysId".equals(nodeName)) {
                            deviceInfo.setDeviceSystemId(parser.nextText());
                        } else if ("locationId".equals(nodeName)) {
                            deviceInfo.setEngioneRoomId(parser.nextText());
                        } else if ("isCheck".equals(nodeName)) {
                        } else if ("isDis".equals(nodeName)) {
                        } else if ("deviceState".equals(nodeName)) {
                        } else if ("hasFiles".equals(nodeName)) {
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("deviceInfo".equals(parser.getName())) {
                            // This check runs only at the deviceInfo end tag, after every field
                            // inside it has been applied.
                            if(AppUtils.isEmpty(deviceInfo.getDeviceId())&&AppUtils.isEmpty(deviceInfo.getDeviceNumber())){
                                deviceInfo = null;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return deviceInfo;
    }

    /**
     * Reads standardTemplateLogInfo records. The list exists only after a list tag, and a record
     * is added only when both the list and the record exist. Every other tag's text is read, and
     * parse or read failures give null.
     */
    public ArrayList<TemplateTask> parseStandardTemplateLogs(InputStream in) {
        ArrayList<TemplateTask> list = null;
        TemplateTask standardTemplateLogInfo = null;
        String value = null;
        XmlPullParser parser;
        try {
            parser = createParser(in);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("list".equals(nodeName)) {
                            list = new ArrayList<TemplateTask>();
                        } else if ("standardTemplateLogInfo".equals(nodeName)) {
                            standardTemplateLogInfo = new TemplateTask();
                        } else {
                            value = parser.nextText();
                            if ("jobId".equals(nodeName)) {
                                standardTemplateLogInfo.setJobId(value);
                            } else if ("templateId".equals(nodeName)) {
                                standardTemplateLogInfo.setTemplateId(value);
                            } else if ("type".equals(nodeName)) {
                                standardTemplateLogInfo.setType(value);
                            } else if ("version".equals(nodeName)) {
                                standardTemplateLogInfo.setVersion(value);
                            } else if ("maxVersion".equals(nodeName)) {
                                standardTemplateLogInfo.setMaxVersion(value);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("standardTemplateLogInfo".equals(parser.getName())
                                && list != null && standardTemplateLogInfo != null) {
                            list.add(standardTemplateLogInfo);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Reads crmTaskBean records into FeedbackOrder objects, returning null for a null stream or a
     * reply without crmTaskBeans. The breaks inside the if blocks leave the switch, so a container
     * or record tag is never read as a field, and tags before the first record are skipped.
     */
    public List<FeedbackOrder> parseCrmTasks(InputStream in)
            throws IOException,
            XmlPullParserException {
        List<FeedbackOrder> taskList = null;
        FeedbackOrder task = null;
        if (null != in) {
            XmlPullParser parser = createParser(in);
            // 第一个事件类型
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                String nodeValue = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if (nodeName.equals("crmTaskBeans")) {
                            taskList = new ArrayList<FeedbackOrder>();
                            break;
                        }
                        if (nodeName.equals("crmTaskBean")) {
                            task = new FeedbackOrder();
                            break;
                        }
                        if (null == task) {
                            break;
                        }
                        nodeValue = parser.nextText();
                        if (nodeName.equals("recordId")) {
                            task.setFeedbackOrderId(nodeValue);
                        } else if (nodeName.equals("recordNum")) {
                            task.setFeedbackOrderCode(nodeValue);
                        } else if (nodeName.equals("questionType")) {
                            task.setFeedbackClassifyId(nodeValue);
                        } else if (nodeName.equals("questionTypeName")) {
                            task.setFeedbackClassifyName(nodeValue);
                        } else if (nodeName.equals("recordDesc")) {
                            task.setTaskDesc(nodeValue);
                        } else if (nodeName.equals("emergencyLevel")) {
                            task.setEmergencyLevelId(nodeValue);
                        } else if (nodeName.equals("emergencyLevelName")) {
                            task.setEmergencyLevelName(nodeValue);
                        } else if (nodeName.equals("operateDate")) {
                            task.setSubmitDate(nodeValue);
                        } else if (nodeName.equals("operator")) {
                            task.setSubmitterName(nodeValue);
                        } else if (nodeName.equals("customerName")) {
                            task.setCustomerName(nodeValue);
                        } else if (nodeName.equals("contactNumber")) {
                            task.setContactPhone(nodeValue);
                        } else if (nodeName.equals("projectName")) {
                            task.setProjectName(nodeValue);
                        } else if (nodeName.equals("location")) {
                            task.setLocation(nodeValue);
                        } else if (nodeName.equals("ownerid")) {
                            task.setOwnerId(nodeValue);
                        } else if (nodeName.equals("ownerName")) {
                            task.setOwnerName(nodeValue);
                        } else if (nodeName.equals("buildingId")) {
                            task.setBuildingId(nodeValue);
                        } else if (nodeName.equals("projectId")) {
                            task.setProjectId(nodeValue);
                        } else if (nodeName.equals("processLimit")) {
                            task.setProcessLimited(nodeValue);
                        } else if (nodeName.equals("appointmentName")) {
                            task.setAppointmentMode(nodeValue);
                        } else if (nodeName.equals("appointmentDate")) {
                            task.setAppointmentDate(nodeValue);
                        } else if (nodeName.equals("typeReportName")) {
                            try {
                                // typeReportName is parsed as an int feedback type; non-numeric
                                // text is printed and the field keeps its value. type, takeOrder
                                // and state below follow the same rule.
                                task.setFeedbackType(Integer.parseInt(nodeValue));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (nodeName.equals("maxVersion")) {
                            task.setLastVersion(nodeValue);
                        } else if (nodeName.equals("type")) {
                            try {
                                task.setTaskType(Integer.parseInt(nodeValue));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (nodeName.equals("takeOrder")) {
                            // 是否接单
                            try {
                                task.setCanOrder(Integer.parseInt(nodeValue));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (nodeName.equals("state")) {
                            //状态
                            try {
                                task.setState(Integer.parseInt(nodeValue));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (nodeName.equals("size")) {
                            task.setSize(nodeValue);
                        } else if (nodeName.equals("currid")) {
                            task.setCurrId(nodeValue);
                        } else if (nodeName.equals("currName")) {
                            task.setCurrName(nodeValue);
                        } else if (nodeName.equals("mtainTaskId")) {
                            task.setRepairOrderId(nodeValue);
                        } else if (nodeName.equals("adminNames")) {
                            task.setRegulator(nodeValue);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("crmTaskBean")) {
                            taskList.add(task);
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        return taskList;
    }


	/**
	 * Reads crmTaskDetail records into FeedbackRecord objects. The list is made at
	 * crmDealRecordBeans, and every other tag's text is read. A non-numeric state is printed and
	 * skipped.
	 */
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
					feedbackRecords = new ArrayList<FeedbackRecord>();
				} else if (name.equals("crmTaskDetail")) {
					feedbackRecord = new FeedbackRecord();
				} else {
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
			event = parser.next();
		}

		return feedbackRecords;
	}
	
	/**
	 * Reads user records under userBeans into FeedbackUser objects with id, name, project and
	 * type. Every tag other than the two containers has its text read.
	 */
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
	
	/**
	 * Reads deviceCheckTask records into InspectTask objects and closes the stream after a
	 * complete walk. The integer fields sampleRate, helpUserFlag, taskCategory and taskSource are
	 * guarded: bad text is printed and the field left unset.
	 */
	public ArrayList<InspectTask> parseDeviceCheckTasks(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<InspectTask> patrolTasks = null;
		InspectTask patrolTask = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(is, "utf-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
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
						// The same text fills both userId and currId, so the two start out equal.
						String strUserId = parser.nextText();
						patrolTask.setUserId(strUserId);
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
					
					patrolTasks.add(patrolTask);
				}
				break;
			}
			event = parser.next();
		}
		is.close();
		return patrolTasks;
	}
	
	/**
	 * Reads deviceCheckRecord records into PatrolTask objects; a null stream gives null without
	 * parsing. currId and currName fill the user id and name, and submitTime fills the final time.
	 * The stream is closed after a complete walk.
	 */
	public ArrayList<PatrolTask> parseDeviceCheckItems(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<PatrolTask> patrolTasks = null;
		PatrolTask patrolTask = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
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
	
	/**
	 * Reads recordFiles records into TaskAttachment objects, with recordId as the task-detail id.
	 * Field tags are applied without a record guard, so they are expected inside a recordFiles
	 * element. The stream is neither null-checked nor closed.
	 */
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
				if (parser.getName().equals("recordFiles")) {
					attachment = new TaskAttachment();
				}
				
				if (parser.getName().equals("recordId")) {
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
	
	/**
	 * Reads a single ServerResult. Either a projectDeviceLog or a result start tag begins a fresh
	 * object, so the last such element decides what is returned. Returns null for a null stream or
	 * when neither tag appears, and closes the stream after a complete walk.
	 */
	public ServerResult parseProjectDeviceLog(InputStream is) throws IOException, XmlPullParserException {
		ServerResult version = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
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
	
	/**
	 * Reads standard records into PatrolTask objects, with maxVersion filling the version. Closes
	 * the stream after a complete walk.
	 */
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
	
	/**
	 * Packs the last result and comment texts into a JSON object under those two keys, using ""
	 * for either one that is absent, and returns its text. A null stream gives null, and a JSON
	 * failure gives "".
	 */
	public String parseResultToJson(InputStream is) throws IOException, XmlPullParserException {
		String json = null;
		if (is != null) {
			XmlPullParser parser = createParser(is);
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
	 * Returns the last state as an int, or 0 when it is absent. Non-numeric text throws inside the
	 * try, is logged, and leaves the value read before it.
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

	/**
	 * Reads the taskSource layout into CheckableItem objects with id, name, code and description.
	 * Any exception yields null, not a partial list.
	 */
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
	

	/**
	 * 解析被整改人信息
	 * @param stream
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public ArrayList<TaskChecker> parseCheckedList(InputStream stream) throws IOException, XmlPullParserException {
		// Reads checkedList records into TaskChecker objects: verificationId fills the task id,
		// rectificateTime the submit time and isSub the relationship. Returns null for a null
		// stream.
		ArrayList<TaskChecker> taskCheckers = null;
		TaskChecker taskChecker = null;
		if (stream != null) {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					taskCheckers = new ArrayList<TaskChecker>();
					break;
				case XmlPullParser.START_TAG:
					if ("checkedList".equals(parser.getName())) {
						taskChecker = new TaskChecker();
					}
					if (taskChecker != null) {
						if ("verificationId".equals(parser.getName())) {
							taskChecker.setTaskId(parser.nextText());
						} else if ("checkedUser".equals(parser.getName())) {
							taskChecker.setCheckerName(parser.nextText());
						} else if ("userId".equals(parser.getName())) {
							taskChecker.setCheckerId(parser.nextText());
						} else if ("rectificateTime".equals(parser.getName())) {
							taskChecker.setSubmitTime(parser.nextText());
						} else if ("status".equals(parser.getName())) {
							taskChecker.setCheckStatus(parser.nextText());
						} else if ("isSub".equals(parser.getName())) {
							taskChecker.setRelationship(String.valueOf(parser.nextText()));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("checkedList".equals(parser.getName())) {
						taskCheckers.add(taskChecker);
					}
					break;
				}
				eventType = parser.next();
			}
		}
		return taskCheckers;
	}
	
	/**
	 * 解析餐查询服务器的最新维修类别接口返回的数据
	 * 
	 * @param input
	 *            xml格式的数据
	 * @return 返回维修类别
	 */
	public ArrayList<StoreGoodInfor> parseMaintainCates(InputStream input) {
		// Reads MaintainCate records into StoreGoodInfor objects, keeping only the store id and
		// name, the project id and the version. All exceptions are swallowed and the list read so
		// far is returned.
		ArrayList<StoreGoodInfor> list = null;

		StoreGoodInfor storeGood = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(input, "utf-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<StoreGoodInfor>();
					break;
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if ("MaintainCate".equals(tagName)) {
						storeGood = new StoreGoodInfor();
					} else if (null != storeGood) {
						if ("houseId".equals(tagName)) {
							storeGood.setStoreId(parser.nextText());
						} else if ("houseName".equals(tagName)) {
							storeGood.setStoreName(parser.nextText());
						} else if ("projectId".equals(tagName)) {
							storeGood.setProjectId(parser.nextText());
						} else if ("maxVersion".equals(tagName)) {
							storeGood.setVersion(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("MaintainCate".equals(parser.getName())) {
						if (null != storeGood)
							list.add(storeGood);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return list;
	}
	/**
	 * 获取检查单Id
	 * @param stream
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public String parseValidateTaskIds(InputStream stream) throws IOException, XmlPullParserException {
		// Returns the last validateTaskIds text, or "" when the stream is null or the tag is
		// absent. Errors propagate.
		String taskId = "";
		if (stream != null) {
			XmlPullParser parser = createParser(stream);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("validateTaskIds".equals(parser.getName())) {
						taskId = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
		}
		return taskId;
	}
	
	/**
	 * 解析快递柜数据列表
	 * @param stream
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public ArrayList<ExpressDelivery> parseExpressList(InputStream stream) throws IOException, XmlPullParserException {
		// Reads express records into ExpressDelivery objects. stateId goes through Integer.valueOf
		// without a guard, so non-numeric text throws NumberFormatException out of the method. The
		// current record is cleared after adding, so tags between records are ignored.
		ArrayList<ExpressDelivery> data=null;
		ExpressDelivery currentData=null;
		if (stream != null) {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName=null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					data=new ArrayList<ExpressDelivery>();
					break;
				case XmlPullParser.START_TAG:
					tagName=parser.getName();
					if ("express".equals(tagName)) {
						currentData=new ExpressDelivery();
					}else if(null != currentData){
						if ("createDate".equals(tagName)) {
							currentData.setOrderTime(parser.nextText());
						} else if ("expressId".equals(tagName)) {
							currentData.setDeliveryId(parser.nextText());
						}  else if ("expressName".equals(tagName)) {
							currentData.setDeliveryName(parser.nextText());
						}
						else if ("expressNo".equals(tagName)) {
							currentData.setDeliveryNo(parser.nextText());
						}
						else if ("owerAddr".equals(tagName)) {
							currentData.setOwerAddr(parser.nextText());
						} 
						else if ("owerName".equals(tagName)) {
							currentData.setHouseHoldName(parser.nextText());
						}
						else if ("owerPhone".equals(tagName)) {
							currentData.setHouseHoldPhoneNum(parser.nextText());
						}
						else if ("stateId".equals(tagName)) {
							String id=parser.nextText();
							currentData.setDeliveryStatus(Integer.valueOf(id));
						}
						else if ("pageSize".equals(tagName)) {
							// pageSize is ignored
						} else if ("expressTypeId".equals(tagName)) {
							currentData.setDeliveryType(parser.nextText());
						} else if ("projectid".equals(tagName)) {
							currentData.setProjectId(parser.nextText());
						}
					}
				    break;
				case XmlPullParser.END_TAG:
					if ("express".equals(parser.getName())&&currentData!=null) {
						data.add(currentData);
						currentData=null;
					}
					break;
				}
				eventType = parser.next();
			}
		}
		return data;
	}
	/**
	 * 获取操作信息，result和errMsg（错误信息）
	 * @param stream
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public OperationResult parseListResult(InputStream stream) throws IOException,
			XmlPullParserException {
		// Builds an OperationResult when a list tag appears and fills result and msg only after
		// that point. Without a list tag, or for a null stream, it returns null. A non-numeric
		// result throws NumberFormatException to the caller.
		OperationResult result = null;
		if (null != stream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(stream, "utf-8");
			String tagname = "";
			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagname = xmlParser.getName();
					if ("list".equals(tagname)) {
						result = new OperationResult();
					}
					
					if (null != result) {
						if ("result".equals(tagname)) {
							result.result = Integer.valueOf(xmlParser
									.nextText());
						} else if ("msg".equals(tagname)) {
							result.errMsg = xmlParser.nextText();
						}
					}
					break;
				default:
					break;
				}
				event = xmlParser.next();
			}
		}
		return result;
	}
	
	/**
	 * 解析快递原因列表
	 */
	public ArrayList<ReasonItem> parseExpressReasons(InputStream stream)
			throws IOException, XmlPullParserException {
		// Reads express records as ReasonItem values, setting the public reasonId and reasonStr
		// fields directly.
		ArrayList<ReasonItem> reasonList = null;
		ReasonItem item = null;
		XmlPullParser parser;
		if (null != stream) {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, "utf-8");
			int eventType = parser.getEventType();
			String tagName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					reasonList = new ArrayList<ReasonItem>();
					break;
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if ("express".equals(tagName)) {
						item = new ReasonItem();
					} else if (item != null) {
						if ("reasonId".equals(tagName)) {
							item.reasonId = parser.nextText();
						} else if ("reasonStr".equals(tagName)) {
							item.reasonStr = parser.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("express".equals(parser.getName()) && null != item) {
						reasonList.add(item);
					}
					break;
				}
				eventType = parser.next();
			}
		}
		return reasonList;
	}
	
	/**
	 * 获取操作信息，返回result
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public String parseResultText(InputStream stream) throws IOException,
			XmlPullParserException {
		// Returns the last result text; null when the stream is null or the tag is absent, whereas
		// parseResultText2 gives "" in that case.
		String result = null;
		if (null != stream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(stream, "utf-8");
			String tagname = "";
			int event = xmlParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagname = xmlParser.getName();
					if ("result".equals(tagname)) {
						result = xmlParser.nextText();
					}
					break;
				default:
					break;
				}
				event = xmlParser.next();
			}
		}
		return result;
	}
	
	/**
	 * 获取访客通行证列表
	 * @param inputStream XML数据
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public List<VistorPass> parseVisitPassList(InputStream inputStream)
			throws IOException, XmlPullParserException {
		// Reads visitPass records. The list is created before anything else, so even a null stream
		// gives an empty list, never null. The stream is closed after a complete walk. The reason
		// is read from visitReason here, while parseVisitPass reads vistorReason.
		List<VistorPass> list = new ArrayList<VistorPass>();
		VistorPass pass = null;
		if (null != inputStream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			String tagName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xmlParser.getName();
					if ("visitPass".equals(tagName)) {
						pass = new VistorPass();
					} else if (null != pass) {
						if ("visitId".equals(tagName)) {
							pass.setVistorId(xmlParser.nextText());
						} else if ("state".equals(tagName)) {
							int state = 0;
							try {
								// A non-numeric state is printed, and the pass keeps its default
								// state because setState is not reached.
								state = Integer.parseInt(xmlParser.nextText());
								pass.setState(state);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if ("createDate".equals(tagName)) {
							pass.setStartTime(xmlParser.nextText());
						} else if ("availDate".equals(tagName)) {
							pass.setEndTime(xmlParser.nextText());
						} else if ("vistorName".equals(tagName)) {
							pass.setVistorName(xmlParser.nextText());
						} else if ("visitReason".equals(tagName)) {
							pass.setReason(xmlParser.nextText());
						} else if ("ownerName".equals(tagName)) {
							pass.setOwnerName(xmlParser.nextText());
						} else if ("actionId".equals(tagName)) {
							pass.setActionId(xmlParser.nextText());
						} else if ("actionName".equals(tagName)) {
							pass.setActionName(xmlParser.nextText());
						} else if ("address".equals(tagName)) {
							pass.setAddress(xmlParser.nextText());
						} else if ("passTime".equals(tagName)) {
							pass.setPassTime(xmlParser.nextText());
						}

					}
					break;
				case XmlPullParser.END_TAG:
					if ("visitPass".equals(xmlParser.getName())) {
						if (null != pass) {
							list.add(pass);
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
			inputStream.close();
		}
		return list;
	}
	
	/**
	 * 获取访客通行证详情
	 * @param inputStream XML数据
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public VistorPass parseVisitPass(InputStream inputStream)
			throws IOException, XmlPullParserException {
		// Reads one visitPass element with more fields than the list form, such as the counts,
		// history, project, phone and code path. Each visitPass start tag begins a new object, so
		// with several the last is returned; null when none appears or the stream is null.
		VistorPass pass = null;
		if (null != inputStream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			String tagName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xmlParser.getName();
					if ("visitPass".equals(tagName)) {
						pass = new VistorPass();
					} else if (null != pass) {
						if ("visitId".equals(tagName)) {
							pass.setVistorId(xmlParser.nextText());
						} else if ("state".equals(tagName)) {
							int state = 0;
							try {
								state = Integer.parseInt(xmlParser.nextText());
								pass.setState(state);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if ("createDate".equals(tagName)) {
							pass.setStartTime(xmlParser.nextText());
						} else if ("availDate".equals(tagName)) {
							pass.setEndTime(xmlParser.nextText());
						} else if ("vistorName".equals(tagName)) {
							pass.setVistorName(xmlParser.nextText());
						} else if ("vistorReason".equals(tagName)) {
							pass.setReason(xmlParser.nextText());
						} else if ("ownerName".equals(tagName)) {
							pass.setOwnerName(xmlParser.nextText());
						} else if ("actionId".equals(tagName)) {
							pass.setActionId(xmlParser.nextText());
						} else if ("actionName".equals(tagName)) {
							pass.setActionName(xmlParser.nextText());
						} else if ("address".equals(tagName)) {
							pass.setAddress(xmlParser.nextText());
						} else if ("passTime".equals(tagName)) {
							pass.setPassTime(xmlParser.nextText());
						} else if ("availNumber".equals(tagName)) {
							int count = 0;
							try {
								count = Integer.parseInt(xmlParser.nextText());
								pass.setAvaliableCount(count);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if ("leftCount".equals(tagName)) {
							int count = 0;
							try {
								count = Integer.parseInt(xmlParser.nextText());
								pass.setLeftCount(count);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if ("actionHistories".equals(tagName)) {
							pass.setActionHistories(xmlParser.nextText());
						} else if ("projectName".equals(tagName)) {
							pass.setProject(xmlParser.nextText());
						} else if ("phone".equals(tagName)) {
							pass.setPhone(xmlParser.nextText());
						} else if ("url".equals(tagName)) {
							pass.setCodePath(xmlParser.nextText());
						} 

					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
			inputStream.close();
		}
		return pass;
	}
	
	/**
	 * 解析产品模块列表
	 */
	public List<IdentifiedItem> parseProductModules(InputStream inputStream)
			throws IOException, XmlPullParserException {
		// Reads productModule records as id and name pairs. The list is created up front, so a
		// null stream gives an empty list.
		IdentifiedItem item = null;
		List<IdentifiedItem> list = new ArrayList<IdentifiedItem>();
		if (null != inputStream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			String tagName = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xmlParser.getName();
					if ("productModule".equals(tagName)) {
						item = new IdentifiedItem();
					} else if (item != null) {
						if ("productModuleId".equals(tagName)) {
							item.setId(xmlParser.nextText());
						} else if ("productModuleName".equals(tagName)) {
							item.setName(xmlParser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("productModule".equals(xmlParser.getName())) {
						if (null != item) {
							list.add(item);
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
			inputStream.close();
		}
		return list;
	}
	/**
	 * 解析系统模块列表
	 */
	public List<IdentifiedItem> parseSystemModules(InputStream inputStream)
			throws IOException, XmlPullParserException {
		// Works like parseProductModules for systemModule records, except the list is made only at
		// a list tag, so a null stream or a reply without list gives null.
		IdentifiedItem item = null;
		List<IdentifiedItem> list = null;
		if (null != inputStream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			String tagName = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xmlParser.getName();
					if ("list".equals(tagName)) {
						list = new ArrayList<IdentifiedItem>();
					} else if ("systemModule".equals(tagName)) {
						item = new IdentifiedItem();
					} else if (item != null) {
						if ("systemModuleId".equals(tagName)) {
							item.setId(xmlParser.nextText());
						} else if ("systemModuleName".equals(tagName)) {
							item.setName(xmlParser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("systemModule".equals(xmlParser.getName())) {
						if (null != item) {
							list.add(item);
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
			inputStream.close();
		}
		return list;
	}
	
	/**
	 * 访客通行证投诉事由列表
	 * @param inputStream XML数据
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public List<IdentifiedItem> parseVisitPassIds(InputStream inputStream)
			throws IOException, XmlPullParserException {
		// Reads visitPass records as id and reason pairs (visitId and vistorReason) into a list
		// created up front. The stream is closed after a complete walk.
		List<IdentifiedItem> list = new ArrayList<IdentifiedItem>();
		IdentifiedItem item = null;
		if (null != inputStream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			String tagName = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xmlParser.getName();
					if ("visitPass".equals(tagName)) {
						item = new IdentifiedItem();
					} else if (item != null) {
						if ("visitId".equals(tagName)) {
							item.setId(xmlParser.nextText());
						} else if ("vistorReason".equals(tagName)) {
							item.setName(xmlParser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("visitPass".equals(xmlParser.getName())) {
						if (null != item) {
							list.add(item);
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
			inputStream.close();
		}
		return list;
	}
	
	/**
	 * 解析添加访客通行证返回结果
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 */
	public Bundle parseVisitPassResult(InputStream inputStream) throws IOException, XmlPullParserException {
		// Returns a Bundle with an int result and, while the pass is kept, a serializable
		// VistorPass under the key VistorPass. For a null stream the bundle is empty and has no
		// result key. Otherwise result starts at 0 and the pass is filled from the tags that
		// follow.
		Bundle bundle = new Bundle();
		if (null != inputStream) {
			VistorPass pass = new VistorPass();
			int result = 0;
			bundle.putInt("result", result);
			XmlPullParser xmlPullParser = createParser(inputStream);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagStr = xmlPullParser.getName();
					if (tagStr.equals("result")) {
						try {
							int opResult = Integer.parseInt(xmlPullParser.nextText());
							bundle.putInt("result", opResult);
							// only a result of 1 keeps the parsed pass
							if (opResult != 1) {
								// Dropping the reference stops later tags from filling or storing
								// the pass, but a VistorPass entry put before the result tag stays
								// in the bundle.
								pass = null;
							}
						} catch (NumberFormatException e) {
							// A non-numeric result is printed; the bundle keeps its previous
							// result and the pass stays in use.
							e.printStackTrace();
						}
					} else if (pass != null) {
						if ("ownerName".equals(tagStr)) {
							pass.setOwnerName(xmlPullParser.nextText());
						} else if ("phone".equals(tagStr)) {
							pass.setPhone(xmlPullParser.nextText());
						} else if ("availDate".equals(tagStr)) {
							pass.setEndTime(xmlPullParser.nextText());
						} else if ("createDate".equals(tagStr)) {
							pass.setStartTime(xmlPullParser.nextText());
						} else if ("address".equals(tagStr)) {
							pass.setAddress(xmlPullParser.nextText());
						} else if ("vistorName".equals(tagStr)) {
							pass.setVistorName(xmlPullParser.nextText());
						} else if ("vistorReason".equals(tagStr)) {
							pass.setReason(xmlPullParser.nextText());
						}  else if ("url".equals(tagStr)) {
							pass.setCodePath(xmlPullParser.nextText());
						} else if ("availNumber".equals(tagStr)) {
							int count = 0;
							try {
								count = Integer.parseInt(xmlPullParser.nextText());
								pass.setAvaliableCount(count);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}

						// The entry is written again on every start tag while the pass exists,
						// matched or not, so the key appears at the first start tag other than
						// result, the root included.
						bundle.putSerializable("VistorPass", pass);
					}
					break;
				}
				eventType=xmlPullParser.next();
			}
		}
		return bundle;
	}
	/**
	 * 解析结果码
	 * @param inputStream XML数据
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public int parseResultCode(InputStream inputStream) throws IOException, XmlPullParserException {	
		// Returns the last result as an int, or 0 for a null stream or when there is no result.
		// Integer.valueOf is not guarded here, so non-numeric text throws NumberFormatException to
		// the caller.
		int code = 0;
		if (null != inputStream) {
			XmlPullParser xmlParser = createParser(inputStream);
			int eventType = xmlParser.getEventType();
			String tagName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xmlParser.getName();
					if (tagName.equals("result")) {
						code = Integer.valueOf(xmlParser.nextText());
					}
					break;
				}
				eventType = xmlParser.next();
			}
		}
		return code;
	}
	

	// 解析任务关闭原因
	public ArrayList<CloseReason> parseCloseReasons(InputStream is) {
		// Reads the taskSource layout into CloseReason objects with id, code, state and name. The
		// list is handed over only after the whole walk, so any parse or read failure gives null
		// rather than a partial list; a null stream also gives null.
		ArrayList<CloseReason> result = null;

		if (null == is) {
			return null;
		}
		try {
			XmlPullParser parser = createParser(is);
			int type = parser.getEventType();
			CloseReason cr = null;
			ArrayList<CloseReason> parsed = null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					parsed = new ArrayList<CloseReason>();
					break;

				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("taskSource".equals(tagName)) {
						cr = new CloseReason();
					} else if ("detailid".equals(tagName)) {
						cr.setCloseReasonId(parser.nextText());
					} else if ("detailCode".equals(tagName)) {
						cr.setCloseReasonCode(parser.nextText());
					} else if ("state".equals(tagName)) {
						cr.setCloseReasonState(parser.nextText());
					} else if ("detailName".equals(tagName)) {
						cr.setCloseReasonName(parser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					if ("taskSource".equals(parser.getName())
							&& null != cr) {
						parsed.add(cr);
					}
					break;
				}
				type = parser.next();
			}
			// Assigning only after the loop is what keeps partial results from reaching the caller
			// when parsing fails.
			result = parsed;

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// 解析flag
	public String parseFlag(InputStream is) throws IOException,
			XmlPullParserException {
		// Returns the last flag text, or null for a null stream or when there is no flag. Errors
		// propagate.
		String flag = null;

		if (null == is) {
			return null;
		}
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, "utf-8");
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if ("flag".equals(tagName)) {
					flag = parser.nextText();
				}
				break;
			}
			type = parser.next();
		}
		return flag;
	}

	// 解析巡检点的关联单位
	public List<PatrolPoint> parseRelationInfos(InputStream is) {
		// Reads qpiRelationInfo records into PatrolPoint objects: devicePatrolId and
		// devicePatrolName become the duty location, uid the qpi id and jobId the position. As in
		// parseCloseReasons, the list is returned only after a complete walk, so failures give
		// null.
		List<PatrolPoint> result = null;
		if (null == is) {
			return null;
		}
		try {
			XmlPullParser parser = createParser(is);
			int type = parser.getEventType();
			PatrolPoint ri = null;
			List<PatrolPoint> parsed = null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					parsed = new ArrayList<PatrolPoint>();
					break;

				case XmlPullParser.START_TAG:
					if ("qpiRelationInfo".equals(parser.getName())) {
						ri = new PatrolPoint();
					}
					if (null != ri) {
						if ("devicePatrolId".equals(parser.getName())) {
							ri.setDutyLocationId(parser.nextText());
						} else if ("uid".equals(parser.getName())) {
							ri.setQpiId(parser.nextText());
						} else if ("projectId".equals(parser.getName())) {
							ri.setProjectId(parser.nextText());
						} else if ("jobId".equals(parser.getName())) {
							ri.setPositionId(parser.nextText());
						} else if ("devicePatrolName".equals(parser.getName())) {
							ri.setDutyLocationName(parser.nextText());
						} else if ("longitude".equals(parser.getName())) {
							ri.setLongitude(parser.nextText());
						} else if ("latitude".equals(parser.getName())) {
							ri.setLatitude(parser.nextText());
						} else if ("beaconAddress".equals(parser.getName())) {
							ri.setCheckPointBeaconAddress(parser.nextText());
						} else if ("totalCount".equals(parser.getName())) {
							ri.setTotalCount(parser.nextText());
						} else if ("startIndex".equals(parser.getName())) {
							ri.setStartIndex(parser.nextText());
						} else if ("locationDetailNames".equals(parser.getName())) {
							ri.setLocationDetial(parser.nextText());
						} else if ("maxVersion".equals(parser.getName())) {
							ri.setMaxVersion(parser.nextText());
						} else if ("state".equals(parser.getName())) {
							ri.setStatus(parser.nextText());
						}else if ("relationId".equals(parser.getName())) {
							ri.setRelationId(parser.nextText());
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if ("qpiRelationInfo".equals(parser.getName())
							&& null != ri) {
						parsed.add(ri);
					}
					break;
				}
				type = parser.next();
			}
			result = parsed;

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads location records and closes the stream after a complete walk. Returns null only for a
	 * null stream, and an empty list when no location appears. The current record is cleared after
	 * adding, and opera fills the operation field.
	 */
	public ArrayList<LocationRecord> parseLocations(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<LocationRecord> locations = null;
		// The list is made up front and replaced by null only in the null-stream branch.
		locations = new ArrayList<LocationRecord>();

		if (null != is) {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(is, "utf-8"); 
			String name = null;
			LocationRecord location = null;

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if ("location".equals(name)) {
						location = new LocationRecord();
					} else if ("locationId".equals(name)) {
						location.setLocationId(parser.nextText());
					} else if ("locationCode".equals(name)) {
						location.setLocationCode(parser.nextText());
					} else if ("locationName".equals(name)) {
						location.setLocationName(parser.nextText());
					} else if ("version".equals(name)) {
						location.setVersion(parser.nextText());
					} else if ("sysId".equals(name)) {
						location.setSysId(parser.nextText());
					} else if ("minVersion".equals(name)) {
						location.setMinVersion(parser.nextText());
					} else if ("maxVersion".equals(name)) {
						location.setMaxVersion(parser.nextText());
					} else if ("opera".equals(name)) {
						location.setOperation(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if ("location".equals(name) && null != location) {
						locations.add(location);
						location = null;
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();
		} else {
			locations = null;
		}
		return locations;
	}
	
	/**
	 * Reads vacationRecord elements into LeaveApproval objects. Closes the stream after a complete
	 * walk and gives null for a null stream.
	 */
	public ArrayList<LeaveApproval> parseVacationRecords(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<LeaveApproval> vacationRecords = null;
		vacationRecords = new ArrayList<LeaveApproval>();

		if (null != is) {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(is, "utf-8"); 
			String name = null;
			LeaveApproval vacationRecord = null;

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName(); 
					if ("vacationRecord".equals(name)) {
						vacationRecord = new LeaveApproval();
						// Every record starts with approve status 1 before its fields are read,
						// and no tag here changes it.
						vacationRecord.setApproveStatus(1);
					} else if ("rectId".equals(name)) {
						vacationRecord.setApproveId(parser.nextText());
					} else if ("submitTime".equals(name)) {
						String submitTime = parser.nextText().toString();
						// submitTime is parsed and then formatted with the same pattern, which
						// normalises the text: single-digit month, day or time fields come back
						// zero-padded. Text that does not fit the pattern is kept as received.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
						long millis;
						try {
							millis = format.parse(submitTime).getTime();
							vacationRecord.setApproveTime(format.format(new Date(millis)));
						} catch (ParseException e) {
							vacationRecord.setApproveTime(submitTime);
							e.printStackTrace();
						}
					} else if ("beginTime".equals(name)) {
						vacationRecord.setLeaveStart(parser.nextText().toString());
					} else if ("endTime".equals(name)) {
						vacationRecord.setLeaveEnd(parser.nextText().toString());
					} else if ("vacationDay".equals(name)) {
						vacationRecord.setLeaveDays(parser.nextText());
					} else if ("vacationTypeName".equals(name)) {
						vacationRecord.setLeaveType(parser.nextText());
					} else if ("submitUserName".equals(name)) {
						vacationRecord.setPersonName(parser.nextText());
					} else if ("submitUserRealName".equals(name)) {
						vacationRecord.setPersonRealName(parser.nextText());
					} else if ("projectName".equals(name)) {
						vacationRecord.setPersonProject(parser.nextText());
					} else if ("jobName".equals(name)) {
						vacationRecord.setPersonPosition(parser.nextText());
					} 
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();

					if ("vacationRecord".equals(name)
							&& null != vacationRecord) {
						vacationRecords.add(vacationRecord);
						vacationRecord = null;
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();
		} else {
			vacationRecords = null;
		}
		return vacationRecords;
	}
	
	/**
	 * Reads one xmlBean into a LeaveRequest with status and record id; null for a null stream or
	 * when there is no xmlBean. Unlike parseSignInInfo it reads only the two matched tags, and it
	 * leaves the stream open.
	 */
	public LeaveRequest parseRecordResult(InputStream is) throws IOException, XmlPullParserException {
		LeaveRequest leaveRequest = null;
		if (null != is) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "utf-8"); 
			String name = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if ("xmlBean".equals(name)) {
						leaveRequest = new LeaveRequest();
					} else if ("statu".equals(name)) {
						leaveRequest.setRequestStatus(parser.nextText());
					} else if ("recordId".equals(name)) {
						leaveRequest.setRequestId(parser.nextText());
					} 
					break;
				}
				eventType = parser.next();
			}
		} 
		return leaveRequest;
	}
	
	/**
	 * Here each result element is a record, not a status: it becomes a SystemInfo with id, name,
	 * code and version. Closes the stream after a complete walk and gives null for a null stream.
	 */
	public ArrayList<SystemInfo> parseSystemResults(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<SystemInfo> systems = null;
		systems = new ArrayList<SystemInfo>();

		if (null != is) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(is, "utf-8"); 
			String name = null;
			SystemInfo system = null;

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName(); 
					if ("result".equals(name)) {
						system = new SystemInfo();
					} else if ("sysId".equals(name)) {
						system.setSystemId(parser.nextText());
					} else if ("sysName".equals(name)) {
						system.setSystemName(parser.nextText());
					} else if ("sysCode".equals(name)) {
						system.setSystemCode(parser.nextText());
					} else if ("version".equals(name)) {
						system.setVersion(parser.nextText());
					} 
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if ("result".equals(name) && null != system) {
						systems.add(system);
						system = null;
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();
		} else {
			systems = null;
		}
		return systems;
	}	
	/**
	 * Reads one xmlBean into RateStatistics, with the four rates kept as text. Null for a null
	 * stream or when there is no xmlBean; the stream stays open.
	 */
	public RateStatistics parseCompletionStats(InputStream is) throws IOException, XmlPullParserException {
		RateStatistics rateStatistics = null;
		if (null != is) {
			XmlPullParser parser = createParser(is);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("xmlBean".equals(name)) {
						rateStatistics = new RateStatistics();
					} else if ("statu".equals(name)) {
						rateStatistics.setStatus(parser.nextText());
					} else if ("taskCompletionRate".equals(name)) {
						rateStatistics.setTaskCompletionRate(parser.nextText());
					} else if ("problemFindingRate".equals(name)) {
						rateStatistics.setProblemFindingRate(parser.nextText());
					} else if ("sweepCoverageRate".equals(name)) {
						rateStatistics.setSweepCoveraeRate(parser.nextText());
					} else if ("rectCompletionRate".equals(name)) {
						rateStatistics.setRectCompletionRate(parser.nextText());
					} 
					break;
				}
				eventType = parser.next();
			}
		} 
		return rateStatistics;
	}	
	
	/**
	 * Turns warningLevels records into FilterCondition entries. dayFrom becomes the condition and
	 * levelNum the sort key. Each record also gets a 1-based group number in document order and
	 * the fixed type maintainDeveloperLeave, so three records get the groups "1", "2" and "3".
	 */
	public List<FilterCondition> parseWarningLevels(InputStream is) throws IOException,
			XmlPullParserException {
		List<FilterCondition> filterConditions = null;
		XmlPullParser parser = createParser(is);
		int eventType = parser.getEventType();
		FilterCondition contind = null;
		int count = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) { 
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if (tagName.equals("list")) {
					filterConditions = new ArrayList<FilterCondition>();
				} else if (tagName.equals("warningLevels")) {
					contind = new FilterCondition();
					// The counter rises at each record start and the end tag reads it, so a
					// record's group equals its position in the reply.
					count = count + 1;
				} else {
					String value = parser.nextText();
					if (tagName.equals("dayFrom")) {
						contind.setCondition(value);
					} else if (tagName.equals("levelNum")) {
						contind.setConditionSort(value);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String tagName1 = parser.getName();
				if (tagName1.equals("warningLevels")) {
					contind.setConditionGroup(count + "");
					contind.setConditionType("maintainDeveloperLeave");
					filterConditions.add(contind);
				} 
				break;
			}
			eventType = parser.next(); 
		}
		return filterConditions;
	}

	// 解析设备详情
	public DeviceInfo parseDeviceDetail(InputStream is) {
		// Reads one xmlBean into a DeviceInfo; mainName fills the parent name and address the
		// device address. Errors are printed and the object read so far is returned; a null stream
		// gives null.
		DeviceInfo result = null;
		if (null == is) {
			return null;
		}
		try {
			XmlPullParser parser = createParser(is);
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("xmlBean".equals(tagName)) {
						result = new DeviceInfo();
					} else if ("deviceId".equals(tagName)) {
						result.setDeviceId((parser.nextText()));
					} else if ("deviceName".equals(tagName)) {
						result.setDeviceName((parser.nextText()));
					} else if ("deviceCode".equals(tagName)) {
						result.setDeviceCode((parser.nextText()));
					} else if ("mainName".equals(tagName)) {
						result.setParentName((parser.nextText()));
					} else if ("address".equals(tagName)) {
						result.setDeviceAddress((parser.nextText()));
					} else if ("projectId".equals(tagName)) {
						result.setProjectId((parser.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Reads xmlBean records into Device objects, with the list made at document start. Closes the
	 * stream after a complete walk and returns null for a null stream.
	 */
	public ArrayList<Device> parseDeviceList(InputStream is)
			throws IOException, XmlPullParserException {
		ArrayList<Device> devices = null;

		if (null != is) {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(is, "utf-8"); 
			int eventType = parser.getEventType();

			Device device = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					devices = new ArrayList<Device>();
					break;

				case XmlPullParser.START_TAG:

					if ("xmlBean".equals(parser.getName())) { 
						device = new Device();
					}

					if (null != device) {
						if ("statu".equals(parser.getName())) { 
							device.setStatu(parser.nextText());
						} else if ("deviceId".equals(parser.getName())) { 
							device.setDeviceId(parser.nextText());
						} else if ("deviceName".equals(parser.getName())) { 
							device.setDeviceName(parser.nextText());
						} else if ("deviceCode".equals(parser.getName())) { 
							device.setDeviceCode(parser.nextText());
						} else if ("mainName".equals(parser.getName())) { 
							device.setMainName(parser.nextText());
						} else if ("address".equals(parser.getName())) { 
							device.setAddress(parser.nextText());
						} else if ("projectId".equals(parser.getName())) { 
							device.setProjectId(parser.nextText());
						}

					}
					break;

				case XmlPullParser.END_TAG:
					if ("xmlBean".equals(parser.getName()) && null != device) {
						// 如果全部读完了
						devices.add(device);
					}
					break;
				}
				eventType = parser.next();
			}
			is.close();

		} else {
			devices = null;
		}
		return devices;
	}
	
  /**
   * Reads partrolAddressList records into DevicePatrolRecord objects, a smaller field set than
   * parsePatrolAddresses2 reads. Closes the stream after a complete walk and returns null for a
   * null stream.
   */
  public  ArrayList<DevicePatrolRecord> parsePatrolAddresses(InputStream is)
		throws IOException, XmlPullParserException {
	ArrayList<DevicePatrolRecord> patrolAddresses = null;
	if (null != is) {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, "utf-8"); // 为Pull解释器设置要解析的XML数据
		int eventType = parser.getEventType();
		DevicePatrolRecord record = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				patrolAddresses = new ArrayList<DevicePatrolRecord>();
				break;
			case XmlPullParser.START_TAG:
				if ("partrolAddressList".equals(parser.getName())) {
					record = new DevicePatrolRecord();
				}
				if (null != record) {
					if ("devicePartrolId".equals(parser.getName())) {
						record.setDevicePartrolId(parser.nextText());
					} else if ("devicePartrolName".equals(parser.getName())) {
						record.setDevicePartrolName(parser.nextText());
					} else if ("devicePatrolLocation".equals(parser.getName())) {
						record.setDevicePatrolLocation(parser.nextText());
					}else if ("buildingDetailId".equals(parser.getName())) {
						record.setBuildingDetailId(parser.nextText());
					}else if ("submitUserId".equals(parser.getName())) {
						record.setSubmitTime(parser.nextText());
					} else if ("submitUserName".equals(parser.getName())) {
						record.setSubmitUserName(parser.nextText());
					}else if ("submitTime".equals(parser.getName())) {
						record.setSubmitTime(parser.nextText());
					}else if ("projectId".equals(parser.getName())) {
						record.setProjectId(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("partrolAddressList".equals(parser.getName())
						&& null != record) {
					patrolAddresses.add(record);
				}
				break;
			}
			eventType = parser.next();
		}
		is.close();
	} else {
		patrolAddresses = null;
	}
	return patrolAddresses; 
}

	/**
	 * Reply of saveFirstDeliveryAndAccessTime: {@code <result>1</result>} when the server stored the
	 * time. -1 for no stream or no result element.
	 */
	public int parseSaveTimeResult(InputStream in) throws IOException, XmlPullParserException, URISyntaxException {
		// readIntTag trims the text before parsing, so " 1 " counts as 1, but non-numeric text
		// throws NumberFormatException to the caller here.
		return in == null ? -1 : readIntTag(in, "result", -1);
	}

	/**
	 * Reply of uploadReceiptsRecordTI: the number in its result element, 0 when it has none or
	 * cannot be read.
	 */
	public int parseUploadResult(InputStream in) {
		// Reads the value the same way as parseSaveTimeResult, but any failure, non-numeric text
		// included, is logged and reported as 0, which the caller cannot tell apart from a real 0.
		try {
			return in == null ? 0 : readIntTag(in, "result", 0);
		} catch (Exception e) {
			// String.valueOf keeps the log call working when the exception's message is null.
			Log.e(TAG, String.valueOf(e.getMessage()));
			return 0;
		}
	}

	/**
	 * Walks the whole document, starting from fallback and keeping the last matching value.
	 * Surrounding whitespace is trimmed, so a value padded with spaces or line breaks still
	 * parses; any other text throws NumberFormatException out of the method. The stream is left
	 * open.
	 */
	private int readIntTag(InputStream in, String tag, int fallback) throws IOException, XmlPullParserException {
		int value = fallback;
		XmlPullParser parser = createParser(in);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
				value = Integer.parseInt(parser.nextText().trim());
			}
		}
		return value;
	}

	/**
	 * The maintainers list of findDulistKeyTI: the maintainDulist elements that parseMaintainUsers
	 * reads.
	 */
	public List<UserInfo2> parseUserList(InputStream is) throws IOException, XmlPullParserException {
		// The null check is the only addition; parseMaintainUsers itself hands any stream straight
		// to createParser.
		return is == null ? null : parseMaintainUsers(is);
	}

	/**
	 * GET of url (checked as a URI first); the body stream on status 200, else null.
	 */
	public static InputStream getUrlResponse(String url, boolean isGzip) throws IOException, URISyntaxException {
		// new URI rejects text that is not a valid URI, such as one containing a space, with
		// URISyntaxException before any connection is made. The string passed on is then resolved
		// by openUrlStream.
		return openUrlStream(new URI(url).toString(), isGzip);
	}

	/**
	 * The whole stream as UTF-8 text; "" for a null stream. The stream is left open.
	 */
	public String readStreamToString(InputStream in) throws IOException {
		// Copies in 4096-byte chunks and decodes only once at the end, so a multi-byte UTF-8
		// character split across two reads is still decoded correctly.
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/**
	 * The repair-order download (downloadReceiptsList*TI): the order elements that
	 * parseMaintainTaskDetails reads, each also given the reply's totalCount and newestVersion.
	 * Empty for no stream or no list.
	 */
	public List<RepairOrder> parseRepairOrders(InputStream in) throws IOException, XmlPullParserException {
		// A stream can be read only once, so the body is buffered and then parsed twice from
		// separate byte streams: once for the orders and once for totalCount and newestVersion.
		// The last occurrence of each of those two tags wins, and when a tag is absent every order
		// gets null for it.
		if (in == null) {
			return new ArrayList<RepairOrder>();
		}
		// Decoding and then re-encoding as UTF-8 means both passes see identical bytes, with any
		// malformed sequence already replaced.
		byte[] body = readStreamToString(in).getBytes("UTF-8");
		List<RepairOrder> orders = parseMaintainTaskDetails(new ByteArrayInputStream(body));
		// parseMaintainTaskDetails gives null when no list or mtainTaskBeans tag appears, and that
		// case becomes an empty list here.
		if (orders == null) {
			return new ArrayList<RepairOrder>();
		}
		String totalCount = null;
		String newestVersion = null;
		XmlPullParser parser = createParser(new ByteArrayInputStream(body));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "totalCount".equals(parser.getName())) {
				totalCount = parser.nextText();
			} else if (event == XmlPullParser.START_TAG && "newestVersion".equals(parser.getName())) {
				newestVersion = parser.nextText();
			}
		}
		for (RepairOrder order : orders) {
			order.setTotalCount(totalCount);
			order.setNewestVersion(newestVersion);
		}
		return orders;
	}

	/** Throws the caught exception on unchanged, checked or not (the HTTP helpers declare none). */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		// At the call sites T is inferred as RuntimeException, so the compiler asks for no throws
		// clause. The cast is erased and does nothing at run time, so the original throwable is
		// thrown as it is. The RuntimeException return type only lets callers write throw
		// rethrow(...), which tells the compiler the method ends there.
		throw (T) throwable;
	}
}
