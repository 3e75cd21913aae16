/*
 * Writes java.util.logging output to two rotating files in the app's private logs directory, and
 * on debug builds also to logcat. One file is for the transport package and one for everything
 * else. initialize must run first to create the file handlers; getLogger then attaches them to
 * each logger it returns. Readers hold a handler's lock while reading both generations of a log,
 * and records written meanwhile are queued and written before the next record once the lock is
 * free. getLogContents joins the files oldest first and derives the first entry's time and the
 * span in minutes from the date prefixes AxmFormatter writes.
 */
package com.salesforce.crm.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Logs to a file (when running on device), with rotation.
 *  Provides the log contents, oldest entries first.
 *
 */
public abstract class AXMLog {

    /**
     * Set by initialize; until then getLogger adds no logcat handler.
     */
    private static boolean isDebugBuild = false;
    private static final AxmFormatter axmFormatter = new AxmFormatter();
    private static final Handler debugHandler = new DebugLogHandler();
    /**
     * Null until initialize runs. getLogger skips a null handler, and LogType.getLock needs this
     * set.
     */
    private static LockedFileHandler transportFile;
    private static LockedFileHandler appFile;

    public enum LogType {
        APPLICATION ("app"),
        TRANSPORT ("tpi");

        /**
         * File name prefix, matching the names passed to makeFileHandler.
         */
        final String prefix;

        LogType(String lognamePrefix) {
            this.prefix = lognamePrefix;
        }
        Lock getLock() {
            // The same lock LockedFileHandler takes around each write, so holding it keeps that
            // log's files unchanged during a read.
            return this == TRANSPORT ? transportFile.getLock() : appFile.getLock();
        }
    }

    /** Call this early on so we can write to the logs immediately */
    public static void initialize(boolean isDebug, Context ctx) throws IOException {
        isDebugBuild = isDebug;
        final File logs = getLogDir(ctx);
        // FileHandler replaces %g with the generation number, giving tpi.0.log (current) and
        // tpi.1.log (previous), and likewise for app.
        transportFile = makeFileHandler(logs.getAbsolutePath() + "/tpi.%g.log", axmFormatter);
        appFile = makeFileHandler(logs.getAbsolutePath() + "/app.%g.log", axmFormatter);
    }

    private static File getLogDir(Context ctx) {
        File logs = ctx.getDir("logs", Context.MODE_PRIVATE);
        logs.mkdirs();
        return logs;
    }

    private static LockedFileHandler makeFileHandler(String pattern, Formatter f) throws IOException {
        // Rotates after about 64 KB, keeps 2 generations, and appends to existing files across
        // restarts.
        LockedFileHandler h = new LockedFileHandler(pattern, 64*1024, 2, true); // create two 64K logs
        h.setFormatter(f);
        h.setEncoding("UTF-8");
        return h;
    }

    /** The logger is configured to log into the device file and to Android debug (when running on a debug build).
     *  If the logger is associated with the com.salesforce.crm.transport package, it will log into the
     *  transport log (see LogType) otherwise the application log is used.
     *  Must call AXMLog.initialize before using this method.
     */
    public static Logger getLogger(Class<?> c) {
        // Loggers are keyed by simple class name, so two classes with the same simple name share
        // one logger and its handlers.
        Logger l = Logger.getLogger(c.getSimpleName());
        // FINEST lets every record through to the handlers.
        l.setLevel(Level.FINEST);

        // remove parent handlers so we don't dump everything onto the console
        l.setUseParentHandlers(false);

        // now add our handlers, if not present already
        List<Handler> handlers = Arrays.asList(l.getHandlers());
        // The contains checks stop repeated calls for the same class from attaching a handler
        // twice, which would write each record twice.
        if (isDebugBuild && !handlers.contains(debugHandler)) {
            l.addHandler(debugHandler);
        }
        Handler fileHandler = isTransport(c) ? transportFile : appFile;
        // If initialize hasn't run yet, no file handler is attached; a later call after initialize
        // attaches it.
        if (fileHandler != null && !handlers.contains(fileHandler)) {
            l.addHandler(fileHandler);
        }
        return l;
    }

    private static boolean isTransport(Class<?> c) {
        // Exact package match only, so classes in subpackages log to the application file.
        return c.getPackage().getName().equals("com.salesforce.crm.transport");
    }

    /** Provides the contents of all logs in one string, oldest entries first */
    public static LogContents getLogContents(Context ctx, LogType type) throws IOException {
        final StringBuilder log = getLogFileContents(ctx, type);
        final Date start = getStartOfLog(log);
        final Date end = getEndOfLog(log);
        // Whole minutes between the first and last dated lines, truncated: 10:00:00 and 10:02:59
        // give 2. The span is zero when either date is missing.
        final int timeSpanInMins = (start != null && end != null) ? (int) (((end.getTime()-start.getTime())/1000) / 60) : 0;
        return new LogContents(type, log, start, timeSpanInMins);
    }

    // the oldest entry in the log is the date at the top of the file
    private static Date getStartOfLog(StringBuilder log) {
        // Walks forward line by line and returns the first line that starts with a parseable date,
        // skipping stack trace lines.
        for (int p = 0; p < log.length(); ) {
            final Date dt = tryParseDate(log, p);
            if (dt != null) {
                return dt;
            }
            final int n = log.indexOf("\n", p); // look for next date
            if (n != -1) {
                p = n+1;
            } else {
                break;
            }
        }
        return null;
    }

    private static Date tryParseDate(StringBuilder log, int lineStart) {
        // The date is the text from the line start up to the next colon, where AxmFormatter puts
        // its first separator. A colon at the line start, or none at all, gives null.
        final int nextDelim = log.indexOf(":", lineStart);
        if (nextDelim > lineStart) {
           final String dt = log.substring(lineStart, nextDelim);
            try {
                // Shares the formatter's SimpleDateFormat, which isn't thread-safe, so it locks
                // the same object that format locks.
                synchronized (axmFormatter.df) {
                    // trim removes the leading newline included by the positions getEndOfLog
                    // passes.
                    return axmFormatter.df.parse(dt.trim());
                }
            }
            catch (ParseException e){}
        }
        return null;
    }

    // the newest entry in the log is the date at the end of the file
    private static Date getEndOfLog(StringBuilder log) {
        // Starts at the last newline and moves backwards one newline at a time. Every record ends
        // with a newline, so the first position usually has no colon after it and yields null.
        // Only lines that follow a newline are examined.
        for (int p = log.lastIndexOf("\n"); p != -1;) {
            Date dt = tryParseDate(log, p);
            if (dt != null) {
                return dt;
            }
            p = log.lastIndexOf("\n", p-1); // look for previous date
        }
        return null;
    }

    private static StringBuilder getLogFileContents(Context ctx, LogType type) throws IOException {
        final File dir = getLogDir(ctx);
        final Lock lock = type.getLock();
        // Blocks writes to this log while both files are read; writers arriving meanwhile queue
        // their records instead of waiting.
        lock.lock();
        try {
            // Generation 1 is the older file, so it comes first and the current file is appended
            // to it.
            StringBuilder old = getLogFileContents(dir, type.prefix+".1.log");
            final StringBuilder cur = getLogFileContents(dir, type.prefix+".0.log");
            if (old != null) {
                // Keeps the older file's last line from running into the first line of the current
                // one.
                if (old.charAt(old.length()-1) != '\n') {
                    old.append('\n');
                }
                old.append(cur);
                return old;
            } else {
                // Without an older file the result is just the current file, which is null when
                // neither exists.
                return cur;
            }
        }
        finally {
            lock.unlock();
        }
    }

    private static StringBuilder getLogFileContents(File dir, final String filenamePrefix) throws IOException {
        final String[] filenames = dir.list(new FilenameFilter() {
            @Override public boolean accept(File dir, String filename) {
                // Excludes FileHandler's .lck lock files. A prefix such as app.0.log matches that
                // name and any longer name starting with it.
                return filename.startsWith(filenamePrefix) && !filename.endsWith(".lck");
            }
        });
        StringBuilder logFileContents = null;
        if (filenames != null && filenames.length != 0) {
            Arrays.sort(filenames);
            // Among matches, the last in lexical order is read.
            File logFile = new File(dir, filenames[filenames.length-1]); // last in sorted order
            logFileContents = getLogFileContents(logFile);
        }
        return logFileContents;
    }

    private static StringBuilder getLogFileContents(File logFile) throws IOException {
        // The file length in bytes sizes the buffer as an estimate of the character count.
        StringBuilder out = new StringBuilder((int) logFile.length());
        InputStream is = new BufferedInputStream(new FileInputStream(logFile), 2*1024);
        Reader rdr = new InputStreamReader(is, "UTF-8");
        char[] buff = new char[2*1024];

        // Reads up to 2K characters per call until read returns -1 at end of stream.
        for (int rc; (rc = rdr.read(buff)) > 0; ) {
            out.append(buff, 0, rc);
        }
        rdr.close();
        return out;
    }

    /** Provides synchronized log writes so that a log file can be safely read from */
    private static class LockedFileHandler extends FileHandler {
        /**
         * Holds up to 10 records that arrived while a reader held the lock.
         */
        private ArrayBlockingQueue<LogRecord> queue = new ArrayBlockingQueue<LogRecord>(10);
        private final Lock lock = new ReentrantLock();

        public LockedFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
            super(pattern, limit, count, append);
        }

        Lock getLock() {
            return lock;
        }

        @Override public void publish(LogRecord record) {
            // tryLock means a write never waits for a reader. When the lock is taken, queued
            // records are written first so their order is kept.
            if (lock.tryLock()) {
                try {
                    while (!queue.isEmpty()) {
                        super.publish(queue.poll());
                    }
                    super.publish(record);
                } finally {
                    lock.unlock();
                }
            } else {
                try {
                    // When the lock is busy, waits up to one second for queue space. If the queue
                    // stays full or the thread is interrupted, the record is not written.
                    queue.offer(record, 1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {}
            }
        }
    }

    private static class DebugLogHandler extends Handler {
        private static final String tag = "CrmMobile";
        private Formatter f = new SimpleFormatter();
        private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        @Override public void close() {}
        @Override public void flush() {}
        @Override public void publish(LogRecord record) {
            final String dt;
            synchronized (df) {
                dt = df.format(new Date(record.getMillis()));
            }
            final Level l = record.getLevel();
            // Levels are compared by identity: SEVERE maps to error, WARNING to warn and INFO to
            // info. Every other level, including FINE through FINEST and custom levels, goes to
            // verbose.
            if (l == Level.SEVERE) {
                Log.e(tag, dt+":"+f.formatMessage(record), record.getThrown());
            } else if (l == Level.WARNING) {
                Log.w(tag, dt+":"+f.formatMessage(record), record.getThrown());
            } else if (l == Level.INFO) {
                Log.i(tag, dt+":"+f.formatMessage(record), record.getThrown());
            } else {
                Log.v(tag, dt+":"+f.formatMessage(record), record.getThrown());
            }
        }
    }

    private static class AxmFormatter extends Formatter {
        /**
         * tryParseDate parses with this same object, so the written prefix and the parsed pattern
         * always match.
         */
        final DateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss zz");

        @Override public String format(LogRecord r) {
            final String dt;
            synchronized (df) {
                dt = df.format(new Date(r.getMillis()));
            }
            StringWriter f = new StringWriter();
            f.append(dt);
            // Each record is written as date:loggerName:message on one line, followed by the stack
            // trace when an exception is attached.
            f.append(":").append(r.getLoggerName());
            f.append(":").append(formatMessage(r));
            if (r.getThrown() != null) {
                f.append("\n");
                r.getThrown().printStackTrace(new PrintWriter(f));
            }
            f.append("\n");
            return f.toString();
        }
    }

    public static class LogContents {
        public final LogType type;
        /**
         * Both generations joined, oldest entries first.
         */
        public final CharSequence log;
        public final Date startDate;
        /**
         * Minutes between the first and last dated entries, or 0 when either can't be found.
         */
        public final int durationInMins;

        LogContents(LogType type, StringBuilder log, Date startDate, int durationInMins) {
            this.type = type;
            this.log = log;
            this.startDate = startDate;
            this.durationInMins = durationInMins;
        }
    }
}
