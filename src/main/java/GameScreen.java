/*
 * Runs the marble game on its own thread over a 7 by 7 int board: 0 is empty, 1 to 8 are tile
 * kinds, a value 10 higher is a blinking piece in its hidden half, and negative values mark cells
 * during a match search. Row 0 carries the player's piece. Keys set moveState, and each 150 ms
 * tick of run moves the piece sideways or one row down. On landing, clearMatches removes groups of
 * three or more and applyGravity settles the rows, while addRow pushes in a random bottom row on a
 * timer. Drawing goes to an off-screen buffer that paint copies.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    /**
     * One pass of run's loop. dropDelta and elapsedMs advance by this amount per tick, not by
     * measured time.
     */
    private static final int TICK_MS = 150;
    /**
     * Base idle time before a piece drops by itself. run shortens it by up to 2000 ms, depending
     * on pieces landed and on the level.
     */
    private static final int DROP_DELAY_MS = 7500;
    private static final int BOARD_SIZE = 7;
    private static final int ROW_COUNT = 7;
    private static final int START_COLUMN = 3;
    private static final int TILE_KINDS = 8;
    private static final int LEVEL_COUNT = 5;
    /**
     * Tile images are 22 px square. rowY and colX add a 1 px gap, which gives a 23 px pitch.
     */
    private static final int CELL_SIZE = 22;
    private static final int FIRST_LEVEL = 1;
    private static final int ROW_LABEL_HEIGHT = 24;
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 208;
    private static final int BAR_WIDTH = 140;
    /**
     * Shared by the spawn, the next-piece choice and addRow. nextInt() >>> 1 clears the sign bit,
     * so % TILE_KINDS + 1 always yields 1 to 8.
     */
    Random random = new Random();
    private int level = FIRST_LEVEL;
    private int levelTimeLimit;
    /**
     * Recomputed each tick as levelTimeLimit - elapsedMs + timeBonus. The game is lost once it
     * reaches 900 ms or less.
     */
    private int timeRemaining;
    /**
     * Milliseconds earned by clearing groups: 2000 for each cell beyond two, so a group of 4 adds
     * 4000.
     */
    private int timeBonus = 0;
    private int elapsedMs = 0;
    private int score = 0;
    private Marbles game;
    /**
     * stopped is set by endEvent and ends run after the current tick. running is cleared by
     * stopThread or the exit key. run keeps looping only while stopped is false and running is
     * true.
     */
    private boolean stopped = false;
    private boolean running = true;
    /**
     * Indexed [row][col]. Row 0 is the spawn row and rows 1 to 6 hold settled tiles.
     */
    private int[][] board = new int[ROW_COUNT][BOARD_SIZE];
    private int screenTop;
    private int barY;
    private int boardTop;
    private int screenLeft;
    private int unusedOffset;
    private int whiteGray = 255;
    private int midGray = 127;
    private int textGray = 0;
    private Graphics bufferGraphics;
    private Image buffer;
    private Image spareImage;
    private Image borderImage;
    private Image barImage;
    private Font font;
    /**
     * 1 while playing, 4 for game over, 5 for a cleared board. run switches on it every tick.
     */
    private int phase;
    private int fontHeight;
    /**
     * Tile kind (1 to 8) that spawns after the current piece lands, shown in the preview at the
     * top right.
     */
    private int nextTile = 0;
    /**
     * 0 is idle, 1 moves left, 2 is dropping, 3 moves right. keyPressed sets 1 to 3 only from 0,
     * and run returns a sideways move to 0 after one step.
     */
    private int moveState = 0;
    private int cursorCol;
    private int cursorRow;
    /**
     * Static and shared by markGroup and clearMatches. After markGroup it holds the group size
     * minus one.
     */
    private static int chainCount = 0;
    /**
     * Non-zero cells from the map, plus landed pieces and added rows, minus removed cells. When it
     * reaches 0 the level is won.
     */
    private int piecesLeft;
    /**
     * Pieces landed this level. Each one shortens the idle time before blinking by 4 ms, up to
     * 1000 ms.
     */
    private int dropCount;
    private long dropIntervalMs = 0;
    Image[] tiles = new Image[TILE_KINDS];
    /**
     * Scratch flags, used when fewer than 15 pieces remain, for which tile kinds still sit in rows
     * 1 to 6.
     */
    boolean[] colorPresent = new boolean[TILE_KINDS];
    /**
     * True while the idle piece shows its real value. run flips it each tick once the blink
     * threshold has passed.
     */
    boolean blinkPhase = true;
    static boolean inputReady = true;
    Thread thread;
    private Sound lockSound;
    private Sound chainSound;
    private Sound refillSound;
    private boolean soundOn = true;
    private boolean scoreSubmitted = false;

    /**
     * Builds the fixed 176 by 208 buffer and loads the border, bar and eight tile images. It then
     * creates three tones and sets up level 1 through startLevel, which draws with the buffer and
     * images made above.
     */
    public GameScreen(Marbles midlet) {
        game = midlet;

        buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        bufferGraphics = buffer.getGraphics();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        bufferGraphics.setFont(font);

        screenTop = 0;
        barY = 20;
        // With barY 20 this is 33 + (208 - 20 - 10 - 168) / 2 = 38, the top of row 0.
        boardTop = barY + 13 + (SCREEN_HEIGHT - barY - 10
                - 168) / 2;
        screenLeft = 0;
        unusedOffset = 0;

        try {
            borderImage = Image.createImage("/pics/mborder.png");
            barImage = Image.createImage("/pics/mbar.png");
            tiles[0] = Image.createImage("/pics/img1.png");
            tiles[1] = Image.createImage("/pics/img2.png");
            tiles[2] = Image.createImage("/pics/img3.png");
            tiles[3] = Image.createImage("/pics/img4.png");
            tiles[4] = Image.createImage("/pics/img5.png");
            tiles[5] = Image.createImage("/pics/img6.png");
            tiles[6] = Image.createImage("/pics/img7.png");
            tiles[7] = Image.createImage("/pics/img8.png");
        } catch (IOException e) {
        }

        // Sound(freq, duration) makes a tone: 1000 Hz for 200 ms on landing, 1000 Hz for 500 ms on
        // a clear, and 750 Hz for 300 ms when a row is pushed in.
        lockSound = new Sound(1000, 200);
        chainSound = new Sound(1000, 500);
        refillSound = new Sound(750, 300);

        startLevel();
    }

    public void startLevel() {
        // Level 1 gets 99000 ms, and each later level gets 2000 ms less, so level 5 gets 91000 ms.
        // A result below 69000 ms becomes 70000 ms.
        levelTimeLimit = 99 * 1000 - (level - 1) * 2000;
        if (levelTimeLimit < 69 * 1000) {
            levelTimeLimit = 70 * 1000;
        }
        timeRemaining = levelTimeLimit;
        phase = 1;
        moveState = 0;
        blinkPhase = true;
        for (int i = 0; i < TILE_KINDS; i++) {
            colorPresent[i] = false;
        }
        loadLevel();

        cursorCol = START_COLUMN;
        cursorRow = 0;

        // Level 1 waits 48800 ms between pushed rows. The reduction is capped at 15000 ms, so from
        // level 13 on the wait is 35000 ms.
        dropIntervalMs = 50 * 1000 - Math.min(15 * 1000, level * 1200);
    }

    /**
     * Reads the level's map resource into board and counts its tiles. It then spawns the first
     * piece, picks the next one, and repaints the whole buffer with border, tiles, preview and
     * empty time bar.
     */
    public void loadLevel() {
        int i = 0, j = 0, ch = 32;
        piecesLeft = 0;

        // Maps cycle 1 to 5: level 5 uses map5, level 6 uses map1 and level 7 uses map2.
        int mapNumber = level % LEVEL_COUNT;
        if (mapNumber == 0) {
            mapNumber = LEVEL_COUNT;
        }

        try {
            InputStream is =
                    this.getClass().getResourceAsStream("map" + mapNumber + ".txt");
            int x = 0;

            // Each other character is stored as its digit value, filling a row from left to right.
            // '\n' starts the next row and '\r' is skipped, so both line-ending styles load the
            // same.
            while ((ch = is.read()) != -1) {
                char ch1 = (char) ch;
                if ((ch1 != '\r') && (ch1 != '\n')) {
                    x = ch1 - '0';
                    board[i][j] = x;
                    j++;
                    if (x != 0) {
                        piecesLeft++;
                    }
                }
                if (ch1 == '\n') {
                    i++;
                    j = 0;
                }
            }
            is.close();
            is = null;
            System.gc();
        } catch (IOException ioe) {
            System.out.println("error loading map: " + ioe.toString());
        } catch (Exception e) {
            System.out.println("exception: " + e.toString());
        }
        // Overwrites whatever the map held at the spawn cell. The count above was taken first, so
        // the spawned piece is counted only when it lands.
        board[0][START_COLUMN] = ((random.nextInt()) >>> 1) % TILE_KINDS + 1;
        nextTile = ((random.nextInt()) >>> 1) % TILE_KINDS + 1;

        bufferGraphics.setGrayScale(whiteGray);
        bufferGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        bufferGraphics.drawImage(borderImage, screenLeft, screenTop,
                Graphics.TOP | Graphics.LEFT);

        for (int tileRow = 0; tileRow < BOARD_SIZE; tileRow++) {
            for (int tileCol = 0; tileCol < BOARD_SIZE; tileCol++) {
                if (board[tileRow][tileCol] != 0) {
                    int x1 = colX(tileCol);
                    int y1 = rowY(tileRow);

                    // Stored values 1 to 8 map to tiles[0] to tiles[7].
                    ch = board[tileRow][tileCol] - 1;
                    bufferGraphics.drawImage(tiles[ch], x1, y1, Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        }

        drawNextPiece(nextTile);

        bufferGraphics.drawImage(barImage, screenLeft + 3, barY + 1,
                Graphics.TOP | Graphics.LEFT);

        // dropCount restarts, so every level begins with the full blink delay.
        dropCount = 0;
    }

    /**
     * Top y of a row. Row 3 is at 38 + 66 + 3 = 107.
     */
    private int rowY(int row) {
        return boardTop + CELL_SIZE * row + row * 1;
    }

    /**
     * Left x of a column with a 6 px margin. Both branches give 6 + 23 * col, so column 2 starts
     * at 52.
     */
    private int colX(int col) {
        int colX;

        if (col > 0) {
            colX = screenLeft + 6 + CELL_SIZE * col + col * 1;
        } else {
            colX = screenLeft + 6 + CELL_SIZE * col;
        }
        return colX;
    }

    /**
     * Game loop for one thread. It shows "Ready...Go" for 2 s, then on each tick advances the
     * clocks, sleeps until the next 150 ms slot, acts on phase and moveState, and redraws the HUD
     * and board unless endEvent has stopped the game.
     */
    public void run() {
        long next = 0;
        long lastMoveTime = 0;
        long dropDelta = 0;
        boolean moved = true;
        drawReadyText();

        repaint();
        serviceRepaints();
        try {
            Thread.sleep(2 * 1000);
        } catch (Exception e) {
        }

        while (!isStopped() && isRunning()) {
            long now = System.currentTimeMillis();

            // moved means a new piece has just appeared, so its idle timer starts from this tick.
            if (moved) {
                lastMoveTime = now;
                moved = false;
            }

            // Both clocks count ticks, so time spent in clearMatches and its pauses still costs
            // only 150 ms per tick.
            dropDelta += TICK_MS;
            elapsedMs += TICK_MS;

            timeRemaining = levelTimeLimit - elapsedMs + timeBonus;

            // Ensures each sleep lasts at least TICK_MS, even when next has fallen behind the
            // clock.
            if (next < now + TICK_MS) {
                next = now + TICK_MS;
            }

            try {
                Thread.sleep(next - now);
            } catch (Exception e) {
            }
            next = System.currentTimeMillis() + TICK_MS;

            int i, delay;
            switch (phase) {
                case 1:
                    // The idle threshold shrinks by 4 ms per landed piece, up to 1000 ms. After 50
                    // drops the piece starts blinking after 3800 ms without input.
                    delay =
                            Math.min(1000, dropCount * 4);
                    if (moveState != 2) {
                        // next - TICK_MS is close to the current time, so this measures how long
                        // the piece has sat untouched.
                        if (next - TICK_MS - lastMoveTime > 4000 - delay) {

                            // values above 9 are not drawn, so toggling by 10 makes the piece blink
                            if (blinkPhase) {
                                board[0][cursorCol] += (TILE_KINDS + 2);
                                blinkPhase = false;
                            } else {
                                board[0][cursorCol] -= (TILE_KINDS + 2);
                                blinkPhase = true;
                            }
                            // Auto-drop threshold. At level 2 with 50 drops, delay is 200 + 300 =
                            // 500, so the piece falls by itself after 7000 ms idle.
                            delay +=
                                    Math.min(1000, level * 150);
                            if (next - TICK_MS - lastMoveTime > DROP_DELAY_MS
                                    - delay) {
                                lastMoveTime = next;
                                moveState = 2;
                                // Restores the real tile value, so the drop starts from a visible
                                // piece.
                                if (cursorRow == 0) {
                                    if (board[0][cursorCol] > (TILE_KINDS + 2)) {
                                        board[0][cursorCol] -=(TILE_KINDS + 2);
                                    }
                                }
                            }
                        }
                    }
                    if (moveState == 0) {

                        // A visible tile already in row 1 will be lifted into the spawn row by
                        // addRow, which means game over. The row is added either way and the bar
                        // restarts from zero.
                        if (dropDelta >= dropIntervalMs) {
                            for (int dropCol = 0; dropCol < BOARD_SIZE; dropCol++) {
                                if ((board[1][dropCol] != 0)
                                        && (board[1][dropCol] <= TILE_KINDS + 1)) {
                                    phase = 4;
                                }
                            }
                            addRow();
                            dropDelta = 0;
                        }
                        // Drawn only while idle, so the bar is not updated on ticks spent moving
                        // or dropping.
                        drawTimeBar(dropDelta);
                    } else if (moveState == 1) {
                        // Left wraps from column 0 to column 6. The piece keeps its stored value,
                        // including the hidden offset if it is mid-blink.
                        i = cursorCol - 1;
                        if (i <= -1) {
                            i = 6;
                        }
                        moveCell(cursorCol, 0, i, 0, board[0][cursorCol]);
                        cursorCol = i;
                        moveState = 0;
                    } else if (moveState == 2) {
                        // A hidden piece gets its real value back before it moves or is checked
                        // for matches.
                        if (board[cursorRow][cursorCol] > (TILE_KINDS + 2)) {
                            board[cursorRow][cursorCol] -= (TILE_KINDS + 2);
                        }
                        lastMoveTime = 0;
                        int next_row = cursorRow + 1;

                        // The piece lands on the bottom row or on an occupied cell. Otherwise it
                        // moves down one row this tick, so falling from row 0 to row 6 takes six
                        // ticks.
                        if ((next_row > 6) || (board[next_row][cursorCol] != 0)) {
                            if (soundOn) {
                                lockSound.play(1);
                            }

                            // The landed piece joins the tile count, and each landing scores 10
                            // points.
                            piecesLeft++;
                            dropCount++;
                            score += 10;

                            // clearMatches removes at most one group per call, so this loop
                            // repeats until the groups formed by gravity are cleared too.
                            while (clearMatches(1)) {
                                repaint();
                                serviceRepaints();
                            }
                            if (!isStopped()) {
                                for (int colStep = 0; colStep < BOARD_SIZE; colStep++) {
                                    // Any visible tile left in the spawn row ends the game, for
                                    // example a piece that landed there in a full column.
                                    if ((board[0][colStep] != 0)
                                            && (board[0][colStep] <= TILE_KINDS + 1)) {
                                        phase = 4;
                                    }
                                }
                                if (phase != 4) {
                                    int newNextTile = ((random.nextInt()) >>> 1) % TILE_KINDS + 1;
                                    // newNextTile is reused unless fewer than 15 pieces remain, in
                                    // which case it is limited to kinds still on the board.
                                    if (piecesLeft < 15) {

                                        for (int m = 0; m < TILE_KINDS; m++) {
                                            colorPresent[m] = false;
                                        }

                                        int ri, ci;

                                        // Row 0 is left out of the scan. The landed piece is
                                        // already in rows 1 to 6 by now.
                                        for (ri = 1; ri < ROW_COUNT; ri++) {
                                            for (ci = 0; ci < BOARD_SIZE; ci++) {

                                                if (board[ri][ci] == 1) {
                                                    colorPresent[0] = true;
                                                } else if (board[ri][ci] == 2) {
                                                    colorPresent[1] = true;
                                                } else if (board[ri][ci] == 3) {
                                                    colorPresent[2] = true;
                                                } else if (board[ri][ci] == 4) {
                                                    colorPresent[3] = true;
                                                } else if (board[ri][ci] == 5) {
                                                    colorPresent[4] = true;
                                                } else if (board[ri][ci] == 6) {
                                                    colorPresent[5] = true;
                                                } else if (board[ri][ci] == 7) {
                                                    colorPresent[6] = true;
                                                } else if (board[ri][ci] == 8) {
                                                    colorPresent[7] = true;
                                                }
                                            }
                                        }
                                        // with few pieces left, only offer colours still on the board
                                        if (colorPresent[0] || colorPresent[1] || colorPresent[2] || colorPresent[3] || colorPresent[4] || colorPresent[5] || colorPresent[6] || colorPresent[7]) {
                                            // This ends because at least one flag is set. Each
                                            // retry draws a fresh random kind.
                                            while (!colorPresent[newNextTile - 1]) {
                                                newNextTile = ((random.nextInt()) >>> 1) % TILE_KINDS + 1;
                                            }
                                        }
                                    }
                                    // The preview kind becomes the new piece at column 3, row 0,
                                    // and the kind just drawn becomes the preview.
                                    board[0][START_COLUMN] = nextTile;
                                    cursorCol = START_COLUMN;
                                    cursorRow = 0;
                                    nextTile = newNextTile;
                                    drawNextPiece(newNextTile);
                                }
                            }
                            // Setting moveState to 0 lets keys act again, and moved restarts the
                            // idle timer on the next tick.
                            chainCount = 0;
                            moveState = 0;
                            blinkPhase = true;
                            moved = true;
                        } else {
                            moveCell(cursorCol, cursorRow, cursorCol, next_row,
                                    board[cursorRow][cursorCol]);
                            cursorRow = next_row;
                        }
                    } else if (moveState == 3) {
                        // Right wraps from column 6 back to column 0.
                        i = cursorCol + 1;
                        if (i >= BOARD_SIZE) {
                            i = 0;
                        }
                        moveCell(cursorCol, 0, i, 0, board[0][cursorCol]);
                        cursorCol = i;
                        moveState = 0;
                    }
                    // Checked after this tick's move, so a landing on the same tick still scores
                    // before the game ends.
                    if (timeRemaining <= 900) {
                        phase = 4;
                    }

                    // Checked after the time and spawn-row tests, so clearing the last tiles at
                    // the deadline still counts as a win.
                    if (piecesLeft == 0) {
                        phase = 5;
                    }
                    break;
                case 4:
                    // endEvent sets stopped, so these messages are drawn once and the loop then
                    // exits.
                    drawMessage("Game Over");
                    drawFooter();
                    endEvent();
                    break;
                case 5:
                    drawMessage("You Win");
                    
                    // After level 2, endEvent switches to the end screen, so the Exit/Go footer is
                    // not drawn.
                    if (level != 2) {
                    	drawFooter();
                    }

                    endEvent();
                    break;
            }

            // Skipped after endEvent, because drawBoard blanks everything from y 32 down, which
            // would erase the end messages.
            if (!isStopped()) {
                drawHud();
                drawBoard();

                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Scans rows 6 up to minRow, left to right, marking each tile's connected group. On the first
     * group of three or more it removes the group, drops tiles, adds 2000 ms and 20 points for
     * each cell beyond two, and stops. A group of 4 gives chainCount 3, +4000 ms and +40 points.
     * Returns whether a group was removed, and redraws the board on every call.
     */
    private boolean clearMatches(int minRow) {
        boolean matched = false;
        scan:
        for (int row = 6; row >= minRow; row--) {
            for (int col = 0; col < BOARD_SIZE; col++) {
                // Reset for each start cell, so chainCount covers only this group. A group of 3
                // leaves it at 2.
                chainCount = 0;
                if (board[row][col] != 0) {
                    markGroup(col, row, board[row][col]);
                    if (chainCount >= 2) {
                        matched = true;
                        removeMarked();
                        applyGravity();
                        unmarkGroups();
                        timeBonus += (chainCount - 1) * 2000;
                        score += (chainCount - 1) * 2 * 10;
                        chainCount = 0;
                        break scan;
                    } else {
                        // A group that is too small must be restored before the next start cell is
                        // tested. Otherwise its negated cells would neither match nor be removed.
                        unmarkGroups();
                    }
                }
            }
        }
        if (matched) {
            if (soundOn) {
                chainSound.play(1);
            }
        }
        unmarkGroups();
        drawBoard();

        repaint();
        serviceRepaints();
        return matched;
    }

    /**
     * Only copies the buffer. The other methods draw into bufferGraphics.
     */
    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Blanks and rewrites the three HUD numbers at x 20, 62 and 115: whole seconds left (45999 ms
     * shows 45), the level and the score.
     */
    private void drawHud() {
        int seconds = timeRemaining / 1000;

        bufferGraphics.setGrayScale(whiteGray);
        bufferGraphics.fillRect(screenLeft + 20, screenTop + 2, 25, 18);
        bufferGraphics.fillRect(screenLeft + 62, screenTop + 2, 15, 18);
        bufferGraphics.fillRect(screenLeft + 115, screenTop + 2, 35, 18);

        bufferGraphics.setGrayScale(textGray);
        bufferGraphics.drawString("" + seconds, screenLeft + 20, screenTop + 2,
                Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("" + level, screenLeft + 62, screenTop + 2,
                Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("" + score, screenLeft + 115, screenTop + 2,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the preview at x 150. next must be 1 to 8.
     */
    private void drawNextPiece(int next) {
        bufferGraphics.setGrayScale(whiteGray);
        bufferGraphics.fillRect(screenLeft + 150, screenTop + 2, CELL_SIZE,
                CELL_SIZE);
        bufferGraphics.drawImage(tiles[next - 1], screenLeft + 150,
                screenTop + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the bar in proportion to dt over dropIntervalMs across 140 px, minus 4 px. With a
     * 48800 ms interval and dt 24400 the fill is 66 px. It is green up to half the interval,
     * yellow beyond half and red beyond three quarters, and dt 0 blanks it. The bar image is then
     * drawn on top.
     */
    private void drawTimeBar(long dt) {
        int width = 0;

        if (dt > 0) {
            width = (int) (dt * BAR_WIDTH / dropIntervalMs) - 4;
        }
        if (dt == 0) {
            bufferGraphics.setGrayScale(whiteGray);
            bufferGraphics.fillRect(screenLeft + 3, barY + 2, BAR_WIDTH - 1, 8);
        } else if (dt > dropIntervalMs * 3 / 4) {
            bufferGraphics.setColor(0xff, 0x0, 0x0);
            bufferGraphics.fillRect(screenLeft + 3, barY + 2, width, 8);
        } else if (dt > dropIntervalMs / 2) {
            bufferGraphics.setColor(0xff, 0xff, 0x0);
            bufferGraphics.fillRect(screenLeft + 3, barY + 2, width, 8);
        } else {
            bufferGraphics.setColor(0x0, 0xff, 0x0);
            bufferGraphics.fillRect(screenLeft + 3, barY + 2, width, 8);
        }
        bufferGraphics.drawImage(barImage, screenLeft + 3, barY + 1,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Blanks everything from y 32 down and redraws the border. Only cells from 1 to TILE_KINDS + 1
     * are drawn, so hidden blinking pieces and negative marks are left out.
     */
    private void drawBoard() {
        bufferGraphics.setGrayScale(whiteGray);
        bufferGraphics.fillRect(screenLeft, barY + 12, SCREEN_WIDTH,
                SCREEN_HEIGHT - barY);

        bufferGraphics.drawImage(borderImage, screenLeft, screenTop,
                Graphics.TOP | Graphics.LEFT);

        for (int drawRow = 0; drawRow < BOARD_SIZE; drawRow++) {
            for (int drawCol = 0; drawCol < BOARD_SIZE; drawCol++) {
                if ((board[drawRow][drawCol] != 0)
                        && (board[drawRow][drawCol] <= TILE_KINDS + 1)) {
                    int x = colX(drawCol);
                    int y = rowY(drawRow);

                    int tileIndex = board[drawRow][drawCol] - 1;

                    bufferGraphics.drawImage(tiles[tileIndex], x, y, Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Clears the source before writing the target, so a move onto the same cell keeps its value.
     */
    private void moveCell(int fromCol, int fromRow, int toCol, int toRow, int value) {
        clearCell(fromCol, fromRow);
        board[toRow][toCol] = value;
    }

    // Marks connected cells of the same tile by negating them and counts them in chainCount.
    private void markGroup(int col, int row, int tile) {
        // Negating first stops the recursion from returning to this cell, since a negative value
        // never equals the positive tile.
        board[row][col] = tile * (-1);

        // Neighbours are checked right, left, down, then up. Each equal neighbour adds one to
        // chainCount just before it is visited and negated, so every cell after the first is
        // counted exactly once.
        if ((col < BOARD_SIZE - 1) && (row >= 0) && (row <= ROW_COUNT)) {
            if (board[row][col + 1] == tile) {
                chainCount = chainCount + 1;
                markGroup(col + 1, row, tile);
            }
        }

        if ((col > 0) && (row >= 0) && (row <= ROW_COUNT)) {
            if (board[row][col - 1] == tile) {
                chainCount = chainCount + 1;
                markGroup(col - 1, row, tile);
            }
        }

        if ((col >= 0) && (col <= BOARD_SIZE - 1) && (row < ROW_COUNT - 1)) {
            if (board[row + 1][col] == tile) {
                chainCount = chainCount + 1;
                markGroup(col, row + 1, tile);
            }
        }

        if ((col >= 0) && (col <= BOARD_SIZE - 1) && (row > 0)) {
            if (board[row - 1][col] == tile) {
                chainCount = chainCount + 1;
                markGroup(col, row - 1, tile);
            }
        }
    }

    /**
     * Turns every negative cell back to its positive tile value.
     */
    private void unmarkGroups() {
        for (int l = 0; l < ROW_COUNT; l++) {
            for (int m = 0; m < BOARD_SIZE; m++) {
                if (board[l][m] < 0) {
                    board[l][m] = board[l][m] * -1;
                }
            }
        }
    }

    /**
     * Empties every marked cell, lowering piecesLeft once per cell, then pauses the calling thread
     * for 200 ms.
     */
    private void removeMarked() {
        for (int l = 0; l < ROW_COUNT; l++) {
            for (int m = 0; m < BOARD_SIZE; m++) {
                if (board[l][m] < 0) {
                    board[l][m] = 0;
                    clearCell(m, l);
                    piecesLeft--;
                }
            }
        }
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
    }

    /**
     * Repeats full passes until nothing moves. Each pass scans rows 5 up to 1 and shifts a tile
     * down one row into an empty cell below. Row 0 is never moved. Tiles in rows 2 and 3 over
     * empty rows 4 to 6 end up in rows 5 and 6 after three moving passes.
     */
    private void applyGravity() {
        int moves = 1;

        while (moves != 0) {
            moves = 0;
            for (int row = ROW_COUNT - 2; row >= 1; row--) {
                for (int col = 0; col < BOARD_SIZE; col++) {
                    if ((board[row + 1][col] == 0)
                            && (board[row][col] != 0)) {
                        moveCell(col, row, col, row + 1, board[row][col]);
                        moves = 1;
                    }
                }
            }
        }
    }

    private void clearCell(int col, int row) {
        board[row][col] = 0;
    }

    /**
     * Lifts every tile in rows 1 to 6 up one row, so a tile in row 1 enters the spawn row. It then
     * fills row 6 with random kinds and adds 7 to piecesLeft.
     */
    private void addRow() {
        int newTile = 1;
        int retry = 0;

        for (int row = 1; row < ROW_COUNT; row++) {
            for (int col = 0; col < BOARD_SIZE; col++) {
                if (board[row][col] != 0) {
                    moveCell(col, row, col, row - 1, board[row][col]);
                }
            }
        }

        // new bottom row: no tile matches its left or upper neighbour
        for (int col = 0; col < BOARD_SIZE; col++) {
            retry = 1;
            while (retry != 0) {
                retry = 0;
                newTile = ((random.nextInt()) >>> 1) % TILE_KINDS + 1;
                if (col != 0) {
                    if ((newTile == board[ROW_COUNT - 1][col - 1])
                            || (newTile == board[ROW_COUNT - 2][col])) {
                        retry = 1;
                        continue;
                    }
                } else if (newTile == board[ROW_COUNT - 2][col]) {
                    retry = 1;
                }
            }
            board[ROW_COUNT - 1][col] = newTile;
        }
        piecesLeft += BOARD_SIZE;

        if (soundOn) {
            refillSound.play(1);
        }
    }

    private boolean isStopped() {
        return stopped;
    }

    /**
     * Drawn once before the first tick. The first drawBoard then blanks it.
     */
    private void drawReadyText() {
        bufferGraphics.setGrayScale(textGray);
        bufferGraphics.drawString("Ready...Go", SCREEN_WIDTH / 2, 104,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The labels match keyPressed after play ends: the left soft key exits and the right one
     * continues.
     */
    private void drawFooter() {
        bufferGraphics.setGrayScale(textGray);
        bufferGraphics.drawString("Exit", 1, SCREEN_HEIGHT - fontHeight - 1,
                Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("Go", SCREEN_WIDTH - 15,
                SCREEN_HEIGHT - fontHeight - 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawMessage(String message) {
        bufferGraphics.setGrayScale(textGray);
        bufferGraphics.drawString(message, SCREEN_WIDTH / 2, 88, Graphics.HCENTER
                | Graphics.TOP);
    }

    /**
     * stopped ends the run loop after this tick. A null thread makes the soft keys mean continue
     * or exit, so it is set only once a game over has saved the score here, and scoreSubmitted
     * stops the exit key from saving it again.
     */
    public void endEvent() {
        stopped = true;

        repaint();
        serviceRepaints();
        // Only a loss saves here. A win on level 2 saves below, and other wins are saved when the
        // exit key is pressed.
        if (phase == 4) {
            game.saveScore(score);
            scoreSubmitted = true;

            bufferGraphics.drawString("Key 0 = High score", SCREEN_WIDTH / 2,
                    116, Graphics.HCENTER | Graphics.TOP);

            repaint();
            serviceRepaints();
        }
        thread = null;
        // Winning level 2 releases the images before the end screen is shown.
        if (level == 2 && phase == 5) {
            borderImage = null;
            barImage = null;
            for (int i = 0; i < TILE_KINDS; i++) {
                tiles[i] = null;
            }
            System.gc();
            game.saveScore(score);
            game.showEndScreen();
        } else {
            return;
        }
    }

    /**
     * A win moves up one level and keeps the score, while a loss goes back to level 1 with score
     * 0. Timers and bonus reset, the buffer is blanked, and startLevel reloads the map before play
     * resumes.
     */
    void nextLevel() {
        timeRemaining = levelTimeLimit;

        if (phase == 5) {
            level = level + 1;
        } else {
            level = FIRST_LEVEL;
            score = 0;
        }
        chainCount = 0;
        elapsedMs = 0;
        timeBonus = 0;

        bufferGraphics.setGrayScale(whiteGray);
        bufferGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        startLevel();

        // After endEvent, stopped is still true, so a fresh thread replaces the one that exited.
        // The flag is cleared first, so the new loop does not end at once.
        if (isStopped()) {
            stopped = false;
            startThread();
        }
        scoreSubmitted = false;
        stopped = false;
        running = true;

    }

    /**
     * Each call starts a new thread running run. keyPressed treats a non-null thread as play still
     * in progress.
     */
    synchronized void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Lets run exit at its next loop test. endEvent's stopped flag is separate from this.
     */
    void stopThread() {
        running = false;
    }

    void quit() {
        lockSound = null;
        chainSound = null;
        refillSound = null;
        game.destroyApp(true);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Arrow game actions register only while moveState is 0, so one sideways step or drop finishes
     * before another key counts.
     */
    public void keyPressed(int keyCode) {
        if (moveState == 0) {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case LEFT:
                    moveState = 1;
                    inputReady = false;
                    break;
                case RIGHT:
                    moveState = 3;
                    inputReady = false;
                    break;
                case DOWN:
                    moveState = 2;
                    inputReady = false;
                    break;
                default:
                    break;
            }
        }
        // Once play has ended, KEY_SOFTKEY2 continues, and KEY_SOFTKEY1 saves the score unless
        // endEvent already did, then exits. KEY_NUM0 shows high scores only after a loss.
        if (thread == null && keyCode == KEY_SOFTKEY2) {
            nextLevel();
        } else if (thread == null && keyCode == KEY_SOFTKEY1) {
            running = false;
            thread = null;
            if (!scoreSubmitted) {
                game.saveScore(score);
            }
            game.exitGame();
        } else if (thread == null && phase == 4 && keyCode == KEY_NUM0) {
            game.showHighScores();
        }

        // 7 toggles all three tones at any time, including after the game ends.
        if (keyCode == KEY_NUM7) {
            soundOn = !soundOn;
        }
    }
}
