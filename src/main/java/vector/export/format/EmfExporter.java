/*
 * Supplies the EMF format to the shared exporter by wrapping the output stream, at the requested
 * size, in FreeHEP's EMFGraphics2D.
 */
package vector.export.format;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.AbstractVectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

public class EmfExporter extends AbstractExporter
{

    public String getFormatName()
    {
        return "emf";
    }

    AbstractVectorGraphics createGraphics(OutputStream out, Dimension dim)
    {
        return new EMFGraphics2D(out, dim);
    }
}
