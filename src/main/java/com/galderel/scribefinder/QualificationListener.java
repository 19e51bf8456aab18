/*
 * Callback interface through which an implementer receives a qualification string via
 * onQualificationEntered.
 */
package com.galderel.scribefinder;

public interface QualificationListener {
    void onQualificationEntered(String qualification);
}
