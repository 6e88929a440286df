/*
 * Loads the language list and checks detection and the fallback for an unknown code. It also
 * checks translation with no language file loaded: keys come back unchanged, null stays null, and
 * translateWithDots appends three dots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void listDetectSetAndTranslate() {
        Language.loadLanguageList();
        assertEquals("EN", Language.languages[0]);
        assertEquals("English", Language.languageCodes[0]);
        assertEquals("EN", Language.detectLanguage());
        // An unknown code leaves EN as the current language.
        Language.setLanguage("XX");
        assertEquals("EN", Language.getCurrentLanguage());
        assertEquals("en", Language.getLanguageCode());
        // Without a language file every key reads as itself.
        assertEquals("N4", Language.translate("N4"));
        assertNull(Language.translate(null));
        assertEquals("N4...", Language.translateWithDots("N4"));
        assertTrue(Language.isCisRegion("RU"));
    }
}
