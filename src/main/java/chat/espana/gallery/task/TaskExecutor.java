/*
 * Runs AsyncTaskEx tasks on its own pool and tracks the ones not yet finished. The pool pairs a
 * ScalingQueue with a RejectedTaskHandler. The queue refuses a task once running plus queued tasks
 * reach the pool size, so the pool adds a thread, up to its maximum. Only at the maximum does the
 * rejection handler put the task on the queue.
 */
package chat.espana.gallery.task;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executes {@link AsyncTaskEx}'s in parallel.
 *
 */
@SuppressWarnings("unused")
public class TaskExecutor {

    private static final int defaultPoolSize = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    private final Set<AsyncTaskEx<?, ?, ?>> runningTasks = new HashSet<>();
    private final ThreadPoolExecutor executor;

    public TaskExecutor(int corePoolSize, int maximumPoolSize, int keepAliveSeconds) {
        // With (1, 10, 10), as GalleryAdapter uses: the first task starts the core thread. A
        // second task that arrives while the first runs finds 1+0 not below pool size 1, so a new
        // thread starts. This goes on up to ten threads; after that, tasks wait in the queue.
        ScalingQueue<Runnable> queue = new ScalingQueue<>();
        ThreadFactory threadFactory = new ThreadFactory() {

            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "thread #" + this.counter.getAndIncrement());
                // Threads start at maximum Java priority, but the AsyncTaskEx worker lowers its
                // own thread to background priority when it starts.
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            }
        };
        this.executor = new CountingThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, threadFactory);
        this.executor.setRejectedExecutionHandler(new RejectedTaskHandler());
        // offer reads the executor, so the queue is linked before any task is submitted.
        queue.setThreadPoolExecutor(this.executor);
    }

    public <Params, Progress, Result> void execute(final AsyncTaskEx<Params, Progress, Result> task) {
        // doInBackground receives a null params array.
        executeWithParams(task, (Params[]) null);
    }

    @SuppressWarnings("unchecked")
    public final <Params, Progress, Result> void executeWithParams(final AsyncTaskEx<Params, Progress, Result> task, Params... paramsArray) {
        // When the task finishes, this listener removes it from runningTasks and unregisters
        // itself.
        task.addFinishListener(new AsyncTaskEx.TaskListener() {
            @Override
            public void onTaskFinished() {
                TaskExecutor.this.runningTasks.remove(task);
                task.removeFinishListener(this);
            }
        });

        this.runningTasks.add(task);
        task.executeOnExecutor(this.executor, paramsArray);
    }
}
