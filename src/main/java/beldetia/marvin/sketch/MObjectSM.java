package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A SketchMode that encompasses everything related to inserting a MObject into a Sketcher instance.
 */

public class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 8408081115999010988L;

    /**
     * Not serialized by default; writeObject writes it after the version byte.
     */
    private transient MObject object;

    // used by default instantiation
    protected MObjectSM() {}

    /**
     * Constructs a sketchmode that can be used to insert a MObject into a MolEditor instance.
     *
     * @param sketcher the MolEditor we will insert to
     * @param mObject MObject instance we will pass around on the screen
     */
    public MObjectSM (final MolEditor sketcher, final MObject mObject) {
        super(sketcher);
        if (mObject == null) throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
        object = mObject;
    }

    /**
     * Leaves the object null. initMObject must be called before getMol or clone.
     */
    protected MObjectSM(final MolEditor sketcher) {
        super(sketcher);
    }

    protected MObjectSM(final MObjectSM a) {
        super(a);
        // The copy gets its own clone of the object.
        object = (MObject)a.object.clone();
    }

    public void initMObject(final MObject mObject) {
        if (mObject == null) throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
        object = mObject;
    }

    @Override
    public Molecule getMol() {

        // Each call wraps a fresh clone in a new document built on an empty molecule, so the held
        // object is never handed out.
        Molecule m = new Molecule();
        MDocument d = new MDocument(m);
        d.addObject((MObject)object.clone());
        return m;
    }

    @Override
    public boolean canPointToMObject(){
        return true;
    }

    /**
     * Tests whether the contained MObject of this MObjectSM is the same instance as the contained MObject of
     * the otherSM MObjectSM.
     */
    @Override
    public boolean containedObjectEquals(SketchMode otherSM) {
        // Compares instances by identity, not equals(). Null or any other kind of mode gives
        // false.
        return otherSM==null||!(otherSM instanceof MObjectSM)?false:((MObjectSM)otherSM).object==this.object;
    }

    @Override
    public Object clone() {
        return new MObjectSM(this);
    }

    public MObject getMObject(){
        return this.object;
    }

// Pointer events

    @Override
    public int buttonDown(final boolean doubleclick, final int modifiers) {
        // Pointer events are not handled here. Only copy drag reports true.
        return 0;
    }

    @Override
    public int buttonUp(final int rawModifiers, final boolean doubleclick) {
        return 0;
    }

    @Override
    public boolean pointerMove(final int rawModifiers) {
        return false;
    }

    @Override
    public boolean pointerDrag(final int rawModifiers) {
        return false;
    }

    @Override
    public boolean pointerCopyDrag(final int rawModifiers) {
        return true;
    }

    /* Serialization.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {

        out.writeByte(0); // version
        out.writeObject(object);
    }

    private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {

        final byte version = in.readByte();
        // Version 0 is the only format read. A newer stream fails instead of being misread.
        if (version > 0) throw new IOException ("Cannot deserialize sketcher object with future version (" + version + ")");
        object = (MObject)in.readObject();
    }


}
