package beldetia.util;

/**
 * Command-line query: options are looked up one by one, and every argument a lookup matches is
 * consumed; what no lookup consumed is handed out afterwards by {@link #notUsed()}. Option names are
 * case-sensitive.
 */
public class CLQ {

    private String[] args;
    private boolean[] used;
    private String name;

    /**
     * @param args the arguments
     * @param name program name put before error messages, or null
     */
    public CLQ(String[] args, String name) {
        this.args = (args == null) ? new String[0] : args;
        this.used = new boolean[this.args.length];
        this.name = name;
    }

    /**
     * Same as {@link #lookup(String, String, String, int, boolean, boolean, String)} with no limit on
     * the value.
     */
    public Parameter lookup(String shortOpt, String longOpt, String descr, int n,
                            boolean required, boolean multiple) throws ArgumentException {
        return lookup(shortOpt, longOpt, descr, n, required, multiple, null);
    }

    /**
     * Finds an option given by its short or long name and consumes it with up to n-1 values that
     * follow it: n=1 is a flag, n=2 an option with one optional value. An argument is taken as a
     * value unless it is another option (starts with "-" and is not a number) or, with limitedTo
     * ("a|b|c"), is not one of the listed words.
     * @param descr description used in error messages
     * @param required the option must be given
     * @param multiple the option may be given more than once (the first one is returned)
     * @return the option's values, or null if it is not given
     */
    public Parameter lookup(String shortOpt, String longOpt, String descr, int n,
                            boolean required, boolean multiple, String limitedTo)
            throws ArgumentException {
        Parameter first = null;
        for (int i = 0; i < args.length; i++) {
            if (used[i] || !(args[i].equals(shortOpt) || args[i].equals(longOpt)))
                continue;
            if (first != null && !multiple)
                throw error("option " + args[i] + " is given more than once");
            used[i] = true;
            Parameter p = new Parameter();
            int j = i + 1;
            while (p.size() < n - 1 && j < args.length && !used[j] && isValue(args[j], limitedTo)) {
                p.add(args[j]);
                used[j++] = true;
            }
            if (first == null)
                first = p;
            i = j - 1;
        }
        if (first == null && required)
            throw error("missing option " + shortOpt + ", " + longOpt
                        + ((descr != null && descr.length() > 0) ? " (" + descr + ")" : ""));
        return first;
    }

    private static boolean isValue(String s, String limitedTo) {
        if (limitedTo != null) {
            String[] words = limitedTo.split("\\|");
            for (int i = 0; i < words.length; i++) {
                if (words[i].equalsIgnoreCase(s))
                    return true;
            }
            return false;
        }
        return !isOption(s);
    }

    private static boolean isOption(String s) {
        if (s.length() < 2 || s.charAt(0) != '-')
            return false;
        try {
            Double.parseDouble(s);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Returns the next argument that no lookup has consumed and marks it used, or null when none
     * is left.
     * @throws ArgumentException if that argument is an option nobody looked up
     */
    public String notUsed() throws ArgumentException {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                if (isOption(args[i]))
                    throw error("unknown option: " + args[i]);
                return args[i];
            }
        }
        return null;
    }

    private ArgumentException error(String msg) {
        return new ArgumentException((name != null) ? name + ": " + msg : msg);
    }

    /**
     * The values given with an option.
     */
    public static class Parameter {
        private java.util.ArrayList values = new java.util.ArrayList();

        void add(String s) {
            values.add(s);
        }

        public int size() {
            return values.size();
        }

        /**
         * @return the first value, or null if the option was given without one
         */
        public String getString() {
            return values.isEmpty() ? null : (String)values.get(0);
        }
    }
}
