/*
 * Exports the graph as SWF through the FreeHEP SWF graphics, sized to the page; the format name is
 * also the default extension.
 */
package vector.export.format;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.AbstractVectorGraphics;
import org.freehep.graphicsio.swf.SWFGraphics2D;

public class SwfExporter extends AbstractExporter
{
    public String getFormatName()
    {
        return "swf";
    }

    AbstractVectorGraphics createGraphics(OutputStream out, Dimension dim)
    {
        return new SWFGraphics2D(out, dim);
    }
}
