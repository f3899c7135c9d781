package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game, delivers its events, opens its screens and keeps its records.
 */
public final class GameApp extends MIDlet {
    public static final int baseTime = 0;
    public static final int timeUnit = 1;
    public static String[] rewardTypes = new String[]{"NAGRODA"};
    public static String[] rewardNames = new String[]{""};
    public static String[] rewardDescriptions = new String[]{""};
    public static int[] rewardCosts = new int[]{0};
    public static SaveState saveState;

    public volatile int screenMode;
    public int spinnerIndex;
    public BitmapFont font;
    public BitmapFont bodyFont;
    public BitmapFont smallFont;
    public Dialog menu;
    public int dialogId;
    public int selectedStage;
    public int selectedSlot;
    public String sessionId = "";
    public String saveKey = "";
    public boolean dialogShown;
    public boolean accepted;
    public boolean simpleTerms;
    public long deadline;
    public int selectedReward;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public long gameTime() {
        return currentTime();
    }

    public void drawScreen(Graphics g) {
    }

    public void dispatch(int code, int key) {
    }

    public void dispatch(int code, int x, int y) {
    }

    public void dispatch(int code, Object payload) {
    }

    public void enterState(int id) {
    }

    public void sendSms(String progress, String number, String body, String retryPrompt) {
    }

    public void sendRequest(String progress, String url, byte[] post, String retryPrompt) {
    }

    public boolean openWap(String url) {
        return false;
    }

    public void clearState() {
    }

    public boolean canStart() {
        return false;
    }

    public boolean hasReward() {
        return false;
    }

    public boolean hasServices() {
        return false;
    }

    public boolean termsRead() {
        return false;
    }

    public boolean isOnline() {
        return false;
    }

    public boolean checkPermission(int code) {
        return false;
    }

    public void setPhase(int kind) {
    }

    public void setStep(int kind) {
    }

    public void setMode(int mode) {
    }

    public static long readValue(ByteArrayInputStream in, int n) {
        return 0;
    }

    public static void writeValue(ByteArrayOutputStream out, long value, int n) {
    }

    public static int randomInt(int n) {
        return 0;
    }

    public static Image loadImage(String name) {
        return null;
    }

    public static byte[] readResource(String name) {
        return null;
    }

    public static Image[] splitSheet(byte[] data) {
        return null;
    }

    public static Image toGray(Image image) {
        return image;
    }

    public static boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
        return false;
    }

    public static Image tintImage(Image image, int a, int b, int c) {
        return image;
    }

    public static int[] paletteIndices() {
        return new int[3];
    }

    public static int[][] createGridPixels(int a, int b, int c, int d) {
        return null;
    }

    public static void drawScrollBar(Graphics g, int total, int visible, int offset, int x, int y, int w, int h, int[][] pixels, int style) {
    }

    public static void drawScrollbar(Graphics g, int total, int visible, int offset, int x, int y, int color1, int color2) {
    }

    public static String formatGold(long gold) {
        return String.valueOf(gold);
    }

    public static String formatTime(long time) {
        return String.valueOf(time);
    }

    public static String formatReward(String name, String description) {
        return name;
    }

    public static boolean isValidPhone(String text) {
        return false;
    }

    public static String decodeTerms(byte[] data) {
        return "";
    }
}
