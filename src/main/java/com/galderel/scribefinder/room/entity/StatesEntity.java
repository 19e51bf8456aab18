/*
 * A Room table row for a state, keyed by a non-null string ID and carrying a name and an active
 * flag, both stored as text. Room can build rows through the empty constructor and setters, and
 * callers can build a full row with the three-argument constructor.
 */
package com.galderel.scribefinder.room.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity

public class StatesEntity
{
    @PrimaryKey@NonNull private String stateId ;
    @ColumnInfo(name = "state_name") private String stateName;
    /**
     * The active flag is a String rather than a boolean, so whatever text the caller passes is
     * what gets stored.
     */
    @ColumnInfo(name = "is_active") private String isActive;

    public StatesEntity(){}

    public StatesEntity(@NonNull String stateId, String stateName,String isActive) {
        this.stateId = stateId;
        this.stateName = stateName;
        this.isActive =isActive;
    }
    @NonNull
    public String getStateId(){
        return  this.stateId;
    }

    public String getStateName(){
        return this.stateName;
    }
    public String getIsActive(){
        return this.isActive;
    }
    public void  setIsActive(String isActive){
        this.isActive = isActive;
    }
    public void  setStateId(String stateId)
    {
        this.stateId = stateId;
    }
 public void  setStateName(String stateName)
    {
        this.stateName = stateName;
    }
}
