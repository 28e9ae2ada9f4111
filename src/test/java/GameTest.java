import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Play jobs through the running MIDlet, and the scoring, record and unlock rules they rest on. */
public class GameTest {

    /** A fresh start with profile "abc" in slot 1, on its profile screen. */
    static void profileScreen() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        MenuTest.newProfile("2 22 222");
        Phone.keys("F");
        assertEquals(12, Phone.state());
    }

    static int engine(String name) {
        return ((Number) Phone.engine(name)).intValue();
    }

    static int[][] table(String name) {
        return (int[][]) Phone.engine(name);
    }

    @Test
    public void trainingScoresRoundsAndFillsTheCategoryBar() throws Exception {
        profileScreen();
        Phone.keys("FFF");
        assertEquals(7, Phone.state());
        Phone.keys("F");
        Phone.play("RRRWW");
        assertEquals(35, Phone.state());
        assertEquals(60, engine("levelScore"));
        assertTrue(engine("localTime") > 0);
        assertEquals(60, Phone.playerData()[0][7]);
        Phone.keys("F");
        assertEquals(12, Phone.state());
    }

    @Test
    public void lockedLevelAndLevelZeroExerciseWarn() throws Exception {
        profileScreen();
        Phone.keys("FDF");
        assertEquals(5, Phone.state());
        assertTrue((Boolean) Phone.field(Phone.screen(), "showWarning"));
        Phone.keys("UFFDDF");
        assertEquals(7, Phone.state());
        assertTrue("multiplication is locked at level 0", (Boolean) Phone.field(Phone.screen(), "showWarning"));
    }

    @Test
    public void passedTestUnlocksNextLevelAndOffersTestAtLevel() throws Exception {
        profileScreen();
        Phone.keys("DFF");
        assertEquals(34, Phone.state());
        Phone.keys("F");
        Phone.play("R");
        assertEquals(35, Phone.state());
        assertEquals(1, Phone.playerData()[0][6]);
        assertEquals(100, Phone.playerData()[0][10]);
        assertEquals(1, ((int[]) Phone.engine("playerFlags"))[0]);
        assertEquals(1, engine("onlineRank"));
        assertEquals('a', table("localRecords")[0][0]);
        Phone.keys("F");
        assertEquals("passed screen", 32, Phone.state());
        Phone.keys("F");
        Phone.keys("FFF");
        Phone.keys("DF");
        assertEquals("test choice", 21, Phone.state());
        Phone.keys("F");
        Phone.play("W");
        assertEquals("the test at the profile's level", 1, engine("selectedLevel"));
        assertEquals("a failed test unlocks nothing", 1, Phone.playerData()[0][6]);
        assertEquals(2, engine("onlineRank"));
    }

    @Test
    public void guestTestRecordAsksForNameAndRanksByScoreThenTime() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        int[][] records = table("localRecords");
        records[0][6] = 100;
        records[0][7] = 1;
        records[1][0] = 'z';
        records[1][6] = 40;
        records[1][7] = 500;
        Phone.keys("FFUF");
        Phone.waitFor(Phone::inScene);
        int[] plan = (int[]) Phone.field(Phone.screen(), "plan");
        for (int i = 0; i < 4; i++) {
            assertEquals("one exercise per category", i, (plan[i] - 1) / 3);
            assertFalse("level 0 locks", plan[i] == 3 || plan[i] == 5 || plan[i] == 9 || plan[i] == 10);
        }
        Phone.play("R");
        assertEquals(2, engine("onlineRank"));
        assertEquals('z', table("localRecords")[2][0]);
        Phone.keys("F");
        assertEquals(31, Phone.state());
        Phone.type("2 22");
        Phone.keys("F");
        assertEquals(28, Phone.state());
        assertEquals('a', table("localRecords")[1][0]);
        assertEquals(100, table("localRecords")[1][6]);
    }

    @Test
    public void challengeRanksInChallengeRecordsAndStopsAtTheBoardTime() throws Exception {
        profileScreen();
        Phone.keys("DDF");
        assertEquals(22, Phone.state());
        Phone.keys("F");
        Phone.play("R");
        assertEquals(35, Phone.state());
        assertEquals(100, engine("levelScore"));
        assertEquals(1, engine("onlineRank"));
        assertEquals('a', table("onlineRecords")[0][0]);
        Phone.keys("F");
        ((int[]) Phone.engine("boardTimes"))[0] = 1500;
        Phone.keys("DDFF");
        Phone.waitFor(() -> !Phone.inScene());
        assertEquals(0, engine("levelScore"));
        assertEquals(1500, engine("onlineTime"));
        assertEquals(2, engine("onlineRank"));
    }

    @Test
    public void partyPlayersTakeTurnsThenStandingsThenMenu() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        Phone.keys("FDFFF");
        Phone.keys("DFFUUF");
        assertEquals(2, engine("filledSlots"));
        Phone.play("RRRRRRRRRRRRRRRWWWWWWWWWWWWWWW");
        int[][] scores = (int[][]) Phone.engine("slotScores");
        assertEquals(100, scores[0][0] + scores[0][1] + scores[0][2] - 200);
        assertEquals(0, scores[1][0] + scores[1][1] + scores[1][2]);
        assertEquals("standings", 5, Phone.number(Phone.screen(), "phase"));
        Phone.keys("F");
        assertEquals(0, Phone.state());
    }

    @Test
    public void pauseStopsTheClockAndBackQuitsWithoutResults() throws Exception {
        profileScreen();
        Phone.keys("FFFF");
        Phone.waitFor(Phone::inScene);
        Object scene = Phone.screen();
        Phone.keys("F*");
        assertTrue((Boolean) Phone.engine("showFps"));
        Phone.call(Phone.engine("midlet"), "pauseApp");
        int elapsed = Phone.number(scene, "elapsed");
        Thread.sleep(500);
        Phone.call(Phone.engine("midlet"), "startApp");
        Phone.keys("D");
        assertTrue(Phone.number(scene, "elapsed") - elapsed < 400);
        Phone.keys(">");
        assertEquals(12, Phone.state());
        assertEquals(0, Phone.playerData()[0][7]);
    }
}
