package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A group shown as a toolbar. The button style says what its buttons show.
 */
public class ToolBarGroup extends ItemGroup {
    /** Buttons show their text only. */
    public static final int TEXT_ONLY = 0;
    /** Buttons show their icon only. */
    public static final int ICON_ONLY = 1;
    /** Buttons show text and icon. */
    public static final int TEXT_AND_ICON = 2;

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private int buttonStyle = ICON_ONLY;

    public ToolBarGroup(String id) {
        super(id);
    }

    public int getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(int buttonStyle) {
        int old = this.buttonStyle;
        this.buttonStyle = buttonStyle;
        support.firePropertyChange("style", old, buttonStyle);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
