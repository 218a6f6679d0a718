import java.io.DataOutputStream;
import java.io.IOException;

public class ReauthPipeMessage extends PipeMessage {
	String password;
	ReauthPipeMessage(String password) {
		messageType = 4374;
		messageLen = 0;
		this.password = password;
	}
	
    @Override
    int writeMessage(DataOutputStream out) throws IOException {
        PaddedWriter pw = new PaddedWriter(out);
        if (out != null) {
            messageLen = writeMessage(null);
            pw.writeInt(messageType);
            pw.writeInt(messageLen);
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "Sending REAUTH message");
        }
        pw.writeString(password, 128);
        pw.pad();
        
        return pw.length();
    }	
}
