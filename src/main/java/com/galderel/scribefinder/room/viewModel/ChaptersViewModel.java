/*
 * Keeps chapter data for a screen across configuration changes by wrapping a ChaptersRepository
 * built from the Application. Inserts and subject lookups pass straight through to it. The full
 * chapter list is taken from the repository once, at construction.
 */
package com.galderel.scribefinder.room.viewModel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.galderel.scribefinder.room.entity.ChaptersEntity;
import com.galderel.scribefinder.room.repositories.ChaptersRepository;

import java.util.List;

public class ChaptersViewModel extends AndroidViewModel
{
    private ChaptersRepository mChaptersRepository;
    private  final  LiveData<List<ChaptersEntity>>  mAllChapters;
    public ChaptersViewModel(Application application)
    {
        super(application);
        mChaptersRepository = new ChaptersRepository(application);
        mAllChapters = mChaptersRepository.getAllChapters();
    }

    private LiveData<List<ChaptersEntity>> getAllChapters(){
        return mAllChapters;
    }
    public  void  insert(ChaptersEntity chapter)
    {
        mChaptersRepository.insert(chapter);
    }

    /**
     * Each call goes through to a fresh DAO query for that subject ID, so it returns a new
     * LiveData every time.
     */
    public  LiveData<List<ChaptersEntity>> getChaptersBySubject(String subID)
    {
        return  mChaptersRepository.getChaptersBySubject(subID);
    }
}
