/*
 * Runs a loopback HTTP proxy that hands the player a local URL and answers each request with bytes
 * fetched from the remote source. wrap() registers a film and starts both the server and a
 * background range probe. handle() parses a client request, fetches the first piece and picks 302,
 * 404, 416, 200 or 206. For a body, a Serve object launches parallel ranged fetches and writes the
 * pieces in order. Films, URL ids and probe results are shared maps guarded by the booster's own
 * lock, and each film's Store keeps fetched pieces for later requests.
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
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP proxy on 127.0.0.1 that serves a remote media URL to the player.
 *
 * Requests are answered from ranged upstream fetches run in parallel, growing
 * from small to larger pieces, kept no more than AHEAD_BYTES ahead of the write
 * position. Fetched pieces go into a bounded store (STORE_BYTES) so repeated
 * ranges are served without refetching. Origins that don't honour ranges get a
 * redirect to the source instead.
 */
public final class StreamBooster {

    /**
     * open() makes at most MAX_REDIRECTS + 1 requests (hops 0 to 5) before giving up.
     */
    static final int MAX_REDIRECTS = 5;
    /**
     * Launch sizes grow through this table one fetch at a time (256 KiB, 512 KiB, 1 MiB, then 2
     * MiB for every later fetch).
     */
    static final int[] PIECES = {256 * 1024, 512 * 1024, 1024 * 1024, 2 * 1024 * 1024};
    /**
     * Starting limit on concurrent upstream fetches per Serve; throttling answers lower it, never
     * below 1.
     */
    static final int PARALLEL = 4;
    /**
     * launch() stops queuing once the next launch position is this far past the write position.
     */
    static final long AHEAD_BYTES = 48L * 1024 * 1024;
    static final long STORE_BYTES = 64L * 1024 * 1024;
    /**
     * A piece that fails this many times ends the whole Serve, so a piece gets three retries after
     * its first try.
     */
    static final int PIECE_TRIES = 4;
    static final String USER_AGENT = "Lavf/61.1.100";
    /**
     * Used as the read timeout, so a stalled upstream read fails after 15 seconds instead of
     * hanging a fetch thread.
     */
    static final int PIECE_IDLE_MS = 15_000;
    /**
     * Shared deadline for both probe threads in honest(), not a per-thread limit.
     */
    static final int PROBE_MS = 8_000;
    static final int FIRST_PIECE_TRIES = 3;

    private static final StreamBooster INSTANCE = new StreamBooster();
    public static StreamBooster get() { return INSTANCE; }

    /**
     * Cached pool of daemon threads; it runs client handlers, hang-up watchers, piece fetches and
     * background probes, and never keeps the JVM alive.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StreamBooster");
        t.setDaemon(true);
        return t;
    });
    /**
     * Film id (16 hex digits) to Film, in insertion order; guarded by this object's lock, like
     * byUrl, endpoints and probing.
     */
    private final Map<String, Film> films = new LinkedHashMap<>();
    /**
     * Reverse index from source URL to film id, so wrapping the same URL again reuses its id and
     * store.
     */
    private final Map<String, String> byUrl = new HashMap<>();
    /**
     * Cached probe result per endpointOf() key; only decided results (true or false) are stored.
     */
    private final Map<String, Boolean> endpoints = new HashMap<>();
    /**
     * One gate object per endpoint while a probe is running, so concurrent callers wait for a
     * single probe.
     */
    private final Map<String, Object> probing = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;

    // ----- upstream transport -----

    static final class Upstream {
        /**
         * A connection whose status has already been read; the caller owns it and must read, drain
         * or abort it.
         */
        final HttpURLConnection conn;
        final int status;
        Upstream(HttpURLConnection conn, int status) { this.conn = conn; this.status = status; }
        void abort() { try { conn.disconnect(); } catch (Throwable ignored) { /* already closed */ } }
    }

    /** One GET to the source with the given byte range, following redirects by
     *  hand so the Range header is sent on every hop. Errors come back un-thrown,
     *  so the status decides. */
    static Upstream open(String url, String range) throws IOException {
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are handled by hand below, because an automatic redirect would not keep
            // the Range header on every hop.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(PIECE_IDLE_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Range", "bytes=" + range);
            conn.setRequestProperty("Connection", "close");
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A 3xx with no Location header is returned as-is, and the caller treats it as a
            // failure since it is not 206.
            if (status >= 300 && status < 400 && location != null) {
                drain(conn);
                // Relative Location values are resolved against the URL of the current hop.
                url = new URL(new URL(url), location).toString();
                continue;
            }
            return new Upstream(conn, status);
        }
        throw new IOException("too many redirects");
    }

    /**
     * Closes the response body (the error stream for status 400 and up) and disconnects, ignoring
     * any failure, so a rejected or redirected reply releases its socket.
     */
    static void drain(HttpURLConnection conn) {
        try {
            InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream()
                    : conn.getInputStream();
            if (is != null) is.close();
        } catch (Throwable ignored) { /* best effort */ }
        conn.disconnect();
    }

    /**
     * Reads exactly size bytes; returns null on an I/O error or if the body ends early, and
     * disconnects in every case. Bytes beyond size are not read.
     */
    static byte[] readAll(Upstream up, int size) {
        byte[] buf = new byte[size];
        int got = 0;
        try (InputStream in = up.conn.getInputStream()) {
            while (got < size) {
                int read = in.read(buf, got, size - got);
                if (read < 0) break;
                got += read;
            }
        } catch (IOException fail) {
            up.abort();
            return null;
        } finally {
            up.abort(); // idempotent; also covers the stream-open failure path
        }
        // A short body yields null, so callers count it as a failed try rather than serving a
        // partial piece.
        return got == size ? buf : null;
    }

    /** The first piece at {@code offset}, with the total length and content type,
     *  retried with a growing pause. Null when the source gives no usable 206. */
    static Object[] firstPiece(String url, long offset) {
        // Three attempts with pauses of 400 ms and then 800 ms between them; an interrupt stops at
        // once with null.
        for (int attempt = 0; attempt < FIRST_PIECE_TRIES; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(400L * attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            Object[] result = firstPieceOnce(url, offset);
            if (result != null) return result;
        }
        return null;
    }

    /** Returns {piece, total length, content type}, or null on any failure. */
    static Object[] firstPieceOnce(String url, long offset) {
        try {
            // Asks for one smallest-size piece: at offset 1000 the range is "1000-263143", which
            // is 262144 bytes.
            Upstream up = open(url, offset + "-" + (PIECES[0] + offset - 1));
            String contentRange = up.conn.getHeaderField("Content-Range");
            Matcher totalMatch = contentRange == null ? null : CONTENT_RANGE_TOTAL.matcher(contentRange);
            // The total comes from the part after the slash, e.g. "bytes 1000-263143/500000" gives
            // 500000. Any status other than 206, or a missing header, leaves -1.
            long total = up.status == 206 && totalMatch != null && totalMatch.find()
                    ? Long.parseLong(totalMatch.group(1)) : -1;
            // Also rejects an offset at or past the end of the film, as well as an unknown total.
            if (total <= offset) {
                drain(up.conn);
                return null;
            }
            // Clips the piece to the film's end: with total 100000 and offset 1000, end is 100000
            // and 99000 bytes are read.
            long end = Math.min(PIECES[0] + offset, total);
            String type = up.conn.getContentType();
            byte[] data = readAll(up, (int) (end - offset));
            if (data == null) return null;
            return new Object[]{new Piece(offset, end, data, 0), total,
                    type == null ? "application/octet-stream" : type};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Captures the total length after the slash at the end of a Content-Range value.
     */
    private static final Pattern CONTENT_RANGE_TOTAL = Pattern.compile("/(\\d+)\\s*$");
    /**
     * Accepts GET or HEAD on /v/<hex id>/<anything>; the trailing name is ignored, and group 2 is
     * the film id.
     */
    private static final Pattern REQUEST = Pattern.compile("^(GET|HEAD) /v/([0-9a-f]+)/\\S* HTTP/1\\.[01]$");
    /**
     * Only a single "bytes=first-[last]" form matches; a suffix range such as "bytes=-500" does
     * not, so that request is served whole.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** Probes whether the origin honours ranges: two concurrent ranged GETs at
     *  different offsets must both answer 206 with differing leading bytes. False
     *  when either answers 200, null when the probe is undecided. */
    Boolean honest(String url) {
        // Two 64 KiB ranges, at 0 and at 1 MiB: "0-65535" and "1048576-1114111".
        String[] ranges = {"0-65535", (1L << 20) + "-" + ((1L << 20) + 65535)};
        byte[][] got = new byte[2][];
        int[] status = new int[2];
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            final int idx = i;
            Thread t = new Thread(() -> {
                try {
                    Upstream up = open(url, ranges[idx]);
                    status[idx] = up.status;
                    // Any status other than 206 leaves got[idx] null, so a 416 from a film shorter
                    // than 1 MiB makes the probe undecided rather than false.
                    int want = up.status == 206 ? 65536 : 0;
                    if (want == 0) drain(up.conn);
                    else got[idx] = readAll(up, want);
                } catch (Throwable ignored) { /* status stays 0 */ }
            }, "StreamBoosterProbe");
            t.setDaemon(true);
            t.start();
            threads.add(t);
        }
        // Both joins share one deadline, so the whole probe waits about PROBE_MS at most. A thread
        // still running afterwards leaves its slot null.
        long deadline = System.currentTimeMillis() + PROBE_MS;
        for (Thread t : threads) {
            try {
                t.join(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // A 200 means the origin ignored the Range header, which is decided at once even if the
        // other thread has not finished.
        if (status[0] == 200 || status[1] == 200) return false;
        if (got[0] == null || got[1] == null) return null;
        // Only the first 64 bytes are compared; identical leading bytes at the two offsets count
        // as ranges not honoured.
        for (int k = 0; k < 64; k++) {
            if (got[0][k] != got[1][k]) return true;
        }
        return false;
    }

    /**
     * Cache key for probe results: the authority plus the first path segment, e.g.
     * "host:8080/media" for path "/media/x/y.mp4". A path of "/" gives "host:8080/", and an
     * unparseable URL is its own key.
     */
    static String endpointOf(String url) {
        try {
            URL parsed = new URL(url);
            String path = parsed.getPath();
            String first = path.length() > 1 ? path.substring(1).split("/", -1)[0] : "";
            return parsed.getAuthority() + "/" + first;
        } catch (Throwable ignored) {
            // fall through to the raw URL
        }
        return url;
    }

    boolean honestFor(String url) {
        // Double-checked scheme: look up the cache, then take or create this endpoint's gate under
        // the main lock so that only one gate exists per key.
        String key = endpointOf(url);
        Object gate;
        synchronized (this) {
            Boolean cached = endpoints.get(key);
            if (cached != null) return cached;
            gate = probing.get(key);
            if (gate == null) {
                gate = new Object();
                probing.put(key, gate);
            }
        }
        // Holding the gate serialises probes per endpoint, while the main lock stays free during
        // the slow network probe.
        synchronized (gate) {
            synchronized (this) {
                // A caller that waited on the gate finds the first caller's result here and skips
                // a second probe.
                Boolean cached = endpoints.get(key);
                if (cached != null) return cached;
            }
            Boolean result = honest(url);
            synchronized (this) {
                probing.remove(key);
                // An undecided probe is not cached, so the next call probes again; this call
                // treats it as false.
                if (result != null) endpoints.put(key, result);
            }
            return Boolean.TRUE.equals(result);
        }
    }

    // ----- local server -----

    /** Returns an http://127.0.0.1 URL serving {@code url} through the booster, or
     *  null when it does not apply (caller passes through): not an http(s) URL, an
     *  endpoint known not to honour ranges, or the local server can't start. */
    public String wrap(String url) {
        // Anything that is not an http or https URL, including null, is left for the caller to
        // play directly.
        if (url == null || !url.toLowerCase(Locale.ROOT).matches("^https?://.*")) return null;
        synchronized (this) {
            if (Boolean.FALSE.equals(endpoints.get(endpointOf(url)))) return null; // known bad origin
        }
        // Starts the range probe in the background, so its result is usually cached before the
        // player's first request reaches handle().
        pool.execute(() -> honestFor(url));
        try {
            listen();
        } catch (IOException e) {
            return null;
        }
        synchronized (this) {
            String id = byUrl.get(url);
            if (id == null) {
                // A fresh random 64-bit id, printed as 16 hex digits, makes the local path for a
                // new URL.
                id = String.format(Locale.ROOT, "%016x", random.nextLong());
                // Drop previous films; those with a stream still open are marked
                // for sweep once it ends.
                for (Iterator<Map.Entry<String, Film>> it = films.entrySet().iterator(); it.hasNext(); ) {
                    Film old = it.next().getValue();
                    if (old.open > 0) {
                        old.released = true;
                    } else {
                        it.remove();
                        byUrl.remove(old.url);
                    }
                }
                // The last path segment becomes the display name, e.g. "/dir/movie.mkv" gives
                // "movie.mkv"; an empty segment or a parse failure gives "film".
                String name;
                try {
                    String path = new URL(url).getPath();
                    int slash = path.lastIndexOf('/');
                    name = path.substring(slash + 1);
                } catch (Throwable e) {
                    name = "film";
                }
                if (name.isEmpty()) name = "film";
                films.put(id, new Film(url, name));
                byUrl.put(url, id);
            }
            Film film = films.get(id);
            // Wrapping a URL again revives a film that release() only marked, so its last stream
            // closing won't remove it.
            film.released = false;
            try {
                // The name is URL-encoded into the path only for the player's benefit; REQUEST
                // ignores it.
                return "http://127.0.0.1:" + server.getLocalPort() + "/v/" + id + "/"
                        + URLEncoder.encode(film.name, "UTF-8");
            } catch (IOException e) {
                return null;
            }
        }
    }

    private synchronized void listen() throws IOException {
        if (server != null && !server.isClosed()) return;
        // Port 0 picks a free ephemeral port on loopback only, with a backlog of 16; it is created
        // once and reused until close().
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        ServerSocket socket = server;
        Thread accept = new Thread(() -> {
            // The loop ends once close() closes the socket, since accept() then throws with
            // isClosed() true; other accept errors are skipped.
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> handle(client));
                } catch (IOException e) {
                    if (socket.isClosed()) break;
                }
            }
        }, "StreamBoosterAccept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Free the store when a playback session ends; a film with a stream still
     *  flushing is marked for sweep instead. */
    public synchronized void release() {
        for (Iterator<Map.Entry<String, Film>> it = films.entrySet().iterator(); it.hasNext(); ) {
            Film film = it.next().getValue();
            if (film.open > 0) {
                film.released = true;
            } else {
                it.remove();
                byUrl.remove(film.url);
            }
        }
    }

    public synchronized void close() {
        // Closing the socket also stops the accept thread.
        try { if (server != null) server.close(); } catch (IOException ignored) { /* shutdown */ }
        server = null;
        films.clear();
        byUrl.clear();
    }

    private void handle(Socket client) {
        // try-with-resources closes the socket when handling ends, which also ends the hang-up
        // watcher's read loop.
        try (Socket s = client) {
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            // Only the request line and the Range header are used; every other header is read and
            // dropped until the blank line.
            String request = readLine(in);
            String range = null;
            String header = readLine(in);
            while (header != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = header.substring(colon + 1).trim();
                }
                header = readLine(in);
            }
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            Matcher requestLine = request == null ? null : REQUEST.matcher(request);
            Film film = null;
            if (requestLine != null && requestLine.matches()) {
                synchronized (this) {
                    film = films.get(requestLine.group(2));
                }
            }
            // Covers a malformed request line, a missing request, and an id that is unknown or
            // already released.
            if (film == null) {
                head(out, "404 Not Found", null);
                out.flush();
                return;
            }
            boolean isHead = "HEAD".equals(requestLine.group(1));
            Matcher rangeHeader = range == null ? null : RANGE.matcher(range);
            // Without a parsable Range the request is served from byte 0 as a 200.
            boolean hasRange = rangeHeader != null && rangeHeader.find();
            long offset = hasRange ? Long.parseLong(rangeHeader.group(1)) : 0;
            Object[] head = null;
            // When the store already holds the requested byte and the total is known, the
            // first-piece fetch is skipped.
            Piece fromStore = film.total >= 0 ? film.store.find(offset) : null;
            if (fromStore == null && (film.total < 0 || offset < film.total)) {
                head = firstPiece(film.url, offset);
            }
            // honestFor may block here until a probe running for this endpoint finishes.
            if (!honestFor(film.url) || head == null && film.total < 0) {
                // The origin doesn't honour ranges, or nothing is known about the
                // film yet: send the client straight to the source.
                Map<String, String> loc = new LinkedHashMap<>();
                loc.put("Location", film.url);
                head(out, "302 Found", loc);
                out.flush();
                return;
            }
            // The first piece fixes total and type, and is stored before Serve starts so launch()
            // takes it from the store.
            if (head != null) {
                film.total = (Long) head[1];
                film.type = (String) head[2];
                film.store.add((Piece) head[0], offset);
            }
            long total = film.total;
            if (offset >= total) {
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Content-Range", "bytes */" + total);
                head(out, "416 Range Not Satisfiable", headers);
                out.flush();
                return;
            }
            // An open-ended range runs to the last byte, and an end past the film is clipped:
            // total 1000 with "bytes=500-5000" serves 500-999 with Content-Length 500.
            long last = hasRange && !rangeHeader.group(2).isEmpty()
                    ? Long.parseLong(rangeHeader.group(2)) : total - 1;
            last = Math.min(last, total - 1);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Accept-Ranges", "bytes");
            headers.put("Content-Type", film.type);
            headers.put("Content-Length", Long.toString(last - offset + 1));
            if (hasRange) {
                headers.put("Content-Range", "bytes " + offset + "-" + last + "/" + total);
            }
            head(out, hasRange ? "206 Partial Content" : "200 OK", headers);
            if (isHead) {
                out.flush();
                return;
            }
            // A nonzero open count keeps release() and wrap() from dropping this film while its
            // body is being written.
            synchronized (this) {
                film.open++;
            }
            // Serve and the watcher share in: it holds no more request bytes, so a read returning
            // -1 or throwing means the client has gone.
            Serve serve = new Serve(film, out, offset, last);
            // Watch for the client hanging up, so pending fetches are dropped
            // instead of finished.
            pool.execute(() -> {
                try {
                    while (in.read() >= 0) { /* drain */ }
                } catch (Throwable gone) { /* hung up */ }
                serve.hangUp();
            });
            try {
                serve.run();
            } finally {
                synchronized (this) {
                    // The last stream out removes a film that was marked released, checking that
                    // the id still maps to a film first.
                    if (--film.open == 0 && film.released && films.remove(byUrl.get(film.url)) != null) {
                        byUrl.remove(film.url);
                    }
                }
            }
        } catch (Throwable ignored) { /* client went away; nothing to report */ }
    }

    /**
     * Every reply closes the connection. Replies without Content-Length (404, 302, 416) get
     * "Content-Length: 0", so their bodies are empty.
     */
    private static void head(OutputStream out, String status, Map<String, String> headers) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        sb.append("Connection: close\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
        }
        if (headers == null || !headers.containsKey("Content-Length")) {
            sb.append("Content-Length: 0\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Reads one line in ISO-8859-1 and drops a trailing CR; a line longer than 8192 bytes throws.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') return buf.toString("ISO-8859-1").replaceAll("\r$", "");
            buf.write(b);
            if (buf.size() > 8192) throw new IOException("header too long");
        }
        // At end of stream, null only if nothing was read; otherwise the unterminated text is
        // returned with any CR kept.
        return buf.size() == 0 ? null : buf.toString("ISO-8859-1");
    }

    // ----- pieces -----

    /** Sorted, non-overlapping pieces of one film, bounded by STORE_BYTES. */
    static final class Store {
        /**
         * Total length of the stored pieces; add() evicts while it exceeds STORE_BYTES.
         */
        private long bytes;
        private final List<Piece> pieces = new ArrayList<>();

        /** The piece holding byte {@code pos}, or null. */
        synchronized Piece find(long pos) {
            // Binary search by start over pieces kept sorted and non-overlapping; a piece covers
            // [start, end).
            int low = 0;
            int high = pieces.size() - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                Piece piece = pieces.get(mid);
                if (pos < piece.start) {
                    high = mid - 1;
                } else if (pos < piece.end) {
                    return piece;
                } else {
                    low = mid + 1;
                }
            }
            return null;
        }

        /** Start of the first piece beginning at or after {@code pos}. */
        synchronized long nextStart(long pos) {
            for (Piece piece : pieces) {
                if (piece.start >= pos) return piece.start;
            }
            return Long.MAX_VALUE;
        }

        /** Adds a piece unless it overlaps a stored one, then evicts down to the
         *  budget, always dropping whichever end lies farther from {@code position}. */
        synchronized void add(Piece piece, long position) {
            // Rejects pieces whose first or last byte is already stored.
            if (find(piece.start) != null || find(piece.end - 1) != null) return;
            int i = 0;
            while (i < pieces.size() && pieces.get(i).start < piece.start) i++;
            // Rejects a piece that would wholly contain a stored piece starting inside it.
            if (i < pieces.size() && pieces.get(i).start < piece.end) return;
            pieces.add(i, piece);
            bytes += piece.end - piece.start;
            // At least one piece is always kept, so a single piece larger than the budget stays.
            while (bytes > STORE_BYTES && pieces.size() > 1) {
                // Distance is measured from each end piece's start. With pieces at 0, 10 MiB and
                // 60 MiB and position 12 MiB, the last is evicted (48 MiB versus 12 MiB); on a tie
                // the last goes too.
                long fromFirst = Math.abs(pieces.get(0).start - position);
                long fromLast = Math.abs(pieces.get(pieces.size() - 1).start - position);
                Piece evicted = fromFirst > fromLast ? pieces.remove(0) : pieces.remove(pieces.size() - 1);
                bytes -= evicted.end - evicted.start;
            }
        }
    }

    /** Writes bytes [nextWrite, last] of a film to one client, fetching pieces in parallel. */
    private final class Serve {
        /**
         * Set by run's finally block or by hangUp; after that every fetch thread drops its result
         * and stops.
         */
        boolean closed;
        /**
         * Set when one piece has used all PIECE_TRIES; run then returns and the client gets a
         * short body.
         */
        boolean failed;
        int ramp;
        /**
         * Pieces ready to write, keyed by start; each key equals the previous piece's end, because
         * launch() hands out contiguous ranges.
         */
        final Map<Long, Piece> ready = new HashMap<>();
        /**
         * Upstream per running fetch; the value is null until the connection opens, so abort loops
         * skip it.
         */
        final Map<Long, Upstream> inFlight = new HashMap<>();
        /**
         * Starts of fetches not yet finished, including ones pausing before a retry; its size is
         * checked against parallel.
         */
        final Set<Long> launched = new HashSet<>();
        /**
         * Failed attempts per piece start, used for the backoff and the PIECE_TRIES limit.
         */
        final Map<Long, Integer> tries = new HashMap<>();
        int parallel = PARALLEL;
        final Film film;
        final OutputStream out;
        final long last;
        long nextLaunch;
        long nextWrite;

        Serve(Film film, OutputStream out, long nextLaunch, long last) {
            this.film = film;
            this.out = out;
            this.last = last;
            this.nextLaunch = nextLaunch;
            nextWrite = nextLaunch;
        }

        void run() throws IOException {
            try {
                while (nextWrite <= last) {
                    Piece piece;
                    synchronized (this) {
                        launch();
                        while (true) {
                            piece = ready.remove(nextWrite);
                            if (piece != null) break;
                            if (failed || closed) return;
                            try {
                                // The one-second timeout lets launch() retry even when no fetch
                                // thread calls notifyAll.
                                wait(1000L);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                            launch();
                        }
                        // The write position moves under the lock before the write, so launch()
                        // already counts the window from the piece's end.
                        nextWrite = piece.end;
                        launch();
                    }
                    // Writes outside the lock, so fetch threads can hand over pieces while a slow
                    // client is being fed.
                    out.write(piece.data, piece.offset, (int) (piece.end - piece.start));
                }
                out.flush();
            } finally {
                // Whether run finishes, fails or throws, in-flight connections are cut and
                // notifyAll wakes any waiter.
                synchronized (this) {
                    closed = true;
                    for (Upstream up : inFlight.values()) {
                        if (up != null) up.abort();
                    }
                    inFlight.clear();
                    ready.clear();
                    notifyAll();
                }
            }
        }

        synchronized void hangUp() {
            if (closed) return;
            closed = true;
            for (Upstream up : inFlight.values()) {
                if (up != null) up.abort();
            }
            inFlight.clear();
            ready.clear();
            notifyAll();
        }

        /** Queues pieces ahead of the write position, from the store where possible.
         *  Called with this object's lock held. */
        void launch() {
            // Pieces served from the store don't add to launched, so they are not limited by
            // parallel.
            while (!closed && launched.size() < parallel) {
                if (nextLaunch > last || nextLaunch - nextWrite >= AHEAD_BYTES) break;
                Piece stored = film.store.find(nextLaunch);
                if (stored != null) {
                    long end = Math.min(stored.end, last + 1);
                    // Reuses the stored bytes without copying. Stored [1000, 263144) at offset 0
                    // with nextLaunch 5000 gives data offset 4000, and the slice ends at last + 1
                    // when that comes first.
                    ready.put(nextLaunch, new Piece(nextLaunch, end, stored.data,
                            (int) (stored.offset + nextLaunch - stored.start)));
                    nextLaunch = end;
                    continue;
                }
                // Each new fetch takes the next size from PIECES, staying at 2 MiB once the table
                // runs out.
                int size = PIECES[Math.min(ramp++, PIECES.length - 1)];
                // A fetch stops where the next stored piece begins, so the next loop pass takes
                // that piece from the store.
                long end = Math.min(Math.min(nextLaunch + size, last + 1),
                        film.store.nextStart(nextLaunch + 1));
                fetch(nextLaunch, end);
                nextLaunch = end;
            }
        }

        /** Fetches [start, end) on the pool, retrying with a growing pause; throttling
         *  answers lower the parallelism. Called with this object's lock held. */
        void fetch(long start, long end) {
            // Both entries are made before the thread starts, so launch() counts this fetch at
            // once.
            launched.add(start);
            inFlight.put(start, null);
            pool.execute(() -> {
                byte[] data = null;
                try {
                    Upstream up = open(film.url, start + "-" + (end - 1));
                    // A Serve closed while the connection was opening won't see it in inFlight, so
                    // it is aborted here.
                    synchronized (this) {
                        if (closed) {
                            up.abort();
                            return;
                        }
                        inFlight.put(start, up);
                    }
                    if (up.status == 206) {
                        data = readAll(up, (int) (end - start));
                    } else {
                        // On these statuses one concurrent fetch is dropped for the rest of this
                        // Serve. Every status other than 206 counts as a failed try.
                        if (up.status == 401 || up.status == 403 || up.status == 429
                                || up.status == 503 || up.status == 509) {
                            synchronized (this) {
                                // Fetches already running carry on; only new launches wait until
                                // launched is below the lower limit.
                                parallel = Math.max(1, parallel - 1);
                            }
                        }
                        drain(up.conn);
                    }
                } catch (Throwable ignored) { /* counted as a failed try below */ }
                long backoff;
                synchronized (this) {
                    if (closed) return;
                    inFlight.remove(start);
                    if (data != null) {
                        launched.remove(start);
                        Piece piece = new Piece(start, end, data, 0);
                        ready.put(start, piece);
                        // The piece is also stored, with the write position guiding eviction, so
                        // later requests can reuse it.
                        film.store.add(piece, nextWrite);
                        // The finished fetch frees a slot, so more pieces are queued before the
                        // writer wakes.
                        launch();
                        notifyAll();
                        return;
                    }
                    int attempt = tries.containsKey(start) ? tries.get(start) + 1 : 1;
                    tries.put(start, attempt);
                    // E.g. failures 1 to 3 pause 400, 800 and 1200 ms and retry; the fourth
                    // failure sets failed.
                    if (attempt >= PIECE_TRIES) {
                        failed = true;
                        notifyAll();
                        return;
                    }
                    backoff = attempt * 400L;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // The piece stays in launched while it pauses, holding its slot; fetch() puts it
                // back straight away.
                synchronized (this) {
                    if (closed) return;
                    launched.remove(start);
                    inFlight.remove(start);
                }
                synchronized (this) {
                    if (!closed) fetch(start, end);
                }
            });
        }
    }

    /** Bytes [start, end) of a film, held in {@code data} from {@code offset}. */
    static final class Piece {
        final long start;
        final long end;
        final byte[] data;
        /**
         * Index in data of the byte at start; it is nonzero for slices cut from a stored piece.
         */
        final int offset;

        Piece(long start, long end, byte[] data, int offset) {
            this.start = start;
            this.end = end;
            this.data = data;
            this.offset = offset;
        }
    }

    static final class Film {
        /**
         * Count of bodies being written, guarded by the booster lock; while it is above zero the
         * film is only marked released.
         */
        int open;
        boolean released;
        /**
         * -1 until a first piece reports the length; volatile because handlers on different
         * threads set and read it.
         */
        volatile long total = -1L;
        volatile String type = "application/octet-stream";
        final Store store = new Store();
        final String url;
        final String name;

        Film(String url, String name) {
            this.url = url;
            this.name = name;
        }
    }
}
