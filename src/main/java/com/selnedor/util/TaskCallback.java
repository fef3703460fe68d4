package com.selnedor.util;

/**
 * 回调接口
 */

public interface TaskCallback {

	/**
	 * 执行回调
	 * @param id
	 */
	void onTaskStarted(Integer id);

	/**
	 * CallbackTask passes the same id given to onTaskStarted.
	 */
	void onTaskFinished(Integer result);
}
