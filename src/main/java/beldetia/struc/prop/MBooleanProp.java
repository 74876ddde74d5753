/*
 * Holds a mutable boolean; getPropValue boxes it, so MProp's equals and hashCode compare and hash
 * two MBooleanProps by their values.
 */
package beldetia.struc.prop;

/**
 * A boolean property.
 */
public class MBooleanProp extends MProp {
    private static final long serialVersionUID = 1L;

    private boolean value;

    public MBooleanProp(boolean v) {
        value = v;
    }

    public boolean booleanValue() {
        return value;
    }

    public void setValue(boolean v) {
        value = v;
    }

    public Object getPropValue() {
        return Boolean.valueOf(value);
    }

    public String getPropType() {
        return "boolean";
    }
}
