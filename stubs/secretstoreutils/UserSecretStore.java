/*
 * Stand-in for an outside secret store library that cannot be had here. It encrypts strings with
 * AES-GCM under a key kept in the user's home, ~/.store/key for the default store and
 * ~/.store/key_<name> for a named one; the key is created on first use.
 */
package secretstoreutils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UserSecretStore {

    private static final int IV_LENGTH = 12;

    private final SecretKey key;

    public UserSecretStore() throws IOException {
        this(null);
    }

    /**
     * @throws IOException when the key file cannot be created or does not hold a valid key
     */
    public UserSecretStore(String name) throws IOException {
        File keyFile = new File(System.getProperty("user.home") + File.separator + ".store",
                name == null ? "key" : "key_" + name);
        if (!keyFile.exists()) {
            keyFile.getParentFile().mkdirs();
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                Files.write(keyFile.toPath(), generator.generateKey().getEncoded());
            } catch (GeneralSecurityException ex) {
                throw new IOException(ex);
            }
        }
        byte[] encoded = Files.readAllBytes(keyFile.toPath());
        if (encoded.length != 32) {
            throw new IOException("Invalid key in " + keyFile);
        }
        key = new SecretKeySpec(encoded, "AES");
    }

    public String Crypt(String plain) throws IOException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    public String Decrypt(String encrypted) throws IOException {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }
}
