package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Gives the items of a menu that is rebuilt each time it opens; a <code>null</code> item is a gap.
 */
public interface DynamicMenuProvider {

    Action[] getMenuItems();
}
