/*
 * Checks Board's rules without the user interface: setUp builds a fresh Board for stage 0, mission
 * 0 on an emulated game, and the tests add units and dragons by hand. They then call step() or a
 * single method such as fire, place, upgrade, sell, usePocket or save, and check meat, health, egg
 * states and gameState. stepUntil drives the clock until a condition holds and fails the test if
 * it never does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle's rules on a Board of stage 0, mission 0 (path S(0,2) .. (5,2) (5,3) (5,4) (5,5) ..
 * (10,5) (10,6) (10,7), nest (10,8), way out (11,8) .. (15,8)), its clock driven directly.
 */
public class BoardTest {
    private GameApp app;
    private Board board;

    @Before
    public void setUp() throws Exception {
        app = Emulator.start();
        // Mode 3 makes the constructor start a fresh battle; the resume test sets mode 2 to make a
        // new Board load the saved one.
        GameApp.saveState.mode = 3;
        board = new Board(app.screen, app);
        board.startLevel(0, 0);
    }

    /**
     * Adds the unit to board.units so that step() moves it; direction is the way it faces on its
     * starting cell.
     */
    private Unit unit(int kind, int tier, int x, int y, int direction) {
        Unit u = new Unit((byte) kind, (byte) tier, board);
        u.direction = (byte) direction;
        u.setCell(x, y);
        board.units.addElement(u);
        return u;
    }

    private void stepUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Capped at 3000 steps, so a rule that never fires fails the test instead of hanging it.
        for (int i = 0; i < 3000 && !done.call().booleanValue(); i++) {
            board.step();
        }

        assertTrue("not reached", done.call().booleanValue());
    }

    @Test
    public void fillGridGivesDistancesAndDirectionsAndNoFalseZero() {
        // A 3 x 3 grid in which null cells are walls: an L of four open cells from (0, 0), and an
        // isolated cell (0, 2) that starts with distance 0.
        int[][][] g = new int[3][3][];
        g[0][0] = new int[2];
        g[1][0] = new int[2];
        g[2][0] = new int[2];
        g[2][1] = new int[2];
        g[0][2] = new int[]{1, 0};
        Board.fillGrid(g, 0, 0);
        // Index 1 holds the distance along the L (0, 1, 2, 3) and index 0 the direction; the
        // isolated cell must lose its starting 0, or it would look like the source.
        assertEquals(0, g[0][0][1]);
        assertEquals(1, g[1][0][1]);
        assertEquals(2, g[1][0][0]);
        assertEquals(2, g[2][0][1]);
        assertEquals(3, g[2][1][1]);
        assertEquals(0, g[2][1][0]);
        assertTrue("unreachable cell keeps no distance 0", g[0][2][1] != 0);
    }

    @Test
    public void eggIsTakenDroppedTakenAgainAndCarriedOffUntilTheRoundIsLost() throws Exception {
        // One egg only, so that carrying it off loses the round.
        for (int s = 1; s < 6; s++) {
            // Eggs 1 to 5 are removed so that the whole nest is egg 0.
            board.eggStates[s] = Board.ABSENT;
        }

        board.nestEggs.removeAllElements();
        board.nestEggs.addElement(new Byte((byte) 0));
        board.waves = new int[0][];
        final Unit carrier = unit(1, 0, 10, 6, 1);
        stepUntil(() -> carrier.egg == 0);
        // The carrier next to the nest takes the egg: state 2, target layer 7 (the way out) and an
        // empty nest.
        assertEquals(2, board.eggStates[0]);
        assertEquals(7, carrier.targetLayer);
        assertEquals(0, board.nestEggs.size());

        final Unit a = unit(1, 0, 5, 5, 3);
        final Unit b = unit(1, 0, 7, 5, 3);
        carrier.health = 0;
        // Killing the carrier drops the egg (state 3) and builds its path grid on layer 0, which
        // both units then head for.
        stepUntil(() -> board.eggStates[0] == 3);
        assertNotNull(board.layerGrids[0]);
        assertNotNull(board.eggMovers[0]);
        assertEquals(0, a.targetLayer);
        assertEquals(0, b.targetLayer);

        stepUntil(() -> a.egg == 0 || b.egg == 0);
        assertEquals(2, board.eggStates[0]);
        assertNull(board.layerGrids[0]);
        Unit other = a.egg == 0 ? b : a;
        assertEquals("the unit chasing the egg that is gone goes back to the path", 6, other.targetLayer);

        other.health = 0;
        stepUntil(() -> board.eggStates[0] == 4);
        // gameState 3 is expected here, while a boss reaching the nest gives 2.
        assertEquals(3, board.gameState);
    }

    @Test
    public void dragonCoolsDownAndArmourLowersItsDamage() {
        Unit u = unit(1, 1, 5, 5, 3);
        Tower t = new Tower((byte) 0, board);
        t.posX = u.pixelX;
        // The dragon is placed 128 pixels, one field, above the unit.
        t.posY = u.pixelY - 128;
        Vector units = board.units;
        t.fire(units, 0, 0);
        // Each hit takes 29: 60 goes to 31 and then to 2, while the 26 calls in between hit
        // nothing.
        assertEquals(60 - (30 - 1), u.health);
        for (int i = 0; i < 26; i++) {
            t.fire(units, 0, 0);
        }

        assertEquals("cooling down for 800 ms", 31, u.health);
        t.fire(units, 0, 0);
        assertEquals(2, u.health);

        Unit armoured = new Unit((byte) 1, (byte) 3, board);
        armoured.setCell(5, 5);
        Vector one = new Vector();
        one.addElement(armoured);
        t.cooldown = 0;
        t.fire(one, 0, 0);
        // The tier 3 unit takes 2 per hit, and 16 once halfArmor is set: 50 goes to 48 and then to
        // 32.
        assertEquals(50 - 2, armoured.health);
        board.halfArmor = true;
        t.cooldown = 0;
        t.fire(one, 0, 0);
        assertEquals(48 - 16, armoured.health);
    }

    @Test
    public void roundIsWonWithEggsLeftRatedByThemAndLostWhenTheBossReachesTheNest() throws Exception {
        assertEquals(6, board.rating());
        board.eggStates[0] = 4;
        // Losing one egg takes the rating from 6 to 4, and a step with no waves still wins the
        // round (gameState 1).
        assertEquals(4, board.rating());
        board.waves = new int[0][];
        board.step();
        assertEquals(1, board.gameState);

        board.startLevel(0, 0);
        board.waves = new int[0][];
        // A tier 4 unit starting two fields from the nest, at (10, 6), has to end the round as
        // lost (gameState 2).
        unit(1, 4, 10, 6, 1);
        stepUntil(() -> board.gameState != 0);
        assertEquals(2, board.gameState);
    }

    @Test
    public void dragonsArePaidInMeatAndSoldForPartOfIt() {
        assertEquals(100, board.meat);
        board.select(1, 1);
        assertTrue(board.place(0));
        // Worked numbers: 100 - 40 = 60, the upgrade brings it to 30, and with 30 the next dragon
        // cannot be bought; after +100 it can (130 - 40 = 90), and selling the 70-meat dragon adds
        // 35 for 125.
        assertEquals(60, board.meat);
        assertEquals(256, board.towers[1][1].range);
        board.select(1, 1);
        assertTrue(board.upgrade());
        assertEquals(1, board.towers[1][1].level);
        assertEquals(30, board.meat);
        board.select(2, 4);
        assertFalse("too little meat", board.place(0));
        board.meat += 100;
        assertTrue(board.place(0));
        assertEquals("a hill gives the upper range", 320, board.towers[2][4].range);
        board.select(1, 1);
        assertTrue(board.sell());
        assertNull(board.towers[1][1]);
        assertEquals(130 - 40 + 70 / 2, board.meat);
    }

    @Test
    public void pocketsCostTheirCountOrManaAndCoolDown() {
        Item meat = GameApp.saveState.slots[2];
        Item freeze = GameApp.saveState.slots[9];
        meat.count = 2;
        freeze.setLevel(1);
        board.pockets = new Item[]{meat, freeze};
        board.pocketCooldowns = new int[2];
        assertTrue(board.usePocket(0));
        assertEquals(150, board.meat);
        assertEquals(1, meat.count);
        assertFalse("cooling down", board.usePocket(0));
        // ITEM_COOLDOWN / TICK + 1 steps are needed to run out the cooldown.
        for (int i = 0; i <= Board.ITEM_COOLDOWN / Board.TICK; i++) {
            board.step();
        }

        assertTrue(board.usePocket(0));
        assertEquals(0, meat.count);
        // The cooldown is cleared by hand so that the empty count is the only reason left for the
        // refusal.
        board.pocketCooldowns[0] = 0;
        assertFalse("none left", board.usePocket(0));

        Unit u = unit(1, 0, 5, 5, 3);
        board.mana = 40000;
        assertTrue(board.usePocket(1));
        assertTrue(u.frozen);
        // The freeze uses all 40000 mana; with its cooldown cleared, the lack of mana alone
        // refuses the next use.
        assertEquals(0, board.mana);
        board.pocketCooldowns[1] = 0;
        assertFalse("no mana", board.usePocket(1));
    }

    @Test
    public void savedBattleIsResumedWithItsUnitsAndDragons() throws Exception {
        board.select(2, 4);
        board.place(0);
        board.select(2, 4);
        board.upgrade();
        final Unit u = unit(2, 1, 1, 2, 3);
        // Twenty steps move the unit away from its starting point, so the saved pixel position is
        // not simply the cell's own.
        for (int i = 0; i < 20; i++) {
            board.step();
        }

        u.health = 7;
        board.save();
        // Mode 2 makes the new Board load what save() wrote; the tower must keep its level, its
        // hill range of 320 and the 70 meat paid, and the nest its three eggs.
        GameApp.saveState.mode = 2;
        Board resumed = new Board(app.screen, app);
        Tower t = resumed.towers[2][4];
        assertEquals(1, t.level);
        assertEquals(320, t.range);
        assertEquals(70, t.meatPaid);
        assertEquals(board.towers[2][4].posX, t.posX);
        assertEquals(board.meat, resumed.meat);
        assertEquals(board.clock, resumed.clock);
        assertEquals(1, resumed.units.size());
        Unit v = (Unit) resumed.units.elementAt(0);
        assertEquals(u.pixelX, v.pixelX);
        assertEquals(u.gridX, v.gridX);
        assertEquals(7, v.health);
        assertEquals(3, resumed.nestEggs.size());
    }
}
