package com.tallavan.efm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.Coordinate;
import com.tallavan.efm.model.Location;
import com.tallavan.efm.model.LocationSearch;
import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRowAdapter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MaintenanceSearchWorker extends MaintenanceResultsActivity.MaintenanceWorker {

	public static final String KEY = "searchWorker";
	public static final String SCREEN_NAME = "/MaintenanceLocator/Results";
	
	// listview items
	private TextView listHeader;
	private MaintenanceResultsListAdapter listAdapter;
	private int lastFirstVisibleItem;
	private int listOtherSplit;
	
	public MaintenanceSearchWorker(MaintenanceResultsActivity context) {
		super(context);

		listHeader = (TextView)context.findViewById(R.id.maintenanceResultsHeader);
		listAdapter = new MaintenanceResultsListAdapter(context);
		// listOtherSplit is the list position of the "Other Service Locations" header. 0 means
		// there is no header (the first row is not preferred, or the list is empty). rows.size()
		// means every row is preferred.
		listOtherSplit = 0; // special value where no items are preferred
		lastFirstVisibleItem = -1;
	}

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {

		// attach list adapter
		activity.listView.setAdapter(listAdapter);

		// attach map overlays
		List<Overlay> mapOverlays = activity.mapView.getOverlays();
		// The overlays are cleared first so repeated onCreate calls, such as returning from a
		// shop, do not stack duplicates.
		mapOverlays.clear();
		mapOverlays.add(activity.itemizedOverlayStart);
		mapOverlays.add(activity.itemizedOverlayEnd);
		
		// load any initial data, or open any dialogs, etc.
		boolean alreadyHasData = activity.data.locations != null;
		if(!alreadyHasData) {
			doInitialRequests();
		} else {
			listAdapter.updateData(activity.data.locations);

			// Only zoom to fit when there is no saved state; otherwise the restored map viewport
			// wins.
			updateMapLocations(savedInstanceState == null);
		}
		reloadMapView(savedInstanceState, alreadyHasData);			
	}
	
	public void onStart(boolean fromAndroid) {
		super.onStart(fromAndroid);

		// hide the shop detail view
		getShopDetails().setVisible(false);

		// set the text displayed on the button at the top
		activity.getListButton().setText(R.string.maintenanceResultsList);
	}

	public String getKey() {
		return KEY;
	}
	
	@Override
	public void onItemClick(int position) {
		// whenever we click on an item, it's an index pointing to the list of items
		// in which case we need to figure out what underlying index this maps to
		if(listOtherSplit > 0) {
			// they clicked a header - do nothing
			if(position == listOtherSplit)
				return;
			
			// shift the position by a negative offset
			else if(position > listOtherSplit)
				position--;
		}
		loadShop(position);
	}

	@Override
	public void onScroll(int firstVisibleItem) {
		if(lastFirstVisibleItem != firstVisibleItem) {
			lastFirstVisibleItem = firstVisibleItem;
			// With split 3, the header text changes once first visible item 4 or later is at the
			// top, meaning the header row has scrolled off.
			if(firstVisibleItem-1 >= listOtherSplit) {
				listHeader.setText((listOtherSplit == 0) ? "Service Locations" : "Other Service Locations");
			} else {
				listHeader.setText("Preferred Locations");
			}
		}
	}

	@Override
	public void onBalloonTap(int index) {
		// Balloon indexes need no header adjustment. Overlays are built from the same in-place
		// sorted list, because updateData always runs before updateMapLocations.
		loadShop(index);
	}

	/**
	 * The maintenance results have been refreshed, so reload the data and process it, updating all the overlays, pointers, etc.
	 */
	private void updateMapLocations(boolean firstLoad) {
		// convert the locations to map overlays
		List<OverlayItem> overlays = new ArrayList<OverlayItem>(activity.data.locations.size());
		for(int i = 0; i < activity.data.locations.size(); i++)
			overlays.add(activity.data.locations.get(i).createOverlayItem());
		
		// load these data points into the map
		activity.itemizedOverlayEnd.clear();
		activity.itemizedOverlayEnd.addOverlays(overlays);
		
		// figure out what the area is that these markers extend past, and zoom to it
		// REGARDLESS of what the last view was at
		if(firstLoad) {
			// The bounds are seeded with the start point so the start marker stays in view.
			double minLat = activity.startLat, minLng = activity.startLng, maxLat = activity.startLat, maxLng = activity.startLng;
			for(int i = 0; i < activity.data.locations.size(); i++) {
				Location loc = activity.data.locations.get(i);
				minLat = Math.min(minLat, loc.getLocation().getLatitude());
				minLng = Math.min(minLng, loc.getLocation().getLongitude());
				maxLat = Math.max(maxLat, loc.getLocation().getLatitude());
				maxLng = Math.max(maxLng, loc.getLocation().getLongitude());
			}
			
			// figure out what the span is that we want to focus on, including a margin on the outside for borders
			double ctrLat = (minLat + maxLat) / 2;
			double ctrLng = (minLng + maxLng) / 2;
			// A 25% margin keeps markers off the edge. For latitudes 40.0 to 40.2, the centre is
			// 40.1 and the span is 0.25, or 250000 microdegrees.
			double spanLat = (maxLat - minLat) * 1.25;
			double spanLng = (maxLng - minLng) * 1.25;
			MapController mc = activity.mapView.getController();
			// Adding 0.5 rounds positive values to the nearest microdegree.
			GeoPoint point = new GeoPoint((int)(1E6 * ctrLat + 0.5), (int)(1E6 * ctrLng + 0.5));
			mc.animateTo(point);
			mc.zoomToSpan((int)(1E6 * spanLat + 0.5), (int)(1E6 * spanLng + 0.5));
		}
	}

	private void reloadMapView(Bundle savedInstanceState, boolean alreadyHasData) {
		// callback when we rotate, so we refresh our saved state
		if(savedInstanceState != null && alreadyHasData) {
			restoreState(savedInstanceState);
			onScroll(activity.listView.getFirstVisiblePosition());
		}
	}
	
	/**
	 * Loads the shop activity for the location at this index
	 * @param index
	 */
	private void loadShop(int index) {
		Location loc = activity.data.locations.get(index);
		activity.loadShop(loc);
	}

	public void doInitialRequests() {
		// start with an empty result list
		activity.data.locations = new ArrayList<Location>();

		// Avoids a duplicate search when one is already in flight, for example across a rotation.
		if(!activity.getWorker().hasPendingRequestOfType(RequestType.MAINTENANCE_SEARCH)) {
			// perform a search
			LocationSearch search = new LocationSearch();
			search.setCurrentLocation(new Coordinate(activity.startLat, activity.startLng));
			// The radius defaults to 5 when the caller passes none.
			search.setRadius(activity.getIntent().getIntExtra(MaintenanceResultsActivity.PARAM_RADIUS, 5));
			activity.getWorker().performRequest(new NetworkRequest(RequestType.MAINTENANCE_SEARCH, search));
		}
	}

	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {
		switch(req.getRequestType()) {
		case MAINTENANCE_SEARCH:
			// if this request is successful, replace the data in this activity which we are filling out
			if(resp.isSuccessful()) {
				activity.data.locations = (List<Location>)resp.getJSONObject();
				if(activity.data.locations.size() == 0) {
					activity.getWorker().showAlertDialog(0, "Maintenance Locator", "No maintenance results were found matching your search.");
				} else {
					listAdapter.updateData(activity.data.locations);
					updateMapLocations(true);
				}
			} else if(resp.getResponseCode() == 204) { // no data
				activity.getWorker().showAlertDialog(0, "Maintenance Locator", "No maintenance results were found matching your search.");
			} else {
				activity.getWorker().showAlertDialog(1, "Maintenance Locator", NetworkActivityWorker.generateErrorMessage(resp));
			}
			
			break;
		}
	}
	
	public void onRequestCanceled(NetworkRequest req) {
		switch(req.getRequestType()) {
		case MAINTENANCE_SEARCH:
			// Cancelling the search leaves this worker, either returning to the previous one or
			// closing the screen.
			activity.finish();
			break;
		}
	}
	
	public boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Custom list adapter which is a list of rows, each of which are clickable
	 */
	private class MaintenanceResultsListAdapter extends ListRowAdapter {
		
		public MaintenanceResultsListAdapter(Activity context) {
			super(context);
		}
		
		public void updateData(List<Location> locs) {
			// sort the locations by preferred rating and distance
			Collections.sort(locs, new Comparator<Location>() {
				@Override
				public int compare(Location l1, Location l2) {
					// sort by preferred first, then by distance
					int ret = 0;
					if(l1.isPreferred() && !l2.isPreferred())
						ret = -1;
					else if(!l1.isPreferred() && l2.isPreferred())
						ret = 1;
					else if(l1.getDistance() < l2.getDistance())
						ret = -1;
					else if(l1.getDistance() > l2.getDistance())
						ret = 1;
					return ret;
				}
			});
			
			// format the rows from the sorted set
			this.rows.clear();
			boolean addedHeaderOther = false;
			for(int i = 0; i < locs.size(); i++) {
				Location loc = locs.get(i);
				if(!addedHeaderOther && !loc.isPreferred()) {
					addedHeaderOther = true;
					// A header is added only when at least one preferred row comes before it.
					if(i > 0) {
						rows.add(new ListRow("Other Service Locations", ListRow.Type.HEADER, null));
						listOtherSplit = i;
					} else {
						listOtherSplit = 0;
					}
				}
				
				// create the list row based on the location
				String name = loc.getName();
				// show a maximum of 3 digits non-decimal places for distance, but decrease places as distance increases
				double dist = loc.getDistance();
				// For example, 123.4 shows as "123 mi", 12.34 as "12.3 mi" and 1.234 as "1.23 mi".
				int places = 0;
				if(dist >= 100.0)
					places = 0;
				else if(dist >= 10.0)
					places = 1;
				else
					places = 2;
				// The inner format builds a pattern such as "%.2f mi"; %% yields a literal %.
				String distTxt = String.format(Locale.US, String.format(Locale.US, "%%.%df mi", places), dist);
				rows.add(new ListRow(name, ListRow.Type.TEXT, distTxt));
			}
			
			// in case all locations were preferred, the split lies past the end of the list
			if(!addedHeaderOther)
				listOtherSplit = rows.size();
			
			// update the header
			if(listOtherSplit == 0)
				listHeader.setText("Service Locations");
			else
				listHeader.setText("Preferred Locations");
			
			// mark dataset as changed
			notifyDataSetChanged();
		}
	}

	@Override
	public String getScreenName() {
		return SCREEN_NAME;
	}
	
	@Override
	public boolean isBaseScreen() {
		return true;
	}
}
