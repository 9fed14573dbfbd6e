/*
 * Base for interstitial ad helpers that runs a caller's pending action at a point chosen by
 * getAdState. showAd stores the action and runs it before loading for IMMEDIATE, or right after
 * loadAd when loading fails or the state is AFTER_SHOW. Subclasses end the cycle with
 * finishAdCycle, which runs the action for ON_CLOSE and ON_CLOSE_OR_ERROR, or with
 * finishAdCycleOnError, which runs it only for ON_CLOSE_OR_ERROR. The class also holds static
 * audio state, which a broadcast receiver updates when playback pauses.
 */
package com.mivorio.dev640835.app634878;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	protected abstract int getAdState();
	
	abstract protected boolean loadAd(Activity activity);
	
	abstract protected boolean isAdReady();
	
	protected void onActivityHook(Activity activity) {
		// no-op by default; subclasses may override
	}
	
	boolean enabled = true;
	
	protected abstract boolean canShowAd(Activity activity);

	public final boolean showAd(Activity activity, Runnable pendingAction) {
		this.pendingAction = pendingAction;
		
		if (getAdState() == ActionTiming.IMMEDIATE) {
			runPendingAction();
			AdHelper.onInterstitialHandled();
		}
			
		boolean result = loadAd(activity);
		
		// getAdState is read again after loadAd, so the state returned at that point decides
		// whether the action runs here.
		if (!result || getAdState() == ActionTiming.AFTER_SHOW) {
			runPendingAction(); 
			AdHelper.onInterstitialHandled();
		}
		
		return result;
	
	}
	
	private Runnable pendingAction;
	
	/**
	 * The action is cleared after it runs, so the first path to reach it runs it and any later
	 * call does nothing.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected final void finishAdCycle() {
		if (getAdState() == ActionTiming.ON_CLOSE || getAdState() == ActionTiming.ON_CLOSE_OR_ERROR) {
			runPendingAction();
		}
		
		AdHelper.onInterstitialHandled();
	}
	
	protected final void finishAdCycleOnError() {
		if (getAdState() == ActionTiming.ON_CLOSE_OR_ERROR) {
			runPendingAction();
		}
		
		AdHelper.onInterstitialHandled();
	}
	
	static boolean started;
	static AudioItem lastItem;
	static boolean resumePending;
	static Context appContext;
	
	private static AudioServiceReceiver audioReceiver;
	
	static void registerAudioReceiver(Context context) {
		// A second call while a receiver is held does nothing, so at most one receiver is
		// registered.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioReceiver = new AudioServiceReceiver(); 
	        context.registerReceiver(audioReceiver, filter);
		}
	}
	
	static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
        	// Unregistering a receiver that is not registered throws IllegalArgumentException. The
        	// field is cleared either way, so a later registerAudioReceiver call creates a fresh
        	// receiver.
        	try {
        		context.unregisterReceiver(audioReceiver);
        	}
        	catch (IllegalArgumentException ex) {
        		new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
        		ex.printStackTrace();
        	}
			audioReceiver = null;
        }
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (intent != null) {
	    		String action = intent.getAction();
		    	if ("com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED".equals(action)) {
		    		String stateStr = intent.getStringExtra("com.mivorio.dev640835.app634878.extra.STATE");
		        	
					// A missing or unknown state name is ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateStr);
					if (state == null) {
						return;
					}
					
					switch (state) {
						case Paused:
							// Only a pause that arrives while resumePending is set records the
							// current item. Recording it clears the flag, so later pauses leave
							// lastItem unchanged.
							if (resumePending) {
								lastItem = intent.getParcelableExtra("com.mivorio.dev640835.app634878.extra.CURRENT_ITEM");
								resumePending = false;
							}
							break;
					}
		    	}
	    	}
	    }
	}
	
	
}
