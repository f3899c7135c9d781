package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The battle level: the map, the dragons' and units' tables and images, and the eggs.
 */
public final class Board {
    Image[] towerImages = new Image[4];
    int[][] spriteBounds = new int[4][];
    int[] damageTable0;
    int[] damageTable1;
    int[] damageTable2;
    int[] damageTable3;
    int[] delayTable0;
    int[] delayTable1;
    int[] delayTable2;
    int[] delayTable3;
    boolean halfArmor;
    Image[][] frameImages = new Image[44][];
    int[][] frameIndices = new int[44][];
    int[][] spriteFrames;
    int[][] frameColumns = new int[8][];
    int[][][] frameData = new int[44][][];
    Image frozenIcon;
    int[][] tiles = new int[16][12];
    byte[][][] baseTiles = new byte[16][12][];
    byte[][][] overlayTiles = new byte[16][12][];
    Vector waitingSlots = new Vector(6);
    Object[] slotLocks = new Object[6];
    byte[] slotStates = new byte[6];
    int[][][][] slotGrids = new int[7][][][];
    Mover[] slotUnits = new Mover[6];
    int gameState;
    Board hud = this;
    boolean spawnBonus;
    Vector extraMovers = new Vector();
    int elapsedTime;
    String timeText;

    void loadType0() {
    }

    void loadType1() {
    }

    void loadType2() {
    }

    void loadType3() {
    }

    void configureDefault() {
    }

    void configureKind1() {
    }

    void configureKind2() {
    }

    void configureKind3() {
    }

    void configureKind4() {
    }

    static void fillGrid(int[][][] grid, int x, int y) {
    }

    void rebuildLayers(boolean afterPickUp) {
    }

    void refreshSlots() {
    }

    void onRoundEnd() {
    }

    Mover createMover() {
        return new Mover((byte) 1, this);
    }
}
