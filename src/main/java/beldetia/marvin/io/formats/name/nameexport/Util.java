package beldetia.marvin.io.formats.name.nameexport;

/**
 * String and locant helpers of the naming engine. A locant is coded as an int: its number,
 * plus 1000 times the letter index for lettered locants (4a = 1004, 4b = 2004).
 */
class Util {

    static String parenthesize(String s) {
        return "(" + s + ")";
    }

    /**
     * Appends s, first dropping a final vowel of sb when s starts with a vowel
     * ("pyrrole" + "o" gives "pyrrolo").
     */
    static void appendRemovingVowel(String s, StringBuffer sb) {
        int l = sb.length();
        if (l > 0 && s.length() > 0 && isVowel(sb.charAt(l - 1)) && isVowel(s.charAt(0))) {
            sb.setLength(l - 1);
        }
        sb.append(s);
    }

    private static boolean isVowel(char c) {
        return "aeiou".indexOf(c) >= 0;
    }

    /** Hook for showing intermediate numberings while debugging; does nothing. */
    static void waitForDisplay() {
    }

    /**
     * Finds the first n values common to a and b.
     * @return [0] the number found, then for each common value its index in a and its index
     *         in b: [1],[2] for the first, [3],[4] for the second, ...
     */
    static int[] intersectionIndexes(int[] a, int[] b, int n) {
        int[] res = new int[2 * n + 1];
        for (int i = 0; i < a.length && res[0] < n; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i] == b[j]) {
                    res[2 * res[0] + 1] = i;
                    res[2 * res[0] + 2] = j;
                    res[0]++;
                    break;
                }
            }
        }
        return res;
    }

    static String locant(int code) {
        int letter = getLetter(code);
        String s = String.valueOf(getNumber(code));
        return letter == 0 ? s : s + (char) ('a' + letter - 1);
    }

    /** The letter index of a locant (1 for 4a), 0 for a plain number. */
    static int getLetter(int code) {
        return code / 1000;
    }

    static int getNumber(int code) {
        return code % 1000;
    }

    /** A key that orders locants as 1 < 2 < 3 < 3a < 3b < 4. */
    static int order(int code) {
        return getNumber(code) * 100 + getLetter(code);
    }
}
