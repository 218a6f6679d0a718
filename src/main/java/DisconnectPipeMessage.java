/*
 * Builds a disconnect request whose body is one int, waitForReply, padded by PaddedWriter.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public class DisconnectPipeMessage extends PipeMessage {
  	int waitForReply;
	
	DisconnectPipeMessage(int waitForReply) {
		this();
		this.waitForReply = waitForReply;
	}
	
	
	DisconnectPipeMessage() {
		messageType = DISCONNECT_RQ_MSG;
		messageLen = 0;
	}
	
	int writeMessage(DataOutputStream out) throws IOException  {
		PaddedWriter pw = new PaddedWriter(out);
		if (out != null) {
			// The length comes from a second call with null, which skips the header.
			messageLen = writeMessage(null);
			pw.writeInt(messageType);
			pw.writeInt(messageLen);
			CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "Sending DISCONNECT message");
		}
		
		pw.writeInt(waitForReply);
		
		pw.pad();
		
		return pw.length();
	}
}
