package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dragon's shot flying from the muzzle to the unit it hit.
 */
public final class Projectile {
    public int state;

    public Projectile(int x, int y, int pivotX, int pivotY, Unit target, Image image, int transform, int frameWidth) {
    }

    public final void draw(Graphics g, int deltaTime) {
        state = 5;
    }
}
