package beldetia.marvin.uif.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return a set backed by the empty map, with the map's key semantics (e.g. weak keys)
     */
    public static Set newSetFromMap(Map map) {
        return Collections.newSetFromMap(map);
    }
}
