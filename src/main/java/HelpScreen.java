/*
 * Shows a help picture centred on a full-screen canvas. The constructor loads the picture once and
 * also fills a white buffer, but paint draws only the picture. Pressing the right soft key starts
 * a game through the midlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen extends FullCanvas {

    private Marbles game;
    private Image buffer;
    private Image helpImage;
    private Graphics bufferGraphics;
    private int width = this.getWidth();
    private int height = this.getHeight();

    public HelpScreen(Marbles midlet) {
        game = midlet;
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setGrayScale(255);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        try {
            this.helpImage = Image.createImage("/pics/help.png");
        } catch (IOException e) {
        }
    }

    public void paint(Graphics g) {
        g.drawImage(
                this.helpImage,
                this.width / 2,
                this.height / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    public void keyPressed(int keyCode) {
        // Only KEY_SOFTKEY2 is acted on. Any other key leaves the help on screen.
        if (keyCode == KEY_SOFTKEY2) {
            game.startGame();
        }
    }
}
