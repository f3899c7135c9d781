/*
 * Runs the shop screen: a sliding view with a description panel, grids of items, powers and
 * skills, and a pockets panel, where gold is spent on buying and upgrading entries and entries are
 * placed into pockets. The constructor sorts the save state's slots into three Vectors, and the
 * pockets array is shared with GameApp.saveState.activeSlots, so changes here are seen there.
 * onKey and onPointer move the shared selection or call selectItem, which opens dialogs through
 * openItemDialog; onDialogResult answers those dialogs, and onFocus applies the result of a paid
 * request for the same menu type. update redraws everything when dirty and runs the slide
 * animation, while acceptRefresh reacts to tutorial events and opens the next tutorial. The open
 * tutorial sits in popup, guarded by popupLock, and while it is set it receives all input.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Widget sized 320 by 240 whose visible viewport for both panels is the 270 by 162 rectangle at
 * (25, 35), a size that update, onPointer, clampScroll and scrollBy all repeat as constants.
 */
public final class ShopScreen extends Widget {
    /**
     * Easing curve for the slide, indexed by elapsed * length / scrollDuration; each entry is the
     * covered share of the distance out of 1024, so 1024 means the whole way and 512 means half of
     * it.
     */
    public static int[] scrollEase;

    /**
     * Application object that supplies the fonts, the current menu and dialogId, saving and the
     * paid requests.
     */
    private GameApp model;
    private Image background;
    private Image powerTabIcon;
    private Image itemTabIcon;
    private Image skillTabIcon;
    private Image emptySlotIcon;
    private Image slotBadge;
    private Image ornament;
    private Image animStrip;
    private Image bottomRightIcon;
    private Image backIcon;
    private Image selectedFrame;
    private Image upgradeIcon;
    private Image arrowIcon;
    private Image titleIcon;
    /**
     * Pairs of x and y where update draws one frame of animStrip each; six positions, each offset
     * by one frame from the one before.
     */
    private int[][] animPositions;
    /**
     * Vertical offset of the lists, 0 or negative; scrollBy keeps it between 162 - contentHeight
     * and 0, so the last row can reach the bottom of the viewport.
     */
    private int scrollY;
    /**
     * Horizontal offset of both panels: 0 shows the description and lists, -135 shows the lists
     * and the pockets.
     */
    private int scrollX;
    /**
     * Full height of the list column as computed in the constructor, compared with the 162 px
     * viewport to decide scrolling.
     */
    private int contentHeight;
    /**
     * Milliseconds gathered since the last animation step; update takes 100 off for each step.
     */
    private int frameTimer;
    /**
     * Current frame of animStrip, cycling 0, 1, 2.
     */
    private int animFrame;
    /**
     * Number of pieces chosen in the buy dialog when gold was short, kept so onFocus can add it
     * once the paid request succeeds.
     */
    private int pendingCount;
    /**
     * Gold as formatted text; every change to saveState.gold here is followed by a new formatGold
     * call so the drawn value matches.
     */
    private String goldText;
    // 0 = lists, 1 = pockets, 2 = sliding between the panels
    private byte state;
    /**
     * 0 while a touch is still a possible tap, 1 once it became a horizontal swipe, 2 once it
     * became a vertical drag of the lists; only 0 lets the release act as a tap.
     */
    private byte touchState;
    /**
     * Previous pointer position, used to measure each drag step.
     */
    private int lastX;
    private int lastY;
    /**
     * Pointer position at press; tap hit tests use this point, so the cell is chosen where the
     * finger went down.
     */
    private int touchDownX;
    private int touchDownY;
    /**
     * Entry the open buy or upgrade dialog is about; onDialogResult, upgradeItem and onFocus all
     * read and change it.
     */
    private Item selectedItem;
    /**
     * When true, autoFillPockets starts without asking about leftover gold, and acceptRefresh does
     * not offer the deposit.
     */
    public static boolean skipGoldPrompt;
    /**
     * Description of the selected entry; buildTooltip replaces it after every selection change or
     * level change.
     */
    private WrappedText tooltip;
    private Vector itemList;
    private Vector powerList;
    private Vector skillList;
    // [0] = index in the section, [1] = section (0 = items, 1 = powers, 2 = skills)
    private byte[] selection;
    private boolean scrollable;
    /**
     * All save slots; index 15 holds the entry whose value is an Integer with the allowed pocket
     * count.
     */
    private Item[] items;
    /**
     * Pockets in use, the same array as GameApp.saveState.activeSlots until expandPockets replaces
     * both together.
     */
    private Item[] pockets;
    /**
     * Open tutorial, or null; while set, onKey and onPointer pass their input to it and update
     * redraws every call.
     */
    private Tutorial popup;
    /**
     * Lock shared by update and acceptRefresh so the tutorial is not cleared between the null
     * check and its paint.
     */
    private Object popupLock;
    /**
     * localTime of the previous update, so each update adds only the time since then to
     * frameTimer.
     */
    private long lastTime;
    /**
     * Area the tutorial points at: 1 items, 2 powers, 3 skills, 4 pockets, 5 bottom right corner,
     * 6 top right button, 7 blinking item and power slots, 0 nothing.
     */
    private byte highlight;
    /**
     * Start and target of the slide in scrollX, set by startScroll.
     */
    private int scrollStart;
    private int scrollTarget;
    /**
     * State entered when the slide ends: 0 for the lists, 1 for the pockets.
     */
    private byte stateAfterScroll;
    /**
     * Slide start in the widget's local time, comparable with localTime in update.
     */
    private long scrollStartTime;
    /**
     * Slide length in milliseconds, also the divisor that maps elapsed time to a scrollEase index.
     */
    private int scrollDuration = 500;
    // 0 = all sections, 1 = items only, 2 = items and powers
    public static byte slotMode;

    /**
     * Sets which sections the shop shows from the progress and the tutorials seen; the constructor
     * reads slotMode, so it has to be set before a ShopScreen is built.
     */
    public static final void updateSlotMode(int stage, int mission) {
        // Any later stage or a mission past 3 shows everything. Example: stage 0, mission 3,
        // skills tutorial not seen gives 2, items and powers only.
        if(stage > 0 || mission > 3) {
            slotMode = 0;
        } else if(mission == 3) {
            slotMode = (byte) (GameApp.saveState.skillsTutorialSeen ? 0 : 2);
        } else {
            if(GameApp.saveState.skillsTutorialSeen) {
                slotMode = 0;
            } else if(GameApp.saveState.powersTutorialSeen) {
                slotMode = 2;
            } else {
                slotMode = 1;
            }
        }
    }

    /**
     * Draws a frame two pixels thick in red, the colour 16711680, just inside the given box.
     */
    private final void drawSelectionFrame(int x, int y, int w, int h) {
        graphics.setColor(16711680);

        // i = 0 draws the outer rectangle at (x, y) with size w by h; i = 1 draws one pixel in and
        // two pixels smaller, at (x+1, y+1) with w-2 by h-2.
        for(int i = 0; i < 2; ++i) {
            int z = i << 1;
            graphics.drawRect(x + i, y + i, w - z, h - z);
        }
    }

    /**
     * Advances the slide and the animation, then repaints the whole screen when dirty is set,
     * drawing both panels through a clip and a translation that follow scrollX and scrollY.
     */
    public final boolean update() {
        // During a slide the position is computed from time, not from the number of frames, so a
        // slow device still ends the slide after scrollDuration.
        if(state == 2) {
            long now = localTime;
            int elapsed = (int) (now - scrollStartTime);
            if(scrollX != scrollTarget && elapsed < scrollDuration) {
                // Maps elapsed time into the table. Example: elapsed 250 of 500 with a 32 entry
                // table gives index 16; elapsed is below scrollDuration here, so the index stays
                // below the table length.
                int index = elapsed * scrollEase.length / scrollDuration;
                // A negative elapsed time, with localTime before scrollStartTime, would give a
                // negative index, so it is held at 0.
                if(index < 0) {
                    index = 0;
                }

                // Moves part of the way. Example: start 0, target -135, table value 512: -135 *
                // 512 = -69120, shifted right by 10 gives -68, since the shift rounds toward minus
                // infinity.
                scrollX = scrollStart + ((scrollTarget - scrollStart) * scrollEase[index] >> 10);
            } else {
                // Once the target is reached or the time is up, the position snaps to the target
                // so rounding never leaves it a pixel short.
                scrollX = scrollTarget;
                state = stateAfterScroll;
                // Entering the pockets shows the pockets tutorial if it is due and no tutorial is
                // open.
                if(state == 1 && popup == null) {
                    openNextTutorial();
                }
            }

            dirty = true;
        }

        // Animation runs in 100 ms steps and catches up on missed steps. Example: 250 ms since the
        // last update gives two steps and leaves 50 ms in frameTimer.
        frameTimer += (int) (localTime - lastTime);

        // Each step marks the screen for redraw, so the animated strip moves even when nothing
        // else changed.
        while(frameTimer >= 100) {
            dirty = true;
            frameTimer -= 100;
            if(++animFrame >= 3) {
                animFrame = 0;
            }
        }

        // While a tutorial is open the screen redraws on every update, because the tutorial and the
        // blinking highlight change on their own.
        if(popup != null) {
            dirty = true;
        }

        // One full redraw: background, gold, the clipped panels, the frame decorations, then the
        // tutorial on top.
        if(dirty) {
            graphics.drawImage(background, 0, 0, 20);
            model.font.drawString(graphics, goldText, 128, 212, 0);
            // The clip saved here is restored by popClip in the finally block, even if drawing
            // throws.
            pushClip();

            try {
                // Left panel with the description
                graphics.clipRect(25, 35, 270, 162);
                // The description panel sits at the viewport's left edge shifted by scrollX, so at
                // scrollX -135 it lies left of the clip and is hidden.
                graphics.translate(scrollX + 25, 35);
                // The description is skipped only in the pockets state; during a slide, state 2,
                // it is still drawn as it moves out or in.
                if(state != 1) {
                    tooltip.dirty = true;
                    tooltip.paint(frameTime, graphics);
                    graphics.drawImage(arrowIcon, 122, 10, 20);
                }

                // Lists of items, powers and skills
                graphics.translate(135, 0);
                if(scrollable) {
                    // The bar gets the full height, the 162 px view and how far the list is
                    // scrolled, -scrollY being 0 or more.
                    GameApp.drawScrollBar(graphics, contentHeight, 162, -scrollY, 130, 0, 9474303, 11698734);
                }

                // Every section's y follows from scrollY, so one offset scrolls all three grids
                // together.
                int y = scrollY;
                // The header is centred in the 135 px column: (135 - width) >> 1, as subtraction
                // binds tighter than the shift.
                graphics.drawImage(itemTabIcon, 135 - itemTabIcon.getWidth() >> 1, y + 5, 20);
                // Slots start 30 px below the top of the section header, a gap that clampScroll,
                // setScrollOffset and onPointer also assume.
                int topY = y + 30;
                int x = 10;
                int count = 0;
                int count2 = itemList.size();
                // The selection index counts only in this section; any other section gives -1,
                // which matches no slot.
                byte selected = selection[1] == 0 ? selection[0] : -1;

                int i;
                for(i = 0; i < count2; ++i) {
                    // While the tutorial points at the list with highlight 7, the item slots are
                    // hidden during the off phase of the blink, so they appear to flash.
                    if(highlight != 7 || Tutorial.blinkOn) {
                        drawItemSlot(graphics, x, topY, (Item) itemList.elementAt(i), selected == i);
                    }

                    // Grid of three columns 40 px apart and rows 35 px tall. Example: index 4
                    // lands in column 1, row 1, at x 50 and y topY + 35.
                    x += 40;
                    if(++count >= 3) {
                        x = 10;
                        topY += 35;
                        count = 0;
                    }
                }

                // A partly filled last row still takes its full 35 px before the next section.
                if(count != 0) {
                    topY += 35;
                }

                // The tutorial frame covers the items section from its header down to the end of
                // its last row.
                if(highlight == 1 && Tutorial.blinkOn) {
                    drawSelectionFrame(0, scrollY, 135, topY - scrollY);
                }

                if(slotMode != 1) {
                    // Each later section starts 10 px below the previous one, with its header 5 px
                    // below that and its slots 30 px down, 40 px in all, matching the constant 40
                    // in clampScroll, setScrollOffset and onPointer.
                    graphics.drawImage(powerTabIcon, 135 - powerTabIcon.getWidth() >> 1, (topY += 10) + 5, 20);
                    int lineY = topY;
                    topY += 30;
                    x = 10;
                    count = 0;
                    // count2 is reused here as the selected power index, -1 when the selection is
                    // in another section.
                    count2 = selection[1] == 1 ? selection[0] : -1;

                    for(i = 0; i < powerList.size(); ++i) {
                        if(highlight != 7 || Tutorial.blinkOn) {
                            drawItemSlot(graphics, x, topY, (Item) powerList.elementAt(i), count2 == i);
                        }

                        x += 40;
                        if(++count >= 3) {
                            x = 10;
                            topY += 35;
                            count = 0;
                        }
                    }

                    if(count != 0) {
                        topY += 35;
                    }

                    if(highlight == 2 && Tutorial.blinkOn) {
                        drawSelectionFrame(0, lineY, 135, topY - lineY);
                    }
                }

                // Skills come only in slotMode 0, after powers, in the fixed order set by the
                // constructor.
                if(slotMode == 0) {
                    graphics.drawImage(skillTabIcon, 135 - skillTabIcon.getWidth() >> 1, (topY += 10) + 5, 20);
                    int lineY = topY;
                    topY += 30;
                    byte selectedSkill = selection[1] == 2 ? selection[0] : -1;
                    x = 10;
                    count2 = skillList.size();
                    count = 0;

                    for(i = 0; i < count2; ++i) {
                        drawItemSlot(graphics, x, topY, (Item) skillList.elementAt(i), selectedSkill == i);
                        x += 40;
                        if(++count >= 3) {
                            x = 10;
                            topY += 35;
                            count = 0;
                        }
                    }

                    // The last partial row is added only for the frame's height, as nothing is
                    // drawn below the skills.
                    if(highlight == 3 && Tutorial.blinkOn) {
                        if(count != 0) {
                            topY += 35;
                        }

                        drawSelectionFrame(0, lineY, 135, topY - lineY);
                    }
                }

                // Panel kieszeni
                if(state != 0) {
                    restoreClip();
                    graphics.clipRect(25, 35, 270, 162);
                    // The pockets panel is placed 283 px right of the description, so with scrollX
                    // -135 its left edge sits 148 px into the viewport.
                    graphics.translate(scrollX + 25 + 283, 35);
                    graphics.drawImage(arrowIcon, -13, 10, 20);
                    graphics.drawImage(titleIcon, 122 - titleIcon.getWidth() >> 1, 5, 20);
                    Item[] pockets = this.pockets;
                    x = 26;
                    int topY2 = 30;
                    count = 0;

                    // Always six pocket positions in two columns 40 px apart and rows 35 px tall,
                    // starting at (26, 30) inside the panel.
                    for(i = 0; i < 6; ++i) {
                        if(i < pockets.length) {
                            Image icon = pockets[i] == null ? emptySlotIcon : pockets[i].icon;
                            graphics.drawImage(icon, x, topY2, 20);
                        } else if(slotMode == 0) {
                            graphics.drawImage(emptySlotIcon, x, topY2, 20);
                            graphics.drawImage(slotBadge, x + 10, topY2 + 13, 20);
                        }

                        if(++count >= 2) {
                            x = 26;
                            topY2 += 35;
                            count = 0;
                        } else {
                            x += 40;
                        }
                    }

                    // The frame ends below the third pocket row, at 30 + 3 * 35 = 135.
                    if(highlight == 4 && Tutorial.blinkOn) {
                        drawSelectionFrame(0, 0, 122, topY2);
                    }
                }
            } finally {
                popClip();
            }

            graphics.drawImage(ornament, 3, 10, 20);
            // Transform 2 is the Sprite mirror, so the right ornament at x 284 is the left one
            // flipped.
            graphics.drawRegion(ornament, 0, 0, ornament.getWidth(), ornament.getHeight(), 2, 284, 10, 20);
            int iconFrameHeight = animStrip.getHeight();

            for(int i = 0; i < animPositions.length; ++i) {
                // Source x steps 56 px per frame; adding i puts neighbouring positions on
                // different frames. Example: animFrame 2 and i 2 gives frame 1, source x 56.
                graphics.drawRegion(animStrip, (animFrame + i) % 3 * 56, 0, 56, iconFrameHeight, 0, animPositions[i][0], animPositions[i][1], 20);
            }

            // Placed in the bottom right corner; onPointer treats a tap in the same rectangle as
            // the start button running autoFillPockets.
            graphics.drawImage(bottomRightIcon, width - bottomRightIcon.getWidth(), height - bottomRightIcon.getHeight(), 20);

            // Button switching between the lists and the pockets
            Image backIcon = this.backIcon;
            if(backIcon != null) {
                if(state != 1) {
                    graphics.drawImage(backIcon, width - backIcon.getWidth(), 0, 20);
                } else {
                    // In the pockets state the button is drawn mirrored, showing that it now
                    // slides back.
                    graphics.drawRegion(backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 2, width - backIcon.getWidth(), 0, 20);
                }

                if(highlight == 6 && Tutorial.blinkOn) {
                    drawSelectionFrame(width - backIcon.getWidth(), 0, backIcon.getWidth() - 1, backIcon.getHeight() - 1);
                }
            }

            // The bottom right frame is sized from backIcon, not from bottomRightIcon.
            if(highlight == 5 && Tutorial.blinkOn) {
                drawSelectionFrame(width - backIcon.getWidth(), height - backIcon.getHeight(), backIcon.getWidth() - 1, backIcon.getHeight() - 1);
            }

            if(popup != null) {
                // The tutorial is checked again inside the lock because acceptRefresh clears it
                // under the same lock while this frame is drawing.
                synchronized(popupLock) {
                    if(popup != null) {
                        popup.dirty = true;
                        popup.paint(frameTime, graphics);
                    }
                }

                // Every 500 ms this flips Tutorial.blinkOn, which the highlight frames and
                // the highlight 7 slot hiding use as their blink phase.
                if(Tutorial.nextBlinkTime <= localTime) {
                    Tutorial.nextBlinkTime = localTime + 500L;
                    Tutorial.blinkOn = !Tutorial.blinkOn;
                }
            }

            dirty = false;
        }

        // Stored after the possible redraw so the next call adds only the new interval to
        // frameTimer.
        lastTime = localTime;
        return dirty;
    }

    /**
     * Draws one grid cell: icon, the pockets state upgrade mark for skills, the selection frame
     * and a label in the icon's bottom right corner.
     */
    private void drawItemSlot(Graphics graphics, int x, int y, Item item, boolean selected) {
        Image icon = item.icon;
        graphics.drawImage(icon, x, y, 20);
        // Only skills get the upgrade mark, and only in the pockets state, where tapping a skill
        // leads to its upgrade offer.
        if(state == 1 && item.type == 2) {
            graphics.drawImage(upgradeIcon, x, y, 20);
        }

        if(selected) {
            this.graphics.drawImage(selectedFrame, x, y, 20);
        }

        BitmapFont font = model.font;
        // Items always show their label; powers and skills show "max" once level reaches maxLevel.
        String label = item.type != 0 && item.level >= item.maxLevel ? "max" : item.label;
        int labelWidth = font.stringWidth(label);
        // Right aligns the label 2 px past the icon. Example: 32 by 32 icon, label 12 px wide, 8
        // px font: x moves 22 and y moves 26.
        x += icon.getWidth() - labelWidth - 1 + 3;
        y += icon.getHeight() - font.charHeight - 1 + 3;

        // The black box reaches 1 px past the text on every side so the label stays readable over
        // the icon.
        graphics.setColor(0);
        graphics.fillRect(x - 1, y - 1, labelWidth + 2, font.charHeight + 2);
        font.drawString(this.graphics, label, x, y, 0);
    }

    /**
     * Handles the answer to the menu that is currently open. The menu's type names the dialog being
     * answered, and dialogId 1 at the end means no follow-up dialog, so the menu is closed.
     */
    public final void onDialogResult(Object dialog) {
        ShopScreen shopScreen = this;
        boolean statusDirty = true;

        GameApp model = shopScreen.model;
        if(model.menu != null) {
            // Closing is the default; a branch that opens a follow-up dialog changes dialogId, and
            // the block at the end acts on it.
            shopScreen.model.dialogId = 1;

            switch(model.menu.type) {

                // Choices 0, 1 and 2 buy 10, 5 or 1 piece; any other choice, such as the fourth
                // button, leaves trueCount at -1 and only closes.
                case 2: // Kup przedmiot
                    int trueCount = -1;
                    int paySlot = 0;
                    // Each amount also has its own follow-up dialog id, 6, 21 or 22, used when
                    // gold runs short and then read again by onFocus.
                    switch(model.menu.getSelection()) {
                        case 0: 
                            trueCount = 10;
                            paySlot = 6;
                            break;
                        case 1: 
                            trueCount = 5;
                            paySlot = 21;
                            break;
                        case 2: 
                            trueCount = 1;
                            paySlot = 22;
                            break;
                        default:
                            break;
                    }
                    // Checks are made in order: the 99 piece cap first, then gold, so a purchase
                    // over the cap never reaches the gold question.
                    if(trueCount != -1) {
                        // Example: 95 owned plus 10 is 105, over 99, so dialog 5 explains the
                        // limit and nothing is bought.
                        if(shopScreen.selectedItem.count + trueCount > 99) {
                            shopScreen.model.dialogId = 5;
                            shopScreen.model.menu = Dialog.create(shopScreen.screen, 5, "Możesz mieć maksymalnie 99 przedmiotów jednego rodzaju.", Dialog.BUTTON_OK);
                        } else if(shopScreen.selectedItem.price * trueCount > GameApp.saveState.gold) {
                            this.pendingCount = trueCount;
                            shopScreen.model.dialogId = paySlot;
                            shopScreen.model.menu = Dialog.create(shopScreen.screen, paySlot, "Nie masz złota na zakup. Czy chcesz nabyć przedmiot mimo to?", Dialog.buyYesNo);
                        } else {
                            // Enough gold: pays the full cost, then updates the gold text, the
                            // count and the slot label together.
                            GameApp.saveState.gold -= (long) (shopScreen.selectedItem.price * trueCount);
                            shopScreen.goldText = GameApp.formatGold(GameApp.saveState.gold);
                            shopScreen.selectedItem.count += trueCount;
                            shopScreen.selectedItem.label = Integer.toString(shopScreen.selectedItem.count);
                        }
                    }
                    break;
                // A power upgrade paid in gold; unlike upgradeItem it never grows the pockets and
                // falls back to dialog 9 instead of 12.
                case 3: // Ulepszyć moc
                    if(shopScreen.model.menu.getSelection() == 0) {
                        if(GameApp.saveState.gold >= shopScreen.selectedItem.price) {
                            GameApp.saveState.gold -= (long) shopScreen.selectedItem.price;
                            shopScreen.goldText = GameApp.formatGold(GameApp.saveState.gold);
                            shopScreen.selectedItem.setLevel(shopScreen.selectedItem.level + 1);
                            shopScreen.tooltip = shopScreen.buildTooltip();
                        } else {
                            shopScreen.model.dialogId = 9;
                            shopScreen.model.menu = Dialog.create(shopScreen.screen, 9, "Nie masz złota na ulepszenie. Czy chcesz ulepszyć mimo to?", Dialog.buyYesNo);
                        }
                    }
                    break;
                // Skill upgrades from the buy dialog and from the pockets offer, id 17, both go
                // through upgradeItem, which also handles the pocket count skill.
                case 4: // Ulepszyć umiejętność
                    if(shopScreen.model.menu.getSelection() == 0) {
                        upgradeItem(shopScreen.selectedItem);
                    }
                    break;
                // For each paid request below, statusDirty is cleared so the block at the end
                // leaves model.menu and the screen's menu as sendSms left them; the outcome is
                // applied later by onFocus under the same menu type.
                case 6: // Kup 10 mimo braku złota
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Kupuję...", new StringBuffer().append((730566777 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#BUYITEM#U#10").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                case 9: // Ulepszyć moc mimo braku złota
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Ulepszam...", new StringBuffer().append((730566777 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#BUYITEM#M").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                case 12: // Ulepszyć umiejętność mimo braku złota
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Ulepszam...", new StringBuffer().append((730566777 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#BUYITEM#A").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                case 14: //Dodaj miejsce na kieszeń
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Dodaję nową kieszeń...", new StringBuffer().append((730566777 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#ADDSLOT#ITEMWIDGET").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                case 17: // Ulepszyć umiejętność
                    if(shopScreen.model.menu.getSelection() == 0) {
                        upgradeItem(shopScreen.selectedItem);
                    }
                    break;
                // Moves all remaining gold into the deposit and saves, then calls autoFillPockets
                // again; with gold now 0 it skips this question and starts the game.
                case 19: // Złoto do depozytu i start gry
                    if(shopScreen.model.menu.getSelection() == 0) {
                        GameApp.saveState.deposit += GameApp.saveState.gold;
                        GameApp.saveState.gold = 0L;
                        shopScreen.model.saveRecord(0);
                        autoFillPockets();
                    }
                    break;
                case 20: // Gold z depozytu
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Pobieram złoto z depozytu...", new StringBuffer().append((730566777 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#GOLDFROMDEPOSIT").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                case 21: // Kup 5 mimo braku złota
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Kupuję...", new StringBuffer().append((729568277 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#BUYITEM#U#5").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                case 22: // Kup 1 mimo braku złota
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Kupuję...", new StringBuffer().append((729168877 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#BUYITEM#U#1").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                case 23: // Dodatkowe 500 sztuk złota
                    if(shopScreen.model.menu.getSelection() == 0) {
                        statusDirty = false;
                        shopScreen.model.sendSms("Dodaję złoto...", new StringBuffer().append((730566777 - GameApp.baseTime) / GameApp.timeUnit).toString(), new StringBuffer("J2ME#SMOKI#GOLDFROMSHOP#TOUCH").append(shopScreen.model.sessionId).toString(), "Nie udało się, spróbować jeszcze raz?");
                    }
                    break;
                default:
                    break;
            }

            // dialogId still 1 means no follow-up: the screen's menu is removed and model.menu
            // cleared; any other id shows the new model.menu.
            if(statusDirty) {
                if(shopScreen.model.dialogId == 1) {
                    if(shopScreen.screen.hasMenu()) {
                        shopScreen.screen.setMenuAndWait(null);
                    }

                    shopScreen.model.menu = null;
                } else {
                    shopScreen.screen.setMenuAndWait(shopScreen.model.menu);
                }
            }

        }
    }

    /**
     * Pays for one level of a skill from gold and raises it, or, when gold is short, remembers the
     * skill and offers the paid upgrade under id 12, which onFocus completes.
     */
    private final void upgradeItem(Item selectedItem) {
        if(GameApp.saveState.gold >= selectedItem.price) {
            GameApp.saveState.gold -= (long) selectedItem.price;
            goldText = GameApp.formatGold(GameApp.saveState.gold);
            selectedItem.setLevel(selectedItem.level + 1);
            tooltip = buildTooltip();
            // Slot 15 holds the pocket count; expandPockets runs after setLevel and reads the
            // count from its value.
            if(selectedItem.id == 15) {
                expandPockets();
            }
        } else {
            // Stored so onFocus raises this same skill if the paid upgrade succeeds.
            this.selectedItem = selectedItem;
            model.dialogId = 12;
            model.menu = Dialog.create(this.screen, 12, "Nie masz złota na ulepszenie. Czy chcesz ulepszyć mimo to?", Dialog.buyYesNo);
        }
    }

    /**
     * Grows the pocket array to the size given by item 15 and keeps the existing entries at their
     * indices. The new size must be at least the current length, or the copy overruns the array.
     * The new array replaces the shared one in the save state, so both refer to the same pockets.
     */
    private final void expandPockets() {
        int slotCount = ((Integer) items[15].value).intValue();
        // Example: four pockets and a value of 5 give a five entry array whose last entry is null,
        // drawn as an empty pocket.
        Item[] newPockets = new Item[slotCount];

        for(int i = 0; i < pockets.length; ++i) {
            newPockets[i] = pockets[i];
        }

        GameApp.saveState.activeSlots = newPockets;
        pockets = newPockets;
    }

    /**
     * Called when the paid request for the current menu returns. focused true applies the
     * purchased change to local state; the cases match the request ids sent from onDialogResult and
     * upgradeItem.
     */
    public final void onFocus(boolean focused) {
        // Closing is the default here as well; with focused false no branch changes it, so the
        // menu simply closes and nothing is applied.
        model.dialogId = 1;
        switch(model.menu.type) {
            // All three buy amounts share this branch; the amount comes from pendingCount, set
            // when the dialog was opened. Example: count 3 and pendingCount 5 give 8 and the label
            // "8".
            case 6:
            case 21:
            case 22:
                // Zakup przedmiotów
                if(focused) {
                    // No gold is taken in this branch; only the count and its label change.
                    selectedItem.count += pendingCount;
                    selectedItem.label = Integer.toString(selectedItem.count);
                    model.dialogId = 7;
                    model.menu = Dialog.create(screen, 7, "Przedmioty trafiły właśnie do Twojego inwentarza", Dialog.BUTTON_OK);
                }
                break;
            // Raises the power one level with no gold taken, then rebuilds the description for the
            // new level.
            case 9:
                // Ulepszyć Moc
                if(focused) {
                    selectedItem.setLevel(selectedItem.level + 1);
                    tooltip = buildTooltip();
                    model.dialogId = 10;
                    model.menu = Dialog.create(screen, 10, "Moc została ulepszona", Dialog.BUTTON_OK);
                }
                break;
            case 12:
                // Ulepszyć umiejętność
                if(focused) {
                    selectedItem.setLevel(selectedItem.level + 1);
                    tooltip = buildTooltip();
                    if(selectedItem.id == 15) {
                        expandPockets();
                    }

                    model.dialogId = 13;
                    model.menu = Dialog.create(screen, 13, "Umiejętność została ulepszona", Dialog.BUTTON_OK);
                }
                break;
            // Raises the pocket count skill, grows the pockets to its new value and saves, so the
            // new pocket is kept.
            case 14: 
                // Dodaj miejsce na kieszeń
                if(focused) {
                    ((Integer) items[15].value).intValue();
                    items[15].setLevel(items[15].level + 1);
                    expandPockets();
                    model.saveRecord(0);
                }
                break;
            // The whole deposit is added to gold and the deposit cleared, then saved.
            case 20: 
                // Gold z depozytu
                if(focused) {
                    GameApp.saveState.gold += GameApp.saveState.deposit;
                    goldText = GameApp.formatGold(GameApp.saveState.gold);
                    GameApp.saveState.deposit = 0L;
                    model.saveRecord(0);
                }
                break;
            // Adds a fixed 500 gold and saves.
            case 23:
                // Dodatkowe 500 sztuk złota
                if(focused) {
                    GameApp.saveState.gold += 500L;
                    goldText = GameApp.formatGold(GameApp.saveState.gold);
                    model.saveRecord(0);
                }
                break;
            default:
                break;
        }

        // Same closing step as in onDialogResult: dialogId 1 removes the menu, any other id shows
        // the confirmation just created.
        if(this.model.dialogId == 1) {
            if(this.screen.hasMenu()) {
                this.screen.setMenuAndWait(null);
            }

            this.model.menu = null;
        } else {
            this.screen.setMenuAndWait(this.model.menu);
        }
    }

    /**
     * Moves scrollY so the selected row is fully inside the 162 px view; cols holds that row's top
     * relative to the viewport.
     */
    private void clampScroll() {
        if(scrollable) {
            // Starts at the first slot row of the items section: scrollY plus the 30 px header.
            int cols = scrollY + 30;

            int h;
            // The cases fall through on purpose: skills add the powers section and then the items
            // section, powers add the items section, and every case ends by adding the row inside
            // its own section.
            switch(selection[1]) {
                case 2: // "Dovednosti" sekce
                    if((h = powerList.size() / 3) * 3 != powerList.size()) {
                        ++h;
                    }

                    cols += 40 + h * 35; // Offset past the "Moce" section header and its rows
                case 1: // "Moce" sekce
                    if((h = itemList.size() / 3) * 3 != itemList.size()) {
                        ++h;
                    }

                    cols += 40 + h * 35; // Skips the items section
                case 0: // Current row in the selected section
                    // The test always yields the row index selection[0] / 3. Example: index 2
                    // gives 3 / 3 = 1, exact, so 0; index 3 gives 4 / 3 = 1.
                    if((h = (selection[0] + 1) / 3) * 3 == selection[0] + 1) {
                        --h;
                    }

                    cols += h * 35;
                    // Top row of items always returns to the very top, which also shows the items
                    // header.
                    if(h == 0 && selection[1] == 0) {
                        scrollY = 0; // Selection in the top row -> no scrolling
                        break;
                    }

                    // A row above the view is brought to its top, plus 30 px for the section
                    // header when it is a section's first row.
                    if(cols < 0) {
                        scrollY -= cols;
                        if(h == 0) {
                            scrollY += 30; // The first row of a section also shows its header
                        }
                    } else if(cols + 35 >= 162) {
                        scrollY -= cols + 35 - 162; // Scrolls down if the selection is past the visible area
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Handles pointer type 0 at press, 1 while moving and 2 at release; returns false when the
     * event was used here, true otherwise.
     */
    public final boolean onPointer(int pointerType, int x, int y) {
        boolean passOn = true;
        if(popup != null) {
            // A tutorial takes all pointer input, given in coordinates relative to its own
            // position.
            popup.onPointer(pointerType, x - popup.posX, y - popup.posY);
            return false;
        } else {
            // Type 0 only records the press; the decision between tap, swipe and drag is made by
            // the later events.
            switch(pointerType) {
                case 0:
                    lastX = x;
                    touchDownX = x;
                    lastY = y;
                    touchDownY = y;
                    touchState = 0;
                    break;
                // Moves are sorted by the press point; only a press inside the viewport, 25 to 295
                // by 35 to 197, can swipe or drag.
                case 1:
                    switch(touchState) {
                        case 0:
                            if(touchDownX >= 25 && touchDownY >= 35 && touchDownX <= 295 && touchDownY <= 197) {
                                // Beyond 10 px sideways the touch becomes a swipe: moving right
                                // returns from the pockets, moving left goes to them; a slide
                                // already running ignores startScroll.
                                if(Math.abs(touchDownX - x) > 10) { // Tests for a horizontal swipe
                                    touchState = 1;
                                    if(touchDownX - x < 0) {
                                        if(state == 1) {
                                            startScroll();
                                        }
                                    } else if(state == 0) {
                                        startScroll();
                                    }

                                    passOn = false;
                                    break;
                                }

                                // A vertical move of more than 10 px over the list column turns
                                // into a drag, but only when the content is taller than the 162 px
                                // view.
                                if(x >= scrollX + 25 + 135 && x <= scrollX + 25 + 135 + 135 && Math.abs(touchDownY - y) > 10) {
                                    if(162 - contentHeight < 0) {
                                        touchState = 2;
                                        scrollBy(y);
                                    }

                                    passOn = false; // Scrolls the view
                                }
                            }
                            break;
                        // During a swipe each step is judged by its own direction, and only steps
                        // more horizontal than vertical start a slide.
                        case 1:
                            if(lastX - x < 0) {
                                if(state == 1 && Math.abs(lastY - y) < Math.abs(lastX - x)) {
                                    startScroll();
                                }
                            } else if(state == 0 && Math.abs(lastY - y) < Math.abs(lastX - x)) {
                                startScroll();
                            }

                            passOn = false;
                            break;
                        // scrollBy measures from lastY, which is why lastX and lastY are updated
                        // only after this switch.
                        case 2:
                            scrollBy(y);
                            passOn = false;
                            break;
                        default:
                            break;
                    }

                    lastX = x;
                    lastY = y;
                    if(passOn) {
                        break;
                    }

                    return false;
                case 2:
                    // A release after a swipe or drag does nothing more; only a touch that stayed
                    // a tap is acted on.
                    if(touchState == 0) {
                        // Bottom right corner, the same rectangle update draws bottomRightIcon in.
                        if(x >= width - bottomRightIcon.getWidth() && y >= height - bottomRightIcon.getHeight()) {
                            autoFillPockets();
                            passOn = false;
                        } else {
                            Image backIcon = this.backIcon;
                            // Top right button, the area of backIcon, starts a slide in either
                            // direction.
                            if(backIcon != null && x >= width - backIcon.getWidth() && y <= backIcon.getHeight()) {
                                startScroll();
                                passOn = false;
                            }
                        }

                        // The strip around the gold text offers 500 more gold under dialog id 23,
                        // answered in onDialogResult and onFocus.
                        if(passOn && x >= 90 && x <= 228 && y >= 208 && y <= 227) {
                            GameScreen gameScreen = this.screen;
                            model.dialogId = 23;
                            gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 23, "Chcesz dodatkowe 500 sztuk złota?", Dialog.BUTTON_YES_NO));
                            passOn = false;
                        }

                        // Grid taps use the press point to find the cell, and the release must
                        // stay within 20 px around that cell, so a finger that wanders off selects
                        // nothing.
                        if(passOn && touchDownY >= 35 && touchDownY <= 197) {
                            // The first item's icon size serves as the hit size of every cell in
                            // all grids.
                            Image icon = ((Item) itemList.elementAt(0)).icon;
                            int column = 0;
                            int index = 0;
                            int iconWidth = icon.getWidth();
                            int iconHeight = icon.getHeight();
                            byte[] selection = this.selection;
                            // Tap in the list column: the loop below walks the cells in drawing
                            // order, items, then powers, then skills.
                            if(touchDownX >= scrollX + 25 + 135 && touchDownX <= scrollX + 25 + 135 + 135) {
                                int groupSize = itemList.size();
                                int rowStart;
                                // Same positions update uses, in screen coordinates: the column
                                // starts at 25 + scrollX + 135, with slots 10 px in and 30 px
                                // below the scrolled section top.
                                int xPos = rowStart = 25 + scrollX + 135 + 10;
                                int yPos = 35 + scrollY + 30;

                                search:
                                while(true) {
                                    // All items tried: the walk goes on into the powers and skills
                                    // grids, with the same 40 px section steps as drawing.
                                    if(index >= groupSize) {
                                        if(column != 0) {
                                            yPos += 35;
                                        }

                                        // Finds the tapped entry in the powers grid.
                                        if(slotMode != 1) {
                                            yPos += 40;
                                            int x2 = rowStart;
                                            int powerCount = powerList.size();
                                            int powerColumn = 0;

                                            for(int row = 0; row < powerCount; ++row) {
                                                // A press on a power slot ends the search whether or
                                                // not the release stays near it.
                                                if(touchDownX >= x2 && touchDownY >= yPos && touchDownX <= x2 + iconWidth && touchDownY <= yPos + iconHeight) {
                                                    if(x >= x2 - 20 && y >= yPos - 20 && x <= x2 + iconWidth + 20 && y <= yPos + iconHeight + 20) {
                                                        // A tap on the selected entry activates it; a tap on
                                                        // another one only selects it and shows its
                                                        // description, except in the pockets state, where it
                                                        // also activates at once.
                                                        if(selection[1] == 1 && selection[0] == row) {
                                                            selectItem((Item) powerList.elementAt(row));
                                                        } else {
                                                            this.selection = new byte[] {(byte) row, 1};
                                                            tooltip = buildTooltip();
                                                            if(state == 1) {
                                                                selectItem((Item) powerList.elementAt(row));
                                                            }
                                                        }
                                                    }
                                                    // Leaves the whole labeled search loop, not only the
                                                    // powers loop.
                                                    break search;
                                                }

                                                x2 += 40;
                                                if(++powerColumn >= 3) {
                                                    x2 = rowStart;
                                                    yPos += 35;
                                                    powerColumn = 0;
                                                }
                                            }

                                            if(powerColumn != 0) {
                                                yPos += 35;
                                            }
                                        }

                                        // Finds the tapped entry in the skills grid.
                                        if(slotMode == 0) {
                                            yPos += 40;
                                            int x2 = rowStart;
                                            int skillCount = skillList.size();
                                            int skillColumn = 0;

                                            for(int row = 0; row < skillCount; ++row) {
                                                if(touchDownX >= x2 && touchDownY >= yPos && touchDownX <= x2 + iconWidth && touchDownY <= yPos + iconHeight) {
                                                    if(x >= x2 - 20 && y >= yPos - 20 && x <= x2 + iconWidth + 20 && y <= yPos + iconHeight + 20) {
                                                        if(selection[1] == 2 && selection[0] == row) {
                                                            selectItem((Item) skillList.elementAt(row));
                                                        } else {
                                                            this.selection = new byte[] {(byte) row, 2};
                                                            tooltip = buildTooltip();
                                                            if(state == 1) {
                                                                selectItem((Item) skillList.elementAt(row));
                                                            }
                                                        }
                                                    }
                                                    // Leaves only the skills loop; the break after it
                                                    // ends the search.
                                                    break;
                                                }

                                                x2 += 40;
                                                if(++skillColumn >= 3) {
                                                    x2 = rowStart;
                                                    yPos += 35;
                                                    skillColumn = 0;
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    // Press outside this item cell: steps to the next cell in the
                                    // same 3 column pattern as drawing.
                                    if(touchDownX < xPos || touchDownY < yPos || touchDownX > xPos + iconWidth || touchDownY > yPos + iconHeight) {
                                        xPos += 40;
                                        if(++column >= 3) {
                                            xPos = rowStart;
                                            yPos += 35;
                                            column = 0;
                                        }

                                        ++index;
                                        continue;
                                    }

                                    // Finds the tapped entry in the items grid.
                                    if(x >= xPos - 20 && y >= yPos - 20 && x <= xPos + iconWidth + 20 && y <= yPos + iconHeight + 20) {
                                        if(selection[1] == 0 && selection[0] == index) {
                                            selectItem((Item) itemList.elementAt(index));
                                        } else {
                                            this.selection = new byte[] {(byte) index, 0};
                                            tooltip = buildTooltip();
                                            if(state == 1) {
                                                selectItem((Item) itemList.elementAt(index));
                                            }
                                        }
                                    }
                                    break;
                                }

                                passOn = false;
                                // Each handled tap in the grids assigns a new stateToken object,
                                // whether or not a cell was hit.
                                stateToken = new Object();
                            } else if(state == 1 && touchDownX >= scrollX + 25 + 283 && touchDownX <= scrollX + 25 + 283 + 122) {
                                int rowStart;
                                int xPos = rowStart = 25 + scrollX + 283 + 26;
                                // Pockets do not scroll vertically: their rows always start at 35
                                // + 30 = 65 on screen, 26 px into the panel.
                                int yPos = 65;
                                int pocketCount = pockets.length;

                                // Walks the six positions in two columns, matching the pockets
                                // drawing.
                                while(index < 6) {
                                    if(touchDownX < xPos || touchDownY < yPos || touchDownX > xPos + iconWidth || touchDownY > yPos + iconHeight) {
                                        if(++column >= 2) {
                                            xPos = rowStart;
                                            yPos += 35;
                                            column = 0;
                                        } else {
                                            xPos += 40;
                                        }

                                        ++index;
                                        continue;
                                    }

                                    if(x >= xPos - 20 && y >= yPos - 20 && x <= xPos + iconWidth + 20 && y <= yPos + iconHeight + 20) {
                                        // An unlocked pocket: empty ones explain how to fill them,
                                        // filled ones open the buy or upgrade dialog for their
                                        // entry.
                                        if(index < pocketCount) {
                                            if(pockets[index] == null) {
                                                StringBuffer choiceStr = new StringBuffer("Ta kieszeń jest pusta. Wybierz jakiś przedmiot lub moc żeby umieścić ją w kieszeni.");
                                                int choiceId = 18;
                                                String[] options = Dialog.BUTTON_OK;
                                                // With fewer than six pockets in slotMode 0 the same
                                                // message also offers another pocket, under dialog
                                                // 14 with yes and no.
                                                if(pocketCount < 6 && slotMode == 0) {
                                                    choiceStr.append(" A może chcesz odpieczętować kolejną kieszeń? Na pewno się przyda.");
                                                    choiceId = 14;
                                                    options = Dialog.BUTTON_YES_NO;
                                                }

                                                GameScreen gameScreen = this.screen;
                                                model.dialogId = choiceId;
                                                gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, choiceId, choiceStr.toString(), options));
                                            } else {
                                                openItemDialog(pockets[index]);
                                            }
                                        } else if(slotMode == 0) {
                                            GameScreen gameScreen = this.screen;
                                            model.dialogId = 14;
                                            gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 14, "Ta kieszeń jest zapieczętowana. Czy chcesz odpieczętować jedną kieszeń?", Dialog.BUTTON_YES_NO));
                                        }
                                    }
                                    break;
                                }

                                passOn = false;
                                stateToken = new Object();
                            }
                        }
                    }

                    // Reset here, so the next touch starts as a possible tap even if this release
                    // did nothing.
                    touchState = 0;
                    if(passOn) {
                        break;
                    }

                    return false;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Drags the lists by the pointer's move since lastY and clamps the result. Example: scrollY
     * -20, lastY 100, y 130 gives 10, held at 0.
     */
    private final void scrollBy(int y) {
        y = scrollY - lastY + y;
        // 0 keeps the top at the view's top; 162 - contentHeight keeps the bottom at the view's
        // bottom. Example: contentHeight 300 allows down to -138.
        if(y > 0) {
            y = 0;
        } else if(y < 162 - contentHeight) {
            y = 162 - contentHeight;
        }

        scrollY = y;
        stateToken = new Object();
    }

    /**
     * Start button: asks about leftover gold first; otherwise fills every empty pocket and hands
     * control to the application with dispatch(11, 100).
     */
    private final void autoFillPockets() {
        // With gold left the game waits for dialog 19; choice 0 moves the gold to the deposit and
        // calls this method again.
        if(GameApp.saveState.gold > 0L && !skipGoldPrompt) {
            GameScreen gameScreen = this.screen;
            model.dialogId = 19;
            gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 19, "Masz jeszcze trochę złota. Jak nie wydasz go teraz to trafi do depozytu i będzie można z niego skorzystać w następnych misjach. Czy rozpocząć grę?", new String[] {"Graj", "Wróć"}));
        } else {
            // Entries already in pockets, so no entry fills two pockets.
            Vector takenItems = new Vector();

            for(int i = 0; i < pockets.length; ++i) {
                if(pockets[i] != null) {
                    takenItems.addElement(pockets[i]);
                }
            }

            // Fills the empty pockets with powers first, then with items
            if(takenItems.size() < pockets.length) {
                // Each empty pocket takes the first power not yet used, unless slotMode 1 hides
                // powers, and otherwise the first unused item. Example: three pockets holding P1,
                // null, null, powers P1 and P2, items I1: the result is P1, P2, I1.
                fill:
                for(int i = 0; i < pockets.length; ++i) {
                    if(pockets[i] == null) {
                        Object sourceItem;
                        if(slotMode != 1) {
                            int powerCount = powerList.size();

                            for(int j = 0; j < powerCount; ++j) {
                                if(!takenItems.contains(sourceItem = powerList.elementAt(j))) {
                                    pockets[i] = (Item) sourceItem;
                                    takenItems.addElement(sourceItem);
                                    continue fill;
                                }
                            }
                        }

                        // When every power and item is used the pocket stays null.
                        int itemCount = itemList.size();

                        for(int j = 0; j < itemCount; ++j) {
                            if(!takenItems.contains(sourceItem = itemList.elementAt(j))) {
                                pockets[i] = (Item) sourceItem;
                                takenItems.addElement(sourceItem);
                                break;
                            }
                        }
                    }
                }
            }

            // The application takes over with these values once the pockets are set, and the
            // filled array is the one the save state holds.
            screen.pendingDirection = 0;
            model.dispatch(11, new Integer(100));
        }

    }

    /**
     * Starts the 500 ms slide between the lists (scrollX 0) and the pockets (scrollX -135). A
     * request during a slide is ignored, and stateAfterScroll holds the state to enter when it
     * ends.
     */
    private final void startScroll() {
        // From the pockets the slide goes back to the lists; from the lists it goes to the
        // pockets; during a slide, state 2, neither branch runs.
        if(state == 1) {
            scrollStart = -135;
            scrollTarget = 0;
            // The start time is taken from the application clock and turned into local time, the
            // same time base as localTime in update.
            scrollStartTime = model.currentTime();
            scrollStartTime = toLocalTime(scrollStartTime);
            stateAfterScroll = 0;
            state = 2;
            stateToken = new Object();
        } else if(state != 2) {
            scrollStart = 0;
            scrollTarget = -135;
            scrollStartTime = model.currentTime();
            scrollStartTime = toLocalTime(scrollStartTime);
            stateAfterScroll = 1;
            state = 2;
            stateToken = new Object();
        }

    }

    /**
     * Builds the description from the selected entry; an unknown section gives an empty text.
     * selection[0] must be inside its list, since Vector.elementAt throws
     * ArrayIndexOutOfBoundsException otherwise.
     */
    private final WrappedText buildTooltip() {
        String tooltip = "";
        byte category = selection[1];

        switch(category) {
            case 0:
                tooltip = ((Item) itemList.elementAt(selection[0])).description;
                break;
            case 1:
                tooltip = ((Item) powerList.elementAt(selection[0])).description;
                break;
            case 2:
                tooltip = ((Item) skillList.elementAt(selection[0])).description;
                break;
            default:
                break;
        }

        // Laid out with model.smallFont and drawn by update in the description panel.
        return new WrappedText(screen, 3, 0, 116, tooltip, model.smallFont);
    }

    /**
     * Stores the entry in selectedItem, which onDialogResult uses for every answer to these
     * dialogs.
     */
    private final void openItemDialog(Item item) {
        selectedItem = item;
        byte dialogId;

        // The dialog ids picked here (2, 3, 4) are the menu ids onDialogResult answers. Powers and
        // skills at their maximum level get an information dialog only.
        switch(item.type) {
            // Items can always be bought, so they always get the four button buy dialog.
            case 0: // Przedmiot
                dialogId = 2;
                model.dialogId = dialogId;
                screen.setMenuAndWait(model.menu = Dialog.create(screen, dialogId, item.message, new String[] {"Kup 10", "Kup 5", "Kup 1", "Zamknij"}));
                break;
            case 1: // Moc
                // Upgrade is offered only below maxLevel; ids 8 and 11 are information only, and
                // onDialogResult just closes them.
                if(item.level < item.maxLevel) {
                    dialogId = 3;
                    model.dialogId = dialogId;
                    screen.setMenuAndWait(model.menu = Dialog.create(screen, dialogId, item.message, new String[] {"Ulepsz", "Zamknij"}));
                } else {
                    dialogId = 8;
                    model.dialogId = dialogId;
                    screen.setMenuAndWait(model.menu = Dialog.create(screen, dialogId, item.message, Dialog.BUTTON_OK));
                }
                break;
            case 2: // Skill
                if(item.level < item.maxLevel) {
                    dialogId = 4;
                    model.dialogId = dialogId;
                    screen.setMenuAndWait(model.menu = Dialog.create(screen, dialogId, item.message, new String[] {"Ulepsz", "Zamknij"}));
                } else {
                    dialogId = 11;
                    model.dialogId = dialogId;
                    screen.setMenuAndWait(model.menu = Dialog.create(screen, dialogId, item.message, Dialog.BUTTON_OK));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Activates an entry: in the lists state it opens its dialog, in the pockets state it moves
     * the entry into or out of a pocket, and during a slide it does nothing.
     */
    private final void selectItem(Item item) {
        switch(state) {
            case 0:
                openItemDialog(item);
                return;
            case 1: {
                // In the pockets: put it into a free pocket, or take it out if it is already there
                int found = -1;
                int free = -1;

                // Stops at the first empty pocket or the first pocket holding this entry. Removal
                // below shifts later pockets down, keeping filled pockets ahead of empty ones, the
                // order this scan expects.
                for(int i = 0; i < pockets.length; ++i) {
                    if(pockets[i] == null) {
                        free = i;
                        break;
                    }

                    if(item.id == pockets[i].id) {
                        found = i;
                        break;
                    }
                }

                // Not yet in a pocket: place it in the free one found, or handle the case of all
                // pockets full.
                if(found == -1) {
                    boolean place = true;
                    // All pockets full: below six, offer another pocket for pay; at six, a skill
                    // still goes on to the skill message; anything else is told the pockets are
                    // full.
                    if(free == -1) {
                        place = false;
                        if(slotMode == 0) {
                            // items[15].value is the current pocket count, at most six, the number
                            // of positions the panel has.
                            if(((Integer) items[15].value).intValue() < 6) {
                                GameScreen gameScreen = this.screen;
                                model.dialogId = 14;
                                gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 14, "Wszystkie kieszenie są zajęte, ale możesz dodać kolejne. Chcesz zyskać jeszcze jedną kieszeń?", Dialog.buyYesNo));
                            } else if(selection[1] == 2) {
                                place = true;
                            } else {
                                GameScreen gameScreen = this.screen;
                                model.dialogId = 15;
                                gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 15, "Wszystkie kieszenie są już zajęte.", Dialog.BUTTON_OK));
                            }
                        }
                    }

                    if(place) {
                        // A skill never enters a pocket; if it can still rise a level, dialog 17
                        // offers the upgrade, whose answer goes to upgradeItem.
                        if(selection[1] == 2) {
                            StringBuffer message = new StringBuffer(200).append("Umiejętności nie można umieszczać w kieszeni. Wystarczy, że posiadasz umiejętność i wtedy działa ona przez całą grę.");
                            Item skill;
                            if((skill = (Item) skillList.elementAt(selection[0])).level < skill.maxLevel) {
                                this.selectedItem = skill;
                                message.append(" Ale możesz za to ulepszyć wybraną umiejętność. Czy chcesz to zrobić?");
                                GameScreen gameScreen = this.screen;
                                model.dialogId = 17;
                                gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 17, message.toString(), Dialog.buyYesNo));
                                return;
                            }

                            GameScreen gameScreen = this.screen;
                            model.dialogId = 16;
                            gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 16, message.toString(), Dialog.BUTTON_OK));
                            return;
                        }

                        // place is true with free still -1 only for a skill, which returned above,
                        // so free is a real index here.
                        pockets[free] = item;
                        stateToken = new Object();
                    }
                    return;
                }

                // Takes the entry out and shifts the rest down. Example: A, B, C, D with B removed
                // gives A, C, D, null.
                int last = pockets.length - 1;
                for(; found < last; ++found) {
                    pockets[found] = pockets[found + 1];
                }

                pockets[last] = null;
                stateToken = new Object();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the first tutorial not yet seen for the current state and slotMode. A tutorial may
     * also set the selection, the scroll position and the highlight it points to.
     */
    private final void openNextTutorial() {
        // Tutorial numbers 7, 8, 9, 13 and 14 are the levels acceptRefresh reads to mark each one
        // as seen.
        Tutorial tut;
        if(state == 0) {
            switch(slotMode) {
                case 0:
                    if(!GameApp.saveState.skillsTutorialSeen) {
                        // Skills tutorial
                        selection = new byte[] {0, 2};
                        // Scrolls so the skills section starts at the view's top, next to the
                        // skills frame, highlight 3.
                        setScrollOffset((byte) 2);
                        highlight = 3;
                        tut = new Tutorial(screen, 0, new Integer(14), (byte) 1);
                        tut.startMove(true, 140);
                        this.popup = tut;
                    }
                    break;
                case 1:
                    if(!GameApp.saveState.shopTutorialSeen) {
                        // Opening shop tutorial; the player gets at least 200 gold
                        if(GameApp.saveState.gold < 200L) {
                            GameApp.saveState.gold = 200L;
                            goldText = GameApp.formatGold(200L);
                        }

                        // The items tutorial comes first; when it closes, acceptRefresh calls this
                        // method again and the pockets button tutorial, level 8, follows.
                        tut = new Tutorial(screen, 0, new Integer(7), (byte) 1);
                        tut.startMove(true, 140);
                        this.popup = tut;
                        return;
                    }

                    // Reached only after the shop tutorial was seen; highlight 6 frames the top
                    // right button.
                    if(!GameApp.saveState.pocketsButtonTutorialSeen) {
                        // Pockets button tutorial
                        highlight = 6;
                        tut = new Tutorial(screen, 0, new Integer(8), (byte) 1);
                        tut.startMove(true, 140);
                        this.popup = tut;
                        return;
                    }
                    break;
                case 2:
                    // Selects the first power and scrolls to the powers section before the
                    // tutorial opens, with highlight 2 framing it.
                    if(!GameApp.saveState.powersTutorialSeen) {
                        // Powers tutorial
                        selection = new byte[] {0, 1};
                        setScrollOffset((byte) 1);
                        highlight = 2;
                        tut = new Tutorial(screen, 0, new Integer(13), (byte) 1);
                        tut.startMove(true, 140);
                        this.popup = tut;
                        return;
                    }
                    break;
                default:
                    break;
            }
        } else if(state == 1 && !GameApp.saveState.pocketsTutorialSeen) {
            // Pockets tutorial
            highlight = 4;
            tut = new Tutorial(screen, 0, new Integer(9), (byte) 1);
            tut.startMove(true, 140);
            this.popup = tut;
        }

    }

    /**
     * Sets scrollY so the given section's header is at the view's top. The cases fall through:
     * skills subtract the powers section, then the items section. Example: 7 items give powers an
     * offset of -(40 + 3 * 35) = -145.
     */
    private final void setScrollOffset(byte section) {
        int offset = 0;
        int cols;
        switch(section) {
            case 2: // Skills
                // Rows in the powers section, a partial row counted whole.
                if((cols = powerList.size() / 3) * 3 != powerList.size()) {
                    ++cols;
                }

                offset = 0 - (40 + cols * 35); // Offset past the "Moce" section header and its rows
            case 1: // Powers
                if((cols = itemList.size() / 3) * 3 != itemList.size()) {
                    ++cols;
                }

                offset -= 40 + cols * 35; // Skips the items section
            default:
                // Section 0, or any value but 1 and 2, gets offset 0, the top of the list; the
                // offset is not clamped to the scroll range.
                scrollY = offset;
        }
    }

    /**
     * Reacts to refresh and tutorial events by comparing the token with refreshToken and with the
     * Tutorial event objects; the tutorial events return true without calling the base method.
     */
    public final boolean acceptRefresh(Object stateToken) {
        // A refresh first opens a due tutorial, then goes on to the base method and the deposit
        // offer below.
        if(refreshToken == stateToken) {
            openNextTutorial();
        } else if(Tutorial.finishEvent == stateToken) {
            popup.startMove(false, 0);
            return true;
        } else {
            // Tutorial closed: it is marked as seen and saved, removed under the lock, the
            // highlight cleared, and for some levels the next tutorial opened.
            if(Tutorial.closedEvent == stateToken) {
                Tutorial closing = popup;
                // The tutorial's level tells which one ended; it is marked as seen before the
                // popup is cleared, so openNextTutorial moves on to the next one.
                switch(closing.level) {
                    // Each level sets its own flag in the save state, which openNextTutorial and
                    // updateSlotMode read.
                    case 7:
                        GameApp.saveState.shopTutorialSeen = true;
                        break;
                    case 8:
                        GameApp.saveState.pocketsButtonTutorialSeen = true;
                        break;
                    case 9:
                        GameApp.saveState.pocketsTutorialSeen = true;
                        break;
                    case 13:
                        GameApp.saveState.powersTutorialSeen = true;
                        break;
                    case 14:
                        GameApp.saveState.skillsTutorialSeen = true;
                        break;
                    default:
                        break;
                }

                // Saved before the popup is cleared, so the seen flags are stored before any next
                // tutorial opens.
                model.saveRecord(0);
                // update paints popup while holding the same lock, so it never paints a tutorial
                // cleared in between.
                synchronized(popupLock) {
                    popup = null;
                }

                // After the shop, powers or skills tutorial the selection and scroll go back to
                // the first item before the next tutorial is looked for.
                switch(closing.level) {
                    case 7:
                    case 13:
                    case 14:
                        selection = new byte[] {0, 0};
                        setScrollOffset((byte) 0);
                        highlight = 0;
                        openNextTutorial();
                        break;
                    default:
                        highlight = 0;
                }

                // A new stateToken and the tutorial's release follow once the screen is back in
                // its normal state.
                stateToken = new Object();
                closing.release();
                return true;
            }

            // A tutorial page changed: the blink timer restarts so the new highlight stays in one
            // phase for a full 500 ms before it flips.
            if(Tutorial.changeEvent == stateToken) {
                Tutorial.nextBlinkTime = toLocalTime(screen.app.currentTime()) + 500L;

                // Only the shop tutorial, 7, and the pockets tutorial, 9, move the highlight with
                // their pages; other levels keep it.
                switch(popup.level) {
                    case 7:
                        // Page 1 of the shop tutorial frames the items section, other pages clear
                        // the frame; both reset the selection and scroll to the first item.
                        switch(popup.getSelectedIndex()) {
                            case 1:
                                selection = new byte[] {0, 0};
                                setScrollOffset((byte) 0);
                                highlight = 1;
                                return true;
                            default:
                                selection = new byte[] {0, 0};
                                setScrollOffset((byte) 0);
                                highlight = 0;
                                return true;
                        }
                    case 9:
                        // Pockets tutorial pages: 0 frames the pockets, 1 makes the item and power
                        // slots blink, 2 frames the bottom right corner.
                        switch(popup.getSelectedIndex()) {
                            case 0:
                                highlight = 4;
                                return true;
                            case 1:
                                highlight = 7;
                                return true;
                            case 2:
                                highlight = 5;
                                return true;
                            default:
                                highlight = 0;
                                return true;
                        }
                    default:
                        return true;
                }
            }
        }

        // Only plain refreshes get here; the base method's answer is returned unchanged.
        boolean result = super.acceptRefresh(stateToken);
        // The deposit offer appears only when no tutorial was opened by this refresh and the
        // prompt is not disabled.
        if(refreshToken == stateToken && GameApp.saveState.deposit > 0L && !skipGoldPrompt && popup == null) {
            GameScreen gameScreen = this.screen;
            model.dialogId = 20;
            gameScreen.setMenuAndWait(model.menu = Dialog.create(gameScreen, 20, new StringBuffer(50).append("W depozycie złota masz ").append(GameApp.saveState.deposit).append(" sztuk złota. Czy chcesz wykorzystać to złoto?").toString(), Dialog.BUTTON_YES_NO));
        }

        return result;
    }

    /**
     * Handles key events of type 1 only: key -7 slides, -6 starts the game, -5 activates, -4 to -1
     * move the selection; other types pass through with true.
     */
    public final boolean onKey(int eventType, int keyCode) {
        // A tutorial takes every key while open.
        if(popup != null) {
            popup.onKey(eventType, keyCode);
            return false;
        } else {
            if(eventType == 1) {
                Object picked;
                int count;
                switch(keyCode) {
                    case -7:
                        startScroll();
                        break;
                    case -6:
                        autoFillPockets();
                        break;
                    // Picks the entry from the selected section; the index must be valid, as
                    // elementAt would throw otherwise.
                    case -5: // Pick
                        picked = null;
                        switch(selection[1]) {
                            case 0:
                                picked = itemList.elementAt(selection[0]);
                                break;
                            case 1:
                                picked = powerList.elementAt(selection[0]);
                                break;
                            case 2:
                                picked = skillList.elementAt(selection[0]);
                                break;
                            default:
                                break;
                        }

                        selectItem((Item) picked);
                        break;
                    case -4: // Right
                        switch(selection[1]) {
                            case 0:
                                // Right at the end of a section moves to the first entry of the
                                // next visible one; in skills it stops at the last entry.
                                if(selection[0] + 1 < itemList.size()) {
                                    ++selection[0];
                                } else if(slotMode != 1) {
                                    selection = new byte[] {0, 1};
                                }
                                break;
                            case 1:
                                if(selection[0] + 1 < powerList.size()) {
                                    ++selection[0];
                                } else if(slotMode == 0) {
                                    selection = new byte[] {0, 2};
                                }
                                break;
                            default:
                                if(selection[0] + 1 < skillList.size()) {
                                    ++selection[0];
                                }
                                break;
                        }

                        // Every move rebuilds the description and scrolls the selected row into
                        // view.
                        tooltip = buildTooltip();
                        clampScroll();
                        stateToken = new Object();
                        break;
                    case -3: // Left 
                        // Left at a section's first entry goes to the last entry of the previous
                        // section; in items it stays at index 0.
                        if(selection[0] - 1 >= 0) {
                            --selection[0];
                        } else {
                            switch(selection[1]) {
                                case 1:
                                    // A new array is made on a section change, while moves inside
                                    // a section change selection[0] in place.
                                    selection = new byte[] {(byte) (itemList.size() - 1), 0};
                                    break;
                                case 2:
                                    selection = new byte[] {(byte) (powerList.size() - 1), 1};
                                    break;
                                default:
                                    break;
                            }
                        }

                        tooltip = buildTooltip();
                        clampScroll();
                        stateToken = new Object();
                        break;
                    case -2: //Down
                        switch(selection[1]) {
                            case 0:
                                // Down: three forward when possible; else to the last entry when
                                // that sits in a lower partial row; else into the next section.
                                // Example: 7 items, index 4 goes to 6, then from 6 into powers.
                                if(selection[0] + 3 < (count = itemList.size())) {
                                    selection[0] += 3;
                                } else if(count % 3 != 0 && selection[0] < count - count % 3) {
                                    selection[0] = (byte) (count - 1);
                                } else if(slotMode != 1) {
                                    selection = new byte[] {0, 1};
                                }
                                break;
                            case 1:
                                if(selection[0] + 3 < (count = powerList.size())) {
                                    selection[0] += 3;
                                } else if(count % 3 != 0 && selection[0] < count - count % 3) {
                                    selection[0] = (byte) (count - 1);
                                } else if(slotMode == 0) {
                                    selection = new byte[] {0, 2};
                                }
                                break;
                            case 2:
                                // In skills, the last section, Down from the bottom row goes to
                                // the last entry.
                                if(selection[0] + 3 < (count = skillList.size())) {
                                    selection[0] += 3;
                                } else {
                                    selection[0] = (byte) (count - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        tooltip = buildTooltip();
                        clampScroll();
                        stateToken = new Object();
                        break;
                    case -1: //Up
                        // Up from a section's top row goes to the previous section's last entry,
                        // and from the items top row to index 0.
                        if(selection[0] - 3 >= 0) {
                            selection[0] -= 3;
                        } else {
                            switch(selection[1]) {
                                case 0:
                                    selection[0] = 0;
                                    break;
                                case 1:
                                    if(selection[0] < 3) {
                                        selection = new byte[] {(byte) (itemList.size() - 1), 0};
                                    } else {
                                        selection[0] = 0;
                                    }
                                    break;
                                case 2:
                                    if(selection[0] < 3) {
                                        selection = new byte[] {(byte) (powerList.size() - 1), 1};
                                    } else {
                                        selection[0] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        tooltip = buildTooltip();
                        clampScroll();
                        stateToken = new Object();
                        break;
                    default:
                        break;
                }
            }

            return true;
        }
    }

    /**
     * Drops backIcon first; update draws the button only while backIcon is not null.
     */
    public final void release() {
        backIcon = null;
        super.release();
        System.gc();
    }

    /**
     * Builds the lists and layout from the save state; slotMode must already be set, since it
     * decides which sections count toward contentHeight.
     */
    public ShopScreen(GameScreen screen, GameApp model) {
        super(screen, 320, 240);
        this.model = model;
        state = 0;
        // Both arrays are used as they are, so purchases and pocket changes made here land in the
        // save state.
        items = GameApp.saveState.slots;
        // Shared with the save state; expandPockets replaces both references together.
        pockets = GameApp.saveState.activeSlots;
        itemList = new Vector();
        powerList = new Vector();
        skillList = new Vector();

        // Only the first 20 slots are sorted: type 0 into items, type 1 into powers, any other
        // type into neither; each slot is refreshed on the way.
        for(byte i = 0; i < 20; ++i) {
            switch(items[i].type) {
                case 0:
                    itemList.addElement(items[i]);
                    break;
                case 1:
                    powerList.addElement(items[i]);
                    break;
                default:
                    break;
            }

            items[i].refresh();
        }

        // Skills are listed by fixed slot indices in this order, which is the order drawing, keys
        // and taps use.
        skillList.addElement(items[17]);
        skillList.addElement(items[19]);
        skillList.addElement(items[18]);
        skillList.addElement(items[8]);
        skillList.addElement(items[3]);
        skillList.addElement(items[5]);
        skillList.addElement(items[4]);
        skillList.addElement(items[14]);
        skillList.addElement(items[15]);
        skillList.addElement(items[16]);
        // Height is 30 for the items header plus 35 per items row, then 40 plus 35 per row for
        // each other visible section. Example: 7 items, 3 powers, 10 skills in slotMode 0: 135 +
        // 75 + 180 = 390.
        contentHeight = 30;
        int itemRows;
        if((itemRows = itemList.size() / 3) * 3 != itemList.size()) {
            ++itemRows;
        }

        contentHeight += itemRows * 35;
        // Skills count only in slotMode 0 and powers whenever slotMode is not 1, the same rule
        // update uses when drawing.
        if(slotMode == 0) {
            contentHeight += 40;
            int skillRows;
            if((skillRows = skillList.size() / 3) * 3 != skillList.size()) {
                ++skillRows;
            }

            contentHeight += skillRows * 35;
        }

        if(slotMode != 1) {
            contentHeight += 40;
            int powerRows;
            if((powerRows = powerList.size() / 3) * 3 != powerList.size()) {
                ++powerRows;
            }

            contentHeight += powerRows * 35;
        }

        // Scrolling, the bar and clampScroll are on only when the sections do not fit the 162 px
        // view.
        scrollable = contentHeight > 162;
        // Starts on the first item, so buildTooltip needs at least one item in itemList.
        selection = new byte[] {0, 0};
        tooltip = buildTooltip();
        goldText = GameApp.formatGold(GameApp.saveState.gold);
        backIcon = GameApp.loadImage("sibn");
        emptySlotIcon = GameApp.loadImage("bse");
        slotBadge = GameApp.loadImage("bsel");
        background = GameApp.loadImage("sib");
        arrowIcon = GameApp.loadImage("sis");
        titleIcon = GameApp.loadImage("sit3");
        powerTabIcon = GameApp.loadImage("sit0");
        skillTabIcon = GameApp.loadImage("sit2");
        itemTabIcon = GameApp.loadImage("sit1");
        selectedFrame = GameApp.loadImage("bsc");
        upgradeIcon = GameApp.loadImage("iid");
        bottomRightIcon = GameApp.loadImage("sibf");
        animStrip = GameApp.loadImage("sit");
        ornament = GameApp.loadImage("sid");
        // Six positions for the animated strip frames around the screen's edges.
        animPositions = new int[][] {{-10, 20}, {273, 20}, {-10, 100}, {273, 100}, {66, 169}, {197, 169}};
        // Created here and shared by update and acceptRefresh.
        popupLock = new Object();
        highlight = 0;
        // Starts the animation clock at the current local time so the first update adds only a
        // short interval to frameTimer.
        lastTime = toLocalTime(screen.app.currentTime());
    }
}
