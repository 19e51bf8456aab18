/*
 * One chapter row in Room; its no-argument constructor and setters also let Firebase build it from
 * a Chapters snapshot. id is the primary key and is non-null, so it must be set before insert.
 */
package com.galderel.scribefinder.room.entity;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room table for chapters, filled from the Chapters node. The subject is stored in subject_ columns.
 */
@Entity

public class ChaptersEntity
{
    @PrimaryKey@NonNull private String id;
    private String name;
    /**
     * The column that the DAO's by-subject query filters on.
     */
    private String subjectId;
    private String fileUrl;
    /**
     * Public and without accessors, unlike the other fields. A null subject leaves its columns
     * null.
     */
    @Embedded(prefix = "subject_") public Subject subject;

    public ChaptersEntity(){}

    @NonNull
    public String getId(){
        return this.id;
    }
    public void setId(@NonNull String id){
        this.id = id;
    }
    public String getName(){
        return this.name;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getSubjectId(){
        return this.subjectId;
    }
    public void setSubjectId(String subjectId){
        this.subjectId = subjectId;
    }
    public String getFileUrl(){
        return this.fileUrl;
    }
    public void setFileUrl(String fileUrl){
        this.fileUrl = fileUrl;
    }
}
