import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A BS list whose entries are all empty, and no other page.
 */
public class EmptyBsListTest {

    @BeforeClass
    public static void start() {
        Emulator.start("src/test/resources/empty-bs.jad");
    }

    @Test
    public void anEmptyListIsNoPageSoOkGoesBackToTheStart() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(24);
        assertFalse(SettingsScreen.loadSettings());
    }
}
