/*
 * Writes log records to the given PrintStream after its own level check and the configured filter.
 * setLevel stores the threshold in a local field, and publish compares against that field.
 */
package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;
import ifs.fnd.service.IfsShutdownHook;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class IfsConsoleHandler extends ConsoleHandler implements IfsHandler {

    private PrintStream printStream;
    private Level level;
    private String[] definition;

    IfsConsoleHandler(PrintStream printStream) {
        this.printStream = printStream;
    }

    @Override
    public void close() {
        IfsShutdownHook.startHooks();
        super.close();
    }

    @Override
    public void publish(LogRecord record) {
        // A SimpleFormatter is installed on first publish if none was set.
        if (Objects.isNull(getFormatter())) {
            setFormatter(new SimpleFormatter());
        }
        LoggerImpl.applyLevel(record);
        // Level compared here directly, bypassing the superclass level; then the filter applies.
        Filter filter = getFilter();
        // Example: with level INFO (800), a FINE record (500) is not printed.
        if (record.getLevel().intValue() >= level.intValue() && (filter == null || filter.isLoggable(record))) {
            printLog(record);
        }

    }

    private void printLog(LogRecord record) {
        try {
            String message = getFormatter().format(record);
            // The formatted text is encoded with the platform default charset and written straight
            // to the stream.
            printStream.write(message.getBytes());
        } catch (IOException e) {
            throw new FndRuntimeException("Error occurred while printing log", e);
        }
    }

    @Override
    public synchronized void setLevel(Level level) throws SecurityException {
        this.level = level;
    }

    @Override
    public void setDefinition(String[] def) {
        this.definition = def;
    }

    @Override
    public String[] getDefinition() {
        return definition;
    }
}
