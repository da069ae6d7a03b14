/*
 * Runs a caller-supplied BackgroundTask on an AsyncTask and reports to a TaskListener on the main
 * thread. doInBackground calls the task and catches any Exception, so either the value or the
 * exception travels to onPostExecute in an InternalResult. onPostExecute calls onTaskError when an
 * exception was caught and onTaskFinished otherwise, after onTaskStart has run in onPreExecute.
 * The static execute method builds and starts the task in one call and returns it, so the caller
 * can cancel it.
 */
package briretor.chat.util.task;

import android.os.AsyncTask;

public final class SimpleAsyncTask<TaskParams, TaskProgress, TaskResult> extends AsyncTask<TaskParams, TaskProgress, SimpleAsyncTask.InternalResult<TaskResult>> {

    private final BackgroundTask<TaskParams, TaskResult> task;
    private final ProgressListener<TaskProgress> progressListener;
    private final TaskListener<TaskResult> taskListener;

    /**
     * The constructor is package-private, so code outside this package goes through execute.
     */
    SimpleAsyncTask(BackgroundTask<TaskParams, TaskResult> task,
                    ProgressListener<TaskProgress> progressListener,
                    TaskListener<TaskResult> taskListener) {
        this.task = task;
        this.progressListener = progressListener;
        this.taskListener = taskListener;
    }

    @SafeVarargs
    public static <Params, Progress, Result> SimpleAsyncTask<Params, Progress, Result> execute(
            BackgroundTask<Params, Result> task, TaskListener<Result> taskListener, Params... params) {
        // No progress listener is passed here, so onProgressUpdate forwards nothing for tasks
        // started this way.
        final SimpleAsyncTask<Params, Progress, Result> asyncTask = new SimpleAsyncTask<>(task, null, taskListener);
        asyncTask.execute(params);
        return asyncTask;
    }

    @SafeVarargs
    @Override
    protected final InternalResult<TaskResult> doInBackground(TaskParams... params) {
        InternalResult<TaskResult> result;
        try {
            // Catching Exception, not Throwable, means Errors still escape the background thread.
            result = new InternalResult<>(task.doInBackground(params));
        } catch (Exception e) {
            result = new InternalResult<>(e);
        }
        return result;
    }


    @Override
    protected void onPreExecute() {
        if (taskListener != null) {
            taskListener.onTaskStart();
        }
    }

    @Override
    protected void onPostExecute(InternalResult<TaskResult> internalResult) {
        // A null listener makes the task run for its side effects only, and its result is
        // discarded.
        if (taskListener != null) {
            // The exception decides the branch. A successful task that returns null still reaches
            // onTaskFinished, with null.
            if (internalResult.exception != null) {
                taskListener.onTaskError(internalResult.exception);
            } else {
                taskListener.onTaskFinished(internalResult.result);
            }
        }
    }

    @SafeVarargs
    @Override
    protected final void onProgressUpdate(TaskProgress... values) {
        if (progressListener != null) {
            progressListener.onProgressUpdate(values);
        }
    }

    public interface BackgroundTask<Params, Result> {
        /**
         * Implementations may throw any checked exception, and it reaches the listener's
         * onTaskError.
         */
        Result doInBackground(Params... params) throws Exception;
    }

    public interface ProgressListener<Progress> {
        void onProgressUpdate(Progress... values);

    }

    public interface TaskListener<Result> {
        void onTaskStart();

        void onTaskFinished(Result result);

        void onTaskError(Exception e);
    }

    // Holds either the task's result or the exception it threw
    static class InternalResult<Result> {

        private final Result result;
        private final Exception exception;

        /**
         * Exactly one of the two is expected to be set. The single-argument constructors below
         * ensure this, apart from a null result on success.
         */
        public InternalResult(Result result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        public InternalResult(Exception exception) {
            this(null, exception);
        }

        public InternalResult(Result result) {
            this(result, null);
        }
    }


}
