/*
 * A Runnable that opens the Audio152811 track info dialog for one item without running a lookup.
 * It writes the activity's track info fields in the same order as the track info listener.
 */
package com.beldatec.suara.hobby;

final class Audio152811_TrackInfoUpdater implements Runnable
{
  final Audio152811 activity;
  final AudioItem item;

  Audio152811_TrackInfoUpdater(Audio152811 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Has the same outcome as a track info callback with null info: only the item's title and
   * description are shown, and the other fields are blanked.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The task and item references are cleared just as when a lookup finishes, so both routes
    // leave the same state behind.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
