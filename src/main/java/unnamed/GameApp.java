package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The MIDlet: starts the game, delivers its events on one thread, opens its screens, keeps its
 * records and runs the SMS and HTTP services.
 */
public final class GameApp extends MIDlet implements Runnable {
    /**
     * Callers build SMS numbers as (K - baseTime) / timeUnit; the neutral values keep K as it is.
     */
    public static final int baseTime = 0;
    public static final int timeUnit = 1;
    /**
     * The one offer: its type is the literal "NAGRODA", so DragonDefenseScreen shows its name and
     * description as they are.
     */
    public static String[] rewardTypes = new String[]{"NAGRODA"};
    public static String[] rewardNames = new String[]{"Nagroda dla obro\u0144cy gniazda"};
    public static String[] rewardDescriptions = new String[]{"Zapisz si\u0119 do serwisu z nagrodami. "
            + "Wy\u015blemy Ci SMS, gdy pojawi\u0105 si\u0119 nowe misje i nagrody dla smoczych obro\u0144c\u00f3w."};
    public static int[] rewardCosts = new int[]{1000};
    public static SaveState saveState;

    // Dialog answers, SMS and HTTP results and the start-up are queued with these codes.
    private static final int ANSWER = 3;
    private static final int SMS_RESULT = 4;
    private static final int HTTP_RESULT = 5;
    private static final int START = 6;
    // GameApp's own prompts (progress and retry) carry this dialog type.
    private static final int PROMPT = 100;
    private static final long DEADLINE_STEP = 7L * 24 * 60 * 60 * 1000;
    private static final Random random = new Random();

    public GameScreen screen;
    public volatile int screenMode;
    public int spinnerIndex;
    public BitmapFont font;
    public BitmapFont bodyFont;
    public BitmapFont smallFont;
    public Dialog menu;
    public int dialogId;
    public int selectedStage;
    public int selectedMission;
    public String sessionId;
    public String saveKey;
    public boolean dialogShown;
    public boolean accepted;
    public boolean simpleTerms;
    public long deadline;
    public int selectedReward;
    /**
     * A finished battle's result, {Byte outcome, Byte rating, Integer stage, Integer mission},
     * handed to the stage map that enterState(101) builds next.
     */
    Object[] battleResult;

    private StageMapScreen map;
    private final Vector events = new Vector();
    private boolean started;
    private boolean offerSent;
    private boolean offerHandled;
    private int installId;
    private Dialog prompt;
    private int promptAnswer;

    protected void startApp() {
        // The platform calls startApp again after every pause; without this guard a second event
        // thread and a second load would start.
        if (started) {
            return;
        }

        started = true;
        int[] ease = new int[64];
        for (int i = 0; i < ease.length; i++) {
            // Eases out: 1024 * (1 - (1 - x)^2), from 0 to 1024.
            int rest = ease.length - 1 - i;
            // Worked values: i = 0 gives rest 63 and 1024 - 1024 * 3969 / 3969 = 0; i = 32 gives
            // rest 31 and 1024 - 984064 / 3969 = 1024 - 247 = 777; i = 63 gives 1024. Multiplying
            // before dividing keeps the integer steps fine.
            ease[i] = 1024 - 1024 * rest * rest / ((ease.length - 1) * (ease.length - 1));
        }

        Tutorial.easeTable = ease;
        ShopScreen.scrollEase = ease;
        RenderQueue.easeTable = ease;
        screen = new GameScreen(this);
        screen.easeTable = ease;
        screenMode = 1;
        new Thread(this).start();
        // Loading runs on the event thread as the START event, not here, so startApp returns at
        // once while screenMode 1 stays in force.
        dispatch(START, null);
    }

    protected void pauseApp() {
        saveAll();
    }

    protected void destroyApp(boolean unconditional) {
        saveAll();
    }

    private void saveAll() {
        if (saveState != null) {
            saveRecord(0);
        }

        if (screen != null && screen.currentStage instanceof Board) {
            ((Board) screen.currentStage).save();
        }
    }

    private void load() {
        saveState = new SaveState();
        byte[] record = readRecord(0);
        if (record == null || saveState.load(new ByteArrayInputStream(record)) != 0) {
            saveState.reset();
        }

        spinnerIndex++;
        font = loadFont("font");
        bodyFont = font;
        smallFont = loadFont("smallfont");
        spinnerIndex++;
        // Only the exact app property value "true" turns this on.
        simpleTerms = "true".equals(getAppProperty("Simple-Terms"));
        record = readRecord(4);
        // A missing record makes the stream constructor throw, and a short one makes readValue
        // throw; either way the catch below writes fresh settings.
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(record);
            // The field order and sizes (1, 8, 1 and 4 bytes, 14 in all) must match saveSettings
            // exactly.
            accepted = readValue(in, 1) != 0;
            deadline = readValue(in, 8);
            offerSent = readValue(in, 1) != 0;
            installId = (int) readValue(in, 4);
        } catch (Exception e) {
            accepted = false;
            // On a first start the first reminder is due one week from now.
            deadline = currentTime() + DEADLINE_STEP;
            offerSent = false;
            // Masked to stay non-negative, so sessionId never holds a minus sign.
            installId = random.nextInt() & 0x7FFFFFFF;
            saveSettings();
        }

        sessionId = "#" + installId;
        saveKey = " " + installId;
    }

    private static BitmapFont loadFont(String name) {
        // name.dat holds the space width, then the widths of the 112 glyphs of name.png.
        byte[] data = readBytes("/" + name + ".dat");
        // Byte 0 is the space width, so a file of 113 bytes yields 112 glyph widths; the & 255
        // reads widths up to 255 as unsigned.
        int[] widths = new int[data.length - 1];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = data[i + 1] & 255;
        }

        return new BitmapFont(loadImage(name), widths, data[0]);
    }

    private void saveSettings() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, accepted ? 1 : 0, 1);
        writeValue(out, deadline, 8);
        writeValue(out, offerSent ? 1 : 0, 1);
        writeValue(out, installId, 4);
        writeRecord(4, out.toByteArray());
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public long gameTime() {
        return currentTime();
    }

    public void drawScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * Event shapes: {code, key} for keys, {code, x, y} for touches, {code} with a payload for
     * everything else; deliver tells keys from touches by this length.
     */
    public void dispatch(int code, int key) {
        queue(new Object[]{new int[]{code, key}, null});
    }

    public void dispatch(int code, int x, int y) {
        queue(new Object[]{new int[]{code, x, y}, null});
    }

    public void dispatch(int code, Object payload) {
        queue(new Object[]{new int[]{code}, payload});
    }

    private void queue(Object[] event) {
        synchronized (events) {
            events.addElement(event);
            events.notify();
        }
    }

    /**
     * The event thread: delivers the queued events one by one, in the order they came.
     */
    public void run() {
        while (true) {
            Object[] event;
            synchronized (events) {
                // A loop rather than a single wait, so a wakeup with nothing queued goes back to
                // waiting.
                while (events.size() == 0) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the event thread for good.
                        return;
                    }
                }

                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }

            try {
                deliver((int[]) event[0], event[1]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void deliver(int[] code, Object payload) {
        Widget stage = screen.currentStage;
        switch (code[0]) {
            case 0:
            case 1:
            case 2:
                if (code.length == 2) {
                    screen.forwardKey(code[0], code[1]);
                } else {
                    screen.forwardTouch(code[0], code[1], code[2]);
                }
                break;
            case ANSWER:
                // Only GameApp's own prompt is answered here; the answer wakes the service worker
                // waiting in askAgain instead of reaching the screen.
                if (payload == prompt) {
                    synchronized (this) {
                        promptAnswer = prompt.getSelection();
                        notifyAll();
                    }
                } else {
                    screen.forwardAnswer(payload);
                }
                break;
            case SMS_RESULT:
                // No screen exists before the first enterState, so late results are dropped.
                if (stage != null) {
                    stage.onFocus(((Boolean) payload).booleanValue());
                }
                break;
            case HTTP_RESULT:
                if (stage != null) {
                    stage.onData((byte[]) payload);
                }
                break;
            case START:
                load();
                // The render thread puts the canvas on the display itself; input starts now.
                screen.paused = false;
                enterState(3);
                screenMode = 0;
                break;
            case 10:
                saveAll();
                destroyApp(true);
                notifyDestroyed();
                break;
            case 11:
                enterState(((Integer) payload).intValue());
                break;
            case 16:
                if (stage != null) {
                    stage.onCommand((Command) ((Object[]) payload)[0]);
                }
                break;
            case 17:
                screen.forwardEvent(payload);
                break;
        }
    }

    /**
     * Builds screen id, shows it and releases the one it replaces. It blocks until the render
     * thread takes the new screen, so it must not run on that thread.
     */
    public void enterState(int id) {
        Widget old = screen.currentStage;
        Widget next;
        switch (id) {
            case 3:
                next = new DragonPicker(screen, this);
                break;
            case 4:
                next = new GameShopScreen(screen);
                break;
            case 101: {
                StageMapScreen m = new StageMapScreen(screen, this);
                byte[] record = readRecord(2);
                // A record that fails to load is replaced by a fresh map, and record is cleared so
                // the fresh map gets its first checkpoint.
                if (record != null && m.load(new ByteArrayInputStream(record)) != 0) {
                    m = new StageMapScreen(screen, this);
                    record = null;
                }

                map = m;
                // The battle result is handed over once and cleared, so a later map does not see
                // it again.
                if (battleResult != null) {
                    m.battleResult = battleResult;
                    battleResult = null;
                }

                // With no record yet, applyPending(false) writes the first checkpoint.
                m.applyPending(record != null);
                next = m;
                break;
            }
            case 102:
                next = new ShopScreen(screen, this);
                break;
            case 100:
                next = new Board(screen, this);
                break;
            default:
                // An unknown id leaves the current screen in place.
                return;
        }

        screen.setStage(next);
        // The old screen is released only after the new one is shown, so it is never drawn after
        // release.
        if (old != null && old != next) {
            old.release();
        }
    }

    /**
     * Saves a record: 0 the save state, 1 the stage-start checkpoint (save state and map), 2 the
     * map progress and the save state.
     */
    public void saveRecord(int kind) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (kind) {
            case 1:
                // Save state first, then map: restoreCheckpoint reads the record back in this
                // order.
                saveState.save(out);
                map.save(out);
                writeRecord(1, out.toByteArray());
                break;
            case 2:
                map.save(out);
                writeRecord(2, out.toByteArray());
                // Map progress is always followed by a save of record 0.
                saveRecord(0);
                break;
            default:
                saveState.save(out);
                writeRecord(0, out.toByteArray());
        }
    }

    /**
     * Restores the stage-start checkpoint into the save state and the map.
     */
    public void restoreCheckpoint(int kind) {
        byte[] record = readRecord(kind);
        if (record != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(record);
            // The map is read only when the save state part loaded without error.
            if (saveState.load(in) == 0) {
                map.load(in);
                map.battleResult = null;
            }
        }
    }

    /**
     * Sets the save state's mode (3: no battle in progress) and saves it.
     */
    public void setMode(int mode) {
        saveState.mode = (byte) mode;
        saveRecord(0);
    }

    static byte[] readRecord(int kind) {
        RecordStore store = null;
        try {
            // Each kind has its own store holding one record; false means a store that was never
            // written opens with an error, giving null.
            store = RecordStore.openRecordStore("save" + kind, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    static void writeRecord(int kind, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("save" + kind, true);
            // The first record added to a new store gets id 1, the id that readRecord and
            // setRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // A failed write is only printed; callers are not told.
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows progress, sends body to number on a worker and asks retryPrompt after a failure; the
     * result reaches the current screen's onFocus on the event thread.
     */
    public void sendSms(String progress, final String number, final String body, final String retryPrompt) {
        final Dialog notice = showProgress(progress);
        new Thread() {
            public void run() {
                boolean sent;
                do {
                    sent = sendText(number, body);
                } while (!sent && askAgain(retryPrompt, notice));

                // The dialog is removed before the result is queued, so the screen handles the
                // result with no menu shown.
                closePrompt();
                dispatch(SMS_RESULT, sent ? Boolean.TRUE : Boolean.FALSE);
            }
        }.start();
    }

    private static boolean sendText(String number, String body) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(body);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Shows progress, fetches url on a worker and asks retryPrompt after a failure; the body (empty
     * when the answer was empty, null after a failure) reaches the current screen's onData.
     */
    public void sendRequest(String progress, final String url, byte[] post, final String retryPrompt) {
        final Dialog notice = showProgress(progress);
        new Thread() {
            public void run() {
                byte[] body;
                do {
                    body = fetch(url);
                } while (body == null && askAgain(retryPrompt, notice));

                closePrompt();
                dispatch(HTTP_RESULT, body);
            }
        }.start();
    }

    private static byte[] fetch(String url) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            // Any status other than 200 counts as a failure and leads to the retry question.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }

            in = connection.openInputStream();
            // An empty body comes back as an empty array, not null, so it is not retried.
            return readAll(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private Dialog showProgress(String text) {
        Dialog notice = Dialog.create(screen, PROMPT, text, new String[0]);
        // prompt is shared with the event thread, which compares it in deliver, so it is set under
        // this lock.
        synchronized (this) {
            prompt = notice;
        }

        screen.setMenuAndWait(notice);
        return notice;
    }

    /**
     * Runs on a service worker: asks the retry question and waits for the answer that the event
     * thread hands over; true means "try again", with the progress notice shown again.
     */
    private boolean askAgain(String question, Dialog notice) {
        Dialog ask = Dialog.create(screen, PROMPT, question, Dialog.BUTTON_YES_NO);
        synchronized (this) {
            prompt = ask;
            // -1 marks "no answer yet"; the event thread replaces it with the dialog's selection.
            promptAnswer = -1;
        }

        screen.setMenuAndWait(ask);
        synchronized (this) {
            // The answer may already be there before the wait, and a wakeup without an answer
            // waits again.
            while (promptAnswer == -1) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt counts as a "no".
                    return false;
                }
            }

            // Selection 0 is the first button and means "try again"; any other answer gives up.
            if (promptAnswer != 0) {
                return false;
            }

            // The progress notice becomes the current prompt again before it is shown.
            prompt = notice;
        }

        screen.setMenuAndWait(notice);
        return true;
    }

    private void closePrompt() {
        synchronized (this) {
            prompt = null;
        }

        // Only asks the render thread to clear the menu when one is showing.
        if (screen.hasMenu()) {
            screen.setMenuAndWait(null);
        }
    }

    public boolean openWap(String url) {
        try {
            platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the phone-number text box; its answer comes back as event 16.
     */
    public void askPhoneNumber() {
        screen.showTextInput("Numer telefonu", "", "OK", "Anuluj");
    }

    /**
     * The terms were accepted: remembered, so that the next start does not ask again.
     */
    public boolean canStart() {
        accepted = true;
        saveSettings();
        return true;
    }

    public boolean hasReward() {
        // offerHandled lives only for this run, while offerSent is saved, so a declined offer
        // comes back after a restart.
        return !offerSent && !offerHandled;
    }

    public boolean hasServices() {
        return !offerSent;
    }

    /**
     * The offer's SMS was sent.
     */
    public boolean termsRead() {
        offerSent = true;
        offerHandled = true;
        saveSettings();
        return true;
    }

    /**
     * The offer was declined or its SMS failed: not shown again in this run.
     */
    public boolean isOnline() {
        offerHandled = true;
        return true;
    }

    /**
     * An answer to the update check (0 failed, 1 up to date, 2 ordered or declined, 3 later) moves
     * the next reminder a week on.
     */
    public boolean checkPermission(int code) {
        // The answer code does not matter: every answer moves the reminder 7 days (604,800,000 ms)
        // ahead.
        deadline = currentTime() + DEADLINE_STEP;
        saveSettings();
        return true;
    }

    /**
     * Reads an n-byte big-endian value; throws at the end of the data.
     */
    public static long readValue(ByteArrayInputStream in, int n) {
        long value = 0;
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IllegalStateException("end of data");
            }

            // Big-endian: the bytes 0x01 0x02 read with n = 2 give 258.
            value = value << 8 | b;
        }

        return value;
    }

    public static void writeValue(ByteArrayOutputStream out, long value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            // i << 3 is the bit shift for byte i; 258 written with n = 4 gives 00 00 01 02.
            out.write((int) (value >> (i << 3)) & 255);
        }
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readResource(String name) {
        return readBytes("/" + name + ".png");
    }

    static byte[] readBytes(String path) {
        InputStream in = GameApp.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }

        try {
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // read gives -1 at the end of the stream, which stops the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }

        return out.toByteArray();
    }

    /**
     * Cuts a square sheet of side 4 * bs into nine pieces: corners bs x bs, top and bottom
     * 2bs x bs, left and right bs x 2bs, centre 2bs x 2bs.
     */
    public static Image[] splitSheet(byte[] data) {
        Image sheet = Image.createImage(data, 0, data.length);
        // A 64-pixel sheet gives bs 16: pieces start at 0, 16 and 48 and are 16, 32 and 16 wide;
        // the rows use the same values, so the sheet must be at least as tall as it is wide.
        int bs = sheet.getWidth() >> 2;
        int[] at = new int[]{0, bs, 3 * bs};
        int[] size = new int[]{bs, 2 * bs, bs};
        Image[] pieces = new Image[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                pieces[row * 3 + col] = Image.createImage(sheet, at[col], at[row], size[col], size[row], 0);
            }
        }

        return pieces;
    }

    public static Image toGray(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The weights add up to 100, so white (255, 255, 255) stays 255 and alpha is kept
            // below.
            int gray = (((p >> 16) & 255) * 30 + ((p >> 8) & 255) * 59 + (p & 255) * 11) / 100;
            pixels[i] = p & 0xFF000000 | gray << 16 | gray << 8 | gray;
        }

        return Image.createRGBImage(pixels, w, h, true);
    }

    public static boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    /**
     * Red, green and blue of the dark tint that tintImage takes (0x202020).
     */
    public static int[] darkTint() {
        return new int[]{0x20, 0x20, 0x20};
    }

    /**
     * A copy of the image in one colour, keeping each pixel's alpha, size and layout.
     */
    public static Image tintImage(Image image, int red, int green, int blue) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        int colour = red << 16 | green << 8 | blue;
        for (int i = 0; i < pixels.length; i++) {
            // Only the alpha byte survives, so transparent pixels stay transparent.
            pixels[i] = pixels[i] & 0xFF000000 | colour;
        }

        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * One row of width pixels for each of the two scroll-bar looks: idle and dragging.
     */
    public static int[][] createScrollBarPixels(int width, int unused, int idle, int dragging) {
        int[][] pixels = new int[2][width];
        for (int i = 0; i < width; i++) {
            pixels[0][i] = idle;
            pixels[1][i] = dragging;
        }

        return pixels;
    }

    /**
     * Draws the thumb of a vertical scroll bar at x over a track of visible pixels from y: style 1
     * idle, 2 dragging.
     */
    public static void drawScrollBar(Graphics g, int total, int visible, int offset, int x, int y, int w, int h, int[][] pixels, int style) {
        if (total <= visible) {
            return;
        }

        // Example: total 400, visible 100 and h 8 give a thumb of max(8, 10000 / 400) = 25 pixels.
        int thumb = Math.max(h, visible * visible / total);
        // At the largest offset (total - visible = 300) the top is y + 300 * 75 / 300 = y + 75, so
        // the thumb ends at y + visible.
        int top = y + offset * (visible - thumb) / (total - visible);
        int[] row = pixels[style - 1];
        int[] bar = new int[w * thumb];
        for (int i = 0; i < bar.length; i++) {
            // Every line of the thumb repeats the same row of w pixels.
            bar[i] = row[i % w];
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(Image.createRGBImage(bar, w, thumb, true), x, top, 20);
    }

    /**
     * The same with two colours: the track line in color1 and the thumb in color2.
     */
    public static void drawScrollBar(Graphics g, int total, int visible, int offset, int x, int y, int color1, int color2) {
        if (total <= visible) {
            return;
        }

        // The thumb is never shorter than 6 pixels.
        int thumb = Math.max(6, visible * visible / total);
        int top = y + offset * (visible - thumb) / (total - visible);
        g.setColor(color1);
        g.drawLine(x + 1, y, x + 1, y + visible - 1);
        g.setColor(color2);
        g.fillRect(x, top, 3, thumb);
    }

    public static String formatGold(long gold) {
        return String.valueOf(gold);
    }

    public static String formatMeat(long time) {
        return String.valueOf(time);
    }

    public static String formatReward(String name, String description) {
        return name + "\n\n" + description;
    }

    /**
     * Nine digits, optionally after +48.
     */
    public static boolean isValidPhone(String text) {
        // "+48123456789" becomes "123456789" before the nine-digit check.
        if (text.startsWith("+48")) {
            text = text.substring(3);
        }

        if (text.length() != 9) {
            return false;
        }

        for (int i = 0; i < 9; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }

        return true;
    }

    public static String decodeTerms(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException, so a platform without UTF-8 falls
            // back to its default encoding.
            return new String(data);
        }
    }
}
