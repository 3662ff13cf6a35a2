/*
 * Finds this app's latest ANR exit record on Android 11 and later, parses its thread-dump trace
 * into per-thread frame lists, and writes a compact JSON report string. getReport picks the newest
 * ANR after a cutoff and streams its trace through parseTrace. buildReport then writes the header
 * fields and hands the thread array to appendCallstacks, which asks selectThreads for main,
 * UnityMain and BLOCKED threads. buildCallstacks runs the same parse and array code on a trace
 * from any reader. Both public methods return null instead of throwing.
 */
package com.tellelix;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExitInfoTrace {

    /**
     * One parsed thread: quoted name, tid and upper-cased state from its header line, plus
     * normalized frames in dump order.
     */
    static class TInfo {
        String name = "";
        int tid = -1;
        String state = "";
        List<String> frames = new ArrayList<>();
    }

    /**
     * Returns null below API 30, without an activity manager, or when no ANR has a timestamp
     * strictly after sinceMs; for example, with ANRs at 900 and 1500 and sinceMs 1000, 1500 is
     * chosen. A null UnityPlayer.currentActivity raises an exception, which is caught and also
     * yields null.
     */
    public static String getReport(long sinceMs, int maxThreads, int maxFrames, int retry, String appVer, long launchMs, long awakeMs) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;

            Context ctx = UnityPlayer.currentActivity.getApplicationContext();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;

            // A pid of 0 asks for records from any process of the package, and the list is capped
            // at the 16 most recent.
            List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 16);
            if (list == null) return null;

            ApplicationExitInfo best = null;
            for (ApplicationExitInfo e : list) {
                if (e.getReason() != ApplicationExitInfo.REASON_ANR) continue;
                if (e.getTimestamp() <= sinceMs) continue;
                if (best == null || e.getTimestamp() > best.getTimestamp()) best = e;
            }
            if (best == null) return null;

            List<TInfo> threads = null;
            InputStream in = null;
            try {
                in = best.getTraceInputStream();
                // With no trace stream, threads stays null and the report is still built, with an
                // empty callstacks array.
                if (in != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    threads = parseTrace(r);
                }
            } finally {
                // Close failures are ignored so an already parsed trace still produces a report.
                if (in != null) { try { in.close(); } catch (Exception e) {} }
            }

            return buildReport(best, threads, maxThreads, maxFrames, retry, appVer, launchMs, awakeMs);
        } catch (Throwable t) {
            return null;
        }
    }

    // Builds a callstacks-array JSON fragment straight from a raw trace reader.
    public static String buildCallstacks(Reader source, int maxThreads, int maxFrames) {
        try {
            List<TInfo> threads = parseTrace(new BufferedReader(source));
            if (threads == null || threads.isEmpty()) return null;

            StringBuilder sb = new StringBuilder(4096);
            appendCallstacks(sb, threads, maxThreads, maxFrames);
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each header line starts a new thread, e.g. "\"main\" prio=5 tid=1 Blocked" gives name main,
     * tid 1, state BLOCKED. Following "at " or "native: " lines become its frames until a blank
     * line closes it. Lines before the first header or after a blank line are skipped.
     */
    private static List<TInfo> parseTrace(BufferedReader r) throws Exception {
        Pattern hdr = Pattern.compile("^\"(.+)\"(?: daemon)? prio=\\d+ tid=(\\d+) (\\S+)");
        List<TInfo> out = new ArrayList<>();
        TInfo cur = null;
        String line;
        while ((line = r.readLine()) != null) {
            Matcher m = hdr.matcher(line);
            if (m.find()) {
                cur = new TInfo();
                cur.name = m.group(1);
                cur.tid = Integer.parseInt(m.group(2));
                cur.state = m.group(3).toUpperCase();
                out.add(cur);
                continue;
            }
            if (cur == null) continue;
            String t = line.trim();
            if (t.isEmpty()) { cur = null; continue; }
            if (t.startsWith("at ") || t.startsWith("native: ")) cur.frames.add(normFrame(t));
        }
        return out;
    }

    /**
     * A Java frame "at a.B.m(B.java:10)" becomes "a.B.m [B.java:10]", and "(Native method)"
     * becomes "[native]"; lp > 0 needs text before the parenthesis.
     */
    private static String normFrame(String s) {
        if (s.startsWith("at ")) {
            String body = s.substring(3);
            int lp = body.lastIndexOf('(');
            if (lp > 0 && body.endsWith(")")) {
                String src = body.substring(lp + 1, body.length() - 1);
                if (src.equalsIgnoreCase("Native method")) src = "native";
                body = body.substring(0, lp) + " [" + src + "]";
            }
            return body;
        }
        // After the 8-character "native: " prefix the line must split into number, "pc", address
        // and location, otherwise it is returned unchanged. For example "native: #00 pc 0001
        // /system/lib64/libc.so (read+8)" becomes "read+8 [libc.so pc 0001]".
        String[] p = s.substring(8).trim().split("\\s+", 4);
        if (p.length != 4 || !p[1].equals("pc")) return s;
        String loc = p[3];
        String symbol = null;
        int idx = loc.indexOf(" (");
        if (idx >= 0) {
            String path = loc.substring(0, idx);
            int start = idx + 2;
            int d = 1;
            int cur = start;
            // The depth counter stops at the ')' that matches the first " (", so nested
            // parentheses stay inside the symbol. If they never balance, no symbol is kept.
            while (cur < loc.length() && d > 0) {
                char c = loc.charAt(cur++);
                if (c == '(') d++;
                else if (c == ')') d--;
            }
            if (d == 0) {
                String b = loc.substring(start, cur - 1);
                // BuildId notes and "???" are not symbols; in those cases only the file name and
                // pc are shown.
                if (!b.startsWith("BuildId") && !b.equals("???")) symbol = b.replace(" ", "");
            }
            loc = path;
        }
        int slash = loc.lastIndexOf('/');
        if (slash >= 0) loc = loc.substring(slash + 1);
        return symbol != null ? symbol + " [" + loc + " pc " + p[2] + "]" : loc + " [pc " + p[2] + "]";
    }

    private static TInfo find(List<TInfo> threads, String name) {
        for (TInfo t : threads) if (t.name.equals(name)) return t;
        return null;
    }

    /**
     * main comes first, then UnityMain, then BLOCKED threads in dump order until the list holds
     * maxThreads. main and UnityMain are added before the limit is checked, so maxThreads 1 still
     * returns both when present.
     */
    private static List<TInfo> selectThreads(List<TInfo> threads, int maxThreads) {
        List<TInfo> sel = new ArrayList<>();
        if (threads == null) return sel;

        TInfo main = find(threads, "main");
        TInfo unity = find(threads, "UnityMain");
        if (main != null) sel.add(main);
        if (unity != null && unity != main) sel.add(unity);

        for (TInfo t : threads) {
            if (sel.size() >= maxThreads) break;
            if (t != main && t != unity && t.state.equals("BLOCKED")) sel.add(t);
        }
        return sel;
    }

    
    private static void appendCallstacks(StringBuilder sb, List<TInfo> threads, int maxThreads, int maxFrames) {
        // A maxFrames of zero or less means 64 frames per thread.
        int limit = maxFrames > 0 ? maxFrames : 64;
        sb.append("[");
        boolean first = true;
        for (TInfo t : selectThreads(threads, maxThreads)) {
            if (!first) sb.append(",");
            first = false;
            sb.append("{\"name\":\"").append(esc(t.name)).append("\",\"state\":\"").append(esc(t.state)).append("\"");
            sb.append(",\"callstack\":[");
            int cnt = t.frames.size() < limit ? t.frames.size() : limit;
            for (int i = 0; i < cnt; i++) {
                if (i != 0) sb.append(",");
                sb.append("{\"func\":\"").append(esc(t.frames.get(i))).append("\"}");
            }
            sb.append("]}");
        }
        sb.append("]");
    }

    private static String buildReport(ApplicationExitInfo info, List<TInfo> threads, int maxThreads, int maxFrames, int retry, String appVer, long launchMs, long awakeMs) {
        StringBuilder sb = new StringBuilder(8192);
        sb.append("{\"title\":\"ANR Report\",\"ver\":\"").append(esc(appVer)).append("\",\"time\":").append(info.getTimestamp());

        // age is whole seconds from launch to the ANR, e.g. launch 10000 and ANR 75500 give 65. It
        // is written only when launchMs is positive and not after the ANR, and awake only inside
        // that case and when non-negative.
        if (launchMs > 0 && info.getTimestamp() >= launchMs) {
            sb.append(",\"age\":").append((info.getTimestamp() - launchMs) / 1000);
            if (awakeMs >= 0) sb.append(",\"awake\":").append(awakeMs);
        }

        sb.append(",\"device\":\"X\",\"retry\":").append(retry).append(",\"cpu\":\"X\",\"type\":\"EXITINFO\",\"info\":\"\"");

        String reason = anrReason(info.getDescription());
        if (reason != null) sb.append(",\"msg\":\"").append(esc(reason)).append("\"");

        sb.append(",\"callstacks\":");
        appendCallstacks(sb, threads != null ? threads : new ArrayList<TInfo>(), maxThreads, maxFrames);

        sb.append("}");
        return sb.toString();
    }

    
    /**
     * Drops the "user request after error: " prefix, cuts at the first '(' or '{', trims, and
     * keeps at most 64 characters. For example "Input dispatching timed out (Waiting...)" becomes
     * "Input dispatching timed out". An empty result gives null, so msg is left out.
     */
    private static String anrReason(String desc) {
        if (desc == null || desc.isEmpty()) return null;
        String r = desc.trim();
        final String pfx = "user request after error: ";
        if (r.startsWith(pfx)) r = r.substring(pfx.length());

        int end = r.length();
        char[] stops = {'(', '{'};
        for (char c : stops) {
            int idx = r.indexOf(c);
            if (idx >= 0 && idx < end) end = idx;
        }
        r = r.substring(0, end).trim();
        if (r.length() > 64) r = r.substring(0, 64);
        return r.isEmpty() ? null : r;
    }

    /**
     * Quotes and backslashes become backticks and control characters become spaces, so the JSON
     * never needs escape sequences. s must be non-null; a null appVer throws, which getReport
     * turns into null.
     */
    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0, l = s.length(); i < l; i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('`');
            else if (c < 0x20) sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }
}
