package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Base of the import modules: one module reads the molecules of one format from a
 * {@link MolInputStream}. The registry ({@link beldetia.formats.MFileFormat}) creates a module by
 * its class name through the no-argument constructor; then {@link #setOptions} and
 * {@link #initMolImport} are called, and {@link #readMol} once for each molecule.
 */
public abstract class MolImportModule {
    /** The stream the molecules are read from. */
    protected MolInputStream input;
    /** Import options, never null. */
    protected String options = "";

    /**
     * Sets the import options. Called before {@link #initMolImport}.
     * @param opts the options, or null for none
     */
    public void setOptions(String opts) {
	options = (opts != null) ? opts : "";
    }

    /**
     * Gives the module the stream to read.
     */
    public void initMolImport(MolInputStream is) throws IOException {
	input = is;
    }

    /**
     * Creates an empty molecule of the kind this module reads (e.g. a reaction for a reaction file).
     */
    public Molecule createMol() {
	return new Molecule();
    }

    /**
     * Reads the next molecule into an empty molecule object.
     * @param mol the molecule to fill
     * @return false at the end of the input
     * @exception beldetia.formats.MolFormatException if the input breaks the format's rules
     */
    public abstract boolean readMol(Molecule mol) throws IOException;
}
