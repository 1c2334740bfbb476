package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;

/**
 * Main model class that represents the user account. It is a wrapper that includes all other user
 * account related data, such as user profile, login data, and so on.
 */
public class UserAccount implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private UserProfile userProfile;
    private LoginData loginData;
    private ContactList contactList;
    private FuelCardProgram fuelCardProgram;

    /**
     * Passes preprocessing down to each nested section that is present, so a partial account does
     * not throw. loginData is left as received. Each nested call runs again on every invocation.
     */
    @Override
    public void preProcess() {
        if(userProfile != null) userProfile.preProcess();
        if(contactList != null) contactList.preProcess();
        if(fuelCardProgram != null) fuelCardProgram.preProcess();
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public LoginData getLoginData() {
        return loginData;
    }

    public void setLoginData(LoginData loginData) {
        this.loginData = loginData;
    }

    public ContactList getContactList() {
        return contactList;
    }

    public void setContactList(ContactList contactList) {
        this.contactList = contactList;
    }

    public FuelCardProgram getFuelCardProgram() {
        return fuelCardProgram;
    }

    public void setFuelCardProgram(FuelCardProgram fuelCardProgram) {
        this.fuelCardProgram = fuelCardProgram;
    }
}
