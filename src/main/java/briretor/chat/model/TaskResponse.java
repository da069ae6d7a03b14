/*
 * Carries a background task's outcome back to its caller; each factory fills one field and leaves
 * the other null, and callers check hasException or hasData before reading.
 */
package briretor.chat.model;

/**
 * The outcome of a background task: either its data or the exception that stopped it.
 */
public class TaskResponse<T> {

    private final T data;
    private final Exception exception;

    /**
     * Private, so the two factories are the only way to build one.
     */
    private TaskResponse(final T data, final Exception exception) {
        this.data = data;
        this.exception = exception;
    }

    /**
     * Null data here leaves both hasData and hasException false.
     */
    public static <T> TaskResponse<T> getInstance(final T data) {
        return new TaskResponse<>(data, null);
    }

    public static <T> TaskResponse<T> getInstance(final Exception exception) {
        return new TaskResponse<>(null, exception);
    }

    public T getData() {
        return data;
    }

    public Exception getException() {
        return exception;
    }

    public boolean hasData() {
        return data != null;
    }

    public boolean hasException() {
        return exception != null;
    }
}
