/*
 * Device platforms the daemon can enable through the devPlatforms config list.
 */
package z9.om.dev;

public enum DevPlatform {
    ASSA_DSR
}
