/*
 * Callback that builds the row view for a given list position.
 */
package com.jalnera.listeners;

import android.view.View;
import android.view.ViewGroup;

public interface GeneralAdapterListener {
	public View getView(int position, View convertView, ViewGroup parent);
}
