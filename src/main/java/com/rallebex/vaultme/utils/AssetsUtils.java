package com.rallebex.vaultme.utils;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vault's file format: AES/CBC/PKCS5Padding under the app's key, a random IV before the
 * cipher text.
 */
public class AssetsUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecretKeySpec KEY = new SecretKeySpec("VaultMe#AES-128!".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] encrypt(byte[] bytes) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(bytes);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decrypt(byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(bytes, 0, IV_LENGTH));
        return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
    }

    /**
     * The public Pictures directory, ending with the separator.
     */
    public static String getGalleryPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
    }
}
