package com.beldatec.suara.hobby;

/**
 * Passes Shoutcast lookup results for one item back to the activity.
 */
final class Audio152809$16 implements ShoutcastInfo.ResultListener
{
    final Audio152809 activity;
    final AudioItem item;

    Audio152809$16(final Audio152809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResults(final ShoutcastInfoResults shoutcastInfoResults) {
        Audio152809.access$3300(this.activity, this.item, shoutcastInfoResults);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the HTML on the activity. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
