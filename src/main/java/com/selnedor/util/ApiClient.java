/*
 * Sends requests to server paths resolved through ServerAddress.resolve and turns the text
 * responses into model objects, arrays and Android Bundles. The class has no fields, so every
 * method stands alone and shares no state with the others. The transfer methods (postForm,
 * httpGet, uploadFile, downloadFile) return the response body as a String. Callers then pass that
 * text to a matching parser for JSON or XML (parseMenu, parseUserList, parseArticles,
 * parseTaskList and the rest). Most parsers catch their library's parse exception, print it, and
 * return null, an empty result or a default. The transfer methods either rethrow failures
 * unchecked or declare IOException.
 */
package com.selnedor.util;

import com.talvifen.net.ServerAddress;
import android.annotation.SuppressLint;
import android.os.Bundle;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.FriendSuggestion;
import com.selnedor.model.LeaveApproval;
import com.selnedor.model.NamedResource;
import com.selnedor.model.TaskRecord;
import com.selnedor.model.User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Holds both the HTTP helpers and the response parsers. The transfer methods block, so callers
 * must run them off the main thread on Android.
 */
public class ApiClient {

	/**
	 * Sends params as a UTF-8 form body, e.g. {a=1, b=x y} becomes a=1&b=x+y. It returns the body
	 * text for a 200 response. Any other status is logged and gives null. The connect and read
	 * timeouts are both set to 30 seconds here. Any exception leaves through rethrow as an
	 * undeclared exception instead of returning null.
	 */
	@SuppressWarnings("unchecked")
	public String postForm(String url, Map<String, String> params, int timeout) {
		String response = null;
		try {
			URI uri = new URI(ServerAddress.resolve(url));
			HttpPost httpPost = new HttpPost(uri);
			DefaultHttpClient hc = new DefaultHttpClient();
			hc.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
			hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					30 * 1000);
			
			// With a null map an empty form body is posted, so the request still carries an
			// encoded entity.
			if (params == null) {
				params = new HashMap<String, String>();
			}
			
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
			
			Iterator iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Entry entry = (Entry) iter.next();
				nvpList.add(new BasicNameValuePair((String) entry.getKey(),
						(String) entry.getValue()));
			}
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvpList,
					"UTF-8");
			httpPost.setEntity(p_entity);
			// A new DefaultHttpClient is built for each call, so no connection or cookie state
			// carries over between requests.
			HttpResponse httpResponse = hc.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
			} else {
				NoticeLogger.infoWithTagLast("wrong", "server exception");
			}

		}
		catch (Exception e) {
			// rethrow always throws, so this throw never runs. It only lets the compiler accept
			// that the method ends here.
			throw ApiClient.<RuntimeException>rethrow(e);
		}
		return response;
	}

	/**
	 * Performs a GET with 30-second connect and read timeouts. It returns the UTF-8 body for a 200
	 * response and null for any other status. Failures are rethrown unchecked.
	 */
	public String httpGet(String url, boolean zip) {
		String response = null;
		try {
			BasicHttpParams basicHttpParam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(basicHttpParam, 30 * 1000);
			HttpConnectionParams.setSoTimeout(basicHttpParam, 30 * 1000);

			HttpClient client = new DefaultHttpClient(basicHttpParam);
			URI uri = new URI(ServerAddress.resolve(url));
			HttpGet get = new HttpGet(uri);
			// When zip is true, the request only advertises that gzip is acceptable. The server
			// decides whether to compress.
			if (zip)
				get.addHeader("Accept-Encoding", "gzip"); // 添加 可接受gzip

			HttpResponse httpResponse = client.execute(get);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				// Decompression depends on the response's Content-Encoding header, not on the zip
				// flag. The length -1 marks the inflated size as unknown, and the stream is read
				// to its end.
				if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().contains("gzip"))
					entity = new InputStreamEntity(new GZIPInputStream(entity.getContent()), -1);
				response = EntityUtils.toString(entity,
						"UTF-8");
			}

		}
		catch (Exception e) {
			throw ApiClient.<RuntimeException>rethrow(e);
		}
		return response;
	}

	/**
	 * Returns an unconnected POST connection for the file-transfer requests. Callers add their own
	 * headers before the first getOutputStream or getInputStream call, because headers cannot
	 * change after the connection opens.
	 */
	public HttpURLConnection openPostConnection(String url, int bufferSize)
			throws IOException {
		URL request = new URL(ServerAddress.resolve(url));
		HttpURLConnection connection = (HttpURLConnection) request
				.openConnection();
		connection.setConnectTimeout(30 * 1000);
		connection.setReadTimeout(30 * 1000);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);

		connection.setRequestMethod("POST");
		connection.setRequestProperty("connection", "Keep-Alive");
		// Chunked streaming sends the body in pieces of bufferSize bytes without buffering it all,
		// so no Content-Length has to be known first.
		connection.setChunkedStreamingMode(bufferSize);
		connection
				.setRequestProperty("user-agent",
						"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
		connection.setRequestProperty("Charsert", "UTF-8");
		connection.setRequestProperty("contentType", "UTF-8");
		// Carries the client clock in milliseconds as a request header named timenow.
		connection.setRequestProperty("timenow", "" + System.currentTimeMillis());

		return connection;
	}

	/**
	 * Streams the local file at the path under key "rw" as the request body. The upload metadata
	 * travels in custom headers, not in a form. It returns the server's reply with all lines
	 * joined and the line breaks dropped.
	 */
	public String uploadFile(Map<String, String> param, String url) throws IOException {
		int bufferSize = 1024 * 16;
		if (param == null) {
			param = new HashMap<String, String>();
		}
		File file = new File(param.get("rw"));
		long filesize = file.length();
		String result = "";
		HttpURLConnection connection = openPostConnection(url, bufferSize);

		connection.setRequestProperty("type", "1");
		connection.setRequestProperty("source", "pn-file");
		// The range header is always 0 and the file is read from offset 0. A 40 000-byte file
		// therefore goes out as chunks of 16384, 16384 and 7232 bytes, and totalsize reads 40000.
		connection.setRequestProperty("range", "" + 0);
		// A missing map entry is sent as the text "null", because null + "" yields that string.
		connection.setRequestProperty("filename", param.get("filename") + "");
		connection.setRequestProperty("totalsize", "" + filesize);
		connection.setRequestProperty("tousername", param.get("tousername")
				+ "");
		connection
				.setRequestProperty("fromusername", param.get("fromusername")
						+ "");
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
		try {
			int read = 0;
			int sendSize = 0;
			long range = 0;
			byte[] buffer = new byte[bufferSize];
			range = Long.valueOf(0);
			randomAccessFile.seek(range);
			// read returns -1 at end of file, so the copy loop stops once the whole file has been
			// sent.
			while ((read = randomAccessFile.read(buffer, 0, buffer.length)) > 0) {
				outputStream.write(buffer, 0, read);
				sendSize += read;
			}
			outputStream.close();
			randomAccessFile.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		outputStream.close();

		BufferedReader reader = null;
		String line;
		// Reading the response completes the request. A non-2xx status makes getInputStream throw
		// IOException to the caller.
		reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "utf-8"));
		while ((line = reader.readLine()) != null) {
			result += line;
		}
		return result;
	}

	/**
	 * Sends a type 3 file request that names the file only in headers and has no body. The reply
	 * is returned as text with its line breaks removed; nothing is written to disk here.
	 */
	public String downloadFile(Map<String, String> param, String url) throws IOException {
		if (param == null) {
			param = new HashMap<String, String>();
		}

		int bufferSize = 1024 * 16;
		HttpURLConnection connection = openPostConnection(url, bufferSize);

		connection.setRequestProperty("type", "3");
		connection.setRequestProperty("source", "pn-file");
		connection.setRequestProperty("filename", param.get("filename") + "");

		String result = "";
		BufferedReader reader = null;
		String line;
		reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "utf-8"));
		while ((line = reader.readLine()) != null) {
			result += line;
		}
		return result;
	}
	
	/**
	 * 解析公共号菜单
	 * 
	 * @param menu
	 * @return 菜单数组二维（为null或为size=0的一维是空count无意义
	 */
	public NamedResource[][] parseMenu(String menu) {
		// The result has one row per top-level button and 10 slots per row. Slot 0 holds the
		// button. Slots 1 to n hold its n sub-buttons in order. Example: buttons A (with
		// sub-buttons x, y) and B (empty sub_button) give row 0 = [A, x, y, null…] and row 1 = [B,
		// null…]. Only the name is set on A, while B also gets its type and target. The result is
		// null when menu or button is absent or empty, or when parsing fails.
		NamedResource[][] menuItemArr = null;
		try {
			JSONObject jsonObj = new JSONObject(menu);
			if (jsonObj != null && jsonObj.has("menu")
					&& !jsonObj.isNull("menu")) {
				jsonObj = jsonObj.getJSONObject("menu");

				if (jsonObj.has("button") && !jsonObj.isNull("button")) {
					JSONArray buttonArr = jsonObj.getJSONArray("button");
					if (buttonArr != null && buttonArr.length() > 0) {
						menuItemArr = new NamedResource[buttonArr.length()][10];
						for (int i = 0; i < buttonArr.length(); i++) {
							jsonObj = buttonArr.getJSONObject(i);
							NamedResource item1 = new NamedResource();
							// A button with no sub_button key is skipped and leaves its whole row
							// null.
							if (jsonObj.has("sub_button")) {
								JSONArray subbuttonArr = jsonObj
										.getJSONArray("sub_button");
								if (subbuttonArr.length() > 0) { // 有二级菜单
									item1.setName(jsonObj.getString("name"));
									menuItemArr[i][0] = item1;
									for (int k = 1; k <= subbuttonArr.length(); k++) {
										jsonObj = subbuttonArr.getJSONObject(k - 1);
										NamedResource btn = new NamedResource();
										btn.setType(jsonObj.getString("type"));
										btn.setName(jsonObj.getString("name"));
										if (jsonObj.has("url"))
											btn.setKeyOrUrl(jsonObj.getString("url"));
										// When an entry has both url and key, key is set last and
										// overwrites url.
										if (jsonObj.has("key"))
											btn.setKeyOrUrl(jsonObj.getString("key"));
										menuItemArr[i][k] = btn;
									}
								} else { // 无二级菜单
									item1.setName(jsonObj.getString("name"));
									item1.setType(jsonObj.getString("type"));
									if (jsonObj.has("url"))
										item1.setKeyOrUrl(jsonObj.getString("url"));
									if (jsonObj.has("key"))
										item1.setKeyOrUrl(jsonObj.getString("key"));
									menuItemArr[i][0] = item1;
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return menuItemArr;
	}

	/**
	 * Returns a Bundle holding the parsed users under "userlist" and the optional pageCount and
	 * pageSum. It returns null when the list is present but empty, when either page number is
	 * below 1, or when parsing fails. An early null discards any users already read.
	 */
	public Bundle parseUserList(String userlistJson) {
		Bundle bundle = null;
		ArrayList<User> userlist = new ArrayList<User>();
		Bundle bundleItem = new Bundle();
		try {
			JSONObject resultJson = new JSONObject(userlistJson);
			if(resultJson != null){
				// Without a list key the users stay empty, but the Bundle is still returned with
				// whatever page values are present.
				if(resultJson.has("list") && !resultJson.isNull("list")){
					JSONArray resultListJson = resultJson.getJSONArray("list");
					if (resultListJson != null && resultListJson.length() >= 1) {
						for (int i = 0; i < resultListJson.length(); i++) {
							User user = new User();
							JSONObject userJson = resultListJson.getJSONObject(i);
							// Each field is optional. A user with neither nick nor account is
							// still added with unset fields.
							if(userJson.has("nickName")) {
								String userNick = userJson.getString("nickName");
								user.setUserNick(userNick);
							}
							if(userJson.has("userAccount")) {
								String userName = userJson.getString("userAccount");
								user.setUserName(userName);
							}
							userlist.add(user);
						}
					} else {
						return bundle;
					}
				}							
				if(resultJson.has("pageCount") && !resultJson.isNull("pageCount")){
					int pageCount = resultJson.getInt("pageCount");
					if(pageCount < 1)
						return bundle;
					bundleItem.putInt("pageCount", pageCount);
				}
				if(resultJson.has("pageSum") && !resultJson.isNull("pageSum")){
					int pageSum = resultJson.getInt("pageSum");
					if(pageSum < 1)
						return bundle;
					bundleItem.putInt("pageSum", pageSum);
				}
			}
			bundleItem.putParcelableArrayList("userlist", userlist);
			bundle = bundleItem;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * Round states: 1 first, 2 last and 3 middle item of a multi-article
	 * message; 5 and 6 for the two entries of a single-article message.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList<ChatMessage> parseArticles(String articles, ArrayList<ChatMessage> itemlist, String displaytime) {
		// Appends to the caller's list and returns that same list, with displaytime set as the
		// date of every entry. Three items give round states 1, 3, 2 in order. One item gives two
		// entries: state 5 with all four fields, and state 6 with only title and url. If an error
		// occurs, the entries added before it remain in the list.
		try {
			Document doc = DocumentHelper.parseText(articles); 
			Element root = doc.getRootElement();
			Iterator iterator = root.elementIterator("Articles");
			// Each Articles element under the root is handled in turn, so several Articles blocks
			// append several groups.
			while (iterator.hasNext())
			{
				Element recordEle = (Element)iterator.next();
				List itemlist2 = recordEle.elements("item");
				for(int i=0;i<itemlist2.size();i++){
					Element element2 = (Element) itemlist2.get(i);
					// This logging pass reads every Title first. A missing Title makes element()
					// return null and throw before any entry of that block is added, and the
					// generic catch below ends the parse.
					NoticeLogger.info("element2.getStringValue() = "+element2.element("Title").getStringValue());
				}
				if(itemlist2.size() > 1){
					for(int i=0;i<itemlist2.size();i++){						
						if(i==0){
							Element element2 = (Element) itemlist2.get(i);
							ChatMessage item3 = new ChatMessage();
							item3.setMsgType("rich_media_message");
							item3.setTitle(element2.element("Title").getStringValue());
							item3.setDescription(element2.element("Description").getStringValue());
							item3.setPicUrl(element2.element("PicUrl").getStringValue());
							item3.setUrl(element2.element("Url").getStringValue());
							item3.setRoundState(1);
							item3.setDate(displaytime);
							itemlist.add(item3);
						}else if(i==itemlist2.size()-1){
							Element element2 = (Element) itemlist2.get(i);
							ChatMessage item3 = new ChatMessage();
							item3.setMsgType("rich_media_message");
							item3.setTitle(element2.element("Title").getStringValue());
							item3.setDescription(element2.element("Description").getStringValue());
							item3.setPicUrl(element2.element("PicUrl").getStringValue());
							item3.setUrl(element2.element("Url").getStringValue());
							item3.setRoundState(2);
							item3.setDate(displaytime);
							itemlist.add(item3);
						}else{
							Element element2 = (Element) itemlist2.get(i);
							ChatMessage item3 = new ChatMessage();
							item3.setMsgType("rich_media_message");
							item3.setTitle(element2.element("Title").getStringValue());
							item3.setDescription(element2.element("Description").getStringValue());
							item3.setPicUrl(element2.element("PicUrl").getStringValue());
							item3.setUrl(element2.element("Url").getStringValue());
							item3.setRoundState(3);
							item3.setDate(displaytime);
							itemlist.add(item3);
						}
					}
				} else if(itemlist2.size() == 1){
					// The loop runs twice for a single item. Index i-1 points the second pass back
					// at the same item.
					for(int i=0;i<1+itemlist2.size();i++){						
						if(i==0){
							Element element2 = (Element) itemlist2.get(i);
							ChatMessage item3 = new ChatMessage();
							item3.setMsgType("rich_media_message");
							item3.setTitle(element2.element("Title").getStringValue());
							item3.setDescription(element2.element("Description").getStringValue());
							item3.setPicUrl(element2.element("PicUrl").getStringValue());
							item3.setUrl(element2.element("Url").getStringValue());
							item3.setRoundState(5);
							item3.setDate(displaytime);
							itemlist.add(item3);
						}else{
							ChatMessage item3 = new ChatMessage();
							item3.setMsgType("rich_media_message");
							item3.setRoundState(6);
							Element element2 = (Element) itemlist2.get(i-1);
							item3.setTitle(element2.element("Title").getStringValue());
							item3.setUrl(element2.element("Url").getStringValue());
							item3.setDate(displaytime);
							itemlist.add(item3);
						}
					}
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return itemlist;
	}
	
	/**
	 * The first argument is parsed as XML text. The result is the text of the first direct child
	 * of the root with the given name, or null when the text is not valid XML.
	 */
	@SuppressWarnings("rawtypes")
	public String getXmlElementValue(String url, String elementName) {
		String elementValue = null;
		try {
			Document doc = DocumentHelper.parseText(url); 
			Element root = doc.getRootElement();
			Element element = root.element(elementName);
			elementValue = element.getStringValue();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return elementValue;
	}
	
	/**
	 * Returns the Title text of the first item in the first Articles element. It returns "" when
	 * there is no Articles element or the text is not valid XML.
	 */
	@SuppressWarnings("rawtypes")
	public String getFirstArticleTitle(String articles) {
		String firstTitle = "";
		try {
			Document doc = DocumentHelper.parseText(articles); 
			Element root = doc.getRootElement();
			Iterator iterator = root.elementIterator("Articles");
			if (iterator.hasNext()) {
				Element recordEle = (Element)iterator.next();
				List itemlist2 = recordEle.elements("item");
				Element element2 = (Element) itemlist2.get(0);
				Element element0 = element2.element("Title");
				NoticeLogger.info("element2.getStringValue() = "+element0.getStringValue());
				firstTitle = element0.getStringValue();
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return firstTitle;
	}

	/**
	 * Always returns a Bundle, possibly empty. Each key is copied only when present and non-null.
	 * For example, {"version":" 12 ","isNeedUpdate":true} gives version=12 and isNeedUpdate=true.
	 */
	public Bundle parseVersionInfo(String verinfo) {
		Bundle verInfoItemB = new Bundle();
		try {
			JSONObject resultJson = new JSONObject(verinfo);
			String version = null;
			if(resultJson != null){
				if(resultJson.has("version") && !resultJson.isNull("version")){
					version = resultJson.getString("version").trim();
				}
				if(resultJson != null && resultJson.has("androidUrl") && !resultJson.isNull("androidUrl")){
					String androidUrl = resultJson.getString("androidUrl").trim();
					verInfoItemB.putString("androidUrl", androidUrl);
				}
				if(resultJson != null && resultJson.has("isNeedUpdate") && !resultJson.isNull("isNeedUpdate")){
					boolean isNeedUpdate = resultJson.getBoolean("isNeedUpdate");
					verInfoItemB.putBoolean("isNeedUpdate", isNeedUpdate);
				}
				// A trimmed version that is not a whole number, such as "1.2", is logged and left
				// out of the Bundle. Any URL and update flag already read are kept.
				if(version != null) {
					try {
						int verInt = Integer.parseInt(version);
						verInfoItemB.putInt("version", verInt);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return verInfoItemB;
	}

	/**
	 * Parses the text with JDOM, unlike the dom4j parsers above, and reads an attribute of the
	 * root element. It returns null on a parse or read error.
	 */
	public String getXmlAttribute( String value, String attrname ) {
		String ret = null;
		try {
			StringReader read = new StringReader( value );
			InputSource source = new InputSource(read);
			SAXBuilder sb = new SAXBuilder();
			org.jdom.Document doc = sb.build(source);
			org.jdom.Element root = doc.getRootElement();
			ret = root.getAttribute(attrname).getValue();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Visits every item under every query child of the root, and each visit overwrites ret. The
	 * result is therefore the attribute on the last item, or null if that item lacks it. For
	 * example, items a="1" then a="2" give "2". With no items, or on any failure, the result is
	 * null.
	 */
	public String getQueryAttribute(String value, final String attrname) {
		String ret = null;
		Element root;
		
		try {
			Iterator<?> iRoot = DocumentHelper.parseText(value).getRootElement().elementIterator("query");
			while (iRoot.hasNext()) {
				Iterator<?> iQuery = ((Element)iRoot.next()).elementIterator("item");
				while (iQuery.hasNext()) {
					root = (Element)iQuery.next();
					ret = root.attributeValue(attrname);
				}
			}
		} catch(DocumentException e) {
			e.printStackTrace();
			ret = null;
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		
		return ret;
	}

	/**
	 * Expects a top-level JSON array of task objects, and every field is optional. If an error
	 * stops the parse part way, the tasks read so far are returned.
	 */
	public List<TaskRecord> parseTaskList(String jsontasklist) {
		List<TaskRecord> tskl = new ArrayList<TaskRecord>();
		try {
			JSONArray resultJson = new JSONArray(jsontasklist);
			JSONObject taskitemJson = null;
			for (int i = 0; i < resultJson.length(); i++) {
				TaskRecord tskitem = new TaskRecord();
				taskitemJson = resultJson.getJSONObject(i);
				if(taskitemJson != null) {
					if(taskitemJson.has("taskId") && !taskitemJson.isNull("taskId")){
						String taskId = taskitemJson.getString("taskId");
						tskitem.setTaskId(taskId);
					}
					if(taskitemJson.has("taskType") && !taskitemJson.isNull("taskType")){
						String taskType = taskitemJson.getString("taskType");
						tskitem.setTaskType(taskType);
					}
					if(taskitemJson.has("taskName") && !taskitemJson.isNull("taskName")){
						String taskName = taskitemJson.getString("taskName");
						tskitem.setTaskName(taskName);
					}
					if(taskitemJson.has("areaId") && !taskitemJson.isNull("areaId")){
						String areaId = taskitemJson.getString("areaId");
						tskitem.setAreaId(areaId);
					}
					if(taskitemJson.has("areaName") && !taskitemJson.isNull("areaName")){
						String areaName = taskitemJson.getString("areaName");
						tskitem.setAreaName(areaName);
					}
					if(taskitemJson.has("execTime") && !taskitemJson.isNull("execTime")){
						String execTime = taskitemJson.getString("execTime");
						// Times such as "2000-01-02 03:04:05" are read in the device's default
						// time zone and stored as epoch milliseconds. A value in another format is
						// logged and leaves execTime unset.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							long conv = sdf.parse(execTime).getTime();
							tskitem.setExecTime(conv);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if(taskitemJson.has("execMethod") && !taskitemJson.isNull("execMethod")){
						String execMethod = taskitemJson.getString("execMethod");
						tskitem.setExecMethod(execMethod);
					}
					if(taskitemJson.has("revokeUrl") && !taskitemJson.isNull("revokeUrl")){
						String revokeUrl = taskitemJson.getString("revokeUrl");
						tskitem.setRevokeUrl(revokeUrl);
					}
					if(taskitemJson.has("tableFormat") && !taskitemJson.isNull("tableFormat")){
						String tableFormat = taskitemJson.getString("tableFormat");
						tskitem.setTableFormat(tableFormat);
					}
					tskl.add(tskitem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tskl;
	}

	/**
	 * Maps each colName/colContent pair in the "text" array onto a LeaveApproval field. Names are
	 * compared with localized string resources, so the server labels must match the current
	 * locale's strings exactly. Unmatched columns are ignored.
	 */
	@SuppressLint("SimpleDateFormat")
	public LeaveApproval parseLeaveApproval(String approval) {
		LeaveApproval item = new LeaveApproval();
		try {
			JSONObject resultJson = new JSONObject(approval);			
			// A missing text array throws here, and the method returns the still-empty item.
			JSONArray resultListJson = resultJson.getJSONArray("text");
			for(int i=0;i<resultListJson.length();i++){
				JSONObject text= resultListJson.getJSONObject(i);
				String colName = text.getString("colName");
				String colContent = text.getString("colContent");
				if(QPIApplication.context.getString(R.string.leave_approve_person_name).equals(colName)){
					item.setPersonName(colContent);
				}else if(QPIApplication.context.getString(R.string.leave_approve_type).equals(colName)){
					item.setLeaveType(colContent);
				}else if(QPIApplication.context.getString(R.string.leave_approve_days).equals(colName)){
					item.setLeaveDays(colContent);
				}else if (QPIApplication.context.getString(R.string.leave_approve_person_project).equals(colName)){
					item.setPersonProject(colContent);
				}else if(QPIApplication.context.getString(R.string.leave_approve_person_position).equals(colName)){
					item.setPersonPosition(colContent);
				}else if(QPIApplication.context.getString(R.string.leave_approve_commit_time).equals(colName)){
					item.setApproveTime(colContent);
				}else if(QPIApplication.context.getString(R.string.leave_approve_start_time).equals(colName)){
					item.setLeaveStart(colContent);
				} else if(QPIApplication.context.getString(R.string.leave_approve_end_time).equals(colName)){
					item.setLeaveEnd(colContent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Returns the "result" string, or "fail" when it is absent, null or the body is not valid
	 * JSON.
	 */
	public String parseResult(String jsonBody) {
		String result = "fail";
		try {
			JSONObject resultJson = new JSONObject(jsonBody);
			if(resultJson != null && resultJson.has("result") && !resultJson.isNull("result")){
				result = resultJson.getString("result");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when result is missing, is not "success", or the list is empty, and also when
	 * parsing fails. Otherwise it returns one suggestion per list object.
	 */
	public List<FriendSuggestion> parseUserAccounts(String jsonBody) {
		List<FriendSuggestion> friendlist = new ArrayList<FriendSuggestion>();
		try {
			JSONObject friendlistJson = new JSONObject(jsonBody);
			if(friendlistJson != null && friendlistJson.has("result") && !friendlistJson.isNull("result")){
				String result = friendlistJson.getString("result");
				if("success".equals(result)){
					JSONArray resultListJson = friendlistJson.getJSONArray("list");
					if (resultListJson != null && resultListJson.length() >= 1) {
						JSONObject jsonItem = null;
						for (int i = 0; i < resultListJson.length(); i++) {
							FriendSuggestion friendItem = new FriendSuggestion();
							jsonItem = resultListJson.getJSONObject(i);
							if(jsonItem != null){
								if(jsonItem.has("userAccount") && !jsonItem.isNull("userAccount")){
									String account = jsonItem.getString("userAccount");
									friendItem.setAccount(account);
								}
								if(jsonItem.has("priority") && !jsonItem.isNull("priority")){
									String temppriority = jsonItem.getString("priority");
									// A blank priority becomes 1000, a blank accountType 1 and a
									// blank recommend 0. A non-blank value that is not an integer
									// makes Integer.parseInt throw NumberFormatException, which
									// this method does not catch.
									if(AppUtils.isBlank(temppriority)){
										temppriority = "1000";
									}
									int priority = Integer.parseInt(temppriority);
									friendItem.setPriority(priority);
								}
								if(jsonItem.has("accountType") && !jsonItem.isNull("accountType")){
									String temptype = jsonItem.getString("accountType");
									if(AppUtils.isBlank(temptype)){
										temptype = "1";
									}
									int type = Integer.parseInt(temptype);
									friendItem.setType(type);
								}
								if(jsonItem.has("recommend") && !jsonItem.isNull("recommend")){
									String recommend = jsonItem.getString("recommend");
									if(AppUtils.isBlank(recommend)){
										recommend = "0";
									}
									int irecommend = Integer.parseInt(recommend);
									friendItem.setRecommend(irecommend);
								}
								friendlist.add(friendItem);
							}
						}
					} else {
						friendlist = null;
					}
				} else {
					return null;
				}
			} else {
				friendlist = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			friendlist = null;
		}
		return friendlist;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException. The unchecked cast is erased, so
		// the original checked exception is thrown unchanged, and the declared return value is
		// never produced.
		throw (T) thrown;
	}
}
