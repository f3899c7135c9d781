package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something lying on the board where a unit died: an egg dropped by its carrier (kind 0), which a
 * unit picks up through the egg's path grid, or a drop the player taps to pick up: gold (kind 1) or
 * one of an item (kind 2).
 */
public final class Mover {
    // The items a unit may drop.
    private static final int[] DROPS = new int[]{0, 1, 2, 6, 7};
    public final byte kind;
    private final Board board;
    int pixelX;
    int pixelY;
    int gridX;
    int gridY;
    // Screen position of its centre.
    int x;
    int y;
    /**
     * The gold of a kind 1 drop, the item slot of a kind 2 drop.
     */
    int value;

    public Mover(byte kind, Board board) {
        this.kind = kind;
        this.board = board;
    }

    public final void start(int pixelX, int pixelY, int gridX, int gridY) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.gridX = gridX;
        this.gridY = gridY;
        // Board pixels (2048 x 1536, 128 per cell) map to the screen at 288 x 216, 18 per cell. A
        // centre of 5 * 128 + 64 = 704 gives 704 * 288 / 2048 = 99.
        this.x = pixelX * 288 / 2048;
        this.y = pixelY * 216 / 1536;
        // A kind 0 egg leaves value at 0.
        if (kind == 1) {
            value = 10 + GameApp.randomInt(21);
        } else if (kind != 0) {
            value = DROPS[GameApp.randomInt(DROPS.length)];
        }
    }

    final void draw(Graphics g) {
        Image image = board.moverImage(kind);
        // Anchor 20 is Graphics.TOP | LEFT, so half the image size is subtracted to centre it on
        // x, y.
        g.drawImage(image, x - (image.getWidth() >> 1), y - (image.getHeight() >> 1), 20);
    }
}
