/*
 * Holds two fixed int values under the names primary and secondary.
 */
package app.res;

public final class ResourceConstants {
    public static final int primary = 2131558404;
    public static final int secondary = 2131558694;
}
