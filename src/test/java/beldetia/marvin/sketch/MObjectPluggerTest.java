/*
 * Checks how MObjectPlugger turns XML into sketcher commands: the menu it loads from its resource
 * on init, the command name it picks for each graphics shape, items with and without an object
 * reference, and the IOException messages for malformed input. read feeds a string to readXML as
 * UTF-8 bytes, and errorsNameTheLine pairs bad inputs with expected message parts by index.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.*;

import beldetia.marvin.plugin.CommandPlugger;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The graphics-object commands read from the plugger's XML.
 */
public class MObjectPluggerTest {

    /**
     * Parses xml from a string; parse errors come out as IOException.
     */
    private static MObjectPlugger read(String xml) throws IOException {
        MObjectPlugger p = new MObjectPlugger();
        p.readXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return p;
    }

    @Test
    public void initReadsTheMenuOfTheResource() {
        MObjectPlugger p = new MObjectPlugger();
        // init(null) loads the built-in menu, which must give exactly five commands.
        p.init(null);
        assertEquals(5, p.getCommandCount());
        CommandPlugger.Command rect = p.getCommandAt(0);
        assertEquals("MObjectSM", rect.getSketchModeName());
        // The command name comes from the object the item refers to: a rectangle gives
        // "insertGraphicsRectangle".
        assertEquals("insertGraphicsRectangle", p.getCommand(rect.getMObject()));
        assertEquals("insertText", p.getCommand(p.getCommandAt(2).getMObject()));
        assertEquals("insertEFlow1", p.getCommand(p.getCommandAt(3).getMObject()));
        assertEquals("insertEFlow2", p.getCommand(p.getCommandAt(4).getMObject()));
        // "eflow" is a folder with its own label, and item 3 belongs to it.
        assertTrue(p.isFolder("eflow"));
        assertEquals("eflow", p.getCommandAt(3).getFolder());
        assertEquals("Electron Flow", p.getLabel("eflow"));
    }

    @Test
    public void lineAndPolylineCommands() {
        MObjectPlugger p = new MObjectPlugger();
        MPoint a = new MPoint(0, 0, 0), b = new MPoint(1, 0, 0), c = new MPoint(1, 1, 0);
        // A two-point polyline is named a line, a three-point one a polyline.
        assertEquals("insertGraphicsLine", p.getCommand(new MPolyline(a, b)));
        assertEquals("insertGraphicsPolyline", p.getCommand(new MPolyline(new MPoint[] {a, b, c})));
        assertEquals("insertGraphicsRectangle", p.getCommand(new MRectangle(a, c)));
        // A plain point is not one of the handled shapes and gets no command.
        assertNull(p.getCommand(new MPoint(0, 0, 0)));
    }

    @Test
    public void itemWithoutReferenceHasNoObject() throws IOException {
        // The definitions block declares a text box with id 't'; only the second item points to it
        // through mobjRef.
        MObjectPlugger p = read("<definitions><MObject id='t' class='MTextBox' text='Hi'/></definitions>"
                                + "<menu nameKey='g'><item nameKey='a' sm='MObjectSM'/>"
                                + "<item nameKey='b' sm='MObjectSM' mobjRef='t'/></menu>");
        assertEquals(2, p.getCommandCount());
        // An item without mobjRef has no object.
        assertNull(p.getCommandAt(0).getMObject());
        assertEquals("Hi", ((MTextBox)p.getCommandAt(1).getMObject()).getText());
    }

    @Test
    public void errorsNameTheLine() {
        // Each bad input is matched by index with the message part below; the numbers in the
        // messages count lines from 1, split at "\n".
        String[] bad = {
            "<menu nameKey='g'>\n<item nameKey='a'/>\n</menu>",
            "<definitions></definitions><definitions></definitions>",
            "<definitions>\n<item/></definitions>",
            "<definitions><MObject id='x' class='NoSuchShape'/></definitions>",
        };
        // Matched as substrings of the IOException message.
        String[] msg = {"2: SketchMode (sm) unspecified", "only one definitions block",
                        "2: tag \"item\" not allowed", "class NoSuchShape not found"};
        for (int i = 0; i < bad.length; i++) {
            try {
                read(bad[i]);
                // Reaching here means the bad XML was accepted, which fails the test.
                fail(bad[i]);
            } catch (IOException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains(msg[i]));
            }
        }
    }
}
