/*
 * Base action whose selected state lives in SELECTED_KEY, set to false at construction, with a
 * separate radio flag that defaults to false; setSelected writes the state through
 * AbstractExtendedAction, so bound buttons follow it.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.StateAction;

import javax.swing.AbstractAction;

/**
 * A state action named by its key.
 */
public abstract class AbstractStateAction extends AbstractAction implements StateAction {
    private static final long serialVersionUID = 1L;

    private boolean radio;

    /**
     * @param key the action's name
     */
    public AbstractStateAction(String key) {
        super(key);
        putValue(SELECTED_KEY, Boolean.FALSE);
    }

    public boolean isRadio() {
        return radio;
    }

    public void setRadio(boolean radio) {
        this.radio = radio;
    }

    public void setSelected(boolean selected) {
        AbstractExtendedAction.setSelected(this, selected);
    }
}
