/*
 * Singleton that parses a fixed local version when it is built. While enabled is false,
 * isCompatible always returns true; once enabled, it returns true only if comparing remoteVersion
 * against the local version gives zero or more, so remoteVersion should be set before enabling.
 */
package com.lanreto.birdiesync.synchronizer;

import app.sync.core.VersionNumber;

public class VersionChecker {
    private static String VERSION = "2.3.7.0";
    private static VersionChecker INSTANCE = new VersionChecker();
    public boolean enabled;
    private VersionNumber localVersion;
    VersionNumber remoteVersion;

    public static VersionChecker getInstance() {
        return INSTANCE;
    }

    private VersionChecker() {
        this.enabled = false;
        this.localVersion = VersionNumber.parse(VERSION);
    }

    public boolean isCompatible() {
        return !this.enabled || VersionNumber.compare(this.remoteVersion, this.localVersion) >= 0;
    }
}
