/*
 * Wraps any object, null included; getPropValue returns it unchanged, so MProp.equals defers to
 * that object's equals and cloneProp shares the reference.
 */
package beldetia.struc.prop;

/**
 * A object property.
 */
public class MObjectProp extends MProp {
    private static final long serialVersionUID = 1L;

    private Object value;

    public MObjectProp(Object v) {
        value = v;
    }

    public Object objectValue() {
        return value;
    }

    public void setValue(Object v) {
        value = v;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropType() {
        return "object";
    }
}
