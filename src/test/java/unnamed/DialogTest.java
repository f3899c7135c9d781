package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import site.GameSite;

/**
 * The dialogs of the main menu as a new user meets them, in order (the terms come only at the
 * first start), then the rules of every dialog with a recording screen as its owner.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
    /**
     * One app for all the tests, which run in name order (a_, b_, c_, d_). Each one starts where
     * the one before left the game.
     */
    private static GameApp app;

    @BeforeClass
    public static void startGame() throws Exception {
        // A web-server stand-in with nothing to serve: the terms cannot be fetched.
        new GameSite(Files.createTempDirectory("site").toFile()).useAsProxy();
        app = Emulator.start();
    }

    /**
     * Waits for a dialog of this type other than old to be on screen and returns it.
     */
    private static Dialog next(Dialog old, int type) throws Exception {
        // Any selection of this type will do. The != old check skips the dialog just answered
        // while it is still on screen.
        waitFor(() -> shown(type, -1) != null && dialog() != old);
        return dialog();
    }

    private static void tapButton(Dialog d, int i) {
        // Taps the middle of button i.
        tap(d.buttonX[i] + d.buttonWidth / 2, d.buttonY[i] + d.buttonHeight / 2);
    }

    @Test
    public void a_termsAreScrolledToTheirEndAndAnswered() throws Exception {
        Dialog terms = waitForDialog(1);
        // A drag from y 150 to y 100 scrolls the body by 50.
        app.dispatch(0, 100, 150);
        app.dispatch(1, 100, 100);
        app.dispatch(2, 100, 100);
        waitFor(() -> terms.scroll == 50);
        for (int i = 0; i < terms.contentHeight / 10; i++) {
            key(DOWN);
        }

        // More presses than lines: the body stops at its end.
        waitFor(() -> terms.scroll == terms.contentHeight - terms.bodyHeight);
        tapButton(terms, 1);
        // "Regulamin": the fetch fails; "Nie" gives up, OK goes back.
        waitFor(() -> shown(100, 2) != null);
        tapButton(dialog(), 1);
        waitForDialog(3);
        key(FIRE);
        next(terms, 1);
        key(FIRE);
        Dialog offer = waitForDialog(6);
        // accepted is set only once the terms are answered with their first button.
        assertTrue(app.accepted);
        tapButton(offer, 1);
        waitForNoDialog();
    }

    @Test
    public void b_infoMenuPicksAnEntry() throws Exception {
        tap(200, 70);
        Dialog menu = waitForDialog(4);
        assertEquals(0, menu.getSelection());
        // Four RIGHT presses move from entry 0 to entry 4.
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
        }

        key(FIRE);
        // "Nowa wersja" asks; "Innym razem" comes back to the menu with that entry marked.
        tapButton(waitForDialog(7), 1);
        Dialog again = next(menu, 4);
        assertEquals(4, again.getSelection());
        // Button 3 closes the menu without choosing.
        tapButton(again, 3);
        waitForNoDialog();
    }

    @Test
    public void c_quitQuestionIsAnsweredNo() throws Exception {
        tap(200, 200);
        Dialog quit = waitForDialog(5);
        // A release without a press seen by the dialog (the key that opened it) chooses nothing.
        app.dispatch(1, FIRE);
        key(RIGHT);
        waitFor(() -> quit.getSelection() == 1);
        assertSame(quit, dialog());
        key(LEFT);
        key(FIRE);
        waitForNoDialog();
        // Answering "no" leaves the main menu stage in place.
        assertTrue(stage() instanceof DragonPicker);
    }

    private static final class Owner extends Widget {
        final Vector answers = new Vector();
        final Vector tokens = new Vector();
        int inputs;
        int selection = -1;

        Owner(GameScreen s) {
            // Records what reaches it and consumes nothing, so a stray key or touch would show up
            // in inputs.
            super(s, 320, 240);
        }

        public boolean update() {
            return false;
        }

        public boolean onKey(int action, int key) {
            inputs++;
            return false;
        }

        public boolean onPointer(int action, int x, int y) {
            inputs++;
            return false;
        }

        public boolean acceptRefresh(Object token) {
            tokens.addElement(token);
            return false;
        }

        public void onDialogResult(Object dialog) {
            selection = ((Dialog) dialog).getSelection();
            answers.addElement(dialog);
        }
    }

    // setMenuAndWait waits for the render thread: a broken game must not hang the build.
    @Test(timeout = 30000)
    public void d_onlyTheChosenAnswerAndOtherTokensReachTheOwner() throws Exception {
        Owner owner = new Owner(app.screen);
        // Installed as the current stage, so the dialogs below answer to this owner.
        app.screen.currentStage = owner;
        // A notice without buttons never answers.
        app.screen.setMenuAndWait(Dialog.create(app.screen, 100, "Wysy\u0142am...", new String[0]));
        // A dialog without buttons swallows keys and taps: the owner's inputs stays at 0.
        key(FIRE);
        tap(160, 120);
        Dialog question = Dialog.create(app.screen, 42, "Na pewno?", Dialog.BUTTON_YES_NO);
        app.screen.setMenuAndWait(question);
        Object token = new Object();
        key(DOWN);
        tap(5, 5);
        // Both tokens are sent. Only the foreign one reaches the owner, and Widget.refreshToken is
        // held back.
        app.dispatch(17, token);
        app.dispatch(17, Widget.refreshToken);
        // RIGHT moves to answer 1, and FIRE chooses it.
        key(RIGHT);
        // Keys after the choice, before the owner reads it, change nothing: the dialog answers once.
        key(FIRE);
        key(LEFT);
        key(FIRE);
        waitFor(() -> owner.answers.size() > 0);
        assertEquals(1, owner.selection);
        // Time for a second answer to arrive, if the dialog wrongly sent one.
        Thread.sleep(200);
        assertEquals(1, owner.answers.size());
        assertSame(question, owner.answers.elementAt(0));
        // The dialog kept every key and tap from the owner.
        assertEquals(0, owner.inputs);
        assertEquals(1, owner.tokens.size());
        assertSame(token, owner.tokens.elementAt(0));
        // The owner closes the dialog, not the dialog itself.
        assertSame(question, dialog());
    }
}
