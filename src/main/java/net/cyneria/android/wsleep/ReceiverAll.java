/*
 * Maps broadcasts to Pasma events: boot, the app's own click action, user unlock and a watch
 * play/pause command. Each event also starts the service through fireEvent.
 */
package net.cyneria.android.wsleep;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverAll extends BroadcastReceiver {
  public static final String CLICK = "net.cyneria.android.wsleep.CLICK";
  public static final String PLAYPAUSE = "com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.v("WSLEEP_RECEIVER",intent.getAction());
    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
      Pasma.fireEvent(context, Pasma.BOOT);
    }
    if (intent.getAction().equals(CLICK)) {
      Pasma.fireEvent(context, Pasma.CLICK);
    }
    if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
      Pasma.fireEvent(context, Pasma.USER);
    }
    if (intent.getAction().equals(PLAYPAUSE)) {
      Pasma.fireEvent(context, Pasma.WATCH);
    }
  }
  /**
   * Shared by the notification and the widget. Both use the same action and request code 0, so
   * they reuse one PendingIntent.
   */
  public static PendingIntent makeIntentClick(Context p){
    Intent x = new Intent();
    x.setAction(CLICK);
    return PendingIntent.getBroadcast(p, 0, x, PendingIntent.FLAG_UPDATE_CURRENT );
  }
}
