package beldetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers that take their patterns literally (no regular expressions).
 */
public class StringUtil {

    /**
     * Replaces every occurrence of <code>what</code> in <code>s</code> by <code>with</code>.
     */
    public static String replaceAll(String s, String what, String with) {
        if (s == null || what == null || what.length() == 0) {
            return s;
        }
        int i = s.indexOf(what);
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int from = 0;
        for (; i >= 0; i = s.indexOf(what, from)) {
            sb.append(s, from, i).append(with);
            from = i + what.length();
        }
        sb.append(s, from, s.length());
        return sb.toString();
    }

    /**
     * Splits <code>s</code> at every occurrence of the separator. Empty fields are kept.
     * @return the fields, or null if <code>s</code> is null
     */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        List v = new ArrayList();
        int from = 0;
        for (int i; separator.length() > 0 && (i = s.indexOf(separator, from)) >= 0; ) {
            v.add(s.substring(from, i));
            from = i + separator.length();
        }
        v.add(s.substring(from));
        return (String[]) v.toArray(new String[v.size()]);
    }
}
