package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.AtomSM;

import java.awt.Color;
import java.awt.Graphics;

/**
 * An element button of the periodic table. In colour mode 2 it is painted with its background
 * colour (the element's group colour).
 */
public class AtomButton extends SketchToggleButton {
    private static final long serialVersionUID = 1L;

    private final int atno;
    private Color bg;
    private int colorMode;

    /**
     * @param sym the element symbol shown
     * @param big whether the symbol is shown in the larger font
     * @param atno the atomic number
     * @param sm the tool drawing the element
     */
    public AtomButton(String sym, boolean big, int atno, AtomSM sm) {
        super(sym, sm.getMol());
        this.atno = atno;
        if (!big)
            setFont(getFont().deriveFont(getFont().getSize2D() * 0.85f));
    }

    public int getAtNo() {
        return atno;
    }

    public void setBackgroundColor(Color c) {
        bg = c;
        repaint();
    }

    /**
     * @param mode 2: painted with the background colour; else the look and feel's
     */
    public void setColorMode(int mode) {
        colorMode = mode;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (colorMode == 2 && bg != null && isEnabled()) {
            g.setColor(bg);
            g.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
        }
    }
}
