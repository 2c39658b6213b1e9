/*
 * Receives a Shoutcast lookup outcome for one item on behalf of Audio152809. A result is displayed
 * through the activity's showTrackInfo, and an error only may record the returned HTML.
 */
package com.beldatec.suara.hobby;

/**
 * Passes Shoutcast lookup results for one item back to the activity.
 */
final class Audio152809_ShoutcastInfoListener implements RemoteInfoTask2.ResultListener
{
    final Audio152809 activity;
    final AudioItem item;

    Audio152809_ShoutcastInfoListener(final Audio152809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        // The item given at construction is passed along, not anything taken from info, so the
        // result is shown for the item that started the lookup.
        this.activity.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the HTML on the activity. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
