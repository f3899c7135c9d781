/*
 * Draws one of four small strips inside a widget, picked by kind: a centred row of 9-pixel tiles,
 * an optional image beside wrapped text, a looping sprite, or a caption above a sprite within a
 * fixed height. create() works out the widget height for each kind before construction and, for
 * kind 1, swaps the text String in args for a WrappedText, so update() relies on create() having
 * prepared args. Each update() draws the current kind, and kinds 2 and 3 pass the time since the
 * previous update to drawFrame(), which moves to the next sprite frame once enough time has built
 * up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect extends Widget {
    /**
     * Selects the drawing branch in update(); what each slot of args holds depends on it.
     */
    private byte kind;
    private Object[] args;
    private long lastTime;
    private int frameTick;
    private int frameIndex;

    private Effect(GameScreen screen, byte kind, int width, int height, Object[] args) {
        super(screen, width, height);
        this.kind = kind;
        this.args = args;
    }

    public final boolean update() {
        switch (this.kind) {
            case 0:
                {
                    // The tile count is one less than the byte in args[0]: a value of 4 gives 3
                    // tiles, 27 pixels wide, starting at x = 36 in a 100-pixel widget.
                    int count = ((Byte) this.args[0]).byteValue() - 2 + 1;
                    Image image = (Image) this.args[1];
                    int x = this.width - count * 9 >> 1;
                    int n = 0;
                    while (n < count) {
                        // Only the leftmost 9-pixel column of the image is copied for each tile.
                        this.graphics.drawRegion(image, 0, 0, 9, image.getHeight(), 0, x, 0, 20);
                        x += 9;
                        ++n;
                    }

                    break;
                }
            case 1:
                {
                    Image image = (Image) this.args[0];
                    if (image != null) {
                        this.graphics.drawImage(image, 0, 0, 20);
                    }

                    WrappedText text = (WrappedText) this.args[1];
                    // Marking the text dirty makes its paint run on every update.
                    text.dirty = true;
                    text.paint(this.frameTime, this.graphics);
                    break;
                }
            case 2:
                if (this.lastTime == 0) {
                    this.lastTime = this.localTime;
                }

                // The elapsed time passed in is the time since the previous update, because the
                // end of update() moves lastTime forward each call.
                this.drawFrame(this.graphics, (Board) this.args[0], ((Byte) this.args[1]).byteValue(), (int) (this.localTime - this.lastTime), this.width);
                break;
            case 3:
                {
                    if (this.lastTime == 0) {
                        this.lastTime = this.localTime;
                    }

                    BitmapFont font = this.screen.app.font;
                    // The caption starts at x = 50, and its bottom sits at y = 27, the full widget
                    // height.
                    font.drawString(this.graphics, (String) this.args[2], 50, 27 - font.charHeight, 0);
                    int offsetY = 27;
                    byte frameSet = ((Byte) this.args[1]).byteValue();
                    // Each sprite set is lifted by its own amount; frame set 2 gives an offset of
                    // 27 - 24 = 3. Any other value leaves the offset at 27.
                    switch (frameSet) {
                        case 0:
                            offsetY -= 20;
                            break;
                        case 1:
                            offsetY -= 23;
                            break;
                        case 2:
                            offsetY -= 24;
                            break;
                        case 3:
                            offsetY -= 27;
                            break;
                        case 4:
                            offsetY -= 20;
                            break;
                    }

                    this.pushClip();
                    // popClip() runs even when drawing throws, so the clip saved by pushClip() is
                    // put back.
                    try {
                        this.graphics.translate(0, offsetY);
                        this.drawFrame(this.graphics, (Board) this.args[0], frameSet, (int) (this.localTime - this.lastTime), 50);
                    } finally {
                        this.popClip();
                    }

                    break;
                }
        }

        // Moving lastTime forward here makes each elapsed value a per-update delta, which
        // drawFrame then accumulates.
        this.lastTime = this.localTime;
        return true;
    }

    public static final Effect create(GameScreen screen, byte kind, int width, Object[] args) {
        Effect effect;
        Image image;
        int imageWidth;
        switch (kind) {
            case 0:
                {
                    // Kind 0 takes its height from the tile image in args[1].
                    return new Effect(screen, kind, width, ((Image) args[1]).getHeight(), args);
                }
            case 1:
                {
                    image = (Image) args[0];
                    imageWidth = 0;
                    if (image != null) {
                        imageWidth = image.getWidth();
                    }

                    // The text gets the width to the right of the image and starts just after it;
                    // with no image it gets the whole width.
                    WrappedText text = new WrappedText(screen, imageWidth, 0, width - imageWidth, ((String) args[1]), screen.app.font);
                    // args is changed in place, so the caller's array now holds the WrappedText
                    // that update() casts to.
                    args[1] = text;
                    int height = text.height;
                    // A taller image sets the height and centres the text vertically: a 30-pixel
                    // image beside 18 pixels of text gives posY 6.
                    if (image != null && image.getHeight() > height) {
                        height = image.getHeight();
                        text.posY = height - text.height >> 1;
                    }

                    return new Effect(screen, (byte) 1, width, height, args);
                }
            case 2:
                {
                    // Frame sets 0 to 4 map to sprites 21, 25, 29, 33 and 37, the same ones
                    // drawFrame() uses; any other value keeps 21.
                    int spriteIndex = 21;
                    switch (((Byte) args[1]).byteValue()) {
                        case 0:
                            break;
                        case 1:
                            {
                                spriteIndex = 25;
                                break;
                            }
                        case 2:
                            {
                                spriteIndex = 29;
                                break;
                            }
                        case 3:
                            {
                                spriteIndex = 33;
                                break;
                            }
                        case 4:
                            {
                                spriteIndex = 37;
                                break;
                            }
                    }

                    return new Effect(screen, (byte) 2, width, ((Board) args[0]).frameImages[spriteIndex][0].getHeight(), args);
                }
            case 3:
                {
                    effect = new Effect(screen, (byte) 3, width, 27, args);
                    break;
                }
            default:
                {
                    // Unknown kinds give null, so callers have to check the result.
                    effect = null;
                    break;
                }
        }

        return effect;
    }

    /**
     * Draws the current frame of one of five sprite strips centred in areaWidth, then advances the
     * frame index. Each strip is one image of equal-width frames side by side, 19, 23, 32, 25 and
     * 19 pixels wide for sets 0 to 4; spriteFrames gives the frame shown at each step and
     * frameData that step's duration.
     */
    private void drawFrame(Graphics g, Board board, byte frameSet, int elapsed, int areaWidth) {
        int frameDuration = 0;
        switch (frameSet) {
            case 0:
                {
                    // frameIndex wraps to 0 before use, since the increment at the end can push it
                    // past the last step.
                    if (this.frameIndex >= board.spriteFrames[0].length) {
                        this.frameIndex = 0;
                    }

                    int frameWidth = 19;
                    frameDuration = board.frameData[21][this.frameIndex][2];
                    Image image = board.frameImages[21][0];
                    // The source x is the frame number times its width: frame 3 of the 19-pixel
                    // strip starts at 57, and centring in a 50-pixel area draws it at x = 15.
                    g.drawRegion(image, board.spriteFrames[0][this.frameIndex] * frameWidth, 0, frameWidth, image.getHeight(), 0, areaWidth - frameWidth >> 1, 0, 20);
                    break;
                }
            case 1:
                {
                    if (this.frameIndex >= board.spriteFrames[1].length) {
                        this.frameIndex = 0;
                    }

                    int spriteIndex = 25;
                    frameDuration = board.frameData[spriteIndex][this.frameIndex][2];
                    Image image = board.frameImages[spriteIndex][0];
                    g.drawRegion(image, board.spriteFrames[1][this.frameIndex] * 23, 0, 23, image.getHeight(), 0, areaWidth - 23 >> 1, 0, 20);
                    break;
                }
            case 2:
                {
                    if (this.frameIndex >= board.spriteFrames[2].length) {
                        this.frameIndex = 0;
                    }

                    int spriteIndex = 29;
                    frameDuration = board.frameData[spriteIndex][this.frameIndex][2];
                    Image image = board.frameImages[spriteIndex][0];
                    // Shifting left by 5 multiplies by the 32-pixel frame width.
                    g.drawRegion(image, board.spriteFrames[2][this.frameIndex] << 5, 0, 32, image.getHeight(), 0, areaWidth - 32 >> 1, 0, 20);
                    break;
                }
            case 3:
                {
                    if (this.frameIndex >= board.spriteFrames[3].length) {
                        this.frameIndex = 0;
                    }

                    int spriteIndex = 33;
                    frameDuration = board.frameData[spriteIndex][this.frameIndex][2];
                    Image image = board.frameImages[spriteIndex][0];
                    g.drawRegion(image, board.spriteFrames[3][this.frameIndex] * 25, 0, 25, image.getHeight(), 0, areaWidth - 25 >> 1, 0, 20);
                    break;
                }
            case 4:
                {
                    if (this.frameIndex >= board.spriteFrames[4].length) {
                        this.frameIndex = 0;
                    }

                    int spriteIndex = 37;
                    frameDuration = board.frameData[spriteIndex][this.frameIndex][2];
                    Image image = board.frameImages[spriteIndex][0];
                    g.drawRegion(image, board.spriteFrames[4][this.frameIndex] * 19, 0, 19, image.getHeight(), 0, areaWidth - 19 >> 1, 0, 20);
                    break;
                }
            default:
                {
                    // An unknown set draws nothing and leaves frameDuration at 0, so the counter
                    // resets and frameIndex grows on each call.
                    break;
                }
        }

        // advance to the next frame once the current one has been shown long enough
        this.frameTick += elapsed;
        // The counter is reset rather than reduced, so time past the duration is dropped: a
        // 120-unit frame reached at 130 starts the next frame from 0.
        if (this.frameTick >= frameDuration) {
            this.frameTick = 0;
            ++this.frameIndex;
        }
    }
}
