/*
 * Holds one face of an action in plain fields, either empty or filled by the copy constructor from
 * another face, whose values are read once at construction. Each setter stores the new value and
 * then fires a property change event through the shared PropertyChangeSupport. The event is named
 * after the property ("name", "mnemonic", "helpID" and so on), and this object is its source.
 * Listeners added here hear only these setters.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A face whose values are set one by one; built empty or as a copy of another face.
 */
public class DefaultActionProperties implements ActionProperties {
    /** Action key of the help id. */
    public static final String HELP_ID = "HelpID";

    /**
     * Created with this object as the event source, so listeners get the face itself and not the
     * face it was copied from.
     */
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String namePattern;
    private String name;
    private int mnemonic;
    /**
     * -1 means no displayed mnemonic, the same default ActionAdapter returns when the action has
     * no index; 0 in mnemonic likewise means none.
     */
    private int mnemonicIndex = -1;
    private Icon smallIcon;
    private Icon largeIcon;
    private String shortDescription;
    private KeyStroke accelerator;
    private String helpID;

    public DefaultActionProperties() {
    }

    /**
     * A null face leaves every field at its default. Otherwise each value is taken once, so later
     * changes to the source face are not followed, and icons and keystrokes are shared by
     * reference.
     */
    public DefaultActionProperties(ActionProperties face) {
        if (face != null) {
            namePattern = face.getNamePattern();
            name = face.getName();
            mnemonic = face.getMnemonic();
            mnemonicIndex = face.getDisplayedMnemonicIndex();
            smallIcon = face.getSmallIcon();
            largeIcon = face.getLargeIcon();
            shortDescription = face.getShortDescription();
            accelerator = face.getAccelerator();
            helpID = face.getHelpID();
        }
    }

    public String getNamePattern() {
        return namePattern;
    }

    public void setNamePattern(String namePattern) {
        Object old = this.namePattern;
        this.namePattern = namePattern;
        // PropertyChangeSupport fires nothing when the old and new values are equal and not null,
        // so setting the same name twice notifies listeners once.
        support.firePropertyChange("namePattern", old, namePattern);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        Object old = this.name;
        this.name = name;
        support.firePropertyChange("name", old, name);
    }

    public int getMnemonic() {
        return mnemonic;
    }

    public void setMnemonic(int mnemonic) {
        int old = this.mnemonic;
        this.mnemonic = mnemonic;
        // The int overload boxes both values; an unchanged mnemonic, such as 'O' set again, fires
        // no event.
        support.firePropertyChange("mnemonic", old, mnemonic);
    }

    public int getDisplayedMnemonicIndex() {
        return mnemonicIndex;
    }

    public void setDisplayedMnemonicIndex(int index) {
        int old = this.mnemonicIndex;
        this.mnemonicIndex = index;
        support.firePropertyChange("displayedMnemonicIndex", old, index);
    }

    public Icon getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(Icon icon) {
        Object old = this.smallIcon;
        this.smallIcon = icon;
        support.firePropertyChange("smallIcon", old, icon);
    }

    public Icon getLargeIcon() {
        return largeIcon;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        Object old = this.shortDescription;
        this.shortDescription = shortDescription;
        support.firePropertyChange("shortDescription", old, shortDescription);
    }

    public KeyStroke getAccelerator() {
        return accelerator;
    }

    public void setAccelerator(KeyStroke accelerator) {
        Object old = this.accelerator;
        this.accelerator = accelerator;
        support.firePropertyChange("accelerator", old, accelerator);
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        Object old = this.helpID;
        this.helpID = helpID;
        support.firePropertyChange("helpID", old, helpID);
    }

    /**
     * Listeners go to this object's own support only; the face given to the copy constructor is
     * not listened to.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
