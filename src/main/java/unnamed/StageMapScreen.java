/*
 * Runs the game's stage map, which has four views: five stages on a map, a grid of ten missions
 * for one stage, a blinking highlight when a stage opens, and a final image, with hearts for the
 * remaining lives drawn below. The stars table holds all progress. Battle results arrive in
 * battleResult and applyPending turns them into ratings and dialogs through completeMission,
 * unlockNext and finishMission. Those dialogs are shown from pendingDialog on the next refresh or
 * from queuedDialog in update. Key and pointer handlers change state, stage and selectedIndex
 * under stateLock, while update advances animation by elapsed local time and repaints when dirty.
 * onDialogResult and onFocus act on the answer to each dialog kind, and save and load store the
 * stars table and any unprocessed battle result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


final public class StageMapScreen extends Widget {

    /**
     * Screen mode read by update, onKey and onPointer: 0 shows the map of stages, 1 the mission
     * grid of the current stage, 2 the map with a blinking cursor on a newly opened stage, 3 the
     * final image over a dark overlay. Every write to it happens under stateLock.
     */
    private byte state;

    /**
     * Highlighted stage in mode 0 or highlighted mission slot in mode 1. The value -1 means
     * nothing is highlighted, and it is the starting value on devices with pointer events, so no
     * cursor shows until a key is pressed.
     */
    private int selectedIndex;

    /**
     * Stage whose mission grid mode 1 draws and whose missions openMission starts. onFocus and
     * applyPending also use it as the stage of the last battle.
     */
    private int stage;

    /**
     * Copied from the screen in resetProgress. It decides whether selections start at -1 (pointer
     * devices) or at a real index.
     */
    private boolean hasPointerEvents;

    /**
     * Milliseconds gathered toward the next animation frame; advanceTimer keeps it below 110.
     */
    private int frameTimer;

    /**
     * Animation frame of the stage star strips, from 0 to 4.
     */
    private int animFrame;

    /**
     * Anchor point x, y of each stage on the map. The cursor is drawn 13 px left of and 5 px above
     * it, and the star strip 10 px left of and 35 px above it.
     */
    private int[][] stagePositions;

    /**
     * localTime as seen at the end of the previous update, so that update can compute the elapsed
     * milliseconds.
     */
    private long lastTick;

    /**
     * Guards state, stage and selectedIndex so that update can read the three as one consistent
     * snapshot.
     */
    private Object stateLock;

    // per stage: rating of each of the 10 missions (0 locked, 1 unlocked, 2..6 stars + 1),
    // index 10 is set when the stage itself is unlocked
    private byte[][] stars;

    /**
     * Stars a stage must collect before the next stage opens, indexed by stage 0 to 3. Stage 4 has
     * no entry because it has no next stage.
     */
    private byte[] starsNeeded;

    private Image background;

    private Image slotFrame;

    private Image slotSelected;

    private Image starBar;

    /**
     * A 121 by 161 semi-transparent black tile, drawn repeatedly to darken the whole map behind
     * the mission grid and the final image.
     */
    private Image overlayTile;

    private Image unlockedStar;

    private Image lockedStar;

    private Image cursor;

    private Image backIcon;

    private Image flagIcon;

    private Image heartBar;

    private Image heartIcon;

    private Image endImage;

    private Image[] stageImages;

    /**
     * Mission pictures: row 0 in colour for unlocked missions, row 1 a grey copy of the same
     * picture for locked ones.
     */
    private Image[][] slotImages;

    private GameApp model;

    /**
     * Stage of the mission a dialog refers to, or of the stage being announced. It is set before a
     * dialog opens, so onFocus can act on the same mission after the player answers.
     */
    private int missionStage;

    /**
     * This field has two uses: a mission index, or, while state is 2, the remaining blink time in
     * milliseconds (see announceStage).
     */
    private int missionIndex;

    /**
     * Result of the last battle, filled elsewhere and consumed by applyPending. It holds [0] a
     * Byte outcome (0 for a won mission), [1] a Byte rating, [2] an Integer stage and [3] an
     * Integer mission. While it is set, save and load keep it across restarts.
     */
    public Object[] battleResult;

    /**
     * Dialog shown once the next refresh token arrives in acceptRefresh, then cleared. While it
     * holds kind 9, update does not raise the out-of-lives dialog.
     */
    private Dialog pendingDialog;

    /**
     * Dialog shown by update as soon as no menu is open and lives remain. It lets one dialog
     * follow another, such as the too-few-stars offer after a mission summary.
     */
    private Dialog queuedDialog;

    /**
     * Tutorial shown over the map. While it is set, it receives all key and pointer input and
     * forces a repaint on every update.
     */
    private Tutorial popup;

    /**
     * Held while the popup is painted and while it is cleared, so paint never runs on a popup that
     * acceptRefresh is releasing.
     */
    private Object popupLock;

    // x1, y1, x2, y2 of the touch area of each stage on the map
    private int[][] stageRects;

    public StageMapScreen(GameScreen screen, GameApp model) {
        // Fixed size of 320 by 240; the map coordinates and hit rectangles below assume it.
        super(screen, 320, 240);
        this.model = model;
        stateLock = new Object();
        stars = new byte[5][11];
        // Must run after stars is allocated, since it clears the table and unlocks stage 0 with
        // its first mission.
        resetProgress();
        // Each pixel is ARGB black with alpha 0xB3 (179 of 255, about 70 percent opaque).
        // createRGBImage with processAlpha true keeps that alpha.
        int[] pixels = new int[121 * 161];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xB3000000;
        }
        overlayTile = Image.createRGBImage(pixels, 121, 161, true);
        slotImages = new Image[2][10];
        for (int i = 0; i < 10; i++) {
            slotImages[0][i] = GameApp.loadImage("scf" + i);
            // Locked missions reuse the same art turned grey rather than a separate set of images.
            slotImages[1][i] = GameApp.toGray(slotImages[0][i]);
        }
        background = GameApp.loadImage("scb");
        slotFrame = GameApp.loadImage("scw");
        slotSelected = GameApp.loadImage("scws");
        backIcon = GameApp.loadImage("sibn");
        flagIcon = GameApp.loadImage("sibf");
        starBar = GameApp.loadImage("scs");
        stageImages = new Image[] {
            GameApp.loadImage("sct0"),
            GameApp.loadImage("sct1"),
            GameApp.loadImage("sct2"),
            GameApp.loadImage("sct3"),
            GameApp.loadImage("sct4")
        };
        heartBar = GameApp.loadImage("shb");
        heartIcon = GameApp.loadImage("sh");
        unlockedStar = GameApp.loadImage("sca");
        lockedStar = GameApp.loadImage("scd");
        cursor = GameApp.loadImage("scc");
        // Map positions per stage, in the same order as stageRects and the rows of stars.
        stagePositions = new int[][] {
            {
                85,
                61
            },
            {
                100,
                157
            },
            {
                221,
                174
            },
            {
                175,
                113
            },
            {
                248,
                60
            }
        };
        stageRects = new int[][] {
            {
                53,
                28,
                142,
                89
            },
            {
                66,
                124,
                143,
                197
            },
            {
                167,
                158,
                248,
                205
            },
            {
                157,
                83,
                215,
                138
            },
            {
                220,
                27,
                282,
                96
            }
        };
        // Since countStars adds at most 5 stars per mission, a stage gives at most 50, and any
        // threshold above that could never be met through ratings.
        starsNeeded = new byte[] {
            30,
            30,
            35,
            30
        };
        popupLock = new Object();
        // Starts the clock at the current time, so the first update measures elapsed time from
        // construction.
        lastTick = toLocalTime(screen.app.currentTime());
    }

    /**
     * Sums the stars of a stage: a rating r from 2 to 6 counts as r - 1 stars, and ratings 0 and 1
     * count as none. For ratings 6, 6, 3, 1 and six zeros the result is 5 + 5 + 2 = 12. The most
     * is 50, which fits in a byte.
     */
    private final byte countStars(int st) {
        byte count = 0;
        for (int i = 0; i < 10; i++) {
            if (stars[st][i] >= 2) {
                count += stars[st][i] - 1;
            }
        }
        return count;
    }

    /**
     * Adds dt milliseconds and steps animFrame once per whole 110 ms, wrapping after frame 4, so a
     * long gap catches up several frames at once. With 100 ms stored and dt 250, the total of 350
     * gives three steps and leaves 20. Each step marks the widget dirty.
     */
    private final void advanceTimer(int dt) {
        frameTimer += dt;
        while (frameTimer >= 110) {
            dirty = true;
            frameTimer -= 110;
            animFrame++;
            if (animFrame >= 5) {
                animFrame = 0;
            }
        }
    }

    /**
     * Called once per tick. It advances the timers in modes 0 and 2 and repaints the whole widget
     * when dirty. While the widget is active with no menu open, it raises the out-of-lives dialog
     * or shows a queued dialog.
     */
    public final boolean update() {
        // Elapsed milliseconds since the previous call. lastTick is set at the end whether or not
        // anything was painted, so no time is counted twice.
        int dt = (int) (localTime - lastTick);
        switch (state) {
            case 0:
                advanceTimer(dt);
                break;
            case 2:
                advanceTimer(dt);
                // Counts down the 3000 ms set by announceStage; at zero the announced stage opens as
                // if it had been selected.
                missionIndex -= dt;
                if (missionIndex <= 0) {
                    missionIndex = 0;
                    selectStage(missionStage);
                }
                break;
        }
        // A visible tutorial may animate on its own, so the map is redrawn on every tick while it
        // exists.
        if (popup != null) {
            dirty = true;
        }
        if (dirty) {
            pushClip();
            try {
                graphics.clipRect(0, 0, width, height);
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                boolean drawBottomBar = true;
                int idx = 0;
                byte curState = 0;
                int curStage = 0;
                // The three values are copied under the lock, so an input handler changing them
                // mid-frame cannot leave, for example, a new state drawn with the old stage.
                synchronized (stateLock) {
                    idx = selectedIndex;
                    curState = state;
                    curStage = stage;
                }
                switch (curState) {
                    case 0: {
                        // Map mode: each stage gets its star strip, with locked or unlocked art
                        // picked by stars[i][10], and gets the cursor when it is the highlighted
                        // stage.
                        for (int i = 0; i < stagePositions.length; i++) {
                            if (i == idx) {
                                graphics.drawImage(cursor, stagePositions[i][0] - 13, stagePositions[i][1] - 5, Graphics.TOP | Graphics.LEFT);
                            }
                            // Offsetting by the stage index puts neighbouring stars on different
                            // frames, so the five do not animate in step. With animFrame 3, stage
                            // 4 shows frame (3 + 4) % 5 = 2.
                            int frame = (animFrame + i) % 5;
                            // Strip frames are cut side by side from one image, 45 px wide each
                            // for the locked art and 49 px for the unlocked art. Frame 2 of the
                            // locked strip therefore starts at x 90.
                            if (stars[i][10] == 0) {
                                graphics.drawRegion(lockedStar, frame * 45, 0, 45, lockedStar.getHeight(), 0, stagePositions[i][0] - 10, stagePositions[i][1] - 35, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(unlockedStar, frame * 49, 0, 49, unlockedStar.getHeight(), 0, stagePositions[i][0] - 10, stagePositions[i][1] - 35, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The flag, which both input handlers answer with openNextMission, is
                        // drawn in the top-right corner.
                        graphics.drawImage(flagIcon, width - backIcon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 1: {
                        // Tiles the 121 by 161 overlay until the widget is covered. For 320 by 240
                        // that means columns at 0, 121 and 242 and rows at 0 and 161, six tiles in
                        // all.
                        for (int x = 0; x < width; x += 121) {
                            for (int y = 0; y < height; y += 161) {
                                graphics.drawImage(overlayTile, x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        graphics.drawImage(stageImages[curStage], (width - stageImages[curStage].getWidth()) >> 1, 10, Graphics.TOP | Graphics.LEFT);
                        // Transform 2 is Sprite.TRANS_MIRROR, so the back icon is drawn flipped
                        // left to right in the bottom-right corner.
                        graphics.drawRegion(backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 2, width - backIcon.getWidth(), height - backIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(flagIcon, width - backIcon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                        // Moves the origin to the top-left of the grid. Slot i then sits at (60 *
                        // (i % 5), 80 * (i / 5)) within it, so slot 7 lands at (120, 80), or (130,
                        // 130) on the widget.
                        graphics.translate(10, 50);
                        int tx = 0;
                        int ty = 0;
                        int row = 0;
                        for (int i = 0; i < 10; i++) {
                            graphics.drawImage((i == idx ? slotSelected : slotFrame), tx, ty, Graphics.TOP | Graphics.LEFT);
                            int starWidth = 0;
                            // Rating 0 means locked: the grey picture is used and no stars are
                            // drawn. Rating 1 shows the colour picture with no stars yet.
                            if (stars[curStage][i] == 0) {
                                graphics.drawImage(slotImages[1][i], tx + 30 - (slotImages[1][i].getWidth() >> 1), ty + 15, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(slotImages[0][i], tx + 30 - (slotImages[0][i].getWidth() >> 1), ty + 15, Graphics.TOP | Graphics.LEFT);
                                // Crops the star bar to show rating - 1 stars: 9 px for one star,
                                // up to 37 px for four, and the full bar for five.
                                switch (stars[curStage][i]) {
                                    case 2:
                                        starWidth = 9;
                                        break;
                                    case 3:
                                        starWidth = 19;
                                        break;
                                    case 4:
                                        starWidth = 28;
                                        break;
                                    case 5:
                                        starWidth = 37;
                                        break;
                                    case 6:
                                        starWidth = starBar.getWidth();
                                        break;
                                }
                            }
                            if (starWidth > 0) {
                                graphics.drawRegion(starBar, 0, 0, starWidth, starBar.getHeight(), 0, tx + 8, ty + 54, Graphics.TOP | Graphics.LEFT);
                            }
                            // Five slots per row: after the fifth, x returns to 0 and y moves down
                            // 80 px; otherwise x moves right 60 px.
                            row++;
                            if (row >= 5) {
                                row = 0;
                                tx = 0;
                                ty += 80;
                            } else {
                                tx += 60;
                            }
                        }
                        break;
                    }
                    // Announcement mode draws the same stars as the map, but the cursor marks
                    // missionStage instead of the selection, and no flag icon is drawn.
                    case 2: {
                        for (int i = 0; i < stagePositions.length; i++) {
                            if (i == missionStage) {
                                // missionIndex counts down from 3000, so missionIndex / 500
                                // changes every 500 ms and the cursor shows only on even values.
                                // It is hidden from 2999 to 2500 (value 5), shown from 2499 to
                                // 2000 (value 4), and so on.
                                if (((missionIndex / 500) & 1) == 0) {
                                    graphics.drawImage(cursor, stagePositions[i][0] - 13, stagePositions[i][1] - 5, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            int frame = (animFrame + i) % 5;
                            if (stars[i][10] == 0) {
                                graphics.drawRegion(lockedStar, frame * 45, 0, 45, lockedStar.getHeight(), 0, stagePositions[i][0] - 10, stagePositions[i][1] - 35, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(unlockedStar, frame * 49, 0, 49, unlockedStar.getHeight(), 0, stagePositions[i][0] - 10, stagePositions[i][1] - 35, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // The final image takes over the view, so the hearts bar is left out.
                        drawBottomBar = false;
                        for (int x = 0; x < width; x += 121) {
                            for (int y = 0; y < height; y += 161) {
                                graphics.drawImage(overlayTile, x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        graphics.drawImage(endImage, (width - endImage.getWidth()) >> 1, (height - endImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
                if (drawBottomBar) {
                    // The hearts are drawn after restoreClip, at the bottom-left, in every mode
                    // except 3.
                    restoreClip();
                    graphics.drawImage(heartBar, 0, height - heartBar.getHeight(), Graphics.TOP | Graphics.LEFT);
                    int hx = 2;
                    int hy = height - heartBar.getHeight() + 2;
                    // Each of the 3 hearts takes the left 18 px (full) or the right 18 px
                    // (empty) of the icon.
                    int lives = GameApp.saveState.lives;
                    for (int i = 0; i < 3; i++) {
                        // Lives above 3 still show three full hearts, and lives at or below 0 show
                        // three empty ones.
                        if (i < lives) {
                            graphics.drawRegion(heartIcon, 0, 0, 18, heartIcon.getHeight(), 0, hx, hy, Graphics.TOP | Graphics.LEFT);
                            hx += 18;
                        } else {
                            graphics.drawRegion(heartIcon, 18, 0, 18, heartIcon.getHeight(), 0, hx, hy, Graphics.TOP | Graphics.LEFT);
                            hx += 18;
                        }
                    }
                }
                if (popup != null) {
                    // The second null check inside the lock covers a popup cleared by
                    // acceptRefresh between the first check and taking the lock. popup.dirty is
                    // set so the popup paints fully over the freshly drawn map.
                    synchronized (popupLock) {
                        if (popup != null) {
                            popup.dirty = true;
                            popup.paint(frameTime, graphics);
                        }
                    }
                }
            } catch (final NullPointerException e) {
            } finally {
                // Runs even when painting throws, so each pushClip is matched by a popClip.
                popClip();
            }
            dirty = false;
        }
        // Set after painting, so the next call's dt covers exactly the time since this one.
        lastTick = localTime;
        if (active) {
            if (model.menu == null) {
                // With no lives left, the out-of-lives dialog (kind 6) is opened. Assigning
                // model.menu in the same call stops it from being opened again on the next tick. A
                // pending kind 9 dialog, which offers to give a life back, is let through first.
                if (GameApp.saveState.lives <= 0) {
                    if (pendingDialog == null || pendingDialog.type != 9) {
                        screen.setMenu(model.menu = Dialog.create(screen, model.dialogId = 6, "Nie masz ju\u017c \u017cy\u0107 :( Chcesz zdoby\u0107 dodatkowe \u017cycia i kontynuowa\u0107 gr\u0119?", Dialog.BUTTON_YES_NO));
                    }
                } else {
                    // Cleared before it is shown, so a queued dialog is shown only once even if it
                    // closes straight away.
                    Dialog queued = queuedDialog;
                    if (queued != null) {
                        queuedDialog = null;
                        model.dialogId = queued.type;
                        model.menu = queued;
                        screen.setMenu(queued);
                    }
                }
            }
        }
        return dirty;
    }

    /**
     * Returns all progress to a new game: map mode, stage 0, every stage and mission locked except
     * stage 0 and its first mission, and no pending battle result.
     */
    private final void resetProgress() {
        synchronized (stateLock) {
            state = 0;
            stage = 0;
            selectedIndex = 0;
        }
        for (int i = 0; i < stars.length; i++) {
            for (int j = 0; j < 10; j++) {
                stars[i][j] = 0;
            }
            stars[i][10] = 0;
        }
        stars[0][0] = 1;
        stars[0][10] = 1;
        battleResult = null;
        hasPointerEvents = screen.hasPointerEvents();
        // On pointer devices nothing starts highlighted.
        if (hasPointerEvents) {
            selectedIndex = -1;
        }
    }

    /**
     * Handles the tutorial's own events first, then lets the base class process the token. When
     * the token is this widget's refreshToken, it shows the map tutorial if that has not been seen
     * and opens any dialog stored in pendingDialog.
     */
    public final boolean acceptRefresh(Object token) {
        if (token == Tutorial.finishEvent) {
            // The tutorial reported it is finished, so startMove is called with false and 0, where
            // showing it used true and 140.
            popup.startMove(false, 0);
            return true;
        } else if (token == Tutorial.closedEvent) {
            Tutorial closing = popup;
            // Only level 0, the map tutorial created below, records a seen flag here. The flag is
            // saved with record 0 before the popup goes.
            switch (closing.level) {
                case 0:
                    GameApp.saveState.mapTutorialSeen = true;
                    break;
            }
            model.saveRecord(0);
            // Cleared under popupLock, so a paint in progress finishes before the tutorial is
            // released.
            synchronized (popupLock) {
                popup = null;
            }
            closing.release();
            return true;
        }
        boolean handled = super.acceptRefresh(token);
        if (token == refreshToken) {
            if (!GameApp.saveState.mapTutorialSeen) {
                // Placed 140 px from the right edge and started with startMove(true, 140). While
                // it is set, input goes to it instead of the map.
                Tutorial tut = new Tutorial(screen, width - 140, new Integer(0), (byte) 0);
                tut.startMove(true, 140);
                popup = tut;
            }
            // dialogId is set before setMenuAndWait so that onDialogResult and onFocus see the
            // dialog's kind. pendingDialog is cleared afterwards, so it is shown only once.
            if (pendingDialog != null) {
                model.dialogId = pendingDialog.type;
                screen.setMenuAndWait(model.menu = pendingDialog);
                pendingDialog = null;
            }
        }
        return handled;
    }

    /**
     * Reacts to the button chosen in the open dialog, by kind. For kinds 2, 3, 4, 6, 9, 10, 12 and
     * 13, selection 0 calls model.sendSms with a kind-specific message and leaves the dialog as it
     * is. Kind 6 with another button restarts the game and shows its notice. Every other choice
     * leaves dialogId at 1 and closes the menu.
     */
    public final void onDialogResult(Object dialog) {
        if (model.menu != null) {
            boolean enter = true;
            // The default of 1 means there is no follow-up dialog; a case that builds another
            // dialog replaces it with that dialog's kind.
            model.dialogId = 1;
            switch (model.menu.type) {
                case 2:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        // The second argument is derived from GameApp.baseTime and
                        // GameApp.timeUnit, and the third joins a request name with the session
                        // id. Because enter becomes false, no menu change follows in this method.
                        model.sendSms("Zaliczam kolejn\u0105 misj\u0119...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#MISSIONREQSTAGE" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    }
                    break;
                case 3:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        model.sendSms("Zaliczam kolejn\u0105 misj\u0119...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#MISSIONREQMISSION" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    }
                    break;
                case 4:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        model.sendSms("Przyznaj\u0119 nagrod\u0119...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#BONUSFORSMS" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    }
                    break;
                case 6:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        model.sendSms("Dodaj\u0119 \u017cycia...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#NEWLIFES" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    } else {
                        // Declining more lives restarts from the beginning, and the notice
                        // returned by restartStage becomes the next menu.
                        Dialog next = restartStage();
                        model.dialogId = next.type;
                        model.menu = next;
                    }
                    break;
                case 9:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        model.sendSms("Zaliczam misj\u0119...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#RESCUEFROMDEATH" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    }
                    break;
                case 10:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        model.sendSms("Przyznaj\u0119 5 gwiazdek...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#BUYSTARS" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    }
                    break;
                case 12:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        model.sendSms("Odzyskuj\u0119 \u017cycia...", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#RENEWLIVES#TOUCH" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    }
                    break;
                case 13:
                    if (model.menu.getSelection() == 0) {
                        enter = false;
                        model.sendSms("Przyznaj\u0119 5 gwiazdek", String.valueOf((730566777 - GameApp.baseTime) / GameApp.timeUnit), "J2ME#SMOKI#5STARSFORSMS" + model.sessionId, "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                    }
                    break;
            }
            if (enter) {
                // dialogId 1 means there is no follow-up dialog, so the menu is closed.
                if (model.dialogId == 1) {
                    if (screen.hasMenu()) {
                        screen.setMenuAndWait(null);
                    }
                    model.menu = null;
                } else {
                    screen.setMenuAndWait(model.menu);
                }
            }
        }
    }

    // restarts the game from the beginning while keeping the player's settings
    private final Dialog restartStage() {
        // Reads every flag that must survive before calling reset, then writes them back after the
        // reset and checkpoint steps.
        boolean mapTutorialSeen = GameApp.saveState.mapTutorialSeen;
        boolean muted = GameApp.saveState.muted;
        boolean lowfps = GameApp.saveState.option08;
        boolean bgimg = GameApp.saveState.option09;
        boolean wait = GameApp.saveState.option10;
        boolean shopslide = GameApp.saveState.option11;
        boolean infomessages = GameApp.saveState.option12;
        boolean infobubbles = GameApp.saveState.option13;
        boolean openinvahead = GameApp.saveState.option22;
        boolean reinit = GameApp.saveState.option23;
        boolean shopTutorialSeen = GameApp.saveState.shopTutorialSeen;
        boolean pocketsButtonTutorialSeen = GameApp.saveState.pocketsButtonTutorialSeen;
        boolean pocketsTutorialSeen = GameApp.saveState.pocketsTutorialSeen;
        boolean powersTutorialSeen = GameApp.saveState.powersTutorialSeen;
        boolean skillsTutorialSeen = GameApp.saveState.skillsTutorialSeen;
        boolean lowquality = GameApp.saveState.option16;
        boolean noGnatDisperse = GameApp.saveState.option17;
        // Resets the shared save state, then this screen's own progress, mode and checkpoint.
        // Record 2 is saved before the flags are restored and record 0 after.
        GameApp.saveState.reset();
        resetProgress();
        model.setMode(3);
        model.restoreCheckpoint(1);
        battleResult = null;
        model.saveRecord(2);
        // Finds the first stage from 1 upward whose unlock flag is 0, for the notice text. It
        // stays -1 when stages 1 to 4 are all unlocked.
        int stageNumber = -1;
        for (int i = 1; i < stars.length; i++) {
            if (stars[i][10] == 0) {
                stageNumber = i;
                break;
            }
        }
        GameApp.saveState.mapTutorialSeen = mapTutorialSeen;
        GameApp.saveState.muted = muted;
        GameApp.saveState.option08 = lowfps;
        GameApp.saveState.option09 = bgimg;
        GameApp.saveState.option10 = wait;
        GameApp.saveState.option11 = shopslide;
        GameApp.saveState.option12 = infomessages;
        GameApp.saveState.option13 = infobubbles;
        // Options 14 and 15 are set to false instead of being restored.
        GameApp.saveState.option14 = false;
        GameApp.saveState.option15 = false;
        GameApp.saveState.option16 = lowquality;
        GameApp.saveState.option17 = noGnatDisperse;
        GameApp.saveState.shopTutorialSeen = shopTutorialSeen;
        GameApp.saveState.pocketsButtonTutorialSeen = pocketsButtonTutorialSeen;
        GameApp.saveState.pocketsTutorialSeen = pocketsTutorialSeen;
        GameApp.saveState.powersTutorialSeen = powersTutorialSeen;
        GameApp.saveState.skillsTutorialSeen = skillsTutorialSeen;
        GameApp.saveState.option22 = openinvahead;
        GameApp.saveState.option23 = reinit;
        model.saveRecord(0);
        return Dialog.create(screen, 8, "Wczytano gr\u0119 z pocz\u0105tku etapu " + stageNumber, Dialog.labelsNext);
    }

    // returns 0 when a mission was unlocked, 1 when the next stage was unlocked,
    // 2 after the last stage and 3 when there are too few stars for the next stage
    private final byte unlockNext(int st, int i) {
        // i is the mission after the one just completed. Below 10 it unlocks that mission and
        // keeps any higher rating it already has. At 10 the whole stage was just finished: mission
        // 0 of the next stage is unlocked at once, but the stage flag, which the map and
        // selectStage check, is set only when countStars reaches starsNeeded. For example, stage 0
        // ending with 28 stars against 30 returns 3 and leaves stage 1 locked on the map.
        if (i < 10) {
            if (stars[st][i] == 0) {
                stars[st][i] = 1;
            }
            return 0;
        }
        if (st < 4) {
            stars[st + 1][0] = 1;
            if (countStars(st) >= starsNeeded[st]) {
                stars[st + 1][10] = 1;
                model.saveRecord(1);
                return 1;
            }
            return 3;
        }
        return 2;
    }

    /**
     * Records rating s for mission i of stage st, then builds the dialog to show. A rating lower
     * than the stored one is ignored, so ratings only rise. With alreadyCompleted the player gets
     * a summary only, plus, for most missions, an offer (kind 4) to receive the reward again;
     * otherwise finishMission grants the rewards.
     */
    private final Dialog completeMission(int st, int i, byte s, boolean alreadyCompleted) {
        if (s > stars[st][i]) {
            stars[st][i] = s;
            if (st < 4) {
                // Covers a better rating on a stage whose last mission is already done. If the
                // raised total now reaches starsNeeded, the next stage opens here, because
                // unlockNext is reached only on a mission's first completion. For example, stage 0
                // at 29 stars opens stage 1 when a one-star mission is replayed for two.
                if (stars[st][9] >= 2) {
                    if (stars[st + 1][10] == 0) {
                        if (countStars(st) >= starsNeeded[st]) {
                            stars[st + 1][10] = 1;
                            model.saveRecord(1);
                        }
                    }
                }
            }
        }
        // Stores the mission so that accepting the kind 4 offer lets onFocus complete the same
        // mission again.
        if (alreadyCompleted) {
            missionStage = st;
            missionIndex = i;
            Vector cv = new Vector();
            int bodyWidth = Dialog.bodyWidth();
            BitmapFont f = model.font;
            cv.addElement(new WrappedText(screen, 0, 0, bodyWidth, new StringBuffer(200).append("Misja ").append(i + 1).append(" z etapu ").append(st + 1).append(" zaliczona.").toString(), f));
            cv.addElement(Effect.create(screen, (byte) 0, bodyWidth, new Object[] {
                new Byte(s), starBar
            }));
            String[] labels;
            int kind;
            // The first three missions of stage 0 get a plain summary (kind 11) with no reward
            // offer.
            if (st <= 0 && i <= 2) {
                labels = Dialog.labelsNext;
                kind = 11;
            } else {
                cv.addElement(new WrappedText(screen, 0, 0, bodyWidth, "Nagroda za t\u0119 misj\u0119 zosta\u0142a ju\u017c przyznana.", f));
                // Rewards are listed at full rating without applying them (grant false); they are
                // applied only if the player accepts dialog kind 4.
                addBonusRewards(cv, st, i, (byte) 6, false, false);
                cv.addElement(new WrappedText(screen, 0, 0, bodyWidth, "Czy chcesz otrzyma\u0107 j\u0105 ponownie?", f));
                labels = Dialog.labelsOkCancel;
                kind = 4;
            }
            // Dialog.create takes an array, so the Vector is copied into one.
            Widget[] items = new Widget[cv.size()];
            for (int j = 0; j < items.length; j++) {
                items[j] = (Widget) cv.elementAt(j);
            }
            cv.removeAllElements();
            return Dialog.create(screen, kind, -1, -1, items, labels, 0);
        }
        return finishMission(st, i, s, false);
    }

    /**
     * Returns the index of the first mission with rating exactly 1, meaning unlocked but not yet
     * completed, or Integer.MIN_VALUE when the stage has none.
     */
    private final int firstUnlockedIndex(int st) {
        for (int i = 0; i < 10; i++) {
            if (stars[st][i] == 1) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Applies the result of the open dialog, chosen by its kind, then shows the next dialog or
     * closes the menu. f true applies the kind's outcome; of all kinds, only kind 6 acts on f
     * false, by restarting the game.
     */
    public final void onFocus(boolean f) {
        model.dialogId = 1;
        switch (model.menu.type) {
            // Kind 2 comes from selectStage on a locked stage. It completes, at full rating, the
            // first unplayed mission of the highest unlocked stage and unlocks what follows it,
            // much as applyPending does for a won battle.
            case 2: {
                if (f) {
                    missionStage = -1;
                    for (int j = 4; j >= 0; j--) {
                        if (stars[j][10] == 1) {
                            missionStage = j;
                            break;
                        }
                    }
                    missionIndex = firstUnlockedIndex(missionStage);
                    byte s = stars[missionStage][missionIndex];
                    Dialog dialog = completeMission(missionStage, missionIndex, (byte) 6, false);
                    // unlockNext runs only when the mission was at rating 1 before, that is, on
                    // its first completion. Its result then picks between announcing the next
                    // stage (1) and showing the final image (2). Otherwise s becomes 0, which no
                    // case handles.
                    s = (s == 1 ? unlockNext(missionStage, missionIndex + 1) : 0);
                    model.saveRecord(2);
                    switch (s) {
                        case 1:
                            announceStage(missionStage + 1);
                            break;
                        case 2:
                            showEndImage();
                            break;
                    }
                    model.dialogId = dialog.type;
                    model.menu = dialog;
                }
                break;
            }
            // Kind 3 comes from openMission on a locked mission and does the same for the current
            // stage.
            case 3: {
                if (f) {
                    missionIndex = firstUnlockedIndex(stage);
                    byte s = stars[stage][missionIndex];
                    Dialog dialog = completeMission(stage, missionIndex, (byte) 6, false);
                    s = (s == 1 ? unlockNext(stage, missionIndex + 1) : 0);
                    model.saveRecord(2);
                    switch (s) {
                        case 1:
                            announceStage(stage + 1);
                            break;
                        case 2:
                            showEndImage();
                            break;
                    }
                    model.dialogId = dialog.type;
                    model.menu = dialog;
                }
                break;
            }
            // Kind 4 repeats the rewards of a replayed mission. With alreadyCompleted false the
            // call reaches finishMission, which grants gold and upgrades again at full rating.
            case 4: {
                if (f) {
                    Dialog dialog = completeMission(missionStage, missionIndex, (byte) 6, false);
                    model.dialogId = dialog.type;
                    model.menu = dialog;
                }
                break;
            }
            // Kind 6: true refills lives to 3 and shows a notice, and false restarts the whole
            // game.
            case 6: {
                if (f) {
                    GameApp.saveState.lives = 3;
                    model.saveRecord(0);
                    model.menu = Dialog.create(screen, "Dostajesz 3 dodatkowe \u017cycia");
                    model.dialogId = model.menu.type;
                } else {
                    Dialog dialog = restartStage();
                    model.dialogId = dialog.type;
                    model.menu = dialog;
                }
                break;
            }
            // Kind 9 follows a lost battle: one life is given back, and the mission stored by
            // applyPending counts as won at full rating.
            case 9: {
                if (f) {
                    GameApp.saveState.lives++;
                    byte s = stars[stage][missionIndex];
                    Dialog dialog = completeMission(stage, missionIndex, (byte) 6, false);
                    s = (s == 1 ? unlockNext(stage, missionIndex + 1) : 0);
                    model.saveRecord(2);
                    Dialog upgradeOffer = null;
                    switch (s) {
                        case 1:
                            announceStage(stage + 1);
                            break;
                        case 2:
                            showEndImage();
                            break;
                        // There are still too few stars to open the next stage, so an offer (kind
                        // 10) to raise the first mission below rating 6 is queued. It appears once
                        // no menu is open.
                        case 3:
                            for (int j = 0; j < 10; j++) {
                                if (stars[stage][j] < 6) {
                                    missionStage = stage;
                                    missionIndex = j;
                                    upgradeOffer = Dialog.create(screen, 10, "Masz za ma\u0142o gwiazdek aby przej\u015b\u0107 dalej. Potrzebujesz " + starsNeeded[stage] + " gwiazdek z etapu " + (stage + 1) + " a masz tylko " + countStars(stage) + ". Czy chcesz zaliczy\u0107 " + (j + 1) + " plansz\u0119 z etapu " + (stage + 1) + " na pi\u0119\u0107 gwiazdek?", Dialog.labelsOkCancel);
                                    break;
                                }
                            }
                            break;
                    }
                    model.dialogId = dialog.type;
                    model.menu = dialog;
                    if (upgradeOffer != null) {
                        queuedDialog = upgradeOffer;
                    }
                }
                break;
            }
            // Kind 10 raises the mission picked by the too-few-stars offer to full rating, after
            // which completeMission may open the next stage.
            case 10: {
                if (f) {
                    Dialog dialog = completeMission(missionStage, missionIndex, (byte) 6, false);
                    model.saveRecord(2);
                    model.dialogId = dialog.type;
                    model.menu = dialog;
                }
                break;
            }
            // Kind 12, opened by tapping the hearts bar, refills lives to 3 with no follow-up
            // dialog.
            case 12: {
                if (f) {
                    GameApp.saveState.lives = 3;
                    model.saveRecord(0);
                }
                break;
            }
            // Kind 13 comes from finishMission when a mission scored below full rating. The rating
            // is set to 6 directly, and finishMission is called with alreadyCompleted true, so
            // gold is added again at the full-rating amount while item upgrades are skipped.
            case 13: {
                if (f) {
                    int st = missionStage;
                    int i = missionIndex;
                    stars[missionStage][missionIndex] = 6;
                    Dialog dialog = finishMission(st, i, (byte) 6, true);
                    model.dialogId = dialog.type;
                    model.menu = dialog;
                }
                break;
            }
        }
        // Any case that left dialogId at 1 closes the menu; otherwise the dialog chosen above is
        // shown.
        if (model.dialogId == 1) {
            if (screen.hasMenu()) {
                screen.setMenuAndWait(null);
            }
            model.menu = null;
        } else {
            screen.setMenuAndWait(model.menu);
        }
    }

    // while a new stage is announced, missionIndex counts down the blinking time
    private final void announceStage(int st) {
        // Stores the stage to highlight and 3000 ms of blinking. update counts the time down and
        // then opens the stage through selectStage.
        missionStage = st;
        missionIndex = 3000;
        synchronized (stateLock) {
            state = 2;
        }
    }

    /**
     * The final image is loaded only when needed, and release drops it with the other images.
     */
    private final void showEndImage() {
        endImage = GameApp.loadImage("sce");
        synchronized (stateLock) {
            state = 3;
        }
    }

    /**
     * Hit-tests a pointer event against the current mode and returns false when it was handled.
     * While a tutorial is shown, each event goes to it with coordinates made relative to its
     * position.
     */
    public final boolean onPointer(int type, int x, int y) {
        if (popup != null) {
            popup.onPointer(type, x - popup.posX, y - popup.posY);
            return false;
        }
        // Only events of type 2 act on the screen; other types fall through and return true.
        if (type == 2) {
            switch (state) {
                case 0: {
                    // The flag icon's hit zone is the top-right corner, widened by 10 px to the
                    // left and below.
                    if (x >= width - flagIcon.getWidth() - 10 && y <= flagIcon.getHeight() + 10) {
                        openNextMission();
                        return false;
                    }
                    // stageRects holds x1, y1, x2, y2 for each stage, checked in stage order; the
                    // first match is selected.
                    for (int i = 0; i < stageRects.length; i++) {
                        if (GameApp.inRect(x, y, stageRects[i][0], stageRects[i][1], stageRects[i][2], stageRects[i][3])) {
                            selectStage(i);
                            return false;
                        }
                    }
                    // The hearts bar only reacts while a life is missing, when it offers kind 12.
                    // Its zone is the bar plus a 10 px margin.
                    if (GameApp.saveState.lives < 3 && x <= heartBar.getWidth() + 10 && y >= height - heartBar.getHeight() - 10) {
                        screen.setMenuAndWait(model.menu = Dialog.create(screen, model.dialogId = 12, "Chcesz odzyska\u0107 utracone \u017cycia?", Dialog.BUTTON_YES_NO));
                        return false;
                    }
                    break;
                }
                case 1: {
                    // The hit boxes follow the grid drawn at (10, 50), but start 10 px further up
                    // and left and reach 20 px past the slot frame. Slot i's box therefore starts
                    // at (60 * (i % 5), 40 + 80 * (i / 5)), so slot 6 starts at (60, 120).
                    int tx = 0;
                    int ty = 40;
                    int row = 0;
                    for (int i = 0; i < 10; i++) {
                        if (tx <= x && x <= tx + slotFrame.getWidth() + 20 && ty <= y && y <= ty + slotFrame.getHeight() + 20) {
                            openMission(i);
                            return false;
                        }
                        row++;
                        if (row >= 5) {
                            row = 0;
                            tx = 0;
                            ty += 80;
                        } else {
                            tx += 60;
                        }
                    }
                    // The bottom-right back icon, with a 10 px margin, returns to the map. It is
                    // checked after the slots, so a slot whose box overlaps it takes the tap.
                    if (width - backIcon.getWidth() - 10 <= x && height - backIcon.getHeight() - 10 <= y) {
                        openMap();
                        return false;
                    } else if (x >= width - flagIcon.getWidth() - 10 && y <= flagIcon.getHeight() + 10) {
                        openNextMission();
                        return false;
                    }
                    break;
                }
                // In final-image mode any tap goes back to the map.
                case 3:
                    openMap();
                    break;
            }
        }
        return true;
    }

    /**
     * Starts mission idx of the current stage. If that mission is locked, it asks instead (kind 3)
     * whether to complete the next mission.
     */
    private final void openMission(int idx) {
        if (stars[stage][idx] == 0) {
            screen.setMenuAndWait(model.menu = Dialog.create(screen, model.dialogId = 3, "Aby zagra\u0107 w t\u0119 misj\u0119 musisz przej\u015b\u0107 wszystkie poprzednie misje. Czy zaliczy\u0107 kolejn\u0105 misj\u0119?", Dialog.labelsOkCancel));
        } else {
            model.selectedStage = stage;
            model.selectedMission = idx;
            // Clears the active slot array in place before the mission, so no item choice carries
            // over from the previous mission.
            Item[] pockets = GameApp.saveState.activeSlots;
            for (int i = 0; i < pockets.length; i++) {
                pockets[i] = null;
            }
            screen.pendingDirection = 0;
            ShopScreen.skipGoldPrompt = false;
            ShopScreen.updateSlotMode(stage, idx);
            // SaveState.isAllowed chooses which of the two states, 102 or 100, is entered for this
            // mission.
            model.enterState((SaveState.isAllowed(stage, idx) ? 102 : 100));
        }
    }

    /**
     * Returns to map mode, with the cursor on the highest unlocked stage on key devices or no
     * cursor on pointer devices.
     */
    private final void openMap() {
        synchronized (stateLock) {
            int i = -1;
            for (int j = 4; j >= 0; j--) {
                if (stars[j][10] == 1) {
                    i = j;
                    break;
                }
            }
            selectedIndex = (hasPointerEvents ? -1 : i);
            state = 0;
        }
        // A new stateToken object is assigned after each visible change made by input.
        stateToken = new Object();
    }

    /**
     * Opens the grid of stage st when it is unlocked. When it is locked, it offers help based on
     * the highest unlocked stage: kind 2 to complete that stage's next unplayed mission, or kind
     * 10 when all of its missions are played but its stars fall short.
     */
    private final void selectStage(int st) {
        if (stars[st][10] == 1) {
            // While stage 0 still has only its first mission unlocked, the grid is skipped and
            // that mission starts at once.
            if (st != 0 || stars[0][1] != 0) {
                synchronized (stateLock) {
                    stage = st;
                    int i = -1;
                    // The key cursor goes to the highest-index mission at rating 1, or to slot 0
                    // when there is none.
                    for (int j = 9; j >= 0; j--) {
                        if (stars[stage][j] == 1) {
                            i = j;
                            break;
                        }
                    }
                    if (i == -1) {
                        i = 0;
                    }
                    selectedIndex = (hasPointerEvents ? -1 : i);
                    state = 1;
                }
            } else {
                openMission(0);
            }
            stateToken = new Object();
            return;
        }
        for (int i = 4; i >= 0; i--) {
            if (stars[i][10] == 1) {
                for (int j = 0; j < 10; j++) {
                    if (stars[i][j] == 1) {
                        screen.setMenuAndWait(model.menu = Dialog.create(screen, model.dialogId = 2, "Aby zagra\u0107 w ten etap musisz przej\u015b\u0107 wszystkie misje z poprzednich etap\u00f3w. Czy zaliczy\u0107 kolejn\u0105 misj\u0119 z etapu " + (i + 1) + "?", Dialog.labelsOkCancel));
                        return;
                    }
                }
                // Example: a stage with all ten missions played and 28 of the 30 stars it needs
                // offers the first of its missions below rating 6.
                byte starCount = countStars(i);
                for (int j = 0; j < 10; j++) {
                    if (stars[i][j] < 6) {
                        missionStage = i;
                        missionIndex = j;
                        screen.setMenuAndWait(model.menu = Dialog.create(screen, model.dialogId = 10, "Masz za ma\u0142o gwiazdek aby przej\u015b\u0107 dalej. Potrzebujesz " + starsNeeded[i] + " gwiazdek z etapu " + (i + 1) + " a masz tylko " + starCount + ". Czy chcesz zaliczy\u0107 " + (j + 1) + " plansz\u0119 z etapu " + (i + 1) + " na pi\u0119\u0107 gwiazdek?", Dialog.labelsOkCancel));
                        return;
                    }
                }
                // If every mission of that stage is at rating 6, nothing is offered.
                return;
            }
        }
    }

    // key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key, -7 right soft key
    public final boolean onKey(int type, int key) {
        // A tutorial takes every key while it is shown.
        if (popup != null) {
            popup.onKey(type, key);
            return false;
        }
        // Only events of type 1 act, and mode 2 has no case, so it ignores keys.
        if (type == 1) {
            switch (state) {
                case 0:
                    switch (key) {
                        case -7:
                            openNextMission();
                            break;
                        case -5:
                            if (selectedIndex != -1) {
                                selectStage(selectedIndex);
                            }
                            break;
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            int next = selectedIndex;
                            if (selectedIndex == -1) {
                                next = 0;
                            } else {
                                // stages are chained on the map, so each arrow moves to a neighbour
                                switch (selectedIndex) {
                                    // Right and down move to the next stage and left and up to the
                                    // previous one, whether that stage is locked or not. Presses
                                    // past stage 0 or stage 4 leave the cursor where it is.
                                    case 0:
                                        switch (key) {
                                            case -4:
                                            case -2:
                                                next = 1;
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (key) {
                                            case -4:
                                            case -2:
                                                next = 2;
                                                break;
                                            case -3:
                                            case -1:
                                                next = 0;
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (key) {
                                            case -4:
                                            case -2:
                                                next = 3;
                                                break;
                                            case -3:
                                            case -1:
                                                next = 1;
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (key) {
                                            case -4:
                                            case -2:
                                                next = 4;
                                                break;
                                            case -3:
                                            case -1:
                                                next = 2;
                                                break;
                                        }
                                        break;
                                    case 4:
                                        switch (key) {
                                            case -3:
                                            case -1:
                                                next = 3;
                                                break;
                                        }
                                        break;
                                }
                            }
                            // The lock and the new stateToken are used only when the cursor
                            // actually moved.
                            if (selectedIndex != next) {
                                synchronized (stateLock) {
                                    selectedIndex = next;
                                }
                                stateToken = new Object();
                            }
                            break;
                    }
                    break;
                // Grid mode: the left soft key returns to the map, the right soft key opens the
                // next mission, and select starts the highlighted mission.
                case 1:
                    switch (key) {
                        case -7:
                            openNextMission();
                            break;
                        case -6:
                            openMap();
                            break;
                        case -5:
                            if (selectedIndex != -1) {
                                openMission(selectedIndex);
                            }
                            break;
                        // Left and right step by one through 0 to 9, so they pass between rows (4
                        // to 5), while up and down jump five, a full row. Moves off the grid are
                        // ignored, and the first press with nothing selected selects slot 0.
                        case -4:
                            if (selectedIndex == -1) {
                                synchronized (stateLock) {
                                    selectedIndex = 0;
                                }
                                stateToken = new Object();
                            } else if (selectedIndex + 1 < 10) {
                                synchronized (stateLock) {
                                    selectedIndex++;
                                }
                                stateToken = new Object();
                            }
                            break;
                        case -3:
                            if (selectedIndex == -1) {
                                synchronized (stateLock) {
                                    selectedIndex = 0;
                                }
                                stateToken = new Object();
                            } else if (selectedIndex - 1 >= 0) {
                                synchronized (stateLock) {
                                    selectedIndex--;
                                }
                                stateToken = new Object();
                            }
                            break;
                        case -2:
                            if (selectedIndex == -1) {
                                synchronized (stateLock) {
                                    selectedIndex = 0;
                                }
                                stateToken = new Object();
                            } else if (selectedIndex + 5 < 10) {
                                synchronized (stateLock) {
                                    selectedIndex += 5;
                                }
                                stateToken = new Object();
                            }
                            break;
                        case -1:
                            if (selectedIndex == -1) {
                                synchronized (stateLock) {
                                    selectedIndex = 0;
                                }
                                stateToken = new Object();
                            } else if (selectedIndex - 5 >= 0) {
                                synchronized (stateLock) {
                                    selectedIndex -= 5;
                                }
                                stateToken = new Object();
                            }
                            break;
                    }
                    break;
                // Final-image mode: select or the left soft key returns to the map.
                case 3:
                    switch (key) {
                        case -6:
                        case -5:
                            openMap();
                            break;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Finds what to play next, starting from the highest unlocked stage. It picks that stage's
     * highest-index mission at rating 1; failing that, on the last stage, its lowest-rated
     * mission; on an earlier stage, it shows the too-few-stars offer (kind 10) for its first
     * mission below rating 6.
     */
    private final void openNextMission() {
        for (int i = 4; i >= 0; i--) {
            if (stars[i][10] == 1) {
                for (int j = 9; j >= 0; j--) {
                    if (stars[i][j] == 1) {
                        stage = i;
                        selectedIndex = j;
                        openMission(j);
                        return;
                    }
                }
                // On the last stage the weakest mission is replayed. Scanning from 9 down with a
                // strict comparison keeps the highest index among equal ratings, and mission 9
                // when all are at 6. Ratings of 6 for all but missions 1 and 2, which are at 4,
                // pick mission 2.
                if (i >= stars.length - 1) {
                    byte minRating = 6;
                    int minMission = 9;
                    for (int j = 9; j >= 0; j--) {
                        if (stars[i][j] < minRating) {
                            minRating = stars[i][j];
                            minMission = j;
                        }
                    }
                    stage = i;
                    openMission(minMission);
                    return;
                }
                for (int j = 0; j < 10; j++) {
                    if (stars[i][j] < 6) {
                        missionStage = i;
                        missionIndex = j;
                        screen.setMenuAndWait(model.menu = Dialog.create(screen, model.dialogId = 10, "Masz za ma\u0142o gwiazdek aby przej\u015b\u0107 dalej. Potrzebujesz " + starsNeeded[i] + " gwiazdek z etapu " + (i + 1) + " a masz tylko " + countStars(i) + ". Czy chcesz zaliczy\u0107 " + (j + 1) + " plansz\u0119 z etapu " + (i + 1) + " na pi\u0119\u0107 gwiazdek?", Dialog.labelsOkCancel));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Drops the references to all images so they can be garbage collected; the progress in stars
     * is kept.
     */
    public final void release() {
        background = null;
        slotFrame = null;
        slotSelected = null;
        starBar = null;
        overlayTile = null;
        unlockedStar = null;
        lockedStar = null;
        cursor = null;
        backIcon = null;
        flagIcon = null;
        heartBar = null;
        heartIcon = null;
        endImage = null;
        for (int i = 0; i < stageImages.length; i++) {
            stageImages[i] = null;
        }
        stageImages = null;
        for (int i = 0; i < slotImages.length; i++) {
            for (int j = 0; j < slotImages[i].length; j++) {
                slotImages[i][j] = null;
            }
            slotImages[i] = null;
        }
        slotImages = null;
    }

    /**
     * Turns a stored battle result into progress and dialogs, then clears it. With no result,
     * records 1 and 2 are written only when recordLoaded is false.
     */
    public final void applyPending(boolean recordLoaded) {
        if (battleResult == null) {
            if (!recordLoaded) {
                model.saveRecord(1);
                model.saveRecord(2);
                return;
            }
        } else {
            missionStage = ((Integer) battleResult[2]).intValue();
            missionIndex = ((Integer) battleResult[3]).intValue();
            // Outcome 0 is a win. alreadyCompleted is true unless the mission stood at rating 1,
            // so a replayed mission gets only the summary and the re-reward offer.
            if (((Byte) battleResult[0]).byteValue() == 0) {
                byte s = stars[missionStage][missionIndex];
                pendingDialog = completeMission(missionStage, missionIndex, ((Byte) battleResult[1]).byteValue(), s != 1);
                // Only a first completion unlocks what follows. For example, stage 0 mission 9 won
                // at rating 4, leaving 29 stars, gives unlockNext(0, 10) = 3, and the
                // too-few-stars offer is queued behind the summary.
                s = (s == 1 ? unlockNext(missionStage, missionIndex + 1) : 0);
                model.saveRecord(2);
                switch (s) {
                    case 0:
                        // Result 0, from a newly unlocked mission or a replay, reopens the grid of
                        // that stage.
                        selectStage(stage = missionStage);
                        break;
                    case 1:
                        model.saveRecord(1);
                        announceStage(stage = missionStage + 1);
                        break;
                    case 2:
                        showEndImage();
                        break;
                    case 3: {
                        byte starCount = countStars(missionStage);
                        for (int i = 0; i < 10; i++) {
                            if (stars[missionStage][i] < 6) {
                                missionIndex = i;
                                queuedDialog = Dialog.create(screen, 10, "Masz za ma\u0142o gwiazdek aby przej\u015b\u0107 dalej. Potrzebujesz " + starsNeeded[missionStage] + " gwiazdek z etapu " + (missionStage + 1) + " a masz tylko " + starCount + ". Czy chcesz zaliczy\u0107 " + (i + 1) + " plansz\u0119 z etapu " + (missionStage + 1) + " na pi\u0119\u0107 gwiazdek?", Dialog.labelsOkCancel);
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                // Any other outcome is a loss: one life is taken and saved at once, and kind 9
                // offers to undo it.
                GameApp.saveState.lives--;
                model.saveRecord(0);
                stage = missionStage;
                pendingDialog = Dialog.create(screen, 9, "Kl\u0119ska! Ale nie wszystko stracone. Chcesz odzyska\u0107 \u017cycie i zaliczy\u0107 plansz\u0119 na pi\u0119\u0107 gwiazdek?", Dialog.BUTTON_YES_NO);
            }
            // Cleared before saving, so the saved record no longer holds the result and it is not
            // applied again on the next load.
            battleResult = null;
            model.setMode(3);
            model.saveRecord(2);
        }
    }

    /**
     * Writes format version 0, then the stars table with each dimension before its data, then the
     * battle result. The result is written as a length of 0, or as 4 followed by outcome and
     * rating in 1 byte each and stage and mission in 4 bytes each, using the widths passed to
     * writeValue. With five stages and no result this is 2 + 5 * 12 + 1 = 63 bytes.
     */
    public final void save(ByteArrayOutputStream buffer) {
        GameApp.writeValue(buffer, 0, 1);
        GameApp.writeValue(buffer, stars.length, 1);
        for (int i = 0; i < stars.length; i++) {
            GameApp.writeValue(buffer, stars[i].length, 1);
            for (int j = 0; j < stars[i].length; j++) {
                GameApp.writeValue(buffer, stars[i][j], 1);
            }
        }
        if (battleResult == null) {
            GameApp.writeValue(buffer, 0, 1);
        } else {
            GameApp.writeValue(buffer, battleResult.length, 1);
            GameApp.writeValue(buffer, (((Byte) battleResult[0]).byteValue()), 1);
            GameApp.writeValue(buffer, (((Byte) battleResult[1]).byteValue()), 1);
            GameApp.writeValue(buffer, (((Integer) battleResult[2]).intValue()), 4);
            GameApp.writeValue(buffer, (((Integer) battleResult[3]).intValue()), 4);
        }
    }

    /**
     * Reads the layout written by save. It returns 0 on success, 1 for a different version, and 2
     * for a shape that does not match this screen or for any exception while reading. Rows read
     * before a mismatch keep their new values.
     */
    public final byte load(ByteArrayInputStream buffer) {
        try {
            int version = (int) GameApp.readValue(buffer, 1);
            if (version != 0) {
                return 1;
            }
            int stageCount = (int) GameApp.readValue(buffer, 1);
            if (stageCount != stars.length) {
                return 2;
            }
            for (int i = 0; i < stars.length; i++) {
                int entryCount = (int) GameApp.readValue(buffer, 1);
                if (entryCount != stars[i].length) {
                    return 2;
                }
                for (int j = 0; j < stars[i].length; j++) {
                    stars[i][j] = (byte) GameApp.readValue(buffer, 1);
                }
            }
            // The length is read as a byte and must be 0 or exactly 4; a negative value is treated
            // like 0.
            byte resultLength = (byte) GameApp.readValue(buffer, 1);
            if (resultLength > 0) {
                if (resultLength != 4) {
                    return 2;
                }
                battleResult = new Object[resultLength];
                battleResult[0] = new Byte((byte) GameApp.readValue(buffer, 1));
                battleResult[1] = new Byte((byte) GameApp.readValue(buffer, 1));
                battleResult[2] = new Integer((int) GameApp.readValue(buffer, 4));
                battleResult[3] = new Integer((int) GameApp.readValue(buffer, 4));
            }
            return 0;
        } catch (final Exception e) {
            return 2;
        }
    }

    /**
     * Lists the reward for mission i of stage st at rating s, and with grant true also applies it.
     * Gold depends on the mission and on s, and most missions pay half below a threshold rating;
     * stage 3 mission 9, for example, pays 1000, or 750 when s is below 4. Item upgrades are
     * listed only when alreadyCompleted is false and the item has not reached its limit. Stage 0
     * missions 0 and 1 give nothing.
     */
    private final void addBonusRewards(Vector cv, int st, int i, byte s, boolean grant, boolean alreadyCompleted) {
        int bonus = 0;
        int bodyWidth = Dialog.bodyWidth();
        // Loaded on every call and used as the gold icon in each reward line.
        Image goldIcon = GameApp.loadImage("tsg");
        switch (st) {
            case 0:
                switch (i) {
                    case 2:
                        bonus = 200;
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    // Stage 0 mission 3 pays 400 gold, or 350 below rating 5. On a first reward it
                    // also adds three of slot 0's item, capped at 99: at count 97 only 2 are
                    // added, and the line shows x2.
                    case 3:
                        bonus = 400;
                        if (s < 5) {
                            bonus -= 50;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[0];
                            item.refresh();
                            // With grant false the amount to be added is still shown, so a preview
                            // and the real reward produce the same line.
                            if (item.count < 99) {
                                int added = 3;
                                if (item.count + added > 99) {
                                    added = 99 - item.count;
                                }
                                if (grant) {
                                    item.label = Integer.toString(item.count += added);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                                    item.icon, "x" + added
                                }));
                            }
                        }
                        break;
                    case 4:
                        bonus = 120;
                        if (s != 6) {
                            bonus -= 20;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[13];
                            item.refresh();
                            // The upgrade is listed only while the item is below its maximum
                            // level, and setLevel is called only with grant.
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                                    item.icon, " ulepszenie mocy"
                                }));
                            }
                        }
                        break;
                    case 5:
                        bonus = 145;
                        if (s < 4) {
                            bonus -= 25;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 6:
                        bonus = 120;
                        if (s < 4) {
                            bonus = 60;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[18];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " ulepszenie umiej\u0119tno\u015bci"
                                }));
                            }
                        }
                        break;
                    case 7:
                        bonus = 230;
                        if (s < 5) {
                            bonus = 115;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[19];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " ulepszenie umiej\u0119tno\u015bci"
                                }));
                            }
                        }
                        break;
                    case 8:
                        bonus = 240;
                        if (s < 4) {
                            bonus -= 20;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 9:
                        bonus = 200;
                        if (s < 4) {
                            bonus = 100;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[15];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                    // This upgrade also replaces the active slot array with a new
                                    // empty one sized by the item's value, so any items chosen in
                                    // the old array are dropped.
                                    GameApp.saveState.activeSlots = new Item[((Integer) item.value).intValue()];
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, bodyWidth, new Object[] {
                                    item.icon, " dodatkow\u0105 kiesze\u0144"
                                }));
                            }
                        }
                        break;
                }
                break;
            case 1:
                switch (i) {
                    case 0:
                        bonus = 300;
                        if (s < 6) {
                            bonus = 150;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 1:
                        bonus = 320;
                        if (s < 5) {
                            bonus = 160;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 2:
                        bonus = 250;
                        if (s < 5) {
                            bonus = 170;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 3:
                        bonus = 270;
                        if (s < 4) {
                            bonus = 135;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 4:
                        bonus = 340;
                        if (s < 5) {
                            bonus = 170;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 5:
                        bonus = 310;
                        if (s < 5) {
                            bonus = 155;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 6:
                        bonus = 360;
                        if (s < 4) {
                            bonus = 180;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 7:
                        bonus = 370;
                        if (s < 6) {
                            bonus = 185;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 8:
                        bonus = 400;
                        if (s < 5) {
                            bonus = 200;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 9:
                        bonus = 420;
                        if (s < 4) {
                            bonus = 210;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        // The last missions of stages 1, 2 and 3 upgrade several items. Each item
                        // is checked and listed on its own, so one at its limit is skipped without
                        // blocking the others.
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[4];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " wi\u0119cej mi\u0119sa na start"
                                }));
                            }
                            item = GameApp.saveState.slots[12];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " ulepszenie mocy"
                                }));
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (i) {
                    case 0:
                        bonus = 250;
                        if (s < 6) {
                            bonus = 125;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 1:
                        bonus = 360;
                        if (s < 5) {
                            bonus = 180;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 2:
                        bonus = 370;
                        if (s < 5) {
                            bonus = 185;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 3:
                        bonus = 400;
                        if (s < 4) {
                            bonus = 200;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 4:
                        bonus = 420;
                        if (s < 4) {
                            bonus = 210;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 5:
                    case 6:
                        bonus = 430;
                        if (s < 5) {
                            bonus = 215;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 7:
                        bonus = 450;
                        if (s < 5) {
                            bonus = 225;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 8:
                        bonus = 480;
                        if (s < 4) {
                            bonus = 240;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 9:
                        bonus = 500;
                        if (s < 5) {
                            bonus = 250;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[4];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " wi\u0119cej mi\u0119sa na start"
                                }));
                            }
                            item = GameApp.saveState.slots[8];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " ulepszenie umiej\u0119tno\u015bci"
                                }));
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch (i) {
                    case 0:
                        bonus = 350;
                        if (s < 6) {
                            bonus = 175;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 1:
                        bonus = 370;
                        if (s < 4) {
                            bonus = 185;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 2:
                        bonus = 390;
                        if (s < 4) {
                            bonus = 195;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 3:
                        bonus = 410;
                        if (s < 5) {
                            bonus = 205;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 4:
                        bonus = 460;
                        if (s < 5) {
                            bonus = 230;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 5:
                        bonus = 480;
                        if (s < 4) {
                            bonus = 240;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 6:
                        bonus = 420;
                        if (s < 4) {
                            bonus = 210;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 7:
                        bonus = 490;
                        if (s < 5) {
                            bonus = 245;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 8:
                        bonus = 550;
                        if (s < 5) {
                            bonus = 275;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 9:
                        bonus = 1000;
                        if (s < 4) {
                            bonus = 750;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        if (!alreadyCompleted) {
                            Item item = GameApp.saveState.slots[5];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " szybsza regeneracja many"
                                }));
                            }
                            item = GameApp.saveState.slots[9];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " ulepszenie mocy"
                                }));
                            }
                            item = GameApp.saveState.slots[10];
                            item.refresh();
                            if (item.level < item.maxLevel) {
                                if (grant) {
                                    item.setLevel(item.level + 1);
                                }
                                cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                                    item.icon, " ulepszenie mocy"
                                }));
                            }
                        }
                        break;
                }
                break;
            // Stage 4 rewards are gold only, rising to 2000 for its last mission, or 1000 below
            // rating 4.
            case 4:
                switch (i) {
                    case 0:
                        bonus = 420;
                        if (s < 6) {
                            bonus = 210;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 1:
                        bonus = 430;
                        if (s < 4) {
                            bonus = 215;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 2:
                        bonus = 470;
                        if (s < 5) {
                            bonus = 235;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 3:
                        bonus = 500;
                        if (s < 5) {
                            bonus = 250;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 4:
                        bonus = 530;
                        if (s < 4) {
                            bonus = 265;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 5:
                        bonus = 500;
                        if (s < 4) {
                            bonus = 250;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 6:
                        bonus = 550;
                        if (s < 4) {
                            bonus = 275;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 7:
                        bonus = 800;
                        if (s < 4) {
                            bonus = 400;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 8:
                        bonus = 1000;
                        if (s < 4) {
                            bonus = 500;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                    case 9:
                        bonus = 2000;
                        if (s < 4) {
                            bonus = 1000;
                        }
                        cv.addElement(Effect.create(screen, (byte) 1, width, new Object[] {
                            goldIcon, Integer.toString(bonus)
                        }));
                        break;
                }
                break;
        }
        // Gold is added once, at the end, and only with grant; missions without a case leave bonus
        // at 0 and add none.
        if (grant && bonus > 0) {
            GameApp.saveState.gold += bonus;
        }
    }

    /**
     * Builds the summary for a newly completed or re-granted mission, granting rewards as it lists
     * them. Below full rating it ends with an offer (kind 13) to raise the mission to five stars
     * and stores the mission for onFocus. At full rating it shows a plain Next dialog (kind 5).
     */
    private final Dialog finishMission(int st, int i, byte s, boolean alreadyCompleted) {
        Vector cv = new Vector();
        int bodyWidth = Dialog.bodyWidth();
        BitmapFont f = model.font;
        cv.addElement(new WrappedText(screen, 0, 0, bodyWidth, new StringBuffer(200).append("Misja ").append(i + 1).append(" z etapu ").append(st + 1).append(" zaliczona.").toString(), f));
        cv.addElement(Effect.create(screen, (byte) 0, bodyWidth, new Object[] {
            new Byte(s), starBar
        }));
        WrappedText bonusTitle = new WrappedText(screen, 0, 0, bodyWidth, "Otrzymujesz r\u00f3wnie\u017c:", f);
        // Stage 0 missions 0 and 1 have no rewards, so they get no reward heading, and a short
        // praise line only at full rating.
        if (st != 0 || i > 1) {
            cv.addElement(bonusTitle);
            addBonusRewards(cv, st, i, s, true, alreadyCompleted);
        } else if (s == 6) {
            cv.addElement(new WrappedText(screen, 0, 0, bodyWidth, "Brawo!", f));
        }
        String[] labels;
        int kind;
        if (s == 6) {
            labels = Dialog.labelsNext;
            kind = 5;
        } else {
            missionStage = st;
            missionIndex = i;
            labels = Dialog.BUTTON_YES_NO;
            kind = 13;
            cv.addElement(new WrappedText(screen, 0, 0, bodyWidth, "Chcesz zdoby\u0107 5 gwiazdek?", f));
        }
        Widget[] items = new Widget[cv.size()];
        for (int j = 0; j < items.length; j++) {
            items[j] = (Widget) cv.elementAt(j);
        }
        cv.removeAllElements();
        return Dialog.create(screen, kind, -1, -1, items, labels, 0);
    }
}
