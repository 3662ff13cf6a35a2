/*
 * Decides at startup whether rendering should fall back from Vulkan to GLES, by counting crashes
 * and ANRs of sessions tagged as Vulkan, and manages a user backend override that is dropped once
 * a forced-Vulkan session keeps crashing. All state lives in one SharedPreferences file: p_* keys
 * hold policy written by setPolicy, s_* keys hold gate counters and scan cursors, and u_* keys
 * hold the override. At boot, scanBootGate adds new crash report files and exit records to
 * s_count, then consumeBootGate turns a count at or above the threshold into a timed disabled
 * period whose length grows with s_trips. recordBootDecision tags each session so later scans can
 * attribute its exit, and recordIncident counts runtime Java crashes and ANRs. A change of app
 * version code wipes every key, so the gate stays off until setPolicy runs again.
 */
package com.tellelix.vkquality;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Vulkan 渲染健康度监控：按崩溃计数临时降级到 GLES，并管理用户后端覆盖（override）。
 */
public class VkQualityHealth {
    private static final String TAG = "VKQ";
    private static final String PREFS_NAME = "vkq_health";
    /**
     * Values stored under u_api and returned by resolveUserOverride; NONE means the caller picks
     * the backend from the gate.
     */
    public static final int OVERRIDE_NONE = 0;
    public static final int OVERRIDE_GLES = 1;
    public static final int OVERRIDE_VULKAN = 2;

    /**
     * Incident kinds passed to recordIncident and reused internally to classify exit records;
     * NATIVE is never counted at runtime, only by the boot scans.
     */
    public static final int INCIDENT_NATIVE = 1;
    public static final int INCIDENT_JAVA = 2;
    public static final int INCIDENT_ANR = 3;

    // AEI 条目与已计入事件的去重时间窗
    private static final long AEI_DEDUP_WINDOW_MS = 120_000;
    // 报告文件与 AEI 条目的匹配时间窗
    private static final long REPORT_MATCH_WINDOW_MS = 120_000;
    // 报告文件读取上限（只读头部）
    private static final int REPORT_READ_MAX = 64 * 1024;

    // 归因分类（cls）
    private static final String CLS_VULKAN = "v";  // 报告显示走 Vulkan
    private static final String CLS_GLES   = "g";  // 报告显示走 GLES
    private static final String CLS_UNKNOWN = "u"; // 无报告或不可判定

    // 默认归因模式（可由 setPolicy 覆盖；逗号分隔、大小写不敏感、子串匹配）
    private static final String DEFAULT_VK_PATTERNS = "vulkan.,libvulkan";
    private static final String DEFAULT_GL_PATTERNS = "libGLES,libEGL";

    /**
     * Set by install and read by recordIncident from the listener callback, possibly on another
     * thread; volatile makes the write visible there, and a null value makes recordIncident drop
     * events.
     */
    private static volatile android.content.Context appContext;

    /** 保存 application context，并注册 ANRWatchCat 的事件回调。 */
    public static void install(Context ctx) {
        // The application context is kept rather than the caller's, so holding it in a static does
        // not pin an Activity.
        appContext = ctx.getApplicationContext();
        try {
            // Any Throwable here, such as the listener class being absent, is swallowed so install
            // still succeeds with only the context stored.
            com.tellelix.ANRWatchCat.incidentListener = new com.tellelix.ANRWatchCat.IncidentListener() {
                @Override
                public void onIncident(int type) {
                    recordIncident(type);
                }
            };
        } catch (Throwable ignored) {
        }
    }

    /** 扫描后立即读取 gate 状态。返回 0=放行 1=tripped 降级 GLES。 */
    public static int applyBootGate(Context ctx) {
        // Scanning must come first so events from the previous session are already in s_count when
        // consume checks the threshold.
        scanBootGate(ctx);
        return consumeBootGate(ctx);
    }

    /** 扫描上次会话新增事件并累计 count（不做升级）。 */
    public static void scanBootGate(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            // Every public entry that reads state runs the version guard first; after a wipe p_en
            // is gone too, so scanning would stop at the next check anyway.
            if (ensureVersionGuard(ctx, sp)) return; // 刚升级：状态已清空，无需扫描
            if (sp.getInt("p_en", 0) != 1) return;
            int count = sp.getInt("s_count", 0);
            // Report files are scanned before exit records because scanNativeReports writes
            // s_lastIncidentTs, which scanExitReasons then uses to skip the matching AEI entry;
            // apply updates the in-memory map at once, so the second scan sees it.
            count += scanNativeReports(ctx, sp);
            if (sp.getInt("p_aei", 1) == 1) {
                count += scanExitReasons(ctx, sp);
            }
            // Writes only when a scan added something; the cursors were already advanced by the
            // scans themselves.
            if (count != sp.getInt("s_count", 0)) {
                sp.edit().putInt("s_count", count).apply();
            }
        } catch (Throwable ignored) {
        }
    }

    /** 读取 gate 状态，达到阈值时进入禁用期。返回 0=放行 1=tripped 降级 GLES。 */
    public static int consumeBootGate(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (ensureVersionGuard(ctx, sp)) return 0;
            if (sp.getInt("p_en", 0) != 1) return 0;
            int count = sp.getInt("s_count", 0);
            long now = System.currentTimeMillis();
            long until = sp.getLong("s_until", 0);
            // Threshold is clamped to at least 1 so a stored 0 or negative value cannot trip the
            // gate with no incidents.
            int threshold = Math.max(1, sp.getInt("p_n", 1));
            if (count >= threshold && now >= until) {
                int trips = sp.getInt("s_trips", 0);
                float baseH = sp.getFloat("p_h", 24f);
                float factor = Math.max(1f, sp.getFloat("p_esc", 1f));
                float maxH = sp.getFloat("p_hmax", 168f);
                // The period doubles per trip when p_esc is 2: with p_h 24 and two earlier trips,
                // 24 × 2² = 96 h; with three trips, 192 h is capped by p_hmax to 168 h. Factors
                // below 1 are raised to 1, so the period never shrinks.
                double h = Math.min(baseH * Math.pow(factor, trips), maxH);
                // Tripping resets s_count to 0, so the incidents that caused this trip are not
                // counted again at the next boot.
                until = now + (long) ((float) h * 3600_000f);
                sp.edit().putLong("s_until", until)
                        .putInt("s_trips", trips + 1)
                        .putInt("s_count", 0)
                        .apply();
            }
            // Returns 1 both right after tripping and on every boot while an earlier period is
            // still running.
            if (now < until) return 1;
            // Once the period has expired s_until is reset to 0, which markSessionHealthy reads as
            // not gated.
            if (until != 0) sp.edit().putLong("s_until", 0).apply();
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /** 只读 peek：gate 当前是否 tripped 或已达阈值（不改 count/trips）。 */
    public static boolean peekBootGateGles(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            // Unlike consumeBootGate this runs no version guard and writes nothing, so it can be
            // called repeatedly without changing state.
            if (sp.getInt("p_en", 0) != 1) return false;
            long now = System.currentTimeMillis();
            if (now < sp.getLong("s_until", 0)) return true;
            int count = sp.getInt("s_count", 0);
            int threshold = Math.max(1, sp.getInt("p_n", 1));
            // Also reports true when the count has reached the threshold but consumeBootGate has
            // not yet run to start the period.
            return count >= threshold;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** 记录本会话使用的后端（vk/gl，用户强制时加 u 后缀）；API 30+ 同时写入 {@code setProcessStateSummary}。 */
    public static void recordBootDecision(Context ctx, boolean useVulkan, boolean userForced) {
        try {
            // Produces one of "vk", "gl", "vku" or "glu"; only "vk" is counted by the gate scans
            // and only "vku" by the forced-Vulkan checks.
            String api = (useVulkan ? "vk" : "gl") + (userForced ? "u" : "");
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            sp.edit().putString("s_sessionApi", api)
                    .putLong("s_sessionStart", System.currentTimeMillis())
                    .apply();
            // On API 30+ the summary bytes are attached to this process, so a later
            // ApplicationExitInfo for it returns the same tag from getProcessStateSummary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    am.setProcessStateSummary(api.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 读取 p_bms（默认 {@link #DEFAULT_BOOT_BUDGET_MS}），截断到 [250,5000]。 */
    private static final int DEFAULT_BOOT_BUDGET_MS = 2000;
    /**
     * Clamps out-of-range values, e.g. a stored 100 becomes 250 and 8000 becomes 5000; read errors
     * give the 2000 default.
     */
    public static int getBootBudgetMs(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int ms = sp.getInt("p_bms", DEFAULT_BOOT_BUDGET_MS);
            if (ms < 250) ms = 250;
            if (ms > 5000) ms = 5000;
            return ms;
        } catch (Throwable ignored) {
            return DEFAULT_BOOT_BUDGET_MS;
        }
    }

    /** 用户 backend override（u_api）。强制 Vulkan 后仍在崩溃 → 自动清除回 None。 */
    public static int resolveUserOverride(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (ensureVersionGuard(ctx, sp)) return OVERRIDE_NONE;
            // With p_uo off any stored override is ignored but left in place, so re-enabling
            // restores it.
            if (sp.getInt("p_uo", 0) != 1) return OVERRIDE_NONE;
            int api = sp.getInt("u_api", OVERRIDE_NONE);
            if (api == OVERRIDE_NONE) return OVERRIDE_NONE;
            // Only a Vulkan override is checked for crashes; a GLES override is returned as
            // stored.
            if (api == OVERRIDE_VULKAN && scanUserForcedVulkanCrash(ctx, sp)) {
                // 开启强制 Vulkan 后 app 仍在崩溃 → User override None
                sp.edit().putInt("u_api", OVERRIDE_NONE)
                        .putLong("u_clearedTs", System.currentTimeMillis())
                        .apply();
                return OVERRIDE_NONE;
            }
            return api;
        } catch (Throwable ignored) {
            return OVERRIDE_NONE;
        }
    }

    /**
     * 判定开启强制 Vulkan 后 app 是否仍在崩溃（任一即算崩溃）：
     *   1) 崩溃报告 —— 见 {@link #scanForcedVulkanReports}。
     *   2) AEI（API 30+）—— u_setTs 之后、u_lastAeiTs 游标之后，tag 为 'vku' 的 Java/Native 崩溃退出。
     */
    private static boolean scanUserForcedVulkanCrash(Context ctx, SharedPreferences sp) {
        // Report files are checked on every API level; the exit-record check below is added only
        // on API 30+.
        boolean crashed = scanForcedVulkanReports(ctx, sp);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return crashed;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return crashed;
            long setTs = sp.getLong("u_setTs", 0);
            long lastAeiTs = sp.getLong("u_lastAeiTs", 0);
            long maxTs = lastAeiTs;
            // Reads up to 16 recent exit records for this package across all pids.
            for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 16)) {
                long ts = e.getTimestamp();
                // The cursor moves to the newest timestamp seen, including records filtered out,
                // so each record is examined at most once.
                if (ts > maxTs) maxTs = ts;
                // Records from before the override was set, or already seen, are ignored, e.g. a
                // crash at setTs − 1 ms does not clear a newly set override.
                if (ts <= lastAeiTs || ts <= setTs) continue;
                int r = e.getReason();
                if (r == ApplicationExitInfo.REASON_CRASH
                        || r == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    // 只认 Java / Native 崩溃
                    byte[] tag = e.getProcessStateSummary();
                    if (tag != null && CRASH_TAG_FORCED_VK.equals(new String(tag, StandardCharsets.UTF_8))) {
                        crashed = true;
                    }
                }
            }
            // The cursor u_lastAeiTs is separate from s_lastAeiTs, so this check and the gate scan
            // each see every record once.
            if (maxTs != lastAeiTs) {
                sp.edit().putLong("u_lastAeiTs", maxTs).apply();
            }
        } catch (Throwable ignored) {
        }
        return crashed;
    }

    /**
     * 上次会话为强制 Vulkan（s_sessionApi=='vku'）时，检查是否有 u_setTs 之后、
     * u_lastUeTs 游标之后的新崩溃报告；同时把游标推进到最新报告的 mtime。
     */
    private static boolean scanForcedVulkanReports(Context ctx, SharedPreferences sp) {
        try {
            // Only runs when the last recorded session was a user-forced Vulkan one; otherwise the
            // cursor is left untouched.
            if (!CRASH_TAG_FORCED_VK.equals(sp.getString("s_sessionApi", ""))) return false;
            long setTs = sp.getLong("u_setTs", 0);
            long lastUeTs = sp.getLong("u_lastUeTs", 0);
            long maxModified = lastUeTs;
            boolean crashed = false;
            for (File f : listCrashReports(ctx)) {
                long mod = f.lastModified();
                if (mod > maxModified) maxModified = mod;
                // A report counts only if newer than both the cursor and the time the override was
                // set, so reports from before the user chose Vulkan never clear it.
                if (mod > lastUeTs && mod > setTs) crashed = true;
            }
            // u_lastUeTs is independent of s_lastUeTs used by scanNativeReports, so one report
            // file can feed both paths.
            if (maxModified != lastUeTs) {
                sp.edit().putLong("u_lastUeTs", maxModified).apply();
            }
            return crashed;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 版本变化 → 清空全部状态与配置，只写回新版本号。 */
    private static boolean ensureVersionGuard(Context ctx, SharedPreferences sp) {
        int vc = getVersionCode(ctx);
        // The first run after install has no s_vc, so it also clears and returns true, skipping
        // one scan.
        if (sp.getInt("s_vc", 0) != vc) {
            // clear() also drops all p_* policy, so until setPolicy writes again every gate check
            // reads p_en as 0.
            sp.edit().clear().putInt("s_vc", vc).apply();
            return true;
        }
        return false;
    }

    /** 运行时事件回调：按配置决定是否计入本地计数，并在强制 Vulkan 会话崩溃时清除用户 override。 */
    public static void recordIncident(int type) {
        // Returning before the context check means native reports never double count with the boot
        // scans.
        if (type == INCIDENT_NATIVE) return; // Native 由启动时扫描报告/AEI 计入
        try {
            android.content.Context ctx = appContext;
            if (ctx == null) return;
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            // Clearing the override happens before the p_en check, so it works even when the gate
            // itself is disabled.
            if (type != INCIDENT_ANR // ANR 不清除 override
                    && CRASH_TAG_FORCED_VK.equals(sp.getString("s_sessionApi", "")) // 只有强制 Vulkan 会话(vku)会清 override
                    && sp.getInt("u_api", OVERRIDE_NONE) == OVERRIDE_VULKAN) {
                // commit writes synchronously, so the cleared override is on disk when this call
                // returns.
                sp.edit().putInt("u_api", OVERRIDE_NONE)
                        .putLong("u_clearedTs", System.currentTimeMillis())
                        .commit();
            }
            if (sp.getInt("p_en", 0) != 1) return;
            // Only sessions recorded as plain "vk" are counted; forced "vku" sessions are handled
            // by the override path above.
            if (!CRASH_TAG_VULKAN.equals(sp.getString("s_sessionApi", ""))) return; // 只关心用 Vulkan 的会话
            if (!typeCounts(sp, type)) return;
            // 观察窗：仅累计会话开始后窗口内的事件（p_win<=0 表示不限）
            long now = System.currentTimeMillis();
            int win = sp.getInt("p_win", 0);
            // Example: p_win 30 and an incident 45 s after session start gives 45000 > 30000, so
            // it is not counted.
            if (win > 0 && now - sp.getLong("s_sessionStart", 0L) > (long) win * 1000L) return;
            // commit 同步写盘
            sp.edit().putInt("s_count", sp.getInt("s_count", 0) + 1)
                    .putLong("s_lastIncidentTs", now)
                    .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps a runtime incident type to its policy switch: Java defaults to counted, ANR to not
     * counted, anything else to false.
     */
    private static boolean typeCounts(SharedPreferences sp, int type) {
        switch (type) {
            // Native falls to default and returns false, so callers handle it separately.
            case INCIDENT_JAVA: return sp.getInt("p_cj", 1) == 1; // Java
            case INCIDENT_ANR: return sp.getInt("p_ca", 0) == 1; // ANR（默认不计）
            default: return false;
        }
    }

    /**
     * 扫 ApplicationExitInfo（API 30+）：s_lastAeiTs 游标之后、tag 为 'vk' 的 Java 崩溃 / Native 崩溃 / ANR，
     * 与 s_lastIncidentTs 相近的条目视为已计入而跳过。
     * @return 新增事件计数（由调用方写入 s_count），无新增返回 0。
     */
    private static int scanExitReasons(Context ctx, SharedPreferences sp) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return 0; // 低版本无 AEI
        int newCount = 0;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return 0;
            long lastTs = sp.getLong("s_lastAeiTs", 0);
            long lastIncidentTs = sp.getLong("s_lastIncidentTs", 0);
            long maxTs = lastTs;
            // Same 16-record query as the override check but with its own cursor s_lastAeiTs.
            List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 16);
            for (ApplicationExitInfo e : list) {
                long ts = e.getTimestamp();
                // Unlike the override check, the cursor here moves only over records newer than
                // the old cursor, which gives the same result since older ones never exceed it.
                if (ts <= lastTs) continue;
                if (ts > maxTs) maxTs = ts;
                int r = e.getReason();
                int kind;
                if (r == ApplicationExitInfo.REASON_ANR) kind = INCIDENT_ANR;
                else if (r == ApplicationExitInfo.REASON_CRASH) kind = INCIDENT_JAVA;
                else if (r == ApplicationExitInfo.REASON_CRASH_NATIVE) kind = INCIDENT_NATIVE;
                else continue; // 其它退出原因不算

                byte[] tag = e.getProcessStateSummary(); // 会话写入的 api tag
                if (tag == null || !CRASH_TAG_VULKAN.equals(new String(tag, StandardCharsets.UTF_8))) continue; // 只看 tag == vk 的会话
                // 去重：与已计入的事件时间相近则跳过
                if (lastIncidentTs != 0
                        && Math.abs(ts - lastIncidentTs) < AEI_DEDUP_WINDOW_MS) continue;
                boolean counts = true;
                if (kind == INCIDENT_NATIVE) {
                    // With the report filter on, the native crash is matched to a report file by
                    // time and counted by its class; with it off, p_cn alone decides.
                    if (sp.getInt("p_rf", 0) == 1) { // report filter：读报告归因决定累计
                        String cls = classifyCrashReport(ctx, sp, ts);
                        counts = classCounts(sp, cls);
                        sp.edit().putString("s_lastCls", cls).apply(); // 记录最近一次分类
                    } else { // 未开归因：用开关 p_cn
                        counts = (sp.getInt("p_cn", 1) == 1);
                    }
                } else { // ANR / Java
                    counts = typeCounts(sp, kind);
                }
                if (counts) newCount++;
            }
            // The cursor advances even for entries that were skipped or not counted, so they are
            // not revisited next boot.
            if (maxTs != lastTs) {
                sp.edit().putLong("s_lastAeiTs", maxTs).apply();
            }
            return newCount;
        } catch (Throwable ignored) {
            return newCount;
        }
    }

    /**
     * 扫上次 Vulkan 会话开始之后、s_lastUeTs 游标之后新增的崩溃报告，按配置累计。
     * @return 新增事件计数（由调用方写入 s_count），无新增返回 0。
     */
    private static int scanNativeReports(Context ctx, SharedPreferences sp) {
        int newCount = 0;
        try {
            // 只看用 Vulkan 的会话
            if (!CRASH_TAG_VULKAN.equals(sp.getString("s_sessionApi", ""))) return 0;
            long sessionStart = sp.getLong("s_sessionStart", 0);
            long lastUeTs = sp.getLong("s_lastUeTs", 0);
            long win = sp.getInt("p_win", 0);
            long maxModified = lastUeTs;
            for (File f : listCrashReports(ctx)) {
                long mod = f.lastModified();
                // Reports older than the cursor or from before the Vulkan session started are
                // skipped without moving the cursor.
                if (mod <= lastUeTs || mod < sessionStart) continue;
                if (mod > maxModified) maxModified = mod;
                // Example: p_win 60 and a report written 90 s after session start advances the
                // cursor but is not counted.
                if (win > 0 && (mod - sessionStart) > win * 1000L) continue; // 观察窗外只记游标不累计
                // report filter：读报告归因决定累计；未开时由 p_cw 决定
                boolean counts = true;
                if (sp.getInt("p_rf", 0) == 1) {
                    String cls = classifyReport(sp, f);
                    counts = classCounts(sp, cls);
                    sp.edit().putString("s_lastCls", cls).apply(); // 记录最近一次分类
                } else if (sp.getInt("p_cw", 1) != 1) {
                    counts = false;
                }
                if (counts) {
                    newCount++;
                    // Stores this report's mtime so the AEI entry for the same crash falls in the
                    // dedup window in scanExitReasons.
                    sp.edit().putLong("s_lastIncidentTs", mod).apply(); // 供 AEI 扫描去重
                }
            }
            if (maxModified != lastUeTs) {
                sp.edit().putLong("s_lastUeTs", maxModified).apply();
            }
            return newCount;
        } catch (Throwable ignored) {
            return newCount;
        }
    }

    /** 归因分类 → 是否计入 count（v 恒累计；g 受 p_rgl；u 受 p_ru，默认均关）。 */
    private static boolean classCounts(SharedPreferences sp, String cls) {
        // Vulkan always counts; GLES and unknown count only when their switches are 1, and any
        // other string is treated as unknown.
        if (CLS_VULKAN.equals(cls)) return true;            // 明确走 Vulkan → 累计
        if (CLS_GLES.equals(cls)) return sp.getInt("p_rgl", 0) == 1; // GLES 默认不计
        return sp.getInt("p_ru", 0) == 1;                   // unknown：默认不累计
    }

    /** 按时间匹配 AEI 对应的报告并分类；无报告 → unknown。 */
    private static String classifyCrashReport(Context ctx, SharedPreferences sp, long aeiTs) {
        File report = findCrashReport(ctx, aeiTs);
        // An AEI entry with no report written within 120 s of it is classified unknown.
        if (report == null) return CLS_UNKNOWN;
        return classifyReport(sp, report);
    }

    /** 读崩溃报告头部 → Vulkan/GLES/unknown。 */
    private static String classifyReport(SharedPreferences sp, File f) {
        try {
            // Both the content and the patterns are lowercased, so matching ignores case.
            String content = readHead(f, REPORT_READ_MAX).toLowerCase(java.util.Locale.US);
            // report depth：只看前 N 帧（截到 "#NN pc" 之前）；0=全扫
            int rd = sp.getInt("p_rd", 8);
            if (rd > 0) {
                // With p_rd 8 the text is cut before the first "#08 pc", leaving frames #00 to
                // #07; if the marker is absent or at index 0 the whole head is searched.
                int idx = content.indexOf(String.format(java.util.Locale.US, "#%02d pc", rd));
                if (idx > 0) content = content.substring(0, idx);
            }
            // Vulkan 模式优先匹配
            if (matchesAny(content, sp.getString("p_rlv", DEFAULT_VK_PATTERNS))) return CLS_VULKAN;
            if (matchesAny(content, sp.getString("p_rlg", DEFAULT_GL_PATTERNS))) return CLS_GLES;
        } catch (Throwable ignored) {
        }
        return CLS_UNKNOWN;
    }

    private static final String CRASH_TAG_VULKAN = "vk"; // setProcessStateSummary tag：本次会话用 Vulkan
    // setProcessStateSummary tag：本次会话为用户强制 Vulkan
    private static final String CRASH_TAG_FORCED_VK = "vku";

    /** 所有崩溃报告（external + internal 目录下的 ue_*.dat）。 */
    private static java.util.List<File> listCrashReports(Context ctx) {
        java.util.List<File> list = new java.util.ArrayList<>();
        // Looks in external files first, then internal; an unavailable external directory or an
        // unlistable directory is skipped.
        for (File dir : new File[]{ctx.getExternalFilesDir(null), ctx.getFilesDir()}) {
            if (dir == null) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                String name = f.getName();
                // Only top-level files named ue_*.dat are returned; subdirectories are not
                // searched.
                if (name.startsWith("ue_") && name.endsWith(".dat")) list.add(f);
            }
        }
        return list;
    }

    /** |mtime - aeiTs| ≤ 窗口内 mtime 最新的报告；无匹配返回 null。 */
    private static File findCrashReport(Context ctx, long aeiTs) {
        File best = null;
        // The window is fixed at 120 s and not narrowed, so among all reports within it the newest
        // mtime wins rather than the closest one.
        long bestDelta = REPORT_MATCH_WINDOW_MS;
        for (File f : listCrashReports(ctx)) {
            long delta = Math.abs(f.lastModified() - aeiTs);
            if (delta <= bestDelta) {
                if (best == null || f.lastModified() > best.lastModified()) {
                    best = f;
                }
            }
        }
        return best;
    }

    private static String readHead(File f, int max) throws IOException {
        // Reads at most max bytes; a file shorter than that is read whole, and an empty file gives
        // an empty string.
        int len = (int) Math.min(f.length(), max);
        byte[] buf = new byte[len];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0;
            while (off < len) {
                int n = in.read(buf, off, len - off);
                // Stops early if the stream ends before len bytes, decoding only what was read.
                if (n <= 0) break;
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static boolean matchesAny(String content, String patterns) {
        if (patterns == null || patterns.isEmpty()) return false;
        // Entries are trimmed and empty ones skipped, e.g. "vulkan., ,libvulkan" tests "vulkan."
        // and "libvulkan".
        String[] parts = patterns.split(",");
        for (String p : parts) {
            p = p.trim().toLowerCase(java.util.Locale.US);
            if (!p.isEmpty() && content.contains(p)) return true;
        }
        return false;
    }

    /** 配置下发：写入 p_* 策略，并记录当前版本号 s_vc。 */
    public static void setPolicy(Context ctx, int enabled, int countNative, int countJava, int countAnr, int countWindowed, int threshold, int windowSeconds, float baseHours, float factor, float maxHours, int countAei, int reportFilter, int countGles, int countUnk, int reportDepth, String vkPatterns, String glPatterns, int userOverrideEnabled, int bootBudgetMs) {
        try {
            // Writing s_vc here with the policy keeps the next version guard from wiping the
            // policy just written.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putInt("p_en", enabled)
                    .putInt("p_cn", countNative)
                    .putInt("p_cj", countJava)
                    .putInt("p_ca", countAnr)
                    .putInt("p_cw", countWindowed)
                    .putInt("p_n", threshold)
                    .putInt("p_win", windowSeconds)
                    .putFloat("p_h", baseHours)
                    .putFloat("p_esc", factor)
                    .putFloat("p_hmax", maxHours)
                    .putInt("p_aei", countAei)
                    .putInt("p_rf", reportFilter)
                    .putInt("p_rgl", countGles)
                    .putInt("p_ru", countUnk)
                    .putInt("p_rd", reportDepth)
                    .putString("p_rlv", (vkPatterns == null || vkPatterns.isEmpty()) ? DEFAULT_VK_PATTERNS : vkPatterns)
                    .putString("p_rlg", (glPatterns == null || glPatterns.isEmpty()) ? DEFAULT_GL_PATTERNS : glPatterns)
                    .putInt("p_uo", userOverrideEnabled)
                    .putInt("p_bms", bootBudgetMs)
                    .putInt("s_vc", getVersionCode(ctx))
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /** commit 同步：保证随后的状态查询立即读到。 */
    public static void setUserOverride(Context ctx, int api) {
        try {
            // u_setTs is the lower bound both forced-Vulkan crash checks use, so only crashes
            // after this call can clear the override.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putInt("u_api", api)
                    .putLong("u_setTs", System.currentTimeMillis())
                    .putLong("u_clearedTs", 0L) // 清除过期标记
                    .commit();
        } catch (Throwable ignored) {
        }
    }

    /** 设备是否支持 Vulkan（系统 feature）。 */
    public static boolean deviceSupportsVulkan(Context ctx) {
        try {
            return ctx.getPackageManager().hasSystemFeature("android.hardware.vulkan.version");
        } catch (Throwable ignored) {
            // When the feature query fails, Vulkan is assumed available.
            return true; // 未知时按支持处理
        }
    }

    /** 用户 override 状态 → "overrideApi,clearedFlag"。clearedFlag=1 表示用户 override 因再崩溃被清除。 */
    public static String getUserOverrideState(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            // Example: a Vulkan override never cleared gives "2,0"; an override cleared after a
            // crash gives "0,1".
            return sp.getInt("u_api", OVERRIDE_NONE) + ","
                    + (sp.getLong("u_clearedTs", 0) != 0 ? 1 : 0);
        } catch (Throwable ignored) {
            return "0,0";
        }
    }

    /** 会话健康：count 清空；trips 仅在当前未 gate 且当前会话用 Vulkan 时清零。 */
    public static void markSessionHealthy(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            // s_until is nonzero from a trip until consumeBootGate sees it expired, so a session
            // run during or just after the period does not reset trips.
            boolean gated = sp.getLong("s_until", 0) != 0;
            boolean sessionVulkan = CRASH_TAG_VULKAN.equals(sp.getString("s_sessionApi", ""));
            android.content.SharedPreferences.Editor ed = sp.edit().putInt("s_count", 0);
            if (!gated && sessionVulkan) {
                ed.putInt("s_trips", 0); // 禁用期阶梯回到最短
            }
            ed.apply();
        } catch (Throwable ignored) {
        }
    }

    /** 调试状态："tripped,remainingMin,trips,count,lastClass"。 */
    public static String getStateInfo(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            long until = sp.getLong("s_until", 0);
            long now = System.currentTimeMillis();
            boolean tripped = now < until;
            return (tripped ? 1 : 0) + "," + (tripped ? ((until - now) / 60000L) : 0) + ","
                    + sp.getInt("s_trips", 0) + "," + sp.getInt("s_count", 0) + ","
                    + sp.getString("s_lastCls", "-");
        } catch (Throwable ignored) {
            return "0,0,0,0,-";
        }
    }

    /** 直接置禁用期（不增加 trips），用于测试禁用期及恢复。 */
    public static void debugForceTrip(Context ctx, int minutes) {
        // Leaves s_count and s_trips as they are; consumeBootGate then returns 1 until the time
        // passes.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("s_until", System.currentTimeMillis() + minutes * 60000L)
                .commit();
    }

    /** 清空会话状态回到干净起点（s_* + u_*；p_* 配置保留），供状态机测试重置。 */
    public static void debugClear(Context ctx) {
        int vc = getVersionCode(ctx);
        // Policy keys are kept, and s_vc is rewritten so the next version guard does not clear
        // them.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("s_until", 0).putInt("s_count", 0).putInt("s_trips", 0)
                .putLong("s_lastIncidentTs", 0).putLong("s_lastUeTs", 0).remove("s_lastCls")
                .putInt("u_api", OVERRIDE_NONE).putLong("u_setTs", 0).putLong("u_clearedTs", 0)
                .putLong("u_lastAeiTs", 0).putLong("u_lastUeTs", 0).putInt("s_vc", vc)
                .commit();
    }

    /**
     * Returns 0 when the package lookup fails, which the guard treats like any other version code.
     */
    private static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
