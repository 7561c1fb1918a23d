/*
 * Updates a progress dialog for each finished vCard entry. The update is posted to the handler, so
 * the dialog is touched only on that handler's thread, whichever thread reports the entry. onStart
 * and onEnd do nothing.
 */
package com.welvefen.tcardbackup.importvcard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Shows each entry's name on the progress dialog, through the UI thread's handler, and advances
 * the progress by one per entry when incrementProgress is set.
 */
public class ProgressShower implements VCardEntryHandler {

	private final ProgressDialog mProgressDialog;
	private final String mProgressMessage;
	private final Handler mHandler;
	private final boolean mIncrementProgress;

	public ProgressShower(ProgressDialog progressDialog, String progressMessage,
			Context context, Handler handler, boolean incrementProgress) {
		mProgressDialog = progressDialog;
		mProgressMessage = progressMessage;
		mHandler = handler;
		mIncrementProgress = incrementProgress;
	}

	public void onStart() {
	}

	public void onEntryCreated(final VCardEntry entry) {
		mHandler.post(new Runnable() {
			public void run() {
				String name = entry.getDisplayName();
				// The message is rebuilt from the fixed base text each time, so only the latest
				// entry's name shows under it, e.g. the base text plus a line "Jane Roe".
				mProgressDialog.setMessage(name == null ? mProgressMessage
						: mProgressMessage + "\n" + name);
				if (mIncrementProgress) {
					mProgressDialog.incrementProgressBy(1);
				}
			}
		});
	}

	public void onEnd() {
	}
}
