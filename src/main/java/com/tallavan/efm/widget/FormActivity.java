/*
 * Base activity for forms built from FakeListView rows, editing dates through a date dialog and
 * notes through NotesActivity. Callers show DIALOG_DATE with a Bundle of the DLG_PARAM keys.
 * onPrepareDialog loads those values into the dialog and, once a date is set, writes it into the
 * ListRow and row text of the given list and row. loadMoreNotes and onActivityResult make the same
 * round trip for notes, and both paths find the list through getFakeListView.
 */
package com.tallavan.efm.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.activity.NotesActivity;
import com.tallavan.efm.util.Tools;

import java.util.Calendar;
import java.util.Locale;

public abstract class FormActivity extends Activity {
	public static final int ACTIVITY_REQUEST_NOTES = 800;
	
	public static final int DIALOG_DATE = 300;

	public static final String DLG_PARAM_PROMPT = "dlgParamPrompt";
	public static final String DLG_PARAM_DATE = "dlgParamDate";
	public static final String DLG_PARAM_USE_TIME = "dlgParamUseTime";
	public static final String DLG_PARAM_LIST_INDEX = "dlgParamListIndex";
	public static final String DLG_PARAM_ROW_INDEX = "dlgParamRowIndex";

	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_DATE:
				// The initial values do not matter here, because onPrepareDialog resets the date,
				// time and time flag before each showing.
				dialog = new SimpleDatePickerDialog(this, 2012, 0, 1, 12, 0, false);
				break;
			default:
				dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	/**
	 * Returns null here; the date callback and onActivityResult dereference its result, so a
	 * subclass that uses them must return the FakeListView for the index.
	 */
	protected FakeListView getFakeListView(int index) {
		return null;
	}

	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
			case DIALOG_DATE:
				final SimpleDatePickerDialog dateDlg = (SimpleDatePickerDialog) dialog;
				dateDlg.setMessage(args.getString(DLG_PARAM_PROMPT));

				Calendar cal = Calendar.getInstance(Locale.US);
				final boolean useTime = args.getBoolean(DLG_PARAM_USE_TIME);
				long time = args.getLong(DLG_PARAM_DATE);
				// A negative date keeps the current time; a missing DLG_PARAM_DATE reads as 0 and
				// shows the epoch instant.
				if (time >= 0L) {
					cal.setTimeInMillis(time);
				}
				dateDlg.updateDate(
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					useTime);
		
				// Captured as finals so the listener set below writes back to the row this showing
				// was opened for; each showing replaces the listener.
				final int listIndex = args.getInt(DLG_PARAM_LIST_INDEX);
				final int rowIndex = args.getInt(DLG_PARAM_ROW_INDEX);
				dateDlg.setOnDateSetListener(new SimpleDatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth, int hour, int minute) {
						Time chosenDate = new Time();
						// Time.set takes a 0-based month, matching the Calendar month passed to
						// updateDate.
						chosenDate.set(0, minute, hour, dayOfMonth, monthOfYear, year);
						long date = chosenDate.toMillis(true);
						if (date <= 0L)
							date = -2L;
						FakeListView flv = getFakeListView(listIndex);
						ListRowAdapter lra = (ListRowAdapter) flv.getAdapter();
						ListRow lr = lra.get(rowIndex);
						lr.setValue(date);
						// Child index equals row index because FakeListView adds one child per
						// adapter row, in order.
						View v = flv.getChildAt(rowIndex).findViewById(R.id.rowValue);
						if (v != null && v instanceof TextView) {
							((TextView) v).setText(Tools.formatDateLocal(date, useTime));
						}
					}
				});
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}
	
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (reqCode == ACTIVITY_REQUEST_NOTES) {
			if (resCode == RESULT_OK) {
				final String notes = data.getStringExtra(NotesActivity.PARAM_NOTES);
				final int list = data.getIntExtra(NotesActivity.PARAM_LIST, 0);
				final int position = data.getIntExtra(NotesActivity.PARAM_POSITION, 0);
				FakeListView flv = getFakeListView(list);
				TextView textView = (TextView) flv.getChildAt(position).findViewById(R.id.rowValue);
				textView.setText(notes);
				
				ListRowAdapter adapter = (ListRowAdapter) flv.getAdapter();
				adapter.onListChildChanged(position, textView);
				
				ViewParent vp = flv.getParent();
				if (vp instanceof ScrollView) {
					final ScrollView sv = (ScrollView) vp;
					try {
						// Row top in the ScrollView's content coordinates: the row's offset within
						// the list plus the list's offset.
						int y = flv.getChildAt(position).getTop() + flv.getTop();
						int subH = flv.getChildAt(position).getHeight();
						int h = sv.getHeight();
						// Centres the row in the ScrollView, clamped to its scroll range; e.g.
						// h=800, row height 100, y=1000 gives 1000-350=650.
						final int target = Math.min(flv.getHeight() - h, Math.max(0, y - (h - subH)/2));
						// Posted so the scroll runs on a later turn of the UI thread's message
						// queue, not inside this callback.
						sv.post(new Runnable() {
							public void run() {
								try {
									sv.scrollTo(0, target);
								} catch (Exception ex) {
									// ignore
								}
							}
						});
					} catch (Exception ex) {
						// ignore
					}
				}
			}
		} else {
			super.onActivityResult(reqCode, resCode, data);
		}
	}

	/**
	 * Opens NotesActivity for the row at position in list; the edited text comes back through
	 * onActivityResult under ACTIVITY_REQUEST_NOTES.
	 */
	public void loadMoreNotes(String notes, int list, int position) {
		Intent intent = new Intent(this, NotesActivity.class);
		intent.putExtra(NotesActivity.PARAM_NOTES, notes);
		intent.putExtra(NotesActivity.PARAM_LIST, list);
		intent.putExtra(NotesActivity.PARAM_POSITION, position);
		startActivityForResult(intent, ACTIVITY_REQUEST_NOTES);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair, the first Back press goes to onBackPressed and is consumed; repeats from
		// a held key and other keys get default handling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    onBackPressed();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
