package re.notifica;

/**
 * The failure of a call to the API: an HTTP error status, an I/O failure or a malformed answer.
 */
public class NotificareError extends Exception {

  /**
   * From Notificare, the cause is an IOException or a JSONException.
   */
  public NotificareError(Throwable cause) {
    super(cause);
  }
}
