/*
 * Receives activity-recognition results from Google Play services and rebroadcasts the most
 * probable activity on the FILTER action, with its type and confidence in the "activity" and
 * "confidence" extras. getNameFromType turns such a type code into a lowercase label.
 */
package com.tallavan.efm.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {
	
	/**
	 * No-argument constructor that lets the system create the service from the manifest.
	 */
	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionIntentService");
	}
	
	public ActivityRecognitionIntentService(String name) {
		super(name);
	}
	
	final static String FILTER = "com.tallavan.efm.ACTIVITY_RECOGNITION_DATA";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		boolean hasResult = ActivityRecognitionResult.hasResult(intent);
		
		ActivityRecognitionResult result;
		
		int activity;
		// An intent without a result, or a result with no most probable activity, sends nothing;
		// any exception during extraction is swallowed.
		try {
			
			if(hasResult) {
				
				result = ActivityRecognitionResult.extractResult(intent);
				
				if(result.getMostProbableActivity() != null) {
					
					activity  = result.getMostProbableActivity().getType();
					
					Intent i = new Intent(FILTER);
					i.putExtra("activity", activity);
					i.putExtra("confidence", result.getMostProbableActivity().getConfidence());
					sendBroadcast(i);
				}
				
			}
			
		} catch(Exception ex) {}
		
	}
	
	/**
	 * Maps DetectedActivity type codes to labels; UNKNOWN and any code not listed give "unknown".
	 */
	public static String getNameFromType(int activityType) {
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.UNKNOWN:
            default:
                return "unknown";
        }
    }
}
