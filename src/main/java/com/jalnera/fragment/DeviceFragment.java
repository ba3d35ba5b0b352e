/*
 * Shows the saved locks in a list and drives adding, unlocking and setting passwords for them
 * through a bound BLE service. Binding happens in onResume; once the connection arrives,
 * setupListView fills the list from the service and builds the adapter. Broadcasts with an action
 * from Constants refresh the list, show password prompts after a failed unlock, and ask for a new
 * code after a successful one. The static service, adapter and view fields are shared with the
 * static helpers, so those helpers work only after an instance has bound the service and built its
 * list. Password dialogs save to DB and to shared preferences under keys built from the device
 * address.
 */
package com.jalnera.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elocks.elocks.R;
import com.jalnera.db.DB;
import com.jalnera.demo.ActivityLoginNew;
import com.jalnera.demo.BleRequest;
import com.jalnera.demo.BleService;
import com.jalnera.demo.LockDevice;
import com.jalnera.demo.MainActivity;
import com.jalnera.models.MyProgressDialog;
import com.jalnera.utils.Constants;
import com.jalnera.utils.Utilities;
import com.jalnera.utils.Utils;
import com.jalnera.widget.DeviceListAdatper;
import com.jalnera.widget.OnBTAdapterStateChangeListener;

import java.util.List;
import java.util.Locale;

/**
 * Listens for Bluetooth adapter on/off changes through the service's listener list, which it joins
 * while the service is bound and the fragment is resumed.
 */
public class DeviceFragment extends BaseFragment implements OnBTAdapterStateChangeListener {
    /**
     * Set to true just before a scan starts, from either the add dialog or the scan menu item.
     */
    public static boolean isAddLock = false;
    /**
     * When true, the next list-update broadcast treats the last device in the list as newly added
     * and prompts for or sends an unlock, then clears the flag.
     */
    public static boolean isAddedLock = false;
    /**
     * Edit mode for the list, toggled by btnEdit and reset to false every time the view is
     * created.
     */
    public static boolean isEditable = false;
    /**
     * Static so that the static helpers below can queue requests; it is null until
     * onServiceConnected runs and is set back to null on disconnect.
     */
    public static BleService mBleService;
    public static DeviceListAdatper mListViewAdatper;
    public static Button btnEdit;
    public static ListView mListView;
    /**
     * The progress dialog shown while a scan runs; onBTAdapterStateOff checks it to decide whether
     * a scan must be stopped.
     */
    public static MyProgressDialog mScanDialog;
    /**
     * Action codes passed to setDevicePasswordNew to choose what happens after a password is
     * saved.
     */
    private final int ActionUnlock = 2;
    private final int ActionSetAutoUnlock = 3;
    View view;
    private List<LockDevice> mLockDeviceList;
    /**
     * Set true once the user agrees to turn Bluetooth on, so that onBTAdapterStateOn starts the
     * pending scan once the adapter is on.
     */
    private boolean waitForScan;
    /**
     * Registered only between onResume and onPause, so broadcasts sent while the fragment is
     * paused are not handled here.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            debug("Action in Device Fragment = " + action);
            // A list update may follow an added lock; the adapter is refreshed and the edit button
            // is hidden when DB holds no locks.
            if (action.equals(Constants.ACTION_UPDATE_LISTVIEW)) {
                if (isAddedLock) {
                    if (mLockDeviceList != null) {
                        // Takes the last entry of the service's device list as the lock just
                        // added.
                        LockDevice lockDevice = mLockDeviceList.get(mLockDeviceList.size() - 1);

                        // A lock with no stored password first gets the password dialog, which
                        // unlocks after saving; a lock that already has one is unlocked at once.
                        if (lockDevice.getDevicePassword() == null) {
                            debug("password is null");
                            Log.e("lockDevice", "lockDevice = " + lockDevice.getDeviceStatus());
                            setDevicePasswordNew(lockDevice, ActionUnlock, false);
                        } else {
                            unlock(lockDevice);
                        }
                    }
                    // Cleared here so the added-lock handling runs only for the first update after
                    // the lock is added.
                    isAddedLock = false;

                }
                mListViewAdatper.notifyDataSetChanged();

                if (DB.getAllLockDevices().size() == 0) {
                    btnEdit.setVisibility(View.GONE);
                } else {
                    btnEdit.setVisibility(View.VISIBLE);
                }
            } else if (action.equals(Constants.ACTION_DEVICE_UNLOCK_FAILED)) {
                // The failed device is found by a case-insensitive address match; an address not
                // in the list ends the handling here.
                String address = intent.getStringExtra("address");
                final LockDevice lockDevice = findLockDevice(address);
                if (lockDevice == null) {
                    return;
                }
                // Auto-unlock is turned off and saved before the prompt, so the list shows it off
                // whatever the user picks.
                lockDevice.setAutoUnlock(false);
                DB.updateLockDevice(lockDevice);
                // Overwrites the "isAutoLock" marker for this address, so the auto-lock preference
                // no longer reads as set.
                Utilities.setSharedPreferencesString(context, "isAutoLock" + lockDevice.getDeviceAddress(), "");
                mListViewAdatper.notifyDataSetChanged();

                // Asks the user to enter the password again; the listener passed here opens the
                // static password dialog for the same lock with the unlock action.
                Utilities
                        .showAlertWithTwoButton(getActivity(), getString(R.string.wrong_password), getString(R.string.app_name), getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reads the preference cleared a few lines above, so at this point
                                // it holds the value just written.
                                String checked = Utilities.getSharedPreferencesString(context, "isAutoLock" + lockDevice.getDeviceAddress());
                                Log.e("checked", "checked = " + checked);

                                if (checked.equals("isAutoLock")) {

                                }
                                setDevicePasswordNewStatic(getActivity(), lockDevice, ActionUnlock, false);
                            }
                        });

            } else if (action.equals(Constants.ACTION_DEVICE_UNLOCK_SUCCESS)) {
                String address = intent.getStringExtra("address");
                final LockDevice lockDevice = findLockDevice(address);

                // When the unlocked lock's stored password equals this literal, the user is urged
                // to change the code; lockDevice may be null if the address is not in the list.
                if (lockDevice != null && "000000".equals(lockDevice.getDevicePassword())) {


                    Utilities.showAlertWithTwoButton(getActivity(), getString(R.string.change_code_immediately), getString(R.string.important), getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent intent = new Intent(getActivity(), ActivityLoginNew.class);
                            intent.putExtra("device_address", lockDevice.getDeviceAddress());
                            startActivity(intent);

                        }
                    });


                    // Records that this lock has been asked about changing its code, keyed by
                    // "isChecked" plus the address.
                    Utilities.setSharedPreferencesBoolean(getActivity(), "isChecked" + lockDevice.getDeviceAddress(), true);
                }

            }
        }
    };
    /**
     * Attaches the fragment to the bound BleService and builds the list once the binder arrives.
     */
    private ServiceConnection connection = new ServiceConnection() {
        private String tag = "DeviceFragment.ServiceConnection";

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops adapter-state callbacks before the reference is dropped, so the service keeps
            // no listener for this fragment.
            mBleService.removeBTAdapterStateChangeListener(DeviceFragment.this);
            mBleService = null;
            Log.d(tag, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a BleService.BleBinder; the service reference is stored
            // in the static field for use by every helper.
            mBleService = ((BleService.BleBinder) service).getBleService();
            mBleService.addBTAdatperStateChangeListener(DeviceFragment.this);
            // The list can only be built here, because its data comes from the service's device
            // list.
            setupListView();
            Log.d(tag, "onServiceConnected");
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The three setup steps run in order: setViews finds the widgets that setValues and
        // setActions use.
        view = inflater.inflate(R.layout.fgm_device_new, container, false);
        setViews();
        setValues();
        setActions();
        return view;
    }

    private void setViews() {
        mListView = (ListView) view.findViewById(R.id.device_list);
        btnEdit = (Button) view.findViewById(R.id.btn_edit);

    }

    private void setValues() {

        // When the "epad" preference is true the list is hidden but keeps its space in the layout
        // (INVISIBLE, not GONE).
        boolean isNotEpadChecked = Utilities.getSharedPreferencesBoolean(getActivity(), "epad");
        if (isNotEpadChecked) {
            mListView.setVisibility(View.INVISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
        }

        // Every new view starts outside edit mode, in line with the button's layout label.
        isEditable = false;

        if (DB.getAllLockDevices().size() == 0) {
            btnEdit.setVisibility(View.GONE);
        } else {
            btnEdit.setVisibility(View.VISIBLE);
        }

        if (Constants.DeviceTestModeEnabled) {
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    private void setActions() {

        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing before the adapter exists, that is before the service has
                // connected; otherwise each click flips edit mode, swaps the label between done
                // and edit, and redraws the rows.
                if (mListViewAdatper != null) {
                    if (!isEditable) {
                        isEditable = true;
                        btnEdit.setText(getString(R.string.done));
                        mListViewAdatper.notifyDataSetChanged();
                    } else {

                        isEditable = false;
                        btnEdit.setText(getString(R.string.edit));
                        mListViewAdatper.notifyDataSetChanged();
                    }
                }
            }
        });

        view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            // Held in the listener object so the inner click handlers can dismiss it; it is
            // assigned before show, so it is set by the time the user can click inside the dialog.
            Dialog dialog = null;

            @SuppressLint("InflateParams")
            @Override

            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = getActivity().getLayoutInflater().inflate(R.layout.add_dialog, null);

                RelativeLayout layout_ePad = (RelativeLayout) view.findViewById(R.id.layout_ePad);
                RelativeLayout layout_dontShowAgain = (RelativeLayout) view.findViewById(R.id.layout_dontShowAgain);
                // The "don't show again" row of the shared add_dialog layout is hidden in this
                // screen.
                layout_dontShowAgain.setVisibility(View.GONE);
                ImageView img_del = (ImageView) view.findViewById(R.id.img_del);

                layout_ePad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks that the coming scan is for adding a lock, closes the chooser, and
                        // starts the scan or the Bluetooth prompt.
                        isAddLock = true;
                        dialog.dismiss();
                        startScan();

                    }
                });
                img_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                builder.setView(view);
                dialog = builder.create();
                // A transparent window background lets the custom layout draw its own frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        debug("onResume");
        // Flag 0 means no BIND_AUTO_CREATE, so the connection arrives only while BleService is
        // running.
        getActivity().bindService(new Intent(getActivity(), BleService.class), connection, 0);
        // Registration pairs with unregistReceiver in onPause; registering twice without that call
        // would not be matched.
        registReceiver();


        // Covers a resume while the static service reference is still set, when the listener must
        // be added again after onPause removed it.
        if (mBleService != null) {
            mBleService.addBTAdatperStateChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        debug("onPause");

        // Teardown runs in the reverse order of onResume: listener, then receiver, then the
        // service binding.
        if (mBleService != null) {
            mBleService.removeBTAdapterStateChangeListener(this);
        }
        unregistReceiver();
        getActivity().unbindService(connection);
    }

    /**
     * Queues an unlock request for the lock unless Bluetooth is off, the lock is disconnected, or
     * an unlock is already running; the first two cases show a toast and the third returns
     * silently.
     */
    private void unlock(LockDevice lockDevice) {
        if (!Utils.isBTEnabled()) {
            Toast.makeText(getActivity(), R.string.bt_disabled_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (lockDevice.getDeviceStatus() == LockDevice.LockDeviceStatus.StatusDisconnect) {
            Toast.makeText(getActivity(), R.string.device_not_connected_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        // Guards against double taps: once a request is queued the status is StatusUnlocking, so a
        // second call returns here.
        if (lockDevice.getDeviceStatus() == LockDevice.LockDeviceStatus.StatusUnlocking) {
            debug("Device is in Unlocking status so return as it is");
            return;
        }

        String address = lockDevice.getDeviceAddress();

        // The service is given only the address; the request type tells it to unlock.
        BleRequest request = new BleRequest(BleRequest.RequestType.TypeUnlock);
        request.setDeviceAddress(address);
        mBleService.addBlerequest(request);

        // The status is set before the broadcast, so the refreshed list and any receiver of
        // ACTION_DEVICE_UNLOCKING see the lock as unlocking.
        lockDevice.setDeviceStatus(LockDevice.LockDeviceStatus.StatusUnlocking);
        mListViewAdatper.notifyDataSetChanged();
        debug("Device status changing to unlocking");
        // Tells other components which lock, by "address" extra, is now unlocking.
        Intent intent = new Intent(Constants.ACTION_DEVICE_UNLOCKING);
        intent.putExtra("address", lockDevice.getDeviceAddress());
        getActivity().sendBroadcast(intent);
    }

    /**
     * Same checks and steps as unlock, but usable without a fragment instance; it needs the static
     * mBleService and mListViewAdatper to be set, and sends the broadcast through the given
     * context.
     */
    public static void unlockStatic(Context context, LockDevice lockDevice) {
        if (!Utils.isBTEnabled()) {
            Toast.makeText(context, R.string.bt_disabled_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (lockDevice.getDeviceStatus() == LockDevice.LockDeviceStatus.StatusDisconnect) {
            Toast.makeText(context, R.string.device_not_connected_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (lockDevice.getDeviceStatus() == LockDevice.LockDeviceStatus.StatusUnlocking) {
            return;
        }
        String address = lockDevice.getDeviceAddress();
        BleRequest request = new BleRequest(BleRequest.RequestType.TypeUnlock);
        request.setDeviceAddress(address);
        mBleService.addBlerequest(request);


        lockDevice.setDeviceStatus(LockDevice.LockDeviceStatus.StatusUnlocking);
        mListViewAdatper.notifyDataSetChanged();
        Intent intent = new Intent(Constants.ACTION_DEVICE_UNLOCKING);
        intent.putExtra("address", lockDevice.getDeviceAddress());
        context.sendBroadcast(intent);


    }

    /**
     * Saves the auto-unlock flag to DB and redraws the list; the "isAutoLock" preference is
     * handled by the callers.
     */
    private void setAutoUnlock(LockDevice lockDevice, boolean enable) {
        Log.e("enableBoolean", "enable = " + enable);
        lockDevice.setAutoUnlock(enable);
        DB.updateLockDevice(lockDevice);
        mListViewAdatper.notifyDataSetChanged();
    }

    /**
     * Static version of setAutoUnlock for the static password dialog; it relies on the shared
     * adapter having been built.
     */
    public static void setAutoUnlockStatic(LockDevice lockDevice, boolean enable) {
        Log.e("enableBoolean", "enable = " + enable);
        lockDevice.setAutoUnlock(enable);
        DB.updateLockDevice(lockDevice);

        mListViewAdatper.notifyDataSetChanged();
    }

    /**
     * Starts a BLE scan behind a progress dialog, or, with Bluetooth off, asks the user to turn it
     * on and marks the scan as pending.
     */
    private void startScan() {
        // Cleared at each call, so a pending scan started from onBTAdapterStateOn does not start
        // again on the next adapter-on event.
        waitForScan = false;

        if (!Utils.isBTEnabled()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setCustomTitle(null)
                    .setMessage(R.string.open_bt_hint)
                    .setPositiveButton(R.string.open_bt_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    // The enable request is sent only when the adapter is fully
                                    // off; in a turning-on state the toast and pending flag are
                                    // still set.
                                    if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                                        Intent enableBtIntent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, 1);
                                    }
                                    Toast.makeText(getActivity(), R.string.opening_bt, Toast.LENGTH_SHORT).show();
                                    // Example: BT off, user taps the button, waitForScan becomes
                                    // true; when the adapter turns on, onBTAdapterStateOn calls
                                    // startScan, which resets the flag and starts the scan.
                                    waitForScan = true;
                                }
                            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        } else {
            // The dialog is stored in the static field so onBTAdapterStateOff can stop the scan
            // and dismiss it.
            mScanDialog = new MyProgressDialog(getActivity());
            mScanDialog.show();
            mBleService.startScan();
        }
    }

    /**
     * Static scan starter taking an Activity, so the enable request's result is delivered to that
     * activity; it sets no pending flag, so the scan does not restart by itself once Bluetooth is
     * on.
     */
    public static void startScanStatic(final Activity context) {


        if (!Utils.isBTEnabled()) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCustomTitle(null)
                    .setMessage(R.string.open_bt_hint)
                    .setPositiveButton(R.string.open_bt_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                                        Intent enableBtIntent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        // Request code 1 matches the one used by startScan.
                                        context.startActivityForResult(enableBtIntent, 1);
                                    }
                                    Utilities.showSnackBarMessage(context, context.getString(R.string.opening_bt));

                                }
                            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        } else {

            // Uses the static service; it must already be bound by a DeviceFragment.
            mScanDialog = new MyProgressDialog(context);
            mScanDialog.show();
            mBleService.startScan();


        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu scan item follows the same path as the add dialog: mark as adding, then scan.
        if (id == R.id.start_scan) {
            isAddLock = true;
            startScan();
        } else if (id == R.id.exit) {
            // The exit item assumes the host activity is a MainActivity.
            MainActivity activity = (MainActivity) getActivity();
            activity.exit();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Listens for unlock success, unlock failure and list-update actions only.
     */
    private void registReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_DEVICE_UNLOCK_SUCCESS);
        intentFilter.addAction(Constants.ACTION_UPDATE_LISTVIEW);
        intentFilter.addAction(Constants.ACTION_DEVICE_UNLOCK_FAILED);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mGattUpdateReceiver, intentFilter);
        }

    }

    private void unregistReceiver() {
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Returns the first device in the cached list whose address equals the given one ignoring
     * case, or null when none matches.
     */
    public LockDevice findLockDevice(String address) {
        for (LockDevice device : mLockDeviceList) {
            // Both sides are lowercased with Locale.ENGLISH so that, for example, "aa:bb" matches
            // "AA:BB" whatever the device locale.
            if (device.getDeviceAddress().toLowerCase(Locale.ENGLISH)
                    .equals(address.toLowerCase(Locale.ENGLISH))) {
                return device;
            }
        }
        return null;
    }

    /**
     * Caches the service's device list, builds the adapter from it and sets the edit button;
     * called from onServiceConnected, so it runs on every bind.
     */
    private void setupListView() {
        mLockDeviceList = mBleService.getLockDeviceList();

        // The adapter is also stored in the static field that the static helpers use to refresh
        // the list.
        mListViewAdatper = new DeviceListAdatper(mBleService.getLockDeviceList(), getActivity());
        mListView.setAdapter(mListViewAdatper);

        if (DB.getAllLockDevices().size() == 0) {
            btnEdit.setVisibility(View.GONE);
        } else {
            btnEdit.setVisibility(View.VISIBLE);
        }
        // Run after the DB-based check, so the service's list decides the final visibility and the
        // label is reset to edit.
        setEditButtonVisibility();

    }


    @Override
    public void onBTAdapterStateOn() {
        debug("onBTAdapterStateOn");
        // Resumes a scan only when the user had agreed to turn Bluetooth on.
        if (waitForScan) {
            startScan();
        }
    }

    @Override
    public void onBTAdapterStateOff() {

        debug("onBTAdapterStateOff");

        // A running scan, shown by a visible scan dialog, is stopped and closed when Bluetooth
        // goes off.
        if (mScanDialog != null && mScanDialog.isShowing()) {
            mBleService.stopScan();
            mScanDialog.dismiss();
            Toast.makeText(getActivity(), R.string.bluetooth_turn_off, Toast.LENGTH_SHORT).show();

        }

        // Always asks the host activity to open its dialog, which requires it to be a
        // MainActivity.
        MainActivity context = (MainActivity) getActivity();
        context.openDialog();
    }

    /**
     * Shows a dialog for a lock's name, password and its confirmation, then saves and carries out
     * action with ActionUnlock or ActionSetAutoUnlock; cancel or invalid input turns off the
     * "isAutoLock" preference.
     */
    @SuppressLint("InflateParams")
    public void setDevicePasswordNew(final LockDevice lockDevice, final int action, final boolean autoUnlock) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog, null);
        final EditText et_name = (EditText) view.findViewById(R.id.txt_lockName);
        final EditText et1 = (EditText) view.findViewById(R.id.txt_password);
        final EditText et2 = (EditText) view.findViewById(R.id.txt_passwordConfirmation);
        Button btn_save = (Button) view.findViewById(R.id.btnSave);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        // The font is loaded from assets on each call and applied to the three fields and the info
        // text.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Dosis-Medium.ttf");
        et_name.setTypeface(type);
        et1.setTypeface(type);
        et2.setTypeface(type);

        TextView txt_lockInfo = (TextView) view.findViewById(R.id.txt_lockInfo);
        txt_lockInfo.setTypeface(type);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        dialog.show();

        // Cancel turns auto-unlock off in DB, overwrites the preference marker and refreshes,
        // whatever the action was.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lockDevice.setAutoUnlock(false);
                DB.updateLockDevice(lockDevice);
                Utilities.setSharedPreferencesString(getActivity(), "isAutoLock" + lockDevice.getDeviceAddress(), "");

                dialog.dismiss();
                mListViewAdatper.notifyDataSetChanged();


            }
        });

        view.findViewById(R.id.img_suggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.help));
            }
        });

        // Checks length first, then the match with the confirmation; only input passing both
        // changes the lock.
        btn_save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String password = et1.getEditableText().toString();
                String name = et_name.getEditableText().toString();
                debug("password entered");

                // A password shorter than Constants.PasswordLength closes the dialog with a
                // message; for the auto-unlock action, auto-unlock is also turned off.
                if (password.length() < Constants.PasswordLength) {
                    dialog.dismiss();
                    Utilities.showSnackBarMessage(getActivity(), getString(R.string.passsword_length));


                    // Only the auto-unlock action resets the saved flag; for ActionUnlock the
                    // device record is left as it was.
                    if (action == ActionSetAutoUnlock) {
                        setAutoUnlock(lockDevice, false);

                    }

                    Utilities.setSharedPreferencesString(getActivity(), "isAutoLock" + lockDevice.getDeviceAddress(), "");
                    mListViewAdatper.notifyDataSetChanged();

                } else if (!password.equals(et2.getEditableText().toString())) {
                    dialog.dismiss();
                    Utilities.showSnackBarMessage(getActivity(), getString(R.string.password_not_match));

                    if (action == ActionSetAutoUnlock) {
                        setAutoUnlock(lockDevice, false);
                    }

                    Utilities.setSharedPreferencesString(getActivity(), "isAutoLock" + lockDevice.getDeviceAddress(), "");
                    mListViewAdatper.notifyDataSetChanged();
                } else {
                    // An empty name field keeps the current name; the password is always replaced.
                    if (name != null && name.length() > 0) {
                        lockDevice.setDeviceName(name);
                    }
                    lockDevice.setDevicePassword(password);
                    // Auto-unlock is set true here; the ActionSetAutoUnlock branch below may
                    // override it with the autoUnlock argument.
                    lockDevice.setAutoUnlock(true);

                    Utilities.setSharedPreferencesString(getActivity(), "isAutoLock" + lockDevice.getDeviceAddress(), "isAutoLock");

                    mListViewAdatper.notifyDataSetChanged();

                    DB.updateLockDevice(lockDevice);

                    /* Queue an unlock request when the stored device status is disconnected */
                    String deviceStatus = Utilities.getSharedPreferencesString(getActivity(), "deviceStatus_" + lockDevice.getDeviceAddress());
                    if (deviceStatus.equals("disconnected")) {
                        BleRequest request = new BleRequest(BleRequest.RequestType.TypeUnlock);
                        request.setDeviceAddress(lockDevice.getDeviceAddress());

                        mBleService.addBlerequest(request);

                    }

                    // unlock returns early when the in-memory status is StatusDisconnect, while
                    // the check above reads the saved preference, so a lock can get a queued
                    // request from either path.
                    if (action == ActionUnlock) {
                        unlock(lockDevice);

                    } else if (action == ActionSetAutoUnlock) {

                        // Example: autoUnlock false with this action leaves auto-unlock false in
                        // DB, though the preference marker written above stays set.
                        setAutoUnlock(lockDevice, autoUnlock);
                        // Saving the literal compared here prompts the user to change the code, as
                        // the unlock-success broadcast does.
                        if (password.equals("000000")) {
                            Utilities.showAlertWithTwoButton(getActivity(), getString(R.string.change_code_immediately), getString(R.string.app_name), getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    Intent intent = new Intent(getActivity(), ActivityLoginNew.class);
                                    intent.putExtra("device_address", lockDevice.getDeviceAddress());
                                    startActivity(intent);

                                }
                            });


                            // Marks this lock as already asked about changing its code.
                            Utilities.setSharedPreferencesBoolean(getActivity(), "isChecked" + lockDevice.getDeviceAddress(), true);

                        }
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            }

        });
    }

    /**
     * Static form of the password dialog, used when no fragment instance is at hand; it compares
     * action with DeviceListAdatper's codes and needs the static service and adapter to be set.
     */
    @SuppressLint("InflateParams")
    public static void setDevicePasswordNewStatic(final Context context, final LockDevice lockDevice, final int action, final boolean autoUnlock) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
        final EditText et_name = (EditText) view.findViewById(R.id.txt_lockName);
        final EditText et1 = (EditText) view.findViewById(R.id.txt_password);
        final EditText et2 = (EditText) view.findViewById(R.id.txt_passwordConfirmation);
        Button btn_save = (Button) view.findViewById(R.id.btnSave);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        // The current name is pre-filled, so saving without edits keeps it.
        final String name = lockDevice.getDeviceName();

        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        dialog.show();
        et_name.setText(name);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // Cancel clears the preference marker only for the auto-unlock action and, unlike
                // the instance version, leaves the DB flag untouched.
                if (action == DeviceListAdatper.ActionSetAutoUnlock) {
                    Utilities.setSharedPreferencesString(context, "isAutoLock" + lockDevice.getDeviceAddress(), "");
                    mListViewAdatper.notifyDataSetChanged();
                }

            }
        });

        view.findViewById(R.id.img_suggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showAlertDialog(context, context.getString(R.string.app_name), context.getString(R.string.help));
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String password = et1.getEditableText().toString();
                String name = et_name.getEditableText().toString();

                // On a short or mismatched password the dialog closes with a message; auto-unlock
                // and the marker are reset only for the auto-unlock action.
                if (password.length() < Constants.PasswordLength) {
                    dialog.dismiss();
                    Utilities.showSnackBarMessage(context, context.getString(R.string.passsword_length));
                    if (action == DeviceListAdatper.ActionSetAutoUnlock) {
                        setAutoUnlockStatic(lockDevice, false);
                        Utilities.setSharedPreferencesString(context, "isAutoLock" + lockDevice.getDeviceAddress(), "");
                        mListViewAdatper.notifyDataSetChanged();
                    }

                } else if (!password.equals(et2.getEditableText().toString())) {
                    dialog.dismiss();
                    Utilities.showSnackBarMessage(context, context.getString(R.string.password_not_match));
                    if (action == DeviceListAdatper.ActionSetAutoUnlock) {
                        setAutoUnlockStatic(lockDevice, false);
                        Utilities.setSharedPreferencesString(context, "isAutoLock" + lockDevice.getDeviceAddress(), "");
                        mListViewAdatper.notifyDataSetChanged();
                    }
                } else {
                    if (name != null && name.length() > 0) {
                        lockDevice.setDeviceName(name);
                    }
                    lockDevice.setDevicePassword(password);
                    lockDevice.setAutoUnlock(true);
                    DB.updateLockDevice(lockDevice);
                    Utilities.setSharedPreferencesString(context, "isAutoLock" + lockDevice.getDeviceAddress(), "isAutoLock");
                    mListViewAdatper.notifyDataSetChanged();
                    /* Queue an unlock request when the stored device status is disconnected */
                    String deviceStatus = Utilities.getSharedPreferencesString(context, "deviceStatus_" + lockDevice.getDeviceAddress());
                    if (deviceStatus.equals("disconnected")) {
                        BleRequest request = new BleRequest(BleRequest.RequestType.TypeUnlock);
                        request.setDeviceAddress(lockDevice.getDeviceAddress());

                        mBleService.addBlerequest(request);

                    }

                    // After saving, the unlock action goes through unlockStatic's checks and the
                    // auto-unlock action writes the autoUnlock argument over the true set above.
                    if (action == DeviceListAdatper.ActionUnlock) {
                        unlockStatic(context, lockDevice);
                    } else if (action == DeviceListAdatper.ActionSetAutoUnlock) {

                        setAutoUnlockStatic(lockDevice, autoUnlock);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            }

        });
    }

    /**
     * Refreshes the cached list from the service and hides the edit button when the list is null
     * or empty.
     */
    private void setEditButtonVisibility() {
        mLockDeviceList = mBleService.getLockDeviceList();

        if (mLockDeviceList == null || mLockDeviceList.size() == 0) {
            btnEdit.setVisibility(View.GONE);
        } else {
            btnEdit.setVisibility(View.VISIBLE);
            // Resets the label, so the button reads edit even if edit mode was on before.
            btnEdit.setText(getString(R.string.edit));
        }
    }

    /**
     * Returns false at the first permission not granted; it returns true below API 23, with a null
     * context or a null array. Example: on API 23+ with two permissions where only the second is
     * denied, the loop passes the first and returns false on the second.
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

}
