/*
 * Holds a mutable double; getPropValue boxes it, so MProp.equals uses Double.equals: NaN matches
 * NaN, while 0.0 and -0.0 differ.
 */
package beldetia.struc.prop;

/**
 * A double property.
 */
public class MDoubleProp extends MProp {
    private static final long serialVersionUID = 1L;

    private double value;

    public MDoubleProp(double v) {
        value = v;
    }

    public double doubleValue() {
        return value;
    }

    public void setValue(double v) {
        value = v;
    }

    public Object getPropValue() {
        return Double.valueOf(value);
    }

    public String getPropType() {
        return "double";
    }
}
