/*
 * Checks that font definitions of the form family-STYLE-size parse case-insensitively, keep a
 * hyphenated family whole, format back with the style upper-cased, and convert to and from AWT
 * fonts. It also checks that definitions with no style, a non-numeric size or an empty family are
 * rejected.
 */
package beldetia.struc.graphics;

import static org.junit.Assert.*;

import java.awt.Font;

import org.junit.Test;

public class MFontTest {

    @Test
    public void parseAndFormat() {
        MFont f = new MFont("Sans-Serif-bolditalic-12");
        assertEquals("Sans-Serif", f.getFamily());
        assertTrue(f.isBold() && f.isItalic());
        assertEquals("Sans-Serif-BOLDITALIC-12", f.getString());
        assertEquals(f, new MFont(f.getString()));

        MFont g = new MFont("Serif", MFont.PLAIN, 10.5);
        assertEquals("Serif-PLAIN-10.5", g.getString());
        Font awt = g.getAWTFont();
        assertEquals(10.5f, awt.getSize2D(), 0);
        assertEquals(g, new MFont(awt));
    }

    @Test
    public void badDefinitionsAreRejected() {
        String[] bad = {"Arial-12", "Arial-BOLD-big", "-BOLD-12"};
        for (String s : bad) {
            try {
                new MFont(s);
                fail(s);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
