/*
 * Implements one widget class whose kind field picks its behaviour: a sprite (3), a plain or
 * gradient rectangle (4), a wrapped or marquee text block (5), a multi-tap text entry (6), or an
 * option-picking screen (7) built from the other kinds. Each constructor fixes the kind, and
 * handleKey and paint both switch on it, so a widget reacts only to the codes it bound through
 * GameEngine.bindKey and draws itself when paint is called. The option screen reads static state
 * that loadOptions fills from MIDlet application properties, so loadOptions must run before that
 * constructor; the screen reports the pick through chosenOption and a posted code. Changes queue
 * redraws through repaint, which hands the bounds and layer to GameScreen.addRegion, and
 * GameEngine timers drive cursor blinking, multi-tap commits, text scrolling and the bounce of the
 * option text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class InputWidget {
    /**
     * Positions of the options loadOptions found, used as indexes into options and into both
     * keyCodes rows; selectedPos indexes this array. In modes 0 and modeOn, one extra last element
     * holds count + 1, so with options at positions 0 and 2 the array is {0, 2, 3}.
     */
    private static int[] selectedIndexes;
    /**
     * Equal to selectedIndexes.length once loadOptions has run; moving between entries wraps
     * within this count.
     */
    private static int optionCount;
    /**
     * margin, rowSpacing and padding are fractions of the screen height set by the option-screen
     * constructor: one hundredth, one sixtieth and one twentieth, so a height of 204 gives 2, 3
     * and 10.
     */
    private int margin;
    private int rowSpacing;
    private int padding;
    /**
     * Property values by option position 0 to 2; a position whose property is missing or empty
     * stays null and is left out of selectedIndexes.
     */
    private static String[] options;
    /**
     * Result of the option screen: set to the picked value just before code 75 is posted, and
     * cleared to null before code 76 is posted.
     */
    public static String chosenOption;
    /**
     * 0 shows one entry with its image, arrows and text; 1 shows the framed empty box used when
     * there is no entry.
     */
    private int state;
    /**
     * Index into selectedIndexes of the entry on show; setState reads it to choose the layout and
     * the images to load.
     */
    private int selectedPos;
    /**
     * Text block (kind 5) holding the current entry's text; setState creates it, and paint draws
     * it clipped to secondaryRect.
     */
    private InputWidget mainItem;
    /**
     * Area the entry's text lines are planned in; setState uses it to size mainItem and to test
     * overlap with the footer strip.
     */
    private GameEngine primaryRect;
    /**
     * Clip rectangle for mainItem, so text moved by the bounce or by line scrolling stays out of
     * the image and footer areas.
     */
    private GameEngine secondaryRect;
    /**
     * fontIndex is the font of the entry text; lineHeightIndex is the footer font, whose height
     * also sets the footer strip and the line counts in setState.
     */
    private byte fontIndex = 2;
    private byte lineHeightIndex = 4;
    private static boolean initialized;
    /**
     * Two arrow sprites placed beside the entry image; paint draws them only when there is more
     * than one entry.
     */
    private InputWidget[] arrows;
    /**
     * Sprite centred at the top in state 1.
     */
    private InputWidget pageIndicator;
    private InputWidget hintItem;
    /**
     * currentItem shows the ordinary entry's image; leftDecor and rightDecor belong to the mode 0
     * extra entry; hintItem belongs to the modeOn extra entry. setState clears all four before
     * each layout.
     */
    private InputWidget currentItem;
    private InputWidget leftDecor;
    private InputWidget rightDecor;
    /**
     * Bounce timers: okCommandId holds the one-shot timer made with code 78 (the pause),
     * cancelCommandId the repeating timer made with code 77 (the one-pixel steps); -1 means no
     * timer.
     */
    private int okCommandId = -1;
    private int cancelCommandId = -1;
    /**
     * Bounce direction, flipped at each 78: false moves mainItem up one pixel per 77 tick, true
     * moves it back down.
     */
    private boolean toggled;
    private static int modeNone = 0;
    private static int modeOn = 1;
    private static int modeOff = 2;
    /**
     * Set by loadOptions: 0 and modeOn each add an extra last entry with its own layout and
     * background, while modeOff adds none. modeNone is not read here.
     */
    private static int defaultMode = 2;
    /**
     * Row 0 holds the text id for option positions 0 to 2; row 1 holds their image ids at 0 to 2,
     * followed by images that initItems loads for every screen from index 3 on.
     */
    private static int[][] keyCodes = {{1536, 1537, 1538}, {29, 30, 31, 21, 20, 15, 18, 24, 23}};
    /**
     * Ids that GameEngine.idToString turns into property names; loadOptions reads the first three,
     * one per option position.
     */
    private static int[] propertyKeys = {1583, 1584, 1585, 1586, 1587, 1588, 1589, 1590, 1595, 1598, 1597, 1596, 1591, 1593, 1594, 1592};
    /**
     * Footer texts: iconData is drawn at the left and labelData right-aligned. Code 63 is ignored
     * while iconData is null.
     */
    private byte[] iconData;
    private byte[] labelData;
    /**
     * Answer cached by loadOptions, returned on every later call.
     */
    private static boolean hasOptions;
    /**
     * Value of the property named by id 1592; it is the picked value when an extra entry is
     * confirmed, and an extra entry exists only when it is non-null.
     */
    private static String appSetting;
    public GameEngine bounds;
    boolean visible;
    boolean dirty;
    /**
     * Passed as the mode argument to GameScreen.addRegion by translate and drawAt, and set by the
     * text and sprite constructors.
     */
    byte anchor;
    byte slot;
    /**
     * Layer handed to GameScreen.addRegion with every region this widget queues.
     */
    byte layer;
    /**
     * Chooses behaviour in handleKey and paint: 3 sprite, 4 rectangle, 5 text block, 6 text entry,
     * 7 option screen. The GameEngine-only constructor leaves it 0, which both methods ignore.
     */
    byte kind;
    public boolean enabled = true;
    /**
     * Rectangle colours: a gradientColor of -1 means a plain fill of color; otherwise gradientType
     * 0 blends from color at the left edge to gradientColor at the right.
     */
    private int color;
    private int gradientColor;
    private byte gradientType = 1;
    /**
     * text holds the block's bytes as given to setText; visibleText is the marquee's truncated
     * form ending in "...", drawn while the marquee is not moving.
     */
    private byte[] text;
    private byte[] visibleText;
    private byte alignment;
    private byte fontId;
    /**
     * Pixel shift applied to every text line: 0 or negative when later lines are brought up, and
     * positive when setText centres text shorter than the box.
     */
    int scrollOffset;
    /**
     * Offsets from GameEngine.wrapLines: line i spans lineStarts[i] to lineStarts[i + 1], so the
     * array is one longer than the number of lines.
     */
    int[] lineStarts;
    /**
     * -1 no automatic scrolling, 0 marquee across one line, 1 line-by-line scrolling;
     * setScrollMode sets it and resets it to -1 when the text fits.
     */
    private byte scrollMode = -1;
    boolean scrolling;
    /**
     * Marquee direction, +1 or -1; handleKey negates it at either end of the text.
     */
    private int scrollStep = 1;
    /**
     * scrollPos and scrollEnd bound the slice of text drawn while the marquee is moving.
     */
    private int scrollPos;
    private int scrollEnd;
    /**
     * Number of lines paint draws in line mode: the whole lines that fit the box, or the line
     * count if that is smaller.
     */
    private int visibleLines;
    /**
     * imageIndex selects the entry of GameEngine.images; frameIndex -1 draws the whole image, any
     * other value a zero-based frame record.
     */
    private short imageIndex = -1;
    private short frameIndex;
    /**
     * Characters each entry key offers, in multi-tap order. handleKey reaches indexes 0 to 8 and
     * 10 only, so entries 9 and 11 are never selected.
     */
    private static final String[] keyLetters = {"1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", " .0+", "#"};
    /**
     * Timers made by setEditing: cmdOk repeats with code 48 (cursor blink) and cmdCancel fires
     * once with code 49 (end of a multi-tap); -1 means none.
     */
    private int cmdOk = -1;
    private int cmdCancel = -1;
    /**
     * Fixed-capacity character store for the entry; only the first textLength bytes are content,
     * and the entry constructor makes it 7 bytes.
     */
    private byte[] inputBuffer;
    private boolean editing = false;
    private boolean showCursor = true;
    /**
     * Number of characters in inputBuffer; getText returns exactly this many bytes.
     */
    public int textLength;
    /**
     * Defaults to 1, but the entry constructor sets 16, so that widget offers upper-case letters
     * only.
     */
    private int inputFlags = 1;
    /**
     * keyLetters index of the previous and current press, -1 for none; a repeat of lastKey cycles
     * letters instead of inserting.
     */
    private int lastKey = -1;
    private int currentKey = -1;
    /**
     * Letters the current key may produce after filtering by inputFlags; empty means the press
     * adds nothing.
     */
    private String currentLetters = "";
    private boolean cursorVisible = true;
    /**
     * Insertion point, counted in characters from the start; the character before it is the one a
     * repeat press replaces and a delete removes.
     */
    private int cursorPos = 0;
    /**
     * Position in currentLetters of the letter shown for the current multi-tap.
     */
    private int letterIndex = 0;
    /**
     * True after resetInput until a character is inserted; while true a repeated key is not
     * treated as a cycle.
     */
    private boolean firstKey = true;
    /**
     * Toggled by code 68; upper-cases the chosen letter unless flag 16 already forces upper case.
     */
    private boolean upperCase = false;

    /**
     * Builds the option screen inside bounds. selectedIndexes is read here, so loadOptions must
     * have run first. Spacing comes from the height, images and arrow sprites come from initItems,
     * and the widget opens on the first entry.
     */
    InputWidget(GameEngine bounds, byte style) {
        this.bounds = new GameEngine(bounds);
        margin = bounds.height() / 100;
        rowSpacing = bounds.height() / 60;
        padding = bounds.height() / 20;
        visible = true;
        kind = 7;
        initItems();
        selectedPos = 0;
        // selectedIndexes is empty only when modeOff found no property, so that case opens the
        // empty box of state 1 instead of an entry.
        if (selectedIndexes.length == 0 && defaultMode != 0) {
            setState(1);
        } else {
            setState(0);
        }
        // Key bindings come last, after the first layout exists.
        registerKeys();
    }

    /**
     * Loads the first entry's image (selectedPos is still 0 here) and every image from
     * keyCodes[1][3] on, then builds the two arrow sprites and the page indicator once; setState
     * later only moves them.
     */
    private void initItems() {
        if (selectedIndexes.length != 0) {
            GameEngine.loadImage(keyCodes[1][selectedIndexes[selectedPos]]);
        }
        for (int i = 3; i < keyCodes[1].length; i++) {
            GameEngine.loadImage(keyCodes[1][i]);
        }
        arrows = new InputWidget[2];
        arrows[0] = new InputWidget((short) 0, (short) 0, 65560, (byte) 0);
        arrows[1] = new InputWidget((short) 0, (short) 0, 131096, (byte) 0);
        pageIndicator = new InputWidget((short) 0, (short) 0, 65551, (byte) 0);
    }

    /**
     * True when the mode 0 extra entry is selected; loadOptions always appends that entry last, so
     * checking the last position is enough.
     */
    private boolean isLastSelected() {
        boolean z;
        return z = selectedPos == optionCount - 1 && defaultMode == 0;
    }

    /**
     * Same test for the modeOn extra entry; in modeOff neither this nor isLastSelected can be
     * true.
     */
    private boolean isLastChoice() {
        int i;
        if ((i = selectedPos == optionCount - 1 && defaultMode == modeOn ? 1 : 0) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the layout for newState. It first drops the decorations of the old layout and frees
     * both bounce timers. State 0 uses one of three layouts: the mode 0 extra entry, the modeOn
     * extra entry, or an ordinary option. State 1 lays out the empty framed box.
     */
    private void setState(int newState) {
        state = newState;
        currentItem = null;
        leftDecor = null;
        rightDecor = null;
        hintItem = null;
        cancelCommands();
        // Queued 78 and 77 codes are discarded as well, so a tick from the old layout's timers is
        // not handled against the new positions.
        GameEngine.dropQueued(78);
        GameEngine.dropQueued(77);
        switch (newState) {
            case 0:
                if (isLastSelected()) {
                    GameEngine.loadImage(21);
                    GameEngine.loadImage(20);
                    currentItem = new InputWidget((short) 0, (short) 0, 21, (byte) 0);
                    leftDecor = new InputWidget((short) 0, (short) 0, 21, (byte) 0);
                    rightDecor = new InputWidget((short) 0, (short) 0, 20, (byte) 0);
                    // i is two-thirds and i1 one sixth of the width, 117 and 29 for a width of
                    // 176. i2 centres a column of seven footer-font lines vertically, and i3 is
                    // the top of the footer strip.
                    int i = (bounds.width() << 1) / 3;
                    int i1 = bounds.width() / 3 / 2;
                    int i2 = (bounds.height() - 7 * GameEngine.fontHeight((byte) lineHeightIndex)) / 2;
                    int i3 = bounds.top + bounds.height() - GameEngine.fontHeight((byte) lineHeightIndex);
                    primaryRect = new GameEngine(i1, i2, i, i2 + 7 * GameEngine.fontHeight((byte) lineHeightIndex));
                    mainItem = new InputWidget((short) i1, (short) i2, (short) i, (short) primaryRect.height(), 1566, (byte) fontIndex, (byte) 1, (byte) 0);
                    // The arrows sit either side of rightDecor, which is centred horizontally; the
                    // arrows are at mid-height while rightDecor is near the top.
                    int i4 = (bounds.width() - rightDecor.bounds.width()) / 2;
                    int i5 = (bounds.height() - arrows[0].bounds.height()) / 2;
                    arrows[0].bounds.moveTo(i4 - arrows[0].bounds.width(), i5);
                    arrows[1].bounds.moveTo(i4 + rightDecor.bounds.width(), i5);
                    rightDecor.bounds.moveTo(i4, rowSpacing + margin);
                    // leftDecor goes to the lower right, kept clear of the footer strip by one
                    // footer line plus the spacing.
                    int i6 = bounds.width() - leftDecor.bounds.width() - rowSpacing - margin;
                    int i7 = bounds.height() - leftDecor.bounds.height() - GameEngine.fontHeight((byte) lineHeightIndex) - margin - rowSpacing;
                    leftDecor.bounds.moveTo(i6, i7);
                    secondaryRect = new GameEngine(i1, i2, i, i3);
                    // A null iconData leaves the footer's left text empty and makes handleKey
                    // ignore code 63.
                    if (appSetting == null) {
                        iconData = null;
                    } else {
                        iconData = GameEngine.idToBytes(1554);
                    }
                } else if (isLastChoice()) {
                    GameEngine.loadImage(23);
                    hintItem = new InputWidget((short) 0, (short) 0, 23, (byte) 0);
                    // The modeOn entry's text runs from one footer line below the top down to the
                    // footer, across the same two-thirds width.
                    int i = (bounds.width() << 1) / 3;
                    int i1 = bounds.width() / 3 / 2;
                    int lineHeight = GameEngine.fontHeight((byte) lineHeightIndex);
                    int i2 = bounds.bottom - GameEngine.fontHeight((byte) lineHeightIndex);
                    mainItem = new InputWidget((short) i1, (short) lineHeight, (short) i, (short) (i2 - lineHeight), 1567, (byte) fontIndex, (byte) 1, (byte) 0);
                    int i3 = bounds.width() - hintItem.bounds.width() - rowSpacing - margin;
                    int i4 = (bounds.height() - arrows[0].bounds.height()) / 2;
                    // The arrows go near the screen edges, one arrow width in from each, and the
                    // hint sits right-aligned with its bottom at seven eighths of the height.
                    arrows[0].bounds.moveTo(arrows[0].bounds.width(), i4);
                    arrows[1].bounds.moveTo(bounds.width() - 2 * arrows[0].bounds.width(), i4);
                    int i5 = bounds.height() * 7 / 8 - hintItem.bounds.height();
                    hintItem.bounds.moveTo(i3, i5);
                    secondaryRect = new GameEngine(i1, lineHeight, i, i2);
                    if (appSetting == null) {
                        iconData = null;
                    } else {
                        iconData = GameEngine.idToBytes(1554);
                    }
                    labelData = GameEngine.idToBytes(1552);
                } else {
                    int i;
                    // Ordinary option: the image comes from keyCodes[1] and the text from
                    // keyCodes[0], both at the option's position.
                    GameEngine.loadImage(i = keyCodes[1][selectedIndexes[selectedPos]]);
                    currentItem = new InputWidget((short) 0, (short) 0, i, (byte) 0);
                    // The text width i1 is the image width less 2, and i2 centres it; for a
                    // 100-pixel image at left 0 on a 176-wide screen, i1 is 98 and i2 is (176 -
                    // 98) / 2 + 2 = 41.
                    int i1 = bounds.left + currentItem.bounds.width() - 2;
                    int i2 = (bounds.width() - (i1 + bounds.left)) / 2 + 2;
                    // The text starts one image height plus spacing below the top, so it sits
                    // under the entry image.
                    int i3 = rowSpacing + currentItem.bounds.height() + margin;
                    int i4 = bounds.top + bounds.height() - GameEngine.fontHeight((byte) lineHeightIndex);
                    // i5 is the number of whole lines that fit between i3 and y 194; with i3 at 60
                    // and a 14-pixel font, (194 - 60) / 14 gives 9.
                    int i5 = (194 - i3) / GameEngine.fontHeight((byte) lineHeightIndex);
                    primaryRect = new GameEngine(i2, i3, i1, i3 + i5 * GameEngine.fontHeight((byte) lineHeightIndex));
                    int i6 = keyCodes[0][selectedIndexes[selectedPos]];
                    mainItem = new InputWidget((short) i2, (short) i3, (short) i1, (short) primaryRect.height(), i6, (byte) fontIndex, (byte) 1, (byte) 0);
                    // Line scrolling only takes hold when the text overflows its box; startScroll
                    // then starts the static line-scroll timer.
                    mainItem.setScrollMode((byte) 1);
                    mainItem.startScroll();
                    int i7 = (bounds.width() - currentItem.bounds.width()) / 2;
                    int i8 = rowSpacing + (currentItem.bounds.height() - arrows[0].bounds.height()) / 2;
                    arrows[0].bounds.moveTo(i7 - arrows[0].bounds.width(), i8);
                    arrows[1].bounds.moveTo(i7 + currentItem.bounds.width(), i8);
                    currentItem.bounds.moveTo(i7, rowSpacing);
                    GameEngine lc = new GameEngine(0, bounds.height() - GameEngine.fontHeight((byte) lineHeightIndex), bounds.width(), bounds.height());
                    secondaryRect = new GameEngine(i2, i3, i1, i4);
                    // If the planned text reaches into the footer strip, the one-shot timer with
                    // code 78 starts the bounce in handleKey. Otherwise the text is centred
                    // vertically in secondaryRect and does not move.
                    if (primaryRect.intersects(lc)) {
                        okCommandId = GameEngine.newTimer(1024, 78, false);
                        GameEngine.startTimer(okCommandId);
                    } else {
                        mainItem.bounds.offset(0, (secondaryRect.height() - mainItem.bounds.height()) / 2);
                    }
                    iconData = GameEngine.idToBytes(1553);
                }
                // Every state-0 layout, including the two extra entries, ends with the same right
                // footer text.
                labelData = GameEngine.idToBytes(1552);
                return;
            case 1: {
                // For a 176 by 204 screen at the origin, the page indicator is centred at y 10,
                // and secondaryRect becomes (22, 51, 132, 102), a 110 by 51 box.
                pageIndicator.bounds.moveTo((bounds.width() - pageIndicator.bounds.width()) / 2, padding);
                int i = bounds.left + bounds.width() * 3 / 4;
                int i1 = bounds.top + bounds.height() / 2;
                int i2 = (bounds.width() - (i - bounds.left)) / 2;
                int i3 = (bounds.height() - i1 - bounds.top) / 2;
                secondaryRect = new GameEngine(i2, i3, i, i1);
                // An empty text block in the framed box, which paint draws in state 1.
                mainItem = new InputWidget((short) i2, (short) i3, (short) secondaryRect.width(), (short) secondaryRect.height(), -1, (byte) fontIndex, (byte) 1, (byte) 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the option properties once and caches the answer in hasOptions; later calls return it
     * without reading again. It returns true when at least one entry exists, counting the extra
     * entry.
     */
    public static boolean loadOptions() {
        if (!initialized) {
            optionCount = 0;
            optionCount = 0;
            initialized = false;
            options = new String[3];
            int[] indexes = new int[3];
            int count = 0;
            for (int idx = 0; idx < 3; ++idx) {
                String appProperty = ((MIDlet) CMIDlet.instance).getAppProperty(GameEngine.idToString(propertyKeys[idx]));
                // A position counts only if its image id is positive and its property is non-null
                // and not empty; indexes keeps the counted positions in order, count of them.
                if (keyCodes[1][idx] > 0 && appProperty != null && appProperty.compareTo("") != 0) {
                    options[idx] = appProperty;
                    indexes[count] = idx;
                    ++count;
                }
            }
            // An extra entry is added only when both the property named by id 1591 and appSetting
            // are present, and the trimmed first value equals the string for id 1594 (mode 0) or
            // id 1593 (modeOn).
            String appProperty = ((MIDlet) CMIDlet.instance).getAppProperty(GameEngine.idToString(1591));
            appSetting = ((MIDlet) CMIDlet.instance).getAppProperty(GameEngine.idToString(1592));
            if (appProperty != null) {
                String value = appProperty.trim();
                String valueA = GameEngine.idToString(1594);
                String valueB = GameEngine.idToString(1593);
                if (appSetting != null) {
                    // The extra element goes after the count real ones and holds count + 1; with
                    // options at 0 and 2 this gives {0, 2, 3} and optionCount 3.
                    if (value.compareTo(valueA) == 0) {
                        defaultMode = 0;
                        (InputWidget.selectedIndexes = new int[optionCount = count + 1])[count] = optionCount;
                    } else if (value.compareTo(valueB) == 0) {
                        defaultMode = modeOn;
                        (InputWidget.selectedIndexes = new int[optionCount = count + 1])[count] = optionCount;
                    } else {
                        defaultMode = modeOff;
                        optionCount = count;
                        InputWidget.selectedIndexes = new int[count];
                    }
                } else {
                    defaultMode = modeOff;
                    optionCount = count;
                    InputWidget.selectedIndexes = new int[count];
                }
            } else {
                defaultMode = modeOff;
                optionCount = count;
                InputWidget.selectedIndexes = new int[count];
            }
            // Only the count real positions are copied to the front, so the extra last element
            // keeps its value.
            System.arraycopy(indexes, 0, InputWidget.selectedIndexes, 0, count);
            initialized = true;
            if (InputWidget.selectedIndexes != null) {
                // optionCount is set from the final array, so it includes the extra entry when
                // there is one.
                optionCount = InputWidget.selectedIndexes.length;
            }
            return hasOptions = optionCount > 0;
        }
        return hasOptions;
    }

    /**
     * Binds the codes that kind 7 handles: 14 and 15 move between entries, 63 confirms, 64 backs
     * out, and 78 and 77 come from the bounce timers.
     */
    public final void registerKeys() {
        GameEngine.bindKey(this, (byte) 63);
        GameEngine.bindKey(this, (byte) 63);
        GameEngine.bindKey(this, (byte) 64);
        GameEngine.bindKey(this, (byte) 14);
        GameEngine.bindKey(this, (byte) 15);
        GameEngine.bindKey(this, (byte) 78);
        GameEngine.bindKey(this, (byte) 77);
    }

    // Fills the rectangle with horizontal bands blending from one colour to another, from both edges inwards
    private static void drawGradient(Graphics graphics, GameEngine rect, int from, int to) {
        // half is raised by one band so the bands from the top and from the bottom meet. Each pass
        // fills a 3-pixel band below the top and one above the bottom in the same colour, so both
        // edges show from and the middle comes close to to. For a height of 40, half is 23 and the
        // last pass, at step 21, adds 21/23 of each channel difference.
        int half = rect.height() / 2 + 3;
        int dA = (to >> 24) - (from >> 24);
        int dR = (to >> 16 & 255) - (from >> 16 & 255);
        int dG = (to >> 8 & 255) - (from >> 8 & 255);
        int dB = (to & 255) - (from & 255);
        int step = 0;
        int bottom = rect.height();
        while (step < half) {
            graphics.setColor(
                    (from >> 24) + dA * step / half << 24 |
                            (from >> 16 & 255) + dR * step / half << 16 |
                            (from >> 8 & 255) + dG * step / half << 8 |
                            (from & 255) + dB * step / half);
            graphics.fillRect(rect.left, rect.top + step, rect.width(), 3);
            graphics.fillRect(rect.left, rect.top + bottom, rect.width(), 3);
            step += 3;
            bottom -= 3;
        }
    }

    /**
     * Undoes registerKeys and the option screen's allocations: it frees the bounce timers and
     * drops the sprites. For the mode 0 extra entry it releases images 20 and 21 and returns;
     * otherwise it releases the current entry's image and every image from keyCodes[1][3] on.
     */
    public void releaseKeys() {
        GameEngine.unbindKey(this, (byte) 63);
        GameEngine.unbindKey(this, (byte) 63);
        GameEngine.unbindKey(this, (byte) 64);
        GameEngine.unbindKey(this, (byte) 14);
        GameEngine.unbindKey(this, (byte) 15);
        GameEngine.unbindKey(this, (byte) 78);
        GameEngine.unbindKey(this, (byte) 77);
        cancelCommands();
        arrows = null;
        currentItem = null;
        pageIndicator = null;
        rightDecor = null;
        leftDecor = null;
        if (isLastSelected()) {
            GameEngine.releaseImage(20);
            GameEngine.releaseImage(21);
            return;
        }
        if (selectedIndexes.length != 0) {
            GameEngine.releaseImage(keyCodes[1][selectedIndexes[selectedPos]]);
        }

        for (int i = 3; i < keyCodes[1].length; i++) {
            GameEngine.releaseImage(keyCodes[1][i]);
        }
    }

    /**
     * Frees whichever bounce timers exist and marks both as -1, so a later 78 or 77 handler starts
     * from no timer.
     */
    private void cancelCommands() {
        if (okCommandId >= 0) {
            GameEngine.freeTimer(okCommandId);
            okCommandId = -1;
        }
        if (cancelCommandId >= 0) {
            GameEngine.freeTimer(cancelCommandId);
            cancelCommandId = -1;
        }
    }

    /**
     * Generic widget: kind stays 0, so handleKey and paint do nothing for it; a null rect leaves
     * bounds null.
     */
    public InputWidget(GameEngine rect) {
        if (rect != null) {
            bounds = new GameEngine(rect);
        } else {
            bounds = null;
        }
        visible = true;
        dirty = true;
    }

    /**
     * Handles a bound code according to kind. Branches that break end in the single repaint at the
     * bottom, while branches that return skip it unless they repaint on their own.
     */
    public void handleKey(byte key) {
        switch (kind) {
            case 3:
                // A sprite only marks itself dirty and queues no redraw.
                dirty = true;
                return;
            case 4:
                return;
            case 5:
                // Code 12 brings earlier lines into view by one line height, clamped so
                // scrollOffset never rises above 0.
                if (key == 12) {
                    scrollOffset += 1 * GameEngine.fontHeight((byte) fontId);
                    if (scrollOffset >= 0) {
                        scrollOffset = 0;
                    }
                    break;
                }
                // Code 13 shows later lines, clamped so the last line's bottom meets the box
                // bottom: ten 14-pixel lines in a 70-pixel box give a floor of 70 - 140 = -70.
                if (key == 13) {
                    scrollOffset -= 1 * GameEngine.fontHeight((byte) fontId);
                    if ((lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId) + scrollOffset <= bounds.height()) {
                        int b2 = bounds.height();
                        scrollOffset = b2 - (lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId);
                    }
                    break;
                }
                // Timer codes 65 (line mode) and 69 (marquee) act only while scrolling is true,
                // which startScroll sets and stopScroll clears.
                if (scrolling && (key == 65 || key == 69)) {
                    switch (scrollMode) {
                        case 0:
                            // The marquee window slides one byte per tick. With step +1 it turns
                            // once scrollEnd reaches text.length, and with step -1 once scrollPos
                            // reaches 0; the turning tick does not move the window.
                            if (scrollStep > 0 && scrollEnd == text.length || scrollStep < 0 && scrollPos == 0) {
                                scrollStep = -scrollStep;
                            } else {
                                scrollPos += scrollStep;
                                scrollEnd += scrollStep;
                            }
                            break;
                        case 1: {
                            // Line mode moves one line per tick with the same floor as code 13;
                            // once at the floor, the next tick jumps back to the first line.
                            int scrollOffset = this.scrollOffset;
                            int b2 = bounds.height();
                            if (scrollOffset == b2 - (lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId)) {
                                this.scrollOffset = 0;
                            } else {
                                this.scrollOffset -= 1 * GameEngine.fontHeight((byte) fontId);
                                if ((lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId) + this.scrollOffset <= bounds.height()) {
                                    int b3 = bounds.height();
                                    this.scrollOffset = b3 - (lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    repaint((byte) 25);
                    return;
                }
                return;
            case 6:
                // While not editing, any code only hides the cursor and clears dirty, without a
                // repaint.
                if (!editing) {
                    cursorVisible = false;
                    dirty = false;
                    return;
                }
                // Flag 16 already forces upper case, so the case toggle is ignored then.
                if (key == 68 && (inputFlags & 16) == 0) {
                    upperCase = !upperCase;
                }
                // Code 48 comes from the repeating cmdOk timer; flipping the cursor and repainting
                // on each tick makes it blink.
                if (key == 48) {
                    cursorVisible = !cursorVisible;
                    break;
                }
                // Code 49 comes from the one-shot cmdCancel timer: the multi-tap ends, so pressing
                // the same key again starts a new character.
                if (key == 49) {
                    resetInput();
                    return;
                }
                // Codes other than 14 and 19 count as character keys. The key is found by polling
                // GameEngine.keyPressed rather than from key: keyPressed(1) to keyPressed(9)
                // select keyLetters 0 to 8, keyPressed(0) selects 10, and 10 or 11 give -1.
                if (key != 14 && key != 19) {
                    currentKey = -1;
                    if (GameEngine.keyPressed(1)) {
                        currentKey = 0;
                    } else if (GameEngine.keyPressed(2)) {
                        currentKey = 1;
                    } else if (GameEngine.keyPressed(3)) {
                        currentKey = 2;
                    } else if (GameEngine.keyPressed(4)) {
                        currentKey = 3;
                    } else if (GameEngine.keyPressed(5)) {
                        currentKey = 4;
                    } else if (GameEngine.keyPressed(6)) {
                        currentKey = 5;
                    } else if (GameEngine.keyPressed(7)) {
                        currentKey = 6;
                    } else if (GameEngine.keyPressed(8)) {
                        currentKey = 7;
                    } else if (GameEngine.keyPressed(9)) {
                        currentKey = 8;
                    } else if (GameEngine.keyPressed(10)) {
                        currentKey = -1;
                    } else if (GameEngine.keyPressed(0)) {
                        currentKey = 10;
                    } else if (GameEngine.keyPressed(11)) {
                        currentKey = -1;
                    }
                    if (currentKey >= keyLetters.length) {
                        currentKey = -1;
                    }
                    if (currentKey != -1) {
                        if (currentKey == lastKey) {
                            // multi-tap: pressing the same key again cycles through its letters
                            if (currentLetters.length() > 1) {
                                // A cycle needs a character already inserted before the cursor.
                                // With "abc", the first press inserts 'a'; the next presses
                                // replace it with 'b', then 'c', then 'a' again. Each press
                                // restarts cmdCancel, so the commit delay counts from the latest
                                // press.
                                if (!firstKey) {
                                    if (cursorPos > 0) {
                                        letterIndex = (letterIndex + 1) % currentLetters.length();
                                        char charAt = currentLetters.charAt(letterIndex);
                                        if (upperCase && charAt >= 'a' && charAt <= 'z' && (inputFlags & 16) == 0) {
                                            charAt -= 32;
                                        }
                                        GameEngine.setCharAt(inputBuffer, charAt, cursorPos - 1);
                                        cursorVisible = false;
                                        GameEngine.restartTimer(cmdCancel);
                                        repaint((byte) 25);
                                        return;
                                    }
                                } else {
                                    // If firstKey is still set, the cycle starts at the first
                                    // letter and the press falls through to insert a new
                                    // character.
                                    letterIndex = 0;
                                }
                            }
                        } else {
                            // A new key with a full buffer: a one-byte buffer is emptied so the
                            // new character replaces the old one, time entry (flag 64) goes on to
                            // the overwrite path, and any other press is ignored.
                            if (textLength == inputBuffer.length) {
                                if (inputBuffer.length == 1) {
                                    dirty = true;
                                    int z = cursorPos;
                                    while (z != textLength) {
                                        inputBuffer[z - 1] = inputBuffer[z++];
                                    }
                                    --cursorPos;
                                    --textLength;
                                } else if ((inputFlags & 64) == 0) {
                                    return;
                                }
                            }
                            int keyIndex = currentKey;
                            String s = "";
                            String s1;
                            if (keyIndex == -1) {
                                s1 = "";
                            } else {
                                int length;
                                if ((length = keyLetters[keyIndex].length()) == 0) {
                                    s1 = "";
                                } else {
                                    // inputFlags bits: 1 lowercase, 2 digits, 4 space, 8 dot, 16 uppercase,
                                    // 32 leading plus, 64 time entry (HH:MM)
                                    for (int i = 0; i < length; i++) {
                                        char charAt = keyLetters[keyIndex].charAt(i);
                                        if ((inputFlags & 1) != 0 && charAt >= 'a' && charAt <= 'z') {
                                            s = new StringBuffer().append(s).append(charAt).toString();
                                        }
                                        if (charAt == ' ' && (inputFlags & 4) != 0) {
                                            s = new StringBuffer().append(s).append(charAt).toString();
                                        }
                                        // '0' is offered only away from the first position, so
                                        // digit entry cannot start with zero.
                                        if ((inputFlags & 2) != 0
                                                && (charAt > '0' && charAt <= '9' || charAt == '0' && cursorPos != 0)) {
                                            s = new StringBuffer().append(s).append(charAt).toString();
                                        }
                                        if ((inputFlags & 8) != 0 && charAt == '.') {
                                            s = new StringBuffer().append(s).append(charAt).toString();
                                        }
                                        // '+' is offered only into an empty buffer, so it can only
                                        // lead the text.
                                        if ((inputFlags & 32) != 0 && charAt == '+' && textLength == 0) {
                                            s = new StringBuffer().append(s).append(charAt).toString();
                                        }
                                        // Flag 16 adds the upper-case form of each letter; in the
                                        // entry constructor's setting this is the only source of
                                        // candidates.
                                        if ((inputFlags & 16) != 0 && charAt >= 'a' && charAt <= 'z') {
                                            s = new StringBuffer().append(s).append((char) (charAt - 32)).toString();
                                        }
                                        // Time entry keeps at most one candidate, valid for
                                        // cursorPos: the first hour digit 0 to 2, the second at
                                        // most 3 after a '2', the first minute digit 0 to 5 and
                                        // the last any digit. Position 2, the separator, accepts
                                        // nothing. After '2', "tuv8" offers nothing and "def3"
                                        // offers '3'.
                                        if ((inputFlags & 64) != 0 && s != "") {
                                            char charAt1 = s.charAt(0);
                                            s = "";
                                            switch (cursorPos) {
                                                case 0:
                                                    if (charAt1 == '0' || charAt1 == '1' || charAt1 == '2') {
                                                        s = new StringBuffer().append(s).append(charAt1).toString();
                                                    }
                                                    break;
                                                case 1:
                                                    if (inputBuffer[0] != '2') {
                                                        s = new StringBuffer().append(s).append(charAt1).toString();
                                                    } else if (charAt1 <= '3') {
                                                        s = new StringBuffer().append(s).append(charAt1).toString();
                                                    }
                                                    break;
                                                case 3:
                                                    if (charAt1 <= '5') {
                                                        s = new StringBuffer().append(s).append(charAt1).toString();
                                                    }
                                                    break;
                                                case 4:
                                                    s = new StringBuffer().append(s).append(charAt1).toString();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    s1 = s;
                                }
                            }
                            // A new key replaces the candidates and starts at the first of them;
                            // if none survive, nothing is inserted.
                            currentLetters = s1;
                            lastKey = currentKey;
                            letterIndex = 0;
                        }

                        // Insert path: builds a new buffer with the first candidate at the cursor
                        // and the rest shifted one place right. The byte pushed off the end lies
                        // past textLength, since there was room. A leading space is refused. Both
                        // timers restart, so the blink and the commit delay count from this press.
                        if (textLength < inputBuffer.length && currentLetters.length() > 0) {
                            byte[] bs = new byte[inputBuffer.length];
                            System.arraycopy(inputBuffer, 0, bs, 0, cursorPos);
                            char charAt = currentLetters.charAt(0);
                            if (upperCase && charAt >= 'a' && charAt <= 'z' && (inputFlags & 16) == 0) {
                                charAt -= 32;
                            }
                            if (charAt == ' ' && cursorPos == 0) {
                                return;
                            }
                            GameEngine.setCharAt(bs, charAt, cursorPos);
                            System.arraycopy(inputBuffer, cursorPos, bs, cursorPos + 1, inputBuffer.length - (cursorPos + 1));
                            ++textLength;
                            inputBuffer = bs;
                            GameEngine.startTimer(cmdCancel);
                            firstKey = false;
                            GameEngine.startTimer(cmdOk);
                            cursorVisible = false;
                            ++cursorPos;
                            break;
                        }
                        // Time entry with no room to insert overwrites the digit at the cursor
                        // instead.
                        if ((inputFlags & 64) != 0 && cursorPos != inputBuffer.length && currentLetters != "") {
                            char charAt = currentLetters.charAt(0);
                            GameEngine.setCharAt(inputBuffer, charAt, cursorPos);
                            GameEngine.startTimer(cmdCancel);
                            firstKey = false;
                            GameEngine.startTimer(cmdOk);
                            cursorVisible = false;
                            ++cursorPos;
                            // skip the separator between hours and minutes
                            if (cursorPos == 2) {
                                ++cursorPos;
                            }
                            break;
                        }
                    }
                    return;
                }
                // Codes 14 and 19 delete the character before the cursor.
                dirty = true;
                if (cursorPos > 0) {
                    // In time entry the digit is blanked rather than removed, so the layout stays
                    // fixed; from cursor 3 the blank goes to position 1 and the cursor jumps back
                    // over the separator to 1.
                    if ((inputFlags & 64) != 0) {
                        if (cursorPos == 3) {
                            inputBuffer[cursorPos - 2] = ' ';
                            cursorPos = 1;
                        } else {
                            inputBuffer[cursorPos - 1] = ' ';
                            --cursorPos;
                        }
                        resetInput();
                        return;
                    }
                    // When none of lower-case letters, digits or upper-case letters is allowed,
                    // nothing is deleted.
                    if ((inputFlags & 1) == 0 && (inputFlags & 2) == 0 && (inputFlags & 16) == 0) {
                        return;
                    }
                    // Later characters shift one place left over the deleted one; from cursor 2 in
                    // "ABC", the text becomes "AC" with the cursor at 1.
                    int z = cursorPos;
                    while (z != textLength) {
                        inputBuffer[z - 1] = inputBuffer[z++];
                    }
                    --cursorPos;
                    --textLength;
                    resetInput();
                    return;
                }
                // At the start of the text there is nothing to delete, so only the multi-tap is
                // ended.
                resetInput();
                return;
            case 7: {
                byte code = key;
                InputWidget self = this;
                // Code 14 selects the previous entry and wraps from the first to the last. The
                // outgoing entry's images are released first, because setState(0) loads the new
                // ones. With one entry, or in state 1, it does nothing.
                if (code == 14) {
                    if (optionCount > 1 && self.state == 0) {
                        if (self.isLastSelected()) {
                            GameEngine.releaseImage(20);
                            GameEngine.releaseImage(21);
                        } else {
                            GameEngine.releaseImage(keyCodes[1][selectedIndexes[self.selectedPos]]);
                        }
                        --self.selectedPos;
                        if (self.selectedPos < 0) {
                            self.selectedPos = optionCount - 1;
                        }
                        self.setState(0);
                    }
                } else if (code == 15) {
                    if (optionCount > 1 && self.state == 0) {
                        if (self.isLastSelected()) {
                            GameEngine.releaseImage(20);
                            GameEngine.releaseImage(21);
                        } else {
                            GameEngine.releaseImage(keyCodes[1][selectedIndexes[self.selectedPos]]);
                        }
                        ++self.selectedPos;
                        if (self.selectedPos >= optionCount) {
                            self.selectedPos = 0;
                        }
                        self.setState(0);
                    }
                } else if (code == 63 && self.iconData != null) {
                    switch (self.state) {
                        case 0:
                            chosenOption = !self.isLastSelected() && !self.isLastChoice() ? options[selectedIndexes[self.selectedPos]] : appSetting;
                            GameEngine.postKey(75);
                            break;
                        default:
                            break;
                    }
                } else if (code == 64) {
                    chosenOption = null;
                    switch (self.state) {
                        case 0:
                            GameEngine.postKey(76);
                            break;
                        case 1:
                            if (selectedIndexes.length != 0) {
                                self.setState(0);
                                break;
                            }
                            GameEngine.postKey(76);
                            break;
                        default:
                            break;
                    }
                } else if (code == 78) {
                    GameEngine.freeTimer(self.okCommandId);
                    self.okCommandId = -1;
                    if (self.cancelCommandId < 0) {
                        self.cancelCommandId = GameEngine.newTimer(128, 77, true);
                        GameEngine.startTimer(self.cancelCommandId);
                    }
                    self.toggled = !self.toggled;
                } else if (code == 77) {
                    if (!self.toggled && self.secondaryRect.top - self.mainItem.bounds.top >= GameEngine.fontHeight((byte) self.lineHeightIndex)
                            || self.toggled && self.secondaryRect.top - self.mainItem.bounds.top <= 0) {
                        if (self.okCommandId < 0) {
                            self.okCommandId = GameEngine.newTimer(1024, 78, false);
                            GameEngine.startTimer(self.okCommandId);
                            GameEngine.freeTimer(self.cancelCommandId);
                            self.cancelCommandId = -1;
                        }
                    } else if (self.toggled) {
                        self.mainItem.bounds.offset(0, 1);
                    } else if (!self.toggled) {
                        self.mainItem.bounds.offset(0, -1);
                    }
                }
                repaint((byte) 25);
                return;
            }
            default:
                return;
        }
        repaint((byte) 25);
    }

    /**
     * The old area is queued before the move and the new one after, so both the uncovered and the
     * covered pixels are redrawn; the second queue uses anchor as its mode.
     */
    public final void translate(int dx, int dy) {
        repaint((byte) 25);
        bounds.offset(dx, dy);
        dirty = true;
        repaint(anchor);
    }

    /**
     * Queues the area at the old position, moves, then queues the new position.
     */
    public final void setPosition(int x, int y) {
        repaint((byte) 25);
        bounds.moveTo(x, y);
        dirty = true;
        repaint((byte) 25);
    }

    /**
     * Same pattern as setPosition, for a change of size.
     */
    public final void resize(int w, int h) {
        repaint((byte) 25);
        bounds.setDimensions(w, h);
        dirty = true;
        repaint((byte) 25);
    }

    /**
     * Showing also sets GameScreen.cmdRepaint; hiding repaints while the widget is still visible.
     */
    public final void setVisible(boolean shown) {
        if (shown) {
            if (!visible) {
                dirty = true;
                GameScreen.cmdRepaint = true;
                visible = true;
            }
        } else {
            if (visible) {
                repaint((byte) 25);
                visible = false;
            }
        }
    }

    /**
     * A widget lying wholly outside the 176 by 204 area at the origin queues nothing and stays
     * unmarked; otherwise a rectangle built from its bounds goes to GameScreen.addRegion with the
     * widget's layer.
     */
    public final void repaint(byte mode) {
        if (!bounds.intersectsArea(0, 0, 176, 204)) {
            return;
        }
        dirty = true;
        GameScreen.addRegion(new GameEngine(bounds), layer, mode);
    }

    /**
     * Queues the given rectangle, not the bounds, and only when the two overlap.
     */
    public final void drawAt(GameEngine rect) {
        GameEngine rect1;
        if (!(rect1 = new GameEngine(rect)).intersects(bounds)) {
            return;
        }
        GameScreen.addRegion(rect1, layer, anchor);
    }


    /**
     * Both values are narrowed to bytes; the repaint queues the widget under its new layer.
     */
    public final void setSlot(int slot, int layer) {
        this.slot = (byte) slot;
        this.layer = (byte) layer;
        repaint((byte) 25);
    }

    /**
     * Does nothing when hidden; otherwise it clips to bounds, and to clip as well when one is
     * given, before drawing by kind.
     */
    public void paint(Graphics graphics, GameEngine clip) {
        if (!visible) {
            return;
        }
        if (clip == null) {
            graphics.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
        } else {
            graphics.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
            graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
        }
        switch (kind) {
            case 3:
                // Any failure inside, such as an image slot that was never loaded, leaves the
                // sprite undrawn without breaking the paint pass.
                try {
                    // frameIndex -1 draws the whole image with its top-left corner at the top-left
                    // of bounds; anchor 20 is TOP | LEFT in MIDP Graphics.
                    if (frameIndex == -1) {
                        graphics.drawRegion(GameEngine.images[imageIndex], 0, 0, GameEngine.images[imageIndex].getWidth(), GameEngine.images[imageIndex].getHeight(), 0, bounds.left, bounds.top, 20);
                    } else {
                        byte[] bs;
                        // Frame record layout: the first byte counts the parts, and fields are
                        // read from offset 32 on. Each part is six 10-wide fields and one 4-wide
                        // field, 64 in all. a1,a2 and a3,a4 are the inclusive corners of the
                        // source region, hence the +1 in width and height. a5,a6 are the offset
                        // from the top-left of bounds, and a7 goes through spriteTransform to become
                        // the drawRegion transform.
                        byte count = (bs = GameEngine.imageData[imageIndex][frameIndex])[0];
                        int i = 32;
                        for (int i1 = 0; i1 < count; ++i1) {
                            int a1 = GameEngine.readField(10, bs, i);
                            i += 10;
                            int a2 = GameEngine.readField(10, bs, i);
                            i += 10;
                            int a3 = GameEngine.readField(10, bs, i);
                            i += 10;
                            int a4 = GameEngine.readField(10, bs, i);
                            i += 10;
                            int a5 = GameEngine.readField(10, bs, i);
                            i += 10;
                            int a6 = GameEngine.readField(10, bs, i);
                            i += 10;
                            int a7 = GameEngine.readField(4, bs, i);
                            i += 4;
                            try {
                                int d1 = GameEngine.spriteTransform(a7);
                                graphics.drawRegion(GameEngine.images[imageIndex], a1, a2, a3 - a1 + 1, a4 - a2 + 1, d1, bounds.left + a5, bounds.top + a6, 20);
                            } catch (Exception e1) {
                            }
                        }
                    }

                } catch (Throwable e1) {
                }
                return;
            case 4: {
                int i;
                // The hatchColor value draws black diagonal hatching, with lines 2 px apart,
                // instead of a fill.
                if (GameEngine.hatchColor == color) {
                    graphics.setColor(0);
                    int b1 = bounds.height();

                    // Lines start one height left of bounds and run at 45 degrees, so the
                    // lower-left corner is covered too; the clip trims what falls outside.
                    for (i = bounds.left - b1; i < bounds.right; i += 2) {
                        graphics.drawLine(i, bounds.top, i + b1, bounds.bottom);
                    }
                } else if (gradientColor == -1) {
                    graphics.setColor(color);
                    // With the sign bit set, the seven bits below it give the corner arc of a
                    // filled rounded rectangle; a top byte of 0x88 gives an arc of 8.
                    if ((color & Integer.MIN_VALUE) != 0) {
                        graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                        i = (color & 2130706432) >> 24;
                        graphics.fillRoundRect(bounds.left, bounds.top, bounds.width(), bounds.height(), i, i);
                    } else if ((color & 1879048192) != 0) {
                        graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                        graphics.drawRect(bounds.left, bounds.top, bounds.width(), bounds.height());
                    } else {
                        graphics.fillRect(bounds.left, bounds.top, bounds.width(), bounds.height());
                    }
                } else if (gradientType == 0) {
                    i = (gradientColor >> 24) - (color >> 24);
                    int i1 = (gradientColor >> 16 & 255) - (color >> 16 & 255);
                    int i2 = (gradientColor >> 8 & 255) - (color >> 8 & 255);
                    int i3 = (gradientColor & 255) - (color & 255);
                    int width = bounds.width();
                    for (int i4 = 0; i4 < width; ++i4) {
                        graphics.setColor(
                                (color >> 24) + i * i4 / width << 24 |
                                        (color >> 16 & 255) + i1 * i4 / width << 16 |
                                        (color >> 8 & 255) + i2 * i4 / width << 8 |
                                        (color & 255) + i3 * i4 / width
                        );

                        graphics.drawLine(bounds.left + i4, bounds.top, bounds.left + i4, bounds.top + bounds.height());
                    }
                }
                return;
            }
            case 5: {
                if (text == null) {
                    return;
                }
                // The marquee draws the truncated text while still and the moving slice while
                // scrolling.
                if (scrollMode == 0) {
                    if (!scrolling) {
                        GameEngine.drawTextSpan(visibleText, 0, visibleText.length, bounds.left, bounds.top, graphics, fontId);
                    } else {
                        GameEngine.drawTextSpan(text, scrollPos, scrollEnd, bounds.left, bounds.top, graphics, fontId);
                    }
                    return;
                }
                int i = 0;
                int lineHeight = GameEngine.fontHeight((byte) fontId);
                int i1;
                int i2 = (i1 = scrollOffset >= 0 ? 0 : -scrollOffset / lineHeight) + visibleLines;

                for (int i3 = i1; i3 < i2; ++i3) {
                    int i4 = lineStarts[i3];
                    int i5 = lineStarts[i3 + 1];
                    // Spaces (byte 32) are trimmed at both ends, so centred and right-aligned
                    // lines are measured without wrap padding.
                    while (i4 < i5 && text[i4] == 32) {
                        ++i4;
                    }
                    while (text[i5 - 1] == 32 && i5 > i4) {
                        --i5;
                    }
                    // Alignment 1 centres the line by shifting it half the spare width; alignment
                    // 2 shifts it by the full spare width.
                    if (alignment == 1) {
                        i = bounds.width() - GameEngine.measureRange(text, i4, i5, (byte) fontId) >> 1;
                        GameEngine.drawTextSpan(text, i4, i5, bounds.left + i, bounds.top + scrollOffset + GameEngine.fontHeight((byte) fontId) * i3, graphics, fontId);
                    } else if (alignment == 0) {
                        GameEngine.drawTextSpan(text, i4, i5, bounds.left, bounds.top + scrollOffset + GameEngine.fontHeight((byte) fontId) * i3, graphics, fontId);
                    } else if (alignment == 2) {
                        i = bounds.width() - GameEngine.measureRange(text, i4, i5, (byte) fontId);
                        GameEngine.drawTextSpan(text, i4, i5, bounds.left + i, bounds.top + scrollOffset + GameEngine.fontHeight((byte) fontId) * i3, graphics, fontId);
                    } else if (alignment == 3) {
                        // justified: widen character spacing until the line fills the width
                        byte saved = GameEngine.charSpacing[fontId];
                        int a1 = GameEngine.measureRange(text, lineStarts[i3], lineStarts[i3 + 1], (byte) fontId);
                        // Only lines wider than three quarters of the box are stretched. Spacing
                        // rises one step after each measurement until a measurement reaches the
                        // box width. Lowering it by 2 then leaves the last spacing whose measured
                        // width stayed below the box.
                        if (a1 > bounds.width() * 3 >> 2) {
                            while (a1 < bounds.width()) {
                                a1 = GameEngine.measureRange(text, lineStarts[i3], lineStarts[i3 + 1], (byte) fontId);
                                ++GameEngine.charSpacing[fontId];
                            }
                            GameEngine.charSpacing[fontId] -= 2;
                        }
                        // A line that starts with a space skips it, so the justified text begins
                        // flush with the left edge.
                        int i6 = text[lineStarts[i3]] == 32 ? 1 : 0;
                        GameEngine.drawTextSpan(text, lineStarts[i3] + i6, lineStarts[i3 + 1], bounds.left + i, bounds.top + scrollOffset + GameEngine.fontHeight((byte) fontId) * i3, graphics, fontId);
                        // charSpacing is shared per font, so the saved value is put back for other
                        // text that uses the same font.
                        GameEngine.charSpacing[fontId] = saved;
                    }
                }
                return;
            }
            case 6: {
                int i;
                // i is the text's left edge, centred when alignment is 1; i1 adds the width of the
                // characters before the cursor, giving the cursor's x.
                int i1 = (i = bounds.left + (alignment == 1 ? bounds.width() - GameEngine.measureRange(inputBuffer, 0, textLength, (byte) fontId) >> 1 : 0)) + GameEngine.measureRange(inputBuffer, 0, cursorPos, (byte) fontId);
                // Centres one font line vertically in the box.
                int i2 = bounds.height() - GameEngine.fontHeight((byte) fontId) >> 1;
                GameEngine.drawTextSpan(inputBuffer, 0, textLength, i, bounds.top + i2, graphics, fontId);
                // The cursor is a 2-pixel bar one font line high, shown only while the blink state
                // and showCursor are both on.
                if (cursorVisible && showCursor) {
                    graphics.setColor(GameEngine.defaultColor);
                    graphics.fillRect(i1, bounds.top, 2, GameEngine.fontHeight((byte) fontId));
                }
                dirty = false;
                return;
            }
            case 7: {
                Graphics graphics1 = graphics;
                InputWidget self = this;
                // The background depends on the entry: one gradient for the modeOn entry, solid
                // black for the mode 0 entry, and another gradient for ordinary options.
                if (isLastChoice()) {
                    drawGradient(graphics1, self.bounds, 9961480, 14811648);
                } else if (self.isLastSelected()) {
                    graphics1.setColor(0);
                    graphics1.fillRect(self.bounds.left, self.bounds.top, self.bounds.width(), self.bounds.height());
                } else {
                    drawGradient(graphics1, self.bounds, 7152643, 13321216);
                }
                switch (self.state) {
                    case 0:
                        // Arrows appear only when there is somewhere to move.
                        if (optionCount > 1) {
                            self.arrows[0].paint(graphics1, self.arrows[0].bounds);
                            self.arrows[1].paint(graphics1, self.arrows[1].bounds);
                        }
                        if (self.isLastSelected()) {
                            self.leftDecor.paint(graphics1, self.leftDecor.bounds);
                            self.rightDecor.paint(graphics1, self.rightDecor.bounds);
                            break;
                        }
                        if (self.isLastChoice()) {
                            self.hintItem.paint(graphics1, self.hintItem.bounds);
                            break;
                        }
                        self.currentItem.paint(graphics1, self.currentItem.bounds);
                        break;
                    case 1: {
                        self.pageIndicator.paint(graphics1, self.pageIndicator.bounds);
                        // The white frame grows by one pixel on every side per pass, margin passes
                        // in all, so a margin of 2 gives a 2-pixel border before the box is
                        // filled.
                        GameEngine rect1 = new GameEngine(self.mainItem.bounds);
                        for (int i = 0; i < self.margin; i++) {
                            rect1.grow(2, 2);
                            rect1.offset(-1, -1);
                            graphics1.setColor(16777215);
                            graphics1.setClip(rect1.left, rect1.top, rect1.width(), rect1.height());
                            graphics1.fillRect(rect1.left, rect1.top, rect1.width(), rect1.height());
                        }
                        graphics1.setColor(7152643);
                        graphics1.setClip(self.mainItem.bounds.left, self.mainItem.bounds.top, self.mainItem.bounds.width(), self.mainItem.bounds.height());
                        graphics1.fillRect(self.mainItem.bounds.left, self.mainItem.bounds.top, self.mainItem.bounds.width(), self.mainItem.bounds.height());
                        break;
                    }
                    default:
                        break;
                }

                // The current clip is saved as a rectangle (right and bottom are edges, not sizes)
                // and restored after mainItem is painted inside secondaryRect.
                GameEngine rect1 = new GameEngine(graphics1.getClipX(), graphics1.getClipY(), graphics1.getClipX() + graphics1.getClipWidth(), graphics1.getClipY() + graphics1.getClipHeight());
                graphics1.setClip(self.secondaryRect.left, self.secondaryRect.top, self.secondaryRect.width(), self.secondaryRect.height());
                self.mainItem.paint(graphics1, self.mainItem.bounds);
                graphics1.setClip(rect1.left, rect1.top, rect1.width(), rect1.height());
                // The footer is a black strip one footer line tall across the bottom, with
                // iconData at its left and labelData right-aligned.
                GameEngine rect2 = new GameEngine(0, self.bounds.height() - GameEngine.fontHeight((byte) self.lineHeightIndex), self.bounds.right, self.bounds.height());
                graphics1.setColor(0);
                graphics1.setClip(rect2.left, rect2.top, rect2.width(), rect2.height());
                graphics1.fillRect(rect2.left, rect2.top, rect2.width(), rect2.height());
                if (self.iconData != null) {
                    GameEngine.drawText(self.iconData, 0, rect2.top, graphics1, self.lineHeightIndex);
                }
                if (self.labelData != null) {
                    GameEngine.drawText(self.labelData, rect2.width() - GameEngine.textWidth(self.labelData, self.lineHeightIndex), rect2.top, graphics1, self.lineHeightIndex);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Plain filled rectangle: gradientColor -1 selects the single-colour branch of paint.
     */
    public InputWidget(short x, short y, short w, short h, int color) {
        this.bounds = new GameEngine(x, y, w + x, h + y);
        this.color = color;
        gradientColor = -1;
        kind = 4;
        visible = true;
        dirty = true;
    }

    /**
     * Always selects the left-to-right gradient from color to gradientColor.
     */
    public final void setGradient(int color, int gradientColor, byte type) {
        this.color = color;
        this.gradientColor = gradientColor;
        gradientType = 0;
        repaint((byte) 25);
    }

    /**
     * Returns the rectangle to a single colour by clearing the gradient.
     */
    public final void setColor(int color) {
        this.color = color;
        gradientColor = -1;
        repaint((byte) 25);
    }

    /**
     * Only rectangle widgets change; for any other kind the call is ignored.
     */
    public final void setBounds(short x, short y, short w, short h, int color) {
        switch (kind) {
            case 4:
                bounds = new GameEngine(x, y, w + x, h + y);
                this.color = color;
                gradientColor = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Text block whose content is looked up from imageId, a text id. fontId is stored before
     * setImage because setText wraps lines with it. An id of -1 leaves text null, so paint draws
     * nothing until setText.
     */
    public InputWidget(short x, short y, short w, short h, int imageId, byte fontId, byte alignment, byte anchor) {
        this.bounds = new GameEngine(x, y, x + w, y + h);
        this.fontId = fontId;
        this.alignment = alignment;
        if (imageId != -1) {
            setImage(imageId);
        }
        this.anchor = anchor;
        kind = 5;
        visible = true;
        dirty = true;
    }

    /**
     * -1 gives empty text; any other id is turned into bytes by GameEngine.idToBytes.
     */
    public final void setImage(int imageId) {
        if (imageId == -1) {
            setText(new byte[0]);
            return;
        }
        setText(GameEngine.idToBytes(imageId));
    }

    /**
     * Stores the text, wraps it to the box width, and resets scrolling, then binds codes 12 and 13
     * again only if the lines overflow. Bounds and fontId must be set first, since both shape the
     * wrap and the fit.
     */
    public final void setText(byte[] bs) {
        text = new byte[bs.length];
        System.arraycopy(bs, 0, text, 0, bs.length);
        lineStarts = GameEngine.wrapLines(bs, bounds.width(), fontId);
        scrollOffset = 0;
        GameEngine.unbindKey(this, (byte) 12);
        GameEngine.unbindKey(this, (byte) 13);
        int i;
        // i is the number of whole lines that fit and i1 their height: a 100-pixel box with a
        // 14-pixel font gives 7 and 98, and bounds moves down by half the 2 spare pixels, which is
        // 1.
        int i1 = (i = bounds.height() / GameEngine.fontHeight((byte) fontId)) * GameEngine.fontHeight((byte) fontId);
        visibleLines = i < lineStarts.length - 1 ? i : lineStarts.length - 1;
        bounds.offset(0, bounds.height() - i1 >> 1);
        // Without a scroll mode, the height shrinks to whole lines so no partial line shows.
        if (scrollMode == -1) {
            bounds.setDimensions(-1, i1);
        }
        if ((lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId) > bounds.height()) {
            GameEngine.bindKey(this, (byte) 12);
            GameEngine.bindKey(this, (byte) 13);
        } else {
            // Text that fits is centred through scrollOffset: 3 lines of 14 in a 98-pixel box give
            // (98 - 42) / 2 = 28.
            if (!needsScroll()) {
                int b1 = bounds.height();
                scrollOffset = b1 - (lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId) >> 1;
            }
        }
        if (needsScroll()) {
            InputWidget other = this;
        }
        repaint((byte) 25);
    }

    public final void setFont(byte fontId) {
        this.fontId = fontId;
        repaint((byte) 25);
    }

    /**
     * Relies on setText having run; lineStarts is null before that.
     */
    public final int getLineCount() {
        return lineStarts.length - 1;
    }

    /**
     * True only when the wrapped lines are taller than the box; false before any text is set.
     */
    private boolean needsScroll() {
        if (lineStarts == null) {
            return false;
        }
        int b1 = bounds.height();
        if (b1 < (lineStarts.length - 1) * GameEngine.fontHeight((byte) fontId)) {
            return true;
        }
        return false;
    }

    /**
     * Must follow setText, since it reads text and lineStarts. When the text already fits, the
     * mode becomes -1 and no key is bound. Otherwise manual codes 12 and 13 give way to the timer
     * code: 69 for the marquee, 65 for line mode.
     */
    public final void setScrollMode(byte mode) {
        switch (mode) {
            case 0:
                scrollPos = 0;
                scrollEnd = text.length - 1;
                visibleText = GameEngine.concatBytes(GameEngine.substringBytes(text, scrollPos, scrollEnd), GameEngine.loadBytes("..."));
                // Text narrower than the box needs no marquee, and visibleText then holds all but
                // the last byte plus "...".
                if (GameEngine.textWidth(text, fontId) <= bounds.width()) {
                    scrollMode = -1;
                    return;
                }
                scrollStep = 1;
                scrollPos = 0;
                scrollEnd = 1;
                // The still view grows one byte at a time while the slice plus "..." is narrower
                // than the box.
                while (scrollEnd < text.length - 1 && bounds.width() > GameEngine.textWidth(GameEngine.substringBytes(text, scrollPos, scrollEnd + 1), (byte) fontId) + GameEngine.textWidth(GameEngine.loadBytes("..."), (byte) fontId)) {
                    ++scrollEnd;
                }
                visibleText = GameEngine.concatBytes(GameEngine.substringBytes(text, scrollPos, scrollEnd), GameEngine.loadBytes("..."));
                break;
            case 1: {
                int b1 = bounds.height();
                int lineHeight = GameEngine.fontHeight((byte) fontId);
                // Line mode is dropped when every line fits the box height.
                if (b1 >= lineHeight * (lineStarts.length - 1)) {
                    scrollMode = -1;
                    return;
                }
                break;
            }
            default:
                break;
        }
        scrollMode = (byte) mode;
        scrolling = false;
        GameEngine.unbindKey(this, (byte) 12);
        GameEngine.unbindKey(this, (byte) 13);
        GameEngine.bindKey(this, (byte) (mode == 0 ? 69 : 65));
    }

    /**
     * Both scroll timers are static, so starting replaces the timer of whichever widget started
     * before.
     */
    public final void startScroll() {
        if (scrollMode == -1) {
            return;
        }
        scrolling = true;
        switch (scrollMode) {
            case 0:
                // The marquee timer repeats with code 69 at period 500, and the line timer below
                // with code 65 at period 2100, matching the codes setScrollMode binds.
                if (GameEngine.marqueeTimer != -1) {
                    GameEngine.freeTimer(GameEngine.marqueeTimer);
                }
                GameEngine.startTimer(GameEngine.marqueeTimer = GameEngine.newTimer(500, 69, true));
                return;
            case 1:
                if (GameEngine.lineScrollTimer != -1) {
                    GameEngine.freeTimer(GameEngine.lineScrollTimer);
                }
                GameEngine.startTimer(GameEngine.lineScrollTimer = GameEngine.newTimer(2100, 65, true));
                break;
            default:
                break;
        }
    }

    /**
     * Resets the view to its starting position and frees both static scroll timers whatever this
     * widget's mode, which also stops scrolling started by any other widget.
     */
    public final void stopScroll() {
        if (scrollMode == -1) {
            return;
        }
        scrolling = false;
        switch (scrollMode) {
            case 0:
                scrollPos = 0;
                // The still marquee slice is visibleText without its three dots.
                scrollEnd = visibleText.length - "...".length();
                break;
            case 1:
                scrollOffset = 0;
                break;
            default:
                break;
        }
        if (GameEngine.marqueeTimer != -1) {
            GameEngine.freeTimer(GameEngine.marqueeTimer);
            GameEngine.marqueeTimer = -1;
        }
        if (GameEngine.lineScrollTimer != -1) {
            GameEngine.freeTimer(GameEngine.lineScrollTimer);
            GameEngine.lineScrollTimer = -1;
        }
    }

    /**
     * Turns the widget into a text block with new bounds, font and alignment, leaving text
     * untouched and scrolling off.
     */
    public final void setSize(short x, short y, short w, short h, int imageId, byte fontId, byte alignment, byte anchor) {
        bounds = new GameEngine(x, y, x + w, y + h);
        this.fontId = fontId;
        this.alignment = alignment;
        scrollMode = -1;
        this.anchor = anchor;
        kind = 5;
    }

    /**
     * Empty sprite with zero-size bounds and no image; setSprite or setFrame gives it content.
     */
    public InputWidget() {
        bounds = new GameEngine(0, 0, 0, 0);
        imageIndex = -1;
        frameIndex = -1;
        anchor = 0;
        kind = 3;
        visible = true;
        dirty = true;
    }

    /**
     * Bounds start at the full image size. getSpriteFrame returns 0 for the whole image and counts
     * frames from 1 otherwise, so 3 becomes frameIndex 2, and the bounds shrink to that frame when
     * its image is loaded.
     */
    public InputWidget(short x, short y, int imageId, byte anchor) {
        bounds = new GameEngine(x, y, x + GameEngine.images[GameEngine.getSpriteIndex(imageId)].getWidth(), y + GameEngine.images[GameEngine.getSpriteIndex(imageId)].getHeight());
        this.anchor = anchor;
        imageIndex = (short) GameEngine.getSpriteIndex(imageId);
        frameIndex = (short) GameEngine.getSpriteFrame(imageId);
        if (frameIndex == 0) {
            frameIndex = -1;
        } else {
            --frameIndex;
            if (GameEngine.images[imageIndex] != null) {
                bounds.setDimensions(GameEngine.frameWidth(imageIndex, frameIndex), GameEngine.frameHeight(imageIndex, frameIndex));
            }
        }
        kind = 3;
        visible = true;
        dirty = true;
    }

    /**
     * Takes an images index and a zero-based frame directly, not an id. The old area is queued
     * before the resize so it gets redrawn; frame -1 keeps the current size.
     */
    public final void setFrame(int imageId, int frame) {
        if (imageIndex == imageId && frameIndex == frame) {
            return;
        }
        GameEngine rect = new GameEngine(bounds);
        imageIndex = (short) imageId;
        frameIndex = (short) frame;
        dirty = true;
        repaint((byte) 25);
        if (frameIndex != -1) {
            bounds.setDimensions(GameEngine.frameWidth(imageIndex, frameIndex), GameEngine.frameHeight(imageIndex, frameIndex));
        }
        bounds.mergeWith(rect, false);
    }

    /**
     * Reuses this widget as a sprite in the way of the id constructor, except that a frame resize
     * here does not check that the image is loaded.
     */
    public final void setSprite(short x, short y, int imageId, byte anchor) {
        bounds = new GameEngine(x, y, x + GameEngine.images[GameEngine.getSpriteIndex(imageId)].getWidth(), y + GameEngine.images[GameEngine.getSpriteIndex(imageId)].getHeight());
        this.anchor = anchor;
        imageIndex = (short) GameEngine.getSpriteIndex(imageId);
        frameIndex = (short) GameEngine.getSpriteFrame(imageId);
        if (frameIndex == 0) {
            frameIndex = -1;
        } else {
            --frameIndex;
            bounds.setDimensions(GameEngine.frameWidth(imageIndex, frameIndex), GameEngine.frameHeight(imageIndex, frameIndex));
        }
        kind = 3;
    }

    /**
     * Entry widget with a 7-byte buffer, upper-case letters only and the cursor at the end of any
     * preset text. Preset text longer than 7 bytes is ignored, leaving the entry empty.
     */
    public InputWidget(GameEngine rect, byte style, int flags, byte[] initial, int unused, boolean flag, byte other) {
        bounds = new GameEngine(rect);
        inputFlags = 16;
        showCursor = true;
        textLength = 0;
        alignment = 0;
        fontId = 1;
        inputBuffer = new byte[7];
        kind = 6;
        if (initial != null && initial.length <= 7) {
            for (int i2 = 0; i2 < initial.length; ++i2) {
                GameEngine.setCharAt(inputBuffer, (char) initial[i2], i2);
            }

            textLength = initial.length;
            cursorPos += textLength;
        }
        visible = true;
        dirty = true;
    }

    /**
     * Starting to edit binds the character keys 0 to 9 and the codes 19, 14, 15, 49, 68 and 48,
     * then starts the blink and commit timers; stopping unbinds the same codes and frees both
     * timers.
     */
    public final void setEditing(boolean editing) {
        this.editing = editing;
        if (editing) {
            InputWidget self = this;
            for (int i = 0; i <= 9; i++) {
                GameEngine.bindKey(self, (byte) i);
            }
            GameEngine.bindKey(self, (byte) 19);
            GameEngine.bindKey(self, (byte) 14);
            GameEngine.bindKey(self, (byte) 15);
            GameEngine.bindKey(self, (byte) 49);
            GameEngine.bindKey(self, (byte) 68);
            GameEngine.bindKey(self, (byte) 48);
            cursorVisible = true;
            // Timers are created only when missing, so repeated calls reuse the same handles.
            if (cmdOk < 0) {
                cmdOk = GameEngine.newTimer(512, 48, true);
            }
            if (cmdCancel < 0) {
                cmdCancel = GameEngine.newTimer(1000, 49, false);
            }
            GameEngine.startTimer(cmdOk);
            GameEngine.startTimer(cmdCancel);
        } else {
            cursorVisible = false;
            InputWidget self = this;
            for (int i = 0; i <= 9; i++) {
                GameEngine.unbindKey(self, (byte) i);
            }
            GameEngine.unbindKey(self, (byte) 19);
            GameEngine.unbindKey(self, (byte) 14);
            GameEngine.unbindKey(self, (byte) 15);
            GameEngine.unbindKey(self, (byte) 49);
            GameEngine.unbindKey(self, (byte) 68);
            GameEngine.unbindKey(self, (byte) 48);
            if (cmdCancel >= 0) {
                GameEngine.freeTimer(cmdCancel);
                cmdCancel = -1;
            }
            if (cmdOk >= 0) {
                GameEngine.freeTimer(cmdOk);
                cmdOk = -1;
            }
        }
        repaint((byte) 25);
    }

    /**
     * Returns a new array holding the first textLength bytes, empty when nothing has been typed.
     */
    public final byte[] getText() {
        byte[] bs = new byte[textLength];
        if (textLength > 0) {
            System.arraycopy(inputBuffer, 0, bs, 0, textLength);
        }
        return bs;
    }

    /**
     * Ends the current multi-tap, so the next press of any key inserts a new character, and shows
     * the cursor again with both timers restarted.
     */
    private void resetInput() {
        firstKey = true;
        currentKey = -1;
        lastKey = -1;
        cursorVisible = true;
        GameEngine.startTimer(cmdOk);
        GameEngine.restartTimer(cmdCancel);
        repaint((byte) 25);
    }

    /**
     * Text blocks unbind their scroll codes, and entries stop editing to free their timers; other
     * kinds need nothing.
     */
    public final void detach() {
        switch (kind) {
            case 5:
                GameEngine.unbindKey(this, (byte) 12);
                GameEngine.unbindKey(this, (byte) 13);
                GameEngine.unbindKey(this, (byte) 69);
                GameEngine.unbindKey(this, (byte) 65);
                return;
            case 6:
                setEditing(false);
                break;
            default:
                break;
        }
    }
}
