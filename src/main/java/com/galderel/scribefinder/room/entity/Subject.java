package com.galderel.scribefinder.room.entity;

/**
 * A chapter's subject, embedded in ChaptersEntity. isActive is the text "true" or "false".
 */
public class Subject
{
    public String name;
    public String isActive;

    public Subject(){}

    public String getIsActive(){
        return this.isActive;
    }
}
