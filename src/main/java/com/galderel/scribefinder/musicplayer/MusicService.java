/*
 * Bound service that plays a list of chapter audio files from their URLs through one MediaPlayer.
 * A client binds, gets the service from MusicBinder, then calls setList and setChapter before
 * playSong; chapters stays null until setList is called. playSong resets the player and starts an
 * asynchronous prepare. onPrepared starts playback, shows the controller and moves the service to
 * the foreground with a notification that opens StudyMaterial. A finished chapter leads to the
 * next one, wrapping to the first, and unbinding stops and releases the player.
 */
package com.galderel.scribefinder.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.galderel.scribefinder.R;
import com.galderel.scribefinder.needy.StudyMaterial;
import com.galderel.scribefinder.room.entity.ChaptersEntity;

import java.util.ArrayList;

public class MusicService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
        , MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    //media player
    private MediaPlayer player;
    //song list
    private ArrayList<ChaptersEntity> chapters;
    private final IBinder musicBind = new MusicBinder();
    private MusicController controller;

    //current position
    private int chapterPosn;

    private String songTitle = "";
    private static final int NOTIFY_ID = 1;

    /**
     * Steps back one chapter, wrapping: with three chapters, position 0 becomes -1 and then 2.
     * With an empty list the index ends at -1 and playSong's get throws.
     */
    public void playPrev(){
        chapterPosn--;
        if(chapterPosn < 0) chapterPosn = chapters.size()-1;
        playSong();
    }
    public MusicService() {
        //empty constructor needed
    }


    @Override
    public void onCreate(){
        //create the service
        super.onCreate();
        //initialize position
        chapterPosn = 0;
        //create player
        player = new MediaPlayer();
        controller=new MusicController(this);
        initMusicPlayer();
    }



    public void initMusicPlayer(){
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        //set player properties
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);

    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list are seen here.
     */
    public void setList(ArrayList<ChaptersEntity> chapterList){
        chapters=chapterList;
    }

    /**
     * Not range-checked; an index outside the list makes playSong throw on get.
     */
    public void setChapter(int chapterIndex){
        chapterPosn=chapterIndex;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d("URL", "Buffering update: " + percent + "%" );
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading ..."+percent);
    }



    //binder
    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    //release the player when the activity unbinds
    @Override
    public boolean onUnbind(Intent intent){
        player.stop();
        player.release();
        return false;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        //check if playback has reached the end of a track
        if(player.getCurrentPosition()>0){
            mp.reset();
            playNext();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //start playback
        mp.start();
        controller.show();
        // A stop broadcast is sent once playback starts, after the play broadcast that playSong
        // sent before preparing.
        Intent stopIntent = new Intent();
        stopIntent.setAction("stop");
        sendBroadcast(stopIntent);
        //notification
        Intent notIntent = new Intent(this, StudyMaterial.class);
        // CLEAR_TOP brings back an existing StudyMaterial and closes the activities above it;
        // FLAG_UPDATE_CURRENT refreshes the same request-code-0 pending intent.
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel();
        } else {
            // If earlier version channel ID is not used
             channelId = "";
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId) : new Notification.Builder(this);

        builder.setContentIntent(pendInt)
                .setSmallIcon(R.drawable.ic_baseline_play_arrow_24)
                .setTicker(songTitle)
                .setOngoing(true)
                .setContentTitle("Playing")
                .setContentText(songTitle);
        Notification notification = builder.build();

        startForeground(NOTIFY_ID, notification);

    }





    /**
     * Uses the description text as the channel id and returns it; creating a channel whose id
     * already exists adds no duplicate. If the manager is missing, the service stops itself, yet
     * the id is still returned.
     */
    private String createChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name ="Music player channel";
        String description ="snap music channel";
        int importance = NotificationManager.IMPORTANCE_LOW;


        NotificationChannel mChannel = new NotificationChannel(description, name, importance);

        // Configure the notification channel.
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.BLUE);




        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return description;
    }


    /**
     * Gives a bound client in the same process the service object itself, so the client calls
     * playback methods directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    //playback methods
    public void playSong(){
        Intent playIntent = new Intent();
        playIntent.setAction("play");
        sendBroadcast(playIntent);
        // Reset returns the player to idle, the only state in which setDataSource is accepted.
        player.reset();
        ChaptersEntity chapter = chapters.get(chapterPosn);
        songTitle=chapter.getName();
        String fileUrl = chapter.getFileUrl();
        try{
            player.setDataSource(fileUrl);
            // Returns at once. Playback starts in onPrepared. A chapter whose file cannot be set
            // is not prepared, since the player is still idle.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }

    }

    public int getPosition(){
        return player.getCurrentPosition();
    }

    public int getDuration(){
        return player.getDuration();
    }

    public boolean isPlaying(){
        return player.isPlaying();
    }

    public void pausePlayer(){
        player.pause();
    }

    public void seek(int posn){
        player.seekTo(posn);
    }

    public void startPlayer(){
        player.start();
    }

    /**
     * With three chapters, position 2 becomes 3 and wraps to 0.
     */
    public void playNext(){
        chapterPosn++;
        if(chapterPosn >= chapters.size()) chapterPosn = 0;
        playSong();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        return false;
    }

}
