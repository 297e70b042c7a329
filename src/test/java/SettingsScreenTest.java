/*
 * Walks the settings screen through its pages and checks the address built on confirm. Test a
 * leaves the screen loaded for b; each later test reopens it through open(). Private fields of the
 * first widget are read by reflection, and kind() maps the current page index through activeKinds
 * to a page kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The settings screen (SettingsScreen) reading items, the BS and WN lists and the operator page
 * from the JAD, in the form with the flag property.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsScreenTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    private static void open() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForSettings();
    }

    private static Object get(String name) {
        return Emulator.field(Emulator.widget(0), name);
    }

    private static int kind() {
        return ((int[]) get("activeKinds"))[(Integer) get("kindIndex")];
    }

    private static void confirm(String expected) {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(24);
        assertEquals(expected, SettingsScreen.lastText);
        assertTrue(Emulator.requested(expected));
    }

    @Test
    public void a_loadingFillsTheBarOneStageAFrame() {
        Emulator.press(53);
        Emulator.waitForWorld(2);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForWorld(1);
        // keyPressed is called directly on the canvas and only the switch to world 8 is awaited,
        // so the intro is still running when sampling starts.
        CMIDlet.canvas.keyPressed(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> CMIDlet.worker.g_worldID == 8);
        Set<Integer> stages = new HashSet<>();
        // Sampling every 5 ms while inIntro holds must see more than five distinct stage values.
        while ((Boolean) get("inIntro")) {
            stages.add((Integer) get("stage"));
            Emulator.sleep(5);
        }
        assertTrue(stages.toString(), stages.size() > 5);
        Emulator.waitFor(() -> (Integer) get("stage") == 11);
        assertEquals("the first page is the first item", 0, kind());
    }

    @Test
    public void b_anItemIsTheFlagTemplateWithItsValueAndTheSuffix() {
        Emulator.frames(2);
        confirm("http://localhost/buy?code=111&ref=game");
    }

    @Test
    public void c_theBsListIsCutToWholeRowsBelowTheTitleAndScrolls() {
        open();
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        // Three RIGHT presses from the first page end on kind 1.
        assertEquals(1, kind());
        GameEngine area = (GameEngine) get("listArea");
        GameEngine[] rows = (GameEngine[]) get("bsRects");
        int rowHeight = (Integer) get("rowHeight");
        // the title ends at 3 + 40 + 2 + 14 = 59; 2 below is innerTop, and 127 px are left for 5 rows
        assertEquals(61 + 7, area.top);
        // The area height is a whole number of rows, here 4, and the first row starts at the area
        // top.
        assertEquals(4 * rowHeight, area.height());
        assertEquals(area.top, rows[0].top);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Four DOWN presses select index 4, one past the last visible row, so rows shift up one
        // and row 4 sits three rows below the top.
        assertEquals(4, get("bsIndex"));
        assertEquals("the rows moved up one row", area.top + 3 * rowHeight, rows[4].top);
        confirm("http://localhost/operator?name=demo&list=300&ref=game");
    }

    @Test
    public void d_theWnListIsCentredAndPagingBackWraps() {
        open();
        // LEFT from the first page wraps to kind 3; another LEFT gives kind 2.
        Emulator.press(Emulator.LEFT);
        assertEquals(3, kind());
        Emulator.press(Emulator.LEFT);
        assertEquals(2, kind());
        GameEngine area = (GameEngine) get("listArea");
        int rowHeight = (Integer) get("rowHeight");
        assertEquals(127, area.height());
        // The rows are centred in the 127 px: the height left after 4 rows is halved and added to
        // 61.
        assertEquals(61 + (127 - 4 * rowHeight) / 2, area.top);
        Emulator.press(Emulator.DOWN);
        confirm("http://localhost/buy?code=402&ref=game");
    }

    @Test
    public void e_theOperatorPageBlinksSwingsAndGivesTheOperatorValueAsIs() {
        open();
        Emulator.press(Emulator.LEFT);
        assertEquals(3, kind());
        InputWidget arrow = ((InputWidget[]) get("arrows2"))[0];
        Set<Object> focus = new HashSet<>();
        Set<Integer> arrowAt = new HashSet<>();
        // 25 samples 50 ms apart must see showFocus take exactly two values and the arrow more
        // than three positions.
        for (int i = 0; i < 25; i++) {
            focus.add(get("showFocus"));
            arrowAt.add(arrow.bounds.left);
            Emulator.sleep(50);
        }
        assertEquals(2, focus.size());
        assertTrue(arrowAt.size() > 3);
        confirm("http://localhost/operator?name=demo&ref=game");
    }

    @Test
    public void f_timersWaitWhileTheCanvasIsHidden() {
        open();
        InputWidget arrow = ((InputWidget[]) get("arrows2"))[0];
        // hideNotify is called directly; after one frame to settle, five frames must leave the
        // arrow still, and after showNotify five frames must move it.
        CMIDlet.canvas.hideNotify();
        Emulator.frames(1);
        int left = arrow.bounds.left;
        Emulator.frames(5);
        assertEquals(left, arrow.bounds.left);
        CMIDlet.canvas.showNotify();
        Emulator.frames(5);
        assertNotEquals(left, arrow.bounds.left);
    }
}
