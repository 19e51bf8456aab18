/*
 * Shows a list of audio chapters and plays them through a MusicService that is both started and
 * bound. onCreate fills one ArrayList, either from a Room query for a subject or from chained
 * Firebase reads of the user's bookmarks, and the adapter and the service both read that list. The
 * activity is itself the MediaPlayerControl behind MusicController and forwards each control to
 * the service. A broadcast receiver switches the progress bar and caches the duration the
 * controller shows. onDestroy undoes the receiver, the binding and the start, then drops the
 * service reference.
 */
package com.galderel.scribefinder.needy;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.adapters.StudyMaterialAdapter;
import com.galderel.scribefinder.musicplayer.MusicController;
import com.galderel.scribefinder.musicplayer.MusicService;
import com.galderel.scribefinder.needy.pojo.UserChapterBookmarks;
import com.galderel.scribefinder.room.entity.ChaptersEntity;
import com.galderel.scribefinder.room.viewModel.ChaptersViewModel;

import java.util.ArrayList;

/**
 * Lists the chapters of a subject (extra subjectId, from Room) or the user's bookmarked chapters
 * (extra isMyAudio), and plays them through MusicService with a MusicController.
 */
public class StudyMaterial extends AppCompatActivity implements MediaController.MediaPlayerControl {

    private ListView chaptersListView;
    private ProgressBar progressBar;
    private ImageView backButton;
    private StudyMaterialAdapter adapter;
    private MusicController controller;
    /**
     * Null until onServiceConnected runs and again after onDestroy. getCurrentPosition and
     * isPlaying check for that; the other control methods call it directly.
     */
    private MusicService musicSrv;
    /**
     * Kept so onDestroy stops the same service component that onCreate started and bound.
     */
    private Intent playIntent;
    // The chapter's total, read when MusicService broadcasts "stop" (prepared and playing), 0 from
    // the next "play".
    private int duration;

    // The adapter and the service share this list object, so later loads reach both.
    private final ArrayList<ChaptersEntity> chaptersList = new ArrayList<>();

    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getService on the MusicBinder returns the running instance that every control method
            // below goes through.
            musicSrv = ((MusicService.MusicBinder) service).getService();
            musicSrv.setList(chaptersList);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // MusicService broadcasts "play" when a chapter is requested and "stop" once it plays. From
    // then on the controller shows Pause and follows the player.
    private final BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter lets in only "play" and "stop", so any broadcast that is not "stop"
            // counts as loading.
            boolean playing = "stop".equals(intent.getAction());
            progressBar.setVisibility(playing ? View.GONE : View.VISIBLE);
            // For example, "play" gives a visible bar and a duration of 0, then "stop" hides the
            // bar and reads the length from the prepared player. The null check covers a broadcast
            // that arrives before the binding connects.
            duration = playing && musicSrv != null ? musicSrv.getDuration() : 0;
            // A timeout of 0 keeps the controller on screen until it is hidden explicitly.
            if (playing) controller.show(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_material);

        chaptersListView = findViewById(R.id.studyMaterial_listView);
        progressBar = findViewById(R.id.studyMaterial_progressBar);
        backButton = findViewById(R.id.studyMaterial_back_imageView);
        backButton.setOnClickListener(v -> finish());

        // The adapter sees changes only after notifyDataSetChanged, so every path that edits
        // chaptersList calls it.
        adapter = new StudyMaterialAdapter(this, chaptersList);
        chaptersListView.setAdapter(adapter);
        // The row's tag holds its position in the chapters list.
        chaptersListView.setOnItemClickListener((parent, view, position, id) -> {
            // The index is handed to the service before playSong is called, so the row that was
            // tapped is the one played.
            musicSrv.setChapter((int) view.getTag());
            musicSrv.playSong();
        });

        controller = new MusicController(this);
        controller.setPrevNextListeners(v -> musicSrv.playNext(), v -> musicSrv.playPrev());
        controller.setMediaPlayer(this);
        controller.setAnchorView(chaptersListView);
        controller.setEnabled(true);

        // isMyAudio true selects the user's bookmarks from Firebase. Otherwise subjectId picks the
        // chapters in Room, and a missing extra reaches the query as null.
        if (getIntent().getBooleanExtra("isMyAudio", false)) {
            loadBookmarkedChapters();
        } else {
            ChaptersViewModel chaptersViewModel = new ViewModelProvider(this,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication()))
                    .get(ChaptersViewModel.class);
            // Observed with the activity as lifecycle owner, so updates stop when it is destroyed.
            // Each emission carries the full query result.
            chaptersViewModel.getChaptersBySubject(getIntent().getStringExtra("subjectId")).observe(this, chapters -> {
                // Clearing before adding makes the list match each new result instead of piling up
                // duplicates.
                chaptersList.clear();
                chaptersList.addAll(chapters);
                adapter.notifyDataSetChanged();
            });
        }

        IntentFilter filter = new IntentFilter("play");
        filter.addAction("stop");
        // Registered before the service is started, so the first "play" and "stop" are caught.
        registerReceiver(loadingReceiver, filter);

        playIntent = new Intent(this, MusicService.class);
        // A started service keeps running after it is unbound, which is why onDestroy also calls
        // stopService.
        startService(playIntent);
        bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
    }

    // Bookmarks of the signed-in user, then each bookmarked Chapters record.
    private void loadBookmarkedChapters() {
        DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference();
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Reads once every bookmark whose userId child equals the signed-in uid.
        mDatabaseRef.child("UserChapterBookmarks").orderByChild("userId").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot bookmarkSnapshot : snapshot.getChildren()) {
                    UserChapterBookmarks bookmark = bookmarkSnapshot.getValue(UserChapterBookmarks.class);
                    // Each bookmark starts its own one-time read of Chapters/<chapterId>, so
                    // chapters arrive in whatever order the reads finish, not in bookmark order.
                    mDatabaseRef.child("Chapters").child(bookmark.getChapterId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot chapterSnapshot) {
                            // A bookmark whose chapter no longer exists is skipped. The list is
                            // only appended to, never cleared, and the adapter is refreshed after
                            // each chapter.
                            if (chapterSnapshot.exists()) {
                                chaptersList.add(chapterSnapshot.getValue(ChaptersEntity.class));
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public void downloadChapter(ChaptersEntity chapter) {
        // The system DownloadManager fetches fileUrl in the background, independent of this
        // activity.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(chapter.getFileUrl()));
        request.setTitle(chapter.getName());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in the public Downloads folder as the chapter name plus ".mp3", with the name used
        // as given.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, chapter.getName() + ".mp3");
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // The toast appears once the request is queued, not when the file arrives.
        Toast.makeText(this, "Downloading " + chapter.getName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Each of these three calls undoes one call from onCreate: the receiver, the binding and
        // the started service.
        unregisterReceiver(loadingReceiver);
        unbindService(musicConnection);
        stopService(playIntent);
        // The controller never hides and keeps polling, so it must stop reaching the service.
        musicSrv = null;
        super.onDestroy();
    }

    // MediaPlayerControl over the service. The duration is asked of the player only once the
    // chapter is prepared, since a preparing player has none; a paused chapter keeps it.
    @Override
    public void start() {
        musicSrv.startPlayer();
    }

    @Override
    public void pause() {
        musicSrv.pausePlayer();
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 when no service is held, so the controller's polling after onDestroy still
        // gets a value.
        return musicSrv != null ? musicSrv.getPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        musicSrv.seek(pos);
    }

    @Override
    public boolean isPlaying() {
        return musicSrv != null && musicSrv.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported, so the controller's secondary bar stays empty.
        return 0;
    }

    @Override
    public boolean canPause() {
        // These three always return true, so the controller keeps its pause and seek buttons
        // enabled.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
