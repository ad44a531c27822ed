/*
 * Static helpers that map two-digit status strings to small integers, split delimited text into a
 * key/value map, and report the free bytes at a filesystem path.
 */
package app.device;

import android.os.Build;
import android.os.StatFs;

import app.logging.Logger;

import java.util.HashMap;

public class ParseUtils {

    /**
     * Maps 00, 10, 20 and 90 to 0 through 3; any other string, including null, gives -1.
     */
    public static int parseCode(String str) {
        if ("00".equals(str)) {
            return 0;
        }
        if ("10".equals(str)) {
            return 1;
        }
        return "20".equals(str) ? 2 : "90".equals(str) ? 3 : -1;
    }

    /**
     * Each level splits on its own separator, and the last level splits one key from its value.
     * For example, &a=1&b=2 with separators & and = drops the leading &, splits into a=1 and b=2,
     * and merges {a=1, b=2}. Returns null for a null or empty string, a level out of range, or a
     * level whose separator is absent; parts that give null are skipped. A last-level part with no
     * value, or with extra separators, maps its first piece to an empty string.
     */
    public static HashMap<String, String> parseKeyValues(String str, String[] separators, int level) {
        int nextLevel;
        boolean valid = (str == null || str.equals("") || separators.length == 0 || level >= separators.length) ? false : true;
        if (valid) {
            nextLevel = level+1;

            int indexOf = str.indexOf(separators[level]);
            if (indexOf < 0) {
                return null;
            }
            String item = indexOf == 0 ? str.substring(separators[level].length(), str.length()) : str;
            if (nextLevel < separators.length) {
                HashMap<String, String> result = null;
                for (String part : item.split(separators[level])) {
                    HashMap<String, String> subResults = parseKeyValues(part, separators, nextLevel);
                    if (subResults != null) {
                        if (result == null) {
                            result = new HashMap<>();
                        }
                        result.putAll(subResults);
                    }
                }
                return result;
            }
            HashMap<String, String> result = new HashMap<>();
            String[] subItems = item.split(separators[level]);
            if (subItems.length == 2) {
                result.put(subItems[0], subItems[1]);
                return result;
            }
            result.put(subItems[0], "");
            return result;
        }
        return null;
    }

    public static long getAvailableSize(String path) {
        long blockSizeLong;
        long availableBlocksLong;

        if (path == null || path.equals("")) {
            // an empty path is not rejected here
        }
        try {
            // Free bytes are the block size times the available blocks, and API 18 and above use
            // the long getters. If StatFs rejects the path, -1 is returned.
            StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT >= 18) {
                blockSizeLong = stat.getBlockSizeLong();
                availableBlocksLong = stat.getAvailableBlocksLong();
            } else {
                blockSizeLong = stat.getBlockSize();
                availableBlocksLong = stat.getAvailableBlocks();
            }
            return blockSizeLong * availableBlocksLong;
        } catch (IllegalArgumentException e) {
            Logger.logFailure("size set -1", e);
        }
        return -1L;
    }
}
