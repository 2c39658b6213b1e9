package com.beldatec.suara.hobby;

/**
 * A handler called when track information has been received.
 */
final class AudioInfoListener implements TrackInfoListener {
    private final AudioItem item;
    private final Audio152819 activity;

    AudioInfoListener(Audio152819 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and the previous track info reset before the track info
        // dialog is shown again.
        activity.removeDialog(Audio152819.PROGRESS_DIALOG);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With null trackInfo, artist, album and year are blanked, so the dialog still shows the
        // item's title and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio152819.TRACK_INFO_DIALOG);
    }

}
