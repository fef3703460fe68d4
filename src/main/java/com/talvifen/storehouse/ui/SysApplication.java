/*
 * A lazily created, process-wide singleton that records activities so finishAllActivities can call
 * finish on each one registered. Entries are never removed here.
 */
package com.talvifen.storehouse.ui;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class SysApplication {
	private List<Activity> list = new LinkedList<Activity>();
	private static SysApplication instance;
	private SysApplication() {	}
	public static synchronized SysApplication getInstance() {
		if (null == instance) {
			instance = new SysApplication();
		}
		return instance;
	}
	public void addActivity(Activity activity) {
		list.add(activity);
	}

	public void finishAllActivities() {
		try {
			// Null entries are skipped; an exception stops the loop and is printed, not rethrown.
			for (Activity activity : list) {
				if (null != activity) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
