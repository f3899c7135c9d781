/*
 * Runs a menu of five buttons stacked in a column at x = 170 over a full-screen background, for
 * the items 0 to 4 handed to the superclass. The constructor loads every image, release() drops
 * them, and update(), findItemAt() and hitTest() check for released images before drawing or hit
 * testing. The selected row uses the first frame image and the others use the second, while row
 * spacing comes from the second frame. Key presses and pointer hits replace stateToken with a
 * fresh object, and play() and openCatalogue() clear the screen's pendingDirection before leaving.
 */
package unnamed;

import javax.microedition.lcdui.Image;


public final class DragonPicker extends DragonDefenseScreen {
    private GameApp midlet;
    private volatile Image backgroundImage;
    private Image[] buttonIcons;
    private Image[] buttonFrames;

    public DragonPicker(GameScreen screen, GameApp midlet) {
        super(screen, new int[]{0, 1, 2, 3, 4});
        this.midlet = midlet;
        // Icons are stored in row order, so the third row shows mo3 and the fourth shows mo2.
        this.buttonIcons = new Image[]{GameApp.loadImage("mo0"), GameApp.loadImage("mo1"), GameApp.loadImage
                ("mo3"), GameApp.loadImage("mo2"), GameApp.loadImage("mo4")};
        this.buttonFrames = new Image[]{GameApp.loadImage("moa"), GameApp.loadImage("moi")};
        this.backgroundImage = GameApp.loadImage("mob");
    }

    public final void release() {
        this.backgroundImage = null;
        this.buttonIcons = null;
        this.buttonFrames = null;
        super.release();
    }

    public final boolean update() {
        // Each field is read into a local once, so a release() on another thread cannot null it
        // between the check and the drawing. Only the background is tested, and release() clears
        // it first.
        Image[] icons = this.buttonIcons;
        Image[] frames = this.buttonFrames;
        Image background = this.backgroundImage;
        if (background == null) {
            return false;
        }

        super.update();
        if (this.dirty) {
            this.graphics.drawImage(background, 0, 0, 20);
            // Rows start at y = 15 and step by the unselected frame height plus 8; with a 40-pixel
            // frame the rows sit at 15, 63, 111, 159 and 207.
            int rowStep = 8 + frames[1].getHeight();
            int frameWidth = frames[1].getWidth();
            int index = 0;
            int y = 15;
            while (index < icons.length) {
                Image frame = frames[index == this.selected ? 0 : 1];
                this.graphics.drawImage(frame, 170, y, 20);
                // The shift centres the icon in its frame: a 60-pixel frame and a 40-pixel icon
                // put it at x = 180, 8 pixels below the row top.
                this.graphics.drawImage(icons[index], 170 + (frameWidth - icons[index].getWidth() >> 1), y + 8, 20);
                ++index;
                y += rowStep;
            }
        }

        return false;
    }

    public final void onDialogResult(Object dialog) {
        if (this.currentDialog != null) {
            // Dialog type 100 forwards a null event instead of passing the answer on.
            if (this.currentDialog.type == 100) {
                this.screen.forwardEvent(null);
                return;
            }

            super.onDialogResult(dialog);
        }
    }

    public final void onFocus(boolean focused) {
        super.onFocus(focused);
    }

    public final void play() {
        int screenId;
        // Save mode 2 enters state 100; every other mode enters state 101.
        if (GameApp.saveState.mode == 2) {
            screenId = 100;
        } else {
            screenId = 101;
        }

        this.screen.pendingDirection = 0;
        this.midlet.enterState(screenId);
    }

    public final boolean onKey(int action, int keyCode) {
        this.stateToken = new Object();
        return super.onKey(action, keyCode);
    }

    public final void openCatalogue() {
        this.screen.pendingDirection = 0;
        super.openCatalogue();
    }

    protected final int findItemAt(int x, int y) {
        int notFound = -1;
        Image[] icons = this.buttonIcons;
        Image[] frames = this.buttonFrames;
        if (icons == null) {
            return notFound;
        }

        if (frames == null) {
            return notFound;
        }

        int rowStep = 8 + frames[1].getHeight();
        int frameWidth = frames[1].getWidth();
        int index = 0;
        int rowY = 15;
        while (index < icons.length) {
            Image frame = frames[this.selected == index ? 0 : 1];
            // Bounds are inclusive and use the height of the frame the row is drawn with, while
            // rows advance by the unselected frame height, as in update().
            if (x >= 170 && x <= frameWidth + 170 && y >= rowY && y <= rowY + frame.getHeight()) {
                break;
            }

            ++index;
            rowY += rowStep;
        }

        if (index == icons.length) {
            return notFound;
        }

        this.stateToken = new Object();
        return index;
    }

    protected final boolean hitTest(int x, int y, int index) {
        Image[] icons = this.buttonIcons;
        Image[] frames = this.buttonFrames;
        if (icons == null) {
            return false;
        }

        if (frames == null) {
            return false;
        }

        Image frame = frames[this.selected == index ? 0 : 1];
        // The row top follows update()'s layout: index 2 with a 40-pixel frame gives 15 + 2 * 48 =
        // 111.
        int top = 15 + index * (8 + frames[1].getHeight());
        int bottom = top + frame.getHeight();
        int right = frame.getWidth() + 170;
        // the hit area is padded by 20 pixels around the button
        if (y < top - 20 || y > bottom + 20 || x < 150 || x > right + 20) {
            this.stateToken = new Object();
            return false;
        }

        return true;
    }
}
