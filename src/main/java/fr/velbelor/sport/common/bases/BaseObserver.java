package fr.velbelor.sport.common.bases;

/**
 * Receives the result of an asynchronous call: its value, or the error that ended it.
 */
public interface BaseObserver<T> {

    void onNext(T value);

    void onError(Throwable throwable);
}
