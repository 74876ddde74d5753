package dalrarel.lib.option;

import java.awt.Color;

/**
 * One named option: its value and, by kind, its enum values or its range.
 */
public class OptionItem {
  static final int ENUM = 0, DOUBLE = 1, BOOL = 2, STRING = 3, COLOR = 4;

  private final String name;
  private final String section;
  private final int type;
  private Object value;
  private Object[] values;
  private double min = Double.NEGATIVE_INFINITY;
  private double max = Double.POSITIVE_INFINITY;

  OptionItem(String name, String section, int type, Object value) {
    this.name = name;
    this.section = section;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  void setValues(Object[] values) {
    this.values = values;
  }

  void setRange(double min, double max) {
    this.min = min;
    this.max = max;
  }

  /** Sets the value; a number outside the item's range is refused. */
  public void setValue(Object v) {
    if (type == DOUBLE) {
      double d = ((Number) v).doubleValue();
      if (d < min || d > max) {
        throw new IllegalArgumentException(name + ": " + d + " is outside [" + min + ", " + max + "]");
      }
      v = Double.valueOf(d);
    }
    value = v;
  }

  /** Sets the value from its text form, as written by {@link #valueText}; text naming no choice is refused. */
  public void setValueText(String s) {
    switch (type) {
      case DOUBLE:
        setValue(Double.valueOf(s));
        break;
      case BOOL:
        setChoice(s, new Object[] {Boolean.TRUE, Boolean.FALSE});
        break;
      case COLOR:
        setValue(s.startsWith("#") ? (Object) Color.decode(s) : s);
        break;
      case ENUM:
        setChoice(s, values);
        break;
      default:
        setValue(s);
    }
  }

  private void setChoice(String s, Object[] choices) {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < choices.length; i++) {
      if (String.valueOf(choices[i]).equalsIgnoreCase(s)) {
        setValue(choices[i]);
        return;
      }
      names.append(i == 0 ? "" : ", ").append(choices[i]);
    }
    throw new IllegalArgumentException(name + ": " + s + " is not one of " + names);
  }

  public String valueText() {
    if (value instanceof Color) {
      return String.format("#%06x", ((Color) value).getRGB() & 0xffffff);
    }
    return String.valueOf(value);
  }

  /** Position of the value among the enum values, or -1. */
  int index() {
    for (int i = 0; values != null && i < values.length; i++) {
      if (values[i].equals(value)) {
        return i;
      }
    }
    return -1;
  }
}
