/*
 * Holds a java.awt.Font, possibly null, that getPropValue returns as is; MProp.cloneProp copies
 * only the reference, so a clone shares the same Font.
 */
package beldetia.struc.prop;

/**
 * A font property.
 */
public class MFontProp extends MProp {
    private static final long serialVersionUID = 1L;

    private java.awt.Font value;

    public MFontProp(java.awt.Font v) {
        value = v;
    }

    public java.awt.Font fontValue() {
        return value;
    }

    public void setValue(java.awt.Font v) {
        value = v;
    }

    public Object getPropValue() {
        return value;
    }

    public String getPropType() {
        return "font";
    }
}
