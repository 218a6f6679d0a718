/*
 * Holds one byte as both its unsigned value 0..255 and its signed Java byte value. It also
 * converts between Java byte arrays, UTF-8 strings and arrays of these objects. Converting back to
 * bytes always uses the signed value, so a round trip keeps each bit pattern.
 */
import java.io.UnsupportedEncodingException;

public class Unsigned_Byte {
    private int m_rawVal;
    private int m_origVal;

    /**
     * Only 0..255 is accepted and anything else throws IllegalArgumentException; 128..255 store
     * the signed value val-256, so 200 gives -56.
     */
    public Unsigned_Byte(int val) {
        if (val >= 0 && val <= 255) {
            m_rawVal = val;
            if (val >= 128) {
                m_origVal = val - 256;
            } else {
                m_origVal = val;
            }
        }

        else
            throw new IllegalArgumentException();

    }

    /**
     * A negative byte such as -56 is kept as the signed value, and masking gives the raw value
     * 200.
     */
    public Unsigned_Byte(byte val) {
        m_origVal = val;
        m_rawVal = val & 0xff;

    }

    public Unsigned_Byte(Unsigned_Byte val) {
        m_origVal = val.m_origVal;
        m_rawVal = val.m_rawVal;
    }

    public int getRaw() {
        return m_rawVal;
    }

    public int getOrig() {
        return m_origVal;
    }

    public static Unsigned_Byte[] getUnsignedByteArrFromByteArr(byte[] bytearr) {

        Unsigned_Byte[] res = new Unsigned_Byte[bytearr.length];
        for (int index = 0; index < bytearr.length; index++)
            res[index] = new Unsigned_Byte(bytearr[index]);

        return res;
    }

    public static byte[] getByteArrfromUnsignedByteArr(Unsigned_Byte[] val) {

        // Null or empty input throws here, while getUnsignedByteArrFromByteArr returns an empty
        // array for an empty input.
        if (val == null || val.length == 0)
            throw new IllegalArgumentException();

        byte[] bytearr = new byte[val.length];
        for (int index = 0; index < val.length; index++)
            bytearr[index] = (byte) val[index].getOrig();

        return bytearr;
    }

    /**
     * The string is encoded as UTF-8 first, so one non-ASCII character such as é yields two
     * elements.
     */
    public static Unsigned_Byte[] getByteArrFromStr(String val) throws IllegalArgumentException, UnsupportedEncodingException {
        if (val == null || val.length() == 0)
            throw new IllegalArgumentException();

        byte[] bytearr;
        bytearr = val.getBytes("UTF8");
        Unsigned_Byte[] res = new Unsigned_Byte[bytearr.length];
        for (int index = 0; index < bytearr.length; index++)
            res[index] = new Unsigned_Byte(bytearr[index]);

        return res;
    }

    public static String fromByteArrToStr(Unsigned_Byte[] val) throws IllegalArgumentException,
            UnsupportedEncodingException {

        if (val == null || val.length == 0)
            throw new IllegalArgumentException();

        byte[] bytearr = new byte[val.length];
        for (int index = 0; index < val.length; index++) {
            bytearr[index] = (byte) val[index].getOrig();
        }

        String result = new String(bytearr, "UTF8");
        return result;

    }

}
