/*
 * Plays GameScreen through Phone's key presses and reflective field access. Each test starts the
 * MIDlet, presses the right soft key to reach the game and waits for its thread. It then
 * overwrites the board so that the outcome is fixed, giving each row as a string of digits, with
 * row 0 holding the falling piece. Results are checked once a field reaches an expected value.
 * Where the game ends, they are checked after joining the game thread, so its last steps, such as
 * saving the score, are done.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {

    private Marbles midlet;

    @Before
    public void startMidlet() throws Exception {
        midlet = Phone.start();
    }

    /** Starts a game from the logo screen and lays the board out during "Ready...Go". */
    private GameScreen play(String... rows) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("game screen", () -> Phone.current() instanceof GameScreen);
        GameScreen game = (GameScreen) Phone.current();
        // layOut runs only once the thread is set, so the game has started before its board is
        // replaced.
        Phone.await("the game to run", () -> game.thread != null);
        layOut(game, rows);
        return game;
    }

    /** Row 0 holds the piece, at column 3; the tiles in rows 1 to 6 are counted as pieces left. */
    private void layOut(GameScreen game, String... rows) {
        // The game's own array is written in place, so the running loop sees the new tiles.
        int[][] board = board(game);
        int piecesLeft = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // Each character gives a tile kind, with '0' for empty; "0005000" puts kind 5 at
                // column 3.
                board[row][col] = rows[row].charAt(col) - '0';
                // Row 0 is left out, so with rows 5 and 6 as "1122334" and "3344112" the count is
                // 14.
                if (row > 0 && board[row][col] != 0) {
                    piecesLeft++;
                }
            }
        }
        Phone.set(game, "piecesLeft", piecesLeft);
    }

    private static int[][] board(GameScreen game) {
        return (int[][]) Phone.get(game, "board");
    }

    private static int intField(GameScreen game, String name) {
        return ((Integer) Phone.get(game, name)).intValue();
    }

    /** Waits for the game's loop to finish, so that what it ends with is done. */
    private static void awaitEnd(Thread runner) throws InterruptedException {
        // The wait is capped at 5 seconds, like Phone.await, and the assert turns a loop that is
        // still running into a failure rather than a hang.
        runner.join(5000);
        assertFalse("the game is still running", runner.isAlive());
    }

    @Test
    public void pieceMovesWrapsDropsAndLocks() throws Exception {
        GameScreen game = play("0005000", "0000000", "0000000", "0000000", "0000000",
                "0000000", "5000000");
        int previewed = intField(game, "nextTile");
        // Four presses from column 3 reach 4, 5 and 6, then 0, so moving right past the last
        // column wraps to the first.
        for (int col : new int[] {4, 5, 6, 0}) {
            Phone.press(Phone.RIGHT);
            Phone.await("column " + col, () -> intField(game, "cursorCol") == col);
        }
        Phone.press(Phone.DOWN);
        // These waits expect moveState to become 2 while the piece falls and to return to 0 once
        // the next piece is in row 0.
        Phone.await("the drop", () -> intField(game, "moveState") == 2);
        Phone.await("the next piece", () -> intField(game, "moveState") == 0);
        assertEquals(10, intField(game, "score"));
        // Column 0 had a tile in row 6, so the piece stops on it in row 5.
        assertEquals(5, board(game)[5][0]);
        // The preview read before the drop becomes the new piece at column 3.
        assertEquals(previewed, board(game)[0][3]);
        // Only kind 5 is left on the board, so only kind 5 is previewed.
        assertEquals(5, intField(game, "nextTile"));
    }

    @Test
    public void groupClearsWithBonusAndTheStackFallsIntoACascade() throws Exception {
        GameScreen game = play("0002000", "0000000", "0000000", "0000000", "0010000",
                "1122334", "3344112");
        // The 2 lands at (4,3) beside the 2s at (5,2) and (5,3) and clears with them. The 1 at
        // (4,2) then falls to (5,2) and joins (5,0) and (5,1), making a second group. That leaves
        // 15 tiles, plus 1 locked, minus 6 cleared, which is 10.
        Phone.press(Phone.DOWN);
        // 10 for the lock, 20 for each group of three.
        Phone.await("two groups to clear", () -> intField(game, "score") == 50);
        assertEquals(4000, intField(game, "timeBonus"));
        assertArrayEquals(new int[] {0, 0, 0, 0, 3, 3, 4}, board(game)[5]);
        assertEquals(0, board(game)[4][2]);
        assertEquals(10, intField(game, "piecesLeft"));
    }

    @Test
    public void timeBarPushesANewRowIn() throws Exception {
        GameScreen game = play("0001000", "0000000", "0000000", "0000000", "0000000",
                "1122334", "3344112");
        // A short interval makes the time bar push a row in within the wait. The large value set
        // afterwards keeps a second row from arriving while the board is checked.
        Phone.set(game, "dropIntervalMs", Long.valueOf(150));
        // 21 is the 14 tiles laid out plus a full row of 7.
        Phone.await("a row to come in", () -> intField(game, "piecesLeft") == 21);
        Phone.set(game, "dropIntervalMs", Long.valueOf(1000000));
        // The old rows have moved up by one row, and the new bottom row may hold any kind from 1
        // to 8.
        assertArrayEquals(new int[] {1, 1, 2, 2, 3, 3, 4}, board(game)[4]);
        assertArrayEquals(new int[] {3, 3, 4, 4, 1, 1, 2}, board(game)[5]);
        for (int col = 0; col < 7; col++) {
            assertTrue(board(game)[6][col] >= 1 && board(game)[6][col] <= 8);
        }
    }

    @Test
    public void gameOverSavesTheScoreAndKey0ShowsIt() throws Exception {
        // Column 3 is filled up to row 1, so pressing down ends the game. The score saved is 100,
        // which is 10 above the 90 set here.
        GameScreen game = play("0007000", "0005000", "0006000", "0005000", "0006000",
                "0005000", "0006000");
        Phone.set(game, "score", Integer.valueOf(90));
        Phone.press(Phone.DOWN);
        awaitEnd(game.thread);
        // Phase 4 follows this loss; the win tests below expect 5.
        assertEquals(4, intField(game, "phase"));
        Phone.press('0');
        Phone.await("high-score screen", () -> Phone.current() instanceof ScoreScreen);
        assertArrayEquals(new int[] {100, 0, 0, 0, 0}, (int[]) Phone.get(Phone.current(), "scores"));
    }

    @Test
    public void timeRunningOutEndsTheGameAndRightSoftKeyStartsAgain() throws Exception {
        // The piece is hidden mid-blink when the time runs out.
        GameScreen game = play("0001000", "0000000", "0000000", "0000000", "0000000",
                "1122334", "3344112");
        board(game)[0][3] += 10;
        game.blinkPhase = false;
        Phone.set(game, "score", Integer.valueOf(50));
        Thread first = game.thread;
        // The in-memory store locks itself while a record is read or written, so holding its
        // lock holds the game over in the middle of saving the score.
        RecordStore scores = RecordStore.openRecordStore("scores", true);
        synchronized (scores) {
            // Setting 99 seconds makes the time run out. The game thread then blocks on the store
            // lock held here while it is saving the score.
            Phone.set(game, "elapsedMs", Integer.valueOf(99 * 1000));
            Phone.await("the score to be saving", () -> first.getState() == Thread.State.BLOCKED);
            // The right soft key while the score is still being saved starts no second game;
            // key 7 after it shows when the key has been taken.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.press('7');
            // Sound going off shows that both keys were handled, so the right soft key was taken
            // during the save.
            Phone.await("the keys", () -> !((Boolean) Phone.get(game, "soundOn")).booleanValue());
        }
        // Leaving the synchronized block lets the save finish and the first thread end.
        awaitEnd(first);
        assertEquals(4, intField(game, "phase"));
        // Only after the save does the right soft key start a fresh game at level 1, with a score
        // of 0 and phase 1.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("a new game", () -> game.thread != null);
        assertEquals(1, intField(game, "level"));
        assertEquals(0, intField(game, "score"));
        assertEquals(1, intField(game, "phase"));
        // The new piece is visible, so its first blink must hide it.
        assertTrue(game.blinkPhase);
    }

    @Test
    public void winningGoesToLevel2AndWinningLevel2EndsTheGame() throws Exception {
        // The 1 falls to row 6 between the two 1s. The group of three clears the last tiles and
        // scores 10 plus 20.
        String[] lastThree = {"0001000", "0000000", "0000000", "0000000", "0000000", "0000000",
                "0010100"};
        GameScreen game = play(lastThree);
        Phone.press(Phone.DOWN);
        awaitEnd(game.thread);
        assertEquals(5, intField(game, "phase"));
        assertEquals(30, intField(game, "score"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("level 2", () -> game.thread != null);
        assertEquals(2, intField(game, "level"));
        // Level 2's board is replaced with the same layout, and the 30 from level 1 is kept.
        layOut(game, lastThree);
        assertEquals(30, intField(game, "score"));
        Phone.press(Phone.DOWN);
        Phone.await("end screen", () -> Phone.current() instanceof EndScreen);
        // The end screen clears what the game screen left around its picture.
        Image shown = Image.createImage(176, 220);
        Graphics screen = shown.getGraphics();
        // The default colour is black, so a white corner can only come from EndScreen's paint.
        screen.fillRect(0, 0, 176, 220);
        ((EndScreen) Phone.current()).paint(screen);
        int[] corner = new int[1];
        shown.getRGB(corner, 0, 1, 0, 0, 1, 1);
        // Alpha is masked off, so only the RGB value is compared.
        assertEquals(0xFFFFFF, corner[0] & 0xFFFFFF);
        // 60 is 30 from each level.
        assertArrayEquals(new String[] {"60", "0", "0", "0", "0"}, Phone.scores());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the MIDlet to end", () -> Phone.ended(midlet));
    }

    @Test
    public void leftSoftKeyAfterAWinSavesTheScoreAndExits() throws Exception {
        GameScreen game = play("0001000", "0000000", "0000000", "0000000", "0000000", "0000000",
                "0010100");
        Phone.press(Phone.DOWN);
        awaitEnd(game.thread);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the MIDlet to end", () -> Phone.ended(midlet));
        // The left soft key saved the 30 from the win before the MIDlet ended.
        assertArrayEquals(new String[] {"30", "0", "0", "0", "0"}, Phone.scores());
    }

    @Test
    public void key7TurnsSoundOffAndOn() throws Exception {
        GameScreen game = play("0001000", "0000000", "0000000", "0000000", "0000000",
                "1122334", "3344112");
        Phone.press('7');
        Phone.await("sound off", () -> !((Boolean) Phone.get(game, "soundOn")).booleanValue());
        Phone.press('7');
        Phone.await("sound on", () -> ((Boolean) Phone.get(game, "soundOn")).booleanValue());
    }
}
