/*
 * One class covers both directions: the boolean chosen at construction picks the command name and
 * is passed unchanged to the panel's doHydrogenize each time the action fires.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HydrogenizeAction extends MAction {

    /**
     * Index 0 is used for false and index 1 for true, so value=true gives the command hydrogenize
     * and value=false gives dehydrogenize.
     */
    private static final String ACTIONCMD[] = {"dehydrogenize", "hydrogenize"};
    private static final String LABELKEY[] = new String[ACTIONCMD.length];

    private MolPanel molPanel;
    private boolean value;

    static {
        // Both entries use the same label key, so the two variants differ only in command name and
        // in the flag they pass.
        LABELKEY[0] = "hAtomsLabel";
        LABELKEY[1] = "hAtomsLabel";
    }

    public HydrogenizeAction(ResourceBundle resources, MolPanel molPanel, boolean value) {
        super(ACTIONCMD[value ? 1 : 0], resources.getString(LABELKEY[value ? 1 : 0]));
        this.molPanel = molPanel;
        this.value = value;
    }

    protected void doAction(ActionEvent event) {
        molPanel.doHydrogenize(value);
    }
}
