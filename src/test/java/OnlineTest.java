/*
 * Runs the MIDlet's online features against a LobbyServer started on a free port before each test,
 * using a JAD copy that points at it. Keys drive the account, score and table screens, and other
 * players' scores go straight through LobbyClient. Texts that MicroEmulator reports to its Message
 * listeners are collected to check the WAP and operator URLs the game hands over. Accounts stay in
 * the lobby across a MIDlet restart within one test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Online scores through the running MIDlet and the lobby stand-in; the WAP and operator hand-overs. */
public class OnlineTest {
    /**
     * Filled by the listener added once in the static block and cleared before each test, so index
     * 0 is that test's first hand-over.
     */
    static final List<String> handed = new ArrayList<>();
    LobbyServer lobby;

    static {
        Message.addListener((level, title, text, error) -> handed.add(text));
    }

    @Before
    public void startLobby() throws Exception {
        // Port 0 lets the system pick a free port, read back through port() when the JAD is
        // written.
        lobby = LobbyServer.start(0);
        handed.clear();
    }

    @After
    public void stopLobby() {
        lobby.stop();
    }

    /** cobra.jad with ExServer at the stand-in and the given "Key: value" lines changed. */
    String jad(String... changes) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(Phone.JAD).toPath(), StandardCharsets.UTF_8)) {
            // The key is the text up to and including the first colon, so the change ExWap: 1
            // replaces the line that starts with ExWap:.
            String key = line.substring(0, line.indexOf(':') + 1);
            for (String change : changes) {
                line = change.startsWith(key) ? change : line;
            }
            lines.add(key.equals("ExServer:") ? "ExServer: localhost:" + lobby.port() : line);
        }
        // A change that matched no line is appended, so a key the JAD lacks can be added.
        for (String change : changes) {
            if (!lines.contains(change)) {
                lines.add(change);
            }
        }
        File file = File.createTempFile("cobra", ".jad");
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        return file.getPath();
    }

    static boolean warned() {
        return (Boolean) Phone.field(Phone.screen(), "showWarning");
    }

    /** From the main menu: account form filled with name abcd and password aaaaaa, sent and answered. */
    static void register() throws Exception {
        // Each field is refused once with a warning and then fixed: abc gets a d, five a's get a
        // sixth, and a repeat of dddddd does not match.
        Phone.keys("DDFF");
        assertEquals(42, Phone.state());
        Phone.type("2 22 222");
        Phone.keys("F");
        assertTrue("a name under 4 letters", warned());
        Phone.type("3");
        Phone.keys("F");
        Phone.type("2 2 2 2 2");
        Phone.keys("F");
        assertTrue("a password under 6", warned());
        Phone.type("2");
        Phone.keys("F");
        Phone.type("3 3 3 3 3 3");
        Phone.keys("F");
        assertTrue("a mismatch", warned());
        // The password and its repeat are then entered as aaaaaa, leading to the question at state
        // 27, where L then F answers yes.
        Phone.type("2 2 2 2 2 2");
        Phone.keys("F");
        Phone.type("2 2 2 2 2 2");
        Phone.keys("F");
        assertEquals(27, Phone.state());
        Phone.keys("LF");
        Phone.waitFor(() -> (Boolean) Phone.field(Phone.screen(), "requestDone") || (Boolean) Phone.field(Phone.screen(), "requestFailed"));
    }

    /**
     * Registers a player and reports a score directly through LobbyClient rather than the MIDlet,
     * with password secret and level l. Each tag must be new to this lobby, or its registration is
     * refused.
     */
    void seed(String tag, int score) throws Exception {
        LobbyClient.setHeaderAndKey(1, 0, 1, 0, 0x0102030405060708L);
        LobbyClient.setServerHost("localhost:" + lobby.port());
        LobbyClient.setUserInfo(tag.getBytes(), tag.length(), "secret".getBytes(), 6, null, 0);
        LobbyClient.registerNewUser(null);
        LobbyClient.reportScore(score, new byte[] {'l'}, 1, null, 0, null, 0);
    }

    @Test
    public void accountIsCheckedRegisteredAndKept() throws Exception {
        String jad = jad();
        Phone.startAtMenu(jad);
        register();
        assertEquals(16, Phone.state());
        Phone.keys("F");
        assertEquals(15, Phone.state());
        // After the restart the kept account skips the form; state 48 shows the stored name and
        // password, padded, hence trim.
        Phone.start(jad, false);
        Phone.keys("DDFF");
        assertEquals("straight to the online scores menu", 15, Phone.state());
        Phone.keys("DDDF");
        assertEquals(48, Phone.state());
        assertEquals("abcd", new String((byte[]) Phone.engine("nameBuf")).trim());
        assertEquals("aaaaaa", new String((byte[]) Phone.engine("password")).trim());
    }

    @Test
    public void takenNameShowsServerError() throws Exception {
        String jad = jad();
        Phone.startAtMenu(jad);
        register();
        // The second MIDlet starts with a wiped record store but the same lobby, so registering
        // abcd again gets ERR_TAG_TAKEN, 5.
        Phone.startAtMenu(jad);
        register();
        assertEquals(16, Phone.state());
        assertEquals(5, Phone.number(Phone.screen(), "messageIndex"));
    }

    @Test
    public void tablesShowTopFiveAndOwnPlace() throws Exception {
        Phone.startAtMenu(jad());
        register();
        Phone.keys("F");
        ((int[][]) Phone.engine("localRecords"))[0][6] = 70;
        Phone.keys("DDF");
        Phone.waitFor(() -> (Boolean) Phone.field(Phone.screen(), "requestDone"));
        Phone.keys(">");
        // With p0 at 90, p1 at 89 and abcd at 70 from the submit above, the global table has three
        // rows and abcd is at index 2.
        for (int i = 0; i < 2; i++) {
            seed("p" + i, 90 - i);
        }
        Phone.keys("UUF");
        Phone.waitFor(() -> Phone.field(Phone.screen(), "scoreValues") != null);
        Phone.frames(4);
        assertEquals("fewer than five rows", 3, ((long[]) Phone.field(Phone.screen(), "scoreValues")).length);
        assertEquals("own place among them", 2, Phone.number(Phone.screen(), "playerIndex"));
        // Adding p2 to p5 at 88 down to 85, and one more at 1, pushes abcd to eighth of nine,
        // below the five rows shown.
        for (int i = 2; i < 6; i++) {
            seed("p" + i, 90 - i);
        }
        seed("a signed report, 25 bytes", 1);
        Phone.keys(">DF");
        Phone.waitFor(() -> Phone.field(Phone.screen(), "scoreValues") != null);
        Phone.frames(4);
        assertEquals("the retailer table holds the same rows", 5, ((long[]) Phone.field(Phone.screen(), "playerTimes")).length);
        assertEquals(90L, ((long[]) Phone.field(Phone.screen(), "scoreValues"))[0]);
        assertTrue("own row below the five", (Boolean) Phone.field(Phone.screen(), "newPlayer"));
    }

    @Test
    public void submitScoreWarnsWithoutScoreAndReportsErrors() throws Exception {
        String jad = jad();
        Phone.startAtMenu(jad);
        register();
        Phone.keys("FDDF");
        assertTrue("no test score yet", warned());
        ((int[][]) Phone.engine("localRecords"))[0][6] = 70;
        ((byte[]) Phone.engine("password"))[0] = 'x';
        Phone.keys(">FDDF");
        Phone.waitFor(() -> (Boolean) Phone.field(Phone.screen(), "requestFailed"));
        assertEquals("wrong password", 2, Phone.number(Phone.screen(), "messageIndex"));
        Phone.keys(">");
        lobby.stop();
        Phone.keys("F");
        Phone.waitFor(() -> Phone.number(Phone.screen(), "messageIndex") == 6);
        assertEquals("communication error", 6, Phone.number(Phone.screen(), "messageIndex"));
        Phone.keys(">");
        assertEquals("the game goes on", 15, Phone.state());
        lobby = LobbyServer.start(0);
    }

    @Test
    public void wapModeHandsRegisterAndScoreUrlsToTheBrowser() throws Exception {
        // With ExWap set, registering and scoring end in URLs handed over, read from the collected
        // texts.
        String jad = jad("ExWap: 1");
        Phone.startAtMenu(jad);
        Phone.keys("DDFFF");
        Phone.type("2 22 222 3");
        Phone.keys("F");
        Phone.type("2 2 2 2 2 2");
        Phone.keys("F");
        Phone.type("2 2 2 2 2 2");
        Phone.keys("FLF");
        Phone.waitFor(() -> !handed.isEmpty());
        assertTrue(handed.get(0), handed.get(0).contains("http://localhost:8085/wap?action=registernewuser&protocolid=2&gamertag=abcd&password=aaaaaa"));
        // After a restart the kept account lets a score report be handed over; its URL ends with
        // an eight-digit hex digest.
        Phone.start(jad, false);
        Phone.keys("DDFFDFFLF");
        Phone.waitFor(() -> handed.size() > 1);
        assertTrue(handed.get(1), handed.get(1).matches(".*action=scorereport.*gamertag=abcd.*&digest=[0-9A-F]{8}"));
        Phone.start(jad, false);
        Phone.keys("DDFFDFDF");
        Phone.type("2 22 222 3");
        Phone.keys("F");
        Phone.type("2 2 2 2 2 2");
        Phone.keys("F");
        Phone.type("2 2 2 2 2 2");
        Phone.keys("F");
        assertEquals("forgotten password: the score report is asked", 27, Phone.state());
        Phone.keys("LF");
        Phone.waitFor(() -> handed.size() > 2);
        assertTrue(handed.get(2), handed.get(2).contains("action=scorereport"));
    }

    @Test
    public void operatorItemShowsImageOrHandsUrl() throws Exception {
        // With Operator-NoWap set, the operator item shows state 36; without it, yes on the
        // question hands over a URL ending in /operator.
        Phone.startAtMenu(jad("Operator-NoWap: 1"));
        Phone.keys("DDDF");
        assertEquals(36, Phone.state());
        Phone.keys(">");
        assertEquals(0, Phone.state());
        Phone.startAtMenu(jad());
        Phone.keys("DDDFLF");
        Phone.waitFor(() -> !handed.isEmpty());
        assertTrue(handed.get(0).endsWith("http://localhost:8085/operator"));
    }

    @Test
    public void infoShowsItsText() throws Exception {
        Phone.startAtMenu(jad("ExWin: 1"));
        Phone.keys("DDFDDF");
        assertEquals(41, Phone.state());
    }
}
