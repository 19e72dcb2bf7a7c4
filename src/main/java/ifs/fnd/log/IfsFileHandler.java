/*
 * File handler that writes UTF-8 unless told otherwise, flushes after each SEVERE record and keeps
 * a definition array.
 */
package ifs.fnd.log;

import ifs.fnd.service.IfsShutdownHook;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class IfsFileHandler extends FileHandler implements IfsHandler{

    private String[] definition;

    IfsFileHandler(String filename, int limit, int count) throws IOException {
        super(filename, limit, count);
        // UTF-8 is only the starting value; a later setEncoding, such as from DynamicFileHandler,
        // replaces it.
        setEncoding("UTF-8");
    }

    @Override
    public synchronized void publish(LogRecord record) {
        LoggerImpl.applyLevel(record);
        super.publish(record);
        // This is an identity comparison, so only the SEVERE constant itself leads to the flush.
        if (record.getLevel() == Level.SEVERE) {
            // Flush important records to disk immediately
            super.flush();
        }
    }

    @Override
    public void close() {
        IfsShutdownHook.startHooks();
        super.close();
    }

    @Override
    public void setDefinition(String[] def) {
        this.definition = def;
    }

    @Override
    public String[] getDefinition() {
        return this.definition;
    }
}
