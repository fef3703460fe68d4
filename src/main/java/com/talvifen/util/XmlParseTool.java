package com.talvifen.util;
import android.util.Log;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.UserHistory;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.PositionArea;
import com.talvifen.model.QpiFormField;
import com.talvifen.model.UserInfo;
import com.talvifen.model.UserInfo2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parsers for the server's XML responses. Each method reads the whole stream and maps known
 * tag names onto model setters. Tags it does not know are ignored.
 */
public class XmlParseTool {

	private static final String TAG = "XMLParseTool";

	/**
	 * UTF-8 is forced here, whatever encoding the XML declaration names.
	 */
	private XmlPullParser createParser(InputStream in)
			throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, "utf-8");
		return parser;
	}

	/**
	 * This fills userInfos with one entry per user element and returns the server's result code,
	 * or "75" when the clock check fails.
	 */
	public String parseLoginResult(InputStream is, List<UserInfo> userInfos)
			throws IOException, XmlPullParserException {
		// The result is "0" for a null stream and also when the response has no resultCode
		// element.
		String resultCode = "0";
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
					if (nodeName.equals("user")) {
						user = new UserInfo();
					} else if ("resultCode".equals(nodeName)) {
						resultCode = parser.nextText();
					} else if ("resultDesc".equals(nodeName)) {
						String resultDesc = parser.nextText();
						if (!EBeiUtils.isEmpty(resultDesc)) {
							Log.i("resultDesc", resultDesc);
						}
					} else if ("currTime".equals(nodeName)) {
						String currTime = parser.nextText();
						if (!EBeiUtils.isEmpty(currTime)) {
							try {
								long loginTime = Long.parseLong(currTime);
								long currentTime = new Date().getTime();
								// The time is only stored when currTime comes after a user element
								// has opened. The clock check above runs either way.
								if (user != null) {
									user.setLastLoginTime(EBeiUtils
											.formatMillis(loginTime,
													"yyyy-MM-dd HH:mm:ss"));
								}
								long minutes = EBeiUtils.minutesBetween(
										loginTime, currentTime);
								// The whole login is rejected when minutesBetween reports more
								// than 10 minutes between the server's currTime and the device
								// clock. The list is cleared and "75" is returned at once,
								// dropping any users already collected. A result of 11 minutes
								// rejects the login; exactly 10 does not.
								if (minutes > 10) {
									userInfos.removeAll(userInfos);
									return "75";
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// This runs after the checks above, even when one of them matched. Field tags
					// only count once a user element has opened. Until then they are skipped.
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
							if (!EBeiUtils.isEmpty(positionResult)) {
								// The value has the form "positionId,positionTitle:projectId;...".
								// For example, "12,Guard:P1;13,Cleaner" gives two positions, and
								// the second has no project id.
								String[] positions = positionResult.split(";");
								if (positions != null && positions.length > 0) {
									ArrayList<PositionInfo> pis = new ArrayList<PositionInfo>();
									for (String p : positions) {
										String[] oo = p.split("\\:");
										PositionInfo pi = new PositionInfo();
										if (oo != null && oo.length >= 2) {
											pi.setProjectId(oo[1]);
										}
										// An entry with no colon splits to a single element, so
										// oo[0] is the whole entry. An entry without both id and
										// title is dropped.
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
							if (!EBeiUtils.isEmpty(positionResult)) {
								// This uses the same format as jobInfo, but the part after the
								// colon is an area id, and the result is stored as the user's
								// areas.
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
							if (!EBeiUtils.isEmpty(areaResult)) {
								// The value has the form "positionId:areaId;...". It does not add
								// areas. It only fills in area ids on positions that an earlier
								// jobInfoExt in the same user element already set.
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
									// For each existing area, the first entry with an equal
									// position id wins. Entries whose position is not already
									// present are ignored.
									for (int i = 0; i < ps.size(); i++) {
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
							if (!EBeiUtils.isEmpty(projectResult)) {
								// The value has the form "projectId,projectName;...". Entries with
								// fewer than two comma parts are skipped, and parts beyond the
								// second are ignored.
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
					// A user is added only on its own end tag. nextText() has already consumed the
					// end tags of the field elements.
					if (nodeName.equals("user")) {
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
	 * This collects one UserInfo2 per maintainDulist element, keeping userId, userName and
	 * workState.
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
				// The list is created at document start. A response with no maintainDulist
				// elements therefore returns an empty list, not null.
				list = new ArrayList<UserInfo2>();
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("maintainDulist")) {
					userInfo2 = new UserInfo2();
				}
				// Field tags that appear after one maintainDulist has closed still overwrite that
				// last object, because the reference is never reset.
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
	 * This collects one UserHistory per user element. The flag tag is stored as the relationship.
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
	 * This collects one ProjectInfo per project element. The paging fields endIndex, hasNext and
	 * totalCount are stored on whichever project element contains them.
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
						// Integer.valueOf throws NumberFormatException on an empty or non-numeric
						// value. That exception is not caught here and ends the whole parse.
						projectInfo.setEndIndex(Integer.valueOf(parser
								.nextText()));
					} else if ("hasNext".equals(parser.getName())) {
						// Only an exact "Y" means there is a next page. Any other text, including
						// empty, means there is not.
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
						// Only a text of exactly "1" turns on face verification at sign-in.
						projectInfo.setSignInFaceVerify("1".equals(EBeiUtils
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
		XmlPullParser parser = createParser(is);

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				// The first qpiCount that parses is returned. A non-numeric value is printed and
				// the scan goes on. This case falls through into default, which only breaks.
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
		// No usable count gives 0, which looks the same as a real count of zero.
		return 0;
	}

	// 解析子系统内容
	public List<QpiDetail> parseQpiItems(InputStream is) throws IOException,
			XmlPullParserException {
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
						// The property tag is stored as the company check method. The isCompCheck
						// tag below is stored as the flag.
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
						String spaceCoverRateStr = parser.nextText();
						double spaceCoverRate = 0;
						try {
							spaceCoverRate = Double
									.parseDouble(spaceCoverRateStr);
							// The server sends a percentage, so "85" becomes 0.85. A missing or
							// non-numeric value leaves the rate at 0.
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
		List<QpiFormField> list = null;
		// A null stream returns null here, not an empty list.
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
					// Unlike the other parsers, field tags are applied without checking that a
					// qualityPerIndFieldInfo element has opened.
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
						// The uid tag is stored as the qpi id.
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
		XmlPullParser parser = createParser(is);

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				// This works the same way as parseQpiCount: the first numeric taskCount wins, and
				// 0 is returned when there is none.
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

}
