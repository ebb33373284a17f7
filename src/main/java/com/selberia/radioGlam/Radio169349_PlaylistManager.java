/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each request first records a PlaylistStatus, both
 * in a field and in private shared preferences, so other components can ask about progress through
 * the static queries without holding the service. A loaded or expanded playlist goes into the
 * static currentPlaylist, which later EXPAND and SAVE requests read. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, because queued intents only run after earlier ones finish;
 * the volatile fields carry that cancellation to the worker thread.
 */
package com.selberia.radioGlam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio169349_PlaylistManager extends IntentService {
	final static private String PREFS_NAME = "com.selberia.radioGlam.Radio169349.PlaylistManager";
	final static private String PREFIX = "com.selberia.radioGlam.Radio169349.PlaylistManager.";
	final static private String EXTRA_PREFIX = "com.selberia.radioGlam.PlaylistManager.";
	
    /**
     * onHandleIntent acts on LOAD, EXPAND and SAVE; CANCEL reaches it too but does its work in
     * onStartCommand.
     */
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them, and each
     * carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Preference key under PREFS_NAME that holds the name of the last PlaylistStatus set by
     * setStatus.
     */
    final static String STATUS = "STATUS";
    
    /**
     * Static, so it outlives any one service instance; it is replaced on a successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
        
    public Radio169349_PlaylistManager() {
        super("Radio169349_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist tests max_age_ms > 0; an
     * intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio169349_PlaylistManager.class);

    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Reads the file into a new PlaylistFile kept in fileLoader, so a cancel can reach it while it
     * runs. It returns a Playlist only when the load was not cancelled, did not fail and is not
     * stale. Otherwise it returns null, with NOT_FOUND, ERROR_LOADING or STALE recorded, or with
     * the caller's LOADING left in place when the load was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
    	Playlist playlist = null;
    	fileLoader = new Playlist.PlaylistFile();
    	
    	if (fileLoader != null) {
	    	try {
	            // The clock is read before loading, so the age is measured from when the load
	            // began.
	            long now = System.currentTimeMillis();
	            fileLoader.load(this, filename);
	                                        
	            if (!fileLoader.isCancelled() &&
	                fileLoader.state != Playlist.PlaylistFile.LoadState.FAILED
	                ) {
	            	// Example: max age 86,400,000 and a timestamp 90,000,000 ms before now give
	            	// age 90,000,000 > max, so the result is STALE and null. A timestamp in the
	            	// future gives a negative age and is also treated as stale.
	            	long age = now - fileLoader.timestamp;
	                if (max_age_ms > 0 &&
	                    (age < 0 || age > max_age_ms)) {
	                	setStatus(PlaylistStatus.STALE);
	                    return null;
	                    
	                }
	                
	                playlist = new Playlist(fileLoader, this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService is told about the new playlist before the caller stores it or
	                // broadcasts it.
	                AudioService.playlistLoaded(playlist);
	            }
	        }
	        catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it has to be caught first
	        	// to get its own status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
        
        return playlist;
    }

    /**
     * valueOf throws if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Stays UNKNOWN until setStatus has stored something under STATUS.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null &&
    		settings.contains(STATUS)) {
    		String statusString = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return status;
    }
    
	/**
	 * Every ACTION_ and broadcast name in this class starts with this prefix; the extra names use
	 * EXTRA_PREFIX instead.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio169349_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
	 * save ends in SAVED and a BROADCAST_PLAYLIST_SAVED. An IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			(filename != null && !"".equals(filename))
			) {
			setStatus(PlaylistStatus.SAVING);
			
			// While this save runs, status is SAVING, and onDestroy leaves this fileLoader
			// uncancelled.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the stored copy answers getStatus,
	 * isExpanding and the other static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
	    
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra(EXTRA_FILENAME, filename);
	    
	    broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes on this worker thread before it returns, so the stored status is
				// in place before any broadcast that follows.
				editor.commit();
			}
		}
	}

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, so they work without a reference to the service and still
	 * report the last status after it stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// When the service is destroyed, a load that is pending or running is marked cancelled. A
		// save is left alone, because status is SAVING for as long as it runs.
		if (this.status 		!= PlaylistStatus.SAVING &&
			this.fileLoader 	!= null &&
			(this.fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING ||
			 this.fileLoader.state == Playlist.PlaylistFile.LoadState.RUNNING)
			) {
			this.fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// An expansion that is pending or running is cancelled through its own cancel method.
		if (this.expander != null &&
			(this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
			 this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
			) {
			this.expander.cancel();
		}
		
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If the intent has no max age, a cached file older than one day counts as stale;
            	// createLoadIntent passes 0 to accept any age.
            	long max_age_ms = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null ||
                	"".equals(filename)
                	) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else {
	            	Playlist playlist = loadPlaylist(filename, max_age_ms);
	            	
	            	// Checked after loading returns, so a cancel that arrived during the load ends
	            	// as CANCELLED_LOADING even if a playlist was built.
	            	if (cancelled ||
	            		(fileLoader 	!= null && fileLoader.isCancelled()) ||
	            		(expander != null && expander.isCancelled())
	            		) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else {
		            	if (playlist != null) {
			            	if (playlist != null) {
								Intent broadcast = new Intent();
							    
							    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							    
							    // The playlist is stored before the broadcast, so a receiver that
							    // calls getCurrentPlaylist gets the new one.
							    Radio169349_PlaylistManager.currentPlaylist = playlist;
							    
							    broadcast.putExtra(EXTRA_FILENAME, filename);
							    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
							    broadcastManager.sendBroadcast(broadcast);
			            	}
			            }
		            	else {
		            		// The broadcast carries the status, so receivers can tell STALE,
		            		// NOT_FOUND and ERROR_LOADING apart.
		            		Intent broadcast = new Intent();
		            		
		            		broadcast.setAction(PLAYLIST_NOT_LOADED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		broadcast.putExtra(EXTRA_STATUS, status.name());
		            		broadcast.putExtra(EXTRA_FILENAME, filename);
		        			
		            		broadcastManager.sendBroadcast(broadcast);
		            	}
		            }
			    }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The source is always the playlist from the last load or expand; a null source
            	// ends in ERROR_EXPANDING with no id.
            	Playlist source = currentPlaylist;
            	if (source != null) {
            		String playlistId = source.id;
            		
	            	int files_res_id = 0;
	            	int titles_res_id = 0;
	            	int descriptions_res_id = 0;
	            	int track_types_res_id = 0;
	            	String filename = null;
	            	boolean save = false;
	                    	
	                // Each resource id defaults to 0 when the extra is missing.
	                files_res_id 			= intent.getIntExtra(EXTRA_FILES_RES_ID, files_res_id);
	                titles_res_id 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, titles_res_id);
	                descriptions_res_id 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptions_res_id);
	                track_types_res_id 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, track_types_res_id);
	                filename 				= intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs SAVE_AFTER_EXPANDING set and a non-empty filename. A missing
	                // filename (null) still passes this test, and savePlaylist then reports
	                // ERROR_SAVING.
	                save 					= !"".equals(filename) &&
	                						  intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		    		
		    		Playlist playlist = null;
		    		
			    	// A cancel that came before expansion started ends here, before any resources
			    	// are read.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, source.id);
			    		return;
			    	}
			    	else if (source != null) {
			    		Resources resources = getResources();
				    	if (resources != null) {
				    		// The expander gets the source's id and name, plus the metadata copied
				    		// below, so the expanded playlist keeps the same identity.
				    		expander = new Playlist.PlaylistExpander(source.id, source.name);
				    		if (expander != null) {
						    	// Each of the four ids must name a string array; getStringArray
						    	// throws Resources.NotFoundException for an unknown id.
						    	String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								
								expander.description 	= source.description;
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.category 	= source.category;
								expander.activityClassName = source.activityClassName;
								playlist = expander.expand(files, titles, descriptions, track_types).build();
				    		}
				    		else {
				    			playlist = null;
				    		}
				    	}
				    	else {
				    		playlist = null;
				    	}
			    	}
			    	
			    	// A cancel during expansion wins over a playlist that was built anyway.
			    	if (expander 					!= null && 
			    		expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
			    	else if (playlist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
						    
						    broadcast.setAction(PLAYLIST_EXPANDED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    
						    // Replaces the source as the current playlist before the broadcast, so
						    // later EXPAND or SAVE requests use the expanded one.
						    Radio169349_PlaylistManager.currentPlaylist = playlist;
						    
						    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
						    broadcastManager.sendBroadcast(broadcast);
						}
							
						// The save runs last, so a successful request ends with status SAVED
						// rather than EXPANDED.
						if (save) {
							savePlaylist(playlist, filename);
						}
			    	}
			      	else {
			      		setStatus(PlaylistStatus.ERROR_EXPANDING);
			      		broadcastError(null, playlistId);
			      	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds now; if it is null, the result is
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(Radio169349_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// The flag, the loader state and the expander's cancel are all set here on the
            	// main thread, so the request running on the worker thread sees them when it next
            	// checks.
            	cancelled = true;
            	if (fileLoader != null) {
            		fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
    	}
    	
    	// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
