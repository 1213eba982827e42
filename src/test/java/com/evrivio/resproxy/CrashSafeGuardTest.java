/*
 * Marking one key safe through CrashSafeGuard's static methods makes that key read as safe, and a
 * different key does not.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrashSafeGuardTest {
    @Test
    public void onlyAKeySetSafeReadsSafe() {
        CrashSafeGuard.setSafeToRun("patch-1");

        assertTrue(CrashSafeGuard.isSafeToRun("patch-1"));
        assertFalse(CrashSafeGuard.isSafeToRun("patch-2"));
    }
}
