/*
 * Stand-in for the data grid platform's version; the stand-in reports its own (served by no
 * registry).
 */
package com.mileren.internal.version;

public class PlatformVersion {

    private static final PlatformVersion INSTANCE = new PlatformVersion(1, 0);

    private final int majorVersion;
    private final int minorVersion;

    private PlatformVersion(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public static PlatformVersion getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return INSTANCE.majorVersion + "." + INSTANCE.minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
