/*
 * Runs once as an AsyncTask. doInBackground fetches and parses the status page on a worker thread
 * and keeps the stream's url and any error code in fields. onPostExecute then reads those fields
 * on the main thread to answer the callback. The fields are written before the result is returned
 * and read only after it, so no other synchronisation is needed.
 */
package com.ixnetra.oraisomulih;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html on the host and port of the live stream's URL it
 * is executed with) and answers the callback with its figures. When the page can't be had the
 * stream's URL is reported with code -1, when it isn't a status page with code -3; either way
 * the answer is TrackResult.empty(). A cancelled fetch never answers.
 */
final class DownloadCallbacks extends AsyncTask<String, Void, TrackResult> implements TrackInfoTask {

    /**
     * Both methods are called on the main thread from onPostExecute. When onError comes, it always
     * comes first, followed by onResult for the same fetch.
     */
    interface DownloadCallback {
        void onResult(TrackResult trackResult);

        void onError(String url, int code);
    }

    private final DownloadCallback callback;
    private String url;
    /**
     * Zero means success. doInBackground sets it to -1 or -3, and only onPostExecute reads it.
     */
    private int errorCode;

    DownloadCallbacks(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        // Only the first url is fetched, and any further arguments are ignored.
        url = urls[0];
        String page;
        try {
            page = readStatusPage(new URL(url));
        } catch (IOException e) {
            errorCode = -1;
            return TrackResult.empty();
        }
        // One line "current,status,peak,max,unique,bitrate,song title", possibly inside html tags;
        // the title may itself hold commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields throws ArrayIndexOutOfBoundsException, and a non-number in the
        // first six throws NumberFormatException. Both count as not being a status page.
        try {
            return new TrackResult(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = -3;
            return TrackResult.empty();
        }
    }

    private static String readStatusPage(URL stream) throws IOException {
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTcast servers answer 7.html only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // An HTTP error status makes getInputStream throw IOException, which reaches
            // doInBackground and becomes code -1.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // Decoding happens only after every byte is read, so a UTF-8 character split across
            // two reads stays whole.
            return body.toString("UTF-8");
        } finally {
            // This runs even when reading throws, so the connection is released on every path.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackResult trackResult) {
        // onError is sent first so the caller knows that the empty result which follows is a
        // failure.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onResult(trackResult);
    }
}
