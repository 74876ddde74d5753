package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import javax.swing.AbstractAction;

/**
 * Base of the sketcher's actions: knows its panel and finds the atom, S-group or object an action
 * is meant for, in a popup's context or in the selection.
 */
public abstract class AbstractSketchAction extends AbstractAction implements SketchPanelAware {
    private static final long serialVersionUID = 1L;

    private SketchPanel panel;

    public AbstractSketchAction() {
    }

    public AbstractSketchAction(SketchPanel panel) {
        this.panel = panel;
    }

    public SketchPanel getPanel() {
        return panel;
    }

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    /** @return the editor, which answers the queries */
    public MolEditor getEditor() {
        return panel != null ? panel.getEditor() : null;
    }

    /** @return the editor, which does the edits */
    public MolEditor getCanvas() {
        return panel != null ? panel.getCanvas() : null;
    }

    /**
     * @return whether the atom is a real element (not a group, list, query or special atom)
     */
    public static boolean isNormalAtom(MolAtom atom) {
        return atom != null && !(atom instanceof SgroupAtom) && atom.getAtno() > 0 && atom.getAtno() < MolAtom.LIST;
    }

    public static boolean isRGroup(MolAtom atom) {
        return atom != null && atom.getAtno() == MolAtom.RGROUP;
    }

    public static boolean isLP(MolAtom atom) {
        return atom != null && atom.getAtno() == MolAtom.LP;
    }

    public static boolean isSGroupAtom(MolAtom atom) {
        return atom instanceof SgroupAtom;
    }

    public MSelectionDocument getSelectionDocument() {
        MolEditor e = getEditor();
        return e != null ? e.getSelectionDocument() : new MSelectionDocument();
    }

    public Molecule getSelectionMolecule() {
        return (Molecule)getSelectionDocument().getMainMoleculeGraph();
    }

    /** @return the one selected atom, with or without other selected things */
    public MolAtom getSelectedAtom() {
        return getSelectedAtom(true);
    }

    /**
     * @param alone whether the atom must be the whole selection (no graphics object selected
     * with it)
     * @return the atom if exactly one atom is selected, else <code>null</code>
     */
    public MolAtom getSelectedAtom(boolean alone) {
        MSelectionDocument d = getSelectionDocument();
        MoleculeGraph g = d.getMainMoleculeGraph();
        if (g.getAtomCount() != 1 || (alone && d.getObjectCount() > 1))
            return null;
        return g.getAtom(0);
    }

    /** @return the S-group made of exactly the selected atoms, <code>null</code> if none */
    public Sgroup getSelectedSGroup() {
        MolEditor e = getEditor();
        if (e == null)
            return null;
        SgroupPO po = e.getSgroupPO(getSelectionDocument().getMainMoleculeGraph());
        return po != null ? po.getSgroup() : null;
    }

    public DataSgroup getSelectedDataSGroup() {
        Sgroup sg = getSelectedSGroup();
        return sg instanceof DataSgroup ? (DataSgroup)sg : null;
    }

    /** @return the one selected graphics object when no atom is selected */
    public MObject getSelectedMObject() {
        MSelectionDocument d = getSelectionDocument();
        if (d.getMainMoleculeGraph().getAtomCount() != 0 || d.getObjectCount() != 2)
            return null;
        return d.getObject(1);
    }

    public MolAtom lookupAtom(Context ctx) {
        return lookupAtom(ctx, true);
    }

    /**
     * @return the atom of the context, else the selected atom
     * @see #getSelectedAtom(boolean)
     */
    public MolAtom lookupAtom(Context ctx, boolean alone) {
        MolAtom a = ctx != null ? (MolAtom)ctx.lookup(MolAtom.class) : null;
        return a != null ? a : getSelectedAtom(alone);
    }

    /** @return the S-group of the context, else the selected one */
    public Sgroup lookupSGroup(Context ctx) {
        Sgroup sg = ctx != null ? (Sgroup)ctx.lookup(Sgroup.class) : null;
        return sg != null ? sg : getSelectedSGroup();
    }

    public DataSgroup lookupDataSgroup(Context ctx) {
        Sgroup sg = lookupSGroup(ctx);
        return sg instanceof DataSgroup ? (DataSgroup)sg : null;
    }

    /** @return the selection of the context, never <code>null</code> */
    public MSelectionDocument lookupSelectionDocument(Context ctx) {
        MSelectionDocument d = ctx != null ? (MSelectionDocument)ctx.lookup(MSelectionDocument.class) : null;
        return d != null ? d : getSelectionDocument();
    }
}
