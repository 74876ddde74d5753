package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * How an item shows itself, whatever its action says: display name (with mnemonic marks), icon
 * (a class path resource), help id and visibility.
 */
public class DisplayProperties {
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String displayName;
    private String iconPath;
    private Icon icon;
    private String helpID;
    private boolean visible = true;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        Object old = this.displayName;
        this.displayName = displayName;
        support.firePropertyChange("displayName", old, displayName);
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        Object old = this.iconPath;
        this.iconPath = iconPath;
        icon = null;
        support.firePropertyChange("iconPath", old, iconPath);
    }

    /**
     * @return the icon loaded from the icon path, <code>null</code> if there is no path or no
     *         such resource
     */
    public Icon getIcon() {
        if (icon == null && iconPath != null) {
            String path = iconPath.startsWith("/") ? iconPath.substring(1) : iconPath;
            URL url = DisplayProperties.class.getClassLoader().getResource(path);
            if (url != null) {
                icon = new ImageIcon(url);
            }
        }
        return icon;
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        Object old = this.helpID;
        this.helpID = helpID;
        support.firePropertyChange("helpID", old, helpID);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        support.firePropertyChange("visible", old, visible);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
