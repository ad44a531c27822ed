/*
 * Caches OCSP results per certificate as empty files whose names carry the key, status, thisUpdate
 * and capped nextUpdate in milliseconds. createCacheFile replaces any file for the key and then
 * trims the directory; getCacheStatus finds the key's file, checks its time window and returns the
 * stored status or 2. Both hold one static lock. setCacheDir must be called first, because every
 * file lookup lists _cache_dir.
 */
package ocsp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.codec.hex.HexEncoder;

/**
 * OCSPの結果を、名前に状態を持つ空ファイルとしてキャッシュする
 *
 */
class OcspCache {

    /**
     * Keeps replace-and-trim and lookup-and-delete from interleaving between threads of this
     * process.
     */
    private static final Object lock = new Object();

    // キャッシュ保存ディレクトリ
    private static File _cache_dir;

    private static final FilenameFilter ocspFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".ocsp");
        }
    };

    // Cache File名形式 cachekey_status_thisupdate_nextupdate.ocsp
    static void createCacheFile(String cache_key, int status, Date thisUpdate, Date nextUpdates) {

        // Nothing is written when the key is null, when now is before thisUpdate or after
        // nextUpdate, or when nextUpdate is null.
        String nextUpdateMlsec = null;
        String thisUpdateInMlSec = null;
        if (cache_key == null) {
            DebugLog.log("Cachekey is null. No cache file created.");
            return;
        }
        long nowTime = System.currentTimeMillis();
        if (nowTime < thisUpdate.getTime() || (nextUpdates != null && nowTime > nextUpdates.getTime())) {
            DebugLog.log("Current time is out of range of validation period. No cache file created.");
            return;
        }
        if (nextUpdates != null) {
            thisUpdateInMlSec = String.valueOf(thisUpdate.getTime());
            // The stored expiry is capped at now plus 604,800,000 ms (7 days): a nextUpdate 10
            // days away is saved as now plus 7 days, one 3 days away is kept as is.
            long aWeekLater = nowTime + 7L * 24L * 60L * 60L * 1000L;
            if (aWeekLater < nextUpdates.getTime()) {
                nextUpdateMlsec = String.valueOf(aWeekLater);
            } else {
                nextUpdateMlsec = String.valueOf(nextUpdates.getTime());
            }
        } else {
            DebugLog.log("nextUpdate not set. No cache file created.");
            return;
        }
        String newName = cache_key + "_" + String.valueOf(status) + "_" + thisUpdateInMlSec + "_" + nextUpdateMlsec + ".ocsp";
        DebugLog.log("Cache file name : " + newName);
        synchronized (lock) {
            // Removing the key's old files first leaves one file per key.
            deleteCacheFiles(cache_key);
            try {
                File file = new File(_cache_dir.getPath() + "/" + newName);
                file.createNewFile();
                DebugLog.log("Cache file created. " + newName);
            } catch (IOException e) {
                DebugLog.log("Failed to create cache file. " + e.getMessage());
            } catch (NullPointerException e) {
                DebugLog.log("Failed to create cache file. " + e.getMessage());
            }
            trimCacheFiles();
        }
    }

    private static void deleteCacheFiles(String cache_key) {

        File[] caches = listCacheFiles(cache_key);
        if (caches != null) {
            for (File cache : caches) {
                DebugLog.log("Delete cache file. " + cache.getName());
                cache.delete();
            }
        }
    }

    /**
     * The key is the hex SHA-256 of the issuer's X.500 name in UTF-8, an underscore, then the
     * serial in hex; neither part holds '_' or '.', which CacheFileName's split depends on.
     * Returns null if the digest or encoding is unavailable.
     */
    static String cacheKey(X509Certificate cert) {
        String cacheKey = null;
        try {
            MessageDigest mdig = MessageDigest.getInstance("SHA-256");
            mdig.update(cert.getIssuerX500Principal().getName().getBytes("UTF-8"));
            String issuerNameHash = HexEncoder.encodeToString(mdig.digest());
            String serial = cert.getSerialNumber().toString(16);
            cacheKey = issuerNameHash + "_" + serial;
            DebugLog.log("CacheKey : " + cacheKey);
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log("Internal error : SHA-256 algorithm not found. " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            DebugLog.log("Internal error : Failed  to UTF-8 encoded. " + e.getMessage());
        }
        return cacheKey;
    }

	private static File findCacheFile(String cache_key) {

        // Returns null when there are no files or the directory cannot be listed. With several
        // files for one key it keeps the one with the latest nextUpdate, deletes the rest and
        // returns the kept one.
        File[] caches = listCacheFiles(cache_key);

        if (caches == null) {
            DebugLog.log("Failed to get cache file. Please initialize library again.");
            return null;
        } else if (caches.length == 0) {
            //do nothing
        } else if (caches.length == 1) {
            return caches[0];
        } else {
            DebugLog.log("Deprecate cache files found.");
            List<File> cacheList = Arrays.asList(caches);
            Collections.sort(cacheList, new NextUpdateComparator());
            for (int i = 1; i < cacheList.size(); i++) {
                DebugLog.log("Delete old cache. " + cacheList.get(i).getName());
                cacheList.get(i).delete();
            }
            return cacheList.get(0);
        }
        return null;
	}

	private static File[] listCacheFiles(final String cache_key) {

		// ファイル名がcache_key + "_"で始まるものだけを対象とする
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The trailing underscore keeps key ..._1 from matching files of key ..._12.
				return name.startsWith(cache_key + "_");
			}
		};

		return _cache_dir.listFiles(filter);
	}

	static void setCacheDir(File cache_dir) {
		_cache_dir = cache_dir;
	}

	/**
	 * Checks only that a directory is set and exists, not that it is a directory or writable.
	 */
	static boolean isCacheDirReady() {
		if (_cache_dir == null) return false;

		if (!_cache_dir.exists()) return false;

		return true;
	}

	private static void trimCacheFiles() {

		File[] files = _cache_dir.listFiles(ocspFilter);

		if (files == null) return;

		//cacheのlimitは100
		if (files.length > 100) {
			DebugLog.log("The number of cache files exceeded a threshold.");
			// 最新の50個を残す
			List<File> fileList = Arrays.asList(files);
			Collections.sort(fileList, new LastModifiedComparator());
			for (int i = 50; i < fileList.size(); i++) {
                DebugLog.log("Delete cache file. " + fileList.get(i).getName());
				fileList.get(i).delete();
			}
		}
	}

    /**
     * Returns the stored status only when now lies strictly between thisUpdate and nextUpdate; a
     * miss returns 2, and so does an expired file, which is also deleted.
     */
    static int getCacheStatus(final String cache_key) {

        synchronized (lock) {
            File cacheFile = findCacheFile(cache_key);
            if (cacheFile == null) {
                DebugLog.log("No cache found.");
                return 2;
            } else {
                DebugLog.log("Cache found. " + cacheFile.getName());
                CacheFileName cacheFileName = new CacheFileName(cacheFile.getName());
                long now = System.currentTimeMillis();
                if (now > cacheFileName.getThisUpdate() && now < cacheFileName.getNextUpdate()) {
                    // Refreshing the modified time keeps entries in use among the 50 that trimming
                    // spares.
                    cacheFile.setLastModified(now);
                    DebugLog.log("Cache is valid. status : " + cacheFileName.getStatus());
                    return cacheFileName.getStatus();
                } else {
                    DebugLog.log("Cache is expired. (delete) " + cacheFile.getName());
                    cacheFile.delete();
                    return 2;
                }
            }
        }
    }
    private static class NextUpdateComparator implements Comparator<File>, Serializable
    {
        public int compare(File o1, File o2) {
            if (o1 == null || o2 == null)
                return 0;
            CacheFileName f1 = new CacheFileName(o1.getName());
            CacheFileName f2 = new CacheFileName(o2.getName());
            // Latest nextUpdate first; signum turns the long difference into -1, 0 or 1, so the
            // int cast cannot overflow.
            return (int) Math.signum(f2.getNextUpdate() - f1.getNextUpdate());
        }
    }
    private static class LastModifiedComparator implements Comparator<File>, Serializable
    {
        public int compare(File o1, File o2) {
            if (o1 == null || o2 == null)
                return 0;
            // Most recently modified first.
            return (int) Math.signum(o2.lastModified() - o1.lastModified());
        }
    }

    /**
     * Splitting ab12_1f_0_1000_2000.ocsp on '.' and '_' gives [ab12, 1f, 0, 1000, 2000, ocsp]:
     * status 0, thisUpdate 1000, nextUpdate 2000. Indexes 2 to 4 hold only when the key has
     * exactly one underscore.
     */
    private static class CacheFileName {

        private final int status;

        private final long thisUpdate;

        private final long nextUpdate;

        public CacheFileName(String cacheFileName) {
            String[] strAry = cacheFileName.split("[\\._]");
            status = Integer.parseInt(strAry[2]);
            thisUpdate = Long.parseLong(strAry[3]);
            nextUpdate = Long.parseLong(strAry[4]);
        }

        public long getNextUpdate() {
            return nextUpdate;
        }

        public int getStatus() {
            return status;
        }

        public long getThisUpdate() {
            return thisUpdate;
        }
    }
}
