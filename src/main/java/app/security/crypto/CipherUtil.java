package app.security.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.codec.hex.HexEncoder;

public class CipherUtil {

    /**
     * Returns the digest of data as lowercase hex, two characters a byte, so SHA-256 gives 64.
     */
    public static String digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        // An unknown algorithm name throws. Empty data still gives a full-length digest.
        return HexEncoder.encodeToString(MessageDigest.getInstance(algorithm).digest(data));
    }
}
