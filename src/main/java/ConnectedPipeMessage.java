/*
 * A CONNECTED message is decoded from a stream through a PaddedReader. After the optional type and
 * length header it reads seven address ints and a DNS suffix, then either a list of subnet
 * net/mask pairs or, when the declared length exceeds what has been read so far, a list of
 * application names. Each field is logged as it is read. The method pads at the end and returns
 * the reader's length.
 */
import java.io.DataInputStream;
import java.io.IOException;

// CONNECTED pipe message
public class ConnectedPipeMessage extends PipeMessage {
	/**
	 * Each address is held as an int and converted with intToInetAddress only for logging.
	 */
	int ip;
	int dns1;
	int dns2;
	int wins1;
	int wins2;
	int peer_IP;
	int subnet;
	String dns_suffix;
	int encdom_subnet_count;
	public class encdom_subnet
	{
		int net;
		int mask;
	}
	encdom_subnet [] subnets = null;
	
	int applications_count;  // maximum is 30
	String[] applications = null; 

	/**
	 * The length stays 0 unless readMessage reads a header.
	 */
	ConnectedPipeMessage()
	{
		messageType = CONNECTED_MSG;
		messageLen  = 0;
	}

	int readMessage(DataInputStream in,boolean headerWasRead) throws IOException
	{
		PaddedReader pr = new PaddedReader(in);
		// When the caller has already consumed the header, messageLen keeps its current value, and
		// that value decides whether the application list is read below.
		if(headerWasRead == false)
		{
			messageType = pr.readInt();
			messageLen  = pr.readInt();
		}
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "Received CONNECTED message:");
		ip = pr.readInt();
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tOffice Mode IP: " + PipeMessage.intToInetAddress(ip).getHostAddress());
		dns1 = pr.readInt();
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tPrimary DNS IP: " + PipeMessage.intToInetAddress(dns1).getHostAddress());
		dns2 = pr.readInt();
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tSecondary DNS IP: " + PipeMessage.intToInetAddress(dns2).getHostAddress());
		wins1 = pr.readInt();
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tPrimary WINS IP: " + PipeMessage.intToInetAddress(wins1).getHostAddress());
		wins2 = pr.readInt();
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tSecondary WINS IP: " + PipeMessage.intToInetAddress(wins2).getHostAddress());
		peer_IP = pr.readInt();
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tPeer IP: " + PipeMessage.intToInetAddress(peer_IP).getHostAddress());
		subnet = pr.readInt();
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tSubnet: " + PipeMessage.intToInetAddress(subnet).getHostAddress());
		dns_suffix = pr.readString(MAX_DNS_SUFFIX);
		CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tDNS suffix: " + dns_suffix);
		
		encdom_subnet_count = pr.readInt();
		// The subnet and application branches are exclusive. A positive subnet count means no
		// application names are read.
		if(encdom_subnet_count > 0)
		{
			int announced_count = encdom_subnet_count;
			// Example: an announced count of 600 stores 512 pairs, and the loop below reads and
			// drops the other 88 so the next reads start after the list.
			if(encdom_subnet_count > 512) encdom_subnet_count = 512;
			CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "Got an enc domain - old client?");
			subnets = new encdom_subnet[encdom_subnet_count];
			for(int i = 0 ; i < encdom_subnet_count ; i++)
			{
				subnets[i] = new encdom_subnet();
				subnets[i].net = pr.readInt();
				subnets[i].mask = pr.readInt();
				CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tSubnet " + (i+1)  + ": " + intToInetAddress(subnets[i].net).getHostAddress() + 
				" mask: " + intToInetAddress(subnets[i].mask).getHostAddress());
			}
			for(int i = encdom_subnet_count ; i < announced_count ; i++)
			{
				pr.readInt(); // the entries past 512 are read and dropped
				pr.readInt();
			}
		}
		else if(messageLen > pr.length())
		{
		    // Skip two unused fields
		    pr.readInt();
		    pr.readInt();
		    
		    // Read applications count
		    applications_count = pr.readInt();
		    // The count is capped at MAX_POPAPPS_COUNT before the array is sized.
		    if(applications_count > MAX_POPAPPS_COUNT) applications_count = MAX_POPAPPS_COUNT;
		    CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tAppCount: " + applications_count );
		    applications = new String[applications_count];	    
		    
		    // Read all applications	    
		    for (int i = 0; i < applications_count; i++)
		    {
			applications[i] = pr.readString(MAX_POPAPPNAME_LEN); // Read application name
			CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "\tApp " + (i + 1) + ": " + applications[i]);
		    }	    
		    
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicMessaging, 4, 0, "No Applications ");
		}

		
		// The value returned is the reader's length after pad().
		pr.pad();
		return pr.length();
	}

}
