package jp.ac.pelsarex.kuis.le4music;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Settings and helpers shared by the classes of this package.
 */
public final class Le4MusicUtils {
    private Le4MusicUtils() {
        throw new AssertionError("this class should not be instantiated");
    }

    /**
     * Verbose output flag, false by default.
     */
    public static boolean verbose = false;

    /**
     * Create a single-thread scheduled executor whose thread is a daemon, so it never keeps the
     * JVM alive.
     *
     * @return a new scheduled executor service
     */
    public static final ScheduledExecutorService newSingleDaemonThreadScheduledExecutor() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }
}
