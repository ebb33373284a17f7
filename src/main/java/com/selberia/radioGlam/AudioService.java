package com.selberia.radioGlam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: streams and remote files by URL, assets from the
 * playlist's audioFolder. Screens bind it (action START) and drive it with PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT intents. It reports through local broadcasts (STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR) and runs in the foreground with a now-playing
 * notification while playing.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The player's states; STATE_CHANGED carries the name.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * The running instance, which playlistLoaded and playlistExpanded hand their playlist to.
     */
    private static volatile AudioService instance;
    /**
     * Who drives the player (the radio screen sets 3); echoed in STATE_CHANGED.
     */
    public int playerType;
    MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean podcastMode;
    /**
     * Set by a PLAY for a playlist this service does not hold: that playlist's id and the track to
     * play once its manager has loaded it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    String getPlayAction() {
        return "com.selberia.radioGlam.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.selberia.radioGlam.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.selberia.radioGlam.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.selberia.radioGlam.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.selberia.radioGlam.audio.action.NEXT";
    }

    State getState() {
        return state;
    }

    boolean isActive() {
        return state != State.Stopped;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return isActive() && currentItem.type.isStream();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A null playlist leaves the one held, so what plays keeps its list. The playlist takes the
     * player's state, which the list draws its marker from.
     */
    void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            playlist.state = state;
            this.playlist = playlist;
        }
    }

    void setPodcastMode(boolean podcastMode) {
        this.podcastMode = podcastMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The item playing, paused or last played; null before the first.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title, or its uri when it has none; no_track before the first item.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        return (title != null) && (title.length() > 0) ? title : currentItem.uri;
    }

    /**
     * The position in milliseconds while playing or paused, otherwise -1.
     */
    int getCurrentPosition() {
        return (state == State.Playing) || (state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * Stops and releases the player; the current item and the playlist's index stay.
     */
    void stopCurrent() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    /**
     * Called by the playlist manager's worker thread with the playlist it loaded.
     */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager's worker thread with the playlist it expanded.
     */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * Plays the pending track when this is the playlist a PLAY waited for; otherwise replaces an
     * equal playlist held, keeping the playing item current in the new copy.
     */
    private void takePlaylist(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playIndex(pendingIndex != -1 ? pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
        } else if (loaded.isSame(playlist)) {
            for (int i = 0; i < loaded.size(); i++) {
                if (AudioItem.isSame(loaded.getItem(i), currentItem)) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
            setPlaylist(loaded);
        }
    }

    /**
     * PLAY with TRACK_INDEX (-1: the playlist's current track or the first): resumes that track
     * when it is the paused one, leaves it when it already plays, starts it otherwise. With the id
     * of a playlist not held, it sends PLAYLIST_LOAD_INTENT and waits for the playlist.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("com.selberia.radioGlam.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.selberia.radioGlam.extra.PLAYLIST_ID");
        if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.id)))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra("com.selberia.radioGlam.extra.PLAYLIST_LOAD_INTENT");
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (isActive() && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playIndex(index);
    }

    /**
     * Starts preparing the track at index; an index with no track (-1) changes nothing.
     */
    private void playIndex(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (player != null) {
            player.release();
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor fd = getAssets().openFd(
                        (folder == null) || (folder.length() == 0) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        send(new Intent("com.selberia.radioGlam.broadcast.TRACK_CHANGED"));
        send(new Intent("com.selberia.radioGlam.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.selberia.radioGlam.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * Stops, then reports that the current item could not be played.
     */
    private void fail() {
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stopCurrent();
        send(new Intent("com.selberia.radioGlam.broadcast.ERROR")
                .putExtra("com.selberia.radioGlam.extra.ERROR_MESSAGE", message));
    }

    /**
     * Records the state in the service and its playlist, enters the foreground when playing and
     * leaves it on pause (keeping the notification) or stop, and broadcasts STATE_CHANGED.
     */
    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        if (state == State.Playing) {
            startForeground(1, buildNotification());
        } else if (state != State.Preparing) {
            stopForeground(state == State.Stopped);
        }
        send(new Intent("com.selberia.radioGlam.broadcast.STATE_CHANGED")
                .putExtra("com.selberia.radioGlam.extra.STATE", state.name())
                .putExtra("com.selberia.radioGlam.extra.PLAYER_TYPE", playerType));
    }

    /**
     * The now-playing notification; its tap opens the playlist's screen with "fromNotification".
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist picks the next one by its repeat and shuffle modes; -1 stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (next == -1) {
            stopCurrent();
        } else {
            playIndex(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; the builder names this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra("com.selberia.radioGlam.extra.PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                    send(new Intent("com.selberia.radioGlam.broadcast.POSITION_CHANGED")
                            .putExtra("com.selberia.radioGlam.extra.SEEK_POSITION", player.getCurrentPosition()));
                }
            } else if (getStopAction().equals(action)) {
                stopCurrent();
            } else if ((getPreviousAction().equals(action)) && (playlist != null)) {
                playIndex(playlist.previous());
            } else if ((getNextAction().equals(action)) && (playlist != null)) {
                playIndex(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        stopCurrent();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
