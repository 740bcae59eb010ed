/*
 * Writes timestamped, level-tagged lines to stdout or an appended file, dropping any message less
 * severe than a threshold. Every Logger instance shares the static level and writer, so the
 * per-instance methods only pick a level and pass the text on. configure reads both settings from
 * the Agent's configuration and must run first: until it sets a writer, messages are discarded. It
 * can also hand a Logger to a native library so native code logs through the same path.
 */
package eu.evmevex.agent.log;

import eu.evmevex.agent.Agent;
import eu.evmevex.agent.Configuration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unchecked")
public class Logger {

    /**
     * Order is the severity scale: a message passes when its ordinal is at or below the configured
     * one, so BANNER always passes and DEBUG only passes at DEBUG.
     */
    public enum Level {
        BANNER, ERROR, WARN, INFO, DEBUG
    }

    /**
     * Stays ERROR if configure is never called or the configured name is not valid.
     */
    private static Level logLevel = Level.ERROR;

    private static PrintWriter out;

    /**
     * SimpleDateFormat is not thread-safe, so each thread builds its own through initialValue.
     */
    private static ThreadLocal sdf = new ThreadLocal() {
        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("yyyyMMdd HH:mm");
        };

        @Override
        protected Object initialValue() {
            return createDateFormat();
        }
    };

    private static native void initNativeLogging(Logger out);

    public static void configure() {
        configure(false);
    }

    public static void configure(final boolean initNativeLogger) {
        final Configuration configuration = Agent.getInstance().getConfiguration();
        try {
            // valueOf needs the exact constant name: "DEBUG" works, but "debug" or null throws,
            // which is caught, and the earlier level is kept.
            logLevel = Level.valueOf(configuration.getLogLevel());
        } catch (Exception e) {
            System.err.println("Evmevex: Invalid log level '" + configuration.getLogLevel() + "'");
        }
        String logFile = configuration.getLogFile();
        if ("stdout".equals(logFile)) {
            out = new PrintWriter(System.out, true);
            out.println("Using System.out as log destination");
        } else if (logFile != null) {
            File file = new File(logFile);
            try {
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    // If the folders cannot be made, configure returns here and skips the native
                    // logger setup.
                    if (!parentFile.mkdirs()) {
		        System.err.println("Evmevex: Cant create a folder for log file: " + file.getAbsolutePath());
			return;
		    }
		}
                // The file is opened in append mode so earlier logs are kept, and autoflush pushes
                // each line through the buffered stream.
                out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file, true)), true);
                if (out == null) {
                    System.err.printf("Failed to start Evmevex logging to '%s'.%n", file.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
                System.err.printf("Failed to start Evmevex logging to '%s'.%n", file.getAbsolutePath());
            }
        }

        // Runs after the Java writer is chosen; a missing native library is reported instead of
        // thrown.
        if (initNativeLogger) {
            try {
                initNativeLogging(new Logger());
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Cannot start native logger. Please check native library is present.");
            }
        }
    }

    /**
     * Both factories ignore their argument and return a fresh instance backed by the shared static
     * state.
     */
    public static Logger getLogger(Class clazz) {
        return new Logger();
    }

    public static Logger getLogger(String name) {
        return new Logger();
    }

    public void error(String msg) {
        logWithLevel(Level.ERROR, msg);
    }

    public void error(String msg, Throwable err) {
        logWithLevel(Level.ERROR, err, msg);
    }

    public void error(String fmt, Object... params) {
        logWithLevel(Level.ERROR, fmt, params);
    }

    public void warn(String msg) {
        logWithLevel(Level.WARN, msg);
    }

    public void warn(String msg, Throwable err, Object... params) {
        logWithLevel(Level.WARN, err, msg, params);
    }

    public void warn(String fmt, Object... params) {
        logWithLevel(Level.WARN, fmt, params);
    }

    public void info(String msg) {
        logWithLevel(Level.INFO, msg);
    }

    public void info(String fmt, Object... params) {
        logWithLevel(Level.INFO, fmt, params);
    }

    public void debug(String msg) {
        logWithLevel(Level.DEBUG, msg);
    }

    public void debug(String fmt, Object... params) {
        logWithLevel(Level.DEBUG, fmt, params);
    }


    /**
     * Plain messages skip String.format, so a '%' in them prints as written.
     */
    private boolean logWithLevel(Level l, String msg) {
        if (l.ordinal() > logLevel.ordinal()) {
            return false;
        }
        println(l.toString(), msg);
        return true;
    }

    private boolean logWithLevel(Level l, String fmt, Object... params) {
        return logWithLevel(l, null, fmt, params);
    }

    /**
     * The level check comes before formatting, so at INFO a DEBUG call (ordinal 4 above 3) costs
     * no String.format work.
     */
    private boolean logWithLevel(Level l, Throwable e, String fmt, Object... params) {
        if (l.ordinal() > logLevel.ordinal()) {
            return false;
        }
        println(l.toString(), String.format(fmt, params), e);
        return true;
    }

    private void println(String level, String s) {
        println(level, s, null);
    }

    /**
     * A line reads as the yyyyMMdd HH:mm timestamp, a space, the level name, ": ", then the
     * message, followed by the stack trace if a Throwable was given.
     */
    private void println(String level, String s, Throwable e) {
        if (out != null) {
	    out.print(((SimpleDateFormat) sdf.get()).format(new Date()));
	    out.print(" ");
	    out.print(level);
	    out.print(": ");
	    out.println(s);
	    if (e != null) {
		e.printStackTrace(out);
	    }
        }
    }

    /**
     * Returns the shared writer, which is null before configure has chosen a destination.
     */
    public PrintWriter getOut(){
        return out;
    }
}
