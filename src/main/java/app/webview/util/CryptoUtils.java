/*
 * Cryptographic helpers: AES-CBC encryption of a string under a Base64-encoded key, a random
 * number below 10000, and a hashed random token, each returned as a value ready to store or send.
 */
package app.webview.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Encrypt a string with AES Algorithm using given key
     *
     * @param keyBase64  key for encryption encoded in Base64
     * @param strToEncrypt string to encrypt
     * @return random IV followed by the encrypted string, encoded in Base64
     */
    public static String encryptAes(final String keyBase64, final String strToEncrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The decoded key must be 16, 24 or 32 bytes long for AES, otherwise cipher init throws
        // InvalidKeyException.
        byte[] decodedKey = Base64.decode(keyBase64, Base64.DEFAULT); //key encoded in base64
        SecretKeySpec key = new SecretKeySpec(decodedKey, "AES");

        byte[] strBytes = strToEncrypt.getBytes("UTF-8");
        byte[] iv = new byte[16]; //16 byte IV
        // A fresh random IV on each call makes the same input encrypt differently each time; the
        // IV is stored with the output so decryption can recover it.
        new SecureRandom().nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        byte[] crypted = cipher.doFinal(strBytes);
        // The layout is IV then ciphertext: a 5-byte string pads to one 16-byte block, giving 32
        // bytes in total, which Base64 turns into 44 characters.
        byte[] ivAndCrypted = new byte[iv.length + crypted.length];
        System.arraycopy(iv, 0, ivAndCrypted, 0, iv.length);
        System.arraycopy(crypted, 0, ivAndCrypted, iv.length, crypted.length);
        // DEFAULT flags can add line breaks to the text, so readers should Base64-decode it rather
        // than compare strings.
        return Base64.encodeToString(ivAndCrypted, Base64.DEFAULT);
    }

    public static int randomNumber() {

        long currentTime = System.currentTimeMillis();
        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(currentTime);
            // Both paths return a value from 0 to 9999.
            return sr.nextInt(10000);
        } catch (NoSuchAlgorithmException e) {
            return (int)(currentTime % 10000);
        }

    }

    public static String generateToken() {
        long wkTime = System.currentTimeMillis();
        String token;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            md.update(seed);
            // The digest covers 32 random bytes followed by the decimal time, giving 32 bytes that
            // Base64 renders as 44 characters.
            byte[] dg = md.digest(String.valueOf(wkTime).getBytes("UTF-8"));
            token = Base64.encodeToString(dg, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            // The fallback is the time zero-padded to 32 digits; for example, a 13-digit
            // millisecond value gets 19 leading zeros.
            token = String.format("%1$032d", wkTime);
        } catch (UnsupportedEncodingException e) {
            Logger.logException(e);
            token = String.format("%1$032d", wkTime);
        }
        return token;
    }

}
