package com.selberia.radioGlam;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. The file is written next to TO_PATH and renamed when complete, so TO_PATH
 * only ever holds a whole download. The CANCEL action stops the downloads of its URI that were
 * requested before it.
 */
public class FileDownloader extends IntentService {
    // The time of the latest CANCEL of each URI.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here on the main thread, so a running download sees it at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.selberia.radioGlam.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra("com.selberia.radioGlam.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A CANCEL at or after the request's timestamp stops it.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast of the event that carries the request's extras.
     */
    private static Intent event(Intent request, String name) {
        Intent outgoingIntent = new Intent("com.selberia.radioGlam.FileDownloader.broadcast." + name);
        outgoingIntent.addCategory("android.intent.category.DEFAULT");
        outgoingIntent.putExtras(request);
        return outgoingIntent;
    }

    private void send(Intent outgoingIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            // CANCEL was handled in onStartCommand.
            return;
        }
        String fromUri = intent.getStringExtra("com.selberia.radioGlam.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selberia.radioGlam.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.selberia.radioGlam.extra.TIMESTAMP", 0L);
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        if (isCancelled(fromUri, timestamp)) {
            send(event(intent, "CANCELLED"));
            return;
        }
        // Without OVERWRITE a file already at TO_PATH is the download.
        if (target.exists() && !intent.getBooleanExtra("com.selberia.radioGlam.extra.OVERWRITE", false)) {
            send(event(intent, "DOWNLOADED"));
            return;
        }
        send(event(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.selberia.radioGlam.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim()
                    .toLowerCase(Locale.ROOT);
            List<String> refused = intent.getStringArrayListExtra(
                    "com.selberia.radioGlam.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException(getString(R.string.error_refused_mime_type, mimeType));
            }
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500 || progress == total) {
                        lastReport = now;
                        send(event(intent, "PROGRESS")
                                .putExtra("com.selberia.radioGlam.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.selberia.radioGlam.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                send(event(intent, "CANCELLED"));
                return;
            }
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part);
            }
            send(event(intent, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            send(event(intent, "ERROR").putExtra("com.selberia.radioGlam.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
