package com.tallavan.efm.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.Location;
import com.tallavan.efm.network.NetworkMapActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.util.Tools;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;
import com.readystatesoftware.mapviewballoons.SimpleItemizedOverlay;

import java.util.List;

/**
 * Map screen whose list, map and back behaviour are delegated to a swappable worker. Only one
 * previous worker is kept, with the bundle captured when it was swapped out, so "back" goes at
 * most one level.
 */
public class MaintenanceResultsActivity extends NetworkMapActivity {

	protected static final String PARAM_ADDR_START   = "startAddr";
	protected static final String PARAM_LAT_START    = "startLat";
	protected static final String PARAM_LNG_START    = "startLng";
	protected static final String PARAM_RADIUS       = "paramRadius";
	private static final String STATE_LAST_MAINT_WORKER = "lastMaintWorker";
	private static final String STATE_MAINT_WORKER = "maintWorker";
	
	// ui variables
	protected ListView listView;
	protected TapControlledMapView mapView;
	private RadioButton mapButton;
	private RadioButton listButton;

	// function variable data
	protected String startAddr;
	protected double startLat, startLng;
	protected LocDirWrapper data = null;

	// variables to draw the map markers
	protected Drawable drawableStart,drawableEnd;
	protected SimpleItemizedOverlay itemizedOverlayStart, itemizedOverlayEnd;

	// sub workers which aid in the operation for this class
	protected MaintenanceWorker maintWorker = null;
	private MaintenanceWorker lastMaintWorker = null;
	private Bundle lastMaintSaveState = null;
	private Bundle maintSaveState = null;
	
	// worker that displays details of individual shop
	private ShopDetails shopDetails;
	
	/**
	 * A stored key of "shopWorker" gives a shop worker with no location; any other key gives a
	 * search worker.
	 */
	private MaintenanceWorker createMaintenanceWorker(String stateWorkerName) {
		MaintenanceWorker mw;
		if(stateWorkerName.equals(MaintenanceShopWorker.KEY))
			mw = new MaintenanceShopWorker(this, null);
		else
			mw = new MaintenanceSearchWorker(this);
		return mw;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.maintenance_results);
		
		// get a reference to the views in the UI that we're controlling
		listView = (ListView)findViewById(R.id.listView);
		mapButton = (RadioButton)findViewById(R.id.mapButton);
		mapButton.setOnClickListener(mapButtonListener);
		listButton = (RadioButton)findViewById(R.id.listButton);
		listButton.setOnClickListener(listButtonListener);
		
		shopDetails = new ShopDetails(R.id.shopDetails);
		shopDetails.setVisible(false);
		
		// check for passed arguments
		startAddr = getIntent().getStringExtra(PARAM_ADDR_START);
		startLat  = getIntent().getDoubleExtra(PARAM_LAT_START,  0.0);
		startLng  = getIntent().getDoubleExtra(PARAM_LNG_START,  0.0);

		// load function variable data (retained from screen rotation, or new if none)
		data = (LocDirWrapper) getRetainedCustomData();
		if(data == null)
			data = new LocDirWrapper();
		
		// load previous sub-worker state from restore state (if we are recreating the screen)
		maintSaveState = null;
		if(savedInstanceState != null) {
			// The previous worker is rebuilt first but is only kept if a current worker is also
			// restored.
			lastMaintSaveState = savedInstanceState.getBundle(STATE_LAST_MAINT_WORKER);
			if(lastMaintSaveState != null)
				lastMaintWorker = createMaintenanceWorker(lastMaintSaveState.getString(MaintenanceWorker.STATE_WORKER_NAME));

			maintSaveState = savedInstanceState.getBundle(STATE_MAINT_WORKER);
			if(maintSaveState != null)
				maintWorker = createMaintenanceWorker(maintSaveState.getString(MaintenanceWorker.STATE_WORKER_NAME));
		}
		
		// create default sub-worker if none were previously loaded
		if(maintWorker == null) {
			// With no restored current worker, a leftover previous worker is dropped so finish()
			// exits instead of returning to it.
			lastMaintSaveState = null;
			lastMaintWorker = null;
			maintWorker = new MaintenanceSearchWorker(this);
		}
		
		// attach click/scroll listener for list view
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The field is read on every event, so after loadShop swaps workers the listeners
				// reach the new worker without being re-attached.
				maintWorker.onScroll(firstVisibleItem);
			}
			
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				maintWorker.onItemClick(position);
			}
			
		});

		// now finally configure the map view
		setupMapView();
		
		maintWorker.onCreate(maintSaveState);
		// Cleared so the restore bundle is applied only once.
		maintSaveState = null;
	}
	
	/**
	 * Create our map view overlays, etc.
	 */
	private void setupMapView() {
		// attach a listener to the mapview, to hide balloons on a single tap
		mapView = (TapControlledMapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);
		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent e) {
				itemizedOverlayStart.hideAllBalloons();
				itemizedOverlayEnd.hideAllBalloons();
				return true;
			}
		});
		
		// set up the map overlay for our iten locations
		drawableStart = getResources().getDrawable(R.drawable.marker);
		itemizedOverlayStart = new SimpleItemizedOverlay(drawableStart, mapView) {
			@Override
			protected boolean onBalloonTap(int index, OverlayItem overlayItem) {
				// Consumes the tap so the start marker's balloon does nothing further.
				return true;
			}
		};
		itemizedOverlayStart.setShowClose(false);
		itemizedOverlayStart.setShowDisclosure(false);
		itemizedOverlayStart.setSnapToCenter(true);
		// GeoPoint takes microdegrees truncated to int, e.g. 40.7128 gives 40712800. Missing
		// extras give 0,0.
		GeoPoint pt0 = new GeoPoint((int)(startLat*1E6),
								  	(int)(startLng*1E6));
		OverlayItem overlayitem0 = new OverlayItem(pt0, "Current Location", startAddr);
		itemizedOverlayStart.addOverlay(overlayitem0);
		
		drawableEnd = getResources().getDrawable(R.drawable.marker2);
		itemizedOverlayEnd = new SimpleItemizedOverlay(drawableEnd, mapView) {
			@Override
			protected boolean onBalloonTap(int index, OverlayItem overlayItem) {
				maintWorker.onBalloonTap(index);
				return true;
			}
		};
		itemizedOverlayEnd.setShowClose(false);
		itemizedOverlayEnd.setShowDisclosure(false);
		itemizedOverlayEnd.setSnapToCenter(true);
	}
	
	/**
	 * The previous worker's bundle was captured in loadShop, so it is stored as is. Only the
	 * current worker snapshots live UI state.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if(lastMaintWorker != null) {
			// lastMaintWorker and lastMaintSaveState should already be synchronized
			outState.putBundle(STATE_LAST_MAINT_WORKER, lastMaintSaveState);
		}
		if(maintWorker != null) {
			outState.putBundle(STATE_MAINT_WORKER, maintWorker.saveInstanceState());
		}
		super.onSaveInstanceState(outState);
	}
	
	public void doInitialRequests() {
		maintWorker.doInitialRequests();
	}
	
	/**
	 * Event fired when we get a server response
	 */
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {
		maintWorker.onServerResponse(req, resp);
	}

	/**
	 * This event is fired when the activity worker class closes an alertdialog for us -- we can respond accordingly when we get this message
	 */
	public void onAlertDialogClosed(int dialogId, int btn) {
		// Any dialog closing calls finish(), which may return to the previous worker rather than
		// close the screen.
		finish();
	}

	/**
	 * Pushes the current worker and shows a shop worker for loc. State is captured before onStop
	 * so it reflects the screen as the user left it.
	 */
	public void loadShop(Location loc) {
		// save current state of maintenance worker
		Bundle saveState = maintWorker.saveInstanceState();
		maintWorker.onStop();
		
		// save current state of maintenance worker
		lastMaintWorker = maintWorker;
		lastMaintSaveState = saveState;
		// Clears the selected balloons so the new worker starts with no focused marker.
		itemizedOverlayStart.setFocus(null);
		itemizedOverlayEnd.setFocus(null);
		
		// reset the callbacks for once the shop data is loaded
		maintWorker = new MaintenanceShopWorker(this, loc);
		maintWorker.onCreate(null);
		// false so the new worker's screen view is always sent to analytics.
		maintWorker.onStart(false);
		
		// reset the ui state
		listButtonListener.onClick(listButton);
		mapButton.setChecked(false);
		listButton.setChecked(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		if(maintWorker != null)
			maintWorker.onStart(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(maintWorker != null)
			maintWorker.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Acts as a one-level back. With a previous worker, it is reinstated from its saved bundle and
	 * the screen stays open. Only without one does the activity really finish.
	 */
	@Override
	public void finish() {
		// if we go back to the previous worker
		if(lastMaintWorker != null) {
			if(maintWorker != null)
				maintWorker.onStop();
			
			// just inject the previous saved callbacks
			maintWorker = lastMaintWorker;
			// Cleared before onCreate so a second finish() closes the screen.
			lastMaintWorker = null;
			maintWorker.onCreate(lastMaintSaveState);
			maintWorker.onStart(false);
			lastMaintSaveState = null;
			// Route data belongs to the worker just left, so it is dropped.
			data.directions = null;
		// otherwise this activity worker is done, so exit completely
		} else {
			if(maintWorker != null)
				maintWorker.onStop();
			super.finish();
		}
	}

	/**
	 * Returns true if a direction route has been located and displayed on the map
	 */
	protected boolean isRouteDisplayed() {
		return maintWorker.isRouteDisplayed();
	}
	
	/**
	 * Returns the text view which acts as the button at the top of the list worker, so that sub-workers can dynamically set the text depending on their context
	 */
	protected TextView getListButton() {
		return listButton;
	}
	
	/**
	 * Parent worker class for this object, which handles generic events of this activity, but is sub-classed by other workers that handle more specific functionality
	 */
	protected abstract static class MaintenanceWorker {
		protected MaintenanceResultsActivity activity;
		
		// state variables
		private static final String STATE_MAP = "stateMap";
		private static final String STATE_SCROLLI = "stateScrollI";
		private static final String STATE_SCROLLT = "stateScrollT";
		private static final String STATE_MAPTAB = "stateTab";
		private static final String STATE_MAPFOCUS1 = "mapFocus1";
		private static final String STATE_MAPFOCUS2 = "mapFocus2";
		public static final String STATE_WORKER_NAME = "stateWorkerName";
		private Bundle stateMap;
		private int stateScrollI, stateScrollT;
		private boolean stateMapTab;
		private int stateMapFocus1, stateMapFocus2;
		
		public abstract void onScroll(int firstVisibleItem);
		public abstract void onBalloonTap(int index);
		public abstract void onItemClick(int position);
		public abstract void doInitialRequests();
		public abstract void onServerResponse(NetworkRequest req, NetworkResponse resp);
		public abstract void onRequestCanceled(NetworkRequest req);
		public abstract void onCreate(Bundle savedInstanceState);
		public abstract boolean isRouteDisplayed();
		public abstract String getKey();
		public abstract String getScreenName();
		public abstract boolean isBaseScreen();
		
		public MaintenanceWorker(MaintenanceResultsActivity context) {
			activity = context;
		}
		
		/**
		 * fromAndroid is true for lifecycle starts and false for worker swaps. A base screen sends
		 * no view on a lifecycle start; every other case sends one.
		 */
		public void onStart(boolean fromAndroid) {
			// we set the google analytics
			EasyTracker.getInstance().setContext(activity);
			if(!fromAndroid || !isBaseScreen())
				EasyTracker.getTracker().sendView(getScreenName());
		}
		
		public void onStop() {			
		}
		
		public Bundle saveInstanceState() {
			Bundle outState = new Bundle();
			outState.putString(STATE_WORKER_NAME, getKey());
			// Only the current worker reads live views. A worker that has been swapped out
			// re-emits the values it captured while it was current.
			if(activity.maintWorker == this) {
				stateMap = new Bundle();
				activity.mapView.onSaveInstanceState(stateMap);
				try {
					stateScrollI = activity.listView.getFirstVisiblePosition();
					View v = activity.listView.getChildAt(0);
					// No visible child means an empty list, so the offset is 0.
					stateScrollT = (v == null) ? 0 : v.getTop();
				} catch(Exception ex) {
					// -1 marks the scroll as unknown so restoreState skips setSelectionFromTop.
					stateScrollI = stateScrollT = -1;
				}
				stateMapTab = activity.mapView.getVisibility() == View.VISIBLE;
				// -1 means no focused item; restoreState treats any negative index as "leave
				// unfocused".
				stateMapFocus1 = (activity.itemizedOverlayStart.getFocus() != null) ? activity.itemizedOverlayStart.getLastFocusedIndex() : -1;
				stateMapFocus2 = (activity.itemizedOverlayEnd.getFocus() != null) ? activity.itemizedOverlayEnd.getLastFocusedIndex() : -1;
			}
			outState.putBundle(STATE_MAP, stateMap);
			outState.putInt(STATE_SCROLLI, stateScrollI);
			outState.putInt(STATE_SCROLLT, stateScrollT);
			outState.putBoolean(STATE_MAPTAB, stateMapTab);
			outState.putInt(STATE_MAPFOCUS1, stateMapFocus1);
			outState.putInt(STATE_MAPFOCUS2, stateMapFocus2);
			return outState;
		}
		
		protected void restoreState(Bundle savedInstanceState) {
			if(savedInstanceState != null) {
				try {
					// restore where the overlay focus should be
					stateMapFocus1 = savedInstanceState.getInt(STATE_MAPFOCUS1, -1);
					if(stateMapFocus1 >= 0)
						activity.itemizedOverlayStart.setFocus(activity.itemizedOverlayStart.getItem(stateMapFocus1));
					stateMapFocus2 = savedInstanceState.getInt(STATE_MAPFOCUS2, -1);
					if(stateMapFocus2 >= 0)
						activity.itemizedOverlayEnd.setFocus(activity.itemizedOverlayEnd.getItem(stateMapFocus2));
				} catch(Exception ex) { }

				// restore map where the visible window was
				stateMap = savedInstanceState.getBundle(STATE_MAP);
				if(stateMap != null)
					activity.mapView.onRestoreInstanceState(stateMap);
				
				// restore whether we were in list or map view
				stateMapTab = savedInstanceState.getBoolean(STATE_MAPTAB);
				if(stateMapTab) {
					// Calls the listener directly to switch visibility, then sets the radio
					// buttons to match.
					activity.mapButtonListener.onClick(activity.mapButton);
					activity.listButton.setChecked(false);
					activity.mapButton.setChecked(true);
				} else {
					activity.listButtonListener.onClick(activity.listButton);
					activity.mapButton.setChecked(false);
					activity.listButton.setChecked(true);
				}
				
				// restore where we were in the list
				stateScrollI = savedInstanceState.getInt(STATE_SCROLLI, -1);
				stateScrollT = savedInstanceState.getInt(STATE_SCROLLT, -1);
				// Skipped for -1, which marks a failed capture or a missing value.
				if(stateScrollI >= 0)
					activity.listView.setSelectionFromTop(stateScrollI, stateScrollT);

			}
		}

		protected ShopDetails getShopDetails() {
			return activity.shopDetails;
		}
	}
	
	/**
	 * Binds the shop detail views. It must be built after setContentView because it looks views up
	 * in the current layout.
	 */
	protected class ShopDetails {
		private TextView name, address;
		private TextView phoneNumber;
		private LinearLayout container;

		public ShopDetails(int resId) {
			container = (LinearLayout) findViewById(resId);
			name = (TextView) container.findViewById(R.id.shopName);
			address = (TextView) container.findViewById(R.id.shopAddress);
			phoneNumber = (TextView) container.findViewById(R.id.shopPhone);
		}
		public void configure(final Location shop) {
			name.setText(shop.getName());
			address.setText(shop.getFormattedAddress());
			phoneNumber.setText(shop.getPhone());
			
			phoneNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captures this shop, so each configure call replaces the dial target.
					Tools.dialPhone(MaintenanceResultsActivity.this, shop.getPhone());
				}
			});
		}
		public void setVisible(boolean visible) {
			container.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
	}
	
	
	/**
	 * Switches from list view to map view
	 */
	private View.OnClickListener mapButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			findViewById(R.id.listContainer).setVisibility(View.GONE);
			findViewById(R.id.mapView).setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Switches from map view to list view
	 */
	private View.OnClickListener listButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.mapView).setVisibility(View.GONE);
		}
	};

	@Override
	public void onRequestCanceled(NetworkRequest req) {
		maintWorker.onRequestCanceled(req);
	}

	/**
	 * The retained data comes back through getRetainedCustomData in onCreate after rotation, so
	 * results are not fetched again.
	 */
	@Override
	public LocDirWrapper onRetainCustomData() {
		return data;
	}

	/**
	 * Wrapper class for storing the variable data for this class
	 */
	protected class LocDirWrapper {
		protected List<Location> locations = null;
		protected List<MaintenanceShopWorker.DirectionItem> directions = null;
	}

}
