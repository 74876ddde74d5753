/*
 * Writes a MajorMicrospeciesPlugin's results after run, either through a MolExporter when a format
 * is given or as a returned string. It mirrors the plugin's mode choice: with msdistr set or no pH
 * it emits every microspecies, sorted when msdistr is set and then carrying each distribution
 * value as a property named by tag; otherwise it emits only the major microspecies. setParameters
 * must precede setOutputStream, because the exporter is built only when a format is set, and close
 * releases it.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This object is used from running <i>beldetia.marvin.calculations.MajorMicrospeciesPlugin</i>
 * 1. using <i>msdistr</i> parameter to output the microspecies distribution
 * 2. using <i>tag</i> as the property name of the distribution values
 */

public class MajorMicrospeciesPluginOutput extends CalculatorPluginOutput {

    /**
     * Null when no format is given; getResult then returns text instead of streaming.
     */
    private MolExporter exporter = null;
    private String format = null;
    private boolean msdistr = false;
    private String tag = null;


    /**
	 *	@exception beldetia.marvin.plugin.PluginException If the 'pH' property is not set
     *	                                                  when 'msdistr' is TRUE.
	 */
    public void setParameters( Properties param ) throws PluginException {
        super.setParameters( param );
        this.format = param.getProperty( "format" );
		this.msdistr = "true".equalsIgnoreCase( param.getProperty("msdistr") );
        String pHstr = param.getProperty( "pH" );
        // This check tests only for a missing pH; an empty string passes it.
        if (this.msdistr && pHstr == null) {
            throw new PluginException( "No pH is set for microspecies distribution." );
        }
		this.tag = param.getProperty( "tag" );
        if (this.msdistr && this.tag == null) {
            // Example: with pH "7.4" and no tag, the property name becomes "DISTR[pH=7.4]".
            this.tag = "DISTR[pH="+pHstr+"]";
        }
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


    public String getResult( Molecule mol ) throws PluginException {
        // The attached plugin must be a MajorMicrospeciesPlugin; when isOK is false, nothing is
        // written and "" is returned.
        MajorMicrospeciesPlugin calc = (MajorMicrospeciesPlugin)this.getPlugin();
        if (calc.isOK()) {
			// This is the same condition run uses to choose enumeration, so the plugin holds the
			// data read here.
			if( this.msdistr || Double.isNaN(calc.getpH()) ) {
                int count = calc.getMicrospeciesCount();
                // Without an exporter, the microspecies (sorted with msdistr) are returned as one SMILES string
                // joined by ".".
                if (null == this.exporter) {
                    StringBuffer results = new StringBuffer();
                    for (int i=0; i < count; i++) {
                        // When msdistr is false this branch implies that no pH is set, so
                        // getMicrospecies does not throw; with msdistr the sorted order keeps
                        // indices aligned with the distribution values.
                        Molecule ms = this.msdistr ? calc.getSortedMicrospecies( i ) : calc.getMicrospecies( i );
                        if (i > 0)  results.append( "." );
                        results.append( ms.toFormat( "smiles" ) );
                    }
                    return new String( results );
                }

				if( this.msdistr ) {
                    //set distribution property on the fly
                    for (int i=0; i < count; i++) {
                        Molecule msmol = calc.getSortedMicrospecies( i );
                        double result = calc.getSortedMsDistribution( i );
                        // The value is stored on the molecule returned by the plugin, formatted by
                        // the plugin's format method.
                        msmol.setProperty( this.tag, calc.format( result ) );
                        this.exportMolecule( msmol );
                    }
                } else {
                    for (int i=0; i < count; i++) {
                        this.exportMolecule( calc.getMicrospecies( i ) );
                    }
                }
            } else {
                Molecule msmol = calc.getMajorMicrospecies();
                if (null == this.exporter) {
                    // Without an exporter, the major microspecies is rendered through the plugin's
                    // own string conversion, which uses the plugin's format parameter.
                    return calc.getResultAsString( "major-ms", 0, msmol );
                }
                this.exportMolecule( msmol );
            }
		}
        // Reached after streaming or when the plugin is not OK.
        return "";
    }



    private void exportMolecule( Molecule mol ) throws PluginException {
        // Cleans the passed molecule in place, unlike getResultAsString, which cleans a clone; the
        // exporter must already exist.
        if (this.exporter.isCleanable() && (mol.getDim() == 0)) {
            mol.clean( 2, null );
        }
        try {
            this.exporter.write( mol );
        } catch (IOException e) {
            throw new PluginException( e );
        }
    }


}
