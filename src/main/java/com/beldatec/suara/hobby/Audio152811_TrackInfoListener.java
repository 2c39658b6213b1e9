/*
 * Takes the finished track info lookup for one Audio152811 item and fills the activity's track
 * info fields from the item and the result. It then opens dialog 2, which reads those fields.
 */
package com.beldatec.suara.hobby;

final class Audio152811_TrackInfoListener implements TrackInfoListener
{
  final Audio152811 activity;
  final AudioItem item;

  Audio152811_TrackInfoListener(Audio152811 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * The title and description always come from the item. With null track info, artist, album and
   * year are blanked.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    // The finished task and item references are cleared before the fields are replaced.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // This path has no Shoutcast data, so any earlier Shoutcast text is cleared.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll offset starts again at 0 for every newly shown item.
    this.activity.trackInfoScrollY = 0;
    // All track fields and the flag are set before showDialog(2), so the dialog sees the new
    // values.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
