/*
 * Spinner that reports every selection to a single OnSpinnerChangedListener, including
 * re-selecting the item already shown. init installs an item-selected listener that forwards both
 * selection and nothing-selected events. The setSelection overrides call that listener themselves
 * when the position is unchanged, because the base spinner only notifies on a change. A flag
 * records that the spinner handled a touch, for callers deciding whether to show a dialog.
 */
package com.tallavan.efm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
	
	private boolean canShowDialog = false;
	private boolean mIgnore = false;
	private OnSpinnerChangedListener listener;
	
	public CustomSpinner(Context context) {
		super(context);
		init();
	}
	
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	if (!mIgnore && listener!=null) {
					listener.onSpinnerChanged(parent);
				}
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        	if (!mIgnore && listener!=null) {
					listener.onSpinnerChanged(parent);
				}
	        }
		});
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
		// The flag is set only when the base spinner consumes the touch; nothing here clears it,
		// so callers reset it through setCanShowDialog.
		if ( super.onTouchEvent(ev) ) {
			canShowDialog = true;
			return true;
		}
		return false;
    }
	
	@Override
    public void setSelection(int position, boolean animate) {
        // Compared before the base call, because afterwards the selected position already matches.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // Calls whatever listener is installed, normally the forwarding one from init, so
        // re-selecting the same item still reaches the OnSpinnerChangedListener.
        if (sameSelected && getOnItemSelectedListener() != null) {
        	getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
            	position, getSelectedItemId());
        }
    }
	
	@Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
        	getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
            	position, getSelectedItemId());
        }
    }
	
	public boolean canShowDialog() {
		return canShowDialog;
	}
	
	public void setCanShowDialog(boolean can) {
		canShowDialog = can;
	}
	
	public interface OnSpinnerChangedListener {

		void onSpinnerChanged(AdapterView<?> spinner);
	}
	
	public void setOnSpinnerChangedListener(OnSpinnerChangedListener onSpinnerChangedListener) {
		this.listener = onSpinnerChangedListener;
	}
}
