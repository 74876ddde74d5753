/*
 * Computes the protonation microspecies of an input molecule through an Ionizer, and picks its
 * mode from whether a pH is set and whether a distribution is requested. setParameters (or setpH)
 * fixes the pH, msdistr and the output type, and setInputMolecule hands the molecule to the
 * ionizer. run must come next, because it sets the valid flag that every result getter checks.
 * With a pH and no distribution, run stores the major microspecies directly. Otherwise it
 * enumerates all microspecies, adding their pH distribution when msdistr is also set, and the
 * sorted getters read these back from the ionizer. getResult dispatches on the type string, and
 * getResultAsString renders molecules, counts and doubles as text.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * A plugin calculating major microspecies of a molecule
 * at a given pH. If no pH is set, the microspecies are
 * calculated instead; if <i>msdistr</i> is set, their
 * distribution at the given pH is calculated as well.
 * <p>
 * Available parameters:
 * <ul>
 * <li> <i>microspecies</i> = (true|false)
 * <li> <i>pH</i> = <i>value</i>
 * <li> <i>msdistr</i> = (true|false)
 * <li> <i>type</i> = (major-ms|ms|ms-count|ms-distr)
 * <li> <i>format</i> = <i>format</i>
 * </ul>
 * <p>
 * If <i>microspecies</i> is <i>false</i>, the <i>pH</i> parameter
 * is ignored. The types <i>ms</i> and <i>ms-distr</i> turn on
 * <i>msdistr</i>.
 * <p>
 * The <i>type</i> is used only to determine the default method
 * if the plugin is treated as a calculator plugin.
 * <p>
 * Different values of <i>type</i> act by default as follows:
 * <ul>
 * <li> <i>major-ms</i>: <i>getMajorMicrospecies()</i>
 * <li> <i>ms</i>: <i>getSortedMicrospecies(int i)</i>
 * <li> <i>ms-distr</i>: <i>getSortedMsDistribution(int i)</i>
 * <li> <i>ms-count</i>: <i>getMicrospeciesCount()</i>
 * </ul>
 */
public class MajorMicrospeciesPlugin extends CalculatorPlugin {

    //////////////////////////////////////////////////////

    private static String ACCESS_ERROR_MSG = "Call run() before getting results.";

    private static String PHSET_ERROR_MSG = "Microspecies are calculated only if pH is not set.";

    private static String PHUNSET_ERROR_MSG = "Major microspecies are calculated only if pH is set.";

    private static String PHNOTSET_ERROR_MSG = "Microspecies distribution is calculated only if pH is set.";

    /**
     * The sorted getters append the runtime class name to this message.
     */
    private static String NOMSDISTR_ERROR_MSG = "Microspecies distribution calculation is not available in ";


    private static String[] TYPE_RANGE = {"major-ms","ms","ms-count","ms-distr"};

    //////////////////////////////////////////////////////

    /** @supplierCardinality 0..1 */
    private Object[] types = {"major-ms"};

    /** @supplierCardinality 0..1 */
    private Molecule mol = null;
    /**
     * Set by run only in the branch with a pH and no distribution; it stays null otherwise, so
     * getMajorMicrospecies computes the major microspecies on demand.
     */
    private Molecule majorms = null;
    /**
     * Stays false until run is called; while it is false, the result getters throw
     * ACCESS_ERROR_MSG.
     */
    private boolean valid = false;

    private String format = "smiles";
    private boolean msdistr = false;

    /**
     * NaN means "no pH set"; every mode decision in this class tests it with Double.isNaN.
     */
    private double pH = Double.NaN;

    /** @supplierCardinality 0..1 */
    private Ionizer ionizer = null;

    /** @supplierCardinality 0..1 */
    private ProteinIonization proteinIonization = null;


    //////////////////////////////////////////////////////


    public MajorMicrospeciesPlugin() {
        // One ionizer is reused for every molecule; setInputMolecule and run rebind it to the
        // current molecule.
        this.ionizer = new Ionizer();
    }

    public boolean isLicensed() {
        return LicenseHandler.isLicensed( "Protonation Plugin Group", licenseEnvironment );
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.checkLicense( "Protonation Plugin Group", licenseEnvironment );
    }

    //////////////////////////////////////////////////////////////////////

    public void setParameters( Properties parameters ) throws PluginException {
        // Reset first, so a parameter set without a pH, or with microspecies=false, falls back to
        // plain enumeration instead of keeping an earlier pH.
        this.pH = Double.NaN;
        // Only the literal "false" (in any case) disables this; a missing or any other value keeps
        // it on, so the pH is then read.
        boolean microspecies = (! "false".equalsIgnoreCase( parameters.getProperty("microspecies") ));
        if (microspecies) {
            //set default values
            String strpH = parameters.getProperty( "pH" );
            if (strpH != null && strpH.length() > 0) {
                // Non-numeric text makes Double.valueOf throw NumberFormatException, which
                // propagates out of this method.
                this.pH = Double.valueOf( strpH ).doubleValue();
            }
        }

        //expect explicitely set properties to override the defaults
        this.msdistr = "true".equalsIgnoreCase( parameters.getProperty("msdistr") );
        //set output type default
        String type = parameters.getProperty( "type" );
        // A missing or unrecognized type leaves types[0] unchanged (initially "major-ms"). The
        // stored value is lowercased so the equals checks in getResult match; for example
        // "MS-Distr" becomes "ms-distr" and forces msdistr on even when msdistr=false was given.
        if ("major-ms".equalsIgnoreCase(type) || "ms-count".equalsIgnoreCase(type)) {
            this.types[0] = type.toLowerCase();
	    } else if ("ms".equalsIgnoreCase(type) || "ms-distr".equalsIgnoreCase(type)) {
            this.types[0] = type.toLowerCase();
            //these types need the distribution
            this.msdistr = true;
        }

        // A missing format falls back to SMILES.
        this.format = parameters.getProperty( "format" );
        if (null == this.format) { //set default format if that is not specified
            this.format = "smiles";
        }
    }



    public void setpH( double pH ) {
        this.pH = pH;
    }

    public double getpH() {
        return this.pH;
    }

    protected void setInputMolecule( Molecule mol ) throws PluginException {
        this.mol = mol;
        this.ionizer.setMolecule( mol );
    }

    //////////////////////////////////////////////////////////////


    public boolean run() throws PluginException {
        // The license is checked before any result state is reset.
        checkLicense();

        // Cleared so that a major microspecies computed for an earlier molecule or pH cannot be
        // returned after this run.
        this.majorms = null;
        this.valid   = true;

        double pHc = getpH();
        // Enumerates when a distribution is requested or no pH is set. For example, pH 7.4 with
        // msdistr false takes the else branch, while a NaN pH enumerates without a distribution.
        if ( this.msdistr | Double.isNaN(pHc) ) {
			// Dehydrogenizes the stored input molecule in place before rebinding it to the
			// ionizer.
			dehydrogenize(this.mol);
            this.ionizer.setMolecule( this.mol );
            this.ionizer.calcMicroSpecies();
            // With msdistr set but no pH, only enumeration happens, and the sorted getters later
            // throw PHNOTSET_ERROR_MSG.
            if (this.msdistr && ! Double.isNaN(pHc)) {
                this.ionizer.calcMsDistribution( pHc );
            }
        } else {
            this.majorms = this.getMajorMicroSpecies( pHc, this.mol );
        }

        // Succeeds unless the ionizer raised its critical error flag during this run.
        return ! this.ionizer.getCriticalErrorFlag();
    }


    /**
     * Needs a pH. It reuses the major microspecies cached by run, or computes it when run took the
     * enumeration branch because msdistr was set. Dearomatizing changes the returned object
     * itself, so the cached molecule is changed too.
     */
    public Molecule getMajorMicrospecies() throws PluginException {
        if (Double.isNaN( getpH() )) {
            throw new PluginException( PHUNSET_ERROR_MSG );
        }
        if (this.valid) {
            Molecule ms = null;
            if (null != this.majorms) {
                ms = this.majorms;
            } else {
                ms = this.getMajorMicroSpecies( getpH(), this.mol );
            }

            if (! isInputMoleculeAromatized()) {
                ms.dearomatize();
            }
            return ms;
        }
        throw new PluginException( ACCESS_ERROR_MSG );
    }

    /**
     * Returns mol unchanged for a NaN pH. When the ionizer reports an ion overflow, its output is
     * passed on to a ProteinIonization, which is created on first need and kept afterwards.
     */
    private Molecule getMajorMicroSpecies( double pH, Molecule mol ) {
        if (! Double.isNaN(pH)) {
            mol = this.ionizer.getMajorMicroSpecies( pH, mol );
            if (this.ionizer.getIonOverflowStatus()) {
                // ProteinIonizer - lazy, only on demand
                if (this.proteinIonization == null) {
                    this.proteinIonization = new ProteinIonization();
                }
                mol = this.proteinIonization.getMajorMicroSpecies( pH, mol );
            }
        }
        return mol;
    }

    /**
     * Reads the count held by the ionizer from its last calculation.
     */
    public int getMicrospeciesCount() throws PluginException {
        if( this.valid ) {
            return this.ionizer.getMicroSpeciesCount();
        }
        throw new PluginException( ACCESS_ERROR_MSG );
    }


    /**
     * Unsorted microspecies can be read only when no pH is set, which matches the enumeration run
     * does without a distribution.
     */
    public Molecule getMicrospecies( int index ) throws PluginException {
        if( this.valid ) {
			if( !Double.isNaN(getpH()) ) {
                throw new PluginException( PHSET_ERROR_MSG );
            }
            return this.ionizer.getMicroSpecies( index );
        }
        throw new PluginException( ACCESS_ERROR_MSG );
    }


    /**
     * Needs both msdistr and a pH, the same condition under which run calls calcMsDistribution;
     * index follows the ionizer's sorted order.
     */
    public Molecule getSortedMicrospecies( int index ) throws PluginException {
        if( this.valid ) {
			if( !this.msdistr ) {
                throw new PluginException( NOMSDISTR_ERROR_MSG+getClass().getName() );
            }

			if( Double.isNaN(getpH()) ) {
                throw new PluginException( PHNOTSET_ERROR_MSG );
            }
            return this.ionizer.getSortedMicroSpecies( index );
        }
        throw new PluginException( ACCESS_ERROR_MSG );
    }


    /**
     * Distribution values share the index order of getSortedMicrospecies, so value i belongs to
     * sorted microspecies i.
     */
    public double getSortedMsDistribution( int index ) throws PluginException {
        if( this.valid ) {
			if( !this.msdistr ) {
                throw new PluginException( NOMSDISTR_ERROR_MSG+getClass().getName() );
            }

			if( Double.isNaN(getpH()) ) {
                throw new PluginException( PHNOTSET_ERROR_MSG );
            }
            return this.ionizer.getSortedMsDistribution( index );
        }
        throw new PluginException( ACCESS_ERROR_MSG );
    }


    ///////////////////////////////////////////////////////////////////




    public Object[] getResultTypes() {//overriding the multi-type method of Plugin
        return this.types;
    }



    public int getResultDomain( Object type ) {
        return 2;
    }

    /**
     * ms and ms-distr give one result per microspecies; every other type gives a single result.
     * String.valueOf turns a null type into "null", which counts as 1.
     */
    public int getResultCount( Object type ) {
        String t = String.valueOf( type ).toLowerCase();
        if( t.equals( "ms" ) || t.equals( "ms-distr" ) ) {
            return this.ionizer.getMicroSpeciesCount();
        }
        return 1;
    }


    ///////////////////////////////////////////////////////


    public Object getResult( Object type, int index ) throws PluginException {
        // The index is ignored for major-ms and ms-count.
        String t = type.toString().toLowerCase();

        if( t.equals( "major-ms" ) ) {
            return getMajorMicrospecies();
        } else if( t.equals( "ms" ) ) {
            return getSortedMicrospecies( index );
        } else if( t.equals( "ms-count" ) ) {
            return new Integer( getMicrospeciesCount() );
        } else if( t.equals( "ms-distr" ) ) {
            return new Double( getSortedMsDistribution( index ) );
        } else {
            throw new PluginException( "Unknown type: "+type );
        }
    }


    ///////////////////////////////////////////////////////////////////


    public String getResultAsString( Object type, int index, Object result ) throws PluginException {
        // A molecule without coordinates (dimension 0) is cleaned in 2D only on the object
        // returned by cloneMoleculeWithDocument, and only if the format can hold coordinates, so
        // the passed result itself is not given coordinates here.
        if (result instanceof Molecule) {
            Molecule m = (Molecule)result;
			if( MFileFormatUtil.isOutputCleanable(this.format) &&
                (m.getDim() == 0) )
            {
                m = m.cloneMoleculeWithDocument();
                m.clean( 2, null );
            }
            return m.toFormat( this.format );
        } else if (result instanceof Integer) {
            return String.valueOf( ((Integer)result).intValue() );
        } else if (result instanceof Double) {
            // Doubles use the inherited format method so that distribution values print
            // consistently.
            return format( ((Double)result).doubleValue() );
        } else {
            throw new PluginException( "Cannot convert result to String: "+result );
        }
    }


    //////////////////////////////////////////////////////////////////


    protected Molecule getDisplayMolecule() throws PluginException {
        return this.getMajorMicrospecies();
    }

    /**
     * The display molecule is the major microspecies, so this needs a pH as well; its Sgroups are
     * ungrouped on the returned molecule.
     */
    public Molecule getResultMolecule() throws PluginException {
        if (this.valid) {
            Molecule mol = this.getDisplayMolecule();
            mol.ungroupSgroups();
            return mol;
        }
        throw new PluginException( ACCESS_ERROR_MSG );
    }


    //////////////////////////////////////////////////////////////

    public String getErrorMessage() {
        return (this.ionizer.getCriticalErrorFlag())
                ? "Inconsistent molecular structure." :
                  "";
    }


    /**
     * Joins the overflow and structure messages with a newline when both apply; it is empty when
     * neither applies.
     */
    public String getIonizerErrorMessage() {
        String msg = "";
        if (this.ionizer.getIonOverflowStatus()) {
            msg += "The number of ionizable atoms ("+
                    this.ionizer.getMaxIonsCounter()+
                    ") exceeds the specified limit ("+
                    this.ionizer.getMaxIons()+
                    ").";
        }
        if (this.ionizer.getCriticalErrorFlag()) {
            if (msg.length() > 0)  msg += "\n";
            msg += "Inconsistent molecular structure.";
        }
        return msg;
    }

    //////////////////////////////////////////////////////

    public void checkMolecule( Molecule mol ) throws PluginException {
        super.checkMolecule( mol );
        // R-grouped molecules are rejected after the superclass checks pass.
        if (isRgrouped( mol )) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}


    /**
     * Dehydrogenizes only when a pH is set, then standardizes ionic groups, and recomputes
     * aromaticity by dearomatizing before aromatizing again.
     */
    public void standardize( Molecule mol ) {
        if ( ! Double.isNaN(this.pH) ) {
			dehydrogenize(mol);
        }
        this.standardizeIonicGroups( mol );
        mol.dearomatize();
        mol.aromatize( 1 );
    }


}
