/*
 * Declares one callback, downloadChapter, taking no arguments and returning nothing.
 */
package com.galderel.scribefinder.interfaces;

public interface IStudyMaterial {
    void downloadChapter();
}
