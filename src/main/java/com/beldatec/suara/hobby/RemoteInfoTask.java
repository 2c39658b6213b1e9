/*
 * Opens a remote file with MediaMetadataRetriever in doInBackground and turns its tags into a
 * TrackInfo. It passes that result, or null on failure, to the listener in onPostExecute.
 */
package com.beldatec.suara.hobby;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file; execute(String url) */
public class RemoteInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map adds no request headers.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs on both paths, and its own failure is swallowed so it cannot replace
            // the returned value.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
