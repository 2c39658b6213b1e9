/*
 * A Runnable that opens the Audio152809 track info dialog for one item with no lookup result. It
 * leaves the activity in the same state as the track info listener does when it receives null.
 */
package com.beldatec.suara.hobby;

final class Audio152809_TrackInfoUpdater implements Runnable
{
    final Audio152809 activity;
    final AudioItem item;

    Audio152809_TrackInfoUpdater(final Audio152809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * This is the path with no track details. Only title and description come from the item, and
     * the rest is blanked before the track info dialog is shown.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio152809.DIALOG_GETTING_TRACK_INFO);
        // The pending task and item are cleared just as when a lookup completes, so both routes
        // leave the same state.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset and the showing flag are set last before showDialog, so the dialog is
        // built from the new values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio152809.DIALOG_TRACK_INFO);
    }
}
