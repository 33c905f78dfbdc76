/*
 * Marker annotation without members; because no retention is set, it is kept in class files but is
 * not visible through reflection.
 */
package z9.obfuscation;

public @interface Obfuscate {
}
