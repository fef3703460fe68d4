/*
 * Fetches courier types, projects and household owners as XML from a remote service and hands each
 * result back as a broadcast. Each load method builds a query from encoded parameters, runs the
 * download on TaskExecutor, and parses the stream with a pull parser into a field shared with the
 * calling thread. It then sends an intent with action REFREASH_EXPRESS_DATA whose FLAG extra names
 * the kind of list. The three parsers share one scheme: each express element starts a record and
 * its child tags fill it. A failed download or parse is only printed, and then no broadcast is
 * sent.
 */
package com.talvifen.express.ui.dialog;

import android.app.Activity;
import android.content.Intent;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.Express;
import com.talvifen.model.OwnerInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.util.XmlParseTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExpressDataLoader {

	private XmlParseTool tool;
	/**
	 * volatile, so the list written by the background task is visible to the thread that reads it
	 * in loadExpressTypes.
	 */
	private volatile ArrayList<Express> temp = null;
	private volatile ArrayList<ProjectInfo> projectTemp;
	private ArrayList<OwnerInfo> ownerList;
	
	public ExpressDataLoader() {
		super();
		tool = new XmlParseTool();
	}

	/**
	 * type is sent as the flag query parameter. The result is delivered by broadcast; the returned
	 * value is the field as it stands when this method returns, which need not include this call's
	 * fetch.
	 */
	public ArrayList<Express> loadExpressTypes(String type, final Activity activity) {
		final String url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/getExpressType?flag=" + encodeParam(type);
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The stream is closed in finally even when parsing throws; the broadcast is
					// sent only after parsing succeeds.
					InputStream in = XmlParseTool.openUrlStream(url, false);
					try {
						temp = parseExpressTypes(in);
					} finally {
						if (in != null) in.close();
					}
					Intent intent = new Intent("REFREASH_EXPRESS_DATA");
					// The list travels as a Serializable extra, so its elements must be
					// serializable when the intent is sent. A null stream yields a null list,
					// which is still broadcast.
					intent.putExtra("EXPRESS_DATA", temp);
					intent.putExtra("FLAG", "XPRESS_TYPE");
					activity.sendBroadcast(intent);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		});
		return temp;
	}

	/**
	 * A null stream returns null; otherwise the list is created at START_DOCUMENT, so a readable
	 * document with no express elements returns an empty list.
	 */
	protected ArrayList<Express> parseExpressTypes(InputStream stream)
			throws IOException, XmlPullParserException {
		ArrayList<Express> mExpressTypes = null;
		Express expressType = null;
		if (stream != null) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(stream, "utf-8");
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					mExpressTypes = new ArrayList<Express>();
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// Opening an express element starts a new record; child tags are recorded only
					// while a record is open.
					if ("express".equals(tagName)) {
						expressType = new Express();
					}
					if (expressType != null) {
						if ("expressTypeId".equals(tagName)) {
							// nextText reads the element's text and moves past its end tag, so the
							// loop's END_TAG case sees only container ends such as express. For
							// example, an express element holding expressTypeId and expressName
							// children yields one Express with both fields set.
							expressType.expressId = parser.nextText();
						} else if ("expressName".equals(tagName)) {
							expressType.expressName = parser.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("express".equals(parser.getName())) {
						// An express end tag appends the current record and then closes it.
						mExpressTypes.add(expressType);
						expressType = null;
					}
					break;
				default:
					break;
				}
			}
		}
		return mExpressTypes;
	}

	/**
	 * isAllInfo picks the endpoint: true sends id as userId and ignores type, while false sends id
	 * as loginId with type as flag.
	 */
	public ArrayList<ProjectInfo> loadProjects(String id, String type,
			final Activity activity, boolean isAllInfo) {
		final String url;
		if (isAllInfo) {
			url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/getAllProjectByUser?userId="
					+ encodeParam(id);
		} else {
			url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/getSupportProjectListByLoginId?loginId="
					+ encodeParam(id) + "&flag=" + encodeParam(type);
		}
		TaskExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					InputStream in = XmlParseTool.openUrlStream(url, false);
					try {
						projectTemp = parseProjects(in);
					} finally {
						if (in != null) in.close();
					}
					Intent intent = new Intent("REFREASH_EXPRESS_DATA");
					intent.putExtra("EXPRESS_DATA", projectTemp);
					intent.putExtra("FLAG", "PROJECT_LIST");
					activity.sendBroadcast(intent);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		});
		// As in loadExpressTypes, the fresh list arrives only through the broadcast tagged
		// PROJECT_LIST.
		return projectTemp;
	}

	/**
	 * Same scheme as parseExpressTypes, reading projectid and projectName; an express end tag adds
	 * a record only if one is open.
	 */
	protected ArrayList<ProjectInfo> parseProjects(InputStream stream)
			throws IOException, XmlPullParserException {
		ArrayList<ProjectInfo> mProjectInfos = null;
		ProjectInfo projectInfo = null;
		if (stream != null) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(stream, "utf-8");
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					mProjectInfos = new ArrayList<ProjectInfo>();
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("express".equals(tagName)) {
						projectInfo = new ProjectInfo();
					}
					if (projectInfo != null) {
						if ("projectid".equals(tagName)) {
							projectInfo.setProjectId(parser.nextText());
						} else if ("projectName".equals(tagName)) {
							projectInfo.setProjectName(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("express".equals(parser.getName())
							&& projectInfo != null) {
						mProjectInfos.add(projectInfo);
						projectInfo = null;
					}
					break;
				default:
					break;
				}
			}
		}
		return mProjectInfos;
	}
	
	/**
	 * Looks up owners by phone; the userId parameter comes from shared preferences, with an empty
	 * string sent when none is stored. Results come back only through the broadcast tagged
	 * OWNER_LIST.
	 */
	public void loadOwners(String phone, final Activity activity) {
		final String url = "http://203.0.113.10:5902/qpi/rest/expressManageInfo/getOwerInfoByOwerPhone?owerPhone=" + encodeParam(phone) 
				+ "&userId=" + encodeParam(QPIApplication.sharedPreferences.getString("userId", ""));
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = XmlParseTool.openUrlStream(url, false);
					try {
						ownerList = parseOwners(in);
					} finally {
						if (in != null) in.close();
					}
					Intent intent = new Intent("REFREASH_EXPRESS_DATA");
					intent.putExtra("EXPRESS_DATA", ownerList);
					intent.putExtra("FLAG", "OWNER_LIST");
					activity.sendBroadcast(intent);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Fills OwnerInfo records from the owerAddr, owerName, projectid and projectName tags inside
	 * each express element; a null stream returns null.
	 */
	protected ArrayList<OwnerInfo> parseOwners(InputStream stream) 
			throws IOException, XmlPullParserException {
		ArrayList<OwnerInfo> list = null;
		OwnerInfo owner = null;
		if (stream != null) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(stream, "utf-8");
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<OwnerInfo>();
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("express".equals(tagName)) {
						owner = new OwnerInfo();
					}
					if (owner != null) {
						if ("owerAddr".equals(tagName)) {
							owner.setOwerAddr(parser.nextText());
						} else if ("owerName".equals(tagName)) {
							owner.setOwerName(parser.nextText());
						} else if ("projectid".equals(tagName)) {
							owner.setProjectid(parser.nextText());
						} else if ("projectName".equals(tagName)) {
							owner.setProjectName(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("express".equals(parser.getName())) {
						list.add(owner);
						owner = null;
					}
					break;
				default:
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Percent-encodes a value as UTF-8 for a query string; for example, a b&c becomes a+b%26c. A
	 * null value becomes the text null through String.valueOf.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this exception is not expected; it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
	
}
