package beldetia.marvin.io.formats.name.nameexport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The substituents of a part and the writing of their prefixes ("2,2-dimethyl",
 * "1-chloro-2-(methylsulfanyl)").
 */
class Modifiers {

    final ArrayList list = new ArrayList();

    boolean isEmpty() {
        return list.isEmpty();
    }

    int size() {
        return list.size();
    }

    Substituent get(int i) {
        return (Substituent) list.get(i);
    }

    void add(Part part, int atom) {
        list.add(new Substituent(part, atom));
        // a part that names another one itself (an ether naming its substituent) marks it
        for (int i = list.size(); --i >= 0;) {
            get(i).part.removeSubstituents(list);
        }
        for (int i = list.size(); --i >= 0;) {
            if (get(i).toRemove) {
                list.remove(i);
            }
        }
    }

    /**
     * The alphanumerical ordering key of a prefix: its letters, multiplying prefixes of
     * simple prefixes left out.
     */
    static String sortKey(String prefix) {
        return prefix.replaceAll("[^a-z]", "");
    }

    /** Prefix groups in alphanumerical order; each group is a list of Substituents. */
    List groups() {
        ArrayList groups = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Substituent s = get(i);
            String name = s.part.getPrefixName();
            List g = null;
            for (int k = 0; k < groups.size() && g == null; k++) {
                List h = (List) groups.get(k);
                if (((Substituent) h.get(0)).part.getPrefixName().equals(name)) {
                    g = h;
                }
            }
            if (g == null) {
                g = new ArrayList();
                groups.add(g);
            }
            g.add(s);
        }
        Collections.sort(groups, new Comparator() {
            public int compare(Object o1, Object o2) {
                String n1 = ((Substituent) ((List) o1).get(0)).part.getPrefixName();
                String n2 = ((Substituent) ((List) o2).get(0)).part.getPrefixName();
                return sortKey(n1).compareTo(sortKey(n2));
            }
        });
        return groups;
    }

    /**
     * Prints the prefixes in alphanumerical order, each with its locants (when a numbering is
     * given) and multiplier.
     */
    void printSubstituents(int[] numbering, StringBuffer sb) {
        List groups = groups();
        for (int i = 0; i < groups.size(); i++) {
            List g = (List) groups.get(i);
            Part p = ((Substituent) g.get(0)).part;
            String name = p.getPrefixName();
            boolean complex = p.complex();
            if (numbering != null) {
                int[] loc = new int[g.size()];
                for (int k = 0; k < loc.length; k++) {
                    loc[k] = numbering[((Substituent) g.get(k)).atom];
                }
                sortLocants(loc);
                if (i > 0) {
                    sb.append('-');
                }
                for (int k = 0; k < loc.length; k++) {
                    sb.append(k > 0 ? "," : "").append(Util.locant(loc[k]));
                }
                sb.append('-');
            }
            int n = g.size();
            if (complex) {
                sb.append(Chem.complexMultiplier(n)).append(Util.parenthesize(name));
            } else {
                sb.append(Chem.greek(n)).append(name);
            }
        }
    }

    static void sortLocants(int[] loc) {
        for (int i = 1; i < loc.length; i++) {
            for (int k = i; k > 0 && Util.order(loc[k - 1]) > Util.order(loc[k]); k--) {
                int t = loc[k]; loc[k] = loc[k - 1]; loc[k - 1] = t;
            }
        }
    }
}
