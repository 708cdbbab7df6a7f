/*
 * Builds one shared password-based string encryptor on first use and returns that same instance to
 * every later caller. The password is read from DsrProperties only once. A missing or empty
 * setting throws IllegalStateException and leaves the field null, so the next call reads the
 * setting again.
 */
package com.assaabloy.stg.dsr.security;

import com.assaabloy.shared.dsr.util.DsrProperties;

import org.jasypt.encryption.pbe.PBEStringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.salt.ZeroSaltGenerator;

/**
 * The encryptor that credential values are stored with. Its salt is fixed, so the same value
 * always encrypts to the same text and stored values can be compared with encrypted input in
 * SQL. The password is the setting dsr.database.encryption.password.
 */
public final class DSRDatabaseEncryption {

    static final String PASSWORD_KEY = "dsr.database.encryption.password";

    /**
     * Set lazily by getPBEStringEncryptor under the class lock and read nowhere else; once set, it
     * never changes.
     */
    private static PBEStringEncryptor encryptor;

    private DSRDatabaseEncryption() {
    }

    public static synchronized PBEStringEncryptor getPBEStringEncryptor() {
        if (encryptor == null) {
            String password = new DsrProperties().getProperty(PASSWORD_KEY);
            if (password == null || password.isEmpty()) {
                throw new IllegalStateException("Setting " + PASSWORD_KEY + " is not given");
            }
            StandardPBEStringEncryptor standardEncryptor = new StandardPBEStringEncryptor();
            standardEncryptor.setPassword(password);
            standardEncryptor.setSaltGenerator(new ZeroSaltGenerator());
            encryptor = standardEncryptor;
        }
        return encryptor;
    }
}
