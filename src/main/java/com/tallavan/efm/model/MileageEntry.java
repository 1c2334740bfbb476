/*
 * Plain bean for one mileage entry, sent through the JSONToServer contract of NetworkRequest: an
 * effective date, a current reading, personal miles and notes.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/**
 * Model class for mileage entry.
 */
public class MileageEntry implements NetworkRequest.JSONSerializable, NetworkRequest.JSONToServer {

    private long effectiveDate;
    /**
     * Reading and miles are int with no range check. Negative values, or personal miles above the
     * reading, are stored as given.
     */
    private int currentReading;
    private int personalMiles;
    private String notes;

    /**
     * Rewrites effectiveDate in place with Tools.denormalizeDate, so running process() twice
     * converts the already converted value again.
     */
    @Override
    public void process() {
        effectiveDate = Tools.denormalizeDate(effectiveDate);
    }

    public long getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public int getCurrentReading() {
        return currentReading;
    }

    public void setCurrentReading(int currentReading) {
        this.currentReading = currentReading;
    }

    public int getPersonalMiles() {
        return personalMiles;
    }

    public void setPersonalMiles(int personalMiles) {
        this.personalMiles = personalMiles;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
