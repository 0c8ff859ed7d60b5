/*
 * Runs the online table against a local HttpServer from ScoreServer, with a JAD whose
 * URL-Leaderboard points at it. The tests run in name order and share state: a_ gets player id 1
 * with no best score, b_ sends a best score, c_ relies on that score being on the server, and d_
 * to f_ point GameCanvas.leaderboardUrl at a query address, a server without a length, a closed
 * port and a silent socket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online table against the score server stand-in, started here on a free port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void startBoth() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound address to
        // build the URL.
        server = ScoreServer.start(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/score";
        Phone.start(Phone.jadWith(url));
        Phone.until(Phone.LEFT, () -> Phone.on(1));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Skips the fields stored before the id in rn, in order: byte, byte, name, byte, best score.
     */
    private static int savedPlayerId() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rn", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.readByte();
        in.readByte();
        in.readUTF();
        in.readByte();
        in.readInt();
        return in.readInt();
    }

    /** Menu item 7, then the send dialog (26) answered with key, when there is a best score. */
    private static void online(int key) {
        Phone.choose(7);
        // With no best score, item 7 goes straight to the table and the key is never pressed;
        // otherwise the key answers dialog 26, left to send and right only to look.
        if (GameCanvas.bestScore > 0) {
            Phone.screen(26);
            Phone.until(key, () -> !Phone.on(26));
        }
    }

    @Test
    public void a_lookWithoutABestScore() throws Exception {
        online(0);
        Phone.screen(3);
        // The first request gets id 1, and the game saves it in rn.
        assertEquals(1, GameCanvas.playerId);
        assertEquals(1, savedPlayerId());
        // A highlight of -1 means no row is marked, and the empty table has 0 in its top row.
        assertEquals(-1, HighScores.highlightIndex);
        assertEquals(0, HighScores.scores[0]);
        Phone.until(Phone.LEFT, () -> Phone.on(1));
    }

    @Test
    public void b_sendTheBestScore() throws Exception {
        GameCanvas.bestScore = 2500;
        GameCanvas.playerName = "Игрок";
        online(Phone.LEFT);
        // Screen 23 is shown while the request is pending.
        assertEquals(23, TerMidlet.screenType);
        Phone.screen(3);
        assertEquals(0, HighScores.highlightIndex);
        assertEquals("Игрок", HighScores.names[0]);
        assertEquals(2500, HighScores.scores[0]);
        assertEquals(1, savedPlayerId());
        Phone.until(Phone.LEFT, () -> Phone.on(1));
    }

    @Test
    public void c_lookSendsZeroAndKeepsTheScore() {
        // Right only looks: the table still shows the 2500 that b_ sent, highlighted in row 0, and
        // GameCanvas.score reads 2500.
        online(Phone.RIGHT);
        Phone.screen(3);
        assertEquals(2500, GameCanvas.score);
        assertEquals(2500, HighScores.scores[0]);
        assertEquals(0, HighScores.highlightIndex);
        Phone.until(Phone.LEFT, () -> Phone.on(1));
    }

    /** The text of screen 25 after a send to address, back at the menu. */
    private static String errorFrom(String address) {
        // The address stays set after the call; each later test sets its own.
        GameCanvas.leaderboardUrl = address;
        online(Phone.LEFT);
        String text = String.join(" ", Phone.message(25));
        Phone.until(Phone.LEFT, () -> Phone.on(1));
        return text;
    }

    @Test
    public void d_serverErrorTextIsShownOnlyForItsAnswer() throws Exception {
        // A query already in the address leaves the stand-in without a score.
        assertTrue(errorFrom(url + "?v=1").startsWith("Ошибка"));

        // A table sent without a Content-Length is not read: the generic error, not the last text.
        HttpServer unsized = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A length of 0 in sendResponseHeaders makes the JDK server send a chunked body with no
        // Content-Length, so although the body is shaped like a table, the game shows strings[15].
        unsized.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("1,0,\n2500,Игрок,".getBytes(StandardCharsets.UTF_8));
            }
        });
        unsized.start();
        try {
            assertEquals(GameCanvas.strings[15], errorFrom("http://localhost:" + unsized.getAddress().getPort() + "/score"));
        } finally {
            unsized.stop(0);
        }
    }

    @Test
    public void e_noServerShowsTheGenericError() throws Exception {
        int port;
        // The socket is bound to a free port and closed at once, so the request most likely finds
        // nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertEquals(GameCanvas.strings[15], errorFrom("http://localhost:" + port + "/score"));
    }

    @Test
    public void f_rightSoftKeyCancelsAPendingRequest() throws Exception {
        // The socket stays open but never accepts or answers, so the request stays pending on
        // screen 23 until the right soft key cancels it and clears requestUrl.
        try (ServerSocket silent = new ServerSocket(0)) {
            GameCanvas.leaderboardUrl = "http://localhost:" + silent.getLocalPort() + "/score";
            online(Phone.LEFT);
            Phone.screen(23);
            Phone.frames(3);
            Phone.until(Phone.RIGHT, () -> Phone.on(1));
            assertEquals(null, GameCanvas.requestUrl);
        }
    }
}
