package chat.espana.gallery.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Accepts an element only while fewer tasks are active or queued than the pool has threads,
 * so the executor starts new threads before tasks get queued.
 *
 */
public class ScalingQueue<T> extends LinkedBlockingQueue<T> {

    private static final long serialVersionUID = 2868771663367097439L;
    private ThreadPoolExecutor executor;

    public ScalingQueue() {
        super();
    }

    public ScalingQueue(int capacity) {
        super(capacity);
    }

    /**
     * Refuses while active plus queued tasks reach the pool size, which makes ThreadPoolExecutor
     * start another thread, up to its maximum. For example, a pool of 3 with 2 active and 1 queued
     * refuses, so a fourth thread starts.
     */
    @Override
    public boolean offer(T t) {
        return this.executor.getActiveCount() + super.size() < this.executor.getPoolSize() && super.offer(t);
    }

    /**
     * Must be called before the first offer, because offer dereferences the executor.
     */
    public void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }
}
