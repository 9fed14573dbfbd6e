/*
 * Runnable that closes dialog 3 and shows dialog 2 for one AudioItem using only the item's title
 * and description, with the other fields blanked, the same as the null-result path of
 * Audio173288$17.
 */
package com.mivorio.dev640835.app634878;

final class Audio173288$18 implements Runnable {
	final AudioItem val$item;
	final Audio173288 this$0;
	
	Audio173288$18(Audio173288 audio173288, AudioItem audioItem) {
		this$0 = audio173288;
		val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoDialog();
		this$0.showDialog(2);
	}
}
