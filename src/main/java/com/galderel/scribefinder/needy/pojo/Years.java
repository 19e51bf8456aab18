package com.galderel.scribefinder.needy.pojo;

/**
 * A year of study under Years. year is its number, compared with a course's numberOfYears.
 */
public class Years
{
    private String id, name;
    private Long year;

    public Years(){}

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getYear() { return year; }
    public void setYear(Long year) { this.year = year; }
}
