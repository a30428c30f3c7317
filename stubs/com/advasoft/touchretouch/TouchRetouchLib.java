/*
 * Stand-in for the maker's native library, which can't be had: only the members the app calls.
 * The licence checks (CheckReviewCode, CompareValues) always refuse.
 */
package com.advasoft.touchretouch;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TouchRetouchLib {

    public static boolean compare(String first, String second) {
        return first.equals(second);
    }

    public static int GenValue1() {
        return new SecureRandom().nextInt(Integer.MAX_VALUE);
    }

    public static boolean CheckReviewCode(int value1, int value2) {
        return false;
    }

    public static boolean CompareValues(int result) {
        return false;
    }

    /**
     * A hex SHA-1 digest of the file's bytes, so the same file gives the same id; null when the
     * file can't be read.
     */
    public static String GetFileId(String fileName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(fileName)));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
