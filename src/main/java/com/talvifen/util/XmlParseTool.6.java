package com.talvifen.util;

import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.model.DeviceInfo;
import com.talvifen.model.DeviceState2;
import com.talvifen.model.PatrolRecord;
import com.talvifen.model.StoreGoodInfor;
import com.selnedor.model.TemplateTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns XML streams into model objects with the pull parser. Each method reads one document and
 * matches record and field tags by exact, case-sensitive name at any depth. None of the methods
 * close the stream, so closing it stays with the caller.
 */
public class XmlParseTool {

    /**
     * Builds one StoreGoodInfor per tbiProjectGoods element, filling fields from the child tags
     * listed below and ignoring any other tag.
     */
    public ArrayList<StoreGoodInfor> parseProjectGoods(InputStream in) {
        ArrayList<StoreGoodInfor> list = null;
        StoreGoodInfor projectGoodInfor = null;
        XmlPullParserFactory pullParserFactory;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            // Passing an encoding makes the parser decode the stream as UTF-8 instead of detecting
            // the encoding from it.
            parser.setInput(in, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The list exists from the first event, so a well-formed document with no
                        // tbiProjectGoods elements yields an empty list. Null comes back only if
                        // the parser could not be created or could not accept the stream.
                        list = new ArrayList<StoreGoodInfor>();
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("tbiProjectGoods".equals(nodeName)) {
                            // A new object is made for each record. Field tags that appear after
                            // one record closes but before the next opens are still written into
                            // the record already added to the list.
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
                        // The object stays referenced after it is added, and only the next
                        // tbiProjectGoods start tag replaces it.
                        if ("tbiProjectGoods".equals(parser.getName()) && projectGoodInfor != null) {
                            list.add(projectGoodInfor);
                        }
                        break;
                }
                // nextText() leaves the parser on the leaf's END_TAG, so this next() steps past
                // it. A leaf's end tag therefore never reaches the END_TAG case.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The catches only log, so after a parse or IO error the caller gets the records completed
        // before the failure.
        return list;
    }

    /**
     * Builds one StoreGoodInfor per orderDetail element from its child tags. Any other tag is
     * ignored.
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
     * Builds one DeviceState2 per deviceState element, reading only its id, name and code tags.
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
     * Builds one PatrolRecord per partrolAddressList element. Every field is kept as text except
     * size, which must be an integer.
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
                        // Each partrolAddressList element is one record; its start tag creates the
                        // PatrolRecord and its end tag adds it.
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
                                // size is parsed as an int. An empty or non-numeric value throws
                                // NumberFormatException, which the generic catch below handles.
                                // Parsing then stops and the records gathered so far are returned.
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
                            // Field tags here have no null check. A field tag met before
                            // deviceInfo throws NullPointerException, and the catch below turns
                            // that into a null result.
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
                        // The isCheck, isDis, deviceState and hasFiles branches store nothing.
                        // Their text is passed over by the next() call below, like any unmatched
                        // tag.
                        break;
                    case XmlPullParser.END_TAG:
                        if ("deviceInfo".equals(parser.getName())) {
                            // The record is dropped only when AppUtils.isEmpty holds for both ids.
                            // getDeviceNumber here returns the text of the deviceCode tag, because
                            // that tag is what feeds setDeviceNumber.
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
            // Any failure discards a partly filled DeviceInfo and returns null, whereas most of
            // the list parsers return the records they had already completed.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // With several deviceInfo elements only the last one survives, since each start tag
        // replaces the object.
        return deviceInfo;
    }

    /**
     * Builds TemplateTask records from standardTemplateLogInfo elements, which are collected only
     * once a list tag has been seen.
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
                        // The list is created only at a list tag. Records that close before it are
                        // not kept, and a document without one returns null.
                        if ("list".equals(nodeName)) {
                            list = new ArrayList<TemplateTask>();
                        } else if ("standardTemplateLogInfo".equals(nodeName)) {
                            standardTemplateLogInfo = new TemplateTask();
                        } else {
                            // Every tag other than list and the record tag has its text read. A
                            // non-leaf element here therefore makes nextText throw
                            // XmlPullParserException, and the whole result becomes null.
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
            // On failure this method returns null rather than the records read so far.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Builds FeedbackOrder records from crmTaskBean elements inside crmTaskBeans. Four fields are
     * parsed as integers, and each failed conversion is logged and skipped.
     */
    public List<FeedbackOrder> parseCrmTasks(InputStream in)
            throws IOException,
            XmlPullParserException {
        List<FeedbackOrder> taskList = null;
        FeedbackOrder task = null;
        // A null stream returns null without creating a parser. Parse and IO exceptions are not
        // caught here and reach the caller.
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
                            // This break leaves the switch, not the loop, so parsing continues
                            // with parser.next() below.
                            break;
                        }
                        if (nodeName.equals("crmTaskBean")) {
                            task = new FeedbackOrder();
                            break;
                        }
                        // Tags outside any task are skipped without reading their text, so the
                        // parser walks into them instead of consuming them whole.
                        if (null == task) {
                            break;
                        }
                        // Text is read before the name is checked, so any unrecognised tag inside
                        // a task must be a leaf. One with child elements makes nextText throw, and
                        // that exception propagates.
                        nodeValue = parser.nextText();
                        if (nodeName.equals("recordId")) {
                            task.setRecordId(nodeValue);
                        } else if (nodeName.equals("recordNum")) {
                            task.setRecordNum(nodeValue);
                        } else if (nodeName.equals("questionType")) {
                            task.setQuestionType(nodeValue);
                        } else if (nodeName.equals("questionTypeName")) {
                            task.setQuestionTypeName(nodeValue);
                        } else if (nodeName.equals("recordDesc")) {
                            task.setRecordDesc(nodeValue);
                        } else if (nodeName.equals("emergencyLevel")) {
                            task.setEmergencyLevel(nodeValue);
                        } else if (nodeName.equals("emergencyLevelName")) {
                            task.setEmergencyLevelName(nodeValue);
                        } else if (nodeName.equals("operateDate")) {
                            task.setOperateDate(nodeValue);
                        } else if (nodeName.equals("operator")) {
                            task.setOperator(nodeValue);
                        } else if (nodeName.equals("customerName")) {
                            task.setCustomerName(nodeValue);
                        } else if (nodeName.equals("contactNumber")) {
                            task.setContactNumber(nodeValue);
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
                            task.setProcessLimit(nodeValue);
                        } else if (nodeName.equals("appointmentName")) {
                            task.setAppointmentName(nodeValue);
                        } else if (nodeName.equals("appointmentDate")) {
                            task.setAppointmentDate(nodeValue);
                        } else if (nodeName.equals("typeReportName")) {
                            try {
                                // An unparsable number leaves the field as it was and parsing goes
                                // on. The same holds for type, takeOrder and state.
                                task.setTypeReport(Integer.parseInt(nodeValue));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (nodeName.equals("maxVersion")) {
                            task.setMaxVersion(nodeValue);
                        } else if (nodeName.equals("type")) {
                            try {
                                task.setType(Integer.parseInt(nodeValue));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (nodeName.equals("takeOrder")) {
                            // 是否接单
                            try {
                                task.setTakeOrder(Integer.parseInt(nodeValue));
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
                            task.setMtainTaskId(nodeValue);
                        } else if (nodeName.equals("adminNames")) {
                            task.setAdminNames(nodeValue);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Tasks can only be collected after a crmTaskBeans start tag has created
                        // taskList.
                        if (parser.getName().equals("crmTaskBean")) {
                            taskList.add(task);
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        // Null when the stream is null or no crmTaskBeans tag appeared.
        return taskList;
    }

}
