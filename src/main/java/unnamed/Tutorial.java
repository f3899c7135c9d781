/*
 * Shows a scrollable list of Polish tutorial messages picked by a level number, and slides the
 * whole list in or out horizontally. loadData() reads the level from the Integer data, loads the
 * images and chooses the message set. startMove() starts a 500 ms slide and pauses the list, and
 * update() moves it on each call along the shared easeTable; at the end a slide-in settles on
 * baseX and resumes the list, while a slide-out dispatches event 17 with closedEvent. easeTable is
 * static and has to be filled before any slide runs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Tutorial extends ScrollPicker {
    /**
     * One shared marker sent with event 17 when a slide-out finishes, so receivers can compare it
     * by identity.
     */
    public static final Object closedEvent;
    private int slideState;
    private long slideStart;
    /**
     * The resting x position from the constructor, where each slide-in ends and each slide-out
     * begins.
     */
    private int baseX;
    public static int[] easeTable;
    /**
     * Slide distance, set only by a slide-in, so a slide-out reuses the last slide-in distance, or
     * 0 if none has run.
     */
    private int range;
    /**
     * 0 slides in from the right and out to the right, 1 mirrors that on the left, and any other
     * value leaves the list where it is.
     */
    private byte direction;
    public int level;
    public static boolean blinkOn;
    public static long nextBlinkTime;

    public Tutorial(GameScreen screen, int x, Object data, byte direction) {
        // showIcon defaults to true.
        this(screen, x, data, direction, true);
    }

    public Tutorial(GameScreen screen, int x, Object data, byte direction, boolean showIcon) {
        super(screen, x, data, showIcon, screen.app.font);
        this.direction = direction;
        this.baseX = x;
    }

    static {
        closedEvent = new Object();
    }

    protected final void loadData(Object data) {
        this.arrowImage = GameApp.loadImage("tma");
        this.itemHeight = 18;
        this.showOverlay = true;
        this.level = ((Integer) data).intValue();
        // Level 1 loads no background or frame images; every other level loads them, with the same
        // timing entry for both frames.
        if (this.level != 1) {
            this.background = GameApp.loadImage("tmb");
            this.frames = new Image[]{GameApp.loadImage("tmm"), this.background};
            this.frameData = new int[][]{new int[]{0, 0, 120}, new int[]{0, 0, 120}};
        }

        this.stepMillis = 30;
        this.tint = -1;
        this.icon = GameApp.loadImage("tmx");
        this.iconX = this.width;
        this.iconY = 130;
        this.anchor = 40;
        switch (this.level) {
            case 1:
                {
                    this.labels = new String[]{"Aby ustawi\u0107 smoka wybierz miejsce...", "...a teraz " +
                            "wybierz rodzaj smoka."};
                    this.disabled = new boolean[]{true, true};
                    return;
                }
            case 2:
                {
                    this.labels = new String[]{"Za ka\u017cdego zabitego wroga dostajesz troch\u0119 mi\u0119sa, kt\u00f3" +
                            "re mo\u017cesz u\u017cy\u0107 do wzywania nowych smok\u00f3w lub " +
                            "ulepszania istniej\u0105cych.", "Aby sprzeda\u0107 lub ulepszy\u0107 smoka pacnij w nie" +
                            "go palcem. Po prawej stronie pojawi\u0105 si\u0119 dost\u0119pne opcje.", "Sprzedaj" +
                            "\u0105c smoka odzyskujesz cz\u0119\u015b\u0107 mi\u0119sa. Potem pojawi\u0105 si\u0119" +
                            " umiej\u0119tno\u015bci, dzi\u0119ki kt\u00f3rym odzyskasz wi\u0119cej mi\u0119sa z ka\u017c" +
                            "dego smoka.", "Uwaga! Nadchodzi pierwsza fala wrog\u00f3w! Nie przejmuj si\u0119. \u0141atwo ich p" +
                            "okonasz! Postaw jeszcze jednego smoka w strategicznym punkcie, a wygran\u0105 masz w kieszeni. "};
                    return;
                }
            case 3:
                {
                    this.labels = new String[]{"Aby smoki by\u0142y skuteczniejsze stawiaj je na wzniesieniach.", "W" +
                            "zniesienia s\u0105 oznaczone w ten spos\u00f3b. Wykorzystaj je, a u\u0142atwi\u0105 Ci gr\u0119."};
                    return;
                }
            case 4:
                {
                    this.labels = new String[]{"Je\u017celi chcesz zrobi\u0107 pauz\u0119 lub przyspieszy\u0107 gr\u0119, " +
                            "wybierz jedn\u0105 z opcji z dolnego paska. Przytrzymaj palec na dole ekranu aby przywo\u0142a\u0107 pasek z opcjami."};
                    return;
                }
            case 5:
                {
                    this.labels = new String[]{"Do Twojej armii do\u0142\u0105czy\u0142 niebieski smok. Ma du\u017cy zasi\u0119g i jest silniejs" +
                            "zy ni\u017c czerwony."};
                    return;
                }
            case 6:
                {
                    this.labels = new String[]{"Ajajaj! Wrogowie zablokowali niekt\u00f3re z p\u00f3l dla smok\u00f3w! Na szcz\u0119\u015b" +
                            "cie jest mo\u017cliwo\u015b\u0107 odblokowania ka\u017cdego pola.", "Je\u015bli chcesz odblokowa\u0107 pole po prostu pacnij w nie palcem."};
                    return;
                }
            case 7:
                {
                    this.labels = new String[]{"Ooo! Masz dost\u0119p do skarbca! W skarbcu mo\u017cesz gromadzi\u0107 r\u00f3\u017cne przedmio" +
                            "ty, moce i umiej\u0119tno\u015bci pomocne w grze.", "Oto przedmioty. Mo\u017cesz je naby\u0107 w sklepie i u\u017cy\u0107 p\u00f3\u017aniej w walce."};
                    return;
                }
            case 8:
                {
                    this.labels = new String[]{"Jak dokonasz zakup\u00f3w, u\u017cyj przycisku ze strza\u0142k\u0105 \u017ceby przej\u015b\u0107 do kolejnego ekranu."};
                    return;
                }
            case 9:
                {
                    this.labels = new String[]{"Ju\u017c czas wybra\u0107 przedmioty, kt\u00f3re pos\u0142u\u017c\u0105 Ci w walce. Wk\u0142adaj je do " +
                            "wolnych kieszeni.", "Aby w\u0142o\u017cy\u0107 przedmiot do kieszeni po prostu pacnij palcem w przedmiot.", "Gdy zape\u0142nisz wsz" +
                            "ystkie dost\u0119pne kieszenie wtedy u\u017cyj przycisk rozpoczynaj\u0105cy gr\u0119."};
                    return;
                }
            case 10:
                {
                    this.labels = new String[]{"Od tej pory zabici wrogowie b\u0119d\u0105 czasami upuszcza\u0107 z\u0142oto lu" +
                            "b przedmioty.", "Aby podnie\u015b\u0107 przedmiot lub z\u0142oto pacnij w nie palcem."};
                    return;
                }
            // Levels 11 and 12 share their text; level 12 adds one more sentence to the second
            // message.
            case 11:
            case 12:
                {
                    this.labels = new String[]{"Uwaga! Nadchodzi szef wszystkich szef\u00f3w! To bardzo niebezpieczny wr\u00f3g. J" +
                            "e\u015bli dojdzie do gniazda - roztrzaska je w py\u0142! Musisz go powstrzyma\u0107 za wszelk\u0105 cen\u0119!", new StringBuffer
                            ("Naj\u0142atwiej pozby\u0107 si\u0119 szefa u\u017cywaj\u0105c bomby.").append((this
                            .level
                            == 12
                            ?
                            " W\u0142a\u015bnie doda\u0142em dwie do " +
                            "inwentarza."
                            :
                            "")).toString()};
                    return;
                }
            case 13:
                {
                    this.labels = new String[]{"Od teraz masz dost\u0119pne moce. Raz zdobyta moc pozostaje do ko\u0144ca" +
                            " gry. Pilnuj aby rozwija\u0107 moce - staj\u0105 si\u0119 wtedy skuteczniejsze.", "Mo\u017cesz je wk\u0142ad" +
                            "a\u0107 do kieszeni tak samo jak przedmioty."};
                    return;
                }
            case 14:
                {
                    this.labels = new String[]{"Od tej chwili mo\u017cesz rozwija\u0107 nowe umiej\u0119tno\u015bci. Raz zdobyta" +
                            " umiej\u0119tno\u015b\u0107 pozostaje do ko\u0144ca gry. Umiej\u0119tno\u015bci (podobnie jak moce) mo\u017cesz rozwija\u0107, " +
                            "aby stawa\u0142y si\u0119 skuteczniejsze.", "Umiej\u0119tno\u015bci nie wk\u0142adasz do kieszeni, bo dzia\u0142aj\u0105 zawsze."};
                    return;
                }
        }

        // Level 0, and any level without a case, gets the welcome messages.
        this.labels = new String[]{"Witaj! Twoim zadaniem jest obrona smoczego gniazda.", "Nie pozw\u00f3l by " +
                "wrogowie wynie\u015bli smocze jaja poza plansz\u0119! Powodzenia!"};
    }

    /**
     * slideState is 0 when idle, 1 while sliding in and 2 while sliding out.
     */
    public final boolean update() {
        if (this.slideState != 0) {
            long now = this.screen.app.currentTime();
            // Once 500 ms have passed the slide ends: a slide-in snaps exactly to baseX, so
            // rounding in the eased steps leaves no gap, and the list resumes; a slide-out reports
            // that the tutorial has closed.
            if (this.slideStart + 500 <= now) {
                if (this.slideState != 1) {
                    this.screen.app.dispatch(17, Tutorial.closedEvent);
                } else {
                    this.setOffset(this.baseX, this.posY);
                    if (this.isPaused()) {
                        this.resume();
                    }
                }

                this.slideState = 0;
            } else {
                // slide over 500 ms, eased through the lookup table
                int step = Tutorial.easeTable.length * (((int) (now - this.slideStart))) / 500;
                if (step < 0) {
                    step = 0;
                }

                // Table entries are scaled by 1024: an entry of 512 moves half of range, 60 pixels
                // of a 120-pixel slide.
                step = this.range * Tutorial.easeTable[step] >> 10;
                switch (this.direction) {
                    case 0:
                        {
                            if (this.slideState == 1) {
                                // Sliding in, the list starts range pixels right of baseX and
                                // closes on it; sliding out, it moves right from baseX.
                                step = this.baseX + this.range - step;
                            } else {
                                step += this.baseX;
                            }

                            this.setOffset(step, this.posY);
                            break;
                        }
                    case 1:
                        {
                            if (this.slideState == 1) {
                                // This mirrors direction 0: in from range pixels left of baseX,
                                // out to the left.
                                step = this.baseX - this.range + step;
                            } else {
                                step = this.baseX - step;
                            }

                            this.setOffset(step, this.posY);
                            break;
                        }
                }
            }
        }

        // An exception from the superclass update is swallowed and reported as true.
        try {
            return super.update();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Calls made while a slide is running are ignored, except a slide-out, which takes over from a
     * slide-in. The list is paused during the move.
     */
    public final void startMove(boolean slideIn, int distance) {
        // A slide-out replaces a running slide-in and restarts the clock, so it moves on from
        // baseX and the list jumps there from its partly slid position.
        if (this.slideState == 0 || (!slideIn && this.slideState == 1)) {
            this.slideStart = this.screen.app.currentTime();
            this.slideState = slideIn ? 1 : 2;
            if (slideIn) {
                // distance is ignored for a slide-out, which keeps the range of the last slide-in.
                this.range = distance;
            }

            if (!this.isPaused()) {
                this.pause();
            }
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
}
