/*
 * Holds four process-wide executors as static volatile fields: fixed pools of 8 threads for HTTP
 * and sync work, and cached pools for UI and message work. Volatile makes a swapped pool visible
 * to other threads; resetSyncPool is the one method here that swaps a pool. logPoolStatus writes
 * the size, active count and core size of the HTTP and UI pools to the log.
 */
package com.talvifen.thread;

import com.selnedor.util.NoticeLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {

	public static volatile ExecutorService HTTP_THREAD_POOL = Executors.newFixedThreadPool(8);
	public static volatile ExecutorService UI_THREAD_POOL = Executors.newCachedThreadPool();
	public static volatile ExecutorService MESSAGE_THREAD_POOL = Executors.newCachedThreadPool();
	public static volatile ExecutorService SYNC_THREAD_POOL = Executors.newFixedThreadPool(8);

	/**
	 * A fresh pool of 8 threads takes its place first; then shutdownNow interrupts running sync
	 * work on the old pool and drops its queued tasks.
	 */
	public static void resetSyncPool() {
	    // Capturing the old reference first means the shutdown acts on the replaced pool, while
	    // work submitted after the swap lands in the new one.
	    ExecutorService oldPool = SYNC_THREAD_POOL;
	    SYNC_THREAD_POOL = Executors.newFixedThreadPool(8);
	    oldPool.shutdownNow();
	}

	// 输出HTTP和UI线程池状态信息
	public static void logPoolStatus() {
		int activeCount;
		int corePoolSize;
		StringBuilder sb;

		// The cast holds because the factory methods build ThreadPoolExecutor instances; for the
		// HTTP pool the core size is 8 and the pool size grows toward 8 as tasks arrive.
		activeCount = ((ThreadPoolExecutor) HTTP_THREAD_POOL).getActiveCount();
		corePoolSize = ((ThreadPoolExecutor) HTTP_THREAD_POOL).getCorePoolSize();

		sb = new StringBuilder();
		sb.append("总数：");
		sb.append(((ThreadPoolExecutor) HTTP_THREAD_POOL).getPoolSize());
		sb.append(" 活动数：");
		sb.append(activeCount);
		sb.append(" 核心数：");
		sb.append(corePoolSize);

		NoticeLogger.infoWithTag("ThreadPool", "HTTP Thread Pool: " + sb.toString());

		// A cached pool has core size 0, so its pool size alone shows how many threads it
		// currently holds.
		activeCount = ((ThreadPoolExecutor) UI_THREAD_POOL).getActiveCount();
		corePoolSize = ((ThreadPoolExecutor) UI_THREAD_POOL).getCorePoolSize();

		sb = new StringBuilder();
		sb.append("总数：");
		sb.append(((ThreadPoolExecutor) UI_THREAD_POOL).getPoolSize());
		sb.append(" 活动数：");
		sb.append(activeCount);
		sb.append(" 核心数：");
		sb.append(corePoolSize);

		NoticeLogger.infoWithTag("ThreadPool", "UI Thread Pool: " + sb.toString());
	}

}
