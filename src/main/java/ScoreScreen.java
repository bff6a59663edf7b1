/*
 * Loads the five stored high scores from the "scores" record store when constructed, and draws
 * them as a numbered, right-aligned list with GO and EXIT labels. Reading happens only in the
 * constructor, so an instance keeps the values it read then. The soft keys start a new game or
 * exit through the midlet.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class ScoreScreen extends FullCanvas {

    private Marbles game;
    private Graphics graphics;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int width = this.getWidth();
    private int height = this.getHeight();
    private RecordStore recordStore = null;
    /**
     * Filled in record-ID order 1 to 5. Any value not read because opening or parsing failed stays
     * 0.
     */
    private int[] scores = new int[5];

    public ScoreScreen(Marbles midlet) {
        game = midlet;

        try {
            recordStore = RecordStore.openRecordStore("scores", true);

            // A new store is seeded with five records holding the text "0", so the read below
            // finds records 1 to 5.
            if ((recordStore.getNumRecords()) == 0) {
                String init = "0";

                for (int i = 0; i < 5; i++) {
                    recordStore.addRecord(init.getBytes(), 0, init.length());
                }
            }

            String highScore;
            recordStore.enumerateRecords(
                    null, // filter
                    null, // comparator
                    false // keep updated
            );

            // Record IDs in a record store start at 1, so record j fills scores[j - 1]. Each
            // record is parsed as a decimal string.
            for (int j = 1; j <= 5; j++) {
                highScore = new String(recordStore.getRecord(j));
                scores[(j - 1)] = Integer.parseInt(highScore);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException rsnoe) {
        } catch (RecordStoreException rse) {
        } catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0x00000000);
        g.setFont(this.font);
        g.drawString(
                "Top 5 Scores :",
                this.width / 2,
                15,
                Graphics.HCENTER | Graphics.TOP);

        // Rows are 14 px apart, and the first score sits at y 34.
        for (int i = 1; i <= 5; i++) {

            // right-align the score in a field of 7 characters
            String line = new StringBuffer().append("      ").append(scores[(i - 1)]).toString();
            // For 120 the padded string is nine characters long, and its last seven are four
            // spaces followed by 120.
            String scoreField = line.substring(line.length() - 7);
            line = "" + i + ". " + scoreField;
            g.drawString(
                    line,
                    this.width / 2,
                    20 + i * 14,
                    Graphics.HCENTER | Graphics.TOP);
        }

        g.drawString("GO", this.width - 20, this.height - 18, Graphics.LEFT
                | Graphics.TOP);
        g.drawString("EXIT", 10, this.height - 18, Graphics.LEFT
                | Graphics.TOP);
    }

    public void keyPressed(int keyCode) {
        if (keyCode == KEY_SOFTKEY2) {
            game.startGame();
        } else if (keyCode == KEY_SOFTKEY1) {
            game.exitGame();
        }
    }
}
