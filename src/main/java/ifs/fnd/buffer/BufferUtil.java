package ifs.fnd.buffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility methods for buffer I/O to/from persistence.
 * This is the internals of the serialized formats.
 */
public class BufferUtil {
    
    /**
     * Each prefix character carries 6 value bits. These limits are the largest values (exclusive)
     * that fit in 1 to 5 characters; for example, 1 << 12 = 4096 is the first value needing 3
     * characters.
     */
    private static final int BYTE1_MAX = (1 << 6);
    private static final int BYTE2_MAX = (1 << 12);
    private static final int BYTE3_MAX = (1 << 18);
    private static final int BYTE4_MAX = (1 << 24);
    private static final int BYTE5_MAX = (1 << 30);

    /** Length prefixed text value */
    public static final String LENGTH_PREFIXED_TEXT = "LPT";
    /** Length prefixed alphanumeric value */
    public static final String LENGTH_PREFIXED_ALPHA = "LPA";

    
    /**
     * Writes a length prefix to a Writer.
     * @param w the writer to write to
     * @param val the value to write
     * @return the number of bytes written
     */
    public static int writeLengthPrefix(Writer w, int val) throws IOException {
        // Every character except the last has bit 0x40 set, and the last has it clear; readers
        // stop at the first character without 0x40. For example, 100 is written as 0x41 (100>>>6 =
        // 1, plus 0x40) then 0x24 (100 & 0x3F = 36). It reads back as 1*64 + 36 = 100.
        if (val < BYTE1_MAX) {
            w.write((byte)(val & 0x3F));
            return 1;
        }
        else if (val < BYTE2_MAX) {
            w.write((byte)(((val >>> 6) | 0x40) & 0x7F));
            w.write((byte)(val & 0x3F));
            return 2;
        }
        else if (val < BYTE3_MAX) {
            w.write((byte)(((val >>> 12) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 6) | 0x40) & 0x7F));
            w.write((byte)(val & 0x3F));
            return 3;
        }
        else if (val < BYTE4_MAX) {
            w.write((byte)(((val >>> 18) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 12) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 6) | 0x40) & 0x7F));
            w.write((byte)(val & 0x3F));
            return 4;
        }
        else if (val < BYTE5_MAX) {
            w.write((byte)(((val >>> 24) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 18) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 12) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 6) | 0x40) & 0x7F));
            w.write((byte)(val & 0x3F));
            return 5;
        }
        else {            
            // Values at or above 2^30 need a sixth character holding the top bits.
            w.write((byte)(((val >>> 30) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 24) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 18) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 12) | 0x40) & 0x7F));
            w.write((byte)(((val >>> 6) | 0x40) & 0x7F));
            w.write((byte)(val & 0x3F));                    
            return 6;
        }
    }        
    
    
    /**
     * Writes a length prefix to a byte array.
     * @param b the byte array to write into
     * @param offset offset into the byte array
     * @param val the value to write
     * @return the number of bytes written
     */
    public static int writeLengthPrefix(byte[] b, int offset, int val) {
        // The caller must leave room at offset. getPrefixSize gives the number of bytes this will
        // write.
        if (val < BYTE1_MAX) {
            b[offset] = (byte)(val & 0x3F);
            return 1;
        }
        else if (val < BYTE2_MAX) {
            b[offset] = (byte)(((val >>> 6) | 0x40) & 0x7F);
            b[offset+1] = (byte)(val & 0x3F);
            return 2;
        }
        else if (val < BYTE3_MAX) {
            b[offset] = (byte)(((val >>> 12) | 0x40) & 0x7F);
            b[offset+1] = (byte)(((val >>> 6) | 0x40) & 0x7F);
            b[offset+2] = (byte)(val & 0x3F);
            return 3;
        }
        else if (val < BYTE4_MAX) {
            b[offset] = (byte)(((val >>> 18) | 0x40) & 0x7F);
            b[offset+1] = (byte)(((val >>> 12) | 0x40) & 0x7F);
            b[offset+2] = (byte)(((val >>> 6) | 0x40) & 0x7F);
            b[offset+3] = (byte)(val & 0x3F);
            return 4;
        }
        else if (val < BYTE5_MAX) {
            b[offset] = (byte)(((val >>> 24) | 0x40) & 0x7F);
            b[offset+1] = (byte)(((val >>> 18) | 0x40) & 0x7F);
            b[offset+2] = (byte)(((val >>> 12) | 0x40) & 0x7F);
            b[offset+3] = (byte)(((val >>> 6) | 0x40) & 0x7F);
            b[offset+4] = (byte)(val & 0x3F);
            return 5;
        }
        else {            
            b[offset] = (byte)(((val >>> 30) | 0x40) & 0x7F);
            b[offset+1] = (byte)(((val >>> 24) | 0x40) & 0x7F);
            b[offset+2] = (byte)(((val >>> 18) | 0x40) & 0x7F);
            b[offset+3] = (byte)(((val >>> 12) | 0x40) & 0x7F);
            b[offset+4] = (byte)(((val >>> 6) | 0x40) & 0x7F);
            b[offset+5] = (byte)(val & 0x3F);                    
            return 6;
        }
    }


    /**
     * Writes a length prefix to an AutoString.
     * @param as the AutoString to write into
     * @param val the value to write
     * @return the number of (ASCII) characters written
     */
    public static int writeLengthPrefix(AutoString as, int val) {
        // Writes the same character values as the byte and Writer versions, so any of the three
        // encodings reads back with readLengthPrefix.
        if (val < BYTE1_MAX) {
            as.append((char)(val & 0x3F));
            return 1;
        }
        else if (val < BYTE2_MAX) {
            as.append((char)(((val >>> 6) | 0x40) & 0x7F));
            as.append((char)(val & 0x3F));
            return 2;
        }
        else if (val < BYTE3_MAX) {
            as.append((char)(((val >>> 12) | 0x40) & 0x7F));
            as.append((char)(((val >>> 6) | 0x40) & 0x7F));
            as.append((char)(val & 0x3F));
            return 3;
        }
        else if (val < BYTE4_MAX) {
            as.append((char)(((val >>> 18) | 0x40) & 0x7F));
            as.append((char)(((val >>> 12) | 0x40) & 0x7F));
            as.append((char)(((val >>> 6) | 0x40) & 0x7F));
            as.append((char)(val & 0x3F));
            return 4;
        }
        else if (val < BYTE5_MAX) {
            as.append((char)(((val >>> 24) | 0x40) & 0x7F));
            as.append((char)(((val >>> 18) | 0x40) & 0x7F));
            as.append((char)(((val >>> 12) | 0x40) & 0x7F));
            as.append((char)(((val >>> 6) | 0x40) & 0x7F));
            as.append((char)(val & 0x3F));
            return 5;
        }
        else {
            as.append((char)(((val >>> 30) | 0x40) & 0x7F));
            as.append((char)(((val >>> 24) | 0x40) & 0x7F));
            as.append((char)(((val >>> 18) | 0x40) & 0x7F));
            as.append((char)(((val >>> 12) | 0x40) & 0x7F));
            as.append((char)(((val >>> 6) | 0x40) & 0x7F));
            as.append((char)(val & 0x3F));
            return 6;
        }
    }


    /**
     * Reads a length prefix from a Reader.
     * @param r the reader to read from
     * @return the read value
     */
    public static int readLengthPrefix(Reader r) throws IOException {
        int b;
        int val = 0;
        
        // Shifts in 6 bits for each character with 0x40 set, then adds the final character's bits
        // after the loop. The end of the stream inside a prefix is an error.
        for(b=r.read();b>=0 && (b & 0x40)==0x40;b=r.read()) {
            val <<= 6;
            val +=(b & 0x3F);
        }
        if (b < 0)
            throw new EOFException("End of stream in a length prefix");
        val <<= 6;
        val +=(b & 0x3F);
        return val;
    }

    
    /**
     * Reads a length prefix from the start of a byte array.
     * @param b the byte array to read from
     * @return the read value
     */
    public static int readLengthPrefix(byte[] b)
    {
        return readLengthPrefix(b,0);
    }
    
    
    /**
     * Reads a length prefix from a byte array.
     * @param b the byte array to read from
     * @param i offset into the byte array
     * @return the read value
     */
    public static int readLengthPrefix(byte[] b, int i) {
        byte bb;
        int val = 0;
        
        // Reads past the array end, throwing ArrayIndexOutOfBoundsException, if no character
        // without 0x40 appears before the end.
        for(bb = b[i];(bb & 0x40)==0x40;bb = b[++i]) {
            val <<= 6;
            val +=(bb & 0x3F);
        }
        val <<= 6;
        val +=(bb & 0x3F);
        return val;
    }
        
    
    /**
     * Returns the number of characters needed for the length prefix of the given value.
     */
    public static int getPrefixSize(int val)
    {        
        // The thresholds must match the branches of writeLengthPrefix, or size estimates and
        // written bytes will disagree.
        if (val < BYTE1_MAX)
        {
            return 1;
        } 
        else if (val < BYTE2_MAX)
        {
            return 2;
        } 
        else if (val < BYTE3_MAX)
        {
            return 3;
        } 
        else if (val < BYTE4_MAX)
        {
            return 4;
        } 
        else if (val < BYTE5_MAX)
        {
            return 5;
        } 
        else
        {
            return 6;
        }     
    }    
}
