package com.talvifen.util;

import com.talvifen.error.AppException;
import com.talvifen.model.LeaveRequest;
import com.talvifen.model.LeaveRequestType;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.RuleQuery;
import com.talvifen.model.ServiceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * 解析xml工具类
 */
public class XmlParseTool {

	/**
	 * 获取服务器返回的数据
	 */
	public ServiceResponse parseResult(InputStream in){
		ServiceResponse obj = null;
		XmlPullParser xmlPullParser;
		try {
			xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlPullParser.setInput(in, "utf-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The response object is created at document start, so setters below always
					// have a target. If a tag repeats, its last value wins.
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
	
	public ArrayList<RuleQuery> parseCheckThemes(InputStream in) throws AppException{
		ArrayList<RuleQuery> buildings = null;
		XmlPullParser xmlPullParser;
		try {
			xmlPullParser = createParser(in);
			int eventType = xmlPullParser.getEventType();
			RuleQuery building=null;
			String data="";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					buildings = new ArrayList<RuleQuery>();
					break;
				case XmlPullParser.START_TAG:
					String nodeName = xmlPullParser.getName();
					// nextText() moves the parser to the matching END_TAG and fails on a tag with
					// child elements, so the container tags list, checkTheme and result are left
					// out here. Every other tag must hold text only.
					if(!"list".equals(nodeName)&&!"checkTheme".equals(nodeName) && !"result".equals(nodeName)){
						data=xmlPullParser.nextText();
					}
					// A result tag means the server answered with an error instead of a list. The
					// AppException is not caught below, so it reaches the caller rather than
					// becoming a null return.
					if("result".equals(nodeName)){
						throw new AppException("error happened");
					}else if ("checkTheme".equals(nodeName)) {
						// Field tags must come inside a checkTheme, because the item exists only
						// after its start tag.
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
						// With empty text both lists stay empty, but they are still set on the
						// item.
						if (data != null && !"".equals(data)) {
							String[] projectIdToStandardTemplateIds = data.split(",");
							if (projectIdToStandardTemplateIds != null && projectIdToStandardTemplateIds.length > 0) {
								for (int i = 0; i < projectIdToStandardTemplateIds.length; i++) {
									String standardTemplateId = projectIdToStandardTemplateIds[i];
									// Each entry must contain a "-": the part before it is the
									// project id and the part after it is the template id. For
									// example "p1-t1,p2-t2" gives projectIds [p1, p2] and
									// standardTemplateIds [t1, t2], so both lists keep the same
									// order and length.
									String[] temp = standardTemplateId.split("-");
									projectIds.add(temp[0]);
									standardTemplateIds.add(temp[1]);
								}
							}
							
						}
						building.setProjectIds(projectIds);
						building.setStandardTemplateIds(standardTemplateIds);
					}
					break;
				case XmlPullParser.END_TAG:
					// Clearing building after adding it keeps a second closing checkTheme from
					// adding the same item twice.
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
						// Only the first flag counts, and parsing stops there. An empty or
						// non-numeric flag gives -1, as does a parse error or a document without a
						// flag.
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
					// This is a separate if rather than else-if, but nodeName holds a single name,
					// so at most one branch runs.
					if("shortIds".equals(nodeName)){
						shortIds=xmlPullParser.nextText();
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();

			}
			// The result looks like {"result":1,"shortIds":"a,b"}. If parsing fails before this
			// point, neither key is put and "{}" is returned. If several flag tags appear, the
			// last one wins.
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
						// A well-formed document with no quseSort items gives an empty list. Null
						// input or a parse error gives null.
						problemItems = new ArrayList<ProblemItem>();
						break;
					case XmlPullParser.START_TAG:
						String nodeName = xmlPullParser.getName();
						// Tag names are matched exactly as the server spells them.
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
						// Every tag other than vacationType and list is read with nextText(), so
						// those two are the only container tags allowed.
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
		// "-1" is returned when the input is null, no recordId tag exists, or parsing fails.
		// Otherwise the first recordId's text is returned at once.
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
						// Tags before the first leaveRequest are skipped because no item exists
						// yet.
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
						// The same request object is added at each closing tag. A new one is
						// created only at the next opening leaveRequest.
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
	    XmlPullParser xmlPullParser = createParser(is);  
	    int eventType = xmlPullParser.getEventType();
	    // If no result tag is found, the empty string is returned. If several appear, the last one
	    // wins. Parse and read errors reach the caller.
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
		List<RepairOrder> datas = null;
		RepairOrder data = null;

		XmlPullParser xmlPullParser = createParser(in);
		int eventType = xmlPullParser.getEventType();
		String name;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = xmlPullParser.getName();
				// The list is created only when a list or mtainTaskBeans tag appears, not at
				// document start. Without either tag the result is null, and a second such tag
				// starts a new, empty list.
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
		List<RepairOrder> datas = null;
		RepairOrder data = null;
		// Null input returns null without creating a parser. Parse and read errors reach the
		// caller.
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
							// An empty or non-numeric ifPaid gives 0, while "1" gives 1.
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
	
}
