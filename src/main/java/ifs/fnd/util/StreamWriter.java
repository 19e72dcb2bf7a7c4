package ifs.fnd.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
   Use this class for text output to streams.
   It does conversion to UTF-8 and buffers the output.
 */
public class StreamWriter {

    /**
     * Every method writes through this buffer, so nothing reaches the stream until flush or close.
     */
    BufferedWriter writer;


    /**
       Creates a new instance of StreamWriter.
       The output stream will by default be converted to
       UTF-8 and be buffered.
     */
    public StreamWriter(OutputStream output) throws IOException {
        try {
            // "UTF8" is the Java name for UTF-8, which every platform must support.
            writer = new BufferedWriter(new OutputStreamWriter(output, "UTF8"));
        }
        catch (UnsupportedEncodingException x) {
            // should never happen with a correct VM implementation!
            throw new IOException("UnsupportedEncodingException while creating StreamWriter", x);
        }
    }


    /**
       Closes and frees the underlying output stream.
     */
    public void close() throws IOException {
        // Flushes first, then closes the wrapped OutputStream as well.
        writer.close();
    }


    /**
       Flushes the buffer and the underlying output stream.
     */
    public void flush() throws IOException {
        writer.flush();
    }


    /**
       Prints string to the output stream.
     */
    public void print(String str) throws IOException {
        writer.write(str, 0, str.length());
    }


    /**
       Writes the string to the stream with a line separator.
       The line separator is defined by the
       <code>line.separator</code> system property.
     */
    public void println(String str) throws IOException {
        writer.write(str, 0, str.length());
        writer.newLine();
    }


    /**
       Writes a line separator to the stream.
       The line separator is defined by the
       <code>line.separator</code> system property.
     */
    public void println() throws IOException {
        writer.newLine();
    }
}
