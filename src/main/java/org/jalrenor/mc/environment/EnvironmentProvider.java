package org.jalrenor.mc.environment;

import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The process's environment. The encryption key is read once from MC_MASTER_KEY, the Base64 of
 * an AES key of 16, 24 or 32 bytes.
 */
public final class EnvironmentProvider {
    private static final String MASTER_KEY_VARIABLE = "MC_MASTER_KEY";
    private static final EnvironmentProvider INSTANCE = new EnvironmentProvider();

    private SecretKey encryptionWrapper;

    private EnvironmentProvider() {
    }

    public static EnvironmentProvider getInstance() {
        return INSTANCE;
    }

    public synchronized SecretKey getEncryptionWrapper() {
        if (encryptionWrapper == null) {
            String masterKey = System.getenv(MASTER_KEY_VARIABLE);
            if (masterKey == null) {
                throw new IllegalStateException(MASTER_KEY_VARIABLE + " is not set");
            }
            encryptionWrapper = new SecretKeySpec(Base64.getDecoder().decode(masterKey), "AES");
        }
        return encryptionWrapper;
    }
}
