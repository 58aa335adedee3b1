/*
 * Turns command strings into a reversible scrambled form and back, with the same in-memory cache
 * pattern in both directions. Encode XORs every character with a fixed key and then reverses the
 * string, and Decode performs the same two steps in the opposite order.
 */
package talvodor.Communication;

import java.util.Hashtable;

/**
 * String encryption class
 */
class Crypter {

    /**
     * Pre-encryption preKey value
     */
    private static final int __PreKey = 5;

    /**
     * Encoded results keyed by their plain input; Decode keeps its own map, so encoding a string
     * does not fill the decode cache.
     */
    private static final Hashtable<String, String> __EncryptedCommandMap = new Hashtable<String, String>();

    private static final Hashtable<String, String> __DecryptedCommandMap = new Hashtable<String, String>();

    /**
     * Encrypts a string
     *
     * @param text String to encrypt
     * @return Encrypted string
     */
    static String Encode(String text) {
        if (text == null)
            throw new IllegalArgumentException("text");

        String result = __EncryptedCommandMap.get(text);
        if (result != null)
            return result;


        StringBuffer resultSb = new StringBuffer(text);

        for (int i = 0; i < resultSb.length(); i++) {
            // XOR with 5 is its own inverse, so Decode restores each character; for example "AB"
            // becomes "DG", then "GD" after reversal.
            char c = (char) (resultSb.charAt(i) ^ __PreKey);
            resultSb.setCharAt(i, c);
        }

        resultSb = resultSb.reverse();

        result = resultSb.toString();

        __EncryptedCommandMap.put(text, result);

        return result;
    }

    /**
     * Decodes a string
     *
     * @param text String to decode
     * @return Decoded string
     */
    static String Decode(String text) {
        if (text == null)
            throw new IllegalArgumentException("text");

        String result = __DecryptedCommandMap.get(text);
        if (result != null)
            return result;

        StringBuffer resultSb = new StringBuffer(text);

        // The XOR acts on each character alone, so reversing before or after it gives the same
        // result.
        resultSb = resultSb.reverse();

        for (int i = 0; i < resultSb.length(); i++) {
            char c = (char) (resultSb.charAt(i) ^ __PreKey);
            resultSb.setCharAt(i, c);
        }

        result = resultSb.toString();

        __DecryptedCommandMap.put(text, result);

        return result;
    }

}
