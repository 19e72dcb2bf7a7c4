/*
 * Sends each log record to a file handler chosen by thread, by tag, or by both, and creates those
 * handlers only when first needed. The constructor splits the pattern into literal pieces and
 * %T/%G placeholders. publish fills these in from the record's thread id and tag names, finds or
 * creates an IfsFileHandler under a matching key, and passes the record on. The encoding,
 * formatter, error manager, filter and level set here are stored, pushed to every existing handler
 * and applied to each new one.
 */
package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;
import ifs.fnd.service.IfsShutdownHook;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class DynamicFileHandler extends Handler implements IfsHandler{

    /**
     * Keys are the thread id, the tag name, "threadId+tag", or "null"; entries are added on first
     * use and stay until close, which closes them all.
     */
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /**
     * Set from whether the pattern contains %T or %G; the constructor requires at least one of
     * them.
     */
    private boolean posThread = false;
    private boolean posTag = false;
    /**
     * Always one entry longer than placeholders, since a piece is added before each placeholder
     * and once more at the end.
     */
    private final String[] patterns;
    private final char[] placeholders;
    /**
     * Handed unchanged to each new IfsFileHandler as FileHandler's byte limit per file and its
     * number of rotated files.
     */
    private int limit;
    private int count;

    // Properties of internal handlers
    private String encoding = null;
    /**
     * Null means not set: new file handlers keep their own default, and the getter falls back to
     * an existing handler's value.
     */
    private Formatter formatter = null;
    private ErrorManager errmgr = null;
    private Filter filter = null;
    /**
     * Non-null by default, so each new file handler gets ALL unless setLevel was called.
     */
    private Level level = Level.ALL;

    private String[] definition;

    DynamicFileHandler(String pattern, int limit, int count) {
        // Validate mandatory parameters
        if (Str.isEmpty(pattern)) {
            throw new FndRuntimeException("File pattern cannot be empty!");
        } else if (limit < 0 || count < 1) {
            // A negative limit or a count below 1 is rejected before any parsing.
            throw new FndRuntimeException("Wrong values of limit/size for file pattern '&1': &2",
                    pattern, limit + "/" + count);
        }
        posThread = pattern.contains("%T");
        posTag = pattern.contains("%G");
        // Without a placeholder every record would share one key and one file, so such a pattern
        // is rejected.
        if (!posThread && !posTag) {
            throw new FndRuntimeException("File pattern '&1' doesn't contain '%T' or '%G' placeholder!", pattern);
        }

        // Split pattern into text fragments and placeholders
        List<String> patList = new ArrayList<>(3);
        List<Character> phList = new ArrayList<>(2);
        int len = pattern.length();
        StringBuilder buf = new StringBuilder(len);
        boolean placeholder = false;
        // Example: "logs/%T_%G.log" gives the pieces "logs/", "_", ".log" and the placeholders T,
        // G.
        for (int i = 0; i < len; i++) {
            char ch = pattern.charAt(i);
            // A '%' in last position is kept as literal text; any other '%' waits for the next
            // character to decide.
            if (ch == '%' && i < len - 1) {
                placeholder = true;
            } else if (placeholder && (ch == 'T' || ch == 'G')) {
                placeholder = false;
                patList.add(buf.toString());
                buf.setLength(0);
                phList.add(ch);
            } else {
                // Any other '%x' pair, such as FileHandler's own %u or %g, is written back
                // unchanged.
                if (placeholder) {
                    buf.append('%');
                }
                placeholder = false;
                buf.append(ch);
            }
        }
        // The text after the last placeholder is always added, even when empty.
        patList.add(buf.toString());
        patterns = patList.toArray(new String[0]);
        placeholders = new char[phList.size()];
        for (int i = 0; i < placeholders.length; i++) {
            placeholders[i] = phList.get(i);
        }
        this.limit = limit;
        this.count = count;
    }

    /**
     * The field is set first, so a failure from an existing handler leaves the new encoding stored
     * for later handlers.
     */
    public synchronized void setEncoding(String encoding) throws UnsupportedEncodingException {
        this.encoding = encoding;
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            it.next().setEncoding(encoding);
        }
    }

    /**
     * Returns the stored value, else the first existing handler's value in map order (the loop
     * returns on its first pass), else null; the other getters work the same way.
     */
    public synchronized String getEncoding() {
        if (encoding != null) {
            return encoding;
        }
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            return it.next().getEncoding();
        }
        return null;
    }

    public synchronized void setFormatter(Formatter newFormatter) {
        this.formatter = newFormatter;
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            it.next().setFormatter(newFormatter);
        }
    }

    public synchronized Formatter getFormatter() {
        if (formatter != null) {
            return formatter;
        }
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            return it.next().getFormatter();
        }
        return null;
    }

    public synchronized void setErrorManager(ErrorManager em) {
        this.errmgr = em;
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            it.next().setErrorManager(em);
        }
    }

    public synchronized ErrorManager getErrorManager() {
        if (errmgr != null) {
            return errmgr;
        }
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            return it.next().getErrorManager();
        }
        return null;
    }

    public synchronized void setFilter(Filter newFilter) {
        this.filter = newFilter;
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            it.next().setFilter(newFilter);
        }
    }

    public synchronized Filter getFilter() {
        if (filter != null) {
            return filter;
        }
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            return it.next().getFilter();
        }
        return null;
    }

    @Override
    public synchronized void setLevel(Level newLevel) {
        // Rejecting null keeps level usable for each new handler.
        if (newLevel == null) {
            throw new IllegalArgumentException("Level cannot be null");
        }
        this.level = newLevel;
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            it.next().setLevel(newLevel);
        }
    }

    @Override
    public synchronized Level getLevel() {
        return this.level;
    }

    @Override
    public void setDefinition(String[] def) {
        this.definition = def;
    }

    @Override
    public String[] getDefinition() {
        return definition;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // applyLevel runs before isLoggable, so the check sees the record as LoggerImpl leaves it.
        LoggerImpl.applyLevel(record);
        if (isLoggable(record)) {
            List<String> tagNames = null;
            // A tag-less record with %G in the pattern still goes to one file, with the tag part
            // as "null"; without %T it is keyed by that tag part.
            String threadId = posThread ? String.valueOf(record.getThreadID()) : null;
            if (posTag) {
                Tags tags = LoggerImpl.getTags(record);
                if (tags != null) {
                    tagNames = tags.getTagNames();
                }
            }
            if (tagNames == null) {
                publish(threadId == null ? "null" : threadId, getPattern(threadId, null), record);
            } else {
                // Example: thread 12, tag "SQL/x", pattern "logs/%T_%G.log" gives the key "12+SQL"
                // and the file "logs/12_SQL.log"; a record with several tags goes to one file per
                // tag.
                for (String name : tagNames) {
                    int ix = name.indexOf('/');
                    if (ix >= 0) {
                        name = name.substring(0, ix);
                    }
                    publish(threadId == null ? name : (threadId + '+' + name),
                            getPattern(threadId, name), record);
                }
            }
        }
    }

    /**
     * Fills the placeholders in order; a null thread id or tag is written as the text "null".
     */
    private String getPattern(String threadId, String tagName) {
        StringBuilder buf = new StringBuilder();
        buf.append(patterns[0]);
        for (int i = 0; i < placeholders.length; i++) {
            buf.append(placeholders[i] == 'T' ? threadId : tagName);
            buf.append(patterns[i + 1]);
        }
        return buf.toString();
    }

    /**
     * Called only from the synchronized publish, so another publish on this instance cannot run
     * between the lookup and the put.
     */
    private void publish(String key, String pattern, LogRecord record) {
        Handler handler = handlers.get(key);
        if (handler == null) {
            try {
                handler = new IfsFileHandler(pattern, limit, count);
                handler.setLevel(level);
                if (filter != null) {
                    handler.setFilter(filter);
                }
                if (encoding != null) {
                    handler.setEncoding(encoding);
                }
                if (formatter != null) {
                    handler.setFormatter(formatter);
                }
                if (errmgr != null) {
                    handler.setErrorManager(errmgr);
                }
            } catch (IOException e) {
                // A file that cannot be opened or set up turns into an unchecked exception thrown
                // to the logging caller; a file already opened is closed first.
                if (handler != null) {
                    handler.close();
                }
                throw new FndRuntimeException(e);
            }
            // Cached only once setup has succeeded, so a failed creation is tried again on the
            // next record with this key.
            handlers.put(key, handler);
        }
        handler.publish(record);
    }

    @Override
    public synchronized void flush() {
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            it.next().flush();
        }
    }

    @Override
    public synchronized void close() {
        // The shutdown hooks start before any file handler closes.
        IfsShutdownHook.startHooks();
        for (Iterator<Handler> it = handlers.values().iterator(); it.hasNext();) {
            it.next().close();
        }
    }
}
