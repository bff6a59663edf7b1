/*
 * Title screen. It loads a logo once, draws it centred on each paint, and sends the soft keys and
 * the 0 key to the midlet's start, help and high-score screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoScreen extends FullCanvas {

    private Marbles game;
    Image buffer;
    Image logo;
    Graphics bufferGraphics;
    private int width = this.getWidth();
    private int height = this.getHeight();

    public LogoScreen(Marbles midlet) {
        game = midlet;
        // The white buffer is prepared here, but paint draws only the logo.
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setGrayScale(255);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        try {
            this.logo = Image.createImage("/pics/tlogo.png");
        } catch (IOException e) {
        }
    }

    public void paint(Graphics g) {
        g.drawImage(
                this.logo,
                this.width / 2,
                this.height / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    public void keyPressed(int keyCode) {
        // KEY_SOFTKEY2 starts a game, KEY_SOFTKEY1 opens help and KEY_NUM0 shows the high scores.
        // Other keys do nothing.
        if (keyCode == KEY_SOFTKEY2) {
            game.startGame();
        } else if (keyCode == KEY_SOFTKEY1) {
            game.showHelp();
        } else if (keyCode == KEY_NUM0) {
            game.showHighScores();
        }
    }
}
