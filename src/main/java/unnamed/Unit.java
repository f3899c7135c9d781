/*
 * Simulates one unit that walks a 16 by 12 cell board, and handles drawing, saving and loading it.
 * The constructor takes speed, health, armor and meat from a stat table. Each tick, update() first
 * applies any state or layer change requested from outside. It then advances the unit in half-cell
 * steps, calling chooseDirection at each cell centre and setCell to turn cell and step progress
 * into board and screen coordinates. setState runs the side effects of a state change on the
 * shared Board, taking the per-egg lock around writes to egg data, and save and load write and
 * read the same fields in one fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class Unit{
    
    /**
     * Position on the board in units of 1/128 of a cell, so gridX << 7 is the cell's left edge;
     * setCell derives it from the cell, direction and progress.
     */
    public int pixelX;
    
    public int pixelY;
    
    /**
     * Screen position in pixels, scaled from pixelX and pixelY by setCell; draw places the sprite
     * and health bar relative to it.
     */
    public int screenX;
    
    public int screenY;
    
    /**
     * Cell the unit is in, written by setCell; during the final half step off the board it can lie
     * outside 0 to 15 and 0 to 11.
     */
    public int gridX;
    
    public int gridY;
    
    /**
     * Speed from the stat table for this kind and tier; it is not saved, because load rebuilds it
     * through the constructor.
     */
    public final int initialSpeed;
    
    /**
     * A step delay rather than a rate: update adds 61440 / speed to progress each tick, so a
     * larger value moves the unit more slowly.
     */
    public int speed;
    
    /**
     * While set, update skips movement (health is still checked first), and draw holds walking
     * frame 0 and, outside state 1, adds the frozen icon.
     */
    public boolean frozen;
    
    /**
     * Current hit points; once this is zero or below in state 0 or 3, update starts the death
     * sequence.
     */
    public int health;
    
    /**
     * Divisor for the health bar width in draw, so it must not be zero.
     */
    private int maxHealth;
    
    /**
     * Armor value from the stat table, saved and restored with the other stats.
     */
    public int armor;
    
    /**
     * 0 walking, 1 dying, 2 after the death animation, 3 walking off the board, 4 off the board;
     * update moves units only in 0 or 3 and animates only in 1.
     */
    public byte state;
    
    /**
     * Volatile, so a state set by another thread is seen by the next update, which applies it
     * through setState; setState writes it back, so the same request is not applied twice.
     */
    public volatile byte requestedState;
    
    /**
     * 0 moves up (y falls), 1 down, 2 left (x falls), 3 right; the value 4 appears only as a
     * previous direction that rules out no exit.
     */
    public byte direction;
    
    /**
     * Row of the stat table; tier 4 takes the default row, sets the board's gameState to 2 on
     * reaching the goal and gets a gold health bar.
     */
    public final byte tier;
    
    /**
     * Meat this unit adds to the board's total when it dies, rolled at random in the constructor.
     */
    public int meat;
    
    /**
     * Shared counter: while walking it runs 0 to 1023 across each half cell, and while dying it
     * times the death frames.
     */
    private int progress;
    
    /**
     * Current frame of the death strip in frameImages[43]; setState(1) resets it to 0.
     */
    private int animFrame;
    
    /**
     * Other threads write this field too, and update() copies it into layer each tick. Layer 6 is
     * the base path and layer 7 is the overlay path. Any other value is an egg index that uses
     * that egg's own direction grid.
     */
    public volatile byte targetLayer;
    
    /**
     * 127 means the unit holds no egg. Code that indexes eggLocks and eggStates by egg checks
     * for 127 first.
     */
    public byte egg;
    
    /**
     * Set when the unit stands on the goal tile of the base layer; saved as bit 4 of the flags
     * byte.
     */
    public boolean reachedGoal;
    
    /**
     * Layer this unit steers by; update copies targetLayer into it, and chooseDirection can drop
     * it back to 6 when an egg grid is gone.
     */
    private byte layer;
    
    /**
     * False in the half from the cell edge to its centre, true in the half from the centre to the
     * next edge; setCell picks its offset from this.
     */
    private boolean midStep;
    
    /**
     * Selects the stat table, the board configure call and the sprite sheet; the tables cover 1 to
     * 4 with any other value taking the last, while draw has sprites for 0 to 4.
     */
    private byte kind;
    
    /**
     * Scratch list of allowed exits for chooseDirection, emptied after each pick and written out
     * by save.
     */
    private Vector candidates;
    
    /**
     * Board shared with other units and threads, holding tiles, exit tables, egg data and images.
     */
    private Board world;
    
    /**
     * Fills speed, health, armor and meat from a table keyed by kind and tier. Any kind outside
     * 1 to 4 uses the last table, and any tier outside 0 to 3 uses the default row of its table.
     * The unit starts facing direction 3 on layer 6, with no egg. Each kind also makes one
     * configure call on the board, and load() runs it again because it goes through this
     * constructor.
     */
    public Unit(byte kind, byte tier, Board world){
        // Only the outer array is made here; draw reads spriteFrames[kind][frame], so a kind's row
        // must be set before a unit of that kind is drawn.
        if(world.spriteFrames == null){
            world.spriteFrames = new int[5][];
        }
        this.state = 0;
        this.requestedState = 0;
        this.world = world;
        // Capacity 3 fits a four-way cell once the reversing exit is excluded.
        this.candidates = new Vector(3);
        this.midStep = false;
        // Layer and target start equal, so the first update sees no layer change.
        this.layer = this.targetLayer = 6;
        this.direction = 3;
        this.egg = 127;
        this.kind = kind;
        this.tier = tier;
        // Kind picks the table and tier the row; for example kind 2 tier 1 gives speed 350, health
        // 50, armor 1 and 7 plus randomInt(3) meat.
        switch(kind){
            case 1:
                switch(tier){
                    case 0:
                        this.speed = this.initialSpeed = 250;
                        this.armor = 0;
                        this.health = this.maxHealth = 40;
                        this.meat = GameApp.randomInt(3) + 6;
                        break;
                    case 1:
                        this.speed = this.initialSpeed = 250;
                        this.armor = 1;
                        this.health = this.maxHealth = 60;
                        this.meat = GameApp.randomInt(3) + 12;
                        break;
                    case 2:
                        this.speed = this.initialSpeed = 250;
                        this.armor = 2;
                        this.health = this.maxHealth = 104;
                        this.meat = GameApp.randomInt(4) + 12;
                        break;
                    case 3:
                        this.health = this.maxHealth = 50;
                        this.armor = 28;
                        this.speed = this.initialSpeed = 400;
                        this.meat = GameApp.randomInt(3) + 1;
                        break;
                    default:
                        this.armor = 14;
                        this.speed = this.initialSpeed = 500;
                        this.health = this.maxHealth = 700;
                        this.meat = GameApp.randomInt(2) + 14;
                        break;
                }
                world.configureKind1();
                break;
            case 2:
                switch(tier){
                    case 0:
                        this.health = this.maxHealth = 30;
                        this.armor = 0;
                        this.speed = this.initialSpeed = 350;
                        this.meat = GameApp.randomInt(3) + 5;
                        break;
                    case 1:
                        this.armor = 1;
                        this.speed = this.initialSpeed = 350;
                        this.health = this.maxHealth = 50;
                        this.meat = GameApp.randomInt(3) + 7;
                        break;
                    case 2:
                        this.health = this.maxHealth = 90;
                        this.armor = 3;
                        this.speed = this.initialSpeed = 350;
                        this.meat = GameApp.randomInt(4) + 18;
                        break;
                    case 3:
                        this.health = this.maxHealth = 90;
                        this.armor = 20;
                        this.speed = this.initialSpeed = 300;
                        this.meat = GameApp.randomInt(2) + 1;
                        break;
                    default:
                        this.speed = this.initialSpeed = 500;
                        this.health = this.maxHealth = 500;
                        this.armor = 5;
                        this.meat = GameApp.randomInt(2) + 12;
                        break;
                }
                world.configureKind2();
                break;
            case 3:
                switch(tier){
                    case 0:
                        this.speed = this.initialSpeed = 400;
                        this.armor = 1;
                        this.health = this.maxHealth = 90;
                        this.meat = GameApp.randomInt(2) + 10;
                        break;
                    case 1:
                        this.speed = this.initialSpeed = 400;
                        this.health = this.maxHealth = 130;
                        this.armor = 2;
                        this.meat = GameApp.randomInt(4) + 11;
                        break;
                    case 2:
                        this.speed = this.initialSpeed = 400;
                        this.health = this.maxHealth = 200;
                        this.armor = 4;
                        this.meat = GameApp.randomInt(3) + 21;
                        break;
                    case 3:
                        this.health = this.maxHealth = 300;
                        this.armor = 5;
                        this.meat = GameApp.randomInt(2) + 2;
                        this.speed = this.initialSpeed = 500;
                        break;
                    default:
                        this.speed = this.initialSpeed = 700;
                        this.armor = 24;
                        this.health = this.maxHealth = 600;
                        this.meat = GameApp.randomInt(2) + 16;
                        break;
                }
                world.configureKind3();
                break;
            case 4:
                switch(tier){
                    case 0:
                        this.health = this.maxHealth = 100;
                        this.armor = 3;
                        this.speed = this.initialSpeed = 400;
                        this.meat = GameApp.randomInt(3) + 10;
                        break;
                    case 1:
                        this.speed = this.initialSpeed = 400;
                        this.armor = 4;
                        this.health = this.maxHealth = 140;
                        this.meat = GameApp.randomInt(3) + 14;
                        break;
                    case 2:
                        this.health = this.maxHealth = 300;
                        this.armor = 5;
                        this.speed = this.initialSpeed = 400;
                        this.meat = GameApp.randomInt(4) + 25;
                        break;
                    case 3:
                        this.meat = GameApp.randomInt(3) + 3;
                        this.armor = 12;
                        this.speed = this.initialSpeed = 500;
                        this.health = this.maxHealth = 400;
                        break;
                    default:
                        this.health = this.maxHealth = 800;
                        this.armor = 33;
                        this.speed = this.initialSpeed = 800;
                        this.meat = GameApp.randomInt(2) + 23;
                        break;
                }
                world.configureKind4();
                break;
            default:
                switch(tier){
                    case 0:
                        this.health = this.maxHealth = 130;
                        this.speed = this.initialSpeed = 450;
                        this.armor = 4;
                        this.meat = GameApp.randomInt(4) + 18;
                        break;
                    case 1:
                        this.speed = this.initialSpeed = 450;
                        this.health = this.maxHealth = 180;
                        this.armor = 5;
                        this.meat = GameApp.randomInt(3) + 20;
                        break;
                    case 2:
                        this.speed = this.initialSpeed = 450;
                        this.armor = 6;
                        this.health = this.maxHealth = 400;
                        this.meat = GameApp.randomInt(4) + 28;
                        break;
                    case 3:
                        this.speed = this.initialSpeed = 550;
                        this.health = this.maxHealth = 800;
                        this.armor = 16;
                        this.meat = GameApp.randomInt(3) + 4;
                        break;
                    default:
                        this.health = this.maxHealth = 1000;
                        this.armor = 45;
                        this.speed = this.initialSpeed = 1000;
                        this.meat = GameApp.randomInt(2) + 28;
                        break;
                }
                world.configureDefault();
                break;
        }
        }
    
    /**
     * Advances the unit by one tick. Pending requests are applied first so the movement below sees
     * the new state and layer. Walking adds to progress and crosses half-cell boundaries in a
     * loop, so one tick can cross several; dying runs the death animation; other states do
     * nothing.
     */
    public final void update(){
        byte previousDirection;
        // Going through setState runs that state's side effects here, on the thread calling
        // update.
        if(this.requestedState != this.state){
            this.setState(this.requestedState);
        }
        if(this.targetLayer != this.layer){
            this.layer = this.targetLayer;
        }
        switch(this.state){
            case 0:
            case 3:
                // Health is checked before frozen, so a frozen unit at zero health still starts
                // dying.
                if(this.health > 0){
                    if(this.frozen){
                        return;
                    }
                    // Example: speed 250 adds 61440 / 250 = 245 a tick, so a half cell of 1024
                    // takes five ticks; speed 1000 adds 61 and needs seventeen.
                    this.progress += '\uf000' / this.speed;
                    // The target cell is kept in locals and only committed by setCell after the
                    // loop.
                    int nextX = this.gridX;
                    int nextY = this.gridY;
                    // each 1024 units of progress is half a cell
                    while(this.progress >= 1024){
                        this.progress -= 1024;
                        // Finishing the centre-to-edge half moves the unit into the neighbouring
                        // cell in its direction.
                        if(this.midStep){
                            switch(this.direction){
                                case 0:
                                    --nextY;
                                    break;
                                case 1:
                                    ++nextY;
                                    break;
                                case 2:
                                    --nextX;
                                    break;
                                case 3:
                                    ++nextX;
                            }
                            // Leaving the 16 by 12 board switches to state 3, but the step still
                            // happens, so the unit walks half a cell past the edge.
                            if(nextX < 0 || nextY < 0 || nextX >= 16 || nextY >= 12){
                                this.setState((byte)3);
                            }
                            this.midStep = false;
                        }else{
                            // Reaching the centre of the off-board cell finishes the exit, and the
                            // loop stops so no further half steps are taken.
                            if(this.state == 3){
                                this.setState((byte)4);
                                break;
                            }
                            // Kept so chooseDirection can refuse an exit that reverses this one;
                            // after a layer change it becomes 4, so every exit of the new path is
                            // allowed.
                            previousDirection = this.direction;
                            if(this.layer == 6){
                                // Tile 15 on the base layer is the goal. A tier 4 unit there ends
                                // the round. Any other tier takes the first waiting egg, if there
                                // is one, and moves to the overlay layer.
                                if(this.world.tiles[this.gridX][this.gridY] == Board.NEST){
                                    this.reachedGoal = true;
                                    if(this.tier == 4){
                                        this.world.gameState = 2;
                                        this.world.hud.onRoundEnd();
                                        this.world.checkEggs();
                                    }else{
                                        boolean eggTaken = false;
                                        // The nestEggs lock is released before the egg lock
                                        // is taken, so the two locks are never held together.
                                        synchronized(this.world.nestEggs){
                                            if(this.world.nestEggs.size() > 0){
                                                this.egg = ((Byte)this.world.nestEggs.elementAt(0)).byteValue();
                                                this.world.nestEggs.removeElementAt(0);
                                                eggTaken = true;
                                            }
                                        }
                                        if(eggTaken){
                                            // eggStates is written under that egg's own lock, the
                                            // same lock setState and chooseDirection take for this
                                            // egg.
                                            synchronized(this.world.eggLocks[this.egg]){
                                                this.world.eggStates[this.egg] = 2;
                                            }
                                        }
                                    }
                                    // Reaching the goal always moves the unit onto the overlay
                                    // path, whether or not an egg was taken.
                                    previousDirection = 4;
                                    this.layer = this.targetLayer = 7;
                                }
                            }else if(this.layer != 7){
                                boolean eggCleared = false;
                                synchronized(this.world.eggLocks[this.layer]){
                                    // A zero in the second entry of this cell in the egg grid
                                    // ends the egg path. The egg's grid and mover are released,
                                    // and the walker moves to the overlay layer.
                                    if(this.world.layerGrids[this.layer][this.gridX][this.gridY][1] == 0){
                                        eggCleared = true;
                                        // With this grid null, chooseDirection sends any unit
                                        // still steering by this egg layer back to layer 6.
                                        this.world.layerGrids[this.layer] = null;
                                        this.world.eggMovers[this.layer] = null;
                                        this.world.eggStates[this.layer] = 2;
                                    }
                                }
                                if(eggCleared){
                                    // The unit now holds the egg whose path it reached the end of.
                                    this.egg = this.layer;
                                    this.layer = this.targetLayer = 7;
                                    previousDirection = 4;
                                    // rebuildLayers runs outside the egg lock.
                                    this.world.rebuildLayers(true);
                                }
                            }
                            // A new direction is chosen at each centre, and the second half of the
                            // cell begins.
                            this.direction = this.chooseDirection(previousDirection);
                            this.midStep = true;
                        }
                    }
                    // Called even when no boundary was crossed, so the drawn position follows
                    // progress every tick.
                    this.setCell(nextX, nextY);
                    return;
                }
                // Health at or below zero in state 0 or 3 starts dying; setState(1) settles the
                // egg and meat a single time.
                this.setState((byte)1);
                return;
            case 1:
                // Thirty per tick against sixty per frame shows each death frame for two ticks.
                this.progress += 30;
                while(this.progress >= 60){
                    this.progress -= 60;
                    // The frame count is the length of frameImages[43]; the last frame moves the
                    // unit to state 2 and ends the loop.
                    if(this.animFrame + 1 >= this.world.frameImages[43].length){
                        this.setState((byte)2);
                        break;
                    }
                    ++this.animFrame;
                }
                break;
            default:
                break;
        }
        }
    
    /**
     * Sets the cell and derives the board and screen position from it, the direction and progress,
     * which update keeps below 1024 when it calls here. Example: cell (5, 4), direction 3, midStep
     * true, progress 512 gives pixelX 640 + 64 + 32 = 736 and pixelY 512 + 64 = 576, so screen
     * (103, 81).
     */
    public final void setCell(int gridX, int gridY){
        this.gridX = gridX;
        this.gridY = gridY;
        // Each cell spans 128 board units, so this is the cell's top-left corner.
        this.pixelX = gridX << 7;
        this.pixelY = gridY << 7;
        // The cross axis sits at the cell centre (64); along the travel axis, each half covers 64
        // units as progress goes from 0 to 1023.
        switch(this.direction){
            case 0:
                this.pixelX += '@';
                if(this.midStep){
                    this.pixelY += 63 - (64 * this.progress >> 10);
                    break;
                }
                // Moving up, the first half starts at the bottom edge (127) and falls to the
                // centre: progress 1023 gives 127 - 63 = 64.
                this.pixelY += 127 - (64 * this.progress >> 10);
                break;
            case 1:
                this.pixelX += '@';
                if(this.midStep){
                    this.pixelY += '@' + (64 * this.progress >> 10);
                    break;
                }
                this.pixelY += 64 * this.progress >> 10;
                break;
            case 2:
                this.pixelY += '@';
                if(this.midStep){
                    this.pixelX += 63 - (64 * this.progress >> 10);
                    break;
                }
                this.pixelX += 127 - (64 * this.progress >> 10);
                break;
            case 3:
                this.pixelY += '@';
                if(this.midStep){
                    this.pixelX += '@' + (64 * this.progress >> 10);
                    break;
                }
                this.pixelX += 64 * this.progress >> 10;
                break;
            default:
                break;
        }
        // The 2048 by 1536 board scales to 288 by 216 screen pixels, so one cell is 18 pixels
        // square.
        this.screenX = this.pixelX * 288 / 2048;
        this.screenY = this.pixelY * 216 / 1536;
        }
    
    /**
     * Picks the next direction at a cell centre. An egg layer whose grid still exists dictates the
     * direction directly. If that egg grid has been released, the unit drops back to base layer
     * 6. On base or overlay tiles with several exits, one is picked at random among those that do
     * not reverse the previous direction.
     */
    private final byte chooseDirection(byte previousDirection){
        byte[] options;
        // The overlay layer uses outExits and the base layer uses nestExits, both indexed by cell.
        if(this.layer == 7){
            options = this.world.outExits[this.gridX][this.gridY];
        }else{
            if(this.layer != 6){
                // An egg grid holds the direction for each cell in entry 0; it is read under the
                // egg's lock because setState creates it and update releases it.
                synchronized(this.world.eggLocks[this.layer]){
                    if(this.world.layerGrids[this.layer] != null){
                        return (byte)this.world.layerGrids[this.layer][this.gridX][this.gridY][0];
                    }
                }
                // With the egg grid released, the unit falls back to the base layer and its exits.
                this.layer = this.targetLayer = 6;
            }
            options = this.world.nestExits[this.gridX][this.gridY];
        }
        // A single exit is taken without the reversal check, so a cell whose only exit points back
        // sends the unit back along its path.
        if(options.length == 1){
            return options[0];
        }else{
            boolean allowed;
            // never pick the direction that turns straight back
            for(int i = 0; i < options.length; ++i){
                allowed = true;
                switch(options[i]){
                    case 0:
                        if(previousDirection == 1){
                            allowed = false;
                        }
                        break;
                    case 1:
                        if(previousDirection == 0){
                            allowed = false;
                        }
                        break;
                    case 2:
                        if(previousDirection == 3){
                            allowed = false;
                        }
                        break;
                    case 3:
                        if(previousDirection == 2){
                            allowed = false;
                        }
                }
                if(allowed){
                    // Exits are boxed in Byte because Vector holds objects.
                    this.candidates.addElement(new Byte(options[i]));
                }
            }
            // The index comes from GameApp.randomInt over the count of allowed exits.
            byte chosen = ((Byte)this.candidates.elementAt(GameApp.randomInt(this.candidates.size()))).byteValue();
            // Emptied so the next call starts clean; save writes whatever is left here.
            this.candidates.removeAllElements();
            return chosen;
        }
    }
    
    /**
     * Sets the state and runs its one-time side effects on the board. States 0, 2 and 4 have none;
     * 1 settles a carried egg, may spawn a bonus mover and adds meat; 3 reports a carried egg
     * leaving the board.
     */
    private void setState(byte newState){
        this.state = newState;
        // Matching requestedState keeps update from applying the same change again on the next
        // tick.
        this.requestedState = newState;
        switch(newState){
            case 0:
            case 2:
            case 4:
                return;
            case 1:
                // A dying unit that holds an egg builds that egg's own direction grid. It does
                // this by copying which cells of grid 6 exist and filling the grid from the death
                // cell. It then hands the egg to a new Mover started at that spot, and frees the
                // egg.
                if(this.egg != 127){
                    // The grid is built and filled while holding the egg's lock, so
                    // chooseDirection, which takes the same lock, does not read it half built.
                    synchronized(this.world.eggLocks[this.egg]){
                        this.world.eggStates[this.egg] = 3;
                        // The new 16 by 12 grid gets a two-entry cell wherever grid 6 has a cell,
                        // so the egg path's cells match the base layout.
                        this.world.layerGrids[this.egg] = new int[16][12][];
                        for(int x = 0; x < 16; ++x){
                            for(int y = 0; y < 12; ++y){
                                if(this.world.layerGrids[6][x][y] != null){
                                    this.world.layerGrids[this.egg][x][y] = new int[2];
                                }
                            }
                        }
                        Board.fillGrid(this.world.layerGrids[this.egg], this.gridX, this.gridY);
                        this.world.eggStates[this.egg] = 3;
                    }
                    // The Mover is created after the egg lock is released, so the lock is not
                    // held during its start.
                    Mover eggMover = new Mover((byte)0, this.world);
                    // The egg's mover starts at the unit's current board position and cell.
                    eggMover.start(this.pixelX, this.pixelY, this.gridX, this.gridY);
                    this.world.eggMovers[this.egg] = eggMover;
                    // The unit no longer holds the egg, so later state changes skip this branch.
                    this.egg = 127;
                    // Layers are rebuilt with false here and with true in update when an egg path
                    // ends.
                    this.world.rebuildLayers(false);
                }
                // A bonus mover appears only when the board allows it and randomInt(99) returns 3
                // or less.
                if(this.world.spawnBonus && GameApp.randomInt(99) <= 3){
                    Mover bonusMover = this.world.createMover();
                    bonusMover.start(this.pixelX, this.pixelY, this.gridX, this.gridY);
                    synchronized(this.world.extraMovers){
                        this.world.extraMovers.addElement(bonusMover);
                    }
                }
                // Each death adds the unit's meat to the board's meat and reformats the
                // meat text.
                this.world.meat += this.meat;
                this.world.meatText = GameApp.formatMeat(this.world.meat);
                // Resetting progress and animFrame starts the death animation in update and draw
                // from frame 0.
                this.progress = 0;
                this.animFrame = 0;
                return;
            case 3:
                // A unit that leaves the map while holding an egg marks the egg state 4 and asks
                // the board to check its eggs.
                if(this.egg != 127){
                    synchronized(this.world.eggLocks[this.egg]){
                        this.world.eggStates[this.egg] = 4;
                    }
                    this.world.checkEggs();
                }
                break;
            default:
                break;
        }
         }
    
    /**
     * Draws the walking sprite for kinds 0 to 4 in states 0 and 3, then the health bar in state 0,
     * then either the death frames in state 1 or the frozen icon. Image sets 20 + 4 * kind hold
     * the left, right, up and down sheets in that order, each a horizontal strip cut into columns
     * by spriteFrames[kind].
     */
    public final void draw(Graphics graphics){
        switch(this.kind){
            case 0:
                switch(this.state){
                    case 0:
                    case 3:
                        switch(this.direction){
                            case 0:
                                {
                                    // A frozen unit shows frame 0; otherwise entry 1 of
                                    // frameIndices for this image set gives the frame.
                                    int frame = this.frozen?0:this.world.frameIndices[22][1];
                                    int column = this.world.spriteFrames[0][frame];
                                    Image image = this.world.frameImages[22][frame];
                                    // spriteFrames maps the frame to a column of the strip, 19
                                    // pixels wide for this kind; anchor 20 is Graphics.TOP |
                                    // Graphics.LEFT, so the offsets move the top-left corner up
                                    // and left of the unit's screen point.
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 8, this.screenY - 8, 20);
                                    break;
                                }
                            case 1:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[23][1];
                                    int column = this.world.spriteFrames[0][frame];
                                    Image image = this.world.frameImages[23][frame];
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 8, this.screenY - 8, 20);
                                    break;
                                }
                            case 2:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[20][1];
                                    int column = this.world.spriteFrames[0][frame];
                                    Image image = this.world.frameImages[20][frame];
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 8, this.screenY - 8, 20);
                                    break;
                                }
                            case 3:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[21][1];
                                    int column = this.world.spriteFrames[0][frame];
                                    Image image = this.world.frameImages[21][frame];
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 8, this.screenY - 8, 20);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch(this.state){
                    case 0:
                    case 3:
                        switch(this.direction){
                            case 0:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[26][1];
                                    int column = this.world.spriteFrames[1][frame];
                                    Image image = this.world.frameImages[26][frame];
                                    // Kind 1 frames are 23 pixels wide, placed 11 left and 12 up.
                                    graphics.drawRegion(image, column * 23, 0, 23, image.getHeight(), 0, this.screenX - 11, this.screenY - 12, 20);
                                    break;
                                }
                            case 1:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[27][1];
                                    int column = this.world.spriteFrames[1][frame];
                                    Image image = this.world.frameImages[27][frame];
                                    graphics.drawRegion(image, column * 23, 0, 23, image.getHeight(), 0, this.screenX - 11, this.screenY - 12, 20);
                                    break;
                                }
                            case 2:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[24][1];
                                    int column = this.world.spriteFrames[1][frame];
                                    Image image = this.world.frameImages[24][frame];
                                    graphics.drawRegion(image, column * 23, 0, 23, image.getHeight(), 0, this.screenX - 11, this.screenY - 12, 20);
                                    break;
                                }
                            case 3:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[25][1];
                                    int column = this.world.spriteFrames[1][frame];
                                    Image image = this.world.frameImages[25][frame];
                                    graphics.drawRegion(image, column * 23, 0, 23, image.getHeight(), 0, this.screenX - 11, this.screenY - 12, 20);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch(this.state){
                    case 0:
                    case 3:
                        switch(this.direction){
                            case 0:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[30][1];
                                    int column = this.world.spriteFrames[2][frame];
                                    Image image = this.world.frameImages[30][frame];
                                    // column << 5 is column * 32, the frame width for kind 2.
                                    graphics.drawRegion(image, column << 5, 0, 32, image.getHeight(), 0, this.screenX - 16, this.screenY - 12, 20);
                                    break;
                                }
                            case 1:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[31][1];
                                    int column = this.world.spriteFrames[2][frame];
                                    Image image = this.world.frameImages[31][frame];
                                    graphics.drawRegion(image, column << 5, 0, 32, image.getHeight(), 0, this.screenX - 16, this.screenY - 12, 20);
                                    break;
                                }
                            case 2:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[28][1];
                                    int column = this.world.spriteFrames[2][frame];
                                    Image image = this.world.frameImages[28][frame];
                                    graphics.drawRegion(image, column << 5, 0, 32, image.getHeight(), 0, this.screenX - 16, this.screenY - 12, 20);
                                    break;
                                }
                            case 3:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[29][1];
                                    int column = this.world.spriteFrames[2][frame];
                                    Image image = this.world.frameImages[29][frame];
                                    graphics.drawRegion(image, column << 5, 0, 32, image.getHeight(), 0, this.screenX - 16, this.screenY - 12, 20);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch(this.state){
                    case 0:
                    case 3:
                        switch(this.direction){
                            case 0:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[34][1];
                                    int column = this.world.spriteFrames[3][frame];
                                    Image image = this.world.frameImages[34][frame];
                                    // Kind 3 frames are 25 pixels wide and are drawn 18 up, higher
                                    // than the other kinds.
                                    graphics.drawRegion(image, column * 25, 0, 25, image.getHeight(), 0, this.screenX - 13, this.screenY - 18, 20);
                                    break;
                                }
                            case 1:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[35][1];
                                    int column = this.world.spriteFrames[3][frame];
                                    Image image = this.world.frameImages[35][frame];
                                    graphics.drawRegion(image, column * 25, 0, 25, image.getHeight(), 0, this.screenX - 13, this.screenY - 18, 20);
                                    break;
                                }
                            case 2:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[32][1];
                                    int column = this.world.spriteFrames[3][frame];
                                    Image image = this.world.frameImages[32][frame];
                                    graphics.drawRegion(image, column * 25, 0, 25, image.getHeight(), 0, this.screenX - 13, this.screenY - 18, 20);
                                    break;
                                }
                            case 3:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[33][1];
                                    int column = this.world.spriteFrames[3][frame];
                                    Image image = this.world.frameImages[33][frame];
                                    graphics.drawRegion(image, column * 25, 0, 25, image.getHeight(), 0, this.screenX - 13, this.screenY - 18, 20);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch(this.state){
                    case 0:
                    case 3:
                        switch(this.direction){
                            case 0:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[38][1];
                                    int column = this.world.spriteFrames[4][frame];
                                    Image image = this.world.frameImages[38][frame];
                                    // Kind 4 uses 19-pixel frames like kind 0, shifted one pixel
                                    // further up and left.
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 9, this.screenY - 9, 20);
                                    break;
                                }
                            case 1:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[39][1];
                                    int column = this.world.spriteFrames[4][frame];
                                    Image image = this.world.frameImages[39][frame];
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 9, this.screenY - 9, 20);
                                    break;
                                }
                            case 2:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[36][1];
                                    int column = this.world.spriteFrames[4][frame];
                                    Image image = this.world.frameImages[36][frame];
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 9, this.screenY - 9, 20);
                                    break;
                                }
                            case 3:
                                {
                                    int frame = this.frozen?0:this.world.frameIndices[37][1];
                                    int column = this.world.spriteFrames[4][frame];
                                    Image image = this.world.frameImages[37][frame];
                                    graphics.drawRegion(image, column * 19, 0, 19, image.getHeight(), 0, this.screenX - 9, this.screenY - 9, 20);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        
        // Example: health 30 of 40 gives 14 * 30 / 40 = 10 coloured pixels and 4 red.
        if(this.state == 0){
            // health bar, 14 pixels wide, below the sprite
            int barX = this.screenX;
            int barY = this.screenY;
            barY += 9;
            int filled;
            // Health below zero would give a negative width, so it is clamped to 0 and the bar is
            // drawn all red.
            if((filled = 14 * this.health / this.maxHealth) < 0){
                filled = 0;
            }
            if(filled > 0){
                int color;
                // Tier 4 units get a gold bar (0xFFD700) and others a green one (0x00FF00).
                if(this.tier == 4){
                    color = 16766976;
                }else{
                    color = 65280;
                }
                graphics.setColor(color);
                graphics.fillRect(barX - 7, barY, filled, 1);
            }
            // The missing part is drawn in red (0xFF0000), starting where the fill ends.
            if(filled < 14){
                graphics.setColor(16711680);
                graphics.fillRect(barX - 7 + filled, barY, 14 - filled, 1);
            }
        }
        if(this.state == 1){
            // Death frames are 14-pixel columns of the first image in set 43, picked by animFrame.
            Image image = this.world.frameImages[43][0];
            graphics.drawRegion(image, this.animFrame * 14, 0, 14, image.getHeight(), 0, this.screenX - 7, this.screenY - 11, 20);
        }else if(this.frozen){
            graphics.drawImage(this.world.frozenIcon, this.screenX - 10, this.screenY - 11, 20);
        }
        }
    
    /**
     * Writes fixed-width values in this order: a zero marker, four bytes, eleven ints, three
     * bytes, an int, a byte, an int and a flags byte, then the candidate count and its bytes. load
     * reads in exactly this order, so any change here must be matched there.
     */
    public final void save(ByteArrayOutputStream stream){
        byte width = 1;
        // The leading zero lets load reject data that does not start with it.
        GameApp.writeValue(stream, 0L, width);
        GameApp.writeValue(stream, this.kind, width);
        GameApp.writeValue(stream, this.tier, width);
        GameApp.writeValue(stream, this.state, width);
        GameApp.writeValue(stream, this.requestedState, width);
        width = 4;
        GameApp.writeValue(stream, this.pixelX, width);
        GameApp.writeValue(stream, this.pixelY, width);
        GameApp.writeValue(stream, this.screenX, width);
        GameApp.writeValue(stream, this.screenY, width);
        GameApp.writeValue(stream, this.gridX, width);
        GameApp.writeValue(stream, this.gridY, width);
        GameApp.writeValue(stream, this.speed, width);
        GameApp.writeValue(stream, this.health, width);
        GameApp.writeValue(stream, this.maxHealth, width);
        GameApp.writeValue(stream, this.armor, width);
        GameApp.writeValue(stream, this.progress, width);
        width = 1;
        GameApp.writeValue(stream, this.direction, width);
        GameApp.writeValue(stream, this.layer, width);
        GameApp.writeValue(stream, this.targetLayer, width);
        width = 4;
        GameApp.writeValue(stream, this.animFrame, width);
        width = 1;
        GameApp.writeValue(stream, this.egg, width);
        width = 4;
        GameApp.writeValue(stream, this.meat, width);
        width = 1;
        // Bit 1 is frozen, bit 2 midStep and bit 4 reachedGoal.
        GameApp.writeValue(stream, (this.frozen?1:0)|(this.midStep?2:0)|(this.reachedGoal?4:0), width);
        int count = this.candidates.size();
        // The count takes a single byte, like each candidate after it.
        GameApp.writeValue(stream, count, 1);
        for(int i = 0; i < count; ++i){
            GameApp.writeValue(stream, ((Byte)this.candidates.elementAt(i)).byteValue(), 1);
        }
        }
    
    /**
     * Rebuilds a unit from the layout save writes, returning null when the first byte is not zero
     * or any read throws.
     */
    public static final Unit load(ByteArrayInputStream stream, Board world){
        try{
            byte width = 1;
            if(GameApp.readValue(stream, width) != 0L){
                return null;
            }
            byte kind = (byte)((int)GameApp.readValue(stream, width));
            byte tier = (byte)((int)GameApp.readValue(stream, width));
            // The constructor also rolls a random meat value and makes the board configure call. The
            // meat is overwritten further down.
            Unit unit = new Unit(kind, tier, world);
            // Both states are restored directly, not through setState, so no egg or meat side
            // effects run again.
            unit.state = (byte)((int)GameApp.readValue(stream, width));
            unit.requestedState = (byte)((int)GameApp.readValue(stream, width));
            width = 4;
            unit.pixelX = (int)GameApp.readValue(stream, width);
            unit.pixelY = (int)GameApp.readValue(stream, width);
            unit.screenX = (int)GameApp.readValue(stream, width);
            unit.screenY = (int)GameApp.readValue(stream, width);
            // gridX and gridY are set directly rather than through setCell, so the saved board and
            // screen positions are kept as written.
            unit.gridX = (int)GameApp.readValue(stream, width);
            unit.gridY = (int)GameApp.readValue(stream, width);
            unit.speed = (int)GameApp.readValue(stream, width);
            unit.health = (int)GameApp.readValue(stream, width);
            unit.maxHealth = (int)GameApp.readValue(stream, width);
            unit.armor = (int)GameApp.readValue(stream, width);
            unit.progress = (int)GameApp.readValue(stream, width);
            width = 1;
            unit.direction = (byte)((int)GameApp.readValue(stream, width));
            // layer and targetLayer are both restored, so a layer change still pending at save
            // time is applied by the next update.
            unit.layer = (byte)((int)GameApp.readValue(stream, width));
            unit.targetLayer = (byte)((int)GameApp.readValue(stream, width));
            width = 4;
            unit.animFrame = (int)GameApp.readValue(stream, width);
            width = 1;
            unit.egg = (byte)((int)GameApp.readValue(stream, width));
            width = 4;
            unit.meat = (int)GameApp.readValue(stream, width);
            width = 1;
            // The flag bits are unpacked with the same masks save used.
            int flags = (int)GameApp.readValue(stream, width);
            unit.frozen = (flags&1) != 0;
            unit.midStep = (flags&2) != 0;
            unit.reachedGoal = (flags&4) != 0;
            // Candidates are appended to the empty list the constructor made.
            int count = (int)GameApp.readValue(stream, width);
            for(int i = 0; i < count; ++i){
                unit.candidates.addElement(new Byte((byte)((int)GameApp.readValue(stream, width))));
            }
            return unit;
        }catch(Exception e){
            return null;
        }
    }
}
