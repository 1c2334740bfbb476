/*
 * Carries the username and password entered at sign-in, both fixed at construction, to be
 * serialized for the login request; the getters return the values exactly as passed in.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;

/**
 * Model class for the credentials sent with a login request.
 */
public class LoginData implements NetworkRequest.JSONSerializable, NetworkRequest.JSONToServer {

    private String username;
    private String password;

    public LoginData(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Credentials are sent as typed.
     */
    @Override
    public void process() {
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
