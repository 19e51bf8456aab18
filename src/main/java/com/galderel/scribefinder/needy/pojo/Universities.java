package com.galderel.scribefinder.needy.pojo;

/**
 * A university under Universities, queried by stateId. isActive is the text "true" or "false".
 */
public class Universities
{
    private String id, name, isActive;

    public Universities(){}

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIsActive() { return isActive; }
    public void setIsActive(String isActive) { this.isActive = isActive; }
}
