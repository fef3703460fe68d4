package com.talvifen.express.ui.dialog;

import com.talvifen.thread.ThreadPools;

/**
 * Runs the express loaders' background work on the app's HTTP thread pool.
 */
public class TaskExecutor {
	private static final TaskExecutor INSTANCE = new TaskExecutor();

	public static TaskExecutor getInstance() {
		return INSTANCE;
	}

	public void execute(Runnable runnable) {
		ThreadPools.HTTP_THREAD_POOL.execute(runnable);
	}
}
