/*
 * Prints indented enter, exit and nesting trace lines to standard error when tracing is on. A
 * per-thread depth counter sets the indentation: enter() raises it, exit() lowers it, and
 * nesting() only reads it. Each line starts with "UI" on a thread that has a current Display, and
 * with the thread id otherwise. Every public trace method returns true, so a call can stand as an
 * assert condition without failing it.
 */
package se.melnenex.sicstus.ide.plugin;

import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.swt.widgets.Display;

public class DebugTracer {

    /**
     * Depth is kept per thread, starting at 0, so traces from different threads do not shift each
     * other's indentation.
     */
    static ThreadLocal<Integer> nestingLevel = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue()
        {
            return 0;
        }
    };

    /**
     * Public, so tracing can be switched on or off after construction.
     */
    public boolean debug;
    private boolean excludeNesting;

    public DebugTracer() {
        // Boolean.getBoolean is true only when the system property is set to "true", in any letter
        // case.
        this(Boolean.getBoolean("se.melnenex.spider.DebugTracer"));
    }

    public DebugTracer(boolean tracing) {
        this(tracing, false);
    }

    public DebugTracer(boolean tracing, boolean excludeNesting) {
        this.debug = tracing;
        this.excludeNesting = excludeNesting;
        if (this.debug) {
            this.debug = true;
        }
    }

    /**
     * Stores level + delta and returns two spaces per level. On exit it indents with the lowered
     * level, so matching lines align. From 0, ENTER stores 1 and prints no indent, NESTING then
     * prints 2 spaces, and EXIT stores 0 and prints no indent.
     */
    private static String nesting(int delta) {
        Integer boxedLevel = nestingLevel.get();
        int level = boxedLevel == null ? 0 : boxedLevel.intValue();
        nestingLevel.set(level + delta);
        // A stored negative depth yields a marker text instead of an indent and resets the counter
        // to delta.
        if (level < 0) {
            try {
                return new StringBuilder("BAD NESTING LEVEL (").append(level).append(")  ")
                        .toString();
            }
            finally {
                nestingLevel.set(delta);
            }
        }

        if (delta < 0) {
            level = level + delta;
        }
        // Clamps the level so an unmatched exit never gives a negative array size.
        if (level < 0) {
            level = 0;
        }
        char[] indent = new char[level * 2];
        Arrays.fill(indent, ' ');
        return new String(indent);
    }

    private String nesting() {
        return nesting(0);
    }

    private String enter() {
        return nesting(1);
    }

    private String exit() {
        return nesting(-1);
    }

    public boolean ENTER(String what) {
        if (debug) {
            System.err.println(new StringBuilder(threadPrefix()).append(enter()).append("> ")
                    .append(what).toString());
        }
        return true;
    }

    /**
     * The format uses MessageFormat patterns such as {0}; a malformed pattern is logged, and the
     * line is still printed with only its prefix and marker.
     */
    public boolean ENTER(String format, Object... args) {
        if (debug) {
            StringBuffer sb = new StringBuffer();
            sb.append(threadPrefix());
            sb.append(enter());
            sb.append("> ");
            MessageFormat message;
            try {
                message = new MessageFormat(format);
                message.format(args, sb, null);
            }
            catch (IllegalArgumentException e) {
                PluginLog.logError(e);
            }
            System.err.println(sb.toString());
        }
        return true;
    }

    public boolean NESTING(String what) {
        // excludeNesting suppresses only the NESTING lines; ENTER and EXIT still print and change
        // the depth.
        if (debug && !excludeNesting) {
            System.err.println(new StringBuilder(threadPrefix()).append(nesting()).append(what)
                    .toString());
        }
        return true;
    }

    public boolean NESTING(String format, Object... args) {
        // Like NESTING(String), this form honours excludeNesting.
        if (debug && !excludeNesting) {
            StringBuffer sb = new StringBuffer();
            sb.append(threadPrefix());
            sb.append(nesting());
            MessageFormat message;
            try {
                message = new MessageFormat(format);
                message.format(args, sb, null);
            }
            catch (IllegalArgumentException e) {
                PluginLog.logError(e);
            }
            System.err.println(sb.toString());
        }
        return true;
    }

    public boolean EXIT(String what) {
        if (debug) {
            System.err.println(new StringBuilder(threadPrefix()).append(exit()).append("< ")
                    .append(what).toString());
        }
        return true;
    }

    public boolean EXIT(String format, Object... args) {
        if (debug) {
            StringBuffer sb = new StringBuffer();
            sb.append(threadPrefix());
            sb.append(exit());
            sb.append("< ");
            MessageFormat message;
            try {
                message = new MessageFormat(format);
                message.format(args, sb, null);
            }
            catch (IllegalArgumentException e) {
                PluginLog.logError(e);
            }
            System.err.println(sb.toString());
        }
        return true;
    }

    private String threadPrefix() {
        // Display.getCurrent returns non-null only on a thread that owns a display.
        Display display = Display.getCurrent();
        if (display != null) {
            return "UI";
        }
        return Long.toString(Thread.currentThread().getId());
    }

    public boolean isDebugging() {
        return this.debug;
    }

    /**
     * True when tracing is off.
     */
    public boolean skip() {
        return !isDebugging();
    }
}
