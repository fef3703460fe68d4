/*
 * AsyncTask that makes one HTTP call through ApiClient off the UI thread and reports the outcome
 * to an HttpResponseListener on the UI thread. Without a value map the request is a GET that
 * honors isGzip. With a map, reqId chooses upload (7), download (8) or form POST. Any exception
 * leaves the result null, which becomes an onFailure call with null.
 */
package com.selnedor.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class HttpRequestTask extends AsyncTask<Void, Void, String> {

	private String url = null;
	private HttpResponseListener listener = null;
	private Map<String, String> valuePair = null;
	private int reqId = -1;
	private boolean isGzip = false;
	
	@Override
	protected String doInBackground(Void... params) {
		return sendRequest(params);
	}

	@Override  
    protected void onPostExecute(String result) {  
        notifyResult(result);
    }  

	public HttpRequestTask(String url, HttpResponseListener listener,boolean isGzip,int reqId) {
		this.url = url;
		this.reqId = reqId;
		this.listener = listener;
		this.isGzip = isGzip;
	}

	/**
	 * Leaves isGzip false, which matters only if a null map is passed and the GET branch runs.
	 */
	public HttpRequestTask(String url, Map<String, String> valuePair, HttpResponseListener listener,int reqId) {
		this.url = url;
		this.valuePair = valuePair;
		this.listener = listener;
		this.reqId = reqId;
	}
	
	public HttpRequestTask(String url, Map<String, String> valuePair, HttpResponseListener listener,boolean isGzip,int reqId) {
		this.url = url;
		this.valuePair = valuePair;
		this.reqId = reqId;
		this.listener = listener;
		this.isGzip = isGzip;
	}

	protected String sendRequest(Void... params) {
		String result = null;
		ApiClient apiClient = new ApiClient();
		try {
			if (null == this.valuePair) {
				result = apiClient.httpGet(url,this.isGzip);
			} else {
				// reqId serves as the route selector here and is also forwarded to postForm.
				if (this.reqId == 7) {
					// 上传文件
					result = apiClient.uploadFile(valuePair, url);
				} else if (this.reqId == 8) {
					result = apiClient.downloadFile(valuePair, url);
				} else {
					result = apiClient.postForm(url, valuePair, reqId);
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	protected void notifyResult(String result) {
		super.onPostExecute(result);
        // A null result, whether from an exception or a null return, is reported as a failure.
        if (null != result) {
            listener.onSuccess(result,reqId);
        } else {
            listener.onFailure(result,reqId);
        }
	}
}
