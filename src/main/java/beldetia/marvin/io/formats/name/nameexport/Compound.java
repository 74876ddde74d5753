/*
 * Builds one display name for a multi-part molecule from its parts' names. getName turns each part
 * into a Name: a part whose charge is Integer.MAX_VALUE becomes a parent, any other keeps its
 * charge. It then sorts the Names with partComparator and joins them, folding runs of identical
 * names into one prefixed name. Parts are joined by a space when any part has a real charge,
 * otherwise by "; ".
 */
package beldetia.marvin.io.formats.name.nameexport;

import java.util.Arrays;
import java.util.Comparator;

public class Compound
{
    Part[] fragments;

    Compound(Part[] parts)
    {
        fragments = parts;
    }

    String getName()
    {
        // A lone fragment is returned as is, with no sorting, multiplier or delimiter.
        if (fragments.length == 1)
            return fragments[0].getName();

        Name[] names = new Name[fragments.length];
        for (int i = fragments.length; --i >= 0;) {
            Name name = getFragmentName(this.fragments[i]);
            if (name == null)
                throw new Error("Unsupported multipart molecule "+
                              "because of "+fragments[i].getName());
            names[i] = name;
        }
        // Sorting ends on the name, so equal names with equal charge and parent flag sit side by
        // side for the run count below.
        Arrays.sort(names, partComparator);

        boolean isSalt = isSalt(names);
        String delimeter = isSalt ? " " : "; ";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (i > 0)
                sb.append(delimeter);

            String name = names[i].name;
            int amount;
            // Counts the run of equal names starting at i: for sodium, chloride, chloride with i
            // at the first chloride, amount ends at 2.
            for (amount = 1; i + amount < names.length; amount++) {
                if (!name.equals(names[i + amount].name))
                    break;
            }
            if (amount > 1) {
                // Parent or hyphenated names get a bracketed complex multiplier. Other names get a
                // plain Greek prefix.
                if (names[i].parent || name.indexOf('-') != -1) {
                    name = Chem.complexMultiplier(amount)+"("+name+")";
                } else {
                    name = Chem.greek(amount) + name;
                }
            }
            sb.append(name);
            // Skips the rest of the run, since the loop's own i++ then steps past it.
            i += amount - 1;
        }

        return sb.toString();
    }

    Name getFragmentName(Part part)
    {
        int charge = part.getCharge();
        Name name;
        // Integer.MAX_VALUE marks a part with no charge. Its Name becomes a parent whose charge
        // stays 0.
        if (charge == Integer.MAX_VALUE) {
            name = new Name(part.getName());
        } else {
            name = new Name(part.getName(), charge);
        }
        return name;
    }

    class Name
    {
        String name;
        int charge;
        boolean parent;

        Name(String name)
        {
            this.name = name;
            this.parent = true;
        }
        Name(String name, int charge)
        {
            this.name = name;
            this.charge = charge;
        }
    }

    // Orders by descending charge, parents first, hydrogen last, then alphabetically.
    static final Comparator partComparator = new Comparator() {
        public int compare(Object obj1, Object obj2)
        {
            Compound.Name c1 = (Compound.Name) obj1;
            Compound.Name c2 = (Compound.Name) obj2;
            int ans;
            return ((ans = c2.charge - c1.charge) != 0) ? ans :
                    (c1.parent != c2.parent) ? (c1.parent ? -1 : 1) :
                    "hydrogen".equals(c1.name) ? 1 :
                    "hydrogen".equals(c2.name) ? -1 :
                    c1.name.compareTo(c2.name);
        }
    };

    /**
     * Returns true as soon as any Name is not a parent, meaning it came from a part with a real
     * charge.
     */
    boolean isSalt(Name[] names)
    {
        for (int i = names.length; --i >= 0;)
            if (!names[i].parent)
                return true;
        return false;
    }
}
