/*
 * Adds three text fields to the S-group: a field name, the data and its units. The setters turn
 * null into an empty string, so the fields are never null. Cloning maps the atoms through the base
 * copy constructor, then copies the fields, and hasBrackets is true only while atoms are attached.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A data S-group: a named data field attached to a set of atoms.
 */
public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private String fieldName = "";
    private String data = "";
    private String units = "";

    public DataSgroup(Molecule parent) {
        super(parent, ST_DATA);
    }

    protected DataSgroup(DataSgroup sg, Molecule parent, Sgroup origParentSgroup) {
        super(sg, parent, origParentSgroup);
        fieldName = sg.fieldName;
        data = sg.data;
        units = sg.units;
    }

    /**
     * Overridden so a clone stays a DataSgroup and keeps its three fields; the base version would
     * build a plain Sgroup.
     */
    public Sgroup cloneSgroup(Molecule parent, Sgroup origSgrpParent) {
        return new DataSgroup(this, parent, origSgrpParent);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = (s != null) ? s : "";
    }

    public String getData() {
        return data;
    }

    public void setData(String s) {
        data = (s != null) ? s : "";
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = (s != null) ? s : "";
    }

    public boolean hasBrackets() {
        return getAtomCount() > 0;
    }
}
