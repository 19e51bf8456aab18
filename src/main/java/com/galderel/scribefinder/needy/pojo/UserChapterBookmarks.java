/*
 * Holds one bookmark linking a chapter to a user. The empty constructor lets Firebase build it
 * from a snapshot, as StudyMaterial's bookmark load does, and the four-argument one builds a
 * record to write. bookmarkId is public and has a getter but no setter, unlike the other three
 * fields.
 */
package com.galderel.scribefinder.needy.pojo;

/**
 * A bookmark under UserChapterBookmarks/<bookmarkId>. userChapterCombinedId is chapterId + userId.
 */
public class UserChapterBookmarks
{
    public String bookmarkId;
    private String chapterId, userId, userChapterCombinedId;

    public UserChapterBookmarks(){}

    /**
     * Stores the combined id as it is passed in; nothing here builds it from the other two.
     */
    public UserChapterBookmarks(String bookmarkId, String chapterId, String userId, String userChapterCombinedId) {
        this.bookmarkId = bookmarkId;
        this.chapterId = chapterId;
        this.userId = userId;
        this.userChapterCombinedId = userChapterCombinedId;
    }

    public String getBookmarkId() { return bookmarkId; }
    public String getChapterId() { return chapterId; }
    public void setChapterId(String chapterId) { this.chapterId = chapterId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserChapterCombinedId() { return userChapterCombinedId; }
    public void setUserChapterCombinedId(String userChapterCombinedId) { this.userChapterCombinedId = userChapterCombinedId; }
}
