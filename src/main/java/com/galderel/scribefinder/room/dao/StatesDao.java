/*
 * Room access to the state table: an insert that overwrites a row with the same key, and an
 * observable list of every state.
 */
package com.galderel.scribefinder.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galderel.scribefinder.room.entity.StatesEntity;

import java.util.List;

@Dao
public interface StatesDao
{
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StatesEntity state);

    @Query("SELECT * FROM StatesEntity")
    LiveData<List<StatesEntity>> getAllStates();
}
