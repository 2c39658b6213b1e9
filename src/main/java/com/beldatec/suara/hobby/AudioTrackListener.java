/*
 * Passes the outcome of a stream-information request for one item back to the activity. Results go
 * to showTrackInfo, and only some errors keep the returned HTML.
 */
package com.beldatec.suara.hobby;

/**
 * A handler called when stream information has been received, or reading it has failed.
 */
final class AudioTrackListener implements RemoteInfoTask2.ResultListener {
    private final AudioItem item;
    private final Audio152819 activity;

    AudioTrackListener(Audio152819 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(ShoutcastInfo actualStreamInfo) {
        activity.showTrackInfo(item, actualStreamInfo);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Every other code is dropped without
        // a record.
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        default:
            break;
        }
        
    }
}
