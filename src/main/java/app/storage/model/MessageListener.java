package app.storage.model;

/**
 * Receives text messages; the default implementation does nothing.
 */
public class MessageListener {
    /**
     * Override to handle messages. The base version ignores every call, including null.
     */
    public void onMessage(String message) {
    }
}
