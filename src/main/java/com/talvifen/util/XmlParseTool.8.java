package com.talvifen.util;

import android.os.Bundle;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.OperationResult;
import com.talvifen.model.TaskChecker;
import com.talvifen.model.ReasonItem;
import com.talvifen.ui.vistors.pass.VistorPass;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class defines methods to parse XML response
 */
public class XmlParseTool {

	/**
	 * 解析被整改人信息
	 * @param stream
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public ArrayList<TaskChecker> parseCheckedList(InputStream stream) throws IOException, XmlPullParserException {
		ArrayList<TaskChecker> taskCheckers = null;
		TaskChecker taskChecker = null;
		// A null stream returns null. Otherwise getEventType reports START_DOCUMENT before the
		// first next(), so the list always exists and is empty when there is no checkedList.
		if (stream != null) {
			// Elements are matched by name at any depth. nextText returns an element's text and
			// leaves the parser on its end tag, so it throws XmlPullParserException if that
			// element has child elements.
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
						// In well-formed input the matching start tag has already set taskChecker.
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
					// Runs on the first loop pass, because the parser starts at START_DOCUMENT.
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
		String taskId = "";
		if (stream != null) {
			XmlPullParser parser = createParser(stream);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("validateTaskIds".equals(parser.getName())) {
						// With several validateTaskIds elements the last one wins. A missing
						// element or a null stream leaves the empty string.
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
		// Null is returned for a null stream. Otherwise the list is created from START_DOCUMENT
		// and is non-null even when there are no express elements.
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
							// Integer.valueOf throws NumberFormatException on empty or non-numeric
							// state text. It is not caught here, so it ends the whole parse and
							// leaves the method.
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
						// Clearing the current record means fields after this express element are
						// not written into a record that is already in the list.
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
					// Each list start tag replaces the result, so result and msg count only when
					// they follow the last list tag. Without a list tag null is returned.
					if ("list".equals(tagname)) {
						result = new OperationResult();
					}
					
					if (null != result) {
						if ("result".equals(tagname)) {
							// Non-numeric result text throws NumberFormatException out of this
							// method.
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
					// The last result element wins. Null is returned when none is found or the
					// stream is null.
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
		// Always returns a list, empty for a null stream or when there are no visitPass elements.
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
								// On non-numeric text the setter is skipped, so the pass keeps
								// whatever state VistorPass starts with.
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
							// The reason is read from visitReason here, while parseVisitPass and
							// parseVisitPassIds read vistorReason.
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
			// The stream is closed only after a complete parse. An exception thrown earlier leaves
			// it open for the caller to close.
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
		VistorPass pass = null;
		if (null != inputStream) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");
			int eventType = xmlParser.getEventType();
			String tagName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// No end tag is handled. Each visitPass start tag replaces the object, so with
				// several passes only the last is returned, and null when there is none.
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
								// A non-numeric count is printed and skipped, and parsing goes on
								// with the next tag.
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
		IdentifiedItem item = null;
		// Always non-null, empty for a null stream or when no productModule appears.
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
		IdentifiedItem item = null;
		// Null is returned for a null stream or when no list element appears. Each list start tag
		// begins a new empty list, so only items after the last list tag are returned.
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
							// systemModule elements must come after a list start tag. Until one is
							// seen the list is still null, so an item closed before any list tag
							// cannot be added.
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
		// Each visitPass becomes an id with its vistorReason text as the name. The result is empty
		// for a null stream.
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
		Bundle bundle = new Bundle();
		if (null != inputStream) {
			// The pass exists before any tag is read, so fields that precede the result tag are
			// collected too.
			VistorPass pass = new VistorPass();
			int result = 0;
			// Result defaults to 0 and keeps that value if the result text is not a number. A null
			// stream returns an empty bundle with no result key at all.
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
								pass = null;
							}
						} catch (NumberFormatException e) {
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

						// This runs for every tag other than result while the pass is kept. A
						// response holding only a result tag therefore yields a bundle with no
						// VistorPass entry.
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
		// Zero for a null stream or when no result element exists. The last result element wins,
		// and a non-numeric value throws NumberFormatException.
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
	
}
