package cloud.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Stand-in for the cloud storage server that the backup SDK transfers to: a folder tree per owner
 * code on this machine (under the system property cloud.storage.dir, else java.io.tmpdir/
 * cloud-storage), listed, downloaded and uploaded in-process.
 */
public class CloudStorage {

    /** One file or folder of an owner's tree, as the server lists it. */
    public static class Entry {
        /** Path in the owner's tree, "/"-separated, e.g. "PARAMETERS/001.json". */
        public final String path;
        /** Server id: "F" and nine digits, fixed by owner and path. */
        public final String id;
        /** Id of the folder that holds the entry (the owner's top folder has path ""). */
        public final String parentId;
        public final boolean folder;
        public final long modified;
        /** MD5 of the content as 32 hex digits; null for a folder. */
        public final String hash;

        Entry(String owner, String path, File file) throws IOException {
            this.path = path;
            this.id = idOf(owner, path);
            int slash = path.lastIndexOf('/');
            this.parentId = idOf(owner, slash < 0 ? "" : path.substring(0, slash));
            this.folder = file.isDirectory();
            this.modified = file.lastModified();
            this.hash = folder ? null : md5(file);
        }
    }

    /** Lists a folder of the owner's tree; null when the server holds no such folder. */
    public static Entry[] list(String owner, String folder) throws IOException {
        File dir = fileOf(owner, folder);
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<Entry> entries = new ArrayList<>();
        for (File file : files) {
            entries.add(new Entry(owner, folder.isEmpty() ? file.getName() : folder + "/" + file.getName(), file));
        }
        return entries.toArray(new Entry[0]);
    }

    public static void download(String owner, String path, File to) throws IOException {
        File file = fileOf(owner, path);
        if (!file.isFile()) {
            throw new FileNotFoundException(owner + "/" + path);
        }
        Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Stores the file at path, making its folders, and returns its new entry. */
    public static Entry upload(String owner, String path, File from) throws IOException {
        File file = fileOf(owner, path);
        file.getParentFile().mkdirs();
        Files.copy(from.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new Entry(owner, path, file);
    }

    private static File fileOf(String owner, String path) {
        File root = new File(System.getProperty("cloud.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "cloud-storage").getPath()));
        return new File(new File(root, owner), path);
    }

    private static String idOf(String owner, String path) {
        return String.format("F%09d", ((owner + "/" + path).hashCode() & 0x7fffffff) % 1000000000);
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
