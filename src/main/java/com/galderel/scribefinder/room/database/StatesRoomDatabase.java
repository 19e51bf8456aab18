/*
 * Lazily builds one Room database per process and hands out its two DAOs. The single-thread
 * executor is shared by callers so writes run one after another off the main thread, where Room
 * refuses queries by default.
 */
package com.galderel.scribefinder.room.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galderel.scribefinder.room.dao.ChaptersDao;
import com.galderel.scribefinder.room.dao.StatesDao;
import com.galderel.scribefinder.room.entity.ChaptersEntity;
import com.galderel.scribefinder.room.entity.StatesEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one Room database, holding states and chapters. Writes go through databaseWriteExecutor.
 */
@Database(entities = {StatesEntity.class, ChaptersEntity.class}, version = 1, exportSchema = false)
public abstract class StatesRoomDatabase extends RoomDatabase
{
    public abstract StatesDao statesDao();
    public abstract ChaptersDao chaptersDao();

    private static StatesRoomDatabase INSTANCE;
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    // Synchronized so two threads calling at the same first moment cannot build two instances. The
    // application context keeps the database from holding on to an activity.
    public static synchronized StatesRoomDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), StatesRoomDatabase.class, "scribe_finder_database")
                    .build();
        }
        return INSTANCE;
    }
}
