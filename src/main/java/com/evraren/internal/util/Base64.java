/*
 * Wraps android.util.Base64: encoding produces a single line with no breaks, and decoding turns
 * the library's IllegalArgumentException into a checked Base64DecoderException.
 */
package com.evraren.internal.util;

/**
 * Standard-alphabet Base64 without line breaks, for receipts and chat bodies.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
