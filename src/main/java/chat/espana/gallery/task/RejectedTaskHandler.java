package chat.espana.gallery.task;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Custom {@link RejectedExecutionHandler} which will append a {@link Runnable} to the queue of a {@link ThreadPoolExecutor}
 * if it failed to be accepted by the default
 */
class RejectedTaskHandler implements RejectedExecutionHandler {

    /**
     * Reached when ScalingQueue declines a task at maximum pool size. put() bypasses the
     * overridden offer, and on the unbounded queue used here it does not block.
     */
    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        try {
            /* this will block if the queue is full */
            executor.getQueue().put(runnable);
        } catch (InterruptedException e) {
            // An interrupt while waiting reaches the submitter as a rejection.
            throw new RejectedExecutionException(e);
        }
    }
}
