/*
 * Shows the static about-us layout, inflated without attaching it to the container, because the
 * fragment manager adds the returned view itself.
 */
package com.jalnera.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elocks.elocks.R;

public class AboutUsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fgm_about_us, container, false);
	}
}
