/*
 * Combines any number of Transferable parts into one clipboard entry. The offered flavor list is
 * the union of the parts' lists. A request for data is delegated to the first added part that
 * accepts the flavor, and a flavor no part accepts is refused.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Several selections on the clipboard at once; a flavor is served by the first one that has it.
 */
public class MixedSelection implements Transferable {
    private final List<Transferable> parts = new ArrayList<Transferable>();

    public void addTransferable(Transferable t) {
        parts.add(t);
    }

    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> v = new ArrayList<DataFlavor>();
        for (Transferable t : parts) {
            for (DataFlavor f : t.getTransferDataFlavors()) {
                // A flavor offered by several parts is listed once, in the order it first appears.
                if (!v.contains(f)) {
                    v.add(f);
                }
            }
        }
        return v.toArray(new DataFlavor[0]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return find(flavor) != null;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        Transferable t = find(flavor);
        if (t == null) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Exceptions thrown by the chosen part pass through unchanged.
        return t.getTransferData(flavor);
    }

    private Transferable find(DataFlavor flavor) {
        for (Transferable t : parts) {
            if (t.isDataFlavorSupported(flavor)) {
                return t;
            }
        }
        return null;
    }
}
