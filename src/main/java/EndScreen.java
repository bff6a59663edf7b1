/*
 * Shows the closing picture after the last level. The constructor fills a white off-screen buffer
 * the size of the canvas and loads the end image once. paint draws that buffer and then centres
 * the image over it. Only KEY_SOFTKEY2 is handled, and it asks the midlet to exit the game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EndScreen extends FullCanvas {

    private Marbles game;
    private Image buffer;
    private Image endImage;
    private Graphics bufferGraphics;
    private int width = this.getWidth();
    private int height = this.getHeight();

    public EndScreen(Marbles midlet) {
        game = midlet;
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setGrayScale(255);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        try {
            this.endImage = Image.createImage("/pics/tend.png");
        } catch (IOException e) {
        }
    }

    public void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(
                this.endImage,
                this.width / 2,
                this.height / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    public void keyPressed(int keyCode) {
        if (keyCode == KEY_SOFTKEY2) {
            game.exitGame();
        }
    }
}
