package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The modal dialog every screen opens for its questions, notices and menus: a box over the dimmed
 * screen with a scrolling body (a text, or a stack of rows) and up to six buttons. It takes every
 * key and touch. A chosen button is reported once, with app.dispatch(3, this); the owner then
 * installs the next dialog or none, as the dialog never closes itself.
 */
public final class Dialog extends Widget {
    public static final String[] BUTTON_OK = new String[]{"OK"};
    public static final String[] BUTTON_YES_NO = new String[]{"Tak", "Nie"};
    public static final String[] BUTTON_CLOSE = new String[]{"Akceptuj\u0119", "Zamknij"};
    public static final String[] buyYesNo = new String[]{"Kup", "Nie"};
    public static final String[] labelsOkCancel = new String[]{"OK", "Anuluj"};
    public static final String[] labelsNext = new String[]{"Dalej"};

    // The dialog covers the whole buffer; its box is 300 px wide, the body and the buttons sit
    // inside it with an 8 px margin, and the scroll bar takes the last 8 px beside the body.
    private static final int BOX_WIDTH = 300;
    private static final int PADDING = 8;
    private static final int GAP = 4;
    /**
     * 300 - 2 * 8 - 8 = 276 px, the width rows are wrapped at.
     */
    private static final int BODY_WIDTH = BOX_WIDTH - 2 * PADDING - 8;
    private static final int BOX_COLOR = 0x1C2A3A;
    private static final int FRAME_COLOR = 0xE0C060;
    private static final int BUTTON_COLOR = 0x3A4A5A;
    private static final int SELECTED_COLOR = 0xC06020;
    private static final int TRACK_COLOR = 0x8090A0;

    public int type;
    private volatile int selection;
    private final Widget[] rows;
    private final String[] labels;
    private int lineHeight;
    private int boxX;
    private int boxY;
    private int boxHeight;
    private int bodyX;
    private int bodyY;
    int bodyHeight;
    int contentHeight;
    /**
     * How far the body is scrolled up; only the event thread writes it, always within
     * 0..contentHeight - bodyHeight.
     */
    volatile int scroll;
    int[] buttonX;
    int[] buttonY;
    int buttonWidth;
    int buttonHeight;
    private boolean firePressed;
    private int pressedButton = -1;
    private int lastY;
    private boolean answered;

    private Dialog(GameScreen screen, int type, int x, int y, Widget[] rows, String[] labels, int selected) {
        super(screen, 0, 0, 320, 240);
        this.type = type;
        this.rows = rows;
        this.labels = labels;
        selection = selected;
        // emptyMenu has no screen: it is only compared by reference and never shown.
        if (screen == null) {
            return;
        }

        BitmapFont font = screen.app.font;
        // One key step scrolls 130% of a character height, 13 px for a 10 px font.
        lineHeight = font.charHeight * 130 / 100;
        // The rows are stacked from the top of the body, GAP apart.
        for (int i = 0; i < rows.length; i++) {
            rows[i].posX = 0;
            rows[i].posY = contentHeight;
            contentHeight += rows[i].height + (i < rows.length - 1 ? GAP : 0);
        }

        // Up to four buttons share one row; five or six take two rows of three. Buttons are at most
        // 120 px wide, and each row is centred.
        int count = labels.length;
        int perRow = count <= 4 ? count : 3;
        int buttonsHeight = 0;
        buttonHeight = font.charHeight + 10;
        // With no labels perRow is 0, so this guard keeps both divisions below from dividing by
        // zero; such a dialog has no button strip.
        if (count > 0) {
            // Five buttons take two rows: with charHeight 10, buttonHeight is 20 and the strip is
            // 8 + 2 * 24 - 4 = 52 px.
            buttonsHeight = PADDING + (count + perRow - 1) / perRow * (buttonHeight + GAP) - GAP;
            // Two buttons would get (284 - 4) / 2 = 140 and are capped at 120; three get (284 - 8)
            // / 3 = 92.
            buttonWidth = Math.min(120, (BOX_WIDTH - 2 * PADDING - (perRow - 1) * GAP) / perRow);
        }

        // The box never exceeds 220 px, leaving 10 px above and below when centred; content taller
        // than the rest after the buttons scrolls. As this is a min with contentHeight,
        // contentHeight - bodyHeight is never negative.
        bodyHeight = Math.min(contentHeight, 240 - 20 - 2 * PADDING - buttonsHeight);
        boxHeight = 2 * PADDING + bodyHeight + buttonsHeight;
        // A negative position centres the box.
        boxX = x < 0 ? 320 - BOX_WIDTH >> 1 : x;
        boxY = y < 0 ? 240 - boxHeight >> 1 : y;
        bodyX = boxX + PADDING;
        bodyY = boxY + PADDING;
        buttonX = new int[count];
        buttonY = new int[count];
        for (int i = 0; i < count; i++) {
            int row = i / perRow;
            int inRow = Math.min(perRow, count - row * perRow);
            // Shift binds looser than the sums, so the whole spare width is halved. Two 120 px
            // buttons leave 284 - 2 * 124 + 4 = 40, an offset of 20, putting them at bodyX + 20
            // and bodyX + 144.
            buttonX[i] = bodyX + (BOX_WIDTH - 2 * PADDING - inRow * (buttonWidth + GAP) + GAP >> 1)
                    + i % perRow * (buttonWidth + GAP);
            buttonY[i] = bodyY + bodyHeight + PADDING + row * (buttonHeight + GAP);
        }
    }

    public static final Dialog create(GameScreen screen, int type, String text, String[] buttons) {
        return create(screen, type, -1, -1, text, buttons, 0);
    }

    public static final Dialog create(GameScreen screen, String text) {
        return create(screen, 0, text, BUTTON_OK);
    }

    public static final Dialog create(GameScreen screen, int type, int x, int y, Widget[] rows, String[] buttons, int selected) {
        return new Dialog(screen, type, x, y, rows, buttons, selected);
    }

    /**
     * The body is the text wrapped at bodyWidth(); x and y place the box, -1 centres it.
     */
    public static final Dialog create(GameScreen screen, int type, int x, int y, String text, Object[] buttons, int selected) {
        if (screen == null) {
            return new Dialog(null, type, x, y, null, null, selected);
        }

        String[] labels = new String[buttons.length];
        for (int i = 0; i < labels.length; i++) {
            // Every entry must be a String, or the cast throws.
            labels[i] = (String) buttons[i];
        }

        return new Dialog(screen, type, x, y, new Widget[]{new WrappedText(screen, 0, 0, bodyWidth(), text, screen.app.font)},
                labels, selected);
    }

    /**
     * The info menu: the text with the entries as buttons, entry selected marked.
     */
    public static final Dialog createMenu(GameScreen screen, String text, String[] entries, int selected) {
        return create(screen, 4, -1, -1, text, entries, selected);
    }

    /**
     * The width a dialog's body rows are built at.
     */
    public static final int bodyWidth() {
        return BODY_WIDTH;
    }

    /**
     * Called on the render thread after the back buffer was dimmed: keeps it as the dialog's
     * background.
     */
    public static final Image captureBackground(Dialog dialog, Image reuse) {
        return dialog.screen.captureRegion(dialog.posX, dialog.posY, dialog.width, dialog.height, reuse);
    }

    /**
     * The chosen button or entry, an index into the labels.
     */
    public final int getSelection() {
        return selection;
    }

    public final boolean update() {
        boolean animating = false;
        if (dirty) {
            Graphics g = graphics;
            BitmapFont font = screen.app.font;
            Image background = screen.menuImage;
            if (background != null) {
                g.drawImage(background, 0, 0, 20);
            }

            g.setColor(BOX_COLOR);
            g.fillRect(boxX, boxY, BOX_WIDTH, boxHeight);
            g.setColor(FRAME_COLOR);
            g.drawRect(boxX, boxY, BOX_WIDTH - 1, boxHeight - 1);
            g.drawRect(boxX + 1, boxY + 1, BOX_WIDTH - 3, boxHeight - 3);
            // The volatile scroll is read once so the body offset and the scroll bar agree within
            // one frame.
            int top = scroll;
            pushClip();
            try {
                g.clipRect(bodyX, bodyY, BODY_WIDTH, bodyHeight);
                g.translate(bodyX, bodyY - top);
                for (int i = 0; i < rows.length; i++) {
                    // The box was just filled over the rows, so every row is repainted whenever
                    // the dialog is.
                    rows[i].dirty = true;
                    rows[i].paint(frameTime, g);
                    // A row that wants another frame keeps the dialog redrawing.
                    animating |= rows[i].dirty;
                }
            } finally {
                popClip();
            }

            GameApp.drawScrollBar(g, contentHeight, bodyHeight, top, bodyX + BODY_WIDTH + 3, bodyY, TRACK_COLOR,
                    FRAME_COLOR);
            pushClip();
            try {
                for (int i = 0; i < labels.length; i++) {
                    // Each label narrows the clip at 207; restoring it first keeps one button's
                    // clip from cutting the next.
                    restoreClip();
                    g.setColor(i == selection ? SELECTED_COLOR : BUTTON_COLOR);
                    g.fillRect(buttonX[i], buttonY[i], buttonWidth, buttonHeight);
                    g.setColor(i == selection ? FRAME_COLOR : TRACK_COLOR);
                    g.drawRect(buttonX[i], buttonY[i], buttonWidth - 1, buttonHeight - 1);
                    // A label wider than its button is cut at the button's edge.
                    g.clipRect(buttonX[i], buttonY[i], buttonWidth, buttonHeight);
                    font.drawString(g, labels[i], buttonX[i] + (buttonWidth >> 1),
                            buttonY[i] + (buttonHeight - font.charHeight >> 1), 2);
                }
            } finally {
                popClip();
            }
        }

        // True while any row asked for another frame.
        return animating;
    }

    /**
     * Left and right move the selection, up and down scroll the body, fire chooses on its release
     * after a press seen here (so the press that opened the dialog chooses nothing). No key is
     * passed on.
     */
    public final boolean onKey(int action, int key) {
        if (action == 1) {
            if (key == -5) {
                if (firePressed) {
                    choose(selection);
                }

                firePressed = false;
            }
        } else {
            switch (key) {
                case -1:
                    scrollBy(-lineHeight);
                    break;
                case -2:
                    scrollBy(lineHeight);
                    break;
                case -3:
                    select(selection - 1);
                    break;
                case -4:
                    select(selection + 1);
                    break;
                case -5:
                    // Only a press (action 0) arms fire; any other action leaves the flag as it
                    // was, so a key still held from before the dialog never arms it.
                    firePressed = action == 0 || firePressed;
                    break;
            }
        }

        return false;
    }

    /**
     * A press marks the button under it, a release on that same button chooses it, and a drag
     * begun off the buttons scrolls the body. No touch is passed on.
     */
    public final boolean onPointer(int action, int x, int y) {
        int button = buttonAt(x, y);
        switch (action) {
            case 0:
                pressedButton = button;
                select(button);
                break;
            case 1:
                if (pressedButton == -1) {
                    // lastY comes from the previous event, the press included; dragging upward
                    // raises scroll and moves the content up.
                    scrollBy(lastY - y);
                }
                break;
            case 2:
                // Releasing anywhere but the pressed button cancels the choice.
                if (pressedButton != -1 && button == pressedButton) {
                    choose(button);
                }

                pressedButton = -1;
                break;
        }

        lastY = y;
        return false;
    }

    /**
     * Takes only refreshToken (and is then drawn again in full); every other token goes on to the
     * screen.
     */
    public final boolean acceptRefresh(Object token) {
        if (super.acceptRefresh(token)) {
            stateToken = new Object();
            return true;
        }

        return false;
    }

    private int buttonAt(int x, int y) {
        for (int i = 0; i < buttonX.length; i++) {
            if (x >= buttonX[i] && x < buttonX[i] + buttonWidth && y >= buttonY[i] && y < buttonY[i] + buttonHeight) {
                return i;
            }
        }

        return -1;
    }

    private void select(int index) {
        // Out-of-range indexes are ignored rather than wrapped: moving left from the first button,
        // or a press off every button (-1), changes nothing. After an answer the selection is
        // frozen.
        if (!answered && index >= 0 && index < labels.length && index != selection) {
            selection = index;
            stateToken = new Object();
        }
    }

    private void scrollBy(int delta) {
        // Clamped to 0..contentHeight - bodyHeight; when the content fits, scroll stays 0.
        int top = Math.max(0, Math.min(contentHeight - bodyHeight, scroll + delta));
        if (top != scroll) {
            scroll = top;
            stateToken = new Object();
        }
    }

    /**
     * Answers once: the selection stays as chosen until the owner reads it on the event thread.
     */
    private void choose(int index) {
        // With no labels, fire chooses nothing because selection 0 is not below 0.
        if (!answered && index < labels.length) {
            answered = true;
            selection = index;
            screen.app.dispatch(3, this);
        }
    }
}
