package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;

import org.junit.Test;

import site.GameSite;

public class TermsTest {
    @Test
    public void firstStartAsksForTheTermsReadFromTheSiteAndASecondStartAfterAcceptingDoesNot() throws Exception {
        // A fixed site directory supplies the terms text.
        new GameSite(new File("stubs/site")).useAsProxy();
        GameApp app = start();
        waitForDialog(1);
        // RIGHT then FIRE opens the terms instead of accepting them.
        key(RIGHT);
        key(FIRE);
        // "Regulamin": fetched from the web-server stand-in (a failed fetch would give dialog 3).
        waitForDialog(2);
        key(FIRE);
        // Reading the terms returns to the question without accepting.
        waitForDialog(1);
        assertFalse(app.accepted);
        key(FIRE);
        waitForDialog(6);
        assertTrue(app.accepted);

        // The restart uses the same record store, so the acceptance is read back.
        app = restart();
        assertTrue(app.accepted);
        // The offer held since the first start comes back, the terms do not.
        assertEquals(6, waitForDialog(6).type);
        assertTrue(stage() instanceof DragonPicker);
    }
}
