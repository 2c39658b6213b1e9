package com.beldatec.suara.hobby;

/**
 * A runnable that shows the track information dialog with only the item's title and description.
 */
final class AudioInfoUpdater implements Runnable {
    private final AudioItem item;
    private final Audio152819 activity;

    AudioInfoUpdater(Audio152819 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Unlike AudioInfoListener, artist, album, year and Shoutcast are always blank.
        activity.removeDialog(Audio152819.PROGRESS_DIALOG);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio152819.TRACK_INFO_DIALOG);
    }

}
