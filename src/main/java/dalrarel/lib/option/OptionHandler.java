/*
 * Keeps a module's options by name in the order they were added, each tagged with the section that
 * was current when it was added. Values are read and set by name through getItem, and write
 * exports them all as properties.
 */
package dalrarel.lib.option;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named options of a module, in sections, plus hidden attributes.
 */
public class OptionHandler {
  private final String name;
  /**
   * A LinkedHashMap keeps the order of adding for write; adding a name again replaces its item but
   * keeps its first place.
   */
  private final Map items = new LinkedHashMap();
  private final Map attributes = new HashMap();
  /**
   * Items added before any useSection call get the empty section.
   */
  private String section = "";

  public OptionHandler(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Items added from now on belong to this section. */
  public void useSection(String section) {
    this.section = section;
  }

  /**
   * Every add method goes through here, so each new item takes the section current at that moment.
   */
  private OptionItem add(String itemName, int type, Object value) {
    OptionItem item = new OptionItem(itemName, section, type, value);
    items.put(itemName, item);
    return item;
  }

  public OptionItem addEnum(String itemName, Object[] values, int index) {
    // The start value is values[index], so index must lie within values.
    OptionItem item = add(itemName, OptionItem.ENUM, values[index]);
    item.setValues(values);
    return item;
  }

  public OptionItem addDouble(String itemName, double value) {
    return add(itemName, OptionItem.DOUBLE, Double.valueOf(value));
  }

  /** A number option that only takes values from min to max. */
  public OptionItem addDouble(String itemName, double value, double min, double max) {
    OptionItem item = addDouble(itemName, value);
    // The range is checked by setValue, so it governs later set and setValueText calls.
    item.setRange(min, max);
    return item;
  }

  public OptionItem addBool(String itemName, boolean value) {
    return add(itemName, OptionItem.BOOL, Boolean.valueOf(value));
  }

  public OptionItem addString(String itemName, String value) {
    return add(itemName, OptionItem.STRING, value);
  }

  /** A colour option; the four flags (null allowed, default allowed, ...) only matter to a dialog. */
  public OptionItem addColor(String itemName, Object value, boolean a, boolean b, boolean c, boolean d) {
    return add(itemName, OptionItem.COLOR, value);
  }

  public boolean contains(String itemName) {
    return items.containsKey(itemName);
  }

  /**
   * Throws IllegalArgumentException for an unknown name, which get, set and the typed getters all
   * pass on.
   */
  public OptionItem getItem(String itemName) {
    OptionItem item = (OptionItem) items.get(itemName);
    if (item == null) {
      throw new IllegalArgumentException("no option " + itemName + " in " + name);
    }
    return item;
  }

  public Object get(String itemName) {
    return getItem(itemName).getValue();
  }

  public void set(String itemName, Object value) {
    getItem(itemName).setValue(value);
  }

  public double getDouble(String itemName) {
    // The value must be a Number; anything else fails the cast.
    return ((Number) get(itemName)).doubleValue();
  }

  public String getString(String itemName) {
    // A null value comes back as the text "null".
    return String.valueOf(get(itemName));
  }

  public boolean getBool(String itemName) {
    // Only a value equal to Boolean.TRUE gives true; null or any other object gives false.
    return Boolean.TRUE.equals(get(itemName));
  }

  /** Index of the enum option's value among its values. */
  public int getEnumIndex(String itemName) {
    return getItem(itemName).index();
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  /** Writes each option as "handlerName.optionName". */
  public void write(PropertiesWriter writer) {
    // Example: a handler named "Export" with MARGIN at 10.0 writes key "Export.MARGIN" with value
    // "10.0".
    for (Iterator it = items.values().iterator(); it.hasNext();) {
      OptionItem item = (OptionItem) it.next();
      writer.write(name + "." + item.getName(), item.valueText());
    }
  }
}
