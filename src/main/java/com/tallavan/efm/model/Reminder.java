/*
 * Holds one open reminder as received from the server: an id, a subject and the message text,
 * read-only once parsed, since the class has only getters.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;

/**
 * Model class for one open reminder sent to the driver.
 */
public class Reminder implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    private String id;
    private String subject;
    private String message;

    /**
     * A reminder carries no dates, so nothing is converted.
     */
    @Override
    public void preProcess() {
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
