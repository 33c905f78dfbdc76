/*
 * Process-wide record of the enabled device platforms, set from config and checked by code that
 * needs a given platform.
 */
package z9.platform;

import java.util.List;

import z9.om.dev.DevPlatform;

public class DevPlatformMgr {
    /**
     * Empty until set, so every check fails before setDevPlatforms runs.
     */
    private static List<DevPlatform> devPlatforms = List.of();

    public static void setDevPlatforms(List<DevPlatform> platforms) {
        // Keeps the given list itself, and a later call replaces it for the whole JVM.
        devPlatforms = platforms;
    }

    public static void verifyDevPlatformsContains(DevPlatform platform) {
        if (!devPlatforms.contains(platform)) {
            throw new IllegalStateException(String.format("Dev platform %s is not enabled", platform));
        }
    }
}
