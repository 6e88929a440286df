/*
 * Fills two form classes, MenuForm and FormScreen, with five matching rows and runs the same
 * fill() key script on both. Each row's value is then read back. The left soft key must report ok
 * to the listener and the right soft key cancel. The listener appends to result, so "okcancel"
 * shows both calls in that order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormTest {
    private String result = "";
    private String changed = "";

    private EventSink listener() {
        return new EventSink() {
            public void applyState(BaseListView dlg, boolean ok) {
                result += ok ? "ok" : "cancel";
            }

            public void onItemChanged(int id) {
                changed += id;
            }
        };
    }

    /**
     * Text and password through the text box, the checkbox by fire, the choice by left/right and
     * by its popup, the slider by left/right.
     */
    private static void fill() {
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("text", true);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("pass", true);
        Emulator.key(Emulator.DOWN);
        // Fire toggles the checkbox.
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        // Two rights move the choice from x (0) to z (2); the popup then opens on it and up picks
        // y, so the value read back is 1.
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.top() instanceof ChoiceScreen);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        // Right, right, left is a net one step on the slider: MenuForm stores 1, FormScreen
        // reports level 10.
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.LEFT);
    }

    @Test
    public void menuForm() {
        Emulator.start();
        // The form gets its listener both here and through owner.
        MenuForm form = new MenuForm("t", "Z1", "v", listener());
        form.owner = listener();
        form.addField(1, "a", "", 20);
        form.addSecureField(2, "b", "", 20);
        form.addCheckbox(3, "c", false);
        form.addChoice(4, "d", "x|y|z", 0);
        form.addItem(form.createItem(67, (byte) 4, null, "e"));
        form.show();
        fill();
        assertEquals("text", form.getString(1));
        assertEquals("pass", form.getString(2));
        assertTrue(form.isChecked(3));
        assertEquals(1, form.getInt(4));
        assertEquals(1, form.getStoredValue());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("okcancel", result);
    }

    @Test
    public void formScreen() {
        Emulator.start();
        FormScreen form = new FormScreen("t", "Z1", "v", listener());
        form.setChangeListener(listener());
        form.appendTextInput(1, "a", "", 20, 0);
        // Row 2 gets flags 65536, the value the account form's password row carries.
        form.appendTextInput(2, "b", "", 20, 65536);
        form.appendChoice(3, "c", false);
        form.appendSelector(4, "d", "x|y|z", 0);
        form.appendGauge("e", 0);
        form.show();
        fill();
        assertEquals("text", form.getTextFieldValue(1));
        assertEquals("pass", form.getTextFieldValue(2));
        assertTrue(form.getChoiceItemValue(3));
        assertEquals(1, form.getSelectorValue(4));
        assertEquals(10, form.getGaugeLevel());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("okcancel", result);
    }
}
