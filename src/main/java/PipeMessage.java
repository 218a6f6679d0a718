/*
 * Defines the message codes and fixed field widths of a pipe protocol, and reads or writes the
 * common header through PaddedWriter or PaddedReader. The header is the message type, then the
 * message length, each a 4-byte int. Subclasses follow the header with their own body fields,
 * sized by the MAX constants. Two static helpers convert between an IPv4 address and an int that
 * holds its four bytes, with the first octet in the high bits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class PipeMessage
{
    static final int MAX_DNS_SUFFIX  = 256;
    static final int MAX_USERNAME_LEN = 256;
    static final int MAX_PASSWORD_LEN = 128;
    static final int MAX_GWNAME_LEN  = 64;
    static final int MAX_CN_LEN = 256;
    static final int MAX_CERT_FINGERPRINT = 256;
    static final int MAX_BUF = 256;
    static final int MAX_POPAPPNAME_LEN = 256;
    static final int MAX_POPAPPS_COUNT = 30;
    
    static final int HELLO_RQ_MSG = 0x1112;
    static final int INIT_DATA_MSG = 0x1113;
    static final int DISCONNECT_RQ_MSG = 0x1114;
    static final int PROXY_CREDS_RP_MSG = 0x1115;
    static final int REAUTH_RQ_MSG = 0x1116;
    static final int INIT_DATA_EX_MSG = 0x1117;

    static final int HELLP_RP                = 0x2223;
    static final int DISCONNECTED_RP_MSG     = 0x2224;
    static final int CONNECTED_MSG           = 0x2225;
    static final int PROXY_CREDS_RQ_MSG      = 0x2226;
    
    int messageType = 0x2222;   // one of the message type constants above
    int messageLen = 0;         // length of the whole message

    int writeMessage(DataOutputStream out) throws IOException
    {
        PaddedWriter pw = new PaddedWriter(out);
        
        pw.writeInt(messageType);
        pw.writeInt(messageLen);
        // After two ints offset is 8, so this pad adds nothing and the method returns 8.
        pw.pad();
        
        return pw.length();
    }

    int readMessage(DataInputStream in) throws IOException
    {
        PaddedReader pr = new PaddedReader(in);
        
        messageType = pr.readInt();
        messageLen  = pr.readInt();
        pr.pad();
        
        return pr.length();
    }
    
    static InetAddress intToInetAddress(int ip) throws UnknownHostException
    {
        // Each pass puts the low byte into the next slot from the end, so 0x0A000001 becomes 10,
        // 0, 0, 1 and the string 10.0.0.1.
        int[] buf = new int[4];
        for (int i=0; i<4; i++)
        {
            buf[4 - i - 1] = ip & 0xFF;
            ip >>>= 8;
        }

        String ipStr  = String.valueOf(buf[0]) + "." +
                        String.valueOf(buf[1]) + "." +
                        String.valueOf(buf[2]) + "." +
                        String.valueOf(buf[3]);

        return InetAddress.getByName(ipStr);
    }

    static int inetAddressToInt(InetAddress ip) throws UnknownHostException
    {
        byte[] buf = ip.getAddress();
        int value = 0; 

        // This is the inverse of intToInetAddress: the first address byte lands in bits 24 to 31,
        // and only four bytes are read.
        for (int i=0; i<4; i++)
            value |= ((int)buf[4 - i - 1] & 0xff)<<i*8;
        
        return value;
    }
}
