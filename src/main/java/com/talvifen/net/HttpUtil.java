/*
 * Sends HTTP requests to URLs that first pass through ServerAddress.resolve: a form POST and a GET
 * that each return the response stream, a helper that reads a stream into a string, and a
 * resumable downloader. downloadFile saves into AppConstants.FILE_DIR in passes. Each pass
 * requests from the current file length and appends the bytes until the server marks the last
 * chunk. The outcome goes into the static isDownloadFileSuccess, which callers read after the
 * call.
 */
package com.talvifen.net;

import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {
	private static final String TAG = "HttpUtil";

	private static final boolean isLogOut = false;

	private static void log(final String msg) {
	}

	/**
	 * 以POST形式提交params到URL
	 * 
	 * @param url
	 * @param params
	 * @param timeOut
	 * @return
	 * @throws IOException
	 */
	public static InputStream postForm(final String url, Map<String, String> params,
			int timeOut) throws IOException {
		long t1 = (new Date()).getTime();

		URL httpurl = new URL(ServerAddress.resolve(url));
		HttpURLConnection httpConn = (HttpURLConnection) httpurl.openConnection();

		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setUseCaches(false);

		httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		String paramsStr = "";
		boolean isFirst = true;
		// Keys are sent as they are and values are UTF-8 URL-encoded, with null sent as empty; for
		// example, a=null and b="x y" give "a=&b=x+y", in the map's iteration order.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!isFirst) {
				paramsStr += "&";
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			paramsStr += entry.getKey() + "=" + URLEncoder.encode(value, "UTF-8");
			isFirst = false;
		}

		httpConn.setRequestProperty("Connection", "keep-alive");
		// The length comes from the same default-charset bytes that are written below, so it
		// matches the body.
		httpConn.setRequestProperty("Content-Length", String.valueOf(paramsStr.getBytes().length));
		httpConn.setRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
		// Only a connect timeout is set; reads use the default.
		httpConn.setConnectTimeout(timeOut);
		httpConn.connect();
		DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
		out.write(paramsStr.getBytes());
		out.flush();
		out.close();
		// The caller owns the returned stream and must close it; readStream does this.
		InputStream is = httpConn.getInputStream();

		long t2 = (new Date()).getTime();
		log("submitToServer 耗时：" + (t2 - t1) + "ms URL:" + url);

		return is;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/files2/x"
	 * from matching the base "/files". An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads with the platform charset and ends every line with "\n". An IOException is logged and
	 * the text read so far is returned. The stream is closed in every case.
	 */
	public static String readStream(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		StringBuilder sb = new StringBuilder();
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static InputStream postForm(final String url, Map<String, String> params)
			throws IOException {
		// Uses a 60-second connect timeout.
		return postForm(url, params, 60 * 1000);
	}

	public static InputStream fetchStream(final String urlStr) throws IOException {
		long t1 = (new Date()).getTime();
		URL url = new URL(ServerAddress.resolve(urlStr));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(60 * 1000);
		conn.setReadTimeout(60 * 1000);
		conn.connect();
		InputStream in = null;
		// Any non-200 response returns null, so callers must check.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			in = conn.getInputStream();
		}

		long t2 = (new Date()).getTime();
		log("getUrlData 耗时：" + (t2 - t1) + "ms URL:" + urlStr);
		return in;
	}

	/**
	 * 下载远程文本文件
	 * 
	 * @param fileId
	 * @return
	 */
	public static String downloadTextFile(String fileId) {
		return downloadFile(fileId, ".txt");
	}
	
	/**
	 * Cleared at the start of each downloadFile; set only when a response with resultcode "0" is
	 * also marked as the last chunk.
	 */
	public static boolean isDownloadFileSuccess = false;

	/**
	 * 下载远程 图片 或 录音 文件
	 * 
	 * @param fileId
	 * @param suffix
	 * @return
	 */
	public static String downloadFile(String fileId, String suffix) {
		isDownloadFileSuccess = false;
		// An empty id returns null before any request.
		if (AppUtils.isEmpty(fileId)) {
			return null;
		}

		File dirFile = new File(AppConstants.FILE_DIR);
		if (!dirFile.isDirectory()) {
			dirFile.mkdirs();
		}

		if (AppUtils.isEmpty(suffix)) {
			suffix = ".jpeg";
		}

		// For example, fileId "abc" with ".txt" gives FILE_DIR/abc.txt.
		String endFileName = AppConstants.FILE_DIR + File.separator + fileId + suffix;

		String fileName = endFileName;
		File file = new File(fileName);
		boolean result = true;
		boolean isEnd = false;
		// Stays at "5" until the server sends a resultcode; only "0" counts as success.
		String respStatusCode = "5";
		while (result) {
			long startindex = 0;
			DefaultHttpClient httpClient = null;
			try {
				if (!file.exists()) {
					startindex = 0;
				} else {
					// An existing partial file is continued from its length rather than
					// overwritten.
					startindex = file.length();	
				}
				
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 2 * 60 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 2 * 60 * 1000);
				httpClient = new DefaultHttpClient(httpParams);
				HttpGet httpGet = new HttpGet(new URI(ServerAddress.resolve("http://203.0.113.10:5903/filemanager/FileUploadAndDownloadServlet")));

				httpGet.setHeader("type", "0");
				// The offset and file id travel as headers; a block size of Long.MAX_VALUE asks
				// for everything that remains.
				httpGet.setHeader("range", String.valueOf(startindex));
				httpGet.setHeader("fileid", fileId);
				httpGet.setHeader("blocksize", String.valueOf(Long.MAX_VALUE));

				HttpResponse resp = httpClient.execute(httpGet);

				if (resp.getStatusLine().getStatusCode() == 200) {
					Header[] headers = resp.getAllHeaders();
					if (!isEnd || AppUtils.isEmpty(fileName) || file == null) {
						for (Header header : headers) {
							if ("isEnd".equals(header.getName())) {
								try {
									// Only "1" marks the last chunk.
									isEnd = "1".equals(header.getValue()) ? true : false;
								} catch (Exception e) {
									isEnd =  false;
									e.printStackTrace();
								}
							} else if ("filename".equals(header.getName())) {
								// A server-supplied name is used only while nothing has been
								// written locally. It gets an "unlock_" prefix and is rejected if
								// it resolves outside FILE_DIR, as "../x" would.
								if(!file.exists()) {
									String value = header.getValue();
									if (!AppUtils.isEmpty(value)) {
										String newFileName = AppConstants.FILE_DIR + File.separator + "unlock_" + value;
										File newFile = new File(newFileName);
										if (!newFileName.equals(fileName)
												&& isInsideDir(AppConstants.FILE_DIR, newFile)) {
											fileName = newFileName;
											file = newFile;
										}
									}	
								}
							} else if ("resultcode".equals(header.getName())) {
								// A missing or empty resultcode is treated as the failure code
								// "5".
								respStatusCode = header.getValue();
								if(AppUtils.isEmpty(respStatusCode))
									respStatusCode = "5";
							} 
						}
					}
					boolean success = "0".equals(respStatusCode);
					if (success) {
						if(isEnd){
							// Set before the bytes are written; if writing throws, the catch below
							// clears it again.
							isDownloadFileSuccess = true;
						}
						RandomAccessFile raf = new RandomAccessFile(file, "rw");
						InputStream is = null;
						try {
							byte[] b = new byte[1024];
							int len = 0;
							raf.seek(Long.valueOf(startindex));
							is = resp.getEntity().getContent();
							while ((len = is.read(b)) > 0) {
								raf.write(b, 0, len);
							}
						} finally {
							try {
								if (is != null) {
									is.close();
								}
							} finally {
								raf.close();
							}
						}

						// Loops for another pass unless this was the last chunk.
						result = !isEnd;
						file.length();
					} else {
						result = false;
					}
				} else {
					result = false;
				}
			} catch (Exception e) {
				// Any exception returns null; the partial file stays on disk so a later call
				// resumes from its length.
				e.printStackTrace();
				isDownloadFileSuccess = false;
				return null;
			} finally {
				if (httpClient != null) {
					// Each pass builds its own client and shuts it down.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		// A zero-length file, such as one left by a successful response with an empty body, is
		// deleted and null is returned.
		if (file.exists() && file.length() <= 0) {
			file.delete();
			fileName = null;
		}
		// The path is also returned when the loop stopped on a non-200 status or a non-zero
		// resultcode, so isDownloadFileSuccess is what tells a complete download from a partial
		// one.
		return fileName;
	}
}
