/*
 * Holds the app settings as static fields that every other class reads and writes, loading them
 * from the default shared preferences and storing them back. loadCfg must run before the fields
 * are read, because their initializers only hold until then, and saveCfg writes every field at
 * once. The setters change one value only when it differs, commit it, and then push the change
 * out: the keyguard for override, the widgets for the big icon, and the ongoing notification for
 * the status bar.
 */
package net.cyneria.android.wsleep;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*--------------------------------------------------------------------------------------*
 * Leer y almacenar la configuracion persistente
 *--------------------------------------------------------------------------------------*/
class Cfg {
  
  private static final String SENSOR_UNLOCK =  "s_unlock";  // activar sensor para desbloqueos
  private static final String SENSOR_LOCK =  "s_lock";      // activar sensor para bloqueos
  private static final String SENSOR_COUNT =  "s_count";    // numero de taps para activar sensor
  private static final String SENSOR_TIME =  "s_time";      // tiempo a desactivar el sensor
  private static final String STATUSBAR =  "statusbar";       // statusbar
  private static final String GRANICON =  "granicon";
  private static final String OVERRIDE =  "override";
  private static final String SENSIBLE =  "sensible";
  private static final String TIEMPOS =  "tiempos";
  
  /**
   * Minutes before the sensor is switched off, indexed by sensor_time. Pasma arms the alarm only
   * when sensor_time > 0, so entry 0 means no timeout, and sensor_time 2 gives 45 minutes.
   */
  public static final int minutos[] = { 0, 10, 45, 120 };
  public static final int tiempo_init[] = { 1000, 600, 200 };
  public static final int tiempo_taps[] = { 500, 600, 700 };
  
  
  /**
   * These initial values hold only until loadCfg runs. There sensor_unlock defaults to true,
   * sensor_count to 2, and statusbar and granicon to true.
   */
  public static boolean sensor_unlock = false;
  public static boolean sensor_lock = false;
  public static int sensor_count = 0;
  public static int sensor_time = 0;
  private static final int STATUSBAR_ID = 1;
  private static boolean statusbar = false;
  private static boolean granicon = false;
  
  public static boolean override_lock = false;
  public static int sensible = 0;
  public static int tiempos = 0;
  
  public static void loadCfg(Context p){
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(p);
    sensor_unlock = sp.getBoolean(SENSOR_UNLOCK, true);
    sensor_lock =  sp.getBoolean(SENSOR_LOCK, false);
    sensor_count = sp.getInt(SENSOR_COUNT, 2);
    sensor_time =  sp.getInt(SENSOR_TIME, 0);
    statusbar = sp.getBoolean(STATUSBAR, true);
    granicon = sp.getBoolean(GRANICON, true);
    override_lock = sp.getBoolean(OVERRIDE, false);
    sensible = sp.getInt(SENSIBLE, 0);
    tiempos = sp.getInt(TIEMPOS, 0);
    updateStatusbar(p);
  }
  public static void saveCfg( Context p ) {
    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(p).edit();
    ed.putBoolean(SENSOR_UNLOCK, sensor_unlock);
    ed.putBoolean(SENSOR_LOCK, sensor_lock);
    ed.putInt(SENSOR_COUNT, sensor_count);
    ed.putInt(SENSOR_TIME, sensor_time);
    ed.putBoolean(STATUSBAR, statusbar);
    ed.putBoolean(GRANICON, granicon);
    ed.putBoolean(OVERRIDE, override_lock);
    ed.putInt(SENSIBLE, sensible);
    ed.putInt(TIEMPOS, tiempos);
    // commit writes synchronously, so the values are stored by the time saveCfg returns.
    ed.commit();
  }
  
  public static void setOverride(Context p, boolean o){
    // An unchanged value returns at once, so a caller such as Main.onResume can re-apply the
    // current state without side effects.
    if (override_lock != o){
      SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(p).edit();
      override_lock = o;
      ed.putBoolean(OVERRIDE, o);
      ed.commit();
      saveCfg(p);
      Servicio.updateKeyguard(p);
    }
  }
  public static void setGranicon(Context p, boolean o){
    if (granicon != o){
      SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(p).edit();
      granicon = o;
      ed.putBoolean(GRANICON, o);
      ed.commit();
      saveCfg(p);
      ReceiverWidget.updateWidgets(p);
    }
  }
  public static boolean getGranicon(){
    return granicon;
  }
  
  public static void setStatusbar(Context p, boolean o){
    if (statusbar != o){
      // Unlike the other setters, this one writes only the status bar key and does not call
      // saveCfg.
      SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(p).edit();
      statusbar = o;
      ed.putBoolean(STATUSBAR, o);
      ed.commit();
      updateStatusbar(p);
    }
  }
  public static boolean getStatusbar(){ return statusbar;
  }
  public static void updateStatusbar(Context p){
    NotificationManager nm = (NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancelling first removes the notification when the option is off, and lets a fresh one
    // replace the old one when it is on.
    nm.cancel(STATUSBAR_ID);
    
    if (statusbar){
      Notification not = new Notification(R.drawable.stop, 
          p.getText(R.string.statusbar_ticket), 
          0L);
      // The ongoing and no-clear flags keep the user from swiping or clearing the notification
      // away.
      not.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
      
      // Tapping it sends the same CLICK broadcast as the widget, which ReceiverAll turns into a
      // Pasma CLICK event.
      not.setLatestEventInfo(p, p.getText(R.string.statusbar_title),
          p.getText(R.string.statusbar_text),  
          ReceiverAll.makeIntentClick(p) );
      nm.notify(STATUSBAR_ID, not);
    }
    
  }
}
