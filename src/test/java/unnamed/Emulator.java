package unnamed;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game headless in MicroEmulator inside the test JVM, as the start command runs it in a
 * window. The host keeps one MIDlet per JVM; surefire forks a JVM per test class.
 */
final class Emulator {
    /**
     * Key codes that key() passes to dispatch. Tests also send raw codes such as -6 and -7
     * straight to key().
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * All tests in one JVM share this instance. Only start() and restart() assign it, and both are
     * synchronized.
     */
    private static GameApp app;

    private Emulator() {
    }

    /**
     * Starts the game once and returns it as soon as its first screen is installed.
     */
    static synchronized GameApp start() throws Exception {
        if (app == null) {
            // Loading GameApp through the system class loader lets the test and the game share one
            // copy of its classes and statics, such as GameApp.saveState.
            Headless.main(new String[]{"--usesystemclassloader", "unnamed.GameApp"});
            // The MIDlet may not exist yet when main returns, so poll until the current MIDlet is
            // a GameApp.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameApp);
            app = (GameApp) MIDletBridge.getCurrentMIDlet();
            // Tests drive the first screen at once, so wait until the screen and its stage are
            // installed and screenMode is 0.
            waitFor(() -> app.screen != null && app.screen.currentStage != null && app.screenMode == 0);
        }

        return app;
    }

    /**
     * Quits the game as its quit event does (saving on the way), starts it again on the same record
     * store and returns the new instance once its first screen is installed.
     */
    static synchronized GameApp restart() throws Exception {
        GameApp old = app;
        // A game that has already quit has no context. The quit is then skipped and the wait below
        // passes at once.
        if (MIDletBridge.getMIDletContext(old) != null) {
            // Event 10 is the quit event, which saves before the MIDlet goes away.
            old.dispatch(10, null);
        }
        waitFor(() -> MIDletBridge.getMIDletContext(old) == null);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new instance is told apart from the old one by identity only.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old);
        app = (GameApp) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> app.screen != null && app.screen.currentStage != null && app.screenMode == 0);
        return app;
    }

    /**
     * Accepts the terms of a first start and closes the offer that follows.
     */
    static void acceptTerms() throws Exception {
        waitForDialog(1);
        key(FIRE);
        waitForDialog(6);
        key(RIGHT);
        key(FIRE);
        waitForNoDialog();
    }

    /**
     * Waits up to 20 s for the condition; fails the test when it does not come.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 20000 ms, polled every 20 ms: about 1000 checks before it fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }

            Thread.sleep(20);
        }
    }

    static Dialog dialog() {
        // Slot 1 of the snapshot is the open dialog, or null when none is open.
        return (Dialog) app.screen.snapshot()[1];
    }

    static Widget stage() {
        return app.screen.currentStage;
    }

    /**
     * Waits for a dialog of this type to be on screen and returns it.
     */
    static Dialog waitForDialog(int type) throws Exception {
        waitFor(() -> shown(type, -1) != null);
        return dialog();
    }

    /**
     * The open dialog if it has this type and, unless buttons is -1, that many buttons; else null.
     */
    static Dialog shown(int type, int buttons) {
        Dialog d = dialog();
        return d != null && d.type == type && (buttons == -1 || d.buttonX.length == buttons) ? d : null;
    }

    /**
     * Waits for GameApp's retry question (after the unpaid SMS stand-in refused, or a failed
     * fetch) and answers "Nie".
     */
    static void declineRetry() throws Exception {
        // Requiring two buttons ensures that one RIGHT lands on the second button, "Nie".
        waitFor(() -> shown(100, 2) != null);
        Dialog retry = dialog();
        key(RIGHT);
        // Keys are handled on the game's thread. FIRE sent before the selection moves would answer
        // the first button.
        waitFor(() -> retry.getSelection() == 1);
        key(FIRE);
        // Identity check: a new dialog of the same type also counts as the retry being gone.
        waitFor(() -> dialog() != retry);
    }

    /**
     * Waits for a screen of this class to be installed and returns it.
     */
    static <T extends Widget> T waitForStage(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(stage()));
        return type.cast(stage());
    }

    static void waitForNoDialog() throws Exception {
        waitFor(() -> dialog() == null);
    }

    /**
     * Presses and releases a key.
     */
    static void key(int code) {
        // Action 0 presses the key and action 1 releases it.
        app.dispatch(0, code);
        app.dispatch(1, code);
    }

    /**
     * Presses and releases a key n times.
     */
    static void keys(int code, int n) {
        for (int i = 0; i < n; i++) {
            key(code);
        }
    }

    /**
     * Touches the screen at x, y (buffer coordinates) and lifts the finger there.
     */
    static void tap(int x, int y) {
        // Action 2 lifts the finger. No move is sent in between.
        app.dispatch(0, x, y);
        app.dispatch(2, x, y);
    }
}
