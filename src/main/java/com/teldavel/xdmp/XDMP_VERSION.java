/*
 * Library version numbers as three integer constants: major, minor, patch.
 */
package com.teldavel.xdmp;

public class XDMP_VERSION {
    public static final int MAJOR = 2;
    public static final int MINOR = 2;
    public static final int PATCH = 8;
}
