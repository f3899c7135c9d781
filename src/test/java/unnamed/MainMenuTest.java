package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import site.GameSite;

/** The main menu's jobs, in one started game (the last one opens the map, which has no way back). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static GameApp app;
    static File site;

    @BeforeClass
    public static void startAndAcceptTheTerms() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        // The catalogue folder must exist before answerUpdateCheck writes its file into it.
        new File(site, "catalog-host.example/catalogue").mkdirs();
        // The empty answer is what makes the first update check in the info menu report the newest
        // version.
        answerUpdateCheck("");
        new GameSite(site).useAsProxy();
        app = start();
        acceptTerms();
    }

    static void answerUpdateCheck(String answer) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(site, "catalog-host.example/catalogue/IsUpdate.aspx"));
        out.write(answer.getBytes("UTF-8"));
        out.close();
    }

    /** Taps the main menu's button i (rows of 36 px frames, 8 px apart, from y 15, x 170). */
    static void button(int i) {
        // The tap lands in the middle of frame i, at 15 + 44 i + 18; for example, button 2 is at y
        // 121.
        tap(240, 33 + 44 * i);
    }

    /** Chooses button or entry i of the open dialog. */
    static void choose(int i) throws Exception {
        Dialog d = dialog();
        // Steps the selection one entry at a time toward i, then waits until the dialog reports i
        // before firing, since key events are handled on the game's own thread.
        for (int k = d.getSelection(); k != i; k += k < i ? 1 : -1) {
            key(k < i ? RIGHT : LEFT);
        }
        waitFor(() -> d.getSelection() == i);
        key(FIRE);
    }

    @Test
    public void a_theFiveButtons() throws Exception {
        button(1);
        waitForDialog(4);
        choose(3); // Zamknij
        waitForNoDialog();
        button(2);
        waitForDialog(14);
        choose(1); // Nie
        waitForNoDialog();
        button(3);
        waitForStage(GameShopScreen.class);
        // A single -7 leaves the catalogue list for the DragonPicker screen again.
        key(-7);
        waitForStage(DragonPicker.class);
        button(4);
        waitForDialog(5);
        choose(0); // Nie!
        waitForNoDialog();
        assertTrue(stage() instanceof DragonPicker);
    }

    @Test
    public void b_theGiftRefusesAWrongNumberAndEndsInTheFailureDialog() throws Exception {
        button(2);
        waitForDialog(14);
        choose(0);
        // The gift asks for a number in the screen's text box, and OK is delivered by calling
        // commandAction directly.
        waitFor(() -> app.screen.textBox != null && app.screen.textBox.isShown());
        app.screen.textBox.setString("12345");
        app.screen.commandAction(app.screen.okCommand, app.screen.textBox);
        // 12345 is not a valid phone, so dialog 15 appears; choosing 0 returns to the box with the
        // typed text kept.
        waitForDialog(15);
        choose(0);
        waitFor(() -> app.screen.textBox.isShown() && "12345".equals(app.screen.textBox.getString()));
        app.screen.textBox.setString("601234567");
        app.screen.commandAction(app.screen.okCommand, app.screen.textBox);
        declineRetry();
        waitForDialog(16);
        // The SMS carries the number in its +48 form, and its body ends with the app's session id.
        assertArrayEquals(new String[]{"sms://730838369", "+48601234567:J2MEORDER#SMOKI#SMOKI" + app.sessionId},
                Connection.lastMessage());
        choose(0);
        waitForNoDialog();
    }

    @Test
    public void c_theInfoMenuOffersServicesWhileTheOfferIsHeldAndChecksForUpdates() throws Exception {
        button(1);
        waitForDialog(4);
        choose(0); // Serwisy
        waitForDialog(6);
        choose(0);
        declineRetry();
        waitForDialog(4);
        assertTrue(app.hasServices());
        choose(4); // Nowa wersja
        waitForDialog(7);
        choose(0);
        waitForDialog(9); // Masz najnowszą wersję
        choose(0);
        waitForDialog(4);
        // The answer is rewritten only now, so the first check above saw the empty file; this one
        // offers a new version.
        answerUpdateCheck("http://example.org/new.jad#NOWA#1234");
        choose(4);
        waitForDialog(7);
        choose(0);
        waitForDialog(10);
        choose(0);
        declineRetry();
        // The body names the ordered game with the second field of the update answer.
        assertEquals("J2MEORDER#NOWA#SMOKI" + app.sessionId, Connection.lastMessage()[1]);
        waitForDialog(12); // the WAP page instead?
        choose(1);
        waitForDialog(4);
        choose(3);
        waitForNoDialog();
    }

    @Test
    public void d_theCatalogueOrdersAGameForYourselfAndAsAGiftAndGoesBack() throws Exception {
        button(3);
        GameShopScreen shop = waitForStage(GameShopScreen.class);
        key(DOWN);
        key(FIRE); // details
        key(FIRE); // order menu
        waitForDialog(1);
        choose(0); // Zamów sobie
        declineRetry();
        waitForDialog(3);
        assertTrue(Connection.lastMessage()[1].startsWith("J2MEORDER#"));
        choose(0);
        waitForNoDialog();
        key(FIRE);
        waitForDialog(1);
        choose(1); // Wyślij prezent
        waitFor(() -> app.screen.textBox.isShown());
        app.screen.textBox.setString("601234567");
        app.screen.commandAction(app.screen.okCommand, app.screen.textBox);
        declineRetry();
        waitForDialog(3);
        assertTrue(Connection.lastMessage()[1].startsWith("+48601234567:J2MEORDER#"));
        choose(0);
        waitForNoDialog();
        // This needs one more -7 than the first test, because the catalogue was left in its
        // details view.
        key(-7);
        key(-7);
        waitForStage(DragonPicker.class);
        assertNotSame(shop, stage());
    }

    @Test
    public void e_quittingSavesAndTheProgressSurvivesARestart() throws Exception {
        // The gold is changed only in memory; finding 321 after the restart shows that quitting
        // wrote it to the record store.
        GameApp.saveState.gold = 321;
        button(4);
        waitForDialog(5);
        choose(1); // Tak
        waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(app) == null);
        app = restart();
        assertEquals(321, GameApp.saveState.gold);
        assertTrue(app.accepted);
    }

    @Test
    public void f_playOpensTheMap() throws Exception {
        // The restart brings dialog 6 back, and it must be closed before the menu takes taps.
        waitForDialog(6); // the offer held since the first start
        choose(1);
        waitForNoDialog();
        button(0);
        waitForStage(StageMapScreen.class);
    }
}
