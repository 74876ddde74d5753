/*
 * Parses uif XML with a resource bundle through ConfigurationParser and writes it back. It checks
 * the entries, the applied removal and popup placement, and the error messages for malformed
 * input. parse and write are shared with BindingTest, and parse encodes the text with the platform
 * default charset. Entries are read back by position, in document order: action, menu, popup,
 * toolbar.
 */
package beldetia.marvin.uif;

import static org.junit.Assert.*;

import beldetia.marvin.uif.builder.Configuration;
import beldetia.marvin.uif.builder.ConfigurationParser;
import beldetia.marvin.uif.builder.ParserException;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.config.PopupConfigurationEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Reading, writing and applying uif configurations through the uif handlers.
 */
public class ConfigurationTest {
    /**
     * One entry of each kind. The popup names menubar/edit as its parent, the edit menu's
     * separator is an expansion point, and the remove line drops the invisible item gone.
     */
    static final String XML = "<uif>"
            + "<action id='quit' class='beldetia.marvin.uif.util.swing.NullAction' name='Quit ${Name}'/>"
            + "<menu id='edit' helpid='h.edit'><item id='quit'/><separator id='s1' expansion='true'/>"
            + "<item id='gone' visible='false'/></menu>"
            + "<popup id='atom' parent='menubar/edit' helpid='h.atom'><item id='quit' name='&amp;Bye'/>"
            + "<expansion-point id='more'/></popup>"
            + "<toolbar id='general' style='text'><item id='quit'/><separator id='s2'/></toolbar>"
            + "<remove path='menubar/edit/gone'/>"
            + "</uif>";

    /**
     * Supplies display names by key: the edit menu gets &Edit and the atom popup gets Atom, since
     * the XML names neither.
     */
    static final ResourceBundle BUNDLE = new ListResourceBundle() {
        protected Object[][] getContents() {
            return new Object[][] {{"menu.edit.name", "&Edit"}, {"atom.name", "Atom"}};
        }
    };

    static Configuration parse(String xml) throws ParserException {
        return ConfigurationParser.parse(new ByteArrayInputStream(xml.getBytes()), BUNDLE);
    }

    static String write(Configuration c) throws ParserException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.write(out);
        return out.toString();
    }

    @Test
    public void writtenConfigurationReadsBackToTheSameEntries() throws Exception {
        // Writing, reading and writing again must give identical text, so the written form is
        // stable under the parser.
        String first = write(parse(XML));
        Configuration again = parse(first);
        assertEquals(first, write(again));
        // parent, help id and separator expansion survive the round trip
        PopupConfigurationEntry popup = (PopupConfigurationEntry) again.getEntries().get(2);
        assertEquals("menubar/edit", popup.getParent());
        assertEquals("h.atom", popup.getPopup().getDisplayProperties().getHelpID());
        assertTrue(popup.getPopup().getItem(1).isExpansionPoint());
        ItemGroup edit = (ItemGroup) again.getEntries().get(1);
        assertEquals("h.edit", edit.getDisplayProperties().getHelpID());
        assertEquals("&Edit", edit.getDisplayProperties().getDisplayName());
        assertTrue(edit.getItem(1).isExpansionPoint());
        // Style text maps to button style 0.
        assertEquals(0, ((ToolBarGroup) ((beldetia.marvin.uif.module.config.ToolBarEntry)
                again.getEntries().get(3)).getToolBar()).getButtonStyle());
    }

    @Test
    public void applyRemovesByPathAndPutsPopupsUnderTheirParent() throws Exception {
        // No apply call is made here, yet the removal and the popup placement already show through
        // getGroup.
        Configuration c = parse(XML);
        ItemGroup edit = c.getGroup("menubar/edit");
        assertNull(edit.findItem("gone"));
        // the popup follows the parent's expansion point
        assertEquals(3, edit.getItemCount());
        // Items are quit, the expansion separator s1, then the popup; gone was removed, so the
        // popup sits at index 2.
        assertSame(c.getGroup("atom"), edit.getItem(2));
        // The popup is the same object whether reached by its own id or by its path under the
        // parent.
        assertSame(c.getGroup("atom"), c.getGroup("menubar/edit/atom"));
        assertEquals("Atom", c.getGroup("atom").getDisplayProperties().getDisplayName());
    }

    @Test
    public void badConfigurationsGiveTheFrameworksError() {
        // Each row pairs bad XML with the start of the expected message; only that prefix is
        // compared.
        String[][] cases = {
            {"<uif><popup parent='x'><item id='a'/></popup></uif>",
                "Element <popup> has no mandatory attribute \"id\""},
            {"<uif><menu id='m'><item/></menu></uif>",
                "Element <item> has no mandatory attribute \"id\""},
            {"<uif><remove path='menubar/nothing'/></uif>",
                "Cannot remove \"menubar/nothing\": no such item"},
            {"<uif><menu id='m'><toolbar id='t'/></menu></uif>",
                "Element <toolbar> is not allowed in <menu>"},
            {"<uif><action id='a' class='no.such.Action'/></uif>",
                "Cannot make action \"a\" of class no.such.Action"},
            {"<uif><action id='b' name='${Name}'/></uif>",
                "Action \"b\" has no class and is not registered"},
        };
        for (String[] bad : cases) {
            try {
                // The error may come from parsing or from applying, so both calls run inside the
                // try.
                parse(bad[0]).apply();
                // fail throws an AssertionError, not a ParserException, so a case that passes
                // cleanly is not swallowed by the catch.
                fail(bad[0]);
            } catch (ParserException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().startsWith(bad[1]));
            }
        }
    }
}
