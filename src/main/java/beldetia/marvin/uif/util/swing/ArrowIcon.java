package beldetia.marvin.uif.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small downward arrow, in the component's foreground colour (grey when disabled).
 */
public class ArrowIcon implements Icon {
    private static final int SIZE = 7;

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color old = g.getColor();
        g.setColor(c == null || c.isEnabled() ? (c != null ? c.getForeground() : Color.BLACK)
                : Color.GRAY);
        int top = y + SIZE / 2 - 2;
        for (int i = 0; i < 4; i++) {
            g.drawLine(x + i, top + i, x + SIZE - 1 - i, top + i);
        }
        g.setColor(old);
    }
}
