package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An action of a notification, shown as a button.
 */
public class NotificareAction implements Serializable {

  private final String label;

  public NotificareAction(JSONObject json) throws JSONException {
    // A missing label throws JSONException and fails the whole notification.
    this.label = json.getString("label");
  }

  public String getLabel() {
    return this.label;
  }
}
