/*
 * Models one tower that picks a target, damages it and draws itself along with its shots. The
 * constructor takes per-type damage and delay tables, sprite bounds and a shot image from the
 * shared Board. fire damages the first live enemy in range at once, turns the tower toward it
 * along one of eight facings and queues a Projectile. paint draws those projectiles on layer 1 and
 * the turret on layer 2. The two share state through fields: fire writes facing and the projectile
 * placement fields, and paint reads facing with drawX/drawY. setLevel keeps damage and delay in
 * step with level, and read rebuilds a tower from a byte stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower {
    /**
     * Current damage per shot, taken from damageTable at the current level by the constructor or
     * setLevel.
     */
    private int damage;
    /**
     * Reload time put into cooldown after each shot, taken from delayTable at the current level.
     */
    private int delay;
    /**
     * Per-type bounds array from the Board; fire reads entries 0 through 11 of it to place each
     * new projectile.
     */
    private int[] spriteBounds;

    public int armorValue;
    /**
     * Projectiles still in flight. fire appends to it, and paint layer 1 draws each one and drops
     * those whose state reaches 5.
     */
    private Vector shots = new Vector(10);
    public int meatPaid;
    /**
     * Image handed to every Projectile this tower creates.
     */
    private Image shotImage;
    private Board board;
    /**
     * Targeting distance in the same units as posX/posY and Unit.pixelX/pixelY; set by updateRange
     * or restored by read.
     */
    int range;
    /**
     * Cached range * range, so fire can compare squared distances without a square root.
     */
    int rangeSquared;
    /**
     * range scaled by 18/128, so 256 gives 36 and 448 gives 63.
     */
    int screenRange;
    /**
     * Derived in fire from the target offset: 0 for negative y, 1 for positive y, 2 for negative x
     * and 3 for positive x when that axis dominates. The diagonals are 4 (+x,-y), 5 (-x,-y), 6
     * (+x,+y) and 7 (-x,+y).
     */
    byte facing;             // one of eight directions (0..7)
    /**
     * anchorX/anchorY, transform and frameWidth are recomputed by fire for each new shot and
     * passed to that shot's Projectile.
     */
    int anchorY;
    int transform;
    int frameWidth;
    int offsetY;
    /**
     * Time left before the next shot. fire counts it down by Board.TICK and fires only once it is
     * back to 0.
     */
    int cooldown;
    int anchorX;
    public int level;             // upgrade level
    public int maxLevel;          // highest upgrade level
    private int[] damageTable;   // damage table for this type
    private int[] delayTable;    // shot delay table for this type
    public final byte towerType;  // tower type (byte)
    public byte rangeLevel;       // range tier, set with the range
    /**
     * Tower position in the units of Unit.pixelX/pixelY; fire measures distances from it and
     * scales it into the shot start point.
     */
    int posX;
    int posY;
    /**
     * drawX/drawY is the screen point where paint pins the turret's pivot for every facing.
     */
    int drawX;
    int drawY;
    /**
     * offsetX/offsetY is the start point of the most recent projectile: the scaled position plus a
     * per-facing sprite correction.
     */
    int offsetX;

    /**
     * The board must expose the image, bounds and table arrays for the chosen type. level starts
     * at 0 and range at the lower tier.
     */
    public Tower(byte towerType, Board board) {
        this.board = board;
        this.facing = 0;
        this.cooldown = 0;
        this.towerType = towerType;
        // Only types 0..3 are handled. Any other value leaves damageTable null, so the maxLevel
        // line below throws a NullPointerException.
        switch(towerType) {
            case 0:
                // The loadTypeN call comes before the type's arrays are read from the board.
                board.loadType0();
                this.shotImage = board.shotImages[0];
                this.spriteBounds = board.spriteBounds[0];
                this.delayTable = board.delayTable0;
                this.damageTable = board.damageTable0;
                break;
            case 1:
                board.loadType1();
                // The shot image index does not follow the type number: type 1 uses shotImages[2]
                // and type 2 uses shotImages[1].
                this.shotImage = board.shotImages[2];
                this.spriteBounds = board.spriteBounds[1];
                this.delayTable = board.delayTable1;
                this.damageTable = board.damageTable1;
                break;
            case 2:
                board.loadType2();
                this.shotImage = board.shotImages[1];
                this.spriteBounds = board.spriteBounds[2];
                this.delayTable = board.delayTable2;
                this.damageTable = board.damageTable2;
                break;
            case 3:
                board.loadType3();
                this.shotImage = board.shotImages[3];
                this.spriteBounds = board.spriteBounds[3];
                this.delayTable = board.delayTable3;
                this.damageTable = board.damageTable3;
                break;
        }
        this.level = 0;
        // maxLevel is the highest valid index into damageTable. setLevel must stay within
        // 0..maxLevel.
        this.maxLevel = this.damageTable.length - 1;
        // Same result as setLevel(0), written out because level was just set to 0 directly.
        this.damage = this.damageTable[0];
        this.delay = this.delayTable[0];
        // Every tower starts on the lower tier; a caller passes true later to raise it.
        updateRange(false);
    }

    /**
     * onHill picks the upper tier. Types 0 and 1 use 256 or 320, type 2 uses 320 or 448, type 3 uses
     * 256 or 384. rangeLevel is set together with the range.
     */
    public final void updateRange(boolean onHill) {
        switch(towerType) {
            case 0:
                if (onHill) {
                    range = 320;
                    rangeLevel = 2;
                } else {
                    range = 256;
                    rangeLevel = 1;
                }
                break;
            case 1:
                if (onHill) {
                    range = 320;
                    rangeLevel = 2;
                } else {
                    range = 256;
                    rangeLevel = 1;
                }
                break;
            case 2:
                if (onHill) {
                    range = 448;
                    rangeLevel = 4;
                } else {
                    range = 320;
                    rangeLevel = 2;
                }
                break;
            case 3:
                if (onHill) {
                    range = 384;
                    rangeLevel = 3;
                } else {
                    range = 256;
                    rangeLevel = 1;
                }
                break;
        }
        // Recomputed on every call so it never goes stale. For example, range 320 gives 102400.
        rangeSquared = range * range;
        // Integer division truncates. For example, 320 * 18 = 5760, and 5760 / 128 = 45.
        screenRange = range * 18 / 128;
    }

    // Checks each enemy in vector, if within range, shoot.
    public final void fire(final Vector enemies, final int tickDelta, final int bonusDamage) {
        if (cooldown > 0) {
            // While cooling down, the call returns before touching any enemy. When the countdown
            // reaches 0 or below, it clamps to 0 and firing continues in the same call. For
            // example, cooldown 100 with a tick of 60 leaves 40 and returns; the next call reaches
            // -20, clamps to 0 and can shoot.
            if ((cooldown -= Board.TICK) > 0) {
                // still cooling down
                return;
            }
            cooldown = 0;
        }

        boolean fired = false;
        int enemyCount = enemies.size();
        // Enemies are scanned in vector order, so the earliest in-range unit in the vector is the
        // one hit.
        for (int i = 0; i < enemyCount; i++) {
            Unit u = (Unit) enemies.elementAt(i);
            // Reset for each enemy so only the enemy that passes the range check triggers the shot
            // below.
            fired = false;
            // These are filled inside the lock and used after it is released, so the facing math
            // does not hold the unit's monitor.
            int newShot = 0, fireDX = 0, fireDY = 0;
            // The unit's monitor is held while health is checked and reduced, so other code that
            // locks the same Unit cannot interleave with this.
            synchronized (u) {
                // Only units with health left and state 0 are targets. A unit brought to 0 health
                // here fails this check for any tower that fires later.
                if (u.health > 0 && u.state == 0) {
                    // compute distance squared (using per-axis clamping)
                    int dx = Math.abs(u.pixelX - posX);
                    int dy = Math.abs(u.pixelY - posY);
                    // Each axis gets 15 units of slack before squaring. For example, with range
                    // 256, a unit 245 away on x and 0 on y gives 230 * 230 = 52900, which is
                    // within 65536.
                    dx -= 15;
                    if (dx < 0) dx = 0;
                    dy -= 15;
                    if (dy < 0) dy = 0;
                    if (dx * dx + dy * dy <= rangeSquared) {
                        fired = true;
                        // The first in-range enemy starts a new shot and restarts the reload.
                        if (cooldown == 0) {
                            newShot = 1;
                            // The reload is shortened by the time already past in this tick. For
                            // example, delay 900 with tickDelta 20 gives 880.
                            cooldown = delay - tickDelta;
                            // These are the raw signed offsets, not the slack-reduced distances,
                            // so the sign still gives the direction.
                            fireDX = u.pixelX - posX;
                            fireDY = u.pixelY - posY;
                        }
                        // Damage is reduced by the unit's armor, or by half of it (rounded down
                        // by the shift) when halfArmor is set. Example: damage 10, bonus 2, armor
                        // 5 gives 7 normally and 10 with halfArmor.
                        int dmg = damage + bonusDamage;
                        if (board.halfArmor) {
                            dmg -= u.armor >> 1;
                        } else {
                            dmg -= u.armor;
                        }
                        // Damage is at least 1 and at most the remaining health, so health lands
                        // exactly on 0. For example, damage 10 against armor 20 becomes 1, and 7
                        // against health 3 becomes 3.
                        if (dmg <= 0) dmg = 1;
                        if (u.health - dmg < 0) dmg = u.health;
                        u.health -= dmg;
                    }
                }
            }
            if (fired) {
                if (newShot != 0) {
                    // set facing from dx, dy using a 41/100 slope threshold
                    if (fireDX < 0) {
                        if (fireDY < 0) {
                            if (fireDX * 41 <= fireDY * 100) {
                                facing = 0x02;
                            } else if (fireDY * 41 <= fireDX * 100) {
                                facing = 0x00;
                            } else {
                                facing = 0x05;
                            }
                        } else {
                            if (fireDX * 41 <= fireDY * (-100)) {
                                facing = 0x02;
                            } else if (fireDY * 41 >= fireDX * (-100)) {
                                facing = 0x01;
                            } else {
                                facing = 0x07;
                            }
                        }
                    } else {
                        if (fireDY < 0) {
                            if (fireDX * 41 >= fireDY * (-100)) {
                                facing = 0x03;
                            } else if (fireDY * 41 <= fireDX * (-100)) {
                                facing = 0x00;
                            } else {
                                facing = 0x04;
                            }
                        } else {
                            if (fireDX * 41 >= fireDY * 100) {
                                facing = 0x03;
                            } else if (fireDY * 41 >= fireDX * 100) {
                                facing = 0x01;
                            } else {
                                facing = 0x06;
                            }
                        }
                    }
                    // Scales the position into screen units, truncating. For example, posX 1024
                    // gives 144 and posY 768 gives 108.
                    offsetX = posX * 288 / 2048;
                    offsetY = posY * 216 / 1536;
                    // convert facing to drawing parameters
                    switch (facing) {
                        case 0x00:
                            // For the 180° turn, the anchor is mirrored: entry 4 against entry 10
                            // and entry 5 against entry 11, each with a -1. The offset correction
                            // is mirrored the same way.
                            anchorX = spriteBounds[10] - spriteBounds[4] - 1;
                            anchorY = spriteBounds[11] - spriteBounds[5] - 1;
                            offsetX += -spriteBounds[2] - spriteBounds[10] + spriteBounds[8] + 1;
                            offsetY += -spriteBounds[3] - spriteBounds[11] + spriteBounds[9] + 1;
                            transform = 3;
                            frameWidth = spriteBounds[10];
                            break;
                        case 0x01:
                            anchorX = spriteBounds[4];
                            anchorY = spriteBounds[5];
                            offsetX += spriteBounds[2] - spriteBounds[8];
                            offsetY += spriteBounds[3] - spriteBounds[9];
                            transform = 0;
                            frameWidth = spriteBounds[10];
                            break;
                        case 0x02:
                            // For the 90° turns, the x and y bounds entries trade places, just as
                            // the width and height of a rotated frame do.
                            anchorX = spriteBounds[11] - spriteBounds[5] - 1;
                            anchorY = spriteBounds[4];
                            offsetX += -spriteBounds[3] - spriteBounds[11] + spriteBounds[9] + 1;
                            offsetY += spriteBounds[2] - spriteBounds[8];
                            transform = 5;
                            frameWidth = spriteBounds[10];
                            break;
                        case 0x03:
                            anchorX = spriteBounds[5];
                            anchorY = spriteBounds[10] - spriteBounds[4] - 1;
                            offsetX += spriteBounds[3] - spriteBounds[9];
                            offsetY += -spriteBounds[2] - spriteBounds[10] + spriteBounds[8] + 1;
                            transform = 6;
                            frameWidth = spriteBounds[10];
                            break;
                        case 0x04:
                            anchorX = spriteBounds[5];
                            anchorY = spriteBounds[10] - spriteBounds[4] - 1;
                            offsetX += spriteBounds[1] - spriteBounds[7];
                            offsetY += -spriteBounds[0] - spriteBounds[10] + spriteBounds[6] + 1;
                            transform = 6;
                            frameWidth = spriteBounds[10];
                            break;
                        case 0x05:
                            anchorX = spriteBounds[10] - spriteBounds[4] - 1;
                            anchorY = spriteBounds[11] - spriteBounds[5] - 1;
                            offsetX += -spriteBounds[0] - spriteBounds[10] + spriteBounds[6] + 1;
                            offsetY += -spriteBounds[1] - spriteBounds[11] + spriteBounds[7] + 1;
                            transform = 3;
                            frameWidth = spriteBounds[10];
                            break;
                        case 0x06:
                            anchorX = spriteBounds[4];
                            anchorY = spriteBounds[5];
                            offsetX += spriteBounds[0] - spriteBounds[6];
                            offsetY += spriteBounds[1] - spriteBounds[7];
                            transform = 0;
                            frameWidth = spriteBounds[10];
                            break;
                        case 0x07:
                            anchorX = spriteBounds[11] - spriteBounds[5] - 1;
                            anchorY = spriteBounds[4];
                            offsetX += -spriteBounds[1] - spriteBounds[11] + spriteBounds[7] + 1;
                            offsetY += spriteBounds[0] - spriteBounds[6];
                            transform = 5;
                            frameWidth = spriteBounds[10];
                            break;
                    }
                }
                // create projectile and add to shots vector
                shots.addElement(new Projectile(offsetX, offsetY, -anchorX, -anchorY, u, shotImage, transform, frameWidth));
                // Returning stops the scan after one hit, so other enemies in range wait for a
                // later call.
                return;  // only one target per call
            }
        }
    }

    // layer 1: draws projectiles (each shot's draw method)
    // layer 2: draws tower sprite based on type and facing
    public final void paint(Graphics g, int layer, int deltaTime) {
        switch (towerType) {
            case 0:
                switch (layer) {
                    case 1:
                        {
                            // iterate shots
                            int n = shots.size();
                            for (int i = 0; i < n; i++) {
                                Projectile p = (Projectile) shots.elementAt(i);
                                p.draw(g, deltaTime);
                                // Finished shots are nulled rather than removed so indices stay
                                // valid up to n. The loop after it then removes one null per call
                                // until none are left.
                                if (p.state == 5) {
                                    shots.setElementAt(null, i);
                                }
                            }
                            // remove nulls
                            while (shots.removeElement(null)) {}
                        }
                        break;
                    case 2:
                        // draws tower sprite depending on facing
                        switch (facing) {
                            case 0x00:
                                {
                                    int frameIdx = board.frameIndices[5][1];
                                    int frameX = board.frameColumns[0][frameIdx];
                                    Image fImg = board.frameImages[5][frameIdx];
                                    // The source x is frameX << 5, that is frameX * 32. For
                                    // example, column 2 starts at 64.
                                    int fw = 0x20;  // 32
                                    int fh = fImg.getHeight();
                                    // Transform 3 is Sprite.TRANS_ROT180, and anchor 20 is
                                    // Graphics.TOP | Graphics.LEFT. Facings 0..3 all pin the
                                    // unrotated frame's point (16,14) on drawX, drawY. A 180° turn
                                    // moves that point to (16, fh - 14), so the top-left corner is
                                    // drawY - fh + 14.
                                    g.drawRegion(fImg, frameX << 5, 0, fw, fh, 3, drawX - fw + 16, drawY - fh + 14, 20);
                                }
                                break;
                            case 0x01:
                                {
                                    int frameIdx = board.frameIndices[5][1];
                                    int frameX = board.frameColumns[0][frameIdx];
                                    Image fImg = board.frameImages[5][frameIdx];
                                    int fw = 0x20;
                                    int fh = fImg.getHeight();
                                    // Unrotated, so the top-left corner is simply 16 left of and
                                    // 14 above the pivot.
                                    g.drawRegion(fImg, frameX << 5, 0, fw, fh, 0, drawX - 16, drawY - 14, 20);
                                }
                                break;
                            case 0x02:
                                {
                                    int frameIdx = board.frameIndices[5][1];
                                    int frameX = board.frameColumns[0][frameIdx];
                                    Image fImg = board.frameImages[5][frameIdx];
                                    int fw = 0x20;
                                    int fh = fImg.getHeight();
                                    // Transform 5 is Sprite.TRANS_ROT90, which swaps width and
                                    // height on screen. The pivot therefore lands at (fh - 14,
                                    // 16), which is why x uses fh.
                                    g.drawRegion(fImg, frameX << 5, 0, fw, fh, 5, drawX - fh + 14, drawY - 16, 20);
                                }
                                break;
                            case 0x03:
                                {
                                    int frameIdx = board.frameIndices[5][1];
                                    int frameX = board.frameColumns[0][frameIdx];
                                    Image fImg = board.frameImages[5][frameIdx];
                                    int fw = 0x20;
                                    int fh = fImg.getHeight();
                                    // Transform 6 is Sprite.TRANS_ROT270, which moves the pivot to
                                    // (14, 32 - 16).
                                    g.drawRegion(fImg, frameX << 5, 0, fw, fh, 6, drawX - 14, drawY - fw + 16, 20);
                                }
                                break;
                            case 0x04:
                                {
                                    // Diagonal frames are 29 wide with pivot (16,16). Facing 6 is
                                    // drawn unrotated, 5 at 180°, 7 at 90° and 4 at 270°.
                                    int frameIdx = board.frameIndices[6][1];
                                    int frameX = board.frameColumns[1][frameIdx];
                                    Image fImg = board.frameImages[6][frameIdx];
                                    int fw = 0x1d;  // 29
                                    int fh = fImg.getHeight();
                                    // drawY - 29 + 16 puts the pivot row at 29 - 16 = 13 below the
                                    // top, where a 270° turn moves it.
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 6, drawX - 16, drawY - 29 + 16, 20);
                                }
                                break;
                            case 0x05:
                                {
                                    int frameIdx = board.frameIndices[6][1];
                                    int frameX = board.frameColumns[1][frameIdx];
                                    Image fImg = board.frameImages[6][frameIdx];
                                    int fw = 0x1d;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 3, drawX - fw + 16, drawY - fh + 16, 20);
                                }
                                break;
                            case 0x06:
                                {
                                    int frameIdx = board.frameIndices[6][1];
                                    int frameX = board.frameColumns[1][frameIdx];
                                    Image fImg = board.frameImages[6][frameIdx];
                                    int fw = 0x1d;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 0, drawX - 16, drawY - 16, 20);
                                }
                                break;
                            case 0x07:
                                {
                                    int frameIdx = board.frameIndices[6][1];
                                    int frameX = board.frameColumns[1][frameIdx];
                                    Image fImg = board.frameImages[6][frameIdx];
                                    int fw = 0x1d;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 5, drawX - fh + 16, drawY - 16, 20);
                                }
                                break;
                        }
                        // An unknown facing matches no case and draws nothing for this tower.
                        break;
                }
                break;
            // Same layout as type 0, using sets 7 and 8 and columns 2 and 3. Frames 0..3 are 40
            // wide with pivot (19,20); diagonal frames are 35 wide with pivot (16,16).
            case 1:
                switch (layer) {
                    case 1:
                        {
                            int n = shots.size();
                            for (int i = 0; i < n; i++) {
                                Projectile p = (Projectile) shots.elementAt(i);
                                p.draw(g, deltaTime);
                                if (p.state == 5) {
                                    shots.setElementAt(null, i);
                                }
                            }
                            while (shots.removeElement(null)) {}
                        }
                        break;
                    case 2:
                        switch (facing) {
                            case 0x00:
                                {
                                    int frameIdx = board.frameIndices[7][1];
                                    int frameX = board.frameColumns[2][frameIdx];
                                    Image fImg = board.frameImages[7][frameIdx];
                                    int fw = 0x28;  // 40
                                    int fh = fImg.getHeight();
                                    // Example: a 180° turn places pivot (19,20) at (40 - 19, fh -
                                    // 20), giving drawX - fw + 19 and drawY - fh + 20.
                                    g.drawRegion(fImg, frameX * 40, 0, fw, fh, 3, drawX - fw + 19, drawY - fh + 20, 20);
                                }
                                break;
                            case 0x01:
                                {
                                    int frameIdx = board.frameIndices[7][1];
                                    int frameX = board.frameColumns[2][frameIdx];
                                    Image fImg = board.frameImages[7][frameIdx];
                                    int fw = 0x28;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 40, 0, fw, fh, 0, drawX - 19, drawY - 20, 20);
                                }
                                break;
                            case 0x02:
                                {
                                    int frameIdx = board.frameIndices[7][1];
                                    int frameX = board.frameColumns[2][frameIdx];
                                    Image fImg = board.frameImages[7][frameIdx];
                                    int fw = 0x28;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 40, 0, fw, fh, 5, drawX - fh + 20, drawY - 19, 20);
                                }
                                break;
                            case 0x03:
                                {
                                    int frameIdx = board.frameIndices[7][1];
                                    int frameX = board.frameColumns[2][frameIdx];
                                    Image fImg = board.frameImages[7][frameIdx];
                                    int fw = 0x28;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 40, 0, fw, fh, 6, drawX - 20, drawY - fw + 19, 20);
                                }
                                break;
                            case 0x04:
                                {
                                    // Diagonal source columns step by 35, the frame width.
                                    int frameIdx = board.frameIndices[8][1];
                                    int frameX = board.frameColumns[3][frameIdx];
                                    Image fImg = board.frameImages[8][frameIdx];
                                    int fw = 0x23;  // 35
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 6, drawX - 16, drawY - 35 + 16, 20);
                                }
                                break;
                            case 0x05:
                                {
                                    int frameIdx = board.frameIndices[8][1];
                                    int frameX = board.frameColumns[3][frameIdx];
                                    Image fImg = board.frameImages[8][frameIdx];
                                    int fw = 0x23;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 3, drawX - fw + 16, drawY - fh + 16, 20);
                                }
                                break;
                            case 0x06:
                                {
                                    int frameIdx = board.frameIndices[8][1];
                                    int frameX = board.frameColumns[3][frameIdx];
                                    Image fImg = board.frameImages[8][frameIdx];
                                    int fw = 0x23;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 0, drawX - 16, drawY - 16, 20);
                                }
                                break;
                            case 0x07:
                                {
                                    int frameIdx = board.frameIndices[8][1];
                                    int frameX = board.frameColumns[3][frameIdx];
                                    Image fImg = board.frameImages[8][frameIdx];
                                    int fw = 0x23;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 5, drawX - fh + 16, drawY - 16, 20);
                                }
                                break;
                        }
                        break;
                }
                break;
            // Same layout, using sets 9 and 10 and columns 4 and 5. Frames are 38 wide with pivot
            // (19,17) and diagonal frames 31 wide with pivot (15,15).
            case 2:
                switch (layer) {
                    case 1:
                        {
                            int n = shots.size();
                            for (int i = 0; i < n; i++) {
                                Projectile p = (Projectile) shots.elementAt(i);
                                p.draw(g, deltaTime);
                                if (p.state == 5) {
                                    shots.setElementAt(null, i);
                                }
                            }
                            while (shots.removeElement(null)) {}
                        }
                        break;
                    case 2:
                        switch (facing) {
                            case 0x00:
                                {
                                    int frameIdx = board.frameIndices[9][1];
                                    int frameX = board.frameColumns[4][frameIdx];
                                    Image fImg = board.frameImages[9][frameIdx];
                                    int fw = 0x26;  // 38
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 38, 0, fw, fh, 3, drawX - fw + 19, drawY - fh + 17, 20);
                                }
                                break;
                            case 0x01:
                                {
                                    int frameIdx = board.frameIndices[9][1];
                                    int frameX = board.frameColumns[4][frameIdx];
                                    Image fImg = board.frameImages[9][frameIdx];
                                    int fw = 0x26;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 38, 0, fw, fh, 0, drawX - 19, drawY - 17, 20);
                                }
                                break;
                            case 0x02:
                                {
                                    int frameIdx = board.frameIndices[9][1];
                                    int frameX = board.frameColumns[4][frameIdx];
                                    Image fImg = board.frameImages[9][frameIdx];
                                    int fw = 0x26;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 38, 0, fw, fh, 5, drawX - fh + 17, drawY - 19, 20);
                                }
                                break;
                            case 0x03:
                                {
                                    int frameIdx = board.frameIndices[9][1];
                                    int frameX = board.frameColumns[4][frameIdx];
                                    Image fImg = board.frameImages[9][frameIdx];
                                    int fw = 0x26;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 38, 0, fw, fh, 6, drawX - 17, drawY - fw + 19, 20);
                                }
                                break;
                            case 0x04:
                                {
                                    int frameIdx = board.frameIndices[10][1];
                                    int frameX = board.frameColumns[5][frameIdx];
                                    Image fImg = board.frameImages[10][frameIdx];
                                    int fw = 0x1f;  // 31
                                    int fh = fImg.getHeight();
                                    // drawY - 31 + 15 places the pivot 16 rows down, where a 270°
                                    // turn moves row 15 of a 31-wide frame.
                                    g.drawRegion(fImg, frameX * 31, 0, fw, fh, 6, drawX - 15, drawY - 31 + 15, 20);
                                }
                                break;
                            case 0x05:
                                {
                                    int frameIdx = board.frameIndices[10][1];
                                    int frameX = board.frameColumns[5][frameIdx];
                                    Image fImg = board.frameImages[10][frameIdx];
                                    int fw = 0x1f;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 31, 0, fw, fh, 3, drawX - fw + 15, drawY - fh + 15, 20);
                                }
                                break;
                            case 0x06:
                                {
                                    int frameIdx = board.frameIndices[10][1];
                                    int frameX = board.frameColumns[5][frameIdx];
                                    Image fImg = board.frameImages[10][frameIdx];
                                    int fw = 0x1f;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 31, 0, fw, fh, 0, drawX - 15, drawY - 15, 20);
                                }
                                break;
                            case 0x07:
                                {
                                    int frameIdx = board.frameIndices[10][1];
                                    int frameX = board.frameColumns[5][frameIdx];
                                    Image fImg = board.frameImages[10][frameIdx];
                                    int fw = 0x1f;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 31, 0, fw, fh, 5, drawX - fh + 15, drawY - 15, 20);
                                }
                                break;
                        }
                        break;
                }
                break;
            // Same layout, using sets 11 and 12 and columns 6 and 7. Frames are 35 wide with pivot
            // (17,15) and diagonal frames 29 wide with pivot (15,15).
            case 3:
                switch (layer) {
                    case 1:
                        {
                            int n = shots.size();
                            for (int i = 0; i < n; i++) {
                                Projectile p = (Projectile) shots.elementAt(i);
                                p.draw(g, deltaTime);
                                if (p.state == 5) {
                                    shots.setElementAt(null, i);
                                }
                            }
                            while (shots.removeElement(null)) {}
                        }
                        break;
                    case 2:
                        switch (facing) {
                            case 0x00:
                                {
                                    int frameIdx = board.frameIndices[11][1];
                                    int frameX = board.frameColumns[6][frameIdx];
                                    Image fImg = board.frameImages[11][frameIdx];
                                    int fw = 0x23;  // 35
                                    int fh = fImg.getHeight();
                                    // A 180° turn puts pivot (17,15) at (35 - 17, fh - 15).
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 3, drawX - fw + 17, drawY - fh + 15, 20);
                                }
                                break;
                            case 0x01:
                                {
                                    int frameIdx = board.frameIndices[11][1];
                                    int frameX = board.frameColumns[6][frameIdx];
                                    Image fImg = board.frameImages[11][frameIdx];
                                    int fw = 0x23;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 0, drawX - 17, drawY - 15, 20);
                                }
                                break;
                            case 0x02:
                                {
                                    int frameIdx = board.frameIndices[11][1];
                                    int frameX = board.frameColumns[6][frameIdx];
                                    Image fImg = board.frameImages[11][frameIdx];
                                    int fw = 0x23;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 5, drawX - fh + 15, drawY - 17, 20);
                                }
                                break;
                            case 0x03:
                                {
                                    int frameIdx = board.frameIndices[11][1];
                                    int frameX = board.frameColumns[6][frameIdx];
                                    Image fImg = board.frameImages[11][frameIdx];
                                    int fw = 0x23;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 35, 0, fw, fh, 6, drawX - 15, drawY - fw + 17, 20);
                                }
                                break;
                            case 0x04:
                                {
                                    // Diagonal source columns step by 29, the frame width.
                                    int frameIdx = board.frameIndices[12][1];
                                    int frameX = board.frameColumns[7][frameIdx];
                                    Image fImg = board.frameImages[12][frameIdx];
                                    int fw = 0x1d;  // 29
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 6, drawX - 15, drawY - 29 + 15, 20);
                                }
                                break;
                            case 0x05:
                                {
                                    int frameIdx = board.frameIndices[12][1];
                                    int frameX = board.frameColumns[7][frameIdx];
                                    Image fImg = board.frameImages[12][frameIdx];
                                    int fw = 0x1d;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 3, drawX - fw + 15, drawY - fh + 15, 20);
                                }
                                break;
                            case 0x06:
                                {
                                    int frameIdx = board.frameIndices[12][1];
                                    int frameX = board.frameColumns[7][frameIdx];
                                    Image fImg = board.frameImages[12][frameIdx];
                                    int fw = 0x1d;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 0, drawX - 15, drawY - 15, 20);
                                }
                                break;
                            case 0x07:
                                {
                                    int frameIdx = board.frameIndices[12][1];
                                    int frameX = board.frameColumns[7][frameIdx];
                                    Image fImg = board.frameImages[12][frameIdx];
                                    int fw = 0x1d;
                                    int fh = fImg.getHeight();
                                    g.drawRegion(fImg, frameX * 29, 0, fw, fh, 5, drawX - fh + 15, drawY - 15, 20);
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    // Restores a tower from saved state; returns null on failure.
    public static final Tower read(ByteArrayInputStream din, Board board) {
        try {
            // A nonzero leading byte returns null without reading the rest of the record.
            if (GameApp.readValue(din, 1) != 0L) {
                return null;
            }
            // The constructor runs before setLevel so the damage and delay tables exist when the
            // level is applied. It also sets range and rangeLevel, which the reads below then
            // overwrite.
            Tower t = new Tower((byte) GameApp.readValue(din, 1), board);
            // The level must be within 0..maxLevel, or setLevel throws and the catch returns
            // null.
            t.setLevel((int) GameApp.readValue(din, 4));
            // Read and discarded so the fields after it stay aligned.
            GameApp.readValue(din, 8);  // skipped
            // range, rangeSquared and screenRange are restored as stored, not recomputed. A
            // consistent record must have rangeSquared equal to range * range.
            t.range = (int) GameApp.readValue(din, 4);
            t.rangeSquared = (int) GameApp.readValue(din, 4);
            t.rangeLevel = (byte) GameApp.readValue(din, 1);
            t.screenRange = (int) GameApp.readValue(din, 4);
            // A tower saved mid-reload resumes counting down from here.
            t.cooldown = (int) GameApp.readValue(din, 4);
            t.posX = (int) GameApp.readValue(din, 4);
            t.posY = (int) GameApp.readValue(din, 4);
            t.drawX = (int) GameApp.readValue(din, 4);
            t.drawY = (int) GameApp.readValue(din, 4);
            t.meatPaid = (int) GameApp.readValue(din, 4);
            t.armorValue = (int) GameApp.readValue(din, 4);
            t.facing = (byte) GameApp.readValue(din, 1);
            t.offsetX = (int) GameApp.readValue(din, 4);
            t.offsetY = (int) GameApp.readValue(din, 4);
            t.anchorX = (int) GameApp.readValue(din, 4);
            t.anchorY = (int) GameApp.readValue(din, 4);
            t.transform = (int) GameApp.readValue(din, 4);
            t.frameWidth = (int) GameApp.readValue(din, 4);
            // Only the listed fields come from the stream. shots starts empty, and damage and
            // delay come from the tables through setLevel.
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Damage and delay are looked up from the same index as the level, so all three stay in step.
     * The index must be 0..maxLevel, or the array access throws.
     */
    public final void setLevel(final int level) {
        // If the index is out of range, the lookup throws before any assignment, so level, damage
        // and delay all keep their previous values.
        damage = damageTable[level];
        delay = delayTable[level];
        this.level = level;
    }
}
