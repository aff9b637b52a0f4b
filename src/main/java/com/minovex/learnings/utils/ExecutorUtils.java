package com.minovex.learnings.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the SDK's background work, such as tracking requests.
 */
public class ExecutorUtils {
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    public static void runExecutorService(Runnable runnable) {
        sExecutorService.execute(runnable);
    }
}
