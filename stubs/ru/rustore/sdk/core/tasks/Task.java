/*
 * Stand-in for RuStore SDK's Task (ru.rustore.sdk:core): the result of a finished call. The
 * stand-in services finish before returning the task, so listeners run at once.
 */
package ru.rustore.sdk.core.tasks;

import ru.rustore.sdk.core.exception.RuStoreException;

public class Task<T> {
    private final T result;
    private final RuStoreException error;

    private Task(T result, RuStoreException error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forError(RuStoreException error) {
        return new Task<>(null, error);
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(RuStoreException error);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            listener.onFailure(error);
        }
        return this;
    }
}
