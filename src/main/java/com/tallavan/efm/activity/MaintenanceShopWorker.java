/*
 * Shows driving directions from the activity's start coordinates to one shop, using the host
 * results activity's list, map and shared data. The constructor clears the activity's cached
 * directions, so onCreate sends a DIRECTIONS_LOOKUP request unless a later lookup has filled the
 * cache again. onServerResponse turns the JSON route into numbered DirectionItem rows plus a
 * closing credit row and hands them to the list adapter. It also redraws the map as one line
 * overlay per pair of consecutive shape points under the start and end markers. A failed or empty
 * lookup opens an external maps URL and finishes the activity, and endLoc survives state saves as
 * JSON.
 */
package com.tallavan.efm.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.Coordinate;
import com.tallavan.efm.model.Location;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.ImageLoader;
import com.tallavan.efm.util.Tools;
import com.tallavan.efm.widget.BaseEfficientAdapter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.readystatesoftware.mapviewballoons.MapRouteOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaintenanceShopWorker extends MaintenanceResultsActivity.MaintenanceWorker
{		
	public static final String KEY = "shopWorker";
	public static final String SCREEN_NAME = "/MaintenanceLocator/Results/Shop";

	/**
	 * Passed as the final argument when the directions request path is formatted.
	 */
	private final static int MAP_SCALE = 2500;

	/**
	 * Bundle key under which endLoc is stored as JSON.
	 */
	private final static String STATE_LOC = "stateLoc";

	private MaintenanceResultsDirectionListAdapter listAdapter;

	private ImageLoader mImgLoader;

	/**
	 * Destination shop; onCreate, setupMapView, doInitialRequests and onItemClick call
	 * getLocation() on it without a null check, so it must be set by the constructor or by
	 * restoreState first.
	 */
	protected Location endLoc;

	/**
	 * Flat array from the last response, alternating latitude and longitude, so point k sits at
	 * indices 2k and 2k+1.
	 */
	private JsonArray directionCoords;


	public MaintenanceShopWorker(MaintenanceResultsActivity activity, Location loc)
	{
		super(activity);
		// A null loc leaves endLoc unset, which works only if restoreState supplies it before use.
		if (loc != null)
			this.endLoc = loc;

		// Colour 0 is fully transparent, so rows show an empty icon until the image arrives.
		Drawable defaultImage = new ColorDrawable(0);
		mImgLoader = new ImageLoader(activity, defaultImage);

		// Clearing the shared cache makes onCreate fetch a route for this destination instead of
		// reusing another shop's rows.
		activity.data.directions = null;
		listAdapter = new MaintenanceResultsDirectionListAdapter(this);
	}

	@Override
	public Bundle saveInstanceState()
	{
		Bundle b = super.saveInstanceState();
		b.putString(STATE_LOC, new Gson().toJson(endLoc));
		return b;
	}

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{
		super.restoreState(savedInstanceState);
		if (savedInstanceState != null)
		{
			try
			{
				// If parsing fails, the exception is only tracked and endLoc keeps its previous
				// value.
				endLoc = new Gson().fromJson(savedInstanceState.getString(STATE_LOC), Location.class);
			}
			catch (Exception ex)
			{
				Tools.trackException(ex);
			}
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// Restoring first matters because everything below reads endLoc.
		if (savedInstanceState != null)
			restoreState(savedInstanceState);

		activity.listView.setAdapter(listAdapter);

		TextView textView = (TextView) activity.findViewById(R.id.maintenanceResultsHeader);
		textView.setText("Directions");

		// Non-null only after a successful lookup by this worker, so the rows are shown without a
		// second request.
		if (activity.data.directions == null)
			doInitialRequests();
		else
			listAdapter.updateData(activity.data.directions);

		setupMapView(savedInstanceState);
	}

	@Override
	public void onStart(boolean reload)
	{
		super.onStart(reload);
		MaintenanceResultsActivity.ShopDetails sd = getShopDetails();
		sd.configure(endLoc);
		sd.setVisible(true);

		activity.getListButton().setText(R.string.maintenanceResultsInfo);
	}


	@Override
	public void onItemClick(int position)
	{
		// Rows are the maneuvers followed by the credit row; with 5 maneuvers the count is 6, so
		// position 5 opens the site, position 4 (the last maneuver) centers on the shop, and
		// positions 0 to 3 use their own coordinates.
		if (position == listAdapter.getCount() - 1)
		{
			// user wants to open website
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapquest.com"));
			activity.startActivity(i);
		}
		else
		{
			GeoPoint geo;
			if (position < listAdapter.getCount() - 2)
			{
				// GeoPoint takes microdegrees; adding .5 before the int cast rounds positive
				// values to the nearest one. Rows whose maneuver index was missing still hold 0,0.
				geo = new GeoPoint((int) (activity.data.directions.get(position).lat * 1E6 + .5),
						(int) (activity.data.directions.get(position).lng * 1E6 + .5));
			}
			else
			{
				geo = new GeoPoint((int) (endLoc.getLocation().getLatitude() * 1E6 + .5), (int) (endLoc.getLocation().getLongitude() * 1E6 + .5));
			}
			activity.findViewById(R.id.mapButton).performClick();
			MapController mc = activity.mapView.getController();
			mc.animateTo(geo);
			mc.setZoom(16);
		}
	}

	private void setupMapView(Bundle savedInstanceState)
	{
		// Removes any previous destination marker so only this shop is shown.
		activity.itemizedOverlayEnd.clear();
		GeoPoint point = new GeoPoint((int) (endLoc.getLocation().getLatitude() * 1E6), (int) (endLoc.getLocation().getLongitude() * 1E6));
		OverlayItem target = new OverlayItem(point, endLoc.getName(), endLoc.getFormattedAddress());
		activity.itemizedOverlayEnd.addOverlay(target);

		List<Overlay> mapOverlays = activity.mapView.getOverlays();
		// Leaves only the two marker overlays; route segments are added when the lookup response
		// arrives.
		mapOverlays.clear();
		mapOverlays.add(activity.itemizedOverlayStart);
		mapOverlays.add(activity.itemizedOverlayEnd);

		// Framing happens only on a fresh start, so a restored screen keeps its current map
		// position.
		if (savedInstanceState == null)
		{
			double minLat = Math.min(activity.startLat, endLoc.getLocation().getLatitude());
			double minLng = Math.min(activity.startLng, endLoc.getLocation().getLongitude());
			double maxLat = Math.max(activity.startLat, endLoc.getLocation().getLatitude());
			double maxLng = Math.max(activity.startLng, endLoc.getLocation().getLongitude());

			double ctrLat = (minLat + maxLat) / 2;
			double ctrLng = (minLng + maxLng) / 2;
			// Pads the span by 25%: start at latitude 40.0 and shop at 40.4 give center 40.2 and
			// span 0.5 degrees, passed to zoomToSpan as 500000.
			double latRange = (maxLat - minLat) * 1.25;
			double lngRange = (maxLng - minLng) * 1.25;

			MapController mc = activity.mapView.getController();
			mc.animateTo(new GeoPoint((int) (ctrLat * 1E6 + .5), (int) (ctrLng * 1E6 + .5)));
			mc.zoomToSpan((int) (latRange * 1E6 + .5), (int) (lngRange * 1E6 + .5));
		}
	}

	public boolean isRouteDisplayed()
	{
		return true;
	}


	@Override
	public void doInitialRequests()
	{
		RequestType reqType = RequestType.DIRECTIONS_LOOKUP;
		// Skips sending when a lookup is already in flight, so repeated onCreate calls do not
		// stack requests.
		if (!activity.getWorker().hasPendingRequestOfType(reqType))
		{
			// Midpoint of start and shop, sent in the request path together with the screen size
			// and MAP_SCALE.
			double aveLat = (activity.startLat + endLoc.getLocation().getLatitude()) / 2.0;
			double aveLng = (activity.startLng + endLoc.getLocation().getLongitude()) / 2.0;

			NetworkRequest req = new NetworkRequest(reqType);
			req.formatPath(
					activity.startLat,
					activity.startLng,
					endLoc.getLocation().getLatitude(),
					endLoc.getLocation().getLongitude(),
					aveLat,
					aveLng,
					Tools.getScreenWidth(activity),
					Tools.getScreenHeight(activity),
					MAP_SCALE);
			Tools.log("URL", req.getURL());
			activity.getWorker().performRequest(req);
		}
	}

	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp)
	{

		switch (req.getRequestType())
		{
			case DIRECTIONS_LOOKUP:
				boolean error = false;

				if (resp.isSuccessful())
				{


					try
					{
						// The cache is replaced before parsing; if parsing throws, the partial
						// list stays, but the error path then leaves the activity.
						activity.data.directions = new ArrayList<DirectionItem>();
						JsonObject obj = new JsonParser().parse(resp.getResponseText()).getAsJsonObject();
						JsonObject routeObj = obj.get("route").getAsJsonObject();
						JsonArray legsArray = routeObj.get("legs").getAsJsonArray();

						// Numbering runs on across legs: legs of 3 and 2 maneuvers give steps 1 to
						// 5.
						int n = 1;
						for (int i = 0; i < legsArray.size(); i++)
						{
							JsonObject leg = legsArray.get(i).getAsJsonObject();
							JsonArray mov = leg.get("maneuvers").getAsJsonArray();
							for (int j = 0; j < mov.size(); j++)
							{
								DirectionItem di = new DirectionItem();
								JsonObject step = mov.get(j).getAsJsonObject();
								String s = step.get("narrative").getAsString();

								di.narrative = String.format("%d. %s", n++, s);

								double miles = step.get("distance").getAsDouble();
								int precision;
								// Decimals shrink as distance grows: 123.4 shows as "123 mi",
								// 12.34 as "12.3 mi", 0.456 as "0.46 mi".
								if (miles >= 100)
									precision = 0;
								else if (miles >= 10)
									precision = 1;
								else
									precision = 2;
								// A zero-length last maneuver of a leg gets a blank distance
								// instead of "0.00 mi".
								if (miles == 0 && (j == mov.size() - 1))
								{
									di.distance = "";
								}
								else
								{
									// The inner format builds a pattern such as "%.2f mi" (%%
									// escapes the percent sign), and the outer one applies miles;
									// Locale.US keeps a dot as the decimal separator.
									di.distance = String.format(Locale.US, String.format(Locale.US, "%%.%df mi", precision), miles);
								}

								di.iconURL = step.get("iconUrl").getAsString();

								activity.data.directions.add(di);
							}
						}
						// A route with no maneuvers counts as a failure, though the credit row and
						// map are still set up before the fallback runs.
						if (activity.data.directions.size() == 0)
							error = true;

						// credit row shown at the end of the list
						DirectionItem di = new DirectionItem();
						di.iconURL = "http://developer.mapquest.com/content/osm/mq_logo.png";
						di.narrative = "Directions courtesy of MapQuest";
						di.distance = "";
						activity.data.directions.add(di);

						listAdapter.updateData(activity.data.directions);

						directionCoords = routeObj.get("shape").getAsJsonObject().get("shapePoints").getAsJsonArray();
						// Integer division drops a trailing unpaired value.
						int numberOfSteps = directionCoords.size() / 2;
						List<Overlay> mapOverlays = activity.mapView.getOverlays();
						mapOverlays.clear();
						// add in the actual route
						ArrayList<Coordinate> coordsList = new ArrayList<Coordinate>(numberOfSteps);
						for (int i = 0; i < numberOfSteps; i++)
						{
							Coordinate c = new Coordinate(directionCoords.get(i * 2).getAsDouble(), directionCoords.get(i * 2 + 1).getAsDouble());
							coordsList.add(c);
							// Each point after the first closes a segment with the point before
							// it, so n points give n-1 overlays.
							if (i > 0)
							{
								activity.mapView.getOverlays().add(
										new MapRouteOverlay(coordsList.get(i - 1).asGeoPoint(), coordsList.get(i).asGeoPoint(), 2, 0xCCFF0000));
							}
						}
						// add back the start and end point icons
						mapOverlays.add(activity.itemizedOverlayStart);
						// Markers are added after the segments so they are drawn above the route.
						mapOverlays.add(activity.itemizedOverlayEnd);

						JsonArray maneuverIndices = routeObj.get("shape").getAsJsonObject().get("maneuverIndexes").getAsJsonArray();

						// If maneuver indices and maneuvers are of different sizes, just cap results to sensible size.
						int maxMapPoints = Math.min(maneuverIndices.size(), activity.data.directions.size());


						// We can assume that the coordinates listed in the maneuver indexes match up to our points on the screen and just set the item ndex points
						for (int i = 0; i < maxMapPoints; i++)
						{
							// Each index names the shape point where maneuver i begins; index 7
							// reads elements 14 and 15. Out-of-range indices are skipped, leaving
							// that row's coordinates at 0.
							int currentIndex = maneuverIndices.get(i).getAsInt();
							if (directionCoords.size() > (currentIndex * 2) + 1)
							{
								activity.data.directions.get(i).lat = directionCoords.get(currentIndex * 2).getAsDouble();
								activity.data.directions.get(i).lng = directionCoords.get(currentIndex * 2 + 1).getAsDouble();
							}
						}

					}
					catch (Exception e)
					{
						error = true;
					}
				}
				else
				{
					error = true;
				}
				if (error)
				{
					// Any failure, whether an unsuccessful response, a parse exception or no
					// maneuvers, ends up here.
					loadGoogleMaps();
				}
				break;
		}
	}

	/**
	 * Sends start and destination coordinates to an external maps URL, then finishes this
	 * activity.
	 */
	private void loadGoogleMaps()
	{
		// some error with mapquest directions api, launch google maps for directions instead
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps" + "?saddr=" + activity.startLat + "," + activity.startLng
				+ "+&daddr=" + endLoc.getLocation().getLatitude() + "," + endLoc.getLocation().getLongitude()));
		activity.startActivity(i);

		activity.finish();
	}

	
	@Override
	public void onRequestCanceled(NetworkRequest req)
	{
		switch (req.getRequestType())
		{
			case DIRECTIONS_LOOKUP:
				// Cancelling the lookup closes the activity, since no directions can be shown.
				activity.finish();
				break;
		}
	}

	@Override
	public void onScroll(int firstVisibleItem)
	{
		return;
	}

	protected class DirectionListWrapper
	{
		protected List<DirectionItem> list;
	}

	/**
	 * One list row; lat and lng stay 0 until filled from the maneuver indices, and the credit row
	 * never gets them.
	 */
	public static class DirectionItem
	{
		private String narrative;
		private String distance;
		private String iconURL;
		private double lat;
		private double lng;
	}

	@Override
	public void onBalloonTap(int overlayIndex)
	{
		return;
	}

	
	private static class MaintenanceResultsDirectionListAdapter extends BaseEfficientAdapter<DirectionItem>
	{
		MaintenanceShopWorker worker;

		public MaintenanceResultsDirectionListAdapter(MaintenanceShopWorker worker)
		{
			super(worker.activity);
			this.worker = worker;
		}


		/**
		 * Replaces all rows, so repeated updates never duplicate entries.
		 */
		public void updateData(List<DirectionItem> directionList)
		{
			rows.clear(); // start over!!
			rows.addAll(directionList);
			this.notifyDataSetChanged();

		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Inflates a row and caches its views in a ViewHolder only when no recycled view is
			// offered.
			if (convertView == null)
			{
				convertView = layoutInflater.inflate(R.layout.list_row_text_icon, null);
				holder = new ViewHolder();
				holder.rowLabel = (TextView) convertView.findViewById(R.id.rowLabel);
				holder.rowValue = (TextView) convertView.findViewById(R.id.rowValue);
				holder.rowIcon = (ImageView) convertView.findViewById(R.id.rowIcon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			DirectionItem di = get(position);
			holder.rowLabel.setText(di.narrative);
			holder.rowValue.setText(di.distance);
			worker.mImgLoader.DisplayImageURL(di.iconURL, holder.rowIcon, 0);
			return convertView;
		}

		static class ViewHolder
		{
			TextView rowLabel;
			TextView rowValue;
			ImageView rowIcon;
		}
	}

	@Override
	public String getKey()
	{
		return KEY;
	}

	@Override
	public boolean isBaseScreen()
	{
		return false;
	}
	
	@Override
	public String getScreenName()
	{
		return SCREEN_NAME;
	}
}
