/*
 * Radio-style action for one named color scheme. The name is resolved once to its index in
 * DispOptConsts.COLOR_SCHEMES. Selection compares the name with the panel's current scheme, while
 * firing passes the index to doSetColorScheme.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action which changes the rendering color scheme of the Sketcher.
 * @see DispOptConsts#COLOR_SCHEMES 
 */
public abstract class AbstractColorSchemeAction extends AbstractPropertyAction
        implements StateAction {

    private static final String COLOR_SCHEME = "colorScheme";
    private String scheme;
    private int schemeID;

    public AbstractColorSchemeAction(SketchPanel panel, String scheme) throws CloneNotSupportedException {
        super(panel, COLOR_SCHEME);
        // init must run before propertyChanged, which reads scheme; otherwise scheme would still
        // be null and the equals call would throw.
        init(scheme);
        propertyChanged();
    }

    public AbstractColorSchemeAction(String scheme) throws CloneNotSupportedException {
        super(COLOR_SCHEME);
        init(scheme);
    }
    
    private void init(String scheme) {
        this.scheme = scheme;
        schemeID = getSchemeID(scheme);
    }
    
    /**
     * Searches linearly for the first exact, case-sensitive match, so a name stored at index 2
     * yields ID 2. An unknown or null name throws IllegalArgumentException, so a subclass with a
     * bad name fails when it is constructed.
     */
    private static int getSchemeID(String scheme) {
        for (int i = 0; i < DispOptConsts.COLOR_SCHEMES.length; i++) {
            if (DispOptConsts.COLOR_SCHEMES[i].equals(scheme)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown color scheme: " + scheme);
    }

    public boolean isRadio() {
        return true;
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSchemeSelected());
    }

    private boolean isSchemeSelected() {
        return scheme.equals(getPanel().getColorScheme());
    }

    public void actionPerformed(ActionEvent e) {
        // Skips the panel call when this scheme is already the current one.
        if (!isSchemeSelected()) {
            getPanel().doSetColorScheme(schemeID);
        }
    }
}
