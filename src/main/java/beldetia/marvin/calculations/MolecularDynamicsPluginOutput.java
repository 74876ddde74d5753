/*
 * Always asks the inherited getResult for structures rather than the record count.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class MolecularDynamicsPluginOutput extends MultipleMoleculeOutput {


    public String getResult( Molecule entrymol ) throws PluginException {
        return getResult( entrymol, this.TYPE_STRUCTURES );
    }
}
