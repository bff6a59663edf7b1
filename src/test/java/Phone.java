/*
 * Starts the MIDlet in headless MicroEmulator and returns it. press feeds key codes through the
 * display access, as the keypad would, and get and set reach screens' private fields by
 * reflection. await polls a condition every 10 ms for up to 5 seconds and fails the test on
 * timeout. This polling is how the tests keep in step with the game's own thread.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window (in-memory record store) and drives it by
 * key codes, as the phone would.
 */
class Phone {

    /**
     * These are the key codes the screens receive; the soft keys match FullCanvas's KEY_SOFTKEY1
     * and KEY_SOFTKEY2.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int DOWN = -2;
    static final int RIGHT = -4;

    /** Starts the MIDlet anew, with an empty record store, and waits for the logo screen. */
    static Marbles start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Marbles"});
        await("logo screen", () -> current() instanceof LogoScreen);
        return (Marbles) MIDletBridge.getCurrentMIDlet();
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static boolean ended(Marbles midlet) {
        // A MIDlet counts as ended once the bridge no longer holds it as the current MIDlet.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The records of the "scores" store, in record ID order. */
    static String[] scores() throws Exception {
        // With false the store must already exist, as saveScore creates it; otherwise
        // openRecordStore throws RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("scores", false);
        String[] records = new String[store.getNumRecords()];
        for (int id = 1; id <= records.length; id++) {
            records[id - 1] = new String(store.getRecord(id));
        }
        store.closeRecordStore();
        return records;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object screen, String name) {
        try {
            // getDeclaredField searches only the object's own class, so a field inherited from a
            // superclass is not found and gives an AssertionError.
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object screen, String name, Object value) {
        try {
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // For a primitive field, set unwraps the value, which is why tests pass
            // Integer.valueOf or Long.valueOf.
            field.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
