/*
 * Holds the status of the driver's last vehicle order as received, with the ordered vehicle's
 * model, VIN and unit number.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/**
 * Model class for the status of the driver's last vehicle order.
 */
public class OrderStatus implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private String lastOrderStatus;
    private long statusDate;
    private String model;
    private String vin;
    private String unitNumber;

    @Override
    public void preProcess() {
        // Converts the server's date to device time; 0, meaning no date, stays 0. A second call
        // would shift the date again, so this must run once per parsed object.
        statusDate = Tools.normalizeDate(statusDate);
    }

    public String getLastOrderStatus() {
        return lastOrderStatus;
    }

    public long getStatusDate() {
        return statusDate;
    }

    public String getModel() {
        return model;
    }

    public String getVin() {
        return vin;
    }

    public String getUnitNumber() {
        return unitNumber;
    }
}
