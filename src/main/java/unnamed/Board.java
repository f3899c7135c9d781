/*
 * Runs one battle on a 16x12 grid. startLevel reads a level block of levels.txt into tiles,
 * offered dragon types and waves, and buildPaths derives breadth-first distances and exit
 * directions toward the nest and off the board. Each frame, update turns elapsed time into 30 ms
 * step calls that animate, regain mana, spawn units, let dragons fire, move units and detect the
 * end, then paints board, option column and bottom bar. Input places, upgrades or sells dragons
 * and uses pockets on state guarded by lock. save and restore move the whole battle through record
 * 3 in one fixed byte order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle (screen 100) and its level: the 16x12 map, the dragons' and units' tables and images,
 * the eggs, the waves, and the HUD with the player's options. It is also the hud that ends the
 * round.
 */
public final class Board extends Widget {
    // Tile codes of the map.
    static final int SCENERY = 0, PATH = 1, SPAWN = 2, FIELD = 3, HILL = 4, BLOCKED = 5, NEST = 15;
    // Map characters of levels.txt and their tile codes.
    static final String MAP_CHARS = "#S.dhxN";
    /**
     * Position in MAP_CHARS picks the code at the same position, so '#' is PATH, 'S' SPAWN, '.'
     * SCENERY, 'd' FIELD, 'h' HILL, 'x' BLOCKED and 'N' NEST; startLevel turns any other character
     * into SCENERY.
     */
    static final int[] TILE_CODES = new int[]{PATH, SPAWN, SCENERY, FIELD, HILL, BLOCKED, NEST};
    // Egg states besides Unit's 2 (carried), 3 (dropped) and 4 (carried off): 0 absent, 1 in the nest.
    static final byte ABSENT = 0, IN_NEST = 1;
    // The step of each direction (0 up, 1 down, 2 left, 3 right).
    static final int[] DX = new int[]{0, 0, -1, 1}, DY = new int[]{-1, 1, 0, 0};
    // One tick of the battle clock, in ms.
    static final int TICK = 30;
    /**
     * Meat a dragon costs, by type 0..3; place charges it and records it in meatPaid, of which
     * sell refunds a share.
     */
    static final int[] TOWER_COST = new int[]{40, 50, 80, 120};
    /**
     * Indexed [type][current level], so type 2 costs 60 from level 0 to 1 and 90 from 1 to 2;
     * upgrade stops at the dragon's maxLevel.
     */
    static final int[][] UPGRADE_COST = new int[][]{{30, 50}, {35, 60}, {60, 90}, {80, 120}};
    // Mana a power costs, by slot: Zamrożenie, Spowolnienie, Odstraszenie, Błyskawica, Kula ognia.
    static final int[] POWER_MANA = new int[]{40, 30, 50, 35, 45};
    /**
     * All in ms of battle time. Pocket cooldowns are cut by slotValue(14) percent: at 20 an item
     * waits 8000 * 80 / 100 = 6400 ms. SPAWN_GAP separates the units of one wave, and SLOW_TIME is
     * how long the speed power lasts.
     */
    static final int ITEM_COOLDOWN = 8000, POWER_COOLDOWN = 12000, SLOW_TIME = 8000, SPAWN_GAP = 1000;
    /**
     * The whole of levels.txt, read once by levelLines and kept for every later level.
     */
    private static String levelText;

    /**
     * Indexed by shot slot, not by type: loadTower puts type 1's shot in slot 2 and type 2's in
     * slot 1.
     */
    Image[] shotImages = new Image[4];
    /**
     * Twelve numbers per dragon type, laid out as loadTower's comment describes; null until that
     * type is loaded.
     */
    int[][] spriteBounds = new int[4][];
    /**
     * Damage per dragon level, three entries each, filled by loadTower and read through
     * damageTable.
     */
    int[] damageTable0;
    int[] damageTable1;
    int[] damageTable2;
    int[] damageTable3;
    /**
     * Delay per dragon level, three entries each, set by loadTower together with the damage
     * tables.
     */
    int[] delayTable0;
    int[] delayTable1;
    int[] delayTable2;
    int[] delayTable3;
    boolean halfArmor;
    /**
     * Animation rows: 5 + 2 * type holds a dragon's straight strip and the next row its diagonal
     * one (rows 5..12), 20 + 4 * kind starts a unit kind's four walking rows (rows 20..39), and
     * row 43 is the shared death strip.
     */
    Image[][] frameImages = new Image[44][];
    /**
     * Per row {ms spent in the current frame, current frame}; step advances it.
     */
    int[][] frameIndices = new int[44][];
    /**
     * The frame order of each unit kind 0..4.
     */
    int[][] spriteFrames = new int[5][];
    /**
     * Indexed by row - 5 for a dragon's two rows, so type t uses entries 2t and 2t + 1.
     */
    int[][] frameColumns = new int[8][];
    /**
     * Per row and frame three numbers; step reads only [2], the frame's duration in ms, which must
     * be above zero or step's catch-up loop never ends.
     */
    int[][][] frameData = new int[44][][];
    Image frozenIcon;
    /**
     * Column-major [x][y]. On screen a cell is 18 px (x * 18); in the world coordinates of dragons
     * and units it is 128 units, with x * 128 + 64 its centre.
     */
    int[][] tiles = new int[16][12];
    /**
     * For each walkable cell, the directions that lead one step nearer the nest; buildPaths gives
     * nest cells their outExits instead, so a unit standing on the nest is led off the board.
     */
    byte[][][] nestExits = new byte[16][12][];
    /**
     * For each walkable cell, the directions toward the nearest walkable border cell, and on that
     * cell the single step off the board.
     */
    byte[][][] outExits = new byte[16][12][];
    /**
     * Slot numbers (as Byte) of the eggs lying in the nest; addEgg and save lock it, and the nest
     * tiles show its size.
     */
    Vector nestEggs = new Vector(6);
    /**
     * One monitor per egg slot, guarding that slot's eggStates entry and its layer grid.
     */
    Object[] eggLocks = new Object[6];
    /**
     * State of each of the six egg slots, 0..4 as the constants above describe.
     */
    byte[] eggStates = new byte[6];
    /**
     * Grids 0..5 lead to the dropped egg of the same slot (restore fills one from the egg's cell
     * with fillGrid); grid 6 is the walkable mask from buildPaths. rebuildLayers points units at
     * these by index.
     */
    int[][][][] layerGrids = new int[7][][][];
    /**
     * The mover drawn for an egg; save writes it only while the egg's state is 3.
     */
    Mover[] eggMovers = new Mover[6];
    /**
     * 0 running, 1 won, 2 lost (the boss reached the nest), 3 lost (every egg is gone).
     */
    int gameState;
    /**
     * Points to the board itself; checkEggs and step reach onRoundEnd through it.
     */
    Board hud = this;
    /**
     * Set by a nonzero "bonus" line of the level.
     */
    boolean spawnBonus;
    /**
     * Drops lying on the board, picked up by a tap within 12 px; every access locks the vector
     * itself.
     */
    Vector extraMovers = new Vector();
    /**
     * The meat: every kill adds the unit's meat; dragons are paid with it.
     */
    int meat;
    /**
     * meat formatted for the bottom bar; each change of meat refreshes it.
     */
    String meatText;

    private final GameApp app;
    /**
     * Guards the level state shared by update, which steps and paints under it, and by the input
     * and option methods.
     */
    private final Object lock = new Object();
    /**
     * Passed to app.dispatch by onRoundEnd and recognised in acceptRefresh, which then calls
     * finish.
     */
    final Object endToken = new Object();
    int stage;
    int mission;
    /**
     * The dragon on each cell, or null; startLevel replaces the whole array.
     */
    Tower[][] towers = new Tower[16][12];
    Vector units = new Vector();
    /**
     * Steps from each cell to the nearest nest cell, -1 off the walkable cells; leadingUnit,
     * pushBack and the trap read it.
     */
    int[][] nestDist;
    /**
     * Spawn cells coded x * 12 + y, used in turn by spawnWaves.
     */
    int[] spawns;
    /**
     * Dragon types offered in the option column, from the "dragons" line; {0} when the level names
     * none.
     */
    int[] towerTypes;
    /**
     * Each wave is {delay before its first unit, kind, tier, kind, tier, ...}, one pair per unit.
     */
    int[][] waves;
    /**
     * Battle tutorial levels the level asks for, shown one at a time by nextTutorial.
     */
    int[] tutorials;
    /**
     * Eggs the level starts with; rating divides by it.
     */
    int eggCount;
    /**
     * waveIndex is the next wave to spawn from and unitIndex the pair within it; spawnTimer counts
     * ms down to the next unit and spawnCounter picks the spawn cell.
     */
    int waveIndex;
    int unitIndex;
    int spawnTimer;
    int spawnCounter;
    /**
     * Battle time in ms, 30 per step, saved and restored with the battle.
     */
    int clock;
    /**
     * Kept in thousandths: the bar shows mana / 1000 and a power costs POWER_MANA * 1000. It
     * starts at half of its cap, slotValue(17) * 1000.
     */
    int mana;
    /**
     * ms left of the speed power; when step runs it down, every unit gets its initialSpeed back.
     */
    int slowTimer;
    /**
     * Cell of the trap laid by item 6, -1 when there is none; step uses it up on the first walking
     * unit that reaches it.
     */
    int trapX = -1;
    int trapY;
    /**
     * The pocket items of the option column, a copy of the save state's activeSlots array; entries
     * may be null.
     */
    Item[] pockets;
    /**
     * ms each pocket must still wait, counted down by step.
     */
    int[] pocketCooldowns;
    /**
     * Maps a unit to its remaining frozen ms; step counts it down and clears the unit's frozen
     * flag at the end.
     */
    private Hashtable freezeTimers = new Hashtable();
    private Image background;
    private Image[] moverImages = new Image[3];
    /**
     * Set by onRoundEnd so the end is dispatched once per round; startLevel clears it.
     */
    private boolean ending;
    // Input and view state.
    volatile boolean paused;
    volatile int speed = 1;
    volatile boolean barShown;
    /**
     * Time of a press on the bottom strip, 0 when none; update opens the bar after a 500 ms hold.
     */
    private volatile long holdStart;
    /**
     * Whether the bar was up when the press began, so the release that ends the opening hold
     * presses no button.
     */
    private boolean barAtPress;
    /**
     * Selected cell, selX -1 for none; selTower tells whether a dragon stands there, which
     * switches the option column between dragon types and upgrade/sell.
     */
    int selX = -1;
    int selY;
    boolean selTower;
    /**
     * Key cursor: cursorX 0..15 on the board or 16 on the option column, where cursorY stays
     * within 0..5.
     */
    int cursorX;
    int cursorY;
    private boolean cursorShown;
    /**
     * The blocked cell waiting for the unlock dialog and SMS, -1 when none.
     */
    private int unlockX = -1;
    private int unlockY;
    /**
     * The tutorial shown over the battle; while it is set, stepping stops, and unless its level is
     * 1 it takes all input.
     */
    Tutorial popup;
    /**
     * Set on the first refresh; stepping waits for it, and it shows the first tutorial.
     */
    private boolean started;
    /**
     * Wave and boss captions, shown one at a time, each until messageEnd, 2000 ms after it
     * appears.
     */
    private RenderQueue messages;
    private long messageEnd;
    private long lastTime;
    /**
     * ms of elapsed, speed-scaled time not yet turned into steps.
     */
    private int stepBudget;

    Board(GameScreen screen, GameApp app) {
        // A widget over the whole 320x240 screen: the board takes 288x216, the option column x
        // 288..319 and the bottom bar y 216..239.
        super(screen, 0, 0, 320, 240);
        this.app = app;
        for (int i = 0; i < 6; i++) {
            eggLocks[i] = new Object();
        }

        background = GameApp.loadImage("bbg");
        moverImages[0] = GameApp.loadImage("be");
        moverImages[1] = GameApp.loadImage("bg");
        moverImages[2] = GameApp.loadImage("bi");
        // Every unit kind is loaded here, while dragon types load per level in startLevel.
        configureDefault();
        configureKind1();
        configureKind2();
        configureKind3();
        configureKind4();
        messages = new RenderQueue(app, 90);
        // In mode 2 a battle kept in record 3 is resumed; a missing or damaged record starts the
        // selected level fresh.
        byte[] record = GameApp.saveState.mode == 2 ? GameApp.readRecord(3) : null;
        if (record == null || !restore(record)) {
            startLevel(app.selectedStage, app.selectedMission);
        }

        // Mode 2 and an immediate save make record 3 hold this battle from its start.
        app.setMode(2);
        save();
    }

    // ---- The dragons' and units' tables ----

    void loadType0() {
        // Per level 0..2: damage 30, 45, 65 and delay 800, 700, 600 ms; 28 and 8 feed spriteBounds
        // as the height and shot size.
        loadTower(0, 28, 8, new int[]{30, 45, 65}, new int[]{800, 700, 600});
    }

    void loadType1() {
        loadTower(1, 40, 6, new int[]{18, 26, 36}, new int[]{400, 350, 300});
    }

    void loadType2() {
        loadTower(2, 34, 10, new int[]{50, 75, 100}, new int[]{900, 800, 700});
    }

    void loadType3() {
        // The slowest and strongest of the four tables: 90 to 180 damage at 1500 to 1100 ms.
        loadTower(3, 30, 12, new int[]{90, 130, 180}, new int[]{1500, 1300, 1100});
    }

    /**
     * Loads a dragon type once: its two strips (straight and diagonal, two frames each), its shot
     * strip and the shot's bounds, and its damage and delay per level.
     */
    private void loadTower(int type, int height, int shot, int[] damage, int[] delay) {
        // Type 2, for example, uses rows 9 and 10.
        int row = 5 + 2 * type;
        // frameImages[row] is set last, so a type already loaded, by this level or an earlier one,
        // is not loaded again.
        if (frameImages[row] != null) {
            return;
        }

        Image straight = GameApp.loadImage("bt" + type);
        Image slanted = GameApp.loadImage("bd" + type);
        // Types 1 and 2 swap shot slots; types 0 and 3 keep their own.
        shotImages[type == 1 ? 2 : type == 2 ? 1 : type] = GameApp.loadImage("bp" + type);
        // Muzzle offsets from the dragon's centre, diagonal [0],[1] and straight [2],[3]; the shot's
        // pivot [4],[5] and its attach points [6]..[9] in its frame; the frame's size [10],[11].
        int half = shot >> 1;
        // For height 28 and shot 8 this gives {9, 9, 0, 14, 4, 4, 4, 4, 4, 4, 8, 8}.
        spriteBounds[type] = new int[]{height / 3, height / 3, 0, height >> 1, half, half, half, half, half, half, shot, shot};
        switch (type) {
            case 0:
                damageTable0 = damage;
                delayTable0 = delay;
                break;
            case 1:
                damageTable1 = damage;
                delayTable1 = delay;
                break;
            case 2:
                damageTable2 = damage;
                delayTable2 = delay;
                break;
            // Type 3 and any other number share the last tables, as damageTable's default does.
            default:
                damageTable3 = damage;
                delayTable3 = delay;
        }

        frameColumns[row - 5] = new int[]{0, 1};
        frameColumns[row - 4] = new int[]{0, 1};
        // Two 200 ms frames of the same image, so both rows switch frames every 200 ms.
        frameData[row + 1] = new int[][]{{0, 0, 200}, {0, 0, 200}};
        frameIndices[row + 1] = new int[2];
        frameImages[row + 1] = new Image[]{slanted, slanted};
        frameData[row] = new int[][]{{0, 0, 200}, {0, 0, 200}};
        frameIndices[row] = new int[2];
        frameImages[row] = new Image[]{straight, straight};
    }

    /**
     * The damage table of a dragon type, indexed by its level; any type above 2 gets type 3's
     * table.
     */
    int[] damageTable(int type) {
        switch (type) {
            case 0:
                return damageTable0;
            case 1:
                return damageTable1;
            case 2:
                return damageTable2;
            default:
                return damageTable3;
        }
    }

    void configureDefault() {
        configureUnit(0);
    }

    void configureKind1() {
        configureUnit(1);
    }

    void configureKind2() {
        configureUnit(2);
    }

    void configureKind3() {
        configureUnit(3);
    }

    void configureKind4() {
        configureUnit(4);
    }

    /**
     * Loads a unit kind once: its strip for the four walking rows, its frame order and durations,
     * and the shared death strip and frozen icon.
     */
    private void configureUnit(int kind) {
        // The death strip and frozen icon load on the first call, whichever kind that call is for.
        if (frameImages[43] == null) {
            Image death = GameApp.loadImage("bx");
            frameImages[43] = new Image[]{death, death, death, death};
            frozenIcon = GameApp.loadImage("bf");
        }

        // Kind 4 takes rows 36..39; the early return below keeps a kind from loading twice.
        int row = 20 + 4 * kind;
        if (frameImages[row] != null) {
            return;
        }

        Image strip = GameApp.loadImage("bu" + kind);
        spriteFrames[kind] = new int[]{0, 1};
        for (int r = row; r < row + 4; r++) {
            // Each walking row gets two 150 ms frames of the one strip.
            frameData[r] = new int[][]{{0, 0, 150}, {0, 0, 150}};
            frameIndices[r] = new int[2];
            frameImages[r] = new Image[]{strip, strip};
        }
    }

    // ---- The level ----

    /**
     * Starts mission `mission` of stage `stage` as levels.txt describes it.
     */
    void startLevel(int stage, int mission) {
        // Under lock, so update neither steps nor paints a half-reset level.
        synchronized (lock) {
            // The first 12 lines are map rows of 16 characters each, the rest keyword lines;
            // levelLines runs before any field changes.
            String[] lines = levelLines(stage, mission);
            this.stage = stage;
            this.mission = mission;
            towers = new Tower[16][12];
            units.removeAllElements();
            extraMovers.removeAllElements();
            freezeTimers.clear();
            nestEggs.removeAllElements();
            gameState = 0;
            ending = false;
            clock = 0;
            waveIndex = 0;
            unitIndex = 0;
            spawnCounter = 0;
            slowTimer = 0;
            trapX = -1;
            selX = -1;
            int startMeat = 0;
            eggCount = 3;
            spawnBonus = false;
            // Defaults kept when the level has no "dragons" or "tutorial" line; eggCount 3 above
            // likewise.
            towerTypes = new int[]{0};
            tutorials = new int[0];
            Vector waveList = new Vector();
            for (int y = 0; y < 12; y++) {
                String row = lines[y];
                for (int x = 0; x < 16; x++) {
                    int code = MAP_CHARS.indexOf(row.charAt(x));
                    tiles[x][y] = code < 0 ? SCENERY : TILE_CODES[code];
                }
            }

            for (int i = 12; i < lines.length; i++) {
                int[] v = numbers(lines[i]);
                // The key is the text before the first space, or the whole line; numbers parses
                // what follows it.
                String key = lines[i].substring(0, lines[i].indexOf(' ') < 0 ? lines[i].length() : lines[i].indexOf(' '));
                if (key.equals("eggs")) {
                    eggCount = v[0];
                } else if (key.equals("dragons")) {
                    towerTypes = v;
                } else if (key.equals("meat")) {
                    startMeat = v[0];
                } else if (key.equals("bonus")) {
                    spawnBonus = v[0] != 0;
                } else if (key.equals("tutorial")) {
                    tutorials = v;
                } else if (key.equals("wave")) {
                    // wave DELAY n kind tier [n kind tier ...]: one entry per unit after the delay.
                    int count = 0;
                    // For "wave 3000 2 0 1 1 1 2", v is {3000, 2, 0, 1, 1, 1, 2}: triples (2, 0,
                    // 1) and (1, 1, 2) give count 3 and wave {3000, 0, 1, 0, 1, 1, 2}. A trailing
                    // incomplete triple is skipped by j + 2 < v.length.
                    for (int j = 1; j + 2 < v.length; j += 3) {
                        count += v[j];
                    }

                    int[] wave = new int[1 + 2 * count];
                    wave[0] = v[0];
                    int k = 1;
                    for (int j = 1; j + 2 < v.length; j += 3) {
                        for (int n = 0; n < v[j]; n++) {
                            wave[k++] = v[j + 1];
                            wave[k++] = v[j + 2];
                        }
                    }

                    waveList.addElement(wave);
                }
            }

            // The dragon types offered are loaded now: the options at the right show them.
            for (int i = 0; i < towerTypes.length; i++) {
                switch (towerTypes[i]) {
                    case 0:
                        loadType0();
                        break;
                    case 1:
                        loadType1();
                        break;
                    case 2:
                        loadType2();
                        break;
                    default:
                        loadType3();
                }
            }

            waves = new int[waveList.size()][];
            waveList.copyInto(waves);
            // The first wave's delay counts down before anything spawns; with no waves the timer
            // stays 0 and spawnWaves does nothing.
            spawnTimer = waves.length > 0 ? waves[0][0] : 0;
            // Paths depend only on the tiles, so they are rebuilt from the new map before any unit
            // walks.
            buildPaths();
            for (int s = 0; s < 6; s++) {
                layerGrids[s] = null;
                eggMovers[s] = null;
                // Slots below eggCount start in the nest; the rest stay absent until addEgg fills
                // them, so at most six eggs exist.
                eggStates[s] = s < eggCount ? IN_NEST : ABSENT;
                if (s < eggCount) {
                    nestEggs.addElement(new Byte((byte) s));
                }
            }

            // Slot 4's value adds to the level's starting meat.
            meat = startMeat + slotValue(4);
            meatText = GameApp.formatMeat(meat);
            mana = slotValue(17) * 500;
            pockets = new Item[GameApp.saveState.activeSlots.length];
            // Only the array is copied: the Item objects are the save state's, so count changes
            // show there as well.
            System.arraycopy(GameApp.saveState.activeSlots, 0, pockets, 0, pockets.length);
            pocketCooldowns = new int[pockets.length];
        }
    }

    private static String[] levelLines(int stage, int mission) {
        if (levelText == null) {
            try {
                // Any failure to read or decode the file becomes a RuntimeException naming it.
                levelText = new String(GameApp.readBytes("/levels.txt"), "UTF-8");
            } catch (Exception e) {
                throw new RuntimeException("levels.txt");
            }
        }

        // Needs the exact header "level S M" ended by '\n'; the block runs to a line reading
        // "end", each line trimmed and blank ones dropped.
        int at = levelText.indexOf("level " + stage + " " + mission + "\n");
        Vector lines = new Vector();
        // Moves past the header line itself.
        at = levelText.indexOf('\n', at) + 1;
        while (true) {
            int end = levelText.indexOf('\n', at);
            String line = levelText.substring(at, end).trim();
            at = end + 1;
            if (line.equals("end")) {
                break;
            }

            if (line.length() > 0) {
                lines.addElement(line);
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Skips the first token (the key) and parses each further run of non-spaces as an int: "wave
     * 3000  2 0" gives {3000, 2, 0}, and a line without a space gives an empty array.
     */
    private static int[] numbers(String line) {
        Vector v = new Vector();
        int at = line.indexOf(' ');
        while (at >= 0 && at < line.length()) {
            // Runs of spaces are skipped, so double spaces add no empty numbers.
            while (at < line.length() && line.charAt(at) == ' ') {
                at++;
            }

            int end = line.indexOf(' ', at);
            if (end < 0) {
                end = line.length();
            }

            if (end > at) {
                v.addElement(new Integer(Integer.parseInt(line.substring(at, end))));
            }

            at = end;
        }

        int[] result = new int[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) v.elementAt(i)).intValue();
        }

        return result;
    }

    /**
     * Derives from the tiles the walkable mask (layerGrids[6]), the spawn cells, the way in to the
     * nest (nestExits) and the way out off the board (outExits), for every walkable cell.
     */
    private void buildPaths() {
        // Only PATH, SPAWN and NEST cells are walkable and get a grid cell; FIELD, HILL and
        // BLOCKED stay null.
        int[][][] mask = new int[16][12][];
        Vector spawnList = new Vector();
        Vector nest = new Vector();
        Vector border = new Vector();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                int t = tiles[x][y];
                if (t == PATH || t == SPAWN || t == NEST) {
                    mask[x][y] = new int[2];
                    // Cells are coded x * 12 + y, so (3, 5) is 41; fill decodes them with the grid
                    // height 12.
                    Integer cell = new Integer(x * 12 + y);
                    if (t == SPAWN) {
                        spawnList.addElement(cell);
                    }

                    if (t == NEST) {
                        nest.addElement(cell);
                    }

                    if (x == 0 || y == 0 || x == 15 || y == 11) {
                        border.addElement(cell);
                    }
                }
            }
        }

        layerGrids[6] = mask;
        spawns = cells(spawnList);
        // One fill from all nest cells together gives each cell its distance to the nearest of
        // them.
        nestDist = distances(cells(nest));
        int[][] outDist = distances(cells(border));
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                nestExits[x][y] = mask[x][y] == null ? null : exits(nestDist, x, y);
                outExits[x][y] = mask[x][y] == null ? null : exits(outDist, x, y);
            }
        }

        // c decodes back to (c / 12, c % 12).
        for (int i = 0; i < nest.size(); i++) {
            int c = ((Integer) nest.elementAt(i)).intValue();
            nestExits[c / 12][c % 12] = outExits[c / 12][c % 12];
        }
    }

    private static int[] cells(Vector list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) list.elementAt(i)).intValue();
        }

        return result;
    }

    /**
     * A grid with a cell for every walkable cell of the mask (layerGrids[6]), for fillGrid.
     */
    private int[][][] walkableGrid() {
        // A fresh grid on each call, since fill overwrites its cells.
        int[][][] grid = new int[16][12][];
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                if (layerGrids[6][x][y] != null) {
                    grid[x][y] = new int[2];
                }
            }
        }

        return grid;
    }

    /**
     * Every cell's walking distance to the nearest of the source cells (x * 12 + y), -1 where
     * none can be reached or the cell is not walkable.
     */
    private int[][] distances(int[] sources) {
        int[][][] grid = walkableGrid();
        fill(grid, sources);
        int[][] dist = new int[16][12];
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                dist[x][y] = grid[x][y] == null ? -1 : grid[x][y][1];
            }
        }

        return dist;
    }

    /**
     * The exits of a cell toward distance 0: every neighbour one step nearer, or, at distance 0 on
     * the border, the way off the board.
     */
    private static byte[] exits(int[][] dist, int x, int y) {
        // A cell at distance -1 finds no neighbour at -2 and so gets an empty array.
        int d0 = dist[x][y];
        if (d0 == 0) {
            // Distance 0 marks a source: on the left edge the step is 2 (left), on the right edge
            // 3, on the top 0, otherwise 1; a corner takes the first test that matches.
            return new byte[]{(byte) (x == 0 ? 2 : x == 15 ? 3 : y == 0 ? 0 : 1)};
        }

        byte[] found = new byte[4];
        int n = 0;
        // A cell at distance 4 with distance-3 cells above it and to its left gets {0, 2}.
        for (byte d = 0; d < 4; d++) {
            int nx = x + DX[d];
            int ny = y + DY[d];
            if (nx >= 0 && ny >= 0 && nx < 16 && ny < 12 && dist[nx][ny] >= 0 && dist[nx][ny] == d0 - 1) {
                found[n++] = d;
            }
        }

        byte[] result = new byte[n];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    /**
     * Breadth-first fill over the non-null cells of grid from (x, y): [1] is the distance to (x,
     * y), [0] the direction (0 up, 1 down, 2 left, 3 right) of the next step toward it. Cells it
     * cannot reach get distance -1, never 0.
     */
    static void fillGrid(int[][][] grid, int x, int y) {
        // The grid height, grid[0].length, codes the source cell.
        fill(grid, new int[]{x * grid[0].length + y});
    }

    /**
     * fillGrid from several source cells at once (each x * height + y), toward the nearest.
     */
    private static void fill(int[][][] grid, int[] sources) {
        int w = grid.length;
        int h = grid[0].length;
        // Every cell is reset first, so one grid can be filled again from a new source.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (grid[i][j] != null) {
                    grid[i][j][0] = 0;
                    grid[i][j][1] = -1;
                }
            }
        }

        // Each cell enters the queue at most once, as a source or when its distance is first set,
        // so w * h slots suffice as long as no source is listed twice.
        int[] queue = new int[w * h];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < sources.length; i++) {
            // Sources must be non-null cells of grid; they keep direction 0.
            grid[sources[i] / h][sources[i] % h][1] = 0;
            queue[tail++] = sources[i];
        }

        while (head < tail) {
            int cx = queue[head] / h;
            int cy = queue[head++] % h;
            for (int d = 0; d < 4; d++) {
                int nx = cx + DX[d];
                int ny = cy + DY[d];
                // A distance below 0 means not reached yet, so the first and shortest distance
                // wins. d ^ 1 turns 0 into 1 and 2 into 3, so a cell reached by stepping right (3)
                // points left (2).
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && grid[nx][ny] != null && grid[nx][ny][1] < 0) {
                    grid[nx][ny][1] = grid[cx][cy][1] + 1;
                    // The way back: the opposite of the step that reached the neighbour.
                    grid[nx][ny][0] = d ^ 1;
                    queue[tail++] = nx * h + ny;
                }
            }
        }
    }

    // ---- The eggs ----

    /**
     * Points every unit without an egg at the nearest dropped egg it can reach, or back to the path
     * (layer 6) when the egg it chased is gone; carriers keep their way out.
     */
    void rebuildLayers(boolean afterPickUp) {
        int n = units.size();
        for (int i = 0; i < n; i++) {
            Unit u = (Unit) units.elementAt(i);
            // Only walking units (state 0) without an egg (egg 127) are retargeted; carriers and
            // others are skipped.
            if (u.egg != 127 || u.state != 0) {
                continue;
            }

            int best = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int s = 0; s < 6; s++) {
                synchronized (eggLocks[s]) {
                    int[][][] grid = layerGrids[s];
                    // Only dropped eggs (state 3) whose grid covers the unit's cell are
                    // considered.
                    if (eggStates[s] == 3 && grid != null && grid[u.gridX][u.gridY] != null) {
                        int d = grid[u.gridX][u.gridY][1];
                        // Strict < keeps the lower slot on a tie, and a distance of -1 (unreached)
                        // is skipped.
                        if (d >= 0 && d < bestDistance) {
                            best = s;
                            bestDistance = d;
                        }
                    }
                }
            }

            if (best >= 0) {
                u.targetLayer = (byte) best;
            } else if (u.targetLayer != 7) {
                u.targetLayer = 6;
            }
        }
    }

    /**
     * Ends the round as lost when no egg is left in the nest, carried or dropped.
     */
    void checkEggs() {
        // Only a running round can be lost here, so a result already decided is kept.
        if (gameState == 0 && eggsLeft() == 0) {
            gameState = 3;
            hud.onRoundEnd();
        }
    }

    int eggsLeft() {
        int left = 0;
        for (int s = 0; s < 6; s++) {
            synchronized (eggLocks[s]) {
                // States 1 (nest), 2 (carried) and 3 (dropped) count; 0 and 4 do not.
                if (eggStates[s] >= IN_NEST && eggStates[s] <= 3) {
                    left++;
                }
            }
        }

        return left;
    }

    /**
     * Hands the end of the round to the event thread; it may be called on the unit-update path.
     */
    void onRoundEnd() {
        // startLevel clears ending, so each round dispatches endToken once.
        if (!ending) {
            ending = true;
            app.dispatch(17, endToken);
        }
    }

    /**
     * 2..6: one more than the stars, 1 to 5 by the share of eggs kept.
     */
    int rating() {
        // With 3 eggs and 2 left, 10 / 3 = 3 and the rating is 4; all kept gives 5, rating 6; none
        // gives 0, raised to 1, rating 2. Eggs added by item 7 can push the share above 5, which
        // is clamped.
        int stars = 5 * eggsLeft() / Math.max(1, eggCount);
        return (stars < 1 ? 1 : stars > 5 ? 5 : stars) + 1;
    }

    Mover createMover() {
        // Kind 1 (gold when picked up) when randomInt(100) is below 50 + slotValue(16), else kind
        // 2 (an item).
        return new Mover((byte) (GameApp.randomInt(100) < 50 + slotValue(16) ? 1 : 2), this);
    }

    Image moverImage(int kind) {
        // Kind 0, kind 1 and any other kind map to the three images the constructor loads.
        return moverImages[kind == 0 ? 0 : kind == 1 ? 1 : 2];
    }

    /**
     * What slot id does at its level in the save state (the value its description names); skills
     * (type 2) are always at work.
     */
    static int slotValue(int id) {
        // Reads the slot's value field, which must hold an Integer.
        return ((Integer) GameApp.saveState.slots[id].value).intValue();
    }

    // ---- The battle clock ----

    /**
     * One 30-ms tick: animations, mana, timers, waves, the dragons' shots and the units' steps, and
     * the win when the last wave is beaten with eggs left.
     */
    void step() {
        // Nothing moves once the round is decided.
        if (gameState != 0) {
            return;
        }

        clock += TICK;
        // At 190 ms of a 200 ms frame, +30 gives 220, so the loop moves on and leaves 20 ms in the
        // next frame; the modulo wraps back to frame 0.
        for (int row = 0; row < 44; row++) {
            int[] at = frameIndices[row];
            if (at != null && frameData[row] != null) {
                at[0] += TICK;
                while (at[0] >= frameData[row][at[1]][2]) {
                    at[0] -= frameData[row][at[1]][2];
                    at[1] = (at[1] + 1) % frameData[row].length;
                }
            }
        }

        // Per 30 ms tick mana grows by 30 * (100 + slotValue(5)) / 100 thousandths; at 20 that is
        // 36, or 1.2 mana a second, up to the cap of slotValue(17).
        mana = Math.min(slotValue(17) * 1000, mana + TICK * (100 + slotValue(5)) / 100);
        for (int i = 0; i < pocketCooldowns.length; i++) {
            pocketCooldowns[i] = Math.max(0, pocketCooldowns[i] - TICK);
        }

        // The timer counts down only while positive, and the tick on which it reaches 0 restores
        // every unit's initialSpeed.
        if (slowTimer > 0 && (slowTimer -= TICK) <= 0) {
            for (int i = 0; i < units.size(); i++) {
                Unit u = (Unit) units.elementAt(i);
                u.speed = u.initialSpeed;
            }
        }

        // Spawning comes before firing, so a new unit can be shot on its first tick.
        spawnWaves();
        int percent = slotValue(19);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                Tower t = towers[x][y];
                if (t != null) {
                    // Each dragon fires at the unit list with a damage taken from its type's table
                    // at its level and scaled by slotValue(19).
                    t.fire(units, 0, damageTable(t.towerType)[t.level] * (percent - 100) / 100);
                }
            }
        }

        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            u.update();
            // A frozen unit counts its timer down; a missing entry or one tick or less left
            // unfreezes it.
            if (u.frozen) {
                Integer left = (Integer) freezeTimers.get(u);
                if (left == null || left.intValue() <= TICK) {
                    freezeTimers.remove(u);
                    u.frozen = false;
                } else {
                    freezeTimers.put(u, new Integer(left.intValue() - TICK));
                }
            } else if (u.state == 0 && u.gridX == trapX && u.gridY == trapY) {
                freeze(u, 1000 * slotValue(6));
                trapX = -1;
            }
        }

        // Runs backwards so a removal does not skip the next unit; units in state 2 or 4 leave the
        // list together with their freeze entry.
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit u = (Unit) units.elementAt(i);
            if (u.state == 2 || u.state == 4) {
                units.removeElementAt(i);
                freezeTimers.remove(u);
            }
        }

        // Decided only when every wave has spawned and no unit is left: won with any egg left,
        // otherwise lost as state 3.
        if (gameState == 0 && waveIndex >= waves.length && units.size() == 0) {
            gameState = eggsLeft() > 0 ? 1 : 3;
            hud.onRoundEnd();
        }
    }

    private void spawnWaves() {
        // Short-circuit: once every wave is out, the timer is no longer decremented.
        if (waveIndex >= waves.length || (spawnTimer -= TICK) > 0) {
            return;
        }

        int[] wave = waves[waveIndex];
        // Pair unitIndex of the wave: kind at 1 + 2 * unitIndex, tier right after it.
        byte kind = (byte) wave[1 + 2 * unitIndex];
        byte tier = (byte) wave[2 + 2 * unitIndex];
        // The first unit of a wave announces it, e.g. "Fala 2 z 5".
        if (unitIndex == 0) {
            message(kind, "Fala " + (waveIndex + 1) + " z " + waves.length);
        }

        // Tier 4 is the boss: its warning shows, and its tutorial (12 while item slot 0's count is
        // 0, else 11) opens unless option17 is set or a popup is already open.
        if (tier == 4) {
            message(kind, "Uwaga! Szef!");
            if (!GameApp.saveState.option17 && popup == null) {
                showTutorial(GameApp.saveState.slots[0].count == 0 ? 12 : 11);
            }
        }

        Unit u = new Unit(kind, tier, this);
        // Spawn cells are used in turn: with three cells, the fourth unit starts on the first
        // again.
        int cell = spawns[spawnCounter++ % spawns.length];
        int x = cell / 12;
        int y = cell % 12;
        // Units walk in from the border their spawn cell lies on.
        u.direction = (byte) (x == 0 ? 3 : x == 15 ? 2 : y == 0 ? 1 : 0);
        u.setCell(x, y);
        // slotValue(8) raises the meat the unit gives by that many percent.
        u.meat = u.meat * (100 + slotValue(8)) / 100;
        units.addElement(u);
        // A wave holds (length - 1) / 2 units. After its last one, e.g. the third of a length-7
        // wave (3 * 2 + 1 >= 7), the next wave's delay starts; otherwise the next unit follows
        // after SPAWN_GAP.
        if (++unitIndex * 2 + 1 >= wave.length) {
            unitIndex = 0;
            waveIndex++;
            spawnTimer = waveIndex < waves.length ? waves[waveIndex][0] : 0;
        } else {
            spawnTimer = SPAWN_GAP;
        }
    }

    private void message(byte kind, String caption) {
        // Locks the queue, which the painting side also reads.
        synchronized (messages.queue) {
            messages.queue.addElement(Effect.create(screen, (byte) 3, 288, new Object[]{this, new Byte(kind), caption}));
        }
    }

    private void freeze(Unit u, int millis) {
        // A second freeze replaces the remaining time instead of adding to it.
        u.frozen = true;
        freezeTimers.put(u, new Integer(millis));
    }

    // ---- The player's options ----

    /**
     * Places a dragon of the type on the selected field, paid in meat.
     */
    boolean place(int type) {
        synchronized (lock) {
            int cost = TOWER_COST[type];
            // Fails with no selected field, with a dragon selected, on an occupied cell or without
            // enough meat; nothing is charged then.
            if (selX < 0 || selTower || towers[selX][selY] != null || meat < cost) {
                return false;
            }

            Tower t = new Tower((byte) type, this);
            // Cell (2, 3) gives world centre (320, 448) and screen centre (45, 63).
            t.posX = selX * 128 + 64;
            t.posY = selY * 128 + 64;
            t.drawX = selX * 18 + 9;
            t.drawY = selY * 18 + 9;
            // A hill raises the range before slotValue(3)'s percent bonus is applied.
            if (tiles[selX][selY] == HILL) {
                t.updateRange(true);
            }

            t.range = t.range * (100 + slotValue(3)) / 100;
            // rangeSquared serves distance checks without a square root; screenRange scales 128
            // world units to 18 px, so range 256 draws a 36 px circle.
            t.rangeSquared = t.range * t.range;
            t.screenRange = t.range * 18 / 128;
            t.meatPaid = cost;
            towers[selX][selY] = t;
            meat -= cost;
            meatText = GameApp.formatMeat(meat);
            // Placing clears the selection, so the column goes back to the pockets.
            selX = -1;
            return true;
        }
    }

    boolean upgrade() {
        synchronized (lock) {
            Tower t = selX < 0 || !selTower ? null : towers[selX][selY];
            // Costs are indexed by the current level, checked before setLevel raises it.
            if (t == null || t.level >= t.maxLevel || meat < UPGRADE_COST[t.towerType][t.level]) {
                return false;
            }

            int cost = UPGRADE_COST[t.towerType][t.level];
            t.setLevel(t.level + 1);
            // meatPaid grows with each upgrade, so selling refunds a share of the upgrades as
            // well.
            t.meatPaid += cost;
            meat -= cost;
            meatText = GameApp.formatMeat(meat);
            return true;
        }
    }

    /**
     * Sells the selected dragon for a part of the meat paid for it (Handel smokami raises it).
     */
    boolean sell() {
        synchronized (lock) {
            Tower t = selX < 0 || !selTower ? null : towers[selX][selY];
            if (t == null) {
                return false;
            }

            towers[selX][selY] = null;
            // The refund is slotValue(18) percent of all meat paid: 90 paid at 50 gives 45.
            meat += t.meatPaid * slotValue(18) / 100;
            meatText = GameApp.formatMeat(meat);
            selX = -1;
            return true;
        }
    }

    /**
     * Uses pocket i: an item costs one of its count, a power its mana; both then cool down.
     */
    boolean usePocket(int i) {
        synchronized (lock) {
            // A row past the pockets counts as empty.
            Item item = i < pockets.length ? pockets[i] : null;
            if (item == null || pocketCooldowns[i] > 0 || gameState != 0) {
                return false;
            }

            // Only powers (type 1, id 9..13) cost mana; id 9 costs 40 * 1000 thousandths.
            int cost = item.type == 1 && item.id >= 9 ? POWER_MANA[item.id - 9] * 1000 : 0;
            // A power not owned yet (level 0) does nothing.
            if (item.type == 0 ? item.count <= 0 : item.type != 1 || item.level == 0 || mana < cost) {
                return false;
            }

            // The effect's strength is the slot's value at its owned level.
            int value = slotValue(item.id);
            // Found once before the switch; ids 0, 12 and 13 fail without a walking, living unit.
            Unit lead = leadingUnit();
            switch (item.id) {
                case 0:
                    if (lead == null) {
                        return false;
                    }

                    // Every unit within 192 world units (one and a half cells) of the leader on
                    // both axes is hurt.
                    hurtNear(lead.pixelX, lead.pixelY, 192, value);
                    break;
                case 1:
                    // Adds value whole points of mana, capped as regeneration is.
                    mana = Math.min(slotValue(17) * 1000, mana + value * 1000);
                    break;
                case 2:
                    meat += value;
                    meatText = GameApp.formatMeat(meat);
                    break;
                case 6:
                    // Lays the trap on the first cell at nest distance 2, scanning column by
                    // column; the break ends the row loop and trapX >= 0 ends the column loop.
                    trapX = -1;
                    for (int x = 0; x < 16 && trapX < 0; x++) {
                        for (int y = 0; y < 12; y++) {
                            if (nestDist[x][y] == 2) {
                                trapX = x;
                                trapY = y;
                                break;
                            }
                        }
                    }

                    break;
                case 7:
                    // Fails, at no charge, when all six slots are in the nest, carried or dropped.
                    if (!addEgg()) {
                        return false;
                    }

                    break;
                case 9:
                    for (int k = 0; k < units.size(); k++) {
                        Unit u = (Unit) units.elementAt(k);
                        if (u.state == 0) {
                            // Freezes only walking units, for value seconds.
                            freeze(u, value * 1000);
                        }
                    }

                    break;
                case 10:
                    for (int k = 0; k < units.size(); k++) {
                        Unit u = (Unit) units.elementAt(k);
                        // Each unit's speed becomes initialSpeed scaled by (100 + value) percent
                        // until step restores it after SLOW_TIME.
                        u.speed = u.initialSpeed * (100 + value) / 100;
                    }

                    slowTimer = SLOW_TIME;
                    break;
                case 11:
                    for (int k = 0; k < units.size(); k++) {
                        // pushBack skips units that are not walking toward the nest on the path
                        // layer.
                        pushBack((Unit) units.elementAt(k), value);
                    }

                    break;
                case 12:
                    if (lead == null) {
                        return false;
                    }

                    hurt(lead, value);
                    break;
                case 13:
                    if (lead == null) {
                        return false;
                    }

                    // Hurts units within 64 world units, half a cell, of the centre of the
                    // leader's cell.
                    hurtNear(lead.gridX * 128 + 64, lead.gridY * 128 + 64, 64, value);
                    break;
                // Other ids do nothing and are not charged.
                default:
                    return false;
            }

            // Charged only after the effect worked: an item loses one of its count, a power its
            // mana.
            if (item.type == 0) {
                item.count--;
                item.label = String.valueOf(item.count);
            } else {
                mana -= cost;
            }

            // A power at slotValue(14) 25 waits 12000 * 75 / 100 = 9000 ms.
            pocketCooldowns[i] = (item.type == 0 ? ITEM_COOLDOWN : POWER_COOLDOWN) * (100 - slotValue(14)) / 100;
            return true;
        }
    }

    private boolean addEgg() {
        // The first slot that is absent or carried off is reused; its state is set before its
        // number joins nestEggs.
        for (int s = 0; s < 6; s++) {
            synchronized (eggLocks[s]) {
                if (eggStates[s] == ABSENT || eggStates[s] == 4) {
                    eggStates[s] = IN_NEST;
                    synchronized (nestEggs) {
                        nestEggs.addElement(new Byte((byte) s));
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The walking unit nearest to the nest.
     */
    private Unit leadingUnit() {
        Unit lead = null;
        int best = Integer.MAX_VALUE;
        for (int k = 0; k < units.size(); k++) {
            Unit u = (Unit) units.elementAt(k);
            // The lowest nestDist wins, and a tie keeps the unit earlier in the list; dead or
            // non-walking units are skipped.
            if (u.state == 0 && u.health > 0 && nestDist[u.gridX][u.gridY] < best) {
                best = nestDist[u.gridX][u.gridY];
                lead = u;
            }
        }

        return lead;
    }

    private void hurtNear(int px, int py, int radius, int damage) {
        for (int k = 0; k < units.size(); k++) {
            Unit u = (Unit) units.elementAt(k);
            // The area is a square, not a circle: the distance on each axis must be within radius.
            if (Math.abs(u.pixelX - px) <= radius && Math.abs(u.pixelY - py) <= radius) {
                hurt(u, damage);
            }
        }
    }

    private void hurt(Unit u, int damage) {
        // Locked on the unit; only a walking, living unit is hurt, and health stops at 0.
        synchronized (u) {
            if (u.state == 0 && u.health > 0) {
                u.health = Math.max(0, u.health - damage);
            }
        }
    }

    /**
     * Moves a unit on its way to the nest some cells back along the path.
     */
    private void pushBack(Unit u, int cells) {
        // Only walking units without an egg on the path layer (6) are pushed.
        if (u.state != 0 || u.egg != 127 || u.targetLayer != 6) {
            return;
        }

        int x = u.gridX;
        int y = u.gridY;
        for (int n = 0; n < cells; n++) {
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d];
                int ny = y + DY[d];
                // Each step takes the first neighbour, in up, down, left, right order, exactly one
                // step farther from the nest; with none, the unit stays put for that step. Value 2
                // from distance 5 ends at 7.
                if (nx >= 0 && ny >= 0 && nx < 16 && ny < 12 && nestDist[nx][ny] == nestDist[x][y] + 1) {
                    x = nx;
                    y = ny;
                    break;
                }
            }
        }

        // The unit faces the first way to the nest from its new cell.
        u.direction = nestExits[x][y][0];
        u.setCell(x, y);
    }

    /**
     * A tap (or fire) on board cell (x, y): picks up a drop there, or selects a dragon field or a
     * dragon, or asks to unlock a blocked field.
     */
    void select(int x, int y) {
        boolean ask = false;
        synchronized (lock) {
            // A drop near the cell's centre is picked up instead of selecting anything.
            if (pickUp(x * 18 + 9, y * 18 + 9)) {
                return;
            }

            int t = tiles[x][y];
            if (towers[x][y] != null) {
                selX = x;
                selY = y;
                selTower = true;
            } else if (t == FIELD || t == HILL) {
                selX = x;
                selY = y;
                selTower = false;
                Tutorial tut = popup;
                // A level-1 tutorial moves to its step 1 when a field is selected.
                if (tut != null && tut.level == 1) {
                    tut.selectIndex(1);
                }
            } else if (t == BLOCKED) {
                selX = -1;
                unlockX = x;
                unlockY = y;
                ask = true;
            } else {
                selX = -1;
            }
        }

        // The dialog is set up outside the lock; onDialogResult handles the choice.
        if (ask) {
            screen.setMenuAndWait(app.menu = Dialog.create(screen, app.dialogId = 1, "To pole jest zablokowane. Odblokowa\u0107 je dla smok\u00f3w?", Dialog.BUTTON_YES_NO));
        }
    }

    /**
     * Picks up the drop under (sx, sy), into the save state: gold, or one of an item.
     */
    private boolean pickUp(int sx, int sy) {
        // Locked on the drop list, which painting locks as well.
        synchronized (extraMovers) {
            for (int i = 0; i < extraMovers.size(); i++) {
                Mover m = (Mover) extraMovers.elementAt(i);
                // A drop counts within 12 px on both axes; only the first such drop is taken.
                if (Math.abs(m.x - sx) <= 12 && Math.abs(m.y - sy) <= 12) {
                    extraMovers.removeElementAt(i);
                    if (m.kind == 1) {
                        // Kind 1 adds its value to gold; other kinds add one of item slots[value],
                        // at most 99.
                        GameApp.saveState.gold += m.value;
                    } else {
                        Item item = GameApp.saveState.slots[m.value];
                        item.count = Math.min(99, item.count + 1);
                        item.label = String.valueOf(item.count);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Option row i of the column at the right: a dragon type, upgrade or sell, or a pocket.
     */
    void option(int i) {
        boolean placed = false;
        synchronized (lock) {
            // With a field selected, rows below the number of offered types place a dragon and row
            // 5 cancels.
            if (selX >= 0 && !selTower) {
                if (i < towerTypes.length) {
                    placed = place(towerTypes[i]);
                } else if (i == 5) {
                    selX = -1;
                }
            } else if (selX >= 0) {
                if (i == 0) {
                    upgrade();
                } else if (i == 1) {
                    sell();
                } else if (i == 5) {
                    selX = -1;
                }
            } else {
                // Without a selection each row uses the pocket of the same index.
                usePocket(i);
            }

            Tutorial tut = popup;
            // Only a successful placement moves a level-1 tutorial on to step 2.
            if (placed && tut != null && tut.level == 1) {
                tut.selectIndex(2);
            }
        }
    }

    // ---- Input ----

    public boolean onKey(int type, int key) {
        // Any tutorial other than level 1 takes every key.
        Tutorial tut = popup;
        if (tut != null && tut.level != 1) {
            tut.onKey(type, key);
            return false;
        }

        // Key events of type 1 are ignored; moves react to the others, fire only to type 0.
        if (type == 1) {
            return false;
        }

        cursorShown = true;
        switch (key) {
            case -1:
                cursorY = Math.max(0, cursorY - 1);
                break;
            case -2:
                // In the column the cursor stops at row 5, on the board at row 11.
                cursorY = Math.min(cursorX == 16 ? 5 : 11, cursorY + 1);
                break;
            case -3:
                cursorX = Math.max(0, cursorX - 1);
                break;
            case -4:
                cursorX = Math.min(16, cursorX + 1);
                // Entering the column clamps the row to its six entries.
                if (cursorX == 16) {
                    cursorY = Math.min(cursorY, 5);
                }

                break;
            case -5:
                if (type == 0) {
                    if (cursorX == 16) {
                        option(cursorY);
                    } else {
                        select(cursorX, cursorY);
                    }
                }

                break;
            case -6:
                // Pausing also opens the bar, and resuming closes it.
                paused = !paused;
                barShown = paused;
                break;
            case -7:
                speed = speed == 1 ? 2 : 1;
                break;
        }

        return false;
    }

    public boolean onPointer(int type, int x, int y) {
        Tutorial tut = popup;
        // A level-1 tutorial takes only taps in the lower left (x < 140, y >= 130), passed on
        // relative to the popup; others go to the board.
        if (tut != null && (tut.level != 1 || x < 140 && y >= 130)) {
            tut.onPointer(type, x - tut.posX, y - tut.posY);
            return false;
        }

        // A press (type 0) only records state; actions happen on the release (type 2).
        if (type == 0) {
            barAtPress = barShown;
            holdStart = y >= 216 ? GameApp.currentTime() : 0;
            return false;
        }

        if (type != 2) {
            return false;
        }

        holdStart = 0;
        if (y >= 216) {
            // A button works only if the bar was already up at the press, so lifting the finger
            // after the opening hold does nothing.
            if (barAtPress && barShown) {
                // Thirds of the 320 px bar: pause, speed, close; changing speed closes the bar
                // unless the game is paused.
                if (x < 107) {
                    paused = !paused;
                } else if (x < 214) {
                    speed = speed == 1 ? 2 : 1;
                    barShown = paused;
                } else {
                    barShown = false;
                }
            }
        } else if (x >= 288) {
            // The column's rows are 36 px high; y below 216 gives rows 0..5.
            option(y / 36);
        } else {
            synchronized (lock) {
                // Drops are checked at the exact tapped pixel before the cell is selected.
                if (pickUp(x, y)) {
                    return false;
                }
            }

            select(x / 18, y / 18);
        }

        return false;
    }

    public void onDialogResult(Object dialog) {
        Dialog d = app.menu;
        // Only the unlock dialog (type 1) is handled here.
        if (d == null || d.type != 1) {
            return;
        }

        // Selection 0 sends the unlock SMS; any other choice closes the dialog.
        if (d.getSelection() == 0) {
            app.sendSms("Odblokowuj\u0119 pole...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#UNLOCKFIELD" + app.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
        } else {
            app.menu = null;
            screen.setMenuAndWait(null);
        }
    }

    /**
     * The answer of the blocked field's SMS: only a sent one unlocks it.
     */
    public void onFocus(boolean sent) {
        app.menu = null;
        // Only a sent SMS with a pending cell turns that cell into FIELD; the pending cell is
        // cleared either way.
        if (sent && unlockX >= 0) {
            synchronized (lock) {
                tiles[unlockX][unlockY] = FIELD;
            }
        }

        unlockX = -1;
    }

    public boolean acceptRefresh(Object token) {
        // The token onRoundEnd dispatched.
        if (token == endToken) {
            finish();
            return true;
        }

        if (token == Tutorial.finishEvent) {
            Tutorial tut = popup;
            if (tut != null) {
                tut.startMove(false, 0);
            }

            return true;
        }

        if (token == Tutorial.closedEvent) {
            Tutorial closing;
            // The popup is taken and marked seen under lock; closing level 12 also grants two of
            // item 0.
            synchronized (lock) {
                closing = popup;
                popup = null;
                if (closing != null) {
                    seen(closing.level);
                    if (closing.level == 12) {
                        givePocket(0, 2);
                    }
                }
            }

            // The save state, with the seen flag and any gift, is written as record 0 before the
            // next tutorial opens.
            app.saveRecord(0);
            if (closing != null) {
                // Released outside the lock.
                closing.release();
            }

            nextTutorial();
            return true;
        }

        boolean consumed = super.acceptRefresh(token);
        // The first ordinary refresh starts the battle clock and the first tutorial.
        if (token == refreshToken && !started) {
            started = true;
            nextTutorial();
        }

        return consumed;
    }

    /**
     * Adds n of item id to the save state and puts it in a free pocket if no pocket holds it.
     */
    private void givePocket(int id, int n) {
        Item item = GameApp.saveState.slots[id];
        item.count = Math.min(99, item.count + n);
        item.label = String.valueOf(item.count);
        int free = -1;
        // Scanning from the end leaves free at the lowest empty pocket; a pocket already holding
        // the item ends the search, with the count already added.
        for (int i = pockets.length - 1; i >= 0; i--) {
            if (pockets[i] == item) {
                return;
            }

            if (pockets[i] == null) {
                free = i;
            }
        }

        if (free >= 0) {
            pockets[free] = item;
            // The save state's active slots change too, so they match the pockets.
            GameApp.saveState.activeSlots[free] = item;
        }
    }

    /**
     * The round is over: its result goes to the map, which opens.
     */
    private void finish() {
        Object[] result;
        synchronized (lock) {
            // {0 won or 1 lost, the rating (2..6) or 2 on a loss, stage, mission}, read under
            // lock.
            result = new Object[]{new Byte((byte) (gameState == 1 ? 0 : 1)), new Byte((byte) (gameState == 1 ? rating() : 2)), new Integer(stage), new Integer(mission)};
        }

        // An open dialog is closed before leaving the battle.
        if (screen.hasMenu()) {
            screen.setMenuAndWait(null);
        }

        app.menu = null;
        app.battleResult = result;
        // Mode 3, then state 101; the result travels in app.battleResult.
        app.setMode(3);
        screen.pendingDirection = 0;
        app.enterState(101);
    }

    // ---- Tutorials ----

    private void nextTutorial() {
        synchronized (lock) {
            // Stops at the first unseen tutorial of the level's list, since showTutorial sets
            // popup.
            for (int i = 0; i < tutorials.length && popup == null; i++) {
                if (!seen(tutorials[i], false)) {
                    showTutorial(tutorials[i]);
                }
            }
        }
    }

    private void showTutorial(int level) {
        Tutorial tut = new Tutorial(screen, 0, new Integer(level), (byte) 1);
        // Once popup is set, update stops stepping until the tutorial closes.
        tut.startMove(true, 140);
        popup = tut;
    }

    private void seen(int level) {
        seen(level, true);
    }

    /**
     * The "seen" flag of battle tutorial `level` (the spare options of the save state); set marks it.
     */
    private static boolean seen(int level, boolean set) {
        SaveState s = GameApp.saveState;
        // Levels 1..6 and 10 have their own flags; 11, 12 and any other level share option17,
        // which spawnWaves also checks before the boss tutorial.
        switch (level) {
            case 1:
                // Setting returns true, the value of the assignment.
                return set ? s.option08 = true : s.option08;
            case 2:
                return set ? s.option09 = true : s.option09;
            case 3:
                return set ? s.option10 = true : s.option10;
            case 4:
                return set ? s.option11 = true : s.option11;
            case 5:
                return set ? s.option12 = true : s.option12;
            case 6:
                return set ? s.option13 = true : s.option13;
            case 10:
                return set ? s.option16 = true : s.option16;
            default:
                return set ? s.option17 = true : s.option17;
        }
    }

    // ---- The battle record ----

    /**
     * Writes the battle in progress (record 3): the level, meat, mana, clock and waves, the tiles,
     * the eggs, the dragons as Tower.read reads them, the units, the pockets and the drops.
     */
    void save() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (lock) {
            // Thirteen header values of 4 bytes each, after a leading 0 byte that restore checks.
            int[] values = new int[]{stage, mission, meat, mana, clock, waveIndex, unitIndex, spawnTimer, spawnCounter, slowTimer, trapX, trapY, eggCount};
            GameApp.writeValue(out, 0, 1);
            for (int i = 0; i < values.length; i++) {
                GameApp.writeValue(out, values[i], 4);
            }

            // Tiles are saved column by column, one byte each, 192 in all, so fields unlocked
            // during play are kept.
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 12; y++) {
                    GameApp.writeValue(out, tiles[x][y], 1);
                }
            }

            for (int s = 0; s < 6; s++) {
                GameApp.writeValue(out, eggStates[s], 1);
                Mover m = eggMovers[s];
                // A dropped egg also saves its mover, from which restore rebuilds the egg's layer
                // grid.
                if (eggStates[s] == 3 && m != null) {
                    writeMover(out, m);
                }
            }

            synchronized (nestEggs) {
                GameApp.writeValue(out, nestEggs.size(), 1);
                for (int i = 0; i < nestEggs.size(); i++) {
                    GameApp.writeValue(out, ((Byte) nestEggs.elementAt(i)).byteValue(), 1);
                }
            }

            // All 192 cells are written, empty ones as a single byte 1.
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 12; y++) {
                    writeTower(out, towers[x][y]);
                }
            }

            GameApp.writeValue(out, units.size(), 4);
            for (int i = 0; i < units.size(); i++) {
                Unit u = (Unit) units.elementAt(i);
                u.save(out);
                Integer left = (Integer) freezeTimers.get(u);
                // Each unit is followed by its remaining frozen ms, 0 when it is not frozen.
                GameApp.writeValue(out, left == null ? 0 : left.intValue(), 4);
            }

            GameApp.writeValue(out, pockets.length, 1);
            for (int i = 0; i < pockets.length; i++) {
                // 255 marks an empty pocket; restore turns any id of 20 or more into null.
                GameApp.writeValue(out, pockets[i] == null ? 255 : pockets[i].id, 1);
                GameApp.writeValue(out, pocketCooldowns[i], 4);
            }

            synchronized (extraMovers) {
                GameApp.writeValue(out, extraMovers.size(), 1);
                for (int i = 0; i < extraMovers.size(); i++) {
                    Mover m = (Mover) extraMovers.elementAt(i);
                    // Each drop's kind byte comes before its 20 mover bytes.
                    GameApp.writeValue(out, m.kind, 1);
                    writeMover(out, m);
                }
            }
        }

        // The record is written after the lock is released.
        GameApp.writeRecord(3, out.toByteArray());
    }

    private static void writeMover(ByteArrayOutputStream out, Mover m) {
        // Five 4-byte values, read back by readMover in the same order.
        int[] values = new int[]{m.pixelX, m.pixelY, m.gridX, m.gridY, m.value};
        for (int i = 0; i < values.length; i++) {
            GameApp.writeValue(out, values[i], 4);
        }
    }

    private static Mover readMover(ByteArrayInputStream in, byte kind, Board board) {
        Mover m = new Mover(kind, board);
        // The four coordinates go to start in the order they were written.
        m.start((int) GameApp.readValue(in, 4), (int) GameApp.readValue(in, 4), (int) GameApp.readValue(in, 4), (int) GameApp.readValue(in, 4));
        m.value = (int) GameApp.readValue(in, 4);
        return m;
    }

    /**
     * A dragon in exactly the layout Tower.read reads; 1 for an empty cell.
     */
    private static void writeTower(ByteArrayOutputStream out, Tower t) {
        if (t == null) {
            GameApp.writeValue(out, 1, 1);
            return;
        }

        // 0 marks a dragon; its fields follow in the fixed order and widths Tower.read expects, so
        // any change here must match it.
        GameApp.writeValue(out, 0, 1);
        GameApp.writeValue(out, t.towerType, 1);
        GameApp.writeValue(out, t.level, 4);
        GameApp.writeValue(out, 0, 8);
        GameApp.writeValue(out, t.range, 4);
        GameApp.writeValue(out, t.rangeSquared, 4);
        GameApp.writeValue(out, t.rangeLevel, 1);
        int[] values = new int[]{t.screenRange, t.cooldown, t.posX, t.posY, t.drawX, t.drawY, t.meatPaid, t.armorValue};
        for (int i = 0; i < values.length; i++) {
            GameApp.writeValue(out, values[i], 4);
        }

        GameApp.writeValue(out, t.facing, 1);
        values = new int[]{t.offsetX, t.offsetY, t.anchorX, t.anchorY, t.transform, t.frameWidth};
        for (int i = 0; i < values.length; i++) {
            GameApp.writeValue(out, values[i], 4);
        }
    }

    /**
     * Restores a battle written by save(); false when the record is damaged.
     */
    boolean restore(byte[] record) {
        ByteArrayInputStream in = new ByteArrayInputStream(record);
        try {
            // Only records that begin with 0 are read.
            if (GameApp.readValue(in, 1) != 0) {
                return false;
            }

            int[] v = new int[13];
            for (int i = 0; i < v.length; i++) {
                v[i] = (int) GameApp.readValue(in, 4);
            }

            // startLevel rebuilds map, paths and offered types and resets the rest, which the
            // record then overwrites.
            startLevel(v[0], v[1]);
            synchronized (lock) {
                meat = v[2];
                meatText = GameApp.formatMeat(meat);
                mana = v[3];
                clock = v[4];
                waveIndex = v[5];
                unitIndex = v[6];
                spawnTimer = v[7];
                spawnCounter = v[8];
                slowTimer = v[9];
                trapX = v[10];
                trapY = v[11];
                eggCount = v[12];
                // The restored tiles replace the level's, keeping fields unlocked before the save.
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 12; y++) {
                        tiles[x][y] = (int) GameApp.readValue(in, 1);
                    }
                }

                for (int s = 0; s < 6; s++) {
                    eggStates[s] = (byte) GameApp.readValue(in, 1);
                    if (eggStates[s] == 3) {
                        // A dropped egg gets a fresh walkable grid filled from its cell, so
                        // rebuildLayers can lead units to it again.
                        Mover m = readMover(in, (byte) 0, this);
                        layerGrids[s] = walkableGrid();
                        fillGrid(layerGrids[s], m.gridX, m.gridY);
                        eggMovers[s] = m;
                    }
                }

                nestEggs.removeAllElements();
                for (int n = (int) GameApp.readValue(in, 1); n > 0; n--) {
                    nestEggs.addElement(new Byte((byte) GameApp.readValue(in, 1)));
                }

                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 12; y++) {
                        towers[x][y] = Tower.read(in, this);
                    }
                }

                for (int n = (int) GameApp.readValue(in, 4); n > 0; n--) {
                    Unit u = Unit.load(in, this);
                    // A unit that cannot be read aborts the restore through the catch below.
                    if (u == null) {
                        throw new IllegalStateException("unit");
                    }

                    int left = (int) GameApp.readValue(in, 4);
                    if (left > 0) {
                        freezeTimers.put(u, new Integer(left));
                    }

                    units.addElement(u);
                }

                pockets = new Item[(int) GameApp.readValue(in, 1)];
                pocketCooldowns = new int[pockets.length];
                // The active slots become the pockets read, in an array as long as the larger of
                // both counts.
                Item[] active = new Item[Math.max(pockets.length, GameApp.saveState.activeSlots.length)];
                for (int i = 0; i < pockets.length; i++) {
                    int id = (int) GameApp.readValue(in, 1);
                    pockets[i] = id < 20 ? GameApp.saveState.slots[id] : null;
                    active[i] = pockets[i];
                    pocketCooldowns[i] = (int) GameApp.readValue(in, 4);
                }

                GameApp.saveState.activeSlots = active;
                for (int n = (int) GameApp.readValue(in, 1); n > 0; n--) {
                    extraMovers.addElement(readMover(in, (byte) GameApp.readValue(in, 1), this));
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Drawing ----

    public boolean update() {
        long now = localTime;
        // dt is held within 0..200 ms, so a long stall counts as 200.
        int dt = (int) Math.max(0, Math.min(200, now - lastTime));
        lastTime = now;
        long hold = holdStart;
        // A press on the bottom strip held for 500 ms opens the bar.
        if (hold != 0 && GameApp.currentTime() - hold >= 500) {
            barShown = true;
            holdStart = 0;
        }

        synchronized (lock) {
            int frameDelta = 0;
            // Time runs only after the first refresh, unpaused, with no popup and while the round
            // runs.
            if (started && !paused && popup == null && gameState == 0) {
                frameDelta = dt * speed;
                stepBudget += frameDelta;
                // At speed 2 a 60 ms frame adds 120 ms, four steps. After the ninth step in one
                // frame the rest of the budget is dropped, so at most 270 ms of battle time runs
                // per frame. A popup opened by a step ends the loop.
                for (int n = 0; stepBudget >= TICK && popup == null; n++) {
                    stepBudget -= TICK;
                    step();
                    if (n == 8) {
                        stepBudget = 0;
                    }
                }
            }

            // Painting happens under the same lock, so it always sees a whole step.
            paintBoard(frameDelta);
            paintColumn();
            paintBottom();
            if (popup != null) {
                popup.dirty = true;
                popup.paint(frameTime, graphics);
            }
        }

        return true;
    }

    private void paintBoard(int frameDelta) {
        Graphics g = graphics;
        // The board is 16 * 18 by 12 * 18 px.
        g.setClip(0, 0, 288, 216);
        g.drawImage(background, 0, 0, 20);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                int t = tiles[x][y];
                if (t != SCENERY) {
                    // The last colour, for NEST, is used when no other listed code matches.
                    g.setColor(t == PATH || t == SPAWN ? 0xA08050 : t == FIELD ? 0x40A040 : t == HILL ? 0x206020 : t == BLOCKED ? 0x707070 : 0xE0C040);
                    g.fillRect(x * 18 + 1, y * 18 + 1, 16, 16);
                    if (t == BLOCKED) {
                        g.setColor(0x303030);
                        g.drawLine(x * 18 + 3, y * 18 + 3, x * 18 + 14, y * 18 + 14);
                        g.drawLine(x * 18 + 14, y * 18 + 3, x * 18 + 3, y * 18 + 14);
                    } else if (t == NEST) {
                        // A nest cell shows how many eggs lie in the nest.
                        text(g, String.valueOf(nestEggs.size()), x * 18 + 9, y * 18 + 2);
                    }
                }
            }
        }

        if (trapX >= 0) {
            g.setColor(0x000000);
            g.drawRect(trapX * 18 + 3, trapY * 18 + 3, 11, 11);
        }

        // Dragons are painted in two passes: layer 2 below eggs and units, layer 1 above them.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                if (towers[x][y] != null) {
                    towers[x][y].paint(g, 2, frameDelta);
                }
            }
        }

        for (int s = 0; s < 6; s++) {
            Mover m = eggMovers[s];
            if (m != null) {
                m.draw(g);
            }
        }

        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).draw(g);
        }

        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                if (towers[x][y] != null) {
                    towers[x][y].paint(g, 1, frameDelta);
                }
            }
        }

        synchronized (extraMovers) {
            for (int i = 0; i < extraMovers.size(); i++) {
                ((Mover) extraMovers.elementAt(i)).draw(g);
            }
        }

        if (selX >= 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(selX * 18, selY * 18, 17, 17);
            Tower t = towers[selX][selY];
            if (selTower && t != null) {
                // The selected dragon's range, a circle screenRange px around its centre.
                g.drawArc(t.drawX - t.screenRange, t.drawY - t.screenRange, 2 * t.screenRange, 2 * t.screenRange, 0, 360);
            }
        }

        if (cursorShown && cursorX < 16) {
            g.setColor(0xFFFF00);
            g.drawRect(cursorX * 18, cursorY * 18, 17, 17);
        }

        long now = GameApp.currentTime();
        // A caption stays 2000 ms; then the next queued one is taken.
        if (messages.current != null && now >= messageEnd) {
            messages.current = null;
        }

        if (messages.current == null && messages.advance()) {
            messageEnd = now + 2000;
        }

        if (messages.current != null) {
            messages.paint(g, 0);
        }

        if (paused) {
            text(g, "PAUZA", 144, 100);
        }

        // The clip is reset for the column and the bar.
        g.setClip(0, 0, 320, 240);
    }

    private void paintColumn() {
        Graphics g = graphics;
        g.setColor(0x202040);
        g.fillRect(288, 0, 32, 216);
        for (int i = 0; i < 6; i++) {
            String label = null;
            Image icon = null;
            int shade = 0;
            // The same three modes as option: offered types with their cost, the upgrade cost
            // ("max" at the top) and sell refund, or the pockets.
            if (selX >= 0 && !selTower) {
                if (i < towerTypes.length) {
                    icon = frameImages[5 + 2 * towerTypes[i]] == null ? null : frameImages[5 + 2 * towerTypes[i]][0];
                    label = String.valueOf(TOWER_COST[towerTypes[i]]);
                } else if (i == 5) {
                    label = "X";
                }
            } else if (selX >= 0) {
                Tower t = towers[selX][selY];
                if (i == 0 && t != null) {
                    label = t.level >= t.maxLevel ? "max" : "+" + UPGRADE_COST[t.towerType][t.level];
                } else if (i == 1 && t != null) {
                    label = "$" + t.meatPaid * slotValue(18) / 100;
                } else if (i == 5) {
                    label = "X";
                }
            } else if (i < pockets.length && pockets[i] != null) {
                Item item = pockets[i];
                icon = item.icon;
                // A power shows its mana cost, with its id clamped into POWER_MANA's range.
                label = item.type == 0 ? String.valueOf(item.count) : String.valueOf(POWER_MANA[Math.max(0, Math.min(4, item.id - 9))]);
                int full = item.type == 0 ? ITEM_COOLDOWN : POWER_COOLDOWN;
                // The dark bar grows with the cooldown left: 4000 of 8000 ms gives 18 px, drawn up
                // from the bottom and capped at 32.
                shade = 36 * pocketCooldowns[i] / full;
            }

            int y = i * 36;
            g.setColor(cursorShown && cursorX == 16 && cursorY == i ? 0xFFFF00 : 0x6060A0);
            g.drawRect(289, y + 1, 30, 33);
            if (icon != null) {
                g.setClip(290, y + 2, 29, 32);
                g.drawImage(icon, 290, y + 2, 20);
                g.setClip(0, 0, 320, 240);
            }

            if (shade > 0) {
                g.setColor(0x000000);
                g.fillRect(290, y + 2 + 32 - Math.min(32, shade), 29, Math.min(32, shade));
            }

            if (label != null) {
                text(g, label, 304, y + 18);
            }
        }
    }

    private void paintBottom() {
        Graphics g = graphics;
        g.setColor(barShown ? 0x402020 : 0x202020);
        g.fillRect(0, 216, 320, 24);
        if (barShown) {
            // The labels name the action a tap would take, e.g. "x1" while at double speed.
            text(g, paused ? "Graj" : "Pauza", 53, 220);
            text(g, speed == 1 ? "x2" : "x1", 160, 220);
            text(g, "Zamknij", 267, 220);
            return;
        }

        text(g, "Mi\u0119so " + meatText, 45, 220);
        text(g, "Jaja " + eggsLeft(), 130, 220);
        text(g, "Mana " + mana / 1000, 200, 220);
        // After the last wave the count stays at its total, e.g. 5/5.
        text(g, "Fala " + Math.min(waveIndex + 1, waves.length) + "/" + waves.length, 280, 220);
    }

    private void text(Graphics g, String s, int x, int y) {
        app.smallFont.drawString(g, s, x, y, 2);
    }

    public void release() {
        // The open tutorial is released together with the board.
        super.release();
        Tutorial tut = popup;
        if (tut != null) {
            tut.release();
        }
    }
}
