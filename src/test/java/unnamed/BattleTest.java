/*
 * Drives one shared emulated game as a user would, with taps, key presses and dispatched events,
 * and checks the battle through Board and SaveState fields. game() starts the game once and
 * answers its start-up dialogs, and battle() opens a chosen mission and waits until its Board is
 * ticking. Every test then taps fields (18-pixel cells, a field's centre at x * 18 + 9) and the
 * side buttons at (304, 18) and (304, 54). The app and GameApp.saveState are static and shared, so
 * tutorial flags, item counts, lives and gold changed by one test carry into the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The battle's jobs, played through the game as a user would, with touches and keys.
 */
public class BattleTest {
    /**
     * Created on the first call to game() and kept for every later test of the class.
     */
    private static GameApp app;

    /**
     * The game, its terms accepted and the start-up offer closed.
     */
    private static GameApp game() throws Exception {
        // Dialog 1 is answered with FIRE, and dialog 6 with RIGHT then FIRE, which picks its
        // second button; only after no dialog is left is the game ready for taps.
        if (app == null) {
            app = Emulator.start();
            Emulator.waitForDialog(1);
            Emulator.key(Emulator.FIRE);
            Emulator.waitForDialog(6);
            Emulator.key(Emulator.RIGHT);
            Emulator.key(Emulator.FIRE);
            Emulator.waitForNoDialog();
            // With every battle tutorial marked seen, battles open without popups; a test that
            // needs them clears the flags first.
            seeTutorials(true);
        }

        return app;
    }

    private static void seeTutorials(boolean seen) {
        // Sets all eight battle tutorial flags to the same value.
        SaveState s = GameApp.saveState;
        s.option08 = s.option09 = s.option10 = s.option11 = s.option12 = s.option13 = s.option16 = s.option17 = seen;
    }

    /**
     * Opens mission `mission` of stage `stage` as the shop's start button does, with every battle
     * tutorial seen.
     */
    private static Board battle(int stage, int mission) throws Exception {
        game();
        // The stage shown now is kept so that the wait below cannot be met by a Board left on
        // screen by an earlier test.
        final Widget before = Emulator.stage();
        app.selectedStage = stage;
        app.selectedMission = mission;
        // Mode 3 with event 11 carrying 100 opens the battle; the first-mission test sends 101
        // instead and lands on the stage map.
        GameApp.saveState.mode = 3;
        app.dispatch(11, new Integer(100));
        Emulator.waitFor(() -> Emulator.stage() instanceof Board && Emulator.stage() != before);
        final Board board = (Board) Emulator.stage();
        // A clock above 0 shows the board has started stepping, so taps made after the return
        // reach a running battle.
        Emulator.waitFor(() -> board.clock > 0);
        return board;
    }

    /**
     * Event 0, a 700 ms pause, then event 2 at the same point: a long hold, which the bottom-bar
     * test needs to bring the bar up.
     */
    private static void hold(int x, int y) throws Exception {
        app.dispatch(0, x, y);
        Thread.sleep(700);
        app.dispatch(2, x, y);
    }

    @Test
    public void firstMissionOnTheMapOpensTheBattleOnItsLevelWithItsTutorial() throws Exception {
        game();
        // Flags cleared so that both the map's and the battle's tutorials appear.
        seeTutorials(false);
        GameApp.saveState.mode = 3;
        app.dispatch(11, new Integer(101));
        Emulator.waitForStage(StageMapScreen.class);
        Thread.sleep(800);
        // The map's own tutorial is closed with its icon; then stage 1 and its first mission.
        Emulator.tap(315, 125);
        Thread.sleep(800);
        Emulator.tap(90, 60);
        Thread.sleep(1200);
        Emulator.tap(30, 70);
        // Stage 1 on the map is board.stage 0; the nest at (10, 8) is the same one BoardTest walks
        // its path to.
        final Board board = Emulator.waitForStage(Board.class);
        assertEquals(0, board.stage);
        assertEquals(0, board.mission);
        assertEquals(Board.NEST, board.tiles[10][8]);
        // Popup level 1 waits for a dragon; placing one on (1, 1) moves it to level 2 and sets
        // option08.
        Emulator.waitFor(() -> board.popup != null && board.popup.level == 1);
        // The tutorial waits for a dragon: a field, then its type, here while it still slides in.
        Emulator.tap(1 * 18 + 9, 1 * 18 + 9);
        Emulator.tap(304, 18);
        Emulator.waitFor(() -> board.popup != null && board.popup.level == 2);
        assertNotNull(board.towers[1][1]);
        assertTrue(GameApp.saveState.option08);
        Thread.sleep(700);
        // This tap closes the second popup, which sets option09.
        Emulator.tap(135, 125);
        Emulator.waitFor(() -> board.popup == null);
        assertTrue(GameApp.saveState.option09);

        // Seen once: not shown again.
        Board again = battle(0, 0);
        assertNull(again.popup);
        // The flags go back to seen because the shared app carries them into the following tests.
        seeTutorials(true);
    }

    @Test
    public void wavesWalkThePathAndAPlacedDragonShootsThem() throws Exception {
        final Board board = battle(0, 0);
        Emulator.tap(7 * 18 + 9, 4 * 18 + 9);
        Emulator.tap(304, 18);
        // A dragon on field (7, 4) costs meat, so the later rise in meat above the value read here
        // comes from play after placement.
        Emulator.waitFor(() -> board.towers[7][4] != null);
        final int meat = board.meat;
        Emulator.waitFor(() -> board.units.size() > 0);
        Unit first = (Unit) board.units.elementAt(0);
        Emulator.waitFor(() -> board.meat > meat);
        // Once meat has grown, the first unit must stand on a cell of path layer 6 and be either
        // hurt below 40 health or out of state 0.
        assertNotNull("on the path", board.layerGrids[6][first.gridX][first.gridY]);
        assertTrue(first.health < 40 || first.state != 0);
    }

    @Test
    public void dragonsArePlacedUpgradedAndSoldWithTouchAndKeys() throws Exception {
        final Board board = battle(0, 1);
        final int meat = board.meat;
        Emulator.tap(1 * 18 + 9, 1 * 18 + 9);
        Emulator.tap(304, 18);
        Emulator.waitFor(() -> board.towers[1][1] != null);
        // Worked numbers: place 40, upgrade 30, sell for half of the 70 paid, so meat ends at meat
        // - 70 + 35.
        assertEquals(meat - 40, board.meat);
        Emulator.tap(1 * 18 + 9, 1 * 18 + 9);
        Emulator.tap(304, 18);
        Emulator.waitFor(() -> board.towers[1][1].level == 1);
        Emulator.tap(304, 54);
        Emulator.waitFor(() -> board.towers[1][1] == null);
        assertEquals(meat - 70 + 35, board.meat);

        // Keys: the cursor from (0,0) to the field (1,1), then to the options at the right.
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        // Fifteen RIGHT presses take the cursor from field (1, 1) over to the options column; UP
        // picks the upper option (place or upgrade), DOWN the lower one (sell).
        Emulator.keys(Emulator.RIGHT, 15);

        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> board.towers[1][1] != null);
        // The cursor is taken back across the board before (1, 1) is reselected for the upgrade.
        Emulator.keys(Emulator.LEFT, 15);

        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.keys(Emulator.RIGHT, 15);

        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> board.towers[1][1].level == 1);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> board.towers[1][1] == null);
    }

    @Test
    public void roundEndsInALossAndAWinThatTheMapShows() throws Exception {
        final Board lost = battle(0, 1);
        // A single wave, spawned at once and at double speed, has to end the round in a loss: the
        // map comes back with dialog 9, one life fewer and mode 3 again.
        lost.waves = new int[][]{{0, 1, 4}};
        lost.spawnTimer = 0;
        lost.speed = 2;
        final int lives = GameApp.saveState.lives;
        StageMapScreen map = Emulator.waitForStage(StageMapScreen.class);
        Emulator.waitForDialog(9);
        assertEquals(lives - 1, GameApp.saveState.lives);
        assertEquals(3, GameApp.saveState.mode);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForNoDialog();

        final Board won = battle(0, 1);
        // With no waves left the round is won; the map's private stars table, read by reflection,
        // must then hold 6 for stage 0, mission 1, the rating of a round with every egg kept.
        won.waves = new int[0][];
        map = Emulator.waitForStage(StageMapScreen.class);
        java.lang.reflect.Field stars = StageMapScreen.class.getDeclaredField("stars");
        stars.setAccessible(true);
        assertEquals(6, ((byte[][]) stars.get(map))[0][1]);
    }

    @Test
    public void blockedFieldIsAskedAndNotGrantedWhenTheSmsIsNotSent() throws Exception {
        final Board board = battle(0, 5);
        assertEquals(Board.BLOCKED, board.tiles[3][8]);
        Emulator.tap(3 * 18 + 9, 8 * 18 + 9);
        Emulator.waitForDialog(1);
        Emulator.key(Emulator.FIRE);
        // The stand-in does not send: the retry question is answered "no".
        Emulator.waitFor(() -> Emulator.dialog() != null && Emulator.dialog().type == 100 && Emulator.dialog().getSelection() == 0 && app.menu != null);
        Thread.sleep(300);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> app.menu == null);
        assertEquals(Board.BLOCKED, board.tiles[3][8]);
    }

    @Test
    public void pocketItemAndPowerAreUsedWithATap() throws Exception {
        // Slot 2 gives 50 meat per piece (its base value), and slot 9 is raised to level 1 so that
        // it can be used.
        Item meat = GameApp.saveState.slots[2];
        Item freeze = GameApp.saveState.slots[9];
        meat.count = 1;
        freeze.setLevel(1);
        GameApp.saveState.activeSlots[0] = meat;
        GameApp.saveState.activeSlots[1] = freeze;
        final Board board = battle(0, 2);
        final int before = board.meat;
        // The first pocket is the upper side button, the second the lower one.
        Emulator.tap(304, 18);
        Emulator.waitFor(() -> board.meat == before + 50);
        assertEquals(0, meat.count);
        Emulator.waitFor(() -> board.units.size() > 0);
        // Mana is set high so the power can be paid for; it must then fall below 1000.
        board.mana = 40000;
        Emulator.tap(304, 54);
        Emulator.waitFor(() -> ((Unit) board.units.elementAt(0)).frozen);
        assertTrue(board.mana < 1000);
    }

    @Test
    public void dropIsPickedUpWithATap() throws Exception {
        final Board board = battle(0, 6);
        Mover gold = new Mover((byte) 1, board);
        // Pixel 5 * 128 + 64 = 704 is the centre of field 5; Mover.start scales it to 704 * 288 /
        // 2048 = 99 = 5 * 18 + 9 on screen, so the tap hits the drop.
        gold.start(5 * 128 + 64, 5 * 128 + 64, 5, 5);
        board.extraMovers.addElement(gold);
        final long had = GameApp.saveState.gold;
        Emulator.tap(5 * 18 + 9, 5 * 18 + 9);
        Emulator.waitFor(() -> board.extraMovers.size() == 0);
        // The gold grows by exactly the drop's random value of 10 to 30.
        assertEquals(had + gold.value, GameApp.saveState.gold);
    }

    @Test
    public void barHeldAtTheBottomPausesAndSpeedsUp() throws Exception {
        final Board board = battle(0, 2);
        // A long hold at the bottom brings up the bar; its left part toggles pause and its middle
        // sets the speed.
        hold(160, 230);
        Emulator.waitFor(() -> board.barShown);
        Emulator.tap(50, 230);
        Emulator.waitFor(() -> board.paused);
        int clock = board.clock;
        Thread.sleep(300);
        // A clock unchanged after 300 ms shows the pause stops the steps.
        assertEquals(clock, board.clock);
        Emulator.tap(50, 230);
        Emulator.tap(160, 230);
        Emulator.waitFor(() -> board.speed == 2 && !board.paused);
    }

    @Test
    public void battleLeftMidwayIsResumedFromTheMainMenu() throws Exception {
        final Board board = battle(0, 1);
        Emulator.tap(1 * 18 + 9, 1 * 18 + 9);
        Emulator.tap(304, 18);
        Emulator.waitFor(() -> board.towers[1][1] != null && board.units.size() > 0);
        app.pauseApp();
        // Leaving the app in mid-battle saves it with mode 2.
        assertEquals(2, GameApp.saveState.mode);
        app.dispatch(11, new Integer(3));
        Emulator.waitForStage(DragonPicker.class);
        Thread.sleep(500);
        // The tap at (200, 30) on the dragon picker resumes the battle; the restored board must
        // keep its mission, its type 0 dragon at (1, 1) and its units, and must stay the current
        // stage.
        Emulator.tap(200, 30);
        final Board resumed = Emulator.waitForStage(Board.class);
        assertEquals(1, resumed.mission);
        assertEquals(0, resumed.towers[1][1].towerType);
        assertTrue(resumed.units.size() > 0);
        assertSame(resumed, Emulator.stage());
    }
}
