package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Shows the results of a plugin run from the GUI. The default display keeps the result molecule
 * of each run ({@link #store()}) and shows them all in a viewer panel, a cell a run.
 */
public class CalculatorPluginDisplay {

    /** The stored results, one element a run. */
    protected List resultMolList = null;
    /** The panel the calculation was started from, may be null. */
    protected Component parent = null;
    /** The parent's cell holding the input molecule. */
    protected int icell = 0;

    private CalculatorPlugin plugin = null;
    private String title = null;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title != null ? title : plugin.getClass().getName();
    }

    /** Sets the display's parameters; the default display has none. */
    public void setParameters(Properties params) {
    }

    /** @return a monitor shown while the plugin runs, null for none */
    public MProgressMonitor getProgressMonitor(Component comp) {
        return null;
    }

    /** @return true if the results of several runs are shown together */
    public boolean isMultipleDisplay() {
        return true;
    }

    protected boolean isDefaultDisplay() {
        return true;
    }

    /** Keeps the result of the last run. */
    public void store() throws PluginException {
        if (resultMolList == null)
            resultMolList = new ArrayList();
        resultMolList.add(plugin.getResultMolecule());
    }

    /** Drops the last stored result. */
    public void pop() {
        if (resultMolList != null && !resultMolList.isEmpty())
            resultMolList.remove(resultMolList.size() - 1);
    }

    public void clear() {
        if (resultMolList != null)
            resultMolList.clear();
    }

    /** @return the plugin's message about the last run, null if it has none */
    public String getRemark() throws PluginException {
        String s = plugin.getResultMessage();
        return s == null || s.length() == 0 ? null : s;
    }

    /** @return the stored results in a viewer panel, null if there are none */
    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty())
            return null;
        Molecule[] mols = (Molecule[])resultMolList.toArray(new Molecule[0]);
        int cols = Math.min(mols.length, 3);
        return createViewPanel(mols, Math.min(2, (mols.length + cols - 1) / cols), cols, 200, plugin.getInputMolDim());
    }

    /**
     * @param rows the visible rows; the panel scrolls to the others
     * @param dim 3 for 3D viewing settings, otherwise 2D
     */
    protected ViewPanel createViewPanel(Molecule[] mols, int rows, int cols, int cellSize, int dim) {
        ViewPanel vp = new ViewPanel(null, dim, null);
        Properties p = new Properties();
        p.put("rows", "" + (mols.length + cols - 1) / cols);
        p.put("cols", "" + cols);
        p.put("visibleRows", "" + rows);
        p.put("editable", "0");
        vp.setProperties(p);
        for (int i = 0; i < mols.length; i++)
            vp.setM(i, mols[i]);
        vp.setPreferredSize(new Dimension(cols * cellSize + 20, rows * cellSize));
        return vp;
    }

    /** @return the window of molecules whose Select button puts one in the parent's cell */
    protected CallbackIface createMolsFrame() {
        MolPanel p = (MolPanel)parent;
        boolean d = p.isParentWindowDialog();
        return (CallbackIface)MarvinModule.load("view.swing.MolsFrame",
            new Class[] {d ? Dialog.class : Frame.class},
            new Object[] {d ? (Object)p.getParentDialog() : p.getParentFrame()}, p);
    }
}
