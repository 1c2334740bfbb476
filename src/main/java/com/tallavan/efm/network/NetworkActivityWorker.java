/*
 * Holds per-screen network request state and survives configuration changes by travelling through
 * the activity's retained non-configuration instance. performRequest gives each request a dialog
 * index, lists it as active, posts a progress dialog and submits a NetworkTask to a shared pool of
 * four threads. cleanUpRequest later dismisses that dialog and removes the request. Dialog ids are
 * split into numeric ranges, so onCreateDialog can rebuild alert, user progress and request
 * progress dialogs from the id alone. mActiveRequests is guarded by the worker's monitor, and UI
 * work is posted to mHandler, which is created on the thread that builds the worker.
 */
package com.tallavan.efm.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.tallavan.efm.activity.LoginActivity;
import com.tallavan.efm.activity.SettingsActivity;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.util.Tools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkActivityWorker {
	private static final int	MAX_THREADS				    = 4;
	private static ExecutorService sExecutorService			= null;
	
	public static final String PARAM_CLOSE_IF_REFUSE_LOGIN = "closeIfRefuseLogin";
	
	private static final String PARAM_TITLE = "title";
	private static final String PARAM_MESSAGE = "message";
	private static final String PARAM_YES = "yes";
	private static final String PARAM_NO = "no";
	
    /**
     * Creates the pool on first use and returns the same instance afterwards; its threads are
     * named with a counter starting at 1.
     */
    public static ExecutorService getExecutorService()
    {
    	if (sExecutorService == null) {
		    final ThreadFactory threadFactory = new ThreadFactory() {
		        private static final String THREAD_FACTORY_TAG       = "Network Thread #";
		        private final AtomicInteger mCount = new AtomicInteger(1);
	
		        @Override
		        public Thread newThread(final Runnable r) {
	                final Thread t = new Thread(r, THREAD_FACTORY_TAG + mCount.getAndIncrement());
	                // Fixes the handler at creation time, so a default handler installed later is
	                // not applied to threads that already exist.
	                t.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
	                return t;
		        }
		    };
		    sExecutorService = Executors.newFixedThreadPool(MAX_THREADS, threadFactory);
    	}
    	return sExecutorService;
    }
    
	/**
	 * Request code that onActivityResult recognises as the return from the re-login screen.
	 */
	private static final int	REQ_CODE_LOGIN_AGAIN 	= 650000;
	public static final int REQUEST_SETTINGS = 2001;
	public static final int RESULT_LOGOUT = 1;
	private static final String	STATE_DIALOG_INDEX		= "networkProgressDialogIndex";
	/**
	 * Alert ids are this start value plus the caller's ID, accepted up to and including
	 * DIALOG_ALERT_END, so caller IDs 0 to 10000 fit; for example ID 5 shows dialog 700005.
	 */
	private static final int	DIALOG_ALERT_START 		= 700000;
	private static final int	DIALOG_ALERT_END 		= 710000;
	/**
	 * User progress ids run from 710001 to 799999, while request progress ids are 800000 plus the
	 * request's dialog index with no upper bound.
	 */
	private static final int	DIALOG_PROGRESS_USER 	= 710001;
	private static final int	DIALOG_PROGRESS			= 800000;
	
	/**
	 * Pairs the worker with the screen's custom object so that both are handed to the next
	 * activity instance after a configuration change.
	 */
	protected static class NetworkActivityRetainedData {
		private NetworkActivityWorker networkActivityWorker;
    	private Object customData;
    	
	    public NetworkActivityRetainedData(NetworkActivityWorker networkActivityWorker,
                                           Object customData) {
	    	this.networkActivityWorker = networkActivityWorker;
	        this.customData = customData;
        }

		public NetworkActivityWorker getWorker() { return this.networkActivityWorker; }
	    public Object getCustomData() { return this.customData; }
	}
	
	private List<NetworkRequest> mActiveRequests = null;
	private Object mCustomData = null;
	
	protected NetworkActivityBase networkActivity;
	private Activity activity;
	protected Handler mHandler = new Handler();
	/**
	 * Source of dialog indexes for new requests; it is saved with the instance state, so a
	 * recreated screen continues counting from the saved value instead of 0.
	 */
	private int nextDialogIndex;
	/**
	 * Set true in onStart and false in onStop and on retention; every read and write holds the
	 * worker's monitor.
	 */
	private boolean readyForResponses = false;
	
    private NetworkActivityWorker() {
	    mActiveRequests = new ArrayList<NetworkRequest>();
	    mCustomData = null;
    }
    
    /**
     * Reuses the retained worker when there is one, keeping its active requests and handler and
     * taking the retained custom data, and otherwise makes a new worker. In both cases it rebinds
     * to the new activity, and the dialog counter comes from saved state, or 0 on a first launch.
     */
    public static NetworkActivityWorker onCreate(NetworkActivityBase networkActivity, Bundle savedInstanceState) {
		NetworkActivityWorker worker;
		// The caller must itself be an Activity, since the cast throws otherwise.
		Activity activity = (Activity) networkActivity;
		
		Object obj = activity.getLastNonConfigurationInstance();
		if (obj != null) {
    		NetworkActivityRetainedData data = (NetworkActivityRetainedData) obj;
    		worker = data.getWorker();
    		worker.mCustomData = data.getCustomData();
    	} else {
    		worker = new NetworkActivityWorker();
    	}
		
		worker.activity = activity;
		worker.networkActivity = networkActivity;
		
    	if (savedInstanceState == null) {
    		worker.nextDialogIndex = 0;
    	}
    	else {
    		worker.nextDialogIndex = savedInstanceState.getInt(STATE_DIALOG_INDEX);
    	}
    	
    	return worker;
	}
	
	public UserAccount getUserAccount() {
		UserAccount result = null;
		
		try {
			// Parses the stored JSON with Gson; a missing key gives null, and any exception during
			// reading or parsing also leaves the result null.
			String userAccountJson = Tools.getPreferences(activity).getString(NetworkActivity.PARAM_USER_ACCOUNT, null);
			
			result = userAccountJson == null ? null : new Gson().fromJson(userAccountJson, UserAccount.class);			
		} catch (Exception ex) {}
		
		return result;
	}
	
	public void onStart() {
		setReadyForResponses(true);
	}
	
	public void onResume() { }
	
	public void onPause() { }
	
	public void onStop() {
		setReadyForResponses(false);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_DIALOG_INDEX, nextDialogIndex);
	}
	
	public synchronized final NetworkActivityRetainedData onRetainNonConfigurationInstance() {
		// Delivery is switched off before the old activity goes away; the worker and the screen's
		// custom object are then packed together.
		setReadyForResponses(false);
		return new NetworkActivityRetainedData(this, networkActivity.onRetainCustomData());
	}
	
	public synchronized boolean isReadyForResponses() {
		return readyForResponses;
	}
	
	public synchronized void setReadyForResponses(boolean ready) {
		readyForResponses = ready;
	}
	
	/** Useful for retaining objects between orientation changes. */
	protected Object getRetainedCustomData() {
		return mCustomData;
	}
	
	protected Dialog onCreateDialog(final int id, Bundle args) {
		Dialog dialog = null;
		
		// Alert range: title and message come from args, the positive label defaults to OK, and a
		// negative button appears only when a no label was given. Each button and a cancel report
		// the caller's ID, which is the id minus the range start, with -1 as the button for a
		// cancel; for example id 700003 reports ID 3.
		if (id >= DIALOG_ALERT_START && id <= DIALOG_ALERT_END) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setTitle(args.getString(PARAM_TITLE));
			builder.setMessage(args.getString(PARAM_MESSAGE));
			String yes = args.getString(PARAM_YES);
			String no = args.getString(PARAM_NO);
			
			builder.setPositiveButton(yes == null ? "OK" : yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onAlertDialogClosed(id - DIALOG_ALERT_START, whichButton);
				}
			});
			
			if (no != null) {
				builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onAlertDialogClosed(id - DIALOG_ALERT_START, whichButton);
					}
				});			
			}
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					onAlertDialogClosed(id - DIALOG_ALERT_START, -1);
				}
			});
			
			dialog = builder.create();				
		}
		else if (id >= DIALOG_PROGRESS) {
			int dialogIndex = id - DIALOG_PROGRESS;
			
			synchronized (NetworkActivityWorker.this) {
				for (int i = 0; i < mActiveRequests.size(); i++) {
					final NetworkRequest req = mActiveRequests.get(i);
					if (req.isActive() && req.getDialogIndex() == dialogIndex) {
						ProgressDialog pDlg = new ProgressDialog(activity);
						pDlg.setTitle("");
						pDlg.setMessage(activity.getString(req.getRequestType().getWaitingMessage()));
						pDlg.setIndeterminate(true);
						pDlg.setCancelable(true);
						pDlg.setCanceledOnTouchOutside(false);
						pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dlg) {
								// Cancelling the dialog cancels the request, removes it from the
								// active list under the monitor and only then tells the screen.
								req.cancel();
								synchronized (NetworkActivityWorker.this) {
									mActiveRequests.remove(req);
								}
								networkActivity.onRequestCanceled(req);
							}
						});
						dialog = pDlg;
						break;
					}
				}
			}
		}
		else if (id >= DIALOG_PROGRESS_USER && id < DIALOG_PROGRESS) {
			final int dialogId = id - DIALOG_PROGRESS_USER;
			
			ProgressDialog pDlg = new ProgressDialog(activity);
			pDlg.setTitle("");
			pDlg.setMessage(args.getString(PARAM_TITLE));
			pDlg.setIndeterminate(true);
			pDlg.setCancelable(true);
			pDlg.setCanceledOnTouchOutside(false);
			pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dlg) {
					networkActivity.onCustomProgressCanceled(dialogId);
				}
			});
			dialog = pDlg;
		}
		
		return dialog;
	}
	
	protected void onAlertDialogClosed(int ID, int whichButton) {
		networkActivity.onAlertDialogClosed(ID, whichButton);
	}
	
	/**
	 * Android reuses a dialog it has already created, so the title and message are refreshed from
	 * the new args. It returns true only for the alert range, so the activity skips its own
	 * preparation only for those dialogs.
	 */
	protected boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		boolean result = false;
		
		if (id >= DIALOG_ALERT_START && id <= DIALOG_ALERT_END) {
			AlertDialog dlg = (AlertDialog)dialog;
			dlg.setTitle(args.getString(PARAM_TITLE));
			dlg.setMessage(args.getString(PARAM_MESSAGE));
			
			result = true;
		}
		
		return result;
	}
	
	public void showAlertDialog(final int ID, final String title, final String message) {
		// Posting lets this be called from any thread; the ID becomes an offset into the alert
		// range.
		mHandler.post(new Runnable() {
			public void run() {
				Bundle args = new Bundle();
				args.putString(PARAM_TITLE, title);
				args.putString(PARAM_MESSAGE, message);
				
				activity.showDialog(DIALOG_ALERT_START + ID, args);
			}
		});
	}
	
	public void showAlertDialogYesNo(final int ID, final String title, final String message, final String yes, final String no) {
		mHandler.post(new Runnable() {
			public void run() {
				Bundle args = new Bundle();
				args.putString(PARAM_TITLE, title);
				args.putString(PARAM_MESSAGE, message);
				args.putString(PARAM_YES, yes);
				args.putString(PARAM_NO, no);
				
				activity.showDialog(DIALOG_ALERT_START + ID, args);
			}
		});
	}	

	public void cancelDialog(int ID) {
		// Runs at once instead of being posted, and the activity throws if this id was never
		// shown.
		activity.dismissDialog(DIALOG_ALERT_START + ID);
	}
	
	/**
	 * Shows the re-login screen and passes it the request's close-on-failure flag; the outcome
	 * comes back to onActivityResult under REQ_CODE_LOGIN_AGAIN.
	 */
	void onInvalidSession(NetworkRequest req, NetworkResponse resp) {
		Toast.makeText(activity, "Your session has expired. Please login and try again.", Toast.LENGTH_LONG).show();
		
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(LoginActivity.PARAM_RELOGIN, true);
		intent.putExtra(PARAM_CLOSE_IF_REFUSE_LOGIN, req.getClosesActivityIfFailed());
		
		activity.startActivityForResult(intent, REQ_CODE_LOGIN_AGAIN);
	}
	
	/** Call this with closeIfRefuseLogin = true if you want the current Activity (not home) to be closed
	 * if the login procedure is cancelled or ended unsuccessfully. */
	public void onInvalidSession(boolean closeIfRefuseLogin) {
		Toast.makeText(activity, 
					   "Your session has expired. Please login and try again.", 
					   Toast.LENGTH_LONG).show();
		
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(LoginActivity.PARAM_RELOGIN, true);
		intent.putExtra(PARAM_CLOSE_IF_REFUSE_LOGIN, closeIfRefuseLogin);
		
		activity.startActivityForResult(intent, REQ_CODE_LOGIN_AGAIN);
	}
	
	/**
	 * Returns true only for the login-again code. There, a cancel finishes this screen when the
	 * returned intent carries the close flag, so the login screen must echo that flag back; any
	 * other result reruns doInitialRequests. For all other codes it returns false so the
	 * activity's own handling still runs, and a settings logout also finishes this screen and
	 * opens login with auto-login turned off.
	 */
	public boolean onActivityResult(int reqCode, int resCode, Intent data) {
		boolean result = true;
		
		if (reqCode == REQ_CODE_LOGIN_AGAIN) {
			if (resCode == Activity.RESULT_CANCELED) {
				boolean close = data.getBooleanExtra(PARAM_CLOSE_IF_REFUSE_LOGIN, false);
				if (close) activity.finish();
			}
			else {
				networkActivity.doInitialRequests();
			}
		}
		else {
			if (reqCode == REQUEST_SETTINGS && resCode == RESULT_LOGOUT) {
				activity.finish();
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.putExtra(LoginActivity.PARAM_NO_AUTOLOGIN, true);
				activity.startActivity(intent);
			}
			result = false;
		}
		
		return result;
	}
	
	public void openSettings(boolean hideLogout) {
		Intent intent = new Intent(activity, SettingsActivity.class);
		intent.putExtra(SettingsActivity.PARAM_HIDE_LOGOUT, hideLogout);
		activity.startActivityForResult(intent, REQUEST_SETTINGS);
	}
	
	/**
	 * Dismisses the request's progress dialog and drops the request from the active list.
	 */
	protected void cleanUpRequest(NetworkRequest req) {
		clearProgress(req);
		synchronized (NetworkActivityWorker.this) {
			mActiveRequests.remove(req);
		}
	}
	
	private void startProgress(NetworkRequest req){
		final int dlgIndex = req.getDialogIndex();
		// The dialog id is 800000 plus the index assigned in performRequest, which onCreateDialog
		// maps back to the request.
		mHandler.post(new Runnable() { public void run() { activity.showDialog(DIALOG_PROGRESS + dlgIndex); }});
	}
	
	/** ID must not be negative */
	public void startCustomProgress(final int id, final String text) {
		mHandler.post(new Runnable() {
			public void run() {
				Bundle bundle = new Bundle();
				bundle.putString(PARAM_TITLE, text);
				activity.showDialog(DIALOG_PROGRESS_USER + id, bundle);
			}
		});
	}
	
	/** ID must not be negative. Will be ignored if the ID is not correct. */
	public void clearCustomProgress(final int id) {
		mHandler.post(new Runnable() {
			public void run() {
				// Dismissal errors, such as for an id that was never shown, are swallowed.
				try { activity.dismissDialog(DIALOG_PROGRESS_USER + id); } 
				catch (Exception ex) { }
			}
		});
	}
	
	private void clearProgress(NetworkRequest req){
		final int dlgIndex = req.getDialogIndex();
		mHandler.post(new Runnable() {
			public void run() {
				try { activity.dismissDialog(DIALOG_PROGRESS + dlgIndex); } 
				catch (Exception ex) { }
			}
		});
	}
	
	/**
	 * The listener, dialog index and active flag are set, and the request is listed, before the
	 * task starts, so onCreateDialog can find the request when the posted showDialog runs. For
	 * example, with nextDialogIndex 2 the request gets index 2, dialog 800002 is posted and the
	 * counter moves to 3.
	 */
	public void performRequest(NetworkRequest req) {
		req.updateResponseListener(this);
		req.setDialogIndex(nextDialogIndex);
		req.setActive(true);
		
		synchronized (NetworkActivityWorker.this) {
			mActiveRequests.add(req);
		}
		
		nextDialogIndex++;
		
		startProgress(req);
		
		// The task receives the application context rather than the activity, together with the
		// handler.
		Runnable task = new NetworkTask((Application) activity.getApplicationContext(), req, mHandler);
		NetworkActivityWorker.getExecutorService().execute(task);
	}
	
	/**
	 * Scans the active requests under the monitor and returns true as soon as one has the given
	 * type.
	 */
	public synchronized boolean hasPendingRequestOfType(RequestType reqType) {
		boolean result = false;
		
		for (int i = 0; i < mActiveRequests.size(); i++) {
			if (mActiveRequests.get(i).getRequestType() == reqType) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Reports offline only when there is no active network, or when the active network is neither
	 * connected nor connecting; any exception, for example a null service, leaves the answer true.
	 */
	public static boolean isOnline(Context cx) {
		boolean result = true;
		
		try
		{
			ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo == null || !netInfo.isConnectedOrConnecting()) { 
		        result = false;
		    }
		}
		
	    catch (Exception e){ }
	    
	    return result;
	}
	
	/**
	 * A failed response always gets the connection message. Otherwise the caller's text is used,
	 * or, when that text is null, the one-argument overload supplies its service-unavailable text.
	 */
	public static String generateErrorMessage(NetworkResponse resp, String unknownErrorMsg) {
		String result;
		
		if (resp.isFailed()) {
			
			result = "A connection to the server could not be established. Please check your Internet connection or try again later.";
			
		} else {
			result = unknownErrorMsg == null ? generateErrorMessage(resp) : unknownErrorMsg;
		}
		
		return result;
	}
	
	public static String generateErrorMessage(NetworkResponse resp) {
		return generateErrorMessage(resp, "The service is currently unavailable. Please try again later.");
	}
}
