/*
 * Named properties kept in insertion order: the keys list holds the order and the map holds the
 * values, and every method keeps the two holding the same keys. Null values are never stored, so a
 * null from the map means the key is absent.
 */
package beldetia.struc;

import beldetia.struc.prop.MProp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An ordered map of named properties.
 */
public class MPropertyContainer implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private ArrayList keys = new ArrayList();
    private HashMap values = new HashMap();

    public MPropertyContainer() {
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int i) {
        return (String) keys.get(i);
    }

    public String[] getKeys() {
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    public MProp get(String key) {
        return (MProp) values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /** Sets a property; a null value removes it. */
    public void set(String key, MProp p) {
        if (p == null) {
            remove(key);
            return;
        }
        // Only a new key is appended, so replacing a value keeps its place: set a, set b, set a
        // again leaves the order a, b.
        if (!values.containsKey(key))
            keys.add(key);
        values.put(key, p);
    }

    public void remove(String key) {
        // The key leaves the list only when the map held it, which keeps the list and the map in
        // step.
        if (values.remove(key) != null)
            keys.remove(key);
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    /** Deep copy: every property is cloned. */
    public MPropertyContainer cloneContainer() {
        MPropertyContainer c = new MPropertyContainer();
        // Walking the keys list makes the copy keep the same order, and each value is copied with
        // cloneProp.
        for (int i = 0; i < keys.size(); i++) {
            String k = (String) keys.get(i);
            c.set(k, ((MProp) values.get(k)).cloneProp());
        }
        return c;
    }

    public Object clone() {
        return cloneContainer();
    }
}
