/*
 * Builds a re-authentication request that carries a password. writeMessage first calls itself with
 * a null stream to measure the body length, then writes the type, the length and the padded
 * password; given null, it only returns that length.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public class ReauthPipeMessage extends PipeMessage {
	String password;
	ReauthPipeMessage(String password) {
		messageType = REAUTH_RQ_MSG;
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
        pw.writeString(password, MAX_PASSWORD_LEN);
        pw.pad();
        
        return pw.length();
    }	
}
