/*
 * Serializable holder for one scan entry. It keeps the display title and subtitle, the MIME type,
 * ordering values, the media type, selection and state flags, and links to the StorageData records
 * the entry was built from. Apart from the two legacy setters, each accessor only reads or writes
 * its own field, with no validation or derived values. The run-time flags (scanning, paused,
 * pending), the TransferMessage slot and both StorageData references are transient. After
 * deserialization they read false or null, and whoever restores the object must set them again.
 */
package app.storage.model;

import java.io.Serializable;

public class ScanResult implements Serializable {

    private String displayTitle;
    private String displaySubtitle;
    private String mimeTypeName;
    /**
     * Written by setSequence and read by getSequence, so look it up by those accessors rather than
     * by the field name.
     */
    private int sortOrder;

    public int getMediaType() {
        return mediaType;
    }

    private int mediaType;

    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean enabled;

    public String getMimeType() {
        return mimeTypeName;
    }

    /**
     * Set through setActiveTransfer and read through isActive; unlike the three flags below it is
     * not transient, so its value survives serialization.
     */
    private boolean isActive;
    private transient boolean mIsScanning;

    private transient boolean mIsPaused;

    private transient boolean mIsPending;

    public boolean isPending() {
        return mIsPending;
    }

    /**
     * Stored by setRank and returned by getRank.
     */
    private int segmentId;

    private int level;

    private int itemPriority;
    /**
     * Transient, so a deserialized result has no slot and hasSlot returns false until setSlot is
     * called again.
     */
    private transient TransferMessage slot;
    private boolean selected;

    public void setPending(boolean pending) {
        this.mIsPending = pending;
    }

    public void setActiveTransfer (boolean activeTransfer) {
        this.isActive = activeTransfer;
    }

    // The value is ignored.
    public void setLegacyCode(int legacyCode) {
    }

    public void setSequence (int sequence) {
        this.sortOrder = sequence;
    }

    public void setPriority(int itemPriority) {
        this.itemPriority = itemPriority;
    }

    public void setRank (int segmentId) {
        this.segmentId = segmentId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setScanning(boolean scanning) {
        this.mIsScanning = scanning;
    }

    public boolean hasSlot() {
        return this.slot != null;
    }

    /**
     * Left out of serialization like storage below, even though StorageData itself implements
     * Serializable; both references come back null after a round trip.
     */
    private transient StorageData parentStorage;
    private long timestamp;
    private transient StorageData storage;
    public StorageData getStorage() {
        return storage;
    }

    public String getFolderPath() {
        return folderPath;
    }

    private String folderPath;

    public ScanResult() {}

    public StorageData getParentStorage () {
        return parentStorage;
    }


    public int getSequence() {
        return sortOrder;
    }

    public int getPriority() {
        return itemPriority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TransferMessage getSlot() {
        return slot;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getRank() {
        return segmentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    public int getIndex() {
        return index;
    }

    private int index;

    public String getTitle() {
        return displayTitle;
    }

    public String getSubtitle () {
        return displaySubtitle;
    }

    public void setTitle (String title) {
        this.displayTitle = title;
    }

    public void setSubtitle (String subtitle) {
        this.displaySubtitle = subtitle;
    }

    public void setIndex (int index) {
        this.index = index;
    }

    public void setStorage(StorageData storage) {
        this.storage = storage;
    }

    public void setFolderPath (String folderPath) {
        this.folderPath = folderPath;
    }

    public void setPaused(boolean paused) {

        this.mIsPaused = paused;
    }

    public void setSlot (TransferMessage slot) {
        this.slot = slot;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMediaType (int mediaType) {
        this.mediaType = mediaType;
    }

    // The value is ignored.
    public void setLegacyName (String legacyName) {
    }

    public void setTimestamp (long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMimeType (String mimeType) {
        this.mimeTypeName = mimeType;
    }

    public void setParentStorage (StorageData parentStorage) {
        this.parentStorage = parentStorage;
    }
}
