/*
 * Stand-in for the swipe library's SwipeLayout, which no registry serves: a FrameLayout whose
 * first child is the bottom view (the delete button) and whose last child is the surface (the
 * row). The bottom view stays hidden, so it neither covers the surface nor takes its touches,
 * until open() slides the surface aside; then it shows and can be clicked.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(INVISIBLE);
	}

	public void open(boolean smooth) {
		View surface = getChildAt(getChildCount() - 1);
		float x = -getChildAt(0).getWidth();
		getChildAt(0).setVisibility(VISIBLE);
		if (smooth) {
			surface.animate().translationX(x);
		} else {
			surface.setTranslationX(x);
		}
	}
}
