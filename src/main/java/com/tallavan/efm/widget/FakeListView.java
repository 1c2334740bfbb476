/*
 * LinearLayout standing in for a ListView: it adds one child per adapter row, all at once, and
 * does not scroll by itself. setAdapter creates one view pool per view type and triggers the
 * observer. The observer returns every child to its unused pool and rebuilds the children in
 * adapter order. Touching the layout hides the soft keyboard.
 */
package com.tallavan.efm.widget;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FakeListView extends LinearLayout {
	private BaseAdapter adapter;
	private LinearLayout container;
	private List<List<View>> itemsUnused;
	private List<List<View>> itemsUsed;
	/**
	 * View type of each child by index, saved at build time so the next rebuild returns each child
	 * to the pool it came from.
	 */
	private List<Integer> oldViewTypes;

	public FakeListView(Context context) {
		super(context);
		init(context);
	}

	public FakeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		container = this;
		container.setOrientation(VERTICAL);
		itemsUnused = new ArrayList<List<View>>();
		itemsUsed = new ArrayList<List<View>>();
		oldViewTypes = new ArrayList<Integer>();
		// hide keyboard if a view is touched
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					View view = ((Activity) getContext()).getCurrentFocus();
			        if (view != null) {
			            InputMethodManager imm = (InputMethodManager)
			            	getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
			        }
				} catch (Exception ex) {
					// ignore
				}
				// Returning false leaves the touch unconsumed, so normal handling continues.
				return false;
			}
		});
	}

	private DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			int count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				// Example: children built with types [0, 1, 0] give oldViewTypes [0, 1, 0], so
				// child 1 goes back to pool 1 and the others to pool 0.
				List<View> viewPoolUsed = itemsUsed.get(oldViewTypes.get(i));
				List<View> viewPoolUnused = itemsUnused.get(oldViewTypes.get(i));
				View view = container.getChildAt(i);
				viewPoolUsed.remove(view);
				viewPoolUnused.add(view);
			}
			oldViewTypes.clear();
			container.removeAllViews();
			count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				View view = null;
				// Types must lie in 0 to getViewTypeCount()-1, the range of pools created in
				// setAdapter.
				int type = adapter.getItemViewType(i);
				List<View> viewPoolUsed = itemsUsed.get(type);
				List<View> viewPoolUnused = itemsUnused.get(type);
				oldViewTypes.add(type);
				if (!viewPoolUnused.isEmpty()) {
					view = viewPoolUnused.get(0);
					viewPoolUnused.remove(0);
				}
				// A pooled view, or null when the pool is empty, is passed as convertView for the
				// adapter to reuse or replace.
				view = adapter.getView(i, view, container);
				viewPoolUsed.add(view);
				LayoutParams lp = new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
				// A one-pixel bottom margin separates rows; the last row has none.
				if (i < count - 1) {
					lp.setMargins(0, 0, 0, 1);
				}
				container.addView(view, lp);
			}
			container.requestLayout();
		}
	};
	
	public void setAdapter(BaseAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		adapter.registerDataSetObserver(observer);
		container.removeAllViews();
		itemsUnused.clear();
		itemsUsed.clear();
		for (int i = 0; i < adapter.getViewTypeCount(); i++ ) {
			itemsUnused.add(new ArrayList<View>());
			itemsUsed.add(new ArrayList<View>());
		}
		oldViewTypes.clear();
		adapter.notifyDataSetChanged();
	}
	
	public BaseAdapter getAdapter() {
		return adapter;
	}
}
