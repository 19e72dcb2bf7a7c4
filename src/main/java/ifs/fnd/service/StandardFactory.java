/*
 * Factory that creates a new StandardBuffer or StandardBufferFormatter on every call, so callers
 * never share instances.
 */
package ifs.fnd.service;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatter;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;

public class StandardFactory implements Factory {
    /**
     * Read once when the class loads.
     */
    public static boolean DEBUG = Util.isDebugEnabled("ifs.fnd.service.StandardFactory");

    public Buffer getBuffer() {
        return new StandardBuffer();
    }

    public BufferFormatter getBufferFormatter() {
        return new StandardBufferFormatter();
    }
}
