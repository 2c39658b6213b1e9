package com.beldatec.suara.hobby;

/**
 * Bound to one activity and one item when created.
 */
final class Audio152811$16 implements RemoteInfoTask2.ResultListener
{
  final Audio152811 activity;
  final AudioItem item;

  Audio152811$16(Audio152811 paramAudio152811, AudioItem paramAudioItem)
  {
    this.activity = paramAudio152811;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the returned text in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
