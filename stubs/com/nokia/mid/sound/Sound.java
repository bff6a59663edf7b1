// Stand-in for Nokia's UI API (com.nokia.mid.sound.Sound), which no registry serves: only what the
// game calls. The tone is handed on to MIDP's own tone player.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * A tone of one frequency (Hz) and duration (ms).
 */
public class Sound {

    private int note;
    private int duration;

    public Sound(int frequency, long duration) {
        // The frequency is rounded to the nearest MIDI note for MIDP's player, so pitch can shift
        // slightly, unlike Nokia's Sound.
        this.note = (int) Math.round(Math.log(frequency / 8.176) * 12 / Math.log(2));
        this.duration = (int) duration;
    }

    /**
     * The loop count is ignored and the tone plays once, whereas Nokia's Sound repeats it.
     */
    public void play(int loop) {
        try {
            Manager.playTone(this.note, this.duration, 100);
        } catch (MediaException e) {
        }
    }
}
