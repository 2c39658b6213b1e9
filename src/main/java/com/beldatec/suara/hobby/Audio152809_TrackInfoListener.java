/*
 * Listens for the end of a track info lookup started by Audio152809 for one item. It moves the
 * result into the activity's track info fields and then opens the track info dialog. The item is
 * fixed at construction, so a late result still applies to the item it was made for.
 */
package com.beldatec.suara.hobby;

final class Audio152809_TrackInfoListener implements TrackInfoListener
{
    final Audio152809 activity;
    final AudioItem item;

    Audio152809_TrackInfoListener(final Audio152809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The null case blanks artist, album and year so values from an earlier item are not shown.
     * All fields are set before the track info dialog is shown, so the dialog reads them.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed before the fields change.
        this.activity.removeDialog(Audio152809.DIALOG_GETTING_TRACK_INFO);
        // The finished task and its item are cleared on the activity before any field is
        // overwritten.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path never carries Shoutcast data, so any previous Shoutcast text is cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each newly shown item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio152809.DIALOG_TRACK_INFO);
    }
}
