/*
 * Opens the option screen once before all tests and checks paging, confirming and the self-moving
 * long text. Name order matters: each test starts from the screen state the previous one left, and
 * b leaves through settings and reopens the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The option screen (InputWidget kind 7) with the JAD's three options and the extra entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionScreenTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        open();
    }

    private static void open() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(1);
    }

    private static int selected() {
        // Reads the private selectedPos of the first widget by reflection and unboxes it; test a
        // shows 1 is the option that confirms to the arcade address.
        return (Integer) Emulator.field(Emulator.widget(0), "selectedPos");
    }

    @Test
    public void a_confirmHandsTheShownOptionToTheDevice() {
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, selected());
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(8);
        assertEquals("http://localhost/arcade", InputWidget.chosenOption);
        assertTrue(Emulator.requested("http://localhost/arcade"));
    }

    @Test
    public void b_theLongTextMovesByItself() {
        Emulator.waitForSettings();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForWorld(24);
        open();
        InputWidget text = (InputWidget) Emulator.field(Emulator.widget(0), "mainItem");
        int top = text.bounds.top;
        // Passes only once the top edge differs from the value read before, with no key pressed in
        // between.
        Emulator.waitFor(() -> text.bounds.top != top);
    }

    @Test
    public void c_pagesWrapAroundToTheExtraEntryAndConfirmActsOnce() {
        // With three options plus the extra entry, LEFT from 0 wraps to 3 and RIGHT from 3 wraps
        // back to 0; the final LEFT lands on the extra entry again.
        Emulator.press(Emulator.LEFT);
        assertEquals(3, selected());
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, selected());
        Emulator.press(Emulator.LEFT);
        // The one-cell array is read after the confirm to see how often count(75) ticked, so 1
        // means a single action.
        int[] confirmed = Emulator.count(75);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(8);
        assertEquals(1, confirmed[0]);
        assertTrue(Emulator.requested("http://localhost/more"));
    }
}
