/*
 * Describes how a node looks and paints it. paint asks outline for the node's path, fills it, then
 * draws the icon, the group header strip, the border and the note fold, and finally the centred
 * label. The kind picks the outline: notes get a pentagon with a folded corner, the shape and
 * generic kinds follow the shape constant, and every other kind gets a plain rectangle. The text
 * kind skips every step except the label.
 */
package dalrarel.graph.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The look of a node: its kind (plain shape, image, group box, note, bare text or a named
 * configuration), shape, fill and border colours, label and, for images, the icon.
 */
public class NodeRealizer {
  /**
   * Kind codes. They are fixed at construction because there is no setter, and
   * AbstractNodeSerializer writes a Shape element only for KIND_SHAPE and KIND_GENERIC.
   */
  public static final byte KIND_SHAPE = 0;
  public static final byte KIND_IMAGE = 1;
  public static final byte KIND_GROUP = 2;
  public static final byte KIND_NOTE = 3;
  public static final byte KIND_TEXT = 4;
  public static final byte KIND_GENERIC = 5;

  /**
   * Shape codes double as indexes into SHAPE_NAMES, so the order of these constants and the order
   * of that array must stay the same for readChild and writeElement to map names and codes both
   * ways.
   */
  public static final byte SHAPE_RECT = 0;
  public static final byte SHAPE_ROUND_RECT = 1;
  public static final byte SHAPE_ELLIPSE = 2;
  public static final byte SHAPE_DIAMOND = 3;
  public static final byte SHAPE_HEXAGON = 4;
  /** Names of the shapes, indexed by their constants. */
  public static final String[] SHAPE_NAMES = {"rectangle", "roundrectangle", "ellipse", "diamond", "hexagon"};

  private byte kind = KIND_SHAPE;
  private byte shape = SHAPE_RECT;
  /**
   * The default fill is orange, which formatColor writes as "#FFCC00".
   */
  private Color fillColor = new Color(255, 204, 0);
  private Color lineColor = Color.black;
  /**
   * Never null: setLabelText turns null into "", so paint and writeElement can call length()
   * without checking.
   */
  private String label = "";
  private Icon icon;
  private String configuration;
  private boolean closed;

  public NodeRealizer() {
  }

  /**
   * AbstractNodeSerializer.createElement builds realizers through this constructor; every other
   * field keeps its default.
   */
  public NodeRealizer(byte kind) {
    this.kind = kind;
  }

  public byte getKind() { return kind; }
  public byte getShape() { return shape; }
  public void setShape(byte shape) { this.shape = shape; }
  public Color getFillColor() { return fillColor; }
  public void setFillColor(Color c) { this.fillColor = c; }
  public Color getLineColor() { return lineColor; }
  public void setLineColor(Color c) { this.lineColor = c; }
  public String getLabelText() { return label; }
  public void setLabelText(String label) { this.label = label == null ? "" : label; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public String getConfiguration() { return configuration; }
  public void setConfiguration(String configuration) { this.configuration = configuration; }
  public boolean isClosed() { return closed; }
  public void setClosed(boolean closed) { this.closed = closed; }

  /** Paints the node into the box x, y, w, h (world coordinates). */
  public void paint(Graphics2D g, double x, double y, double w, double h) {
    // The path is built once and used for both the fill and the border, so the two always outline
    // the same shape.
    Shape s = outline(x, y, w, h);
    if (kind != KIND_TEXT) {
      if (fillColor != null) {
        g.setColor(fillColor);
        g.fill(s);
      }
      // The icon is drawn only for image nodes whose icon is an ImageIcon with a loaded image and
      // a positive width. It is stretched to the box and drawn after the fill and before the
      // border, so the border stays on top.
      if (kind == KIND_IMAGE && icon instanceof ImageIcon && ((ImageIcon) icon).getImage() != null
          && icon.getIconWidth() > 0) {
        g.drawImage(((ImageIcon) icon).getImage(), (int) x, (int) y, (int) w, (int) h, null);
      }
      if (kind == KIND_GROUP) {
        // The header strip is the fill darkened, or light grey when there is no fill. Its height
        // is capped at 18, so a box 40 high gets an 18-high strip and a box 12 high is covered
        // completely.
        g.setColor(fillColor != null ? fillColor.darker() : Color.lightGray);
        g.fill(new Rectangle2D.Double(x, y, w, Math.min(h, 18)));
      }
      if (lineColor != null) {
        g.setColor(lineColor);
        // The stroke is reset to a 1-pixel line, so a stroke left on g by earlier drawing doesn't
        // change the border.
        g.setStroke(new BasicStroke(1f));
        g.draw(s);
        if (kind == KIND_NOTE) {
          // The fold size matches the corner cut in outline, so the two fold lines meet the cut.
          // For example, 60x24 gives min(10, 8) = 8 and 90x60 gives 10.
          double f = Math.min(10, Math.min(w, h) / 3);
          GeneralPath fold = new GeneralPath();
          fold.moveTo((float) (x + w - f), (float) y);
          fold.lineTo((float) (x + w - f), (float) (y + f));
          fold.lineTo((float) (x + w), (float) (y + f));
          g.draw(fold);
        }
      }
    }
    if (label.length() > 0) {
      g.setColor(Color.black);
      // The font is set on every paint, so the label metrics below don't depend on the state g
      // arrives in.
      g.setFont(new Font("SansSerif", Font.PLAIN, 12));
      FontMetrics fm = g.getFontMetrics();
      // Centres the label horizontally: with w = 100 and a text 40 wide, the text starts at x +
      // 30.
      float tx = (float) (x + (w - fm.stringWidth(label)) / 2);
      // A group's label sits in the header strip, one ascent plus 2 below the top. Any other label
      // is centred vertically: with h = 40, text height 16 and ascent 12, the baseline is y + 12 +
      // 12 = y + 24.
      float ty = kind == KIND_GROUP ? (float) (y + fm.getAscent() + 2)
          : (float) (y + (h - fm.getHeight()) / 2 + fm.getAscent());
      g.drawString(label, tx, ty);
    }
  }

  private Shape outline(double x, double y, double w, double h) {
    // A note is the box with its top-right corner cut diagonally by f, using the same f as the
    // fold in paint.
    if (kind == KIND_NOTE) {
      double f = Math.min(10, Math.min(w, h) / 3);
      GeneralPath p = new GeneralPath();
      p.moveTo((float) x, (float) y);
      p.lineTo((float) (x + w - f), (float) y);
      p.lineTo((float) (x + w), (float) (y + f));
      p.lineTo((float) (x + w), (float) (y + h));
      p.lineTo((float) x, (float) (y + h));
      p.closePath();
      return p;
    }
    // Image, group and text nodes are always rectangles, whatever their shape field holds.
    if (kind != KIND_SHAPE && kind != KIND_GENERIC) {
      return new Rectangle2D.Double(x, y, w, h);
    }
    switch (shape) {
      case SHAPE_ROUND_RECT:
        return new RoundRectangle2D.Double(x, y, w, h, 10, 10);
      case SHAPE_ELLIPSE:
        return new Ellipse2D.Double(x, y, w, h);
      // The diamond's corners are the midpoints of the box's four sides.
      case SHAPE_DIAMOND: {
        GeneralPath p = new GeneralPath();
        p.moveTo((float) (x + w / 2), (float) y);
        p.lineTo((float) (x + w), (float) (y + h / 2));
        p.lineTo((float) (x + w / 2), (float) (y + h));
        p.lineTo((float) x, (float) (y + h / 2));
        p.closePath();
        return p;
      }
      case SHAPE_HEXAGON: {
        // The hexagon's side points are cut in by a quarter of the width: with w = 80, d = 20, so
        // the top edge runs from x + 20 to x + 60.
        double d = w / 4;
        GeneralPath p = new GeneralPath();
        p.moveTo((float) (x + d), (float) y);
        p.lineTo((float) (x + w - d), (float) y);
        p.lineTo((float) (x + w), (float) (y + h / 2));
        p.lineTo((float) (x + w - d), (float) (y + h));
        p.lineTo((float) (x + d), (float) (y + h));
        p.lineTo((float) x, (float) (y + h / 2));
        p.closePath();
        return p;
      }
      // Any shape value outside the known constants is drawn as a rectangle.
      default:
        return new Rectangle2D.Double(x, y, w, h);
    }
  }
}
