/*
 * Room access to the chapter table: one insert and two queries that return LiveData, which Room
 * re-emits whenever the table changes.
 */
package com.galderel.scribefinder.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galderel.scribefinder.room.entity.ChaptersEntity;

import java.util.List;

@Dao
public interface ChaptersDao
{
    /**
     * Inserting a chapter whose id is already stored overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChaptersEntity chapter);

    @Query("SELECT * FROM ChaptersEntity")
    LiveData<List<ChaptersEntity>> getAllChapters();

    /**
     * Returns only the rows whose subjectId equals the argument.
     */
    @Query("SELECT * FROM ChaptersEntity WHERE subjectId = :subjectId")
    LiveData<List<ChaptersEntity>> getChaptersBySubjectId(String subjectId);
}
