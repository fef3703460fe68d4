package com.talvifen.util;

import android.util.Log;
import com.talvifen.model.AttachmentFile;
import com.talvifen.model.DownloadInfo;
import com.talvifen.model.TaskAttachment;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionRecord;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser helpers read flat server XML by matching element names and taking each element's
 * text. Nesting is not checked, so a matching tag name is picked up anywhere in the document. The
 * HTTP helpers return the response body stream, or null when the status is not 200.
 */
public class XmlParseTool {

    /**
     * 获取任务列表
     * @param is
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public List<QpiTask> parseTaskList(InputStream is)
            throws IOException, XmlPullParserException {
        // Returns one QpiTask per "task" element, in document order. Unknown tags inside a task
        // are ignored.
        List<QpiTask> tasks = null;
        QpiTask task = null;
        if (is != null) {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        // The list exists only once START_DOCUMENT has been seen. When the stream
                        // is null the method returns null rather than an empty list.
                        tasks = new ArrayList<QpiTask>();
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("task")) {
                            task = new QpiTask();
                        }
                        // Field tags are recorded only after a "task" start tag has created an
                        // object. Afterwards they go to the most recent task, because task is
                        // never reset to null.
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
                                    // The server sends the rate as a percentage, so it is scaled
                                    // to a fraction: "85" becomes 0.85. Text that does not parse
                                    // leaves the rate at 0 instead of failing the whole list.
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
                                // Both jobId and positionId fill the same field. If a task carries
                                // both, the one that appears later in the document wins.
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
                                // An arrival date that AppUtils.isEmpty reports as empty is
                                // replaced with the current time, so every parsed task carries an
                                // arrival time.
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
                            // The task is added only at its closing tag. A task element without a
                            // closing tag before the document ends never reaches the list.
                            tasks.add(task);
                        }
                        break;
                }
                // nextText() has already moved the parser onto the END_TAG of each leaf element it
                // read. This next() therefore steps past that element, and END_TAG handling only
                // sees tags such as "task" that were not read with nextText().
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
        // Returns one InspectionRecord per "taskDetail" element, in document order. Unknown tags
        // are ignored.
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
                    // Every start tag other than taskDetail is applied to the record created by
                    // the most recent taskDetail tag. Records are collected at their closing tag.
                    String flag = parser.getName();
                    if (flag.equals("taskDetail")) {
                        taskDetail = new InspectionRecord();
                    } else if (flag.equals("taskId")) {
                        taskDetail.setServerTaskId(parser.nextText());
                    } else if (flag.equals("submitTime")) {
                        taskDetail.setSubmitTime(parser.nextText());
                    } else if (flag.equals("checkerAccount")) {
                        taskDetail.setCheckerAccount(parser.nextText());
                    } else if (flag.equals("checkerName")) {
                        taskDetail.setCheckerName(parser.nextText());
                    } else if (flag.equals("record")) {
                        taskDetail.setRecord(parser.nextText());
                    } else if (flag.equals("attachments")) {
                        taskDetail.setAttachments(parser.nextText());
                    } else if (flag.equals("conclusion")) {
                        taskDetail.setConclusion(parser.nextText());
                    } else if (flag.equals("opinion")) {
                        taskDetail.setOpinion(parser.nextText());
                    } else if (flag.equals("toPunishScore")) {
                        taskDetail.setToPunishScore(parser.nextText());
                    } else if (flag.equals("reCheckerAccount")) {
                        taskDetail.setReCheckerAccount(parser.nextText());
                    } else if (flag.equals("reCheckerName")) {
                        taskDetail.setReCheckerAccountName(parser.nextText());
                    } else if (flag.equals("detailId")) {
                        taskDetail.setServerTaskDetailId(parser.nextText());
                    } else if (flag.equals("checkType")) {
                        taskDetail.setCheckType(parser.nextText());
                    } else if (flag.equals("toPunishUserName")) {
                        taskDetail.setPunishPerson(parser.nextText());
                    } else if ("deadline".equals(flag)) {
                        taskDetail.setDeadline(parser.nextText());
                    } else if ("fileId".equals(flag)) {
                        taskDetail.setFileId(parser.nextText());
                    } else if ("quesSortId".equals(flag)) {
                        taskDetail.setProblemTypeId(parser.nextText());
                    } else if ("quesSortName".equals(flag)) {
                    	taskDetail.setProblemTypeName(parser.nextText());
                    } else if ("isFirstRect".equals(flag)) {
                        taskDetail.setIsFirst(parser.nextText());
                    } else if ("subTaskId".equals(flag)) {
                        taskDetail.setSubTaskId(parser.nextText());
                    } else if ("checkedUserIds".equals(flag)) {
                        taskDetail.setReviewedUserId(parser.nextText());
                    } else if ("checkedUserNames".equals(flag)) {
                        taskDetail.setReviewedUserName(parser.nextText());
                    } else if ("scanTimeAddress".equals(flag)) {
                        taskDetail.setScanTimeAddress(parser.nextText());
                    } else if ("secuDisTime"
                            .equals(flag)) {
                        taskDetail.setPatrolDeadLine(parser.nextText());
                    } else if ("maintainNo".equals(flag)) {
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
        // Returns one TaskAttachment per "file" element. The list is null when the stream is null.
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
                        // Field tags are applied to the file created by the latest "file" start
                        // tag. A file reaches the list only at its closing tag.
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
        // Exceptions are logged and swallowed, so a failed parse and a missing element both return
        // null.
        String taskId = null;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("taskId")) {
                            // If several taskId elements occur, the last one wins. The result
                            // stays null when none is present or parsing fails before one is read.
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
        // Fields are filled from whichever known elements appear. Exceptions are logged, not
        // thrown.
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
                            // "result" and "flag" both fill the flag field. Whichever element
                            // appears later in the document decides the stored value.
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

        // A non-null object is always returned. After a parse error it holds only the fields read
        // before the failure, and the rest keep their defaults.
        return fileInfo;
    }

    public String parseTaskDetailId(InputStream is) {
        String taskDetailId = null;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("taskDetailId")) {
                            // The last taskDetailId element wins. The result stays null when the
                            // element is missing.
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

    public Map<String, String> parseDeviceInfo2(InputStream is) {
        // Only macAddr and banCode are collected, each under its own tag name as the key.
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
                        // This is a separate if rather than an else-if. It is still never true
                        // right after a macAddr read, because nextText() leaves the parser on
                        // macAddr's END_TAG.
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
        // On a parse error the map holds only the keys read before the failure. It may be empty
        // but is never null.
        return infoMap;
    }

    public String parseFlagResult(InputStream is) {
        String flag = null;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("flagresult")) {
                            // The tag is matched in all lower case as "flagresult". The result is
                            // null when it is absent.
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

    public int parseResultCode2(InputStream is) {
        // 0 is returned when no result element is found or parsing fails, so it cannot be told
        // apart from a real result of 0.
        int result = 0;
        try {
            XmlPullParser parser = createParser(is);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("result")) {
                            // Non-numeric text throws inside the try and is only logged. The
                            // method then returns the last value parsed, or 0 if none was.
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

    public static InputStream openUrlStream(String httpUrl, boolean isGzip)
            throws IOException {
        URL url = new URL(httpUrl);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // Connect and read timeouts are each 60000 ms (60 s).
        urlConn.setConnectTimeout(60000);
        urlConn.setReadTimeout(60000);
        if (isGzip) {
            urlConn.setRequestProperty("Accept-Encoding", "gzip");
        }
        urlConn.connect();

        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = urlConn.getInputStream();
            // Setting Accept-Encoding by hand means HttpURLConnection hands back the compressed
            // body, so it is unwrapped here. GZIPInputStream reads the gzip header at construction
            // and throws IOException if the body is not gzip.
            return isGzip ? new GZIPInputStream(is) : is;
        }
        // Any status other than 200 yields null rather than an exception. Callers must check for
        // null before parsing.
        return null;
    }
    public InputStream postFormTimed(String url, Map<String, String> map, int connectionTimeout) {
        try {
            final HttpPost request = new HttpPost(new URI(url));
            DefaultHttpClient client = new DefaultHttpClient();
            // These string keys are HttpClient's connection and socket timeout parameters, both
            // set in milliseconds: 30000 is 30 s.
            client.getParams().setParameter("http.connection.timeout", 30000);
            client.getParams().setParameter("http.socket.timeout", 30000);
            Map<String, String> valueMap = map;
            // A null map is treated as an empty form, so the request is still sent with no fields.
            if (valueMap == null) {
                valueMap = new HashMap<String, String>();
            }
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            Set<Entry<String, String>> entrys = valueMap.entrySet();
            for (Entry<String, String> entry : entrys) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(formEntity);
            final HttpResponse response = client.execute(request);
            InputStream in = null;
            // The body stream is returned only on status 200, otherwise null. The caller owns the
            // returned stream and must close it.
            if (response.getStatusLine().getStatusCode() == 200) {
                in = response.getEntity().getContent();
            }
            return in;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public InputStream postFormGzip(String httpUrl, Map<String, String> map, boolean zip, int connectionTimeout) {
        try {

            List<NameValuePair> list = new ArrayList<NameValuePair>();

            final HttpPost request = new HttpPost(httpUrl);

            if (zip) {
                request.addHeader("Accept-Encoding", "gzip");
            }

            DefaultHttpClient client = new DefaultHttpClient();
            // The same connectionTimeout, in milliseconds, bounds both connecting and waiting for
            // data.
            client.getParams().setParameter("http.connection.timeout", connectionTimeout);
            client.getParams().setParameter("http.socket.timeout", connectionTimeout);

            // The map must be non-null here. Unlike postFormTimed, a null map is not replaced with
            // an empty one.
            Set<Entry<String, String>> entries = map.entrySet();

            for (Entry<String, String> entry : entries) {
                // Null values are sent as empty strings, so every key in the map appears in the
                // form.
                list.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
            }

            final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(list, HTTP.UTF_8);

            request.setEntity(formEntity);

            final HttpResponse response = client.execute(request);
            Log.i("", response.toString());

            InputStream resultInputStream = null;
            // Statuses other than 200 return null, not an exception.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                InputStream is = response.getEntity().getContent();

                // With zip set, the response is expected to be gzip-compressed. GZIPInputStream
                // reads its header immediately, so a non-gzip body fails here.
                resultInputStream = zip ? new GZIPInputStream(is) : is;
            }
            return resultInputStream;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public InputStream postForm(String httpUrl, Map<String, String> map, boolean zip)
    {
        // Uses a 60000 ms (60 s) timeout for both connect and socket.
        return postFormGzip(httpUrl, map, zip, 60000);
    }

    public DownloadInfo downloadRange(String url, String startsize) {
        try {
            DownloadInfo info = new DownloadInfo();
            BasicHttpParams httpParams = new BasicHttpParams();
            // Connect and socket timeouts are each 30 s.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            HttpGet get = new HttpGet(new URI(url));
            // The resume offset travels in a custom "startsize" request header, not a standard
            // Range header. The server reports the offset and total size back in "startsize" and
            // "filesize" response headers.
            get.addHeader("startsize", startsize);
            HttpResponse response = client.execute(get);
            // On any status other than 200, the returned DownloadInfo has no stream or sizes set.
            // Callers must check the stream before reading.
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
                InputStream is = response.getEntity().getContent();
                // The caller takes ownership of this stream and must close it.
                info.setIs(is);
            }
            return info;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

}
