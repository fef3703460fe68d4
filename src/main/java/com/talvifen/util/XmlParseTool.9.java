package com.talvifen.util;
import com.talvifen.model.CloseReason;
import com.talvifen.model.Device;
import com.talvifen.model.DeviceInfo;
import com.talvifen.model.DevicePatrolRecord;
import com.talvifen.model.FilterCondition;
import com.talvifen.model.LeaveRequest;
import com.talvifen.model.LocationRecord;
import com.talvifen.model.PatrolPoint;
import com.talvifen.model.RateStatistics;
import com.talvifen.model.SystemInfo;
import com.selnedor.model.LeaveApproval;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Turns XML server replies into model objects.
public class XmlParseTool {

	// 解析任务关闭原因
	public ArrayList<CloseReason> parseTaskSources(InputStream is) {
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
					// The list exists only once START_DOCUMENT has been seen; the END_TAG branch
					// relies on it.
					parsed = new ArrayList<CloseReason>();
					break;

				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("taskSource".equals(tagName)) {
						cr = new CloseReason();
					} else if ("detailid".equals(tagName)) {
						// Field tags must follow a taskSource start tag. cr is not reset after
						// each add, so a field after a closing taskSource writes into the object
						// already in the list.
						cr.setCloseReasonId(parser.nextText());
					} else if ("detailCode".equals(tagName)) {
						cr.setCloseReasonCode(parser.nextText());
					} else if ("state".equals(tagName)) {
						cr.setCloseReasonState(parser.nextText());
					} else if ("detailName".equals(tagName)) {
						cr.setCloseReasonName(parser.nextText());
					}
					break;

				// After nextText the parser stands on the field's own end tag and next() moves
				// past it, so this branch only sees end tags of elements that were not read as
				// text.
				case XmlPullParser.END_TAG:
					if ("taskSource".equals(parser.getName())
							&& null != cr) {
						parsed.add(cr);
					}
					break;
				}
				type = parser.next();
			}
			// The result is assigned only after the whole document is read, so any parse or I/O
			// error yields null rather than a partial list.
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
		// With several flag elements the text of the last one wins; null when there is none.
		// Errors propagate, and the stream is not closed here.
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
					// This check skips field tags that come before the first qpiRelationInfo.
					// After that, ri keeps pointing at the last item, so later stray fields still
					// update it.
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
							// The paging values are stored on each item rather than returned on
							// their own.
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
	 * Returns null when the stream is null, an empty list when no location element appears, and
	 * otherwise one LocationRecord per closed location element. On a parser or I/O error the
	 * exception propagates before the stream is closed.
	 */
	public ArrayList<LocationRecord> parseLocations(InputStream is) throws IOException, XmlPullParserException {
		ArrayList<LocationRecord> locations = null;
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
						// Field tags must sit inside a location element. One before the first
						// location start tag finds a null record.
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
						// Clearing the current record means a stray closing location tag cannot
						// add the same object twice.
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
						// Every parsed record starts with approve status 1, whatever the XML says.
						vacationRecord.setApproveStatus(1);
					} else if ("rectId".equals(name)) {
						vacationRecord.setApproveId(parser.nextText());
					} else if ("submitTime".equals(name)) {
						// Parsing and re-formatting normalises the text to the pattern: a month
						// written as 1 comes back as 01, and any text after the seconds is
						// dropped. SimpleDateFormat is lenient by default, so out-of-range fields
						// roll over, e.g. minute 75 becomes minute 15 of the next hour. Text that
						// does not match the pattern is stored unchanged.
						String s = parser.nextText().toString();
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
						long l;
						try {
							l = format.parse(s).getTime();
							vacationRecord.setApproveTime(format.format(new Date(l)));
						} catch (ParseException e) {
							vacationRecord.setApproveTime(s);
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
	
	public LeaveRequest parseRecordResult(InputStream is) throws IOException, XmlPullParserException {
		// Only start tags are handled. With several xmlBean elements the last one wins, and null
		// is returned when there is none. The stream is not closed here.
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
						// This tag must follow xmlBean, or leaveRequest is still null.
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
	
	public ArrayList<SystemInfo> parseSystemResults(InputStream is) throws IOException, XmlPullParserException {
		// Same contract as parseLocations: null for a null stream, otherwise a possibly empty list
		// of the closed result elements.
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
	public RateStatistics parseCompletionStats(InputStream is) throws IOException, XmlPullParserException {
		// Like parseRecordResult, this returns the object from the last xmlBean start tag, or
		// null. Each rate is kept as raw text.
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
	
	public List<FilterCondition> parseWarningLevels(InputStream is) throws IOException,
			XmlPullParserException {
		// A list element must come before the first warningLevels, because the list is only
		// created there. The stream must not be null.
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
					count = count + 1;
				} else {
					// Every other start tag is read with nextText, so it must hold text only, or
					// nextText throws. Tags other than dayFrom and levelNum are read and
					// discarded.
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
					// count numbers the groups from 1 in document order: the second warningLevels
					// element gets group "2".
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
		// Unlike the list parsers, result is filled in as tags arrive, so a parse or I/O error
		// returns the partly filled DeviceInfo instead of null. With several xmlBean elements the
		// last one wins.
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

	public ArrayList<Device> parseDeviceList(InputStream is)
			throws IOException, XmlPullParserException {
		// Returns null for a null stream. Otherwise it returns the list created at START_DOCUMENT,
		// with one Device per closed xmlBean.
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

					// device is not reset after being added, so field tags after a closing xmlBean
					// change the Device already in the list.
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
	
  public  ArrayList<DevicePatrolRecord> parsePatrolAddresses(InputStream is)
		throws IOException, XmlPullParserException {
	// Returns null for a null stream, otherwise one record per closed partrolAddressList element.
	// The record is not reset after being added, so later field tags update the last one.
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
}
