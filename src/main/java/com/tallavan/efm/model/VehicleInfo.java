/*
 * Holds the vehicle assigned to a driver as received from the server. preProcess converts the
 * delivery and stop-billing dates from server time to device time, and getYearMakeModel builds a
 * display title from whichever of year, make and model are present.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/**
 * Model class for the vehicle assigned to a driver.
 */
public class VehicleInfo implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private String unitNumber;
    private String vehicleId;
    private String vin;
    private String year;
    private String make;
    private String model;
    private String series;
    private long deliveryDate;
    private long stopBillingDate;

    @Override
    public void preProcess() {
        // Each date is converted here once; 0, meaning no date, stays 0, so Tools.formatDateLocal
        // still shows N/A for it.
        deliveryDate = Tools.normalizeDate(deliveryDate);
        stopBillingDate = Tools.normalizeDate(stopBillingDate);
    }

    /**
     * Year, make and model joined by spaces, leaving out the missing ones, e.g. "2013 Ford Escape".
     */
    public String getYearMakeModel() {
        StringBuilder sb = new StringBuilder();
        // Trace: year "2013", make null and model "Van" give "2013 Van"; the separator is added
        // only after something has been appended, so no leading or doubled space appears.
        for (String part : new String[] { year, make, model }) {
            if (part != null && part.length() > 0)
                sb.append(sb.length() > 0 ? " " : "").append(part);
        }
        return sb.toString();
    }

    public String getUnitNumber() {
        return unitNumber;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getVin() {
        return vin;
    }

    public String getYear() {
        return year;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getSeries() {
        return series;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public long getStopBillingDate() {
        return stopBillingDate;
    }
}
