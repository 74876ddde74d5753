package beldetia.marvin.io;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;

/**
 * A document source that gives each molecule coordinates of a dimension as it passes: molecules
 * of another dimension are cleaned, in place.
 */
public class CleanedMDocSource extends MDocSource {
    private final MDocSource source;
    private final int dim;
    private final String opts;

    /**
     * @param source the documents to clean
     * @param dim the dimension to clean to (2 or 3)
     * @param opts the cleaning options, or null
     */
    public CleanedMDocSource(MDocSource source, int dim, String opts) {
	this.source = source;
	this.dim = dim;
	this.opts = opts;
    }

    public MDocument nextDoc() throws IOException {
	MDocument doc = source.nextDoc();
	if (doc != null) {
	    Object g = doc.getMainMoleculeGraph();
	    if (g instanceof Molecule) {
		Molecule m = (Molecule) g;
		if (m.getDim() != dim)
		    m.clean(dim, opts);
	    }
	}
	return doc;
    }

    public boolean skipRecord() throws IOException {
	return source.skipRecord();
    }

    public String getDocLabel(int recordIndex, MDocument doc) {
	return source.getDocLabel(recordIndex, doc);
    }

    public boolean isRewindable() {
	return source.isRewindable();
    }

    public void seekRecord(int recordIndex, beldetia.marvin.util.MProgressMonitor pmon)
	throws EOFException, IOException {
	source.seekRecord(recordIndex, pmon);
    }

    public boolean isEndReached() {
	return source.isEndReached();
    }

    public int getRecordCount() {
	return source.getRecordCount();
    }

    public int getRecordCountMax() {
	return source.getRecordCountMax();
    }

    public int estimateNumRecords() {
	return source.estimateNumRecords();
    }
}
