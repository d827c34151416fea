/*
 * Draws the home-screen widgets. Every update builds one layout, chosen by the big-icon setting,
 * whose image sends the CLICK broadcast, and applies it to all the given widget ids. The system
 * update broadcast supplies its own ids, while the public method asks the widget manager for all
 * of this provider's ids.
 */
package net.cyneria.android.wsleep;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ReceiverWidget extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ( AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals( action ) ) {
      int[] wids = intent.getIntArrayExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS );
      updateWidgets(context, wids);
    }
  }
  public static void updateWidgets(Context p){
    int[] wids = AppWidgetManager.getInstance(p).getAppWidgetIds(
                                               new ComponentName( p, ReceiverWidget.class ) );
    updateWidgets( p, wids );
  }
  private static void updateWidgets(Context p, int[] wids){
    RemoteViews views = new RemoteViews( p.getPackageName(), 
        (Cfg.getGranicon() ? R.layout.widget_g : R.layout.widget ));
    views.setOnClickPendingIntent( R.id.Imagen, ReceiverAll.makeIntentClick(p) );
    AppWidgetManager.getInstance( p ).updateAppWidget( wids, views );
  }
}
