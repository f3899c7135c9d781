package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * One of the 20 treasury slots: an item (kind 0), a power (1) or a skill (2). Its kind, name,
 * prices and texts come from the tables below, keyed by the slot index.
 */
public final class Item {
    /**
     * All the tables hold one entry per slot, so index must be 0 to 19. Every slot of kind 0 has a
     * top level of 0 and a step of 0.
     */
    private static final byte[] TYPES = new byte[]{0, 0, 0, 2, 2, 2, 0, 0, 2, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    private static final String[] NAMES = new String[]{"Bomba", "Mikstura many", "Kawał mięsa",
            "Smoczy wzrok", "Zapasy mięsa", "Źródło many", "Pułapka", "Smocze jajo", "Łowca", "Zamrożenie",
            "Spowolnienie", "Odstraszenie", "Błyskawica", "Kula ognia", "Szybkie odnowienie", "Kieszenie",
            "Złoty łup", "Zapas many", "Handel smokami", "Smocza siła"};
    /**
     * What the slot does; '#' stands for its value at the current level.
     */
    private static final String[] TEXTS = new String[]{"Wybuch rani wszystkich wrogów w pobliżu. Najlepsza na szefa.",
            "Uzupełnia # many.", "Daje # mięsa na nowe smoki.", "Zasięg smoków większy o #%.",
            "Na start misji dostajesz # mięsa więcej.", "Mana odnawia się szybciej o #%.",
            "Zatrzymuje wroga, który na nią wejdzie, na # s.", "Dodaje jedno jajo do gniazda.",
            "Za każdego wroga dostajesz #% mięsa więcej.", "Zamraża wrogów na # s. Zużywa manę.",
            "Spowalnia wrogów o #%. Zużywa manę.", "Przegania wrogów o # pól do tyłu. Zużywa manę.",
            "Razi jednego wroga za # punktów. Zużywa manę.", "Pali wrogów na jednym polu za # punktów. Zużywa manę.",
            "Przedmioty i moce odnawiają się szybciej o #%.", "Liczba kieszeni na przedmioty i moce: #.",
            "Wrogowie częściej upuszczają złoto: +#%.", "Możesz zgromadzić # many.",
            "Sprzedając smoka odzyskujesz #% mięsa.", "Smoki zadają #% obrażeń."};
    /**
     * Gold for one item, or for the first upgrade of a power or skill (level n + 1 costs n + 1 times
     * as much).
     */
    private static final int[] PRICES = new int[]{60, 40, 30, 120, 100, 150, 50, 150, 120, 150, 120, 200, 180, 100,
            130, 300, 110, 90, 80, 140};
    /**
     * A top level of 0 makes load reject any saved level above 0, so an item always loads at level
     * 0.
     */
    private static final int[] MAX_LEVELS = new int[]{0, 0, 0, 5, 5, 5, 0, 0, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5};
    /**
     * value = BASE + STEP * level: the slot's value at its level (slot 15: the pocket count).
     */
    private static final int[] BASE = new int[]{300, 50, 50, 0, 0, 0, 5, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 50, 50, 90};
    /**
     * Slot 12 at level 3 gives 0 + 100 * 3 = 300. Slot 15 gives 2 pockets at level 0 and 2 + 1 * 4
     * = 6 at its top level 4.
     */
    private static final int[] STEP = new int[]{0, 0, 0, 10, 20, 15, 0, 0, 10, 2, 10, 1, 100, 60, 10, 1, 10, 50,
            10, 10};

    public final int id;
    public byte type;
    public int count;
    public String label;
    public int level;
    public int maxLevel;
    public int price;
    public Object value;
    public Image icon;
    public String description;
    public String message;

    public Item(byte index) {
        this.id = index;
        this.type = TYPES[index];
        this.maxLevel = MAX_LEVELS[index];
        this.setLevel(0);
    }

    /**
     * Sets the level and recomputes the price, value, texts and label that follow from it.
     */
    public final void setLevel(int level) {
        this.level = level;
        int value = BASE[this.id] + STEP[this.id] * level;
        // The stored value is the real one, 0 when not owned. Only the text below may show a
        // different number.
        this.value = new Integer(value);
        String name = NAMES[this.id];
        String text = TEXTS[this.id];
        String owned = "";
        // Only slots with a BASE of 0 get here at level 0. Slots 15, 17, 18 and 19 already show a
        // level-0 value that is not 0, so they never get the level-1 text.
        if (value == 0 && this.type != 0) {
            // Not owned yet: the text tells what level 1 gives.
            value = STEP[this.id];
            owned = "Jeszcze jej nie masz. Poziom 1: ";
        }

        // Only the first '#' is replaced. A text without one is kept as it is.
        int at = text.indexOf('#');
        if (at >= 0) {
            text = text.substring(0, at) + value + text.substring(at + 1);
        }

        if (this.type == 0) {
            this.price = PRICES[this.id];
            // An item's label is its count as it was when setLevel ran. After changing count, call
            // refresh or setLevel so the label follows.
            this.label = String.valueOf(this.count);
            this.description = name + ": " + text;
            this.message = name + ": " + this.price + " złota za sztukę. Ile sztuk kupić?";
            return;
        }

        this.label = String.valueOf(level);
        this.description = name + " (poziom " + level + " z " + this.maxLevel + "): " + owned + text;
        if (level < this.maxLevel) {
            // Slot 3 at level 2: 120 * 3 = 360 gold for level 3.
            this.price = PRICES[this.id] * (level + 1);
            this.message = name + ", poziom " + level + ". Ulepszenie do poziomu " + (level + 1) + " kosztuje "
                    + this.price + " złota.";
        } else {
            // A price of 0 marks a slot that cannot be raised any further.
            this.price = 0;
            this.message = name + " ma już najwyższy poziom.";
        }
    }

    /**
     * Loads the icon if needed and brings the label and texts in step with the count and level.
     */
    public final void refresh() {
        if (this.icon == null) {
            this.icon = GameApp.loadImage("it" + this.id);
        }

        this.setLevel(this.level);
    }

    /**
     * Reads what save writes: the level and the count. Returns 0, or 1 for a value out of range;
     * throws at the end of the data.
     */
    public final int load(ByteArrayInputStream stream) {
        int level = (int) GameApp.readValue(stream, 1);
        int count = (int) GameApp.readValue(stream, 1);
        // Both bytes are read before this check, so a rejected slot still leaves the stream at the
        // next slot. On rejection the item keeps its old count and level.
        if (level > this.maxLevel || count > 99) {
            return 1;
        }

        this.count = count;
        this.setLevel(level);
        return 0;
    }

    public final void save(ByteArrayOutputStream stream) {
        // One byte each, so the level and the count must fit in a byte. load accepts counts up to
        // 99 only.
        GameApp.writeValue(stream, this.level, 1);
        GameApp.writeValue(stream, this.count, 1);
    }
}
