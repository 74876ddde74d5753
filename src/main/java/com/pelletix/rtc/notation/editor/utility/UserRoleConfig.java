package com.pelletix.rtc.notation.editor.utility;

import com.pelletix.pgrd.lmr.webservice.client.ServiceTokenManager;

/**
 * Sets up the user's session with the registration service before a manager opens.
 */
public class UserRoleConfig {
    /**
     * Signs the user in if needed. The registration service gives every signed-in user the same
     * role (view the monomers and templates, update them from the service, request registrations).
     */
    public static void config() throws Exception {
        ServiceTokenManager tokenManager = ServiceTokenManager.getInstance();
        if (!tokenManager.isInitialized()) {
            tokenManager.initialize();
        }
    }
}
