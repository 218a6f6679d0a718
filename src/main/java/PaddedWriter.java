/*
 * Writes fields with the alignment and byte order that PaddedReader expects and counts the bytes
 * written in offset. A null stream turns every write into counting only, so a message can measure
 * its own length by writing to null first. ProxyCredsRepPipeMessage does this before it sends its
 * header.
 */
import java.io.DataOutputStream;
import java.io.IOException;

class PaddedWriter
{
    int offset = 0;
    DataOutputStream out = null;
    
    PaddedWriter(DataOutputStream out)
    {
        this.out = out;
    }
    
    protected void padTo(int pad) throws IOException
    {
        // Zero bytes fill up to the next multiple of pad. offset advances even when out is null,
        // so a measured length matches the real write.
        int rem = offset % pad;

        if (rem > 0)
        {
            for (int i=0; i<pad-rem; i++)
                if (out != null)
                    out.writeByte(0);
            
            offset += pad - rem;
        }
    }

    public void pad() throws IOException
    {
        padTo(4);
    }
    
    public void writeUnsignedShort(int value) throws IOException
    {
        padTo(2);

        // Bytes go least significant first unless on a Mac that is neither i386 nor x86_64, so
        // 0x1234 is written as 34 then 12.
        if ((! CpIs.isMac()) || CpIs.isI386Architecture() || isX86_64Bit())
        {
            if (out != null)
                out.writeByte(value & 0xff);
            value >>>= 8;

            if (out != null)
                out.writeByte(value & 0xff);
        }
        else
        {
            if (out != null)
                out.writeShort(value);
        }
        offset += 2;
    }

    public void writeInt(int value) throws IOException
    {
        padTo(4);

        if ((! CpIs.isMac()) || CpIs.isI386Architecture() || isX86_64Bit())
        {
            for (int i=0; i<4; i++)
            {
                if (out != null)
                    out.writeByte(value & 0xff);
                value >>>= 8;
            }
        }
        else
        {
            if (out != null)
                out.writeInt(value);
        }
        offset += 4;
    }

    public void writeString(String value, int len) throws IOException
    {
        // The field always takes len bytes: the bytes of value, then zeros from this new array, so
        // "bob" in a 256-byte field is 3 bytes plus 253 zeros.
        byte[] buf = new byte[len];

        if (out != null)
        {
            out.write(value.getBytes(), 0, value.length());
            out.write(buf, 0, len - value.length());
        }
        
        offset += len;
    }

    public void writeBool(boolean value) throws IOException
    {
        // No alignment is applied, so consecutive booleans occupy consecutive single bytes.
        if (out != null)
            out.writeBoolean(value);
        offset++;
    }

    public int length()
    {
        return offset;
    }

    public static boolean isX86_64Bit()
    {
        return new Boolean(System.getProperty("os.arch").startsWith("x86_64")).booleanValue();
    }
}
