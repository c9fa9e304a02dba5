/*
 * Runs a loopback HTTP server that re-serves a remote HLS live playlist to a local player. A
 * Session rereads the remote playlist on a timer, fetches pieces ahead of the player on up to two
 * connections, restarts or duplicates stalled fetches, and drops pieces the player has passed. The
 * player reads either a rebuilt playlist with numbered `.ts` pieces or one continuous `stream.ts`.
 * Call `claim` (or the one-argument `start`) first, then `start`; the returned URL carries the
 * generation number, and requests with any other number get 404. Session fields are guarded by the
 * session's monitor, and its `notifyAll` wakes readers waiting for data.
 */
package com.weltedor.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Smooths out stalls on live streams by prefetching playlist pieces ahead
 * of the player, on parallel connections, riding out slow and dropped
 * fetches from the side.
 */
public final class LiveBooster {

    /** Parallel piece fetches at most. */
    static final int MAX_CONNECTIONS = 2;
    /** How many pieces beyond the play position may be prefetched. */
    static final int MAX_AHEAD = 3;
    /**
     * With no `stream.ts` reader and `lastTouch` more than 30 s old, `tick` closes the session and
     * clears it from this instance.
     */
    static final long IDLE_MS = 30_000;

    /** Downloaded piece bytes held at most, 28 MiB. */
    static final long MAX_BYTES = 28L * 1024 * 1024;

    /** Failed attempts after which a piece is given up. */
    static final int PIECE_TRIES = 3;
    static final long STALL_MIN_MS = 3_000;

    /**
     * Read timeout for piece fetches through `fetchInto`. While a piece has rerolls left, a
     * timeout here is counted as a reroll and not as a failed try, and the next fetch resumes from
     * the bytes already held.
     */
    static final int PIECE_READ_TIMEOUT_MS = 3_000;

    /**
     * First length of a single-connection window after a refusal. Each further refusal doubles it
     * up to `SHARED_BACKOFF_MAX_MS`, giving windows of 15, 30, 60 and then 60 s. A successful
     * fetch made while another fetch was running resets it to this value.
     */
    static final long SHARED_BACKOFF_MS = 15_000;
    static final long SHARED_BACKOFF_MAX_MS = 60_000;

    /**
     * Sent as the User-Agent header on every playlist, piece and hedge request.
     */
    static final String USER_AGENT = "Lavf/61.1.100";

    /**
     * Size of one TS packet in bytes. Partial bodies are sent only in whole multiples of it, and
     * every keep-alive packet shifts recorded stream offsets by it.
     */
    static final int TS_PACKET = 188;
    /**
     * An MPEG-TS null packet, written as a keep-alive while the player
     * waits for data.
     */
    static final byte[] NULL_PACKET = nullPacket();

    /**
     * The shortest gap since the last write to the player after which a null packet is written
     * while waiting.
     */
    static final long KEEP_ALIVE_MS = 1500;
    /** Bytes of the first piece that must be there before streaming may start. */
    static final int STREAM_FROM_BYTES = 256 * 1024;

    /** How often a stalled piece fetch may be restarted on a fresh connection. */
    static final int REROLLS = 3;

    /**
     * Every byte starts as 0xFF stuffing, and then the four header bytes are set over the first
     * four.
     */
    private static byte[] nullPacket() {
        byte[] pkt = new byte[TS_PACKET];
        Arrays.fill(pkt, (byte) 0xFF);
        pkt[0] = 0x47;
        pkt[1] = 0x1F;                          // PID 0x1FFF, "no data"
        pkt[2] = (byte) 0xFF;
        pkt[3] = 0x10;                          // no adaptation field,
        return pkt;                             // payload only, counter 0
    }

    /**
     * A limit refusal the provider deliberately hands down, rather than
     * just a failed connection.
     */
    static boolean isLimitRefusal(Throwable e) {
        // `fetchAll` and `fetchInto` signal a bad status with the exact message "HTTP n", and
        // `matches` needs the whole string to match. Only those messages with one of the listed
        // codes count, so timeouts, "cut short" and other status codes are treated as ordinary
        // failures.
        String m = e.getMessage();
        return m != null && m.matches("HTTP (401|403|429|458|503|509|512|513)");
    }

    /**
     * One shared instance, so every session goes through one generation counter and one listening
     * socket.
     */
    private static final LiveBooster INSTANCE = new LiveBooster();

    public static LiveBooster get() {
        return INSTANCE;
    }

    /** A piece of the live playlist. */
    static final class Segment {
        /**
         * Local piece number: the playlist's media sequence plus `seqOffset`, which is also this
         * piece's key in `segs`.
         */
        final long seq;
        final double duration;
        final String url;
        final boolean discontinuity;
        /** The body downloaded so far, kept so a cut-off fetch can resume with a Range request. */
        volatile byte[] partial;
        /**
         * Count of valid bytes in `partial`. It can be smaller than `partial.length` because the
         * buffer grows by doubling.
         */
        volatile int partialLen;
        /**
         * Guarded by the session monitor. `fetch` sets it before starting a task, so `schedule`
         * doesn't start a second regular fetch of the same piece.
         */
        boolean fetching;
        /** Given up after {@link LiveBooster#PIECE_TRIES} failed attempts. */
        boolean failed;
        /** The running fetch was cut on purpose; its failure doesn't count as a try. */
        volatile boolean dropped;
        /** Restarts of the fetch on a fresh connection. */
        int rerolls;
        /**
         * The complete body, set by whichever of the regular or hedge fetch finishes first. Once
         * set, the piece counts as done and its length is included in `heldBytes`.
         */
        byte[] bytes;
        /**
         * Raised only by failed regular fetches that were neither cut on purpose nor a provider
         * refusal during parallel use.
         */
        int tries;
        /** A second fetch of this piece has been started. */
        boolean hedged;
        /**
         * Used by `unstall` to measure how long the fetch has gone without data. `lastDataAt` is
         * zeroed when a fetch starts, so idle time is counted from `startedAt` until the first
         * read.
         */
        long startedAt;
        volatile long lastDataAt;
        /** Connections of the regular fetch and of the hedge fetch. */
        final List<HttpURLConnection> mainConns = new ArrayList<>();
        /**
         * Both lists are locked on themselves by the fetch methods and `disconnectAll`, so one
         * fetch can cut the other's connection from another thread.
         */
        final List<HttpURLConnection> hedgeConns = new ArrayList<>();

        /**
         * Download state starts empty; only the playlist data is fixed here.
         */
        Segment(long seq, double duration, String url, boolean discontinuity) {
            this.seq = seq;
            this.duration = duration;
            this.url = url;
            this.discontinuity = discontinuity;
        }
    }

    /** HLS playlist, as far as needed. */
    static final class Playlist {
        /**
         * Fields stay at 0 or false when the playlist lacks the matching tag.
         */
        long mediaSequence;
        double targetDuration;
        boolean ended;
        /**
         * Each entry holds the URL, the duration as text, and the discontinuity flag as "1" or
         * "0".
         */
        final List<String[]> segments = new ArrayList<>(); // {url, duration, discontinuity}
        String variant;                 // sub-playlist URL on a master playlist
    }

    /** Bumped on every claim or stop; requests for an older generation are refused. */
    private int generation;
    /**
     * The current session or null, guarded by this instance's monitor.
     */
    private Session session;
    /**
     * Created on first use by `listen` and reused by later sessions while it stays open.
     */
    private ServerSocket server;
    /**
     * Runs client handlers, piece fetches, hedges, playlist rereads and connection cuts. The
     * threads are daemon threads, so they don't keep the JVM alive.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "LiveBooster");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts a session for the playlist and waits at most
     * {@code firstByteTimeoutMs} for the first data. Returns the local stream
     * address, or {@code null} if nothing could be started.
     */
    public String start(String m3u8Url, long firstByteTimeoutMs) {
        // Passes 1 as `maxConnections`, so `allowed()` is max(1, min(2, 1)) = 1 and sessions
        // started this way fetch on one connection.
        return start(claim(), m3u8Url, firstByteTimeoutMs, 1);
    }

    /** Closes any running session and returns a new generation for {@link #start(int, String, long, int)}. */
    public synchronized int claim() {
        // Closing the old session wakes its waiting `piece` and `stream` calls so they return.
        if (session != null) {
            session.close();
        }
        session = null;
        // Any URL built with an earlier number now fails the check in `handle` and gets 404.
        return ++generation;
    }

    /** Starts a claimed session. Returns null if {@link #stop()} or another {@link #claim()} came in between, or on failure. */
    public String start(int gen, String m3u8Url, long firstByteTimeoutMs,
                        int maxConnections) {
        // Only absolute http or https URLs are accepted, compared case-insensitively.
        if (m3u8Url == null
                || !m3u8Url.toLowerCase(Locale.ROOT).matches("^https?://.*")) {
            return null;
        }
        Session s;
        synchronized (this) {
            // A `stop` or newer `claim` made after this generation was handed out wins.
            if (gen != generation) {
                return null;
            }
            try {
                // Does nothing while the server socket is still open.
                listen();
            } catch (IOException e) {
                return null;
            }
            // Published before `begin` so that a `stop` or `claim` made during the slow start
            // closes this session, which makes `begin` stop waiting.
            s = new Session(m3u8Url, maxConnections);
            session = s;
        }
        try {
            // Runs outside the lock because it blocks on the network for up to
            // `firstByteTimeoutMs`.
            s.begin(firstByteTimeoutMs);
        } catch (Throwable e) {
            s.close();
            synchronized (this) {
                // Cleared only if still current, because a newer claim may already have replaced
                // it.
                if (session == s) {
                    session = null;
                }
            }
            return null;
        }
        synchronized (this) {
            // Checked again because `stop` or `claim` may have run during `begin`. They would
            // already have closed `s`, and calling `close` again returns at once.
            if (gen != generation) {
                s.close();
                return null;
            }
            // The generation in the path is what `handle` compares against `generation`.
            return "http://127.0.0.1:" + server.getLocalPort() + "/live/" + gen + "/stream.ts";
        }
    }

    public synchronized void stop() {
        // Invalidates outstanding URLs in the same way `claim` does, without handing out a new
        // number.
        generation++;
        if (session != null) {
            session.close();
        }
        session = null;
    }

    private void listen() throws IOException {
        if (server != null && !server.isClosed()) {
            return;
        }
        // Port 0 lets the system pick a free port, with a backlog of 16, bound to loopback only.
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        // The accept loop watches this local copy, so it ends with this socket's close even if the
        // field changes later.
        ServerSocket s = server;
        Thread accept = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket socket = s.accept();
                    // Each connection is served on the pool so a long `stream.ts` doesn't block
                    // further accepts.
                    pool.execute(() -> handle(socket));
                } catch (IOException e) {
                    // Accept errors on an open socket are ignored, and the loop keeps accepting.
                    if (s.isClosed()) {
                        break;
                    }
                }
            }
        }, "LiveBoosterAccept");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Group 1 is the generation, group 2 the resource and group 3 the piece number. A query string
     * is accepted and ignored. For example, "GET /live/7/12.ts HTTP/1.1" gives 7, "12.ts" and 12.
     */
    private static final Pattern PATH = Pattern.compile(
            "^GET /live/(\\d+)/(index\\.m3u8|stream\\.ts|(\\d+)\\.ts)(\\?\\S*)? HTTP/1\\.[01]$");
    /**
     * Only the start of a byte range is taken. The end is ignored, and the header name matches in
     * any case.
     */
    private static final Pattern RANGE = Pattern.compile(
            "^(?i:range):\\s*bytes=(\\d+)-\\d*\\s*$");

    /**
     * Serves one request per connection, and every response says `Connection: close`.
     */
    private void handle(Socket socket) {
        try (socket) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            String request = readLine(in);
            String header = readLine(in);
            long from = 0;
            while (header != null && !header.isEmpty()) {
                Matcher rm = RANGE.matcher(header);
                if (rm.matches()) {
                    // If several Range headers appear, the last one wins. A number too large for a
                    // long throws, and the outer catch closes the socket without a response.
                    from = Long.parseLong(rm.group(1));
                }
                header = readLine(in);
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
            // A connection closed before sending anything gives a null request line and then 404.
            Matcher m = request == null ? null : PATH.matcher(request);
            Session s;
            synchronized (this) {
                // A generation number too large for an int throws, which closes the socket without
                // a response.
                s = (m == null || !m.matches() || Integer.parseInt(m.group(1)) != generation)
                        ? null : session;
            }
            if (s == null) {
                respond(out, "404 Not Found", null, null);
            } else if ("stream.ts".equals(m.group(2))) {
                // No Content-Length is sent because the stream has no end. The status is 206 for
                // any positive requested offset.
                out.write(("HTTP/1.1 " + (from > 0 ? "206 Partial Content" : "200 OK")
                        + "\r\nConnection: close\r\n"
                        + "Cache-Control: no-cache\r\n"
                        + "Content-Type: video/mp2t\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // While this count is above zero, `tick` won't close the session as idle.
                s.readers.incrementAndGet();
                try {
                    s.stream(out, from);
                } finally {
                    s.readers.decrementAndGet();
                    // Set on exit so the idle timeout is counted from when the player left.
                    s.lastTouch = System.currentTimeMillis();
                }
            } else if ("index.m3u8".equals(m.group(2))) {
                respond(out, "200 OK", "application/vnd.apple.mpegurl",
                        s.servedPlaylist().getBytes(StandardCharsets.UTF_8));
            } else {
                // Blocks for up to 25 s waiting for the piece.
                byte[] bytes = s.piece(Long.parseLong(m.group(3)));
                if (bytes == null) {
                    respond(out, "404 Not Found", null, null); // unknown, failed or late
                } else {
                    respond(out, "200 OK", "video/mp2t", bytes);
                }
            }
        } catch (Throwable e) {
            // The player came and went.
        }
    }

    /**
     * Always writes a Content-Length, 0 for a null body.
     */
    private static void respond(OutputStream out, String status, String ctype, byte[] body)
            throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status)
                .append("\r\nConnection: close\r\nCache-Control: no-cache\r\n");
        if (ctype != null) {
            h.append("Content-Type: ").append(ctype).append("\r\n");
        }
        h.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * Reads byte by byte so no bytes past the header block are consumed. A line longer than 8192
     * bytes throws, and the handler's catch drops the connection.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == '\n') {
                // A trailing CR is stripped, so both LF and CRLF endings work.
                return line.toString("ISO-8859-1").replaceAll("\r$", "");
            }
            line.write(b);
            if (line.size() > 8192) {
                throw new IOException("header too long");
            }
        }
        // At end of stream, any unterminated text is returned as-is; if there is none, null ends
        // the header loop.
        return line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    /**
     * Locks on the list itself, the same lock the fetch methods take to add and remove
     * connections. Disconnecting makes a read blocked in another thread fail with an exception.
     */
    static void disconnectAll(List<HttpURLConnection> conns) {
        synchronized (conns) {
            for (HttpURLConnection c : conns) {
                c.disconnect();
            }
            conns.clear();
        }
    }

    static byte[] fetchAll(String url, int readTimeoutMs, String[] finalUrl,
                           List<HttpURLConnection> openList) throws IOException {
        return fetchAll(url, readTimeoutMs, finalUrl, openList, null, null);
    }

    /**
     * Downloads {@code url} whole, following up to five redirects. Each
     * connection is listed in {@code openList} and {@code conns} while in use,
     * so another thread can cut it; {@code progress} runs after every read.
     */
    static byte[] fetchAll(String url, int readTimeoutMs, String[] finalUrl,
                           List<HttpURLConnection> openList,
                           List<HttpURLConnection> conns,
                           Runnable progress) throws IOException {
        // Hops 0 to 5 allow six responses, so at most five redirects are followed.
        for (int hops = 0; hops <= 5; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (openList != null) {
                synchronized (openList) {
                    openList.add(c);
                }
            }
            if (conns != null) {
                synchronized (conns) {
                    conns.add(c);
                }
            }
            try {
                // Redirects are followed by hand so each hop's connection is registered for
                // cutting and the final URL is known.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(10_000);
                c.setReadTimeout(readTimeoutMs);
                c.setRequestProperty("User-Agent", USER_AGENT);
                c.setRequestProperty("Connection", "close");
                int status = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                // A 3xx response without a Location header falls through and its body is returned
                // as if it were a success.
                if (status >= 300 && status < 400 && loc != null) {
                    // Resolves a relative Location against the URL of the current hop.
                    url = new URL(new URL(url), loc).toString();
                    // The `finally` block disconnects and unregisters this hop before the next one
                    // opens.
                    continue;
                }
                if (status >= 400) {
                    // This message format is what `isLimitRefusal` matches.
                    throw new IOException("HTTP " + status);
                }
                int size = c.getContentLength();
                byte[] body;
                try (InputStream s = c.getInputStream()) {
                    // A known length up to 64 MiB is read into an exact buffer. An unknown length
                    // (-1), 0 or anything larger is read into a growing buffer until end of
                    // stream.
                    if (size > 0 && size <= 64 * 1024 * 1024) {
                        body = new byte[size];
                        for (int n = 0; n < size; ) {
                            int r = s.read(body, n, size - n);
                            if (r < 0) {
                                // The server announced more bytes than it sent.
                                throw new IOException("cut short");
                            }
                            n += r;
                            if (progress != null) {
                                progress.run();
                            }
                        }
                    } else {
                        ByteArrayOutputStream rest = new ByteArrayOutputStream();
                        byte[] buf = new byte[64 * 1024];
                        for (int r; (r = s.read(buf)) >= 0; ) {
                            rest.write(buf, 0, r);
                            if (progress != null) {
                                progress.run();
                            }
                        }
                        body = rest.toByteArray();
                    }
                }
                // Records the URL after redirects; `refreshPlaylist` uses it as the base for
                // relative piece URLs.
                if (finalUrl != null) {
                    finalUrl[0] = url;
                }
                return body;
            } finally {
                // Runs on success, redirect and failure alike, so no connection stays in either
                // list.
                c.disconnect();
                if (openList != null) {
                    synchronized (openList) {
                        openList.remove(c);
                    }
                }
                if (conns != null) {
                    synchronized (conns) {
                        conns.remove(c);
                    }
                }
            }
        }
        // Reached when all six responses were redirects.
        throw new IOException("too many redirects");
    }

    /**
     * Downloads a piece into its {@code partial} buffer, following redirects,
     * and resumes with a {@code Range} request when part of it is already there.
     */
    static byte[] fetchInto(Segment seg, int readTimeoutMs,
                            List<HttpURLConnection> openList,
                            List<HttpURLConnection> conns,
                            Runnable progress) throws IOException {
        // Redirect targets stay local to this call, so every retry starts again from the piece's
        // original URL.
        String url = seg.url;
        for (int hops = 0; hops <= 5; hops++) {
            // Recomputed on each hop from what earlier attempts left in `partial`, so a retry or a
            // redirect hop resumes at the first missing byte.
            int base = seg.partial != null ? seg.partialLen : 0;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (openList != null) {
                synchronized (openList) {
                    openList.add(c);
                }
            }
            if (conns != null) {
                synchronized (conns) {
                    conns.add(c);
                }
            }
            try {
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(10_000);
                c.setReadTimeout(readTimeoutMs);
                c.setRequestProperty("User-Agent", USER_AGENT);
                c.setRequestProperty("Connection", "close");
                if (base > 0) {
                    // An open-ended range asks for everything from the first missing byte.
                    c.setRequestProperty("Range", "bytes=" + base + "-");
                }
                int status = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                if (status >= 300 && status < 400 && loc != null) {
                    url = new URL(new URL(url), loc).toString();
                    continue;
                }
                if (status >= 400) {
                    throw new IOException("HTTP " + status);
                }
                int size = c.getContentLength();
                int pos;
                // Bytes are resumed only when the server answers 206; a 200 discards the held part
                // and starts over. For example, with base 300,000 and a 206 carrying
                // Content-Length 700,000, the buffer grows to 1,000,000 if smaller and writing
                // continues at 300,000.
                if (status == 206 && base != 0) {
                    pos = base;
                    if (size > 0 && base + size > seg.partial.length) {
                        seg.partial = Arrays.copyOf(seg.partial, base + size);
                    }
                } else {
                    pos = 0;
                    // A fresh buffer is the exact size when the length is known and at most 64
                    // MiB; otherwise 1 MiB is used and doubled as needed.
                    seg.partial = new byte[size > 0 && size <= 64 * 1024 * 1024
                            ? size : 1024 * 1024];
                    // Reset so `stream` doesn't send bytes left from the discarded attempt.
                    seg.partialLen = 0;
                }
                int start = pos;
                try (InputStream s = c.getInputStream()) {
                    while (true) {
                        // Read again on each pass because the doubling below replaces
                        // `seg.partial`.
                        byte[] buf = seg.partial;
                        if (pos == buf.length) {
                            // With an exact-size buffer the loop fills it and then doubles it once
                            // to probe for end of stream. For example, 1,000 bytes are read, the
                            // buffer grows to 2,000, the next read returns -1, and the return
                            // trims it back to 1,000.
                            buf = Arrays.copyOf(buf, buf.length * 2);
                            seg.partial = buf;
                        }
                        int r = s.read(buf, pos, buf.length - pos);
                        if (r < 0) {
                            break;
                        }
                        pos += r;
                        // Published after each read so `stream` can forward whole packets while
                        // the download is still running.
                        seg.partialLen = pos;
                        if (progress != null) {
                            progress.run();
                        }
                    }
                }
                // `size` counts only this response's bytes, so the check is made from where this
                // response started writing.
                if (size > 0 && pos < start + size) {
                    throw new IOException("cut short");
                }
                byte[] body = seg.partial;
                // Trimmed to the bytes actually received.
                return body.length == pos ? body : Arrays.copyOf(body, pos);
            } finally {
                c.disconnect();
                if (openList != null) {
                    synchronized (openList) {
                        openList.remove(c);
                    }
                }
                if (conns != null) {
                    synchronized (conns) {
                        conns.remove(c);
                    }
                }
            }
        }
        throw new IOException("too many redirects");
    }

    /** One live stream: its playlist, downloaded pieces and local output. */
    final class Session {
        /**
         * The caller's requested number of parallel connections; `allowed()` clamps it to
         * 1..`MAX_CONNECTIONS`.
         */
        final int connections;

        /**
         * Set from `#EXT-X-ENDLIST`, after which no more rereads are started.
         */
        boolean ended;
        /** The playlist's URL, after redirects and variant selection. */
        String base;
        /**
         * True while a playlist reread is running; it counts as one busy connection in `busy()`.
         */
        boolean refreshing;
        /** Text of the last playlist read, to skip unchanged reads. */
        private String lastText = "";
        /** Added to the playlist's media sequence to keep local numbering continuous across jumps. */
        long seqOffset;
        /**
         * Pieces keyed by local number, guarded by this session's monitor.
         */
        final Map<Long, Segment> segs = new HashMap<>();
        /** First piece still offered to the player. */
        Long firstServed;
        /** Marks a discontinuity before the first served piece after pieces were skipped. */
        boolean topDiscontinuity;
        /**
         * Used until a playlist supplies its own target duration.
         */
        double targetDuration = 10;
        /** Newest piece the player has asked for. */
        long highestRequested = -1;
        /**
         * Sum of the complete bodies held. `schedule` starts no new fetch once it reaches
         * `MAX_BYTES`, and `drop` subtracts from it.
         */
        long heldBytes;
        /**
         * Running regular piece fetches.
         */
        int inFlight;
        /**
         * Running hedge fetches started by `unstall`.
         */
        int hedging;
        /** A playlist read is due as soon as a connection is free. */
        boolean refreshWanted;
        /**
         * Updated by `stream` and when a player disconnects; `tick` compares it to `IDLE_MS`.
         */
        volatile long lastTouch = System.currentTimeMillis();
        /** Players currently reading {@code stream.ts}. */
        final AtomicInteger readers = new AtomicInteger();
        /** Byte offset in the {@code stream.ts} output at which each piece starts, for Range resumes. */
        final Map<Long, Long> startAt = new HashMap<>();
        private Thread refresher;
        /** Until then only one connection is used, after the provider refused one. */
        long sharedUntil;
        /**
         * Length of the next single-connection window, doubled after each refusal.
         */
        long sharedBackoff;
        /**
         * Every connection this session opens, so `close` can cut all of them.
         */
        final List<HttpURLConnection> open = new ArrayList<>();
        boolean closed;
        /**
         * Time of the last write to the player, compared against `KEEP_ALIVE_MS`.
         */
        private long lastWrite = System.currentTimeMillis();

        Session(String m3u8Url, int connections) {
            this.base = m3u8Url;
            this.sharedBackoff = SHARED_BACKOFF_MS;
            this.connections = connections;
        }

        /** Connections that may be used at once. */
        int allowed() {
            // For example, 5 requested connections give min(2, 5) = 2, and 0 gives max(1, 0) = 1.
            // During a refusal window the result is 1 regardless.
            int cap = Math.max(1, Math.min(MAX_CONNECTIONS, connections));
            return System.currentTimeMillis() < sharedUntil ? 1 : cap;
        }

        /** Connections in use: piece fetches, hedges and a playlist read. */
        int busy() {
            // Compared against `allowed()` before any new connection is started.
            return inFlight + hedging + (refreshing ? 1 : 0);
        }

        /** Seconds of contiguous downloaded pieces beyond what the player has requested. */
        double cushion() {
            // For example, with firstServed 9, highestRequested 10, newest contiguous 13 and 6 s
            // pieces, pieces 11 to 13 count, giving 18 s.
            Long top = newestContiguous();
            if (top == null || firstServed == null) {
                return 0;
            }
            double sum = 0;
            for (long q = Math.max(highestRequested + 1, firstServed); q <= top; q++) {
                Segment held = segs.get(q);
                if (held != null) {
                    sum += held.duration;
                }
            }
            return sum;
        }

        void begin(long firstByteTimeoutMs) throws IOException {
            // The first read runs on the caller's thread; a failure propagates, and `start` then
            // returns null.
            refreshPlaylist();
            synchronized (this) {
                if (segs.isEmpty()) {
                    throw new IOException("playlist lists no pieces");
                }
                schedule();
            }
            // A third of the target duration, clamped to 2–10 s. For example, 6 s gives 2,000 ms,
            // 12 s gives 4,000 ms and 45 s gives 10,000 ms.
            long refreshMs = (long) Math.min(10_000, Math.max(2_000, targetDuration * 1000 / 3));
            // Every 500 ms the thread checks for a stalled piece, and every `refreshMs` it runs
            // `tick`. The loop ends when the session is closed or the thread is interrupted by
            // `close`.
            refresher = new Thread(() -> {
                long nextRefresh = System.currentTimeMillis() + refreshMs;
                while (!closed) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        synchronized (this) {
                            unstall();
                        }
                        if (System.currentTimeMillis() >= nextRefresh) {
                            nextRefresh = System.currentTimeMillis() + refreshMs;
                            tick();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }, "LiveBoosterRefresh");
            refresher.setDaemon(true);
            refresher.start();
            // Start succeeds once the first piece is complete, or once 256 KiB of it can already
            // be streamed.
            long deadline = System.currentTimeMillis() + firstByteTimeoutMs;
            while (!closed && System.currentTimeMillis() < deadline) {
                synchronized (this) {
                    if (newestContiguous() != null || firstStreamable()) {
                        return;
                    }
                    unstall();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Reached on timeout, on close or on interruption.
            throw new IOException("no piece arrived in time");
        }

        /** Periodic work: closes an idle session, rereads the playlist, evicts and schedules. */
        void tick() {
            if (closed) {
                return;
            }
            // The session is closed only when no one is streaming and nothing has touched it for
            // `IDLE_MS`.
            if (readers.get() == 0
                    && System.currentTimeMillis() - lastTouch > IDLE_MS) {
                close();
                // `close` has already released the session's monitor, so only the instance lock is
                // held here.
                synchronized (LiveBooster.this) {
                    if (session == this) {
                        session = null;
                    }
                }
                return;
            }
            if (!ended) {
                reread();
            }
            synchronized (this) {
                // Evicting first frees memory and moves `firstServed` forward before new fetches
                // are chosen.
                evict();
                schedule();
            }
        }

        /** Rereads the playlist if a connection is free, otherwise leaves it to {@link #schedule}. */
        void reread() {
            synchronized (this) {
                if (closed || ended || refreshing) {
                    return;
                }
                // With every connection busy the reread is deferred; `schedule` starts it as soon
                // as a slot frees.
                if (busy() >= allowed()) {
                    refreshWanted = true;
                    return;
                }
                refreshWanted = false;
                refreshing = true;
            }
            try {
                // Errors are ignored; the next timed `tick` tries again.
                refreshPlaylist();
            } catch (Throwable ignored) {
            }
            synchronized (this) {
                refreshing = false;
                if (!closed) {
                    schedule();
                }
            }
        }

        void refreshPlaylist() throws IOException {
            String[] url = { null };
            // The fetch runs without the lock so pieces can be served while the playlist
            // downloads.
            byte[] body = fetchAll(base, 12_000, url, open);
            String text = new String(body, StandardCharsets.UTF_8);
            // Leading whitespace before the tag is tolerated.
            if (!text.trim().startsWith("#EXTM3U")) {
                throw new IOException("not an HLS playlist");
            }
            Playlist list;
            synchronized (this) {
                // Updated to the post-redirect URL even when the text hasn't changed.
                base = url[0];
                // Unchanged text skips parsing. `lastText` is cleared when switching to a variant,
                // so the variant's first read isn't mistaken for unchanged.
                if (text.equals(lastText)) {
                    return;
                }
                lastText = text;
                list = parse(text, url[0]);
                if (list.variant != null) {
                    base = list.variant;
                    lastText = "";
                }
            }
            if (list.variant != null) {
                // Recurses outside the lock to read the variant from the new `base`.
                refreshPlaylist();
                return;
            }
            synchronized (this) {
                // Keeps the earlier value when the playlist has no target duration.
                if (list.targetDuration > 0) {
                    targetDuration = list.targetDuration;
                }
                ended = list.ended;
                int total = list.segments.size();
                // Local number of the first listed piece.
                long q = list.mediaSequence + seqOffset;
                long newest = -1;
                for (Long k : segs.keySet()) {
                    if (k > newest) {
                        newest = k;
                    }
                }
                // The playlist jumped away from what is held: renumber it so it
                // follows on, keeping only its last two pieces.
                boolean fell = firstServed != null && newest >= 0 && total > 0
                        && (q + total - 1 < firstServed || q > newest + 31);
                int skipping = 0;
                if (fell) {
                    skipping = Math.max(0, total - 2);
                    seqOffset += newest + 1 - (list.mediaSequence + skipping);
                    q = list.mediaSequence + seqOffset;
                }
                for (int i = 0; i < total; i++, q++) {
                    String[] s = list.segments.get(i);
                    if (i < skipping) {
                        continue;
                    }
                    // Known pieces keep their existing Segment and download state.
                    if (segs.containsKey(q)) {
                        continue;
                    }
                    // Pieces older than the first served one aren't added back.
                    if (firstServed != null && q < firstServed) {
                        continue;
                    }
                    // The first piece kept after a jump is marked as a discontinuity.
                    segs.put(q, new Segment(q, Double.parseDouble(s[1]), s[0],
                            "1".equals(s[2]) || skipping > 0 && i == skipping));
                }
                if (firstServed == null) {
                    // Start three pieces from the live edge.
                    List<Long> seen = new ArrayList<>(segs.keySet());
                    if (seen.isEmpty()) {
                        return;
                    }
                    Collections.sort(seen);
                    // For example, keys 100 to 105 give seen.get(3) = 103, so 103 is served first
                    // and 100 to 102 are removed. With three or fewer keys, serving starts at the
                    // smallest.
                    long start = seen.size() > 3 ? seen.get(seen.size() - 3) : seen.get(0);
                    firstServed = start;
                    for (Long k : seen) {
                        if (k < start) {
                            segs.remove(k);
                        }
                    }
                }
            }
        }

        /**
         * When the next needed piece stalls, fetches it again on a second
         * connection, cuts the newest other fetch to make room, or restarts
         * the fetch on a fresh connection.
         */
        void unstall() {
            if (closed || firstServed == null) {
                return;
            }
            Long head = newestContiguous();
            // The piece the player needs next: the one after the contiguous run, or the first
            // served if that isn't complete yet.
            long want = head == null ? firstServed : head + 1;
            Segment s = segs.get(want);
            // Acts only on a running regular fetch that isn't finished and hasn't been hedged
            // already.
            if (s == null || s.bytes != null || !s.fetching || s.hedged) {
                return;
            }
            long now = System.currentTimeMillis();
            long sinceStart = now - s.startedAt;
            double inMs = s.duration * 1000;
            // Patience is 2 s when the cushion is shorter than this piece; otherwise it is 0.75 of
            // its duration, clamped to 1.5–3 s. For example, a 6 s piece gives min(3,000, 4,500) =
            // 3,000 ms, and a 1.6 s piece gives 1,200, raised to 1,500 ms.
            long patience = cushion() < s.duration ? 2_000
                    : (long) Math.max(1_500, Math.min(3_000, 0.75 * inMs));
            long idle = now - Math.max(s.startedAt, s.lastDataAt);
            boolean waited = sinceStart >= inMs * 1.5;
            // In single-connection mode, a fetch running longer than 1.5 piece durations while the
            // cushion is under 1.5 durations is acted on even if data is still arriving.
            boolean sending = allowed() < MAX_CONNECTIONS && waited
                    && cushion() < s.duration * 1.5;
            if (idle < patience && !sending) {
                return;
            }
            // A second fetch is used only with full parallelism and when no bytes have arrived
            // yet; otherwise the fetch is restarted so `fetchInto` can resume the held bytes with
            // a Range request.
            if (allowed() >= MAX_CONNECTIONS && s.partialLen <= 0) {
                if (busy() < allowed()) {
                    s.hedged = true;
                    hedging++;
                    pool.execute(() -> {
                        byte[] body = null;
                        try {
                            // Downloads the whole body with `fetchAll`, apart from the `partial`
                            // buffer the regular fetch is writing.
                            body = fetchAll(s.url, 40_000, null, open, s.hedgeConns, null);
                        } catch (Throwable ignored) {
                        }
                        boolean delivered;
                        synchronized (this) {
                            hedging--;
                            // The hedge's body is used only if the piece is still the current one
                            // in `segs` and no fetch has completed or failed it.
                            delivered = !closed && body != null && s.bytes == null && !s.failed
                                    && segs.get(s.seq) == s;
                            if (delivered) {
                                s.bytes = body;
                                heldBytes += body.length;
                                notifyAll();
                            }
                            if (!closed) {
                                schedule();
                            }
                        }
                        if (delivered) {
                            // The hedge won; cut the original fetch.
                            s.dropped = true;
                            disconnectAll(s.mainConns);
                        }
                    });
                } else {
                    // With no free slot, the highest-numbered other running fetch is cut to make
                    // room. Its failure isn't counted, and `schedule` starts it again later; the
                    // hedge itself can start on a later pass once the slot is free.
                    Segment worst = null;
                    for (Segment o : segs.values()) {
                        if (o != s && o.fetching && o.bytes == null
                                && (worst == null || o.seq > worst.seq)) {
                            worst = o;
                        }
                    }
                    if (worst != null) {
                        worst.dropped = true;
                        Segment loser = worst;
                        // The disconnect runs on the pool, outside this lock.
                        pool.execute(() -> disconnectAll(loser.mainConns));
                    }
                }
            } else if (s.rerolls < REROLLS) {
                s.rerolls++;
                s.dropped = true;
                pool.execute(() -> disconnectAll(s.mainConns));
            }
        }

        /** Starts fetches for the next pieces within the connection and memory limits. */
        void schedule() {
            if (closed || firstServed == null) {
                return;
            }
            // A deferred reread takes the free slot first, and this pass returns. `reread` calls
            // `schedule` again when it finishes.
            if (refreshWanted && busy() < allowed()) {
                refreshWanted = false;
                pool.execute(this::reread);
                return;
            }
            unstall();
            Long head = newestContiguous();
            // Until the first piece is in, fetch one piece at a time.
            int limit = head == null ? 1 : allowed();
            // Sorted ascending so the oldest missing pieces are fetched first.
            List<Long> keys = new ArrayList<>(segs.keySet());
            Collections.sort(keys);
            for (Long q : keys) {
                // The memory cap only stops new fetches; running ones continue.
                if (busy() >= limit || heldBytes >= MAX_BYTES) {
                    return;
                }
                Segment s = segs.get(q);
                if (s.bytes != null || s.fetching || s.failed) {
                    continue;
                }
                // For example, with head 20 and highestRequested 22, pieces up to 25 may be
                // fetched.
                if (head != null
                        && q > Math.max(head, highestRequested) + MAX_AHEAD) {
                    return;
                }
                fetch(s);
            }
        }

        /** Whether the first piece has enough partial data to start streaming. */
        boolean firstStreamable() {
            // Lets `begin` return before the first piece is complete.
            if (firstServed == null) {
                return false;
            }
            Segment s = segs.get(firstServed);
            return s != null && s.bytes == null && s.partial != null
                    && s.partialLen >= STREAM_FROM_BYTES;
        }

        /**
         * Called with the session lock held. State is set before the task starts, so later
         * `schedule` passes count this fetch as busy and skip the piece.
         */
        void fetch(Segment s) {
            s.fetching = true;
            s.startedAt = System.currentTimeMillis();
            s.lastDataAt = 0;
            s.dropped = false;
            inFlight++;
            pool.execute(() -> {
                byte[] body = null;
                boolean refused = false;
                try {
                    // Every read updates `lastDataAt` for `unstall` and wakes `stream`, which can
                    // then forward the new bytes.
                    body = fetchInto(s, PIECE_READ_TIMEOUT_MS, open, s.mainConns, () -> {
                        s.lastDataAt = System.currentTimeMillis();
                        synchronized (this) {
                            notifyAll(); // wake streams waiting for partial data
                        }
                    });
                } catch (Throwable e) {
                    refused = isLimitRefusal(e);
                    // A read timeout with rerolls left counts as a reroll rather than a try.
                    if (e instanceof SocketTimeoutException
                            && s.rerolls < REROLLS) {
                        s.rerolls++;
                        s.dropped = true;
                    }
                }
                // A complete regular fetch cuts any hedge still running for this piece.
                if (body != null) {
                    disconnectAll(s.hedgeConns);
                }
                synchronized (this) {
                    s.fetching = false;
                    inFlight--;
                    if (closed) {
                        return;
                    }
                    if (body != null) {
                        // A hedge may already have set the bytes; checking avoids counting them
                        // twice in `heldBytes`.
                        if (s.bytes == null) {
                            s.bytes = body;
                            heldBytes += body.length;
                        }
                        s.partial = null;
                        s.partialLen = 0;
                        s.rerolls = 0;
                        // `inFlight` has already been decremented, so 1 or more means another
                        // fetch ran alongside this one; parallel use worked, and the backoff
                        // resets.
                        if (inFlight >= 1) {
                            sharedBackoff = SHARED_BACKOFF_MS;
                        }
                    } else if (refused && allowed() > 1) {
                        // The provider refused a parallel connection: fall back to one for a while.
                        sharedUntil = System.currentTimeMillis() + sharedBackoff;
                        sharedBackoff = Math.min(SHARED_BACKOFF_MAX_MS, sharedBackoff * 2);
                    } else if (s.bytes == null && !s.dropped
                            && ++s.tries >= PIECE_TRIES) {
                        // A failed piece makes `piece` return null, and `evict` moves past it.
                        s.failed = true;
                        s.partial = null;
                        s.partialLen = 0;
                    }
                    s.dropped = false;
                    notifyAll();
                    // Fills the freed connection with the next piece.
                    schedule();
                }
            });
        }

        /**
         * For example, with pieces 5 and 6 complete and 7 still fetching, it returns 6; it returns
         * null while the first served piece is incomplete.
         */
        Long newestContiguous() {
            if (firstServed == null) {
                return null;
            }
            Long last = null;
            for (long q = firstServed; segs.containsKey(q) && segs.get(q).bytes != null; q++) {
                last = q;
            }
            return last;
        }

        /**
         * Lists only complete contiguous pieces, and the media sequence equals `firstServed`, so
         * the numbers in the `.ts` names line up. A target duration of 5.005 s is written as 6.
         */
        synchronized String servedPlaylist() {
            Long first = firstServed;
            Long newest = newestContiguous();
            StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                    .append("#EXT-X-TARGETDURATION:").append((long) Math.ceil(targetDuration))
                    .append("\n#EXT-X-MEDIA-SEQUENCE:").append(first == null ? 0 : first)
                    .append('\n');
            if (first != null && newest != null) {
                for (long q = first; q <= newest; q++) {
                    Segment s = segs.get(q);
                    // `topDiscontinuity` is set after `evict` skips a failed piece, and cleared
                    // once the player asks for a later piece.
                    if (s.discontinuity || q == first && topDiscontinuity) {
                        m3u.append("#EXT-X-DISCONTINUITY\n");
                    }
                    // Locale.ROOT keeps a dot as the decimal separator.
                    m3u.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", s.duration))
                            .append(q).append(".ts\n");
                }
            }
            // No #EXT-X-ENDLIST, so the player keeps reloading it as live.
            return m3u.toString();
        }

        /** Waits up to 25 seconds for a piece; null if it is unknown, failed or late. */
        byte[] piece(long q) {
            long deadline = System.currentTimeMillis() + 25_000;
            synchronized (this) {
                Segment s = segs.get(q);
                if (s == null) {
                    return null;
                }
                // The highest request drives eviction in `evict` and the look-ahead window in
                // `schedule`.
                if (q > highestRequested) {
                    highestRequested = q;
                }
                if (firstServed != null && q > firstServed) {
                    topDiscontinuity = false;
                }
                // Starts a fetch for a piece that isn't being fetched yet.
                if (!s.fetching && s.bytes == null && !s.failed) {
                    schedule();
                }
                // Woken by completion, failure, partial progress or close; every path calls
                // `notifyAll`.
                while (s.bytes == null && !s.failed && !closed) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                // After a close the piece may still have no bytes, and the null becomes a 404.
                return s.bytes;
            }
        }

        /** Writes a null packet so the player's connection doesn't go idle. */
        private void keepAlive(OutputStream out) throws IOException {
            out.write(NULL_PACKET);
            out.flush();
            lastWrite = System.currentTimeMillis();
        }

        /**
         * Writes the pieces to the player as one continuous TS stream,
         * starting at byte offset {@code from} of that stream.
         */
        void stream(OutputStream out, long from) throws IOException {
            long q;
            long skip;
            synchronized (this) {
                if (firstServed == null) {
                    // With no first piece yet, the loop moves `q` to `firstServed` once it
                    // appears.
                    q = 0;
                } else {
                    q = firstServed;
                }
                skip = 0;
                // For example, with startAt {40: 0, 41: 1,200,000} and from = 1,500,000, piece 41
                // is picked with skip 300,000. If no recorded start fits, the first served piece
                // is recorded as starting at `from`, so offsets continue from there.
                if (from > 0) {
                    // Resume inside the newest known piece that starts at or before the offset.
                    Long pick = null;
                    for (Map.Entry<Long, Long> e : startAt.entrySet()) {
                        if (e.getValue() <= from && segs.containsKey(e.getKey())
                                && (pick == null || e.getKey() > pick)) {
                            pick = e.getKey();
                        }
                    }
                    if (pick != null) {
                        q = pick;
                        skip = from - startAt.get(pick);
                    } else {
                        startAt.clear();
                        startAt.put(q, from);
                    }
                } else {
                    // A fresh request restarts offset bookkeeping at 0.
                    startAt.clear();
                    startAt.put(q, 0L);
                }
            }
            long stalledSince = 0;
            while (true) {
                Segment s;
                boolean idle = false;
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    lastTouch = System.currentTimeMillis();
                    // A reader that fell behind eviction jumps to the oldest piece still held.
                    if (firstServed != null && q < firstServed) {
                        q = firstServed;
                        skip = 0;
                    }
                    s = segs.get(q);
                    if (s != null) {
                        stalledSince = 0;
                        if (q > highestRequested) {
                            highestRequested = q;
                        }
                        if (firstServed != null && q > firstServed) {
                            topDiscontinuity = false;
                        }
                        if (!s.fetching && s.bytes == null && !s.failed) {
                            schedule();
                        }
                    } else {
                        // Finds the next held piece after the missing one.
                        long next = Long.MAX_VALUE;
                        for (Long k : segs.keySet()) {
                            if (k > q && k < next) {
                                next = k;
                            }
                        }
                        if (stalledSince == 0) {
                            stalledSince = System.currentTimeMillis();
                        }
                        // Skip a missing piece after waiting one target duration.
                        if (next != Long.MAX_VALUE
                                && System.currentTimeMillis() - stalledSince > (long) (targetDuration * 1000)) {
                            q = next;
                            skip = 0;
                            stalledSince = 0;
                            continue;
                        }
                        // `wait` releases the monitor so fetches can progress.
                        waitQuietly(250);
                        idle = System.currentTimeMillis() - lastWrite >= KEEP_ALIVE_MS;
                        if (idle) {
                            // The keep-alive packet shifts where the piece starts in the output.
                            startAt.computeIfPresent(q, (k, v) -> v + TS_PACKET);
                        }
                    }
                }
                if (s == null) {
                    if (idle) {
                        keepAlive(out);
                    }
                    continue;
                }
                // Offset within this piece to start sending from, taken from a Range resume only
                // for the first piece.
                int at = (int) Math.max(0, skip);
                skip = 0;
                int padding = 0;
                while (true) {
                    byte[] send = null;
                    int len = 0;
                    boolean done = false;
                    boolean waiting = false;
                    boolean failed;
                    synchronized (this) {
                        if (closed) {
                            return;
                        }
                        failed = s.failed;
                        if (!failed) {
                            if (s.bytes != null) {
                                send = s.bytes;
                                len = send.length;
                                done = true;
                            } else {
                                // Only whole TS packets of the partial body are sent.
                                len = s.partialLen - s.partialLen % TS_PACKET;
                                send = s.partial;
                                // `send` is null when no attempt has started filling the buffer
                                // yet.
                                if (send == null || len <= at) {
                                    lastTouch = System.currentTimeMillis();
                                    waitQuietly(500);
                                    waiting = true;
                                }
                            }
                        }
                    }
                    if (waiting) {
                        // A null packet is inserted only on a packet boundary so it never splits a
                        // TS packet.
                        if (at % TS_PACKET == 0
                                && System.currentTimeMillis() - lastWrite >= KEEP_ALIVE_MS) {
                            keepAlive(out);
                            // A null packet before the piece's first byte moves the piece's own
                            // start. Those written inside the piece move the next piece's output
                            // offset, and are added when the next start is recorded.
                            if (at == 0) {
                                synchronized (this) {
                                    startAt.computeIfPresent(q, (k, v) -> v + TS_PACKET);
                                }
                            } else {
                                padding += TS_PACKET;
                            }
                        }
                        continue;
                    }
                    if (!failed) {
                        if (len > at) {
                            out.write(send, at, len - at);
                            out.flush();
                            lastWrite = System.currentTimeMillis();
                            at = len;
                        }
                        // An incomplete piece is sent again on the next pass as more bytes arrive.
                        if (!done) {
                            continue;
                        }
                    }
                    // Failed pieces also reach here, after whatever part of them was already sent.
                    synchronized (this) {
                        Long rec = startAt.get(q);
                        if (rec != null) {
                            if (s.bytes != null) {
                                at = s.bytes.length;
                            }
                            // For example, a piece recorded at 1,000,000 with 500,000 bytes and
                            // one 188-byte keep-alive inside gives the next start 1,500,188.
                            // `putIfAbsent` keeps a start already recorded.
                            startAt.putIfAbsent(q + 1, rec + at + padding);
                        }
                        Iterator<Long> it = startAt.keySet().iterator();
                        while (it.hasNext()) {
                            // Only starts of the last few pieces are kept for resumes.
                            if (it.next() < q - 4) {
                                it.remove();
                            }
                        }
                        // Each finished piece lets old pieces go and starts fetches further ahead.
                        evict();
                        schedule();
                    }
                    q++;
                    break;
                }
            }
        }

        /**
         * The caller must hold the monitor. An interrupt restores the flag and returns early.
         */
        private void waitQuietly(long ms) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Drops pieces the player has passed and skips over a failed next piece. */
        void evict() {
            if (firstServed == null) {
                return;
            }
            // The piece before the newest requested one is kept. For example, with
            // highestRequested 30 and firstServed 25, pieces 25 to 28 are dropped and firstServed
            // becomes 29.
            long cutoff = highestRequested - 1;
            if (cutoff > firstServed) {
                for (long q = firstServed; q < cutoff; q++) {
                    drop(q);
                }
                firstServed = cutoff;
            }
            Long newest = newestContiguous();
            long jump = newest == null ? firstServed : newest + 1;
            Segment fallen = segs.get(jump);
            // A failed next piece is skipped only once the player has reached the newest complete
            // piece, or nothing is complete, so unplayed pieces before it aren't thrown away.
            // Everything up to the failed piece is dropped.
            if (fallen != null && fallen.failed
                    && (newest == null || highestRequested >= newest)) {
                for (long q = firstServed; q <= jump; q++) {
                    drop(q);
                }
                firstServed = jump + 1;
                topDiscontinuity = true;
            }
        }

        /** Removes a piece and takes its bytes off the held count. */
        private void drop(long q) {
            // Also used for pieces still downloading; only complete bodies count in `heldBytes`.
            Segment s = segs.remove(q);
            if (s != null && s.bytes != null) {
                heldBytes -= s.bytes.length;
            }
        }

        /**
         * Returns at once if already closed. Clearing and waking make `piece` and `stream` return.
         * Cutting every open connection makes blocked fetches fail, and their tasks see `closed`
         * and stop without scheduling.
         */
        void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                segs.clear();
                heldBytes = 0;
                notifyAll();
            }
            if (refresher != null) {
                refresher.interrupt();
            }
            synchronized (open) {
                for (HttpURLConnection c : open) {
                    c.disconnect();
                }
                open.clear();
            }
        }
    }

    /**
     * Parses a media or master playlist; on a master playlist only the
     * first variant's URL is returned.
     */
    static Playlist parse(String text, String base) throws IOException {
        // Scans line by line. A tag line sets state for the next URI line, and each non-comment
        // line is a piece or, after `#EXT-X-STREAM-INF`, a variant.
        Playlist list = new Playlist();
        double duration = 0;
        boolean pending = false;
        boolean inVariant = false;
        // Splits on LF or CRLF.
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                inVariant = true;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // 22 is the tag's length; a bad number becomes 0.
                list.mediaSequence = parseLong(line.substring(22));
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                list.targetDuration = parseDouble(line.substring(22));
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                list.ended = true;
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                pending = true;
            } else if (line.startsWith("#EXTINF:")) {
                // Only the part before the first comma is the duration; the title is ignored.
                duration = parseDouble(line.substring(8).split(",", -1)[0]);
            } else if (!line.startsWith("#")) {
                // Relative URIs are resolved against the playlist's own URL.
                String url = new URL(new URL(base), line).toString();
                if (inVariant) {
                    list.variant = url;
                    // Only the first variant is taken; the rest of the text is ignored.
                    break;
                }
                // The negated comparison also catches NaN. The fallback is the target duration if
                // it appeared earlier in the text, otherwise 10.
                if (!(duration > 0)) {
                    duration = list.targetDuration > 0 ? list.targetDuration : 10;
                }
                list.segments.add(new String[] { url, Double.toString(duration), pending ? "1" : "0" });
                duration = 0;
                pending = false;
            }
        }
        return list;
    }

    /**
     * Returns 0 for text that isn't a valid long.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns 0 for text that isn't a valid number.
     */
    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
