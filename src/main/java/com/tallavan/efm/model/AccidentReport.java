/*
 * Holds the fields of an accident report as a plain bean that implements the JSONSerializable and
 * JSONToServer contracts of NetworkRequest. Apart from its get/set pairs, its only behaviour is
 * process(), which rewrites lossDate in place through Tools.denormalizeDate. Every other field
 * keeps exactly the value passed to its setter, and the class never checks one field against
 * another.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

import java.util.List;

/**
 * Model class for accident report.
 */
public class AccidentReport implements NetworkRequest.JSONSerializable, NetworkRequest.JSONToServer {

    private String damageDescription;
    private String locationDescription;
    private boolean vehicleTowed;
    private String shopName;
    private String shopAddress;
    private boolean rentalNeeded;
    private boolean otherPartiesInvolved;
    /**
     * Holds the caller's list reference as passed to the setter, not a copy. It may be null, or
     * hold entries while otherPartiesInvolved is false, because nothing ties the two fields
     * together.
     */
    private List<OtherParty> otherPartiesContactInfo;
    private boolean policeReportFiled;
    /**
     * policeReportNumber through policeOfficerName are independent of policeReportFiled. The class
     * never clears them or checks them against that flag.
     */
    private String policeReportNumber;
    private String policeDepartment;
    private String policePhone;
    private String policeOfficerName;
    private boolean ticketGiven;
    /**
     * Like the police fields, ticketReason is kept whatever ticketGiven says.
     */
    private String ticketReason;
    private String facts;
    private String claimType;
    /**
     * Stays 0 until it is set. What the long means before and after process() depends on
     * Tools.denormalizeDate.
     */
    private long lossDate;

    /**
     * Converts lossDate in place, so each call feeds the previous result back into
     * Tools.denormalizeDate. Call it once per report, after setLossDate, so that the conversion is
     * not applied twice.
     */
    @Override
    public void process() {
        lossDate = Tools.denormalizeDate(lossDate);
    }

    public String getClaimType() {
        return claimType;
    }

    public void setClaimType(String claimType) {
        this.claimType = claimType;
    }

    /**
     * Returns whatever lossDate holds right now, which is the converted value once process() has
     * run and the raw set value before that.
     */
    public long getLossDate() {
        return lossDate;
    }

    public void setLossDate(long lossDate) {
        this.lossDate = lossDate;
    }

    public String getFacts() {
        return facts;
    }

    public void setFacts(String facts) {
        this.facts = facts;
    }

    public String getDamageDescription() {
        return damageDescription;
    }

    public void setDamageDescription(String damageDescription) {
        this.damageDescription = damageDescription;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public boolean getVehicleTowed() {
        return vehicleTowed;
    }

    public void setVehicleTowed(boolean vehicleTowed) {
        this.vehicleTowed = vehicleTowed;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public boolean isRentalNeeded() {
        return rentalNeeded;
    }

    public void setRentalNeeded(boolean rentalNeeded) {
        this.rentalNeeded = rentalNeeded;
    }

    public boolean isOtherPartiesInvolved() {
        return otherPartiesInvolved;
    }

    public void setOtherPartiesInvolved(boolean otherPartiesInvolved) {
        this.otherPartiesInvolved = otherPartiesInvolved;
    }

    public List<OtherParty> getOtherPartiesContactInfo() {
        return otherPartiesContactInfo;
    }

    public void setOtherPartiesContactInfo(List<OtherParty> otherPartiesContactInfo) {
        this.otherPartiesContactInfo = otherPartiesContactInfo;
    }

    public boolean isPoliceReportFiled() {
        return policeReportFiled;
    }

    public void setPoliceReportFiled(boolean policeReportFiled) {
        this.policeReportFiled = policeReportFiled;
    }

    public String getPoliceReportNumber() {
        return policeReportNumber;
    }

    public void setPoliceReportNumber(String policeReportNumber) {
        this.policeReportNumber = policeReportNumber;
    }

    public String getPoliceDepartment() {
        return policeDepartment;
    }

    public void setPoliceDepartment(String policeDepartment) {
        this.policeDepartment = policeDepartment;
    }

    public String getPolicePhone() {
        return policePhone;
    }

    public void setPolicePhone(String policePhone) {
        this.policePhone = policePhone;
    }

    public String getPoliceOfficerName() {
        return policeOfficerName;
    }

    public void setPoliceOfficerName(String policeOfficerName) {
        this.policeOfficerName = policeOfficerName;
    }

    public boolean isTicketGiven() {
        return ticketGiven;
    }

    public void setTicketGiven(boolean ticketGiven) {
        this.ticketGiven = ticketGiven;
    }

    public String getTicketReason() {
        return ticketReason;
    }

    public void setTicketReason(String ticketReason) {
        this.ticketReason = ticketReason;
    }
}
