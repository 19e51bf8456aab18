/*
 * Keeps the list of states for a screen across configuration changes. Its LiveData is taken from a
 * StatesRepository once, in the constructor, and returned as is. Inserts are forwarded to the
 * repository, which runs them on its write executor.
 */
package com.galderel.scribefinder.room.viewModel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galderel.scribefinder.room.entity.StatesEntity;
import com.galderel.scribefinder.room.repositories.StatesRepository;

import java.util.List;

public class StatesViewModel extends AndroidViewModel
{
    private StatesRepository mStateRepository;
    private final LiveData<List<StatesEntity>> mAllStates;
    public StatesViewModel(Application application)
    {
        super(application);
         mStateRepository = new StatesRepository(application);
        mAllStates  = mStateRepository.getAllStates();
    }

    public LiveData<List<StatesEntity>> getAllStates(){
        return mAllStates;
    }
    public void insert(StatesEntity state)
    {
        mStateRepository.insert(state);
    }
}
