/*
 * Shows a paged text panel. One label at a time is word-wrapped into a WrappedText, revealed one
 * character per step in state 1, and shown whole and scrollable in state 2. Arrows, a page
 * counter, an optional background, animation frames and an icon are drawn around it. Key and
 * pointer handlers and setOffset only write the volatile requestedIndex, targetState and
 * pendingOffset, and update() applies them while painting. scrollPos, contentHeight and scrollable
 * are shared between both sides under scrollLock. A subclass supplies the data through loadData,
 * and progress is reported by dispatching changeEvent, stopEvent and finishEvent.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class ScrollPicker extends Widget
{
    private boolean showIcon;
    protected Image icon;
    protected int iconX;
    protected int iconY;
    /**
     * Anchor bits as in Graphics, where 20 is TOP|LEFT. The constructor honours only RIGHT (8) and
     * BOTTOM (0x20), turning iconX/iconY into the icon's top-left corner.
     */
    protected int anchor = 20;
    private int iconWidth;
    private int iconHeight;
    protected int tint;
    protected boolean showOverlay;
    /**
     * The text view and one item row of itemHeight share the 103 pixels below y 135, so a larger
     * itemHeight shrinks the visible text.
     */
    private final int viewHeight;
    /**
     * Top of the item row under the text view, where the arrows and the page label are placed.
     */
    private final int baseY;
    protected int itemHeight;
    private final int arrowX;
    private final int arrowY;
    private final int arrowWidth;
    private final int arrowHeight;
    protected Image arrowImage;
    protected Image background;
    protected Image[] frames;
    /**
     * One entry per frame: x offset, y offset and display time in milliseconds, indexed like
     * frames.
     */
    protected int[][] frameData;
    /**
     * Is -1 whenever no animation is running, which also decides how the background is drawn.
     */
    private int frameIndex;
    private long nextFrameTime;
    protected String[] labels;
    protected boolean[] disabled;
    /**
     * Furthest page shown so far; only moving beyond it restarts the step-by-step reveal.
     */
    private int highestIndex;
    protected volatile int selectedIndex;
    /**
     * Written by input handlers and selectIndex, then copied into selectedIndex by update().
     */
    private volatile int requestedIndex;
    private WrappedText labelView;
    /**
     * Pixels the text is shifted upward, kept between 0 and contentHeight - viewHeight while
     * scrollable.
     */
    private int scrollPos;
    private int contentHeight;
    private boolean scrollable;
    private boolean keyPressed;
    private long nextStepTime;
    protected int stepMillis = 100;
    /**
     * Number of characters revealed in the current state-1 pass.
     */
    private int stepCount;
    private boolean finishedNotified;
    private Object notifyLock;
    private BitmapFont font;
    private String pageLabel;
    private Object scrollLock;
    private volatile int targetState;
    /**
     * 0 before the first update, 1 while revealing, 2 when fully shown; targetState holds the
     * requested value until update() applies it.
     */
    private volatile int state;
    private volatile int[] lastOffset;
    /**
     * The two are compared by identity, so a move is noticed only when setOffset stores a new
     * array.
     */
    private volatile int[] pendingOffset;
    private Image[] panelImages;
    private final int cornerSize;
    /**
     * Edge and center tiles are drawn every tileStep pixels, twice the corner width.
     */
    private final int tileStep;
    public static final Object changeEvent = new Object();
    private static Object stopEvent = new Object();
    public static final Object finishEvent = new Object();
    private int lastY;
    /**
     * 0 none, 1 left arrow, 2 right arrow, 3 tap on the text; set on press and checked on release.
     */
    private int pressZone;
    private int pressX;
    private int pressY;

    public ScrollPicker(GameScreen s, int x, Object info, boolean showIcon, BitmapFont f)
    {
        super(s, x, 0, 140, 240);
        this.showIcon = showIcon;
        // Both start as the same array, so update() applies no move until setOffset replaces
        // pendingOffset.
        lastOffset = pendingOffset = new int[] { x, 0 };
        scrollLock = new Object();
        notifyLock = new Object();
        font = f;
        frameIndex = -1;
        // Runs before any sizing, because icon, anchor, itemHeight, arrowImage and labels are read
        // right after it.
        loadData(info);

        if (this.showIcon){
            iconWidth = icon.getWidth();
            iconHeight = icon.getHeight();

            if ((anchor & 8) != 0){
                iconX -= iconWidth;
            }

            if ((anchor & 0x20) != 0){
                iconY -= iconHeight;
            }
        }

        // For example, itemHeight 23 gives viewHeight 80 and baseY 215.
        viewHeight = 103 - itemHeight;
        baseY = 135 + viewHeight;
        arrowWidth = arrowImage.getWidth();
        arrowHeight = arrowImage.getHeight();
        // Centers the arrow in the item row; with itemHeight 23 and arrowHeight 11, arrowY = 215 +
        // (12 >> 1) = 221.
        arrowY = baseY + (itemHeight - arrowHeight >> 1);
        arrowX = 135 - arrowWidth - 4;
        selectLabel(0);
        // A new WrappedText starts fully revealed, so page 0 is hidden here until the reveal
        // begins.
        labelView.setRevealed(0);
        scrollable = false;
        panelImages = GameApp.splitSheet(GameApp.readResource("dc"));
        cornerSize = panelImages[0].getWidth();
        tileStep = cornerSize << 1;
        state = 0;
        // Because state 0 differs from targetState 1, the first update runs applyState for state
        // 1. Since the old state was not 1, no stopEvent is sent.
        targetState = 1;
    }

    /**
     * Drops the images, labels and flags and calls release() on the text view.
     */
    public final void release()
    {
        icon = null;
        background = null;

        if (frames != null){
            for (int i=0; i<frames.length; i++){
                frames[i] = null;
            }

            frames = null;
        }

        if (labels != null){
            for (int i=0; i<labels.length; i++){
                labels[i] = null;
            }

            labels = null;
        }

        disabled = null;

        if (labelView != null){
            labelView.release();
            labelView = null;
        }

        if (panelImages != null){
            for (int i=0; i<panelImages.length; i++){
                panelImages[i] = null;
            }

            panelImages = null;
        }

        arrowImage = null;
    }

    // State 1 reveals the text step by step, state 2 shows it in full.
    private final void applyState()
    {
        switch (state){
            case 1:
                if (frames != null){
                    frameIndex = 0;
                    // Starts the animation at frame 0, which stays up for frameData[0][2]
                    // milliseconds.
                    nextFrameTime = localTime + frameData[0][2];
                }

                labelView.setRevealed(0);

                synchronized (scrollLock){
                    scrollable = false;
                }

                // The first character appears one stepMillis after the reveal starts.
                nextStepTime = localTime + stepMillis;
                stepCount = 0;
                break;

            case 2:
                frameIndex = -1;
                labelView.setRevealed(-1);

                synchronized (scrollLock){
                    // When fully shown, the content height is the whole text, and scrolling is
                    // enabled only if it exceeds viewHeight.
                    contentHeight = labelView.height;
                    scrollable = contentHeight > viewHeight;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Builds a WrappedText for labels[index] at (7, 135), 128 wide, with null treated as empty. It
     * releases the previous one and resets scrolling. The new view starts fully revealed, so a
     * reveal needs applyState for state 1 afterwards.
     */
    private final void selectLabel(int index)
    {
        WrappedText old = labelView;
        labelView = new WrappedText(screen, 7, 135, 128, labels[index] == null ? "" : labels[index], font);

        if (old != null){
            old.release();
        }

        synchronized (scrollLock){
            contentHeight = labelView.height;
            scrollable = contentHeight > viewHeight;
            scrollPos = 0;
        }

        if (labels.length > 1){
            // Shown 1-based, for example index 2 of 5 labels gives "3 / 5"; with a single label
            // pageLabel stays unset.
            pageLabel = (index + 1) + " / " + labels.length;
        }
    }

    /**
     * Called from Widget.paint with graphics translated to posX/posY. It applies a pending move,
     * page request and state change, then advances the animation and the reveal. When dirty, it
     * redraws everything and returns false so the widget stays clean until something marks it
     * again.
     */
    public boolean update()
    {
        int[] offset;

        if ((offset = pendingOffset) != lastOffset){
            lastOffset = offset;
            // paint() has already translated by the old position and afterwards undoes the new
            // one, so shifting by the difference keeps them balanced. With old x 0 and new x 20:
            // +0 in paint, +20 here, -20 after.
            graphics.translate(-posX + offset[0], -posY + offset[1]);
            posX = offset[0];
            posY = offset[1];
            dirty = true;
        }

        int sel;
        boolean hadSelection;

        // While paused, no page, state, animation or reveal step advances, but a dirty widget is
        // still redrawn below.
        if (!isPaused()){
            if ((sel = requestedIndex) != selectedIndex){
                hadSelection = selectedIndex >= 0;
                selectedIndex = sel;
                selectLabel(sel);

                // Only a page never reached before is revealed step by step; a revisited page
                // keeps the current state and its new view shows the full text.
                if (highestIndex < sel){
                    highestIndex = sel;
                    state = 1;
                    targetState = 1;
                    applyState();
                }

                if (hadSelection){
                    screen.app.dispatch(17, changeEvent);
                }

                dirty = true;
            }

            int target;
            int oldState;

            if ((target = targetState) != state){
                oldState = state;
                state = target;
                applyState();

                // Leaving state 1 early, for example when the user skips, also reports stopEvent,
                // as a finished reveal does below.
                if (oldState == 1){
                    screen.app.dispatch(17, stopEvent);
                }

                dirty = true;
            }

            if (state == 1){
                // Once every character is out, the picker switches itself to the fully shown
                // state.
                if (stepCount >= labelView.totalChars){
                    state = 2;
                    targetState = 2;
                    applyState();
                    screen.app.dispatch(17, stopEvent);
                    dirty = true;
                }else{
                    if (frames != null && localTime >= nextFrameTime){
                        // Frames loop back to 0 after the last one, each held for its own
                        // frameData delay.
                        if (frameIndex + 1 >= frames.length){
                            frameIndex = 0;
                        }else{
                            frameIndex++;
                        }

                        nextFrameTime = localTime + frameData[frameIndex][2];

                        dirty = true;
                    }

                    // Catches up on late frames. With stepMillis 100, nextStepTime 1100 and
                    // localTime 1350, three characters are revealed and nextStepTime becomes 1400.
                    while (localTime >= nextStepTime){
                        nextStepTime += stepMillis;
                        labelView.setRevealed(++stepCount);

                        synchronized (scrollLock){
                            contentHeight = labelView.revealedHeight;

                            // Keeps the newest row in view. With viewHeight 80, revealedHeight 105
                            // and scrollPos 0, scrollPos becomes 25.
                            if (contentHeight - scrollPos > viewHeight){
                                scrollPos = contentHeight - viewHeight;
                            }
                        }

                        dirty = true;
                    }
                }
            }
        }

        if (dirty){
            pushClip();

            try{
                // Scroll values are copied under the lock once, so the text and the scroll bar use
                // the same numbers even if input changes them meanwhile.
                int scrollSnapshot;
                boolean scrollActive;
                int totalHeight;

                synchronized (scrollLock){
                    scrollSnapshot = scrollPos;
                    scrollActive = scrollable;
                    totalHeight = contentHeight;
                }

                // Panel origin; the frame spans 137 by 110 pixels from here.
                graphics.translate(3, 130);
                int rightEdge = 137 - cornerSize;
                int bottomEdge = 110 - cornerSize;
                int innerWidth = 137 - tileStep;
                int innerHeight = 110 - tileStep;

                // Panel frame: corners, tiled edges, then tiled center.
                graphics.drawImage(panelImages[0], 0, 0, 20);
                graphics.drawImage(panelImages[2], rightEdge, 0, 20);
                graphics.drawImage(panelImages[6], 0, 110 - cornerSize, 20);
                graphics.drawImage(panelImages[8], rightEdge, 110 - cornerSize, 20);

                // Edge tiles are clipped to the span between the corners, so a last tile running
                // past rightEdge or bottomEdge is cut off.
                pushClip();

                try{
                    graphics.clipRect(cornerSize, 0, innerWidth, cornerSize);

                    for (int i=cornerSize; i<rightEdge; i+=tileStep){
                        graphics.drawImage(panelImages[1], i, 0, 20);
                    }

                    restoreClip();
                    graphics.clipRect(cornerSize, bottomEdge, innerWidth, cornerSize);

                    for (int i=cornerSize; i<rightEdge; i+=tileStep){
                        graphics.drawImage(panelImages[7], i, bottomEdge, 20);
                    }

                    restoreClip();
                    graphics.clipRect(0, cornerSize, cornerSize, innerHeight);

                    for (int i=cornerSize; i<bottomEdge; i+=tileStep){
                        graphics.drawImage(panelImages[3], 0, i, 20);
                    }

                    restoreClip();
                    graphics.clipRect(rightEdge, cornerSize, cornerSize, innerHeight);

                    for (int i=cornerSize; i<bottomEdge; i+=tileStep){
                        graphics.drawImage(panelImages[5], rightEdge, i, 20);
                    }
                }finally{
                    popClip();
                }

                // Runs after popClip, so this clip and the earlier translate(3, 130) still apply
                // to the center tiles.
                graphics.clipRect(cornerSize, cornerSize, innerWidth, innerHeight);

                for (int i=cornerSize; i<rightEdge; i+=tileStep){
                    for (int j=cornerSize; j<bottomEdge; j+=tileStep){
                        graphics.drawImage(panelImages[4], i, j, 20);
                    }
                }

                // Restores the clip and translation saved by the outer pushClip, undoing
                // translate(3, 130) so the text view uses widget coordinates.
                restoreClip();
                graphics.clipRect(7, 135, 128, viewHeight);
                // Shifting up by the scroll snapshot moves the text while the clip keeps the view
                // window fixed.
                graphics.translate(0, -scrollSnapshot);
                // The panel was just painted over the text, so the view must redraw even if its
                // own state did not change.
                labelView.dirty = true;
                labelView.paint(frameTime, graphics);
                restoreClip();

                if (scrollActive){
                    GameApp.drawScrollBar(graphics, totalHeight, viewHeight, scrollSnapshot, 135, 135, 0, tint);
                }

                // The right arrow is hidden on a disabled page, matching the input handlers that
                // refuse to advance from it.
                if (disabled == null || !disabled[selectedIndex]){
                    graphics.drawImage(arrowImage, arrowX, arrowY, 20);
                }

                if (selectedIndex > 0){
                    // Transform 2 is Sprite.TRANS_MIRROR, so the same image serves as the left
                    // arrow, shown only after the first page.
                    graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 2, 11, arrowY, 20);
                }

                if (pageLabel != null){
                    font.drawString(graphics, pageLabel, 71, baseY + (itemHeight - font.charHeight >> 1), 2);
                }

                if (background != null){
                    // While an animation frame runs, showOverlay suppresses the background;
                    // otherwise the background is always drawn first.
                    if (frameIndex != -1){
                        if (!showOverlay){
                            graphics.drawImage(background, 0, 0, 20);
                        }
                    }else{
                        graphics.drawImage(background, 0, 0, 20);
                    }

                    if (frameIndex != -1 && frames[frameIndex] != null){
                        graphics.drawImage(frames[frameIndex], 0 + frameData[frameIndex][0], 0 + frameData[frameIndex][1], 20);
                    }
                }

                if (showIcon && icon != null){
                    graphics.drawImage(icon, iconX, iconY, 20);
                }
            }finally{
                popClip();
            }

            return false;
        }

        return dirty;
    }

    /**
     * Type 0 only marks a press. Type 1 acts on the key only if that press was seen. Type 2
     * scrolls for keys -1 and -2 while fully shown. Returns false when the key acted on the picker
     * and true otherwise.
     */
    public final boolean onKey(int type, int keyCode)
    {
        int sel;

        if (isPaused()){
            return false;
        }

        boolean scroll = false;
        boolean consumed = true;

        switch (type){
            case 0:
                keyPressed = true;
                break;

            case 1:
                if (keyPressed){
                    switch (state){
                        case 1:
                            // Any released key during a reveal requests the fully shown state;
                            // update() applies it.
                            targetState = 2;
                            consumed = false;
                            break;

                        case 2:
                            switch (keyCode){
                                case -1:
                                case -2:
                                    scroll = scrollable;
                                    break;

                                case -3:
                                    if ((sel = selectedIndex) - 1 >= 0){
                                        // Going back stops at page 0; the request is applied by
                                        // update().
                                        requestedIndex = sel - 1;
                                    }

                                    consumed = false;
                                    break;

                                case -4:
                                case -5:
                                    if (disabled == null || !disabled[selectedIndex]){
                                        selectNext();
                                    }

                                    consumed = false;
                                    break;

                                default:
                                    break;
                            }

                            break;

                        default:
                            break;
                    }
                }

                keyPressed = false;
                break;

            case 2:
                if (keyCode == -1 || keyCode == -2){
                    if (state == 2){
                        scroll = scrollable;
                    }
                }

                break;

            default:
                break;
        }

        if (scroll){
            synchronized (scrollLock){
                // Rechecked under the lock because a page change can clear scrollable after the
                // flag was read.
                if (scrollable){
                    if (keyCode == -1){
                        // Key -1 scrolls up and the other scroll key down, one character height
                        // per step, clamped to the content.
                        if (scrollPos > 0){
                            if (scrollPos - font.charHeight > 0){
                                scrollPos -= font.charHeight;
                            }else{
                                scrollPos = 0;
                            }

                            // A new stateToken makes Widget.paint mark the widget dirty for the
                            // next frame.
                            stateToken = new Object();
                        }
                    }else if (contentHeight - scrollPos > viewHeight){
                        // For example, contentHeight 200, viewHeight 80, scrollPos 110 and
                        // charHeight 12 give 78, which is not above 80, so scrollPos is clamped to
                        // 120.
                        if (contentHeight - scrollPos - font.charHeight > viewHeight){
                            scrollPos += font.charHeight;
                        }else{
                            scrollPos = contentHeight - viewHeight;
                        }

                        stateToken = new Object();
                    }
                }

                consumed = false;
            }
        }

        return consumed;
    }

    /**
     * Action 0 records where a press started, 1 drags the text and 2 acts on release. lastY is
     * updated on every call, so a drag moves by the distance since the previous event. Returns
     * false when the pointer acted on the picker.
     */
    public final boolean onPointer(int action, int x, int y)
    {
        if (isPaused()){
            return false;
        }

        boolean consumed = true;

        // A release on the icon reports finishEvent in either state and skips all other handling.
        if (showIcon && action == 2){
            if (x >= iconX && x <= iconX + iconWidth && y >= iconY && y <= iconY + iconHeight){
                notifyFinished();
                return false;
            }
        }

        switch (state){
            case 1:
                if (action == 2){
                    // During a reveal, a release anywhere on the panel or near either arrow only
                    // skips to the full text.
                    if (x >= 3 && x <= 140 && y >= 130 && y <= 240){
                        consumed = false;
                        targetState = 2;
                    }else if (y >= arrowY - 10 && y <= arrowY + arrowHeight + 10){
                        if (x > 0 && x <= 11 + arrowWidth + 10){
                            consumed = false;
                            targetState = 2;
                        }else if (x >= arrowX - 10 && x <= arrowX + arrowWidth + 10){
                            consumed = false;
                            targetState = 2;
                        }
                    }
                }

                break;

            case 2:
                switch (action){
                    case 0:
                        // Press targets get 10 pixels of slack around the arrows.
                        if (y >= arrowY - 10 && y <= arrowY + arrowHeight + 10){
                            if (x > 0 && x <= 11 + arrowWidth + 10){
                                pressZone = 1;
                                consumed = false;
                            }else if (x >= arrowX - 10 && x <= arrowX + arrowWidth + 10){
                                if (disabled == null || !disabled[selectedIndex]){
                                    pressZone = 2;
                                }

                                consumed = false;
                            }else{
                                pressZone = 0;
                            }
                        }else if (x >= 7 && x <= 135 && y >= 135 && y <= 135 + viewHeight - 20 && (disabled == null || !disabled[selectedIndex])){
                            pressX = x;
                            pressY = y;
                            pressZone = 3;
                        }else{
                            pressZone = 0;
                        }

                        break;

                    case 1:
                        if (scrollable && x >= 7 && x <= 135 && y >= 135 && y <= 135 + viewHeight){
                            synchronized (scrollLock){
                                if (scrollable){
                                    // Dragging up advances the text. With lastY 150 and y 140,
                                    // scrollPos grows by 10, then is clamped to the content.
                                    scrollPos += lastY - y;

                                    if (scrollPos < 0){
                                        scrollPos = 0;
                                    }else if (contentHeight - scrollPos < viewHeight){
                                        scrollPos = contentHeight - viewHeight;
                                    }

                                    stateToken = new Object();
                                }

                                consumed = false;
                            }
                        }

                        break;

                    case 2:
                        // The release gets 20 pixels of slack, wider than the press, but acts only
                        // if the press began on the same arrow.
                        if (y >= arrowY - 20 && y <= arrowY + arrowHeight + 20){
                            if (x >= 7 - 16 && x <= 11 + arrowWidth + 20){
                                int sel;

                                if (pressZone == 1 && (sel = selectedIndex) - 1 >= 0){
                                    requestedIndex = sel - 1;
                                }

                                consumed = false;
                            }else if (x >= arrowX - 20 && x <= arrowX + arrowWidth + 20){
                                if (pressZone == 2){
                                    selectNext();
                                }

                                consumed = false;
                            }
                        }else if (pressZone == 3 && x >= pressX - 10 && x <= pressX + 10 && y >= pressY - 10 && y <= pressY + 10){
                            selectNext();
                            consumed = false;
                        }

                        pressZone = 0;
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }

        lastY = y;
        return consumed;
    }

    public final void selectNext()
    {
        selectIndex(selectedIndex + 1);
    }

    /**
     * An index past the last label reports finishEvent instead of changing the page; any other
     * value is left for update() to apply.
     */
    public final void selectIndex(int index)
    {
        if (index >= labels.length){
            notifyFinished();
            return;
        }

        requestedIndex = index;
    }

    private final void notifyFinished()
    {
        // finishEvent is sent at most once per picker, because the flag is tested and set under
        // notifyLock.
        synchronized (notifyLock){
            if (!finishedNotified){
                finishedNotified = true;
                screen.app.dispatch(17, finishEvent);
            }
        }
    }

    /**
     * A fresh array replaces the old one, so update() reads x and y as a matching pair and notices
     * the change by identity.
     */
    public final void setOffset(int x, int y)
    {
        int[] cur;

        // The new pair is stored only when it differs from the last one asked for, so update()
        // does not redraw for a repeated position.
        if ((cur = pendingOffset)[0] != x || cur[1] != y){
            pendingOffset = new int[] { x, y };
        }
    }

    /**
     * Must set labels with at least one entry, arrowImage and itemHeight, and icon when showIcon
     * is true, because the constructor uses them right away.
     */
    protected abstract void loadData(Object data);
}
