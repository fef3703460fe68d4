/*
 * AsyncTask that passes its first Integer argument, or -1 when none is given, to onTaskStarted on
 * the background thread. It then returns that value, so the same value reaches onTaskFinished on
 * the UI thread.
 */
package com.selnedor.util;

import android.os.AsyncTask;

public class CallbackTask  extends AsyncTask<Integer, Integer, Integer> {
	private TaskCallback asyncTaskInter = null;
	
	@Override
	protected Integer doInBackground(Integer... params) {
		return processInBackground(params);
	}

	@Override  
    protected void onPostExecute(Integer resp) {  
        notifyResult(resp);
    }  
	
	public CallbackTask(TaskCallback asyncTaskInter){
		this.asyncTaskInter = asyncTaskInter;
	}
	
	protected Integer processInBackground(Integer... params){
		int username = -1;
		if (null != params && params.length >= 1) {
			username = params[0];
		}

		// Runs on the worker thread, so the callback must not touch views.
		asyncTaskInter.onTaskStarted(username);
		return username;
	}

	protected void notifyResult(Integer resp) {
		super.onPostExecute(resp);
		asyncTaskInter.onTaskFinished(resp);
	}
}
