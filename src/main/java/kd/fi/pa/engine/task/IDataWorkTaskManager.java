package kd.fi.pa.engine.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs submitted tasks on worker threads. The pool is unbounded because a group waits on a worker
 * for the sub tasks it submits; the threads are daemons so the JVM can exit.
 */
public class IDataWorkTaskManager {

    private static final IDataWorkTaskManager INSTANCE = new IDataWorkTaskManager();

    private final AtomicInteger threadNo = new AtomicInteger();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "pa-work-task-" + threadNo.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public static IDataWorkTaskManager getInstance() {
        return INSTANCE;
    }

    public Future<?> submit(IDataWorkTask<?> task) {
        return submit(task, false);
    }

    /**
     * @param flag its meaning is not visible to the callers; ignored
     */
    public <T> Future<T> submit(IDataWorkTask<T> task, boolean flag) {
        return executor.submit(task);
    }
}
