/*
 * Supplies list rows for chapters, each showing the chapter and subject names with two bookmark
 * icons and a download icon. Every getView call inflates a new row and starts a one-time database
 * query that decides which bookmark icon is visible. Tapping either icon queries again and asks
 * for confirmation before adding or removing the user's records in UserChapterBookmarks. Download
 * taps are cast to and passed to the StudyMaterial activity, so the context given to the
 * constructor must be that activity, and a signed-in Firebase user must exist because its uid keys
 * every bookmark.
 */
package com.galderel.scribefinder.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.needy.StudyMaterial;
import com.galderel.scribefinder.needy.pojo.UserChapterBookmarks;
import com.galderel.scribefinder.room.entity.ChaptersEntity;

import java.util.ArrayList;

public class StudyMaterialAdapter extends BaseAdapter {


    /**
     * Kept by reference, so getCount and getView always see the caller's current list.
     */
    private ArrayList<ChaptersEntity> chapters;
    private DatabaseReference mDatabaseRef;
    private StudyMaterialAdapter adapter;
    private LayoutInflater inflater;
    private Context context;

    public StudyMaterialAdapter(Context context, ArrayList<ChaptersEntity> chapters) {
        this.chapters = chapters;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // The recycled view argument is not reused: each call inflates a fresh row, which
        // therefore gets its own listeners and its own bookmark query.
        LinearLayout currentView = (LinearLayout) this.inflater.inflate(R.layout.study_material_list_row, viewGroup, false);

        // Initialization
        mDatabaseRef = FirebaseDatabase.getInstance().getReference();
        final TextView chapterTitle = currentView.findViewById(R.id.chapter_title);
        final TextView subjectTitle = currentView.findViewById(R.id.subject_title);
        final ImageView bookmarkIcon = currentView.findViewById(R.id.bookmark_chapter);
        final ImageView removeBookmarkIcon = currentView.findViewById(R.id.remove_bookmark_chapter);
        final ImageView downloadFile = currentView.findViewById(R.id.download);
        ChaptersEntity currentChapter = chapters.get(i);


        chapterTitle.setText(currentChapter.getName());
        subjectTitle.setText(currentChapter.subject.name);

        // Chapter Bookmark
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The icons change later, when this asynchronous query answers.
        setUserBookmarkedChapter(currentChapter.getId(), firebaseUser.getUid(), bookmarkIcon, removeBookmarkIcon);

        // Bookmark Chapter
        bookmarkIcon.setOnClickListener(v -> {
            // Both icons call the same method. It decides from the database, not from which icon
            // was tapped, whether to add or remove.
            bookmarkItemForUser(currentChapter.getId(), firebaseUser.getUid(), bookmarkIcon, removeBookmarkIcon, v);
        });

        // Bookmark Chapter
        removeBookmarkIcon.setOnClickListener(v -> {
            bookmarkItemForUser(currentChapter.getId(), firebaseUser.getUid(), bookmarkIcon, removeBookmarkIcon, v);
        });

        // Download chapter
        downloadFile.setOnClickListener(downloadClicked -> ((StudyMaterial)context).downloadChapter(currentChapter));

        currentView.setTag(i);
        return currentView;
    }

    /**
     * A bookmark is found by chapterId + userId joined with no separator. Example: chapter "c7"
     * and user "u9" give "c7u9". It is read once for each row getView makes, so a row the list
     * has replaced is not held by a listener. When a match exists, the bookmark icon is shown and
     * the remove icon hidden; otherwise the reverse.
     */
    private void setUserBookmarkedChapter(final String chapterId, final String userId, final ImageView bookmark, final ImageView removeBookmark) {

        final String pKey = chapterId + userId;
        mDatabaseRef.child("UserChapterBookmarks").orderByChild("userChapterCombinedId").equalTo(pKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    removeBookmark.setVisibility(View.GONE);
                    bookmark.setVisibility(View.VISIBLE);
                } else {

                    removeBookmark.setVisibility(View.VISIBLE);
                    bookmark.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Toggles one chapter's bookmark for one user after a confirmation dialog. It looks up the
     * same combined key that setUserBookmarkedChapter uses. If records exist, it offers to remove
     * all of them; otherwise it offers to create one. The lookup is read once, so the dialog acts
     * on the records that existed when the icon was tapped.
     */
    private void bookmarkItemForUser(final String chapterId, final String userId, final ImageView bookmark, final ImageView removeBookmark, View view) {
        final ProgressDialog progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setCancelable(false);
        final AlertDialog.Builder requestBuilder = new AlertDialog.Builder(view.getContext());
        final String pKey = chapterId + userId;
        // push().getKey() only generates a unique key on the device. Nothing is written unless the
        // add branch calls setValue with it.
        final String bookmarkId = FirebaseDatabase.getInstance().getReference("UserChapterBookmarks").push().getKey();
        mDatabaseRef.child("UserChapterBookmarks").orderByChild("userChapterCombinedId").equalTo(pKey).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    requestBuilder.setMessage("Are you sure you want to remove this chapter from your bookmarks ?");
                    requestBuilder.setCancelable(false);
                    requestBuilder.setPositiveButton(
                            "Yes",
                            (dialog, id) -> {
                                progressDialog.setMessage("Updating bookmarks...");
                                progressDialog.show();
                                // Every matching record is removed, so duplicates from earlier
                                // adds are cleared too. Each is deleted by the bookmarkId stored
                                // inside it, which matches its node key because the add branch
                                // writes it there.
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    UserChapterBookmarks userChapterBookmark = snapshot.getValue(UserChapterBookmarks.class);
                                    mDatabaseRef.child("UserChapterBookmarks").child(userChapterBookmark.bookmarkId).removeValue();
                                    // The icons switch to the not-bookmarked state without waiting
                                    // for the delete to be confirmed.
                                    removeBookmark.setVisibility(View.VISIBLE);
                                    bookmark.setVisibility(View.GONE);
                                }
                                // Cancelled right after the writes are issued, not when the server
                                // confirms them.
                                progressDialog.cancel();
                            });
                    requestBuilder.setNegativeButton(
                            "No",
                            (dialog, id) -> dialog.dismiss());
                    requestBuilder.show();
                } else {
                    requestBuilder.setMessage("Are you sure you want to bookmark this chapter ?");
                    requestBuilder.setCancelable(false);
                    requestBuilder.setPositiveButton(
                            "Yes",
                            (dialog, id) -> {
                                progressDialog.setMessage("Updating bookmarks");
                                progressDialog.show();
                                UserChapterBookmarks userChapterBookmark = new UserChapterBookmarks(bookmarkId, chapterId, userId, pKey);
                                // Stored under its own bookmarkId, the node key the remove branch
                                // later deletes through the record's bookmarkId field.
                                mDatabaseRef.child("UserChapterBookmarks").child(bookmarkId).setValue(userChapterBookmark);
                                removeBookmark.setVisibility(View.GONE);
                                bookmark.setVisibility(View.VISIBLE);
                                progressDialog.cancel();
                            });
                    requestBuilder.setNegativeButton(
                            "No",
                            (dialog, id) -> dialog.dismiss());
                    requestBuilder.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The tap could not read the bookmark, so it says so instead of doing nothing.
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
