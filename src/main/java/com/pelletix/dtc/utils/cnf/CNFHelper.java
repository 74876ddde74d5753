package com.pelletix.dtc.utils.cnf;

/**
 * Compound number helpers.
 */
public class CNFHelper {
    /**
     * Gives a compound number in the form the registration service files it under: trimmed,
     * upper-case, without blanks, hyphens or underscores (" cp-12 " gives "CP12").
     */
    public static String formatCompoundNumber(String compoundNumber) {
        if (compoundNumber == null || compoundNumber.trim().length() == 0) {
            throw new IllegalArgumentException("No compound number given");
        }
        return compoundNumber.trim().toUpperCase().replaceAll("[\\s_-]", "");
    }
}
