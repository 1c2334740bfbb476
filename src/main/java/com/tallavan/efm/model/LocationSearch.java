/*
 * Collects the centre point and radius to send to the server for a maintenance location search;
 * process has nothing to prepare, so the object is serialized exactly as set.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;

/**
 * Model class for a search for maintenance locations around a point.
 */
public class LocationSearch implements NetworkRequest.JSONSerializable, NetworkRequest.JSONToServer {

    private Coordinate currentLocation;
    /**
     * Miles from the current location.
     */
    private int radius;

    @Override
    public void process() {
    }

    public void setCurrentLocation(Coordinate currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
