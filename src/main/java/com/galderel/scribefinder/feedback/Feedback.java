/*
 * Plain data holder for one feedback entry. It has nine private fields, each with a getter and a
 * setter, plus a no-argument constructor and an all-fields constructor. FeedbackHome fills one
 * through its setters and writes it with Firebase setValue, which stores each getter's value as a
 * child named after the property. The no-argument constructor is what Firebase needs to read such
 * a node back into this class.
 */
package com.galderel.scribefinder.feedback;

public class Feedback {
    /**
     * FeedbackHome sets this to the uid read from the Login preferences, or to an empty string
     * when no uid is stored there.
     */
    private String feedbackFrom;
    private String feedbackTo;
    private float ratings;
    private String comments;
    private boolean postFeedbackFlag;
    private boolean displayNameFlag;
    /**
     * Stored as text, not as a timestamp; FeedbackHome sets it from Date.toString, so sorting on
     * this field compares text.
     */
    private String feedbackProvidedDate;
    /**
     * FeedbackHome always submits this as false, and adminComments as an empty string.
     */
    private boolean validFeedback;
    private String adminComments;

    public Feedback() {
    }

    /**
     * Assigns every argument to its field in declared order; several neighbouring parameters share
     * a type (String, boolean), so swapped arguments still compile.
     */
    public Feedback(String feedbackFrom,
                    String feedbackTo,
                    float ratings,
                    String comments,
                    boolean postFeedbackFlag,
                    boolean displayNameFlag,
                    String feedbackProvidedDate,
                    boolean validFeedback,
                    String adminComments) {
        this.feedbackFrom = feedbackFrom;
        this.feedbackTo = feedbackTo;
        this.ratings = ratings;
        this.comments = comments;
        this.postFeedbackFlag = postFeedbackFlag;
        this.displayNameFlag = displayNameFlag;
        this.feedbackProvidedDate = feedbackProvidedDate;
        this.validFeedback = validFeedback;
        this.adminComments = adminComments;
    }

    public String getFeedbackFrom() {
        return feedbackFrom;
    }

    public void setFeedbackFrom(String feedbackFrom) {
        this.feedbackFrom = feedbackFrom;
    }

    public String getFeedbackTo() {
        return feedbackTo;
    }

    public void setFeedbackTo(String feedbackTo) {
        this.feedbackTo = feedbackTo;
    }

    public float getRatings() {
        return ratings;
    }

    public void setRatings(float ratings) {
        this.ratings = ratings;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isPostFeedbackFlag() {
        return postFeedbackFlag;
    }

    public void setPostFeedbackFlag(boolean postFeedbackFlag) {
        this.postFeedbackFlag = postFeedbackFlag;
    }

    public boolean isDisplayNameFlag() {
        return displayNameFlag;
    }

    public void setDisplayNameFlag(boolean displayNameFlag) {
        this.displayNameFlag = displayNameFlag;
    }

    public String getFeedbackProvidedDate() {
        return feedbackProvidedDate;
    }

    public void setFeedbackProvidedDate(String feedbackProvidedDate) {
        this.feedbackProvidedDate = feedbackProvidedDate;
    }

    public boolean isValidFeedback() {
        return validFeedback;
    }

    public void setValidFeedback(boolean validFeedback) {
        this.validFeedback = validFeedback;
    }

    public String getAdminComments() {
        return adminComments;
    }

    public void setAdminComments(String adminComments) {
        this.adminComments = adminComments;
    }
}
