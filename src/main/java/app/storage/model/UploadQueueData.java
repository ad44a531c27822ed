package app.storage.model;

/**
 * One file waiting for upload: the local file and the path it takes in its owner's cloud folder
 * tree.
 */
public class UploadQueueData {

    /**
     * All fields are final, so an entry never changes after it is built.
     */
    private final String ownerCode;
    private final String localPath;
    private final String remotePath;

    /**
     * Values are stored as given; nulls are not checked here.
     */
    public UploadQueueData(String ownerCode, String localPath, String remotePath) {
        this.ownerCode = ownerCode;
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    public String getOwnerCode() {
        return ownerCode;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }
}
