package beldetia.util.concurrent.marvin;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;

/**
 * Produces the molecules of several importers, one importer after the other.
 */
public class MolInputProducer implements InputProducer {

    private MolImporter[] importers;
    private int current = 0;
    private Molecule next = null;

    public MolInputProducer(MolImporter[] importers) {
        this.importers = importers;
    }

    /** Reads the next molecule of an importer, null at its end. */
    protected Molecule read(MolImporter mi) throws IOException {
        return mi.read();
    }

    public boolean hasNext() throws IOException {
        while (next == null && current < importers.length) {
            next = read(importers[current]);
            if (next == null)
                current++;
        }
        return next != null;
    }

    public Object getNext() throws IOException {
        if (!hasNext())
            throw new java.util.NoSuchElementException();
        Molecule m = next;
        next = null;
        return m;
    }
}
