package beldetia.struc;

/**
 * A selection of atoms and bonds of other molecules. It holds references only: adding an atom
 * or bond does not change its parent or links.
 */
public class SelectionMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    public SelectionMolecule() {
        super(null, 16, 16);
    }

    protected boolean isRealNodeParent() {
        return false;
    }

    public CGraph newInstance() {
        SelectionMolecule m = new SelectionMolecule();
        makeItSimilar(m);
        return m;
    }
}
