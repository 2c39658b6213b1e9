/*
 * Reads an audio asset's tags off the caller's path and hands the result, or null on failure, to
 * the listener given at construction. The caller passes one AssetFileDescriptor, and this class
 * takes ownership and closes it.
 */
package com.beldatec.suara.hobby;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file in the APK assets; execute(AssetFileDescriptor), which it closes */
public class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select just this asset inside the APK file, which the
            // descriptor refers to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot parse yields null, so the listener is still called and
            // receives null.
            return null;
        } finally {
            try {
                retriever.release();
                // The retriever is released before the descriptor is closed, on every path,
                // including after a failed read.
                afd.close();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
