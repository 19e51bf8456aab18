/*
 * Hands chapter data from the shared Room database to callers. Reads come back as LiveData that
 * Room refreshes, and inserts are handed to the database's write executor so they run off the
 * calling thread. The full chapter list is queried once, in the constructor, and that same
 * LiveData is reused.
 */
package com.galderel.scribefinder.room.repositories;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.galderel.scribefinder.room.dao.ChaptersDao;
import com.galderel.scribefinder.room.database.StatesRoomDatabase;
import com.galderel.scribefinder.room.entity.ChaptersEntity;

import java.util.List;

public class ChaptersRepository
{
    private ChaptersDao mChapterDao;
    private LiveData<List<ChaptersEntity>> mAllChapters;
    private  LiveData<List<ChaptersEntity>> mChaptersBySubject;
    public ChaptersRepository(Application application){
        StatesRoomDatabase db = StatesRoomDatabase.getDatabase(application);
        mChapterDao = db.chaptersDao();
        mAllChapters = mChapterDao.getAllChapters();
    }

    public LiveData<List<ChaptersEntity>> getAllChapters(){
        return mAllChapters;
    }
    public void insert(ChaptersEntity chapter)
    {
        StatesRoomDatabase.databaseWriteExecutor.execute(()->{
            mChapterDao.insert(chapter);
        });
    }

    public LiveData<List<ChaptersEntity>> getChaptersBySubject(String subId)
    {
        // This is not cached: every call asks the DAO again and gets a new LiveData for that
        // subject ID.
        return mChapterDao.getChaptersBySubjectId(subId);

    }
}
