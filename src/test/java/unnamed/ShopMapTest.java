/*
 * Drives the stage map and the shop through the running game, as a user would, with taps, keys and
 * dialog answers. Each test starts from a reset SaveState with the tutorials marked seen, no open
 * dialog, failing SMS sends and records save1 and save2 deleted. Battles are not played: result
 * sets the app's battleResult and reopens the map. Outcomes are read back from the saved map
 * record through star, and from SaveState fields.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The stage map (101) and the treasury shop (102), driven as a user drives them.
 */
public class ShopMapTest {
    static GameApp app;
    /**
     * This is the same object as GameApp.saveState and is reset in place, so changes made through
     * it are what the game sees.
     */
    static SaveState state;

    @BeforeClass
    public static void startGame() throws Exception {
        app = start();
        acceptTerms();
    }

    /**
     * A new game with every tutorial seen; the records of the map and its checkpoint are gone.
     */
    @Before
    public void newGame() throws Exception {
        if (dialog() != null) {
            app.screen.setMenuAndWait(null);
        }
        app.menu = null;
        Connection.sendForTest(false);
        state = GameApp.saveState;
        state.reset();
        // The tutorial panels would cover taps; the tests about tutorials clear these flags again.
        state.mapTutorialSeen = state.shopTutorialSeen = state.pocketsButtonTutorialSeen = state.pocketsTutorialSeen = state.powersTutorialSeen = state.skillsTutorialSeen = true;
        for (int i = 1; i <= 2; i++) {
            try {
                // A store that does not exist yet throws on delete, and that is ignored.
                RecordStore.deleteRecordStore("save" + i);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Answers the dialog of this type with the button at index choice.
     */
    static void answer(int type, int choice) throws Exception {
        waitForDialog(type);
        // RIGHT presses count from the first button, so the dialog must open with button 0
        // selected.
        for (int i = 0; i < choice; i++) {
            key(RIGHT);
        }

        key(FIRE);
        waitFor(() -> shown(type, -1) == null);
    }

    /**
     * The SMS stand-in refuses the paid SMS; the user declines to try again.
     */
    static void refused(String body) throws Exception {
        // The wait below ends once the app has replaced the dialog that was open before declining.
        Dialog asked = app.menu;
        declineRetry();
        assertTrue(Connection.lastMessage()[1].startsWith(body));
        waitFor(() -> app.menu != asked);
    }

    /**
     * Opens screen id as the game does and waits until it is on.
     */
    static void enter(int id) throws Exception {
        Widget old = stage();
        // Waiting for a different stage object proves that the old screen was replaced, not just
        // redrawn.
        app.dispatch(11, new Integer(id));
        waitFor(() -> stage() != old);
    }

    static void map() throws Exception {
        enter(101);
    }

    /**
     * Ends a battle as the battle screen will: the result, then the map.
     */
    static void result(int outcome, int rating, int stage, int mission) throws Exception {
        app.battleResult = new Object[]{new Byte((byte) outcome), new Byte((byte) rating), new Integer(stage),
                new Integer(mission)};
        map();
    }

    /**
     * A mission's entry in the saved map: 0 locked, 1 open, 2-6 stars + 1; entry 10 the stage.
     */
    static int star(int stage, int mission) {
        // For example, star(0, 3) reads byte 2 + 0 + 1 + 3 = 6 of record 2, and star(1, 10) reads
        // byte 2 + 12 + 1 + 10 = 25.
        return GameApp.readRecord(2)[2 + stage * 12 + 1 + mission];
    }

    static void shop() throws Exception {
        // These static settings outlive a single shop screen, so they are set again on every
        // visit.
        ShopScreen.updateSlotMode(1, 0);
        ShopScreen.skipGoldPrompt = false;
        enter(102);
        Thread.sleep(300);
    }

    /**
     * Taps the close icon of the tutorial panel at x until the tutorial is marked as seen.
     */
    static void closeTutorial(int x, Callable<Boolean> seen) throws Exception {
        Image close = GameApp.loadImage("tmx");
        for (int i = 0; i < 20 && !seen.call().booleanValue(); i++) {
            // Aims at the centre of the close icon, 140 px right of x at y 130, and taps again
            // every 300 ms until the flag turns true.
            tap(x + 140 - close.getWidth() / 2, 130 - close.getHeight() / 2);
            Thread.sleep(300);
        }

        waitFor(seen);
    }

    @Test
    public void mapFromMenuWithTutorialGoesToBattleForFirstMission() throws Exception {
        state.mapTutorialSeen = false;
        enter(3);
        Thread.sleep(500);
        tap(200, 30);
        waitForStage(StageMapScreen.class);
        closeTutorial(180, () -> state.mapTutorialSeen);
        assertEquals(1, star(0, 0));
        assertEquals(1, star(0, 10));
        assertEquals(0, star(1, 10));
        // Setting -1 first proves that the tap itself chose mission 0.
        app.selectedMission = -1;
        tap(90, 60);
        waitForStage(Board.class);
        assertEquals(0, app.selectedMission);
        assertEquals(0, app.selectedStage);
    }

    @Test
    public void lockedStageAndMissionOfferPaidUnlockThatUnpaidSmsRefuses() throws Exception {
        map();
        result(0, 6, 0, 0);
        answer(5, 0);
        tap(10, 150);
        answer(3, 0);
        // Winning mission 0 opens mission 1; the tap on a locked mission leads to a paid unlock
        // that is refused, so mission 2 stays at 0.
        refused("J2ME#SMOKI#MISSIONREQMISSION");
        assertEquals(1, star(0, 1));
        assertEquals(0, star(0, 2));
        key(-6);
        tap(100, 160);
        answer(2, 0);
        refused("J2ME#SMOKI#MISSIONREQSTAGE");
        assertEquals(0, star(1, 10));
    }

    @Test
    public void noLivesLeftOffersPaidLivesOrRestartFromStageStart() throws Exception {
        map();
        result(0, 6, 0, 0);
        answer(5, 0);
        // Zero lives brings the paid offer: a successful send gives 3 lives, while after a refusal
        // answer 8 restarts the stage, which refills lives but closes mission 1 again.
        state.lives = 0;
        Connection.sendForTest(true);
        answer(6, 0);
        answer(0, 0);
        assertEquals(3, state.lives);
        Connection.sendForTest(false);
        state.lives = 0;
        answer(6, 0);
        refused("J2ME#SMOKI#NEWLIFES");
        answer(8, 0);
        assertEquals(3, state.lives);
        assertEquals(0, star(0, 1));
        assertEquals(1, star(0, 0));
    }

    @Test
    public void missionResultsAddStarsGoldItemsAndDefeatTakesALife() throws Exception {
        state.slots[0].count = 97;
        map();
        for (int i = 0; i < 4; i++) {
            result(0, 6, 0, i);
            answer(5, 0);
        }

        // Four wins at rating 6 store 6 for mission 3, open mission 4 and bring 600 gold, and the
        // 97 items of slot 0 reach 99.
        assertEquals(6, star(0, 3));
        assertEquals(1, star(0, 4));
        assertEquals(600, state.gold);
        assertEquals(99, state.slots[0].count);
        // A defeat brings lives to 2 and leaves mission 4 open, and record 0 then holds the same
        // gold, items and lives.
        result(1, 2, 0, 4);
        answer(9, 1);
        assertEquals(2, state.lives);
        assertEquals(1, star(0, 4));
        SaveState saved = new SaveState();
        assertEquals(0, saved.load(new ByteArrayInputStream(GameApp.readRecord(0))));
        assertEquals(600, saved.gold);
        assertEquals(99, saved.slots[0].count);
        assertEquals(2, saved.lives);
    }

    @Test
    public void stageUnlocksOnlyWithEnoughStars() throws Exception {
        map();
        for (int i = 0; i < 10; i++) {
            result(0, 3, 0, i);
            answer(13, 1);
        }

        // Rating 3 on all ten missions opens the first mission of stage 1 but not the stage;
        // repeating them at rating 6 does.
        assertEquals(0, star(1, 10));
        assertEquals(1, star(1, 0));
        answer(10, 1);
        for (int i = 0; i < 10; i++) {
            result(0, 6, 0, i);
            answer(i <= 2 ? 11 : 4, i <= 2 ? 0 : 1);
        }

        assertEquals(1, star(1, 10));
    }

    @Test
    public void buyItemsWithGoldUpToTheCapAndUnpaidWhenGoldIsShort() throws Exception {
        state.gold = 1000;
        shop();
        key(FIRE);
        answer(2, 0);
        key(FIRE);
        answer(2, 1);
        key(FIRE);
        answer(2, 2);
        assertEquals(16, state.slots[0].count);
        // Three buys give 16 items for 960 gold, which leaves 40, too little for a fourth, so the
        // paid offer follows and is refused.
        assertEquals(1000 - 16 * 60, state.gold);
        key(FIRE);
        answer(2, 2);
        answer(22, 0);
        refused("J2ME#SMOKI#BUYITEM#U#1");
        assertEquals(16, state.slots[0].count);
        state.gold = 1000;
        state.slots[0].count = 95;
        key(FIRE);
        answer(2, 0);
        answer(5, 0);
        // From 95 the buy would pass the cap, so dialog 5 leaves both count and gold unchanged.
        assertEquals(95, state.slots[0].count);
        assertEquals(1000, state.gold);
    }

    @Test
    public void upgradePowerToMaximumThenSkillWithoutGold() throws Exception {
        state.gold = 5000;
        shop();
        keys(RIGHT, 5);
        Item power = state.slots[9];
        for (int level = 0; level < power.maxLevel; level++) {
            key(FIRE);
            answer(3, 0);
        }

        assertEquals(power.maxLevel, power.level);
        // The upgrades up to maxLevel cost 2250 gold in all; a further press only shows dialog 8.
        assertEquals(5000 - 150 * 15, state.gold);
        key(FIRE);
        answer(8, 0);
        keys(RIGHT, 5);
        state.gold = 0;
        key(FIRE);
        // With no gold, the skill's upgrade goes to the paid offer, and the refusal keeps its
        // level at 1.
        answer(4, 0);
        answer(12, 0);
        refused("J2ME#SMOKI#BUYITEM#A");
        assertEquals(1, state.slots[17].level);
    }

    @Test
    public void pocketsTakeItemsAndPowersButNotSkills() throws Exception {
        shop();
        key(-7);
        Thread.sleep(700);
        key(FIRE);
        waitFor(() -> state.activeSlots[0] == state.slots[0]);
        keys(RIGHT, 5);
        key(FIRE);
        waitFor(() -> state.activeSlots[1] == state.slots[9]);
        key(FIRE);
        // Firing on a pocketed power again takes it out, while a skill gets dialog 17 instead.
        waitFor(() -> state.activeSlots[1] == null);
        keys(RIGHT, 5);
        key(FIRE);
        answer(17, 1);
        tap(210, 110);
        answer(14, 0);
        refused("J2ME#SMOKI#ADDSLOT#ITEMWIDGET");
        // The extra pocket asked for at 210,110 stays refused while sends fail, and becomes the
        // third pocket once they succeed.
        assertEquals(2, state.activeSlots.length);
        Connection.sendForTest(true);
        tap(210, 110);
        answer(14, 0);
        waitFor(() -> state.activeSlots.length == 3);
        assertSame(state.slots[0], state.activeSlots[0]);
    }

    @Test
    public void depositAndExtraGoldArePaidAndStartFillsPockets() throws Exception {
        state.deposit = 300;
        state.gold = 40;
        shop();
        answer(20, 0);
        refused("J2ME#SMOKI#GOLDFROMDEPOSIT");
        tap(150, 215);
        answer(23, 0);
        refused("J2ME#SMOKI#GOLDFROMSHOP#TOUCH");
        // Both paid offers are refused, so gold and deposit are unchanged.
        assertEquals(40, state.gold);
        assertEquals(300, state.deposit);
        key(-6);
        answer(19, 0);
        // Leaving for battle with -6 moves the 40 gold into the deposit, making 340, and fills the
        // pockets before the board opens.
        assertEquals(340, state.deposit);
        assertEquals(0, state.gold);
        assertSame(state.slots[9], state.activeSlots[0]);
        assertSame(state.slots[10], state.activeSlots[1]);
        waitForStage(Board.class);
    }

    @Test
    public void shopTutorialsFromTheMap() throws Exception {
        state.shopTutorialSeen = state.pocketsButtonTutorialSeen = state.pocketsTutorialSeen = state.powersTutorialSeen = state.skillsTutorialSeen = false;
        map();
        result(0, 6, 0, 0);
        answer(5, 0);
        result(0, 6, 0, 1);
        answer(5, 0);
        tap(150, 50);
        waitForStage(ShopScreen.class);
        closeTutorial(0, () -> state.shopTutorialSeen);
        // The two wins before the shop opens from the map make at least 200 gold.
        assertTrue(state.gold >= 200);
        closeTutorial(0, () -> state.pocketsButtonTutorialSeen);
        key(-7);
        closeTutorial(0, () -> state.pocketsTutorialSeen);
    }
}
