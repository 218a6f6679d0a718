/**
 * Standard Base64 decoding of the secure arguments.
 */
public class Base64 {

    /**
     * @throws IllegalArgumentException when the text is not valid Base64
     */
    public static byte[] decodeByteArray(char[] data) {
        return java.util.Base64.getDecoder().decode(new String(data));
    }
}
