package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * One of the 20 treasury slots: an item (kind 0), a power (1) or a skill (2).
 */
public final class Item {
    public final int id;
    public byte type;
    public int count;
    public String label;
    public int level;
    public int maxLevel;
    public int price;
    public Object slotCount;
    public Image icon;
    public String description;
    public String message;

    public Item(byte index) {
        this.id = index;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void refresh() {
    }

    public final int load(ByteArrayInputStream stream) {
        return 0;
    }

    public final void save(ByteArrayOutputStream stream) {
    }
}
