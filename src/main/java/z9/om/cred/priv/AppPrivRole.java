/*
 * Roles a web user may hold; WebAppUser stores them by name, and a web server may require one of
 * them.
 */
package z9.om.cred.priv;

public enum AppPrivRole {
    ADMIN,
    OPERATOR
}
