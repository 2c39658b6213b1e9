package com.beldatec.suara.hobby;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information. Subclasses deliver their callback in
 * onPostExecute, so always on the main thread and never after cancel.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
