/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent chooses the path from the intent action:
 * loading goes through loadPlaylist, expanding builds a new playlist from string-array resources
 * with a PlaylistExpander, and saving goes through savePlaylist. Each step records its stage
 * through setStatus, which also persists it so the static getStatus helpers can read it from
 * elsewhere. A successful load or expand is kept in the static currentPlaylist. Cancel requests
 * are handled in onStartCommand, which sets flags on the loader or expander the worker is using.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173275_PlaylistManager extends IntentService
{
	/**
	 * Set by a successful load or expand and by setCurrentPlaylist, and read by the save action,
	 * which saves whatever it holds.
	 */
	private static Playlist	currentPlaylist	= null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * The status is persisted under this file and key so that getStatus can read it through any
	 * ContextWrapper without a service instance.
	 */
	private static final String	PREFS_FILENAME			= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager";
	private static final String	PREF_THE_PLAYLIST_STATUS		= "STATUS";

	public static final String	ACTION_LOAD_PLAYLIST	= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.action.LOAD";
	public static final String	ACTION_EXPAND_PLAYLIST		= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.action.EXPAND";
	public static final String	ACTION_SAVE_PLAYLIST	= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.action.SAVE";
	public static final String	ACTION_CANCEL_PLAYLIST	= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.action.CANCEL";

	public static final String	EXTRA_FILES_RES_ID			= "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= "com.mivorio.dev640835.app634878.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev640835.app634878.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev640835.app634878.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_FILENAME 					= "com.mivorio.dev640835.app634878.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev640835.app634878.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev640835.app634878.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String	BROADCAST_PLAYLIST_EXPANDED	= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_LOADED	= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED 	= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_ERROR			= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.ERROR";
	public static final String	BROADCAST_PLAYLIST_SAVED	= "com.mivorio.dev640835.app634878.Audio173275.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String	EXTRA_PLAYLIST_ID		= "com.mivorio.dev640835.app634878.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS			= "com.mivorio.dev640835.app634878.PlaylistManager.extra.STATUS";

	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel action; the load and expand paths check it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio173275_PlaylistManager() {
		super("Audio173275_PlaylistManager"); }
	
	@Override
	public void onCreate() {
		super.onCreate(); }
	
	/**
	 * onStartCommand runs on the main thread before super queues the intent, so a cancel takes
	 * effect at once instead of waiting behind a running load or expand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action =intent.getAction();

			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// stopSelf asks for the service to stop; onDestroy then also cancels any loader or
				// expander that is still pending or running.
				stopSelf(); } }
		
		return super.onStartCommand(intent, flags, startId); }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 60*60*24*1000 = 86,400,000 ms. The casts keep the product in long
				// arithmetic.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						((long)60 * (long)60 * (long)24 * (long)1000) );	// 24 hrs

				Playlist playlist = null;

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);  // (Note that status may have been changed by loadPlaylist().)

					// Cancellation is checked first, so a cancel that arrives during loading is
					// reported as CANCELLED_LOADING even when a playlist came back.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); }
					else  {
						if (playlist != null) {	// loaded OK
							final Intent activityIntent = new Intent();
							activityIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;								// static so the activity can access it without reloading
							activityIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(activityIntent); }
						else {
							final Intent activityIntent = new Intent();				// load failed
							activityIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set in loadPlaylist() (NOT_FOUND, STALE or ERROR_LOADING)
							// tells the receiver why the load failed.
							activityIntent.putExtra(EXTRA_STATUS, this.status.name());
							activityIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(activityIntent); } } }
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); } }

			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expanding needs an existing currentPlaylist. Its id, title, description,
				// category, author and image carry over, while the tracks come from four
				// string-array resource ids passed in the extras.
				setStatus(PlaylistStatus.EXPANDING); 

				Resources res;
				Playlist playlist = null;
				final Playlist oldPlaylist = currentPlaylist;
				
				String oldPlaylistId = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				boolean save_after_expans = false;
				String filename = null;
				
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save after expanding happens only when the flag extra is true and the
					// filename is not empty.
					save_after_expans = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This snapshot tells the checks after expansion whether the cancellation was
					// already reported here.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)  {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id); }
					else if ((res = this.getResources()) != null)  {
						if ((expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title)) != null)  {
							files = res.getStringArray(files_res_id);
							titles = res.getStringArray(titles_res_id);
							descriptions = res.getStringArray(descriptions_res_id);
							trackTypes = res.getStringArray(track_types_res_id);

							// fill the expander from playlist info rather than from resources
							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
							expander.author = oldPlaylist.author;
							expander.image = oldPlaylist.image;

							// expand takes the four arrays, and build() on its result produces the
							// new playlist.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build(); } }

					// the expander may have been cancelled while it was running

					if (cancelledBeforeExpanding)
					{
						// status and error already reported above
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, oldPlaylistId); }
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, oldPlaylistId); }
					else  // expanded OK
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							final Intent activityIntent = new Intent();
							activityIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;			// static so the activity can access it without reloading
							activityIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(activityIntent);  }

						// The save uses the filename from this same intent and sends its own SAVED
						// or ERROR broadcast after the EXPANDED one.
						if (save_after_expans)
							savePlaylist(playlist, filename); } }
				else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, null); }
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING); 

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the data
	 * is young enough, setting FRESH. Otherwise it sets STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load sets no status here. The loader is stored in the field so that onStartCommand
	 * and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// now is taken before reading, so the time spent loading does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);		// Read from a file
	
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
	
					// A maxAge of 0 or less turns off the age check. A timestamp later than now
					// gives a negative age, which counts as stale. Example with the default
					// 86,400,000: data saved one hour earlier has age 3,600,000 and is FRESH,
					// while data from 25 hours earlier has age 90,000,000 and is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH); }
					else  {
						setStatus(PlaylistStatus.STALE); } }
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING); } }
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); }		catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); } }

        return playlist; }

	/**
	 * Wraps the playlist in a new loader to write it. Replacing the field lets onDestroy see this
	 * loader, and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename))  {	// sanity check. This shouldn't happen.
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null); }
		else  {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)		// should never be null
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent activityIntent = new Intent();
				activityIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
				activityIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(activityIntent); }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING); 
				broadcastError(filename, null); } } }

	/**
	 * Keeps the status in memory for broadcasts and onDestroy, and persists it for getStatus.
	 * commit writes synchronously, so readers see the new value once this method returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{ 
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) 
			{
				editor.putString(PREF_THE_PLAYLIST_STATUS, status.name());
				editor.commit(); } } }

	/**
	 * The broadcast carries the current status name so the receiver can tell which stage failed.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent activityIntent = new Intent();
		activityIntent.setAction(BROADCAST_ERROR);
		activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
		activityIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			activityIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			activityIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(activityIntent); }

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper app)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		if ( (prefs = app.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)) != null)
			if (prefs.contains(PREF_THE_PLAYLIST_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_THE_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result; }

	static boolean isExpanding(final ContextWrapper app) {
		return getStatus(app) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(final ContextWrapper app) {
		final PlaylistStatus status = getStatus(app);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(final ContextWrapper app) {
		final PlaylistStatus status = getStatus(app);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

	/**
	 * The loader is not cancelled while the status is SAVING, so a write in progress can finish.
	 * The expander is cancelled in every state.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)	// If SAVING, let it finish!
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy(); }

	/**
	 * Lets other code replace the shared playlist, for example before a save action, which saves
	 * whatever currentPlaylist holds.
	 */
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p; } }
