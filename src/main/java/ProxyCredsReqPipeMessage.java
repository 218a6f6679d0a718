/*
 * Parses the request that says which proxy credentials are needed, sent as two one-byte flags
 * after the header.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ProxyCredsReqPipeMessage extends PipeMessage
{
    boolean needUserName;
    boolean needPassword;

    ProxyCredsReqPipeMessage()
    {
        messageType = PROXY_CREDS_RQ_MSG;
        messageLen = 0;
    }
    
    int readMessage(DataInputStream in, boolean headerWasRead) throws IOException
    {
        PaddedReader pr = new PaddedReader(in);
        
        // A caller that already consumed the header with PipeMessage.readMessage passes true. Only
        // the two flag bytes are then read, so the method returns 2 instead of 10.
        if (! headerWasRead)
        {
            messageType = pr.readInt();
            messageLen  = pr.readInt();
        }
        
        needUserName = pr.readBool();
        needPassword = pr.readBool();

        CpIs.tderror(CpIs.TdTopicMessaging,4,0,"Received PROXY_CREDS_REQ message");

        return pr.length();
    }

}
