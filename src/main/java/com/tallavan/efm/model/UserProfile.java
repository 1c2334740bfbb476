/*
 * Holds the driver's profile and the nested VehicleInfo. preProcess passes the call on to the
 * vehicle, so its dates are converted together with the profile, and each phone getter reformats
 * its stored number on read.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/**
 * Model class for the driver's profile and the vehicle assigned to the driver.
 */
public class UserProfile implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String altPhone;
    private String mobilePhone;
    private VehicleInfo vehicleInfo;

    @Override
    public void preProcess() {
        // A profile without a vehicle is allowed, so the nested call is guarded.
        if (vehicleInfo != null) vehicleInfo.preProcess();
    }

    /**
     * First and last name, e.g. "Dana Smith".
     */
    public String getName() {
        // A missing part becomes empty text but the space stays, so a profile with only a last
        // name gets a leading space and one with neither name returns a single space.
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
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

    public String getAltPhone() {
        return Tools.formatPhoneNumber(altPhone);
    }

    public String getMobilePhone() {
        return Tools.formatPhoneNumber(mobilePhone);
    }

    public VehicleInfo getVehicleInfo() {
        return vehicleInfo;
    }
}
