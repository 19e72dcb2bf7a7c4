/*
 * Declares a source of Buffer objects and their BufferFormatter.
 */
package ifs.fnd.service;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatter;

public interface Factory {
    public Buffer          getBuffer();
    public BufferFormatter getBufferFormatter();
}
