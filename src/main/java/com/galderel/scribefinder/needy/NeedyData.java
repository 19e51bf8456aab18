/*
 * The class maps the Needy/<uid> record. NeedyProfileEdit reads it with DataSnapshot.getValue,
 * which needs the public no-arg constructor and matches keys to the getter and setter names. Intro
 * writes every key except deviceToken.
 */
package com.galderel.scribefinder.needy;

/**
 * A Needy user's record under Needy/<uid>.
 */
public class NeedyData
{
    private String name, email, mobileNumber, pincode, documentUrl, deviceToken;
    /**
     * This is a primitive boolean, so a record without validUser reads as false.
     */
    private boolean validUser;

    public NeedyData(){}

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobileNumber() { return mobileNumber; }
    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
    public String getPincode() { return pincode; }
    public void setPincode(String pincode) { this.pincode = pincode; }
    public String getDocumentUrl() { return documentUrl; }
    public void setDocumentUrl(String documentUrl) { this.documentUrl = documentUrl; }
    public String getDeviceToken() { return deviceToken; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
    public boolean isValidUser() { return validUser; }
    public void setValidUser(boolean validUser) { this.validUser = validUser; }
}
