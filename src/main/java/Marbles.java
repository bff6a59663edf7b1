/*
 * Switches the display between the logo, help, high-score, game and end screens, each built anew
 * with this MIDlet so it can call back, and keeps the five best scores. Only the game screen is
 * held in a field, so that destroyApp can stop its thread. startGame shows the screen before
 * starting that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: starts on the logo screen and moves between the screens. Scores are kept in the
 * "scores" record store, records 1 to 5 as decimal strings, highest first.
 */
public class Marbles extends MIDlet {

    private Display display;
    private GameScreen gameScreen;

    public void startApp() {
        this.display = Display.getDisplay(this);
        this.display.setCurrent(new LogoScreen(this));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (this.gameScreen != null) {
            this.gameScreen.stopThread();
        }
    }

    public void startGame() {
        this.gameScreen = new GameScreen(this);
        this.display.setCurrent(this.gameScreen);
        this.gameScreen.startThread();
    }

    public void showHelp() {
        this.display.setCurrent(new HelpScreen(this));
    }

    public void showHighScores() {
        this.display.setCurrent(new ScoreScreen(this));
    }

    public void showEndScreen() {
        this.display.setCurrent(new EndScreen(this));
    }

    /**
     * Puts the score in its place among the five kept, each lower one moving down a place.
     */
    public void saveScore(int score) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("scores", true);
            // A new store is first given five "0" records, so that getRecord can read records 1 to
            // 5 below.
            if (recordStore.getNumRecords() == 0) {
                String init = "0";
                for (int i = 0; i < 5; i++) {
                    recordStore.addRecord(init.getBytes(), 0, init.length());
                }
            }
            // The score is carried down the list. With 90,70,50,0,0 and a score of 60, record 3
            // becomes 60 and the 50 it held is carried on and replaces the 0 in record 4. That 0
            // does not beat record 5, so it is dropped. A score equal to a kept one goes below it.
            for (int j = 1; j <= 5; j++) {
                int kept = Integer.parseInt(new String(recordStore.getRecord(j)));
                if (score > kept) {
                    byte[] record = String.valueOf(score).getBytes();
                    recordStore.setRecord(j, record, 0, record.length);
                    score = kept;
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    public void exitGame() {
        // destroyApp stops the game thread before notifyDestroyed tells the platform that the
        // MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
