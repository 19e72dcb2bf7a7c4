package ifs.fnd.buffer;

import ifs.fnd.service.FndException;

import java.io.UnsupportedEncodingException;

/**
 * Serious exceptions have occured during parse of buffer
 *
 */
public class BufferFormatException extends FndException {

    /**
     * Create an exception with given message
     */
    public BufferFormatException(String msg) {
        super(msg);
    }

    /**
     * Package-private; wraps a character-encoding failure as a format error.
     */
    BufferFormatException(UnsupportedEncodingException e) {
        super(e);
    }

    /**
     * Exception identifying end of stream
     */
    public static class EndOfStreamException extends BufferFormatException {
        /**
         * A distinct subclass lets callers catch end of stream separately from other format
         * errors.
         */
        public EndOfStreamException(String msg) {
            super(msg);
        }
    }
}
