/*
 * Drives the MIDlet through Phone with key strings and scripted answers, then reads engine statics
 * and screen fields by reflection. The tests check percentage scoring, per-category results, level
 * unlocking, record ranking by score then time, the challenge time limit, party turns and
 * standings, the odd-one-out generator's divisor rule, and that a paused game adds almost no time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        // Going through Number accepts both byte fields such as filledSlots and int fields.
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
        // Three right answers out of five give 60, from 3·100/5. Training writes the result to
        // column 7, the column for category 0.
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
        // A passed test raises the unlocked level in column 6, stores the last category's result
        // in column 10 and sets the profile flag. On an empty table it takes rank 1, with the
        // profile name copied into the record.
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
        // The failed test at level 1 ranks 2 behind the first record.
        assertEquals(2, engine("onlineRank"));
    }

    @Test
    public void guestTestRecordAsksForNameAndRanksByScoreThenTime() throws Exception {
        Phone.startAtMenu(Phone.JAD);
        int[][] records = table("localRecords");
        // The seeded rows are (100, 1 ms), which beats any later 100, and (40, 500 ms), which any
        // 100 beats. A perfect run therefore lands at index 1 and moves 'z' to index 2.
        records[0][6] = 100;
        records[0][7] = 1;
        records[1][0] = 'z';
        records[1][6] = 40;
        records[1][7] = 500;
        Phone.keys("FFUF");
        Phone.waitFor(Phone::inScene);
        int[] plan = (int[]) Phone.field(Phone.screen(), "plan");
        for (int i = 0; i < 4; i++) {
            // Checks randomExercise's mapping: exercise n belongs to category (n−1)/3, and level 0
            // never yields 3, 5, 9 or 10.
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
    public void partyAfterAChallengePlayersTakeTurnsThenStandingsThenMenu() throws Exception {
        profileScreen();
        Phone.keys("DDFF");
        Phone.play("R");
        Phone.keys("F>>");
        assertEquals(1, Phone.state());
        Phone.keys("DFFF");
        Phone.keys("DFFUUF");
        assertEquals(2, engine("filledSlots"));
        Phone.waitFor(Phone::inScene);
        Object scene = Phone.screen();
        Phone.keys("F");
        Phone.play("R");
        assertEquals("handover", 4, Phone.number(scene, "phase"));
        Field elapsed = scene.getClass().getDeclaredField("elapsed");
        elapsed.setAccessible(true);
        // A large elapsed value is planted before the second turn to prove that HANDOVER resets
        // the clock.
        elapsed.setInt(scene, 600000);
        Phone.keys("F");
        Phone.play("W");
        int[][] scores = (int[][]) Phone.engine("slotScores");
        // Each score is at most 100, so a sum of 300 minus 200 equal to 100 means all three
        // first-player scores are 100.
        assertEquals(100, scores[0][0] + scores[0][1] + scores[0][2] - 200);
        assertEquals(0, scores[1][0] + scores[1][1] + scores[1][2]);
        assertEquals("standings", 5, Phone.number(scene, "phase"));
        assertTrue("each turn's clock starts at 0", Phone.number(scene, "elapsed") < 600000);
        Phone.keys("F");
        assertEquals(0, Phone.state());
    }

    @Test
    public void oddOneOutLeavesOnlyTheAnswerOutForEveryDivisorOfItsLevel() throws Throwable {
        Phone.startAtMenu(Phone.JAD);
        Phone.keys("FFUF");
        Phone.waitFor(Phone::inScene);
        Object scene = Phone.screen();
        Field level = scene.getClass().getClassLoader().loadClass("GameEngine").getDeclaredField("selectedLevel");
        Field exercise = scene.getClass().getDeclaredField("exercise");
        Method method = scene.getClass().getDeclaredMethod("nextRound");
        exercise.setAccessible(true);
        method.setAccessible(true);
        MethodHandle nextRound = MethodHandles.lookup().unreflect(method);
        // nextRound only writes into this same array, so the reference obtained once sees every
        // new round.
        int[] options = (int[]) Phone.field(scene, "options");
        for (int round = 0; round < 1000; round++) {
            // Cycles levels 0 to 4 with exercise 9 forced, over 1000 generated rounds, checking
            // the same rule that leavesOtherOut enforces.
            level.setInt(null, round % 5);
            exercise.setInt(scene, 9);
            nextRound.invoke(scene);
            for (int d = 2; d <= 4 + round % 5; d++) {
                int out = -1;
                int count = 0;
                for (int i = 0; i < 4; i++) {
                    if (options[i] % d != 0) {
                        out = i;
                        count++;
                    }
                }
                assertTrue(options[0] + ", " + options[1] + ", " + options[2] + ", " + options[3] + " by " + d,
                        count != 1 || out == Phone.number(scene, "answer"));
            }
        }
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
        // Across the 500 ms sleep, less than 400 ms may be added to the play clock.
        assertTrue(Phone.number(scene, "elapsed") - elapsed < 400);
        Phone.keys(">");
        assertEquals(12, Phone.state());
        // Quitting skips finishGame, so category 0's result stays 0.
        assertEquals(0, Phone.playerData()[0][7]);
    }
}
