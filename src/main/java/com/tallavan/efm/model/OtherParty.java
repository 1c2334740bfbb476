/*
 * Holds the contact, vehicle and insurance details of another party in an accident as a mutable
 * bean that serializes for the server. Only the name and phone are set at construction; every
 * other field stays null until its setter is called, and no getter formats or checks the stored
 * text. It implements only JSONSerializable, so unlike the server-sourced models it has no
 * preProcess or process hook that adjusts values.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;

/**
 * Model class for another party involved in an accident.
 */
public class OtherParty implements NetworkRequest.JSONSerializable {

    private String name;
    private String phone;
    private String streetAddress;
    private String city;
    private String state;
    private String zip;
    private String vehicleType;
    private String licensePlate;
    private String insuranceCompany;
    private String insurancePolicy;
    private String insurancePhone;

    /**
     * These are the only two values required to create a party; the phone is kept as typed, with
     * none of the reformatting the server-sourced models apply.
     */
    public OtherParty(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the phone exactly as stored, so whatever punctuation was typed comes back unchanged.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getInsurancePolicy() {
        return insurancePolicy;
    }

    public void setInsurancePolicy(String insurancePolicy) {
        this.insurancePolicy = insurancePolicy;
    }

    public String getInsurancePhone() {
        return insurancePhone;
    }

    public void setInsurancePhone(String insurancePhone) {
        this.insurancePhone = insurancePhone;
    }
}
