/*
 * Turns bytes into lowercase hex, two characters per byte, high nibble first; masking after the
 * shift drops sign extension, so byte -1 gives "ff".
 */
package fr.velbelor.sport.common.secure;

/**
 * Byte helpers for the ciphers.
 */
public class CipherHelper {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String convertBytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return hex.toString();
    }
}
