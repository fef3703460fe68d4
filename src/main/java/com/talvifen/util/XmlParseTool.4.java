package com.talvifen.util;

import com.talvifen.model.ActionInfo;
import com.talvifen.model.Cate;
import com.talvifen.model.CityInfo;
import com.talvifen.model.Department;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.SatisfactionItem;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.SignArea;
import com.talvifen.model.SignRecord2;
import com.talvifen.model.SignType;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.WorkflowDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns XML responses into model objects with an XmlPullParser. Each method walks events until
 * END_DOCUMENT and follows one layout: a list element creates the result list, a record element
 * creates a new object, and child elements set its fields by tag name. Tag names are compared
 * case-sensitively, and unknown text-only tags are skipped.
 */
public class XmlParseTool {

	/**
	 * Reads every maintainRecords element into an OrderFollow, in document order. Parse and read
	 * errors reach the caller, and the stream is not closed here.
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
				// Records are built in the order they appear: list must open before the first
				// maintainRecords closes, and maintainRecords must open before any of its fields,
				// or the null list or record throws NullPointerException.
				if (nodeName.equals("list")) {// 判断节点名字是否是"list"节点
					// 初始化list集合
					orderFollows = new ArrayList<OrderFollow>();
				} else if (nodeName.equals("maintainRecords")) {// 判断节点名字是否是"maintainRecords"节点
					// 初始化OrderFollow
					orderFollow = new OrderFollow();
				} else {
					// 获取该节点所包含的文本
					String text = parser.nextText();
					// nextText has already consumed this element's closing tag, so the END_TAG
					// case below never sees field tags. Any element other than list and
					// maintainRecords must hold only text; one with child elements makes nextText
					// throw XmlPullParserException.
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
						// An empty or non-numeric value leaves isTimeoutComplete unset, and
						// parsing goes on with the next tag.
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
					// Each maintainRecords start creates a new object, so list entries are
					// distinct; a field tag after this close and before the next open would still
					// write into the record already added.
					orderFollows.add(orderFollow);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();// 获得下一个事件
		}
		// Returns null, not an empty list, when the document has no list element.
		return orderFollows;
	}

	/**
	 * Same layout as parseMaintainRecords with user as the record element. This parser catches
	 * parse and read errors itself: the caller gets null for a null stream or a document with no
	 * list element, and after an error, whatever users were added before it.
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
								// An empty workState or lastCheckType is stored as "0"; any other
								// value is kept as sent.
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
	 * Record element is FlowDefinition. Parse and read errors reach the caller, and the stream is
	 * not closed here.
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
					// The tag is matched exactly as definitionid, in lower case, unlike
					// definitionName.
					if (nodeName.equals("definitionid")) {
						flowDefinition.setDefinitionId(text);
					} else if (nodeName.equals("definitionName")) {
						flowDefinition.setDefinitionName(text);
					} else if (nodeName.equals("subAction")) {
						flowDefinition.setSubAction(text);
					} else if (nodeName.equals("operName")) {
						flowDefinition.setOperName(text);
					} else if (nodeName.equals("isStart")) {
						// isStart, isEnd and isFollow must be integers; an empty or other value
						// throws NumberFormatException out of this method.
						flowDefinition.setIsStart(Integer.valueOf(text));
					} else if (nodeName.equals("isEnd")) {
						flowDefinition.setIsEnd(Integer.valueOf(text));
					} else if (nodeName.equals("isFollow")) {
						flowDefinition.setIsFollow(Integer.valueOf(text));
					} else if (nodeName.equals("isReject")) {
						// Unlike isStart, a non-numeric isReject is ignored and leaves the field
						// unset.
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
	 * Records may come under either MaintainCate or MaintainProjectCate and fill the same Cate
	 * list; the END_TAG check has to list the same two names or records of one kind are never
	 * added.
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
	 * Record element is maintainServiceCate; only serviceId, serviceName and serviceCode are kept.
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
	 * The taskSource element with detailid and detailName is also read by parseTaskSourceInfos and
	 * parseTaskSourceDetails into other models, so a change to this element's layout affects all
	 * three.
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
	 * Same taskSource layout as parseTaskSources, mapped onto Department. Returns null when the
	 * document has no list element.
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
	 * Reads a single record, not a list, and the last xmlBean in the document wins. Every element
	 * other than xmlBean is read with nextText, so xmlBean has to be the outermost element; a
	 * wrapper element around it would make nextText throw. Returns null for a null stream or when
	 * no xmlBean appears.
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
			// Closed only when END_DOCUMENT is reached; if parsing throws, the stream stays open
			// for the caller.
			is.close();
		}
		return signRecord;
	}

	/**
	 * Same taskSource layout as parseTaskSources, mapped onto SignType. Returns null for a null
	 * stream.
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
	 * Record element is ProjectAttendanceArea. Returns null for a null stream or a document with
	 * no list element.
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
						// nextText is called only for the four known tags, so unknown elements,
						// even ones with child elements, are passed over instead of making the
						// parser throw.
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
	 * Record element is subActions. Parse and read errors reach the caller, and the stream is not
	 * closed here.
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
						// isReject, isRecieve, isComplete and isCancel must be integers; an empty
						// or other value throws NumberFormatException to the caller.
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
	 * Returns null for a null stream or a document with no list element.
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
					// Field tags are matched before nextText is called, so unknown elements with
					// children are passed over. The paging values endIndex, hasNext and totalCount
					// are stored on the CityInfo whose element they appear in.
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
						// endIndex and totalCount must be integers, otherwise
						// NumberFormatException reaches the caller.
						cityInfo.setEndIndex(Integer.valueOf(parser.nextText()));
					} else if ("hasNext".equals(nodeName)) {
						// Only the exact string Y gives true; y, an empty value or anything else
						// gives false.
						cityInfo.setHasNext("Y".equals(parser.nextText()));
					} else if ("totalCount".equals(nodeName)) {
						cityInfo.setTotalCount(Integer.valueOf(parser
								.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:
					// cityInfo is null only before the first city opens. The list itself must
					// already exist, so list has to open before the first city closes.
					if ("city".equals(parser.getName())&&cityInfo!=null) {
						cityInfos.add(cityInfo);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			// Closed only after a complete parse; an exception leaves the stream open.
			is.close();
		}
		return cityInfos;
	}
}
