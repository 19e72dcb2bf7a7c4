package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;
import ifs.fnd.util.Str;

import java.util.logging.LogRecord;

/**
 * Accepts one argument, a class name pattern, and an optional second, a method name pattern.
 */
public class ClassFilter extends IfsFilter {

    /** Class name pattern. */
    private String clsName;

    /** Method name pattern, or null if any method is accepted. */
    private String method = null;

    @Override
    protected void init() {
        int argCnt = getArgumentCount();

        // Zero or more than two arguments are rejected at configuration time.
        if (argCnt == 0 || argCnt > 2) {
            throw new FndRuntimeException("CLSFILTERARGNOERR: Invalid number of arguments for Class Filter: &1", String.valueOf(argCnt));
        }
        this.clsName = getArgument(0);
        if (argCnt == 2)
            this.method = getArgument(1);
    }

    @Override
    protected boolean isRecLoggable(LogRecord record) {
        if (record == null) {
            return false;
        }
        String currCls = record.getSourceClassName();
        // A record with no source class never matches.
        if (!like(currCls, clsName)) {
            return false;
        } else if (method == null) {
            return true;
        }
        // The record's method name, without its ":line" part, is matched against the configured
        // method pattern.
        String meth = record.getSourceMethodName();
        int pos = meth == null ? -1 : meth.indexOf(':');
        return like(pos > 0 ? meth.substring(0, pos) : meth, method);
    }

    private boolean like(String value, String pattern) {
        return (value == null || pattern == null) ? false : Str.like(value, pattern);
    }

}
