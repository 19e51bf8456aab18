/*
 * The class holds one request as plain data: a public no-arg constructor plus a getter and setter
 * for each field. This is the shape the Firebase Realtime Database uses to map a class, and each
 * property name, such as needyMobileNumber, becomes a key of the record. The full constructor
 * fills every field at once, and the setters change one field on its own.
 */
package com.galderel.scribefinder.models;

/**
 * A scribe request stored under NeedyRequests/<requestId>. The date is an epoch-millisecond string.
 */
public class NeedyRequestModal
{
    /**
     * Every value here is a String, including time and pinCode. The key pinCode differs in case
     * from the pincode key in the Needy and Volunteer records, so a query on one name does not
     * match the other.
     */
    private String date, time, needyEmail, needyMobileNumber, needyName, needyId, pinCode, requireLanguage,
            examCentre, subject, status, location, requestId, course, district, state;
    /**
     * These are boxed Longs, so a record without these timestamps maps to null rather than 0.
     */
    private Long createdAt, updatedAt;

    /**
     * The database mapping needs this constructor to create an empty object and fill it through
     * the setters.
     */
    public NeedyRequestModal(){}

    /**
     * Sixteen String arguments come in a row before the two Longs, so swapping two of them still
     * compiles. Their order matches the field declarations above.
     */
    public NeedyRequestModal(String date, String time, String needyEmail, String needyMobileNumber, String needyName,
                             String needyId, String pinCode, String requireLanguage, String examCentre, String subject,
                             String status, String location, String requestId, String course, String district,
                             String state, Long createdAt, Long updatedAt) {
        this.date = date;
        this.time = time;
        this.needyEmail = needyEmail;
        this.needyMobileNumber = needyMobileNumber;
        this.needyName = needyName;
        this.needyId = needyId;
        this.pinCode = pinCode;
        this.requireLanguage = requireLanguage;
        this.examCentre = examCentre;
        this.subject = subject;
        this.status = status;
        this.location = location;
        this.requestId = requestId;
        this.course = course;
        this.district = district;
        this.state = state;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getNeedyEmail() { return needyEmail; }
    public void setNeedyEmail(String needyEmail) { this.needyEmail = needyEmail; }
    public String getNeedyMobileNumber() { return needyMobileNumber; }
    public void setNeedyMobileNumber(String needyMobileNumber) { this.needyMobileNumber = needyMobileNumber; }
    public String getNeedyName() { return needyName; }
    public void setNeedyName(String needyName) { this.needyName = needyName; }
    public String getNeedyId() { return needyId; }
    public void setNeedyId(String needyId) { this.needyId = needyId; }
    public String getPinCode() { return pinCode; }
    public void setPinCode(String pinCode) { this.pinCode = pinCode; }
    public String getRequireLanguage() { return requireLanguage; }
    public void setRequireLanguage(String requireLanguage) { this.requireLanguage = requireLanguage; }
    public String getExamCentre() { return examCentre; }
    public void setExamCentre(String examCentre) { this.examCentre = examCentre; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getCourse() { return course; }
    public void setCourse(String course) { this.course = course; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }
}
