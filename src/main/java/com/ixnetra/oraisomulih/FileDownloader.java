/*
 * The work is split between the main thread and the service's single worker thread. onStartCommand
 * records each cancel at once in the shared cancels map, and onHandleIntent runs downloads in
 * arrival order, checking that map before starting and before each write. Every broadcast carries
 * all of the request's extras, so listeners can match events to a download by FROM_URI and
 * TIMESTAMP. A CANCEL intent also passes through the queue. Its removal of the mark only succeeds
 * if the stored timestamp still matches, so a newer cancel stored meanwhile stays in place.
 */
package com.ixnetra.oraisomulih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's
 * extras. An HTTP error status or a content type in UNACCEPTABLE_MIME_TYPES is an ERROR. A
 * cancelled or failed download removes its partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * The TIMESTAMP of the latest CANCEL for each uri. A download of that uri requested no later
     * is cancelled, whether it runs or waits in the queue.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any onStartCommand or onHandleIntent, so send can always
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    @SuppressWarnings("deprecation")
    public FileDownloader() {
        // The name given to IntentService becomes the name of its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here on the main thread because the worker thread may be busy with the
     * download it cancels. The intent still goes to the queue, where onHandleIntent drops its mark
     * once the downloads queued before it are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ixnetra.oraisomulih.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
            if (uri != null) {
                // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which cancels every request
                // for that uri until the mark is dropped.
                cancels.put(uri, intent.getLongExtra("com.ixnetra.oraisomulih.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // Passing the CANCEL on queues it behind the downloads already waiting, so its mark lasts
        // until those have been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
        if ("com.ixnetra.oraisomulih.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uri != null) {
                // The two-argument remove deletes the mark only if it still holds this CANCEL's
                // timestamp, so a later CANCEL stored by onStartCommand while this one waited is
                // kept. Since the queue is first in, first out, requests queued after this CANCEL
                // then run normally.
                cancels.remove(uri, intent.getLongExtra("com.ixnetra.oraisomulih.extra.TIMESTAMP", Long.MAX_VALUE));
            }
            return;
        }
        // A request still waiting in the queue when its CANCEL arrived is answered with CANCELLED,
        // with no DOWNLOADING event and no network access.
        if (isCancelled(intent)) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);

        // TO_PATH must be set, because new File(null) throws NullPointerException.
        File file = new File(intent.getStringExtra("com.ixnetra.oraisomulih.extra.TO_PATH"));
        // isWriting tells the cleanup below whether the target file may have been created or
        // truncated. A failure before that point leaves any existing file at TO_PATH untouched.
        boolean isWriting = false;
        boolean isCancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.ixnetra.oraisomulih.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the status and content type are known before
            // any body is read.
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg". A missing header becomes the empty string, which the list can also
            // contain.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.ixnetra.oraisomulih.extra.UNACCEPTABLE_MIME_TYPES");
            // The status is checked first, so an error page of an unacceptable type is reported by
            // its status.
            if (status < 200 || status >= 300) {
                error = "HTTP " + status + " " + connection.getResponseMessage() + ": " + uri;
            }
            else if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                error = "Unacceptable content type " + type + ": " + uri;
            }
            else {
                long total = connection.getContentLength();
                // About a hundred PROGRESS events a download, one a megabyte when the size is unknown.
                long step = (total > 0) ? Math.max(total / 100, 8192) : (1 << 20);
                InputStream in = connection.getInputStream();
                isWriting = true;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    long reported = 0;
                    int count;
                    // read returns -1 at the end of the body. A zero-count read writes nothing,
                    // and the loop goes on.
                    while ((count = in.read(buffer)) >= 0) {
                        // The check comes before each write, so a CANCEL stored by onStartCommand
                        // stops the download within one buffer of data.
                        if (isCancelled(intent)) {
                            isCancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        current += count;
                        // An event fires once at least one step has arrived since the last event.
                        // The final partial step is not reported, and DOWNLOADED stands for it.
                        if (current - reported >= step) {
                            reported = current;
                            // Progress extras go on a copy, so they don't build up on the request
                            // whose extras are later sent with DOWNLOADED.
                            Intent progress = new Intent().putExtras(intent);
                            progress.putExtra("com.ixnetra.oraisomulih.extra.PROGRESS_BYTES", current);
                            progress.putExtra("com.ixnetra.oraisomulih.extra.TOTAL_BYTES", total);
                            send("PROGRESS", progress);
                        }
                    }
                }
                finally {
                    // Both streams are closed even when a read or write throws, and that
                    // IOException then becomes the error below.
                    out.close();
                    in.close();
                }
            }
        }
        catch (IOException e) {
            // Any I/O failure, including a malformed FROM_URI or a file that can't be opened, is
            // reported as ERROR with the exception's text.
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (error == null && !isCancelled) {
            send("DOWNLOADED", intent);
            return;
        }
        // The file is deleted only once it has been opened for writing.
        if (isWriting) {
            file.delete();
        }
        // A close that throws after a cancel can set both flags, and in that case the cancel wins.
        if (isCancelled) {
            send("CANCELLED", intent);
        }
        else {
            Intent failure = new Intent().putExtras(intent);
            failure.putExtra("com.ixnetra.oraisomulih.extra.ERROR_MESSAGE", error);
            send("ERROR", failure);
        }
    }

    private boolean isCancelled(Intent intent) {
        String uri = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
        Long cancelTime = (uri != null) ? cancels.get(uri) : null;
        // A request without TIMESTAMP counts as 0, so any mark for its uri cancels it. With a mark
        // at 1000, a request stamped 1000 is cancelled and one stamped 1001 is not.
        return (cancelTime != null && intent.getLongExtra("com.ixnetra.oraisomulih.extra.TIMESTAMP", 0) <= cancelTime);
    }

    private void send(String event, Intent extras) {
        // The action is the fixed prefix plus the event name, with the default category added.
        // LocalBroadcastManager delivers it only to receivers in this process.
        Intent intent = new Intent("com.ixnetra.oraisomulih.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        broadcastManager.sendBroadcast(intent);
    }
}
