package app.storage.model;

/**
 * Holds an active flag and a set of upload queue items.
 */
public class QueueState {

    /**
     * Public, unsynchronized fields. queueItems stays null until assigned, so readers must check
     * it.
     */
    public boolean active = false;
    public UploadQueueData[] queueItems = null;
}
