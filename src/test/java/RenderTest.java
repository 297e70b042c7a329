/*
 * Checks drawing against the running MIDlet and off-screen images: a widget's dirty regions as its
 * text changes, it moves and it hides, sprite frames built from packed records, text wrapping and
 * alignment, scrolling by key, and a layer's slot list. Tests a and e change the live screen
 * through onWorker, while the others paint into their own images or use static tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Dirty regions, sprite frames and text blocks, drawn by the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RenderTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    private static int background() {
        // Pixel (5, 5) of the 176-wide screen buffer sits at index 5 * 176 + 5 = 885 and is taken
        // as the background colour.
        return Emulator.screen()[5 * 176 + 5];
    }

    @Test
    public void a_aMovedWidgetsOldPlaceIsRedrawnFromBeneath() {
        InputWidget name = Emulator.widget(1);
        // a blank saved name is a line of spaces only, which the worker draws and goes on
        Emulator.onWorker(() -> name.setText("       ".getBytes()));
        Emulator.onWorker(() -> name.setText("WWWWWW".getBytes()));
        GameEngine old = new GameEngine(name.bounds);
        int bg = background();
        // Non-background pixels in the old rectangle show the text was drawn there.
        assertTrue(Emulator.countOther(Emulator.screen(), old, bg) > 0);
        // overlapping its old place, then away from it
        Emulator.onWorker(() -> name.translate(0, 6));
        // After moving down 6, the top 6-pixel strip of the old place is uncovered and must show
        // only background.
        GameEngine strip = new GameEngine(old.left, old.top, old.right, old.top + 6);
        assertEquals(0, Emulator.countOther(Emulator.screen(), strip, bg));
        Emulator.onWorker(() -> name.translate(0, 40));
        int[] rgb = Emulator.screen();
        // Moving 40 further clears the old place entirely while the new bounds show ink.
        assertEquals(0, Emulator.countOther(rgb, old, bg));
        assertTrue(Emulator.countOther(rgb, name.bounds, bg) > 0);
        Emulator.onWorker(() -> name.setVisible(false));
        assertEquals(0, Emulator.countOther(Emulator.screen(), name.bounds, bg));
    }

    /**
     * One part from source (12, 0)-(23, 9) drawn at offset (3, 2), in the frame record layout.
     */
    private static byte[] record() {
        int[] fields = {12, 0, 23, 9, 3, 2};
        long bits = 0;
        for (int f : fields) {
            // Each field takes 10 bits, so the six fill the low 60 bits with 12 highest; values
            // must stay below 1024.
            bits = bits << 10 | f;
        }
        // Shifting by 4 aligns the 60 bits to the top of the 64-bit long.
        bits <<= 4;
        byte[] record = new byte[12];
        record[0] = 1;
        for (int i = 0; i < 8; i++) {
            // Bytes 4 to 11 take the long big-endian: i = 0 gets bits 63 to 56, i = 7 gets bits 7
            // to 0.
            record[4 + i] = (byte) (bits >>> 56 - 8 * i);
        }
        return record;
    }

    @Test
    public void b_aSpriteFrameDrawsThePartItsRecordNamesAtItsOffset() {
        Image source = Image.createImage(24, 10);
        Graphics g = source.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 12, 10);
        g.setColor(0x0000FF);
        g.fillRect(12, 0, 12, 10);
        // Slot 37 of the static image and frame tables is overwritten with the red and blue source
        // and two identical records.
        GameEngine.images[37] = source;
        GameEngine.imageData[37] = new byte[][] {record(), record()};
        InputWidget sprite = new InputWidget((short) 10, (short) 20, 2 << 16 | 37, (byte) 0);
        assertEquals(10, sprite.bounds.left);
        // The part spans (12, 0)-(23, 9), 12 by 10 pixels, so the bounds are the offset (3, 2)
        // plus that size.
        assertEquals(3 + 12, sprite.bounds.width());
        assertEquals(2 + 10, sprite.bounds.height());
        Image target = Image.createImage(40, 40);
        sprite.paint(target.getGraphics(), null);
        int[] rgb = new int[40 * 40];
        target.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        // At (10, 20) with offset (3, 2) the part covers x 13 to 24 and y 22 to 31, drawn from the
        // source's blue half: column 12 stays white, 13 is blue, (24, 31) is the last blue pixel
        // and 25 is white.
        assertEquals(0xFFFFFF, rgb[22 * 40 + 12] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[22 * 40 + 13] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[31 * 40 + 24] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[31 * 40 + 25] & 0xFFFFFF);
    }

    @Test
    public void c_textWrapsAtSpacesWithinTheWidth() {
        byte[] text = GameEngine.idToBytes(1536);
        InputWidget block = new InputWidget((short) 0, (short) 0, (short) 100, (short) 200, 1536, (byte) 2, (byte) 0, (byte) 0);
        int[] starts = block.lineStarts;
        assertEquals(0, starts[0]);
        assertEquals(text.length, starts[starts.length - 1]);
        assertTrue(block.getLineCount() > 3);
        // lineStarts holds getLineCount() + 1 offsets ending at the text length; each later line
        // begins on the space it broke at, skipped before checking that the rest measures at most
        // 100.
        for (int i = 0; i < block.getLineCount(); i++) {
            int from = starts[i];
            int to = starts[i + 1];
            if (i > 0) {
                assertEquals("a line starts at a space", ' ', text[from]);
                from++;
            }
            assertTrue(GameEngine.measureRange(text, from, to, 2) <= 100);
        }
    }

    /**
     * The leftmost and rightmost text pixel of a one-line block 120 wide at x 20.
     */
    private static int[] inkSpan(String s, int alignment) {
        Image target = Image.createImage(160, 20);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 160, 20);
        // Text id -1 leaves the block empty until setText; the seventh argument is the alignment.
        InputWidget block = new InputWidget((short) 20, (short) 0, (short) 120, (short) 20, -1, (byte) 2, (byte) alignment, (byte) 0);
        block.setText(s.getBytes());
        block.paint(g, null);
        int[] rgb = new int[160 * 20];
        target.getRGB(rgb, 0, 160, 0, 0, 160, 20);
        int first = 160;
        int last = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                first = Math.min(first, i % 160);
                last = Math.max(last, i % 160);
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void d_textAlignsLeftCentredRightAndJustified() {
        int[] left = inkSpan("Hello", 0);
        int[] centre = inkSpan("Hello", 1);
        int[] right = inkSpan("Hello", 2);
        // The box spans x 20 to 139, so left-aligned ink starts within a pixel of 20 and
        // right-aligned ink ends within a few pixels of 139.
        assertTrue(left[0] <= 21);
        assertTrue(right[1] >= 136);
        assertTrue(Math.abs((centre[0] - 20) - (139 - centre[1])) <= 3);
        assertEquals(right[1] - right[0], left[1] - left[0]);
        // wider than three quarters of the box, so the spacing grows while the line still fits
        String line = "Justified text fills it";
        assertTrue(GameEngine.textWidth(line.getBytes(), 2) > 90);
        int plain = inkSpan(line, 0)[1];
        int justified = inkSpan(line, 3)[1];
        // Alignment 3 pushes the last pixel more than 10 further right while staying inside 140.
        assertTrue(justified > plain + 10 && justified < 140);
    }

    @Test
    public void e_upAndDownScrollATallTextALineAtATimeWithinItsEnds() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        InputWidget[] block = new InputWidget[1];
        Emulator.onWorker(() -> block[0] = new InputWidget((short) 0, (short) 0, (short) 100, (short) 36, 1536, (byte) 2, (byte) 0, (byte) 0));
        int line = GameEngine.fontHeight(2);
        int lines = block[0].getLineCount();
        Emulator.press(Emulator.DOWN);
        assertEquals(-line, block[0].scrollOffset);
        for (int i = 0; i < lines; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // More DOWN presses than lines stop at the bottom: with height 36, n lines of height h
        // give offset 36 - n * h.
        assertEquals("the last line ends at the bottom", block[0].bounds.height() - lines * line, block[0].scrollOffset);
        for (int i = 0; i < lines + 1; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(0, block[0].scrollOffset);
    }

    @Test
    public void f_aLayersSlotListDropsTheEntryAskedForAlsoTheLast() {
        InputWidget[] w = new InputWidget[3];
        for (int i = 0; i < 3; i++) {
            w[i] = new InputWidget();
            w[i].slot = (byte) i;
            w[i].layer = 4;
            GameScreen.registerSlot(w[i]);
        }
        // Removing the last entry first, then the first, checks both ends of the layer 4 list as
        // topSlot drops from 1 to 0.
        GameScreen.unregisterSlot(w[2]);
        assertEquals(1, GameScreen.topSlot((byte) 4));
        GameScreen.unregisterSlot(w[0]);
        assertEquals(0, GameScreen.topSlot((byte) 4));
    }
}
