/*
 * Shows the lock devices held by a bound BleService in a list, and opens a settings screen or a
 * per-device management screen on tap. onCreateView builds the views in a fixed order, onResume
 * binds to the service and onPause unbinds, and the connection callback stores the service and
 * fills the list. setupListView is the one place that reads the device list, shows or hides the
 * lock panel and creates or refreshes the adapter.
 */
package com.jalnera.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.adapters.GeneralAdapter;
import com.jalnera.demo.BleService;
import com.jalnera.demo.GeneralSettingActivity;
import com.jalnera.demo.LockDevice;
import com.jalnera.demo.NewManageActivity;
import com.jalnera.listeners.GeneralAdapterListener;

import java.util.List;

public class NewManageFragment extends BaseFragment {
	
	private ListView mListView;
	View view;
	private RelativeLayout layout_lock;
	private GeneralAdapter mAdapter;
	
	private BleService mBleService;
	private List<LockDevice> mLockDeviceList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Kept in the field view so setViews and setActions can look up children after this
		// returns.
		view = inflater.inflate(R.layout.fgm_manage, container, false);
		// Must run before setValues: setupListView can find mBleService already set from an
		// earlier binding, since unbinding does not clear it, and then touches layout_lock and
		// mListView.
		setViews();
		setValues();
		setActions();
		return view;
	}
	
	private void setViews(){
		mListView = (ListView) view.findViewById(R.id.listview);
		layout_lock = (RelativeLayout) view.findViewById(R.id.layout_lock);
	}
	
	private void setValues(){
		setupListView();
		mListView.setDivider(null);
	}
	
	private void setActions(){
		view.findViewById(R.id.layout_products).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), GeneralSettingActivity.class));
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mLockDeviceList directly; clicks only come once setupListView
				// has set an adapter, which happens after this list was read.
				final LockDevice lockDevice = mLockDeviceList.get(position);
				Intent intent = new Intent(getActivity(), NewManageActivity.class);
				intent.putExtra("device_address", lockDevice.getDeviceAddress());
				intent.putExtra("device_name", lockDevice.getDeviceName());
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		debug("onResume");
		
		// Flag 0 omits BIND_AUTO_CREATE, so this does not start the service; onServiceConnected
		// fires only once the service exists.
		getActivity().bindService(new Intent(getActivity(), BleService.class), connection, 0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unbindService(connection);
	}
	
	private void setupListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mBleService != null) {
			mLockDeviceList = mBleService.getLockDeviceList();
			// A null list hides layout_lock; an empty list still shows it.
			if (mLockDeviceList != null) {
				layout_lock.setVisibility(View.VISIBLE);
			}
			else {
				layout_lock.setVisibility(View.GONE);				
			}
			
			// The adapter is built once, on the first call with a service, from the list read just
			// above; later calls only notify it.
			if (mAdapter == null) {
				mAdapter = new GeneralAdapter(getActivity(), mLockDeviceList, new GeneralAdapterListener() {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = convertView;
						// Reuses a recycled row when the ListView passes one and inflates the item
						// layout only otherwise.
						if (view == null) {
							LayoutInflater inflater = LayoutInflater.from(parent.getContext());
							view = inflater.inflate(R.layout.fgm_manage_list_item, parent, false);
						}
						final LockDevice lockDevice = (LockDevice) mAdapter.getItem(position);
						TextView name = (TextView) view.findViewById(R.id.name);
						name.setText(lockDevice.getDeviceName());
						return view;
					}
				});
				mListView.setAdapter(mAdapter);
			}
			else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private ServiceConnection connection = new ServiceConnection() {
		private String tag = "ServiceConnection";
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBleService = null;
			Log.d(tag, "onServiceDisconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BleService.BleBinder binder = (BleService.BleBinder) service;
			mBleService = binder.getBleService();
			setupListView();
			Log.d(tag, "onServiceConnected");
		}
	};
}
