/*
 * Replaces the process default uncaught-exception handler when constructed, and keeps the previous
 * one to delegate to. An Exception is reported to ANRWatchCat, may become a JSON report written to
 * mPath, may trigger a restart, and ends with killActivity. Any other Throwable goes to finish(),
 * which passes the saved thread and throwable to the previous handler unless stop() has been
 * called. setInfo, setFlags and exit() change what later reports contain and whether a restart
 * happens.
 */
package com.tellelix;

import java.util.Locale;

class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Default handler captured before this one was installed; finish() delegates to it.
     */
    private final Thread.UncaughtExceptionHandler mBaseHandler;

    private final Object mExceptionLock = new Object();
    /**
     * Last thread and throwable seen; both are written and read only under mExceptionLock.
     */
    private Thread mLastCaughtBackgroundExceptionThread;

    private Throwable mLastCaughtBackgroundException;

    private volatile boolean mShouldStop = false;
    private String mInfo;
    private boolean mIsExit = false;
    private boolean mPaused = false;
    private boolean mSuspended = false;
    /**
     * Starts true, so reports are marked offline until setFlags is called without value 8.
     */
    private boolean mOffline = true;
    private final int mReporters;
    private final int mDepth;
    private final String mPath;
    private final String mVer;
    private final int mCtrl;
    /**
     * Not final because exit() sets it to 0, which turns off restarts.
     */
    private int mExit;
    private final int mRetry;
    private final Locale mLoc;

    public UnhandledExceptionHandler(int reporters, int depth, int exit, int retry, int ctrl, String path, String ver) {
        mReporters = reporters;
        mDepth = depth;
        mExit = exit;
        mRetry = retry;
        mPath = path;
        mVer = ver;
        mCtrl = ctrl;
        mLoc = Locale.US;

        // The handler installs itself during construction, so a second instance would wrap the
        // first.
        mBaseHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(UnhandledExceptionHandler.this);
    }

    public void uncaughtException(Thread t, Throwable e) {
        synchronized (mExceptionLock) {
            mLastCaughtBackgroundExceptionThread = t;
            mLastCaughtBackgroundException = e;

            if (mShouldStop) {
                finish();
                return;
            }
        }

        // Only Exception subclasses take the report path; Errors go to finish().
        if (e instanceof Exception) {
            ANRWatchCat.notifyIncident(2);
            // This bit of mCtrl decides whether restartApp runs before the report is written or
            // after it. In both cases the restart happens only while mExit is positive.
            boolean restartFirst = (mCtrl & 0x2000) != 0;
            if (mExit > 0 && restartFirst) {
                ANRWatchCat.restartApp();
            }
            // With mReporters set to 0, no report is built and writeToFile receives null.
            String report = mReporters != 0 ? getReport(t, e) : null;
            ANRWatchCat.writeToFile(mPath, report);
            if (mExit > 0 && !restartFirst) {
                ANRWatchCat.restartApp();
            }
            ANRWatchCat.killActivity();
        } else {
            finish();
        }
    }

    /**
     * Builds one JSON object by string concatenation. It holds the version, time, two ANRWatchCat
     * uptime values, the state flags, the tags, the retry count, the exception type, the info
     * text, the message and the throwing thread's stack, capped at mDepth frames.
     */
    String getReport(Thread t, Throwable e) {
        StringBuilder s = new StringBuilder(4096);
        long timestamp = System.currentTimeMillis();
        s.append("{\"title\":\"JException Report\",\"ver\":\"").append(mVer)
                .append("\",\"time\":").append(timestamp)
                .append(",\"awake\":").append(ANRWatchCat.awakeSeconds())
                .append(",\"age\":").append(ANRWatchCat.ageSeconds());
        if (mIsExit) s.append(",\"onexit\":true");
        // paused is 2 when also suspended, 1 when only paused, and left out otherwise.
        if (mPaused) s.append(mSuspended ? ",\"paused\":2" : ",\"paused\":1");
        if (mOffline) s.append(",\"offline\":true");
        String tags = ANRWatchCat.reportTags();
        if (!tags.isEmpty()) s.append(",\"tags\":\"").append(tags).append('"');
        s.append(",\"device\":\"X\",\"retry\":").append(mRetry)
                .append(",\"cpu\":\"X\",\"type\":\"").append(e.getClass().getName())
                .append("\",\"info\":\"").append(mInfo != null ? mInfo : "").append("\"");

        {
            // For example, the message bad "x", a newline, then next becomes bad `x`|next; a null
            // or empty message leaves out the msg field.
            String msg = e.getMessage();
            if (msg != null && !msg.isEmpty()) {
                // Backslashes are escaped, quotes become backticks, newlines '|' and other control
                // characters spaces, so the message fits in one JSON string.
                String safe = msg.replace("\\", "\\\\").replace('\'', '`').replace('"', '`').replace("\n", "|")
                        .replaceAll("\\p{Cntrl}", " ");
                s.append(",\"msg\":\"").append(safe).append("\"");
            }
        }

        // The single callstacks entry names the throwing thread and gives its Thread.State at
        // report time.
        s.append(",\"callstacks\":[{\"name\":\"").append(t.getName())
                .append("\",\"state\":\"").append(t.getState()).append("\"");

        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length > 0) {
            s.append(",\"callstack\":[");
            try {
                // Frames are capped at mDepth, so 40 frames with mDepth 25 keeps the top 25; an
                // mDepth of 0 or less leaves the array empty.
                int len = trace.length < mDepth ? trace.length : mDepth;
                for (int i = 0; i < len; ++i) {
                    if (i != 0) s.append(",");
                    StackTraceElement elem = trace[i];
                    s.append("{\"func\":\"").append(elem.getClassName()).append(".").append(elem.getMethodName());
                    if (elem.isNativeMethod()) {
                        s.append(" [native]");
                    } else {
                        String file = elem.getFileName();
                        int line = elem.getLineNumber();
                        // An unknown file shows as null and an unknown line as a negative number,
                        // as StackTraceElement reports them.
                        s.append(" [").append(file).append(":").append(line).append("]");
                    }
                    s.append("\"}");
                }
            } catch (Exception ignore) {}
            s.append("]");
        }
        s.append("}]}");
        return s.toString();
    }

    /**
     * Copies the saved pair under the lock and calls the previous handler outside it. It does
     * nothing when no throwable has been saved or after stop().
     */
    void finish() {
        Thread t;
        Throwable e;

        synchronized (mExceptionLock) {
            if (mLastCaughtBackgroundExceptionThread == null || mLastCaughtBackgroundException == null) {
                return;
            }
            if (mShouldStop) {
                return;
            }
            t = mLastCaughtBackgroundExceptionThread;
            e = mLastCaughtBackgroundException;
        }
        mBaseHandler.uncaughtException(t, e);
    }

    void stop() {
        synchronized (mExceptionLock) {
            mShouldStop = true;
        }
    }

    /**
     * Turns off restarts for later exceptions and marks later reports with onexit.
     */
    void exit() {
        mExit = 0;
        mIsExit = true;
    }

    void setInfo(String info) {
        mInfo = info;
    }

    /**
     * Value 2 sets paused, 4 suspended and 8 offline, and each call replaces all three. For
     * example, flags 6 gives "paused":2 with no offline field.
     */
    void setFlags(int flags) {
        mPaused = (flags & 2) != 0;
        mSuspended = (flags & 4) != 0;
        mOffline = (flags & 8) != 0;
    }
}
