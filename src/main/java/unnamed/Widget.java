/*
 * Base for screen elements drawn into a shared Graphics. paint() records the frame time and a
 * local time that stops while paused. It marks the widget dirty when it is inactive or its
 * stateToken changed, translates to posX/posY, lets update() draw, and stores update()'s result as
 * the next dirty flag. Subclasses nest clip and translation changes with pushClip, restoreClip and
 * popClip, and get input through handlers whose defaults return true.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public final GameScreen screen;
    public int posX;
    public int posY;
    public int width;
    public int height;

    private long pausedTime;
    /**
     * 0 means running; any other value is the time the pause began.
     */
    private long pauseStart = 0;

    public boolean dirty;
    public volatile Object stateToken;
    private Object lastStateToken;
    protected long frameTime;
    protected long localTime;
    protected Graphics graphics;

    private int[][] clipStack;
    private int clipDepth;

    public static final Object refreshToken = new Object();
    public boolean active;

    public Widget(GameScreen s, int w, int h){
        this(s, 0, 0, w, h);
    }

    public Widget(GameScreen s, int x, int y, int w, int h)
    {
        screen = s;
        posX = x;
        posY = y;
        width = w;
        height = h;
        dirty = true;
        active = true;
    }

    public final void pause()
    {
        pauseStart = screen.app.currentTime();
    }

    public final void resume()
    {
        // Adds the length of the pause, so paused from 1000 to 1500 gives pausedTime 500, and t
        // 2000 maps to local time 1500.
        pausedTime += screen.app.currentTime() - pauseStart;
        pauseStart = 0;
    }

    public final boolean isPaused()
    {
        return pauseStart != 0;
    }

    public final long toLocalTime(long t)
    {
        return (pauseStart == 0 ? t : pauseStart) - pausedTime;
    }

    public final void paint(long t, Graphics g)
    {
        frameTime = t;
        localTime = (pauseStart == 0 ? t : pauseStart) - pausedTime;
        graphics = g;
        Object stateToken;

        if (!active){
            dirty = true;
        }else if ((stateToken = this.stateToken) != lastStateToken){
            lastStateToken = stateToken;
            dirty = true;
        }

        g.translate(posX, posY);
        dirty = update();
        g.translate(-posX, -posY);
        // graphics is set only during paint, so the clip helpers work only from update().
        graphics = null;
    }

    // Saves the current clip rectangle and translation, growing the stack by 3 frames when full.
    protected final void pushClip()
    {
        int[][] stack;
        int[] frame;

        if ((stack = clipStack) == null){
            stack = new int[3][6];
        }else if (clipDepth >= stack.length){
            int[][] newStack = new int[stack.length + 3][];

            for (int i=0; i<newStack.length; i++){
                newStack[i] = i < stack.length ? stack[i] : new int[6];
            }

            stack = newStack;
        }

        frame = stack[clipDepth++];
        frame[0] = graphics.getClipX();
        frame[1] = graphics.getClipY();
        frame[2] = graphics.getClipWidth();
        frame[3] = graphics.getClipHeight();
        frame[4] = graphics.getTranslateX();
        frame[5] = graphics.getTranslateY();
        clipStack = stack;
    }

    protected final void popClip()
    {
        clipDepth--;
        int[] clip = clipStack[clipDepth];
        // Graphics offers only relative translate, so the saved translation is reached by moving
        // by the difference.
        graphics.translate(clip[4] - graphics.getTranslateX(), clip[5] - graphics.getTranslateY());
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    // Restores the top saved clip and translation without removing it.
    protected final void restoreClip()
    {
        int[] clip = clipStack[clipDepth - 1];
        graphics.translate(clip[4] - graphics.getTranslateX(), clip[5] - graphics.getTranslateY());
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public abstract boolean update();

    public boolean onKey(int action, int keyCode){
        return true;
    }

    public boolean onPointer(int action, int pointerX, int pointerY){
        return true;
    }

    public void onFocus(boolean focused)
    {}

    public void onData(byte[] data)
    {}

    public void onCommand(Command cmd){
    }

    public boolean acceptRefresh(Object payload)
    {
        if (payload == refreshToken){
            active = true;
            return true;
        }else{
            return false;
        }
    }

    public void onDialogResult(Object dialog){
    }

    public void release()
    {
        // The clip stack is dropped only when not in the middle of paint.
        if (!(graphics != null)){
            clipStack = null;
        }
    }
}
