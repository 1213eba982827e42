package com.evrivio.resproxy;

class CrashSafeGuard
{
    public static boolean isSafeToRun(String key){
        return false;
    }

    /**
     * Does nothing; isSafeToRun returns false for every key regardless.
     */
    public static void setSafeToRun(String key){
    }
    
}
