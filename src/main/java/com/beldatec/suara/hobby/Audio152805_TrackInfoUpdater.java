/*
 * A Runnable that shows the track info dialog for an Audio152805 item without any lookup result.
 * It fills the same owner fields, in the same order, as the track info listener's null case.
 */
package com.beldatec.suara.hobby;

/**
 * Shows the item's title and description, with artist, album, year and Shoutcast info always
 * blank.
 */
final class Audio152805_TrackInfoUpdater implements Runnable {
	final Audio152805 owner;
	final AudioItem item;

	Audio152805_TrackInfoUpdater(Audio152805 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio152805.DIALOG_GETTING_TRACK_INFO);
		// The task and item references are cleared first, as when a lookup finishes.
		owner.metadataTask = null;
		owner.pendingItem = null;

		// ITEM:
		owner.trackInfoTitle = item.title;

		// TRACK INFO:
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		// SHOUTCAST INFO:
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// SHOW THE INFO...
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio152805.DIALOG_TRACK_INFO);
	} // end run
}
