/*
 * Receives a Shoutcast lookup outcome for an Audio152811 item. A result goes to the activity's
 * showTrackInfo, and an error may only keep the HTML the lookup returned.
 */
package com.beldatec.suara.hobby;

/**
 * Bound to one activity and one item when created.
 */
final class Audio152811_ShoutcastInfoListener implements RemoteInfoTask2.ResultListener
{
  final Audio152811 activity;
  final AudioItem item;

  Audio152811_ShoutcastInfoListener(Audio152811 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    // The item bound at construction travels with the result, so the info is shown for the item
    // that started the lookup.
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int statusCode)
  {
    // Only error codes -3 and -1 store the returned text in lastBadHtml. Other codes are ignored.
    if ((statusCode == -3) || (statusCode == -1))
      this.activity.lastBadHtml = html;
  }
}
