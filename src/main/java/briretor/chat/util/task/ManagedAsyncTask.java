/*
 * A task base class that reports its lifecycle to a shared manager: pre-execute, post-execute and
 * cancel each notify the manager before the default behaviour runs. Each task carries an optional
 * tag and its creation time.
 */
package briretor.chat.util.task;

import android.os.AsyncTask;

public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final AsyncTaskManager manager;
    private final String tag;
    /**
     * Wall-clock time taken when the constructor runs, not when execution starts.
     */
    private final long createdAt;

    public ManagedAsyncTask(final AsyncTaskManager manager) {
        this(manager, null);
    }

    public ManagedAsyncTask(final AsyncTaskManager manager, final String tag) {
        this.manager = manager;
        this.tag = tag;
        createdAt = System.currentTimeMillis();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getTag() {
        return tag;
    }

    @Override
    protected void finalize() throws Throwable {
        // The manager is told to drop this task by its hash code, so entries must be keyed by that
        // same value.
        manager.remove(hashCode());
        super.finalize();
    }

    @Override
    protected void onPreExecute() {
        manager.notifyPreExecute(this);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final Result result) {
        manager.notifyPostExecute(this);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        manager.notifyTaskCancelled(this);
        super.onCancelled();
    }


}
