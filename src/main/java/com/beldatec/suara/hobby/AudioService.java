package com.beldatec.suara.hobby;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's player, shared by all pages */
public class AudioService extends Service {

    /** Playback states; the mixed-case names travel as the STATE extra */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
