/*
 * Holds mileage summary figures received through the JSONFromServer contract. Its only behaviour
 * is preProcess(), which converts lastMileageDate in place with Tools.normalizeDate. Where this
 * class calls normalizeDate on its incoming date, MileageEntry calls Tools.denormalizeDate on its
 * outgoing one. All other fields are returned exactly as set.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/**
 * Model class for mileage summary.
 */
public class MileageSummary implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private int lastMileageAmount;
    private long lastMileageDate;
    private int averageDailyMiles;
    private int personalMileageTotal;
    /**
     * The only fractional field. The class does not derive it from personalMileageTotal or any
     * other field; it holds whatever was set.
     */
    private double personalMileagePercent;
    private String notes;

    /**
     * Converts lastMileageDate in place, so a second preProcess() call would normalize the already
     * normalized value. getLastMileageDate returns whatever is stored at that moment.
     */
    @Override
    public void preProcess() {
        lastMileageDate = Tools.normalizeDate(lastMileageDate);
    }

    public int getLastMileageAmount() {
        return lastMileageAmount;
    }

    public void setLastMileageAmount(int lastMileageAmount) {
        this.lastMileageAmount = lastMileageAmount;
    }

    public long getLastMileageDate() {
        return lastMileageDate;
    }

    public void setLastMileageDate(long lastMileageDate) {
        this.lastMileageDate = lastMileageDate;
    }

    public int getAverageDailyMiles() {
        return averageDailyMiles;
    }

    public void setAverageDailyMiles(int averageDailyMiles) {
        this.averageDailyMiles = averageDailyMiles;
    }

    public int getPersonalMileageTotal() {
        return personalMileageTotal;
    }

    public void setPersonalMileageTotal(int personalMileageTotal) {
        this.personalMileageTotal = personalMileageTotal;
    }

    public double getPersonalMileagePercent() {
        return personalMileagePercent;
    }

    public void setPersonalMileagePercent(double personalMileagePercent) {
        this.personalMileagePercent = personalMileagePercent;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
