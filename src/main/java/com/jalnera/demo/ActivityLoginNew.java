/*
 * Login screen for one lock device, whose address comes in the "device_address" extra. A login is
 * queued as a BleRequest on the application while a progress dialog waits, and the result comes
 * back as a broadcast to mReceiver, which is registered only between onResume and onPause. After a
 * successful login the name and password are saved to shared preferences and a dialog opens to set
 * a new lock password. That change is queued the same way, and when it succeeds the stored device
 * is updated through DB. After registration, ActivityRegisterNew passes credentials back through
 * its static fields, and onResume uses them to log in.
 */
package com.jalnera.demo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.db.DB;
import com.jalnera.utils.Constants;
import com.jalnera.utils.Utilities;

public class ActivityLoginNew extends BaseActivity {
	
	ImageView imgBack;
	private TextView mRegister;
	private EditText mNameET, mPasswordET;
	private String mDeviceAddress;
	private DemoApplication mApplication;
	private ProgressDialog mProgressDialog;
	/**
	 * Set when the user cancels the login progress dialog; while it is true, mReceiver ignores
	 * every broadcast. doLogin clears it.
	 */
	private boolean isCancel;
	 boolean isShowPassword = false;
	 AlertDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);
		// setValues and setActions use the views that setViews finds, so this order is needed.
		setViews();
		setValues();
		setActions();
		
	}

	private void setViews() {
		imgBack=(ImageView)findViewById(R.id.img_back);
		mRegister=(TextView)findViewById(R.id.register);
		
		mNameET = (EditText) findViewById(R.id.name);
		mPasswordET = (EditText) findViewById(R.id.password);
	}

	private void setValues() {
		
		imgBack.setVisibility(View.VISIBLE);
		mRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		// This address is used for the device lookup, every preference key and each queued
		// request.
		mDeviceAddress = getIntent().getStringExtra("device_address");
		mApplication = (DemoApplication) getApplication();
	}

	private void setActions() {
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				debug("onRegisterClicked");
				Intent i = new Intent(ActivityLoginNew.this, ActivityRegisterNew.class);
				// The same address is passed on, so registration targets this device.
				i.putExtra("device_address", mDeviceAddress);
				startActivity(i);
			}
		});
		
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				debug("onLoginCliecked");
				String name = mNameET.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.empty_username));
					return;
				}
				String password = mPasswordET.getText().toString().trim();
				if (TextUtils.isEmpty(password)) {
					Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.empty_password));
					return;
				}
				
				LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);
				String deviceStatus = lockDevice == null ? null : Utilities.getSharedPreferencesString(ActivityLoginNew.this, "deviceStatus_"+lockDevice.getDeviceAddress());
				// Only the exact stored value "disconnected" blocks the login; any other value
				// lets it go ahead. doLogin repeats this check because onResume calls it directly.
				if (lockDevice == null || deviceStatus.equals("disconnected")) {
					Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.no_connection));
					return;
				}
				
				doLogin(name, password);
			}
		});
		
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
		registerReceiver();
		
		// ActivityRegisterNew leaves its result in static fields. "true" with a nonempty name and
		// password starts a login with them; "true_error" does nothing here.
		String success = ActivityRegisterNew.success;
		String name = ActivityRegisterNew.name;
		String password =ActivityRegisterNew.password;
		
        if (success != null && success.length()>0) {
            if(success.equals("true")) {
            	if(name.length()>0 && password.length()>0)
            		doLogin(name, password);
            }
            else if(success.equals("true_error")) {
            	
            }
            // Clearing all three makes this handoff run only once; otherwise every later resume
            // would log in again.
            ActivityRegisterNew.success = "";
            ActivityRegisterNew.name = "";
            ActivityRegisterNew.password = "";
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with the registration in onResume, so this screen never sees results that
		// arrive while it is paused.
		unregisterReceiver();
		// Stores the trimmed name and password under "name_" and "password_" keys plus the
		// address, in the "setting" preferences.
		saveField();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void doLogin(String name, String password) {
		
		LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);
		String deviceStatus = lockDevice == null ? null : Utilities.getSharedPreferencesString(ActivityLoginNew.this, "deviceStatus_"+lockDevice.getDeviceAddress());
		Log.e("deviceStatus","deviceStatus = "+deviceStatus);
		if (lockDevice == null || deviceStatus.equals("disconnected")) {
			Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.device_not_connected));
			return;
		}
		
		
		// Kept so mReceiver can save the credentials that were actually sent once the device
		// confirms the login.
		loginName = name;
		loginPassword = password;
		
		BleRequest request = new BleRequest(BleRequest.RequestType.TypeLogin);
		request.setDeviceAddress(mDeviceAddress);
		request.setLoginName(name);
		request.setLoginPassword(password);
		mApplication.addBlerequest(request);
		openProgressDialog();
		// Clearing the flag after show is fine because broadcasts registered without a handler run
		// on the main thread, the same thread as this method.
		isCancel = false;
	}

	private void openProgressDialog() {
		// Dismissing any earlier dialog first keeps only one progress dialog on screen and
		// referenced.
		closeProgressDialog();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.wait_login_message));
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isCancel = true;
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
		filter.addAction(Constants.ACTION_DEVICE_LOGIN_SUCCESS);
		filter.addAction(Constants.ACTION_DEVICE_LOGIN_FAILED);
		filter.addAction(Constants.ACTION_DEVICE_LOGIN_NAME_ERROR);
		filter.addAction(Constants.ACTION_DEVICE_LOGIN_PASSWORD_ERROR);
		filter.addAction(Constants.ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS);
		filter.addAction(Constants.ACTION_DEVICE_MODIFY_PASSWORD_FAILED);
		filter.addAction(Constants.ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN);
		// From Android 13, RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to
		// this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}
	
	/**
	 * The new lock password waiting for the device to confirm it; doModify sets it and the
	 * modify-success branch writes it to DB.
	 */
	String password="";
	String loginName="";
	String loginPassword="";
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("action","action = "+action);
			if (isCancel) {
				debug("login canceled");
				return ;
			}
			
			// Any result, including the modify actions, ends the wait.
			closeProgressDialog();
			if (action.equals(Constants.ACTION_DEVICE_LOGIN_SUCCESS)) {
				debug("success");
				// These keys join the prefix and the address with no separator, unlike the
				// "deviceStatus_" key.
				Utilities.setSharedPreferencesBoolean(ActivityLoginNew.this, "deviceLogin"+mDeviceAddress, true);
				Utilities.setSharedPreferencesString(ActivityLoginNew.this, "deviceLoginName"+mDeviceAddress, loginName);
				Utilities.setSharedPreferencesString(ActivityLoginNew.this, "deviceLoginPassword"+mDeviceAddress, loginPassword);
				// A successful login leads straight into the change-password dialog.
				changePaswordDialog();
				
			} else if (action.equals(Constants.ACTION_DEVICE_LOGIN_FAILED)) {
				debug("failed");
				Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.login_failed));
			} else if (action.equals(Constants.ACTION_DEVICE_LOGIN_NAME_ERROR)) {
				// The name and password errors are only logged; the progress dialog has already
				// closed, so the user sees no message.
				debug("name error");
			} else if (action.equals(Constants.ACTION_DEVICE_LOGIN_PASSWORD_ERROR)) {
				debug("password error");
			} else if (action.equals(Constants.ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS)) {
				debug("modify success");
				dialog.dismiss();
				Log.e("activity_loginNew","ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS");
				// The application's copy of the device gets the new password and is written back;
				// DB matches the row by address.
				LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);
				lockDevice.setDevicePassword(password);
				DB.updateLockDevice(lockDevice);
				
				closeProgressDialog();
				Utilities.showAlertDialogwithOkButtonClicked(ActivityLoginNew.this, getString(R.string.app_name), getString(R.string.password_changed),
						new DialogInterface.OnClickListener() 
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						
					}
				});
				
			} else if (action.equals(Constants.ACTION_DEVICE_MODIFY_PASSWORD_FAILED)) {
				debug("modify failed");
				Log.e("activity_loginNew","ACTION_DEVICE_MODIFY_PASSWORD_FAILED");
				Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.password_modify_failed));
			} else if (action.equals(Constants.ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN)) {
				debug("modify error, not login");
				Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.not_logedin));
			}
		}
	};
	
	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	private void setupField() {
		SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		
		mNameET.setText(sp.getString("name_"+mDeviceAddress, ""));
		mPasswordET.setText(sp.getString("password_"+mDeviceAddress, ""));
	}
	
	private void saveField() {
		SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString("name_"+mDeviceAddress, mNameET.getText().toString().trim());
		editor.putString("password_"+mDeviceAddress, mPasswordET.getText().toString().trim());
		// commit writes to storage before it returns.
		editor.commit();
	}

	private void changePaswordDialog() {
		
		// Each new dialog starts with the toggle in its hidden state.
		isShowPassword = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLoginNew.this);
		final View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
		final EditText txt_lockPassword = (EditText) view.findViewById(R.id.txt_lockPassword);
		final EditText txt_confirmPassword = (EditText) view.findViewById(R.id.txt_confirmPassword);
		Button btnChange = (Button)view.findViewById(R.id.btnSave);
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		RelativeLayout layoutShowPassword = (RelativeLayout)view.findViewById(R.id.layout_passwordType);
		
		
		layoutShowPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle switches both fields between password input and plain text and swaps
				// the icon to match.
				if(isShowPassword) {
					txt_lockPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					txt_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					((ImageView)view.findViewById(R.id.imgShowPassword)).setImageResource(R.drawable.unseleceted);
					isShowPassword = false;
				}else {
					txt_lockPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					txt_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					// In the show branch the plain-text type is set last, so it is the type that
					// takes effect.
					txt_lockPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					txt_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					((ImageView)view.findViewById(R.id.imgShowPassword)).setImageResource(R.drawable.seleceted);
					isShowPassword = true;
				}
				
			}
		});
		
		
		btnChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String password = txt_lockPassword.getEditableText().toString().trim();
				debug("password length:" + password.length());
				
				// The text is trimmed, so a password of only spaces counts as empty.
				if (password == null || password.length() == 0) {
					Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.empty_password));
					return ;
				}
				
				// Anything shorter than Constants.PasswordLength is rejected, and the dialog stays
				// open.
				if (password.length() < Constants.PasswordLength) {
					Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.passsword_length));
					return ;
				}
				
				String confirmedPassword = txt_confirmPassword.getEditableText().toString().trim();
				// A mismatch such as "1234" and "1243" is rejected, and the dialog stays open for
				// another try.
				if (!password.equals(confirmedPassword)) {
					Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.password_not_match));
					return ;
				}
				dialog.dismiss();
				doModify(password);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		builder.setView(view);
		dialog = builder.create();
		// The transparent window background lets the inflated layout's own shape show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
		
	}
	
	
	private void doModify(String newPassword) {
		
		LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);
		String deviceStatus = lockDevice == null ? null : Utilities.getSharedPreferencesString(ActivityLoginNew.this, "deviceStatus_"+lockDevice.getDeviceAddress());
		Log.e("deviceStatus","deviceStatus = "+deviceStatus);
		if (lockDevice == null || deviceStatus.equals("disconnected")) {
			Utilities.showSnackBarMessage(ActivityLoginNew.this,getString(R.string.device_not_connected));
			return;
		}
		
		// Kept in a field because the success broadcast carries no password to store.
		password = newPassword;
		BleRequest request = new BleRequest(BleRequest.RequestType.TypeModifyPassword);
		request.setDeviceAddress(mDeviceAddress);
		request.setNewPassword(newPassword);
		mApplication.addBlerequest(request);
		openProgressDialogModifyMessage();
	}
	
	private void openProgressDialogModifyMessage() {
		closeProgressDialog();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.wait_modify_message));
		// This listener is empty, so cancelling here leaves isCancel false and mReceiver still
		// handles the modify results.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		mProgressDialog.show();
	
	}
	
}
