/*
 * Logger implementation named with an "ifs.Classdebug." prefix. It accepts a level whose index is
 * at or below its fixed level, always passes the client and server logger checks, and never spools
 * records.
 */
package ifs.fnd.log;

import java.util.Set;

class ClassLoggerImpl extends LoggerImpl {

    private final LogMgr.Level level;

    ClassLoggerImpl(String name, ThreadLoggers loggers, Set<RemovalDesc> removals, LogMgr.Level level) {
        super("ifs.Classdebug." + name, loggers, null, removals);
        this.level = level;
    }

    @Override
    protected boolean checkLevel(LogMgr.Level level) {
        return level.index <= this.level.index;
    }

    @Override
    protected boolean checkClientLogger(LogMgr.Level level) {
        return true;
    }

    @Override
    protected boolean checkServerLogger(LogMgr.Level level) {
        return true;
    }

    @Override
    protected boolean checkSpoolRecord() {
        return false;
    }
}
