package ifs.fnd.log;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Logger provides operations to log different levels and categories.
 * Logging operations will only be performed if the level for the current category is high enough.
 * (For example error logs are always available, while debug logs aren't.)
 * All log levels support an optional Throwable exception and message similar to java.util.logging.Logger.
 */ 
public abstract class Logger {
   
    /**
     * Logging of warnings is enabled for this instance
     */
    public final boolean warning;
    
     /**
     * Logging of information is enabled for this instance
     */
    public final boolean info;
    
     /**
     * Logging of tracing is enabled for this instance
     */
    public final boolean trace;
    
     /**
     * Logging of debugs is enabled for this instance
     */
    public final boolean debug;
   
    /**
     * The name of the Logger which controls the output.
     */
    public final String name;
    
    /**
     * Tags attached to this logger instance. Null means no tags; the field is never left holding
     * an empty set by removeTag.
     */
    private Tags tags = null;
    
    /**
     * Each flag is normally implied by the next more verbose one, but the constructor does not
     * check this.
     */
    protected Logger(String name, boolean warning, boolean info, boolean trace, boolean debug) {
        this.name = name;
        this.warning = warning;
        this.info = info;
        this.trace = trace;
        this.debug = debug;
    }
    
    
    /**
     *  
     * Write error log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public abstract void error(Throwable t, Tags tag, String message, Object... params);
    
    /**
     *  
     * Write error log message. The message will be logged together with a calculated formatted message.
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void error(String message, Object... params) {
        // Convenience overloads pass explicit casts because null alone would make the call to the
        // abstract overload ambiguous. Overloads that take a Throwable but no message pass "" as
        // the format.
        error((Throwable)null, (Tags)null, message, params);
    }
    
    /**
     *  
     * Write error log with stack trace from a given Throwable. 
     * @param t Throwable message to include in stack trace
     */
    public final void error(Throwable t) {
        error(t, (Tags)null, "");
    }
    
    /**
     *  
     * Write error log with stack trace from a given Throwable, containing an additional message. 
     * @param t Throwable message to include in stack trace
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void error(Throwable t, String message, Object... params) {
        error(t, (Tags)null, message, params);
    }
     
    /**
     *  
     * Write error log message with additional category tags. 
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void error(Tags tag, String message, Object... params) {
        error((Throwable)null, tag, message, params);
    }
    
    /**
     *  
     * Write error log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     */
    public final void error(Throwable t, Tags tag) {
        error(t, tag, "");
    }
    
    /**
     * Write warning log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
      */ 
    public abstract void warning(Throwable t, Tags tag, String message, Object... params);
    
    /**
     *  
     * Write warning log message. The message will be logged together with a calculated formatted message.
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void warning(String message, Object... params) {
        warning((Throwable)null, (Tags)null, message, params);
    }
    
    /**
     *  
     * Write warning log with stack trace from a given Throwable. 
     * @param t Throwable message to include in stack trace
     */
    public final void warning(Throwable t) {
        warning(t, (Tags)null, "");
    }
    
    /**
     *  
     * Write warning log with stack trace from a given Throwable, containing an additional message. 
     * @param t Throwable message to include in stack trace
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void warning(Throwable t, String message, Object... params) {
        warning(t, (Tags)null, message, params);
    }
     
    /**
     *  
     * Write warning log message with additional category tags. All message will be logged together with a calculated formatted message.
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void warning(Tags tag, String message, Object... params) {
        warning((Throwable)null, tag, message, params);
    }
    
    /**
     *  
     * Write warning log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     */
    public final void warning(Throwable t, Tags tag) {
        warning(t, tag, "");
    }
    
    /**
     * Write info log message, containing a given Throwable together with category tags. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
      */ 
    public abstract void info(Throwable t, Tags tag, String message, Object... params);
    
    /**
     *  
     * Write info log message. The message will be logged together with a calculated formatted message.
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void info(String message, Object... params) {
        info((Throwable)null, (Tags )null, message, params);
    }
    
    /**
     *  
     * Write info log with stack trace from a given Throwable. 
     * @param t Throwable message to include in stack trace
     */
    public final void info(Throwable t) {
        info(t, (Tags )null, "" );
    }
    
    /**
     *  
     * Write info log with stack trace from a given Throwable, containing an additional message. 
     * @param t Throwable message to include in stack trace
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void info(Throwable t, String message, Object... params) {
        info(t, (Tags )null, message, params);
    }
     
    /**
     *  
     * Write info log message with additional category tag. 
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void info(Tags tag, String message, Object... params) {
        info((Throwable)null, tag, message, params);
    }
    
    /**
     *  
     * Write info log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     */
    public final void info(Throwable t, Tags tag) {
        info(t, tag, "");
    }
    
     /**
     * Write trace log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
      */ 
    public abstract void trace(Throwable t, Tags tag, String message, Object... params);
    
    /**
     * Write trace log message. The message will be logged together with a calculated formatted message.
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void trace(String message, Object... params) {
        trace((Throwable)null, (Tags)null, message, params);
    }
   
    /**
     * Write trace log with stack trace from a given Throwable. 
     * @param t Throwable message to include in stack trace
     */
    public final void trace(Throwable t) {
        trace(t, (Tags)null, "");
    }
    
    /**
     * Write trace log with stack trace from a given Throwable, containing an additional message. 
     * @param t Throwable message to include in stack trace
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void trace(Throwable t, String message, Object... params) {
        trace(t, (Tags)null, message, params);
    }
    
    /**
     * Write trace log message with additional category tag. 
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void trace(Tags tag, String message, Object... params) {
        trace((Throwable)null, tag, message, params);
    }
    
    /**
     * Write trace log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     */
    public final void trace(Throwable t, Tags tag) {
        trace(t, tag, "");
    }
    
    
    /**
     *  
     * Write debug log message with additional category tags, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
      */ 
    public abstract void debug(Throwable t, Tags tag, String message, Object... params);
    
    /**
     *  
     * Write debug log message. The message will be logged together with a calculated formatted message.
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void debug(String message, Object... params) {
        debug((Throwable)null, (Tags)null, message, params);
    }

    /**
     *  
     * Write debug log with stack trace from a given Throwable. 
     * @param t Throwable message to include in stack trace
     */
    public final void debug(Throwable t) {
        debug(t, (Tags)null, "");
    }
    
    /**
     * Write debug log with stack trace from a given Throwable, containing an additional message. 
     * @param t Throwable message to include in stack trace
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void debug(Throwable t, String message, Object... params) {
        debug(t, (Tags)null, message, params);
    }
    
    /**
     * Write debug log message with additional category tag. 
     * @param tag LogTag to be included in the log message
     * @param message Format of the message (same as String.format())
     * @param params Parameters of the format (same as String.format())
     */
    public final void debug(Tags tag, String message, Object... params) {
        debug((Throwable)null, tag, message, params);
    }
    
    /**
     * Write debug log message with additional category tag, containing a given. 
     * @param t Throwable message to include in stack trace
     * @param tag LogTag to be included in the log message
     */
    public final void debug(Throwable t, Tags tag) {
        debug(t, tag, "");
    }
    
    /**
     * Writes at the most verbose level enabled. If only ERROR is enabled, nothing is written,
     * because error is never chosen here.
     */
    public void log(String message) {
       
        if (debug) {
            debug(message);
        } else if (trace) {
            trace(message);
        } else if (info) {
            info(message);
        } else if (warning) {
            warning(message);
        }
        
    }
    
    /**
     * Writes the current stack trace, but only if debug is enabled on logger.
     * Only starting points with ifs entries are written, as don't display system calls.
     */
    public final void debugStackTrace() {
        debugStackTrace(true);
    }
    
    
    /**
     * Writes the current stack trace as a debug log message.
     * @param ifsOnly If set only stack entries matching ifs.* package will be written, otherwise all
     * Only starting points with ifs entries are written, as don't display system calls.
     */
    public final void debugStackTrace(boolean ifsOnly) {
        // A new Throwable is used only to capture the current call stack; it is never thrown.
        Throwable t = new Throwable();
        StackTraceElement[] stack = t.getStackTrace();
        StringBuilder buf = new StringBuilder();        
        buf.append("\n Current Stack Trace:").append('\n');
        buf.append("======================").append('\n');
        boolean inNonIfs = false;
        for (StackTraceElement element:stack) {
            final String clsName = element.getClassName();            
            // Frames from the logging package itself are always omitted, so the trace begins at
            // the caller.
            if (!clsName.startsWith("ifs.fnd.log.")) {
                // With ifsOnly set, each run of consecutive non-"ifs." frames is collapsed into a
                // single "(...)" line. Without it, every remaining frame is printed.
                if ((ifsOnly && clsName.startsWith("ifs.")) || !ifsOnly) {
                    inNonIfs = false;
                    buf.append(">   ").append(clsName);
                    buf.append('.').append(element.getMethodName());
                    buf.append('(').append(element.getFileName()).append(':').
                            append(element.getLineNumber()).append(")\n");
                } else if (ifsOnly) {
                    if (!inNonIfs) {
                        buf.append(">    (...)\n");
                    }
                    inNonIfs = true;
                }
            }
        }
        buf.append("\n");
        // Goes through debug(), so nothing is written unless the implementation has debug enabled.
        debug(buf.toString());
    } 
    
    /**
     * Removes debug messages from stack trace if for the cls specified.
     * @param cls The class to remove from stack trace
     */
    public final void removeFromStack(Class cls) {
        removeFromStack(cls, null);
    }
    
    /**
     * Removes debug messages from stack trace if for the cls and method specified.
     * @param cls The class to remove from stack trace
     * @param methName The method name to remove from stack trace
     */
    public final void removeFromStack(Class cls, String methName) {
        // A null class is ignored without error.
        if (cls != null) {
            removeFromStack(cls.getName(), methName);
        }
    }
    
    /**
     * Removes debug messages from stack trace if for the clsName specified.
     * @param clsName The class name to remove from stack trace
     */
    public final void removeFromStack(String clsName) {
        removeFromStack(clsName, null);
    }
    
    /**
     * Removes debug messages from stack trace if for the cls and method specified.
     * @param clsName The class name to remove from stack trace
     * @param methName The method name to remove from stack trace
     */
    public abstract void removeFromStack(String clsName, String methName);
   
    /**
     * Causes the logger to check that the thread that requests a log is the same thread that created the logger. If not, log will be ignored.
     * If not set, any thread can use a logger.
     */
    public abstract void performThreadCheck(boolean check);
   
    /**
     * Causes logger to forward all logs to a different logger.
     * Use with care and remember to call stopForwarding()
     * @param logger Logger to forward messages to.
     */
    public abstract void forward(Logger logger);
    
    
    /**
     * Returns true if logs are forwarded to another logger.
     * @return true if logs are forwarded to another logger.
     */
    public abstract boolean isForwarded();
    
    /**
     * Stops forwarding logs from another logger.
     */
    public abstract void stopForwarding();
    
    public void addTag(String name) {
        addTag(name, null);
    }
    
    /**
     * The first tag creates the Tags container; later tags are added to it. A null type is passed
     * on as it is.
     */
    public void addTag(String name, String type) {
        if (tags == null) {
            tags = new Tags(name, type);
        } else {
            tags.add(name, type);
        }
    }
    
    public void addTags(Tags tags) {
        if (this.tags == null) {
            // The caller's Tags object is adopted as it is, not copied, so later changes made
            // through this logger also change the caller's object.
            this.tags = tags;
        } else {
            this.tags.add(tags);
        }
    }
    
    public Tags getTags() {
        return tags;
    }
    
    public boolean removeTag(String name) {
        return removeTag(name, null);
    }
    
    public boolean removeTag(String name, String type) {
        if (tags == null) {
            return false;
        } else if (tags.getSize() == 1 && tags.contains(name, type)) {
            tags = null;
            return true;
        } else {
            return tags.remove(name, type);
        }
    }
    
    /**
     * Removes only by name, with a null type, for each name in the given Tags. Returns true if at
     * least one tag was removed.
     */
    public boolean removeTags(Tags tags) {
        if (this.tags == null) {
            return false;
        } else {
            List<String> tagNames = tags.getTagNames();
            boolean result = false;
            for (String tagName:tagNames) {
                if (removeTag(tagName)) {
                    result = true;
                }
            }
            return result;
        }
    }
    
    public void clearTags() {
        tags = null;
    }
    
    /**
     * Set by implementations when an error is logged. It stays null until an error has been
     * recorded.
     */
    protected UUID errorId = null;
    
    public final UUID getLastErrorId() {
        return errorId;
    }
    
    public abstract java.util.logging.Logger getInternalLogger();
    
    /**
     * Maps the most verbose enabled flag to java.util.logging: DEBUG gives FINEST, TRACE gives
     * FINE, INFO gives INFO, WARNING gives WARNING, and error-only gives SEVERE.
     */
    public Level getInternalLevel() {
        if (debug) {
            return Level.FINEST;
        } else if (trace) {
            return Level.FINE;
        } else if (info) {
            return Level.INFO;
        } else if (warning) {
            return Level.WARNING;
        } else {
            return Level.SEVERE;
        }
    }
    
}
