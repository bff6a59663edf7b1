// Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no registry serves: only what
// the screens call.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        // This stub gets the whole screen through MIDP 2's setFullScreenMode, whereas Nokia's
        // FullCanvas is full screen on its own.
        setFullScreenMode(true);
    }
}
