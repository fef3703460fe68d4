package com.selnedor.util;

/**
 * onFailure receives null as the result from HttpRequestTask.
 */
public interface HttpResponseListener {
	/**
	 * 执行成功返回
	 * 
	 * @param result
	 */
	void onSuccess(String result,int reqId);

	/**
	 * 执行失败返回回调
	 * 
	 * @param result
	 */
	void onFailure(String result,int reqId);
}
