/*
 * Stand-in for Play services' ActivityRecognitionResult (com.google.android.gms.location): the
 * result that the recognition service hands to the app inside an intent's extras.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Holds one activity only; the real result also carries a list of probable activities and
 * timestamps, and travels as a Parcelable, not a Serializable extra.
 */
public class ActivityRecognitionResult implements Serializable {
	public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

	private final DetectedActivity mostProbableActivity;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
