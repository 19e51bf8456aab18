/*
 * Maps a volunteer record to and from Firebase. The empty constructor and the getter and setter
 * pairs let the database convert a snapshot into this object and back by property name. Every
 * field is a String, including the three privacy settings. deviceToken is the child that
 * VolunteerMainPage blanks on logout.
 */
package com.galderel.scribefinder.volunteer;

/**
 * A Volunteer's record under Volunteer/<uid>, including the three privacy settings.
 */
public class VolunteerData
{
    /**
     * The database keys come from the getter and setter names, so renaming one changes the key
     * that is read and written.
     */
    private String name, email, mobileNumber, pincode, qualification, mobileNumberPrivacy, emailIdPrivacy,
            accountPrivacy, deviceToken;

    public VolunteerData(){}

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobileNumber() { return mobileNumber; }
    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
    public String getPincode() { return pincode; }
    public void setPincode(String pincode) { this.pincode = pincode; }
    public String getQualification() { return qualification; }
    public void setQualification(String qualification) { this.qualification = qualification; }
    public String getMobileNumberPrivacy() { return mobileNumberPrivacy; }
    public void setMobileNumberPrivacy(String mobileNumberPrivacy) { this.mobileNumberPrivacy = mobileNumberPrivacy; }
    public String getEmailIdPrivacy() { return emailIdPrivacy; }
    public void setEmailIdPrivacy(String emailIdPrivacy) { this.emailIdPrivacy = emailIdPrivacy; }
    public String getAccountPrivacy() { return accountPrivacy; }
    public void setAccountPrivacy(String accountPrivacy) { this.accountPrivacy = accountPrivacy; }
    public String getDeviceToken() { return deviceToken; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
}
