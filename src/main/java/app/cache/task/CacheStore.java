package app.cache.task;

import android.os.Build;
import android.os.StatFs;

import app.backup.BackupStorage;
import app.device.TransferManager;
import app.logging.Logger;
import app.storage.model.StorageData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;

/**
 * Instances share all index state through static fields and differ only in the data file handle
 * and record buffer they use during a write.
 */
class CacheStore {

    /** Maps the internal result codes 0 to -8 to the codes returned to callers. */
    private static final int[] ERROR_CODES = {0, -2, -8, -9, -14, -404, -7, -14, 0};

    /**
     * Written as the first int of the index file; loadIndex returns -7 on any other value, which
     * makes prepareCache delete and recreate both files.
     */
    private final static int FILE_VERSION = 10;

    /**
     * Fixed slot size in the data file; a record is 8+8+4 bytes of times and result code, two
     * 12-byte UTF FIDs, a 479-byte padded path, a 1-byte lock flag, a 34-byte alias slot and a
     * 4-byte scan status, 562 bytes from the start of the slot.
     */
    private final static int DATA_ENTRY_SIZE = 655;

    /**
     * Bytes before the first slot, holding the long timestamp that openDataFile writes and checks;
     * slot n starts at 8 + 655 * n.
     */
    private final static int CACHE_DATA_HEADER_SIZE = 8;

    /**
     * 8 + 655 * 5000 = 3,275,008 bytes; initFiles extends a new data file to exactly this length.
     */
    private final static int CACHE_DATA_FILE_SIZE = CACHE_DATA_HEADER_SIZE + DATA_ENTRY_SIZE * 5000;

    /**
     * Index file header: version int, viewOffset int, entryCount int and timestamp long, 4+4+4+8 =
     * 20 bytes.
     */
    private final static int INDEX_ENTRY_HEADER_SIZE = 20;

    /**
     * One index record: parent, child, prevSibling and nextSibling ints (16), timestamp long (8),
     * revision, fid and group ints (12) and the view flag (1), 37 bytes, as written by
     * writeIndexEntries and initFiles.
     */
    private final static int INDEX_ENTRY_DATA_SIZE = 37;

    /**
     * Whole index file length, 20 + 37 * 5000 = 185,020 bytes, used by initFiles for the free
     * space check.
     */
    private final static int CACHE_INDEX_HEADER_SIZE = INDEX_ENTRY_HEADER_SIZE
            + INDEX_ENTRY_DATA_SIZE * 5000;

    private final static String CACHE_INDEX_NAME = ".index";

    private final static String CACHE_DATA_NAME = ".data";

    /**
     * Number of slots in both files and in entries; an entry's offset is its slot number in all
     * three.
     */
    private static final int MAX_ENTRY_LENGTH = 5000;

    /**
     * Shared by every instance and used as the lock object in all entry points. resetIndex
     * empties the array in place, so every thread keeps locking the same object.
     */
    private static final CacheEntry[] entries = new CacheEntry[MAX_ENTRY_LENGTH];

    /**
     * Offset of the entry saved from a blank-path item, or -1; getRevisions, query, deleteEntry
     * and writeChanges reach that entry through it instead of by fid. clearEntry and resetIndex
     * set it back to -1.
     */
    private static int viewOffset = -1;

    /**
     * Number of slots whose fid is not -1, or -1 while no index is loaded; loadIndex reads the
     * file only while it is -1, and writeIndex does nothing while it is -1.
     */
    private static int entryCount = -1;

    /**
     * Timestamp from the index header or from the last openCache; writeChanges refuses to write
     * when the data file's leading timestamp differs from it.
     */
    private static long lastTimestamp = -1;

    /**
     * Data file opened by writeChanges for one batch; saveEntry, updateEntry and readStorageData
     * use it, so they depend on writeChanges having opened it first.
     */
    private RandomAccessFile dataFile = null;

    /**
     * Buffer sized to one record; writeRecord fills it through headerStream, writes it to dataFile
     * in one call and resets it for the next record.
     */
    private ByteArrayOutputStream headerBuffer = null;

    private DataOutputStream headerStream = null;

    /**
     * Brings the in-memory index in line with the files before each entry point: makes the
     * directory, creates missing files and loads the index. When initFiles had to create files (0)
     * while an index was loaded, the loaded copy is dropped so the new empty files are read
     * instead; -8 means both files existed and the loaded copy stays. A version mismatch (-7)
     * deletes both files, recreates them and loads once more. Returns 0 or the first failing
     * internal code.
     */
    private int prepareCache() {
        int result = 0;

        result = ensureDirectory();
        if (result != 0) {
            Logger.logWarning("result:" + result);
            return result;
        }

        result = initFiles();
        switch (result) {
            case 0:
                if (entryCount != -1) {
                    // Cache already loaded.
                    result = resetIndex(false);
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return result;
                    }
                }
                break;
            case -8:
                break;
            default:
                Logger.logWarning("result:" + result);
                return result;
        }

        result = loadIndex();
        if (result == -7) {
            result = resetIndex(true);
            if (result == 0) {
                result = initFiles();
                if (result == 0) {
                    result = loadIndex();
                }
            }
        }
        if (result != 0) {
            Logger.logWarning("result:" + result);
            return result;
        }
        return 0;
    }

    /**
     * Called by saveEntry for a newly stored entry at offset. For a locked item, entries saved
     * earlier whose group equals this fid become its children: the walk goes back through
     * prevSibling to the first of that chain, makes it this entry's child and points each
     * sibling's parent at offset. The revision becomes the item's result code only when
     * revisionSet is true and the code is not -1, else -1. An unlocked item gets no child and
     * takes the result code as is. Always returns 0.
     */
    private static int relinkGroup(int offset, CacheEntry entry, StorageData storageData,
                                   int fid, boolean revisionSet) {
        int revision = -1;
        if (storageData.isLocked(1)) {
            // offset is excluded so that the slot being filled is never taken as a member of its
            // own chain.
            CacheEntry siblingEntry = findGroupEntry(fid, offset);
            if (siblingEntry != null) {
                int siblingOffset = siblingEntry.getOffset();
                while (siblingEntry.getPrevSibling() != -1) {
                    siblingOffset = siblingEntry.getPrevSibling();
                    siblingEntry = getEntryAt(siblingEntry.getPrevSibling());
                }
                entry.setChild(siblingOffset);
                int child = siblingOffset;
                CacheEntry childEntry;
                while (child != -1) {
                    childEntry = getEntryAt(child);
                    childEntry.setParent(offset);
                    child = childEntry.getNextSibling();
                }
                if (revisionSet) {
                    int result = storageData.getResultCode(1);
                    if (result != -1) {
                        revision = result;
                    } else {
                        Logger.logVerbose("Revision is none.");
                    }
                }
            } else {
                entry.setChild(-1);
                if (revisionSet) {
                    int result = storageData.getResultCode(1);
                    if (result != -1) {
                        revision = result;
                    } else {
                        Logger.logVerbose("Revision is none.");
                    }
                }
            }
            entry.setRevision(revision);
        } else {
            entry.setChild(-1);
            entry.setRevision(storageData.getResultCode(1));
        }
        return 0;
    }

    /**
     * Inserts the entry at offset into a sibling list kept in compareStorage order, starting at
     * headOffset, which may be any member. The first comparison picks a direction, -1 meaning the
     * new item sorts earlier, and the walk follows prevSibling or nextSibling while comparisons
     * keep that direction; equal items count as later. Example: siblings A, C, E and new D from A:
     * D>A, D>C, D<E, so D goes between C and E. With headOffset -1 the entry becomes the parent's
     * only child. Returns -2 on a read failure, -4 on a missing entry, -1 on unusable data.
     */
    private int moveEntry(int offset, CacheEntry entry, StorageData storageData, int headOffset,
                                 CacheEntry parentEntry) {
        int result = 0;


        if (headOffset == -1) {
            if (parentEntry != null) {
                parentEntry.setChild(offset);
            }
            entry.setPrevSibling(-1);
            entry.setNextSibling(-1);
            return result;
        }
        int curOffset = headOffset;
        StorageData curStorageData = getStorageData(curOffset);
        if (curStorageData == null) {
            Logger.logWarning("RET_READ_ERROR");
            return -2;
        }

        int moveDir = 0;
        try {
            moveDir = compareStorage(storageData, curStorageData) == -1 ? -1 : 1;
        } catch (NullPointerException e) {
            Logger.logWarning("Illegal StorageData.");
            return -1;
        }
        int prevDir = moveDir;
        CacheEntry curEntry = null;
        int nextOffset = curOffset;
        while (true) {
            if (prevDir == -1) {
                curEntry = getEntryAt(curOffset);
                if (curEntry == null) {
                    Logger.logWarning("Cache index is not found.");
                    return -4;
                }
                nextOffset = curEntry.getPrevSibling();
            } else {
                curEntry = getEntryAt(curOffset);
                if (curEntry == null) {
                    Logger.logWarning("Cache index is not found.");
                    return -4;
                }
                nextOffset = curEntry.getNextSibling();
            }
            if (nextOffset == -1) {
                break;
            }
            StorageData nextStorageData = getStorageData(nextOffset);
            if (nextStorageData == null) {
                Logger.logWarning("RET_READ_ERROR");
                return -2;
            }
            try {
                prevDir = compareStorage(storageData, nextStorageData) == -1 ? -1 : 1;
            } catch (NullPointerException e) {
                Logger.logWarning("Illegal StorageData.");
                return -1;
            }

            if (moveDir != prevDir) {
                break;
            }
            curOffset = nextOffset;
        }
        // Going backwards the new entry lands before curOffset, and if the walk ran off the front
        // it is the new first child, so the parent's child link moves to it; going forwards the
        // first child never changes.
        if (moveDir == -1) {
            entry.setNextSibling(curOffset);
            entry.setPrevSibling(nextOffset);
            curEntry.setPrevSibling(offset);
            if (nextOffset != -1) {
                CacheEntry nextEntry = getEntryAt(nextOffset);
                if (nextEntry != null) {
                    nextEntry.setNextSibling(offset);
                }
            } else if (parentEntry != null) {
                parentEntry.setChild(offset);
            }
        } else {
            entry.setPrevSibling(curOffset);
            entry.setNextSibling(nextOffset);
            curEntry.setNextSibling(offset);
            if (nextOffset != -1) {
                CacheEntry nextEntry = getEntryAt(nextOffset);
                if (nextEntry != null) {
                    nextEntry.setPrevSibling(offset);
                }
            }
        }
        return result;
    }

    /**
     * Links a newly saved entry under the entry whose fid equals parent. With the parent cached,
     * the entry goes into the parent's child list, sorted by moveEntry or put at the end by
     * appendEntry when headInsert is set, and the parent's revision, or the entry's own for a
     * blank path, is raised. Without it, the entry gets parent -1 and joins the chain of other
     * entries grouped under that fid, or starts that chain alone.
     */
    private int updateEntry(int offset, CacheEntry entry, StorageData storageData, int parent,
                                   boolean blankPath, boolean headInsert) {
        int result = 0;

        CacheEntry parentEntry = findEntryByFid(parent);

        if (parentEntry != null) {
            entry.setParent(parentEntry.getOffset());
            if (!headInsert) {
                result = moveEntry(offset, entry, storageData, parentEntry.getChild(), parentEntry);
            } else {
                result = appendEntry(offset, entry, storageData, parentEntry.getChild(), parentEntry);
            }
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return result;
            }
            if (!blankPath) {
                updateRevision(parentEntry, storageData);
            } else {
                updateRevision(entry, storageData);
            }
        } else {
            entry.setParent(-1);
            // The parent is not cached, so any other entry whose group equals parent belongs to
            // the chain this entry must join; parent is reused to hold that entry's offset.
            parentEntry = findGroupEntry(parent, offset);
            parent = -1;
            if (parentEntry != null) {
                parent = parentEntry.getOffset();
            }
            if (!headInsert) {
                result = moveEntry(offset, entry, storageData, parent, null);
            } else {
                result = appendEntry(offset, entry, storageData, parent, null);
            }
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return result;
            }
            if (blankPath) {
                updateRevision(entry, storageData);
            }
        }
        return result;
    }

    /**
     * Appends the entry after the last sibling reachable from headOffset through nextSibling, or
     * makes it the parent's only child when headOffset is -1. It ignores sort order and expects
     * every offset on the chain to name a loaded entry. Always returns 0.
     */
    private static int appendEntry(int offset, CacheEntry entry, StorageData storageData, int headOffset,
                                   CacheEntry parentEntry) {
        int result = 0;
        CacheEntry lastEntry = null;
        int curOffset = headOffset;

        if (headOffset == -1) {
            if (parentEntry != null) {
                parentEntry.setChild(offset);
            }
            entry.setPrevSibling(-1);
        } else {
            while (curOffset != -1) {
                lastEntry = getEntryAt(curOffset);
                curOffset = lastEntry.getNextSibling();
            }
            lastEntry.setNextSibling(offset);
            entry.setPrevSibling(lastEntry.getOffset());
        }
        entry.setNextSibling(-1);
        return result;
    }

    /**
     * True only when the stored path is the empty string; a null path counts as not blank.
     * Blank-path items are the ones tracked through viewOffset.
     */
    private static boolean isBlankPath(StorageData storageData) {
        boolean isBlankPath;
        String path = storageData.getStoredPath(1);
        if (path != null) {
            isBlankPath = path.equals("");
        } else {
            isBlankPath = false;
            Logger.logVerbose("Path is null.");
        }
        return isBlankPath;
    }

    /**
     * Returns the StorageData of the entry at offset, cached on the entry or read through
     * readStorageData; null when offset is -1 or the read fails.
     */
    private StorageData getStorageData(int offset) {
        StorageData storageData = null;
        CacheEntry curEntry = getEntryAt(offset);
        if (curEntry != null) {
            storageData = readStorageData(curEntry);
        } else {
            Logger.logWarning("Cache index is none.");
        }
        return storageData;
    }

    /**
     * Loads only the path and lock flag of the entry's record on first use and caches them on the
     * entry; writeIndexEntries drops that cache again. Returns null on a read error.
     */
    private StorageData readStorageData(CacheEntry entry) {
        StorageData storageData = entry.getStorageData();
        if (storageData == null) {
            storageData = new StorageData();
            int result = readRecordHeader(dataFile, entry.getOffset(), storageData);
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return null;
            }
            entry.setStorageData(storageData);
        }
        return storageData;
    }

    /**
     * Opens the data file read-write. With writeTimestamp it writes curTimestamp over the first 8
     * bytes and returns the file; otherwise it reads those 8 bytes and returns the file only if
     * they equal curTimestamp, closing it when they differ. Open or read failures are logged and
     * give null, so callers test for null instead of catching.
     */
    private static RandomAccessFile openDataFile(boolean writeTimestamp, long curTimestamp) {
        String cacheDirPath = BackupStorage.getMetaDir();
        String message;
        if (!cacheDirPath.equals("")) {
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(cacheDirPath + File.separator + CACHE_DATA_NAME, "rw");
                if (!writeTimestamp) {
                    long dataStamp = file.readLong();
                    if (dataStamp == curTimestamp) {
                        return file;
                    } else {
                        throw new IOException("Cache index file updating may be not finish.");
                    }
                } else {
                    file.writeLong(curTimestamp);
                }
                return file;
            } catch (FileNotFoundException e) {
                message = cacheDirPath + File.separator + CACHE_DATA_NAME + " is not found. " + e;
            } catch (IOException e) {
                String description;
                try {
                    if (file != null) {
                        file.close();
                    }
                    description = "Read error. ";
                } catch (IOException closeException) {
                    description = "Close error. ";
                    e = closeException;
                }
                message = description + e;

            }
        } else {
            message = "Cache file path is blank.";
        }
        Logger.logWarning(message);
        return null;
    }

    /**
     * Turns a 10-character display name into the int key kept as an entry's fid: the nine
     * characters after the first are parsed as a number, and unlocked items get 1000000000 added,
     * so the lock state is part of the key. Example: a name ending in 000000123 gives 123 when
     * locked and 1000000123 when unlocked; the largest sum, 1999999999, still fits an int. Null, a
     * wrong length or non-numeric text gives -1, which callers treat as no fid.
     */
    private static int parseFid(String fid, boolean locked) {
        int parsed = -1;

        if (fid != null && fid.length() == 10) {
            try {
                parsed = Integer.parseInt(fid.substring(1));
                if (locked) {
                    parsed += 0;
                } else {
                    parsed += 1000000000;
                }
            } catch (NumberFormatException e) {
                Logger.logVerbose("FID[" + fid + "] is illegal format. " + e);
            }
        }
        return parsed;
    }

    /**
     * Reads the full record in slot offset into slot 1 of storageData in the layout writeRecord
     * uses. Both FIDs must be 10 bytes and the path at most 477, else an IOException is thrown;
     * the placeholder origin from getFidOrDefault is not stored back. The alias is read only for
     * unlocked items, and for locked ones its 34 bytes are skipped so the scan status is still
     * read from its fixed place. Errors are logged and rethrown.
     */
    private static void readRecord(RandomAccessFile dataFile, int offset, StorageData storageData) throws IOException {
        try {
            long offsetValue = CACHE_DATA_HEADER_SIZE + DATA_ENTRY_SIZE * offset;
            dataFile.seek(offsetValue);
            storageData.setModifiedTime(1, dataFile.readLong());
            storageData.setAccessTime(1, dataFile.readLong());
            storageData.setResultCode(1, dataFile.readInt());

            String display = dataFile.readUTF();
            if (display.getBytes().length != 10) {
                throw new IOException("FID length is illegal.");
            }
            storageData.setDisplayName(1, display);
            String origin = dataFile.readUTF();
            if (origin.getBytes().length != 10) {
                throw new IOException("FID length is illegal.");
            }
            if (!origin.equals("E999999999")) {
                storageData.setOrigin(1, origin);
            }

            String path = dataFile.readUTF();
            int length = path.getBytes().length;
            if (length > 477) {
                throw new IOException("Read path error.");
            }
            storageData.setPath(1, path);
            // Skips the zero padding so the lock flag always sits at 44 + 2 + 477 = 523 bytes into
            // the slot, whatever the path length.
            dataFile.skipBytes(477 - length);
            storageData.setLocked(1, dataFile.readBoolean());
            if (storageData.isUnlocked(1)) {
                String alias = dataFile.readUTF();
                if (alias.getBytes().length != 32) {
                    throw new IOException("Read hash error.");
                }
                storageData.setAlias(1, alias);
            } else {
                // the alias slot is written as 34 bytes (UTF length prefix + 32)
                dataFile.skipBytes(34);
            }
            storageData.setScanStatus(1, dataFile.readInt());
        } catch (IOException e) {
            Logger.logWarning(e + "");
            throw e;
        }
    }

    /**
     * Reads the full records at the given offsets, in order, through its own read-only handle.
     * Returns null when the meta directory is blank or any open, read or close fails, so callers
     * get every record or none.
     */
    private static StorageData[] readRecords(int[] offsets) {
        StorageData[] res = null;

        String cacheDirPath = BackupStorage.getMetaDir();
        if (cacheDirPath.equals("")) {
            Logger.logWarning("cache file path is blank.");
            return res;
        }

        String errorMessage = null;
        RandomAccessFile dataFile = null;
        res = new StorageData[offsets.length];
        try {
            dataFile = new RandomAccessFile(cacheDirPath + File.separator + CACHE_DATA_NAME, "r");
            for (int i = 0; i < offsets.length; i++) {
                StorageData entry = new StorageData();
                entry.allocateSlot(1);
                readRecord(dataFile, offsets[i], entry);
                res[i] = entry;
            }
        } catch (FileNotFoundException e) {
            errorMessage = "File not found. " + e;
            Logger.logWarning(errorMessage);
        } catch (IOException e) {
            errorMessage = "Read error. " + e;
            Logger.logWarning(errorMessage);
        } finally {
            try {
                if (dataFile != null) {
                    dataFile.close();
                }
            } catch (IOException e) {
                errorMessage = "Close error. " + e;
                Logger.logWarning(errorMessage);
            }
        }
        if (errorMessage != null) {
            res = null;
        }
        return res;
    }

    /**
     * Like readRecords, but copies each record into the caller's object at the same index and
     * skips offsets of -1. Returns -1 for a blank directory, -5 when the data file cannot be
     * opened and -2 on a read or close failure; objects filled before a failure keep their new
     * values.
     */
    private static int refreshRecords(int offsets[], StorageData[] res) {
        int result = 0;

        String cacheDirPath = BackupStorage.getMetaDir();
        if (cacheDirPath.equals("")) {
            Logger.logWarning("Cache file path is blank.");
            result = -1;
        } else {
            int errorCode = 0;
            RandomAccessFile dataFile = null;
            try {
                dataFile = new RandomAccessFile(cacheDirPath + File.separator + CACHE_DATA_NAME, "r");
                for (int i = 0; i < offsets.length; i++) {
                    if (offsets[i] != -1) {
                        StorageData entry = new StorageData();
                        entry.allocateSlot(1);
                        readRecord(dataFile, offsets[i], entry);
                        copyStorageData(entry, res[i]);
                    }
                }
            } catch (FileNotFoundException e) {
                errorCode = -5;
                Logger.logWarning("RET_NOT_FOUND:" + e);
            } catch (IOException e) {
                errorCode = -2;
                Logger.logWarning("RET_READ_ERROR:" + e);
            } finally {
                try {
                    if (dataFile != null) {
                        dataFile.close();
                    }
                } catch (IOException e) {
                    if (errorCode == 0) {
                        errorCode = -2;
                    }
                    Logger.logWarning("File close error. " + e);
                }
            }
            if (errorCode != 0) {
                result = errorCode;
            }
        }
        return result;
    }

    /**
     * Reads only the path and lock flag of slot offset into slot 1 of storageData, skipping the
     * first 44 bytes: two longs and an int (20) plus two UTF FIDs of 2 + 10 bytes each (24).
     * Returns -2 on any read error.
     */
    private static int readRecordHeader(RandomAccessFile dataFile,
                                        int offset, StorageData storageData) {
        int errorCode = 0;

        storageData.allocateSlot(1);
        long offsetValue = CACHE_DATA_HEADER_SIZE + DATA_ENTRY_SIZE * offset;
        try {
            dataFile.seek(offsetValue);
            dataFile.skipBytes(44); // skip both times, the result code and both FIDs
            String path = dataFile.readUTF();
            int length = path.getBytes().length;
            if (length > 477) {
                throw new IOException("Read path error.");
            }
            storageData.setPath(1, path);
            dataFile.skipBytes(477 - length);
            storageData.setLocked(1, dataFile.readBoolean());
        } catch (IOException e) {
            errorCode = -2;
            Logger.logWarning("RET_READ_ERROR:" + e);
        }
        return errorCode;
    }

    /**
     * Loads the index file into entries once, doing nothing while entryCount is set. Reads the
     * 20-byte header into viewOffset, entryCount and lastTimestamp, then one 37-byte record per
     * slot, with each entry unmodified and its slot number as offset. Returns -1 for a blank
     * directory, -5 when the file is missing, -7 on a version mismatch (handled by prepareCache)
     * and -2 on a read error.
     */
    private int loadIndex() {
        int result = 0;

        if (entryCount != -1) {
            return result;
        }

        String cacheDirPath = BackupStorage.getMetaDir();
        if (cacheDirPath.equals("")) {
            Logger.logWarning("cache file path is blank.");
            result = -1;
            return result;
        }

        File file = new File(cacheDirPath, CACHE_INDEX_NAME);
        if (!file.exists()) {
            Logger.logVerbose("Cache index file not exist. path:" + cacheDirPath + File.separator + CACHE_INDEX_NAME);
            return -5;
        }

        int errorCode = 0;
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            int fileVersion = inputStream.readInt();
            if (fileVersion != FILE_VERSION) {
                Logger.logVerbose("CACHE FORMAT differ. application is " + FILE_VERSION + "  file is " + fileVersion);
                return -7;
            }

            viewOffset = inputStream.readInt();
            entryCount = inputStream.readInt();
            lastTimestamp = inputStream.readLong();

            // Every slot gets a new CacheEntry, so no cached StorageData survives a reload.
            for (int i = 0; i < entries.length; i++) {
                CacheEntry entry = new CacheEntry();
                entry.setParent(inputStream.readInt());
                entry.setChild(inputStream.readInt());
                entry.setPrevSibling(inputStream.readInt());
                entry.setNextSibling(inputStream.readInt());
                entry.setTimestamp(inputStream.readLong());
                entry.setRevision(inputStream.readInt());
                entry.setFid(inputStream.readInt());
                entry.setGroup(inputStream.readInt());
                entry.setView(inputStream.readBoolean());
                entry.setModified(false);
                entry.setOffset(i);
                entry.setStorageData(null);
                entries[i] = entry;
            }
        } catch (FileNotFoundException e) {
            errorCode = -5;
            Logger.logWarning("RET_NOT_FOUND:" + e);
        } catch (IOException e) {
            errorCode = -2;
            Logger.logWarning("RET_READ_ERROR:" + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                if (errorCode == 0) {
                    errorCode = -2;
                }
                Logger.logWarning("RET_READ_ERROR:" + e);
            }
        }
        if (errorCode != 0) {
            result = errorCode;
        }
        return result;
    }


    /**
     * Frees slots when store finds that entryCount plus the incoming batch would exceed 5000.
     * First every non-view entry with no parent is removed, such as unlocked children detached by
     * deleteChain. If the count is then under 3500 (5000 - 1500) that is enough; otherwise view
     * entries are taken oldest timestamp first, their subtrees are cleared, a view entry with a
     * parent keeps its slot with no child and revision -1, and a top-level one is removed,
     * stopping once the count drops under 3500.
     */
    private int trimCache() {
        int result = 0;

        ArrayList<CacheEntry> views = new ArrayList<>();
        ArrayList<CacheEntry> stored = new ArrayList<>();
        for (CacheEntry current : entries) {
            if (current.isView()) {
                views.add(current);
            } else if (current.getFid() != -1 && current.getParent() == -1) {
                stored.add(current);
            }
        }
        // delete stored
        for (CacheEntry current : stored) {
            result = unlinkEntry(current, null);
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return result;
            }

            result = clearEntry(current);
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return result;
            }
        }
        if (entryCount < MAX_ENTRY_LENGTH - 1500) {
            return 0;
        }

        Collections.sort(views, new AccessTimeComparator());
        // delete starting from the oldest access.
        for (CacheEntry current : views) {
            CacheEntry target = null;
            if (current.getFid() != -1) {
                // The child link is the first child; unlinkGroup clears it together with every
                // later sibling and all their descendants.
                target = getEntryAt(current.getChild());
                if (target != null) {
                    result = unlinkGroup(target);
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return result;
                    }
                }

                if (current.getParent() != -1) {
                    current.setRevision(-1);
                    current.setChild(-1);
                } else {
                    result = unlinkEntry(current, null);
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return result;
                    }
                    result = clearEntry(current);
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return result;
                    }
                }
            }
            if (entryCount < MAX_ENTRY_LENGTH - 1500) {
                break;
            }
        }
        return result;
    }

    /**
     * Splices entry out of its sibling list by joining its neighbours; when it was the first
     * child, the parent's child link moves to the next sibling, which happens only when parent is
     * passed. The entry's parent field is cleared only when parent is given, and the slot stays in
     * use. Always returns 0.
     */
    private static int unlinkEntry(CacheEntry entry, CacheEntry parent) {

        CacheEntry sibling = getEntryAt(entry.getPrevSibling());
        if (sibling != null) {
            sibling.setNextSibling(entry.getNextSibling());
        } else if (parent != null) {
            parent.setChild(entry.getNextSibling());
        }
        sibling = getEntryAt(entry.getNextSibling());
        if (sibling != null) {
            sibling.setPrevSibling(entry.getPrevSibling());
        }
        if (parent != null) {
            entry.setParent(-1);
        }
        entry.setNextSibling(-1);
        entry.setPrevSibling(-1);

        return 0;
    }

    /**
     * Linear scan for the entry whose fid equals fid; -1 returns null at once, so free slots are
     * never matched. Expects entries to be loaded with no null slots.
     */
    private static CacheEntry findEntryByFid(int fid) {
        if (fid != -1) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].getFid() == fid) {
                    return entries[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry, other than the one at pos, whose group equals parent, that is, any
     * member of the chain stored under that parent fid, or null; parent -1 returns null at once.
     */
    private static CacheEntry findGroupEntry(int parent, int pos) {
        CacheEntry resultEntry = null;
        // find an entry belonging to the group
        if (parent != -1) {
            for (int i = 0; i < entries.length; i++) {
                if (i != pos && entries[i].getGroup() == parent) {
                    resultEntry = entries[i];
                    break;
                }
            }
        }
        return resultEntry;
    }

    /**
     * Applies a batch of changed items under parent: each item is matched to a cached entry by fid
     * and updated in place or, when hasFailed, removed with its subtree; unmatched items are
     * stored in the lowest free slot, while failed unmatched ones only raise their parent's
     * revision. Then, if the parent's own item came back with error -404, its cached children are
     * deleted, and if anything was stored or updated, the parent and its ancestors are
     * timestamped. The data file is opened with a timestamp check and closed on every exit path.
     */
    private int writeChanges(boolean headInsert, StorageData parent, StorageData[] changes) {
        int result = 0;

        CacheEntry curEntry;
        StorageData parentData = null;

        boolean parentBlank = false;
        boolean blankPath = isBlankPath(parent);
        int fid;
        int targetFid = -1;
        if (!blankPath) {
            targetFid = parseFid(parent.getDisplayName(1),
                    parent.isLocked(1));
        } else {
            // view cache
            parentBlank = true;
        }

        // lastTimestamp must equal the data file's first 8 bytes, which openCache writes along
        // with the index; otherwise null comes back and nothing is written.
        dataFile = openDataFile(false, lastTimestamp);
        if (dataFile == null) {
            Logger.logWarning("CacheData file open error");
            return -2;
        }
        headerBuffer = new ByteArrayOutputStream(DATA_ENTRY_SIZE);
        headerStream = new DataOutputStream(headerBuffer);
        try {
            boolean headInsertValid = false;
            // Lowest free slot seen so far; it carries over between items and is reset only after
            // saveEntry has filled it.
            int freeOffset = -1;
            for (StorageData it : changes) {
                if (it == null) {
                    continue;
                }

                fid = parseFid(it.getDisplayName(1),
                        it.isLocked(1));
                if (fid == -1) {
                    result = -1;
                    headerStream.close();
                    closeQuietly(dataFile);
                    Logger.logWarning("fid is null");
                    return result;
                }

                boolean isSame;
                if (!parentBlank) {
                    isSame = fid == targetFid;
                } else {
                    isSame = isBlankPath(it);
                }
                // The parent's own item with error -404 marks the parent as gone; its cached
                // children are deleted after the loop.
                if (isSame && it.getErrorCode(1) == -404) {
                    parentData = it;
                }

                // i counts scanned slots, so it reaches entries.length only when no entry had this
                // fid.
                int i = 0;
                for (CacheEntry entry : entries) {
                    if (entry.getFid() == fid) {
                        curEntry = entry;
                        if (!it.hasFailed(1)) {
                            result = updateEntry(curEntry, it, isSame);
                            headInsertValid = true;
                        } else {
                            result = updateGroup(curEntry, it, isSame);
                        }
                        break;
                    }
                    if (entry.getFid() == -1 && freeOffset == -1) {
                        freeOffset = entry.getOffset();
                    }
                    i++;
                }
                if (i >= entries.length) {
                    // not found
                    if (!it.hasFailed(1)) {
                        result = saveEntry(freeOffset, it, isSame, headInsert);
                        headInsertValid = true;
                        freeOffset = -1;
                    } else {
                        // A failed item with no cache entry still lifts the revision of its cached
                        // parent, looked up by the parent's fid.
                        curEntry = findEntryByFid(getParentOffset(it));
                        if (curEntry != null) {
                            updateRevision(curEntry, it);
                        }
                    }
                }
                if (result != 0) {
                    headerStream.close();
                    closeQuietly(dataFile);
                    Logger.logWarning("result:" + result);
                    return result;
                }
            }
            // deleteEntry frees the parent's cached children, including any stored earlier in this
            // batch, and resets the parent's revision to -1.
            if (parentData != null) {
                result = deleteEntry(targetFid, parentBlank);
                if (result != 0) {
                    Logger.logWarning("result:" + result);
                    return result;
                }
            }

            // For a blank parent the target is the view entry at viewOffset; getEntryAt returns
            // null when viewOffset is -1.
            if (headInsertValid) {
                curEntry = null;
                if (!parentBlank) {
                    curEntry = findEntryByFid(targetFid);
                } else {
                    curEntry = getEntryAt(viewOffset);
                }

                if (curEntry != null) {
                    curEntry.setTimestamp(new Date().getTime());
                    touchParents(curEntry);
                }
            }

        } catch (IndexOutOfBoundsException e) {
            // getEntryAt throws this for offsets past the array; the resulting -4 reaches
            // finishResult in store, which wipes the cache.
            Logger.logWarning(e + "");
            result = -4;
        } catch (IOException e) {
            result = -3;
            Logger.logWarning(e + "");
        } finally {
            closeQuietly(dataFile);
            try {
                headerStream.close();
            } catch (IOException e) {
                result = -3;
                Logger.logWarning(e + "");
            }
        }
        return result;
    }

    /**
     * Updates the entry already cached for this item. When the item's parent fid differs from the
     * entry's group, the entry is unlinked from its old parent and relinked under the new one in
     * sorted order by the six-argument updateEntry. Otherwise, for a non-blank path, a change in
     * sort order moves it among its siblings, and the revision is raised on the parent, or on the
     * entry itself when revisionSet. Finally the record is rewritten in its slot and the new
     * StorageData is cached on the entry.
     */
    private int updateEntry(CacheEntry entry, StorageData storageData, boolean revisionSet) {
        int result = 0;

        StorageData entryData = null;
        int parentOffset = getParentOffset(storageData);
        // A parent fid of -1 means the item carries no parent data, and such an item keeps its
        // current parent.
        if (parentOffset != -1 && entry.getGroup() != parentOffset) {
            CacheEntry preParent = getEntryAt(entry.getParent());

            entry.setGroup(parentOffset);
            result = unlinkEntry(entry, preParent);

            result = updateEntry(entry.getOffset(), entry, storageData,
                    parentOffset, revisionSet, false);
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return result;
            }
        } else {
            CacheEntry parentEntry = getEntryAt(entry.getParent());
            if (!isBlankPath(storageData)) {
                entryData = readStorageData(entry);
                if (entryData == null) {
                    Logger.logWarning("result:" + 0);
                    return -2;
                }
                int moveDir = 0;
                try {
                    moveDir = compareStorage(storageData, entryData);
                } catch (NullPointerException e) {
                    Logger.logWarning("Illegal StorageData.");
                    return -1;
                }
                if (moveDir != 0) {
                    // The search for the new place starts from the neighbour on the side the item
                    // now sorts to; with no neighbour there it is already at that end and stays
                    // put.
                    int nextOffset = moveDir == -1 ? entry.getPrevSibling() : entry.getNextSibling();
                    if (nextOffset != -1) {
                        unlinkEntry(entry, parentEntry);
                        // unlinkEntry clears the parent field when given a parent, so it is set
                        // back before reinserting.
                        if (parentEntry != null) {
                            entry.setParent(parentEntry.getOffset());
                        }
                        result = moveEntry(entry.getOffset(), entry, storageData,
                                nextOffset, parentEntry);
                        if (result != 0) {
                            Logger.logWarning("result:" + result);
                            return result;
                        }
                    }
                }
            }
            if (!revisionSet) {
                if (parentEntry != null) {
                    updateRevision(parentEntry, storageData);
                }
            } else {
                updateRevision(entry, storageData);
            }
        }
        entry.setTimestamp(new Date().getTime());
        result = writeRecord(dataFile, headerBuffer, headerStream, entry.getOffset(), storageData);
        if (result != 0) {
            Logger.logWarning("result:" + result);
            return result;
        }
        entry.setStorageData(storageData);

        return 0;
    }

    /**
     * Raises entry's revision to the item's result code, never lowering it; a code of -1 leaves it
     * as it is.
     */
    private static void updateRevision(CacheEntry entry, StorageData storageData) {
        int result = storageData.getResultCode(1);
        if (result != -1) {
            if (entry.getRevision() < result) {
                entry.setRevision(result);
            }
        } else {
            Logger.logVerbose("Revision is none.");
        }
    }

    /**
     * Timestamps every ancestor of the entry at offset by following parent links up to -1; the
     * entry itself is not touched. Expects the parent chain to end without a cycle.
     */
    private static void touchAncestors(int offset, CacheEntry[] entries) {
        CacheEntry entry = entries[offset];
        int parent = entry.getParent();
        while (parent != -1) {
            Date date = new Date();
            entries[parent].setTimestamp(date.getTime());
            entry = entries[parent];
            parent = entries[parent].getParent();
        }
    }

    /**
     * Same walk as touchAncestors, but from an entry and through getEntryAt, so a parent offset
     * past the array throws IndexOutOfBoundsException.
     */
    private static void touchParents(CacheEntry entry) {
        CacheEntry parentEntry = getEntryAt(entry.getParent());
        while (parentEntry != null) {
            parentEntry.setTimestamp(new Date().getTime());
            parentEntry = getEntryAt(parentEntry.getParent());
        }
    }

    /**
     * Writes the 37-byte record of each modified entry at its slot position and skips unmodified
     * ones, so the writer must start right after the 20-byte header in a file already holding all
     * 5000 records, as initFiles creates it. Writing an entry clears its modified flag and drops
     * its cached StorageData. Errors are logged and rethrown.
     */
    private static void writeIndexEntries(RandomAccessFile writer, CacheEntry[] entries)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(INDEX_ENTRY_DATA_SIZE);
        DataOutputStream indexStream = new DataOutputStream(buffer);
        try {
            for (CacheEntry entry : entries) {
                if (entry.isModified()) {
                    indexStream.writeInt(entry.getParent());
                    indexStream.writeInt(entry.getChild());
                    indexStream.writeInt(entry.getPrevSibling());
                    indexStream.writeInt(entry.getNextSibling());
                    indexStream.writeLong(entry.getTimestamp());
                    indexStream.writeInt(entry.getRevision());
                    indexStream.writeInt(entry.getFid());
                    indexStream.writeInt(entry.getGroup());
                    indexStream.writeBoolean(entry.isView());
                    indexStream.flush();
                    writer.write(buffer.toByteArray());
                    buffer.reset();
                    entry.setModified(false);
                    entry.setStorageData(null);
                } else {
                    writer.skipBytes(INDEX_ENTRY_DATA_SIZE);
                }
            }
        } catch (IOException e) {
            Logger.logWarning(e + "");
            throw e;
        } finally {
            try {
                indexStream.close();
            } catch (IOException e) {
                Logger.logWarning("RET_WRITE_ERROR:" + e);
                throw e;
            }
        }
    }

    /**
     * Forgets the loaded index: null slots and entryCount -1 make the next loadIndex read the file
     * again. With deleteFile both cache files are removed too, giving -4 if either delete fails.
     */
    private static int resetIndex(boolean deleteFile) {
        int result = 0;

        Arrays.fill(entries, null);
        viewOffset = -1;
        entryCount = -1;

        if (deleteFile) {
            if (!deleteCacheFiles()) {
                Logger.logWarning("Delete cache file failed.");
                result = -4;
            }
        }

        return result;
    }

    /**
     * Serialises slot 1 of storageData into buffer through outputStream and writes it at slot
     * offset in one call. The display name and the origin (the parent's display name or the
     * placeholder from getFidOrDefault) must be exactly 10 bytes and the path at most 477, else
     * -1. The path is zero-padded to 477 bytes and a null alias is written as 34 zero bytes, the
     * size of a 32-byte UTF alias, so later fields keep fixed positions. Returns -3 on an I/O
     * error.
     */
    private static int writeRecord(RandomAccessFile dataFile, ByteArrayOutputStream buffer,
                                   DataOutputStream outputStream, int offset, StorageData storageData) {
        int result = 0;
        try {
            long offsetValue = CACHE_DATA_HEADER_SIZE + DATA_ENTRY_SIZE * offset;
            dataFile.seek(offsetValue);
            outputStream.writeLong(storageData.getModifiedTime(1));
            outputStream.writeLong(storageData.getAccessTime(1));
            outputStream.writeInt(storageData.getResultCode(1));
            String display = storageData.getDisplayName(1);
            if (display == null) {
                Logger.logWarning("Illigal storageData. Fid is null.");
                return -1;
            } else if (display.getBytes().length != 10) {
                Logger.logWarning("FID length is illegal.");
                return -1;
            }
            outputStream.writeUTF(display);
            display = getFidOrDefault(storageData);
            if (display.getBytes().length != 10) {
                Logger.logWarning("FID length is illegal.");
                return -1;
            }
            outputStream.writeUTF(display);
            String path = storageData.getPath(1);
            if (path == null) {
                Logger.logWarning("Illigal storageData. Path is null.");
                return -1;
            } else {
                int count = 477 - path.getBytes().length;
                if (count < 0) {
                    return -1;
                }

                outputStream.writeUTF(path);
                if (count > 0) {
                    byte[] remain = new byte[count];
                    outputStream.write(remain);
                }
            }

            outputStream.writeBoolean(storageData.isLocked(1));
            String alias = storageData.getAlias(1);
            if (alias != null) {
                outputStream.writeUTF(alias);
            } else {
                byte[] emptyAlias = new byte[32 + 2];
                outputStream.write(emptyAlias);
            }
            outputStream.writeInt(storageData.getScanStatus(1));
            outputStream.flush();
            dataFile.write(buffer.toByteArray());
            buffer.reset();
        } catch (IOException e) {
            result = -3;
            Logger.logWarning("RET_WRITE_ERROR:" + e);
        }
        return result;
    }

    /**
     * Rewrites the index header with the given timestamp and then only the modified entries; does
     * nothing while no index is loaded. Returns -1 for a blank directory and -3 on any open, write
     * or close failure.
     */
    private static int writeIndex(CacheEntry[] entries, long timestamp) {
        int result = 0;

        if (entryCount == -1) {
            return result;
        }

        String cacheDirPath = BackupStorage.getMetaDir();
        if (cacheDirPath.equals("")) {
            Logger.logWarning("Cache file path is blank.");
            return -1;
        }

        int errorCode = 0;
        RandomAccessFile indexFile = null;
        try {
            indexFile = new RandomAccessFile(cacheDirPath + File.separator + CACHE_INDEX_NAME, "rw");
            // The header is always rewritten from byte 0, which leaves the file pointer at byte 20
            // where writeIndexEntries expects the first record.
            indexFile.writeInt(FILE_VERSION);
            indexFile.writeInt(viewOffset);
            indexFile.writeInt(entryCount);
            indexFile.writeLong(timestamp);
            writeIndexEntries(indexFile, entries);
        } catch (FileNotFoundException e) {
            errorCode = -3;
            Logger.logWarning("RET_WRITE_ERROR:" + e);
        } catch (IOException e) {
            errorCode = -3;
            Logger.logWarning("RET_WRITE_ERROR:" + e);
        } finally {
            try {
                if (indexFile != null) {
                    indexFile.close();
                }
            } catch (IOException e) {
                errorCode = -3;
                Logger.logWarning("file close error. " + e);
            }
        }
        if (errorCode != 0) {
            result = errorCode;
        }
        return result;
    }

    private static void closeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Logger.logVerbose("File close error. " + e);
            }
        }
    }

    /**
     * Orders two items: locked ones come before unlocked ones, and items with the same lock state
     * are ordered by file name. Returns -1, 0 or 1; a null file name raises a NullPointerException
     * that is logged and rethrown, and callers turn it into -1.
     */
    private static int compareStorage(StorageData front, StorageData back) {
        int result = 0;
        try {
            boolean frontView = front.isLocked(1);
            boolean backView = back.isLocked(1);

            if (frontView == backView) {
                int comp = front.getFileName(1).compareTo(back.getFileName(1));
                if (comp < 0) {
                    result = -1;
                } else if (comp == 0) {
                    result = 0;
                } else {
                    result = 1;
                }
            } else if (frontView) {
                result = -1;
            } else {
                result = 1;
            }
        } catch (NullPointerException e) {
            Logger.logWarning(e + "");
            throw e;
        }

        return result;
    }

    /**
     * Copies every field that readRecord fills from one item to the other, slot 1; the origin is
     * taken from the display name of from's parent data, or null without it.
     */
    private static void copyStorageData(StorageData from, StorageData to) {
        to.setModifiedTime(1, from.getModifiedTime(1));
        to.setAccessTime(1, from.getAccessTime(1));
        to.setResultCode(1, from.getResultCode(1));
        to.setDisplayName(1, from.getDisplayName(1));
        StorageData origin = from.getParentData(1);
        to.setOrigin(1, origin != null ? origin.getDisplayName(1) : null);
        to.setPath(1, from.getPath(1));
        to.setLocked(1, from.isLocked(1));
        to.setAlias(1, from.getAlias(1));
        to.setScanStatus(1, from.getScanStatus(1));
    }

    /**
     * Creates the index and data files unless both already exist, in which case it returns -8 and
     * leaves them untouched. A leftover single file is deleted first so the two are always made as
     * a pair, then free space is checked and both are written. Returns -1 for a blank path, -4 on
     * a failed delete, -6 when space is short and -3 on a write failure.
     */
    private static int initFiles() {
        int result = 0;

        String cacheDirPath = BackupStorage.getMetaDir();
        if (cacheDirPath.equals("")) {
            String message = "Cache file path is blank.";
            Logger.logWarning(message);
            return -1;
        }

        File indexFile = new File(cacheDirPath, CACHE_INDEX_NAME);
        File dataFile = new File(cacheDirPath, CACHE_DATA_NAME);
        if (indexFile.exists() && dataFile.exists()) {
            return -8;
        }

        String message;
        if (indexFile.exists() && !indexFile.delete()) {
            message = "Cache index file delete error.";
            Logger.logWarning(message);
            return -4;
        }

        if (dataFile.exists() && !dataFile.delete()) {
            message = "Cache data file delete error.";
            Logger.logWarning(message);
            return -4;
        }

        long availableSize = TransferManager.getAvailableStorage();
        String storagePath = BackupStorage.getRootPath();
        long requiredSize = 0, blockSize = 0;
        if (!storagePath.equals("")) {
            StatFs stat = new StatFs(storagePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
            } else {
                blockSize = stat.getBlockSize();
            }

            // Each file is rounded up to whole blocks. Example with 4096-byte blocks: the index
            // needs 46 blocks (188,416 bytes) and the data file 800 blocks (3,276,800 bytes),
            // 3,465,216 bytes in all.
            requiredSize = CACHE_INDEX_HEADER_SIZE / blockSize * blockSize;
            if ((CACHE_INDEX_HEADER_SIZE % blockSize) > 0) {
                requiredSize += blockSize;
            }

            requiredSize += (CACHE_DATA_FILE_SIZE / blockSize * blockSize);
            if ((CACHE_DATA_FILE_SIZE % blockSize) > 0) {
                requiredSize += blockSize;
            }

            if (availableSize < requiredSize) {
                result = -6;
                Logger.logWarning("Storage capacity lack. FileSize:" +
                        requiredSize + " StorageAvailableSize:" + availableSize);
                return result;
            }
        } else {
            message = "get using storagePath failed.";
            Logger.logWarning(message);
            return -1;
        }

        // The same creation time goes into the index header and the data file's first 8 bytes, so
        // a fresh pair passes the timestamp check in openDataFile.
        long date = new Date().getTime();
        int errorCode = 0;
        if (!indexFile.exists()) {
            DataOutputStream stream = null;
            try {
                stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile)));
                stream.writeInt(FILE_VERSION);
                // A new index has viewOffset -1, entryCount 0 and every slot free, with all links,
                // fid, group and revision at -1.
                stream.writeInt(-1);
                stream.writeInt(0);
                stream.writeLong(date);
                for (int i = 0; i < MAX_ENTRY_LENGTH; i++) {
                    stream.writeInt(-1);
                    stream.writeInt(-1);
                    stream.writeInt(-1);
                    stream.writeInt(-1);
                    stream.writeLong(-1);
                    stream.writeInt(-1);
                    stream.writeInt(-1);
                    stream.writeInt(-1);
                    stream.writeBoolean(false);
                }
            } catch (FileNotFoundException e) {
                errorCode = -3;
                Logger.logWarning("RET_WRITE_ERROR:" + e);
            } catch (IOException e) {
                errorCode = -3;
                Logger.logWarning("RET_WRITE_ERROR:" + e);
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    errorCode = -3;
                    Logger.logWarning("File close error. " + e);
                }
            }
            if (errorCode != 0) {
                result = -3;
                return result;
            }
        }

        errorCode = 0;
        if (!dataFile.exists()) {
            RandomAccessFile writer = null;
            try {
                writer = new RandomAccessFile(dataFile, "rw");
                writer.writeLong(date);
                // extend the file to its full size
                writer.seek(CACHE_DATA_FILE_SIZE - 4);
                writer.writeInt(0);
            } catch (FileNotFoundException e) {
                errorCode = -3;
                Logger.logWarning("RET_WRITE_ERROR:" + e);
            } catch (IOException e) {
                errorCode = -3;
                Logger.logWarning("RET_WRITE_ERROR:" + e);

            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    if (errorCode != 0) {
                        result = errorCode;
                    }
                    Logger.logWarning("File close error. " + e);
                }
            }
            if (errorCode != 0) {
                result = -3;
                return result;
            }
        }
        return result;
    }

    /**
     * Creates the meta directory when missing; -1 for a blank path, -4 when mkdirs fails.
     */
    private static int ensureDirectory() {
        int result = 0;

        String cacheDirPath = BackupStorage.getMetaDir();
        if (cacheDirPath.equals("")) {
            Logger.logWarning("cache file path is blank.");
            return -1;
        }

        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            result = -4;
            Logger.logWarning("Mkdirs failed path:" + cacheDir.getPath());
        }
        return result;
    }

    /**
     * Deletes whichever cache files exist and returns true only if each attempted delete
     * succeeded; the non-short-circuit & still tries the data file after a failed index delete.
     */
    private static boolean deleteCacheFiles() {
        boolean result = true;
        String cacheDirPath = BackupStorage.getMetaDir();
        if (cacheDirPath.equals("")) {
            Logger.logWarning("Cache file path is blank.");
            return false;
        }

        File indexFile = new File(cacheDirPath, CACHE_INDEX_NAME);
        File dataFile = new File(cacheDirPath, CACHE_DATA_NAME);
        if (indexFile.exists()) {
            result = result & indexFile.delete();
        }
        if (dataFile.exists()) {
            result = result & dataFile.delete();
        }
        return result;
    }

    /**
     * Empties the cached children of the item with keyFid, or of the view entry when useViewFile.
     * A cached entry keeps its slot but loses its children and revision; if it is not cached, the
     * chain grouped under keyFid is deleted instead. deleteChain frees only the direct children
     * and leaves grandchildren in place with parent -1.
     */
    private static int deleteEntry(int keyFid, boolean useViewFile) {
        int result = 0;

        CacheEntry curEntry, childEntry;
        if (!useViewFile) {
            curEntry = findEntryByFid(keyFid);
        } else {
            curEntry = null;
            if (viewOffset != -1) {
                curEntry = entries[viewOffset];
            }
        }

        try {
            if (curEntry != null) {
                childEntry = getEntryAt(curEntry.getChild());
                if (childEntry != null) {
                    result = deleteChain(childEntry);
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return result;
                    }
                }
                curEntry.setChild(-1);
                curEntry.setRevision(-1);
            } else {
                // keyFid may be -1 here when the view entry is absent, and findGroupEntry then
                // returns null.
                childEntry = findGroupEntry(keyFid, -1);
                if (childEntry != null) {
                    CacheEntry firstEntry = childEntry;
                    // The member found may be anywhere in the chain, so the walk goes back to its
                    // first member before deleting.
                    while (firstEntry.getPrevSibling() != -1) {
                        firstEntry = getEntryAt(firstEntry.getPrevSibling());
                    }
                    result = deleteChain(firstEntry);
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return result;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            result = -4;
            Logger.logWarning(e + "");
        }

        return result;
    }

    /**
     * Removes the entry of an item reported as failed: its descendants are cleared through
     * unlinkGroup, its parent's revision is raised unless revisionSet, and the entry is unlinked
     * from its siblings and freed.
     */
    private static int updateGroup(CacheEntry entry, StorageData storageData, boolean revisionSet) {
        int result = 0;

        CacheEntry childEntry = getEntryAt(entry.getChild());
        if (childEntry != null) {
            result = unlinkGroup(childEntry);
        }

        CacheEntry parentEntry = getEntryAt(entry.getParent());
        if (parentEntry != null && !revisionSet) {
            updateRevision(parentEntry, storageData);
        }

        result = unlinkEntry(entry, parentEntry);
        if (result != 0) {
            Logger.logWarning("result:" + result);
            return result;
        }

        result = clearEntry(entry);
        if (result != 0) {
            Logger.logWarning("result:" + result);
            return result;
        }

        return result;
    }

    /**
     * Clears target, every later sibling and all their descendants depth first without recursion:
     * after each entry it moves to the child, pushing the next sibling for later, else to the next
     * sibling, else to the most recently pushed sibling. Child and next links are read before
     * clearEntry wipes them. A target that is already free does nothing.
     */
    private static int unlinkGroup(CacheEntry target) {
        int result = 0;

        if (target.getFid() != -1) {
            CacheEntry curEntry = target;
            Deque<CacheEntry> siblings = new ArrayDeque<>();
            CacheEntry childEntry, nextEntry;
            do {
                childEntry = getEntryAt(curEntry.getChild());
                nextEntry = getEntryAt(curEntry.getNextSibling());
                result = clearEntry(curEntry);
                if (result != 0) {
                    Logger.logWarning("result:" + result);
                    return result;
                }

                curEntry = null;
                if (childEntry != null) {
                    if (nextEntry != null) {
                        siblings.push(nextEntry);
                    }
                    curEntry = childEntry;
                } else if (nextEntry != null) {
                    curEntry = nextEntry;
                } else if (!siblings.isEmpty()) {
                    curEntry = siblings.pop();
                }
            } while (curEntry != null);
        }

        return result;
    }

    /**
     * Frees head and each following sibling in turn. Their children are only detached by setting
     * parent to -1, so they stay cached as top-level entries, which trimCache later removes when
     * they are not view entries.
     */
    private static int deleteChain(CacheEntry head) {
        CacheEntry children;
        CacheEntry sibling;

        int result = 0;

        while (true) {
            children = getEntryAt(head.getChild());
            sibling = getEntryAt(head.getNextSibling());
            while (children != null) {
                children.setParent(-1);
                children = getEntryAt(children.getNextSibling());
            }

            result = clearEntry(head);
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return result;
            }

            if (sibling == null) {
                break;
            }
            head = sibling;
        }

        return result;
    }

    /**
     * Stores a new item in the free slot offset: links it under its parent, or alone at top level
     * without parent data, adopts any chain already grouped under its fid, fills fid, group,
     * timestamp and view flag, and writes its record. Returns -4 when there is no free slot or the
     * count passes 5000, and -1 for an unusable fid.
     */
    private int saveEntry(int offset, StorageData data, boolean blankPath, boolean headInsert) {
        int result = -1;
        String message;

        if (offset == -1) {
            message = "none blank offset";
            Logger.logWarning(message);
            return -4;
        }
        CacheEntry entry = entries[offset];
        int fid = parseFid(data.getDisplayName(1),
                data.isLocked(1));
        if (fid == -1) {
            result = -1;
            message = "FID is null";
            Logger.logWarning(message);
            return result;
        }

        int parent = getParentOffset(data);
        if (parent != -1) {
            result = updateEntry(offset, entry, data, parent, blankPath, headInsert);
            if (result != 0) {
                message = "result" + result;
                Logger.logWarning(message);
                return result;
            }
        } else {
            entry.setParent(-1);
            entry.setPrevSibling(-1);
            entry.setNextSibling(-1);
        }
        result = relinkGroup(offset, entry, data, fid, blankPath);
        if (result != 0) {
            message = "result" + result;
            Logger.logWarning(message);
            return result;
        }

        entry.setFid(fid);
        // group holds the parent's fid, not an offset; findGroupEntry matches on it to find
        // siblings whose parent is not cached.
        entry.setGroup(parent);
        entry.setTimestamp(new Date().getTime());
        entry.setView(data.isLocked(1));
        entry.setOffset(offset);
        // A blank-path item becomes the view entry, replacing any earlier one in viewOffset.
        if (isBlankPath(data)) {
            viewOffset = offset;
        }

        result = writeRecord(dataFile, headerBuffer, headerStream, offset, data);
        if (result != 0) {
            message = "result" + result;
            Logger.logWarning(message);
            return result;
        }
        entry.setStorageData(data);
        // The slot was free, so the count grows by one; a count past 5000 is reported as -4 after
        // the record has been written.
        entryCount++;
        if (entryCount > MAX_ENTRY_LENGTH) {
            message = "Cache length [" + entryCount + "] is over than " + MAX_ENTRY_LENGTH;
            Logger.logWarning(message);
            return -4;
        }

        return result;
    }

    /**
     * Frees a slot by setting all links, fid, group and revision to -1 and lowering entryCount;
     * the view flag and offset stay. Freeing the view entry also clears viewOffset. An already
     * free slot is left alone, so clearing twice does not count twice. Returns -4 if the count
     * goes negative.
     */
    private static int clearEntry(CacheEntry target) {
        if (target.getFid() != -1) {
            target.setParent(-1);
            target.setChild(-1);
            target.setPrevSibling(-1);
            target.setNextSibling(-1);
            target.setTimestamp(-1);
            target.setRevision(-1);
            target.setFid(-1);
            target.setGroup(-1);
            if (viewOffset == target.getOffset()) {
                viewOffset = -1;
            }

            entryCount--;
            if (entryCount < 0) {
                Logger.logWarning("Cache length [" + entryCount + "] is less than 0");
                return -4;
            }
        } else {
            Logger.logVerbose("Deleted cache.");
        }
        return 0;
    }

    /**
     * Converts an internal code to the caller's code; any failure other than -8 first drops the
     * loaded index and deletes both files, so the next call starts from fresh files.
     */
    private static int finishResult(int result) {
        if (result != 0 && result != -8) {
            int errorCode = resetIndex(true);
            if (errorCode != 0) {
                Logger.logWarning("Cache clear error. result:" + errorCode);
            }
        }
        // The code is negated to index ERROR_CODES: -5 becomes -404, -3 becomes -9 and -8 becomes
        // 0; codes outside 0 to -8 would index out of range.
        return ERROR_CODES[-result];
    }

    /**
     * For each item, the slot offset of the cached entry with the same fid, or -1 when the item is
     * null, has no valid fid or is not cached.
     */
    private static int[] mapFidsToIndexes(StorageData[] changes, CacheEntry[] entry) {
        int[] result = new int[changes.length];
        int targetFid;
        for (int i = 0; i < changes.length; i++) {
            result[i] = -1;
            if (changes[i] == null) {
                continue;
            }
            targetFid = parseFid(changes[i].getDisplayName(1),
                    changes[i].isLocked(1));
            if (targetFid != -1) {
                for (int j = 0; j < entry.length; j++) {
                    if (targetFid == entry[j].getFid()) {
                        result[i] = j;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lists start followed by its children's offsets in sibling order, with mode 2 keeping only
     * view children. Each listed child, start and all of start's ancestors get the current time as
     * timestamp, which is what trimCache sorts by. A bad offset gives null.
     */
    private static int[] collectIndexes(int mode, int start, CacheEntry[] entry) {
        ArrayList<Integer> offsets = new ArrayList<>();
        String message;
        CacheEntry current;

        try {
            offsets.add(start);
            int offset = entry[start].getChild();
            while (offset != -1) {
                Date date = new Date();
                current = null;
                if (mode == 2) {
                    if (entry[offset].isView()) {
                        offsets.add(offset);
                        entry[offset].setTimestamp(date.getTime());
                    }
                } else {
                    offsets.add(offset);
                    current = entry[offset];
                    current.setTimestamp(date.getTime());
                }
                offset = entry[offset].getNextSibling();
            }
            Date date = new Date();
            entry[start].setTimestamp(date.getTime());
            touchAncestors(start, entry);
        } catch (IndexOutOfBoundsException e) {
            message = "Out of cache index. " + e;
            Logger.logWarning(message);
            return null;
        }
        int[] result = new int[offsets.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = offsets.get(i);
        }

        return result;
    }

    /**
     * Revision of the entry whose fid is parentFid; -99 when entry is null, parentFid is -1, no
     * entry matches or the matching revision is -1.
     */
    private static int getRevisionOf(int parentFid, CacheEntry[] entry) {
        int result = -99;

        if (entry != null && parentFid != -1) {
            for (CacheEntry it : entry) {
                if (it.getFid() == parentFid) {
                    if (-1 != it.getRevision()) {
                        result = it.getRevision();
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Maps an offset to its entry: -1 gives null, and an offset at or past the array length throws
     * IndexOutOfBoundsException, which writeChanges and deleteEntry catch as -4.
     */
    private static CacheEntry getEntryAt(int offset) {
        if (offset != -1) {
            if (offset < entries.length) {
                return entries[offset];
            } else {
                Logger.logWarning("Offset is out of index.");
                throw new IndexOutOfBoundsException();
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the fid of the item's parent data, parsed like any other fid, or -1 without parent
     * data; callers compare it with fids and groups, not with slot offsets.
     */
    private static int getParentOffset(StorageData targetParentData) {
        StorageData data = targetParentData.getParentData(1);
        if (data != null) {
            return parseFid(data.getDisplayName(1), data.isLocked(1));
        } else {
            return -1;
        }
    }

    /**
     * The value written as a record's origin: the parent's display name, or the 10-character
     * placeholder that readRecord skips when reading back.
     */
    private static String getFidOrDefault(StorageData targetParentData) {
        StorageData data = targetParentData.getParentData(1);
        if (data != null) {
            String result = data.getDisplayName(1);
            if (result != null) {
                return result;
            }
        }
        return "E999999999";
    }

    /**
     * One index slot in memory. parent, child, prevSibling and nextSibling are slot offsets with
     * -1 for none, and child is the first child, whose list continues through nextSibling. fid -1
     * marks a free slot. Every setter except setOffset, setStorageData and setModified marks the
     * entry modified, and only modified entries are written by writeIndexEntries.
     */
    public class CacheEntry {

        private int parent;

        private int child;

        private int prevSibling;

        private int nextSibling;

        /**
         * Milliseconds of the last update or read; trimCache drops the oldest view entries first.
         */
        private long timestamp;

        /**
         * -1 means none; updateRevision only ever raises it.
         */
        private int revision;

        private int fid;

        private int group;

        /**
         * Lock flag of the item when it was saved; compareStorage sorts these first and query mode
         * 2 returns only these.
         */
        private boolean view;

        /**
         * Cleared by loadIndex and writeIndexEntries and set again by most setters.
         */
        private boolean modified;

        /**
         * Slot number; it is not stored in the index record because it equals the record's
         * position.
         */
        private int offset;

        /**
         * Record data cached during writes; never written to the index and dropped once the entry
         * is.
         */
        private StorageData storageData;

        public int getChild() {
            return child;
        }

        public int getFid() {
            return fid;
        }

        public int getRevision() {
            return revision;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getOffset() {
            return offset;
        }

        public int getNextSibling() {
            return nextSibling;
        }

        public int getGroup() {
            return group;
        }

        public int getParent() {
            return parent;
        }

        public int getPrevSibling() {
            return prevSibling;
        }

        public StorageData getStorageData() {
            return storageData;
        }

        public boolean isModified() {
            return modified;
        }

        public boolean isView() {
            return view;
        }

        public void setChild(int child) {
            this.child = child;
            modified = true;
        }

        public void setFid(int fid) {
            this.fid = fid;
            modified = true;
        }

        public void setRevision(int revision) {
            this.revision = revision;
            modified = true;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            modified = true;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setNextSibling(int nextSibling) {
            this.nextSibling = nextSibling;
            modified = true;
        }

        public void setGroup(int group) {
            this.group = group;
            modified = true;
        }

        public void setParent(int parent) {
            this.parent = parent;
            modified = true;
        }

        public void setPrevSibling(int prevSibling) {
            this.prevSibling = prevSibling;
            modified = true;
        }

        public void setStorageData(StorageData storageData) {
            this.storageData = storageData;
        }

        public void setModified(boolean modified) {
            this.modified = modified;
        }


        public void setView(boolean view) {
            this.view = view;
            modified = true;
        }
    }

    /**
     * Orders entries by timestamp, oldest first, for trimCache.
     */
    private class AccessTimeComparator implements Comparator<CacheEntry> {

        @Override
        public int compare(CacheEntry a, CacheEntry b) {
            if (a.getTimestamp() < b.getTimestamp()) {
                return -1;
            } else if (a.getTimestamp() > b.getTimestamp()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Stores a batch of changed items under parent; an empty batch returns 0 without touching the
     * cache. With headInsert the parent's cached children are deleted first and new entries are
     * then appended in arrival order instead of sorted. When the batch might overflow the 5000
     * slots, trimCache runs first. The index file is not written here; openCache calls writeIndex
     * to persist the in-memory changes.
     */
    int store(boolean headInsert, StorageData parent, StorageData[] changes) {
        if (changes.length > 0) {
            synchronized (entries) {
                int result = prepareCache();
                if (result != 0) {
                    Logger.logWarning("result:" + result);
                    return finishResult(result);
                }
                if (headInsert) {
                    int removeFid = parseFid(parent.getDisplayName(1),
                            parent.isLocked(1));
                    result = deleteEntry(removeFid, isBlankPath(parent));
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return finishResult(result);
                    }
                }

                // The check counts the whole batch, so trimming can run even when most items
                // update existing entries.
                if (entryCount + changes.length > MAX_ENTRY_LENGTH) {
                    result = trimCache();
                    if (result != 0) {
                        Logger.logWarning("result:" + result);
                        return finishResult(result);
                    }
                }

                result = writeChanges(headInsert, parent, changes);
                if (result != 0) {
                    Logger.logWarning("result:" + result);
                    return finishResult(result);
                }
            }
        }
        return finishResult(0);
    }

    /**
     * Marks every view entry as having no revision, without freeing any slot.
     */
    int clearCache() {
        synchronized (entries) {
            int result = prepareCache();
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return finishResult(result);
            }
            for (CacheEntry entry : entries) {
                if (entry.isView()) {
                    entry.setRevision(-1);
                }
            }
        }
        return finishResult(0);
    }

    /**
     * Drops the cached children of root, or of the view entry for a blank path, while root's own
     * entry stays.
     */
    int delete(StorageData root) {
        synchronized (entries) {
            int result = prepareCache();
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return finishResult(result);
            }

            int removeFid = parseFid(root.getDisplayName(1),
                    root.isLocked(1));
            result = deleteEntry(removeFid, isBlankPath(root));
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return finishResult(result);
            }
        }
        return finishResult(0);
    }

    /**
     * Prepares the cache and stamps a new timestamp into both files, the index (header plus
     * modified entries) first and then the data file's first 8 bytes. writeChanges checks that the
     * two match, so after a mismatch a write fails with -2 and finishResult resets the cache.
     */
    int openCache() {
        synchronized (entries) {
            int result = prepareCache();
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return finishResult(result);
            }
            long curTimestamp = new Date().getTime();
            lastTimestamp = curTimestamp;

            result = writeIndex(entries, curTimestamp);
            if (result != 0) {
                Logger.logWarning("result:" + result);
                return finishResult(result);
            }
            dataFile = openDataFile(true, curTimestamp);
            if (dataFile == null) {
                return finishResult(-3);
            }
            closeQuietly(dataFile);
        }
        return finishResult(0);
    }

    /**
     * Fills res with the cached revision of each item, -99 when unknown or the item is null, and a
     * blank-path item takes the view entry's revision. Arrays of different lengths return
     * finishResult(-1), which maps to -2 and also resets the cache; if preparing fails, every slot
     * is -99.
     */
    int getRevisions(StorageData[] storageData, int[] res) {
        if (storageData.length != res.length) {
            return finishResult(-1);
        }
        synchronized (entries) {
            int result = prepareCache();
            if (result != 0) {
                Logger.logVerbose("Subroutine result:" + result);
                for (int i = 0; i < res.length; i++) {
                    res[i] = -99;
                }
                return finishResult(result);
            }
            int parentFid;
            for (int i = 0; i < storageData.length; i++) {
                res[i] = -99;
                if (storageData[i] == null) {
                    continue;
                }
                if (!isBlankPath(storageData[i])) {
                    parentFid = parseFid(storageData[i].getDisplayName(1),
                            storageData[i].isLocked(1));
                    res[i] = getRevisionOf(parentFid, entries);
                } else if (viewOffset != -1 && entries[viewOffset].getRevision() != -1) {
                    res[i] = entries[viewOffset].getRevision();
                }
            }
        }
        return finishResult(0);
    }

    /**
     * Refreshes the caller's objects from the records of their cached entries and returns the same
     * array, leaving uncached items as they are. Failures are only logged and passed to
     * finishResult, which resets the cache, and the array is still returned.
     */
    StorageData[] fillStorageData(StorageData[] parents) {
        synchronized (entries) {
            int result = prepareCache();
            if (result != 0) {
                Logger.logWarning("result:" + result);
                finishResult(result);
                return parents;
            }

            int[] offsets = mapFidsToIndexes(parents, entries);

            result = refreshRecords(offsets, parents);
            if (result != 0) {
                Logger.logWarning("result:" + result);
                finishResult(result);
                return parents;
            }
        }
        return parents;
    }

    /**
     * Returns the records of the target item followed by its children, only view children in mode
     * 2, read from the data file. The target is the view entry for a blank path, else the entry
     * with the parent's fid. An empty array means nothing is cached: no such entry, no view entry,
     * or an entry with neither revision nor children. null means a failure, after which the cache
     * is reset.
     */
    StorageData[] query(int mode, StorageData parent) {
        int targetOffset;
        StorageData[] res = new StorageData[0];
        synchronized (entries) {
            int result = prepareCache();
            if (result != 0) {
                Logger.logWarning("result:" + result);
                finishResult(result);
                return null;
            }

            if (isBlankPath(parent)) {
                targetOffset = viewOffset;
            } else {
                CacheEntry targetEntry = findEntryByFid(
                        parseFid(parent.getDisplayName(1),
                                parent.isLocked(1)));

                if (targetEntry == null) {
                    Logger.logVerbose("No cache data.");
                    return res;
                }
                targetOffset = targetEntry.getOffset();
            }
            if (targetOffset != -1 && targetOffset < entries.length) {
                try {
                    if (entries[targetOffset].getRevision() == -1
                            && entries[targetOffset].getChild() == -1) {
                        Logger.logVerbose("Not view and have no children.");
                        return res;
                    }
                } catch (IndexOutOfBoundsException e) {
                    Logger.logWarning("Out of cache index. " + e);
                    return null;
                }
                int[] offsets = collectIndexes(mode, targetOffset, entries);
                if (offsets == null) {
                    Logger.logWarning("Read index error.");
                    finishResult(-2);
                    return null;
                }

                res = readRecords(offsets);
                if (res == null) {
                    Logger.logWarning("Read data error.");
                    finishResult(-2);
                    return null;
                }
            }
        }
        return res;
    }
}
