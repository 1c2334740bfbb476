/*
 * Holds a latitude and longitude pair that serializes as plain degrees and can be turned into a
 * GeoPoint for map markers.
 */
package com.tallavan.efm.model;

import com.google.android.maps.GeoPoint;
import com.tallavan.efm.network.NetworkRequest;

/**
 * Model class for a latitude and longitude in degrees.
 */
public class Coordinate implements NetworkRequest.JSONSerializable {

    private double latitude;
    private double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Microdegrees truncated to int, as the map markers take them.
     */
    public GeoPoint asGeoPoint() {
        // Multiplying by 1E6 turns degrees into microdegrees, so 41.8789 becomes 41878900; the int
        // cast drops the fraction, truncating toward zero for negative longitudes as well.
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }
}
