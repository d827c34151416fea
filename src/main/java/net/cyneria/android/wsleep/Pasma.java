/*
 * Event state machine for locking and unlocking. Receivers post numbered events, and a single
 * Handler instance acts on them, tracking whether the screen is in use, locked or off, and
 * starting or stopping the TapTap sensor according to Cfg. Until the service creates the instance,
 * fireEvent parks the latest event in event0 and createPasma delivers it; a later call overwrites
 * an earlier parked event. A wake-up alarm limits how long the sensor stays on after the screen
 * goes off.
 */
package net.cyneria.android.wsleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class Pasma extends Handler {
  /*--------------------------------------------------------------------------------------*
   * Variables
   *--------------------------------------------------------------------------------------*/
  static public final int VOID=0, BOOT=1, CLICK=2, USER=3, WATCH=4, SCR_ON=5, SCR_OFF=6, ALARM=7, TAPTAP=8; 
  static public final int BLOQUEO=0, EN_USO=1, APAGADA=-1;
  
  /**
   * Changed only by handleMessage: USER sets in use, SCR_ON sets locked, and SCR_OFF sets off.
   */
  private static int estado = EN_USO;
  public static int getUso(){ return estado; }
  
  
  private static int event0 = VOID;
  static Pasma single = null;
  /**
   * The application context is kept, so the handler does not hold on to an activity or receiver
   * context.
   */
  private Pasma( Context p ) { context = p.getApplicationContext(); }
  Context context;
  
  /*--------------------------------------------------------------------------------------*
   * Lanzar los eventos para desbloquear / o bloquear
   *--------------------------------------------------------------------------------------*/
  public static void fireEvent( Context p, int msg ){
    if (single != null){
      single.sendEmptyMessage( msg );
      Servicio.startService( p );
    }else{
    	// Only one event is held, so a second call before createPasma replaces the first.
    	event0 = msg;    // se entrega al crear pasma
    	Servicio.startService( p );
    }
  }
  
  /*--------------------------------------------------------------------------------------*
   * Creador de la maquina para generar eventos desde el servicio (Pasma p)
   *--------------------------------------------------------------------------------------*/
  public static Pasma createPasma( Context p ){
    if ( single == null )
    {
      single = new Pasma( p );
      // Sends event0 even when it is VOID; VOID has no case in handleMessage, so it is dropped.
      // Because the Handler is built without a Looper argument, it runs on the thread that first
      // calls this method.
      single.sendEmptyMessage(event0);
      event0 = VOID;
    }
    return single;
  }
  
  /*--------------------------------------------------------------------------------------*
   * Las acciones a realizar en desbloq: cambiar estado, arrancar timer, etc
   * bloq se encarga de: mantener el estado, arrancar taptap, etc
   *--------------------------------------------------------------------------------------*/
  @Override
  public void handleMessage( Message msg ){
    // BOOT has no case here, so its only effect is the service start done by fireEvent.
    switch( msg.what ){
    case (CLICK):
      Task.dn(context);
      break;
    case (USER):
      estado = EN_USO;
      // Unlocking by the user cancels any pending sensor timeout.
      setAlarm(-1);    // desactivar alarma de tiempo de unlock
      // While unlocked, the sensor keeps running only if sensor_lock is set.
      if (TapTap.get().isRunning()){
        if ( Cfg.sensor_lock == false ) TapTap.get().stop();
      }else{
        if ( Cfg.sensor_lock == true ) TapTap.get().start();
      }
      break;    
    case (WATCH):
      Task.up(context);
      break; 
    case (SCR_ON):
      estado = BLOQUEO;
      break;
    case (SCR_OFF):
      estado = APAGADA;
      if (TapTap.get().isRunning()){
        if ( Cfg.sensor_unlock == false ) TapTap.get().stop();
      }else{
        if ( Cfg.sensor_unlock == true ) TapTap.get().start();
      }
      // arrancar temporizador para caducar sensor
      if ( TapTap.get().isRunning() && Cfg.sensor_time>0 ){
          setAlarm( Cfg.minutos[Cfg.sensor_time] );
      }
      break;
    case (ALARM):
      TapTap.get().stop(); 
      break;
    case( TAPTAP ):
      // With the screen on, a tap sequence locks through Task.dn; with it off, it unlocks through
      // Task.up. Each happens only if its option is set.
      if (Servicio.screen_on){
        if ( Cfg.sensor_lock == true ) Task.dn(context);
      }else{
        if ( Cfg.sensor_unlock == true ) Task.up(context);
      }
      break;
    }
  }
  
  /*--------------------------------------------------------------------------------------*
   * Alarms para control de los tiempos del sensor
   *--------------------------------------------------------------------------------------*/
  private void setAlarm( int minutos ){
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // The same action and request code give the same PendingIntent each time, so cancel matches
    // the alarm armed earlier and a new set replaces it.
    PendingIntent al = PendingIntent.getBroadcast(context,0,new Intent("net.cyneria.android.wsleep.ALARM"),PendingIntent.FLAG_UPDATE_CURRENT);
    // Values below 1 cancel the alarm. Otherwise, 45 minutes fires at now + 2700000 ms and wakes
    // the device if needed.
    if (minutos<1) am.cancel(al);
    else{
      am.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+60000L*minutos , al);
    }
  }
}
