/*
 * Reads fields from a DataInputStream and counts the bytes it consumes in offset, so that each int
 * can first be aligned to a 4-byte boundary by skipping bytes. It uses the same layout and the
 * same architecture test as PaddedWriter, and the message classes read their headers and bodies
 * through it.
 */
import java.io.DataInputStream;
import java.io.IOException;

class PaddedReader
{
    int offset = 0;
    DataInputStream in = null;
    
    PaddedReader(DataInputStream in)
    {
        this.in = in;
    }
    
    protected void padTo(int pad) throws IOException
    {
        // Example: offset 6 with pad 4 gives rem 2, so two bytes are skipped and offset becomes 8.
        int rem = offset % pad;

        if (rem > 0)
        {
            for (int i=0; i<pad-rem; i++)
                in.readUnsignedByte();
            
            offset += pad - rem;
        }
    }

    public void pad() throws IOException
    {
        padTo(4);
    }
    
    public int readInt() throws IOException
    {
        padTo(4);
        
        int value = 0; 

        // Bytes arrive least significant first, except on a Mac that is neither i386 nor x86_64,
        // where the stream's big-endian readInt is used instead.
        if ((! CpIs.isMac()) || CpIs.isI386Architecture() || PaddedWriter.isX86_64Bit())
        {
            for (int i=0; i<4; i++)
                value |= (in.readUnsignedByte()<<i*8);
        }
        else
        {
            value = in.readInt();
        }
        offset += 4;
        
        return value;
    }

    public String readString(int len) throws IOException
    {
        byte[] buf = new byte[len];
        in.readFully(buf, 0, len);
        offset += len;
        
        String str = new String(buf);
        // Text stops at the first NUL byte, so the zero fill of a fixed-width field is dropped.
        int end = str.indexOf(0);
        return end < 0 ? str : str.substring(0, end);
    }

    public boolean readBool() throws IOException
    {
        padTo(1);
        boolean value = in.readBoolean();
        offset++;
        
        return value;
    }

    public int length()
    {
        return offset;
    }
}
