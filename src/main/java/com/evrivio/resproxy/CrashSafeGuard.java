package com.evrivio.resproxy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class CrashSafeGuard
{
    private static final Set<String> safeKeys = ConcurrentHashMap.newKeySet();

    public static boolean isSafeToRun(String key){
        return safeKeys.contains(key);
    }

    /**
     * Marks the key safe; isSafeToRun returns true for it from then on.
     */
    public static void setSafeToRun(String key){
        safeKeys.add(key);
    }
    
}
