/*
 * Checks that AssetsUtils.decrypt undoes encrypt for both empty input and 100000 random bytes, and
 * that the encrypted form differs from the input.
 */
package com.rallebex.vaultme.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsUtilsTest {

    @Test
    public void decryptGivesBackWhatEncryptHid() throws Exception {
        byte[] large = new byte[100000];
        // Seed 1 makes the random input the same on every run.
        new Random(1).nextBytes(large);
        for (byte[] bytes : new byte[][] { new byte[0], large }) {
            byte[] encrypted = AssetsUtils.encrypt(bytes);
            // For the empty input, this shows that encryption still produces a non-empty result.
            assertFalse(Arrays.equals(bytes, encrypted));
            assertArrayEquals(bytes, AssetsUtils.decrypt(encrypted));
        }
    }
}
