import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class in three uses: a rectangle built as left, top, right, bottom (right and bottom are
 * exclusive); the engine's static services (events and timers, images, texts and fonts, layers,
 * saved progress); and the worker thread, whose own rectangle is the 176 by 204 screen, which
 * shows the start screen (world 24), name entry (2), the option screen (1) and the settings
 * screen (8).
 */
public class GameEngine implements Runnable {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public GameEngine(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public GameEngine(GameEngine rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    public final int width() {
        return right - left;
    }

    public final int height() {
        return bottom - top;
    }

    public final void moveTo(int x, int y) {
        offset(x - left, y - top);
    }

    public final void offset(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
     * -1 keeps that side as it is.
     */
    public final void setDimensions(int w, int h) {
        if (w != -1) {
            right = left + w;
        }
        if (h != -1) {
            bottom = top + h;
        }
    }

    /**
     * The right and bottom edges move out; the top-left corner stays.
     */
    public final void grow(int dw, int dh) {
        right += dw;
        bottom += dh;
    }

    public final boolean intersects(GameEngine rect) {
        return intersects(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Rectangles that only touch at an edge do not intersect.
     */
    public final boolean intersects(int l, int t, int r, int b) {
        return l < right && left < r && t < bottom && top < b;
    }

    public final boolean intersectsArea(int x, int y, int w, int h) {
        return intersects(x, y, x + w, y + h);
    }

    /**
     * Grows to the union of both rectangles; every caller passes false, which is the only form.
     */
    public final void mergeWith(GameEngine rect, boolean flag) {
        left = Math.min(left, rect.left);
        top = Math.min(top, rect.top);
        right = Math.max(right, rect.right);
        bottom = Math.max(bottom, rect.bottom);
    }

    // ---- events: ids are bytes, 78 the highest used ----

    static int[] bindingCounts = new int[79];
    private static Vector[] bindings = new Vector[79];
    private static byte[] queue = new byte[64];
    private static int queueLength;
    // the ids taken from the queue this frame; ids 0 to 19 are the keys
    private static boolean[] frameEvents = new boolean[79];
    // the event each soft key (16 left, 17 right, 18 centre) delivers besides its own
    private static int[] softKeyEvents = {-1, -1, -1};
    /**
     * Device key codes that keyPressed ignores; none on this host.
     */
    static int[] ignoredKeyCodes = {};

    /**
     * A widget is bound to an id at most once, so a second bind does not make it act twice.
     */
    static void bindKey(InputWidget w, byte id) {
        if (bindings[id] == null) {
            bindings[id] = new Vector();
        }
        if (!bindings[id].contains(w)) {
            bindings[id].addElement(w);
        }
        bindingCounts[id] = bindings[id].size();
    }

    static void unbindKey(InputWidget w, byte id) {
        if (bindings[id] != null) {
            bindings[id].removeElement(w);
            bindingCounts[id] = bindings[id].size();
        }
    }

    static InputWidget boundWidget(int id, int i) {
        return (InputWidget) bindings[id].elementAt(i);
    }

    /**
     * Called from the UI thread and the worker. -1 (an unmapped key) is not queued, and a soft key
     * also queues the event its label gives.
     */
    static synchronized void postKey(int id) {
        if (id < 0 || queueLength == queue.length) {
            return;
        }
        queue[queueLength++] = (byte) id;
        if (id >= 16 && id <= 18) {
            postKey(softKeyEvents[id - 16]);
        }
    }

    /**
     * Takes the next queued id, or gives -1; a taken id counts as posted this frame.
     */
    static synchronized int nextEvent() {
        if (queueLength == 0) {
            return -1;
        }
        int id = queue[0];
        System.arraycopy(queue, 1, queue, 0, --queueLength);
        frameEvents[id] = true;
        return id;
    }

    /**
     * Drops every queued id equal to id.
     */
    static synchronized void dropQueued(int id) {
        int kept = 0;
        for (int i = 0; i < queueLength; i++) {
            if (queue[i] != id) {
                queue[kept++] = queue[i];
            }
        }
        queueLength = kept;
    }

    /**
     * Soft key key (16, 17 or 18) delivers event too; -1 delivers nothing more.
     */
    static void setSoftKeyEvent(int key, int event) {
        softKeyEvents[key - 16] = event;
    }

    static boolean keyPressed(int id) {
        return frameEvents[id];
    }

    static int pressedMask() {
        int mask = 0;
        for (int i = 0; i < 20; i++) {
            if (frameEvents[i]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    static void setPressed(int key) {
        frameEvents[key] = true;
    }

    // ---- timers ----

    private static int[] timerPeriod = new int[16];
    private static int[] timerEvent = new int[16];
    private static long[] timerStart = new long[16];
    private static boolean[] timerRepeat = new boolean[16];
    private static boolean[] timerRunning = new boolean[16];
    private static boolean[] timerUsed = new boolean[16];
    /**
     * Time spent hidden, which the running timers are moved on by at the next frame; negative
     * while the canvas is hidden.
     */
    static long hiddenTime;
    // the scroll timers of text blocks, shared by all widgets
    static int marqueeTimer = -1;
    static int lineScrollTimer = -1;

    /**
     * Gives a free timer number, or -1 when all are taken. The timer does not run until started.
     */
    static int newTimer(int periodMs, int eventId, boolean repeat) {
        for (int t = 0; t < timerUsed.length; t++) {
            if (!timerUsed[t]) {
                timerUsed[t] = true;
                timerRunning[t] = false;
                timerPeriod[t] = periodMs;
                timerEvent[t] = eventId;
                timerRepeat[t] = repeat;
                return t;
            }
        }
        return -1;
    }

    /**
     * (Re)starts the timer from now.
     */
    static void startTimer(int t) {
        if (t >= 0) {
            timerRunning[t] = true;
            timerStart[t] = System.currentTimeMillis();
        }
    }

    /**
     * A running timer starts its countdown again; a stopped one stays stopped.
     */
    static void restartTimer(int t) {
        if (t >= 0 && timerRunning[t]) {
            timerStart[t] = System.currentTimeMillis();
        }
    }

    static void freeTimer(int t) {
        if (t >= 0) {
            timerUsed[t] = false;
            timerRunning[t] = false;
        }
    }

    static void setHiddenState(int state) {
        hiddenTime = state;
    }

    /**
     * Posts the event of each timer whose period has passed; a one-shot timer then stops.
     */
    private static void runTimers(long now) {
        long hidden = hiddenTime > 0 ? hiddenTime : 0;
        hiddenTime = 0;
        for (int t = 0; t < timerUsed.length; t++) {
            if (timerRunning[t]) {
                timerStart[t] += hidden;
                if (now - timerStart[t] >= timerPeriod[t]) {
                    timerRunning[t] = timerRepeat[t];
                    timerStart[t] = now;
                    postKey(timerEvent[t]);
                }
            }
        }
    }

    /**
     * Empties the bindings, the queue and the timers for a new screen.
     */
    static synchronized void clearAll() {
        bindings = new Vector[79];
        bindingCounts = new int[79];
        queueLength = 0;
        for (int t = 0; t < timerUsed.length; t++) {
            freeTimer(t);
        }
        marqueeTimer = -1;
        lineScrollTimer = -1;
    }

    // ---- images: /img/<id>.png, and for sprites /img/<id>.frm with their frame records ----

    static Image[] images;
    /**
     * Frame records per image. Byte 0 counts the parts; from bit 32 each part is six 10-bit fields
     * (source left, top, right, bottom, inclusive, then x and y offset) and a 4-bit transform.
     */
    static byte[][][] imageData;

    static void initImageCache() {
        images = new Image[41];
        imageData = new byte[41][][];
    }

    /**
     * A .frm file holds the frame count, then each frame as its length and its record.
     */
    static void loadImage(int id) {
        if (images[id] != null) {
            return;
        }
        try {
            images[id] = Image.createImage("/img/" + id + ".png");
            InputStream in = GameEngine.class.getResourceAsStream("/img/" + id + ".frm");
            if (in != null) {
                DataInputStream data = new DataInputStream(in);
                imageData[id] = new byte[data.readByte()][];
                for (int f = 0; f < imageData[id].length; f++) {
                    imageData[id][f] = new byte[data.readByte()];
                    data.readFully(imageData[id][f]);
                }
                data.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void releaseImage(int id) {
        images[id] = null;
        imageData[id] = null;
    }

    /**
     * dst gets src's image and frames, loading src first if needed; the mode is not used here.
     */
    static void copyImage(int src, int dst, int mode) {
        loadImage(src);
        images[dst] = images[src];
        imageData[dst] = imageData[src];
    }

    /**
     * Sprite ids: the low 16 bits are the image.
     */
    static int getSpriteIndex(int spriteId) {
        return spriteId & 0xFFFF;
    }

    /**
     * The high bits: 0 for the whole image, n for frame n counted from 1.
     */
    static int getSpriteFrame(int spriteId) {
        return spriteId >>> 16;
    }

    static int frameWidth(int image, int frame) {
        return frameExtent(imageData[image][frame], 0);
    }

    static int frameHeight(int image, int frame) {
        return frameExtent(imageData[image][frame], 10);
    }

    /**
     * The farthest edge of the frame's parts, from the offset plus the part's size on that axis.
     */
    private static int frameExtent(byte[] record, int axis) {
        int extent = 0;
        for (int part = 0, bit = 32; part < record[0]; part++, bit += 64) {
            int size = readField(10, record, bit + 20 + axis) - readField(10, record, bit + axis) + 1;
            extent = Math.max(extent, readField(10, record, bit + 40 + axis) + size);
        }
        return extent;
    }

    /**
     * Reads bits bits from bitOffset on, most significant bit first.
     */
    static int readField(int bits, byte[] bytes, int bitOffset) {
        int value = 0;
        for (int i = bitOffset; i < bitOffset + bits; i++) {
            value = value << 1 | bytes[i >> 3] >> 7 - (i & 7) & 1;
        }
        return value;
    }

    /**
     * Frame records store the Sprite transform itself (0 to 7).
     */
    static int spriteTransform(int code) {
        return code & 7;
    }

    // ---- texts, from /texts.txt, one "number=text" a line ----

    private static Hashtable texts;

    static String idToString(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = GameEngine.class.getResourceAsStream("/texts.txt");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    out.write(b);
                }
                in.close();
                String all = out.toString();
                for (int start = 0, end; start < all.length(); start = end + 1) {
                    end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (String) texts.get(new Integer(id));
    }

    static byte[] idToBytes(int id) {
        return loadBytes(idToString(id));
    }

    static byte[] loadBytes(String s) {
        return s.getBytes();
    }

    static byte[] substringBytes(byte[] b, int from, int to) {
        byte[] part = new byte[to - from];
        System.arraycopy(b, from, part, 0, part.length);
        return part;
    }

    static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    static void setCharAt(byte[] buffer, char ch, int pos) {
        buffer[pos] = (byte) ch;
    }

    // ---- fonts 1 to 4, drawn with the system fonts one character at a time ----

    private static final Font[] fonts = {null,
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    /**
     * Pixels added after every character, per font.
     */
    static byte[] charSpacing = new byte[5];
    static int colorRed = 0xC00000;
    // text and the text cursor
    static int defaultColor = 0xFFFFFF;
    static int hatchColor = 0xFF00FF;

    static int fontHeight(int f) {
        return fonts[f].getHeight();
    }

    static int textWidth(byte[] b, int f) {
        return measureRange(b, 0, b.length, f);
    }

    static int measureRange(byte[] b, int from, int to, int f) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += fonts[f].charWidth((char) (b[i] & 0xFF)) + charSpacing[f];
        }
        return width;
    }

    static void drawText(byte[] b, int x, int y, Graphics g, int f) {
        drawTextSpan(b, 0, b.length, x, y, g, f);
    }

    static void drawTextSpan(byte[] b, int from, int to, int x, int y, Graphics g, int f) {
        g.setFont(fonts[f]);
        g.setColor(defaultColor);
        for (int i = from; i < to; i++) {
            char ch = (char) (b[i] & 0xFF);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += fonts[f].charWidth(ch) + charSpacing[f];
        }
    }

    /**
     * Word wrap: the start of every line, and one entry past the last line. A line breaks before
     * the last space that fits, or inside a word wider than the whole width.
     */
    static int[] wrapLines(byte[] b, int width, int f) {
        int[] starts = new int[b.length + 1];
        int lines = 0;
        for (int start = 0; start < b.length; ) {
            starts[lines++] = start;
            int end = start;
            int space = -1;
            for (int w = 0; end < b.length && (w += measureRange(b, end, end + 1, f)) <= width; end++) {
                if (b[end] == ' ' && end > start) {
                    space = end;
                }
            }
            if (end < b.length && space > 0) {
                end = space;
            }
            start = Math.max(end, start + 1);
        }
        starts[lines++] = b.length;
        int[] result = new int[lines];
        System.arraycopy(starts, 0, result, 0, lines);
        return result;
    }

    // ---- layers ----

    static int layerCount = 5;

    static boolean isLayerVisible(int layer) {
        return GameScreen.layerMaxSlots[layer] > 0;
    }

    /**
     * The layer itself, or -1 when it has no slot entries.
     */
    static int findLayer(int layer) {
        return layer >= 0 && layer < layerCount && GameScreen.layerSlotCount[layer] > 0 ? layer : -1;
    }

    // ---- saved progress (see SaveData), music state and the rest of the engine state ----

    static boolean[] levelUnlocked = new boolean[20];
    static int[] levelStars = new int[20];
    static int[] levelScores = new int[20];
    static byte[] levelBonus = new byte[20];
    static boolean[][] levelFlags = new boolean[20][7];
    static boolean[][] levelDone = new boolean[20][4];
    static byte[] levelAttempts = new byte[20];
    static byte[] levelSlot = new byte[20];
    static byte[] levelRetries = new byte[20];
    static byte[] levelPenalty = new byte[20];
    static byte[] levelStreak = new byte[20];
    static byte[] levelStatus = new byte[20];
    static byte[] levelCount = new byte[20];
    static int currentLevel;
    static boolean firstHighScore;
    static byte[] playerName = new byte[0];
    // this host has no sound API, so nothing starts a track
    static int pendingMusic = -1;
    static int currentMusic = -1;
    static int currentMusicLoop = -1;
    /**
     * Set once an interruption has paused name entry; cleared when name entry starts again.
     */
    static boolean pausedByInterruption;
    /**
     * Shows text 33 in the bar; on for the start screen.
     */
    static boolean showStartPrompt;
    static Random random;

    static void seedRandom() {
        random = new Random(System.currentTimeMillis());
    }

    static void stopMusic() {
        pendingMusic = -1;
        currentMusic = -1;
    }

    // ---- the worker ----

    public int g_worldID;
    private int nextWorld = 24;
    private InputWidget nameField;

    static GameEngine createEngine() {
        return new GameEngine(0, 0, 176, 204);
    }

    static boolean isTransitioning() {
        return CMIDlet.worker.nextWorld != CMIDlet.worker.g_worldID;
    }

    /**
     * Only name entry pauses on an interruption.
     */
    boolean pausesOnInterruption() {
        return g_worldID == 2;
    }

    boolean canGoBack() {
        return !isTransitioning();
    }

    /**
     * '*': ends the MIDlet on the start screen and cancels elsewhere.
     */
    void requestBack() {
        if (g_worldID == 24) {
            CMIDlet.instance.destroyApp(true);
        } else {
            postKey(64);
        }
    }

    public void run() {
        SaveData.loadState();
        while (CMIDlet.state != 2) {
            GameScreen.g_blockTimer = System.currentTimeMillis();
            if (isTransitioning()) {
                enterWorld();
            }
            if (!GameScreen.hidden) {
                runTimers(GameScreen.g_blockTimer);
            }
            postKey(74);
            CMIDlet.canvas.tick();
            handleEvents();
            frameEvents = new boolean[79];
            GameScreen.g_keyInteract = false;
            CMIDlet.canvas.render(null);
            CMIDlet.canvas.flushGraphics();
            GameScreen.waitFrame(50);
        }
    }

    private void handleEvents() {
        switch (g_worldID) {
            case 24:
                if (keyPressed(44)) {
                    nextWorld = 2;
                }
                break;
            case 2:
                if (keyPressed(67)) {
                    GameScreen.setPaused(false);
                    nextWorld = 24;
                } else if (keyPressed(63)) {
                    playerName = nameField.getText();
                    SaveData.saveState();
                    nextWorld = InputWidget.loadOptions() ? 1 : SettingsScreen.loadSettings() ? 8 : 24;
                } else if (keyPressed(64)) {
                    nextWorld = 24;
                }
                break;
            case 1:
                if (keyPressed(75) && request(InputWidget.chosenOption)) {
                    return;
                }
                if (keyPressed(75) || keyPressed(76)) {
                    nextWorld = SettingsScreen.loadSettings() ? 8 : 24;
                }
                break;
            case 8:
                if (keyPressed(75) && request(SettingsScreen.lastText)) {
                    return;
                }
                if (keyPressed(75) || keyPressed(76)) {
                    nextWorld = 24;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hands the choice to the device, if there is one; true when the MIDlet had to end for it.
     */
    private static boolean request(String url) {
        try {
            if (url != null && CMIDlet.instance.platformRequest(url)) {
                CMIDlet.instance.destroyApp(true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Leaves the current world, then puts up the widgets of the next one on layer 0; the world
     * counts as entered once they are up.
     */
    private void enterWorld() {
        for (int i = 0; i < GameScreen.layerMaxSlots[0]; i++) {
            InputWidget w = GameScreen.layerObjects[0][i];
            if (w.kind >= 7) {
                w.releaseKeys();
            } else {
                w.detach();
            }
        }
        GameScreen.reset();
        showStartPrompt = nextWorld == 24;
        GameScreen.numpadNavigation = nextWorld != 2;
        GameScreen.setSoftKeys(-1, (byte) 63, -1, (byte) 64);
        switch (nextWorld) {
            case 24: {
                show(new InputWidget((short) 0, (short) 0, (short) 176, (short) 204, 0x102040));
                InputWidget name = new InputWidget((short) 0, (short) 88, (short) 176, (short) 24, -1, (byte) 3, (byte) 1, (byte) 0);
                name.setText(playerName);
                show(name);
                break;
            }
            case 2:
                pausedByInterruption = false;
                show(new InputWidget((short) 0, (short) 0, (short) 176, (short) 204, 0x102040));
                show(new InputWidget((short) 0, (short) 50, (short) 176, (short) 24, 36, (byte) 3, (byte) 1, (byte) 0));
                nameField = new InputWidget(new GameEngine(58, 88, 118, 112), (byte) 0, 16, new String(playerName).trim().getBytes(), 0, false, (byte) 0);
                nameField.setEditing(true);
                show(nameField);
                GameScreen.setSoftKeys(34, (byte) 63, 35, (byte) 64);
                break;
            case 1:
                show(new InputWidget(this, (byte) 0));
                break;
            case 8:
                show(new SettingsScreen(this));
                break;
            default:
                break;
        }
        g_worldID = nextWorld;
    }

    private static void show(InputWidget w) {
        int slot = GameScreen.layerMaxSlots[0]++;
        GameScreen.layerObjects[0][slot] = w;
        w.setSlot(slot, 0);
    }
}
