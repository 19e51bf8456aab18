/*
 * Upload path names: the storage prefix ends in a slash, and the database key does not.
 */
package com.galderel.scribefinder;

public class UploadConstant {

    // Storage
    public static final String STORAGE_PATH_UPLOADS = "uploads/";


    // Database
    public static final String DATABASE_PATH_UPLOADS = "uploads";
}
