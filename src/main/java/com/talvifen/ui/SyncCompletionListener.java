/*
 * Closes the scanner's progress dialog, then reloads its check points; scanner must be set before
 * onMessage runs.
 */
package com.talvifen.ui;

import com.talvifen.util.MessageRunnable;

class SyncCompletionListener implements MessageRunnable.MessageListener2 {

	ShakeBeaconScanner scanner;

	@Override
	public void onMessage(int msgResultCode, String msg, Object obj) {

		scanner.progressDialog.dismiss();
		scanner.loadCheckPoints();
	}
}
