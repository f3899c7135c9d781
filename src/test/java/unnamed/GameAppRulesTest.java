/*
 * Checks three rules of the game apart from the user flows. GameApp.dispatch must queue events and
 * hand them to the installed screen in order, all on one thread other than the caller's. Phone
 * numbers must be nine digits with an optional +48. The stage map's record must survive save and
 * load, while a truncated copy is refused. The first and last tests use the running emulated game
 * from Emulator.start; the phone test calls the static check directly.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class GameAppRulesTest {
    /** Records what reaches the installed screen, and on which thread. */
    static final class Recorder extends Widget {
        /**
         * seen and threads grow in step, so entry i of threads is the thread that delivered event
         * i.
         */
        final Vector seen = new Vector();
        final Vector threads = new Vector();

        Recorder(GameScreen screen) {
            super(screen, 320, 240);
        }

        private boolean note(String what) {
            seen.addElement(what);
            threads.addElement(Thread.currentThread());
            // The first key press stalls its handler for 300 ms; if dispatch ran handlers on the
            // caller's thread, the six calls would take at least that long and the 200 ms check
            // would fail.
            if (what.equals("key 0 -1")) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
            return false;
        }

        public boolean update() {
            return false;
        }

        public boolean onKey(int action, int key) {
            return note("key " + action + " " + key);
        }

        public boolean onPointer(int action, int x, int y) {
            return note("touch " + action + " " + x + "," + y);
        }

        public boolean acceptRefresh(Object token) {
            // note always returns false, so this is false either way; the && only limits recording
            // to the tutorial's finish token.
            return token == Tutorial.finishEvent && note("token");
        }

        public void onCommand(Command command) {
            note("command " + command.getLabel());
        }
    }

    @Test
    public void eventsReachTheScreenInOrderOnOneThreadWithoutBlockingTheSender() throws Exception {
        GameApp app = Emulator.start();
        Emulator.acceptTerms();
        Recorder r = new Recorder(app.screen);
        app.screen.setStage(r);
        long before = System.currentTimeMillis();
        app.dispatch(0, -1);
        app.dispatch(0, 10, 20);
        app.dispatch(2, 10, 20);
        app.dispatch(17, Tutorial.finishEvent);
        app.dispatch(16, new Object[]{new Command("OK", Command.OK, 0), null});
        // The release of the key goes last, behind touch, token and command, so the recorded order
        // shows one first-in, first-out queue rather than one per kind of event.
        app.dispatch(1, -1);
        assertTrue("dispatch only queues", System.currentTimeMillis() - before < 200);
        Emulator.waitFor(() -> r.seen.size() == 6);
        assertEquals("[key 0 -1, touch 0 10,20, touch 2 10,20, token, command OK, key 1 -1]", r.seen.toString());
        for (int i = 0; i < 6; i++) {
            assertSame(r.threads.elementAt(0), r.threads.elementAt(i));
        }
        assertNotSame(Thread.currentThread(), r.threads.elementAt(0));
    }

    @Test
    public void phoneNumbersAreNineDigitsWithAnOptionalPlus48() {
        assertTrue(GameApp.isValidPhone("601234567"));
        assertTrue(GameApp.isValidPhone("+48601234567"));
        assertFalse(GameApp.isValidPhone(""));
        assertFalse(GameApp.isValidPhone("60123456"));
        assertFalse(GameApp.isValidPhone("6012345678"));
        // Eleven digits without the plus fit neither form: not nine digits, and not +48 followed
        // by nine.
        assertFalse(GameApp.isValidPhone("48601234567"));
        assertFalse(GameApp.isValidPhone("+4860123456x"));
        assertFalse(GameApp.isValidPhone("+44601234567"));
    }

    @Test
    public void theMapRecordRoundTripsAndATruncatedOneIsRefused() throws Exception {
        GameApp app = Emulator.start();
        StageMapScreen map = new StageMapScreen(app.screen, app);
        map.battleResult = new Object[]{new Byte((byte) 1), new Byte((byte) 3), new Integer(2), new Integer(7)};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.save(out);
        byte[] whole = out.toByteArray();
        map.battleResult = null;
        // load returns 0 for an accepted record; the copy one byte short gives 2.
        assertEquals(0, map.load(new ByteArrayInputStream(whole)));
        assertEquals(new Integer(7), map.battleResult[3]);
        byte[] cut = new byte[whole.length - 1];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        assertEquals(2, map.load(new ByteArrayInputStream(cut)));
    }
}
