package com.jalnera.models;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.elocks.elocks.R;
import com.jalnera.fragment.DeviceFragment;

public class MyProgressDialog extends Dialog {
	/**
	 * Static, so shared by every instance: while any dialog is showing, further show() calls do
	 * nothing. Set again when the dialog leaves its window, also when its activity is destroyed
	 * without dismissing it.
	 */
	private static boolean isDialogDismissed = true;
	private AsyncTask<String, Void, Boolean> backgroundAsyncTask;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.dialog_progress_bar);
	}

	@Override
	public void onBackPressed() {
		// setCancelable(false) stops the default cancel, so back is handled here: cancel the task,
		// dismiss, stop adding a found lock.
		super.onBackPressed();
		if (this.backgroundAsyncTask != null) {
			this.backgroundAsyncTask.cancel(true);
		}
		this.dismiss();
		DeviceFragment.isAddLock = false;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isDialogDismissed = true;
	}

	public MyProgressDialog(Context context) {
		super(context);

	}

	public MyProgressDialog(Context context,
			AsyncTask<String, Void, Boolean> backgroundAsyncTask) {
		super(context);
		this.backgroundAsyncTask = backgroundAsyncTask;
	}

	@Override
	public void show() {

		if (isDialogDismissed == true) {
			super.show();
			isDialogDismissed = false;
			// Set after every show; replaces any dismiss listener a caller had set.
			this.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {

					isDialogDismissed = true;

				}
			});
		}
	}

}
