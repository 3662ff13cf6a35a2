/*
 * Tests ExitInfoTrace, which turns the app's newest ANR exit record into a JSON report and an ANR
 * trace text into per-thread call stacks. Exit records go in through Robolectric's ActivityManager
 * shadow. The one sample trace, TRACE, serves every parsing test, so editing its lines changes the
 * expected thread order, frame counts and frame strings. Report tests check the report's
 * callstacks against a direct buildCallstacks parse of the same trace at the same limits. Tests
 * that want a report launch the app first, because with no current Unity activity getReport
 * returns null.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class ExitInfoTraceTest {
    /**
     * Each thread block opens with a quoted name line and ends at a blank line. The "Signal
     * Catcher" thread is Runnable and is neither main nor UnityMain, so the parser leaves it out.
     * The "| group" and "- waiting to lock" lines under main are not frames, and the frame after
     * main's closing blank line belongs to no thread. The UnityMain frames cover a symbol with
     * BuildId, "???", a cut-off parenthesis and a line with no pc.
     */
    static final String TRACE = String.join("\n",
            "----- pid 4242 at 2025-01-01 10:00:00 -----",
            "Cmd line: com.velsavio.realsniper",
            "",
            "\"Signal Catcher\" daemon prio=10 tid=7 Runnable",
            "  native: #00 pc 00001234  /apex/lib64/libart.so (art::DumpNativeStack(int, unsigned long)+108)",
            "",
            "\"Worker\" prio=5 tid=22 Blocked",
            "  at a.B.run(Native method)",
            "",
            "\"UnityMain\" prio=5 tid=30 Native",
            "  native: #00 pc 0000aaaa  /data/app/lib/arm64/libunity.so (BuildId: 0123abcd)",
            "  native: #01 pc 0000bbbb  /data/app/lib/arm64/libil2cpp.so (???)",
            "  native: #02 pc 0000cccc  /data/app/lib/arm64/libmain.so (f(int)+12) (BuildId: 99)",
            "  native: #03 pc 0000dddd  /data/app/lib/arm64/libx.so (broken(",
            "  native: #04 garbled",
            "",
            "\"main\" prio=5 tid=1 Blocked",
            "  | group=\"main\" sCount=1",
            "  at com.example.Game.tick(Game.java:10)",
            "  - waiting to lock <0x0abc> held by thread 22",
            "  at android.os.Handler.dispatchMessage(Handler.java:106)",
            "  native: #00 pc 000000000004df5c  /apex/lib64/bionic/libc.so (syscall+28) (BuildId: 3e3c)",
            "",
            "  at late.Frame.ignored(Late.java:1)",
            "");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects each frame's "func" string in stack order, so frame text can be compared as a plain
     * list.
     */
    private static List<String> funcs(JSONObject thread) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray frames = thread.getJSONArray("callstack");
        for (int i = 0; i < frames.length(); i++) out.add(frames.getJSONObject(i).getString("func"));
        return out;
    }

    /**
     * Parses TRACE afresh on every call, since a StringReader is used up by one read.
     */
    private static JSONArray callstacks(int maxThreads, int maxFrames) throws Exception {
        return new JSONArray(ExitInfoTrace.buildCallstacks(new StringReader(TRACE), maxThreads, maxFrames));
    }

    /**
     * Records an exit for this app's own process name, which is the process getReport reads. A
     * null trace leaves the record with no trace stream.
     */
    private void addExit(int reason, long timestamp, String description, String trace) {
        ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(reason).setTimestamp(timestamp)
                .setDescription(description);
        if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(b.build());
    }

    /**
     * The crash at 9000 is newer than the chosen ANR but is not an ANR. The ANR at 1000 is not
     * picked because it is not later than the since-time of 1000. Age is (5000 - 3000) / 1000 = 2
     * seconds from the launch time passed as the sixth argument. The message drops the text up to
     * ": " and the bracketed tail.
     */
    @Test
    public void newestAnrAfterTimeBecomesExitInfoReport() throws Exception {
        LaunchTest.launch(app);
        addExit(ApplicationExitInfo.REASON_ANR, 2000, "old", TRACE);
        addExit(ApplicationExitInfo.REASON_ANR, 5000,
                "user request after error: Input dispatching timed out (Waiting to send key event)", TRACE);
        addExit(ApplicationExitInfo.REASON_CRASH, 9000, "crash", null);
        addExit(ApplicationExitInfo.REASON_ANR, 1000, "older", TRACE);

        JSONObject r = new JSONObject(ExitInfoTrace.getReport(1000, 8, 2, 4, "1.0", 3000, 42));
        assertEquals("ANR Report", r.getString("title"));
        assertEquals("EXITINFO", r.getString("type"));
        assertEquals(5000, r.getLong("time"));
        assertEquals(2, r.getLong("age"));
        assertEquals(42, r.getLong("awake"));
        assertEquals(4, r.getInt("retry"));
        assertEquals("Input dispatching timed out", r.getString("msg"));
        assertEquals(callstacks(8, 2).toString(), r.getJSONArray("callstacks").toString());

        // Launch after the ANR: no age or awake. Nothing after the newest ANR: no report.
        r = new JSONObject(ExitInfoTrace.getReport(1000, 8, 2, 4, "1.0", 6000, 42));
        assertFalse(r.has("age") || r.has("awake"));
        // An ANR exactly at the since-time does not count, so since 5000 finds nothing.
        assertNull(ExitInfoTrace.getReport(5000, 8, 2, 4, "1.0", 0, 0));
    }

    /**
     * A record with no trace and no description still gives a report, with an empty callstacks
     * array and no msg key.
     */
    @Test
    public void anrWithoutTraceGivesEmptyCallstacks() throws Exception {
        LaunchTest.launch(app);
        addExit(ApplicationExitInfo.REASON_ANR, 5000, null, null);
        JSONObject r = new JSONObject(ExitInfoTrace.getReport(0, 8, 8, 0, "1.0", 0, 0));
        assertEquals(0, r.getJSONArray("callstacks").length());
        assertFalse(r.has("msg"));
    }

    /**
     * A thread limit of 2 drops Worker, yet a limit of 1 still keeps both main and UnityMain. A
     * frame limit of 0 keeps every frame, while 1 keeps only the top one.
     */
    @Test
    public void mainThenUnityMainThenBlockedThreadsWithinLimits() throws Exception {
        JSONArray all = callstacks(8, 0);
        assertEquals(3, all.length());
        assertEquals("main", all.getJSONObject(0).getString("name"));
        assertEquals("BLOCKED", all.getJSONObject(0).getString("state"));
        assertEquals("UnityMain", all.getJSONObject(1).getString("name"));
        assertEquals("Worker", all.getJSONObject(2).getString("name"));
        // Frames after the blank line that ends a thread are not its own.
        assertEquals(3, funcs(all.getJSONObject(0)).size());

        assertEquals(2, callstacks(2, 0).length());
        assertEquals(2, callstacks(1, 0).length());
        assertEquals(1, funcs(callstacks(8, 1).getJSONObject(0)).size());
    }

    /**
     * Java frames become "method [file:line]" and "Native method" becomes "[native]". A native
     * frame with a symbol becomes "symbol [lib pc addr]", and one without a readable symbol
     * becomes "lib [pc addr]". A line with no pc is kept as its trimmed text.
     */
    @Test
    public void framesAreNormalised() throws Exception {
        JSONArray all = callstacks(8, 0);
        assertEquals(List.of("com.example.Game.tick [Game.java:10]",
                "android.os.Handler.dispatchMessage [Handler.java:106]",
                "syscall+28 [libc.so pc 000000000004df5c]"), funcs(all.getJSONObject(0)));
        assertEquals(List.of("libunity.so [pc 0000aaaa]", "libil2cpp.so [pc 0000bbbb]",
                "f(int)+12 [libmain.so pc 0000cccc]", "libx.so [pc 0000dddd]", "native: #04 garbled"),
                funcs(all.getJSONObject(1)));
        assertEquals(List.of("a.B.run [native]"), funcs(all.getJSONObject(2)));

        // A one-thread trace with no header and no closing blank line, whose symbol has a space
        // after the comma that must be removed.
        String signal = "\"main\" prio=10 tid=1 Runnable\n"
                + "  native: #00 pc 00001234  /apex/lib64/libart.so (art::Dump(int, long)+108)\n";
        JSONArray one = new JSONArray(ExitInfoTrace.buildCallstacks(new StringReader(signal), 8, 8));
        assertEquals(List.of("art::Dump(int,long)+108 [libart.so pc 00001234]"), funcs(one.getJSONObject(0)));
    }

    @Test
    public void emptyTraceOrNoActivityGivesNoReport() throws Exception {
        // Returns null, not an empty array, when the text holds no thread header at all.
        assertNull(ExitInfoTrace.buildCallstacks(new StringReader(""), 8, 8));
        assertNull(ExitInfoTrace.buildCallstacks(new StringReader("no threads here\n"), 8, 8));
        UnityPlayer.currentActivity = null;
        addExit(ApplicationExitInfo.REASON_ANR, 5000, "x", TRACE);
        assertNull(ExitInfoTrace.getReport(0, 8, 8, 0, "1.0", 0, 0));
    }
}
