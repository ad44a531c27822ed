/*
 * Immutable pair of two strings, set once in the constructor and read back through its getters.
 */
package app.storage.model;

/**
 * Simple key-value pair.
 */
public class KeyValue {
    private final String key;
    private final String value;

    public KeyValue(String key, String value) { this.key = key; this.value = value; }
    public String getKey() { return key; }
    public String getValue() { return value; }
}
