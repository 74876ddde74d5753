package com.pelletix.rtc.notation.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads complex notations. A complex notation is a list of sections separated by '$': first the
 * polymers, each "ID{units}" with an id made of the polymer type and a number (PEPTIDE1, RNA2,
 * CHEM1), units separated by '.', multi-letter monomer ids in brackets ("A.[dK].G", "R(A)P.R(U)P");
 * then the connections, base pairs and annotations, each a '|'-separated list naming polymers by id.
 */
public class ComplexNotationParser {
    private static final Pattern ID = Pattern.compile("([A-Z]+)(\\d+)");
    private static final Pattern POLYMER = Pattern.compile("([A-Z]+\\d+)\\{(.*)\\}");
    private static final Pattern POLYMER_ID = Pattern.compile("(?<![A-Za-z0-9])([A-Z]+\\d+)(?![A-Za-z0-9])");
    private static final Pattern MONOMER_ID = Pattern.compile("\\[([^\\]]*)\\]|([^.()\\[\\]])");

    /**
     * Appends the second notation to the first: its polymers are renumbered after the first's
     * polymers of the same type, and each of its sections is appended to the first's section.
     */
    public static String getCombinedComlexNotation(String first, String second) {
        Map<String, Integer> lastNumbers = new HashMap<String, Integer>();
        for (String id : getPolymers(first).keySet()) {
            number(lastNumbers, id, false);
        }
        Map<String, String> renamed = new HashMap<String, String>();
        for (String id : getPolymers(second).keySet()) {
            renamed.put(id, getPolymerType(id) + number(lastNumbers, id, true));
        }
        String[] a = first.split("\\$", -1);
        String[] b = second.split("\\$", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String left = i < a.length ? a[i] : "";
            String right = i < b.length ? rename(b[i], renamed, i == 0) : "";
            if (i > 0) {
                out.append('$');
            }
            out.append(left);
            if (left.length() > 0 && right.length() > 0) {
                out.append('|');
            }
            out.append(right);
        }
        return out.toString();
    }

    /** Notes a polymer id's number as the last of its type, or gives its type the next number. */
    private static int number(Map<String, Integer> lastNumbers, String id, boolean next) {
        Matcher m = ID.matcher(id);
        m.matches();
        Integer last = lastNumbers.get(m.group(1));
        int number = last == null ? 0 : last;
        number = next ? number + 1 : Math.max(number, Integer.parseInt(m.group(2)));
        lastNumbers.put(m.group(1), number);
        return number;
    }

    private static String rename(String section, Map<String, String> renamed, boolean polymers) {
        if (polymers) { // only the ids in front of the units, never the monomers
            StringBuilder out = new StringBuilder();
            for (String polymer : split(section, '|')) {
                int brace = polymer.indexOf('{');
                String id = brace < 0 ? polymer : polymer.substring(0, brace);
                out.append(out.length() > 0 ? "|" : "").append(renamed.containsKey(id) ? renamed.get(id) : id)
                        .append(brace < 0 ? "" : polymer.substring(brace));
            }
            return out.toString();
        }
        Matcher m = POLYMER_ID.matcher(section);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String id = renamed.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(id == null ? m.group(1) : id));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The polymers of a complex notation: id to units, in notation order. */
    public static Map<String, String> getPolymers(String notation) {
        Map<String, String> polymers = new LinkedHashMap<String, String>();
        String section = notation.split("\\$", -1)[0].trim();
        if (section.length() == 0) {
            return polymers;
        }
        for (String polymer : split(section, '|')) {
            Matcher m = POLYMER.matcher(polymer.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Invalid polymer in notation: " + polymer);
            }
            if (polymers.put(m.group(1), m.group(2)) != null) {
                throw new IllegalArgumentException("Polymer id used twice in notation: " + m.group(1));
            }
        }
        return polymers;
    }

    /** The polymer type of a polymer id: PEPTIDE for PEPTIDE1. */
    public static String getPolymerType(String polymerId) {
        return polymerId.replaceAll("\\d+$", "");
    }

    /** The units of a polymer ("A.[dK].G" gives A, [dK], G). */
    public static List<String> getUnits(String units) {
        return split(units, '.');
    }

    /** The monomer ids of one unit ("R(A)P" gives R, A, P; "[dK]" gives dK). */
    public static List<String> getMonomerIds(String unit) {
        List<String> ids = new ArrayList<String>();
        Matcher m = MONOMER_ID.matcher(unit);
        while (m.find()) {
            ids.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return ids;
    }

    /** Splits at the separator where it is outside brackets and braces. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '[' || c == '{' || c == '(') {
                depth++;
            } else if (c == ']' || c == '}' || c == ')') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
