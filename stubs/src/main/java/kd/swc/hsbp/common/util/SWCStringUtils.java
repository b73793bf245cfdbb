/* Stand-in for the salary base platform's string utilities. */
package kd.swc.hsbp.common.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.dataentity.utils.StringUtils;

/** Null-safe string checks and the MD5 of a text. */
public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return !StringUtils.isNotEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    /** The lowercase hex MD5 of the text's UTF-8 bytes. */
    public static String getMD5str(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
