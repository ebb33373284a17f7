package com.selberia.radioGlam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads the Shoutcast v1 status page /7.html of a stream's server:
 * {@code <body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body>}. Any failure
 * gives {@link StreamInfo#empty()}. The page is asked for with a browser's user agent, as such
 * servers send others the stream instead, and read in short polls so that cancel stops the fetch.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamInfo> {
    private static final int POLL_MILLIS = 250;
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;

    public interface Listener {
        void onStreamInfoLoaded(StreamInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        try (Socket socket = new Socket()) {
            URI stream = new URI(streamUris[0]);
            int port = stream.getPort() != -1 ? stream.getPort() : 80;
            socket.connect(new InetSocketAddress(stream.getHost(), port), TIMEOUT_MILLIS);
            socket.setSoTimeout(POLL_MILLIS);
            OutputStream out = socket.getOutputStream();
            out.write(("GET /7.html HTTP/1.0\r\nHost: " + stream.getHost() + ":" + port
                    + "\r\nUser-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int waited = 0;
            while ((response.size() < MAX_PAGE_BYTES) && (!isCancelled())) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    if ((waited += POLL_MILLIS) >= TIMEOUT_MILLIS) {
                        throw e;
                    }
                    continue;
                }
                if (count < 0) {
                    String text = response.toString("UTF-8");
                    int body = text.indexOf("\r\n\r\n");
                    // The status line reads "HTTP/1.x 200 OK".
                    return (body > 0) && text.startsWith(" 200 ", text.indexOf(' ')) ? parse(text.substring(body + 4)) : StreamInfo.empty();
                }
                response.write(buffer, 0, count);
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            // Unreachable, silent or unknown server.
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfoLoaded(info);
    }

    /**
     * The info in a status page, or empty() when it does not hold seven comma-separated fields
     * whose first six are numbers. The song title is all that follows the sixth comma.
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
