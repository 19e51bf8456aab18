package com.galderel.scribefinder.needy.pojo;

/**
 * A subject under Subjects, queried by courseId. yearOfStudy holds a Years id.
 */
public class Subjects
{
    private String id, name, yearOfStudy;

    public Subjects(){}

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getYearOfStudy() { return yearOfStudy; }
    public void setYearOfStudy(String yearOfStudy) { this.yearOfStudy = yearOfStudy; }
}
