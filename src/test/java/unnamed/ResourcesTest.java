/*
 * Loads every image name the game uses through GameApp.loadImage and fails on the first null. The
 * numbered series of names are built in loops. It also checks that sheet dc splits into at least
 * nine parts, and that both fonts have 112 character widths and heights that fit the tutorial
 * rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void everyNamedResourceLoads() throws Exception {
        GameApp app = Emulator.start();
        List<String> names = new ArrayList<>(Arrays.asList("moa", "moi", "mob", "tma", "tmb", "tmm", "tmx",
                "sib", "sibn", "sibf", "bse", "bsel", "bsc", "iid", "sis", "sit", "sid", "scb", "scw", "scws",
                "scs", "shb", "sh", "sca", "scd", "scc", "sce", "tsg", "font", "smallfont", "bbg", "be", "bg", "bi",
                "bx", "bf"));
        // Numbers under 10 get a leading zero and the rest do not, giving as05 but as15.
        for (int i = 0; i < 28; i++) {
            names.add((i < 10 ? "as0" : "as") + i);
        }
        // One loop builds series of different lengths: it0-it19, scf0-scf9, mo, sct and bu 0-4,
        // and sit, bt, bd and bp 0-3.
        for (int i = 0; i < 20; i++) {
            names.add("it" + i);
            if (i < 10) {
                names.add("scf" + i);
            }
            if (i < 5) {
                names.add("mo" + i);
                names.add("sct" + i);
                names.add("bu" + i);
            }
            if (i < 4) {
                names.add("sit" + i);
                names.addAll(Arrays.asList("bt" + i, "bd" + i, "bp" + i));
            }
        }
        for (String name : names) {
            assertNotNull(name, GameApp.loadImage(name));
        }
        assertNotNull("dc", GameApp.splitSheet(GameApp.readResource("dc"))[8]);

        // Fewer than 112 widths would throw on the Polish letters; the tutorial rows are 18 px.
        assertEquals(112, app.font.charWidths.length);
        assertEquals(112, app.smallFont.charWidths.length);
        assertTrue(app.font.charHeight <= 18 && app.smallFont.charHeight < app.font.charHeight);
    }
}
