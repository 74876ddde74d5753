package beldetia.marvin.uif.action;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * What a button shows for an action: its face. The name pattern may hold <code>${key}</code>
 * references to the action's values.
 */
public interface ActionProperties {

    String getNamePattern();

    String getName();

    /**
     * @return the mnemonic key code, 0 for none
     */
    int getMnemonic();

    /**
     * @return the index of the mnemonic in the name, -1 for none
     */
    int getDisplayedMnemonicIndex();

    Icon getSmallIcon();

    Icon getLargeIcon();

    String getShortDescription();

    KeyStroke getAccelerator();

    String getHelpID();

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
