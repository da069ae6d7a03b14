package briretor.chat.util.task;

import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Keeps the running ManagedAsyncTasks by hashCode, the key the tasks use to tell it about
 * themselves. A task is forgotten once it finishes or is cancelled.
 */
public class AsyncTaskManager {

    private final Map<Integer, ManagedAsyncTask<?, ?, ?>> mTasks = new ConcurrentHashMap<>();

    /**
     * Returns the task's hashCode. With exec false the task is only kept, not started.
     */
    @SafeVarargs
    public final <Params> int add(final ManagedAsyncTask<Params, ?, ?> task, final boolean exec,
                                  final Params... params) {
        return add(task, exec, AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public final <Params> int add(final ManagedAsyncTask<Params, ?, ?> task, final boolean exec,
                                  final Executor executor, final Params... params) {
        final int hashCode = task.hashCode();
        mTasks.put(hashCode, task);
        if (exec) {
            task.executeOnExecutor(executor, params);
        }
        return hashCode;
    }

    public void remove(final int hashCode) {
        mTasks.remove(hashCode);
    }

    public void notifyPreExecute(final ManagedAsyncTask<?, ?, ?> task) {
        mTasks.put(task.hashCode(), task);
    }

    public void notifyPostExecute(final ManagedAsyncTask<?, ?, ?> task) {
        remove(task.hashCode());
    }

    public void notifyTaskCancelled(final ManagedAsyncTask<?, ?, ?> task) {
        remove(task.hashCode());
    }
}
