/*
 * Drives one emulated run of the MIDlet through the start screen, name entry, the option and
 * settings screens and back, then ends it. The tests share that run, GameEngine.playerName and the
 * record store, so each one starts in the world the previous one left and only passes in name
 * order. Keys go in through Emulator.press, and worlds are checked with waitForWorld.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start screen, name entry with its multi-tap field, saving the name, and '*' ending the MIDlet.
 * The methods run in name order on one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    /**
     * Name entry shows the background, then the label, then the name field, so the field is in
     * slot 2 of layer 0.
     */
    private static String typed() {
        return new String(((InputWidget) Emulator.widget(2)).getText());
    }

    @Test
    public void a_startScreenShowsThePromptBarAndAnyKeyOpensNameEntry() {
        int[] rgb = Emulator.screen();
        // The bottom ten rows of the 176 by 204 area, 1760 pixels; between 20 and 800 non-red
        // pixels means text sits on a mostly red bar.
        GameEngine bar = new GameEngine(0, 194, 176, 204);
        int other = Emulator.countOther(rgb, bar, GameEngine.colorRed);
        assertTrue("text 33 is drawn on the red bar", other > 20 && other < 800);
        Emulator.press(53);
        Emulator.waitForWorld(2);
        assertEquals("", typed());
    }

    @Test
    public void b_multiTapCyclesThroughTheLettersOfAKey() {
        Emulator.press(50);
        assertEquals("A", typed());
        Emulator.press(50);
        assertEquals("B", typed());
        Emulator.press(50);
        Emulator.press(50);
        // The fourth press of key 50 comes back to the first letter.
        assertEquals("A", typed());
    }

    @Test
    public void c_aSecondWithoutKeysEndsTheLetterAlsoAfterCycling() {
        Emulator.press(Emulator.CLEAR);
        assertEquals("", typed());
        // 1200 ms is more than the one second without keys that ends a letter, so the next press
        // of key 50 starts a new letter: two presses give B, then a pause, then another B.
        Emulator.sleep(1200);
        Emulator.press(50);
        Emulator.press(50);
        Emulator.sleep(1200);
        Emulator.press(50);
        Emulator.press(50);
        assertEquals("BB", typed());
    }

    @Test
    public void d_theCursorBlinksWhileEditing() {
        boolean on = false;
        boolean off = false;
        // Thirty samples 50 ms apart, about one and a half seconds, must catch the cursor both
        // shown and hidden.
        for (int i = 0; i < 30; i++) {
            boolean visible = (Boolean) Emulator.field(Emulator.widget(2), "cursorVisible");
            on |= visible;
            off |= !visible;
            Emulator.sleep(50);
        }
        assertTrue(on && off);
    }

    @Test
    public void e_okSavesTheNameAndOpensTheOptionScreen() {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(1);
        assertEquals("BB", new String(GameEngine.playerName));
        byte[][] record = new byte[1][];
        Emulator.onWorker(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("CMMDC", false);
                record[0] = store.getRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Record 1 starts with the name padded with spaces to seven bytes.
        assertEquals("BB     ", new String(record[0], 0, 7));
    }

    @Test
    public void f_theStartScreenShowsTheSavedNameAndItIsLoadedAgainAtStart() {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForSettings();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForWorld(24);
        assertArrayEquals("BB".getBytes(), (byte[]) Emulator.field(Emulator.widget(1), "text"));
        GameEngine.playerName = "XY".getBytes();
        // Overwriting playerName first proves loadState reads the padded name back from the
        // record.
        Emulator.onWorker(SaveData::loadState);
        assertEquals("BB     ", new String(GameEngine.playerName));
    }

    @Test
    public void g_anInterruptionDuringNameEntryPausesOnceAndReturnsToTheStart() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        assertEquals("the field holds the saved name", "BB", typed());
        CMIDlet.canvas.hideNotify();
        CMIDlet.canvas.showNotify();
        Emulator.waitForWorld(24);
        assertFalse(GameScreen.paused);
        Emulator.press(53);
        Emulator.waitForWorld(2);
        assertFalse("play resumed", GameEngine.pausedByInterruption);
        // Key 42 ('*') cancels outside the start screen, so the run returns to world 24.
        Emulator.press(42);
        Emulator.waitForWorld(24);
    }

    @Test
    public void h_starOnTheStartScreenEndsTheMidlet() {
        Emulator.waitFor(() -> !GameScreen.g_keyInteract);
        CMIDlet.canvas.keyPressed(42);
        Emulator.waitFor(() -> CMIDlet.state == 2);
    }
}
