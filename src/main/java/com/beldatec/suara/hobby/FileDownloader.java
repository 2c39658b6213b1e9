/*
 * Downloads URLs to files one at a time on a single HandlerThread, driven by start intents that
 * carry the URL, the target path and options. Each job gets a cancel flag in a map keyed by cache
 * file name and URL. A later CANCEL intent sets that flag, and the worker checks it between reads.
 * Results go out as local broadcasts named by outcome, and pendingJobs, counted only on the main
 * thread, lets the service stop itself after the last job ends.
 */
package com.beldatec.suara.hobby;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files for AudioCacheService, one at a time on its own worker thread. A Service and
 * not an IntentService, so that its CANCEL action reaches a download while it runs.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.beldatec.suara.hobby.extra.";
    private static final String BROADCAST = "com.beldatec.suara.hobby.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.beldatec.suara.hobby.FileDownloader.action.CANCEL";

    /** Cancel flags of the queued and running downloads, by cache file and URL */
    private final Map<String, boolean[]> downloads = new ConcurrentHashMap<>();
    private HandlerThread worker;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Changed only on the main thread: incremented when a job is queued and decremented by a post
     * back from the worker.
     */
    private int pendingJobs;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        worker = new HandlerThread("FileDownloader");
        worker.start();
        handler = new Handler(worker.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String key = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + "|" + intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            boolean[] cancelled = downloads.get(key);
            if (cancelled != null) cancelled[0] = true;
            // A CANCEL for an unknown key only stops the service when no job is pending.
            stopIfIdle();
        } else if (!downloads.containsKey(key)) {
            final boolean[] cancelled = new boolean[1];
            downloads.put(key, cancelled);
            pendingJobs++;
            handler.post(() -> {
                download(intent, cancelled);
                // Removes this job's own flag; arrays compare by reference, so no other entry is
                // hit.
                downloads.values().remove(cancelled);
                // The count and stopSelf go back to the main thread, which keeps pendingJobs
                // single-threaded.
                new Handler(getMainLooper()).post(() -> {
                    pendingJobs--;
                    stopIfIdle();
                });
            });
        }
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (pendingJobs == 0) stopSelf();
    }

    @Override
    public void onDestroy() {
        // Ends the worker looper; queued jobs that have not started are dropped.
        worker.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Intent request, boolean[] cancelled) {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // A job cancelled while still queued ends without any network access.
        if (cancelled[0]) {
            send(request, "CANCELLED", null);
            return;
        }
        // An existing target counts as downloaded unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(request, "DOWNLOADED", toPath);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is reported as ERROR with its code.
            if (status < 200 || status > 299) {
                send(request, "ERROR", "HTTP " + status);
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off before matching, so "audio/mpeg; charset=UTF-8" is compared
            // as "audio/mpeg", ignoring case.
            String baseType = (type != null) ? type.split(";")[0].trim() : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String mime : refused) {
                    if (mime.equalsIgnoreCase(baseType)) {
                        send(request, "ERROR", "Refused content type " + baseType);
                        return;
                    }
                }
            }
            send(request, "DOWNLOADING", toPath);
            // getContentLength gives -1 when the server sends no length, and that value travels
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            part.getParentFile().mkdirs();
            // Bytes go to toPath + ".part", so a partial file never sits at the target path.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // The loop ends when read returns -1 at end of stream. PROGRESS is sent after
                // every buffer of up to 16384 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled[0]) break;
                    out.write(buffer, 0, n);
                    done += n;
                    sendProgress(request, toPath, done, total);
                }
            }
            if (cancelled[0]) {
                part.delete();
                send(request, "CANCELLED", null);
            } else if (target.exists() || !part.renameTo(target)) {
                part.delete();
                send(request, "ERROR", "Cannot store " + toPath);
            } else {
                send(request, "DOWNLOADED", toPath);
            }
        } catch (IOException e) {
            part.delete();
            // An IOException that follows a cancel is reported as CANCELLED, not ERROR.
            send(request, cancelled[0] ? "CANCELLED" : "ERROR", e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Every broadcast carries the request's cache file name and URL, so receivers can match it to
     * their item.
     */
    private Intent broadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        return intent;
    }

    /** DOWNLOADING and DOWNLOADED carry the path in detail, ERROR its message */
    private void send(Intent request, String what, String detail) {
        Intent intent = broadcast(request, what);
        if ("ERROR".equals(what)) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", detail);
        } else if (detail != null) {
            intent.putExtra(EXTRA + "TO_PATH", detail);
        }
        if ("DOWNLOADED".equals(what)) {
            // Only DOWNLOADED carries the AUTOPLAY flag and intent back to the requester.
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplay = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null) intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(Intent request, String toPath, long done, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
