/*
 * Holds an identity document record with its upload details and the outcome of its check. There
 * are no setters, so in the code here only the eight-argument constructor sets values.
 */
package com.galderel.scribefinder.needy.pojo;

/**
 * The identity document a Needy user sent for checking, under NeedyVerificationDocuments/<uid>.
 */
public class VerificationDocument
{
    private String userId, name, userType, documentUrl, uploadedOn, verifiedBy, verifiedOn;
    private boolean verified;

    public VerificationDocument(){}

    /**
     * The constructor takes verified before verifiedBy and verifiedOn, an order that differs from
     * the field declarations, so callers must pass the boolean sixth.
     */
    public VerificationDocument(String userId, String name, String userType, String documentUrl, String uploadedOn,
                                boolean verified, String verifiedBy, String verifiedOn) {
        this.userId = userId;
        this.name = name;
        this.userType = userType;
        this.documentUrl = documentUrl;
        this.uploadedOn = uploadedOn;
        this.verified = verified;
        this.verifiedBy = verifiedBy;
        this.verifiedOn = verifiedOn;
    }

    public String getUserId() { return userId; }
    public String getName() { return name; }
    public String getUserType() { return userType; }
    public String getDocumentUrl() { return documentUrl; }
    public String getUploadedOn() { return uploadedOn; }
    /**
     * The boolean is exposed as isVerified rather than getVerified.
     */
    public boolean isVerified() { return verified; }
    public String getVerifiedBy() { return verifiedBy; }
    public String getVerifiedOn() { return verifiedOn; }
}
