/*
 * Builds the reply that carries the proxy user name and password. It writes two unsigned-short
 * lengths, then zero-filled fields fixed at 256 and 128 bytes.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxyCredsRepPipeMessage extends PipeMessage
{
    int userNameLen = 0;
    int passwordLen = 0;
    String userName;
    String password;
    
    ProxyCredsRepPipeMessage(String userName, String password)
    {
        this();
        
        this.userName = userName;
        if (userName != null)
            userNameLen = userName.length();
        this.password = password;
        if (password != null)
            passwordLen = password.length();
    }

    ProxyCredsRepPipeMessage()
    {
        messageType = PROXY_CREDS_RP_MSG;
        messageLen = 0;
    }

    int writeMessage(DataOutputStream out) throws IOException
    {
        PaddedWriter pw = new PaddedWriter(out);

        // callculate the msg length by writting to /dev/null stream
        if (out != null)
        {
            // Writing to a null stream only counts bytes and skips this header block, so
            // messageLen is the body size: 2 + 2 + 256 + 128 = 388, already a multiple of 4. The
            // real call then returns 396, which includes the 8-byte header.
            messageLen = writeMessage(null);
            
            pw.writeInt(messageType);
            pw.writeInt(messageLen);
            CpIs.tderror(CpIs.TdTopicMessaging,4,0,"Sending PROXY_CREDS_REP message");
        }
        
        pw.writeUnsignedShort(userNameLen);
        pw.writeUnsignedShort(passwordLen);
        pw.writeString(userName, MAX_USERNAME_LEN);
        pw.writeString(password, MAX_PASSWORD_LEN);
        
        pw.pad();
        
        return pw.length();
    }

}
