/*
 * Shows queued widgets one at a time in a band starting at row y. advance() takes the oldest
 * widget from the queue and makes it current; paint() fills the band black and draws that widget
 * shifted down by offset, so advance() must have succeeded before the first paint().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;


public final class RenderQueue {
    byte state;
    Vector queue;
    private GameApp midlet;
    private int y;
    int index;
    Widget current;
    public static int[] easeTable;

    public RenderQueue(GameApp midlet, int y) {
        super();
        this.midlet = midlet;
        this.state = 0;
        this.queue = new Vector(5);
        this.y = y;
    }

    final void paint(Graphics g, int offset) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        try {
            // The clip is narrowed to the band and restored in finally, so the caller's clip
            // survives a failing paint.
            g.clipRect(0, this.y, this.current.width, this.current.height);
            g.setColor(0);
            g.fillRect(0, this.y + offset, this.current.width, this.current.height);
            this.current.posX = 0;
            this.current.posY = this.y + offset;
            this.current.dirty = true;
            this.current.paint(this.midlet.currentTime(), g);
        } finally {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    final boolean advance() {
        Widget next = null;
        // The size is checked again inside the lock, since another thread may empty the queue
        // between the two checks.
        if (this.queue.size() > 0) {
            synchronized(this.queue) {
                if (this.queue.size() > 0) {
                    next = ((Widget) this.queue.elementAt(0));
                    this.queue.removeElementAt(0);
                }
            }
        }

        if (next == null) {
            return false;
        }

        this.current = next;
        this.index = 0;
        this.state = 1;
        return true;
    }
}
