package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The modal dialog every screen opens for its questions, notices and menus.
 */
public final class Dialog extends Widget {
    public static final String[] BUTTON_OK = new String[]{"OK"};
    public static final String[] BUTTON_YES_NO = new String[]{"Tak", "Nie"};
    public static final String[] BUTTON_CLOSE = new String[]{"Akceptuję", "Zamknij"};
    public static final String[] buyYesNo = new String[]{"Kup", "Nie"};
    public static final String[] labelsOkCancel = new String[]{"OK", "Anuluj"};
    public static final String[] labelsNext = new String[]{"Dalej"};

    public int type;
    private int selection;

    private Dialog(GameScreen screen, int type) {
        super(screen, 0, 0, 320, 240);
        this.type = type;
    }

    public static final Dialog create(GameScreen screen, int type, String text, String[] buttons) {
        return new Dialog(screen, type);
    }

    public static final Dialog create(GameScreen screen, String text) {
        return create(screen, 0, text, BUTTON_OK);
    }

    public static final Dialog create(GameScreen screen, int type, int x, int y, Widget[] rows, String[] buttons, int selected) {
        return new Dialog(screen, type);
    }

    public static final Dialog create(GameScreen screen, int type, int x, int y, String text, Object[] buttons, int selected) {
        return new Dialog(screen, type);
    }

    public static final Dialog createMenu(GameScreen screen, String text, String[] entries, int selected) {
        return new Dialog(screen, 4);
    }

    public static final int nextId() {
        return 280;
    }

    public static final Image withBackground(Dialog dialog, Image reuse) {
        return reuse;
    }

    public final int getSelection() {
        return selection;
    }

    public final boolean update() {
        return false;
    }
}
