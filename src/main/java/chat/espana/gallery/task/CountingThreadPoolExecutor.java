/*
 * A thread pool that keeps its own atomic count of running tasks, raised in beforeExecute and
 * lowered in afterExecute, and reports that count through getActiveCount. ScalingQueue reads the
 * count to decide whether to accept a task.
 */
package chat.espana.gallery.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class CountingThreadPoolExecutor extends ThreadPoolExecutor {

    private final AtomicInteger activeCount;

    public CountingThreadPoolExecutor(int coreThreadCount, int maxThreadCount, long keepAliveTime, TimeUnit timeUnit, BlockingQueue queue, ThreadFactory threadFactory) {
        super(coreThreadCount, maxThreadCount, keepAliveTime, timeUnit, queue, threadFactory);
        this.activeCount = new AtomicInteger();
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        this.activeCount.decrementAndGet();
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        this.activeCount.incrementAndGet();
    }

    @Override
    public int getActiveCount() {
        // A task counts as active from beforeExecute until afterExecute, and reading the count
        // takes no lock.
        return this.activeCount.get();
    }
}
