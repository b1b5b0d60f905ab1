package com.telriza.hadoop.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static MessageDigest getMD5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform is required to support MD5
            throw new RuntimeException(e);
        }
    }

    /** Returns the digest as lowercase hex, two digits a byte. */
    public static String MD5DigestToHex(byte[] digest) {
        char[] chars = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            chars[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[digest[i] & 0x0f];
        }
        return new String(chars);
    }
}
