/*
 * Holds whether the driver is enrolled in the fuel card program, plus its primary fleet contact,
 * received through the JSONFromServer contract.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;

/**
 * Model class that represents details of the fuel card program for a given driver.
 */
public class FuelCardProgram implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private boolean enrolled;
    private ContactPerson primaryFleetContact;

    @Override
    public void preProcess() {
        // The contact may be absent, so preProcess() is passed on only when it is non-null.
        if (primaryFleetContact != null) primaryFleetContact.preProcess();
    }

    public boolean isEnrolled() {
        return enrolled;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    public ContactPerson getPrimaryFleetContact() {
        return primaryFleetContact;
    }

    public void setPrimaryFleetContact(ContactPerson primaryFleetContact) {
        this.primaryFleetContact = primaryFleetContact;
    }
}
