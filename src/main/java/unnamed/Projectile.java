package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dragon's shot flying from the muzzle to the unit it hit, drawn from its strip with the
 * dragon's transform.
 */
public final class Projectile {
    // Flight speed in screen pixels per second, and the time of one strip frame.
    private static final int SPEED = 250;
    private static final int FRAME_TIME = 100;
    public int state;
    private final int startX;
    private final int startY;
    private final int pivotX;
    private final int pivotY;
    private final Unit target;
    private final Image image;
    private final int transform;
    private final int frameWidth;
    private int duration;
    private int elapsed;

    /**
     * x, y: the top-left corner of the drawn frame at the muzzle; pivotX, pivotY: that corner seen
     * from the point that flies to the target (minus the frame's anchor).
     */
    public Projectile(int x, int y, int pivotX, int pivotY, Unit target, Image image, int transform, int frameWidth) {
        // Stored without the pivot, which draw adds back, so the first frame lands at the given x,
        // y.
        this.startX = x - pivotX;
        this.startY = y - pivotY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.target = target;
        this.image = image;
        this.transform = transform;
        this.frameWidth = frameWidth;
        int dx = target.screenX - startX;
        int dy = target.screenY - startY;
        // Manhattan distance at 250 px/s, for example dx 100 and dy 25 give 125 * 1000 / 250 = 500
        // ms. The 60 ms floor keeps the division in draw away from 0.
        this.duration = Math.max(60, (Math.abs(dx) + Math.abs(dy)) * 1000 / SPEED);
    }

    /**
     * Advances the flight by deltaTime ms toward where the target is now and draws it; state 5 on
     * arrival.
     */
    public final void draw(Graphics g, int deltaTime) {
        elapsed += deltaTime;
        // The arriving frame is not drawn. Once elapsed reaches duration, state stays 5 on every
        // later call.
        if (elapsed >= duration) {
            state = 5;
            return;
        }

        // This uses the target's position at this moment, not at launch, so the shot follows a
        // moving target and meets it when elapsed reaches duration.
        int px = startX + (target.screenX - startX) * elapsed / duration;
        int py = startY + (target.screenY - startY) * elapsed / duration;
        // At least one frame, so a strip narrower than frameWidth still draws and the modulo never
        // divides by 0.
        int frames = Math.max(1, image.getWidth() / frameWidth);
        // For example, 350 ms with 3 frames gives 350 / 100 % 3 = frame 0.
        int frame = elapsed / FRAME_TIME % frames;
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), transform, px + pivotX, py + pivotY, 20);
    }
}
