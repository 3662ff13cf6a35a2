/*
 * Checks how ApiGuard.execute gates each ApiType, counting how many guarded blocks actually run.
 * With setupComplete cleared, DATA, REQUEST and MANAGE fail with CONSENT_NOT_INITIALIZED without
 * running. A SETUP or REQUEST nested in one of its own kind returns null without running, while a
 * nested DATA runs. A completed SETUP sets the flag again.
 */
package com.velsavio.baconandroidsdk.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velsavio.baconandroidsdk.model.Failure;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiGuardTest {
    private final AtomicInteger runs = new AtomicInteger();

    /**
     * Wraps the Runnable as the Kotlin function execute takes. It counts each entry and returns
     * Unit, so execute's result is just the Failure or null.
     */
    private Failure run(ApiType type, Runnable inside) {
        return ApiGuard.INSTANCE.execute(type, () -> {
            runs.incrementAndGet();
            inside.run();
            return Unit.INSTANCE;
        });
    }

    @Test
    public void callsWaitForSetupAndOnlyDataMayOverlap() throws Exception {
        Field setupComplete = ApiGuard.class.getDeclaredField("setupComplete");
        setupComplete.setAccessible(true);
        setupComplete.set(ApiGuard.INSTANCE, false);

        for (ApiType type : new ApiType[] {ApiType.DATA, ApiType.REQUEST, ApiType.MANAGE}) {
            Failure failure = run(type, () -> { });
            assertEquals(Failure.FailureType.CONSENT_NOT_INITIALIZED.getCode(), failure.getCode());
        }
        // A count of 0 shows none of the three blocks started.
        assertEquals(0, runs.get());

        // A second SETUP while one runs is skipped without failure.
        assertNull(run(ApiType.SETUP, () -> assertNull(run(ApiType.SETUP, () -> { }))));
        assertEquals(1, runs.get());
        assertFalse(ApiType.SETUP.getRunning());

        // The nested REQUEST is skipped (count 1 to 2), while the nested DATA runs (2 to 4).
        assertNull(run(ApiType.REQUEST, () -> assertNull(run(ApiType.REQUEST, () -> { }))));
        assertEquals(2, runs.get());
        assertNull(run(ApiType.DATA, () -> assertNull(run(ApiType.DATA, () -> { }))));
        assertEquals(4, runs.get());
        assertTrue(setupComplete.getBoolean(ApiGuard.INSTANCE));
    }
}
