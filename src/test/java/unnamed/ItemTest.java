/*
 * Checks the rules SaveState keeps for its 20 item slots: which slot has which kind, and how the
 * level drives price, label, description and the number of pockets. It also checks that the whole
 * state survives save and load, and that truncated or out-of-range records are refused. The save
 * and load helpers wrap a state in byte streams, and load also asserts that the record was
 * accepted.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The rules of the 20 slots and of their record.
 */
public class ItemTest {
    @Test
    public void kindsAndPricesFollowTheSlotAndLevel() {
        SaveState state = new SaveState();
        // Commas on both sides make indexOf match whole numbers only, so 1 does not match inside
        // 17, 18 or 19; exactly the eleven listed slots must be type 2.
        String skills = ",17,19,18,8,3,5,4,14,15,16,";
        for (int i = 0; i < 20; i++) {
            Item item = state.slots[i];
            assertEquals(i, item.id);
            assertEquals(skills.indexOf("," + i + ",") >= 0, item.type == 2);
        }

        Item bomb = state.slots[0];
        assertEquals(0, bomb.type);
        assertEquals("0", bomb.label);
        Item power = state.slots[9];
        assertEquals(1, power.type);
        int first = power.price;
        power.setLevel(2);
        // Raising the level from 1 to 2 triples the price, whatever the first price is.
        assertEquals(3 * first, power.price);
        assertEquals("2", power.label);
        assertTrue(power.description.indexOf("poziom 2 z 5") >= 0);
        power.setLevel(power.maxLevel);
        assertTrue(power.message.indexOf("najwyższy") >= 0);
        assertEquals(1, state.slots[17].level);
        assertEquals(1, state.slots[19].level);
    }

    @Test
    public void pocketsComeFromSlot15UpToSix() {
        SaveState state = new SaveState();
        Item pockets = state.slots[15];
        assertEquals(new Integer(2), pockets.value);
        // The value of slot 15 sets the length of activeSlots, both on a new state and after a
        // reload.
        assertEquals(2, state.activeSlots.length);
        pockets.setLevel(pockets.maxLevel);
        assertEquals(new Integer(6), pockets.value);
        assertEquals(6, load(save(state)).activeSlots.length);
    }

    @Test
    public void saveStateRoundTripAndBadRecords() {
        SaveState state = new SaveState();
        state.gold = 1234;
        state.deposit = 56;
        state.lives = 2;
        state.unlocked[3] = state.powersTutorialSeen = state.mapTutorialSeen = true;
        state.slots[0].count = 99;
        state.slots[0].label = "99";
        state.slots[12].setLevel(3);
        byte[] record = save(state);
        SaveState copy = load(record);
        assertEquals(1234, copy.gold);
        assertEquals(56, copy.deposit);
        assertEquals(2, copy.lives);
        assertTrue(copy.unlocked[3] && copy.powersTutorialSeen && copy.mapTutorialSeen && !copy.skillsTutorialSeen);
        assertEquals(99, copy.slots[0].count);
        assertEquals("99", copy.slots[0].label);
        assertEquals(3, copy.slots[12].level);
        // No fixed number is compared here: the reloaded slot at level 3 must give the same price
        // as the original.
        assertEquals(state.slots[12].price, copy.slots[12].price);
        assertEquals(1, copy.slots[17].level);

        byte[] cut = new byte[record.length - 1];
        System.arraycopy(record, 0, cut, 0, cut.length);
        assertEquals(2, new SaveState().load(new ByteArrayInputStream(cut)));
        // slot 0's count: after version, mode, gold, deposit, lives, flags, the 20 and its level
        record[28] = 100;
        // The count 99 was accepted above, so 100 is past the range load allows, and it answers 2
        // as for the truncated record.
        assertEquals(2, new SaveState().load(new ByteArrayInputStream(record)));
    }

    static byte[] save(SaveState state) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        state.save(out);
        return out.toByteArray();
    }

    static SaveState load(byte[] record) {
        SaveState state = new SaveState();
        // Any result but 0 fails the calling test here.
        assertEquals(0, state.load(new ByteArrayInputStream(record)));
        return state;
    }
}
