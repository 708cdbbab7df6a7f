/*
 * Wraps streams so that data written through them is encrypted and data read through them is
 * decrypted.
 */
package com.assaabloy.shared.dsr.chaosrouter.crypto;

import java.io.InputStream;
import java.io.OutputStream;

public interface CryptoManager {

    InputStream decrypt(InputStream inputStream);

    OutputStream encrypt(OutputStream outputStream);
}
