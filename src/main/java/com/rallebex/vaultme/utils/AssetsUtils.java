package com.rallebex.vaultme.utils;

import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vault's file format: AES/CBC/PKCS5Padding under the app's key, a random IV before the
 * cipher text; and the folders' passwords, kept as salted PBKDF2 hashes.
 */
public class AssetsUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * These are 16 ASCII bytes, so this is AES-128. A key that is not 16, 24 or 32 bytes long
     * fails at init.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("VaultMe#AES-128!".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PASSWORD_HASH = "pbkdf2$";

    public static byte[] encrypt(byte[] bytes) throws Exception {
        // A fresh IV on every call makes the same bytes encrypt differently. Prefixing it means
        // decrypt needs nothing else.
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(bytes);
        // The layout is the 16-byte IV, then the cipher text. For example, 100 plain bytes pad to
        // 112, so 128 bytes are written.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decrypt(byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Input shorter than 16 bytes throws here. A damaged last block fails in doFinal with a
        // padding error.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(bytes, 0, IV_LENGTH));
        return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
    }

    /**
     * A password as a folder's db.vme keeps it: "pbkdf2$", a random salt, "$" and the PBKDF2 hash,
     * both in Base64.
     */
    public static String hashPassword(String password) throws Exception {
        // The salt borrows IV_LENGTH, so it is 16 random bytes.
        byte[] salt = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        return hashPassword(password, salt);
    }

    /**
     * Whether the password is the kept one; a db.vme written before passwords were hashed keeps it
     * plain.
     */
    public static boolean checkPassword(String password, String kept) throws Exception {
        // kept must not be null. A value without the "pbkdf2$" prefix is compared as plain text.
        if (!kept.startsWith(PASSWORD_HASH)) {
            return kept.equals(password);
        }
        // In "pbkdf2$salt$hash", field 1 is the salt. A prefixed value with no second field throws
        // here.
        byte[] salt = Base64.decode(kept.split("\\$")[1], Base64.NO_WRAP);
        // The candidate is hashed with the kept salt, and the whole strings are compared with
        // MessageDigest.isEqual.
        return MessageDigest.isEqual(kept.getBytes(StandardCharsets.US_ASCII),
                hashPassword(password, salt).getBytes(StandardCharsets.US_ASCII));
    }

    private static String hashPassword(String password, byte[] salt) throws Exception {
        // 10000 iterations with a 256-bit output give 32 bytes, which is 44 Base64 characters. The
        // 16-byte salt is 24.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return PASSWORD_HASH + Base64.encodeToString(salt, Base64.NO_WRAP) + "$" + Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * The public Pictures directory, ending with the separator.
     */
    public static String getGalleryPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
    }
}
