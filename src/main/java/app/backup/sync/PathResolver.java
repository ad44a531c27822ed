/*
 * Builds relative paths for backup data from an info type from 1 to 5, each mapped to a
 * three-digit folder name. The same name plus ".json" is the file name under the parameters folder
 * or the backup cache directory. Any other type throws IllegalArgumentException in every public
 * method except getParamsFolder.
 */
package app.backup.sync;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.backup.BackupStorage;

public class PathResolver {

    private static final Map<Integer, String> infoFolders =
        new HashMap<Integer, String>();

    static {
        infoFolders.put(1, "001");
        infoFolders.put(2, "002");
        infoFolders.put(3, "003");
        infoFolders.put(4, "004");
        infoFolders.put(5, "005");
    }

    /**
     * For example, 3 gives "003", while 0 or 6 finds no entry and throws.
     */
    private static String lookupFolder(int infoType) {

        String folderName = infoFolders.get(infoType);

        if (folderName == null) {
            throw new IllegalArgumentException("invalid infoType:" + infoType);
        }

        return folderName;
    }

    private static String getInfoFileName(int infoType) {
        return lookupFolder(infoType) + ".json";
    }

    public static String getInfoFolder(int infoType) {
        return lookupFolder(infoType);
    }

    /**
     * Only the last path element of dataPath is kept. Type 2 with "/x/y/data.bin" gives
     * "002/data.bin".
     */
    public static String getInfoFilePath(int infoType, String dataPath) {

        File file = new File(dataPath);
        String fileName = file.getName();

        return getInfoFolder(infoType) + File.separator + fileName;
    }

    public static String getParamsFolder() {
        return "PARAMETERS";
    }

    /**
     * Type 1 gives "PARAMETERS/001.json"; the cache path uses the same "001.json" under the backup
     * directory.
     */
    public static String getParamsFilePath(int infoType) {
        String fileName = getInfoFileName(infoType);
        return getParamsFolder() + File.separator + fileName;
    }

    public static String getCacheFilePath(int infoType) {
        String fileName = getInfoFileName(infoType);
        return BackupStorage.getBackupDir() + File.separator + fileName;
    }
}
