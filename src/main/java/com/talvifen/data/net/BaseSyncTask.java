/*
 * Base for sync jobs that a broadcast can stop: once registerInterruptReceiver has run, the
 * interrupt action sets shouldStop and calls onSyncComplete on every registered callback. run does
 * nothing here, so subclasses hold the sync work and any checks of shouldStop.
 */
package com.talvifen.data.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class BaseSyncTask implements Runnable {
	
	protected SyncInterruptReceiver syncInterruptReceiver = null;
	/**
	 * volatile because the receiver writes it from broadcast delivery while run may read it on
	 * another thread.
	 */
	protected volatile boolean shouldStop = false;
	protected ArrayList<SyncCallback> syncInterfaces = null;
	
	protected void registerInterruptReceiver(Context context) {
		IntentFilter syncFilter = new IntentFilter("SYNC_THREAD_INTERRUPT");
		syncInterruptReceiver = new SyncInterruptReceiver();
		context.registerReceiver(syncInterruptReceiver, syncFilter);
	}
	
	public class SyncInterruptReceiver extends BroadcastReceiver {
		protected SyncInterruptReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("SYNC_THREAD_INTERRUPT".equals(intent.getAction())) {
				shouldStop = true;
				if (syncInterfaces != null) {
					for(SyncCallback callback:syncInterfaces){
						callback.onSyncComplete();
					}
				}
			}
		}
	}
	
	protected void addSyncInterface(SyncCallback syncCallback) {
		if (syncInterfaces == null) {
			syncInterfaces = new ArrayList<SyncCallback>();
		}
		// Callbacks equal to one already in the list are skipped, so each is notified once per
		// interrupt.
		if (!syncInterfaces.contains(syncCallback)) {
			syncInterfaces.add(syncCallback);
		}
	}
	
	@Override
	public void run() {
	}
}
