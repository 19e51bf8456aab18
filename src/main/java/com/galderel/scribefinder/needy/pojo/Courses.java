package com.galderel.scribefinder.needy.pojo;

/**
 * A course under Courses, queried by universityId. isActive is the text "true" or "false".
 */
public class Courses
{
    private String id, name, isActive;
    private Long numberOfYears;

    public Courses(){}

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIsActive() { return isActive; }
    public void setIsActive(String isActive) { this.isActive = isActive; }
    public Long getNumberOfYears() { return numberOfYears; }
    public void setNumberOfYears(Long numberOfYears) { this.numberOfYears = numberOfYears; }
}
