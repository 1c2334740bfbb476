/*
 * Edits a block of notes passed in through the intent and returns the edited text as the activity
 * result. Submit hides the keyboard, then returns the notes together with the list and position
 * integers copied unchanged from the launching intent, so the caller can tell which entry the
 * notes belong to. Analytics tracking follows the start/stop lifecycle.
 */
package com.tallavan.efm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tallavan.efm.R;
import com.google.analytics.tracking.android.EasyTracker;

public class NotesActivity extends Activity {

	/*
	 * ---------------------------------------------------------------------
	 * Constants
	 * ---------------------------------------------------------------------
	 */

	public static final String PARAM_NOTES = "paramNotes";
	/**
	 * This screen does not use these values itself; it echoes them back and uses 0 when one is
	 * absent.
	 */
	public static final String PARAM_LIST = "paramList";
	public static final String PARAM_POSITION = "paramPosition";

	/*
	 * ---------------------------------------------------------------------
	 * Methods
	 * ---------------------------------------------------------------------
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		// Load notes and init button listener
		final EditText notePad = (EditText) findViewById(R.id.notesView);
		String notes = this.getIntent().getStringExtra(PARAM_NOTES);
		// A missing extra shows an empty note.
		if (notes == null)
			notes = "";
		notePad.setText(notes);
		Button submitBtn = (Button) findViewById(R.id.submitButton);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failure to hide the keyboard is ignored so that the result is still returned.
				try {
					InputMethodManager imm = (InputMethodManager) NotesActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(notePad.getWindowToken(), 0);
				} catch (Exception ex) {
					// ignore
				}
				Intent intent = new Intent();
				intent.putExtra(PARAM_NOTES, notePad.getText().toString());
				intent.putExtra(PARAM_LIST,
						NotesActivity.this.getIntent().getIntExtra(PARAM_LIST,
								0));
				intent.putExtra(PARAM_POSITION, NotesActivity.this.getIntent()
						.getIntExtra(PARAM_POSITION, 0));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees each visible period.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
