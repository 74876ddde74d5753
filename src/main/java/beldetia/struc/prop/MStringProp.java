/*
 * Holds a String that may be null; getPropValue returns it directly, so convertToString gives null
 * for null and MProp.equals compares strings by content.
 */
package beldetia.struc.prop;

/**
 * A string property.
 */
public class MStringProp extends MProp {
    private static final long serialVersionUID = 1L;

    private String value;

    public MStringProp(String v) {
        value = v;
    }

    public String stringValue() {
        return value;
    }

    public void setValue(String v) {
        value = v;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropType() {
        return "string";
    }
}
