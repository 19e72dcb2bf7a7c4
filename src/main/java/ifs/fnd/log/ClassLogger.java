/*
 * Logger bound to one fixed level. The warning, info, trace and debug flags passed up are true for
 * each level index at or below it, and each implementation it creates is a ClassLoggerImpl with
 * the same level.
 */
package ifs.fnd.log;

import java.util.Set;

class ClassLogger extends StdLogger {

    final LogMgr.Level level;

    ClassLogger(ThreadLoggers loggers, String name, LogMgr.Level level) {
        super(loggers, null, name, level.index >= LogMgr.Level.WARNING.index, level.index >= LogMgr.Level.INFO.index,
              level.index >= LogMgr.Level.TRACE.index, level.index >= LogMgr.Level.DEBUG.index);
        this.level = level;
    }

    @Override
    protected LoggerImpl newLoggerImpl(String name, ThreadLoggers loggers, ThreadLoggers.ThreadLogger threadLogger,
            Set<LoggerImpl.RemovalDesc> removals) {
        return new ClassLoggerImpl(name, loggers, removals, level);
    }
}
