/*
 * Holds one maintenance location returned by a search: its contact details, a Coordinate, its
 * distance and a preferred flag. createOverlayItem combines the Coordinate's GeoPoint with the
 * name and the getFormattedAddress text, so the location can be drawn as a titled marker on the
 * map.
 */
package com.tallavan.efm.model;

import com.google.android.maps.OverlayItem;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/**
 * Model class for a maintenance location found by a search.
 */
public class Location implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private String name;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phone;
    private Coordinate location;
    /**
     * Miles from the point that was searched.
     */
    private double distance;
    private boolean preferred;

    @Override
    public void preProcess() {
    }

    /**
     * The marker for the map, titled with the name and showing the address.
     */
    public OverlayItem createOverlayItem() {
        // Requires location to be set; a result without a coordinate makes this throw a
        // NullPointerException.
        return new OverlayItem(location.asGeoPoint(), name, getFormattedAddress());
    }

    /**
     * Street, city, state and zip, e.g. "100 Main St, Springfield, IL 62701".
     */
    public String getFormattedAddress() {
        return address + ", " + city + ", " + state + " " + zip;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        // The number is formatted on every read, so the stored field stays as the server sent it.
        return Tools.formatPhoneNumber(phone);
    }

    public Coordinate getLocation() {
        return location;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isPreferred() {
        return preferred;
    }
}
