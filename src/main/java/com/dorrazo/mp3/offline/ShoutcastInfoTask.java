package com.dorrazo.mp3.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page "7.html" of the SHOUTcast server of a stream URL (same host and port).
 * Its body holds "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle". A failed fetch gives ShoutcastInfo.empty(). The item handed back carries the stream
 * URL as URI and title, as the server gives no station name.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uris[0];
        builder.title = uris[0];
        builder.type = AudioItem.AudioItemType.LIVE_STREAM;
        shoutcastInfo = ShoutcastInfo.empty();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server sends the page, rather than the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                String page = out.toString("UTF-8");
                int start = page.indexOf("<body>") + "<body>".length();
                String[] fields = page.substring(start, page.indexOf("</body>", start)).split(",", 7);
                shoutcastInfo = new ShoutcastInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                        Integer.parseInt(fields[5]), fields.length > 6 ? fields[6] : "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return builder.build();
    }
}
