/*
 * Holds one account-team member's name, email and phone as received from the server. preProcess
 * has nothing to convert, and the phone getter returns the number reformatted by
 * Tools.formatPhoneNumber while the field keeps the raw text.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/**
 * Model class for one person of the driver's account team.
 */
public class ContactPerson implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;

    /**
     * A person carries no dates, so nothing is converted.
     */
    @Override
    public void preProcess() {
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return Tools.formatPhoneNumber(phone);
    }
}
