/*
 * Gives every fragment subclass a debug log helper tagged with its runtime class name.
 */
package com.jalnera.fragment;

import android.app.Fragment;

import com.jalnera.utils.Utils;

public class BaseFragment extends Fragment {

	private String tag = getClass().getName();

	protected void debug(String info) {
		Utils.debug(tag, info);
	}
}
