/*
 * Binds a list of LockDevice entries to list rows, showing each lock's name, connection status,
 * battery level and auto-unlock switch, and wiring row controls to unlock, auto-unlock toggle and
 * delete actions. Each row control stores its adapter position in its view tag, so the shared
 * listeners can look the device up in mDeviceList when clicked. Unlocking and auto-unlock go
 * through static helpers on DeviceFragment, with a password step first when the device has no
 * password. The auto-unlock state comes from a shared preference keyed by "isAutoLock" plus the
 * device address, and the DB copy is updated alongside it.
 */
package com.jalnera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.elocks.elocks.R;
import com.jalnera.db.DB;
import com.jalnera.demo.BleRequest;
import com.jalnera.demo.LockDevice;
import com.jalnera.fragment.DeviceFragment;
import com.jalnera.utils.Utilities;
import com.jalnera.utils.Utils;

import java.util.List;

public class DeviceListAdatper extends BaseAdapter {

	private String tag = getClass().getName();

	private List<LockDevice> mDeviceList;
	private onUnlockClickListener mListener;

	private Context context;

	/**
	 * Action codes passed to DeviceFragment.setDevicePasswordNewStatic to say whether the password
	 * step was reached from an unlock request or from enabling auto-unlock.
	 */
	public static final int ActionUnlock = 2;
	public static final int ActionSetAutoUnlock = 3;

	protected void debug(String msg) {
		Log.d(tag, msg);
	}

	public DeviceListAdatper(List<LockDevice> deviceList, Context c) {
		this.mDeviceList = deviceList;
		this.context = c;
	}

	public static interface onUnlockClickListener {
		public void onUnlockButtonClicked(View v, int pos);
	}

	public void setOnUnlockClickListener(onUnlockClickListener listener) {
		this.mListener = listener;
	}

	public static interface onAutoUnlockSwitchChangedLisetner {
		public void onAutoUnlockSwitchChanged(View v, int pos, boolean isChecked);
	}
	
	private onAutoUnlockSwitchChangedLisetner mAutoUnlockSwitchChangedListener;
	
	public void setOnAutoUnlockSwitchChangedListener(onAutoUnlockSwitchChangedLisetner lisetner) {
		mAutoUnlockSwitchChangedListener = lisetner;
	}
	
	public static interface onAutoUnlockCheckChangedLisetner {
		public void onAutoUnlockCheckChanged(int id, boolean isChecked);
	}
	
	private onAutoUnlockCheckChangedLisetner mAutoUnlockCheckChangedLisetner;
	
		
	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mDeviceList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so row ids cannot tell devices apart.
		return 0;
	}
	
	/**
	 * One instance serves every unlock button; the position comes from the tag getView sets on the
	 * button.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			unLockButtonClicked(pos);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.e("onCheckbox", "onCheckboxChangeListener");
			if (mAutoUnlockSwitchChangedListener != null) {
				mAutoUnlockSwitchChangedListener.onAutoUnlockSwitchChanged(buttonView, (Integer) buttonView.getTag(), isChecked);
			}
			
		}
	};
	
	/**
	 * Flips the auto-unlock preference for the tapped row: the stored value "isAutoLock" means on,
	 * and any other value means off, so a tap on an "on" row writes an empty string and a tap on
	 * an "off" row writes "isAutoLock".
	 */
	private View.OnClickListener autoCheckListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			LockDevice device = mDeviceList.get(pos);
			String checked = Utilities.getSharedPreferencesString(context, "isAutoLock" + device.getDeviceAddress());
			Log.e("checked", "checked = " + checked);
			boolean autounlock = false;
			if (checked.equals("isAutoLock")) {
				autounlock = false;
				Utilities.setSharedPreferencesString(context, "isAutoLock" + device.getDeviceAddress(), "");
			} else {
				autounlock = true;
				Utilities.setSharedPreferencesString(context, "isAutoLock" + device.getDeviceAddress(), "isAutoLock");
			}
			
			// Enabling auto-unlock on a device without a password sends it to the password step
			// with ActionSetAutoUnlock instead of saving right away; otherwise the flag is saved
			// to the DB and, when turned on, an unlock is started at once.
			if (autounlock && device.getDevicePassword() == null) {
				DeviceFragment.setDevicePasswordNewStatic(context, device, ActionSetAutoUnlock, autounlock);
			} else {
				setAutoUnlock(device, autounlock);
				if (autounlock)
				DeviceFragment.unlockStatic(context, device);
			}
			
			// Redraws the rows so the switch image picks up the preference just written.
			notifyDataSetChanged();
		}
	};

	@Override
	public View getView(final int pos, View view, ViewGroup viewGroup) {
		// Recycled rows are reused as they are; a new row is inflated without attaching, because
		// the list view attaches the returned view itself.
		if (view == null) {

			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			view = inflater.inflate(R.layout.my_device_list_item, viewGroup, false);
		}
		
		final LockDevice lockDevice = mDeviceList.get(pos);
		Log.e("device", "device_status = " + lockDevice.getDeviceStatus());
		TextView deviceName = (TextView) view.findViewById(R.id.name);
		deviceName.setText(lockDevice.getDeviceName());

		final Button unlockBtn = (Button) view.findViewById(R.id.unlock_btn);
		unlockBtn.setTag(pos);

		ImageView img_edit = (ImageView) view.findViewById(R.id.img_edit);
		// DeviceFragment.isEditable is a static flag that controls whether every row shows its
		// edit icon.
		if(DeviceFragment.isEditable) {
			img_edit.setVisibility(View.VISIBLE);
		} else {
			img_edit.setVisibility(View.GONE);
		}
		
		img_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// List view children are only the visible rows, so the child index is the adapter
				// position minus the first visible position; for example, pos 7 with first visible
				// 5 opens child 2.
				SwipeLayout layout = ((SwipeLayout) DeviceFragment.mListView.getChildAt(pos - DeviceFragment.mListView.getFirstVisiblePosition()));
				layout.open(true);
			}
		});
		
		final TextView deviceStatusText = (TextView) view.findViewById(R.id.status);
		debug("Updating status = " + lockDevice.getDeviceStatus());
		// Red text is used for disconnected, connecting and failed states and green for connected,
		// unlocking and unlocked; the unlock button is hidden only while disconnected or
		// connecting. Any other status leaves the text, color and button visibility that the
		// recycled row already had.
		switch (lockDevice.getDeviceStatus()) {
		case StatusDisconnect:
			deviceStatusText.setText(context.getString(R.string.disconnected));
			unlockBtn.setVisibility(View.GONE);
			deviceStatusText.setTextColor(Color.RED);
			break;
		case StatusConnecting:
			debug("Setting connecting");
			deviceStatusText.setText(context.getString(R.string.connecting));
			unlockBtn.setVisibility(View.GONE);
			deviceStatusText.setTextColor(Color.RED);
			break;
		case StatusUnlocking:
			debug("Setting text to Unlocking");
			deviceStatusText.setText(context.getString(R.string.unlocking));
			unlockBtn.setVisibility(View.VISIBLE);
			deviceStatusText.setTextColor(Color.rgb(76, 218, 100));
			break;
		case StatusConnected:
			deviceStatusText.setText(context.getString(R.string.connected));
			unlockBtn.setVisibility(View.VISIBLE);
			deviceStatusText.setTextColor(Color.rgb(76, 218, 100));
			break;
		case StatusUnlocked:
			debug("Setting text to unlocked");
			unlockBtn.setVisibility(View.VISIBLE);
			deviceStatusText.setText(context.getString(R.string.unloc_success));
			deviceStatusText.setTextColor(Color.rgb(76, 218, 100));
			break;
		case StatusUnlockFailed:
			unlockBtn.setVisibility(View.VISIBLE);
			deviceStatusText.setText(context.getString(R.string.unlock_failed));
			deviceStatusText.setTextColor(Color.RED);
			break;
		default:
			break;
		}

		unlockBtn.setOnClickListener(mOnClickListener);
		
		RelativeLayout layout_autolock = (RelativeLayout) view.findViewById(R.id.layout_autolock);
		// Both the row area and the switch button carry the position, so autoCheckListener works
		// whichever one is tapped.
		layout_autolock.setTag(pos);
		Button btn_popup = (Button) view.findViewById(R.id.btn_popup);
		btn_popup.setTag(pos);
		String checked = Utilities.getSharedPreferencesString(context, "isAutoLock" + lockDevice.getDeviceAddress());
		if (checked.equals("isAutoLock")) {
			btn_popup.setBackgroundResource(R.drawable.on_switch);
		} else {
			btn_popup.setBackgroundResource(R.drawable.off_switch);
		}
		layout_autolock.setOnClickListener(autoCheckListener);
		btn_popup.setOnClickListener(autoCheckListener);
		
		View btn_del = view.findViewById(R.id.btn_del);
		btn_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The device is looked up when the button is clicked, using the position captured
				// when this row was bound.
				final LockDevice device = mDeviceList.get(pos);
				Log.e("device", "device = " + device.getDeviceName());
				String message = String.format(context.getResources().getString(R.string.remove_lock), device.getDeviceName());
				Log.e("message", "message = " + message);
				Utilities.showAlertWithTwoButton(context, message , context.getString(R.string.remove_lock_title), context.getString(R.string.no), context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the dialog removes the device from the adapter's list, queues
						// a BLE disconnect for its address, deletes it from the DB and clears its
						// per-address login and check preferences.
						mDeviceList.remove(device);
						Log.e("DeviceListAdapter", "btnDel click  = RequestType.TypeDisconnect");
	                    BleRequest request = new BleRequest(BleRequest.RequestType.TypeDisconnect);
	                    request.setDeviceAddress(device.getDeviceAddress());
	                    DeviceFragment.mBleService.addBlerequest(request); 
	                    
						DB.deleteLockDevice(device);
						notifyDataSetChanged();
						Utilities.setSharedPreferencesBoolean(context, "deviceLogin" + device.getDeviceAddress(), false);
						Utilities.setSharedPreferencesBoolean(context, "isChecked" + device.getDeviceAddress(), false);
						Utilities.setSharedPreferencesString(context, "deviceLoginName" + device.getDeviceAddress(), "");
						Utilities.setSharedPreferencesString(context, "deviceLoginPassword" + device.getDeviceAddress(), "");
						// When the DB holds no devices, the edit button is reset to its default
						// label and hidden, and edit mode is turned off.
						if (DB.getAllLockDevices().size() == 0) {
							DeviceFragment.btnEdit.setText(context.getString(R.string.edit));
							DeviceFragment.btnEdit.setVisibility(View.GONE);
							DeviceFragment.isEditable = false;
						} else {
							DeviceFragment.btnEdit.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		
		TextView battery_state = (TextView) view.findViewById(R.id.txt_battery);
		int battery = lockDevice.batteryLevel;
		// A negative level is shown as 0.
		if (battery < 0) {
			battery = 0;
		}
		battery_state.setText(battery + "%");
		ImageView img_battery = (ImageView) view.findViewById(R.id.img_battery);
		// Levels map to upper-bounded buckets; for example, 55 falls in the 41–60 band and gets
		// battery_60. A level of 0 reaches the last branch, which shows "0%" with battery_0.
		if (battery > 80 && battery <= 100) {
			img_battery.setImageResource(R.drawable.battery_100);
		} else if (battery > 60 && battery <= 80) {
			img_battery.setImageResource(R.drawable.battery_80);
		} else if (battery > 40 && battery <= 60) {
			img_battery.setImageResource(R.drawable.battery_60);
		} else if (battery > 20 && battery <= 40) {
			img_battery.setImageResource(R.drawable.battery_40);
		} else if (battery > 10 && battery <= 20) {
			img_battery.setImageResource(R.drawable.battery_20);
		} else if (battery > 0 && battery <=10) {
			img_battery.setImageResource(R.drawable.battery_10);
		} else {
			battery_state.setText("0%");
			img_battery.setImageResource(R.drawable.battery_0);
		}

		return view;
	}
	
	/**
	 * Saves the flag on the device object and writes it to the DB; the preference used for the
	 * switch image is written separately by the caller.
	 */
	private void setAutoUnlock(LockDevice device, boolean enable) {
		Log.e("enableBoolean", "enable = " + enable);
		device.setAutoUnlock(enable);
		DB.updateLockDevice(device);
	}

	// Unlocks the device, asking for its password first if none is set
	private void unLockButtonClicked(int pos) {
		// Bluetooth must be on before anything else; otherwise only a snackbar hint is shown.
		if (!Utils.isBTEnabled()) {
			Utilities.showSnackBarMessage(context, context.getString(R.string.bt_disabled_hint));
		} else {
			final LockDevice lockDevice = mDeviceList.get(pos);
			if (lockDevice.getDevicePassword() == null) {
				debug("password is null");
				DeviceFragment.setDevicePasswordNewStatic(context, lockDevice, ActionUnlock, false);
			} else {
				DeviceFragment.unlockStatic(context, lockDevice);
			}
		}
	}
	
}
