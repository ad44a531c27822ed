/*
 * Manages a private backup area under the app's files directory: it builds subfolder paths from a
 * cached root, marks the area as set up with a check file, and keeps a per-install device id in
 * the default shared preferences. initStorage writes a token, derived from the device id, a
 * timestamp and a random long, to files/.check and saves the timestamp and random value in
 * preferences. checkStorageState recomputes the token from those saved values and compares it with
 * the file. The root is static state that only checkStorageState sets, so initStorage and the
 * directory getters need it to have run once first.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.logging.Logger;
import app.security.crypto.CipherUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

public class BackupStorage {
    /**
     * Shared generator for the random half of the token that initStorage writes.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Holds <app files dir>/CsBackup once checkStorageState has run; the get...Dir methods and
     * getCacheRoot return an empty string while it is null.
     */
    private static String rootPath = null;

    /**
     * Returns 3 when files/.check holds the token recomputed from the saved timestamp and random
     * value. Returns 2 when the file is missing, unreadable, short or different, and 1 if the
     * files path is empty. It also caches the root path that the other getters rely on.
     */
    public static int checkStorageState(Context context) {
        if (BackupStorage.rootPath == null) {
            BackupStorage.rootPath = buildRootPath(context);
        }
        final String filesDir = getFilesDir();
        if (filesDir.equals("")) {
            return 1;
        }
        final File file = new File(String.valueOf(filesDir) + File.separator + ".check");
        if (!file.exists()) {
            return 2;
        }
        try {

            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // These are the values initStorage saved; if they were never saved, both read as 0 and
            // the token is computed from those zeros.
            final long savedTime = defaultSharedPreferences.getLong("CsBackup_data_02", 0L);
            final long savedRandom = defaultSharedPreferences.getLong("CsBackup_data_03", 0L);
            // getDeviceId creates and saves an id on first use, so this check can write
            // preferences.
            final String token = computeStorageToken(context, savedTime, savedRandom);
            final FileInputStream fileInputStream = new FileInputStream(file);
            try {
                final byte[] buffer = new byte[64];
                // A single read must fill all 64 bytes; a shorter read becomes an IOException and
                // is reported as 2. Any bytes past 64 are never looked at.
                if (fileInputStream.read(buffer) != buffer.length) {
                    throw new IOException("Storage discrimination file size is illegal.");
                }
                // The bytes are decoded with the platform charset; a null token makes equals
                // false, which gives 2.
                return new String(buffer).equals(token) ? 3 : 2;
            } catch (FileNotFoundException exception) {
                Logger.logException("FileNotFoundException", exception);
                return 2;
            } catch (IOException ioException) {
                Logger.logException("IOException", ioException);
                return 2;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException closeException) {
                        Logger.logException("", closeException);
                    }
                }
            }
        } catch (FileNotFoundException exception) {
            // The outer catches cover opening the stream and the digest lookup inside
            // computeStorageToken.
            Logger.logException("FileNotFoundException", exception);
            return 2;
        } catch (IOException ioException) {
            Logger.logException("IOException", ioException);
            return 2;
        } catch (NoSuchAlgorithmException algorithmException) {
            Logger.logException("NoSuchAlgorithmException", algorithmException);
            return 2;
        }
    }

    /**
     * Creates the files folder, a .nomedia marker in the root and a new check file, then saves the
     * token's inputs. Returns 0 on success, 1 when the root is not cached or the folder cannot be
     * made, and -1 on any other failure.
     */
    public static int initStorage(final Context context) {
        final String filesDir = getFilesDir();
        if (filesDir.equals("")) {
            return 1;
        }
        final File file = new File(filesDir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return 1;
            }
        }
        // The parent of <root>/files is the root itself. createNewFile returns false without error
        // if the marker already exists, so only an IOException fails here.
        final File noMediaFile = new File(String.valueOf(file.getParent()) + File.separator + ".nomedia");
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
            Logger.logException("Exception Message", e);
            return -1;
        }
        try {
            // Each call mixes the current epoch milliseconds and a new random long, so it
            // overwrites the check file with a new token.
            final long time = new Date().getTime();
            final long nextLong = BackupStorage.random.nextLong();
            final String token = computeStorageToken(context, time, nextLong);
            if (token == null) {
                return -1;
            }
            final FileOutputStream fileOutputStream = new FileOutputStream(String.valueOf(filesDir) + File.separator + ".check");
            int result = -1;
            try {
                // The file is written before the preferences. If the write throws, the old saved
                // values stay and the result stays -1.
                fileOutputStream.write(token.getBytes());
                final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                editor.putLong("CsBackup_data_02", time);
                editor.putLong("CsBackup_data_03", nextLong);
                editor.commit();
                result = 0;
            } catch (FileNotFoundException exception) {
                Logger.logException("FileNotFoundException", exception);
            } catch (IOException ioException) {
                Logger.logException("IOException", ioException);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException closeException) {
                        Logger.logException("", closeException);
                        // a failed close counts as failure
                        result = -1;
                    }
                }
            }
            return result;
        } catch (FileNotFoundException exception) {
            Logger.logException("FileNotFoundException", exception);
            return -1;
        } catch (IOException ioException) {
            Logger.logException("IOException", ioException);
            return -1;
        } catch (NoSuchAlgorithmException algorithmException) {
            Logger.logException("NoSuchAlgorithmException", algorithmException);
            return -1;
        }
    }

    /**
     * Deletes only the check file, so checkStorageState reports 2 afterwards; folders and other
     * files stay. The path is built from the context, so this works before the root is cached.
     * Returns -1 only when an existing file cannot be deleted.
     */
    public static int deleteStorage(final Context context) {
        final File file = new File(getCheckFilePath(context));
        if (file.exists()) {
            if (!file.delete()) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Layout under the root: files/backup, files/offline, files/uploadlist and files/.check, plus
     * cache/download, cache/meta and cache/upload.
     */
    public static String getBackupDir() {
        if (BackupStorage.rootPath != null) {
            return String.valueOf(BackupStorage.rootPath) + File.separator + "files" + File.separator + "backup";
        }
        return "";
    }

    public static String getCacheDir() {
        if (BackupStorage.rootPath == null) {
            return "";
        }
        return String.valueOf(BackupStorage.rootPath) + File.separator + "cache";
    }

    public static String getCacheRoot() {
        if (BackupStorage.rootPath == null) {
            return "";
        }
        return String.valueOf(BackupStorage.rootPath) + File.separator + "cache";
    }

    /**
     * Returns the id saved under CsBackup_data_07, or else creates and saves one. A new id is the
     * absolute value of a random UUID's hash, left-padded with zeros to 15 characters; for
     * example, hash -12345 gives 000000000012345. Because the id is saved, later tokens use the
     * same id.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = defaultSharedPreferences.getString("CsBackup_data_07", null);
        if (deviceId != null) {
            return deviceId;
        }
        deviceId = String.format("%15s", new Object[]{String.valueOf(Math.abs(UUID.randomUUID().hashCode()))}).replace(" ", "0");
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("CsBackup_data_07", deviceId);
        edit.commit();
        return deviceId;
    }

    public static String getDownloadDir() {
        if (BackupStorage.rootPath != null) {
            return String.valueOf(BackupStorage.rootPath) + File.separator + "cache" + File.separator + "download";
        }
        return "";
    }

    public static String getFilesDir() {
        if (BackupStorage.rootPath == null) {
            return "";
        }
        return String.valueOf(BackupStorage.rootPath) + File.separator + "files";
    }

    public static String getMetaDir() {
        if (BackupStorage.rootPath != null) {
            return String.valueOf(BackupStorage.rootPath) + File.separator + "cache" + File.separator + "meta";
        }
        return "";
    }

    public static String getOfflineDir() {
        if (BackupStorage.rootPath != null) {
            return String.valueOf(BackupStorage.rootPath) + File.separator + "files" + File.separator + "offline";
        }
        return "";
    }

    public static String getRootPath() {
        return rootPath;
    }

    private static String buildRootPath(Context context) {
        return String.valueOf(context.getFilesDir()) + File.separator + "CsBackup";
    }

    /**
     * This is the check-file path that the two methods above use, but built from the context, so
     * it does not need the cached root. getUploadListFile works the same way.
     */
    public static String getCheckFilePath(Context context) {
        return String.valueOf(BackupStorage.buildRootPath(context)) + File.separator + "files" + File.separator + ".check";
    }

    public static String getUploadListDir() {
        if (BackupStorage.rootPath != null) {
            return String.valueOf(BackupStorage.rootPath) + File.separator + "files" + File.separator + "uploadlist";
        }
        return "";
    }

    public static String getUploadListFile(Context context) {
        return String.valueOf(buildRootPath(context)) + File.separator + "files" + File.separator + "uploadlist";
    }

    public static String getUploadDir() {
        if (BackupStorage.rootPath != null) {
            return String.valueOf(BackupStorage.rootPath) + File.separator + "cache" + File.separator + "upload";
        }
        return "";
    }

    /**
     * Writes .nomedia in the root itself. It does nothing until the root is cached, and an
     * IOException is only logged.
     */
    public static void createNoMediaFile() {
        if (rootPath != null) {
            File file = new File(rootPath + File.separator + ".nomedia");
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.logException("Exception Message", e);
            }
        }
    }

    /**
     * Joins the device id, time, random value and a fixed suffix as decimal text, then hashes the
     * bytes with SHA-256 through CipherUtil.digest. For example, id 000000000012345, time 1000 and
     * random -7 give 0000000000123451000-7 followed by the suffix. The same inputs always give the
     * same token, which lets checkStorageState recompute it.
     */
    private static String computeStorageToken(Context context, long time, long random) throws NoSuchAlgorithmException {
        String deviceId = getDeviceId(context);
        if (deviceId == null) {
            Logger.logWarning("deviceId is null");
            return null;
        }
        return CipherUtil.digest((deviceId + time + random + "SALT_PLACEHOLDER").getBytes(), "SHA-256");
    }
}
