package beldetia.marvin.common.swing;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;

/**
 * Exchange of the display settings with the GUI properties of MRV documents.
 */
public interface GuiPropertiesIface
{
	MPropertyContainer getGlobalGUIProperties();
	void setGlobalGUIProperties(MPropertyContainer p);
	void storeGlobalGUIProperties(MolExportModule exporter);
	boolean getSaveGlobalGUIProperties();
	void setSaveGlobalGUIProperties(boolean value);
	boolean getReadGlobalGUIProperties();
	void setReadGlobalGUIProperties(boolean value);
}
