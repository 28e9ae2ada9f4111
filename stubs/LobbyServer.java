/*
 * Stand-in for the game's lobby (online score) server, for running and testing
 * the game on this machine; not the real server.
 *
 * Speaks the client's binary protocol over HTTP POST (any path, e.g. /glbs/asn1).
 * Bodies are big-endian (DataInput/DataOutput); "lp" = unsigned length byte + bytes.
 * Request: byte 3, byte message id, payload. Reply: byte 3, byte reply id, payload.
 * State (accounts and score tables) is kept in memory only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

public class LobbyServer {
    static final int PROTOCOL = 3;
    // error codes = indices into the client's error table
    static final int ERR_PROTOCOL = 1, ERR_TAG_TAKEN = 5, ERR_AUTH = 6,
            ERR_FORMAT = 7, ERR_UNKNOWN_TAG = 14, ERR_UNKNOWN = 22;
    static final int GLOBAL = Integer.MIN_VALUE; // key of the global table

    /** One score row: a player's best score in one table. */
    static class Row {
        String tag, level, info; int score; long seq;
    }

    /** Error reply raised while handling a message. */
    static class LobbyError extends Exception {
        final int code;
        LobbyError(int code) { super("lobby error " + code); this.code = code; }
    }

    private final HttpServer http;
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<Integer, List<Row>> tables = new HashMap<Integer, List<Row>>();
    private int nextRef = 1;
    private long nextSeq = 1;

    private LobbyServer(HttpServer http) { this.http = http; }

    public static LobbyServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final LobbyServer s = new LobbyServer(http);
        http.createContext("/", ex -> s.handle(ex));
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws IOException {
        LobbyServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8085);
        System.out.println("lobby stand-in on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte(PROTOCOL);
        try {
            DataInputStream req = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
            if (req.readByte() != PROTOCOL) throw new LobbyError(ERR_PROTOCOL);
            int id = req.readByte();
            synchronized (this) {
                switch (id) {
                    case 0: register(req, out); break;
                    case 35: reportScore(req, out); break;
                    case 39: getScores(req, out); break;
                    default: throw new LobbyError(ERR_FORMAT);
                }
            }
        } catch (LobbyError e) {
            error(reply, e.code);
        } catch (EOFException e) {
            error(reply, ERR_FORMAT);     // truncated request
        } catch (Exception e) {
            error(reply, ERR_UNKNOWN);
        }
        byte[] bytes = reply.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** Replaces whatever was written so far by: 3, -128, code, empty errorData. */
    private static void error(ByteArrayOutputStream reply, int code) {
        reply.reset();
        reply.write(PROTOCOL);
        reply.write(0x80);
        reply.write(code);
        reply.write(0);
    }

    // id 0: lp tag, lp password, lp channelId, int token -> reply 1
    private void register(DataInputStream in, DataOutputStream out) throws IOException, LobbyError {
        String tag = lp(in), pass = lp(in);
        lp(in); in.readInt();
        if (tag.isEmpty() || pass.isEmpty()) throw new LobbyError(ERR_FORMAT);
        if (accounts.containsKey(tag)) throw new LobbyError(ERR_TAG_TAKEN);
        accounts.put(tag, pass);
        out.writeByte(1);
    }

    // id 35: credentials, 12-byte header, score, level, info, data, signature -> reply 36 + ref
    private void reportScore(DataInputStream in, DataOutputStream out) throws IOException, LobbyError {
        String tag = lp(in), pass = lp(in);
        lp(in);
        int retailer = in.readInt();
        in.readInt(); in.readInt();               // title id, unused int
        int score = in.readInt();
        String level = lp(in), info = lp(in);
        int len = in.readInt();
        if (len < 0) throw new LobbyError(ERR_FORMAT);
        in.readFully(new byte[len]);
        int sigLen = in.readUnsignedByte();
        if (sigLen == 4) in.readInt(); else if (sigLen != 0) in.readFully(new byte[sigLen]);
        String known = accounts.get(tag);
        if (known == null) throw new LobbyError(ERR_UNKNOWN_TAG);
        if (!known.equals(pass)) throw new LobbyError(ERR_AUTH);
        long seq = nextSeq++;
        record(GLOBAL, tag, score, level, info, seq);
        record(retailer, tag, score, level, info, seq);
        out.writeByte(36);
        out.writeInt(nextRef++);
    }

    /** Keeps only the player's best score in the table. */
    private void record(int table, String tag, int score, String level, String info, long seq) {
        List<Row> rows = tables.get(table);
        if (rows == null) tables.put(table, rows = new ArrayList<Row>());
        Row r = find(rows, tag);
        if (r == null) { r = new Row(); r.tag = tag; rows.add(r); }
        else if (score <= r.score) return;
        r.score = score; r.level = level; r.info = info; r.seq = seq;
    }

    private static Row find(List<Row> rows, String tag) {
        for (Row r : rows) if (r.tag.equals(tag)) return r;
        return null;
    }

    // id 39: lp filter, int ref, 4 bytes, int max, lp class, idType, 0, token, flags -> reply 40 + rows
    private void getScores(DataInputStream in, DataOutputStream out) throws IOException, LobbyError {
        String filter = lp(in);
        int ref = in.readInt();
        in.readInt();
        int max = in.readInt();
        lp(in);
        int idType = in.readByte();
        in.readByte(); in.readByte();
        int flags = in.readUnsignedByte();
        if (idType != 8 && idType != 24) throw new LobbyError(ERR_FORMAT);
        List<Row> rows = new ArrayList<Row>();
        List<Row> t = tables.get(idType == 8 ? GLOBAL : ref);
        if (t != null) rows.addAll(t);
        Collections.sort(rows, (x, y) -> x.score != y.score ? Integer.compare(y.score, x.score)
                : Long.compare(x.seq, y.seq));
        int from = 0, to = rows.size();
        if (!filter.isEmpty()) {
            Row own = find(rows, filter);
            from = own == null ? 0 : rows.indexOf(own);
            to = own == null ? 0 : from + 1;
        } else {
            int n = flags > 0 ? flags : max > 0 ? max : rows.size();
            to = Math.min(Math.min(n, rows.size()), 255);
        }
        out.writeByte(40);
        out.writeByte(to - from);
        for (int i = from; i < to; i++) {
            Row r = rows.get(i);
            writeLp(out, r.tag);
            out.writeInt(i + 1);                  // place first ...
            out.writeInt(r.score);                // ... then score
            writeLp(out, r.level);
            writeLp(out, r.info);
            out.writeInt(0); out.writeInt(0);
            out.writeByte(0);                     // empty extra
        }
    }

    static String lp(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    static void writeLp(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeByte(Math.min(b.length, 255));
        out.write(b, 0, Math.min(b.length, 255));
    }
}
