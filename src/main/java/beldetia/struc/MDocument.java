package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A document: a main molecule graph and the graphics objects drawn with it. The main molecule
 * is the first object, wrapped in an MChemicalStruct.
 */
public class MDocument implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private ArrayList objects = new ArrayList();
    private MPropertyContainer properties = new MPropertyContainer();

    public MDocument(MoleculeGraph m) {
        setMainMoleculeGraph(m);
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return getMainMoleculeGraph0();
    }

    private MoleculeGraph getMainMoleculeGraph0() {
        return ((MChemicalStruct) objects.get(0)).getMoleculeGraph();
    }

    /** The main molecule graph as a Molecule, or null if it is not one. */
    public Molecule getPrimaryMolecule() {
        MoleculeGraph g = getMainMoleculeGraph0();
        return (g instanceof Molecule) ? (Molecule) g : null;
    }

    /** Replaces the main molecule graph (the first object). */
    public void setMainMoleculeGraph(MoleculeGraph m) {
        if (m == null)
            m = new Molecule();
        MChemicalStruct cs = new MChemicalStruct(m);
        if (objects.isEmpty())
            objects.add(cs);
        else {
            MoleculeGraph old = getMainMoleculeGraph0();
            if (old != null && old.theDocument == this)
                old.theDocument = null;
            objects.set(0, cs);
        }
        m.theDocument = this;
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return (MObject) objects.get(i);
    }

    public int indexOf(MObject o) {
        return objects.indexOf(o);
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    public void addObject(MObject o, int index) {
        objects.add(index, o);
    }

    /** Removes an object; the main molecule (object 0) is kept. */
    public void removeObject(MObject o) {
        int i = objects.indexOf(o);
        if (i > 0)
            objects.remove(i);
    }

    public void removeObject(int i) {
        if (i > 0)
            objects.remove(i);
    }

    /** Removes every object but the main molecule. */
    public void removeAllObjects() {
        while (objects.size() > 1)
            objects.remove(objects.size() - 1);
    }

    /** The first object that has a selection, or null. */
    public MObject getObjectContainingSelection() {
        for (int i = 0; i < objects.size(); i++) {
            MObject o = (MObject) objects.get(i);
            if (o.hasSelection())
                return o;
        }
        return null;
    }

    /** Whether the main molecule is empty and there are no other objects. */
    public boolean isEmpty() {
        return objects.size() <= 1 && getMainMoleculeGraph0().isEmpty();
    }

    public MPropertyContainer properties() {
        return properties;
    }

    /** A deep copy: the molecule and the objects are cloned. */
    public MDocument cloneDocument() {
        MoleculeGraph m = (MoleculeGraph) getMainMoleculeGraph0().clone();
        MDocument d = new MDocument(m);
        for (int i = 1; i < objects.size(); i++)
            d.objects.add(((MObject) objects.get(i)).clone());
        d.properties = properties.cloneContainer();
        return d;
    }

    public Object clone() {
        return cloneDocument();
    }

    private void readObject(java.io.ObjectInputStream in)
        throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        getMainMoleculeGraph0().theDocument = this;
    }
}
