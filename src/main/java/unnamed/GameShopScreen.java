/*
 * Shows a scrollable list of games with icons, a detail view for the selected game, and an order
 * flow that sends an SMS either for the user or as a gift to a typed phone number. Pointer input
 * (onPointer) and key input (onKey) change the same fields: selection, list offset, detail scroll,
 * pressed flags and showingDetails. Each visible change replaces stateToken, and update redraws
 * from those fields whenever the widget is dirty. The order menu, the phone prompt handled by
 * onCommand, and the result message from onFocus all pass through the dialog field, whose type
 * tells onDialogResult what to do next. Key-driven detail scrolling is a 200 ms step that onKey
 * starts and update finishes, both under scrollLock.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameShopScreen extends Widget
{
    /**
     * Source of the fonts, SMS sending, state changes and time conversion used throughout; taken
     * from the screen passed to the constructor.
     */
    private final GameApp gameApp;
    /**
     * A tinted copy of gameApp.bodyFont that shares its character widths and space width. Used for
     * row labels and the "Zamów za DARMO!" box, while bodyFont draws the header and the bottom-bar
     * buttons.
     */
    private final BitmapFont font;

    /**
     * False shows the game list; true shows the detail view for selectedIndex. Only toggleDetails
     * flips it, so every entry to the detail view also builds a fresh detailPanel.
     */
    private volatile boolean showingDetails;

    /**
     * selectedIndex is -1 when no row is highlighted. The three bar values come from bodyFont
     * height in the constructor: with charHeight 16 the bar is 24 pixels high, its text sits 4
     * pixels down, and on a 240-pixel-high widget the bar starts at y 216.
     */
    private volatile int selectedIndex; private final int bottomBarHeight; private final int bottomTextY; private final int bottomBarY;
    /**
     * The list band runs from y 40 (below the header) to bottomBarY, and every row is 50 pixels
     * tall. scrollOffset is how far the content is pushed up, kept between 0 and listContentHeight
     * - listHeight by the drag code.
     */
    private final int listHeight; private final int listContentHeight; private volatile int scrollOffset;

    /**
     * The button widths add 5 pixels of padding on each side of the label, because the label is
     * drawn at x 5 inside the button.
     */
    private final int backButtonLabelWidth; private final int backButtonWidth;

    /**
     * Same padding rule as the back button, for the Zamów button drawn at the left end of the bar
     * in the detail view.
     */
    private final int orderButtonLabelWidth; private final int orderButtonWidth;
    /**
     * Layout of the price box in the detail view. The box starts at x 55, and its width of width -
     * 60 ends it 5 pixels from the right edge. The label is centred in the box on both axes, for
     * example (260 - labelWidth) / 2 on a 320-wide widget.
     */
    private final int freeOrderLabelWidth; private final int freeOrderLabelY; private final int priceBoxWidth; private final int priceBoxLabelX;
    /**
     * detailPanel is rebuilt each time the detail view opens. detailViewHeight is the text band
     * from y 90 down to bottomBarY (90 + listHeight - 50 = 40 + listHeight). detailScroll is 0 or
     * negative and is guarded by scrollLock.
     */
    private volatile WrappedText detailPanel; private final int detailViewHeight; private int detailScroll;
    /**
     * Each flag makes its control draw in the lighter pressed colour. The flags are set when a
     * touch starts on the control and cleared on release.
     */
    private volatile boolean backButtonPressed; private volatile boolean orderButtonPressed; private volatile boolean priceBoxPressed;
    /**
     * A nonzero flingEndTime means a 200 ms key-driven scroll step is running and ends at that
     * local time. flingUp true moves the text by +40, toward the top of the text. All three
     * fields, and detailScroll, are read and written only while holding scrollLock.
     */
    private Object scrollLock = new Object(); private long flingEndTime = 0L; private boolean flingUp;

    /**
     * The dialog shown most recently. Its type selects the branch in onDialogResult: 1 for the
     * order menu, 2 for the invalid-number message, 3 for the result message. GameScreen.emptyMenu
     * is set briefly to mean "show nothing" and is turned into null before a method returns.
     */
    private Dialog dialog;
    /**
     * Non-null while a gift is in progress. onFocus uses it to choose the gift wording and then
     * clears it. It also carries the last typed number back into the text box when the prompt
     * reopens.
     */
    private String recipientPhone;

    /**
     * One image per entry of iconNames, loaded once. The drawing code skips null entries, so a
     * missing image leaves only the row background.
     */
    private Image[] thumbnails;
    /**
     * Pixel data for the scroll bars. The dark variant is drawn over the light list rows, and the
     * light variant over the black detail background.
     */
    private final int[][] darkBarPixels; private final int[][] lightBarPixels;

    // 0 = free, 1 = Zamów button, 2 = Wróć button, 3 = list drag, 4 = detail drag, 5 = order box
    private int touchState;
    /**
     * Y of the previous pointer event during a drag. Each move uses only the change since this
     * value, so the content follows the finger however the drag started.
     */
    private int lastY;

    public GameShopScreen(GameScreen screen)
    {
        // The widget size here is the one width and height hold for all layout below. For example,
        // the 240 height gives bottomBarY 216 when bodyFont is 16 pixels tall.
        super(screen, 320, 240);
        gameApp = screen.app;
        BitmapFont bodyFont = gameApp.bodyFont;
        // The three values from darkTint are passed to tintImage to recolour the body font's glyph
        // image. The result becomes the font drawn on the light list rows.
        int[] indices = GameApp.darkTint();
        font = new BitmapFont(GameApp.tintImage(bodyFont.image, indices[0], indices[1], indices[2]), bodyFont.charWidths,
                bodyFont.spaceWidth);

        showingDetails = false;
        // Pointer devices start with nothing highlighted, so the first tap chooses the row.
        // Key-only devices start on row 0, so the select key works at once.
        selectedIndex = screen.hasPointerEvents() ? -1 : 0;

        bottomBarHeight = gameApp.bodyFont.charHeight * 3 / 2;
        bottomTextY = gameApp.bodyFont.charHeight / 4;
        bottomBarY = height - bottomBarHeight;
        listHeight = bottomBarY - 40;
        // With the 28 names this is 1400 pixels. On a 240-high widget with a 16-pixel font that
        // gives a maximum scrollOffset of 1400 - 176 = 1224.
        listContentHeight = gameNames.length * 50;
        // 50 pixels of the list band go to the icon row of the detail view (5 + 40 + 5), leaving
        // the band under it for the wrapped text.
        detailViewHeight = listHeight - 50;

        backButtonLabelWidth = gameApp.bodyFont.stringWidth("Wr\u00F3\u0107");
        backButtonWidth = backButtonLabelWidth + 10;
        orderButtonLabelWidth = gameApp.bodyFont.stringWidth("Zam\u00F3w");
        orderButtonWidth = orderButtonLabelWidth + 10;
        freeOrderLabelWidth = font.stringWidth("Zam\u00F3w za DARMO!");
        freeOrderLabelY = (40 - font.charHeight) / 2;
        // 10 pixels of side margins and 50 for the icon column are taken away, so the box fills
        // the space right of the icon.
        priceBoxWidth = (width - 10) - 50;
        priceBoxLabelX = (priceBoxWidth - freeOrderLabelWidth) / 2;

        thumbnails = new Image[iconNames.length];
        // Images are loaded in iconNames order, so thumbnails[i] belongs to gameNames[i].
        for (int i = 0; i < iconNames.length; ++i)
        {
            thumbnails[i] = GameApp.loadImage(iconNames[i]);
        }

        darkBarPixels = GameApp.createScrollBarPixels(4, 0, 0x77000000, 0xCC000000);
        lightBarPixels = GameApp.createScrollBarPixels(4, 0, 0x77FFFFFF, 0xCCFFFFFF);
    }

    private boolean updateTouchZone(int action, int x, int y, boolean backButton, int buttonWidth)
    {
        // The previous pressed state lets a move event replace stateToken only when the finger
        // crosses the zone border, not on every pixel moved.
        boolean wasPressed = backButton ? backButtonPressed : orderButtonPressed;
        boolean consumed = false;
        // The back button's zone is at the right edge, where Wróć is drawn; the order button's is
        // at the left edge, where Zamów is drawn. The zone reaches 20 pixels past the button and 20
        // above the bar, so a press that drifts slightly stays pressed.
        boolean pressed = backButton ? (y >= bottomBarY - 20 && x >= (width - (buttonWidth + 20))) : y >= bottomBarY - 20 && x < buttonWidth + 20;

        // Action 1 (move) only updates the highlight. Action 2 (release) ends the gesture, and it
        // counts as a click only if the finger is still inside the zone.
        if (action == 1)
        {
            if (wasPressed != pressed)
            {
                stateToken = new Object();
            }
        }
        else
        {
            if (action == 2)
            {
                // touchState returns to 0 on release whether or not the click counted, so the next
                // press starts a new gesture.
                touchState = 0;
                if (pressed)
                {
                    stateToken = new Object();
                    // The pressed flag is cleared on a counted release, so the button does not
                    // stay highlighted while the caller runs its action.
                    pressed = false;
                    consumed = true;
                }
            }
        }
        // The result is stored back into the flag chosen by backButton, which is the flag update
        // reads to draw that button.
        if (backButton)
        {
            backButtonPressed = pressed;
        }
        else
        {
            orderButtonPressed = pressed;
        }
        return consumed;
    }

    /**
     * Routes a pointer event by touchState. Action 0 starts a gesture, 1 moves it and 2 ends it.
     * A press in the header (y below 40) starts nothing. Always returns false.
     */
    public final boolean onPointer(int action, int x, int y)
    {
        if (!showingDetails)
        {
            switch (touchState)
            {
                case 2:
                    if (updateTouchZone(action, x, y, true, backButtonWidth))
                    {
                        // pendingDirection is zeroed before enterState(3), so the next state
                        // starts without a leftover direction.
                        screen.pendingDirection = 0;
                        gameApp.enterState(3);
                    }
                    break;

                case 3:
                    if (action == 1)
                    {
                        // Moving the finger up (y falling) raises scrollOffset and moves the
                        // content up. For example, lastY 150 and y 130 add 20.
                        scrollOffset += lastY - y;
                        lastY = y;
                        if (scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                        else
                        {
                            // This test is true when scrollOffset > listContentHeight -
                            // listHeight, which means the last row would rise above the bottom
                            // bar. The offset is then pinned so the last row ends exactly at
                            // bottomBarY.
                            if (((-scrollOffset) + listContentHeight) < listHeight)
                            {
                                scrollOffset = listContentHeight - listHeight;
                            }
                        }
                        // Any movement cancels the tap. Only a press and release with no move
                        // event leaves selectedIndex set, and so opens the details.
                        selectedIndex = -1;

                        stateToken = new Object();
                    }
                    else
                    {
                        if (action == 2)
                        {
                            touchState = 0;
                            // A release after a drag finds -1 here and keeps the list view. A
                            // plain tap opens the row chosen on press.
                            if (selectedIndex != -1)
                            {
                                toggleDetails();
                            }

                            stateToken = new Object();
                        }
                    }
                    break;

                default:
                    // Presses in the 40-pixel header are ignored. Below it, the list band starts a
                    // drag and tap, and the bottom bar reacts only near the back button.
                    if (action == 0 && y >= 40)
                    {
                        if (y < bottomBarY)
                        {
                            // scrollable list
                            stateToken = new Object();
                            touchState = 3;
                            lastY = y;
                            // This finds the row under the finger. With scrollOffset 120 and y 100
                            // the row is (120 + 100 - 40) / 50 = 3. clampScroll then brings a
                            // partly hidden row fully into view.
                            selectedIndex = (scrollOffset + y - 40) / 50;
                            clampScroll();
                        }
                        else
                        {
                            // The start area reaches backButtonWidth + 10 pixels in from the right
                            // edge. updateTouchZone later allows +20, so the finger may drift a
                            // little after the press.
                            if (x >= (width - (backButtonWidth + 10)))
                            {
                                stateToken = new Object();
                                touchState = 2;
                                backButtonPressed = true;
                            }
                        }
                    }
                    break;
            }
        }
        else
        {
            switch (touchState)
            {
                case 2:
                    if (updateTouchZone(action, x, y, true, backButtonWidth))
                    {
                        // Wróć in the detail view returns to the game list instead of leaving the
                        // screen.
                        toggleDetails();
                        stateToken = new Object();
                    }
                    break;

                case 1:
                    // Releasing on Zamów opens the same three-choice menu as the price box and the
                    // select key.
                    if (updateTouchZone(action, x, y, false, orderButtonWidth))
                    {
                        showOrderMenu();
                        stateToken = new Object();
                    }
                    break;

                case 4:
                    if (action == 1)
                    {
                        synchronized (scrollLock)
                        {
                            // detailScroll stays between detailViewHeight - detailPanel.height and
                            // 0. For example, a 300-pixel text with detailViewHeight 126 gives
                            // -174..0. The lock is needed because update also writes detailScroll
                            // while a key-driven step runs.
                            detailScroll -= lastY - y;
                            lastY = y;
                            if (detailScroll > 0)
                            {
                                detailScroll = 0;
                            }
                            else
                            {
                                if (detailScroll < (detailViewHeight - detailPanel.height))
                                {
                                    detailScroll = detailViewHeight - detailPanel.height;
                                }
                            }
                        }
                        stateToken = new Object();
                    }
                    else
                    {
                        if (action == 2)
                        {
                            touchState = 0;
                            stateToken = new Object();
                        }
                    }
                    break;

                case 5:
                    // The previous value again limits stateToken changes to moments when the
                    // finger crosses the box border.
                    boolean wasPressed = priceBoxPressed;
                    // Checked on every event in this state, and looser in x than the start area
                    // below (x of at least 50). A release inside it opens the order menu.
                    priceBoxPressed = y >= 20 && y < 110 && x >= 30;
                    if (action == 1)
                    {
                        if (wasPressed != priceBoxPressed)
                        {
                            stateToken = new Object();
                        }
                    }
                    else
                    {
                        if (action == 2)
                        {
                            touchState = 0;
                            if (priceBoxPressed)
                            {
                                priceBoxPressed = false;
                                stateToken = new Object();
                                showOrderMenu();
                            }
                        }
                    }
                    break;

                default:
                    if (action == 0 && y >= 40)
                    {
                        // With detailPanel at y 90, this band (40 to 89) holds the icon and price
                        // box. Starting at x 50 skips the icon, which sits at x 5 to 45.
                        if (y < detailPanel.posY)
                        {
                            if (x >= 50)
                            {
                                touchState = 5;
                                priceBoxPressed = true;
                                stateToken = new Object();
                            }
                        }
                        else
                        {
                            if (y < bottomBarY)
                            {
                                // scrollable detail panel
                                if (detailPanel.height > detailViewHeight)
                                {
                                    touchState = 4;
                                    lastY = y;
                                    stateToken = new Object();
                                }
                            }
                            else
                            {
                                // Zamów sits at the left end of the bar and Wróć at the right. A
                                // press between them starts nothing.
                                if (x < (orderButtonWidth + 10))
                                {
                                    touchState = 1;
                                    orderButtonPressed = true;
                                    stateToken = new Object();
                                }
                                else
                                {
                                    if (x >= (width - (backButtonWidth + 10)))
                                    {
                                        touchState = 2;
                                        backButtonPressed = true;
                                        stateToken = new Object();
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
        return false;
    }

    public final void onCommand(javax.microedition.lcdui.Command command)
    {
        // This is recorded before showScreen, because the final step needs to know whether a
        // dialog had been open before this command.
        boolean hadDialog = dialog != null;
        // The screen is brought back first in every branch, so the phone text box is no longer in
        // front of it whatever the command was.
        screen.showScreen();

        if (command == screen.okCommand)
        {
            // The number is trimmed before checking. GameApp.isValidPhone decides what counts as
            // valid, and the message below tells the user to enter nine digits, optionally after
            // +48.
            recipientPhone = screen.textBox.getString().trim();
            if (GameApp.isValidPhone(recipientPhone))
            {
                // A number without a leading + gets +48 in front. For example, 600123456 becomes
                // +48600123456, and +48600123456 is left as typed.
                if (recipientPhone.charAt(0) != '+')
                {
                    recipientPhone = new StringBuffer("+48").append(recipientPhone).toString();
                }
                // The body carries the recipient, the order code of the selected game and
                // gameApp.sessionId. recipientPhone stays set so onFocus reports the result as
                // a gift.
                gameApp.sendSms("Wysy\u0142am prezent...", (new StringBuffer()).append((730838369 - GameApp.baseTime)
                        / GameApp.timeUnit).toString(), (new StringBuffer()).append(recipientPhone).append(":J2MEORDER#")
                                .append(orderCodes[selectedIndex]).append("#SMOKI").append(gameApp.sessionId).toString(),
                        "Nie uda\u0142o si\u0119, spr\u00F3bowa\u0107 jeszcze raz?");
                // emptyMenu here means no dialog should follow. The last step turns it into null
                // instead of showing it.
                dialog = GameScreen.emptyMenu;
            }
            else
            {
                // A type-2 dialog sends onDialogResult back to the phone prompt. recipientPhone
                // still holds the bad text, which is put back into the text box so the user can
                // correct it.
                dialog = Dialog.create(screen, 2,
                    "Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)", Dialog.BUTTON_OK);
            }
        }
        else
        {
            // Any command other than okCommand cancels the gift, so a later onFocus reports a
            // plain order and not a gift.
            recipientPhone = null;
            dialog = GameScreen.emptyMenu;
        }

        if (dialog == GameScreen.emptyMenu)
        {
            dialog = null;
        }
        else
        {
            // Reached only when dialog is the invalid-number message, which is then shown and
            // waited on.
            if (dialog != null || hadDialog)
            {
                screen.setMenuAndWait(dialog);
            }
        }
    }

    public final void onFocus(boolean focused)
    {
        // A set recipientPhone means the last SMS was a gift, so gift wording is chosen. The field
        // is then cleared so the next result reads as a plain order.
        if (recipientPhone != null)
        {
            // focused chooses the text: true shows the success message, false the failure message
            // for a gift.
            dialog = Dialog.create(screen, 3, focused ? "Uda\u0142o si\u0119! Link do aplikacji zostanie niebawem dostarczony" :
                    "Nie uda\u0142o si\u0119 wys\u0142a\u0107 prezentu :(", Dialog.BUTTON_OK);
            recipientPhone = null;
        }
        else
        {
            // Same success text as for a gift. Only the failure text differs, and it speaks of an
            // order.
            dialog = Dialog.create(screen, 3, focused ? "Uda\u0142o si\u0119! Link do aplikacji zostanie niebawem dostarczony" :
                    "Nie uda\u0142o si\u0119 zam\u00F3wi\u0107 :(", Dialog.BUTTON_OK);
        }
        // Both messages are type 3, so their OK button only closes them in onDialogResult.
        screen.setMenuAndWait(dialog);
    }

    public final void onDialogResult(Object result)
    {
        // dialog must be the dialog that produced this result. showOrderMenu, onCommand and
        // onFocus all store what they show in dialog before showing it.
        switch (dialog.type)
        {
            case 1:
                // The selection index follows the option order in showOrderMenu: 0 orders for the
                // user, 1 sends a gift, 2 ("Innym razem") closes the menu.
                switch (dialog.getSelection())
                {
                    case 0:
                        // Unlike the gift body in onCommand, this body has no recipient prefix. It
                        // starts directly with J2MEORDER and the order code of selectedIndex.
                        gameApp.sendSms("Zamawiam...", (new StringBuffer()).append((730838369 - GameApp.baseTime)
                                / GameApp.timeUnit).toString(), (new StringBuffer()).append("J2MEORDER#").append(orderCodes[selectedIndex])
                                .append("#SMOKI").append(gameApp.sessionId).toString(), "Nie uda\u0142o si\u0119, spr\u00F3bowa\u0107 jeszcze raz?");
                        dialog = GameScreen.emptyMenu;
                        break;

                    case 1:
                        // Wyślij prezent: closes the menu, calls gameApp.askPhoneNumber and puts
                        // recipientPhone back into screen.textBox.
                        screen.setMenuAndWait(null);
                        gameApp.askPhoneNumber();
                        screen.textBox.setString(recipientPhone);
                        dialog = GameScreen.emptyMenu;
                        break;

                    case 2:
                        dialog = null;
                        break;

                    default:
                        dialog = null;
                        break;
                }
                break;

            case 2:
                // The error message is closed and the phone prompt is opened again, with the
                // rejected text restored from recipientPhone.
                screen.setMenuAndWait(null);
                gameApp.askPhoneNumber();
                screen.textBox.setString(recipientPhone);
                dialog = GameScreen.emptyMenu;
                break;

            case 3:
                // A result message is closed with no further step.
                dialog = null;
                break;

            default:
                dialog = null;
                break;
        }

        if (dialog == GameScreen.emptyMenu)
        {
            dialog = null;
            return;
        }
        // Setting null here, as for choice 2 or a result message, goes through the same call that
        // case 1 uses with null before asking for a number.
        screen.setMenuAndWait(dialog);
    }

    public final boolean onKey(int type, int key)
    {
        // Keys -2 and -1 step through the list, or scroll the detail text. Every event type except
        // 1 acts, so a held key can keep stepping if it repeats with another type.
        if (key == -2 || key == -1)
        {
            if (type != 1)
            {
                if (!showingDetails)
                {
                    if (selectedIndex == -1)
                    {
                        // With no row highlighted, -2 picks the row 25 pixels below the list top
                        // and -1 the row 25 pixels above its bottom. For example, scrollOffset 120
                        // and listHeight 176 give rows 145 / 50 = 2 and 271 / 50 = 5.
                        selectedIndex = (scrollOffset + (key == -2 ? 25 : listHeight - 25)) / 50;
                    }
                    else
                    {
                        // Adding gameNames.length keeps the left side non-negative before %, so
                        // the selection wraps both ways. With 28 games, -1 on row 0 gives 27 and
                        // -2 on row 27 gives 0.
                        selectedIndex = (gameNames.length + selectedIndex + (key == -2 ? 1 : -1)) % gameNames.length;
                    }
                    // Scrolls the list just enough to show the new row fully, which also handles
                    // the jump from the last row to the first.
                    clampScroll();
                    stateToken = new Object();
                }
                else
                {
                    synchronized (scrollLock)
                    {
                        // start an animated scroll step if none is running and the text can still move
                        if (flingEndTime == 0L)
                        {
                            // A step starts only while none is running, so a held key cannot stack
                            // steps. update clamps each step to the range 0 down to
                            // detailViewHeight - detailPanel.height.
                            if ((key == -1 && detailScroll < 0) || detailScroll > (detailViewHeight - detailPanel.height))
                            {
                                flingUp = key == -1;
                                // The step ends 200 ms later on the widget's local clock, which is
                                // the same clock update compares against localTime.
                                flingEndTime = toLocalTime(gameApp.currentTime()) + 200L;
                                stateToken = new Object();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Keys -5 and -6 act only on event type 0. In the list they open the highlighted row,
            // and in the detail view they open the order menu.
            if (key == -5 || key == -6)
            {
                if (type == 0)
                {
                    if (!showingDetails)
                    {
                        if (selectedIndex != -1)
                        {
                            toggleDetails();
                            stateToken = new Object();
                        }
                    }
                    else
                    {
                        showOrderMenu();
                    }
                }
            }
            else
            {
                // Key -7 mirrors the Wróć button: it leaves the screen from the list and returns
                // to the list from the details.
                if (key == -7 && type == 0)
                {
                    if (!showingDetails)
                    {
                        stateToken = new Object();
                        screen.pendingDirection = 0;
                        gameApp.enterState(3);
                    }
                    else
                    {
                        toggleDetails();
                        stateToken = new Object();
                    }
                }
            }
        }
        return false;
    }

    private void clampScroll()
    {
        int itemTop;
        // itemTop is the screen y of the selected row. If it is above the list top, the offset is
        // lowered so that the row's top lands on y 40.
        if ((itemTop = ((-scrollOffset) + selectedIndex * 50 + 40)) < 40)
        {
            scrollOffset -= 40 - itemTop;
        }
        // A row ending at or below bottomBarY is scrolled up just enough. For example,
        // scrollOffset 0 and row 3 give itemTop 190 and a bottom of 240, so on a 240-high widget
        // the offset rises by 24. With 50-pixel rows in a taller band, at most one of the two
        // checks fires.
        if ((itemTop + 50) >= bottomBarY)
        {
            scrollOffset += (itemTop + 50) - bottomBarY;
        }
    }

    private void toggleDetails()
    {
        synchronized (scrollLock)
        {
            // Reset under the lock, so the next detail view opens at the top of its text even if
            // update is mid-frame.
            detailScroll = 0;
        }
        if (!showingDetails)
        {
            // Placed at x 5, y 90, just under the icon row and 10 pixels narrower than the widget.
            // The text is the selected game's description followed by the order line, in
            // smallFont, so selectedIndex must be a valid row here.
            detailPanel = new WrappedText(screen, 5, 90, width - 10, (new StringBuffer())
                    .append(gameDescriptions[selectedIndex]).append("\n\nZam\u00F3w za DARMO!\n").toString(), gameApp.smallFont);
            showingDetails = true;
        }
        else
        {
            showingDetails = false;
        }
    }

    private void showOrderMenu()
    {
        // The menu is stored in dialog before it is shown, so onDialogResult can read its type 1.
        // The three labels match selections 0, 1 and 2.
        screen.setMenuAndWait(dialog = Dialog.create(screen, 1, "Zam\u00F3w sobie albo sprezentuj komu\u015B, za DARMO!",
                new String[] { "Zam\u00F3w sobie", "Wy\u015Blij prezent", "Innym razem" }));
    }

    public final boolean update()
    {
        int redraw = 0;
        // Nothing is drawn unless dirty. A frame still returns true only while a key-driven scroll
        // step is being animated.
        if (dirty)
        {
            // The volatile fields are copied once, so input arriving mid-frame cannot mix list and
            // detail drawing in the same frame.
            boolean showingDetails = this.showingDetails;
            graphics.setColor(0x2E2E2E); graphics.fillRect(0, 0, width, 40);
            // The header shows the selected game's name in the detail view and the shop title in
            // the list, drawn at the horizontal middle.
            gameApp.bodyFont.drawString(graphics, showingDetails ? gameNames[selectedIndex] : "Super gierki!",
                    width >> 1, (40 - gameApp.bodyFont.charHeight) >> 1, 2);
            pushClip();

            if (!showingDetails)
            {
                // Rows are clipped to the list band, so partly scrolled rows do not paint over the
                // header or the bottom bar.
                graphics.clipRect(0, 40, width, listHeight);

                int scrollOffset = this.scrollOffset, selectedIndex = this.selectedIndex;
                int i = 0, y = -scrollOffset + 40;
                while (i < gameNames.length)
                {
                    // Only rows overlapping the band from y 40 to bottomBarY are drawn. For
                    // example, scrollOffset 120 skips rows 0 and 1 and starts with row 2 at y -60
                    // + 40 = -20... which still overlaps because its bottom is at 30, below 40?
                    // No: y is -20 and y + 50 is 30, so row 2 is also skipped; row 2 starts at
                    // content 100, screen y 20, and is drawn.
                    if ((y + 50) >= 40 && y < bottomBarY)
                    {
                        // divider and background
                        graphics.setColor(selectedIndex == i ? 0xAAAAAA : 0xDDDDDD);
                        // The selected row is darker gray. Each row is a 48-pixel fill between a
                        // 1-pixel white top line and a 1-pixel dark bottom line.
                        graphics.fillRect(0, y + 1, width, 50 - 2);
                        graphics.setColor(0xFFFFFF); graphics.fillRect(0, y, width, 1);
                        graphics.setColor(0x777777); graphics.fillRect(0, (y + 50) - 1, width, 1);

                        // icon and label
                        if (thumbnails[i] != null)
                        {
                            graphics.drawImage(thumbnails[i], 5, y + 5, Graphics.TOP | Graphics.LEFT);
                        }
                        // The label starts at x 50, just right of the 40-pixel icon at x 5, and is
                        // centred in the 50-pixel row.
                        font.drawString(graphics, gameNames[i], 50, y + ((50 - font.charHeight) >> 1), 0);
                    }

                    i += 1;
                    y += 50;
                }

                if (listContentHeight > listHeight)
                {
                    // The bar is drawn only when the content is longer than the band. The last
                    // argument draws it as 2 while the list is being dragged and 1 otherwise.
                    GameApp.drawScrollBar(graphics, listContentHeight, listHeight, scrollOffset, width - 5, 40, 4, 4,
                            darkBarPixels, touchState == 3 ? 2 : 1);
                }

                restoreClip();
                graphics.clipRect(0, bottomBarY, width, bottomBarHeight);

                // bottom bar
                graphics.setColor(0x2E2E2E); graphics.fillRect(0, bottomBarY, width, bottomBarHeight);
                // Translating moves the origin to the button's left edge, so the button and its
                // 5-pixel label inset use x 0 and 5. The translation is undone right after.
                graphics.translate(width - backButtonWidth, 0);
                graphics.setColor(backButtonPressed ? 0x757575 : 0); graphics.fillRect(0, bottomBarY, backButtonWidth, bottomBarHeight);
                gameApp.bodyFont.drawString(graphics, "Wr\u00F3\u0107", 5, bottomBarY + bottomTextY, 0);
                graphics.translate(-(width - backButtonWidth), 0);
            }
            else
            {
                graphics.clipRect(0, 40, width, listHeight);

                graphics.setColor(0); graphics.fillRect(0, 40, width, listHeight);
                // The green square lies behind the icon and shows through wherever the image is
                // missing or transparent.
                graphics.setColor(0x00FF00); graphics.fillRect(5, 40 + 5, 40, 40);
                if (thumbnails[selectedIndex] != null)
                {
                    graphics.drawImage(thumbnails[selectedIndex], 5, 40 + 5, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(priceBoxPressed ? 0xAAAAAA : 0xDDDDDD); graphics.fillRect(55, 40 + 5, priceBoxWidth, 40);
                font.drawString(graphics, "Zam\u00F3w za DARMO!", 55 + priceBoxLabelX, (40 + 5) + freeOrderLabelY, 0);

                WrappedText detailPanel = this.detailPanel;
                int scroll;
                synchronized (scrollLock)
                {
                    // apply pending animated scroll step
                    if (flingEndTime != 0L)
                    {
                        if (localTime > flingEndTime)
                        {
                            // step finished: move by the full step and clamp
                            scroll = detailScroll + ((flingUp ? 1 : -1) * 40);
                            if (scroll < (detailViewHeight - detailPanel.height))
                            {
                                scroll = detailViewHeight - detailPanel.height;
                            }
                            if (scroll > 0)
                            {
                                scroll = 0;
                            }
                            flingEndTime = 0L;
                            detailScroll = scroll;
                        }
                        else
                        {
                            // Elapsed time is 200 - (flingEndTime - localTime). For example, 50 ms
                            // into a step moving up gives 40 × 50 / 200 = +10 pixels. detailScroll
                            // itself changes only when the step ends or hits a bound.
                            scroll = detailScroll + (((flingUp ? 1 : -1) * 40) * (int) ((200L - flingEndTime) + localTime)) / 200;

                            // step in progress: interpolate and keep redrawing
                            redraw = 1;
                            if (scroll < (detailViewHeight - detailPanel.height))
                            {
                                // hit the bottom bound: end the step now
                                scroll = detailScroll = (detailViewHeight - detailPanel.height);
                                // Ending the step at the current time means the next frame takes
                                // the finished branch, which clamps and clears flingEndTime.
                                flingEndTime = localTime;
                            }
                            else
                            {
                                if (scroll > 0)
                                {
                                    // hit the top bound: end the step now
                                    detailScroll = scroll = 0;
                                    flingEndTime = localTime;
                                }
                            }
                        }
                    }
                    else
                    {
                        scroll = detailScroll;
                    }
                }

                restoreClip();
                // The text is clipped to its visible band of height detailViewHeight below the icon
                // row.
                graphics.clipRect(0, detailPanel.posY, width, detailViewHeight);

                graphics.translate(0, scroll);
                // Marked dirty before each paint, so the panel repaints every frame at the current
                // translation instead of relying on its own dirty state.
                detailPanel.dirty = true;
                detailPanel.paint(frameTime, graphics);
                graphics.translate(0, -scroll);

                if (detailPanel.height > detailViewHeight)
                {
                    // -scroll turns the non-positive offset into a distance from the top of the
                    // text. The bar starts at y 90, beside the text band.
                    GameApp.drawScrollBar(graphics, detailPanel.height, detailViewHeight, -scroll, width - 5, 90, 4, 4,
                            lightBarPixels, touchState == 4 ? 2 : 1);
                }

                restoreClip();
                graphics.clipRect(0, bottomBarY, width, bottomBarHeight);

                graphics.setColor(0x2E2E2E); graphics.fillRect(0, bottomBarY, width, bottomBarHeight);
                graphics.setColor(orderButtonPressed ? 0x757575 : 0); graphics.fillRect(0, bottomBarY, orderButtonWidth, bottomBarHeight);
                gameApp.bodyFont.drawString(graphics, "Zam\u00F3w", 5, bottomBarY + bottomTextY, 0);
                graphics.translate(width - backButtonWidth, 0);
                graphics.setColor(backButtonPressed ? 0x757575 : 0); graphics.fillRect(0, bottomBarY, backButtonWidth, bottomBarHeight);
                gameApp.bodyFont.drawString(graphics, "Wr\u00F3\u0107", 5, bottomBarY + bottomTextY, 0);
                graphics.translate(-(width - backButtonWidth), 0);
            }
            popClip();
        }

        if (redraw != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Game titles, indexed in step with gameDescriptions, orderCodes and iconNames. The length of
     * this array sets the row count and wraps key navigation.
     */
    private static final String[] gameNames = { "Diamenty Atlantydy", "Owocowe B\u0105belki", "Pyton Super W\u0105\u017C",
            "\u017Bywa Woda", "Operacja Rzeka", "Zwierzaki Atakuj\u0105", "Ro\u015Blinki vs Duchy", "Dragon Defense",
            "Bombki Miko\u0142aja", "Magiczny Totem", "Diamenty", "Odpicuj Fur\u0119", "MissWapster", "Magiczna Rybka",
            "PiardoFon", "Rentgen", "Moja Rybka", "SuperDetektor", "Wojownicy z Ulicy", "Kreatorka Mody", "Data \u015Amierci",
            "Test Zdrady", "Mobi\u015Aci\u0105ga", "Wojna Czo\u0142g\u00F3w", "Strip Rentgen", "Wuwuzela", "Prezentofon",
            "Ro\u015Blinki vs Robale" };

    /**
     * Descriptions for the detail view, indexed like gameNames. toggleDetails appends the order
     * line to the chosen one.
     */
    private static final String[] gameDescriptions = {
        "Jedna z najlepszych gier dekady powraca w niesamowitej fabularnej ods\u0142onie! Dzi\u0119ki Twojej wyj\u0105tkowej zdolno\u015bci do wy\u0142uskiwania drogich kamieni masz okazj\u0119 uczestniczy\u0107 w \u015bci\u015ble tajnej ekspedycji. Wraz z archeologiem Archi przemierzysz ca\u0142y \u015bwiat w poszukiwaniu fragment\u00f3w mapy wskazuj\u0105cej drog\u0119 do... zaginionej Atlandyty! Wielka przygoda czeka na Ciebie, wystarczy zainstalowa\u0107 gr\u0119 :)",
        "B\u0105belki od wielu lat ciesz\u0105 ludzi i nigdy si\u0119 nie nudz\u0105. Czym nasza wersja r\u00f3\u017cni si\u0119 od innych tego typu gier? Po pierwsze - jest naprawd\u0119 KOLOROWA. Nie mo\u017cna oderwa\u0107 wzroku! Po drugie - oferujemy Ci a\u017c trzy tryby rozgrywki oraz wiele urozmaice\u0144, kt\u00f3rych nie znajdziesz u konkurencji - czaszki, supermoce, ranking... trofea! A po trzecie - nasza gra jest ZA DARMO! Tak, tak, to nie \u017cart, to wszystko dzieje si\u0119 naprawd\u0119. Pobierz B\u0105belki ju\u017c teraz!",
        "Tw\u00f3j najlepszy przyjaciel powr\u00f3ci\u0142! Wyg\u0142odnia\u0142y, zabiedzony, ale wci\u0105\u017c z tym samym b\u0142yskiem w oku. Pyton. Super W\u0105\u017c. Jest tu i znowu chce si\u0119 bawi\u0107. Chce zajada\u0107 jab\u0142ka, biega\u0107... sorry - sssun\u0105\u0107 po ogrodzie, wygina\u0107 si\u0119 na lewo i prawo. Przygarnij Pytona zupe\u0142nie za darmo. Zostaw wszystkie nudne zaj\u0119cia i oddaj si\u0119 prokrastynacji! (\u0142ac.: zabawa w\u0119\u017cem)",
        "\u017bywa woda ma naprawd\u0119 niesamowite mo\u017cliwo\u015bci, postawi na nogi Twojego skostnia\u0142ego Androida. Zobacz jak mo\u017ce zmieni\u0107 si\u0119 Tw\u00f3j telefon - jak za dotkni\u0119ciem czarodziejskiej r\u00f3\u017cdzki ekran rozb\u0142y\u015bnie si\u0119 feeri\u0105 barw i zacznie przyjemnie falowa\u0107 z ka\u017cdym dotykiem, a od czasu do czasu spadn\u0105 na\u0144 krople deszczu! Tylko z nasz\u0105 aplikacj\u0105 Twoje tapety zyskaj\u0105 nie trzeci, a czwarty wymiar - stan\u0105 si\u0119 cudownie animowane!",
        "To chyba Nil... albo Amazonka! Nie wiadomo, gdzie s\u0105 jej \u017ar\u00f3d\u0142a, bo nikt tam jeszcze nie dotar\u0142. Rzeka patrolowana jest przez przyjaznych Indian w swoich kanoe, kt\u00f3re nazywaj\u0105 dla niepoznaki Apache, Black Hawk, Schleswig-Holstein... No i jeste\u015b Ty, w \u015brodku swojego samolotu turystycznego PZL MUCHA przypadkiem wyposa\u017conego w szybkostrzelne dzia\u0142ka. Z jakiego powodu si\u0119 tu znajdujesz? Te\u017c nie wiadomo. Jedno jest pewne - u celu czeka odpowied\u017a na te i inne pytania!",
        "Ju\u017c nie tylko zaj\u0105czek jest wkurzony. Tak\u017ce skunks, kr\u00f3lik, \u017c\u00f3\u0142w i je\u017cyk oraz wiewi\u00f3ra maj\u0105 ochot\u0119 przyfasoli\u0107 nied\u017awiedziowi! Zwierzaki w lesie podnosz\u0105 g\u0142owy! Podnosz\u0105, patrz\u0105 z t\u0119sknot\u0105 w niebo i marz\u0105 o tym, \u017ceby polecie\u0107 wysoko do g\u00f3ry, a potem spa\u015b\u0107 z impetem prosto na g\u0142owy cholernych, panosz\u0105cych si\u0119 wsz\u0119dzie misi\u00f3w. Pom\u00f3\u017c zwierzakom osi\u0105gn\u0105\u0107 spok\u00f3j w lesie, a przy okazji zapewnij sobie bombow\u0105 zabaw\u0119!",
        "By\u0107 mo\u017ce nikt Ci tego nie powiedzia\u0142, ale tak jest: ta walka trwa ju\u017c od stuleci i nie chce si\u0119 zako\u0144czy\u0107. Ro\u015blinki ka\u017cdego dnia musz\u0105 broni\u0107 si\u0119 przed g\u0142upimi duchami. G\u0142\u00f3wny strateg Zielonych, czyli kaktus Kakto, jest zm\u0119czony walk\u0105 i szuka nast\u0119pcy. Zosta\u0144 nim! Mo\u017ce Tobie uda si\u0119 zako\u0144czy\u0107 wojn\u0119, wyp\u0119dzi\u0107 duchy z krainy ro\u015blinek, zaprowadzi\u0107 porz\u0105dek, spok\u00f3j i harmoni\u0119 oraz sprawi\u0107, \u017ce pomidory zn\u00f3w b\u0119d\u0105 smakowa\u0107 jak dawniej!",
        "Ka\u017cdy doros\u0142y i wi\u0119kszo\u015b\u0107 dzieci zna doskonale t\u0119 zasad\u0119: jaja trzeba chroni\u0107. Szczeg\u00f3lnie je\u015bli s\u0105 one smocze. Niestety same smoki nie znaj\u0105 zasad (\u017cadnych!) i musisz im nieco pom\u00f3c. W magicznej krainie pe\u0142nej potwor\u00f3w - fan\u00f3w jajecznicy, znajduje si\u0119 smocze gniazdo. Tylko dzi\u0119ki Tobie r\u00f3d smok\u00f3w przetrwa\u0107 mo\u017ce. Do roboty, medal Greenpeace za uratowanie gatunku czeka!",
        "Specjalnie dla Was \u015awi\u0119ty Miko\u0142aj przygotowa\u0142 niespodziank\u0119 i obieca\u0142, \u017ce NIE B\u0118DZIE PREZENT\u00d3W, dop\u00f3ki mu nie pomo\u017cesz! Fajnie, co? Nie do\u015b\u0107, \u017ce sprz\u0105tanie pokoju, \u017ce mycie okien, trzepanie dywan\u00f3w, \u015bwi\u0105teczne zakupy, pomoc w kuchni, dekorowanie choinki, to jeszcze trzeba pom\u00f3c Dziadowi... Co jest do zrobienia? Porz\u0105dki w bombkach! Na pewno b\u0119dzie kolorowo, b\u0119dzie \u015bwi\u0105tecznie i... no po prostu BOMBASTYCZNIE! Pobierz gr\u0119 i zacznij \u015awi\u0119ta!",
        "Ponad SZE\u015a\u0106 TYSI\u0118CY Z\u0141 za uncj\u0119! Tak si\u0119 przedstawia obecnie cena z\u0142ota na rynkach. Chyba warto go troch\u0119 poszuka\u0107? W Magicznym Totemie na ka\u017cdej planszy stoi z\u0142oty pos\u0105\u017cek - tytu\u0142owy Totem. Musisz go tylko zdoby\u0107 - ostro\u017cnie, pomalutku usuwaj\u0105c niepotrzebne elementy z planszy. Pobierz za darmo Magiczny Totem, a jeszcze dzi\u015b wiecz\u00f3r b\u0119dziesz OBRZYDLIWIE BOGATY...",
        "Diamonds are men's best friends - w wolnym t\u0142umaczeniu oznacza to: Cz\u0142owieku ratuj si\u0119! Nigdy ju\u017c nie przestaniesz gra\u0107! Diamenty to rozrywka ostateczna, prosta i nieg\u0142upia zarazem. Na czym to polega? Na tym do czego tak nie mog\u0142a zagoni\u0107 Cie mama - uk\u0142adaniu! Tylko tyle i a\u017c tyle! Przygotowali\u015bmy dla Ciebie dwa typy rozgrywki - normalny i... nienormalny czyli czasowy. Je\u015bli chcesz pozna\u0107 je lepiej - zagraj!",
        "Co robi\u0107 by dziewcz\u0119ta smuk\u0142e i godziwie obdarzone przez natur\u0119 cz\u0119\u015bciej patrzy\u0142y na Ciebie przychylnym wzrokiem? Odstaw kaszlaka na \u015bmietnik (najlepiej po zmroku) i kopsnij si\u0119 na w\u00f3zek marze\u0144. Od dzisiaj tuning to Twoje drugie imi\u0119, a pierwsze - LANS! Niech producenci aluminium li\u017c\u0105 Ci stopy, a fabryka laminatu stanie pod Twoim domem. Stw\u00f3rz tak\u0105 furk\u0119 by Colin b\u0142aga\u0142 Ci\u0119 o kluczyki. Zosta\u0144 w\u0142adc\u0105 szos, pogromc\u0105 zakr\u0119t\u00f3w i postrachem serpentyn! Opr\u00f3cz tej gry NIC wi\u0119cej do \u017cycia Ci nie potrzeba! Ca\u0142y \u015bwiat motoryzacji zamkn\u0119li\u015bmy w tej jednej aplikacji!",
        "Dziewczyny, to gra specjalnie dla nas! Przygarnij na kom\u00f3rk\u0119 swoj\u0105 w\u0142asn\u0105 Miss, a potem towarzysz jej na ka\u017cdym kroku \u017cycia - karm, chod\u017a razem z ni\u0105 na zakupy, szukaj pracy, doskonal umiej\u0119tno\u015bci i wykonuj rozmaite zadania, dzi\u0119ki kt\u00f3rym Twoja Miss b\u0119dzie lepsza! NOWO\u015a\u0106! W najnowszej wersji gry mo\u017cesz zagra\u0107 w sieci. Sprawd\u017a jak wygl\u0105daj\u0105 inne MISSki, wygrywaj konkursy pi\u0119kno\u015bci!",
        "Wspania\u0142y magiczny staw czeka na Twoje rozkazy. Tu wszystko mo\u017cesz wyczarowa\u0107, zaczarowa\u0107, a na pewno nic nie mo\u017ce Ci\u0119 ROZczarowa\u0107! Pobierz gr\u0119 i zobacz, \u017ce magia istnieje naprawd\u0119. Tylko od Ciebie zale\u017cy jaki \u015bwiat stworzysz. Ty tu czarujesz :)",
        "Zabaw sie z Piardofonem! Dzi\u0119ki naszej aplikacji zrobisz znajomym wspania\u0142e psikusy! \u017barty, nie bed\u0105 mo\u017ce wyszukane ale za to \u015bmieszne! A o to przecie\u017c chodzi! Piardofon wspaniale pierdzi, beka a czasem pu\u015bci nawet pawia! Mo\u017ce to zrobi\u0107 z ukrycia! Wystarczy, \u017ce ustawisz czas po jakim odtworzy wybrany d\u017awi\u0119k! Wystarczy teraz po\u0142o\u017cy\u0107 telefon i czeka\u0107 na efekty! NOWO\u015a\u0106! Wprowadzili\u015bmy mo\u017cliwo\u015b\u0107 wysy\u0142ania pierdz\u0105cych MMS\u00f3w! Aby wys\u0142a\u0107 komu\u015b wybranego piarda, po prostu podaj jego numer! B\u0119dzie w szoku!",
        "Rentgen w Twoim telefonie! Chcesz zab\u0142ysn\u0105\u0107 w towarzystwie?! Ju\u017c teraz zmie\u0144 za DARMO swoj\u0105 kom\u00f3rk\u0119 w Rentgen! Prze\u015bwietlaj swoich znajomych! Bed\u0105 wprost zszokowani! Dodali\u015bmy nowe super zdj\u0119cia! \u015aruby w kolanie, p\u0119kni\u0119te ko\u015bci, czipy w g\u0142owie i wiele wi\u0119cej! Sprawd\u017a teraz, wspania\u0142a zabawa i ubaw gwarantowane!",
        "Akwarium w Twoim telefonie! Gratulacje! W\u0142a\u015bnie w spadku otrzymujesz niewielki staw, gdzie b\u0119dziesz hodowa\u0107 rybki. To \u015bwietna zabawa - opiekuj si\u0119 rybami, karm, urz\u0105dzaj dla nich dno, a w wolnych chwilach - w\u0119dkuj :)",
        "Pobierz ZA DARMO detektor, kt\u00f3ry odmieni Twoj\u0105 kom\u00f3rk\u0119 i Twoje \u017cycie. SuperDetektor to aplikacja dost\u0119pna do tej pory tylko agencjom wywiadowczym. Po raz pierwszy w historii udost\u0119pniona cywilom. Wyposa\u017cymy Ci\u0119 w: Wykrywacz k\u0142amstw, Alkomat, Miernik Smrodu, Skaner Zjawisk Paranormalnych, Analizator oddechu, Tester MI\u0141O\u015aCI, Daktyloskop oraz... SEKS-Test! A\u017c osiem samodzielnych aplikacji w jednej. I to za darmo! Szale\u0144stwo! \u015aci\u0105gnij SuperDetektor, zdobywaj bezkarnie poufne informacje. Szybko, nim zrobi\u0105 to Twoi znajomi!!!",
        "Wojownicy z Ulicy to gra oficjalnie zatwierdzona przez Ministerstwo Reedukacji jako najlepszy wentyl bezpiecze\u0144stwa. Gdy dostajesz sza\u0142u bo nauczyciel, bo mama, bo kanar, bo kelner, bo cokolwiek - daj upust swoim emocjom w grze! Stw\u00f3rz posta\u0107 podobn\u0105 do siebie, wyjd\u017a na ulic\u0119 i zacznij naparza\u0107 innych. Ustawki nigdy nie by\u0142y tak \u0142atwe! Tw\u00f3j cel to wychowa\u0107 wojownika niezwyci\u0119\u017conego, przed kt\u00f3rym dr\u017c\u0105 pylony Mostu Siekierkowskiego i silosy Zak\u0142ad\u00f3w Petrochemii P\u0142ock. Wi\u0119c co? Koniec tej gadki, czas zakasa\u0107 r\u0119kawy i obi\u0107 komu\u015b... przekona\u0107 kogo\u015b do swoich racji!",
        "Wejd\u017a w kolorowy \u015bwiat mody, pe\u0142en blichtru, b\u0142ysku flesz\u00f3w i s\u0142awy. Od dzisiaj wszystko Twoje marzenia ciuchowe mog\u0105 si\u0119 spe\u0142ni\u0107 jak za dotkni\u0119ciem czarodziejskiej r\u00f3\u017cdzki! Mo\u017cesz tworzy\u0107 dowoln\u0105 ilo\u015b\u0107 wy\u015bnionych kreacji, na tysi\u0105ce sposob\u00f3w modyfikowa\u0107 ka\u017cd\u0105 cz\u0119\u015b\u0107 ubioru, tworzy\u0107 dowolne makija\u017ce, zmienia\u0107 opalenizn\u0119 modelek... A to dopiero pocz\u0105tek! Wystawiaj swoje kreacje do rywalizacji z innymi kreatorkami, sprzedawaj swoje ciuchy i zarabiaj na tym kas\u0119, rozmawiaj z graczami oraz zdobywaj TROFEA! Mo\u017cliwo\u015bci gry s\u0105 praktycznie nieograniczone, wi\u0119c ju\u017c teraz rozpocznij swoj\u0105 wielk\u0105 przygod\u0119 z mod\u0105, a kto wie, mo\u017ce to w\u0142a\u015bnie Ty zostaniesz najwi\u0119ksz\u0105 kreatork\u0105 mody XXI wieku?",
        "Up\u0142ywa szybko \u017cycie, za dzie\u0144, za rok, za chwil\u0119... No w\u0142a\u015bnie, kiedy dok\u0142adnie? Chyba ka\u017cdy chcia\u0142by pozna\u0107 t\u0119 najwa\u017cniejsz\u0105 (a niew\u0105tpliwie ostatni\u0105) dat\u0119 w swoim \u017cyciu. Czy trzeba i\u015b\u0107 do wr\u00f3\u017cki? A mo\u017ce do jasnowidza? Nic z tych rzeczy! Wype\u0142nij ten wyj\u0105tkowy TEST \u015aMIERCI. Nie ma obecnie lepszej metody by pozna\u0107 odpowied\u017a na pytanie ile czasu Ci jeszcze zosta\u0142o. Odpowiedz na kilkana\u015bcie specjalistycznych pyta\u0144 i poznaj prawd\u0119 o SOBIE. Ona tu jest, musisz j\u0105 tylko ods\u0142oni\u0107... Twoja DATA \u015aMIERCI.",
        "Zdrada to powa\u017cna sprawa, wi\u0119c lepiej nie pozostawia\u0107 jej domys\u0142om i poszlakom. Lepiej poradzi\u0107 si\u0119 specjalisty. Tak si\u0119 przypadkowo sk\u0142ada, \u017ce mieli\u015bmy doskona\u0142ego specjalist\u0119 od zdrady. Ju\u017c nie mamy, bo zaszyli\u015bmy go w specjalnej aplikacji. Pobierz j\u0105 teraz, za darmo, a specjalista przy pomocy zestawu specjalistycznych pyta\u0144 bezb\u0142\u0119dnie sprawdzi czy Tw\u00f3j partner to... ZDRAJCA!",
        "Oddajemy w Twoje r\u0119ce pot\u0119\u017cne narz\u0119dzie oznaczaj\u0105ce definitywny koniec Twoich bol\u0105czek z j\u0119zykiem polskim. Dzi\u0119ki Mobi\u015aci\u0105dze b\u0119dziesz mie\u0107 wi\u0119cej czasu dla siebie. Aplikacja zapewnia Ci kompleksow\u0105 wiedz\u0119 nie tylko z zakresu obowi\u0105zkowych ksi\u0105\u017cek (streszczenia!), ale r\u00f3wnie\u017c ich autor\u00f3w (biografie), epok i motyw\u00f3w literackich. Pozostaje nam \u017cyczy\u0107 Ci samych pozytywnych ocen, oczywi\u015bcie zdobytych dzi\u0119ki Mobi\u015aci\u0105dze!",
        "Ju\u017c teraz mo\u017cemy powiedzie\u0107 to wprost - najwspanialsza gra roku 2011! Dajemy Ci co\u015b, czego nie potrafi zapewni\u0107 rzekomo pot\u0119\u017cna ewolucja, dajemy Ci co\u015b o czym ka\u017cdy \u015bni po nocach - zamieniamy Ci\u0119 w CZO\u0141G! Pobierz gr\u0119, wystaw luf\u0119, zakasaj g\u0105sienice i rusz do wspania\u0142ej walki pancernej o losy Europy i \u015bwiata.",
        "Zr\u00f3b zdj\u0119cie Strip Rentgenem i zobacz co znajomi nosz\u0105 pod ubraniem ;). Ju\u017c nic si\u0119 nie ukryje przed Twoim wzrokiem! Poka\u017c znajomym, \u017ce wiesz, co ukrywaj\u0105 przed \u015bwiat\u0142em. B\u0119d\u0105 zszokowani! Dodali\u015bmy 'filtry' fotograficzne wykrywaj\u0105ce bro\u0144, implanty, bielizn\u0119 i wiele innych. Wykorzystaj je i strzelaj odjechane fotosy!",
        "D\u017cambo! (afr.: cze\u015b\u0107!) Jestem Twoj\u0105 wuwuzel\u0105. Przyjecha\u0142am prosto z RPA do braci z Polska. B\u0119d\u0119 s\u0142u\u017cy\u0107 Ci dzie\u0144 i noc, b\u0119d\u0119 dawa\u0107 jedyne niepowtarzalne wuwuzelowe d\u017awi\u0119ki, najg\u0142o\u015bniejsze na \u015bwiecie! No\u015b mnie zawsze ze sob\u0105, dmuchaj we mnie na meczach, urodzinach, stypach, w chwilach uniesie\u0144 towarzyskich, albo po prostu zawsze!",
        "Nareszcie koniec rozterek! Koniec z nieprzespanymi nocami, koniec z nadkwasot\u0105, ju\u017c do\u015b\u0107! Nie musisz nigdy wi\u0119cej zastanawia\u0107 si\u0119 jaki prezent wybra\u0107 bliskim. Prezentofon to aplikacja wyposa\u017cona niemal\u017ce w sztuczn\u0105 inteligencj\u0119, kt\u00f3ra za pomoc\u0105 skomplikowanych r\u00f3wna\u0144 zaproponuje idealnie skrojony prezent dla wybranej przez Ciebie osoby. Odpowiedz na kilka pyta\u0144 dotycz\u0105cych tego, kogo chcesz obdarowa\u0107, a po chwili otrzymasz szczeg\u00f3\u0142ow\u0105 propozycj\u0119.",
        "By\u0107 mo\u017ce nikt Ci tego nie powiedzia\u0142, ale tak jest: ta walka trwa ju\u017c od stuleci i nie chce si\u0119 zako\u0144czy\u0107. Ro\u015blinki ka\u017cdego dnia musz\u0105 broni\u0107 si\u0119 przed g\u0142upimi robalami. G\u0142\u00f3wny strateg Zielonych, czyli kaktus Kakto, jest zm\u0119czony walk\u0105 i szuka nast\u0119pcy. Zosta\u0144 nim! Mo\u017ce Tobie uda si\u0119 zako\u0144czy\u0107 wojn\u0119, wyp\u0119dzi\u0107 robale z krainy ro\u015blinek, zaprowadzi\u0107 porz\u0105dek, spok\u00f3j i harmoni\u0119 oraz sprawi\u0107, \u017ce pomidory zn\u00f3w b\u0119d\u0105 smakowa\u0107 jak dawniej!"
    };

    /**
     * Order codes placed after J2MEORDER# in the SMS body, indexed like gameNames.
     */
    private static final String[] orderCodes = {
            "WYSPA", "OWOC", "PYTON", "WODA", "RZEKA", "ATAK", "DUCHY", "SMOKI",
            "BOMBKI", "TOTEM", "DIAMENT", "FURA", "MISS", "RMAGICZNA", "PIARD",
            "RTG", "RYBKA", "SUPER", "WALKA", "MODA", "SMIERC", "ZDRADA",
            "BRYK", "WOJNA", "XRTG", "WUWU", "PREZENT", "ROBALE"
    };

    /**
     * Image names passed to GameApp.loadImage, one per game index.
     */
    private static final String[] iconNames = {
            "as26", "as20", "as17", "as22", "as23", "as21", "as18", "as27",
            "as25", "as16", "as06", "as05", "as00", "as14", "as01", "as02",
            "as03", "as08", "as09", "as10", "as11", "as12", "as13", "as15",
            "as04", "as07", "as19", "as24"
    };
}
