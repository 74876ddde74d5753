/*
 * Offers the current molecule as MRV text, molfile text, MDL CT bytes and a plain string, all
 * produced by the CopyControl only when data is asked for. The static block registers the MDL CT
 * flavor with the default flavor map under its native name before any instance exists. A failed
 * conversion surfaces as IOException rather than a null result.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The molecule as a chemical structure on the clipboard: MRV, molfile, the molfile as MDL CT
 * (native name "MDLCT") and the molfile as plain text. The texts are made when asked for.
 */
public class StructureSelection implements Transferable {
    public static final DataFlavor MRV_FLAVOR = new DataFlavor("chemical/x-mrv; class=java.lang.String", "MRV");
    public static final DataFlavor MOL_FLAVOR = new DataFlavor("chemical/x-mdl-molfile; class=java.lang.String", "Molfile");
    public static final DataFlavor MDLCT_FLAVOR = new DataFlavor("chemical/x-mdlct", "MDL CT");
    private static final DataFlavor[] FLAVORS = {MRV_FLAVOR, MOL_FLAVOR, MDLCT_FLAVOR, DataFlavor.stringFlavor};

    static {
        ((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(MDLCT_FLAVOR, "MDLCT");
    }

    private final CopyControl cc;

    public StructureSelection(CopyControl cc) {
        this.cc = cc;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy is returned so that callers cannot change the shared static array.
        return FLAVORS.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : FLAVORS) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Only the MRV flavor asks for MRV text; the molfile, MDL CT and plain string flavors all
        // start from the molfile.
        String s = cc.getMolStr(MRV_FLAVOR.equals(flavor) ? "mrv" : "mol");
        if (s == null) {
            throw new IOException("Cannot convert the molecule");
        }
        // MDL CT is delivered as a byte stream converted from the molfile text; the other three
        // flavors get the string itself.
        return MDLCT_FLAVOR.equals(flavor) ? new ByteArrayInputStream(CopyControl.convertMolfileToMDLCT(s)) : s;
    }
}
