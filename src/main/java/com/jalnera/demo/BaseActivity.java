/*
 * Base activity that logs lifecycle steps under the subclass's class name, shows a custom action
 * bar with an up arrow, and closes the activity when up is pressed.
 */
package com.jalnera.demo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.elocks.elocks.R;
import com.jalnera.utils.Utils;

public class BaseActivity extends Activity {
	
	/**
	 * getClass() gives the runtime subclass, so log lines from ActivityRegisterNew are tagged with
	 * that class's name.
	 */
	private String tag = getClass().getName();

	protected void debug(String info) {
		Utils.debug(tag, info);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		debug("onCreate");
		// Themes without an action bar return null, so the custom view is skipped for them.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);

			ActionBar ab = getActionBar();
			ab.setDisplayShowCustomEnabled(true);
			getActionBar().setCustomView(R.layout.action_bar);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		debug("onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		debug("onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		debug("onDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch(item.getItemId()) {
		// The up arrow ends this activity; every other item goes to the default handling.
		case android.R.id.home:
			finish();
			res = true;
			break;
			default:
				res = super.onOptionsItemSelected(item);
		    
		}

		return res;
	}
}
