/*
 * Registers the user as administrator of one lock, found by the address passed in the launching
 * intent. Register checks the three fields, then checks that the device is known and that its
 * saved status is not "disconnected". If both pass, it queues a register-administrator BLE request
 * with the application and shows a progress dialog. The result comes back later as one of three
 * broadcasts, which the receiver handles. The receiver is registered during onCreate and removed
 * in onDestroy. The static name, password and success fields hold the last attempt and its outcome
 * after the activity is gone.
 */
package com.jalnera.demo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elocks.elocks.R;
import com.jalnera.utils.Constants;
import com.jalnera.utils.Utilities;

public class ActivityRegisterNew extends BaseActivity {

	ImageView imgBack;
	private EditText mNameET;

	private EditText mPasswordET1;

	private EditText mPasswordET2;

	private DemoApplication mApplication;

	private String mDeviceAddress;

	private ProgressDialog mProgressDialog;

	/**
	 * Set to "true" on a success broadcast and to "true_error" when the device reports it is
	 * already registered; a failure leaves it unchanged, and being static it keeps its value after
	 * this activity finishes.
	 */
	public static String success="";
	/**
	 * Written from the trimmed fields as each check runs, so a rejected attempt can still leave
	 * values here; the receiver saves them when registration succeeds.
	 */
	public static String name="";
	public static String password="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_new);
		setViews();
		// setViews must run before setValues, because setValues uses imgBack.
		setValues();
		setActions();
	}

	private void setViews(){

		imgBack = (ImageView) findViewById(R.id.img_back);

		mNameET = (EditText) findViewById(R.id.name);
		mPasswordET1 = (EditText) findViewById(R.id.password);
		mPasswordET2 = (EditText) findViewById(R.id.password2);
	}
	private void setValues(){

		imgBack .setVisibility(View.VISIBLE);

		// This address is used both to find the device in the application and as the target of the
		// request.
		mDeviceAddress = getIntent().getStringExtra("device_address");
		mApplication = (DemoApplication) getApplication();
		// The receiver stays registered while the activity is paused, so a result that arrives in
		// the background still closes the dialog.
		registerReceiver();
	}
	private void setActions(){
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver();
	}

	/**
	 * Checks run in order and stop at the first failure with a snackbar: empty name, empty
	 * password, then passwords that differ after trimming, e.g. "abc " and "abc" count as a match.
	 */
	public void onRegisterClicked(View view) {

		name = mNameET.getText().toString().trim();
		if (name == null || name.length() == 0) {
			Utilities.showSnackBarMessage(this, getString(R.string.empty_username));
			return;
		}

		password  = mPasswordET1.getText().toString().trim();
		if (password == null || password.length() == 0) {
			Utilities.showSnackBarMessage(this, getString(R.string.empty_password));
			return;
		}

		String password2 = mPasswordET2.getEditableText().toString().trim();
		if (!password.equals(password2)) {
			Utilities.showSnackBarMessage(this, getString(R.string.password_not_match));
			return;
		}
		doRegister();
	}

	private void doRegister() {
		LockDevice device = mApplication.findLockDeviceByAddress(mDeviceAddress);
		// The status is stored in shared preferences under "deviceStatus_" plus the device
		// address, and it is read only when the device was found.
		String deviceStatus = device == null ? null : Utilities.getSharedPreferencesString(ActivityRegisterNew.this, "deviceStatus_"+device.getDeviceAddress());

		Log.e("deviceStatus","deviceStatus = "+deviceStatus);

		if (device == null || deviceStatus .equals("disconnected")) {
			Utilities.showSnackBarMessage(this, getString(R.string.no_connection));
			return;
		}

		BleRequest request = new BleRequest(BleRequest.RequestType.TypeRegisterAdministrator);
		request.setDeviceAddress(mDeviceAddress);
		request.setAdminName(name);
		request.setAdminPassword(password);

		// The application handles the request; the outcome arrives later as a success, failed or
		// occupied broadcast.
		mApplication.addBlerequest(request);
		openProgressDialog();
	}

	private void openProgressDialog() {
		// Closing first keeps a single dialog open if registration is started again.
		closeProgressDialog();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.wait_register_messge));
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		mProgressDialog.show();
	}

	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_DEVICE_REGISTER_SUCCESS);
		filter.addAction(Constants.ACTION_DEVICE_REGISTER_FAILED);
		filter.addAction(Constants.ACTION_DEVICE_REGISTER_OCCUPIED);
		// From Android 13 the flag must be given, and RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The dialog is closed for every action received, before branching on which one it
			// was.
			closeProgressDialog();
			if (action.equals(Constants.ACTION_DEVICE_REGISTER_SUCCESS)) {

				debug("register success");
				success="true";
				// The credentials are kept in shared preferences under the keys "name" and
				// "password".
				Utilities.setSharedPreferencesString(ActivityRegisterNew.this, "name", name);
				Utilities.setSharedPreferencesString(ActivityRegisterNew.this, "password", password);
				Utilities.showAlertDialogwithOkButtonClicked(ActivityRegisterNew.this, getString(R.string.app_name), getString(R.string.successfully_registered),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						finish();
					}
				});

			} else if (action.equals(Constants.ACTION_DEVICE_REGISTER_FAILED)) {

				debug("register failed");

				// On failure the activity stays open so the user can change the input and try
				// again.
				Utilities.showSnackBarMessage(ActivityRegisterNew.this, getString(R.string.register_fail));
			}
			else if (action.equals(Constants.ACTION_DEVICE_REGISTER_OCCUPIED)) {
				debug("register error, occupied");
				success="true_error";
				Utilities.showAlertDialogwithOkButtonClicked(ActivityRegisterNew.this, getString(R.string.app_name),getString(R.string.already_register),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						finish();
					}
				});
			}

		}
	};
}
