package com.teldavel.xdmp.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of HTTP Basic credentials and socket cache keys, and
 * decoding of xs:base64Binary values.
 */
public class XDMPBase64 {

    /**
     * Encodes the UTF-8 bytes of a string.
     *
     * @param s The string to encode.
     * @return The Base64 characters.
     */
    public static char[] encode(String s) {
        // UTF-8 is fixed, so the result does not depend on the platform default charset.
        return encode(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encodes bytes.
     *
     * @param b The bytes to encode.
     * @return The Base64 characters.
     */
    public static char[] encode(byte[] b) {
        // The basic encoder adds no line breaks and pads with '='.
        return Base64.getEncoder().encodeToString(b).toCharArray();
    }

    /**
     * Decodes Base64 text, ignoring line breaks and other white space in it.
     *
     * @param s The Base64 text.
     * @return The decoded bytes.
     */
    public static byte[] decode(String s) {
        // The MIME decoder skips line separators and any other characters outside the Base64
        // alphabet. A null argument throws NullPointerException.
        return Base64.getMimeDecoder().decode(s);
    }
}
