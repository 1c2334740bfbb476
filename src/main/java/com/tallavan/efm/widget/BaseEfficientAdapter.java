/*
 * Generic adapter base that keeps its rows in a list; subclasses supply getView. Item IDs are the
 * positions themselves, so an ID names a position, not a row.
 */
package com.tallavan.efm.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEfficientAdapter<T> extends BaseAdapter {
	protected Activity context;
	protected List<T> rows;
	protected LayoutInflater layoutInflater;
	
	public BaseEfficientAdapter(Activity context) {
		this(context, null);
	}
	
	public BaseEfficientAdapter(Activity context, List<T> list) {
		this.context = context;
		// A null list becomes a new empty ArrayList; a given list is kept by reference, so addRow
		// also appends to the caller's list.
		rows = list == null ? new ArrayList<T>() : list;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public T get(int position) {
		return rows.get(position);
	}
	
	public void addRow(T row) {
		rows.add(row);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
