package dalrarel.graph.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Paints a view's background: a colour and, optionally, an image shown full screen (0), tiled
 * (1), bricked (2), centered (3), plain at the origin (4) or at the origin following the zoom (5).
 */
public class ImageBackgroundRenderer {
  private final ExportablePage view;
  private Color color = Color.white;
  private URL imageUrl;
  private Image image;
  private byte mode = 4;
  private double originX;
  private double originY;

  public ImageBackgroundRenderer(ExportablePage view) {
    this.view = view;
  }

  public Color getColor() { return color; }
  public void setColor(Color c) { this.color = c; }
  public void setMode(byte mode) { this.mode = mode; }

  public void setOrigin(double x, double y) {
    originX = x;
    originY = y;
  }

  /** Sets the image; an image that can't be read is reported and left out. */
  public void setImageUrl(URL url) {
    imageUrl = url;
    image = null;
    if (url != null) {
      try {
        image = ImageIO.read(url);
      } catch (IOException e) {
        System.err.println("background image " + url + ": " + e.getMessage());
      }
    }
  }

  /** Takes over the colour, image, mode and origin of another renderer. */
  public void copyFrom(ImageBackgroundRenderer other) {
    color = other.color;
    imageUrl = other.imageUrl;
    image = other.image;
    mode = other.mode;
    originX = other.originX;
    originY = other.originY;
  }

  /** Paints the background of a w x h view (device coordinates). */
  public void paint(Graphics2D g, int w, int h) {
    if (color != null) {
      g.setColor(color);
      g.fillRect(0, 0, w, h);
    }
    if (image == null) {
      return;
    }
    int iw = image.getWidth(null), ih = image.getHeight(null);
    if (iw <= 0 || ih <= 0) {
      return;
    }
    switch (mode) {
      case 0:
        g.drawImage(image, 0, 0, w, h, null);
        break;
      case 1:
      case 2:
        for (int y = 0, row = 0; y < h; y += ih, row++) {
          int shift = mode == 2 && row % 2 == 1 ? -iw / 2 : 0;
          for (int x = shift; x < w; x += iw) {
            g.drawImage(image, x, y, null);
          }
        }
        break;
      case 3:
        g.drawImage(image, (w - iw) / 2, (h - ih) / 2, null);
        break;
      default:
        double z = mode == 5 ? view.getZoom() : 1.0;
        int x = (int) ((originX - view.getViewX()) * view.getZoom());
        int y = (int) ((originY - view.getViewY()) * view.getZoom());
        g.drawImage(image, x, y, (int) (iw * z), (int) (ih * z), null);
    }
  }
}
