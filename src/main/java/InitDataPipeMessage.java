/*
 * Holds the gateway, proxy, credential and server-identity settings for the pipe's INIT_DATA
 * message and writes them as padded binary records through PaddedWriter. Each write method first
 * calls itself with a null stream to get the body length, then writes type, length and body to the
 * real stream. writeMessageEx sends a separate INIT_DATA_EX message that carries only the
 * split-tunnelling flag, read from the environment at construction.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InitDataPipeMessage extends PipeMessage {

    int gw_ip;
    String gw_name;
    int gw_port;
    int proxy_ip;
    int proxy_port;
    String server_cn;
    String username;
    String password;
    String server_fingerprint;
    boolean isAutomaticProxyReplacement;
    boolean isAllowOnlyPacketFromSws;

    InitDataPipeMessage(String gw_name, int gw_port, String proxy_name, int proxy_port, String server_cn, String username, String password, String server_fingerprint, boolean isAutomaticProxyReplacement) throws UnknownHostException {
        String allowOnlyPacketFromSws = "";
        messageType = INIT_DATA_MSG;
        messageLen = 0;

        // A gateway name that cannot be resolved throws UnknownHostException out of the
        // constructor. A bad proxy name, by contrast, only falls back to a direct connection.
        gw_ip = inetAddressToInt(InetAddress.getByName(gw_name));
        this.gw_name = gw_name;
        this.gw_port = gw_port;

        try {
            proxy_ip = proxy_name == null? 0 : inetAddressToInt(InetAddress.getByName(proxy_name));
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicMessaging, 2, 0, "Invalid Proxy received: " + proxy_name + ". Will try direct");
            proxy_ip = 0;
        }
        // The proxy port is forced to 0 whenever there is no proxy address, so the receiver sees
        // 0/0 for a direct connection.
        this.proxy_port = proxy_ip == 0 ? 0 : proxy_port;

        this.server_cn = server_cn;
        this.username = username;
        this.password = password;
        this.server_fingerprint = server_fingerprint;
        this.isAutomaticProxyReplacement = isAutomaticProxyReplacement;
        this.isAllowOnlyPacketFromSws = false;
        if (CpIs.isWindows())
        {            
            // Only whether the variable is non-empty matters: any non-empty value sets the flag,
            // and its content is only traced. On other platforms the flag stays false.
            allowOnlyPacketFromSws = CpIs.getEnvWin("ISW_SNX_SPLIT_TUNNELING");
            if (allowOnlyPacketFromSws.equals(""))
            {
                CpIs.tderror(CpIs.TdTopicMessaging, 2, 0, "ISW_SNX_SPLIT_TUNNELING env does not exist");
            }
            else
            {
                CpIs.tderror(CpIs.TdTopicMessaging, 2, 0, "ISW_SNX_SPLIT_TUNNELING = " + allowOnlyPacketFromSws);
                this.isAllowOnlyPacketFromSws = true;
            }
        }
    }

    int writeMessage(DataOutputStream out) throws IOException {
        PaddedWriter pw = new PaddedWriter(out);

        if (out != null) {
            // Null-stream pass: the header is skipped there, so the returned length covers only
            // the body fields.
            messageLen = writeMessage(null);
            pw.writeInt(messageType);
            pw.writeInt(messageLen);

            // The trace lists every field except the password.
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "Sending INIT_DATA message:");

            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tGateway IP: " + PipeMessage.intToInetAddress(gw_ip).getHostAddress());
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tGateway name: " + gw_name);
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tGateway port: " + gw_port);
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tProxy IP: " + PipeMessage.intToInetAddress(proxy_ip).getHostAddress());
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tProxy port: " + proxy_port);
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tServer CN: " + server_cn);
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tUser Name: " + username);
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tServer fingerprint: " + server_fingerprint);
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tAutomatic proxy replacement: " + isAutomaticProxyReplacement);
        }

        // Field order and the maximum lengths define the wire layout and must match the reader on
        // the other end of the pipe.
        pw.writeInt(gw_ip);
        pw.writeString(gw_name, MAX_GWNAME_LEN);
        pw.writeUnsignedShort(gw_port);
        pw.writeInt(proxy_ip);
        pw.writeUnsignedShort(proxy_port);
        pw.writeString(server_cn, MAX_CN_LEN);
        pw.writeString(username, MAX_USERNAME_LEN);
        pw.writeString(password, MAX_PASSWORD_LEN);
        pw.writeString(server_fingerprint, MAX_CERT_FINGERPRINT);
        pw.writeBool(isAutomaticProxyReplacement);
        pw.pad();

        return pw.length();
    }

    int writeMessageEx(DataOutputStream out) throws IOException {
        PaddedWriter pw = new PaddedWriter(out);

        if (out != null) {
            messageLen = writeMessageEx(null);
            // Uses its own message type instead of messageType, but stores its length in the
            // shared messageLen field.
            pw.writeInt(INIT_DATA_EX_MSG);
            pw.writeInt(messageLen);

            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "Sending INIT_DATA_EX message:");
            CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tAllow only packets from sws: " + isAllowOnlyPacketFromSws);
        }

        pw.writeBool(isAllowOnlyPacketFromSws);
        pw.pad();

        return pw.length();
    }
}
