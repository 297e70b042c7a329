/*
 * Test a opens the option screen, wraps left to the second option and confirms it; test b
 * continues from where a left off, waits for settings and confirms the first item, so name order
 * is required.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two options, an extra entry of neither known mode, and items as plain properties without the
 * flag form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlainPropertiesTest {

    @BeforeClass
    public static void start() {
        Emulator.start("src/test/resources/plain.jad");
    }

    @Test
    public void a_anUnknownExtraModeLeavesOnlyTheOptions() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(1);
        Emulator.press(Emulator.LEFT);
        // LEFT from position 0 lands on 1, the last of the two options, so the extra entry adds no
        // page.
        assertEquals("wrapped to the second option", 1, Emulator.field(Emulator.widget(0), "selectedPos"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(8);
        assertTrue(Emulator.requested("http://localhost/arcade"));
    }

    @Test
    public void b_itemsSetToNoOrZeroAreLeftOut() {
        Emulator.waitForSettings();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(24);
        assertEquals("http://localhost/b", SettingsScreen.lastText);
    }
}
