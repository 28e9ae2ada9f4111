/*
 * Checks the menus by pressing keys on the running MIDlet and reading its screen state and engine
 * fields. It covers first-start questions, moving and exiting, the sound option and profile reset,
 * profile and party names, and the record, help, about and pause screens. Tests start from a wiped
 * record store and restart without wiping to check what is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the menus, profiles, options and texts, through the running MIDlet. */
public class MenuTest {

    /**
     * From the main menu, opens a new profile name and types it. It then answers yes on the
     * question screen (L, then F) and waits to be back at state 2.
     */
    static void newProfile(String presses) throws Exception {
        Phone.keys("FF");
        Phone.waitFor(() -> Phone.state() == 2);
        Phone.keys("F");
        Phone.type(presses);
        Phone.keys("F");
        Phone.waitFor(() -> Phone.state() == 27);
        Phone.keys("LF");
        Phone.waitFor(() -> Phone.state() == 2);
    }

    @Test
    public void firstStartAsksLanguageAndSoundLaterStartGoesToMenu() throws Exception {
        Phone.start(Phone.JAD, true);
        assertEquals(3, Phone.state());
        Phone.keys("F");
        Phone.waitFor(() -> Phone.state() == 25);
        Thread.sleep(300);
        Phone.keys("F");
        assertEquals(0, Phone.state());
        assertEquals("operator item with the Operator-* properties", 6, ((int[][]) Phone.field(Phone.screen(), "menuLayout"))[0][2]);
        Phone.start(Phone.JAD, false);
        assertEquals(0, Phone.state());
    }

    @Test
    public void menuMovesAndBackAsksToExit() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        // U on the first item wraps to the last, index 5; D wraps back to the first before the
        // right softkey asks to exit.
        Phone.keys("U");
        assertEquals(5, Phone.number(Phone.screen(), "selectedIndex"));
        Phone.keys("D>");
        assertEquals(27, Phone.state());
        Phone.keys("F");
        assertEquals("no returns to the menu", 0, Phone.state());
        // The loop is taken before yes is answered, so its running flag can still be read once the
        // game stops.
        Object loop = Phone.engine("gameLoop");
        Phone.keys(">LF");
        assertFalse("yes stops the game", (Boolean) Phone.field(loop, "running"));
    }

    @Test
    public void soundOptionToggleIsKeptAndResetEmptiesProfile() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        newProfile("2 22 222");
        // After the new profile these keys reach state 4, where F flips the sound mode to 0 and
        // its label to off.
        Phone.keys(">>DF");
        assertEquals(4, Phone.state());
        Phone.keys("F");
        assertEquals(0, Phone.number(Phone.engine("soundManager"), "mode"));
        StringBuffer[] labels = (StringBuffer[]) Phone.field(Phone.screen(), "menuLabels");
        assertEquals("off", labels[0].toString());
        // The next keys reach the reset question at state 26; yes empties the first profile, which
        // shows as -1 in its first cell.
        Phone.keys("DFF");
        assertEquals(26, Phone.state());
        Phone.keys("LF");
        assertEquals(-1, Phone.playerData()[0][0]);
        // The restart without wiping shows that both the sound mode and the emptied profile were
        // stored.
        Phone.keys(">");
        Phone.start(Phone.JAD, false);
        assertEquals(0, Phone.number(Phone.engine("soundManager"), "mode"));
        assertEquals(-1, Phone.playerData()[0][0]);
    }

    @Test
    public void profileNameIsTypedCheckedAndKept() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        Phone.keys("FFF");
        assertEquals(33, Phone.state());
        Phone.keys("F");
        assertEquals("an empty name is refused", 33, Phone.state());
        // Four letters are typed and L erases the last, so abc is stored, one char code per cell
        // of the profile row.
        Phone.type("2 22 222 2222");
        Phone.keys("L");
        Phone.keys("F");
        Phone.waitFor(() -> Phone.state() == 27);
        Phone.keys("LF");
        assertEquals("abc", new String(new char[] {(char) Phone.playerData()[0][0], (char) Phone.playerData()[0][1], (char) Phone.playerData()[0][2]}));
        // A second profile with the same name stays on name entry with a warning; the right
        // softkey, then F, lead to the profile screen.
        Phone.keys("DF");
        Phone.type("2 22 222");
        Phone.keys("F");
        assertTrue("a name another profile has is warned", (Boolean) Phone.field(Phone.screen(), "showWarning"));
        assertEquals(33, Phone.state());
        Phone.keys(">F");
        assertEquals("the profile screen", 12, Phone.state());
        Phone.start(Phone.JAD, false);
        assertEquals('a', Phone.playerData()[0][0]);
        assertEquals(-1, Phone.playerData()[1][0]);
    }

    @Test
    public void partySlotsAreNamedAndStartNeedsTwo() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        Phone.keys("FDF");
        assertEquals(11, Phone.state());
        Phone.keys("F");
        Phone.type("L L 2 22");
        Phone.keys("F");
        assertEquals(1, ((Number) Phone.engine("filledSlots")).intValue());
        Phone.keys("UF");
        assertEquals("one player cannot start", 11, Phone.state());
        Phone.keys("DDF");
        Phone.type("L L 2 22");
        Phone.keys("F");
        assertTrue("a duplicate name is warned", (Boolean) Phone.field(Phone.screen(), "showWarning"));
        // L and 2 change the duplicate name so it is accepted; with two slots filled, the start
        // item opens the game scene.
        Phone.keys("L2F");
        assertEquals(2, ((Number) Phone.engine("filledSlots")).intValue());
        Phone.keys("UUF");
        Phone.waitFor(Phone::inScene);
    }

    @Test
    public void recordTablesOpen() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        Phone.keys("DDFDF");
        assertEquals(23, Phone.state());
        Phone.keys("F");
        assertEquals(28, Phone.state());
        Phone.keys(">DF");
        assertEquals(24, Phone.state());
    }

    @Test
    public void helpScrollsAndAboutEndsWithVersion() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        Phone.keys("DDDDF");
        assertEquals(29, Phone.state());
        Phone.keys("DD");
        assertTrue(Phone.number(Phone.screen(), "selectedIndex") > 2);
        Phone.keys(">DF");
        assertEquals(30, Phone.state());
        assertTrue(Phone.field(Phone.screen(), "aboutText").toString().endsWith("1.0.17"));
    }

    @Test
    public void pauseWaitsForKeyAndStarTogglesFps() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        Phone.call(Phone.engine("midlet"), "pauseApp");
        Phone.call(Phone.engine("midlet"), "startApp");
        // A pause and resume through the MIDlet leave the screen paused until a key is pressed;
        // hiding the canvas pauses it again.
        assertTrue((Boolean) Phone.field(Phone.screen(), "isPaused"));
        Phone.keys("D");
        assertFalse((Boolean) Phone.field(Phone.screen(), "isPaused"));
        Phone.call(Phone.engine("gameView"), "hideNotify");
        assertTrue((Boolean) Phone.field(Phone.screen(), "isPaused"));
        Phone.call(Phone.engine("gameView"), "showNotify");
        // The flag is read before * is pressed, so the check holds whatever its starting value.
        Object fps = Phone.engine("showFps");
        Phone.keys("*");
        assertEquals(!(Boolean) fps, Phone.engine("showFps"));
    }
}
