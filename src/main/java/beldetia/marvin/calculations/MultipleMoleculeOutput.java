/*
 * Formats a plugin's multi-molecule result read from its PluginMDocSource, as the record count, as
 * molecules streamed through a MolExporter when a format is given, or as one dot-joined SMILES
 * string. setParameters records the format before setOutputStream builds the exporter, and close
 * releases it. Subclasses call getResult(mol, type) and use the export helpers.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Output of plugins whose results are a set of molecules:
 * either their count, the molecules exported in the given
 * format, or their concatenated SMILES.
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {

    /**
     * Selectors for getResult: TYPE_COUNT returns the count, and any other value is treated as
     * structures.
     */
    public static int TYPE_COUNT = 0;
    public static int TYPE_STRUCTURES = 1;

    protected MolExporter exporter = null;
    private String format = null;


    public void setParameters( Properties param ) throws PluginException {
        super.setParameters( param );
        this.format = param.getProperty( "format" );
    }

    public boolean isMolecular() {
        return (this.format != null);
    }



    public void setOutputStream( OutputStream ostream ) throws IOException {
        if (null != this.format) {
            this.exporter = new MolExporter( ostream, this.format );
        }
    }



    public void close() throws IOException {
        if (null != this.exporter) {
            this.exporter.close();
        }
    }

    /**
    * util inherited by subclasses, use if necessary
    */
    protected void exportMolecule( Molecule mol ) throws PluginException {
        // Needs a non-null exporter. A molecule without coordinates is cleaned in 2D in place, and
        // only when the exporter can write coordinates.
        if (this.exporter.isCleanable() && (mol.getDim() == 0)) {
            mol.clean( 2, null );
        }
        try {
            this.exporter.write( mol );
        } catch (IOException e) {
            throw new PluginException( e );
        }
    }



    /**
    * util inherited by subclasses, use if necessary
    */
    protected void exportMolecules( MDocSource source ) throws PluginException {
        try {
            MDocument doc = null;
            // Reads the source until nextDoc returns null, exporting the main molecule of each
            // document; an IOException is wrapped in a PluginException.
            while ((doc = source.nextDoc()) != null) {
                Molecule mol = (Molecule)doc.getMainMoleculeGraph();
                this.exportMolecule( mol );
            }
        } catch (IOException e) {
            throw new PluginException( e );
        }
    }

    /**
    * util inherited by subclasses, use if necessary
    */
    protected String exportConcatenatedSMILES( MDocSource source ) throws PluginException {
        try {
            StringBuffer buffer = new StringBuffer();
            MDocument doc = null;
            while ((doc = source.nextDoc()) != null) {
                Molecule mol = (Molecule)doc.getMainMoleculeGraph();
                // The separator goes only between entries; three molecules give "s1.s2.s3", and an
                // empty source gives "".
                if (buffer.length() > 0) {
                    buffer.append( "." );
                }
                buffer.append( mol.toFormat( "smiles" ) );
            }
            return new String( buffer );
        } catch (IOException e) {
            throw new PluginException( e );
        }
    }


    /**
	 *	@return number of records as <i>String</i>
     */
    protected String getCountString() throws PluginException {
        // Reports getRecordCountMax from the plugin's result source as the count.
        PluginMDocSource source = this.plugin.getResultSource();
        long count = source.getRecordCountMax();
        return String.valueOf( count );
    }


    public String getResult( Molecule mol, int type ) throws PluginException {
        // When isOK is false, nothing is produced and "" is returned.
        if (isOK()) {
            if (type == this.TYPE_COUNT) {
                return ""+getCountString();
            }

            PluginMDocSource source = this.plugin.getResultSource();

            // With an exporter, all molecules are streamed and "" is returned; otherwise the
            // SMILES string is the result.
            if (null != this.exporter) {
                this.exportMolecules( source );
                return "";
            }

            return this.exportConcatenatedSMILES( source );
        }
        return "";
    }


}
