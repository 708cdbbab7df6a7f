/*
 * Builds one encrypting Cipher and one decrypting Cipher from an algorithm name and a string key
 * at construction. It then wraps callers' streams in CipherOutputStream and CipherInputStream on
 * demand. Every wrapper made by one instance uses these same two Cipher objects.
 */
package com.assaabloy.shared.dsr.chaosrouter.crypto;

import com.assaabloy.shared.dsr.chaosrouter.crypto.constant.CryptoAlgorithmName;
import com.assaabloy.shared.dsr.chaosrouter.crypto.constant.CryptoConstants;
import com.assaabloy.shared.dsr.chaosrouter.crypto.exception.CryptoException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManagerImpl implements CryptoManager {

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public CryptoManagerImpl(CryptoAlgorithmName algorithm, String key) throws CryptoException {
        try {
            // The key material is the UTF-8 bytes of the string. For AES the length must be 16, 24
            // or 32 bytes, for example a 32-character ASCII string gives 32 bytes; any other
            // length makes init throw InvalidKeyException.
            SecretKeySpec securityKey = new SecretKeySpec(key.getBytes(CryptoConstants.ENCODING),
                    algorithm.getAlgorithmName());

            // Given only an algorithm name, the provider applies its default mode and padding for
            // that algorithm.
            encryptCipher = Cipher.getInstance(algorithm.getAlgorithmName());
            encryptCipher.init(Cipher.ENCRYPT_MODE, securityKey);

            decryptCipher = Cipher.getInstance(algorithm.getAlgorithmName());
            decryptCipher.init(Cipher.DECRYPT_MODE, securityKey);

        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public InputStream decrypt(InputStream inputStream) {
        // Decryption happens as bytes are read, and closing the returned stream also closes the
        // given one.
        return new CipherInputStream(inputStream, decryptCipher);
    }

    @Override
    public OutputStream encrypt(OutputStream outputStream) {
        // The final block and padding are written only when the returned stream is closed, so
        // callers must close it rather than just flush it.
        return new CipherOutputStream(outputStream, encryptCipher);
    }
}
