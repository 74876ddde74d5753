package com.pelletix.pgrd.lmr.webservice.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the stand-in for the registration web service: the local store folder named by the
 * system property {@code notation.store}, read by {@link NotationClient} and {@link MonomerClient}.
 */
class RegistrationStore {
    static final String PROPERTY = "notation.store";

    static String read(String token, String path, boolean required) throws Exception {
        if (token == null) {
            throw new Exception("Not signed in to the registration service");
        }
        String dir = System.getProperty(PROPERTY);
        if (dir == null) {
            throw new IOException("Registration service not reachable: system property " + PROPERTY + " is not set");
        }
        File file = new File(dir, path);
        if (!file.isFile()) {
            if (required) {
                throw new FileNotFoundException("Registration service has no entry " + path);
            }
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
