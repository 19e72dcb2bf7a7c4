/*
 * Base for configurable log filters. init stores the arguments and the exclude flag, then calls
 * the subclass hook. isLoggable returns isRecExcluded in exclude mode and isRecLoggable otherwise.
 */
package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public abstract class IfsFilter implements Filter {

    private String[] args;
    private boolean exclude;

    /**
     * The arguments are stored before the hook runs, because a subclass init reads them through
     * getArgument.
     */
    final void init(String[] args, boolean exclude) {
        this.args = args;
        this.exclude = exclude;
        init();
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        return exclude ? isRecExcluded(record) : isRecLoggable(record);
    }

    protected void init() {
    }

    protected abstract boolean isRecLoggable(LogRecord record);

    /**
     * By default, exclusion is the exact inverse of isRecLoggable.
     */
    protected boolean isRecExcluded(LogRecord record) {
        return !isRecLoggable(record);
    }

    protected final int getArgumentCount() {
        // A filter defined without arguments gets null args.
        return args == null ? 0 : args.length;
    }

    protected final String getArgument(int index) {
        // The index must lie in 0 to count minus 1; otherwise an FndRuntimeException names it.
        if (index < 0 || index >= args.length) {
            throw new FndRuntimeException("IFSFILTERARGSIX: Invalid argument index: &1", String.valueOf(index));
        }
        return args[index];
    }

    protected final boolean excludeRecords() {
        return exclude;
    }

}
