package com.mivorio.dev640835.app634878;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import com.mivorio.dev640835.app634878.Playlist.RepeatMode;
import com.mivorio.dev640835.app634878.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity to display list of audio files in a list
 * Version for Material Design.
 */
public class Audio173285 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    //----------------------------------------------------------------------------------------------
    /**
	 * Callback for seek bar
	 */
	private class Seeker implements SeekBar.OnSeekBarChangeListener
	{
		/**
		 * Only drags by the user act here; the setProgress calls made by updateSeekBar,
		 * progressUpdater and the receivers arrive with fromUser false and so do not seek the
		 * service back to where it already is. The service is told to seek only when this
		 * activity's playlist is the one it plays, but the time label follows the thumb either
		 * way. Progress uses the same units as the service's getDuration and getPosition, since
		 * updateSeekBar sets the bar's max from getDuration.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser && (audioService != null))
			{
				if (isCurrentPlaylistPlaying())
					audioService.seekTo(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
		}
		
		/**
		 * Each progress change already seeks, so the start and end of a drag need no handling.
		 */
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

	/**
     * Task to sync the cache state of the playlist items
     */
    final class CacheSyncTask extends AsyncTask
    {
    	/* Activity we're hosting. */
    	Audio173285 activity;
    	
		/**
		 * Runs on a worker thread and reconciles the cache service's per-URI records with the
		 * shown playlist: cached flags are cleared when caching is off or the file is gone, queued
		 * items are downloaded when auto-download is on, leftover PLAYING or STREAMING records are
		 * set to STOPPED, and the service's current item is marked PLAYING, STREAMING or PAUSED.
		 * The Boolean result tells onPostExecute whether any record changed. The loops test
		 * isCancelled per item, so the cancel(true) in onStop ends a run between items. The
		 * activity field must be set before execute, since every path reads it.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
        	// Without both a playlist and a bound cache service there is nothing to reconcile, and
        	// this branch returns false.
        	if ((activity.playlist == null) || (activity.cacheService == null))
        	{
        		boolean changed = false;
        		
        		if (activity.playlist != null)
        		{
    		    	AudioCacheService csvc = activity.cacheService;
        		}
        		return new Boolean(changed);
        	}
        	
        	// Both settings are read once per run, so every item in the pass is judged against the
        	// same values.
        	final boolean cachingEnabled = CacheSettings.isCacheAvailable();
        	final boolean autoCachingEnabled = CacheSettings.isAutoDownloadEnabled();
        	
        	boolean changed = false;
        	
        	// With a bound audio service the loop also syncs playback states; the else branch
        	// below checks only the cached flags.
        	if (activity.audioService != null)
        	{
            	// When the service plays a different playlist the placeholder AudioItem.empty()
            	// stands in for its current item; the currentPlaylist test further down skips the
            	// state update for every item in that case.
            	boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            	AudioItem currentItem = 
            			(currentPlaylist ? activity.audioService.getCurrentItem() :
            				AudioItem.empty());
        		int cnt = activity.playlist.size();
    			// The loop bound is read once, so the playlist must not shrink while the task
    			// runs.
    			for (int ii = 0; (ii < cnt) && !isCancelled(); ++ii)
    			{
    				AudioItem cit = activity.playlist.getItem(ii);
    				if (cit != null)
    				{
    					String path = cit.uri;
						// isCurrentItem picks out the one entry whose record should mirror the
						// service's player state.
						boolean isCurrentItem = cit.isSameAs(currentItem);

        				// Get cache item for each file in the playlist
        				if (activity.cacheService.contains(path))
        				{
        					// getCacheItem is called only after contains succeeds, so citem is the
        					// record for this URI.
        					CacheItem citem = activity.cacheService.getCacheItem(path);

        					if (citem.cached)
        					{
        						// Item is marked as cached; keep it only if caching is enabled and the file exists
        						boolean exists = cachingEnabled &&
    				    			  (activity.cacheService != null) && (path != null) && (path.length() > 0) &&
    				    			  (new File(activity.cacheService.getPath(path))).exists();
        						// A cached flag survives only when caching is available and the
        						// file at the cache path exists. Example: with caching disabled,
        						// exists is false for every cached item, so each one is unmarked
        						// and changed becomes true.
        						if (!exists)
        						{
        							activity.cacheService.setCached(path, false);
        							changed = true;
        						}
        					}
        				
        					// Update other states
        					CacheItem.CacheItemState itemState = citem.state;
							// Auto-download starts only for QUEUED items that are downloadable and
							// not live; the last argument is the autoPlay flag, so these
							// background downloads do not start playback.
							if (autoCachingEnabled && (itemState == CacheItem.CacheItemState.QUEUED))
							{
								if (cit.isDownloadable() && !cit.type.isLive())
									activity.cacheService.download(cit.uri, false,
			        						/*autoPlay*/false);
							}
							else if ((itemState == CacheItem.CacheItemState.PLAYING) ||
									(itemState == CacheItem.CacheItemState.STREAMING))
							{
								// A PLAYING or STREAMING record on anything but the service's
								// current item is left over from earlier playback. Example: track
								// 2 was playing and the service moved to track 3; track 2 still
								// reads PLAYING and is set to STOPPED here, while track 3 is
								// updated just below.
								if (!currentPlaylist || !isCurrentItem)
								{
									// Item is in "playing" state but not current playlist or current item
									activity.cacheService.setState(path, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
        				}
        					
        				// Update current playing item on current playlist
        				if (!currentPlaylist || !isCurrentItem)
        					continue;
        					
        				// Only the current item of the current playlist reaches this point. Its
        				// record is set on every run while playing or paused, and changed is set
        				// true even when the state was already the same, so each run during
        				// playback rebinds the list; a stopped player leaves the record as it is.
        				if (activity.audioService.isPlaying())
        				{
        					if (activity.audioService.isStreaming())
        					{
        						activity.cacheService.setState(path, CacheItem.CacheItemState.STREAMING);
        						changed = true;
        					}
        					else
        					{
        						activity.cacheService.setState(path, CacheItem.CacheItemState.PLAYING);
        						changed = true;
        					}
        				}
        				else if (activity.audioService.isPaused())
        				{
        					activity.cacheService.setState(path, CacheItem.CacheItemState.PAUSED);
        					changed = true;
        				}
    				}
        		}
        	}
        	else
        	{
        		// Getting here when there is no audio service
        		int cnt = activity.playlist.size();
    			// Without an audio service only the cached flag is checked, under the same
    			// existence rule as above.
    			for (int ii = 0; (ii < cnt) && !isCancelled(); ++ii)
    			{
		    		AudioItem cit = activity.playlist.getItem(ii);
    				if (cit != null)
    				{
    					String path = cit.uri;
        				if (activity.cacheService.contains(path) &&
        					activity.cacheService.getCacheItem(path).cached)
        				{
    						// Item is marked as cached; keep it only if caching is enabled and the file exists
    						boolean exists = cachingEnabled &&
				    			  (activity.cacheService != null) && (path != null) && (path.length() > 0) &&
				    			  (new File(activity.cacheService.getPath(path))).exists();
    						if (!exists)
    						{
    							activity.cacheService.setCached(path, false);
    							changed = true;
    						}
        				}
	        		}
        		}
        	}
        	
    	    // The boxed flag is unboxed in onPostExecute on the UI thread.
    	    return new Boolean(changed);
		}

		/**
		 * A cancelled task gets this callback instead of onPostExecute, so the adapter is not
		 * refreshed after cancellation.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread, so the adapter can be touched here; notifyDataSetChanged rebinds
		 * all rows after cache records changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bchanged = (Boolean)result;
			// isCancelled is tested again because cancel can land after doInBackground has already
			// returned.
			if (!isCancelled() && bchanged)
			{
				if (activity.recyclerView != null)
				{
	        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        		if (adapter != null)
	        			adapter.notifyDataSetChanged();
				}
			}
		}
    }

    /**
     * Decides whether the parent activity can be reached from the Action Bar.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
		
	/**
	 * Item whose track info is being fetched.
	 */
	AudioItem trackInfoItem;
	/**
	 * The track info strings are filled by showTrackInfo, written into dialog 2 by
	 * onPrepareDialog, and carried across recreation by onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;		// formatted metadata
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;	// Shoutcast metadata
	String trackInfoDescription; // optional description from the playlist
	/**
	 * Inflated in onCreateDialog(2) and searched in onPrepareDialog and onSaveInstanceState; null
	 * until that dialog is first created.
	 */
	private View trackInfoView;	// the track info layout
	/**
	 * Vertical scroll of the info dialog's ScrollView; saved in onSaveInstanceState and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The running fetch for the info dialog; cancelled by the progress dialog's cancel handler and
	 * by onDestroy, and cleared by showTrackInfo when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while dialog 2 should be shown; onPrepareDialog fills the dialog only when it is set,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Background color taken from the toolbar swatch and applied to the mini-controller layout.
	 */
	private int toolbarColor;
    /**
     * URI of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * a second info request for the same stream shows the dialog at once instead of fetching
     * again. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
	/**
	 * The list the adapter shows. It is replaced by the manager's playlist on load or expand and
	 * by the service's own object in onServiceConnected, which is why identity with the service's
	 * playlist is tested with isSameAs rather than ==.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingLoader pendingLoader;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; callers test it
	 * for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * cacheService is set by cacheConnection; the download and delete context actions fall back to
	 * starting AudioCacheService with an intent when it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Passed to ResourceNames.getName to build fallback share text when no track text is
	 * available.
	 */
	int resourceId = -1;
	/**
	 * Last text put in the track title, kept even when the view is missing so it can be saved,
	 * restored and compared with the no-track string.
	 */
	private String statusText;
    /**
     * themeColor tints the controls and active indicators; indicatorColor tints inactive shuffle
     * and repeat indicators. applyToolbarColor replaces both.
     */
    private int themeColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set when bindService is called
     * and stays set after connection, so onStart does not bind twice. onStop unbinds when either
     * is set and clears both.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * These flags gate the matching context menu entries in onCreateContextMenu and the handlers
	 * in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Toggled by the blinker on each tick to flash the current time while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * True when the track resources need expanding by the playlist manager; then the playlist is
	 * loaded and saved through the manager and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, updateAdapter or onServiceConnected starts track 0 and clears it; onCreate starts
	 * it false.
	 */
	private boolean autoLoadPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, which carries the progress view; null before the menu is created or
	 * when refresh is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu applies it once
	 * refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Built while the activity is constructed on the UI thread, so Runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler(); // For posting from workers

 	/**
 	 * The ringtone action waiting for permission: type 1 ringtone, 2 notification, 3 alarm,
 	 * matching the context menu group ids, with -1 meaning none. The type is also the permission
 	 * request code, which lets onRequestPermissionsResult pick the action back up.
 	 */
 	private int pendingType = -1;
 	private int pendingPosition = -1;

	private static boolean initialized = true;

    /**
     * Listener for broadcasts from audio service
     */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless this activity's playlist is the one the service plays, so
		 * another screen's playback does not move these controls. STATE_CHANGED drives buttons,
		 * seek bar and blinker, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
		 * title, and ERROR shows the error text in the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	        if (!isCurrentPlaylistPlaying())
	        {
	        	// Not playing this playlist - ignore messages
	        	return;
	        }
	        
			if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action))
			{
                String state = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant. An unknown name or null is
				// ignored.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
				if (playbackState == null)
				{
					return;
				}
				switch (playbackState)
				{
				// Stopped resets bar and time, shows the play button, and stops the blinker while
				// forcing the time visible because a blink may have left it hidden; the title is
				// then blanked unless it already shows the no-track text.
				case Stopped:
					// Audio is reset
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

		        	// Set title as appropriate
		            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
		            	setTrackTitle("");
					break;

				// Preparing shows the service's now-playing text and the pause button, since
				// playback is starting, and resets the time to 0:00 for the new track.
				case Preparing:
                    if (audioService != null)
                    	setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (currentTimeView != null))
                    {
                    	blinker.stop();
                    	currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    	seekBar.setProgress(0);
                    setCurrentTime("0:00");
					break;
				
				// updateSeekBar sets max and position from the service and schedules
				// progressUpdater while playing.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					
			        if ((blinker != null) && (currentTimeView != null))
			        {
			            blinker.stop();
			            currentTimeView.setVisibility(View.VISIBLE);
			        }
					break;
				
				// The blinker flashes the time for as long as playback is paused.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				
                default:
                    break;
				}
				
				// Update play mode in the ui.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are rebound after each state change so the play marks in the list follow
                // the service.
                if (adapter != null)
                	adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action))
			{
				// Track position has changed
				if (seekBar != null)
				{
					// The position is in bar units; a missing extra gives 0 and moves the bar back
					// to the start.
					int newPos = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setCurrentTime(TimeFormatter.format(newPos));
				}
			}
			else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now Playing string has changed -- show it
				String text = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. When the service is stopped
				// and the title shows anything else, the title is blanked instead. Example:
				// stopped, statusText "Song A", incoming "Song A" gives an empty title.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action) &&
					"com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action))
			{
				// Show error in the title area.
                String message = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (message != null)
                	setTrackTitle(message);				
			}
		}
	}

	/**
	 * Listener for PlaylistManager responses
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED adopt the playlist the manager holds as current, NOT_LOADED starts
         * an expansion from resources via refreshPlaylist, and ERROR hides the refresh progress
         * for expansion failures. PLAYLIST_SAVED is registered in onStart but matches no branch
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // object: true when the service has no playlist or plays this one. Example: an
                // idle service with a null playlist gives true, and the loaded playlist becomes
                // the service's.
                final boolean currentPlaylist = (audioService != null) &&
                		((audioService.getPlaylist() == null) ||
                		 audioService.getPlaylist().isSameAs(playlist));

                // The modes come from preferences and are written into the loaded object, so the
                // saved preferences win over whatever modes the loaded file held.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                
            	// Update current playlist with contents of PlaylistManager.
    			Playlist pl = Audio173285_PlaylistManager.getCurrentPlaylist();

        	    if (pl != null)
        	    {
        		    playlist = pl;
        		    playlist.repeatMode = repeatMode;
        		    playlist.shuffleMode = shuffleMode;
        		    // playlist already equals pl here, so adoptPlaylist compares the service's
        		    // playlist with the new object and carries the service's selection and
        		    // playback state into it.
        		    adoptPlaylist(playlist);
        		    
    			    // Notify adapter that current playlist object has changed.
        		    updateAdapter();
        		    
        		    // Update buttons
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

        		    // Save updated playlist (state, selection) to file
        		    savePlaylist();
					
        		    // The service is pointed at the loaded object and told to start from position
        		    // 0.
        		    if (currentPlaylist)
        		    {
        		    	// Update active playlist with loaded contents of PlaylistManager.
        		    	audioService.setPlaylist(playlist);
        			    audioService.startPosition = 0;
        		    }

					// The seek bar is refreshed because the service may now be playing this
					// activity's object.
					updateSeekBar();

					// Update indicators
					if ((audioService != null) && isCurrentPlaylistPlaying() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						// A paused service gets the blinking time restored on the reloaded screen.
						if (blinker != null)
							blinker.start();
					}
                }
            }
            else if ("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// No saved playlist -- expand it from the resources
            	refreshPlaylist();
            }
            else if ("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED, without a save here because the expand request
                // sets SAVE_AFTER_EXPANDING; the refresh progress is hidden even when no playlist
                // came back.
                final boolean currentPlaylist = (audioService != null) &&
                		((audioService.getPlaylist() == null) ||
                		 audioService.getPlaylist().isSameAs(playlist));

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                
            	// Update current playlist with contents of PlaylistManager.
    			Playlist pl = Audio173285_PlaylistManager.getCurrentPlaylist();

        	    if (pl != null)
        	    {
        		    playlist = pl;
        		    playlist.repeatMode = repeatMode;
        		    playlist.shuffleMode = shuffleMode;
        		    adoptPlaylist(playlist);
        		    
    			    // Notify adapter that current playlist object has changed.
        		    updateAdapter();
        		    
        		    // Update buttons
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentPlaylist)
					{
						// Update active playlist with loaded contents of PlaylistManager.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }
                
                // Remove progress bar
            	hideRefreshProgress();
            }
            else if ("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Specific action taken will depend on status
                String statusStr = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                	// valueOf throws IllegalArgumentException for a name that is not a
                	// PlaylistStatus; only ERROR_EXPANDING gets a response.
                	PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
	                switch (status)
	                {
	                case ERROR_EXPANDING:
	                	hideRefreshProgress();
	                	break;
	                default:
	                	break;
	                }
                }
            }
        }
    }

    /**
     * Listener for broadcasts from cache service
     */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts from the cache service get no response.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    /**
     * Listener for broadcasts from SetRingtoneService
     */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both registered ringtone actions are received and get no response.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do once the ringtone is set
			}
			else if ("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action))
			{
				// Errors are not reported
			}
		}
	}
	  
    //----------------------------------------------------------------------------------------------
    /**
     * Get user-visible text for listening verb, given an AudioItem:
     * as many fields as available, in this order:
     * item title
     * ... (
     * album
     * artist
     * track num
     * )
     */
    private String getListeningText(AudioItem item)
    {
    	// Builds "title (album, artist, year)" with only the present fields, appends the URI when
    	// the item is shareable, and wraps the result in the listening_to string. The trackNum
    	// local holds item.year. Example: title "Song", album "LP", no artist, year "1999",
    	// shareable with URI "u" gives listening_to("Song (LP, 1999) u"). Returns "" when nothing
    	// is available so callers can fall back.
    	String title = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
    		{
        		title = item.title;
    		
	    		String album = item.album;
	    		String artist = item.artist;
	    		String trackNum = item.year;
	    		boolean haveAlbum = ((album != null) && (album.length() > 0));
	    		boolean haveArtist = ((artist != null) && (artist.length() > 0));
	    		boolean haveTrackNum = ((trackNum != null) && (trackNum.length() > 0));
	    		// Parentheses appear only when at least one field exists, and commas go only
	    		// between present fields.
	    		if (haveAlbum || haveArtist || haveTrackNum)
	    		{
	    			title += " (";
	    			if (haveAlbum)
	    			{
	    				title += album;
	    				if (haveArtist)
	    					title += ", " + artist;
	    				if (haveTrackNum)
	    					title += ", " + trackNum;
	    			}
	    			else if (haveArtist)
	    			{
	    				title += artist;
	    				if (haveTrackNum)
	    					title += ", " + trackNum;
	    			}
	    			else if (haveTrackNum)
	    			{
	    				title += trackNum;
	    			}
	    			title += ")";
	    		}
	    		
	    		// Append the item's URI if it can be shared
            	if (item.isShareable())
           		{
           			if (title.length() > 0)
           				title += " ";
          		    title += item.uri;
           		}
    		}
    		else
    		{
	    		// Without a title only the URI is used, and an item with neither leaves the text
	    		// empty, which gives an empty result.
	    		String path = item.uri;
    			if ((path != null) && (path.length() > 0))
    				title += item.uri;
    		}
       	}
        // An empty title gives "" rather than a bare listening phrase; both callers test for
        // length 0.
        if (title.length() == 0)
        	return "";
        return 
        	getString(R.string.listening_to, title);
    }

    /**
     * Handle permission for writing external storage needed to
     * set ringtone, notification or alarm sound from the context menu.
     */
    private void handleStorageAccess(int ringtoneType, int position)
    {
    	// Pend the action to perform it once permission is granted.
    	pendingType = ringtoneType;
    	// Pending state is stored before the check because the asynchronous permission result
    	// reads pendingPosition and uses the type as its request code.
    	pendingPosition = position;
       	// With permission already granted the action runs at once and pending state is cleared;
       	// types outside 1 to 3 run nothing.
       	if (ContextCompat.checkSelfPermission(this,
          			Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
           	PackageManager.PERMISSION_GRANTED)
       	{
           	switch (ringtoneType)
           	{
           	case 1:
           		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
           		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
           		setRingtone(position, RingtoneManager.TYPE_ALARM);
        		break;
        	}
        	
       		// If permission was already granted, reset state
       		pendingType = -1;
       		pendingPosition = -1;
           	return;
       	}

       	// Explain why the permission is needed if the system asks us to
		if (ActivityCompat.shouldShowRequestPermissionRationale(Audio173285.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// The rationale dialog's OK requests the permission with pendingType as request code;
			// Cancel or dismissing it clears the pending action.
			showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
            	{
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	switch (which)
                    	{
                    	case DialogInterface.BUTTON_POSITIVE:
                   	       	ActivityCompat.requestPermissions(Audio173285.this,
                          			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           			pendingType);
                   	       	break;
                    	case DialogInterface.BUTTON_NEGATIVE:
                    	default:
                    		pendingType = -1;
                    		pendingPosition = -1;
                    		break;
                    	}
                    }
            	},
            	new DialogInterface.OnCancelListener()
            	{
            		@Override
            		public void onCancel(DialogInterface dialog)
            		{
            			pendingType = -1;
                		pendingPosition = -1;
            		}
            	});
        	return;
    	}
		else
		{
   	       	// The request code is the ringtone type, so cases 1 to 3 of onRequestPermissionsResult
   	       	// map back to the action.
   	       	ActivityCompat.requestPermissions(this,
      			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
       			ringtoneType);
		}
    }
    
	/**
	 * Asks the manager service to load the saved playlist file and passes maxAgeMillis along; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 after recreation
	 * during a track info request and 24*60*60*1000 = 86,400,000 ms (one day) otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
	   	// Ask the playlist manager to load the saved playlist
	    Intent service = new Intent("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.action.LOAD",
	        		null, Audio173285.this, Audio173285_PlaylistManager.class);
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173285_playlist.json");
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(service);
    }

	/**
     * Post a dialog that displays metadata about the given item,
     * either a stream or a track. The metadata is formatted for the user as follows:
     * 
     * Name (title)
     * <blank line>
     * Metadata (stream title / artist at current time)
     * 
     * Status
     * Current listeners
     * Peak listeners
     * Max listeners
     * Bitrate
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata md)
    {
    	// Mark task considered complete
    	trackInfoTask = null;
    	// Cleared first so a later onSaveInstanceState does not record a fetch that has finished.
    	trackInfoItem = null;
    	
    	if (handler != null)
    	{
    		// Callers are task result listeners, so the dialog work is posted to the handler to
    		// run on the UI thread.
    		Runnable showIt = new Runnable()
    		{
    			public void run()
    			{
					// The progress dialog (3) is removed before the info dialog (2) is shown.
					removeDialog(3);

					String newLine = java.lang.System.getProperty("line.separator");
		                
					// First line: title and optional metadata
					if ((md != null) && (md != StreamMetadata.empty()))
					{
						// The stream's current song title follows the item title after a blank
						// line when it is not empty.
						String metadata = md.getSongTitle();
			    		if (metadata.length() > 0)
			    			trackInfoTitle = item.title + newLine + newLine + metadata;
			    		else
			    			trackInfoTitle = item.title;
			    		// Five lines: online or offline, current and unique listeners, peak,
			    		// maximum and bitrate, joined with the platform line separator.
			    		trackInfoShoutcast =
			            		((md.online != 0) ? getString(R.string.metadata_status_online) :
			            			getString(R.string.metadata_status_offline)) + newLine +
			                getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + newLine +
			                getString(R.string.metadata_peak_listeners, md.peakListeners) + newLine +
		                	getString(R.string.metadata_max_listeners, md.maxListeners) + newLine +
			                getString(R.string.metadata_bitrate, md.bitrate);
					}
					else
					{
		                trackInfoTitle = item.title;
			    		trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared so values from a previously shown track
					// do not carry into this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
                    trackInfoDescription = item.description;

			    	// Scroll resets so a new item opens at the top.
			    	trackInfoScrollY = 0;
			        showingTrackInfo = true;
					showDialog(2);
					// A live stream with no metadata is remembered, so the next info request for
					// it skips the fetch through isNewHtml.
					if (item.type.isLive() && ((md == null) || (md == StreamMetadata.empty())))
						lastBadHtml = item.uri;
    			}
    		};

    		// Show results on UI thread
    		handler.post(showIt);
    	}
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the selection
     * of the track that the service is playing.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
    	// Does nothing until the service is bound. The activity's playlist field is compared with
    	// the service's old playlist; callers set it to newPlaylist before the call. If the old
    	// playlist neither matches it nor is the same playlist, the method returns and the service
    	// keeps playing the old one. Otherwise the service's running track is located in the new
    	// object and selected, the service's playback state is copied in, and the service is
    	// pointed at the new object starting at position 0.
    	if ((audioService != null) && (newPlaylist != null))
    	{
    		Playlist old = audioService.getPlaylist();
    		if (old != null)
    		{
    			Playlist.reset();
    			if (!old.matches((Object)playlist))
    			{
    				if (!old.isSameAs(newPlaylist))
    					return;

    				// Same playlist -- keep the selected track if it is the running one
    				int index = old.getCurrentIndex();
    				// The old index is kept only when it still points at the service's current
    				// item. Example: old index 4 while the service plays the item at 6; the item
    				// is found by indexOf or, failing that, by URI, giving 6. If neither finds it,
    				// index stays -1 and isValidIndex leaves the new selection unchanged.
    				if ((index == -1) ||
    					!AudioItem.areSame(old.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem it = audioService.getCurrentItem();
    					if (it != null)
    					{
    						index = newPlaylist.indexOf(it);
    						if (index == -1)
    							index = newPlaylist.indexOfUri(it.uri);
    					}
    					else
    						index = -1;
    				}
    				if (newPlaylist.isValidIndex(index))
    					newPlaylist.setCurrentIndex(index);
    			}
    			// The new object reports the service's playback state so the list shows what is
    			// really playing.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.startPosition = 0;
    	}
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
    /**
     * The playlist is handed over through the manager's static current-playlist slot, set before
     * startService so the manager finds it when it handles SAVE; the file name matches the one
     * loadPlaylist reads.
     */
    private void savePlaylist()
    {
		Intent service = new Intent("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.action.SAVE",
			null,
			Audio173285.this,
			Audio173285_PlaylistManager.class);
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173285_playlist.json");
		Audio173285_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);    	
    }
    
    /**
     * Update shuffle indicator
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
    	// SHUFFLE keeps the current drawable and tints it with themeColor; every other mode resets
    	// the drawable and tints it with indicatorColor.
    	ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (img == null)
    		return;
    	
    	switch (shuffleMode)
    	{
    	case SHUFFLE:
    		img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    		break;
    		// default sits above SEQUENTIAL so any other value is drawn as sequential.
    		default:
    	case SEQUENTIAL:
    		img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    		img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

    		break;
    	}
    }

    /**
     * Handle user selecting from the shuffle menu
     * @param shuffleMode a ShuffleMode enum value
     * @param toastText non-empty if toast should be posted when value is set
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
    {
        // Update current playlist, if present, in memory.
        if (playlist != null)
        {
        	// The local playlist is shuffled at once when shuffle is turned on.
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == ShuffleMode.SHUFFLE)
        			playlist.shuffle();
        }

	    // Also send shuffle state to the service's playlist.
        Playlist srvPlaylist = null;
        if (audioService != null)
        	srvPlaylist = audioService.getPlaylist();
	    if (srvPlaylist != null)
	    {
        	srvPlaylist.shuffleMode = shuffleMode;

	        // The service's playlist is reshuffled only when its order differs from ours or we
	        // have none. Example: when it is the same object as ours, hasSameOrder is true after
	        // the shuffle above, so it is shuffled just once.
	        if ((shuffleMode == ShuffleMode.SHUFFLE) &&
	        		((playlist != null) ? !srvPlaylist.hasSameOrder(playlist) : true))
	        	srvPlaylist.shuffle();
	    }
	    
        // Update indicator
        updateShuffleIndicator(shuffleMode);
    	        
        // Save new value in preferences
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        // The mode is stored by name in the shared preferences file that getShuffleMode reads;
        // commit writes synchronously.
        if (settings != null)
        	{
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null)
        	{
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
        	}
        }

        // Menu callers pass null, so only the controller button shows a toast.
        if ((toastText != null) && (toastText.length() > 0))
        	showToast(toastText);
    }
    
    /**
     * Update repeat indicator
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
    	// ALL_TRACKS and ONE_TRACK use different icons tinted with themeColor; OFF uses the plain
    	// repeat icon tinted with indicatorColor.
    	ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
    	if (img == null)
    		return;
    	
    	switch (repeatMode)
    	{
    	case ALL_TRACKS:
    		img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    		img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    		break;
    	case ONE_TRACK:
    		img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    		img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    		break;

    		// default sits above OFF so any other value is drawn as off.
    		default:
    	case OFF:
    		img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    		break;
    	}
    }

    /**
     * Handle user selecting from the repeat menu
     * @param repeatMode a RepeatMode enum value
     * @param toastText non-empty if toast should be posted when value is set
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
	    // Also send repeat state to the service.
	    if (audioService != null)
	    	audioService.setRepeatMode(repeatMode);

        // Update client state in memory, if present.
        if (playlist != null)
        {
        	// The service is updated before the local playlist, then the indicator and preferences
        	// follow.
        	playlist.repeatMode = repeatMode;
        }

       // Update visual indicator
        updateRepeatIndicator(repeatMode);
    	        
        // Save new value in preferences
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        // Stored by name under REPEAT_MODE, which getRepeatMode reads back.
        if (settings != null)
        	{
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null)
        	{
        		editor.putString("REPEAT_MODE", repeatMode.name());
        		editor.commit();
        	}
        }

        if ((toastText != null) && (toastText.length() > 0))
        	showToast(toastText);
    }
    
    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
    		DialogInterface.OnClickListener handler,
    		DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, handler);
        builder.setNegativeButton(android.R.string.cancel, handler);
        builder.setOnCancelListener(cancelHandler);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Update play and pause buttons based on what's playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible. Pause shows only when playing is true and the
        // service plays this playlist. Example: the service plays another screen's playlist, so
        // play stays visible even with playing true.
        boolean turnOffPlay = (playing && isCurrentPlaylistPlaying());
        
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (turnOffPlay)
            	playButton.setVisibility(View.GONE);
            else
            	playButton.setVisibility(View.VISIBLE);
        }
            
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (turnOffPlay)
            	pauseButton.setVisibility(View.VISIBLE);
            else
            	pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null or for the stream remembered in lastBadHtml; any other URI counts as new and
     * triggers a metadata fetch.
     */
    private boolean isNewHtml(String html)
    {
    	if ((html == null) ||
    		html.equals(lastBadHtml))
    		return false;
    	else
    		return true;
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queueing toasts.
     */
    private void showToast(String text)
    {
    	if ((text == null) || (text.length() == 0))
    		return;
    	
    	if (toast == null)
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	if (toast != null)
    	{
    		toast.setText(text);
    		toast.show();
    	}
    }
    
    /**
     * Handle permission to write to managed system settings.
     */
    private void requestWriteSettings(int ringtoneType, int position)
    {
    	// Pend the action to perform it once permission is granted.
    	pendingType = ringtoneType;
    	// The pending action survives a trip to the system write settings screen; OK opens it for
    	// this package with request code 50, and onActivityResult continues through
    	// handleStorageAccess when writing is then allowed.
    	pendingPosition = position;

       	// Show a reminder dialog, then launch the settings activity
   		showConfirmDialog(getString(R.string.write_settings_permission_request),
   				new DialogInterface.OnClickListener()
           	{
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                   	switch (which)
                   	{
                   	case DialogInterface.BUTTON_NEGATIVE:
                   		pendingType = -1;
                   		pendingPosition = -1;
                   		break;
                   	case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
						startActivityForResult(intent, 50);
						// onActivityResult checks whether permission was granted
						// and performs the pending action
                   		break;
                   	default:
                   		pendingType = -1;
                   		pendingPosition = -1;
                   		break;
                   	}
               	}
           	},
           	new DialogInterface.OnCancelListener()
           	{
           		@Override
           		public void onCancel(DialogInterface dialog)
           		{
           			pendingType = -1;
               		pendingPosition = -1;
           		}
           	});    	
    }

    /**
     * Before the menu exists the request is remembered in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
    	if (refreshItem != null)
    	{
            MenuItemCompat.setActionView(
            		refreshItem, R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	}
    	else
    		progressPending = true;
    }

    /**
     * The pending flag is cleared even when no menu item exists, so a later menu creation does not
     * show progress.
     */
    private void hideRefreshProgress()
    {
    	if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
    	progressPending = false;
    }
    
    /**
     * textColor -1 means the swatch gave no color; themeColor then comes from the toolbar_theme
     * text color or stays unchanged when that attribute is absent. indicatorColor is derived from
     * the theme's secondary text color, else equals themeColor. Play, pause, previous, next and
     * the time and title texts get themeColor, the shuffle and repeat indicators get
     * indicatorColor.
     */
    private void applyToolbarColor(int textColor)
    {
    	if (textColor == -1)
    	{
            // Compute the color from toolbar_theme if the foreground color wasn't available.
    		int tbresid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    		if (tbresid != 0)
    			themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, tbresid));
    	}
    	else
    		themeColor = textColor;
    	
    	// Compute the faded indicator color if toolbar_theme is available
    	indicatorColor = themeColor;
		int tbresid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbresid != 0)
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, tbresid), themeColor);
    	
		ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
    		img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.pause);
        if (img != null)
    		img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    	TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
    		tv.setTextColor(themeColor);

    	tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
    		tv.setTextColor(themeColor);

    	img = (ImageView)findViewById(R.id.prev);
        if (img != null)
    		img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    	img = (ImageView)findViewById(R.id.next);
        if (img != null)
    		img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    	img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
    		img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

    	img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
    		img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

    	tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
    		tv.setTextColor(themeColor);
	}
    
    /**
     * Set selected item in the playlist as ringtone, notification alert
     * or alarm tone.
     * @param which the item to set
     * @param ringtoneType type to set: RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtone(int which, int ringtoneType)
    {
        // Make sure we can write the external storage
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            // "mounted" is the value of Environment.MEDIA_MOUNTED.
            Toast.makeText(Audio173285.this,
                    	   getString(R.string.unable_to_set_no_external_storage,
                    			   getRingtoneName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
    	}
   		
        // Get the item and folder, in case it's a resource
        AudioItem audioItem = null;
        if (playlist != null)
        {
           	// An index outside the playlist leaves audioItem null and shows the could-not-get-item
           	// toast.
           	if (playlist.isValidIndex(which))
   	        	audioItem = playlist.getItem(which);
        	if (audioItem != null)
        	{
           		if (audioItem.type.isLive())
                {
           			// Can't capture live streams.
                    Toast.makeText(Audio173285.this,
                    	   getString(R.string.unable_to_set_live_stream,
                    			   getRingtoneName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
       				return;
                }
           		else if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
           		{
           			// Can't set a ringtone on devices other than phones
                    Toast.makeText(Audio173285.this,
                    	   R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
       				return;
           		}
		        
		        // SetRingtoneService gets the item, the playlist folder and the ringtone type; its
		        // result comes back as a RINGTONE_SET or ERROR broadcast.
		        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		        setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", audioItem);
		        setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		        startService(setRingtoneIntent);
		        return;
        	}
        	else
	        {
	            Toast.makeText(Audio173285.this,
             		   getString(R.string.error_could_not_get_selected_item),
                    		   Toast.LENGTH_LONG).show();
   	        }
        }
        else
        {
            Toast.makeText(Audio173285.this,
         		   getString(R.string.error_no_playlist),
                		   Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The view is looked up lazily and kept for later calls.
     */
    private void setTotalTime(String text)
    {
    	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(text);    			
    }
    
    /**
     * Play item at specified position from the current playlist
     */
    private void playTrack(int position)
    {
        // Set current index in the playlist (0-relative)
    	if (playlist != null)
	    	playlist.setCurrentIndex(position);
    	
		// The item is taken from the adapter at the same position the playlist was set to.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(position) : null);
    	// Without a bound service nothing is played, though the selection above has already moved.
    	if ((item != null) && (audioService != null))
    	{
	    	// The service gets this playlist from position 0 with autoplay off, then a play intent
	    	// naming the track index.
	    	audioService.setPlaylist(playlist);
       		audioService.startPosition = 0;
       		audioService.setAutoPlay(false);
		
    		// Intent to start service on current track
        	Intent playIntent = new Intent(audioService.getPlayAction(),
        			null,
	        		this, audioService.getClass());
        	playIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", position);
        	startService(playIntent);
    		// Clearing the cached view makes updateSeekBar fetch the service's now-playing text
    		// into the title again.
    		trackTitleView = null;
        	// An unbound service is bound with the play intent; otherwise the seek bar is
        	// refreshed at once.
        	if (!serviceBound)
        	{
        		serviceBinding = true;
				bindService(
						playIntent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
        	}
	    	else
	    		updateSeekBar();
    	}
    }

    /**
     * The view is looked up lazily; onStop does not clear it.
     */
    private void setCurrentTime(String text)
    {
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(text);    			
    }

    /**
     * Types other than ringtone, notification and alarm throw IllegalArgumentException.
     */
    private String getRingtoneName(int ringtoneType)
    {
        String typename = null;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
    	    typename = getString(R.string.ringtone);
    	    break;
        case RingtoneManager.TYPE_NOTIFICATION:
    	    typename = getString(R.string.notification_sound);
    	    break;
        case RingtoneManager.TYPE_ALARM:
    	    typename = getString(R.string.alarm_sound);
    	    break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typename;
    }
    
    /**
     * Expand the playlist from the resources
     */
	private void refreshPlaylist()
	{
        // The expander is built with name, modes and owner but without resources; the resource
        // array ids travel in the intent and the manager fills the playlist placed in its current
        // slot. SAVE_AFTER_EXPANDING has the manager save the result, and progress shows until
        // PLAYLIST_EXPANDED or ERROR arrives.
        Intent service = new Intent
        		("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Audio173285_PlaylistManager.class);

	    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Audio173285/playlist_634878_640835_173285";
		pe.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
	    pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = this.getClass().getName();

		// The playlist manager fills in this playlist
    	Audio173285_PlaylistManager.setCurrentPlaylist(pe.build());

		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173285_track_files);
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173285_track_titles);
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173285_track_descriptions);
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173285_track_types);
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173285_playlist.json");
		service.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
        showRefreshProgress();
	}
	
    /**
     * statusText is updated even when the view is missing, so the text can be saved and restored
     * later.
     */
    private void setTrackTitle(String text)
    {
    	statusText = text;
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(text);
    }

    /**
     * Create or update the adapter associated with the current playlist.
     */
    private void updateAdapter()
    {
        // The first call creates the adapter with this activity as click listener and context menu
        // creator; later calls give the existing adapter the new playlist. The list then scrolls
        // to the row saved by saveListState.
        if (recyclerView == null)
            return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist,
					    	R.layout.audio_list_row_audio173285);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Attach the newly-loaded playlist to the existing adapter
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
	
		// Restore the list position saved when last paused.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
			int ii = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(ii);
        }
    
        // Auto-load playlist if asked to do so
        if (autoLoadPending && (playlist != null) && (audioService != null))
        {
	   		// Track 0 starts when the service is stopped, or paused on a different playlist.
	   		// Example: paused on this same playlist leaves playback alone; the flag is cleared
	   		// either way.
	   		boolean newEqualsOld = playlist.isSameAs(audioService.getPlaylist());
	   		if (audioService.isStopped() ||
	   			(audioService.isPaused() && !newEqualsOld))
				playTrack(0);
	   		autoLoadPending = false;
        }    
    }
    
    /**
     * Get repeat mode for new or updated playlist.
     */
    private RepeatMode getRepeatMode()
    {
       	// With preferences available the stored name, or OFF when none is stored, decides the
       	// mode; valueOf throws on a name that is not a RepeatMode. The playlist and service values
       	// are consulted only when no preferences object comes back.
       	RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
    	if (settings != null)
       		repeatMode = RepeatMode.valueOf
        		(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	if (repeatMode == null)
    	{
    		if (playlist != null)
    			repeatMode = playlist.repeatMode;
    		else if (audioService != null)
    			repeatMode = audioService.getRepeatMode();
    		else
    			repeatMode = RepeatMode.OFF;
    	}
    	return repeatMode;
    }

    /**
     * Get shuffle mode for new or updated playlist.
     */
    private ShuffleMode getShuffleMode()
    {
    	// Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
    	ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
    	if (settings != null)
       		shuffleMode = ShuffleMode.valueOf
        		(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    	if (shuffleMode == null)
    	{
    		if (playlist != null)
    			shuffleMode = playlist.shuffleMode;
    		else if (audioService != null)
    			shuffleMode = audioService.getShuffleMode();
    		else
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    	}
    	return shuffleMode;
    }

    /**
     * Save current list index
     */
    private void saveListState()
    {
    	// Saves the first completely visible row, or 0 when none is, plus the playlist's playback
    	// state name and current index, in this activity's private preferences; updateAdapter
    	// reads listIndex back.
    	if (layoutManager == null)
    		return;
    	
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		
    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
    	    SharedPreferences.Editor editor = settings.edit();
    	    if (editor != null)
        	    {
    	    	editor.putInt("listIndex", index);
    	    	if (playlist != null)
    	    	{
    	    		editor.putString("playerState", playlist.playbackState.name());
    	    		editor.putInt("currentTrack", playlist.getCurrentIndex());
    	    	}
    	    	editor.commit();
        	    }
        }
    }
    
    /**
     * Return whether the current playlist is the one the audio service plays
     */
    private boolean isCurrentPlaylistPlaying()
    {
    	// Compares playlist identity only and says nothing about whether audio is currently
    	// playing.
    	return
    		(audioService != null) &&
    		(playlist != null) &&
    		playlist.isSameAs(audioService.getPlaylist());
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // The activity does not handle custom window colors itself.
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * -1 stands for an unavailable color; the background is applied only when a swatch color
     * exists, while applyToolbarColor handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
    	// Apply bgColor to mini-controller
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
	    	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	    	if (layout != null)
	    		layout.setBackgroundColor(toolbarColor);
		}
		
		// Apply textColor to the controls in the mini-controller.
		applyToolbarColor(textColor);
    }

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
			playTrack(position);
	}

	/**
	 * The group id selects the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Group 6 is track info, 1 to 3 are the ringtone types and 4
	 * is share; the ringtone entry appears only on phones.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && isPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * Request 50 is the write settings screen opened by requestWriteSettings; the pending action
     * runs only if writing is now allowed and a type and position are pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
            	pendingType = -1;
            	pendingPosition = -1;
            }
            else
            {
            	// Permission granted -- perform the pending action
            	if ((pendingType != -1) && (pendingPosition != -1))
            		handleStorageAccess(pendingType, pendingPosition);
            }
        }
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as a phone; otherwise any phone type but NONE does.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);		
    }

    /**
     * Dispatches controller buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
    	if (view == null)
    		return;

    	int id = view.getId();
    	if (id == R.id.play)
    	{
    		// The service is given this playlist and asked to play the selected index, or 0
    		// without a playlist.
    		if (audioService != null)
    		{
    			audioService.setPlaylist(playlist);
    			audioService.startPosition = 0;
    			Intent playIntent = new Intent(audioService.getPlayAction(), null,
    					this, audioService.getClass());
    			playIntent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX",
    					(playlist != null) ? playlist.getCurrentIndex() : 0);
    			playIntent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
    			startService(playIntent);
    		}
    	}
    	else if (id == R.id.pause)
    	{
    		if (audioService != null)
    			startService(new Intent(audioService.getPauseAction(), null,
    					this, audioService.getClass()));
    	}
    	else if (id == R.id.stop)
    	{
    		if (audioService != null)
    			startService(new Intent(audioService.getStopAction(), null,
    					this, audioService.getClass()));
    	}
    	else if (id == R.id.prev)
    	{
    		// When the service plays this playlist it moves tracks itself; otherwise only the
    		// selection moves and the list is redrawn.
    		if (isCurrentPlaylistPlaying())
    			startService(new Intent(audioService.getPreviousAction(), null,
    					this, audioService.getClass()));
    		else if (playlist != null)
    		{
    			// Not playing -- just move the selection
    			playlist.previous();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    		}
    		else
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    	else if (id == R.id.next)
    	{
    		if (isCurrentPlaylistPlaying())
    			startService(new Intent(audioService.getNextAction(), null,
    					this, audioService.getClass()));
    		else if (playlist != null)
    		{
    			// Not playing -- just move the selection
    			playlist.advance(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    		}
    		else
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    	else if (id == R.id.indicator_shuffle)
    	{
    		// Toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast naming the
    		// new state.
    		if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
    			setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		else
    			setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    	}
    	else if (id == R.id.indicator_repeat)
    	{
    		// Cycle through the repeat modes
    		switch (getRepeatMode())
    		{
    		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
    		case OFF:
    			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    			break;
    		case ONE_TRACK:
    			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    			break;
    		default:
    			break;
    		}
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// The item id holds the row position set in onCreateContextMenu; -1 marks entries that
    	// belong to the superclass.
    	int position = item.getItemId();
    	if (position == -1)
    		return super.onContextItemSelected(item);

    	switch (item.getGroupId())
    	{
    	// Write settings permission is checked first, then handleStorageAccess checks storage
    	// permission before setRingtone runs.
    	case 1:
    		if (ringtoneAllowed)
    		{
    			if (canWriteSettings())
    				handleStorageAccess(1, position);
    			else
    				requestWriteSettings(1, position);
    		}
    		break;

    	case 2:
    		if (notificationAllowed)
    		{
    			if (canWriteSettings())
    				handleStorageAccess(2, position);
    			else
    				requestWriteSettings(2, position);
    		}
    		break;

    	case 3:
    		if (alarmAllowed)
    		{
    			if (canWriteSettings())
    				handleStorageAccess(3, position);
    			else
    				requestWriteSettings(3, position);
    		}
    		break;

    	// Share falls back to the resource name when the item yields no text.
    	case 4:
    		if (shareAllowed)
    		{
    			Intent intent = null;
    			if (playlist != null)
    			{
    				AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null)
    				{
    					String text = getListeningText(audioItem);
    					if (text.length() == 0)
    						text = getString(R.string.listening_to,
    								ResourceNames.getName(this, resourceId));
    					intent = new Intent(android.content.Intent.ACTION_SEND);
    					intent.setType("text/plain");
    					intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    				}
    				else
    					Toast.makeText(this, R.string.error_could_not_get_selected_item,
    							Toast.LENGTH_LONG).show();
    			}
    			else
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			if (intent != null)
    				startActivity(intent);
    		}
    		break;

    	// trackInfoItem is set before showDialog(3), because onPrepareDialog for that id reads it
    	// to start the fetch.
    	case 6:
    	{
    		// Show track info
    		if (playlist != null)
    		{
    			AudioItem audioItem = playlist.getItem(position);
    			if (audioItem != null)
    			{
    				trackInfoItem = audioItem;
    				showDialog(3);
    			}
    		}
    		break;
    	}

    	// Group 11 downloads and plays afterwards, 12 only downloads; without a bound cache
    	// service the request goes through an intent.
    	case 11:
    	case 12:
    	{
    		// Download to the cache, with or without playing afterwards
    		boolean autoPlay = (item.getGroupId() == 11);
    		if (playlist != null)
    		{
    			AudioItem audioItem = playlist.getItem(position);
    			if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
    			{
    				if (cacheService != null)
    					cacheService.download(audioItem.uri, false, autoPlay);
    				else
    				{
    					Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD",
    							null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
    					intent.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", autoPlay);
    					startService(intent);
    				}
    			}
    		}
    		break;
    	}

    	// Cancelling needs a bound cache service; without one nothing happens.
    	case 13:
    	{
    		if ((playlist != null) && (cacheService != null))
    		{
    			AudioItem audioItem = playlist.getItem(position);
    			if (audioItem != null)
    				cacheService.cancelDownload(audioItem.uri);
    		}
    		break;
    	}

    	case 14:
    		playTrack(position);
    		break;

    	case 15:
    		playTrack(position);
    		break;

    	// Pause applies only when the row is the current item of the playlist the service plays.
    	case 16:
    		if ((audioService != null) && (playlist != null) &&
    			playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    		{
    			audioService.startPosition = 0;
    			audioService.setAutoPlay(false);
    			startService(new Intent(audioService.getPauseAction(), null,
    					this, audioService.getClass()));
    		}
    		break;

    	// Stop follows the same rule as pause.
    	case 17:
    		if ((audioService != null) && (playlist != null) &&
    			playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    		{
    			audioService.startPosition = 0;
    			audioService.setAutoPlay(false);
    			startService(new Intent(audioService.getStopAction(), null,
    					this, audioService.getClass()));
    		}
    		break;

    	// The current item is sought to 0; any row gets its cached progress reset when the cache
    	// service is bound, and the list redraws only when something changed.
    	case 18:
    	{
    		// Rewind the track
    		if ((audioService != null) && (playlist != null))
    		{
    			boolean changed;
    			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    			{
    				audioService.startPosition = 0;
    				audioService.setAutoPlay(false);
    				audioService.seekTo(0);
    				if (cacheService != null)
    					cacheService.setProgress(playlist.getUri(position), 0);
    				changed = true;
    			}
    			else if (cacheService != null)
    			{
    				cacheService.setProgress(playlist.getUri(position), 0);
    				changed = true;
    			}
    			else
    				changed = false;

    			if (changed)
    			{
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
    			}
    		}
    		break;
    	}

    	// Removes the cached copy directly or through a DELETE intent to the cache service.
    	case 19:
    	{
    		// Remove from the cache
    		if (playlist != null)
    		{
    			AudioItem audioItem = playlist.getItem(position);
    			if (audioItem != null)
    			{
    				if (cacheService != null)
    					cacheService.deleteCached(audioItem.uri);
    				else
    				{
    					Intent intent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE",
    							null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
    					startService(intent);
    				}
    			}
    		}
    		break;
    	}

    	default:
    		return super.onContextItemSelected(item);
    	}
    	// Every handled group returns true, even when its guards skipped the action.
    	return true;
    }

    /**
     * Result of a request for a dangerous permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types passed by handleStorageAccess; an empty
        // grantResults means the request was cancelled. Pending state is cleared after every
        // result, including ones passed to super.
        switch (requestCode)
        {
        case 1:
        {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
               	(grantResults[0] == PackageManager.PERMISSION_GRANTED))
           	{
            	setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
        	break;
        }
        case 2:
        {
            if ((grantResults.length > 0) &&
               	(grantResults[0] == PackageManager.PERMISSION_GRANTED))
           	{
            	setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
        	break;
        }

        case 3:
        {
            if ((grantResults.length > 0) &&
               	(grantResults[0] == PackageManager.PERMISSION_GRANTED))
           	{
            	setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
        	break;
        }
        
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }

        // Here when we've finished handling request or dialog was cancelled
   		pendingType = -1;
   		pendingPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controller, buttons and list, restores saved dialog and title state, then
        // starts loading or builds the playlist depending on whether the manager is already busy.
        super.onCreate(savedInstanceState);
        
		setToolbarTitle(R.string.Audio173285_activity_title);
		        
        // If controller available, use it in the content area.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	// The music controls stub is inflated with its layout and hidden if inflation returns
    	// nothing.
    	if (stub != null)
        {
   			stub.setLayoutResource(R.layout.music_controls);
    		stub.setInflatedId(View.NO_ID);
    		View inflated = stub.inflate();
    		if (inflated == null)
   			{
  				stub.setVisibility(View.GONE);
   			}
        }
	
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

    	ImageButton img = (ImageButton)findViewById(R.id.prev);
        if (img != null)
            img.setOnClickListener(this);
        
    	img = (ImageButton)findViewById(R.id.next);
        if (img != null)
            img.setOnClickListener(this);
        
        img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setOnClickListener(this);
        
        img = (ImageButton)findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean quickLoad;
		// Restores track info state, title, progress and menu flags after recreation.
		if (savedInstanceState != null)
		{
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	
	    	// Track info that was being fetched when the activity was torn down
	    	trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	// quickLoad is true when a track info fetch or dialog was active, and then
	    	// loadPlaylist gets 0 instead of one day.
	    	quickLoad = (trackInfoItem != null) || showingTrackInfo;

	    	// Get track info data that may be used when the dialog is displayed
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
     		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    	// Restore track title text
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null)
    			setTrackTitle(statusText);
    		
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			quickLoad = false;
		}
    	autoLoadPending = false;
		
		// When the manager is idle, an expandable playlist is loaded from the saved file,
		// otherwise it is built from resources at once. When the manager is busy its result
		// arrives by broadcast; expandability is computed only on a fresh start, and progress
		// shows if it is expanding.
		if (!Audio173285_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio173285_track_types,
					R.array.Audio173285_track_files);
			if (playlistExpandable)
			{
				// Load previously saved playlist
				needRefreshAction = true;
				// 24*60*60*1000L = 86,400,000 ms, one day.
				loadPlaylist(quickLoad ? 0 : 24 * 60 * 60 * 1000L);
			}
			else
			{
				// Build the playlist from the resources
			    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Audio173285/playlist_634878_640835_173285";
			    Playlist.PlaylistExpander resBuilder = pe.withResources(this,
							R.array.Audio173285_track_files,
							R.array.Audio173285_track_titles,
							R.array.Audio173285_track_descriptions,
							R.array.Audio173285_track_types);
			    resBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
			    resBuilder.shuffleMode = getShuffleMode();
			    resBuilder.repeatMode = getRepeatMode();
			    resBuilder.ownerClassName = this.getClass().getName();
			    playlist = resBuilder.build();
		
			    // Notify adapter that current playlist object has changed.
			    updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio173285_track_types,
						R.array.Audio173285_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio173285_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
    	
        // Make the volume buttons do what we expect
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper places a banner in the content layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, contentAdLayout);

        // Rotation is read once here and kept in the field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
	    if (display != null)
	    	rotation = display.getRotation();

	    // Called with -1 so controls get theme colors before the toolbar swatch is ready.
	    applyToolbarColor(-1);	// initialize ahead of palette extraction
    }

    @Override
	protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        switch (id)
        {
        case 2:
    		trackInfoView = LayoutInflater.from(this)
    				.inflate(R.layout.audio_track_info, null);
    		AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                    .setView(trackInfoView);
    		
            // Handle click on the button
        	builder.setPositiveButton(android.R.string.ok,
            		new DialogInterface.OnClickListener()
            		{
                		public void onClick(DialogInterface dialog, int whichButton)
                		{
                			showingTrackInfo = false;
                		}
            		});

        	// Handle cancel
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
    	        public void onCancel(DialogInterface dialog)
    	    	{
        			showingTrackInfo = false;
    			}
            });
    	
    		return builder.create();
            
        case 3:
            // Shown while track info is fetched.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(
            	new DialogInterface.OnCancelListener()
            	{
       	            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
       	            // rebuilds it and onPrepareDialog starts a new fetch.
       	            public void onCancel(DialogInterface dialog)
            		{
               		if (trackInfoTask != null)
            			{
            			trackInfoTask.cancel(true);
            			trackInfoTask = null;
            			trackInfoItem = null;
            			removeDialog(3);
            			}
            		}
            	});
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share item shows on the action bar with its icon when shareVisible; otherwise it is
        // removed.
        if (shareVisible)
        {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null)
        	{
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (item != null)
            		{
            		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           			item.setIcon(R.drawable.ic_share_black_24dp);
            		}
        	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
        // Post progress to action bar
        if (needRefreshAction)
        {
            // The refresh item is kept only when a refresh action exists, and pending progress is
            // applied now that it can be shown.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
        		showRefreshProgress();
        }
		else
		{
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        
		return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled, the blinker stopped and the service reference dropped.
        super.onDestroy();
        
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		if (blinker != null)
			blinker.stop();

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Shuffle items set handled false, so super.onOptionsItemSelected also sees them; repeat
    	// items do so only without a playlist.
    	boolean handled = true;
    	switch (item.getItemId())
    	{
        case R.id.refresh:
        	// Reload the playlist
        	saveListState();
        	refreshPlaylist();
        	return true;

        case R.id.stop:
            // Stop current audio playback
            if (audioService != null)
            	startService(new Intent(audioService.getStopAction(), null,
            			this, audioService.getClass()));
            return true;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
            
        case R.id.repeat_mode_off:
        	if (playlist != null)
        	{
                setRepeatMode(RepeatMode.OFF, null);
        	}
        	else
        	{
        		handled = false;
        	}
            break;

        case R.id.repeat_mode_single:
        	if (playlist != null)
        	{
                setRepeatMode(RepeatMode.ONE_TRACK, null);
        	}
        	else
        	{
        		handled = false;
        	}
            break;

        case R.id.repeat_mode_all:
        	if (playlist != null)
        	{
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
        	}
        	else
        	{
        		handled = false;
        	}
            break;

        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;
        
        case R.id.share:
        	String text = "";

        	// Text from the service's now-playing track, plus its URI when shareable; otherwise
        	// from the selected playlist track; otherwise the resource name.
        	if ((audioService != null) && audioService.hasTrack())
        	{
	            String title = audioService.getNowPlayingText();
	            if ((title != null) && (title.length() > 0) &&
	            	!title.equals(getString(R.string.no_track)))
	            {
		        	text = getString(R.string.listening_to, title);
	            }
        		
        		// Add the URI of the current item if it can be shared
        		AudioItem currentItem = audioService.getCurrentItem();
        		if ((currentItem != null) && currentItem.isShareable())
        		{
        			if (text.length() > 0)
        				text += " ";
        			text += currentItem.uri;
        		}        			
        	}
        	else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        	{
        		// Playlist track selected
        		AudioItem selectedItem = playlist.getCurrentItem();
    			text = getListeningText(selectedItem);
        	}

        	if (text.length() == 0)
        	{
        		text = getString(R.string.listening_to, ResourceNames.getName(
        		        			this, resourceId));
        	}
        	Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
        	intent.setType("text/plain"); 
        	intent.putExtra(android.content.Intent.EXTRA_TEXT, text); 
        	startActivity(intent); 
        	break;
        
    	default:
    		// Not our item
    		handled = false;
    		break;
    	}
    	
    	return handled ||
    		super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The list position and playback state are saved on every pause.
        super.onPause();
		
    	saveListState();

        retainingInstance = false;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
    	// Called before each showing of a managed dialog: id 2 gets its fields filled from the
    	// stored strings, id 3 starts the fetch for trackInfoItem.
    	super.onPrepareDialog(id, dialog);
    	if (id == 2)
    	{
            // Only show track info dialog if appropriate
    		if (!showingTrackInfo)
    			return;

    		// Without the inflated view there is nothing to fill.
    		if (trackInfoView == null)
    			return;
    		
    		// Update plain text fields that may have changed since created
    		TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
    		if (tv != null)
    		{
            	// An empty title shows the track-has-no-title text.
            	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            		tv.setText(trackInfoTitle);
            	else 
            		tv.setText(getString(R.string.track_has_no_title));
    		}
    		
    		// Show artist, if available
    		View vv = trackInfoView.findViewById(R.id.artist_heading);
    		View line = trackInfoView.findViewById(R.id.artist_line);
    		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
    		// Each optional section hides heading, divider and text together when its string is
    		// empty.
    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
    		{
    			if (vv != null)
    				vv.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (tv != null)
    			{
    				tv.setText(trackInfoArtist);
    				tv.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (vv != null)
    				vv.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (tv != null)
    				tv.setVisibility(View.GONE);
    		}
    		
    		// Show album, if any
    		vv = trackInfoView.findViewById(R.id.album_heading);
    		line = trackInfoView.findViewById(R.id.album_line);
    		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
    		{
    			if (vv != null)
    				vv.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (tv != null)
    			{
    				tv.setText(trackInfoAlbum);
    				tv.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (vv != null)
    				vv.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (tv != null)
    				tv.setVisibility(View.GONE);
    		}
    		
    		// Show album year, if any
    		vv = trackInfoView.findViewById(R.id.year_heading);
    		line = trackInfoView.findViewById(R.id.year_line);
    		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
    		{
    			if (vv != null)
    				vv.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (tv != null)
    			{
    				tv.setText(trackInfoYear);
    				tv.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (vv != null)
    				vv.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (tv != null)
    				tv.setVisibility(View.GONE);
    		}

    		// Show shoutcast data, if any
    		vv = trackInfoView.findViewById(R.id.shoutcast_heading);
    		line = trackInfoView.findViewById(R.id.shoutcast_line);
    		tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
    		{
    			if (vv != null)
    				vv.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
    			if (tv != null)
    			{
    				tv.setText(trackInfoShoutcast);
    				tv.setVisibility(View.VISIBLE);
    			}
    		}
    		else
    		{
    			if (vv != null)
    				vv.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (tv != null)
    				tv.setVisibility(View.GONE);
    		}
    		
    		// Show description, if any
    		vv = trackInfoView.findViewById(R.id.description_heading);
    		line = trackInfoView.findViewById(R.id.description_line);
    		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
    		{
    			if (vv != null)
    				vv.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);

    			if (tv != null)
    			{
    				tv.setText(trackInfoDescription);
    				tv.setVisibility(View.VISIBLE);
    				
		    		// Restore the scroll position once the content is laid out.
			    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the text has been laid out.
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							public void run()
							{
			            		scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
    			}
    		}
    		else
    		{
    			if (vv != null)
    				vv.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
    			if (tv != null)
    				tv.setVisibility(View.GONE);
    		}
    	}
    	else if (id == 3)
    	{
    		final AudioItem item = trackInfoItem;
        	if (item != null)
        	{
	   			String path = item.uri;
	        	// Live streams get stream metadata through MetadataTask unless this URI just came
	        	// back empty.
	        	if (item.type.isLive())
	        	{
		   			// It's a stream. Obtain and display metadata
			    	if (isNewHtml(path))
			    	{
				    	trackInfoItem = item;
						MetadataTask t = new MetadataTask(
							new MetadataTask.ResultListener()
			        		{
								public void onResult(StreamMetadata md)
								{
				                    showTrackInfo(item, md);
								}
			        		});

						trackInfoTask = t;
					   	t.execute(item.uri);
					}
			    	else
			    	{
			    		showTrackInfo(item, StreamMetadata.empty());
					}
	        	}
	        	else
	        	{
			    	trackInfoItem = item;

	        		// Non-live tracks read file metadata and wrap it as StreamMetadata for
	        		// showTrackInfo.
	        		TrackInfoTask.Listener tt =
    					new TrackInfoTask.Listener()
	            		{
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, new StreamMetadata(info));
							}			        			
	            		};
	        		// Assets are opened relative to the playlist folder. Example: folder "music"
	        		// and URI "a.mp3" give "music/a.mp3".
	        		if (item.isAsset())
	        		{
		        		AssetInfoTask task = new AssetInfoTask(tt);
						trackInfoTask = task;
		        		try
		        		{
			            	String uri = path;
					        String assetPath = (playlist != null) ? playlist.folder : null;
					        if ((assetPath != null) && !"".equals(assetPath))
					        {
					        	assetPath += "/";
					        	assetPath += uri;
					        	uri = assetPath;
					        }
						   	task.execute(getAssets().openFd(uri));
						}
		        		catch (IOException e)
		        		{
		        			// On failure the task is dropped and the dialog removal and toast are
		        			// posted to the UI thread.
		        			e.printStackTrace();
		    				trackInfoTask = null;
					    	trackInfoItem = null;
			        		if (handler != null)
			        		{
					    		handler.post(new Runnable()
					    		{
					    			public void run()
					    			{
					    				removeDialog(3);
					    				trackInfoItem = null;
					    				Toast.makeText(Audio173285.this,
					    						R.string.unable_to_access_track_info,
					    						Toast.LENGTH_LONG).show();
					    			}
					    		});
			        		}
		                }
	        		}
	        		else
	        		{
	        			RemoteInfoTask task = new RemoteInfoTask(tt);
	        			trackInfoTask = task;
	        			task.execute(item.uri);
	        		}
	        	}
        		return;
        	}

            // Here if there is no item to get info for
        	if (handler != null)
        	{
	    		// An item of null means there is nothing to fetch, so the progress dialog is
	    		// removed with a toast.
	    		handler.post(new Runnable()
	    		{
	    			public void run()
	    			{
			        	removeDialog(3);
	    				trackInfoItem = null;
		        		Toast.makeText(Audio173285.this,
			            		R.string.unable_to_determine_stream_type,
			            		Toast.LENGTH_LONG).show();
	    			}
	    		});
        	}
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode in its submenu
    	MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeItem != null)
    	{
	    	SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
	        if (shuffleModeSubmenu != null)
	        {
		    	ShuffleMode shuffleMode = getShuffleMode();
		    	MenuItem item = shuffleModeSubmenu.findItem(
		        		shuffleMode == ShuffleMode.SEQUENTIAL ?
	        			R.id.shuffle_mode_off : R.id.shuffle_mode_on); 
		        if (item != null)
		    	    item.setChecked(true);
	        }
    	}    	

        // Check the current repeat mode in its submenu
    	MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    	if (repeatModeItem != null)
    	{
	    	SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
	        if (repeatModeSubmenu != null)
	        {
		    	RepeatMode repeatMode = getRepeatMode();
		    	int resId;
		    	// Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		    	switch (repeatMode)
		    	{
		    	case OFF:
		    	default:
		    		resId = R.id.repeat_mode_off;
		    		break;
		    	case ONE_TRACK:
		    		resId = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS:
		    		resId = R.id.repeat_mode_all;
		    		break;
		    	}
		    	
		    	MenuItem item = repeatModeSubmenu.findItem(resId); 
		        if (item != null)
		    	    item.setChecked(true);
	        }
    	}    	

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
    protected void onRestart()
    {
    	// An expandable playlist is re-expanded or reloaded according to the last status the
    	// manager recorded.
    	super.onRestart();
    	
        // Reload or expand the playlist depending on what the playlist manager last did
    	if (playlistExpandable)
    	{
            AdHelper.resume();
            PlaylistStatus status =
            	Audio173285_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    			refreshPlaylist();
    		else if (status == PlaylistStatus.SAVED)
    			loadPlaylist(24 * 60 * 60 * 1000L);
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
    	super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated rather than finished; onPause clears it.
        retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        // Saves the track info fetch, dialog state and scroll, progress and menu flags, and title
        // text, which onCreate reads back.
        super.onSaveInstanceState(savedState);
    	
    	if (trackInfoItem != null)
    	{
    		// Track info was being fetched
    		savedState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}

    	savedState.putString("LastBad7Html", lastBadHtml);

    	// Save whether dialog is open, its scroll position and the data it contains.
    	savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && (trackInfoView != null))
    	{
        	View sv = trackInfoView.findViewById(R.id.scrollview);
        	if (sv != null)
        	{
        		// The live scroll offset is read here because the dialog view is rebuilt after
        		// recreation.
        		trackInfoScrollY = sv.getScrollY();
        		savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
    	}
    	savedState.putString("TrackInfoTitle", trackInfoTitle);
    	savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedState.putString("TrackInfoArtist", trackInfoArtist);
    	savedState.putString("TrackInfoYear", trackInfoYear);
    	savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedState.putString("TrackInfoDescription", trackInfoDescription);

	    savedState.putBoolean("StartProgressWhenActionReady", progressPending);
	    savedState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedState.putString("StatusText", statusText);
    }

    /**
     * Service connection for the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
		// Takes the service from the binder, syncs the seek bar and blinker, then reconciles
		// playlists: if the service's non-empty playlist is the same as ours, its object replaces
		// ours in the field and adapter; if the service has none or an empty one, ours is given to
		// it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Blink the time display if the service is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
            	if (blinker != null)
            		blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                	if (playlist.isSameAs(servicePlaylist))
                	{
                		// Use the service's playlist object
	            		playlist = servicePlaylist;
		                audioService.startPosition = 0;
		                audioService.setAutoPlay(false);
	            		PlaylistAdapter adapt = (PlaylistAdapter)
	            			recyclerView.getAdapter();
	            		if (adapt != null)
	            			adapt.setPlaylist(servicePlaylist);
                	}
                }
                else
                {
            		audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
                }
            	// A pending auto-load starts track 0 once the service is available.
            	if (autoLoadPending)
            	{
            		playTrack(0);
            		autoLoadPending = false;
            	}
            }
            
            // Reset shuffle and repeat indicators
    		updateShuffleIndicator(getShuffleMode());
    		updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
    };

	/**
	 * Service connection for the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The cache service is asked for this activity's cache file as soon as it connects.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio173285_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag and loader are cleared; cacheService keeps its reference.
			cacheBound = false;
			pendingLoader = null;
		}
	};

    @Override
    protected void onStart()
    {
    	// Binds the audio service unless bound or binding, registers the three receivers if
    	// absent, and refreshes the seek bar.
    	super.onStart();
    	
    	playMode = PodcastPreferences.getDefaultPlayMode(this);
    	    	    	
	    // The START intent carries player type 0 and binds with BIND_AUTO_CREATE.
	    if (!serviceBound && !serviceBinding)
	    {
			serviceBinding = true;

			Intent startServiceIntent = new Intent(
            		"com.mivorio.dev640835.app634878.audio.action.START", null,
				    this, AudioService.class);
        	startServiceIntent.putExtra(
        			"com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
	        bindService(
	        		startServiceIntent,
	        		audioConnection,
	        		Context.BIND_AUTO_CREATE);
	    }

	    // Receivers are created only when null; onStop unregisters them and sets them back to
	    // null.
	    if (audioServiceReceiver == null)
	    {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
	    }

	    if (ringtoneReceiver == null)
	    {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
	    }

	    if (playlistManagerReceiver == null)
	    {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
    	}
	    
   	    updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
    	// Saves the playlist unless the manager is already saving, cancels the cache sync,
    	// unbinds, unregisters receivers and drops cached views.
    	super.onStop();
		                
        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable &&
        	!Audio173285_PlaylistManager.isSaving(this))
        {
	        savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
	    // Only a binding that was started, completed or still pending, is undone. unbindService on
	    // a connection that was never bound throws IllegalArgumentException.
	    if (serviceBound || serviceBinding)
	    {
			unbindService(audioConnection);
	    	serviceBound = false;
	    	serviceBinding = false;
	    }

        if (audioServiceReceiver != null)
    	{
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
	    
    	if (ringtoneReceiver != null)
    	{
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
	    
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Reset views that are looked up again when needed
		trackTitleView = null;
		// Nulling seekBar makes progressUpdater stop rescheduling itself.
		seekBar = null;
		hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
        
    /**
     * Looks up the bar again, then when this playlist is the service's enables it and sets max,
     * position, time labels and title from the service. While playing it posts progressUpdater for
     * one second later, and each call adds another post.
     */
    private void updateSeekBar()
    {
		// Update current time and update it at 1-sec intervals while playing
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
        	if ((audioService != null) && isCurrentPlaylistPlaying())
            {
            	// Playing current playlist - allow user to move through it
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                	seekBar.setMax(audioService.getDuration());

                	if (trackTitleView == null)
                		setTrackTitle(audioService.getNowPlayingText());

			    	int pos = audioService.getPosition();
			    	// -1 means the service has no position; the bar and time reset to zero.
			    	if (pos != -1)		// position available
			    	{
			    		seekBar.setProgress(pos);
			    		setCurrentTime(TimeFormatter.format(pos));
			    	}
			    	else
			    	{
			    		seekBar.setProgress(0);
			    		setCurrentTime("0:00");
			    	}

			    	pos = audioService.getDuration();
			    	if (pos != -1)		// duration available
			    		setTotalTime(TimeFormatter.format(pos));
			    	else
			    		setTotalTime("0:00");			    	

			    	if (audioService.isPlaying())
	            	{
	            		seekBar.postDelayed(progressUpdater, 1000L);
	            	}
                }
                else
				{
                	seekBar.setProgress(0);
				}
            
            	// A new Seeker is attached each time so drags seek the service.
            	seekBar.setOnSeekBarChangeListener(new Seeker());
    			updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A bar for a playlist the service does not play is disabled so it cannot seek.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Return whether system settings can be written (always true before Android 6.0).
     */
    private boolean canWriteSettings()
    {
		// Before Android 6.0 there is no runtime write settings permission, so this returns true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
	          	Settings.System.canWrite(this) : true;
    }

    /**
     * Created lazily by showToast and reused.
     */
    private Toast toast = null;

    /**
     * Blinks the current time while playback is paused
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
		@Override
		public void run()
		{
			// Each tick flips the time between visible and invisible.
			if (currentTimeView != null)
			{
	        	if (blinkVisible)
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	else
	        		currentTimeView.setVisibility(View.INVISIBLE);
            	
	        	blinkVisible = !blinkVisible;
			}
		}
    });

	/**
     * Runnable that updates the seek bar every 1 sec while the player is active
     */
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself every second while the service plays; when playback stops, the service is
		// gone or seekBar is null, it stops rescheduling and the loop ends.
		@Override
		public void run() 
		{
			if (audioService != null)
			{
		    	if (seekBar != null)
		    	{
			    	int pos = audioService.getPosition();
			    	if (pos != -1)
			    	{
			    		seekBar.setProgress(pos);
			    		setCurrentTime(TimeFormatter.format(pos));
			    	}
			    	else
			    	{
			    		seekBar.setProgress(pos);
			    		setCurrentTime("0:00");
			    	}
			    	if (audioService.isPlaying())
		    		{
		    			seekBar.postDelayed(progressUpdater, 1000L);
		    		}
		    	}
    		}
		}
	};
}
