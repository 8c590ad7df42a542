/*
 * ContentServer: a stand-in for the content server the app logs in to, for tests and the start
 * command. It is no part of the app (stubs/ is built with the tests only).
 *
 * It listens on a local port, answers the HTTP preamble and the login, and serves the pages of a
 * plain page file (stubs/pages.txt; its format is described at its top) in the wire protocol as
 * the client's encoders and decoders speak it: page descriptors with their records, display,
 * menu, scroll-area, native-screen and external-app segments with their glyph runs, rectangles,
 * image runs, navigation maps and tap areas, and the glyphs (drawn here from a font the JVM has),
 * dictionaries and pictures the client asks for. Everything the client sends is parsed and kept
 * in a thread-safe list, received(). Uploads are taken on a second port, uploadPort(). Every
 * packet stays under MAX_PACKET bytes, below half of the client's smallest staging buffer
 * (NetConfig.stagingBufferSize), and nibble 13 is never sent.
 *
 * Standalone: java -Djava.awt.headless=true net.belralia.stub.ContentServer stubs/pages.txt PORT
 */
package net.belralia.stub;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class ContentServer implements Closeable {

    /** Largest packet sent, bytes; the page file's pictures must fit in one. */
    public static final int MAX_PACKET = 4000;
    /** received() tags beyond the 4-bit wire tags: the HTTP preamble and an upload. */
    public static final int HTTP = 16, UPLOAD = 17;

    static final int ROW_HEIGHT = 26, BAR_HEIGHT = 30, MARGIN = 6, MENU_ROW = 28;
    static final String[] FIELD_TYPES =
            { "text", "number", "decimal", "phone", "email", "url", "date", "time", "datetime" };

    /**
     * One message the client sent, parsed (see read()). By tag:
     * 0 cache state: code action, values 8 longs as 16 ints (high, low);
     * 1 setting: code mode, values {key, value, flag};
     * 2 login: values {version major, minor, patch, fresh, screen width, height, resuming, cache
     *   count, cache not changed},
     *   strings the nine login strings (time zone, client type, OS name, OS version, proxy host,
     *   account, language, proxy user, region);
     * 3 logout, 12 ack, 14 ping: nothing;
     * 4 status request: code the status code, values {arg};
     * 5 ids: code 0 pictures, 1 glyphs, 2 dictionaries, 3 page, 4 segments, 5 current page;
     *   values the ids;
     * 9 form record: code and values[0] the status id (imprId), values[1] 1 for OK, then the field
     *   types; strings the field values;
     * 11 timings: code the action, values {ms since connect, then id and ms pairs};
     * 13 error report: code the error code, strings {exception name, message};
     * 15 named request: code, values {parm}, strings {url, name};
     * HTTP: strings {the preamble}; UPLOAD: code the answer, values {size}, strings {path, token,
     *   file name}.
     */
    public static final class Received {
        public final int tag, code;
        public final int[] values;
        public final String[] strings;

        Received(int tag, int code, int[] values, String... strings) {
            this.tag = tag;
            this.code = code;
            this.values = values;
            this.strings = strings;
        }

        @Override
        public String toString() {
            return "tag " + tag + " code " + code + " " + Arrays.toString(values) + " "
                    + Arrays.toString(strings);
        }
    }

    static final class Row {
        String text = "", target, app;
        int key = -1, appId, imageId, imageW, imageH, segId, appSeg;
        /** A picture sent in payload mode 0 (pixels), with a 2-bit alpha level per pixel. */
        boolean pixels, alpha;
    }

    static final class Field {
        int type, maxLength;
        boolean mandatory, secure;
        String label, text;
    }

    /** What a session knows of its client: the screen size sent at login, the glyphs pushed. */
    static final class Session {
        int width = 320, height = 480;
        final Set<Integer> glyphs = new HashSet<>();
    }

    static final class Page {
        int id, dictId, screenKind = -1, next = -1, maxKb;
        int[] colour = { 0, 0, 2 }, ink = { 7, 7, 7 }, bar = { 1, 1, 4 }, flags;
        String header, footer, title = "", description = "", url = "", subtitle = "";
        final List<Row> rows = new ArrayList<>();
        final List<Row> menu = new ArrayList<>();
        final List<Row> keys = new ArrayList<>();
        final List<Field> fields = new ArrayList<>();
        int headerSeg, footerSeg, scrollSeg, menuSeg, screenSeg;
        final Map<Character, Integer> dictIndex = new LinkedHashMap<>();
    }

    private final Map<Integer, Page> pages = new LinkedHashMap<>();
    private final Map<Integer, Page> pageOfSeg = new HashMap<>();
    private final Map<Integer, Row> rowOfSeg = new HashMap<>();
    private final Map<Integer, Page> pageOfDict = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Character, Integer> glyphIds = new LinkedHashMap<>();
    private final Map<Integer, Character> glyphChars = new HashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server, uploads;
    private int startPage = 1, adDelay, adSpacing;
    private final List<int[]> ads = new ArrayList<>();
    private volatile boolean closed, silent;
    private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<>());

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Loads the page file and starts listening on 127.0.0.1; port 0 takes a free port. */
    public ContentServer(File pageFile, int port) throws IOException {
        load(pageFile);
        InetAddress local = InetAddress.getLoopbackAddress();
        server = new ServerSocket(port, 8, local);
        uploads = new ServerSocket(0, 8, local);
        start("stand-in accept", () -> {
            while (!closed) {
                Socket s = server.accept();
                start("stand-in session", () -> serve(s));
            }
        });
        start("stand-in uploads", () -> {
            while (!closed) {
                Socket s = uploads.accept();
                start("stand-in upload", () -> upload(s));
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    public int uploadPort() {
        return uploads.getLocalPort();
    }

    /** A copy of everything the client has sent so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The page file's strings of a page: header, footer and each list row's text ("" for none). */
    public List<String> pageText(int pageId) {
        Page p = pages.get(pageId);
        List<String> text = new ArrayList<>(Arrays.asList(p.header == null ? "" : p.header,
                p.footer == null ? "" : p.footer));
        for (Row r : p.rows) {
            text.add(r.text);
        }
        return text;
    }

    public int startPage() {
        return startPage;
    }

    /** The page's text colour as the client draws it: opaque, 3-bit channels scaled to 8 bits. */
    public int ink(int pageId) {
        int[] c = pages.get(pageId).ink;
        return 0xFF000000 | (c[0] * 255 / 7) << 16 | (c[1] * 255 / 7) << 8 | c[2] * 255 / 7;
    }

    /** From now on open sessions get no answer and new connections are refused. */
    public void silence() throws IOException {
        silent = true;
        server.close();
    }

    /** Drops every open session, as a lost connection would. */
    public void drop() throws IOException {
        synchronized (sessions) {
            for (Socket s : sessions) {
                s.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
        uploads.close();
    }

    public static void main(String[] args) throws Exception {
        ContentServer s = new ContentServer(new File(args.length > 0 ? args[0] : "stubs/pages.txt"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("port " + s.port() + " upload port " + s.uploadPort());
        Thread.currentThread().join();
    }

    interface Job {
        void run() throws Exception;
    }

    private void start(String name, Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (EOFException e) {
                // the client closed the connection
            } catch (IOException e) {
                if (!closed) {
                    System.err.println(name + ": " + e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- page file

    private void load(File file) throws IOException {
        Page page = null;
        int nextSeg = 1, nextImage = 1;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] a = rest.split("\\s+");
            switch (w[0]) {
            case "start":
                startPage = Integer.parseInt(rest);
                break;
            case "ads":
                adDelay = Integer.parseInt(a[0]);
                adSpacing = Integer.parseInt(a[1]);
                for (int i = 2; i < a.length; i++) {
                    String[] item = a[i].split(":");
                    ads.add(new int[] { Integer.parseInt(item[0]), Integer.parseInt(item[1]),
                            Integer.parseInt(item[2]) });
                }
                break;
            case "page":
                page = new Page();
                page.id = Integer.parseInt(rest);
                page.dictId = pages.size() + 1;
                pages.put(page.id, page);
                pageOfDict.put(page.dictId, page);
                break;
            case "colour":
                page.colour = rgb(a);
                break;
            case "ink":
                page.ink = rgb(a);
                break;
            case "bar":
                page.bar = rgb(a);
                break;
            case "header":
                page.header = rest;
                break;
            case "footer":
                page.footer = rest;
                break;
            case "text": {
                Row r = new Row();
                r.text = rest;
                page.rows.add(r);
                break;
            }
            case "link": {
                String[] b = rest.split("\\s+", 3);
                Row r = new Row();
                r.key = Integer.parseInt(b[0]);
                r.target = b[1];
                r.text = b[2];
                page.rows.add(r);
                break;
            }
            case "key": {
                Row r = new Row();
                r.key = Integer.parseInt(a[0]);
                r.target = a[1];
                page.keys.add(r);
                break;
            }
            case "app": {
                String[] b = rest.split("\\s+", 3);
                String[] c = b[2].split("\\|", -1);
                Row r = new Row();
                r.key = Integer.parseInt(b[0]);
                r.appId = Integer.parseInt(b[1]);
                r.text = c[0];
                r.app = c[1] + "|" + c[2] + "|" + c[3];
                page.rows.add(r);
                break;
            }
            case "image":
            case "pixels": {
                Row r = new Row();
                r.imageId = nextImage++;
                byte[] png = Files.readAllBytes(new File(file.getParentFile(), rest).toPath());
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
                r.pixels = w[0].equals("pixels");
                r.alpha = img.getColorModel().hasAlpha();
                byte[] data = r.pixels ? pixels(img, r.alpha) : png;
                if (data.length > MAX_PACKET - 8) {
                    throw new IOException("page file: picture over " + (MAX_PACKET - 8) + " bytes");
                }
                images.put(r.imageId, data);
                r.imageW = img.getWidth();
                r.imageH = img.getHeight();
                page.rows.add(r);
                break;
            }
            case "menu": {
                String[] b = rest.split("\\s+", 2);
                Row r = new Row();
                r.target = b[0];
                r.text = b[1];
                page.menu.add(r);
                break;
            }
            case "flags":
                page.flags = new int[] { Integer.parseInt(a[0]), Integer.parseInt(a[1]),
                        Integer.parseInt(a[2]), Integer.parseInt(a[3]) };
                break;
            case "form": {
                String[] b = rest.split("\\|", -1);
                page.screenKind = 0;
                page.title = b[0];
                page.description = b[1];
                page.url = b[2];
                page.subtitle = b[3];
                break;
            }
            case "field": {
                String[] b = rest.split("\\s+", 5);
                String[] c = b[4].split("\\|", -1);
                Field f = new Field();
                f.type = Arrays.asList(FIELD_TYPES).indexOf(b[0]);
                f.maxLength = Integer.parseInt(b[1]);
                f.mandatory = b[2].equals("1");
                f.secure = b[3].equals("1");
                f.label = c[0];
                f.text = c.length > 1 ? c[1] : "";
                page.fields.add(f);
                break;
            }
            case "next":
                page.next = Integer.parseInt(rest);
                break;
            case "upload": {
                String[] b = rest.split("\\s+", 5);
                page.screenKind = b[0].equals("4") ? 3 : b[0].equals("5") ? 4 : 1;
                page.maxKb = Integer.parseInt(b[1]);
                page.description = b[3];
                page.title = b[4];
                page.subtitle = b[0] + " " + b[1] + " " + b[2];
                break;
            }
            case "audio": {
                String[] b = rest.split("\\s+", 2);
                page.screenKind = 2;
                page.url = b[0];
                page.title = b[1];
                break;
            }
            default:
                throw new IOException("page file: unknown line: " + line);
            }
        }
        // Segment ids are unique over all pages, since the client caches segments by id.
        for (Page p : pages.values()) {
            p.headerSeg = nextSeg++;
            p.footerSeg = nextSeg++;
            p.scrollSeg = nextSeg++;
            p.menuSeg = p.menu.isEmpty() ? 0 : nextSeg++;
            p.screenSeg = p.screenKind < 0 ? 0 : nextSeg++;
            for (Row r : p.rows) {
                r.segId = nextSeg++;
                rowOfSeg.put(r.segId, r);
                pageOfSeg.put(r.segId, p);
                if (r.app != null) {
                    r.appSeg = nextSeg++;
                    pageOfSeg.put(r.appSeg, p);
                }
            }
            for (int id : new int[] { p.headerSeg, p.footerSeg, p.scrollSeg, p.menuSeg,
                    p.screenSeg }) {
                if (id != 0) {
                    pageOfSeg.put(id, p);
                }
            }
            List<String> text = pageText(p.id);
            for (Row r : p.menu) {
                text.add(r.text);
            }
            for (String s : text) {
                for (char c : s.toCharArray()) {
                    if (!glyphIds.containsKey(c)) {
                        glyphIds.put(c, glyphIds.size() + 1);
                        glyphChars.put(glyphIds.size(), c);
                    }
                    if (!p.dictIndex.containsKey(c) && p.dictIndex.size() < 255) {
                        p.dictIndex.put(c, p.dictIndex.size());
                    }
                }
            }
        }
    }

    private static int[] rgb(String[] a) {
        return new int[] { Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]) };
    }

    // ---------------------------------------------------------------- glyphs

    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 15);
    private static final Map<Character, int[]> drawn = new HashMap<>();

    /**
     * The glyph of c drawn from the JVM's font: {advance, height, then advance*height 2-bit levels
     * row by row}. Each glyph is a full cell (bearings 0), so glyphs laid side by side by advance
     * give the line.
     */
    public static synchronized int[] glyph(char c) {
        int[] g = drawn.get(c);
        if (g == null) {
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
            FontMetrics m = probe.createGraphics().getFontMetrics(FONT);
            int w = Math.max(1, Math.min(63, m.charWidth(c)));
            int h = Math.min(63, m.getAscent() + m.getDescent());
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D gr = img.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            gr.setFont(FONT);
            gr.drawString(String.valueOf(c), 0, m.getAscent());
            g = new int[2 + w * h];
            g[0] = w;
            g[1] = h;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    g[2 + y * w + x] = (img.getRaster().getSample(x, y, 0) * 3 + 127) / 255;
                }
            }
            drawn.put(c, g);
        }
        return g;
    }

    public static int lineHeight() {
        return glyph(' ')[1];
    }

    // ---------------------------------------------------------------- session

    /** One TCP session: the preamble, then tagged messages, each answered at once. */
    private void serve(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        Session session = new Session();
        sessions.add(socket);
        try (socket) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                head.write(in.readUnsignedByte());
            }
            received.add(new Received(HTTP, 0, new int[0],
                    head.toString(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                    + "Connection: keep-alive\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (!closed) {
                Received r = read(in);
                received.add(r);
                Bits reply = new Bits();
                answer(r, reply, session);
                out.write(silent ? new byte[0] : reply.bytes());
                out.flush();
            }
        }
    }

    /** Reads one message in the layout its encoder writes (CommsSys.encode*). */
    private static Received read(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte();
        int tag = b0 >> 4;
        switch (tag) {
        case 0: { // 0000 act:3 pad, 8 x int64
            int[] v = new int[16];
            for (int i = 0; i < 8; i++) {
                long l = in.readLong();
                v[2 * i] = (int) (l >> 32);
                v[2 * i + 1] = (int) l;
            }
            return new Received(tag, (b0 >> 1) & 7, v);
        }
        case 1: { // 0001 flag:1 mode:2 0:1 key:16 value:16
            int key = in.readUnsignedShort();
            int value = in.readUnsignedShort();
            return new Received(tag, (b0 >> 1) & 3, new int[] { key, value, (b0 >> 3) & 1 });
        }
        case 2:
            return readLogin(in);
        case 4: { // 0100 arg:3 code:4, padded
            int b1 = in.readUnsignedByte();
            return new Received(tag, ((b0 & 1) << 3) | (b1 >> 5), new int[] { (b0 >> 1) & 7 });
        }
        case 5: { // 0101 code:3 flag:1 n:8 n x 16
            int[] v = new int[in.readUnsignedByte()];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readUnsignedShort();
            }
            return new Received(tag, (b0 >> 1) & 7, v);
        }
        case 9: { // 1001 flag:1 k:3 type:16, k x 4-bit field types, pad, k x len16, k strings
            int k = b0 & 7;
            int type = in.readUnsignedShort();
            byte[] types = new byte[(k + 1) / 2];
            in.readFully(types);
            int[] v = new int[2 + k];
            v[0] = type;
            v[1] = (b0 >> 3) & 1;
            for (int i = 0; i < k; i++) {
                v[2 + i] = (types[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 15;
            }
            int[] len = new int[k];
            for (int i = 0; i < k; i++) {
                len[i] = in.readUnsignedShort();
            }
            String[] s = new String[k];
            for (int i = 0; i < k; i++) {
                s[i] = utf8(in, len[i]);
            }
            return new Received(tag, type, v, s);
        }
        case 11: { // 1011 000 code:9 int32 n:8 n x (int32, int32)
            int code = ((b0 & 1) << 8) | in.readUnsignedByte();
            int time = in.readInt();
            int n = in.readUnsignedByte();
            int[] v = new int[1 + 2 * n];
            v[0] = time;
            for (int i = 1; i < v.length; i++) {
                v[i] = in.readInt();
            }
            return new Received(tag, code, v);
        }
        case 13: { // 1101 code:10 pad len8 len8 s1 s2
            int code = ((b0 & 15) << 6) | (in.readUnsignedByte() >> 2);
            int l1 = in.readUnsignedByte(), l2 = in.readUnsignedByte();
            return new Received(tag, code, new int[0], utf8(in, l1), utf8(in, l2));
        }
        case 15: { // 1111 parm:4 code:16 len8 len8 url name
            int code = in.readUnsignedShort();
            int l1 = in.readUnsignedByte(), l2 = in.readUnsignedByte();
            return new Received(tag, code, new int[] { b0 & 15 }, utf8(in, l1), utf8(in, l2));
        }
        case 3: // logout 0x30
        case 12: // ack 0xC0
        case 14: // ping 0xE0
            return new Received(tag, b0 & 15, new int[0]);
        default:
            throw new IOException("stand-in: unknown message tag " + tag);
        }
    }

    /**
     * The 80-byte fixed part (CommsSys.encodeLogin), then nine UTF-8 strings whose lengths sit at
     * bytes 25 (8 bits), 26, 28, 30, 57, 63, 65, 76 and 78 (16 bits). values: version major,
     * minor, patch, fresh, screen width, screen height, resuming (byte 32), cache count (15 bits
     * at byte 14, after the bit for a cache not changed).
     */
    private static Received readLogin(DataInputStream in) throws IOException {
        byte[] f = new byte[80];
        f[0] = 0x2F;
        in.readFully(f, 1, 79);
        long head = 0;
        for (int i = 1; i <= 5; i++) {
            head = (head << 8) | (f[i] & 0xFF);
        }
        int[] v = { (int) (head >> 36) & 15, (int) (head >> 32) & 15, (int) (head >> 28) & 15,
                (int) (head >> 27) & 1, (int) (head >> 15) & 0xFFF, (int) (head >> 3) & 0xFFF,
                (f[32] >> 6) & 1, ((f[14] & 0x7F) << 8) | (f[15] & 0xFF), (f[14] >> 7) & 1 };
        int[] at = { 26, 28, 30, 57, 63, 65, 76, 78 };
        String[] s = new String[9];
        s[0] = utf8(in, f[25] & 0xFF);
        for (int i = 0; i < at.length; i++) {
            s[i + 1] = utf8(in, ((f[at[i]] & 0xFF) << 8) | (f[at[i] + 1] & 0xFF));
        }
        return new Received(2, 0, v, s);
    }

    private static String utf8(DataInputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void answer(Received r, Bits out, Session session) {
        switch (r.tag) {
        case 2: // login: reply naming the start page, ad playlist
            if (r.values[4] > 0 && r.values[5] > 0) {
                session.width = r.values[4];
                session.height = r.values[5];
            }
            out.put(9, 4).put(1, 4).put(0, 4).put(0, 4).putLong(System.currentTimeMillis())
                    .put(startPage, 16).put(0, 8).put(0, 16).put(0, 8);
            if (!ads.isEmpty()) {
                out.put(12, 4).put(ads.size(), 3).put(1, 1).put(adDelay, 16).put(adSpacing, 16);
                for (int[] ad : ads) {
                    out.put(ad[0], 3).put(ad[1], 16).put(ad[2], 16);
                }
                out.align();
            }
            break;
        case 4: // status request: accepted
            out.put(10, 4).put(0, 1).put(0, 3);
            break;
        case 5:
            for (int id : r.values) {
                switch (r.code) {
                case 0:
                    payload(out, id);
                    break;
                case 1:
                    glyphPacket(out, id);
                    break;
                case 2:
                    dictionary(out, pageOfDict.get(id));
                    break;
                case 3:
                    page(out, pages.get(id), session);
                    break;
                case 4:
                    segment(out, id, session);
                    break;
                case 5: // refresh of the current page: the page again, then "done" (back stack)
                    page(out, pages.get(id), session);
                    out.put(4, 4).put(0, 4).put(id, 12).align();
                    break;
                }
            }
            break;
        case 9: { // form record: on OK, go to the form's next page
            Page p = pages.get(r.code);
            if (r.values[1] == 1 && p != null && p.next > 0) {
                goTo(out, p.next);
            }
            break;
        }
        default:
            break;
        }
    }

    private static void goTo(Bits out, int pageId) {
        out.put(11, 4).put(pageId, 12).put(0, 8);
    }

    /**
     * 8/0 with its records, the key navigation map, then component end (channel 0) carrying the
     * native-screen status code. A native screen's segment goes first, so the client has it when
     * the status arrives.
     */
    private void page(Bits out, Page p, Session session) {
        if (p == null) {
            return;
        }
        if (p.screenKind >= 0) {
            segment(out, p.screenSeg, session);
        }
        List<int[]> rec = new ArrayList<>();
        if (p.screenKind >= 0) {
            rec.add(new int[] { p.screenSeg, 0, 0, 3 });
        }
        if (p.header != null) {
            rec.add(new int[] { p.headerSeg, 0, 0, 1 });
        }
        rec.add(new int[] { p.scrollSeg, 0, p.header != null ? BAR_HEIGHT : 0, 4 });
        if (p.footer != null) {
            rec.add(new int[] { p.footerSeg, 0, session.height - BAR_HEIGHT, 1 });
        }
        if (p.menuSeg != 0) {
            rec.add(new int[] { p.menuSeg, 0, 0, 2 });
        }
        for (Row r : p.rows) {
            if (r.appSeg != 0) {
                rec.add(new int[] { r.appSeg, 0, 0, 6 });
            }
        }
        out.put(8, 4).put(0, 3).put(p.id, 12).put(1, 1).put(0, 1).rgb(p.colour).put(rec.size(), 7);
        for (int[] e : rec) {
            out.put(0, 1).put(e[0], 12).put(0, 4).put(e[1], 12).put(e[2], 12).put(e[3], 3);
        }
        out.align();
        List<int[]> keys = new ArrayList<>();
        for (Row r : p.keys) {
            keys.add(entry(r));
        }
        for (Row r : p.rows) {
            if (r.key >= 0) {
                keys.add(entry(r));
            }
        }
        navigation(out, keys, new ArrayList<>());
        out.put(15, 4).put(0, 3).put(p.id, 12).put(p.screenKind >= 0 ? 16 - p.screenKind : 0, 5);
        out.put(5, 4).put(3, 3).put(0, 1).put(p.id, 32); // timing probe
        // The page's dictionary and the glyphs this session lacks go with it, so its segments
        // are drawn whole the first time (requests for them are answered all the same).
        dictionary(out, p);
        for (String s : pageText(p.id)) {
            push(out, session, s);
        }
        if (p.flags != null) {
            out.put(5, 4).put(4, 3).put(0, 1).put(p.flags[0], 1).put(p.flags[1], 1)
                    .put(p.flags[2], 1).put(0, 5).put(p.flags[3], 16);
        }
    }

    /** {key, type, value, advert kind} of a row's navigation entry (SequenceCache, dispatchOp). */
    private static int[] entry(Row r) {
        if (r.app != null) {
            return new int[] { r.key, 1, r.appSeg, 7 };
        }
        switch (r.target) {
        case "refresh":
            return new int[] { r.key, 2, 2, 7 };
        case "ack":
            return new int[] { r.key, 3, 0, 7 };
        default:
            String[] t = r.target.split("@");
            int kind = t.length > 1 ? Integer.parseInt(t[1]) : 7;
            return new int[] { r.key, 0, Integer.parseInt(t[0]), kind };
        }
    }

    /**
     * Nibble 7: keyed entries (ids 0-23 as bits of the 24-bit set, in id order), then extra
     * entries (ids 50 up). 12-bit values; a 3-bit advert kind when any entry has one.
     */
    private static void navigation(Bits out, List<int[]> keyed, List<int[]> extra) {
        keyed.sort((x, y) -> x[0] - y[0]);
        int set = 0;
        boolean secondary = false;
        List<int[]> all = new ArrayList<>(keyed);
        all.addAll(extra);
        for (int[] e : keyed) {
            set |= 0x800000 >> e[0];
        }
        for (int[] e : all) {
            secondary |= e[3] != 7;
        }
        out.put(7, 4).put(0, 16).put(0, 1).put(secondary ? 1 : 0, 1).put(set, 24)
                .put(extra.size(), 8).put(12 - 4, 4);
        for (int[] e : all) {
            out.put(e[1], 2).put(e[2], 12);
            if (secondary) {
                out.put(e[3], 3);
            }
        }
        out.align();
    }

    /** A requested segment: its packet, children, navigation and geometry, then component end. */
    private void segment(Bits out, int id, Session session) {
        Page p = pageOfSeg.get(id);
        if (p == null) {
            return;
        }
        int w = session.width;
        if (id == p.headerSeg || id == p.footerSeg) {
            display(out, p, id, BAR_HEIGHT, 3);
            rects(out, new int[] { 0, 0, w, BAR_HEIGHT }, p.bar);
            text(out, p, MARGIN, (BAR_HEIGHT - lineHeight()) / 2,
                    id == p.headerSeg ? p.header : p.footer);
        } else if (id == p.scrollSeg) {
            out.put(8, 4).put(4, 3).put(id, 12).put(p.rows.size(), 7);
            for (Row r : p.rows) {
                out.put(0, 1).put(r.segId, 12).put(0, 4).put(0, 12).put(height(r), 12).put(1, 3);
            }
            out.align();
        } else if (id == p.menuSeg) {
            out.put(8, 4).put(2, 3).put(id, 16).put(p.dictId, 12).put(w * 2 / 3, 12)
                    .put(MENU_ROW, 12).put(p.menu.size(), 8);
            for (int i = 0; i < p.menu.size(); i++) {
                out.put(2, 4);
            }
            out.align();
            List<int[]> extra = new ArrayList<>();
            for (Row r : p.menu) {
                attrs(out, 0, 0, p.ink);
                run(out, p, r.text);
                extra.add(entry(r));
            }
            navigation(out, new ArrayList<>(), extra);
            // The menu draws from the glyph cache without asking: send its glyphs with it.
            for (Row r : p.menu) {
                push(out, session, r.text);
            }
        } else if (id == p.screenSeg) {
            String url = p.screenKind == 0 || p.screenKind == 2 ? p.url : uploadUrl();
            byte[][] s = { utf8(p.title), utf8(p.description), utf8(url), utf8(p.subtitle) };
            out.put(8, 4).put(3, 3).put(id, 12).put(p.screenKind, 3).put(p.fields.size(), 9);
            for (byte[] b : s) {
                out.put(b.length, 8);
            }
            out.put(0, 1);
            for (byte[] b : s) {
                out.bytes(b);
            }
            for (Field f : p.fields) {
                byte[] text = utf8(f.text), hint = utf8(f.label);
                out.put(3, 4).put(4, 3).put(f.secure ? 1 : 0, 1).put(0, 1)
                        .put(f.mandatory ? 1 : 0, 1).put(f.maxLength, 16).put(text.length, 8)
                        .put(hint.length, 16).put(f.type, 4).put(0, 1).put(0, 1).bytes(text)
                        .bytes(hint);
            }
        } else {
            Row r = rowOfSeg.get(id);
            if (r != null) {
                row(out, p, r, w);
            } else { // an external-app segment
                for (Row a : p.rows) {
                    if (a.appSeg == id) {
                        String[] v = a.app.split("\\|", -1);
                        byte[] name = utf8(v[0]), value = utf8(v[1]);
                        out.put(8, 4).put(6, 3).put(id, 12).put(a.appId, 3).put(name.length, 10)
                                .put(value.length, 10).put(Integer.parseInt(v[2]), 8).put(0, 6)
                                .bytes(name).bytes(value);
                    }
                }
            }
        }
        out.put(15, 4).put(1, 3).put(id, 12).put(0, 5);
    }

    private static int height(Row r) {
        return r.imageId != 0 ? r.imageH + MARGIN : ROW_HEIGHT;
    }

    /** A list row: text (a link is underlined, with a tap area and navigation map) or a picture. */
    private void row(Bits out, Page p, Row r, int w) {
        int h = height(r);
        if (r.imageId != 0) {
            display(out, p, r.segId, h, 1);
            out.put(3, 4).put(0, 3).put(MARGIN, 13).put(MARGIN / 2, 13).put(1, 7).put(1, 7)
                    .put(1, 1).put(0xFF, 8).put(r.imageId, 16).align();
            return;
        }
        boolean link = r.key >= 0;
        int y = (h - lineHeight()) / 2;
        display(out, p, r.segId, h, link ? 3 : 2);
        if (link) {
            out.put(6, 4).put(0, 3).put(1, 2).put(0, 14).put(1, 9).put(3, 13).rgb(p.ink);
            out.put(r.key, 8).put(0, 1).put(0, 13).put(0, 13).put(3, 4);
            out.put(0, 1).put(w - 1, 13).put(1, 1).put(h - 1, 13).put(0, 1).put(-(w - 1), 13)
                    .align();
            List<int[]> keyed = new ArrayList<>();
            keyed.add(entry(r));
            navigation(out, keyed, new ArrayList<>());
            rects(out, new int[] { MARGIN, y + lineHeight(), width(r.text), 1 }, p.bar);
        }
        text(out, p, MARGIN, y, r.text);
    }

    /** 8/1: id, dictionary id, height (in both 12-bit fields), child count. */
    private static void display(Bits out, Page p, int id, int height, int children) {
        out.put(8, 4).put(1, 3).put(id, 12).put(p.dictId, 12).put(height, 12).put(height, 12)
                .put(children, 9);
    }

    private static void rects(Bits out, int[] r, int[] colour) {
        out.put(3, 4).put(1, 3).put(1, 4).put(r[0], 13).put(r[1], 13).put(r[2], 12).put(r[3], 12)
                .put(0, 4).put(0, 4).rgb(colour).put(0, 2).align();
    }

    private void text(Bits out, Page p, int x, int y, String s) {
        attrs(out, x, y, p.ink);
        run(out, p, s);
    }

    private static void attrs(Bits out, int x, int y, int[] colour) {
        out.put(3, 4).put(3, 3).put(x, 13).put(y, 13).put(0, 6).put(0, 1).rgb(colour).align();
    }

    /** 3/2: one byte per glyph, a dictionary index, or 0xFF and the glyph id. No deltas. */
    private void run(Bits out, Page p, String s) {
        int esc = 0;
        for (char c : s.toCharArray()) {
            esc += p.dictIndex.containsKey(c) ? 0 : 1;
        }
        out.put(3, 4).put(2, 3).put(s.length(), 9).put(esc, 9).put(0, 5);
        for (char c : s.toCharArray()) {
            Integer i = p.dictIndex.get(c);
            if (i != null) {
                out.put(i, 8);
            } else {
                out.put(0xFF, 8).put(glyphIds.get(c), 16);
            }
        }
        out.align();
    }

    static int width(String s) {
        int w = 0;
        for (char c : s.toCharArray()) {
            w += glyph(c)[0];
        }
        return w;
    }

    /** Nibble 2: the page's glyph ids by dictionary index. */
    private void dictionary(Bits out, Page p) {
        if (p == null) {
            return;
        }
        out.put(2, 4).put(p.dictId, 12).put(0, 8).put(p.dictIndex.size(), 8);
        for (char c : p.dictIndex.keySet()) {
            out.put(glyphIds.get(c), 16);
        }
    }

    private void push(Bits out, Session session, String text) {
        for (char c : text.toCharArray()) {
            if (session.glyphs.add(glyphIds.get(c))) {
                glyphPacket(out, glyphIds.get(c));
            }
        }
    }

    /** Nibble 1: id, advance, width, height, bearings, then the 2-bit levels. */
    private void glyphPacket(Bits out, int id) {
        Character c = glyphChars.get(id);
        if (c == null) {
            return;
        }
        int[] g = glyph(c);
        out.put(1, 4).put(id, 16).put(g[0], 6).put(g[0], 6).put(g[1], 6).put(0, 5).put(0, 5);
        for (int i = 2; i < g.length; i++) {
            out.put(g[i], 2);
        }
        out.align();
    }

    /**
     * Nibble 0, short form: mode 1, an encoded picture (PNG), which BitmapFactory draws; or mode
     * 0, its pixels (see pixels()), with the interlaced flag (3-bit channels) and the alpha flag.
     */
    private void payload(Bits out, int id) {
        for (Row r : rowOfSeg.values()) {
            if (r.imageId == id) {
                byte[] data = images.get(id);
                out.put(0, 4).put(data.length, 12).put(id, 16).put(0, 1).put(r.pixels ? 0 : 1, 4)
                        .put(r.imageW, 9).put(r.imageH, 9).put(r.pixels ? 1 : 0, 1)
                        .put(r.pixels && r.alpha ? 1 : 0, 1).put(0, 7).bytes(data);
            }
        }
    }

    /**
     * Payload mode 0, as SpriteImage.inflate reads it: gzip of the pixels row by row, MSB first,
     * each its red, green and blue scaled to 3 bits, then with alpha a 2-bit index into the
     * client's alpha levels (0, 0x55, 0xAA, 0xFF).
     */
    private static byte[] pixels(BufferedImage img, boolean alpha) throws IOException {
        Bits bits = new Bits();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                bits.put(level(argb >> 16, 7), 3).put(level(argb >> 8, 7), 3)
                        .put(level(argb, 7), 3);
                if (alpha) {
                    bits.put(level(argb >>> 24, 3), 2);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bits.bytes());
        }
        return out.toByteArray();
    }

    /** An 8-bit channel (the low byte of c) scaled to 0..max, rounded. */
    private static int level(int c, int max) {
        return ((c & 0xFF) * max + 127) / 255;
    }

    private static byte[] utf8(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- uploads

    /**
     * As TransferTask writes it: writeUTF path, token, file name, writeLong size, the bytes. The
     * answer: writeInt code (0 stored, 2 token refused, 3 too large, 4 bad request) and, for 0,
     * writeUTF type and message.
     */
    private void upload(Socket socket) throws IOException {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String path = in.readUTF(), token = in.readUTF(), name = in.readUTF();
            long size = in.readLong();
            in.skipNBytes(size);
            Page p = null;
            for (Page x : pages.values()) {
                p = token.equals(x.description) && x.screenKind != 0 && x.screenKind != 2 ? x : p;
            }
            int code = !path.equals("/upload") ? 4 : p == null ? 2 : size > p.maxKb * 1024L ? 3 : 0;
            received.add(new Received(UPLOAD, code, new int[] { (int) size }, path, token,
                    name));
            out.writeInt(code);
            if (code == 0) {
                out.writeUTF("text/plain");
                out.writeUTF("Received " + name + " (" + size + " bytes)");
            }
            out.flush();
        }
    }

    /** The upload URL pages hand to the client. */
    public String uploadUrl() {
        return "http://127.0.0.1:" + uploadPort() + "/upload";
    }

    // ---------------------------------------------------------------- bits

    /** MSB-first bit writer; every value is masked to its width. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int acc, n;

        Bits put(long value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                acc = (acc << 1) | (int) ((value >> i) & 1);
                if (++n == 8) {
                    out.write(acc);
                    acc = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits putLong(long v) {
            return align().put(v, 64);
        }

        Bits rgb(int[] c) {
            return put(c[0], 3).put(c[1], 3).put(c[2], 3);
        }

        Bits bytes(byte[] b) {
            align();
            out.write(b, 0, b.length);
            return this;
        }

        Bits align() {
            if (n > 0) {
                put(0, 8 - n);
            }
            return this;
        }

        byte[] bytes() {
            align();
            return out.toByteArray();
        }
    }
}
