package beldetia.marvin.plugin;

import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * The result molecules of a plugin as a document source, one molecule per document.
 */
public class PluginMDocSource extends MDocSource {

    private Molecule[] mols;
    private int count;
    private int index = 0;

    public PluginMDocSource(Molecule[] mols) {
        this.mols = mols;
        this.count = mols.length;
    }

    /** Gives at most max records. */
    public void limitRecordCount(int max) {
        count = Math.min(mols.length, max);
    }

    public MDocument nextDoc() throws IOException {
        if (index >= count)
            return null;
        return new MDocument(mols[index++]);
    }

    public boolean isEndReached() {
        return index >= count;
    }

    public int getRecordCount() {
        return index;
    }

    public int getRecordCountMax() {
        return count;
    }
}
