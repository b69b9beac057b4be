package ir.talvivia.preview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Web assets stored by content hash.
 *
 * A listing (app-bundle.txt) maps each path to the SHA-256 and size of its
 * body. The packaged listing ships with the app; newer listings are
 * downloaded, their files fetched and verified, and the result is saved as
 * active.txt.
 *
 * Layout on disk:
 *   root/active.txt     saved listing (hash, size, path per line)
 *   root/objects/<sha>  downloaded and verified file bodies
 */
final class WebBundle {

    /** Name of the listing file, both packaged and on the server. */
    static final String LIST = "app-bundle.txt";

    /** Opens files packaged with the app. */
    interface Packaged { InputStream open(String name) throws IOException; }
    /**
     * 25 MiB per file; also the largest size accepted for an entry in a listing.
     */
    private static final long MAX_FILE  = 25L << 20;
    /**
     * 120 MiB of downloads per update round, shared by code files first and media after.
     */
    private static final long MAX_ROUND = 120L << 20;

    /** Saved downloaded listing, or null to serve the packaged one. */
    private volatile Listing active;
    /** A saved listing waiting to be promoted to {@code active} by {@link #activate()}. */
    private volatile Listing ready;

    private final File root;
    private final File objects;
    private final File activeFile;
    private final Packaged packaged;
    private final long appVersion;
    /** Listing packaged with the app. */
    private final Listing inside;

    /** Promotes the ready listing to active; false if none is waiting. */
    synchronized boolean activate() {
        // Synchronized with the ready assignments in update so that a promotion and an upgrade
        // cannot interleave.
        if (ready == null) return false;
        active = ready;
        ready = null;
        return true;
    }

    /** True while a saved listing waits to be activated. */
    boolean pending() { return ready != null; }

    WebBundle(File webDir, Packaged packagedRes, long appVersion) throws IOException {
        this.root = webDir;
        this.objects = new File(webDir, "objects");
        this.activeFile = new File(webDir, "active.txt");
        this.packaged = packagedRes;
        this.appVersion = appVersion;

        try (InputStream in = packagedRes.open(LIST)) { this.inside = parse(in); }

        // Start from the saved listing if it is readable and fits this app
        // version; otherwise the packaged one is used.
        Listing saved = activeFile.isFile() ? parseSilently(activeFile) : null;
        // A saved listing needing a newer app than this one is ignored, so after a downgrade the
        // packaged listing is served instead.
        this.active = (saved == null) ? null
                : (saved.minApp > appVersion ? null : saved);
    }

    /* ---------------- manifest ---------------- */

    static final class Listing {
        String version = "";
        long   minApp   = 0;
        final Map<String, String> hash = new HashMap<>();   // path -> hex
        final Map<String, Long>   size = new HashMap<>();   // path -> size in bytes
    }

    private static final Set<String> textExt = new HashSet<>(Arrays.asList(
            "html","js","css","json","webmanifest","svg","txt"));
    private static final Set<String> mediaExt = new HashSet<>(Arrays.asList(
            "png","jpg","jpeg","webp","gif","mp4","woff2"));

    static String extension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static boolean isMedia(String path) { return mediaExt.contains(extension(path)); }

    /** Parses a listing: a "#cava-bundle v=... minApp=..." header, then
     *  "hash size path" lines; invalid lines are skipped. */
    static Listing parse(InputStream in) throws IOException {
        Listing l = new Listing();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        String first = r.readLine();
        if (first == null || !first.startsWith("#cava-bundle"))
            throw new IOException("not a bundle list");
        // Unknown header tokens are ignored; a malformed minApp fails the whole listing.
        for (String tok : first.trim().split("\\s+")) {
            if (tok.startsWith("v="))     l.version = tok.substring(2);
            else if (tok.startsWith("minApp=")) {
                try { l.minApp = Long.parseLong(tok.substring(7)); }
                catch (NumberFormatException ex) { throw new IOException("minApp"); }
            }
        }
        String line;
        int count = 0;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Limit 3 keeps any spaces in the third field intact, although validPath then rejects
            // paths containing spaces.
            String[] p = line.split(" ", 3);
            if (p.length != 3) continue;
            if (!HEX.matcher(p[0]).matches()) continue;
            if (!validPath(p[2])) continue;
            long size;
            try { size = Long.parseLong(p[1]); } catch (NumberFormatException ex) { continue; }
            if (size < 0 || size > MAX_FILE) continue;
            // A repeated path replaces the earlier entry but still counts toward the 5000 limit.
            l.hash.put(p[2], p[0]);
            l.size.put(p[2], size);
            if (++count > 5000) throw new IOException("too many files");
        }
        return l;
    }

    /* SHA-256 of the stream as hex. Text is hashed with CRLF folded to LF,
       so a CRLF checkout matches an LF build. */
    static String sha256(InputStream in, boolean text) throws IOException {
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        byte[] buf = new byte[1 << 16];
        byte[] out = new byte[1 << 16];
        int n;
        /* A CR is held back until the next byte is known: it is dropped
         * before an LF and kept otherwise, even across read blocks.
         * Non-text takes the whole block as-is. */
        boolean heldCr = false;
        while ((n = in.read(buf)) > 0) {
            if (!text) { md.update(buf, 0, n); continue; }       // raw bytes
            int w = 0;
            for (int i = 0; i < n; i++) {
                byte b = buf[i];
                // A CR held from the previous block is resolved here; it is written back only when
                // the byte after it is not LF, so a CRLF split across reads still folds.
                if (heldCr) { if (b != '\n') out[w++] = '\r'; heldCr = false; }
                if (b == '\r') { heldCr = true; continue; }
                out[w++] = b;
                // Flushes before the buffer fills; at most one held CR and one byte are written
                // per input byte, so two spare slots keep w in bounds.
                if (w >= out.length - 2) { md.update(out, 0, w); w = 0; }
            }
            md.update(out, 0, w);
        }
        // A CR at the very end of the stream has no following LF, so it is hashed as a literal
        // byte.
        if (heldCr) md.update(new byte[]{'\r'});                 // trailing lone CR is literal
        StringBuilder sb = new StringBuilder(64);
        for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");

    /** A safe relative path with a known text or media extension. */
    static boolean validPath(String p) {
        // The pattern forbids a leading dot or slash; ".." and "//" are rejected separately
        // because the character class alone allows them.
        if (p == null || !PATH.matcher(p).matches() || p.contains("..") || p.contains("//"))
            return false;
        String x = extension(p);
        return textExt.contains(x) || mediaExt.contains(x);
    }
    private static final Pattern PATH =
            Pattern.compile("[A-Za-z0-9_\\-][A-Za-z0-9_.\\-/]{0,199}");

    private static Listing parseSilently(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return parse(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /* ---------------- public read/resolve ---------------- */

    /** Where to read a file from: a downloaded object or a packaged path. */
    static final class Source {
        final File   file;     // null for packaged files
        final String packaged; // when file==null
        final long   size;
        Source(File f, String p, long s) { file = f; packaged = p; size = s; }
    }

    /**
     * Find a file by path: the active listing's object if it differs from the
     * packaged one and is present, otherwise the packaged file.
     */
    Source find(String path) {
        if (!validPath(path)) return null;
        Listing a = active;
        String h = (a == null) ? null : a.hash.get(path);
        // An entry whose hash equals the packaged one is served from the package, so no object is
        // ever needed for unchanged files.
        if (h != null && !h.equals(inside.hash.get(path))) {
            File f = new File(objects, h);
            if (f.isFile()) return new Source(f, null, f.length());
        }
        // Otherwise fall back to the packaged copy.
        if (inside.hash.containsKey(path))
            return new Source(null, path, inside.size.get(path));
        return null;
    }

    String activeVersion() {
        Listing a = active;
        return a == null ? inside.version : a.version;
    }

    /* ---------------- update ---------------- */

    interface Progress { void code(boolean changed); }

    /** True if the body for this hash is packaged or already downloaded. */
    private boolean have(String path, String hex) {
        return hex.equals(inside.hash.get(path))
                || new File(objects, hex).isFile();
    }

    /** One update round. Returns the remote version once its non-media files
     *  are in place and the listing is saved, otherwise null. */
    String update(String base) { return update(base, null); }

    String update(String base, Progress p) {
        boolean ok = false;
        try {
        Listing remote;
        try (InputStream in = get(base + LIST + "?t="
                + System.currentTimeMillis(), 2 << 20)) {
            remote = parse(in);
        }
        // An empty remote listing or one requiring a newer app aborts the round without touching
        // disk.
        if (remote.hash.isEmpty() || remote.minApp > appVersion) return null;
        // Compare with the newest known version: the candidate if media is still pending, else active.
        Listing known = (ready != null) ? ready : active;
        String knownVersion = (known == null) ? inside.version : known.version;
        // An empty version never counts as matching, so unversioned listings are always processed.
        if (remote.version.equals(knownVersion) && !remote.version.isEmpty()) return null;

        if (!objects.isDirectory() && !objects.mkdirs()) return null;
        long budget = MAX_ROUND;

        // First pass: every missing non-media file must arrive within the budget,
        // or the round is abandoned.
        for (Map.Entry<String, String> e : remote.hash.entrySet()) {
            String path = e.getKey(), hex = e.getValue();
            if (isMedia(path) || have(path, hex)) continue;
            long s = remote.size.get(path);
            // Any missing non-media file that cannot be fetched, or would exceed the budget,
            // abandons the whole round with nothing saved.
            if (s > budget || !fetch(base, path, hex, s)) return null;
            budget -= s;
        }

        // All non-media files are present: save the candidate now, so large
        // media downloads don't hold it back.
        Listing candidate = save(remote, known);
        // The candidate is published only after every non-media body is present, so activate()
        // never exposes a listing with missing code files.
        synchronized (this) { ready = candidate; }
        // From here on the round counts as successful; the finally block reports false only when
        // this was not reached.
        ok = true;
        if (p != null) p.code(true);

        // Then fetch missing media within the remaining budget; a failed file is
        // skipped, and the listing is saved again with whatever arrived.
        boolean gained = false;
        for (Map.Entry<String, String> e : remote.hash.entrySet()) {
            String path = e.getKey(), hex = e.getValue();
            if (!isMedia(path) || have(path, hex)) continue;
            long s = remote.size.get(path);
            // Media failures are tolerated; each success is charged to the shared budget, e.g. 120
            // MiB minus 30 MiB of code leaves 90 MiB for media.
            if (s <= budget && fetch(base, path, hex, s)) { budget -= s; gained = true; }
        }
        if (gained) {
            Listing upgraded = save(remote, known);
            synchronized (this) {
                // Identity comparison: if another round replaced ready meanwhile, neither field is
                // overwritten by this upgrade.
                if (ready == candidate)       ready  = upgraded;  // upgrade the still-pending candidate
                else if (active == candidate) active = upgraded;  // candidate was already activated
                candidate = upgraded;
            }
        }

        // GC: delete objects referenced by neither the remote listing nor the
        // active, ready or candidate listing; partial downloads are kept.
        Set<String> keep = new HashSet<>(remote.hash.values());
        // Objects of all three listings are kept so that whichever one is active or pending still
        // finds its files.
        for (Listing l : new Listing[]{ active, ready, candidate })
            if (l != null) keep.addAll(l.hash.values());
        File[] all = objects.listFiles();
        if (all != null) for (File f : all)
            if (!keep.contains(f.getName()) && !f.getName().endsWith(".part")) f.delete();
        return remote.version;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally { if (!ok && p != null) p.code(false); }
    }

    /** Builds the listing to install from the bodies already present and
     *  writes it to active.txt through a temporary file. */
    private Listing save(Listing remote, Listing prev) throws IOException {
        Listing next = new Listing();
        next.version = remote.version;
        next.minApp  = remote.minApp;
        for (Map.Entry<String, String> e : remote.hash.entrySet()) {
            String path = e.getKey(), hex = e.getValue();
            // Bodies present locally are installed with the remote hash and size.
            if (have(path, hex)) {
                next.hash.put(path, hex);
                next.size.put(path, remote.size.get(path));
                continue;
            }
            // Install failure is path-isolated: keep the last complete object
            // for this file instead of blocking every other entry in the set.
            String prevHex = (prev == null) ? null : prev.hash.get(path);
            // A missing body falls back to the previous listing's object only if that object still
            // exists; otherwise the path is dropped and find() serves the packaged copy.
            if (prevHex != null && new File(objects, prevHex).isFile()) {
                next.hash.put(path, prevHex);
                next.size.put(path, prev.size.get(path));
            }
        }
        File tmp = new File(root, "active.tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp),
                StandardCharsets.UTF_8)) {
            w.write("#cava-bundle v=" + next.version + " minApp=" + next.minApp + "\n");
            for (Map.Entry<String,String> e : next.hash.entrySet())
                w.write(e.getValue() + " " + next.size.get(e.getKey())
                        + " " + e.getKey() + "\n");
        }
        // renameTo may fail when the target exists, so the old file is deleted and the rename
        // retried below.
        if (activeFile.exists() && !tmp.renameTo(activeFile))
            activeFile.delete();
        // If the second rename also fails, the temporary file is removed and the round fails with
        // no listing returned.
        if (!activeFile.exists() && !tmp.renameTo(activeFile)) {
            tmp.delete();
            throw new IOException("save");
        }
        return next;
    }

    private boolean fetch(String base, String path, String hex, long size) {
        File part = new File(objects, hex + ".part");
        File dest = new File(objects, hex);
        try {
            // The first 12 hex digits make the URL change with the content, so caches keyed by URL
            // cannot return an older body.
            try (InputStream in = get(base + path + "?b=" + hex.substring(0, 12),
                         size + 1024)) {
                try (OutputStream out = new FileOutputStream(part)) {
                    byte[] b = new byte[1 << 16];
                    long total = 0;
                    int n;
                    while ((n = in.read(b)) > 0) {
                        total += n;
                        // A hard per-file ceiling of 25 MiB independent of the listed size.
                        if (total > MAX_FILE) throw new IOException("too big");
                        out.write(b, 0, n);
                    }
                }
            }
            String actual;
            try (InputStream in = new FileInputStream(part)) {
                // Text files are hashed with CRLF folded to LF, matching how the listing hashes
                // were produced.
                actual = sha256(in, !isMedia(path));
            }
            if (!hex.equals(actual)) { part.delete(); return false; }
            // The old destination is removed first because renameTo may not replace an existing
            // file.
            if (dest.exists()) dest.delete();
            return part.renameTo(dest);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file so a later round starts fresh.
            part.delete();
            return false;
        }
    }

    /** GET over HTTPS (plain HTTP only for loopback), without redirects,
     *  reading at most {@code cap} bytes of the body. */
    private static InputStream get(String url, long cap) throws IOException {
        URL u = new URL(url);
        boolean loopback = "http".equals(u.getProtocol())
                && "127.0.0.1".equals(u.getHost());
        if (!"https".equals(u.getProtocol()) && !loopback)
            throw new IOException("https only");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // Redirects are refused so the https-only check cannot be bypassed by a redirect to
        // another scheme or host.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding keeps byte counts equal to the listed sizes.
        c.setRequestProperty("Accept-Encoding", "identity");
        if (c.getResponseCode() != 200) {
            c.disconnect();
            throw new IOException("HTTP " + c.getResponseCode());
        }
        // An unknown length reports -1 and passes; the wrapped stream below still enforces the
        // cap.
        if (c.getContentLengthLong() > cap) {
            c.disconnect();
            throw new IOException("too big");
        }
        InputStream body = c.getInputStream();
        return new InputStream() {
            long left = cap;
            public int read() throws IOException {
                // Reading once the cap is used up is an error rather than end of stream, so an
                // oversized body is never mistaken for a complete one.
                if (left <= 0) throw new IOException("too big");
                int r = body.read();
                if (r >= 0) left--;
                return r;
            }
            public int read(byte[] b, int o, int l) throws IOException {
                if (left <= 0) throw new IOException("too big");
                // Clamping to the remaining allowance keeps a single read from passing the cap.
                int n = body.read(b, o, (int) Math.min(l, left));
                if (n > 0) left -= n;
                return n;
            }
            public void close() throws IOException { body.close(); c.disconnect(); }
        };
    }

    /** Relative paths listed in the packaged listing. */
    Set<String> packagedPaths() {
        return Collections.unmodifiableSet(inside.hash.keySet());
    }
}
