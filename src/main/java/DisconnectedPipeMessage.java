/*
 * Reads a disconnect notice: an int length, an int error code, then a string of that length. The
 * header is read here only if the caller has not already read it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class DisconnectedPipeMessage extends PipeMessage {
	int size;
	int err;
	String message;
	
	DisconnectedPipeMessage() {
		messageType = DISCONNECTED_RP_MSG;
		messageLen = 0;
	}
	
	int readMessage(DataInputStream in, boolean headerWasRead) throws IOException {
		
		PaddedReader pr = new PaddedReader(in);
		
		if (!headerWasRead) {
			messageType = pr.readInt();
			messageLen = pr.readInt();
		}
		size = pr.readInt();
		
		err = pr.readInt();
		
		message = pr.readString(size);
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "Received DISCONNECTED message, Error " + err + ": " + message);
		
		return pr.length();
	}
}
