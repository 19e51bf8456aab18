/*
 * Hands states from the shared Room database to callers. The all-states LiveData is queried once,
 * in the constructor, and returned on every call. Inserts run on the database's write executor
 * rather than on the caller's thread.
 */
package com.galderel.scribefinder.room.repositories;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.galderel.scribefinder.room.dao.StatesDao;
import com.galderel.scribefinder.room.database.StatesRoomDatabase;
import com.galderel.scribefinder.room.entity.StatesEntity;

import java.util.List;

public class StatesRepository
{
    private StatesDao mStatesDao;
    private LiveData<List<StatesEntity>> mAllStates;

    public StatesRepository(Application application) {
        StatesRoomDatabase db = StatesRoomDatabase.getDatabase(application);
        mStatesDao = db.statesDao();
        mAllStates = mStatesDao.getAllStates();
    }

    public LiveData<List<StatesEntity>> getAllStates() {
        return mAllStates;
    }

    public void insert(StatesEntity stateData)
    {
        StatesRoomDatabase.databaseWriteExecutor.execute(()->{
            mStatesDao.insert(stateData);
        });

    }

}
