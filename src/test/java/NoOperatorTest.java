/*
 * Drives the emulator, started from its own JAD, to the settings screen, moves one row down from
 * the lone entry and confirms there.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A BS list with one entry and no operator property.
 */
public class NoOperatorTest {

    @BeforeClass
    public static void start() {
        Emulator.start("src/test/resources/no-operator.jad");
    }

    @Test
    public void theTrailingRowWithoutAnOperatorChoosesNothing() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForSettings();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(24);
        assertNull(SettingsScreen.lastText);
        // Checks that the absent operator value is not requested as the literal string null.
        assertFalse(Emulator.requested("null"));
    }
}
