/*
 * Formats one console line per record: thread id, level, logger name and tag, source class and
 * method, then the message, a line separator and any stack trace. showPkg decides whether the
 * class name keeps its package prefix.
 */
package ifs.fnd.log;

import java.util.logging.LogRecord;

class ConsoleFormatter extends IfsFormatter {

    private final boolean showPkg;

    ConsoleFormatter(boolean showPkg) {
        this.showPkg = showPkg;
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder buf = new StringBuilder();

        formatThreadId(buf, record); //Thread id
        buf.append(' ');
        formatLevel(buf, record); //Level
        buf.append(' ');
        formatLoggerName(buf, record); //LoggerName
        formatLoggerTag(buf, record); //Tag
        buf.append(' ');
        formatSourceMethod(buf, record, showPkg); //Class, Method
        buf.append(formatMessage(record)).append(NL); //Message
        formatThrowable(buf, record); //Exception
        return buf.toString();
    }
}
