/*
 * Hosts the main screen, where three bottom tabs swap a device, manage or about fragment into one
 * container. On API 23 and later, startup also asks for Bluetooth and location permissions.
 * onCreate may show an add-lock dialog controlled by the popup preference that
 * GeneralSettingActivity toggles. Each onResume marks run_in_background true, schedules the
 * repeating alarm and prompts to turn Bluetooth on if it is off, and onPause hides that prompt.
 * exit reverses the background state by unbinding and stopping BleService and storing false.
 * Granting fine location launches the BLE service through DemoApplication.
 */
package com.jalnera.demo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.fragment.AboutUsFragment;
import com.jalnera.fragment.DeviceFragment;
import com.jalnera.fragment.NewManageFragment;
import com.jalnera.utils.Utilities;
import com.jalnera.utils.Utils;

public class MainActivity extends Activity implements OnClickListener {

    private static final String tag = "MainActivity";
    /**
     * Index of the tab currently shown. It starts at -1 so the same-tab check never skips the
     * first setSelectTab(0) in onCreate.
     */
    private int mCurtIndex = -1;
    private TextView mDeviceTV;
    private TextView mAboutUsTV;
    private TextView mManageTV;
    private TextView mBottomBtn[];
    private AlertDialog mBTDisabledDialog;
    /**
     * The add-lock popup. The listeners in onCreate dismiss it through this field, which is
     * assigned before show, so it is already set when any click arrives.
     */
    Dialog dialog = null;

    private void debug(String msg) {
        Utils.debug(tag, msg);
    }
    private final int        PERMISSION_ALL = 1;
    public boolean isBluetoothPermit        = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_new);
        debug("onCreate");

        mDeviceTV = (TextView) findViewById(R.id.device);
        mDeviceTV.setOnClickListener(this);

        mManageTV = (TextView) findViewById(R.id.manage);
        mManageTV.setOnClickListener(this);

        mAboutUsTV = (TextView) findViewById(R.id.about_us);
        mAboutUsTV.setOnClickListener(this);

        mBottomBtn = new TextView[] {mDeviceTV, mManageTV, mAboutUsTV};

        // Runtime permission requests exist only from API 23. Below that, the manifest grants the
        // permissions and nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.ACCESS_COARSE_LOCATION};

            // When all four are already granted, no request is made, so onRequestPermissionsResult
            // never runs and the BLE service is not launched from there.
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }
        }
        setSelectTab(0);
		boolean isNotPopupChecked = Utilities.getSharedPreferencesBoolean(
				this, "popup");
		// The flag is inverted: stored true means the user chose not to see this popup, either
		// through its own button or through the switch in GeneralSettingActivity.
		if(!isNotPopupChecked){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			View view = getLayoutInflater().inflate(R.layout.add_dialog, null);
			RelativeLayout layout_ePad = (RelativeLayout) view.findViewById(R.id.layout_ePad);
			RelativeLayout layout_dontShowAgain = (RelativeLayout) view.findViewById(R.id.layout_dontShowAgain);
			ImageView img_del = (ImageView) view.findViewById(R.id.img_del);
			layout_ePad.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					DeviceFragment.isAddLock = true;
					DeviceFragment.startScanStatic(MainActivity.this);
				}
			});
			layout_dontShowAgain.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utilities
							.setSharedPreferencesBoolean(MainActivity.this,
									"popup", true);
					dialog.dismiss();
				}
			});
			img_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			builder.setView(view);
			dialog = builder.create();
			// A transparent window background lets the inflated layout's own shape show in place
			// of the default dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();

		}
    }

    @TargetApi(23)
    @Override
    protected void onResume() {
        super.onResume();
        debug("onResume");
        // commit writes synchronously, so the flag is stored before the alarm that depends on it
        // is scheduled.
        SharedPreferences sp = this.getSharedPreferences("setting", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("run_in_background", true);
        editor.commit();
        // AlarmReceiver restarts BleService on this alarm while run_in_background is true.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same intent yields a matching PendingIntent each time, so
        // repeated resumes replace one alarm rather than stacking new ones.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // The first delivery comes roughly fifteen minutes from now, then about every fifteen
        // minutes. The schedule is inexact, so the system may batch it, and it wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
        openDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        debug("onPause");
        // Hides the Bluetooth prompt when the activity leaves the foreground. onResume rebuilds it
        // if it is still needed.
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        debug("onDestory");
    }

    public void openDialog() {
        // Clearing any earlier prompt first means repeated resumes never stack two Bluetooth
        // dialogs.
        dismissDialog();

        if (!Utils.isBTEnabled()) {
            mBTDisabledDialog = new AlertDialog.Builder(this)
                    .setCustomTitle(null)
                    .setMessage(R.string.open_bt_hint)
                    .setPositiveButton(R.string.open_bt_btn, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Enabling is only attempted from the fully off state. If Bluetooth is
                            // already turning on, only the snackbar is shown.
                            if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                                BluetoothAdapter.getDefaultAdapter().enable();
                            }
                            Utilities.showSnackBarMessage(MainActivity.this, getString(R.string.opening_bt));
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .create();

            mBTDisabledDialog.show();
        }
    }

    public void dismissDialog() {
        // The reference is cleared only when the dialog was showing, so a later call with nothing
        // visible does nothing.
        if (mBTDisabledDialog != null && mBTDisabledDialog.isShowing()) {
            mBTDisabledDialog.dismiss();
            mBTDisabledDialog = null;
        }
    }

    public void exit() {
        ((DemoApplication) getApplication()).unbindService();
        if (BleService.isRunning) {
            stopService(new Intent(this, BleService.class));
            BleService.isRunning = false;
        }
        stopService(new Intent(this, BleService.class));
        // Storing false stops the alarm receiver from restarting BleService after the app is
        // closed.
        SharedPreferences sp = this.getSharedPreferences("setting", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("run_in_background", false);
        editor.commit();
        finish();
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    private void setSelectTab(int idx) {
        // Re-selecting the visible tab returns at once, which avoids a redundant fragment replace.
        if (mCurtIndex == idx) {
            return;
        }

        mCurtIndex = idx;
        setNavIconBg(mCurtIndex);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (mCurtIndex == 0) {
            // A fragment found by tag is reused rather than duplicated, and replace puts it back
            // in the container under the same tag.
            Fragment fragment = fragmentManager.findFragmentByTag("device");
            debug("Checking fragment = " + fragment);
            if (fragment == null) {
                fragment = new DeviceFragment();
            }
            fragmentTransaction.replace(R.id.container, fragment, "device");
            setTitle(R.string.fgm_device);
        } else if (mCurtIndex == 1) {
            Fragment fragment = fragmentManager.findFragmentByTag("manage");
            if (fragment == null) {
                fragment = new NewManageFragment();
            }
            fragmentTransaction.replace(R.id.container, fragment, "manage");
            setTitle(R.string.fgm_manage);
        } else if (mCurtIndex == 2) {
            Fragment fragment = fragmentManager.findFragmentByTag("about_us");
            if (fragment == null) {
                fragment = new AboutUsFragment();
            }
            fragmentTransaction.replace(R.id.container, fragment, "about_us");
            setTitle(R.string.fgm_about);
        }

        // commit is asynchronous, so the swap happens on a later main-loop pass. For an index
        // other than 0, 1 or 2, the transaction is committed with no operations.
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device:
                setSelectTab(0);
                break;

            case R.id.manage:
                setSelectTab(1);
                break;

            case R.id.about_us:
                setSelectTab(2);
                break;

        }
    }

    /**
     * Highlights exactly one tab icon and resets the other two. An index outside 0 to 2 leaves all
     * three backgrounds unchanged.
     */
    private void setNavIconBg(int idx) {
        if (idx == 0) {
            setDevicePageSelection(true);
            setManagePageSelection(false);
            setAboutPageSelection(false);
        } else if (idx == 1) {
            setDevicePageSelection(false);
            setManagePageSelection(true);
            setAboutPageSelection(false);
        } else if (idx == 2) {
            setDevicePageSelection(false);
            setManagePageSelection(false);
            setAboutPageSelection(true);
        }
    }

    private void setDevicePageSelection(boolean selected) {
        if (selected) {
            mDeviceTV.setBackgroundResource(R.drawable.home_selected);
        } else {
            mDeviceTV.setBackgroundResource(R.drawable.home);
        }
    }

    private void setManagePageSelection(boolean selected) {
        if (selected) {
            mManageTV.setBackgroundResource(R.drawable.satting_selected);
        } else {
            mManageTV.setBackgroundResource(R.drawable.satting);
        }
    }

    private void setAboutPageSelection(boolean selected) {
        if (selected) {
            mAboutUsTV.setBackgroundResource(R.drawable.info_selected);
        } else {
            mAboutUsTV.setBackgroundResource(R.drawable.info);
        }
    }

    /**
     * Returns true below API 23, or when the context or array is null, since there is nothing to
     * check. Otherwise it returns false at the first permission not granted. For example, with
     * fine location, BLUETOOTH and BLUETOOTH_ADMIN granted but coarse location denied, it checks
     * all four entries and returns false on the fourth.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL: {
                // results are empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result, fine location, is checked. The BLE service is launched
                    // only on that grant.
                    debug("Launching ble service in permission granted");
                    DemoApplication demo = (DemoApplication) getApplicationContext();
                    demo.launchBleService();
                    setSelectTab(0);
                }
            }
            break;
            // Other request codes go to the default platform handling.
            default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
