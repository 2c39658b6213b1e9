/*
 * Derives the 7.html status URL from a stream URL, fetches it with HttpURLConnection and parses
 * the comma-separated body into a ShoutcastInfo. doInBackground returns either that object or an
 * Integer code, and onPostExecute branches on the type. Success goes to onResult; a code goes to
 * onError, followed by onResult with an empty info. The streamUrl field carries the URL from
 * doInBackground to onPostExecute so that onError can report it.
 */
package com.beldatec.suara.hobby;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a Shoutcast stream from the 7.html page at the stream's host and port;
 * execute(String streamUrl). Every request ends with exactly one onResult, after an onError on
 * failure.
 */
public class RemoteInfoTask2 extends TrackInfoTask {

    /** Told the stream status; on failure first onError(streamUrl, code), then onResult(ShoutcastInfo.empty()) */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        /**
         * @param html the stream URL
         * @param statusCode -1 page not parseable, -2 I/O error, -3 no status page, else the HTTP status
         */
        void onError(String html, int statusCode);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String streamUrl;

    public RemoteInfoTask2(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        streamUrl = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer 7.html to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any non-200 status, for example 404, is returned unchanged and becomes onError's
            // code.
            if (code != HttpURLConnection.HTTP_OK) return code;
            String type = connection.getContentType();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops at end of stream or once 65536 bytes are held. The size is checked after
                // each read, so up to 65535 + 4096 = 69631 bytes can be kept.
                for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536; ) body.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail.
            Matcher matcher = BODY.matcher(body.toString("ISO-8859-1"));
            // A null content type passes. A non-HTML type, or no body element, gives -3.
            if ((type != null && !type.toLowerCase().startsWith("text/html")) || !matcher.find()) return -3;
            return parse(matcher.group(1).trim());
        } catch (IOException e) {
            return -2;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle; -1 if malformed */
    private static Object parse(String csv) {
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,A, B" gives songTitle "A,
        // B".
        String[] fields = csv.split(",", 7);
        if (fields.length < 7) return -1;
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // fromHtml turns entities and tags in the title into plain text.
            info.songTitle = Html.fromHtml(fields[6]).toString().trim();
            return info;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onResult((ShoutcastInfo) result);
        } else {
            // Every result that is not a ShoutcastInfo is an Integer code from doInBackground.
            listener.onError(streamUrl, (Integer) result);
            listener.onResult(ShoutcastInfo.empty());
        }
    }
}
