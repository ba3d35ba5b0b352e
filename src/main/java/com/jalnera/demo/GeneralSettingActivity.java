/*
 * Shows five on/off switch buttons whose state is kept in shared preferences under the keys popup,
 * epad, ewind, ehandle and eknob. onCreate binds the views first. setValues then reads each stored
 * flag and paints its button. setActions last installs click handlers that flip the flag, the
 * button image and the cached field together. Each stored boolean is inverted relative to the
 * switch: true paints off_switch. The back image just finishes the activity.
 */
package com.jalnera.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.elocks.elocks.R;
import com.jalnera.utils.Utilities;

public class GeneralSettingActivity extends Activity {
	private Button btn_popup, btn_ePad, btn_eWind,btn_eHandle,btn_eKnob;
	ImageView imgBack;
	/**
	 * Cached copies of the stored flags. Each must stay equal to its preference value, because the
	 * click handlers decide the next state from the field alone rather than by rereading storage.
	 */
	boolean isNotPopupChecked, isNotEpadChecked,isNotEwindChecked,isNotEhandleChecked,isNotEknobChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_general_settings);
		// Order matters: setValues and setActions use the views that setViews looks up, so calling
		// them first would throw a NullPointerException.
		setViews();
		setValues();
		setActions();
	}

	private void setViews() {
		imgBack = (ImageView) findViewById(R.id.img_back);
		btn_popup = (Button) findViewById(R.id.btn_popup);
		btn_ePad = (Button) findViewById(R.id.btn_epad);
		btn_eWind =  (Button) findViewById(R.id.btn_eWind);
		btn_eHandle =  (Button) findViewById(R.id.btn_eHandle);
		btn_eKnob =  (Button) findViewById(R.id.btn_eKnob);
	}

	private void setValues() {
		imgBack.setVisibility(View.VISIBLE);
		// MainActivity reads the same popup key at startup, so stored true both paints off_switch
		// here and suppresses the add-lock popup there.
		isNotPopupChecked = Utilities.getSharedPreferencesBoolean(this, "popup");
		if (isNotPopupChecked) {
			btn_popup.setBackgroundResource(R.drawable.off_switch);
		} else {
			btn_popup.setBackgroundResource(R.drawable.on_switch);
		}
		isNotEpadChecked = Utilities.getSharedPreferencesBoolean(this, "epad");
		if (isNotEpadChecked) {
			btn_ePad.setBackgroundResource(R.drawable.off_switch);
		} else {
			btn_ePad.setBackgroundResource(R.drawable.on_switch);
		}
		isNotEwindChecked = Utilities.getSharedPreferencesBoolean(this, "ewind");
		if (isNotEwindChecked) {
			btn_eWind.setBackgroundResource(R.drawable.off_switch);
		} else {
			btn_eWind.setBackgroundResource(R.drawable.on_switch);
		}
		isNotEhandleChecked = Utilities.getSharedPreferencesBoolean(this, "ehandle");
		if (isNotEhandleChecked) {
			btn_eHandle.setBackgroundResource(R.drawable.off_switch);
		} else {
			btn_eHandle.setBackgroundResource(R.drawable.on_switch);
		}
		isNotEknobChecked = Utilities.getSharedPreferencesBoolean(this, "eknob");
		if (isNotEknobChecked) {
			btn_eKnob.setBackgroundResource(R.drawable.off_switch);
		} else {
			btn_eKnob.setBackgroundResource(R.drawable.on_switch);
		}
	}

	private void setActions() {
		btn_popup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle example: field true (shown off) leads to painting on_switch, storing
				// false and setting the field false. A second tap reverses all three.
				if (isNotPopupChecked) {
					btn_popup.setBackgroundResource(R.drawable.on_switch);
					Utilities.setSharedPreferencesBoolean(
							GeneralSettingActivity.this, "popup", false);
					isNotPopupChecked = false;
				} else {
					btn_popup.setBackgroundResource(R.drawable.off_switch);
					Utilities.setSharedPreferencesBoolean(
							GeneralSettingActivity.this, "popup", true);
					isNotPopupChecked = true;

				}
			}
		});
		// This handler repeats the popup toggle for the epad key, and the remaining handlers
		// repeat it for ewind, ehandle and eknob.
		btn_ePad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNotEpadChecked) {
					btn_ePad.setBackgroundResource(R.drawable.on_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "epad", false);
					isNotEpadChecked = false;
				} else {
					btn_ePad.setBackgroundResource(R.drawable.off_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "epad", true);
					isNotEpadChecked = true;

				}
			}
		});
		
		btn_eWind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNotEwindChecked) {
					btn_eWind.setBackgroundResource(R.drawable.on_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "ewind", false);
					isNotEwindChecked = false;
				} else {
					btn_eWind.setBackgroundResource(R.drawable.off_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "ewind", true);
					isNotEwindChecked = true;

				}
			}
		});
		
		btn_eHandle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNotEhandleChecked) {
					btn_eHandle.setBackgroundResource(R.drawable.on_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "ehandle", false);
					isNotEhandleChecked = false;
				} else {
					btn_eHandle.setBackgroundResource(R.drawable.off_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "ehandle", true);
					isNotEhandleChecked = true;

				}
			}
		});
		
		btn_eKnob.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNotEknobChecked) {
					btn_eKnob.setBackgroundResource(R.drawable.on_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "eknob", false);
					isNotEknobChecked = false;
				} else {
					btn_eKnob.setBackgroundResource(R.drawable.off_switch);
					Utilities
							.setSharedPreferencesBoolean(
									GeneralSettingActivity.this, "eknob", true);
					isNotEknobChecked = true;

				}
			}
		});

		
		imgBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No save is needed on closing, because every tap has already written its
				// preference.
				finish();
			}
		});

	}

}
