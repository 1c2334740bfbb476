/*
 * Holds the account's contact data: three ContactPerson entries and six phone strings.
 * preProcess() is passed on to each ContactPerson that is present. The phone strings are stored
 * raw and are formatted by Tools.formatPhoneNumber only when read through their getters.
 * getContactByIndex gives a numeric lookup over four of the phones and returns them unformatted.
 */
package com.tallavan.efm.model;

import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.util.Tools;

/*
 * Contact list only. This model class holds all contact info received from the server.
 */
public class ContactList implements NetworkRequest.JSONSerializable, NetworkRequest.JSONFromServer {

    /**
     * Any of these three may be null, and preProcess() skips the null ones.
     */
    private ContactPerson customerServiceRep;
    private ContactPerson accountManager;
    private ContactPerson accountExecutive;

    /**
     * Stored exactly as set. The getters below format on every read, so a get after a set can
     * return a different string from the one passed in.
     */
    private String maintenancePhone;
    private String insurancePhone;
    private String fuelPhone;
    private String mrmPhone;
    private String roadsideAfterHoursPhone;
    private String roadsideBusinessHoursPhone;

    @Override
    public void preProcess() {
        if(customerServiceRep != null) customerServiceRep.preProcess();
        if(accountManager != null) accountManager.preProcess();
        if(accountExecutive != null) accountExecutive.preProcess();

    }

    /* Returns contact # by specified index */
    public String getContactByIndex(int index) {
        // Starts as null, so any index without a case, such as 0, 4, 5 or 7, returns null.
        String phone = null;
        // For example, index 2 returns insurancePhone and index 6 returns mrmPhone. The two
        // roadside numbers have no index. The value comes straight from the field and skips the
        // formatting that the getters apply.
        switch (index) {
            case 1: phone = maintenancePhone; break;
            case 2: phone = insurancePhone; break;
            case 3: phone = fuelPhone; break;
            case 6: phone = mrmPhone; break;
        }
        return phone;
    }
    public ContactPerson getCustomerServiceRep() {
        return customerServiceRep;
    }

    public void setCustomerServiceRep(ContactPerson customerServiceRep) {
        this.customerServiceRep = customerServiceRep;
    }

    public ContactPerson getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(ContactPerson accountManager) {
        this.accountManager = accountManager;
    }

    public ContactPerson getAccountExecutive() {
        return accountExecutive;
    }

    public void setAccountExecutive(ContactPerson accountExecutive) {
        this.accountExecutive = accountExecutive;
    }

    public String getMaintenancePhone() {
        // Formats on each call rather than caching the result, so repeated reads repeat the work.
        return Tools.formatPhoneNumber(maintenancePhone);
    }

    public void setMaintenancePhone(String maintenancePhone) {
        this.maintenancePhone = maintenancePhone;
    }

    public String getInsurancePhone() {
        return Tools.formatPhoneNumber(insurancePhone);
    }

    public void setInsurancePhone(String insurancePhone) {
        this.insurancePhone = insurancePhone;
    }

    public String getFuelPhone() {
        return Tools.formatPhoneNumber(fuelPhone);
    }

    public void setFuelPhone(String fuelPhone) {
        this.fuelPhone = fuelPhone;
    }

    public String getMrmPhone() {
        return Tools.formatPhoneNumber(mrmPhone);
    }

    public void setMrmPhone(String mrmPhone) {
        this.mrmPhone = mrmPhone;
    }

    public String getRoadsideAfterHoursPhone() {
        return Tools.formatPhoneNumber(roadsideAfterHoursPhone);
    }

    public void setRoadsideAfterHoursPhone(String roadsideAfterHoursPhone) {
        this.roadsideAfterHoursPhone = roadsideAfterHoursPhone;
    }

    public String getRoadsideBusinessHoursPhone() {
        return Tools.formatPhoneNumber(roadsideBusinessHoursPhone);
    }

    public void setRoadsideBusinessHoursPhone(String roadsideBusinessHoursPhone) {
        this.roadsideBusinessHoursPhone = roadsideBusinessHoursPhone;
    }
}
