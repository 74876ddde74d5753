package beldetia.struc.prop;

import java.io.Serializable;

/**
 * A typed property value held in an MPropertyContainer.
 */
public abstract class MProp implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** The value as an object. */
    public abstract Object getPropValue();

    /** A short type name, e.g. "string" or "int". */
    public abstract String getPropType();

    /** The value as text. */
    public String convertToString(String fmt) {
        Object v = getPropValue();
        return (v != null) ? v.toString() : null;
    }

    public MProp cloneProp() {
        try {
            return (MProp) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public Object clone() {
        return cloneProp();
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        Object v = getPropValue(), w = ((MProp) o).getPropValue();
        return (v == null) ? w == null : v.equals(w);
    }

    public int hashCode() {
        Object v = getPropValue();
        return (v != null) ? v.hashCode() : 0;
    }

    public String toString() {
        return convertToString(null);
    }
}
