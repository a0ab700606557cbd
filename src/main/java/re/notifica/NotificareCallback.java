package re.notifica;

/**
 * Answers an asynchronous call on the main thread.
 */
public interface NotificareCallback<T> {

  void onSuccess(T result);

  /**
   * The cause of the error is the underlying exception.
   */
  void onError(NotificareError error);
}
