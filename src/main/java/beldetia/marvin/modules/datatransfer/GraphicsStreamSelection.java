package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The molecule as an Enhanced Metafile on the clipboard, drawn when it is asked for.
 */
public class GraphicsStreamSelection implements Transferable {
    /** An EMF stream; the native name "ENHMETAFILE" is the Windows clipboard's EMF format. */
    public static final DataFlavor EMF_FLAVOR = new DataFlavor("image/x-emf", "Enhanced Metafile");

    static {
        ((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(EMF_FLAVOR, "ENHMETAFILE");
    }

    private final CopyControl cc;

    public GraphicsStreamSelection(CopyControl cc) {
        this.cc = cc;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {EMF_FLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return EMF_FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        InputStream in = cc.createGraphicsStream("emf");
        if (in == null) {
            throw new IOException("Cannot create EMF");
        }
        return in;
    }
}
