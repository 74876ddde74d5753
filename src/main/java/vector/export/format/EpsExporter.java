/*
 * Produces EPS output through FreeHEP's PostScript graphics, with a text mode that is
 * range-checked when set and read when the graphics are created. createGraphics starts from a copy
 * of the PostScript defaults and then sets text-as-shapes and embed-fonts from the mode, so at
 * most one of them is true and TEXT_OFF leaves both false.
 */
package vector.export.format;

import java.awt.Dimension;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.AbstractVectorGraphics;
import org.freehep.graphicsio.ps.AbstractPSGraphics2D;
import org.freehep.graphicsio.ps.EPSGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsbase.util.UserProperties;

public class EpsExporter extends AbstractExporter
{
    public static final byte TEXT_OFF = 0;
    public static final byte TEXT_EMBED_FONTS = 1;
    public static final byte TEXT_AS_SHAPES = 2;

    /**
     * Defaults to drawing text as outlines; only the three constants above are ever stored here
     * through setTextMode.
     */
    byte textMode = TEXT_AS_SHAPES;

    public String getFormatName()
    {
        return "eps";
    }
    
    public byte getTextMode()
    {
        return textMode;
    }

    /**
     * Any value other than 0, 1 or 2 throws an IllegalArgumentException whose message is that
     * number, and the current mode is left unchanged.
     */
    public void setTextMode(byte mode)
    {
        switch (mode)
        {
        case TEXT_OFF:
        case TEXT_EMBED_FONTS:
        case TEXT_AS_SHAPES:
            textMode = mode;
            break;
        default:
            throw new IllegalArgumentException(Byte.toString(mode));
        }
    }

    AbstractVectorGraphics createGraphics(OutputStream out, Dimension dim)
    {
        Properties properties = buildExportProperties();
        // override options for text
        UserProperties.setProperty(properties, PSGraphics2D.TEXT_AS_SHAPES, getTextMode() == TEXT_AS_SHAPES);
        UserProperties.setProperty(properties, PSGraphics2D.EMBED_FONTS, getTextMode() == TEXT_EMBED_FONTS);

        // In freehep 2.4 the encapsulated form (with its bounding box) is EPSGraphics2D.
        AbstractPSGraphics2D psgr = new EPSGraphics2D(out, dim);
        psgr.setProperties(properties);

        return psgr;
    }

    private Properties buildExportProperties()
    {
        Properties defaultProperties = PSGraphics2D.getDefaultProperties();
        Properties epsProperties = new Properties();
        // The overrides below go into this new Properties object, not into the object returned as
        // defaults.
        epsProperties.putAll(defaultProperties);
        // override options for text
        UserProperties.setProperty(epsProperties, PSGraphics2D.TEXT_AS_SHAPES, false);

        return epsProperties;
    }
}
