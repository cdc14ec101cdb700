package com.evraren.internal.util;

/**
 * Thrown when Base64 input cannot be decoded.
 */
public class Base64DecoderException extends Exception {

    /**
     * Carries the platform decoder's message.
     */
    public Base64DecoderException(String message) {
        super(message);
    }
}
