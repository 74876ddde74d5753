package com.pelletix.pgrd.lmr.webservice.client;

/**
 * Stand-in for the registration web service's notation calls, over the local store folder named by
 * the system property {@code notation.store}: {@code notations/<compound number>.txt} and
 * {@code NucleotideTemplates.xml}. An unknown compound gives null, as the service does; a missing
 * template file, a missing store or a missing token fails.
 */
public class NotationClient {
    public static String getTextNotation(String token, String application, String compoundNumber) throws Exception {
        String text = RegistrationStore.read(token, "notations/" + compoundNumber + ".txt", false);
        return text == null ? null : text.trim();
    }

    public static String getNucleotideTemplates(String token) throws Exception {
        return RegistrationStore.read(token, "NucleotideTemplates.xml", true);
    }
}
