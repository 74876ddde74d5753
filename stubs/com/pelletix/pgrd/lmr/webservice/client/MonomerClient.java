package com.pelletix.pgrd.lmr.webservice.client;

/**
 * Stand-in for the registration web service's monomer database call: {@code MonomerDB.xml} in the
 * local store folder named by the system property {@code notation.store}; fails when it is missing.
 */
public class MonomerClient {
    public static String getMonomerDB(String token, String application) throws Exception {
        return RegistrationStore.read(token, "MonomerDB.xml", true);
    }
}
