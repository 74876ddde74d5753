package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A picture of a given size and background drawn into the graphics of an export module (a vector
 * format); the module makes the graphics for it ("createGraphics") and gives the file at the end
 * ("doExportImage").
 */
public class ExportGraphics {
    private final Dimension size;
    private final Color background;

    public ExportGraphics(Dimension size, Color background) {
        this.size = size;
        this.background = background;
    }

    public Dimension getSize() {
        return size;
    }

    public Color getBackground() {
        return background;
    }

    /**
     * @return the graphics to draw the picture with
     */
    public Graphics2D getGraphics2D(CallbackIface exportModule) {
        return (Graphics2D) exportModule.callback("createGraphics", this);
    }
}
