/*
 * Equality that accepts nulls: two nulls are equal, a single null is unequal, and otherwise the
 * result is a.equals(b).
 */
package z9.util;

import java.util.Objects;

public class NullSafe {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
