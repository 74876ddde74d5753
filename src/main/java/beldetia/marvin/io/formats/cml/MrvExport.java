package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MProp;

/**
 * Writes MRV documents: each molecule or reaction in its own MDocument and MChemicalStruct,
 * inside a cml root. The display settings given by {@link #setGlobalGUIProperties} are written as
 * attributes of each MDocument.
 */
public class MrvExport extends CMLExport {
    private MPropertyContainer guiProperties;

    /**
     * Sets the display settings written with the documents.
     */
    public void setGlobalGUIProperties(MPropertyContainer props) {
	guiProperties = props;
    }

    protected String rootTag() {
	return "<cml>";
    }

    protected boolean isMrv() {
	return true;
    }

    public Object convert(Molecule mol) throws MolExportException {
	StringBuffer sb = new StringBuffer("<MDocument");
	if (guiProperties != null) {
	    for (int i = 0; i < guiProperties.size(); ++i) {
		String key = guiProperties.getKey(i);
		MProp p = guiProperties.get(key);
		if (p != null && key.matches("[A-Za-z_][A-Za-z0-9_.-]*"))
		    attr(sb, key, p.convertToString(null));
	    }
	}
	sb.append(">\n  <MChemicalStruct>\n");
	writeStructure(sb, mol, "    ");
	sb.append("  </MChemicalStruct>\n</MDocument>\n");
	return sb.toString();
    }
}
