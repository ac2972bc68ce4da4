package com.dorrazo.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...). A request
 * without an action is a download; CANCEL stops the running or a queued download of FROM_URI.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.dorrazo.mp3.offline.FileDownloader.action.CANCEL";

    /**
     * URIs whose cancel arrived: the download sees the mark while it runs or when its turn comes.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.dorrazo.mp3.offline.extra.FROM_URI");
        // The cancel request is queued after the download it cancels; a mark still left here
        // found no download and must not cancel a later one.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        if (cancelled.remove(fromUri)) {
            send(reply(intent, "CANCELLED"));
            return;
        }

        File file = new File(intent.getStringExtra("com.dorrazo.mp3.offline.extra.TO_PATH"));
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dorrazo.mp3.offline.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.error_download_http, code, fromUri));
            String type = connection.getContentType();
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dorrazo.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException(getString(R.string.error_download_type, type, fromUri));

            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        file.delete();
                        send(reply(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress at most twice a second, the first chunk always.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        send(reply(intent, "PROGRESS")
                                .putExtra("com.dorrazo.mp3.offline.extra.PROGRESS_BYTES", done)
                                .putExtra("com.dorrazo.mp3.offline.extra.TOTAL_BYTES", total));
                    }
                }
            }
            send(reply(intent, "DOWNLOADED"));
        }
        catch (IOException e) {
            file.delete();
            send(reply(intent, "ERROR").putExtra("com.dorrazo.mp3.offline.extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent reply(Intent request, String what)
    {
        Intent msgintent = new Intent("com.dorrazo.mp3.offline.FileDownloader.broadcast." + what);
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        msgintent.putExtras(request);
        return msgintent;
    }

    private void send(Intent msgintent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgintent);
    }
}
