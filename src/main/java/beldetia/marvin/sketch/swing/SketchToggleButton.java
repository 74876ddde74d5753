package beldetia.marvin.sketch.swing;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button holding a structure (an atom, list or query) to draw; a click flips its selected
 * state, before the listeners added later hear of the click.
 */
public class SketchToggleButton extends JButton {
    private static final long serialVersionUID = 1L;

    private static final Color SELECTED = new Color(0, 120, 255);

    private final Molecule mol;

    public SketchToggleButton(String text, Molecule mol) {
        super(text);
        this.mol = mol;
    }

    public SketchToggleButton(Icon icon, Molecule mol) {
        super(icon);
        this.mol = mol;
    }

    protected void fireActionPerformed(ActionEvent event) {
        setSelected(!isSelected());
        super.fireActionPerformed(event);
    }

    /** @return the structure of the button */
    public Molecule getMol() {
        return mol;
    }

    public void setSelected(boolean b) {
        super.setSelected(b);
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isSelected()) {
            g.setColor(SELECTED);
            g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
            g.drawRect(2, 2, getWidth() - 5, getHeight() - 5);
        }
    }
}
