package com.beldatec.suara.hobby;

final class Audio152809$17 implements TrackInfoListener
{
    final Audio152809 activity;
    final AudioItem item;

    Audio152809$17(final Audio152809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The null case blanks artist, album and year so values from an earlier item are not shown.
     * All fields are set before showDialog(2) so the dialog reads them.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change.
        this.activity.removeDialog(3);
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
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
