/*
 * Crypto utilities built on SecureRandom, MessageDigest and Cipher. Random strings come from a
 * 36-character alphabet and serve as salts (36 characters) and IVs (16 characters). A PIN and salt
 * are hashed with SHA-512 into hex text, which is then Base64-encoded. Strings are encrypted and
 * decrypted with AES in CFB mode, using a key and IV taken from UTF-8 string bytes, with Base64
 * ciphertext. Files are hashed with SHA-256 into lowercase hex. Crypto failures return null, and
 * the file hash returns "" on error.
 */
package team.uplink.app.model.helper;

import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    public static final String ANONYMOUS_USER_ID = "anonymous";

    //region Hashing

    public static String getSalt() {
        return getRandomString(36);
    }

    /**
     * Passes on null when SHA-512 is unavailable. Otherwise it returns the Base64 form of the
     * 128-character hex digest.
     */
    public static String getBase64EncodedSha512(String pin, String salt) {
        String preBase64 = getSHA512(pin, salt);
        if (preBase64 != null)
            return getBase64EncodedString(preBase64);
        else
            return null;
    }

    private static String getSHA512(String pin, String salt) {
        String sha512Hash = null;

        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // The digest covers the PIN bytes followed by the salt bytes, because digest(salt)
            // feeds the salt before finishing. Swapping the inputs changes the hash.
            digest.update(pin.getBytes(StandardCharsets.UTF_8));

            byte[] inputBytes = digest.digest(salt.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();

            for (byte inputByte : inputBytes) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
                // pair. For example, byte 0x0a becomes 0x10a, then "10a", then "0a". The 64 digest
                // bytes give 128 characters.
                sb.append(Integer.toString((inputByte & 0xff) + 0x100, 16).substring(1));
            }

            sha512Hash = sb.toString();
        }
        catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return sha512Hash;
    }

    private static String getBase64EncodedString(String preBase64) {
        // This encodes the UTF-8 bytes of the hex text, not the raw digest. So 128 hex characters
        // become 172 Base64 characters: 43 groups of 4.
        byte[] bytes = preBase64.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    //endregion

    //region AES CFB Encryption
    public static String encryptWithAesCfb(String iv, String PIN, String message) {

        try {
            // AES needs a 16-byte IV, which a 16-character getIV string provides. The key bytes
            // must be 16, 24 or 32 long, or init throws InvalidKeyException and the method returns
            // null.
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec keyspec = new SecretKeySpec(PIN.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CFB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encryptWithAesCfb. It needs the same IV and PIN strings, and a message in the
     * Base64 form that encrypt produces.
     */
    public static String decryptWithAesCfb(String iv, String PIN, String message) {

        try {
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec keyspec = new SecretKeySpec(PIN.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CFB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            byte[] decrypted = cipher.doFinal(Base64.decode(message, Base64.NO_WRAP));

            return new String(decrypted, StandardCharsets.UTF_8);

        } catch (NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }
    //endregion

    //region Random Strings
    public static String getIV() {
        return getRandomString(16);
    }

    public static String getRandomString(final int sizeOfRandomString)
    {
        // Each character is picked independently and uniformly from the 36 allowed characters.
        Random random = new SecureRandom();
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Ten digits plus 26 lowercase letters give 36 characters. Salts and IVs therefore contain
     * only ASCII, so their UTF-8 byte length equals their character count.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    //endregion

    //region File hashing
    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        Formatter formatter = new Formatter(hexString);
        for (byte aHash : hash) {
            // %02x prints each signed byte as two lowercase hex digits of its unsigned value, so
            // -1 becomes "ff".
            formatter.format("%02x", aHash);
        }
        return hexString.toString();
    }

    /**
     * Reads the file in 64 KiB chunks and feeds only the first count bytes of each read into the
     * digest, so a short final read adds no stale bytes. The result is 64 hex characters.
     */
    public static String getSha256FromFile(String path) {
        String sha256 = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] bytes = new byte[64*1024];
            int count;
            InputStream is = new FileInputStream(path);

            byte[] prevBytes = new byte[0];
            int i = 0;
            boolean firstBytesShown = false;
            while ((count = is.read(bytes)) != -1) {

                if (!firstBytesShown) {
                    Log.i("image bytes", "bytes: " + bytesToHex(bytes));
                    firstBytesShown = true;
                }

                // prevBytes holds a copy of the most recent chunk, and i counts the reads. Both
                // are used only in the log lines below.
                prevBytes = Arrays.copyOfRange(bytes, 0, count);

                digest.update(bytes, 0 , count);

                i++;
            }
            Log.i("image bytes", "count: " + i);
            Log.i("image bytes", "last bytes: " + bytesToHex(prevBytes));

            is.close();

            byte[] shaBytes = digest.digest();

            sha256 = bytesToHex(shaBytes);
            Log.i("image bytes", "file hash: " + sha256);
            return sha256;
        }
        catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return sha256;
    }
    //endregion
}
