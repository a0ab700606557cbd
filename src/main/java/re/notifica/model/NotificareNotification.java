package re.notifica.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A notification as the API describes it; it travels as an intent extra.
 */
public class NotificareNotification implements Serializable {

  public static final String TYPE_ALERT = "re.notifica.notification.Alert";

  private final String type;
  private final ArrayList<NotificareAction> actions = new ArrayList<NotificareAction>();

  public NotificareNotification(JSONObject json) throws JSONException {
    // Interned so that a type read from JSON is the same object as its constant.
    this.type = json.getString("type").intern();
    // Actions are optional: if the key is missing or not an array, the list stays empty.
    final JSONArray actions = json.optJSONArray("actions");
    for (int i = 0; actions != null && i < actions.length(); i++) {
      // A malformed action throws, so no notification is built from this JSON.
      this.actions.add(new NotificareAction(actions.getJSONObject(i)));
    }
  }

  public String getType() {
    return this.type;
  }

  /**
   * Returns the live list, not a copy.
   */
  public ArrayList<NotificareAction> getActions() {
    return this.actions;
  }
}
