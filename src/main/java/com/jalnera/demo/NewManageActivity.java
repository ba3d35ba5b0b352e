/*
 * Shows the settings screen for one lock, chosen by the address in the launching intent, and lets
 * the user rename the lock or change its password. A rename updates the stored LockDevice directly
 * through DB. A password change takes two steps through the application's BLE requests. First a
 * login request is sent with the saved login name and password. When mReceiver gets the
 * login-success broadcast, doModify sends the modify-password request using changePasswordValue. A
 * modify-success broadcast then writes the new password to the stored device.
 */
package com.jalnera.demo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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

public class NewManageActivity extends BaseActivity {

    /**
     * Set in setValues and used to look up the LockDevice for mDeviceAddress and to hand
     * BleRequests over through addBlerequest.
     */
    private DemoApplication mApplication;

    /**
     * Password given to the latest doModify call; the modify-success branch of mReceiver stores
     * this value on the LockDevice.
     */
    String password = "";
    /**
     * New password from the change dialog, held here because it is used only later, when the
     * login-success broadcast calls doModify with it.
     */
    String changePasswordValue = "";

    /**
     * Address of the lock this screen manages, from the "device_address" extra; it also ends the
     * preference keys deviceStatus_, deviceLogin, deviceLoginName and deviceLoginPassword.
     */
    private String mDeviceAddress;
    /**
     * Set on a login success and not cleared anywhere in this class, so later login-failed
     * broadcasts on this screen show no alert.
     */
    boolean isSuccess = false;
    /**
     * Set on a modify success and not cleared here, so later modify-failed broadcasts on this
     * screen show no snackbar.
     */
    boolean isModify = false;
    ImageView imgBack;

    /**
     * At most one progress dialog is kept here; openProgressDialog dismisses any earlier one
     * before creating the next.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_new);

        // setViews must run before setValues, which calls imgBack.setVisibility; the click
        // handlers from setActions read mApplication and mDeviceAddress, which setValues fills in.
        setViews();
        setValues();
        setActions();

    }

    private void setViews() {
        imgBack = (ImageView) findViewById(R.id.img_back);
    }

    private void setValues() {
        imgBack.setVisibility(View.VISIBLE);
        Intent i = getIntent();
        // If the extra is missing this is null, and every preference key built from it then ends
        // in "null".
        mDeviceAddress = i.getStringExtra("device_address");
        String deviceName = i.getStringExtra("device_name");
        Log.e("deviceName", "deviceName = " + deviceName);
        TextView textView = (TextView) findViewById(R.id.txt_deviceName);
        // The title puts the name in quotes, e.g. a lock named Door gives the lock_setting text
        // followed by " \"Door\"".
        textView.setText(getString(R.string.lock_setting) + " \"" + deviceName + "\"");

        mApplication = (DemoApplication) getApplication();
    }

    private void setActions() {


        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.modify_name).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                debug("modifyLockName");
                LayoutInflater inflater = LayoutInflater.from(NewManageActivity.this);
                View view = inflater.inflate(R.layout.dialog_input_name_new, null);
                final EditText lockName = (EditText) view.findViewById(R.id.name);
                AlertDialog dialog = new AlertDialog.Builder(NewManageActivity.this)
                                                .setTitle(null)
                                                .setView(view)
                                                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The input is trimmed, so a name of only spaces
                                                        // counts as empty and just closes the dialog without
                                                        // changes.
                                                        String name = lockName.getEditableText().toString().trim();
                                                        if (TextUtils.isEmpty(name)) {
                                                            if (dialog != null) {
                                                                dialog.dismiss();
                                                            }
                                                        } else {
                                                            // The name is saved only if the application knows a
                                                            // device at this address; otherwise the dialog
                                                            // closes and nothing changes.
                                                            LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);
                                                            if (lockDevice != null) {
                                                                lockDevice.setDeviceName(name);
                                                                // Persist the rename, then rebuild the title the
                                                                // same way setValues did.
                                                                DB.updateLockDevice(lockDevice);
                                                                TextView textView = (TextView) findViewById(R.id.txt_deviceName);
                                                                textView.setText(getString(R.string.lock_setting) + " \"" + name + "\"");
                                                            }
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.cancel), null)
                                                .create();
                dialog.show();

            }
        });

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            // Kept on the listener so the Save and Cancel handlers, created inside onClick, can
            // dismiss the dialog built at the end of that same onClick.
            Dialog dialog = null;
            // Whether the password fields currently show plain text; reset to false each time the
            // dialog is opened.
            boolean isShowPassword = false;

            @Override
            public void onClick(View v) {
                debug("Login");


                // A TypeLongLife request is queued for this device on every click, before the
                // connection check below.
                BleRequest req = new BleRequest(BleRequest.RequestType.TypeLongLife);
                req.setDeviceAddress(mDeviceAddress);
                mApplication.addBlerequest(req);

                LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);

                // The saved connection status for this device; the flow continues only when it is
                // not "disconnected".
                String deviceStatus = Utilities.getSharedPreferencesString(NewManageActivity.this, "deviceStatus_" + lockDevice.getDeviceAddress());


                Log.e("deviceStatus", "deviceStatus = " + deviceStatus);
                if (lockDevice != null && !deviceStatus.equals("disconnected")) {

                    // With the saved login flag set for this address, the change-password dialog
                    // opens; without it, the user goes to ActivityLoginNew for this address.
                    if (Utilities.getSharedPreferencesBoolean(NewManageActivity.this, "deviceLogin" + mDeviceAddress)) {


                        isShowPassword = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewManageActivity.this);
                        final View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
                        final EditText txt_lockPassword = (EditText) view.findViewById(R.id.txt_lockPassword);
                        final EditText txt_confirmPassword = (EditText) view.findViewById(R.id.txt_confirmPassword);

                        Button btnChange = (Button) view.findViewById(R.id.btnSave);
                        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
                        RelativeLayout layoutShowPassword = (RelativeLayout) view.findViewById(R.id.layout_passwordType);

                        layoutShowPassword.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Each tap flips the state: from hidden, both fields become plain
                                // TYPE_CLASS_TEXT and show the selected icon; the next tap
                                // restores the password variation and the unselected icon.
                                if (isShowPassword) {
                                    txt_lockPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                    txt_confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                                    ImageView imageView = (ImageView) view.findViewById(R.id.imgShowPassword);
                                    imageView.setImageResource(R.drawable.unseleceted);

                                    isShowPassword = false;
                                } else {
                                    txt_lockPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                    txt_confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                                    txt_lockPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                                    txt_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                                    ImageView imageView = (ImageView) view.findViewById(R.id.imgShowPassword);
                                    imageView.setImageResource(R.drawable.seleceted);

                                    isShowPassword = true;
                                }
                            }
                        });

                        btnChange.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String password = txt_lockPassword.getEditableText().toString().trim();
                                debug("password:" + password);
                                // The checks run in order: empty, shorter than
                                // Constants.PasswordLength, then unequal to the trimmed
                                // confirmation. The first one that fails shows its snackbar and
                                // leaves the dialog open.
                                if (password == null || password.length() == 0) {
                                    Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.empty_password));
                                } else if (password.length() < Constants.PasswordLength) {
                                    Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.passsword_length));

                                } else if (!password.equals(txt_confirmPassword.getEditableText().toString().trim())) {
                                    Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.password_not_match));
                                } else {

                                    // The new password is not sent yet; it waits here until the
                                    // login-success broadcast leads to doModify.
                                    changePasswordValue = password;

                                    String loginName = Utilities.getSharedPreferencesString(NewManageActivity.this, "deviceLoginName" + mDeviceAddress);
                                    String loginPassword = Utilities.getSharedPreferencesString(NewManageActivity.this, "deviceLoginPassword" + mDeviceAddress);

                                    // Login is requested only when both the saved name and the
                                    // saved password are non-empty; otherwise no request is sent,
                                    // but the dialog still closes.
                                    if (loginName.length() > 0 && loginPassword.length() > 0) {

                                        doLogin(loginName, loginPassword);
                                    }

                                    // Reached whenever validation passed, whether or not a login
                                    // request went out.
                                    dialog.dismiss();

                                }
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

                        // A transparent window background leaves only the layout's own drawing
                        // visible.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.show();

                    } else {
                        Intent i = new Intent(NewManageActivity.this, ActivityLoginNew.class);
                        i.putExtra("device_address", mDeviceAddress);
                        startActivity(i);
                    }
                } else {
                    // Shown when the saved status is "disconnected".
                    Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.no_connection));

                }


            }
        });

    }

    /**
     * Does nothing but show the no_connection snackbar when the saved status is "disconnected".
     * Otherwise it queues a TypeModifyPassword request with the new password and opens the
     * progress dialog until a broadcast arrives. Called from mReceiver on login success, with
     * changePasswordValue.
     */
    private void doModify(String password) {

        LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);

        String deviceStatus = Utilities.getSharedPreferencesString(NewManageActivity.this, "deviceStatus_" + lockDevice.getDeviceAddress());

        Log.e("deviceStatus", "deviceStatus = " + deviceStatus);


        if (deviceStatus.equals("disconnected")) {

            Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.no_connection));
        } else {

            // Kept so the modify-success branch of mReceiver can store this same value on the
            // LockDevice.
            this.password = password;
            BleRequest req = new BleRequest(BleRequest.RequestType.TypeModifyPassword);
            req.setDeviceAddress(mDeviceAddress);
            req.setNewPassword(password);
            mApplication.addBlerequest(req);
            openProgressDialog();

        }
    }

    /**
     * Queues a TypeLogin request with the stored credentials and opens the progress dialog. The
     * result comes back as one of the login broadcasts handled by mReceiver, which closes that
     * dialog first.
     */
    private void doLogin(String loginName, String loginPassword) {

        LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);


        String deviceStatus = Utilities.getSharedPreferencesString(NewManageActivity.this, "deviceStatus_" + lockDevice.getDeviceAddress());


        Log.e("deviceStatus", "deviceStatus = " + deviceStatus);
        if (lockDevice != null && !deviceStatus.equals("disconnected")) {

            BleRequest req = new BleRequest(BleRequest.RequestType.TypeLogin);
            req.setDeviceAddress(mDeviceAddress);
            req.setLoginName(loginName);
            req.setLoginPassword(loginPassword);
            mApplication.addBlerequest(req);
            openProgressDialog();

        } else {
            Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.device_not_connected));

        }

    }


    private void openProgressDialog() {
        // Closing first keeps mProgressDialog pointing at the only dialog on screen. For example,
        // a second call dismisses the first dialog before showing its own.
        closeProgressDialog();
        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setMessage(getString(R.string.wait_modify_message));

        // The cancel listener does nothing, so a cancelled dialog stays referenced until the next
        // closeProgressDialog.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        mProgressDialog.show();
    }

    private void closeProgressDialog() {
        // Does nothing when no dialog is open; nulling the field lets the next openProgressDialog
        // start fresh.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration depends on the saved login flag when the screen resumes; onDestroy checks
        // the same flag to decide whether to unregister.
        if (Utilities.getSharedPreferencesBoolean(NewManageActivity.this, "deviceLogin" + mDeviceAddress)) {
            registerReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (Utilities.getSharedPreferencesBoolean(NewManageActivity.this, "deviceLogin" + mDeviceAddress)) {
            unregisterReceiver();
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

        // From Android 13 (TIRAMISU) the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    /**
     * Each broadcast first closes the progress dialog. The first if/else chain handles login
     * results and the second handles modify-password results, so an action passes through both
     * chains but matches at most one branch.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.e("action", "action = " + action);
            closeProgressDialog();

            if (action.equals(Constants.ACTION_DEVICE_LOGIN_SUCCESS)) {
                debug("success");
                isSuccess = true;

                // A successful login leads straight to the password change entered in the dialog.
                doModify(changePasswordValue);

            } else if (action.equals(Constants.ACTION_DEVICE_LOGIN_FAILED)) {
                debug("failed");
                // Before any login succeeds on this screen, the failure alert's OK button opens
                // ActivityLoginNew for this device.
                if (!isSuccess) {


                    Utilities.showAlertDialogwithOkButtonClicked(NewManageActivity.this,
                                                                 getString(R.string.app_name),
                                                                 getString(R.string.login_failed),
                                                                 new DialogInterface.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                         Intent i = new Intent(NewManageActivity.this, ActivityLoginNew.class);
                                                                         i.putExtra("device_address", mDeviceAddress);
                                                                         startActivity(i);
                                                                     }
                                                                 });


                }
            } else if (action.equals(Constants.ACTION_DEVICE_LOGIN_NAME_ERROR)) {
                debug("name error");
            } else if (action.equals(Constants.ACTION_DEVICE_LOGIN_PASSWORD_ERROR)) {
                debug("password error");
            }

            if (action.equals(Constants.ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS)) {
                debug("modify success");
                Log.e("newManageActivity", "ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS");
                isModify = true;
                Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.password_changed));

                LockDevice lockDevice = mApplication.findLockDeviceByAddress(mDeviceAddress);
                // Stores the value from the last doModify call, then persists the device.
                lockDevice.setDevicePassword(password);

                DB.updateLockDevice(lockDevice);


            } else if (action.equals(Constants.ACTION_DEVICE_MODIFY_PASSWORD_FAILED)) {

                debug("modify failed");
                Log.e("newManageActivity", "ACTION_DEVICE_MODIFY_PASSWORD_FAILED");
                // Once a modify has succeeded on this screen, later failures show nothing.
                if (!isModify) {
                    Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.password_modify_failed));
                }
            } else if (action.equals(Constants.ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN)) {

                debug("modify error, not login");
                Utilities.showSnackBarMessage(NewManageActivity.this, getString(R.string.not_logedin));
            }
        }
    };

}
