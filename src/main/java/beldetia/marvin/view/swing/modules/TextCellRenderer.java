/*
 * Renders a table cell value as HTML in a read-only JTextPane, returning the same pane for every
 * cell, so each call resets its colours, text and font from scratch. With line wrap on, the
 * default, lines are joined with <br>; with it off each line becomes a NOWRAP row of a table
 * without spacing or padding. The HEADER option takes unselected cells' colours from the table
 * header, and the component font is applied to the HTML afterwards as character attributes.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 *   Renders strings containing newline characters as HTML lines.
 *   Lines containing the equal character ('=') will be formatted as <b>label</b> = value.
 */ 
public class TextCellRenderer extends JTextPane implements TableCellRenderer {

    /**
     * Bit flag for the options argument.
     */
    public static final int HEADER = 1;

    /**
     * Read on every render call, so changing it affects the next cell drawn.
     */
    private boolean lineWrap;
    private int options;
    
    public TextCellRenderer(int options) {
        setEditable(false);
        setContentType("text/html");
        setLineWrap(true);
        this.options = options;
    }

    public void setLineWrap(boolean b) {
        lineWrap = b;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, 
            boolean hasFocus, 
            int row, int column) {

        // Selection decides whether the selection colours are used.
        if (isSelected) {
            super.setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else if ((options & HEADER) != 0) {
                JTableHeader theader = table.getTableHeader();
                super.setForeground(theader.getForeground());
                super.setBackground(theader.getBackground());
        } else {
            super.setForeground(table.getForeground());
            super.setBackground(table.getBackground());
        }

        String content = (value != null) ? value.toString() : "";
        // StringTokenizer skips empty lines, so "a\n\nb" gives two lines and a null or empty value
        // gives empty content.
        StringTokenizer st = new StringTokenizer(content, "\n");
        StringBuffer pc = new StringBuffer();
        if (!lineWrap) {
            pc.append("<table CELLSPACING=0 CELLPADDING=0><tr>\n<td NOWRAP>");
        }
        for (int i = 0; st.hasMoreTokens(); ++i) {
            if (i != 0) {
                if (lineWrap) {
                    pc.append("<br>\n");
                } else {
                    pc.append("</td></tr>\n<tr><td NOWRAP>");
                }
            }
            String line = st.nextToken();
            // Only the first '=' splits: "x=1=2" renders as a bold x, then " = 1=2".
            int ieq = line.indexOf('=');
            if (ieq >= 0) {
                // Both parts are trimmed and escaped so markup characters in values appear
                // literally.
                pc.append("<b>").append(escapeHtml(line.substring(0, ieq).trim())).
                        append("</b> = ").
                        append(escapeHtml(line.substring(ieq + 1).trim()));
            } else {
                pc.append(escapeHtml(line));
            }
        }
        if (!lineWrap) {
            pc.append("</td></tr></table>");
        }
        this.setText(pc.toString());

        Font font = getFont();
        if (font != null) {
            setJTextPaneFont(font);
        }
        return this;
    }

    /**
     * Escapes only <, > and &, enough for text placed between tags.
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * HTML content ignores the component font, so its family, size and style are applied to the
     * whole document as character attributes.
     */
    private void setJTextPaneFont(Font font) {
        MutableAttributeSet newAttributes = getInputAttributes();
        StyleConstants.setFontFamily(newAttributes, font.getFamily());
        StyleConstants.setFontSize(newAttributes, font.getSize()); 
        // A plain font leaves the <b> labels bold.
        if ((font.getStyle() & Font.ITALIC) != 0) {
            StyleConstants.setItalic(newAttributes, true);
        }
        if ((font.getStyle() & Font.BOLD) != 0) {
            StyleConstants.setBold(newAttributes, true);
        }
        StyledDocument doc = getStyledDocument();
        // Covers one position past the text, and false merges the attributes instead of replacing
        // them, so existing styles such as the <b> labels are kept.
        doc.setCharacterAttributes(0, doc.getLength() + 1, newAttributes, false);
    }    
}
