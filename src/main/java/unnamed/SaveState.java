/*
 * Holds the player's persistent progress: twenty item slots, five unlock flags, two money totals,
 * lives, a mode byte and a set of tutorial and option flags. reset() restores defaults, save()
 * writes a fixed binary layout of version byte, mode, gold, deposit, lives, a 24-bit flag word,
 * the slot count and every slot, and load() reads the same layout back. load() returns 0 on
 * success, 1 for a version above 1 and 2 for data it cannot read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class SaveState {
    public boolean[] unlocked;
    public final Item[] slots;
    public Item[] activeSlots;
    public long gold;
    public long deposit;
    public int lives;
    public byte mode;
    public boolean mapTutorialSeen;
    public boolean muted;
    public boolean option08;
    public boolean option09;
    public boolean option10;
    public boolean option11;
    public boolean option12;
    public boolean option13;
    public boolean option14;
    public boolean option15;
    public boolean option16;
    public boolean option17;
    public boolean option22;
    public boolean option23;
    public boolean shopTutorialSeen;
    public boolean pocketsButtonTutorialSeen;
    public boolean pocketsTutorialSeen;
    public boolean powersTutorialSeen;
    public boolean skillsTutorialSeen;

    public SaveState() {
        super();
        // Slots and the unlock array are created before reset() runs, because reset() walks both;
        // each slot is built from its index.
        this.slots = new Item[20];
        byte index = 0;
        while (index < this.slots.length) {
            this.slots[index] = new Item(index);
            ++index;
        }

        this.unlocked = new boolean[5];
        this.reset();
    }

    public final void reset() {
        this.mode = 0;
        this.lives = 3;
        this.gold = 0;
        this.deposit = 0;
        this.mapTutorialSeen = false;
        this.muted = false;
        this.option08 = false;
        this.option09 = false;
        this.option10 = false;
        this.option11 = false;
        this.option12 = false;
        this.option13 = false;
        this.option14 = false;
        this.option15 = false;
        this.option16 = false;
        this.option17 = false;
        this.option22 = false;
        this.option23 = false;
        this.shopTutorialSeen = false;
        this.pocketsButtonTutorialSeen = false;
        this.pocketsTutorialSeen = false;
        this.powersTutorialSeen = false;
        this.skillsTutorialSeen = false;
        byte index = 0;
        while (index < this.slots.length) {
            Item slot = this.slots[index];
            // Type 0 slots get a count of 0 and the label "0"; types 1 and 2 drop to level 0;
            // other types are left as they are.
            switch (slot.type) {
                case 0:
                    {
                        slot.count = 0;
                        slot.label = String.valueOf(0);
                        break;
                    }
                case 1:
                case 2:
                    {
                        slot.setLevel(0);
                        break;
                    }
            }

            ++index;
        }

        int i = 0;
        while (i < 5) {
            this.unlocked[i] = false;
            ++i;
        }

        // These defaults come after the loop, so they override its level 0: slots 17 and 19 start
        // at level 1. activeSlots starts with two empty entries.
        this.activeSlots = new Item[2];
        this.slots[17].setLevel(1);
        this.slots[19].setLevel(1);
        this.slots[14].setLevel(0);
        this.slots[15].setLevel(0);
    }

    public final byte load(ByteArrayInputStream stream) {
        try {
            byte version = ((byte) (((int) GameApp.readValue(stream, 1))));
            // A newer version is rejected before any field is changed.
            if (version > 1) {
                return 1;
            }

            this.mode = ((byte) (((int) GameApp.readValue(stream, 1))));
            this.gold = GameApp.readValue(stream, 8);
            this.deposit = GameApp.readValue(stream, 8);
            this.lives = ((int) GameApp.readValue(stream, 4));
            // Stored lives are clamped to the 0..3 range set by reset.
            if (this.lives > 3) {
                this.lives = 3;
            }

            // one bit per flag
            int flags = ((int) GameApp.readValue(stream, 4));
            // Bit positions match the order of the array in save(): bit i holds entry i, so muted,
            // entry 7, is bit 128.
            this.unlocked[0] = (flags & 1) != 0;
            this.shopTutorialSeen = (flags & 2) != 0;
            this.pocketsButtonTutorialSeen = (flags & 4) != 0;
            this.pocketsTutorialSeen = (flags & 8) != 0;
            this.powersTutorialSeen = (flags & 16) != 0;
            this.skillsTutorialSeen = (flags & 32) != 0;
            this.mapTutorialSeen = (flags & 64) != 0;
            this.muted = (flags & 128) != 0;
            this.option08 = (flags & 256) != 0;
            this.option09 = (flags & 512) != 0;
            this.option10 = (flags & 1024) != 0;
            this.option11 = (flags & 2048) != 0;
            this.option12 = (flags & 4096) != 0;
            this.option13 = (flags & 8192) != 0;
            this.option14 = (flags & 16384) != 0;
            this.option15 = (flags & 32768) != 0;
            this.option16 = (flags & 65536) != 0;
            this.option17 = (flags & 131072) != 0;
            this.unlocked[1] = (flags & 262144) != 0;
            this.unlocked[2] = (flags & 524288) != 0;
            this.unlocked[3] = (flags & 1048576) != 0;
            this.unlocked[4] = (flags & 2097152) != 0;
            this.option22 = (flags & 4194304) != 0;
            this.option23 = (flags & 8388608) != 0;
            // The stored slot count has to equal 20, or the data is rejected.
            if (GameApp.readValue(stream, 1) != this.slots.length) {
                return 2;
            }

            int i = 0;
            while (i < this.slots.length) {
                if (this.slots[i].load(stream) != 0) {
                    return 2;
                }

                ++i;
            }

            // The number of active slots comes from the loaded value of slot 15, which must be an
            // Integer; anything else throws and the catch returns 2.
            this.activeSlots = new Item[((Integer) this.slots[15].value).intValue()];
            // For version 0 data the first unlock flag is copied to the other four.
            if (version == 0) {
                for (int index = 1; index < this.unlocked.length; ++index) {
                    this.unlocked[index] = this.unlocked[0];
                }
            }

            return 0;
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Writes the layout load() reads, as version 1.
     */
    public final void save(ByteArrayOutputStream stream) {
        // This version byte has to stay within the check in load(), which refuses anything above
        // 1.
        GameApp.writeValue(stream, 1, 1);
        GameApp.writeValue(stream, this.mode, 1);
        GameApp.writeValue(stream, this.gold, 8);
        GameApp.writeValue(stream, this.deposit, 8);
        GameApp.writeValue(stream, this.lives, 4);
        boolean[] flags = new boolean[]{this.unlocked[0], this.shopTutorialSeen, this.pocketsButtonTutorialSeen, this.pocketsTutorialSeen,
                this.powersTutorialSeen, this.skillsTutorialSeen, this.mapTutorialSeen, this.muted, this.option08, this.option09,
                this.option10, this.option11, this.option12, this.option13, this.option14, this.option15,
                this.option16, this.option17, this.unlocked[1], this.unlocked[2], this.unlocked[3],
                this.unlocked[4], this.option22, this.option23};
        // Entry i sets bit i, so the 24 flags fill bits 0 to 23 of the 4-byte word.
        int bits = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                bits |= 1 << i;
            }
        }

        GameApp.writeValue(stream, bits, 4);
        // The count goes out as one byte, which load() compares with the slot array length.
        GameApp.writeValue(stream, this.slots.length, 1);
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i].save(stream);
        }
    }

    /**
     * Returns false only for category 0 with option 0 or 1; every other pair is allowed.
     */
    public static final boolean isAllowed(int category, int option) {
        if (category == 0) {
            switch (option) {
                case 0:
                case 1:
                    {
                        break;
                    }
                default:
                    {
                        return true;
                    }
            }

            return false;
        }

        return true;
    }
}
