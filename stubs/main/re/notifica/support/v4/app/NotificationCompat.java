/*
 * Unlike the support library's builder, which stores settings and picks a per-API-level
 * implementation that drops actions below API 16, each setter here passes straight to
 * Notification.Builder.
 */
package re.notifica.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Replacement for the repackaged support library's NotificationCompat, with only the members that
 * BaseIntentReceiver calls: its Builder hands on to android.app.Notification.Builder.
 */
public class NotificationCompat {

  public static class Builder {

    private final Notification.Builder builder;

    public Builder(Context context) {
      this.builder = new Notification.Builder(context);
    }

    public Builder setAutoCancel(boolean autoCancel) {
      this.builder.setAutoCancel(autoCancel);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      this.builder.setSmallIcon(icon);
      return this;
    }

    public Builder setContentTitle(CharSequence title) {
      this.builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      this.builder.setContentText(text);
      return this;
    }

    public Builder setWhen(long when) {
      this.builder.setWhen(when);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      this.builder.setContentIntent(intent);
      return this;
    }

    public Builder setDeleteIntent(PendingIntent intent) {
      this.builder.setDeleteIntent(intent);
      return this;
    }

    public Builder setTicker(CharSequence tickerText) {
      this.builder.setTicker(tickerText);
      return this;
    }

    public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
      this.builder.addAction(icon, title, intent);
      return this;
    }

    public Builder setDefaults(int defaults) {
      this.builder.setDefaults(defaults);
      return this;
    }

    public Builder setSound(Uri sound) {
      this.builder.setSound(sound);
      return this;
    }

    public Notification build() {
      return this.builder.build();
    }
  }
}
