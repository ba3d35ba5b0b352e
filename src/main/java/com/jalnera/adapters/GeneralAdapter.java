/*
 * Backs a list view with a list of any element type: it reports the list's size and items, and
 * passes every row view request, with its position, recycled view and parent, to the listener's
 * getView, so the adapter holds no layout code.
 */
package com.jalnera.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnera.listeners.GeneralAdapterListener;

import java.util.List;

/**
 * Adapter over a list whose rows are made by the GeneralAdapterListener.
 */
public class GeneralAdapter extends BaseAdapter {

	private List<?> mList;
	private GeneralAdapterListener mListener;

	public GeneralAdapter(Context context, List<?> list, GeneralAdapterListener listener) {
		this.mList = list;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Row ids are positions, so an item's id changes when items before it are added or
		// removed.
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewGroup) {
		return mListener.getView(pos, view, viewGroup);
	}
}
