package beldetia.struc;

/**
 * A document of the selected parts of another document: its main graph is a selection of the
 * selected atoms (and the bonds between them), and it holds the selected graphics objects.
 */
public class MSelectionDocument extends MDocument {
    private static final long serialVersionUID = 1L;

    /** An empty selection. */
    public MSelectionDocument() {
        super(new SelectionMolecule());
    }

    /** The selection of the given document. */
    public MSelectionDocument(MDocument doc) {
        this();
        SelectionMolecule sel = (SelectionMolecule) getMainMoleculeGraph();
        MoleculeGraph g = doc.getMainMoleculeGraph().getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++)
            if (g.getAtom(i).isSelected())
                sel.add(g.getAtom(i));
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            if (sel.contains(b.getAtom1()) && sel.contains(b.getAtom2()))
                sel.add(b);
        }
        for (int i = 1; i < doc.getObjectCount(); i++)
            if (doc.getObject(i).isSelected())
                addObject(doc.getObject(i));
    }
}
