/*
 * Runs the same key script on ChoiceScreen and ChoiceListScreen over one model of 15 rows: entries
 * 0 to 5, a separator at 6, entries 6 to 11 at rows 7 to 12, a separator at 13, and the wide label
 * at 14. The private selection and scroll counter are read by reflection. The listener stores the
 * cookie of the entry fired, so chosen stays -1 when a key keeps or closes the popup without a
 * choice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PopupTest {
    private int chosen = -1;

    private ChoiceModel model() {
        ChoiceModel m = new ChoiceModel();
        for (int i = 0; i < 12; ++i) {
            if (6 == i) {
                m.addTerminator();
            }
            m.addEntry("entry " + i, 100 + i);
        }
        m.addTerminator();
        m.addEntry("a label far too wide to fit into the popup at all, so it scrolls", 200);
        m.listener = new EventSink() {
            public void writeSection(LayoutConstants out, ChoiceModel writer, int cookie) {
                chosen = cookie;
            }
        };
        return m;
    }

    /**
     * The field is looked up on the popup's own class, so both screen classes need a field of that
     * name.
     */
    private static int selected(LayoutConstants popup) throws Exception {
        Field f = popup.getClass().getDeclaredField("selected");
        f.setAccessible(true);
        return f.getInt(popup);
    }

    private void check(LayoutConstants popup, ChoiceModel m) throws Exception {
        popup.show();
        // From row 0, up wraps to the last row, 14, and down wraps back to 0; '7' jumps to the
        // last row and '1' to the first.
        Emulator.key(Emulator.UP);
        assertEquals(14, selected(popup));
        Emulator.key(Emulator.DOWN);
        assertEquals(0, selected(popup));
        Emulator.key('7');
        assertEquals(14, selected(popup));
        Emulator.key('1');
        assertEquals(0, selected(popup));
        // Here '9' moves more than one row down, and '3' returns to row 0.
        Emulator.key('9');
        int page = selected(popup);
        assertTrue(page > 1);
        Emulator.key('3');
        assertEquals(0, selected(popup));
        // Waiting on the second separator, then the marquee of the wide label starts after a pause.
        Emulator.key('7');
        // Up from the wide label stops on the separator at 13 instead of skipping it.
        Emulator.key(Emulator.UP);
        assertEquals(13, selected(popup));
        // After a pause on the separator, down onto the wide label starts its scroll at 0; two
        // seconds later the counter has grown.
        Emulator.sleep(2000);
        Emulator.key(Emulator.DOWN);
        // The scroll counter has a different field name in each class.
        Field scroll = popup.getClass().getDeclaredField(popup instanceof ChoiceScreen ? "textScroll" : "scrollTick");
        scroll.setAccessible(true);
        assertEquals(0, scroll.getInt(popup));
        Emulator.sleep(2000);
        assertTrue(scroll.getInt(popup) > 0);
        // Fire on the separator keeps the popup, fire on an entry hands its id on and closes it.
        Emulator.key(Emulator.UP);
        assertEquals(13, selected(popup));
        // Fire on the separator hands on no cookie and leaves the popup on top.
        Emulator.key(Emulator.FIRE);
        assertEquals(-1, this.chosen);
        assertEquals(popup, Emulator.top());
        // Up from 13 lands on row 12, entry 11, so fire passes cookie 111 and closes the popup.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        assertEquals(111, this.chosen);
        assertFalse(popup.active);
        // The left soft key selects, the right one closes.
        popup.show();
        // After show, the left soft key hands on 100, the first entry.
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(100, this.chosen);
        popup.show();
        // chosen is reset so the right soft key's close is seen not to pass any cookie.
        this.chosen = -1;
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(-1, this.chosen);
        assertFalse(popup.active);
    }

    @Test
    public void choiceScreen() throws Exception {
        Emulator.start();
        ChoiceModel m = model();
        check(new ChoiceScreen(m), m);
    }

    @Test
    public void choiceListScreen() throws Exception {
        Emulator.start();
        ChoiceModel m = model();
        check(new ChoiceListScreen(m), m);
    }
}
