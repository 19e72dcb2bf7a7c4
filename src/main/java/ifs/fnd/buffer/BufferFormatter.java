package ifs.fnd.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * The BufferFormatter interface defines basic practices that all buffer converters have in common. 
 * A BufferFormatter is used to convert between buffer and more basic representations of it.
 * </p>
 */
public interface BufferFormatter {
    
    /**
     * Parses the buffer.
     * @param buffer String describing the buffer contents
     * @param response buffer that will contain the parsed result   
     */   
    public void parse(String buffer, Buffer response) throws BufferFormatException, IOException;   
    
    /**
     * Parses the buffer, the source being a stream. 
     * @param stream the stream that provides the raw buffer to parse
     * @param response buffer that will contain the parsed result
     */      
    public void parse(InputStream stream, Buffer response) throws BufferFormatException, IOException;

    
    /**
     * Formats a buffer to a String.
     * @param buf Buffer to be formatted
     * @return String expression of the buffer
     */
    public String format(Buffer buf);

    /**
     * Formats a buffer to a stream.
     * @param buf Buffer to be formatted
     * @param os the stream to receive output
     */    
    public void format(Buffer buf, OutputStream os) throws IOException;

}
