/*
 * Checks the MIDlet's screen flow and score table through Phone. It covers which screen each key
 * leads to from the logo, help and high-score screens, and that saveScore keeps the five highest
 * scores in order. Each test starts the MIDlet anew with an empty in-memory store, so saved scores
 * do not carry over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MarblesTest {

    private Marbles midlet;

    @Before
    public void startMidlet() throws Exception {
        midlet = Phone.start();
    }

    @Test
    public void logoScreenKeys() throws Exception {
        Phone.press('5');
        // Key 5 should change nothing, and there is no event to await, so a fixed pause gives a
        // wrong change time to show before the check.
        Thread.sleep(200);
        assertTrue(Phone.current() instanceof LogoScreen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("help screen", () -> Phone.current() instanceof HelpScreen);

        // Restarting returns to the logo screen, so the next key is tried from there.
        Phone.start();
        Phone.press('0');
        Phone.await("high-score screen", () -> Phone.current() instanceof ScoreScreen);

        Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("game screen", () -> Phone.current() instanceof GameScreen);
    }

    @Test
    public void helpScreenStartsGame() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("help screen", () -> Phone.current() instanceof HelpScreen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("game screen", () -> Phone.current() instanceof GameScreen);
    }

    @Test
    public void scoreScreenShowsSavedScoresAndStartsGame() throws Exception {
        midlet.saveScore(40);
        midlet.saveScore(250);
        Phone.press('0');
        Phone.await("high-score screen", () -> Phone.current() instanceof ScoreScreen);
        assertArrayEquals(new int[] {250, 40, 0, 0, 0}, (int[]) Phone.get(Phone.current(), "scores"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("game screen", () -> Phone.current() instanceof GameScreen);
    }

    @Test
    public void scoreScreenLeftSoftKeyExits() throws Exception {
        Phone.press('0');
        Phone.await("high-score screen", () -> Phone.current() instanceof ScoreScreen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the MIDlet to end", () -> Phone.ended(midlet));
    }

    @Test
    public void saveScoreKeepsTheFiveHighestInOrder() throws Exception {
        // After the first five, the table is 90,70,50,30,10. Then 60 pushes 50 and 30 down and
        // drops 10, and 5 is below all five, so it leaves the table unchanged.
        int[] saved = {50, 10, 70, 30, 90, 60, 5};
        for (int i = 0; i < saved.length; i++) {
            midlet.saveScore(saved[i]);
        }
        assertArrayEquals(new String[] {"90", "70", "60", "50", "30"}, Phone.scores());
    }
}
