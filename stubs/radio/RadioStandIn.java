// A stand-in for the stations' Shoutcast servers, written for this project (not part of the app).
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves on 127.0.0.1: endless generated audio at /stream/NAME (8 kHz 8-bit mono WAV, one listener
 * per open connection), the two mix streams as /glam.pls and /glam.m3u, short WAV files at
 * /files/NAME.wav, and the Shoutcast v1 status page /7.html computed from its own connections.
 * Run alone with {@code java stubs/radio/RadioStandIn.java [port]} (default 8765), or in process
 * with {@link #start(int)}.
 */
public final class RadioStandIn {
    /** Samples per second; one byte each, so the bitrate is 64 kbps. */
    static final int RATE = 8000;
    /** Listeners served at once; more are refused with 503. */
    static final int MAX_LISTENERS = 32;
    /** A stream is closed after ten minutes. */
    static final long STREAM_MILLIS = 600000L;
    /** The tones played in turn, 20 seconds each, by every stream. */
    static final String[] NOTES = { "C4", "E4", "G4", "A4" };
    static final int[] HERTZ = { 262, 330, 392, 440 };

    private static HttpServer server;
    private static int port;
    private static int listeners;
    private static int peakListeners;
    private static final Set<String> addresses = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        System.out.println(start(p) ? "Radio stand-in on http://127.0.0.1:" + p + "/" : "Port " + p + " is taken");
    }

    /**
     * Starts serving on the port once; later calls do nothing. Returns false when the port was
     * taken already (by a stand-in started by hand or from another class loader).
     */
    public static synchronized boolean start(int p) {
        if (server != null) {
            return true;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
            s.createContext("/stream/", RadioStandIn::stream);
            s.createContext("/glam.pls", e -> send(e, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1="
                    + url("mix1") + "\nTitle1=Glam Mix A\nLength1=-1\nFile2=" + url("mix2")
                    + "\nTitle2=Glam Mix B\nLength2=-1\nVersion=2\n"));
            s.createContext("/glam.m3u", e -> send(e, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Glam Mix A\n"
                    + url("mix1") + "\n#EXTINF:-1,Glam Mix B\n" + url("mix2") + "\n"));
            s.createContext("/files/", RadioStandIn::file);
            s.createContext("/7.html", e -> send(e, "text/html", status()));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "radio-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            port = p;
            return true;
        } catch (BindException e) {
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String url(String name) {
        return "http://127.0.0.1:" + port + "/stream/" + name;
    }

    /** The tone of this moment: an index into NOTES and HERTZ. */
    private static int note() {
        return (int) (System.currentTimeMillis() / 20000 % NOTES.length);
    }

    /** CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE; status 1 while serving. */
    private static synchronized String status() {
        int n = note();
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + addresses.size()
                + "," + RATE * 8 / 1000 + ",Glam tone " + NOTES[n] + ", " + HERTZ[n] + " Hz</body></html>";
    }

    private static synchronized boolean join(HttpExchange exchange) {
        if (listeners == MAX_LISTENERS) {
            return false;
        }
        peakListeners = Math.max(peakListeners, ++listeners);
        addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        return true;
    }

    private static synchronized void leave() {
        listeners--;
    }

    private static void stream(HttpExchange exchange) throws IOException {
        if (!join(exchange)) {
            send(exchange, 503, "text/plain", "Server full");
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            for (long sample = 0; System.currentTimeMillis() < end; sample += RATE / 10) {
                out.write(tone(sample, RATE / 10));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone.
        } finally {
            leave();
        }
    }

    /** Two seconds of the current tone as a complete WAV file. */
    private static void file(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith(".wav")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write(wavHeader(2 * RATE));
        wav.write(tone(0, 2 * RATE));
        send(exchange, 200, "audio/x-wav", wav.toByteArray());
    }

    private static byte[] wavHeader(int dataBytes) {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(h, 36 + dataBytes, 4);
        h.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(h, 16, 4);
        writeInt(h, 1, 2);        // PCM
        writeInt(h, 1, 2);        // mono
        writeInt(h, RATE, 4);
        writeInt(h, RATE, 4);     // bytes per second
        writeInt(h, 1, 2);        // block align
        writeInt(h, 8, 2);        // bits per sample
        h.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(h, dataBytes, 4);
        return h.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i));
        }
    }

    /** count unsigned 8-bit samples of the current tone, from sample number first on. */
    private static byte[] tone(long first, int count) {
        double step = 2 * Math.PI * HERTZ[note()] / RATE;
        byte[] samples = new byte[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (byte) (128 + 60 * Math.sin(step * (first + i)));
        }
        return samples;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
