/*
 * Holds a mutable int; getPropValue boxes it with Integer.valueOf, so MProp.equals and hashCode
 * compare and hash two MIntegerProps by their int values.
 */
package beldetia.struc.prop;

/**
 * A int property.
 */
public class MIntegerProp extends MProp {
    private static final long serialVersionUID = 1L;

    private int value;

    public MIntegerProp(int v) {
        value = v;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int v) {
        value = v;
    }

    public Object getPropValue() {
        return Integer.valueOf(value);
    }

    public String getPropType() {
        return "int";
    }
}
