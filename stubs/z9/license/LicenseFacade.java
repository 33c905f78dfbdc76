package z9.license;

import z9.om.dev.DevPlatform;

/** Stand-in for the licence service, which cannot be had here: every check refuses. */
public class LicenseFacade {
    public static void verifyDevPlatformForDriver(DevPlatform platform) {
        throw new IllegalStateException(String.format("No licence for %s", platform));
    }
}
