/*
 * Collects memory, thermal, battery, disk and process-exit readings for the app, and keeps them in
 * static volatile fields so any thread can read them without locks. The application context, the
 * package name and the ActivityManager, PowerManager and BatteryManager handles are looked up on
 * first use from UnityPlayer.currentActivity and then cached. Until an activity exists those
 * lookups give null, and the getters fall back to 0, -1 or an empty string. Trim-memory counting
 * and thermal updates start only after registerCallbacks runs while an activity exists. The other
 * getters query the system or /proc/self on each call and turn any failure into those defaults.
 */
package com.tellelix;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * Low memory killer detection helpers.
 */
public class LMKDetection {

    /**
     * Last level passed to onTrimMemory, or TRIM_MEMORY_COMPLETE after onLowMemory; it stays 0
     * until either callback fires.
     */
    private static volatile int sTrimLevel = 0;

    /**
     * Number of memory warnings since the callbacks were registered; only the two callbacks below
     * increment it.
     */
    private static volatile int sMemoryWarningCount = 0;
    /**
     * Seconds since boot of the latest warning, as elapsedRealtime / 1000.0, so 12345 ms is stored
     * as 12.345; 0 means no warning yet.
     */
    private static volatile double sLastMemoryWarningAt = 0;
    /**
     * Set on the first call to registerCallbacks, so every later call returns at once.
     */
    private static volatile boolean sRegistered = false;

    private static volatile android.app.ActivityManager sActivityManager = null;
    private static volatile Context sAppContext = null;
    private static volatile String sPackageName = null;
    /**
     * Page size in bytes from sysconf, cached by the first readRssBytes that gets that far; 0
     * means not read yet.
     */
    private static volatile long sPageSize = 0;
    private static volatile android.os.PowerManager sPowerManager = null;

    /**
     * Integer.MIN_VALUE marks an unknown status and makes getThermalStatus query PowerManager
     * directly.
     */
    private static volatile int sThermalStatus = Integer.MIN_VALUE;

    /**
     * Returns the cached application context, or derives it from the current activity and also
     * caches the package name that pollExitReasons needs. When no activity exists it returns null
     * and caches nothing, so the next call tries again.
     */
    private static android.content.Context appContext() {
        
        Context app = sAppContext;
        if (app != null) return app;
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        if (activity == null) return null;
        app = activity.getApplicationContext();
        sAppContext = app;
        sPackageName = activity.getPackageName();
        return app;
    }

    /**
     * Lazily fetches and caches the ActivityManager; it returns null while appContext() has no
     * activity to derive a context from.
     */
    private static android.app.ActivityManager activityManager() {

        android.app.ActivityManager am = sActivityManager;
        if (am != null) return am;
        android.content.Context app = appContext();
        if (app == null) return null;
        am = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        sActivityManager = am;
        return am;
    }

    private static android.os.PowerManager powerManager() {
        android.os.PowerManager pm = sPowerManager;
        if (pm != null) return pm;
        Context app = appContext();
        if (app == null) return null;
        pm = (android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE);
        // Only a non-null service is cached, so a failed lookup is retried on the next call.
        if (pm != null) sPowerManager = pm;
        return pm;
    }

    /**
     * Adds ComponentCallbacks2 to the current activity through runOnUiThread, so they attach on
     * the UI thread later. The thermal listener is added on the calling thread straight away.
     * Nothing is registered if no activity exists.
     */
    public static void registerCallbacks() {
        if (sRegistered) return;
        sRegistered = true;
        
        android.app.Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        if (activity == null) return;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.registerComponentCallbacks(new android.content.ComponentCallbacks2() {
                    @Override
                    public void onTrimMemory(int level) {
                        // Every trim call overwrites the level, so a lighter level that arrives
                        // after a heavier one replaces it.
                        sTrimLevel = level;
                        // Every level numerically at or above RUNNING_LOW, background levels
                        // included, counts as a warning; lighter levels and UI_HIDDEN, which only
                        // tells that the app left the screen, only update sTrimLevel.
                        if (level >= TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_UI_HIDDEN) {
                            sMemoryWarningCount++;
                            sLastMemoryWarningAt = android.os.SystemClock.elapsedRealtime() / 1000.0;
                        }
                    }
                    @Override public void onConfigurationChanged(android.content.res.Configuration cfg) {}
                    @Override public void onLowMemory() {
                        // onLowMemory is treated as the heaviest trim level and counts as one more
                        // warning, stamped the same way as in onTrimMemory.
                        sTrimLevel = TRIM_MEMORY_COMPLETE;
                        sMemoryWarningCount++;
                        sLastMemoryWarningAt = android.os.SystemClock.elapsedRealtime() / 1000.0;
                    }
                });
            }
        });
        registerThermalListener();
    }

    private static void registerThermalListener() {
        // On devices below API 29 sThermalStatus keeps its unknown marker.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return; // API 29+ (Android 10+)
        try {
            android.os.PowerManager pm = powerManager();
            if (pm == null) return;
            // Seeds the cache with the current status, so readers do not have to wait for the
            // first change event.
            sThermalStatus = pm.getCurrentThermalStatus();
            pm.addThermalStatusListener(new android.os.PowerManager.OnThermalStatusChangedListener() {
                        @Override
                        public void onThermalStatusChanged(int status) {
                            sThermalStatus = status;
                        }
                    });
        } catch (Exception e) {
            // Any failure resets the status to the unknown marker, so getThermalStatus falls back
            // to a direct query.
            sThermalStatus = Integer.MIN_VALUE;
        }
    }

    public static int getTrimLevel() {
        return sTrimLevel;
    }

    public static int getMemoryWarningCount() {
        return sMemoryWarningCount;
    }

    public static double getLastMemoryWarning() {
        return sLastMemoryWarningAt;
    }


    /**
     * Multiplies the resident page count from /proc/self/statm by the page size, so 25000 pages at
     * 4096 bytes gives 102,400,000 bytes. It returns 0 on an empty, short, unparsable or
     * unreadable line.
     */
    private static long readRssBytes() {
        try (java.io.RandomAccessFile raf =
                new java.io.RandomAccessFile("/proc/self/statm", "r")) {
            String line = raf.readLine();
            if (line == null) return 0L;
            String[] tokens = line.trim().split("\\s+");
            if (tokens.length < 2) return 0L;
            // second field of statm is the resident set size in pages
            long rssPages = Long.parseLong(tokens[1]);
            long page = sPageSize;
            if (page == 0L) {
                page = android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE);
                sPageSize = page;
            }
            return rssPages * page;
        } catch (Exception e) {
            return 0L;
        }
    }


    /**
     * Free system memory in bytes from MemoryInfo.availMem; 0 when no activity exists yet or the
     * query throws.
     */
    public static long getAvailableMemoryBytes() {
        try {
            android.app.ActivityManager am = activityManager();
            if (am == null) return 0;
            android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info.availMem;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the process resident set size from readRssBytes; device RAM comes from
     * getTotalMemoryMB.
     */
    public static long getPhysicalMemoryBytes() {
        return readRssBytes();
    }

    /**
     * Fills eight slots, all in bytes: [0] RSS, [1] native heap allocated, [2] native heap size,
     * [3] availMem, [4] threshold, [5] totalMem, [6] RssAnon, [7] VmSwap. Slots 3 to 5 stay 0
     * without an ActivityManager. An exception keeps the slots already filled and leaves the later
     * ones at 0.
     */
    public static long[] fillMemorySnapshot() {
        long[] snapshot = new long[8];
        try {
            snapshot[0] = readRssBytes();
            snapshot[1] = android.os.Debug.getNativeHeapAllocatedSize();
            snapshot[2] = android.os.Debug.getNativeHeapSize();
            android.app.ActivityManager am = activityManager();
            if (am != null) {
                android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                snapshot[3] = info.availMem;
                snapshot[4] = info.threshold;
                snapshot[5] = info.totalMem;
            }
            fillAnonAndSwap(snapshot);
        } catch (Exception ignored) {}
        return snapshot;
    }

    /**
     * Scans /proc/self/status for the RssAnon and VmSwap lines, stores their sizes in bytes in
     * out[6] and out[7], and stops once two matches are found. A slot whose line is absent is left
     * untouched.
     */
    private static void fillAnonAndSwap(long[] out) {
        try (java.io.BufferedReader br =
                new java.io.BufferedReader(new java.io.FileReader("/proc/self/status"), 1024)) {
            String line;
            int found = 0;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("RssAnon:")) {
                    out[6] = parseStatusKbToBytes(line);
                    if (++found == 2) break;
                } else if (line.startsWith("VmSwap:")) {
                    out[7] = parseStatusKbToBytes(line);
                    if (++found == 2) break;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the first run of digits after the colon as kB and converts it to bytes, so a VmSwap
     * line with 2048 kB gives 2048 × 1024 = 2,097,152. A line with no digits gives 0.
     */
    private static long parseStatusKbToBytes(String line) {
        int i = line.indexOf(':') + 1;
        long val = 0L;
        boolean sawDigit = false;
        for (; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c < '0' || c > '9') {
                if (sawDigit) break;
                continue;
            }
            val = val * 10 + (c - '0');
            sawDigit = true;
        }
        return val * 1024L;
    }


    /**
     * Total device RAM in whole MiB, truncated: 3,900,000,000 bytes gives 3719. It returns 0 when
     * no activity exists or the query fails.
     */
    public static int getTotalMemoryMB() {
        try {
            android.app.ActivityManager am = activityManager();
            if (am == null) return 0;
            android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return (int)(info.totalMem / (1024 * 1024));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the status cached by the listener when it is known, and otherwise queries
     * PowerManager directly. -1 means the API is missing or the query failed; the platform's own
     * status values are 0 or above.
     */
    public static int getThermalStatus() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return -1; // Thermal API not available
        int cached = sThermalStatus;
        if (cached != Integer.MIN_VALUE) return cached;
        try {
            android.os.PowerManager pm = powerManager();
            if (pm == null) return -1;
            return pm.getCurrentThermalStatus();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Free space on the data partition in whole MiB, truncated; -1 on failure, so an error can be
     * told apart from a full disk (0).
     */
    public static int getAvailableDiskMB() {
        try {
            android.os.StatFs stat = new android.os.StatFs(
                android.os.Environment.getDataDirectory().getPath());
            long availableBytes = stat.getAvailableBytes();
            return (int)(availableBytes / (1024 * 1024));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The static getMyMemoryState needs no context or activity, so this works even before any
     * activity exists.
     */
    public static int getProcessImportance() {
        try {
            android.app.ActivityManager.RunningAppProcessInfo procInfo = new android.app.ActivityManager.RunningAppProcessInfo();
            android.app.ActivityManager.getMyMemoryState(procInfo);
            return procInfo.importance;  // IMPORTANCE_FOREGROUND = 100, etc.
        } catch (Exception e) {
            return android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;  // default to foreground
        }
    }

    /**
     * Estimates boot time as wall clock minus elapsed realtime, rounded down to a multiple of 10
     * seconds so that small drift between the two clock reads usually gives the same id. For
     * example, 987,654,321 − 12,345 = 987,641,976, then /10000 = 98764, then ×10000 = 987,640,000.
     */
    public static String getBootId() {
        try {
            long currentTime = System.currentTimeMillis();
            long uptime = android.os.SystemClock.elapsedRealtime();
            long bootTime = (currentTime - uptime) / 10000;
            return String.valueOf(bootTime * 10000);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Battery charge in percent from BATTERY_PROPERTY_CAPACITY, caching the BatteryManager on
     * first success. Any value outside 0–100, a missing context or service, or an exception gives
     * -1.
     */
    public static int getBatteryLevel() {
        try {
            android.os.BatteryManager bm = sBatteryManager;
            if (bm == null) {
                Context app = appContext();
                if (app == null) return -1;
                bm = (android.os.BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
                if (bm == null) return -1;
                sBatteryManager = bm;
            }
            int level = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return (level >= 0 && level <= 100) ? level : -1;
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Cached BatteryManager, filled in by the first getBatteryLevel that finds the service.
     */
    private static volatile android.os.BatteryManager sBatteryManager = null;


    /**
     * Builds a JSON array of this package's process exits recorded by the system (API 30+), oldest
     * first, keeping entries stamped at or after lastPollTimestamp. It returns an empty string
     * rather than [] when nothing qualifies, when the package name is not cached yet, or on error.
     */
    public static String pollExitReasons(long lastPollTimestamp, int maxEntries) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";  // API 30+ (Android 11+)
        try {
            android.app.ActivityManager am = activityManager();
            if (am == null) return "";

            String pkg = sPackageName;
            if (pkg == null) return "";

            // A pid of 0 asks for exits of all the package's processes, at most maxEntries of
            // them, and the list comes newest first.
            java.util.List<android.app.ApplicationExitInfo> exits =
                am.getHistoricalProcessExitReasons(pkg, 0, maxEntries);
            if (exits == null || exits.isEmpty()) return "";

            StringBuilder sb = new StringBuilder(exits.size() * 200 + 2);
            sb.append("[");
            boolean first = true;
            // Walking backward turns the newest-first list into oldest-first output.
            for (int i = exits.size() - 1; i >= 0; --i) {
                android.app.ApplicationExitInfo info = exits.get(i);
                String processName = info.getProcessName();
                // Exits of the package's other named processes are skipped; an entry with a null
                // process name is kept.
                if (processName != null && !processName.equals(pkg)) continue;
                long ts = info.getTimestamp();
                // The bound is inclusive, so an exit stamped exactly lastPollTimestamp is
                // included.
                if (ts < lastPollTimestamp) continue;
                if (!first) sb.append(",");
                first = false;
                sb.append("{");
                sb.append("\"timestamp\":").append(ts);
                sb.append(",\"reason\":").append(info.getReason());
                // The subreason field carries getStatus(), which is the exit status or the signal
                // number.
                sb.append(",\"subreason\":").append(info.getStatus());
                sb.append(",\"importance\":").append(info.getImportance());
                sb.append(",\"rss\":").append(info.getRss());
                sb.append(",\"pss\":").append(info.getPss());
                // processStateSummary is always written as 0.
                sb.append(",\"processStateSummary\":0");
                String desc = info.getDescription();
                sb.append(",\"description\":");
                // quote escapes backslashes, quotes and control characters and adds the quotes.
                sb.append(org.json.JSONObject.quote(desc != null ? desc : ""));
                sb.append("}");
            }
            sb.append("]");
            return first ? "" : sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
