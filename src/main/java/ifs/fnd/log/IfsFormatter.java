/*
 * Builds the parts of a log line: each helper appends one part of a record, such as timestamp,
 * thread id, level, logger name, tag, source class and method, or stack trace, to the caller's
 * StringBuilder. Subclasses put these parts in their own order. formatMessage returns the raw
 * message with its line endings changed.
 */
package ifs.fnd.log;

import ifs.fnd.service.IfsConstants;
import ifs.fnd.service.Util;
import ifs.fnd.util.Str;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

abstract class IfsFormatter extends Formatter {

    protected static final String NL = IfsConstants.LINE_SEPARATOR;

    private final SimpleDateFormat shortTimestampFormat;
    private final SimpleDateFormat longTimestampFormat;

    IfsFormatter() {
        // Both use the US locale; for example the short form prints a record time as
        // "13:05:02,007".
        shortTimestampFormat = new SimpleDateFormat("HH:mm:ss,SSS", Locale.US);
        longTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
    }

    protected void formatShortTimestamp(StringBuilder buf, LogRecord record) {
        buf.append(shortTimestampFormat.format(new Date(record.getMillis())));
    }

    protected void formatLongTimestamp(StringBuilder buf, LogRecord record) {
        buf.append(longTimestampFormat.format(new Date(record.getMillis())));
    }

    protected void formatSourceMethod(StringBuilder buf, LogRecord record) {
        formatSourceMethod(buf, record, true);
    }

    /**
     * Example: class "ifs.fnd.Foo", method "run:42", showPkg false gives "Foo.run(): "; with a
     * null class and logger "ifs.x" it gives "{ifs.x} run(): ". Nothing is appended when the
     * method name is null.
     */
    protected void formatSourceMethod(StringBuilder buf, LogRecord record, boolean showPkg) {
        String name = record.getLoggerName();
        String cls = record.getSourceClassName();
        String meth = record.getSourceMethodName();
        if (meth == null) {
            return;
        }
        // The ':' suffix is cut only when ':' is not the first character.
        int pos = meth.indexOf(':');
        if (pos > 0) {
            meth = meth.substring(0, pos);
        }
        if (cls != null) {
            if (!showPkg) {
                int ix = cls.lastIndexOf('.');
                // A class name that ends in '.' keeps its full text.
                if (ix >= 0 && ix < cls.length() - 1) {
                    cls = cls.substring(ix + 1);
                }
            }
            buf.append(cls);
        } else {
            buf.append('{').append(name).append('}');
        }
        if (meth != null) {
            buf.append(cls != null ? '.' : ' ').append(meth).append("()");
        }
        buf.append(": ");
    }

    protected void formatThrowable(StringBuilder buf, LogRecord record) {
        Throwable th = record.getThrown();
        if (th != null) {
            String stackTrace = Util.getStackTrace(th);
            buf.append(stackTrace);
        }
    }

    protected void formatThreadId(StringBuilder buf, LogRecord record) {
        // The thread id goes through Str.lpad with width 3.
        buf.append(Str.lpad(String.valueOf(record.getThreadID()), 3));
    }

    protected void formatLoggerName(StringBuilder buf, LogRecord record) {
        String name = record.getLoggerName();
        if (name == null) {
            return;
        }
        // Examples: "ifs.Classdebug.X" gives "[Classdebug]" and "ifs.sql" gives "[sql]"; "ifs."
        // itself and names without that prefix stay whole.
        if (name.length() > 4) { // > "ifs."
            if (name.startsWith("ifs.Classdebug.")) {
                name = "Classdebug";
            } else if (name.startsWith("ifs.")) {
                name = name.substring(4);
            }
        }
        buf.append('[').append(name).append(']');
    }

    protected void formatLoggerTag(StringBuilder buf, LogRecord record) {
        Tags tag = LoggerImpl.getTags(record);
        if (tag == null) {
            return;
        }
        String name = tag.getName();
        buf.append('{').append(name).append('}');
    }

    protected void formatLevel(StringBuilder buf, LogRecord record) {
        // Level text is written only when the record has a non-empty logger name; "???" stands in
        // when LoggerImpl gives no level.
        if (!Str.isEmpty(record.getLoggerName())) {
            String level = LoggerImpl.getLevel(record);
            buf.append(level != null ? level : "???");
        }
    }

    /**
     * Removes \r and replaces \n with the platform line separator.
     */
    @Override
    public String formatMessage(LogRecord record) {
        // Unlike Formatter.formatMessage, it substitutes no parameters and uses no resource
        // bundle; example: "a\r\nb" becomes "a", NL, "b". A null message returns null.
        String msg = record.getMessage();
        if (msg == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0, len = msg.length(); i < len; i++) {
            char ch = msg.charAt(i);
            switch (ch) {
            case '\n':
                buf.append(NL);
                break;
            case '\r':
                break;
            default:
                buf.append(ch);
            }
        }
        return buf.toString();
    }
}
