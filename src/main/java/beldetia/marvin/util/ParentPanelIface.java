package beldetia.marvin.util;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * A panel that knows the window it is in.
 */
public interface ParentPanelIface
{
	boolean isParentWindowDialog();
	Dialog getParentDialog();
	Frame getParentFrame();
}
