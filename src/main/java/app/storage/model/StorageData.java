/*
 * Keeps up to four per-entry records, addressed by the bit-flag ids 1, 2, 4 and 8, and exposes
 * each record field through a public method that takes the id. Slots start null and only
 * allocateSlot creates them, so until then every setter returns without effect and every getter
 * returns its default (-1, null or false). Allocate a slot before writing to it. Most accessors
 * require the id to equal 1, 2, 4 or 8 exactly; for any other value they log "type err." and fall
 * back to the default, while allocateSlot, setIdentifier and getIdentifier test bits instead.
 * Path, file name, time and alias getters first consult hasFailed, and modified time and alias
 * also consult the lock flag, so copySlot and getParentData see data through those same filters.
 */
package app.storage.model;

import app.backup.BackupStorage;
import app.logging.Logger;
import app.device.TransferManager;
import java.io.File;
import java.io.Serializable;

public class StorageData implements Serializable {

    /**
     * True for any non-null value other than TransferManager.deviceKey; getIdentifier uses this to
     * decide whether a stored identifier is returned or replaced by that key.
     */
    public static boolean isUsable (String value) {
        return value != null && !value.equals(TransferManager.deviceKey);
    }

    /**
     * Rejects null, the empty string and the literal "00000000"; every other string passes,
     * including blank ones.
     */
    public static boolean isValidCode (String code) {
        return code != null && !code.equals("") && !code.equals("00000000");
    }

    // Slot ids are bit flags: 1 and 2 hold full slots, 4 and 8 hold light slots.
    private StorageData.LightSlot slotEight;
    private StorageData.LightSlot slotFour;
    private StorageData.FullSlot slotOne;
    private StorageData.FullSlot slotTwo;

    /**
     * Same dispatch as most accessors below: the id must equal 1, 2, 4 or 8 exactly. A combined
     * mask such as 3 logs "type err." and is dropped, and a valid id whose slot was never
     * allocated is dropped silently.
     */
    public void setAlias (int slotId, String alias) {
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotEight;
            if (slot == null)
                return;
        }

        slot.setAlias(alias);
    }

    public void setAccessTime (int slotId, long accessTime) {
        BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotEight;
            if (slot == null)
                return;
        }

        slot.setAccessTime(accessTime);
    }

    public void setFlagged (int slotId, boolean flagged) {
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotEight;
            if (slot == null)
                return;
        }

        slot.setFlagged(flagged);
    }

    /**
     * Tests bits rather than equality. Any id with bit 1 set (1, 3, 5) writes slot one, an id with
     * bit 2 but not bit 1 (2, 6) writes slot two, and ids such as 4 or 8 return without logging.
     */
    public void setIdentifier (int slotId, String identifier) {
        StorageData.FullSlot slot;
        if ((slotId & 1) == 1) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else {
            if ((slotId & 2) != 2)
                return;

            slot = this.slotTwo;
            if (slot == null)
                return;
        }

        slot.setIdentifier(identifier);
    }

    /**
     * Only full slots carry an origin, so 4 and 8 are handled like unknown ids and log "type
     * err.".
     */
    public void setOrigin (int slotId, String fileOrigin) {
        StorageData.FullSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else {
            if (2 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotTwo;
            if (slot == null)
                return;
        }

        slot.setOrigin(fileOrigin);
    }

    /**
     * Stored exactly as given with no normalisation; getFileName, getParentData and
     * isOnExternalStorage all parse this value.
     */
    public void setPath (int slotId, String path) {
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotEight;
            if (slot == null)
                return;
        }

        slot.setPath(path);
    }

    /**
     * 4 and 8 are recognised but hold no result code, so they return quietly; only other ids log.
     */
    public void setResultCode (int slotId, int resultCode) {
        StorageData.FullSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else {
            if (2 != slotId) {
                if (4 != slotId && 8 != slotId)
                    Logger.logWarning("type err.");

                return;
            }

            slot = this.slotTwo;
            if (slot == null)
                return;
        }

        slot.setResultCode(resultCode);
    }

    /**
     * Only slot one keeps a scan status; every other id, including 2, logs "type err." and writes
     * nothing.
     */
    public void setScanStatus (int slotId, int scanStatus) {
        if (1 == slotId) {
            StorageData.FullSlot slot = this.slotOne;
            if (slot != null)
                slot.setScanStatus(scanStatus);
        } else {
            Logger.logWarning("type err.");
        }
    }

    // Copies between the paired slots 1 <-> 2 and 4 <-> 8 only.
    public void copySlot (int src, int dest) {
        // Needs an allocated source and one of the four listed pairs; anything else, including src
        // equal to dest, returns without logging.
        if (this.hasSlot(src) && (1 == src && 2 == dest || 2 == src && 1 == dest || 4 == src && 8 == dest || 8 == src && 4 == dest)) {
            // Allocates the destination first, because each setter below does nothing while its
            // slot is null.
            this.allocateSlot(dest);
            // Values are read through the public getters, so their filters carry over. A locked
            // source yields -1 modified time and a null alias, and a failed source yields a null
            // path and -1 access time. The error code itself is copied unchanged, so the
            // destination fails too.
            this.setLocked(dest, this.isLocked(src));
            this.setModifiedTime(dest, this.getModifiedTime(src));
            this.setAccessTime(dest, this.getAccessTime(src));
            this.setPath(dest, this.getPath(src));
            this.setAlias(dest, this.getAlias(src));
            this.setErrorCode(dest, this.getErrorCode(src));
            this.setDisplayName(dest, this.getDisplayName(src));
            // The parent entry built from the source carries the source origin as its display
            // name, so this step copies the origin. When the source has no origin or its path has
            // no parent, the destination keeps whatever origin it had.
            StorageData parentData = this.getParentData(src);
            if (parentData != null)
                this.setOrigin(dest, parentData.getDisplayName(src));

            // Result code and display name only take effect for the 1/2 pair; identifier, scan
            // status and the flagged bit are never copied.
            this.setResultCode(dest, this.getResultCode(src));
        }
    }

    /**
     * Unlike the other accessors this accepts a mask: 3 creates slots one and two, and 12 creates
     * four and eight. A slot that already exists is kept with its values, so calling this never
     * resets data.
     */
    public void allocateSlot(int slotId) {
        if ((slotId & 1) == 1 && this.slotOne == null)
            this.slotOne = new StorageData.FullSlot();

        if ((slotId & 2) == 2 && this.slotTwo == null)
            this.slotTwo = new StorageData.FullSlot();

        if ((slotId & 4) == 4 && this.slotFour == null)
            this.slotFour = new StorageData.LightSlot();

        if ((slotId & 8) == 8 && this.slotEight == null)
            this.slotEight = new StorageData.LightSlot();
    }

    /**
     * -1 is both the fallback for a missing slot or unknown id and the initial value of a freshly
     * allocated slot.
     */
    public int getErrorCode (int slotId) {
        int errorCode = -1;
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return errorCode;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return errorCode;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return errorCode;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return errorCode;
            }

            slot = this.slotEight;
            if (slot == null)
                return errorCode;
        }

        errorCode = slot.getErrorCode();
        return errorCode;
    }

    /**
     * Light slots have no display name, so 4 and 8 return null without logging; only unknown ids
     * log.
     */
    public String getDisplayName (int slotId) {
        String displayName = null;
        StorageData.FullSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return displayName;
        } else {
            if (2 != slotId) {
                if (4 == slotId || 8 == slotId)
                    return displayName;

                Logger.logWarning("type err.");
                return displayName;
            }

            slot = this.slotTwo;
            if (slot == null)
                return displayName;
        }

        displayName = slot.getDisplayName();
        return displayName;
    }

    /**
     * hasFailed runs first and is also true for a missing slot or unknown id, so all those cases
     * return null before the dispatch below.
     */
    public String getFileName (int slotId) {
        String fileName = null;
        if (this.hasFailed(slotId))
            return null;

        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return fileName;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return fileName;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return fileName;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return fileName;
            }

            slot = this.slotEight;
            if (slot == null)
                return fileName;
        }

        fileName = slot.getFileName();
        return fileName;
    }

    /**
     * Returns -1 when the slot has failed, is missing or is locked. For example, a slot with
     * modified time 500 that was passed to setLocked(true) reads -1 until it is unlocked.
     */
    public long getModifiedTime (int slotId) {
        long modifiedTime = -1;
        if (this.hasFailed(slotId))
            return -1;

        if (this.isUnlocked(slotId)) {
            StorageData.BaseSlot slot;
            if (1 == slotId) {
                slot = this.slotOne;
                if (slot == null)
                    return modifiedTime;
            } else if (2 == slotId) {
                slot = this.slotTwo;
                if (slot == null)
                    return modifiedTime;
            } else if (4 == slotId) {
                slot = this.slotFour;
                if (slot == null)
                    return modifiedTime;
            } else {
                if (8 != slotId) {
                    Logger.logWarning("type err.");
                    return modifiedTime;
                }

                slot = this.slotEight;
                if (slot == null)
                    return modifiedTime;
            }

            modifiedTime = slot.getModifiedTime();
        }

        return modifiedTime;
    }

    /**
     * Same gating as getModifiedTime: null for a failed, missing or locked slot.
     */
    public String getAlias (int slotId) {
        String alias = null;
        if (this.hasFailed(slotId))
            return null;

        if (this.isUnlocked(slotId)) {
            StorageData.BaseSlot slot;
            if (1 == slotId) {
                slot = this.slotOne;
                if (slot == null)
                    return alias;
            } else if (2 == slotId) {
                slot = this.slotTwo;
                if (slot == null)
                    return alias;
            } else if (4 == slotId) {
                slot = this.slotFour;
                if (slot == null)
                    return alias;
            } else {
                if (8 != slotId) {
                    Logger.logWarning("type err.");
                    return alias;
                }

                slot = this.slotEight;
                if (slot == null)
                    return alias;
            }

            alias = slot.getAlias();
        }

        return alias;
    }

    /**
     * Hidden for failed slots but, unlike modified time and alias, still returned when the slot is
     * locked.
     */
    public long getAccessTime (int slotId) {
        long accessTime = -1;
        if (this.hasFailed(slotId))
            return -1;

        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return accessTime;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return accessTime;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return accessTime;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return accessTime;
            }

            slot = this.slotEight;
            if (slot == null)
                return accessTime;
        }

        accessTime = slot.getAccessTime();
        return accessTime;
    }

    /**
     * Not gated by failure or lock; a missing slot reads false.
     */
    public boolean isFlagged (int slotId) {
        boolean flagged = false;
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return flagged;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return flagged;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return flagged;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return flagged;
            }

            slot = this.slotEight;
            if (slot == null)
                return flagged;
        }

        flagged = slot.isFlagged();
        return flagged;
    }

    /**
     * Bit-tested like setIdentifier. A missing slot, or an id with neither bit 1 nor bit 2, yields
     * null. An allocated slot whose identifier is null or equals TransferManager.deviceKey yields
     * TransferManager.deviceKey, so callers can tell an absent slot from an unset identifier.
     */
    public String getIdentifier (int slotId) {
        StorageData.FullSlot slot;
        if ((slotId & 1) == 1) {
            slot = this.slotOne;
            if (slot == null) {
                return null;
            }

            String identifier = slot.getIdentifier();
            if (StorageData.isUsable(identifier))
                return identifier;
        } else {
            if ((slotId & 2) != 2) {
                return null;
            }

            slot = this.slotTwo;
            if (slot == null) {
                return null;
            }

            String identifier = slot.getIdentifier();
            if (StorageData.isUsable(identifier))
                return identifier;
        }

        return TransferManager.deviceKey;
    }

    // Builds a locked entry pointing at the directory that contains this slot's path.
    public StorageData getParentData(int slotId) {
        StorageData parentData = null;
        if (!this.hasSlot(slotId)) {
            Logger.logWarning("StorageData not exist.");
            return null;
        }

        // A full slot without an origin has no parent entry; light slots pass this test because
        // they never hold an origin.
        if (1 == slotId && this.slotOne.getOrigin() == null || 2 == slotId && this.slotTwo.getOrigin() == null)
            return null;

        String origin;
        if (1 == slotId) {
            origin = this.slotOne.getOrigin();
        } else if (2 == slotId) {
            origin = this.slotTwo.getOrigin();
        } else {
            if (4 != slotId && 8 != slotId) {
                Logger.logWarning("type err.");
                return null;
            }

            // Light slots therefore build a parent without a display name.
            origin = null;
        }

        // Reads the raw stored path, so a slot marked failed still produces a parent.
        String path = this.getStoredPath(slotId);
        if (path == null) {
            Logger.logWarning("Path is null.");
            return null;
        }

        String parentPath = File.separator;
        // A trailing separator is rejected unless the path is the root itself: with "/" as
        // separator, "/a/" returns null but "/" continues.
        if (path.endsWith(parentPath) && !path.equals(parentPath)) {
            Logger.logWarning("Wrong path.");
            return null;
        }

        // With "/" as separator: "/a/b.txt" gives index 2 and parent "/a", and "/b.txt" gives
        // index 0 and keeps the root "/". The paths "/" and "" return null, and "b.txt" gives -1
        // and an empty parent path.
        int lastSeparator = path.lastIndexOf(parentPath);
        if (lastSeparator > 0) {
            parentPath = path.substring(0, lastSeparator);
        } else if (lastSeparator != 0 || path.equals(parentPath)) {
            if (lastSeparator >= 0 || path.equals(""))
                return parentData;

            parentPath = "";
        }

        // The new entry holds only this one slot and it is locked, so its getModifiedTime and
        // getAlias read -1 and null.
        parentData = new StorageData();
        parentData.allocateSlot(slotId);
        parentData.setLocked(slotId, true);
        parentData.setPath(slotId, parentPath);
        parentData.setDisplayName(slotId, origin);
        // getIdentifier may substitute TransferManager.deviceKey here; for light slots this call
        // and setDisplayName above have no effect.
        parentData.setIdentifier(slotId, this.getIdentifier(slotId));
        return parentData;
    }

    /**
     * Public path read, null when the slot has failed; getStoredPath below skips that check.
     */
    public String getPath (int slotId) {
        return this.hasFailed(slotId) ? null : this.getStoredPath(slotId);
    }

    /**
     * No failure check, but unknown ids still log "type err." and return null.
     */
    public String getStoredPath (int slotId) {
        String path = null;
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return path;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return path;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return path;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return path;
            }

            slot = this.slotEight;
            if (slot == null)
                return path;
        }

        path = slot.getPath();
        return path;
    }

    public int getResultCode (int slotId) {
        int resultCode = -1;
        StorageData.FullSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return resultCode;
        } else {
            if (2 != slotId) {
                if (4 == slotId || 8 == slotId)
                    return resultCode;

                Logger.logWarning("type err.");
                return resultCode;
            }

            slot = this.slotTwo;
            if (slot == null)
                return resultCode;
        }

        resultCode = slot.getResultCode();
        return resultCode;
    }

    /**
     * Only slot one has a scan status; other ids log and return -1, and a missing slot one returns
     * -1 silently.
     */
    public int getScanStatus (int slotId) {
        int scanStatus = -1;
        if (1 == slotId) {
            StorageData.FullSlot slot = this.slotOne;
            if (slot != null)
                scanStatus = slot.getScanStatus();
        } else {
            Logger.logWarning("type err.");
        }

        return scanStatus;
    }

    /**
     * Needs an exact id: a mask such as 3 logs and returns false even when slots one and two both
     * exist.
     */
    public boolean hasSlot(int slotId) {
        boolean exists = false;
        if (1 == slotId) {
            if (this.slotOne == null)
                return exists;
        } else if (2 == slotId) {
            if (this.slotTwo == null)
                return exists;
        } else if (4 == slotId) {
            if (this.slotFour == null)
                return exists;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return exists;
            }

            if (this.slotEight == null)
                return exists;
        }

        return true;
    }

    /**
     * Starts from true, so a missing slot or an unknown id counts as failed and every getter gated
     * on this returns its default.
     */
    public boolean hasFailed(int slotId) {
        boolean failed = true;
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return failed;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return failed;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return failed;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return failed;
            }

            slot = this.slotEight;
            if (slot == null)
                return failed;
        }

        failed = slot.hasFailed();
        return failed;
    }

    /**
     * This and isLocked both return false for a missing slot, so isUnlocked is not the negation of
     * isLocked in that case.
     */
    public boolean isUnlocked(int slotId) {
        boolean unlocked = false;
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return unlocked;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return unlocked;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return unlocked;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return unlocked;
            }

            slot = this.slotEight;
            if (slot == null)
                return unlocked;
        }

        unlocked = slot.isUnlocked();
        return unlocked;
    }

    public boolean isLocked(int slotId) {
        boolean locked = false;
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return locked;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return locked;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return locked;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return locked;
            }

            slot = this.slotEight;
            if (slot == null)
                return locked;
        }

        locked = slot.isLocked();
        return locked;
    }

    /**
     * Reads slot four through getPath, so a missing or failed slot four gives false; otherwise the
     * result depends on whether the path starts with BackupStorage.getOfflineDir().
     */
    public boolean isOnExternalStorage() {
        String path = this.getPath(4);
        return path != null && path.startsWith(BackupStorage.getOfflineDir());
    }

    /**
     * Setting -404 or -452 marks the slot failed, after which the getters hide its path, file
     * name, times and alias.
     */
    public void setErrorCode(int slotId, int errorCode) {
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotEight;
            if (slot == null)
                return;
        }

        slot.setErrorCode(errorCode);
    }

    /**
     * As in setResultCode, light-slot ids return quietly and only other ids log.
     */
    public void setDisplayName(int slotId, String displayName) {
        StorageData.FullSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else {
            if (2 != slotId) {
                if (4 != slotId && 8 != slotId)
                    Logger.logWarning("type err.");

                return;
            }

            slot = this.slotTwo;
            if (slot == null)
                return;
        }

        slot.setDisplayName(displayName);
    }

    /**
     * Stored even on a locked slot; it reads back as -1 until the slot is unlocked.
     */
    public void setModifiedTime(int slotId, long modifiedTime) {
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotEight;
            if (slot == null)
                return;
        }

        slot.setModifiedTime(modifiedTime);
    }

    /**
     * Locking hides modified time and alias from the public getters but does not block any setter.
     */
    public void setLocked(int slotId, boolean locked) {
        StorageData.BaseSlot slot;
        if (1 == slotId) {
            slot = this.slotOne;
            if (slot == null)
                return;
        } else if (2 == slotId) {
            slot = this.slotTwo;
            if (slot == null)
                return;
        } else if (4 == slotId) {
            slot = this.slotFour;
            if (slot == null)
                return;
        } else {
            if (8 != slotId) {
                Logger.logWarning("type err.");
                return;
            }

            slot = this.slotEight;
            if (slot == null)
                return;
        }

        slot.setLocked(locked);
    }

    /**
     * Fields shared by all four slots. A freshly allocated slot reads the same defaults as a
     * missing one, except that hasFailed gives false and isUnlocked gives true for it.
     */
    private class BaseSlot implements Serializable {

        private long accessTime = -1L;
        private String alias = null;
        private boolean locked;
        private long modifiedTime = -1L;
        private String path = null;
        private int errorCode = -1;
        private boolean flagged = false;

        public BaseSlot() {
        }

        int getErrorCode() {
            return this.errorCode;
        }

        /**
         * "/a/b.txt" gives "b.txt" and "b.txt" gives itself, while a null path, an empty path or
         * one ending in the separator gives null.
         */
        String getFileName() {
            if (this.getPath() == null)
                return null;
            else {
                String fullPath = this.getPath();
                String separator = File.separator;
                if (fullPath.endsWith(separator))
                    return null;
                else {
                    String fileName = null;
                    int lastSeparator = this.getPath().lastIndexOf(separator);
                    if (lastSeparator >= 0)
                        fileName = this.getPath().substring(lastSeparator + 1, this.getPath().length());
                    else if (lastSeparator < 0 && !this.getPath().equals(""))
                        fileName = this.getPath();

                    return fileName;
                }
            }
        }

        long getModifiedTime() {
            return this.modifiedTime;
        }
        String getAlias() {
            return this.alias;
        }
        long getAccessTime() {
            return this.accessTime;
        }
        boolean isFlagged() {
            return this.flagged;
        }
        String getPath() {
            return this.path;
        }
        /**
         * Only the error codes -404 and -452 count as failure; the default -1 and every other code
         * do not.
         */
        boolean hasFailed() {
            return this.errorCode == -404 || this.errorCode == -452;
        }
        boolean isUnlocked () {
            return !this.locked;
        }

        boolean isLocked() {
            return this.locked;
        }

        void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        void setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
        }

        void setLocked(boolean locked) {
            this.locked = locked;
        }

        void setAlias(String alias) {
            this.alias = alias;
        }

        void setAccessTime(long accessTime) {
            this.accessTime = accessTime;
        }

        void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Adds nothing to BaseSlot; ids 4 and 8 use it, and the outer class never reads full-slot
     * fields for them.
     */
    private class LightSlot extends BaseSlot {
        private LightSlot() {
            super();
        }
    }

    /**
     * Used for ids 1 and 2; it adds the fields only those ids support, each starting at null or
     * -1.
     */
    class FullSlot extends BaseSlot {

        private String displayName = null;
        private String origin = null;
        private int resultCode = -1;
        private String identifier = null;
        private int scanStatus = -1;

        FullSlot() {
            super();
        }

        void setScanStatus(int scanStatus) {
            this.scanStatus = scanStatus;
        }

        String getDisplayName() {
            return displayName;
        }

        String getIdentifier() {
            return identifier;
        }

        String getOrigin() {
            return origin;
        }

        int getResultCode() {
            return resultCode;
        }

        /**
         * Logs the value at debug level on every read, including each getScanStatus call on the
         * outer class.
         */
        int getScanStatus() {
            Logger.logDebug("mScanStatusCd[" + scanStatus + "]");
            return scanStatus;
        }

        void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        void setOrigin(String origin) {
            this.origin = origin;
        }

        void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }
    }
}
