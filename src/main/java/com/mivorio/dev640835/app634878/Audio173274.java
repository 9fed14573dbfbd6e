/*
 * Drives a screen that lists audio tracks and controls a bound AudioService. onCreate builds the
 * playlist straight from resource arrays, or, for expandable lists, asks the
 * Audio173274_PlaylistManager service to load, expand or save it; the results arrive as broadcasts
 * to PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so the playlist, seek bar and buttons follow
 * playback only between those calls. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local and the service playlist. Context menu entries show track info
 * through background tasks, share tracks and set ringtones after permission checks.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * onCreate registers this activity as the click listener of the transport buttons. refreshAdapter
 * passes it to PlaylistAdapter for three roles, so row clicks reach onItemClick and row context
 * menus reach onCreateContextMenu(ContextMenu, int).
 */
public class Audio173274 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Passed to ResourceNames.getName to build the fallback share text when no track text can be
     * made. This class never assigns it, so it stays -1 unless other code in the package sets it.
     */
    int defaultNameId = -1;

    /**
     * Filled in onServiceConnected from the binder and set back to null only in onDestroy.
     * onServiceDisconnected leaves it in place, so code checks this field for null rather than
     * relying on serviceConnected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceConnected becomes true when the connection callback runs. serviceBinding becomes true
     * as soon as a bind is requested and stays true until onStop, where either flag being set
     * triggers the single unbind. onStart binds only when both are false, which keeps one binding
     * per start.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * Cache service handle, set when cacheServiceConnection connects. The context menu cache
     * actions call it directly when it is present and fall back to starting AudioCacheService with
     * an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private PendingLoader cacheServiceConnectionTarget;
    private boolean cacheServiceBound;

    /**
     * A receiver field is non-null exactly while that receiver is registered. onStart registers
     * only the fields that are null, and onStop unregisters and nulls them, so repeated starts
     * never register a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. PlaylistManagerReceiver replaces it with the manager's
     * results, and onServiceConnected swaps in the service's own instance when both describe the
     * same list, after which index changes reach the service directly.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays call for an expanded playlist. It selects the asynchronous
     * load, expand and save path in onCreate, onRestart and onStop, and it is kept across
     * recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When true, whichever of refreshAdapter or onServiceConnected
     * first has both a playlist and a service starts track 0 and clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared by the next onPause of this
     * instance.
     */
    private boolean retainingInstance;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast creates one Toast lazily and reuses it, so a new mode message replaces the text of
     * the message already on screen.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Toast toast = null;

    /**
     * Views looked up lazily by their setters. onStop clears trackTitleView and seekBar so the
     * next start finds them again, and updateSeekBar sets the title from the service only while
     * trackTitleView is still null.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text passed to setTrackTitleText, recorded even when the view is missing. It is
     * saved in the bundle, shown again in onCreate, and compared with the no_track string to
     * decide when a stop blanks the title.
     */
    private String statusText;

    /**
     * updatePlayPauseButtons shows play and pause one at a time, and it also looks them up if
     * onCreate did not find them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs, and also when
     * needRefresh caused it to be removed. While it is null, startRefreshProgress defers its work
     * through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Color.WHITE is 0xFFFFFFFF, so both fields start as 0xDFFFFFFF, white with alpha 0xDF, and
     * applyColorTheme later replaces them. tintColor marks active controls; themeColor, a
     * secondary text color derived from it, marks inactive shuffle and repeat indicators.
     */
    private int tintColor = Color.WHITE - 0x20000000;
    private int themeColor = Color.WHITE - 0x20000000;

    /**
     * Phase of the blinker: each tick shows the time when this is true, hides it when false, then
     * flips it.
     */
    private boolean blinkOn = false;

    // Toggles the current time text on and off while playback is paused
    @SuppressWarnings("FieldCanBeLocal")
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Until setCurrentTimeText has looked up the view, the tick does nothing and blinkOn
            // keeps its value.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar every second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position. ProgressBar clamps
                    // setProgress(-1) to 0, and the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The runnable reschedules itself 1000 ms later only while the service
                        // reports playing. The loop therefore ends on pause or stop, and
                        // updateSeekBar posts it again when playback resumes.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background color from the toolbar swatch, also applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The track
     * info callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * startProgressWhenReady records a refresh spinner that was requested before the menu existed;
     * onCreateOptionsMenu replays it. needRefresh decides whether the refresh action is kept at
     * all. Both flags go into the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    /**
     * Display rotation captured in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    private static boolean firstLaunch = true;

    /**
     * One static checker shared by every instance; isParentReachable asks it about the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * These flags gate the context menu entries. The three sound entries start false and sharing
     * starts true, and onContextItemSelected checks the same flag again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * onCreateOptionsMenu uses this to choose between pinning the share action to the bar and
     * removing it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Holds a ringtone request across the settings screen, the rationale dialog and the runtime
     * permission prompt. A value of -1 in either field means no request is pending, and each path
     * resets both fields to -1 when it ends or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array resource.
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
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * A background of -1 means there is no swatch color, so the controls bar keeps its color. The
     * text color is passed on as is, and -1 there makes applyColorTheme fall back to the toolbar
     * theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorText)
    {
        if (colorBackground != -1)
        {
            toolbarColor = colorBackground;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(colorText);
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


	/**
	 * The stub must be inflated before the button lookups below. The adapter can be set only once
	 * a playlist exists, which for expandable lists happens later in PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173274_activity_title);

        // These record whether the restored state had the track info dialog open or a lookup
        // pending; the load call below depends on them.
        boolean savedShowingTrackInfo = false;
        boolean savedNotNull = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, which leaves the inflated root with the id from its own
            // layout.
            stub.setInflatedId(-1);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields are filled only while still null; updatePlayPauseButtons repeats the same lazy
        // lookup.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // There is no null check here, so audio_main must contain R.id.recycler. Later code, such
        // as playTrackAt and the receivers, calls recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the state for the info dialogs, the title text and the menu flags. The platform
        // shows managed dialogs again itself, and onPrepareDialog reads these fields when it does.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_TRACK_INFO);
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null)
            {
                savedNotNull = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_SHOUTCAST_INFO);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        }

        pendingRefresh = false;

        // When the manager service is not already working on this playlist, the screen decides
        // here how to build it. Otherwise a load started by an earlier instance will answer
        // through the receiver.
        if (!Audio173274_PlaylistManager.isLoading(this))
        {
            // isExpandable inspects the track types and files arrays. The manager service builds
            // an expandable playlist, so the refresh action is enabled.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173274_track_types, R.array.Audio173274_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age passed to the
                // manager. The age is 0 instead when the restored state had the info dialog
                // showing or a lookup pending.
                loadPlaylist(savedShowingTrackInfo || savedNotNull ? 0L : 24L * 60L * 60L * 1000L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored shuffle and repeat modes and this class name as owner, and are shown
                // at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Audio173274/playlist_634878_640835_173274";
                Playlist.PlaylistExpander loadedBuilder = playlistBuilder.withResources(this, R.array.Audio173274_track_files, R.array.Audio173274_track_titles, R.array.Audio173274_track_descriptions, R.array.Audio173274_track_types);
                loadedBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is still busy with an earlier request. Only a fresh start computes
            // expandability here; after recreation the saved playlistExpandable and needRefresh
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173274_track_types, R.array.Audio173274_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (Audio173274_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Applies theme-based colors now; onToolbarSwatchReady may repaint with swatch colors
        // later.
        applyColorTheme(-1);
    }


    /**
     * A preferredColor of -1 selects the toolbar theme's text color; if that theme attribute does
     * not resolve, tintColor keeps its previous value. Color.WHITE is also -1 as an int, so an
     * opaque white passed in is treated the same as no color. themeColor is then derived from
     * tintColor as a secondary text color.
     */
    private void applyColorTheme(int preferredColor)
    {
        if (preferredColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarThemeResId));
            }
        }
        else
        {
            tintColor = preferredColor;
        }

        themeColor = tintColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            themeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarThemeResId), tintColor);
        }

        // Buttons, track title and time texts get tintColor. The shuffle and repeat indicators get
        // themeColor, which updateShuffleIndicator and updateRepeatIndicator switch back to
        // tintColor for active modes.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(tintColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(tintColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(tintColor);
        }
    }


    /**
     * The first call creates the adapter, with this activity as listener and context menu creator.
     * Later calls only swap the playlist and keep the same adapter.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173274));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the first fully visible row that savePlaylistState stored under
            // "listIndex", or to row 0 if nothing was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int firstVisible = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or is paused on a
            // different playlist; a service playing or paused on this same list is left alone.
            // Once playlist and service both exist, the flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }


    /**
     * Reads "REPEAT_MODE" from the preferences file shared by all mode methods, defaulting to OFF
     * when the key is absent. Enum valueOf throws IllegalArgumentException for a stored name that
     * matches no constant. The playlist, service and OFF fallbacks below apply only when no
     * preference value was produced.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Same scheme as getRepeatMode, using key "PLAYLIST_MODE" and default SEQUENTIAL;
     * setShuffleMode writes this key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Only expandable playlists are touched here. An EXPANDED status re-expands from resources, a
     * SAVED status reloads the saved file with a one-day age limit, and any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio173274_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * The flag is set here and cleared by the next onPause of this instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The empty body means the superclass's onUserLeaveHint is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when the layout
     * manager reports -1 because no row is fully visible), the playback state name and the current
     * index. commit writes synchronously; nothing is written when there is no layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause so that refreshAdapter can restore the scroll position on the next
        // creation.
        savePlaylistState();

        retainingInstance = false;
    }


    /**
     * The playlist object reaches the manager through the static setCurrentPlaylist before the
     * service starts; the intent carries only the action and the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.SAVE", null, this, Audio173274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173274_playlist.json");
        Audio173274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Asks the manager to read the saved file, passing the maximum age in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.LOAD", null, this, Audio173274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173274_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Seeds the manager with an empty playlist that holds only the name, modes and owner, then
     * passes the four resource array ids so the service can build the tracks. SAVE_AFTER_EXPANDING
     * is true, so the expanded list is also written to the playlist file.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173274_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio173274/playlist_634878_640835_173274";
        playlistBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio173274_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173274_track_files);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173274_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173274_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173274_track_types);
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME", "Audio173274_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
        // receiver, or until onStop.
        startRefreshProgress();
    }


    /**
     * True only when both objects exist and the service's playlist isSameAs this one. Most
     * playback UI updates are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


	/**
	 * Cancels a running track info task, with interruption allowed, and forgets the pending item.
	 * onStop has already unbound the service, so only the reference is dropped here.
	 */
	@Override
	protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
	}


    /**
     * Before onCreateOptionsMenu runs, the refresh item does not exist, so the request is stored
     * in startProgressWhenReady and replayed when the menu is built.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }


    /**
     * Clears the spinner and any deferred request, so a later menu creation will not start it.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }


    /**
     * True for a non-null uri that differs from lastBadHtml, the last live stream whose lookup
     * returned no metadata. A repeated request for that stream skips the network task and shows
     * the item's own info.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Looks the seek bar up again on each call, because onStop nulls it. The bar is enabled only
     * while the service plays this playlist; otherwise it is disabled and its values are left as
     * they are.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // With a track loaded, the maximum becomes the service's duration. A position or
                // duration of -1 shows as 0:00; without a track only the progress is reset.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only after onStop or playTrackAt has
                    // cleared trackTitleView; otherwise the broadcasts keep it current.
                    if (trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second updater loop, which stops itself once playback is no
                    // longer running.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only user drags seek, and only if the
                // service still plays this playlist at that moment; the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Unlike updateSeekBar, this keeps an existing seekBar reference and looks one up only when
     * none is held.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }


    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }


    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeView. When it acts, it also
     * forces the time visible, because the last tick may have hidden it.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows the modes read from preferences, not those held by the playlist or the service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * Managed dialogs are created once per id and then reused through showDialog until
     * removeDialog drops them. The track info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill. Its OK button and cancel both clear showingTrackInfo, so it is not
     * reopened after recreation.
     */
    @Override
	protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;

		switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // Cancelling the progress dialog cancels the lookup task with interruption, forgets
            // the item, and removes the dialog so a fresh instance is built for the next request.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

		return dialog;
    }


    /**
     * Runs before each display of a managed dialog. For the info dialog it fills the sections from
     * the trackInfo fields; for the progress dialog it starts the lookup whose result later opens
     * the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fields are filled only while showingTrackInfo is set, so a dialog restored after
                // recreation shows the saved texts.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream statistics and description all follow one
                    // pattern: heading, divider line and text are shown for a non-empty value and
                    // set to GONE otherwise.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the pending layout pass.
                            // trackInfoScrollY is 0 for a new lookup and holds the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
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
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Copied into a final local so the callbacks below refer to this item even if
                // gettingTrackInfoItem changes in the meantime.
                final AudioItem toHandle = gettingTrackInfoItem;
                if (toHandle != null)
                {
                    // Live streams use MetadataTask on the uri. If that uri last returned nothing,
                    // or the uri is null, the info dialog opens at once with empty metadata.
                    if (toHandle.type.isLive())
                    {
                        if (isNewBadHtml(toHandle.uri))
                        {
                            gettingTrackInfoItem = toHandle;
                            MetadataTask.ResultListener rl = new MetadataTask.ResultListener()
                            {
                                @Override
                                public void onResult(StreamMetadata metadata)
                                {
                                    showTrackInfo(toHandle, metadata);
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(rl);
                            trackInfoTask = metadataTask;
                            // Started with the stream uri; its result listener hands the metadata
                            // to showTrackInfo.
                            metadataTask.execute(new String[]{toHandle.uri});
                        }
                        else
                        {
                            // StreamMetadata.empty() makes setTrackInfo show only the item title
                            // and description.
                            showTrackInfo(toHandle, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = toHandle;
                        TrackInfoTask.Listener rl = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(toHandle, new StreamMetadata(info));
                            }
                        };

                        // Non-live items use TrackInfoTask subclasses: assets go through an
                        // AssetFileDescriptor, and other uris through RemoteInfoTask. Both report
                        // to the same listener, which wraps the TrackInfo in a StreamMetadata.
                        if (toHandle.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(rl);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String assetPath = toHandle.uri;
                                // Assets sit under the playlist folder when one is set: folder
                                // "music" and uri "a.mp3" open "music/a.mp3", while a null or
                                // empty folder opens the uri as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws an IOException, such as FileNotFoundException for
                                // a missing asset, which is handled below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the info dialog still opens with
                                // null metadata, so the title and description are shown. Removing
                                // the progress dialog and showing the info dialog are posted to
                                // run after this prepare call returns.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(toHandle, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(rl);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{toHandle.uri});
                        }
                    }
                }
                else
                {
                    // With no item, as after a recreation where none was saved, the progress
                    // dialog is removed on the next loop turn rather than during its own prepare.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
	}


    /**
     * May be called from a task callback, so the task fields are cleared at once and all dialog
     * work is posted to the handler. A live item whose metadata is null or is the
     * StreamMetadata.empty() instance, compared with ==, records its uri in lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (item.type.isLive() && (metadata == null || metadata == StreamMetadata.empty()))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }


    /**
     * With metadata, the title becomes the item title, two line separators and the song title; for
     * example "Radio", a blank line, then "Song". An empty song title leaves the item title alone.
     * Without metadata the stream statistics are cleared.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate, each formatted by its own string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // setTrackInfo always empties artist, album and year, so onPrepareDialog hides those
        // sections; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * These three setters look their views up on first use and keep the reference; a missing view
     * is skipped silently.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }


    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    private void setTrackTitleText(String title)
    {
        // statusText is updated even when the view is missing, so the text survives into the
        // bundle and is shown again on recreation.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }


    /**
     * Binding is asynchronous. updateSeekBar at the end runs before the new connection's callback,
     * finds no service and disables the seek bar; onServiceConnected then calls it again once the
     * service is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The action and the player
        // type extra travel with the bind intent.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev640835.app634878.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register service receivers, but not if they are already registered
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634878.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app634878.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager answers for load, expand, save and errors. The receiver is registered only
        // between onStart and onStop, so answers sent outside that window are not received here.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }


    /**
     * Writes the fields that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise no offset is written and a restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so that the restored progress dialog can restart its
        // lookup in onPrepareDialog.
        AudioItem item = gettingTrackInfoItem;
        if (item != null)
        {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, item);
        }

        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVE_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_SHOUTCAST_INFO, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH, needRefresh);
        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS, statusText);
    }


    /**
     * Only calls super; all custom state is restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Steps run in this order: save an expandable playlist unless a save is already running,
     * cancel the cache task, unbind, unregister every receiver, then drop view references and
     * visual effects so the next onStart rebuilds them.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio173274_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbind from the service
        if (serviceConnected || serviceBinding)
        {
            // Either flag set means a bind was requested, so exactly one unbind matches it. Both
            // flags are reset so onStart binds again.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Unregister service receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these forces updateSeekBar and setTrackTitleText to look the views up again,
        // and lets updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh spinner and clears any deferred request.
        stopRefreshProgress();

        // onServiceConnected starts the blinker again on the next start while paused.
        if (blinker != null)
        {
            blinker.stop();
        }

        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * shareMenuEnabled decides whether the share action is pinned to the bar or removed. The
     * refresh item is kept only when needRefresh is set, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Check marks mirror the stored modes each time the menu opens. Any shuffle mode other than
     * SEQUENTIAL checks "on", and each of the three repeat modes checks its own entry; any other
     * repeat value checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeOnOffMenuItem = shuffleModeSubMenu.findItem(itemId);
                if (shuffleModeOnOffMenuItem != null)
                {
                    shuffleModeOnOffMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeOffSingleAllMenuItem = repeatModeSubMenu.findItem(itemId);
                if (repeatModeOffSingleAllMenuItem != null)
                {
                    repeatModeOffSingleAllMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * A null TelephonyManager is counted as having a phone. Only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and refuses to set ringtones.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * From API 23 on, changing system sounds needs the write-settings grant that
     * Settings.System.canWrite reports. Older versions have no such grant, so the method returns
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }


    /**
     * One listener handles both buttons and switches on its which argument; dismissing the dialog
     * without a button goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Stores the request before asking, so it survives the round trip to the system settings
     * screen. OK opens that screen for this package with request code 50, which onActivityResult
     * answers. Cancel, any other button, and dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingRingtoneType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev640835.app634878"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        });
    }


    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without that permission, a rationale
     * dialog or the system prompt asks for it, using the REQUEST_ type as the request code so
     * onRequestPermissionsResult knows which sound to set. With it, the type maps to its
     * RingtoneManager constant, for example REQUEST_SET_ALARM_SOUND (3) to TYPE_ALARM, and the
     * pending values are cleared.
     */
    private void checkPermissionAndSetRingtone(int type, int position)
    {
        pendingRingtoneType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRingtoneType still holds the type stored above, so this
                                // uses the same request code as the direct request.
                                ActivityCompat.requestPermissions(Audio173274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM_SOUND:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }


    /**
     * Only non-empty parts go in the parentheses, separated by commas: title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)". URL items get the uri appended after a space. Without
     * a title, the uri stands alone. A non-empty result is formatted through listening_to, and an
     * empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // The uri is appended only in the titled branch, because an untitled item's text
                // already is its uri.
                if (item.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }

        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }


    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go to the service only when it plays this playlist;
     * otherwise they move the local index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // setPlaylist runs before the play intent is sent, so the index extra refers
                    // to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app634878.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any stored non-sequential mode
                // counts as on and is switched off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }


    /**
     * Returns handled, or otherwise defers to super. The shuffle items leave handled false, so
     * super also sees them after the mode changes; the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.share:
            {
                String intentText = "";

                // The share text prefers the service's now-playing text, skipped when it equals
                // the no_track string, followed by the uri for shareable items. Without a loaded
                // service track it uses the local current item through buildNowPlayingText; with
                // neither, it uses a generic text built from defaultNameId.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        intentText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable())
                    {
                        if (intentText.length() > 0)
                        {
                            intentText += " ";
                        }

                        intentText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    intentText = buildNowPlayingText(item2);
                }

                if (intentText.length() == 0)
                {
                    intentText = getString(R.string.listening_to, ResourceNames.getName(this, defaultNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so the rebuilt list can restore it.
                savePlaylistState();
                refreshPlaylist();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Empty or null text shows nothing. The single Toast is reused, so quick mode changes update
     * one message instead of queueing several.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * SHUFFLE keeps the current image and uses tintColor. SEQUENTIAL and any other mode reset the
     * shuffle icon and use themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * OFF and any other mode use the plain icon with themeColor, and ONE_TRACK uses the repeat-one
     * icon with tintColor. In ALL_TRACKS the second setColorFilter call replaces the first, so the
     * icon shows tintColor in SRC_IN mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * The mode goes to this playlist and to the service's playlist, which may be a different
     * object. The service copy is reshuffled only when there is no local playlist or
     * hasSameOrder reports a different order. The mode is then stored under "PLAYLIST_MODE" for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeChangedText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The local list is reshuffled on every SHUFFLE request, even when it was already
                // shuffled; SEQUENTIAL changes only the mode field.
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !audioServicePlaylist.hasSameOrder(playlist)))
            {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeChangedText != null && modeChangedText.length() > 0)
        {
            showToast(modeChangedText);
        }
    }


    /**
     * The service receives the mode through its own setter and the local list through its field;
     * after onServiceConnected these may be the same playlist object. The stored "REPEAT_MODE"
     * value is what getRepeatMode returns later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeChangedText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634878.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeChangedText != null && modeChangedText.length() > 0)
        {
            showToast(modeChangedText);
        }
    }


    // Hands the new playlist to the service, keeping the service's current track when the tracks match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.reset();
                // When matches reports the service's list as this activity's playlist (already
                // newPlaylist when called from the receivers), the index search is skipped. Only
                // the playback state is copied below.
                if (!audioServicePlaylist.matches(playlist))
                {
                    // When the service holds a different list, the method returns before
                    // setPlaylist, so the service keeps its own list.
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Keeps the service list's index when the item at that index is still the one
                    // being played. Otherwise it searches newPlaylist for the playing item, first
                    // with indexOf and then by uri. For example, if the old list's item at 4 is no
                    // longer the playing item and that item sits at 2 in newPlaylist, the new
                    // index is 2.
                    int oldIndex = audioServicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }

                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // The playback state is copied even when the index search was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist; it then simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_SHOUTCAST_INFO = "TrackInfoShoutcast";
    private static final String SAVE_STATUS = "StatusText";
    private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids used with showDialog, removeDialog and the create and prepare callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used both as runtime permission request codes and as pendingRingtoneType values. The values
     * 1 to 3 overlap the MENU_ group ids, which form a separate set.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Reads the service instance from the binder and redraws the controls. A paused service
     * restarts the blinker that onStop stopped.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceConnected = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconciles the playlists. A non-empty service list that isSameAs ours replaces ours,
            // so both share index and state and the adapter shows the service's instance; an empty
            // or missing service list receives ours. A different non-empty list is left alone.
            // Autoplay is turned off in both adopting cases.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts track 0 here when refreshAdapter ran before the service
                // was known.
                if (pendingRefresh)
                {
                    playTrackAt(0);

                    pendingRefresh = false;
                }
            }

            // Indicators are refreshed last, after the playlist may have been replaced.
            updateModeIndicators();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes. audioService keeps pointing at the old instance until
            // onDestroy, and onStop still unbinds because serviceBinding remains true.
            serviceConnected = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // On connection the cache service is asked to load its cache file; disconnection
            // clears the bound flag and the loader target.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.requestCache("Audio173274_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheServiceConnectionTarget = null;
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Every action is ignored unless the service is playing this screen's playlist, so broadcasts
     * about another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action))
                {
                    String playerStateName = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");

                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.fromName(playerStateName);
                    if (playerState == null)
                    {
                        return;
                    }
                    switch (playerState)
                    {
                        // Preparing shows the pause button and resets the time to 0:00 before any
                        // position arrives; the title comes from the service's now-playing text.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }

                        // Playing runs updateSeekBar again to set the duration and start the
                        // position loop.
                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        // Stopped resets the position and blanks the title, unless the title
                        // already shows the no_track text.
                        case Stopped:
                        {
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitleText("");
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so they reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when it is absent.
                        int position = intent.getIntExtra("com.mivorio.dev640835.app634878.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String status = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text that arrives
                    // while the service is stopped blanks the title unless the title already shows
                    // no_track; for example, after a stop with title "Song", a new text "Song" is
                    // replaced by "".
                    if (status == null || status.length() == 0)
                    {
                        status = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        status = "";
                    }

                    setTrackTitleText(status);
                }
                else if (!"com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev640835.app634878.broadcast.ERROR".equals(action))
                {
                    // The first test excludes TRACK_CHANGED, which therefore has no effect here.
                    // An ERROR that carries a message shows that message as the title.
                    String error = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev640835.app634878.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Applies the manager's answers. Loaded and expanded playlists replace the local one, take the
     * stored modes, are synced to the service and shown; a failed load falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced. It is false without a
                // service or when the service holds a different list, and true when the service
                // has no list or the same one. A true value therefore implies audioService is
                // non-null for the setPlaylist call below.
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = false;
                }

                // Modes are read before playlist changes, and the stored modes override whatever
                // the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio173274_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is written back through savePlaylist, which also sets it as
                    // the manager's current playlist again.
                    savePlaylist();

                    // syncServicePlaylist may return early without handing the list over; a
                    // service that already held the same list gets the new object directly here.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service shows the blinking time again once the controls are
                    // rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved, so the playlist is expanded from resources.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded playlist, but without the savePlaylist call, because
                // the expand request set SAVE_AFTER_EXPANDING. The spinner stops even when no
                // playlist came back.
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio173274_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if (!"com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name, and valueOf throws for an unknown
                // name. Only ERROR_EXPANDING has an effect, stopping the spinner; PLAYLIST_SAVED
                // is excluded by the first test.
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * The pause button shows only while playing and while the service plays this list; in every
     * other case the play button shows. Once both buttons are found, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist() ? true : false;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return ringtoneTypeName;
    }


    /**
     * Request codes are the REQUEST_ types chosen in checkPermissionAndSetRingtone, and a grant
     * sets that sound for pendingPosition. Denials and unknown codes also end the request, because
     * both pending fields are reset after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }


    /**
     * Code 50 is the one used when opening the write-settings screen. The result code is not
     * consulted; the grant is checked directly, and if present the storage check runs next, which
     * may prompt again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingPosition != -1)
                {
                    checkPermissionAndSetRingtone(pendingRingtoneType, pendingPosition);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Requires mounted external storage. Live streams are refused, and the ringtone type also
     * needs a phone. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app634878.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }


    /**
     * Moves the local index first, even without a service, then takes the row item from the
     * adapter. With both an item and a service, the service gets this playlist with autoplay off
     * and a play intent carrying the index, and trackTitleView is nulled so updateSeekBar
     * refreshes the title. If not connected yet, it binds with the same intent; otherwise the seek
     * bar updates now.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634878.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }


    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. A null item still gets the sound and share entries but no
     * info entry; the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_VIEW_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone())
            {
                menu.add(MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MENU_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Position -1 and unknown groups go to super. The sound entries check the allow flag again,
     * then the write-settings grant, then the storage permission; any of these steps can pause the
     * request in pendingRingtoneType and pendingPosition.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        boolean handled = true;
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case MENU_SET_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_SET_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_SET_ALARM_SOUND:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(REQUEST_SET_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Storing the item before showDialog is what lets onPrepareDialog start the lookup
                // for it.
                case MENU_VIEW_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case MENU_SHARE_TRACK:
                {
                    Intent intent = null;

                    if (shareAllowed)
                    {
	                    if (playlist != null)
                        {
	                    	AudioItem item2 = playlist.getItem(position);
	                    	if (item2 != null)
                            {
		                    	// Builds the same text the share action builds for the current
		                    	// item, with the same generic fallback.
		                    	String intentText = buildNowPlayingText(item2);
		                    	if (intentText.length() == 0)
                                {
		                    		intentText = getString(R.string.listening_to, ResourceNames.getName(this, defaultNameId));
		                    	}

		                    	intent = new Intent(Intent.ACTION_SEND);
		                    	intent.setType("text/plain");
		                    	intent.putExtra(Intent.EXTRA_TEXT, intentText);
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

	                    if (intent != null)
	                    {
	                        startActivity(intent);
	                    }
                    }
                    break;
                }

                case MENU_CACHE_MANAGE_PLAY_NOW:
                    playTrackAt(position);
                    break;

                case MENU_CACHE_MANAGE_PLAY_NOW_FROM_CACHE:
                    playTrackAt(position);
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case MENU_CACHE_MANAGE_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_CACHE_MANAGE_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Resetting progress seeks to 0 for the current track and sets the cached progress
                // of that uri to 0. For other rows it needs the cache service, and the rows are
                // redrawn only when something changed.
                case MENU_CACHE_MANAGE_RESET_PROGRESS:
                    if (audioService != null && playlist != null)
                    {
                        boolean doUpdate = false;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            doUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            doUpdate = true;
                        }

                        if (doUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_CACHE_MANAGE_CANCEL_DOWNLOAD:
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Downloads accept only downloadable, non-live items. A bound cache service
                // downloads directly; otherwise a DOWNLOAD intent starts the service. The autoplay
                // flag is true here and false for the plain download entry.
                case MENU_CACHE_MANAGE_PLAY_AFTER_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent startCache = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCache.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                startCache.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", true);
                                startService(startCache);
                            }
                        }
                    }
                    break;

                case MENU_CACHE_MANAGE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent startCache = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCache.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                startCache.putExtra("com.mivorio.dev640835.app634878.extra.AUTOPLAY", false);
                                startService(startCache);
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when none is bound.
                case MENU_CACHE_MANAGE_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent removeIntent = new Intent("com.mivorio.dev640835.app634878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev640835.app634878.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Context menu group ids, kept apart from the REQUEST_ and DIALOG_ values even where the
     * numbers repeat.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_VIEW_INFO = 6;

    private static final int MENU_CACHE_MANAGE_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_CACHE_MANAGE_DOWNLOAD = 12;
    private static final int MENU_CACHE_MANAGE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CACHE_MANAGE_PLAY_NOW = 14;
    private static final int MENU_CACHE_MANAGE_PLAY_NOW_FROM_CACHE = 15;
    private static final int MENU_CACHE_MANAGE_PAUSE = 16;
    private static final int MENU_CACHE_MANAGE_STOP = 17;
    private static final int MENU_CACHE_MANAGE_RESET_PROGRESS = 18;
    private static final int MENU_CACHE_MANAGE_DELETE = 19;

    /**
     * Cancelled in onStop, with interruption allowed.
     */
    private CacheSyncTask cacheCheckTask;

    private View trackInfoView;

    /**
     * Texts shown by the track info dialog. setTrackInfo fills them, and the bundle keeps them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * showingTrackInfo tells onPrepareDialog to refill the info dialog. gettingTrackInfoItem and
     * trackInfoTask describe a lookup in progress and are cleared when it finishes or is
     * cancelled. lastBadHtml is volatile and holds the last live uri that returned no metadata.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;


    /**
     * Reconciles cache entries with the files on disk and with the service's playback, reading the
     * outer activity's fields on the background thread. The activity field must be set before
     * execute, because doInBackground uses it without a null check. The result is a Boolean
     * telling onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio173274 activity;


        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run.
                boolean keepCached = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrentPlaylist is false. The checks
                    // below then set any PLAYING or STREAMING entry to STOPPED and never apply the
                    // current-track states, so the empty item used here changes nothing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int position = 0; position < size; position++)
                    {
                        // Checked at the top of each row, so cancellation stops the loop between
                        // entries.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    // Drop the cached flag when cached files aren't kept or the file is gone
                                    if (!keepCached || (activity.audioCacheService == null || key == null || key.length() <= 0 || !new File(activity.audioCacheService.getPath(key)).exists()))
                                    {
                                        activity.audioCacheService.setCached(key, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto download on, a QUEUED entry starts downloading if its
                                // item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    // Download
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLive())
                                        {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        // Sync to stopped
                                        CacheItem.CacheItemState newState = CacheItem.CacheItemState.STOPPED;
                                        activity.audioCacheService.setState(key, newState);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it untouched. These writes run even when
                            // contains(key) was false, and they set changed even when the state
                            // was already the same, so the rows redraw on every run during
                            // playback.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        // Sync to streaming
                                        activity.audioCacheService.setState(key, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(key, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags are reconciled.
                    int size = activity.playlist.size();
                    for (int position = 0; position < size; position++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    // Drop the cached flag when cached files aren't kept or the file is gone
                                    if (!keepCached || (activity.audioCacheService == null || key == null || key.length() <= 0 || !new File(activity.audioCacheService.getPath(key)).exists()))
                                    {
                                        activity.audioCacheService.setCached(key, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                    changed = false;
                }
            }

            // Boxed to fit the raw AsyncTask result type.
            return new Boolean(changed);
        }


        @Override
        protected final void onPostExecute(Object arg)
        {
            // A cancelled run skips the redraw; a completed run redraws only when some entry
            // changed.
            Boolean changed = (Boolean) arg;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }


        /**
         * Nothing is undone on cancellation; entries already updated keep their new state.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
