/*
 * Runs doInBackground on a pool thread and delivers the result on the thread that owns the shared
 * handler. The result goes to onPostExecute, or to onCancelledWithResult when the task was
 * cancelled. executeOnExecutor moves the task from PENDING to RUNNING, calls onPreExecute on the
 * caller's thread, and submits a FutureTask that wraps the worker. The worker's result, or null
 * for a task cancelled before it started, is posted as a message. Handling that message calls
 * finish, which runs the result callback, then the finish listeners, then marks the task FINISHED.
 */
package chat.espana.gallery.task;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * AsyncTask-like implementation.
 *
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    /*
     * Number of available cores, minus 1, with a minimum of 2 threads
     */
    private static final int maxPoolSize = Math.max(2, countCpuCores() - 1);
    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor threadPoolExecutor;
    private static final Executor serialExecutor;

    static {
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                // Names threads with a counter that starts at 1 and is shared by this factory.
                return new Thread(r, "CustomAsyncTask #" + counter.getAndIncrement());
            }
        };
        // The pool has two core threads, up to maxPoolSize threads, and an unbounded queue;
        // threads above the core end after one idle second.
        threadPoolExecutor = new ThreadPoolExecutor(2, maxPoolSize, 1, TimeUnit.SECONDS, workQueue, threadFactory);
        serialExecutor = threadPoolExecutor;
    }

    /**
     * Carries a task and its data to the handler; a posted result is a one-element array that is
     * read back as data[0].
     */
    private static class ResultMessage<Data> {

        final AsyncTaskEx<?, ?, ?> task;

        final Data[] data;

        @SafeVarargs
        ResultMessage(AsyncTaskEx<?, ?, ?> task, Data... data) {
            this.task = task;
            this.data = data;
        }

    }

    private abstract static class WorkerTask<Params, Result> implements Callable<Result> {

        Params[] params;

    }

    public enum Status {

        PENDING, RUNNING, FINISHED
    }

    public interface TaskListener {

        void onTaskFinished();
    }

    private static final int MESSAGE_POST_RESULT = 0x1;

    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Created at class initialisation with Handler's no-argument constructor, so it binds to the
     * looper of the thread that first loads this class, and results are delivered there.
     */
    private static final InternalHandler handler = new InternalHandler();

    private volatile Status status = Status.PENDING;
    /**
     * Kept apart from the future's own state. cancel sets it first, so isCancelled is true from
     * that call on, even if the future had already completed.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set when the worker starts, so done() can tell a task that never ran from one that has
     * already posted its own result.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private final Set<TaskListener> finishListeners = new HashSet<>();
    private final WorkerTask<Params, Result> worker = new WorkerTask<Params, Result>() {
        @Override
        public Result call() {
            taskInvoked.set(true);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The result is posted before call returns; done() then sees taskInvoked set and posts
            // nothing more.
            return postResult(doInBackground(params));
        }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            try {
                // Posts only when the worker never started, so finish and the listeners still run
                // for a task cancelled while it was queued.
                postResultIfNotInvoked(get());
            } catch (InterruptedException ignored) {
            } catch (ExecutionException e) {
                // An exception from doInBackground is rethrown, wrapped, on the thread that
                // completed the future, and no result is posted.
                throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
            } catch (CancellationException ignored) {
                // get() throws for a cancelled future; if the worker never started, a null result
                // is posted.
                postResultIfNotInvoked(null);
            }
        }
    };

    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = handler.obtainMessage(MESSAGE_POST_RESULT, new ResultMessage<>(this, result));
        message.sendToTarget();
        return result;
    }

    private void postResultIfNotInvoked(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Runs on the handler's thread. A cancelled task goes to onCancelledWithResult even when
     * doInBackground returned a value.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelledWithResult(result);
        } else {
            onPostExecute(result);
        }

        // Listeners run before status becomes FINISHED.
        for (TaskListener finishListener : finishListeners) {
            finishListener.onTaskFinished();
        }

        status = Status.FINISHED;
    }

    /**
     * Counts entries named cpu plus digits under /sys/devices/system/cpu. Any exception, including
     * a null listing, falls back to availableProcessors with a minimum of 1. For maxPoolSize, 8
     * entries give max(2, 7) = 7 and one core gives 2.
     */
    private static int countCpuCores() {
        try {
            class CpuFileFilter implements FileFilter {
                @Override
                public boolean accept(File file) {
                    return Pattern.matches("cpu[0-9]+", file.getName());
                }
            }
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFileFilter());
            return files.length;
        } catch (Exception ignored) {
            return Math.max(1, Runtime.getRuntime().availableProcessors());
        }
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void addFinishListener(TaskListener listener) {
        this.finishListeners.add(listener);
    }

    /**
     * The flag is set regardless of the outcome; the return value comes from the future and is
     * false when it had already completed.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final AsyncTaskEx<Params, Progress, Result> executeOnExecutor(Executor executor, Params... input) {
        // A task runs only once: calling this on a RUNNING or FINISHED task throws
        // IllegalStateException.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }

        status = Status.RUNNING;
        onPreExecute();
        // Params are stored on the worker before the future is submitted, so call() sees them.
        worker.params = input;
        executor.execute(future);
        return this;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    protected void onCancelled() {
    }

    /**
     * By default the result is dropped and onCancelled runs.
     */
    protected void onCancelledWithResult(Result result) {
        onCancelled();
    }

    protected void onPreExecute() {
    }

    @SafeVarargs
    protected final void onProgressUpdate(Progress... input) {
    }

    public void removeFinishListener(TaskListener listener) {
        this.finishListeners.remove(listener);
    }

    private static class InternalHandler extends Handler {

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void handleMessage(Message msg) {

            ResultMessage result = (ResultMessage) msg.obj;

            // A result message passes its single value to finish; a progress message passes the
            // whole data array.
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }
}
