package beldetia.marvin.io.formats.name;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.NameBuilder;
import beldetia.struc.Molecule;

/**
 * Exports the chemical name of a molecule (format "name"), one line per molecule. The naming
 * engine ({@link beldetia.marvin.io.formats.name.nameexport}) names saturated chains, simple
 * rings, two-ring fused systems, ethers and their analogues, halogen substituents, salts of
 * one-atom ions and mixtures; other structures give a MolExportException.
 */
public class NameExport extends MolExportModule {

    public boolean isCleanable() {
        return false;
    }

    public Object convert(Molecule mol) throws MolExportException {
        try {
            return NameBuilder.name(mol) + "\n";
        } catch (Error e) {
            // the engine reports what it cannot name by a plain Error
            if (e.getClass() != Error.class) {
                throw e;
            }
            throw new MolExportException("Cannot name the structure: " + e.getMessage(), e);
        }
    }
}
