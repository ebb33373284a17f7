package com.selberia.radioGlam;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as the click listener for the transport buttons and as both the track click
 * and the context menu listener for AudioTrackAdapter, which is why updateListAdapter passes
 * "this" three times when it creates the adapter.
 */
public class Radio169349
  extends AndromoActivity
  implements View.OnClickListener, AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener
{
  private static boolean graphicsInitialized = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Holds the toolbar swatch background once onToolbarSwatchReady receives a real color, and is
   * then painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is kept even when the title view cannot be found, saved
   * under "StatusText", and compared with the no_track string by AudioServiceReceiver before it
   * blanks the title.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy. Every use is guarded by
   * a null check because service callbacks and broadcasts can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True once bindService for the cache service returns true or the connection is made; onStop and
   * onServiceDisconnected clear it, so the next onStart binds again.
   */
  private boolean audioCacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created each time the cache service connects and cancelled in onStop, so at most the latest
   * scan still refers to this activity after it stops.
   */
  private PlaylistCacheSyncTask playlistCacheTask;
  /**
   * The content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * The fields from here to trackInfoDescription are the text of dialog 2. setTrackInfo or the tag
   * listener fill them, onPrepareDialog shows them, and they go through the saved-state bundle so
   * an open dialog shows the same text after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched while progress dialog 3 is up. It is saved as
   * "GettingTrackInfo", and onCreate treats a restored value as a pending track info request.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup. It is cancelled when dialog 3 is cancelled and in onDestroy, and the
   * result callbacks set it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because it is read while background lookups may be running. hasNewHtml compares a
   * stream's uri with it, and it goes through the bundle under the key "LastBad7Html".
   */
  volatile String lastErrorHtml;
  /**
   * True when the playlist comes through the playlist manager rather than straight from resources.
   * It decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is started once both a playlist and the service are present;
   * onServiceConnected and updateListAdapter clear it after acting, so it fires at most once.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Kept only while the refresh action is in the menu; expanding its action view is how refresh
   * progress is shown.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu can
   * show the progress once the refresh item is there.
   */
  private boolean progressOnActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only for playlists
   * that the manager can expand.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 is open. OK and cancel on that dialog clear it, and onCreate uses it to
   * choose a zero age limit when reloading.
   */
  boolean showingTrackInfo;
  /**
   * The playlist on screen. It may be a different object from the service's playlist even when
   * isSame reports them as the same list, which is why mode changes are written to both.
   */
  private Playlist currentPlaylist;
  private AudioCacheApi cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Position of this class's name in the activity_000_classes array, or -1 when absent; the share
   * fallback uses it to look up a title through ActivityTitles.
   */
  int activityIndex = -1;
  /**
   * Together with pendingItemIndex this carries a set-as-sound request (code 1, 2 or 3) and its
   * track index across the permission dialog or the system settings screen; -1 in either means
   * nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingItemIndex = -1;
  private PlaybackMode playerMode = PlaybackMode.STREAM;
  /**
   * One Toast is reused, so a quick second message replaces the first instead of queueing behind
   * it.
   */
  private Toast toast = null;
  /**
   * applyToolbarColor overwrites this start value when it is given a color or when the toolbar
   * theme attribute resolves.
   */
  private int accentColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do not
   * bind a second time while the connection callback is still on its way; onStop clears both flags
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Context menu entries for groups 1 to 4 are added in onCreateTrackContextMenu and acted on in
   * onContextItemSelected only while the matching flag is true.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the blink; each run of the blink runnable applies it and then flips it.
   */
  private boolean timeVisible = false;
  /**
   * Created when the activity is constructed, so it posts to the main thread; background lookup
   * callbacks use it to touch dialogs and views there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index passed in the "AutoPlayTrack" extra, or -1. It takes priority over pendingAutoPlay
   * and is reset to -1 once it has been acted on.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder whose serviceReference holds the running AudioService.
      Radio169349.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Radio169349.this.serviceBound = true;
      // The title, time and buttons are refreshed right away, since state broadcasts sent before
      // the bind completed only reach the screen when it plays this playlist.
      Radio169349.this.updateNowPlayingUi();
      if ((Radio169349.this.audioService != null) && (Radio169349.this.isPlayingCurrentPlaylist()) && (Radio169349.this.audioService.getState() == AudioService.State.Paused)) {
        Radio169349.this.startBlinking();
      }
      // If the service already has a non-empty playlist that isSame as ours, the screen adopts the
      // service's object so that index and state changes made by the service show in the list. If
      // the service's playlist is null or empty, the service is given ours. A non-empty but
      // different service playlist is left alone here.
      if ((Radio169349.this.currentPlaylist != null) && (Radio169349.this.audioService != null))
      {
        Playlist playlist = Radio169349.this.audioService.getPlaylist();
        if ((playlist != null) && (playlist.size() != 0))
        {
          if (Radio169349.this.currentPlaylist.isSame(playlist))
          {
            Radio169349.this.currentPlaylist = playlist;
            // Every hand-over in this class sets playerType to 3 next to setPlaylist, and the
            // start and play intents carry the same value as PLAYER_TYPE.
            Radio169349.this.audioService.playerType = 3;
            Radio169349.this.audioService.setPodcastMode(Radio169349.isPodcastMode());
            AudioTrackAdapter adapter = (AudioTrackAdapter)Radio169349.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }
        else
        {
          Radio169349.this.audioService.setPlaylist(Radio169349.this.currentPlaylist);
          Radio169349.this.audioService.playerType = 3;
          Radio169349.this.audioService.setPodcastMode(Radio169349.isPodcastMode());
        }
        // This runs after either branch, even when the service kept another playlist, because
        // playTrack itself hands currentPlaylist to the service before starting. Both auto-play
        // requests are cleared, so playback starts at most once per request.
        if (Radio169349.this.autoPlayTrack >= 0)
        {
          Radio169349.this.playTrack(Radio169349.this.autoPlayTrack);
          Radio169349.this.autoPlayTrack = -1;
          Radio169349.this.pendingAutoPlay = false;
          return;
        }
        if (Radio169349.this.pendingAutoPlay)
        {
          Radio169349.this.playTrack(0);
          Radio169349.this.pendingAutoPlay = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio169349.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Each connection switches the cache service to "audio_cache.dat". With no cache loaded it
      // switches with false; with a cache loaded under another non-empty name it first registers
      // that cache under its name and starts saving it, then switches; with a loaded cache whose
      // name is null or empty it switches with true.
      Radio169349.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Radio169349.this.audioCacheBound = true;
      AudioCacheService cacheService = Radio169349.this.audioCacheService;
      int length = "audio_cache.dat".length();
      boolean notFound = false;
      if (length > 0)
      {
        if (cacheService.currentCache != null)
        {
          if (!"audio_cache.dat".equals(cacheService.currentCacheName))
          {
            if ((cacheService.currentCacheName == null) || (cacheService.currentCacheName.length() <= 0))
            {
              cacheService.switchCache("audio_cache.dat", true);
            }
            else
            {
              AudioCacheService.putCache(cacheService.currentCacheName, cacheService.currentCache);
              cacheService.startSave(cacheService.currentCacheName);
              cacheService.switchCache("audio_cache.dat", false);
            }
          }
        }
        else {
          cacheService.switchCache("audio_cache.dat", false);
        }
      }
      // The playlist's own cache file, Radio169349_cache.dat, is handed to AudioCacheLoader with
      // MERGE_AND_DELETE set, unless the "AudioCacheService" preferences hold a true notfound_
      // flag for that name or it is already the current cache name.
      AudioCacheService loaderService = Radio169349.this.audioCacheService;
      if ("Radio169349_cache.dat".length() > 0)
      {
        if ("Radio169349_cache.dat".length() > 0)
        {
          SharedPreferences preferences = loaderService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
          if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + "Radio169349_cache.dat", false);
          }
        }
        if ((!notFound) && (!"Radio169349_cache.dat".equals(loaderService.currentCacheName)))
        {
          Intent intent = new Intent(loaderService, AudioCacheLoader.class);
          intent.putExtra("com.selberia.radioGlam.extra.FILENAME", "Radio169349_cache.dat");
          intent.putExtra("com.selberia.radioGlam.extra.MERGE_AND_DELETE", true);
          loaderService.startService(intent);
        }
      }
      // The scan brings the list's cache markers in line with the files once the cache is reachable.
      Radio169349.this.playlistCacheTask = new PlaylistCacheSyncTask();
      Radio169349.this.playlistCacheTask.activity = Radio169349.this;
      Radio169349.this.playlistCacheTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag and cacheLoader are cleared; audioCacheService keeps its last reference
      // until the next connection replaces it.
      Radio169349.this.audioCacheBound = false;
      Radio169349.this.cacheLoader = null;
    }
  };
  /**
   * startBlinking posts the runnable once after the timer's interval and marks it running;
   * stopBlinking removes it and shows the time again.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The time alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so
      // the controls do not shift while it blinks.
      if (Radio169349.this.currentTimeView != null)
      {
        // With timeVisible true the view is shown and the flag turns false, so consecutive runs
        // alternate shown, hidden, shown.
        if (Radio169349.this.timeVisible) {
          Radio169349.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio169349.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Radio169349.this.timeVisible = (!Radio169349.this.timeVisible);
      }
    }
  });
  /**
   * Each run reads the service position and shows it. It reposts itself 1000 ms later only while
   * the service reports isPlaying, so the chain ends by itself on pause or stop and
   * updateNowPlayingUi starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio169349.this.audioService != null)
      {
        if (Radio169349.this.seekBar != null)
        {
          int position = Radio169349.this.audioService.getCurrentPosition();
          // -1 means the service has no position: the seek bar still gets the value but the text
          // falls back to "0:00" instead of formatting it.
          if (position != -1)
          {
            Radio169349.this.seekBar.setProgress(position);
            Radio169349.this.setCurrentTime(TimeUtils.formatTime(position));
          }
          else
          {
            Radio169349.this.seekBar.setProgress(position);
            Radio169349.this.setCurrentTime("0:00");
          }
          if (Radio169349.this.audioService.isPlaying()) {
            Radio169349.this.seekBar.postDelayed(Radio169349.this.progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text is updated, and the next run is posted through the
        // time view.
        int position = Radio169349.this.audioService.getCurrentPosition();
        if (position != -1) {
          Radio169349.this.setCurrentTime(TimeUtils.formatTime(position));
        } else {
          Radio169349.this.setCurrentTime("0:00");
        }
        if (Radio169349.this.audioService.isPlaying()) {
          Radio169349.this.currentTimeView.postDelayed(Radio169349.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item. A title is followed by whatever artist, album and year are
   * non-empty, in that order. Example: title "Song", artist "A", no album, year "1999" gives "Song
   * (A, 1999)"; album "B" with nothing else gives "Song (B)". If shouldShareUri is true the uri
   * follows after a space. With no title the uri alone is used. The result always comes from the
   * listening_to format, even when the text is empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Stores the request so a later callback can finish it. If WRITE_EXTERNAL_STORAGE is missing,
   * the system is asked for it (after a rationale dialog when Android wants one), and
   * onRequestPermissionsResult continues with the same request code. If it is already granted, the
   * sound is set now.
   */
  private void handleStoragePermissionAndSet(int requestCode, int itemIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only the positive button keeps the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              Radio169349.this.pendingPermissionRequest = -1;
              Radio169349.this.pendingItemIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE: 
              // The stored request code is passed as the permission request code, so
              // onRequestPermissionsResult receives 1, 2 or 3 and can map it back to a sound type.
              ActivityCompat.requestPermissions(Radio169349.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio169349.this.pendingPermissionRequest);
              return;
            // showConfirmDialog offers only the positive and negative buttons, so any other value
            // is treated like a refusal.
            default: 
              Radio169349.this.pendingPermissionRequest = -1;
              Radio169349.this.pendingItemIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio169349.this.pendingPermissionRequest = -1;
            Radio169349.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      // No rationale is needed, so the system dialog is shown directly, again with requestCode as
      // the permission request code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request codes map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
    // (alarm), the values getRingtoneTypeName accepts.
    switch (requestCode)
    {
    case 1: 
      setAsSound(itemIndex, 1);
      break;
    case 2: 
      setAsSound(itemIndex, 2);
      break;
    case 3: 
      setAsSound(itemIndex, 4);
      break;
    default: 
      break;
    }
    // The pending request is cleared only on this granted path; the other paths leave it for the
    // dialog listeners or the permission result to clear.
    this.pendingPermissionRequest = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * This asks the playlist manager to load Radio169349_playlist.json with the given age limit.
   * Callers pass one day, or 0 while track info is being restored.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent intent = new Intent("com.selberia.radioGlam.Radio169349.PlaylistManager.action.LOAD", null, this, Radio169349_PlaylistManager.class);
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.FILENAME", "Radio169349_playlist.json");
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Called from the stream info task's listener. The task fields are cleared at once so a later
   * cancel of dialog 3 does not act on a finished task; the dialog changes are posted to the
   * main-thread handler.
   */
  private void onTrackInfoLoaded(final AudioItem item, final StreamInfo info)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not dismissed, so the next showDialog(3) creates a new
          // one and onPrepareDialog starts a fresh lookup.
          Radio169349.this.removeDialog(3);
          Radio169349.this.setTrackInfo(item, info);
          Radio169349.this.trackInfoScrollY = 0;
          Radio169349.this.showingTrackInfo = true;
          Radio169349.this.showDialog(2);
        }
      });
    }
  }
  
  /**
   * Both the screen's playlist and the service's copy are updated, because they may be different
   * objects. The mode is stored as "PLAYLIST_MODE" in the "com.selberia.radioGlam.AudioActivity"
   * preferences, and commit writes it before returning.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.currentPlaylist != null) {
      this.currentPlaylist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // The options menu passes null, so shuffle changes made there show no toast; the shuffle
    // indicator passes a message.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Unlike shuffle, the service's mode is set through its setRepeatMode method, and the screen's
   * playlist field is set directly. The mode is stored as "REPEAT_MODE" next to "PLAYLIST_MODE"
   * and committed before any toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.currentPlaylist != null) {
      this.currentPlaylist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void setTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcastText;
    // The comparison is by reference, so only the StreamInfo.empty() object itself counts as no
    // data.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With a song title the dialog title becomes the item title, a blank line and the song.
      // Example: "Radio X" and "Song Y" give "Radio X", an empty line, then "Song Y".
      this.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title);
      // One line each for online or offline (any non-zero status counts as online), current and
      // unique listeners, peak listeners, maximum listeners and bitrate, joined by the platform
      // line separator.
      shoutcastText = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
        .append(getString(R.string.metadata_bitrate, info.bitrate))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year are cleared because this path has no tags; onPrepareDialog then hides
    // those rows.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Both buttons share one listener, which tells them apart by the which argument; the cancel
   * listener covers back and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Pause is shown only when playing and the service plays this playlist. Otherwise play is shown.
   * GONE lets both buttons share one slot.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Button views are looked up on first use and cached; onStop does not clear them.
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Used from the background cache scan. It returns false when the cache service is not bound or
   * the name is null or empty, and otherwise checks that the file at the service's cache path
   * exists.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCacheFilePath(fileName)).exists());
  }
  
  /**
   * True for any non-null uri that differs from lastErrorHtml; while lastErrorHtml is null, every
   * non-null uri passes.
   */
  private boolean hasNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastErrorHtml));
  }
  
  /**
   * Used on Android M and later when the app may not write system settings. The positive button
   * opens the system screen for this package with request code 50, and onActivityResult then
   * continues with the storage permission step.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          Radio169349.this.pendingPermissionRequest = -1;
          Radio169349.this.pendingItemIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The "package:" uri points the settings screen at this application's entry.
          intent.setData(Uri.parse("package:com.selberia.radioGlam"));
          Radio169349.this.startActivityForResult(intent, 50);
          return;
        default: 
          Radio169349.this.pendingPermissionRequest = -1;
          Radio169349.this.pendingItemIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio169349.this.pendingPermissionRequest = -1;
        Radio169349.this.pendingItemIndex = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the audio service, keeping the track that is currently playing selected.
  private void syncServicePlaylist(Playlist playlist)
  {
    if ((this.audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        Playlist current = this.currentPlaylist;
        boolean same = true;
        if (current != servicePlaylist)
        {
          // instanceof is also false for null, so a missing currentPlaylist counts as different.
          if ((current instanceof Playlist))
          {
            Playlist other = current;
            if ((!EqualsUtils.equal(servicePlaylist.type, other.type)) || (!EqualsUtils.equal(servicePlaylist.id, other.id))
              || (!EqualsUtils.equal(servicePlaylist.url, other.url)) || (!EqualsUtils.equal(servicePlaylist.audioFolder, other.audioFolder))
              || (!EqualsUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)) || (!EqualsUtils.equal(servicePlaylist.sortMode, other.sortMode))
              || (!EqualsUtils.equal(servicePlaylist.repeatMode, other.repeatMode)) || (!EqualsUtils.equal(servicePlaylist.startIndex, other.startIndex))
              || (!EqualsUtils.equal(servicePlaylist.items, other.items)) || (!EqualsUtils.equal(servicePlaylist.title, other.title))) {
              same = false;
            }
          }
          else
          {
            same = false;
          }
        }
        if (!same)
        {
          // A service playlist that is a different list entirely stops the method here, so the
          // service is not given this playlist.
          if (!servicePlaylist.isSame(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            index = -1;
            if (currentItem != null)
            {
              if (playlist.items != null)
              {
                int size = playlist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(playlist.items.get(i)))
                  {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1)
              {
                String uri = currentItem.uri;
                if ((playlist.items != null) && (uri != null))
                {
                  int size = playlist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (uri.equalsIgnoreCase(playlist.items.get(i).uri))
                    {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // isValidIndex filters out -1, so when nothing matched the new list keeps its own
          // current index.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.state = this.audioService.getState();
      }
      // When the service has no playlist yet, the steps above are skipped and the list is simply
      // handed over.
      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * Null or empty messages are ignored; a non-empty one replaces the text of the shared Toast
   * before it is shown.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * -1 means no color was supplied: the text color of the toolbar theme is used if the theme
   * attribute resolves, and otherwise accentColor keeps its earlier value. toolbarAccentColor is
   * then the theme's accent color, with accentColor as the fallback.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    this.toolbarAccentColor = this.accentColor;
    int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN keeps the icon's shape and alpha and replaces its color, so the play, pause and
      // stop icons all take the accent color.
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.accentColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.accentColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Checks run in order: external storage mounted, a playlist, an item at a valid index, not a
   * live stream, and for type 1 a telephony radio. Each failure shows its own long toast. On
   * success SetRingtoneService gets the item, the playlist's audio folder and the type; its answer
   * comes back as a local broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int itemIndex, int type)
  {
    if (isExternalStorageMounted())
    {
      if (this.currentPlaylist != null)
      {
        AudioItem item;
        if (this.currentPlaylist.isValidIndex(itemIndex)) {
          item = this.currentPlaylist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!isPhoneAvailable()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.selberia.radioGlam.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.selberia.radioGlam.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.audioFolder);
          intent.putExtra("com.selberia.radioGlam.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * The view is found on first use and cached; a missing view is skipped without error.
   */
  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }
  
  /**
   * The selection is set first, so even without a bound service the list shows the chosen row.
   * Playback starts only if the adapter has an item at that index and the service reference
   * exists.
   */
  private void playTrack(int index)
  {
    if (this.currentPlaylist != null) {
      this.currentPlaylist.setCurrentIndex(index);
    }
    AudioTrackAdapter adapter = (AudioTrackAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.playerType = 3;
      this.audioService.setPodcastMode(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.selberia.radioGlam.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updateNowPlayingUi fetch the title again, because it
      // sets the title only when that field is null.
      this.trackTitleView = null;
      // When the connection was lost the service is bound again; onServiceConnected then refreshes
      // the screen, so no update is done here.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }
  
  /**
   * statusText is stored before the view lookup, so the text is saved with the instance state even
   * if the view does not exist.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  private static boolean isPodcastMode()
  {
    return false;
  }
  
  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm); any other value throws
   * IllegalArgumentException. Context menu request code 3 is turned into 4 before it reaches here.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    if (type != 4)
    {
      switch (type)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * First a playlist is built from the asset path "Radio169349/radio_playlist_0" with automatic
   * continue, the stored shuffle mode and repeat off, and is given to the manager as its current
   * playlist. Then the manager is asked to expand it from the four track resource arrays and save
   * the result to Radio169349_playlist.json. The reply arrives as PLAYLIST_EXPANDED, or as ERROR
   * with status ERROR_EXPANDING, and either one hides the progress shown here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.selberia.radioGlam.Radio169349.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169349_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio169349/radio_playlist_0";
    expander.continueMode = Playlist.ContinueMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = getClass().getName();
    Radio169349_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169349_track_files);
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169349_track_titles);
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169349_track_descriptions);
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169349_track_types);
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.FILENAME", "Radio169349_playlist.json");
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }
  
  /**
   * Creates the adapter on first use and later swaps in the new playlist, then scrolls back to the
   * saved row. Auto-play starts only if the service is stopped, or is paused on a different
   * playlist, so music that is already playing, or a paused track of this same list, is not
   * interrupted. Both auto-play requests are cleared once a playlist and the service exist;
   * without the service they wait for onServiceConnected.
   */
  private void updateListAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, this.currentPlaylist));
    }
    else
    {
      AudioTrackAdapter adapter = (AudioTrackAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.currentPlaylist);
      }
    }
    restoreListPosition();
    if ((this.currentPlaylist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean same = this.currentPlaylist.isSame(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.pendingAutoPlay) {
          return;
        }
        boolean same = this.currentPlaylist.isSame(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same))) {
          playTrack(0);
        }
      }
      this.pendingAutoPlay = false;
    }
  }
  
  /**
   * A named preferences file shared by any code that opens the same name; the list position uses
   * getPreferences instead, which is private to this activity class.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.selberia.radioGlam.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * The stored name is turned back into the enum with valueOf, which throws for an unknown name.
   * Without a stored value the mode comes from the current playlist, then the service, and finally
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    if (mode == null)
    {
      if (this.currentPlaylist != null) {
        mode = this.currentPlaylist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Scrolls to the row saved by saveListState, or to row 0 when none is stored.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * The first fully visible row is stored; -1, which the layout manager returns when no row is
   * fully visible, is stored as 0. The playlist's state name and current index go in the same
   * commit.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.currentPlaylist != null)
          {
            editor.putString("playerState", this.currentPlaylist.state.name());
            editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Without a time view the timer is left running; otherwise the pending blink is removed and the
   * time is forced visible, so it never stays hidden mid-blink.
   */
  private void stopBlinking()
  {
    if ((this.blinkHelper != null) && (this.currentTimeView != null))
    {
      BlinkTimer timer = this.blinkHelper;
      timer.handler.removeCallbacks(timer.runnable);
      timer.running = false;
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Gates nearly every UI update from the service: events from a service playing some other
   * playlist do not touch this screen.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSame(this.audioService.getPlaylist()));
  }
  
  /**
   * Before API 23 (M) apps need no runtime grant to write settings, so it counts as allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Used when the service stops: the seek bar, found on first use, and the time text both go back
   * to zero.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager counts as a phone being
   * present.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Only a writable mount passes, unlike the cache scan, which also accepts read-only storage.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * With the menu already built, the refresh item's action view is expanded now; otherwise the
   * request is kept in progressOnActionReady for onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    boolean startWhenReady;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    this.progressOnActionReady = startWhenReady;
  }
  
  /**
   * Also drops any remembered request, so a menu built later does not show progress again.
   */
  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressOnActionReady = false;
  }
  
  /**
   * Posts only when not already running, so repeated Paused events do not stack blink callbacks.
   */
  private void startBlinking()
  {
    if (this.blinkHelper != null)
    {
      BlinkTimer timer = this.blinkHelper;
      if (!timer.running)
      {
        timer.handler.postDelayed(timer.runnable, timer.interval);
        timer.running = true;
      }
    }
  }
  
  /**
   * Does nothing unless the service plays this playlist. When the service is active, the title is
   * filled only if the title view has not been cached yet, the time shows the position or "0:00",
   * and the progress updater starts while playing. Example: after playTrack clears trackTitleView,
   * the next call sets the service's now playing text.
   */
  private void updateNowPlayingUi()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (this.audioService.isActive())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getCurrentPosition();
        setCurrentTime(position != -1 ? TimeUtils.formatTime(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The playlist is handed to the manager's static slot before the SAVE intent is sent, so the
   * service finds it when it handles the intent; the reply is PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.selberia.radioGlam.Radio169349.PlaylistManager.action.SAVE", null, this, Radio169349_PlaylistManager.class);
    intent.putExtra("com.selberia.radioGlam.PlaylistManager.extra.FILENAME", "Radio169349_playlist.json");
    Radio169349_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
    startService(intent);
  }
  
  @Override
  public final void onTrackClick(int index)
  {
    // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
  }
  
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    // The group id of each entry names the action and the item id carries the track index;
    // onContextItemSelected reads both back. The track info entry (group 6) is offered only when
    // the item itself exists, and the ringtone entry also needs a telephony radio.
    if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(index)))
    {
      AudioItem item = this.currentPlaylist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (isPhoneAvailable())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio169349_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // The result depends on the shared static checker and the "material" key.
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the return from the write settings screen. If writing is now allowed and a
    // request is pending, it goes on to the storage permission step with the saved code and index;
    // otherwise the request is dropped. The result is always passed on to the superclass as well.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingItemIndex != -1)) {
          handleStoragePermissionAndSet(this.pendingPermissionRequest, this.pendingItemIndex);
        }
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands currentPlaylist to the service and starts the playlist's current index, or 0
    // without a playlist. Unlike playTrack it does not bind; it needs an existing service
    // reference.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.selberia.radioGlam.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.selberia.radioGlam.extra.PLAYER_TYPE", 3);
        startService(intent);
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // While the service plays this list, previous and next are sent to the service; otherwise
      // only the list's own selection moves and the rows are redrawn.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.currentPlaylist != null)
      {
        this.currentPlaylist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.currentPlaylist != null)
      {
        this.currentPlaylist.next(Playlist.AdvanceType.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The indicator toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode or its
      // fallback.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist
      // it starts from OFF.
      Playlist.RepeatMode repeatMode = this.currentPlaylist != null ? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // -1 is the item id of entries not created with a track index, so they go to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
    // the actual lookup.
    if (groupId == 6)
    {
      if (this.currentPlaylist != null)
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if (item != null)
        {
          this.pendingTrackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Groups 1 to 3 share one path: on Android M and later without write settings access, the
    // settings screen is asked for first; otherwise the storage permission step runs. The group id
    // is used as the request code.
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          handleStoragePermissionAndSet(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (canWriteSettings()) {
          handleStoragePermissionAndSet(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (canWriteSettings()) {
          handleStoragePermissionAndSet(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    case 4: 
      if (this.shareEnabled)
      {
        // The share text comes from buildNowPlayingText, and the activity title is the fallback
        // when that text is empty; a missing item or playlist shows a toast and sends nothing.
        Intent shareIntent = null;
        if (this.currentPlaylist != null)
        {
          AudioItem item = this.currentPlaylist.getItem(itemId);
          if (item != null)
          {
            String text = buildNowPlayingText(item);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Group 11 downloads the track and then plays it. The play intent carries the track index,
    // player type, playlist id, manager prefix and title, plus a PendingIntent that can load the
    // playlist file, so the service can start playback after the download finishes even if this
    // screen is gone.
    case 11: 
      if (this.currentPlaylist != null)
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if ((item != null) && (item.isCacheable()) && (!item.type.isStream()))
        {
          // Two separate codes from RequestCodes.next keep the play and load PendingIntents
          // distinct, since PendingIntents that differ only in extras would otherwise match one
          // another.
          int requestCode = RequestCodes.next();
          Playlist playlist = this.currentPlaylist;
          String title = item.title;
          Intent playIntent = new Intent("com.selberia.radioGlam.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.selberia.radioGlam.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.selberia.radioGlam.extra.PLAYER_TYPE", 3);
          if (playlist != null) {
            playIntent.putExtra("com.selberia.radioGlam.extra.PLAYLIST_ID", playlist.id);
          }
          playIntent.putExtra("com.selberia.radioGlam.extra.PLAYLIST_MANAGER_PREFIX", Radio169349_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.selberia.radioGlam.extra.TITLE", title);
          }
          Intent loadIntent = Radio169349_PlaylistManager.createLoadIntent(this, "Radio169349_playlist.json");
          playIntent.putExtra("com.selberia.radioGlam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingPlay != null)
          {
            // A bound cache service takes the request directly; otherwise the cache service is
            // started with a DOWNLOAD intent carrying the same uri and the autoplay PendingIntent.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(item.uri, false, true, pendingPlay);
            }
            else
            {
              Intent downloadIntent = new Intent("com.selberia.radioGlam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.selberia.radioGlam.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.selberia.radioGlam.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(downloadIntent);
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Group 12 only downloads; the bound service is used when present, otherwise the same DOWNLOAD
    // intent is sent with AUTOPLAY false.
    case 12: 
      if (this.currentPlaylist != null)
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if ((item != null) && (item.isCacheable()) && (!item.type.isStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.selberia.radioGlam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.selberia.radioGlam.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.downloadItem(item.uri);
          }
        }
      }
      break;
    // A cancel is sent to FileDownloader only while the item is QUEUED or DOWNLOADING, with the
    // current time and the cache file name, and it needs a bound cache service.
    case 13: 
      if ((this.currentPlaylist != null) && (this.audioCacheService != null))
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if (item != null)
        {
          AudioCacheService cacheService = this.audioCacheService;
          String uri = item.uri;
          if ((cacheService.currentCache != null) && (uri != null) && (uri.length() > 0))
          {
            CacheItem.Status status = cacheService.currentCache.getStatus(uri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
            {
              Intent cancelIntent = new Intent("com.selberia.radioGlam.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
              cancelIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", uri);
              cancelIntent.putExtra("com.selberia.radioGlam.extra.TIMESTAMP", System.currentTimeMillis());
              cancelIntent.putExtra("com.selberia.radioGlam.extra.AUDIO_CACHE_FILENAME", cacheService.currentCacheName);
              cacheService.startService(cancelIntent);
            }
          }
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      break;
    // Pause (16) and stop (17) act only when the chosen row is the current track of the playlist
    // the service is playing, so a menu on another row cannot pause unrelated playback.
    case 16: 
      if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSame(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setPodcastMode(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSame(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setPodcastMode(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Group 18 stops the track first if it is the one playing, then sets its cached size to 0. A
    // track that is not playing is only changed when the cache service is bound; the rows are
    // redrawn only if something changed.
    case 18: 
      if ((this.audioService != null) && (this.currentPlaylist != null))
      {
        boolean changed = false;
        if ((this.currentPlaylist.isSame(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setPodcastMode(false);
          this.audioService.stopCurrent();
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemSize(this.currentPlaylist.getItemUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemSize(this.currentPlaylist.getItemUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Group 19 deletes the cached copy, directly through a bound service or by starting the cache
    // service with a DELETE intent.
    case 19: 
      if (this.currentPlaylist != null)
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if (item != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.selberia.radioGlam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.selberia.radioGlam.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteItem(item.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    // The superclass sets the content view, so the views found below exist only after this call.
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio169349_activity_title);
    // The controls layout is swapped into the stub before inflating; if inflation returns no view,
    // the stub is hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated root keep the id given in its own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view itself,
    // so it can skip a full layout pass.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // The index is found by comparing the full class name with the package name, a dot and each
    // array entry. Example: entry "Radio169349" matches com.selberia.radioGlam.Radio169349; no
    // match leaves -1.
    if (this.activityIndex == -1)
    {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String prefix = getPackageName() + ".";
      int index = -1;
      for (int i = 0; i < classNames.length; i++) {
        if (className.equals(prefix + classNames[i]))
        {
          index = i;
          break;
        }
      }
      this.activityIndex = index;
    }
    boolean trackInfoPending;
    // Restores everything onSaveInstanceState wrote. A restored pending track info item counts as
    // an open request, just like a restored open dialog.
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastErrorHtml = bundle.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressOnActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    this.pendingAutoPlay = false;
    // If the manager is not busy, the playlist is either loaded through it or, when not
    // expandable, built straight from resources and shown. If it is busy, its broadcast will
    // deliver the playlist, so only the flags are set (on a fresh start) and progress is shown
    // while it is expanding.
    if (!Radio169349_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // The one-day age limit becomes 0 while track info is open or pending.
        loadPlaylistIfStale((!this.showingTrackInfo) && (!trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio169349/radio_playlist_0";
        Playlist.PlaylistExpander loaded = expander.loadFrom(this);
        loaded.continueMode = Playlist.ContinueMode.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.activityClassName = getClass().getName();
        this.currentPlaylist = loaded.build();
        updateListAdapter();
      }
    }
    else
    {
      if (bundle == null) {
        // On recreation the flags were already restored from the bundle, so they are recomputed
        // only on a fresh start.
        this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this));
      }
      if (Radio169349_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The rotation is taken from the default display at creation time.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 means no color given yet, so the colors come from the toolbar theme until
    // onToolbarSwatchReady supplies a swatch.
    applyToolbarColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Dialog 2 shows track details; its view is kept in trackInfoView so onPrepareDialog can fill
    // it each time. OK and cancel both clear showingTrackInfo, so a closed dialog is not shown
    // again after recreation.
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Radio169349.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Radio169349.this.showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is an indeterminate progress dialog. Cancelling it interrupts the task, drops the
    // pending item so it is not saved, and removes the dialog so it is built fresh next time.
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Radio169349.this.trackInfoTask != null)
          {
            Radio169349.this.trackInfoTask.cancel(true);
            Radio169349.this.trackInfoTask = null;
            Radio169349.this.pendingTrackInfoItem = null;
            Radio169349.this.removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // With sharing on, the share item is always shown in the action bar with its icon; otherwise
    // it is removed.
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a progress request made earlier
    // is shown now that the item exists.
    if (this.needRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressOnActionReady) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    // The lookup is cancelled with interruption, and the service reference is dropped.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    // This screen has no jump to the current track, so the item only shows a toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The list position is saved before expanding, so updateListAdapter can scroll back to it when
    // the new playlist arrives.
    case R.id.refresh: 
      saveListState();
      expandPlaylist();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // With an active service, the text is the service's now playing line (unless it is the
      // no_track placeholder) plus the current uri when shouldShareUri allows it. Otherwise the
      // playlist's current item is described, and the activity title is the last fallback.
      if ((this.audioService != null) && (this.audioService.isActive()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.shouldShareUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.currentPlaylist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  
  @Override
  public void onPause()
  {
    // The scroll position is saved on every pause, so restoreListPosition has a recent value.
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; a missing
    // or empty title shows track_has_no_title.
    if (id == 2)
    {
      // Each block below shows its heading, divider and text only when the value is non-empty, and
      // otherwise sets all three to GONE. The dialog therefore has no empty rows.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the text height is known;
            // scrolling earlier would be limited to the content measured so far.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio169349.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the lookup that fits the item: stream info for streams, tags from the
      // packaged asset, or tags from the remote uri. Without a pending item the dialog is removed
      // again through the handler.
      final AudioItem pending = this.pendingTrackInfoItem;
      if (pending != null)
      {
        if (pending.type.isStream())
        {
          // A stream whose uri equals lastErrorHtml is not fetched again and shows its basic info
          // at once.
          if (hasNewHtml(pending.uri))
          {
            this.pendingTrackInfoItem = pending;
            ShoutcastInfoTask.Listener streamListener = new ShoutcastInfoTask.Listener()
            {
              @Override
              public void onStreamInfoLoaded(StreamInfo info)
              {
                Radio169349.this.onTrackInfoLoaded(pending, info);
              }
            };
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(pending.uri);
            return;
          }
          onTrackInfoLoaded(pending, StreamInfo.empty());
          return;
        }
        this.pendingTrackInfoItem = pending;
        TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTagsLoaded(final String title, final String artist, final String album, final String year)
          {
            // The tag listener may run off the main thread, so it only clears the task fields and
            // posts the dialog changes to the handler.
            Radio169349.this.trackInfoTask = null;
            Radio169349.this.pendingTrackInfoItem = null;
            if (Radio169349.this.handler != null) {
              Radio169349.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio169349.this.removeDialog(3);
                  // A non-empty tag title wins over the item title; the stream field is cleared
                  // and the description comes from the item.
                  Radio169349.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : pending.title;
                  Radio169349.this.trackInfoArtist = artist;
                  Radio169349.this.trackInfoAlbum = album;
                  Radio169349.this.trackInfoYear = year;
                  Radio169349.this.trackInfoShoutcast = "";
                  Radio169349.this.trackInfoDescription = pending.description;
                  Radio169349.this.trackInfoScrollY = 0;
                  Radio169349.this.showingTrackInfo = true;
                  Radio169349.this.showDialog(2);
                }
              });
            }
          }
        };
        if (pending.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
          this.trackInfoTask = assetTask;
          try
          {
            String fileName = pending.uri;
            String folder = this.currentPlaylist != null ? this.currentPlaylist.audioFolder : null;
            // The asset path joins the playlist's audio folder and the item uri. Example: folder
            // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder leaves just
            // "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio169349.this.removeDialog(3);
                  Radio169349.this.setTrackInfo(pending, null);
                  Radio169349.this.trackInfoScrollY = 0;
                  Radio169349.this.showingTrackInfo = true;
                  Radio169349.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(pending.uri);
        return;
      }
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio169349.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes map to sound types as in handleStoragePermissionAndSet: 1 to 1, 2 to 2, 3 to
    // 4. Only the first result is checked because one permission was requested; a denial just
    // drops the request, and the pending fields are cleared in every case.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingItemIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For manager-backed playlists, status EXPANDED runs the expansion again and status SAVED
    // reloads the file with a one-day age limit.
    if (this.playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Radio169349_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    // Keys match those read in onCreate. The scroll offset is read from the live dialog only while
    // it is shown; otherwise no offset is written and onCreate falls back to 0.
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastErrorHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressOnActionReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The playback mode is read from PodcastPreferences each time the screen starts.
    this.playerMode = PodcastPreferences.getPlaybackMode(this);
    // The bind is skipped while already bound or while a bind is on its way, so one connection is
    // used at a time.
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.selberia.radioGlam.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.selberia.radioGlam.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if it is not running.
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.audioCacheBound)
    {
      // The flag takes bindService's return value, so a failed bind is tried again on the next
      // start.
      this.audioCacheBound = bindService(new Intent("com.selberia.radioGlam.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // All three receivers use LocalBroadcastManager, so they receive only broadcasts sent inside
    // this app's process, and each is registered at most once between onStart and onStop.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selberia.radioGlam.broadcast.STATE_CHANGED");
      filter.addAction("com.selberia.radioGlam.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selberia.radioGlam.broadcast.POSITION_CHANGED");
      filter.addAction("com.selberia.radioGlam.broadcast.TRACK_CHANGED");
      filter.addAction("com.selberia.radioGlam.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selberia.radioGlam.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selberia.radioGlam.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Refreshes the screen from a service that is already known, for example when returning
    // without having been recreated.
    updateNowPlayingUi();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Radio169349_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.playlistCacheTask != null)
    {
      this.playlistCacheTask.cancel(true);
      this.playlistCacheTask = null;
    }
    // Both bind flags are cleared so the next onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioCacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.audioCacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The cached title and seek bar views are dropped, so the next updates look them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means the swatch has no background color, and the controls keep their current background.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.selberia.radioGlam.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selberia.radioGlam.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the playlist manager's replies for this screen's playlist file.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean attachToService = true;
      if ("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether the service should get the new list is decided before currentPlaylist is
        // replaced: only when the service exists and its playlist is null or isSame as the old
        // one.
        if ((Radio169349.this.audioService == null) || ((Radio169349.this.audioService.getPlaylist() != null) && (!Radio169349.this.audioService.getPlaylist().isSame(Radio169349.this.currentPlaylist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Radio169349.getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio169349.this.getPlaylistMode();
        Playlist playlist = Radio169349_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          // The loaded list gets repeat off and the stored shuffle mode, is reconciled with the
          // service, shown, and saved back through the manager with those modes. A paused service
          // restarts the blink.
          Radio169349.this.currentPlaylist = playlist;
          Radio169349.this.currentPlaylist.repeatMode = repeatMode;
          Radio169349.this.currentPlaylist.shuffleMode = shuffleMode;
          Radio169349.this.syncServicePlaylist(Radio169349.this.currentPlaylist);
          Radio169349.this.updateListAdapter();
          Radio169349.this.savePlaylist();
          if (attachToService)
          {
            Radio169349.this.audioService.setPlaylist(Radio169349.this.currentPlaylist);
            Radio169349.this.audioService.playerType = 3;
          }
          Radio169349.this.updateNowPlayingUi();
          if ((Radio169349.this.audioService != null) && (Radio169349.this.isPlayingCurrentPlaylist()) && (Radio169349.this.audioService.getState() == AudioService.State.Paused)) {
            Radio169349.this.startBlinking();
          }
        }
        return;
      }
      if ("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved file could be loaded, so the playlist is expanded from resources instead.
        Radio169349.this.expandPlaylist();
        return;
      }
      if ("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio169349.this.audioService == null) || ((Radio169349.this.audioService.getPlaylist() != null) && (!Radio169349.this.audioService.getPlaylist().isSame(Radio169349.this.currentPlaylist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Radio169349.getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio169349.this.getPlaylistMode();
        Playlist playlist = Radio169349_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          // Same handling as a loaded playlist but without saving, since the expand request
          // already asked the manager to save after expanding; the refresh progress is hidden even
          // if no playlist arrived.
          Radio169349.this.currentPlaylist = playlist;
          Radio169349.this.currentPlaylist.repeatMode = repeatMode;
          Radio169349.this.currentPlaylist.shuffleMode = shuffleMode;
          Radio169349.this.syncServicePlaylist(Radio169349.this.currentPlaylist);
          Radio169349.this.updateListAdapter();
          if (attachToService)
          {
            Radio169349.this.audioService.setPlaylist(Radio169349.this.currentPlaylist);
            Radio169349.this.audioService.playerType = 3;
          }
        }
        Radio169349.this.hideRefreshProgress();
        return;
      }
      if ((!"com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.selberia.radioGlam.Radio169349.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.selberia.radioGlam.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws for an unknown status name; only ERROR_EXPANDING changes anything on
          // this screen.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            Radio169349.this.hideRefreshProgress();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Events from a service that plays some other playlist are ignored completely.
      if (!Radio169349.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.selberia.radioGlam.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.selberia.radioGlam.extra.STATE");
        // Preparing shows the new title and the pause button and resets the time; Stopped resets
        // progress and clears the title unless it already shows no_track; Playing refreshes
        // everything; Paused shows play and starts the blink.
        switch (AudioService.State.valueOf(state))
        {
        case Preparing: 
          if (Radio169349.this.audioService != null) {
            Radio169349.this.setTrackTitle(Radio169349.this.audioService.getNowPlayingText());
          }
          Radio169349.this.updatePlayPauseButtons(true);
          Radio169349.this.stopBlinking();
          if (Radio169349.this.seekBar != null) {
            Radio169349.this.seekBar.setProgress(0);
          }
          Radio169349.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Radio169349.this.resetProgress();
          Radio169349.this.updatePlayPauseButtons(false);
          Radio169349.this.stopBlinking();
          if ((Radio169349.this.statusText != null) && (!Radio169349.this.statusText.equals(Radio169349.this.getString(R.string.no_track)))) {
            Radio169349.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Radio169349.this.updateNowPlayingUi();
          Radio169349.this.updatePlayPauseButtons(true);
          Radio169349.this.stopBlinking();
          break;
        case Paused: 
          Radio169349.this.updatePlayPauseButtons(false);
          Radio169349.this.startBlinking();
          break;
        default: 
          break;
        }
        // After any state change the rows are redrawn, so their per-track state follows the
        // service.
        RecyclerView.Adapter adapter = Radio169349.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.selberia.radioGlam.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio169349.this.seekBar != null)
        {
          // The position comes from the SEEK_POSITION extra, or 0 when the extra is missing.
          int position = intent.getIntExtra("com.selberia.radioGlam.extra.SEEK_POSITION", 0);
          Radio169349.this.seekBar.setProgress(position);
          Radio169349.this.setCurrentTime(TimeUtils.formatTime(position));
          return;
        }
        int position = intent.getIntExtra("com.selberia.radioGlam.extra.SEEK_POSITION", 0);
        Radio169349.this.setCurrentTime(TimeUtils.formatTime(position));
        return;
      }
      if ("com.selberia.radioGlam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes the no_track string. A real text that arrives while the service is
        // stopped, when the title is not no_track, becomes blank, so a stopped player shows no
        // stale title.
        String nowPlaying = intent.getStringExtra("com.selberia.radioGlam.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Radio169349.this.audioService != null) && (Radio169349.this.audioService.getState() == AudioService.State.Stopped) && (Radio169349.this.statusText != null) && (!Radio169349.this.statusText.equals(Radio169349.this.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else {
          nowPlaying = Radio169349.this.getString(R.string.no_track);
        }
        Radio169349.this.setTrackTitle(nowPlaying);
        return;
      }
      if ((!"com.selberia.radioGlam.broadcast.TRACK_CHANGED".equals(action)) && ("com.selberia.radioGlam.broadcast.ERROR".equals(action)))
      {
        // An error message replaces the title; an error without a message changes nothing.
        String errorMessage = intent.getStringExtra("com.selberia.radioGlam.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio169349.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Brings the cache state of every playlist item in line with the files on storage and the player state.
  final class PlaylistCacheSyncTask
    extends AsyncTask
  {
    /**
     * Set before execute and read from the worker thread, so the scan sees the activity's playlist
     * and service references as they are while it runs.
     */
    Radio169349 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.currentPlaylist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.audioCacheService != null))
      {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only storage still counts as available, since files only need to be checked for
        // existence.
        boolean storageAvailable = ("mounted".equals(externalStorageState)) || ("mounted_ro".equals(externalStorageState));
        boolean autoDownload = DownloadSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          // When the service plays this playlist, its current item is used to mark the playing
          // row; otherwise a placeholder item is used, which no row matches by uri.
          boolean playingThisPlaylist = this.activity.currentPlaylist.isSame(this.activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (playingThisPlaylist) {
            currentItem = this.activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.none();
          }
          int size = this.activity.currentPlaylist.size();
          changed = false;
          // isCancelled is checked on every step, so the cancel in onStop ends the loop early.
          for (int index = 0; (index < size) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.currentPlaylist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent;
              if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                // Uris are compared after AudioItem.normalizeUri and ignoring case, so addresses
                // differing only in letter case count as the same track.
                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
              } else {
                isCurrent = false;
              }
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A row marked downloaded loses the mark when storage is unavailable or its file
                // is gone. A row with status DOWNLOADED but no mark gets the mark when the file
                // exists, and otherwise goes back to NONE.
                if (cacheItem.downloaded)
                {
                  if ((!storageAvailable) || (!this.activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // With auto-download on, queued cacheable non-stream items are sent for download.
                // Rows still marked PLAYING or STREAMING that are no longer the service's current
                // track become STOPPED.
                if ((autoDownload) && (status == CacheItem.Status.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isStream())) {
                    this.activity.audioCacheService.downloadItem(item.uri);
                  }
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current row takes its status from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; any other service state leaves the row as it is.
              if ((playingThisPlaylist) && (isCurrent))
              {
                CacheItem.Status newStatus;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    newStatus = CacheItem.Status.STREAMING;
                  }
                  else
                  {
                    newStatus = CacheItem.Status.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.Status.PAUSED;
                }
                this.activity.audioCacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the files are checked, with the same rules as above; rows
          // needing no change skip setting the changed flag.
          int size = this.activity.currentPlaylist.size();
          changed = false;
          for (int index = 0; (index < size) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.currentPlaylist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The flag is autoboxed to Boolean and read back in onPostExecute.
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Runs on the main thread; the rows are redrawn only when something changed and the task was
      // not cancelled.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
