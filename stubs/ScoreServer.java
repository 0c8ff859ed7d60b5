/*
 * A stand-in for the game's online score server, which can't be had here. It runs on the JDK's own
 * HTTP server, on localhost, at the port given as its argument, and keeps the scores in memory.
 *
 * GET <any path>?score=S&name=N&id=I&t=T, where N is the name's modified UTF-8 bytes as %xx.
 * The best score of each player id is kept; id 0 is given a new id, and score 0 is a look that
 * adds nothing. The answer, in modified UTF-8 with a Content-Length, is the table:
 * "id,place,message\n" then "score,name," for each row, best first, at most 99 rows; place is the
 * sender's, 1-based, 0 for none. A request without a score or a name gets a plain error text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private final Map<Integer, Integer> best = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private int lastId;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts a server with an empty table; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer scores = new ScoreServer();
        http.createContext("/", scores::handle);
        http.start();
        return http;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = answer(query(ex.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
            body = "Ошибка: " + e.getMessage();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeUTF(body);
        byte[] bytes = buf.toByteArray();
        // writeUTF's two-byte length is not part of the body: the game adds its own.
        ex.sendResponseHeaders(200, bytes.length - 2);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, 2, bytes.length - 2);
        }
    }

    private synchronized String answer(Map<String, String> q) {
        if (q.get("score") == null || q.get("name") == null) {
            throw new IllegalArgumentException("нет счёта или имени");
        }
        int score = number(q.get("score"));
        int id = q.get("id") == null ? 0 : number(q.get("id"));
        if (id == 0 || !best.containsKey(id)) {
            id = ++lastId;
            best.put(id, 0);
        }
        String name = decodeName(q.get("name")).replace(',', ' ').replace('\n', ' ');
        if (score > best.get(id)) {
            best.put(id, score);
            names.put(id, name);
        }
        names.putIfAbsent(id, name);
        List<Integer> rows = new ArrayList<>();
        for (Integer player : best.keySet()) {
            if (best.get(player) > 0) {
                rows.add(player);
            }
        }
        rows.sort((a, b) -> best.get(b) - best.get(a));
        StringBuilder table = new StringBuilder();
        int place = 0;
        for (int i = 0; i < rows.size() && i < 99; i++) {
            if (rows.get(i) == id) {
                place = i + 1;
            }
            table.append(best.get(rows.get(i))).append(',').append(names.get(rows.get(i))).append(',');
        }
        return id + "," + place + ",\n" + table;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("не число: " + s);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return q;
    }

    /** "%41%42" is the modified UTF-8 of "AB", without writeUTF's length. */
    private static String decodeName(String encoded) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < encoded.length(); i += 3) {
                if (encoded.charAt(i) != '%') {
                    throw new IllegalArgumentException("имя не в %xx");
                }
                bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
            }
            byte[] b = bytes.toByteArray();
            byte[] utf = new byte[b.length + 2];
            utf[0] = (byte) (b.length >> 8);
            utf[1] = (byte) b.length;
            System.arraycopy(b, 0, utf, 2, b.length);
            return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("имя не в %xx");
        }
    }
}
